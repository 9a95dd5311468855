/*
 * Tests AssetPackManagerWrapper against a store directory created per test, which holds pack
 * level1 with a 1000-byte map.bin that AssetPackManagerFactory.storeDir points to. Each test
 * clears the wrapper's static singleton, so listeners and pack state do not carry over. Callbacks
 * are delivered through the main looper, so tests idle it before reading them. record turns each
 * update into "name status total bytes error", which is why expectations are plain string lists.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;


import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssetPackTest {

    private IAssetPackManagerWrapper wrapper;
    private final List<String> updates = new ArrayList<>();
    /**
     * Field initializers run in declaration order, so updates already exists when record captures
     * it.
     */
    private final IAssetPackManagerDownloadStatusCallback record = recorder(updates);

    private static IAssetPackManagerDownloadStatusCallback recorder(List<String> into) {
        return (name, status, total, bytes, progress, error) -> into.add(name + " " + status + " " + total + " " + bytes + " " + error);
    }

    @Before
    public void store() throws Exception {
        File store = Files.createTempDirectory("play-store").toFile();
        new File(store, "level1").mkdir();
        // The pack's single file is 1000 bytes, which is why totals and downloaded counts read
        // 1000.
        Files.write(new File(store, "level1/map.bin").toPath(), new byte[1000]);
        AssetPackManagerFactory.storeDir = store;
        Field instance = AssetPackManagerWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton lets getInstance() build a wrapper that sees this test's
        // storeDir.
        instance.set(null, null);
        wrapper = AssetPackManagerWrapper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPackNotInstalledIsFetchedUntilCompletedThenTheSharedListenerIsDropped() {
        assertEquals("", wrapper.getPackPath("level1"));
        // Before any request, level1 has no path, and a query reports status 8 and error 0.
        assertEquals("[level1][8][0]", query("level1"));
        wrapper.requestDownloadStatus(new String[]{"level1"}, record);
        idle();
        List<String> fetched = Arrays.asList("level1 1 1000 0 0", "level1 2 1000 1000 0", "level1 3 1000 1000 0",
                "level1 4 1000 1000 0");
        // One request moves through statuses 1 to 4, with bytes going from 0 to 1000, after which
        // the pack's path holds map.bin.
        assertEquals(fetched, updates);
        assertEquals(1000, new File(wrapper.getPackPath("level1"), "map.bin").length());
        assertEquals("[level1][4][0]", query("level1"));

        wrapper.removePack("level1");
        List<String> again = new ArrayList<>();
        wrapper.requestDownloadStatus(new String[]{"level1"}, recorder(again));
        idle();
        // After removal, a new request with another callback repeats the same sequence into again,
        // while updates stays unchanged, so the first callback is not called again once its
        // download completed.
        assertEquals(fetched, updates);
        assertEquals(fetched, again);
    }

    private String query(String... names) {
        List<String> queried = new ArrayList<>();
        wrapper.queryPackStatuses(names, (total, packs, statuses, errors) ->
                queried.add(Arrays.toString(packs) + Arrays.toString(statuses) + Arrays.toString(errors)));
        idle();
        // Only the first answer is returned; if the callback never ran, get(0) throws.
        return queried.get(0);
    }

    @Test
    public void aCompletedPackIsReportedAtOnceAndRemoveTakesItAway() {
        wrapper.requestDownloadStatus(new String[]{"level1"}, (n, s, t, b, p, e) -> { });
        idle();
        wrapper.requestDownloadStatus(new String[]{"level1"}, record);
        idle();
        // The first request downloads the pack; a second request on the completed pack gets a
        // single status-4 update with no intermediate steps.
        assertEquals(Arrays.asList("level1 4 1000 1000 0"), updates);
        wrapper.removePack("level1");
        assertEquals("", wrapper.getPackPath("level1"));
    }

    @Test
    public void anUnknownPackReportsStatusZeroWithItsError() {
        wrapper.requestDownloadStatus(new String[]{"nope"}, record);
        // The first answer lists only nope, with status 0 and error -2; record gets its update for
        // nope during the query's idle, since the request itself was not idled.
        assertEquals("[nope][0][-2]", query("level1", "nope"));
        assertEquals(Arrays.asList("nope 0 0 0 -2"), updates);
    }

    @Test
    public void aStateUpdateWaitingForTheWrapperDoesNotHoldUpASecondDownload() throws Exception {
        wrapper.requestDownloadStatus(new String[]{"level1"}, record);
        // Runs only one main-looper task, so the request has started and the shared listener field
        // is set without draining the rest.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Field field = AssetPackManagerWrapper.class.getDeclaredField("listener");
        field.setAccessible(true);
        AssetPackStateUpdateListener shared = (AssetPackStateUpdateListener) field.get(wrapper);
        Thread update = new Thread(() -> shared.onStateUpdate(new AssetPackState("level1", 4, 0, 1000, 1000, 100)));
        // What startDownload does for a second pack: the wrapper's lock, then the listener's.
        Thread download = new Thread(() -> {
            synchronized (shared) { }
        });
        synchronized (wrapper) {
            update.start();
            // The update thread is blocked on the wrapper's monitor, which the test holds, while
            // it is inside onStateUpdate.
            while (update.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            download.start();
            download.join(2000);
            // download must take the listener's monitor within 2 s; if onStateUpdate held that
            // monitor while waiting for the wrapper, a real startDownload taking the locks in the
            // opposite order would deadlock.
            assertFalse(download.isAlive());
        }
        update.join();
    }

    @Test
    public void theMobileDataAnswerIsAskedInADialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Clicks positive, then negative; each answer reaches the callback through the looper,
            // giving true then false in that order.
            wrapper.showMobileDataConfirmation(activity, answers::add);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
        }
        assertEquals(Arrays.asList(true, false), answers);
    }
}
