/*
 * Keeps the app-wide ad state in static fields: per-key counters, the backend config in adResp,
 * and a flag set once a valid config has arrived. All network work runs on one single-thread
 * executor, so config reads and reports run one at a time, in the order they were submitted, and
 * never on the caller's thread. Config answers are decrypted with CryptoUtils before they are
 * parsed. Report bodies are JSON, encrypted the same way and POSTed to the "report" path.
 */
package com.jaltalor.ad;

import com.alibaba.fastjson.AdConfig;
import com.google.gson.Gson;
import com.jaltalor.common.AppContext;
import com.jaltalor.common.CryptoUtils;
import com.jaltalor.common.LogUtils;
import com.jaltalor.common.Resp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.res.R;

/**
 * Show counters, the backend's config (adResp) and the reports. Talking to the backend happens on
 * one worker thread; its address is the string resource a_backend_url.
 */
public class AdManager {

    /**
     * Starts with an empty AdConfig, set in the static block, so readers see zero switches rather
     * than null until a config arrives.
     */
    public static Resp adResp = new Resp();
    /**
     * It is volatile because the worker thread writes it and callers of isValid on other threads
     * read it.
     */
    private static volatile boolean valid = false;
    /**
     * The map is not synchronized, and a key never set counts as 0.
     */
    private static final Map<String, Integer> counts = new HashMap<>();
    /**
     * With a single thread, a slow request delays every config read and report queued behind it,
     * by up to the 5 s connect timeout plus the 5 s read timeout each.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static {
        adResp.data = new AdConfig();
    }

    public static int getCount(String key) {
        Integer n = counts.get(key);
        return n == null ? 0 : n;
    }

    public static void setCount(String key, int n) {
        counts.put(key, n);
    }

    public static void addCount(String key) {
        // A key never seen before goes to 1, because getCount gives 0 for it.
        setCount(key, getCount(key) + 1);
    }

    /**
     * True once the backend's config answer was read.
     */
    public static boolean isValid() {
        return valid;
    }

    /**
     * Reads the backend's config. Only an answer with code 0 replaces the defaults.
     */
    public static Future<?> loadConfig() {
        // The query is built on the caller's thread before the task is submitted, so it uses the
        // package name and version at call time.
        String query = "config?pkg=" + AppContext.getPackageName() + "&ver=" + AppContext.getVersionName();
        return worker.submit(() -> {
            try {
                // This is a GET with no body to the config path. The answer body must decrypt with
                // the default key to JSON.
                String json = CryptoUtils.decrypt(request(query, null), CryptoUtils.defaultKey, "UTF-8");
                Resp resp = (Resp) AppContext.fromJson2(json, Resp.class);
                // A non-zero code, a null parse or missing data leaves the previous adResp and
                // valid untouched, so the defaults stay in force.
                if (resp != null && resp.code == 0 && resp.data != null) {
                    // adResp is written before the volatile valid, so any thread that sees valid
                    // as true also sees the new config.
                    adResp = resp;
                    valid = true;
                    LogUtils.info("后台配置已读取");
                } else {
                    LogUtils.info("后台配置无效: " + (resp == null ? json : resp.code + "," + resp.msg));
                }
            } catch (Exception e) {
                // Every exception is only logged, whether from the network, the HTTP status,
                // decryption or parsing, and the returned Future still completes normally.
                LogUtils.log("后台配置读取失败: " + e);
            }
        });
    }

    public static void reportAdState(String adName, int state, String msg) {
        report("ad", adName, state, msg, 0);
    }

    public static void reportAdStateSimple(String adName, int state) {
        report("ad", adName, state, "", 0);
    }

    public static void reportPosState(String id, int state, String msg, int slotType) {
        report("pos", id, state, msg, slotType);
    }

    public static void reportPosStateSimple(String id, int state) {
        report("pos", id, state, "", 0);
    }

    public static void reportPosStateIgnoreExtra(String id, int state, String msg) {
        report("pos", id, state, msg, 0);
    }

    public static void reportActivation() {
        report("activation", "", 0, "", 0);
    }

    /**
     * Sends one report; a failure is logged and the report dropped.
     */
    public static Future<?> report(String kind, String id, int state, String msg, int slotType) {
        // LinkedHashMap keeps insertion order, so the JSON fields always come out in this order.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("kind", kind);
        fields.put("id", id);
        fields.put("state", state);
        fields.put("msg", msg);
        fields.put("slotType", slotType);
        fields.put("pkg", AppContext.getPackageName());
        fields.put("ver", AppContext.getVersionName());
        // The JSON is built on the caller's thread, so it holds the values at call time even if
        // the worker runs later.
        String json = new Gson().toJson(fields);
        return worker.submit(() -> {
            try {
                // The encrypted JSON string is POSTed to the report path, and the answer body is
                // ignored.
                request("report", CryptoUtils.encrypt(json, CryptoUtils.defaultKey, "UTF-8"));
            } catch (Exception e) {
                LogUtils.log("上报失败: " + e);
            }
        });
    }

    /**
     * GET, or POST when body is given; the answer's body.
     */
    private static String request(String path, String body) throws IOException {
        URL url = new URL(AppContext.getApp().getString(R.string.a_backend_url) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connecting and reading each get five seconds, and a timeout reaches the worker task as
        // an IOException.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (body != null) {
                // Enabling output turns HttpURLConnection's default GET into a POST.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Any status other than 200 counts as a failure, including the other 2xx codes.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // Copies the body in 4 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs on every path, success or throw, and releases the connection.
            conn.disconnect();
        }
    }
}
