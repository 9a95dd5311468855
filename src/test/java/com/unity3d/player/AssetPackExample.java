package com.unity3d.player;

import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's part for the asset packs: asks the wrapper for the download status of a pack the
 * store (target/play-store) holds and of one it does not, and prints what comes back.
 * Run by name: mvn test -Dtest=AssetPackExample
 */
@RunWith(RobolectricTestRunner.class)
public class AssetPackExample {

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, and the file is left in place after the
        // run.
        File pack = new File("target/play-store/level1");
        pack.mkdirs();
        Files.write(new File(pack, "map.txt").toPath(), "第一关的地图".getBytes("UTF-8"));
        // storeDir is the parent, so the directory name is the pack name.
        AssetPackManagerFactory.storeDir = pack.getParentFile();
        IAssetPackManagerWrapper wrapper = AssetPackManagerWrapper.getInstance(RuntimeEnvironment.getApplication());
        // The path is quoted so an empty path is visible in the output.
        System.out.println("path of level1 before: \"" + wrapper.getPackPath("level1") + "\"");
        wrapper.requestDownloadStatus(new String[]{"level1", "level9"}, (name, status, total, bytes, progress, error) ->
                System.out.println("status update: " + name + " status=" + status + " total=" + total
                        + " downloaded=" + bytes + " progress=" + progress + " error=" + error));
        // Callbacks are posted to the main looper and run only when it is idled. level9 has no
        // directory in the store.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("path of level1 after: " + wrapper.getPackPath("level1"));
        wrapper.queryPackStatuses(new String[]{"level1"}, (total, names, statuses, errors) ->
                System.out.println("status query: total=" + total + " packs=" + Arrays.toString(names)
                        + " statuses=" + Arrays.toString(statuses) + " errors=" + Arrays.toString(errors)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
