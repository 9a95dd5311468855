/*
 * Stand-in for the game's backend (not rebuilt here), run in-process by the tests and the start on
 * the address of the string resource a_backend_url. GET config answers the config text encrypted
 * as the client's CryptoUtils does; POST report is decrypted, kept and printed.
 */
package backend;

import com.google.gson.Gson;
import com.jaltalor.common.CryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInBackend implements AutoCloseable {

    public final List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
    /** The config served, as plain text before encryption. */
    public volatile String config;
    private final HttpServer server;

    /** Serves stubs/server/config.json at the address given. */
    public StandInBackend(String address) throws IOException {
        config = new String(Files.readAllBytes(Paths.get("stubs/server/config.json")), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(address).getPort()), 0);
        server.createContext("/config", ex -> answer(ex, CryptoUtils.encrypt(config, CryptoUtils.defaultKey, "UTF-8")));
        server.createContext("/report", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> report = new Gson().fromJson(CryptoUtils.decrypt(body, CryptoUtils.defaultKey, "UTF-8"), Map.class);
            reports.add(report);
            System.out.println("[backend] report " + report);
            answer(ex, "ok");
        });
        server.start();
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
