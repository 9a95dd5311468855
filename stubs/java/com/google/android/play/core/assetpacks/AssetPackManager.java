/*
 * Stand-in for Play asset delivery (not served by any registry here). A folder stands for the Play
 * Store, one sub-folder a pack; fetch copies a pack into the app's files, reporting each state to
 * the listeners on the main looper; states, sizes and locations come from the files. Status and
 * error numbers are those of Play's AssetPackStatus and AssetPackErrorCode.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AssetPackManager {

    public static final int PENDING = 1;
    public static final int DOWNLOADING = 2;
    public static final int TRANSFERRING = 3;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;
    public static final int NOT_INSTALLED = 8;
    public static final int PACK_UNAVAILABLE = -2;
    public static final int INTERNAL_ERROR = -100;

    private final File store;
    private final File installed;
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Map<String, AssetPackState> inFlight = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    AssetPackManager(File store, File installed) {
        this.store = store;
        this.installed = installed;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public Task fetch(List<String> packNames) {
        Task states = getPackStates(packNames);
        for (String name : packNames) {
            if (new File(store, name).isDirectory() && !inFlight.containsKey(name) && !new File(installed, name).isDirectory()) {
                download(name);
            }
        }
        return states;
    }

    /** Pending, downloading, transferring (the copy), completed: one step a turn of the main looper. */
    private void download(String name) {
        long total = size(new File(store, name));
        inFlight.put(name, new AssetPackState(name, PENDING, 0, 0, total, 0));
        int[] steps = {PENDING, DOWNLOADING, TRANSFERRING, COMPLETED};
        // The stub never enters WAITING_FOR_WIFI, which Play uses when a large download waits for
        // Wi-Fi; here nothing goes over the network, and each step is one post to the main looper.
        for (int status : steps) {
            main.post(() -> {
                if (!inFlight.containsKey(name)) {
                    return;
                }
                // Play reports bytesDownloaded and transferProgressPercentage rising as a pack
                // downloads and transfers; this stub jumps bytesDownloaded from 0 to the total at
                // DOWNLOADING and keeps the percentage at 0 until COMPLETED gives 100.
                AssetPackState state = new AssetPackState(name, status, 0, status == PENDING ? 0 : total, total, status == COMPLETED ? 100 : 0);
                if (status == COMPLETED) {
                    inFlight.remove(name);
                    try {
                        copy(new File(store, name), new File(installed, name));
                    } catch (IOException e) {
                        state = new AssetPackState(name, FAILED, INTERNAL_ERROR, total, total, 0);
                    }
                } else {
                    inFlight.put(name, state);
                }
                tell(state);
            });
        }
    }

    private void tell(AssetPackState state) {
        for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }

    public AssetPackLocation getPackLocation(String packName) {
        File pack = new File(installed, packName);
        return pack.isDirectory() ? new AssetPackLocation(pack.getAbsolutePath()) : null;
    }

    /** Asks in a dialog; the answer is Activity.RESULT_OK or RESULT_CANCELED. */
    public Task showCellularDataConfirmation(Activity activity) {
        Task task = new Task();
        new AlertDialog.Builder(activity)
                .setMessage("使用移动数据下载游戏资源？")
                .setCancelable(false)
                .setPositiveButton("下载", (d, w) -> task.setResult(Activity.RESULT_OK))
                .setNegativeButton("取消", (d, w) -> task.setResult(Activity.RESULT_CANCELED))
                .show();
        return task;
    }

    public Task cancel(List<String> packNames) {
        for (String name : packNames) {
            AssetPackState state = inFlight.remove(name);
            if (state != null) {
                tell(new AssetPackState(name, CANCELED, 0, state.bytesDownloaded(), state.totalBytesToDownload(), 0));
            }
        }
        return getPackStates(packNames);
    }

    public Task getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        long total = 0;
        for (String name : packNames) {
            File pack = new File(installed, name);
            AssetPackState state = inFlight.get(name);
            if (!new File(store, name).isDirectory()) {
                return Task.failed(new RuntimeExecutionException("Pack '" + name + "' is not available", PACK_UNAVAILABLE));
            } else if (state == null && pack.isDirectory()) {
                state = new AssetPackState(name, COMPLETED, 0, size(pack), size(pack), 100);
            } else if (state == null) {
                state = new AssetPackState(name, NOT_INSTALLED, 0, 0, size(new File(store, name)), 0);
            }
            states.put(name, state);
            total += state.totalBytesToDownload();
        }
        return Task.of(new AssetPackStates(total, states));
    }

    public Task removePack(String packName) {
        try {
            delete(new File(installed, packName));
        } catch (IOException e) {
            return Task.failed(new RuntimeExecutionException(e.getMessage(), INTERNAL_ERROR));
        }
        return Task.of(null);
    }

    private static long size(File file) {
        long n = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            n += size(children[i]);
        }
        return n;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            Files.createDirectories(to.toPath());
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        Files.deleteIfExists(file.toPath());
    }
}
