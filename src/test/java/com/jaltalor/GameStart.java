/*
 * Runs a Robolectric launch of the game against a local backend on port 18080, which is started
 * once before the test class and closed after it. The test reads the pack type from the pack
 * system property and waits up to five seconds for AdManager to read the config. It then builds
 * AdxActivity and advances the main looper one second at a time for 21 steps, printing the visible
 * views at even seconds and at second 7. Finally it draws the window into a PNG and prints how
 * many reports the backend received.
 */
package com.jaltalor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import backend.StandInBackend;
import com.jaltalor.activity.AdxActivity;
import com.jaltalor.ad.AdManager;
import com.jaltalor.game.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches the game as Android does (the App from the manifest, then AdxActivity) with
 * the backend stand-in running, lets the splash and ad timers run, prints what shows and writes
 * target/start-pack<N>.png. Run by name: mvn test -Dtest=GameStart -Dpack=2 (0, 1 or 2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameStart {

    private static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StandInBackend("http://localhost:18080/");
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the system property and gives 2 when the property is unset or
        // not a number.
        App.PACK_TYPE = Integer.getInteger("pack", 2);
        // Polls 50 times at 100 ms, so about 5 s at most. The test goes on even if no valid config
        // arrived.
        for (int i = 0; i < 50 && !AdManager.isValid(); i++) {
            Thread.sleep(100);
        }
        System.out.println("pack type " + App.PACK_TYPE + ", backend config read: " + AdManager.isValid()
                + ", switches c03=" + AdManager.adResp.data.c03 + " c04=" + AdManager.adResp.data.c04
                + " c05=" + AdManager.adResp.data.c05 + " c09=" + AdManager.adResp.data.c09 + " c12=" + AdManager.adResp.data.c12);
        // setup drives the activity through create, start and resume before the screen is
        // inspected.
        AdxActivity activity = Robolectric.buildActivity(AdxActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        for (int second = 0; second <= 20; second++) {
            if (second % 2 == 0 || second == 7) {
                StringBuilder shown = new StringBuilder();
                describe(screen, shown);
                System.out.println("t=" + second + "s:" + shown);
            }
            // Moves the main looper clock on by one second, running the posted tasks and timers
            // that fall due in that span.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = "target/start-pack" + App.PACK_TYPE + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gives the single worker thread time to send the queued reports before the count is read.
        Thread.sleep(500);
        System.out.println("reports received by the backend: " + backend.reports.size() + "; picture: " + file);
    }

    /** The ids and words of the views on screen. */
    private static void describe(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only app resource ids, whose package byte is 0x7f, are named. Framework ids and
        // generated ids are skipped.
        if (view.getId() > 0 && view.getId() >> 24 == 0x7f) {
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
