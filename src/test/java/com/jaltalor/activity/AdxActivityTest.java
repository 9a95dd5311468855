/*
 * Robolectric tests that build AdxActivity under App.PACK_TYPE 0, 1 and 2 (no ads, splash only and
 * full ads, as the test names put it) and check the splash, skip icon, float button, dialogs,
 * reward layer, background music, back-key exit, hot-start splash ads and permission throttling.
 * One StandInBackend is opened for the whole class and closed after it, and reported() reads the
 * reports it collects. Before each test, AdLayerTest.fresh() resets the ad layer's static
 * singleton, counters and cool-downs so that no test sees another's state. Time moves by idling
 * the main looper, so each visibility change is checked just before and just at the delay it is
 * expected.
 */
package com.jaltalor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.R;
import backend.StandInBackend;
import com.jaltalor.ad.AdLayerTest;
import com.jaltalor.ad.AdManager;
import com.jaltalor.ad.BaseAd;
import com.jaltalor.game.App;
import com.unity3d.player.UnityPlayer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdxActivityTest {

    private static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Created once before any test, so the address is served for the whole class rather than
        // reopened per test.
        backend = new StandInBackend("http://localhost:18080/");
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /**
     * Kept so lifecycle tests can pause, stop, restart and resume the activity that start() built;
     * each start() call replaces it.
     */
    private ActivityController<AdxActivity> controller;

    @Before
    public void reset() throws Exception {
        // Run before every test because the ad layer keeps static state (its singleton, show
        // counters and timestamps) that would otherwise carry over from earlier tests.
        AdLayerTest.fresh();
    }

    private AdxActivity start(int packType) {
        // The activity reads PACK_TYPE while it is being set up, so it must be assigned before
        // buildActivity.
        App.PACK_TYPE = packType;
        // setup() drives create, start, postCreate, resume and visible, so the returned activity
        // is already resumed and laid out.
        controller = Robolectric.buildActivity(AdxActivity.class).setup();
        return controller.get();
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks due within ms of virtual time and moves the clock forward;
        // calls add up, so idle(3900) followed by idle(100) reaches 4000 ms.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static TextView game(AdxActivity activity) {
        // Takes the first child of the first child of the content frame, which the tests treat as
        // the game's text; this breaks if the order of the content's children changes.
        return (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void withoutAdsThereIsNoSplashNorFloatWindow() {
        AdxActivity activity = start(0);
        assertEquals(View.GONE, shown(activity.rootView, R.id.splash));
        assertEquals(View.VISIBLE, shown(activity.rootView, R.id.icon));
        // With pack type 0 the float image is not merely hidden but absent from the hierarchy.
        assertNull(activity.findViewById(R.id.float_img));
    }

    @Test
    public void splashOnlyShowsSplashThenSkipIconThenFloatButton() {
        AdxActivity activity = start(1);
        // The splash must still be up at 3900 ms and gone at 4000 ms, which pins its duration to 4
        // s of looper time.
        idle(3900);
        assertEquals(View.VISIBLE, shown(activity.rootView, R.id.splash));
        idle(100);
        assertEquals(View.GONE, shown(activity.rootView, R.id.splash));
        // The clock now stands at 13900 ms; the skip icon must give way to the float button
        // between 13900 and 14000 ms.
        idle(9900);
        assertEquals(View.VISIBLE, shown(activity.rootView, R.id.icon));
        assertEquals(View.GONE, activity.findViewById(R.id.float_img).getVisibility());
        idle(100);
        assertEquals(View.GONE, shown(activity.rootView, R.id.icon));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.float_img).getVisibility());
    }

    @Test
    public void skipIconOpensTipDialogAndResumesPlayer() {
        AdxActivity activity = start(1);
        idle(4000);
        // The game text is cleared so that the later assertion proves the player wrote its running
        // text again after the click, rather than it being left over from startup.
        game(activity).setText("");
        activity.skipButton.performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(activity.getString(R.string.a_dialog_tips), ((TextView) tip.findViewById(R.id.tips)).getText().toString());
        // One second of looper time lets the resume post its update before the text is read.
        idle(1000);
        assertEquals("Unity 游戏（运行中）", game(activity).getText().toString());
        tip.findViewById(R.id.btn_confirm).performClick();
        assertFalse(tip.isShowing());
    }

    @Test
    public void floatButtonOpensPrivacyDialogWithBothLinks() {
        AdxActivity activity = start(1);
        // 14000 ms is when the float button has become visible, as the previous test shows.
        idle(14000);
        activity.floatButton.performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        TextView msg = privacy.findViewById(R.id.msg);
        // The two clickable spans must come in the same order as urls below: user agreement first,
        // privacy policy second.
        ClickableSpan[] links = ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] urls = {activity.getString(R.string.a_url_user), activity.getString(R.string.a_url_privacy)};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(msg);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the activity its own link started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(urls[i], next.getStringExtra("url"));
            // Builds the WebActivity from that intent to check that it loads the url extra into
            // the WebView it sets as the first child of its content.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
            assertEquals(urls[i], shadowOf((android.webkit.WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        }
        privacy.findViewById(R.id.btn_confirm).performClick();
        assertFalse(privacy.isShowing());
    }

    private static void back(AdxActivity activity) {
        // Only ACTION_DOWN is sent, so the activity has to act on the key-down event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyAsksToConfirmLeavingWithSplashOnly() {
        AdxActivity activity = start(1);
        back(activity);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses the dialog: after the looper drains, the activity is
        // still not finishing.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(activity.isFinishing());
        back(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button both finishes the activity and kills the process, which
        // ShadowProcess records.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backKeyEndsGameWithoutAdsAndGoesThroughExitGameWithAds() {
        // Cleared first so that wasKilled reflects only the back press that follows.
        ShadowProcess.clearKilledProcesses();
        back(start(0));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        // The exitGame counter is static and may already be nonzero, so the test compares against
        // the value read here; with ads the back key raises it by one and shows an AlertDialog
        // instead of killing the process.
        int exits = AdManager.getCount("exitGame");
        AdxActivity activity = start(2);
        back(activity);
        assertEquals(exits + 1, AdManager.getCount("exitGame"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Polls backend.reports up to 50 times, 100 ms of real time apart (about 5 s), because reports
     * arrive in real time, not looper time; it returns true on the first report whose kind is
     * "event" and whose id matches.
     */
    private static boolean reported(String event) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (Map<String, Object> r : backend.reports) {
                if ("event".equals(r.get("kind")) && event.equals(r.get("id"))) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void rewardLayerClaimAndClose() throws Exception {
        AdxActivity activity = start(2);
        // 8000 ms of looper time lets the start-up ad flow end before the game's message arrives.
        idle(8000);
        activity.sendMsg("YS1");
        idle(100);
        View layer = activity.rootView.findViewById(R.id.reward_layout);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertNotNull(find(layer.findViewById(R.id.b_native_1), "原生广告"));
        // Claiming hides the layer, shows a native ad in b_cp, starts OnlineRewardActivity and
        // reports event "101"; the second round closes instead, which reports "100" and then shows
        // a reward video dialog.
        layer.findViewById(R.id.reward_claim).performClick();
        assertEquals(View.GONE, layer.getVisibility());
        idle(100);
        assertNotNull(find(activity.rootView.findViewById(R.id.b_cp), "原生广告"));
        assertEquals(OnlineRewardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reported("101"));

        activity.sendMsg("YS1");
        idle(100);
        layer.findViewById(R.id.reward_close).performClick();
        assertEquals(View.GONE, layer.getVisibility());
        assertTrue(reported("100"));
        idle(100);
        assertNotNull(find(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "激励视频"));
    }

    /** The shown text within the view that starts with the word, or null. */
    public static View find(View view, String word) {
        // An invisible or gone view hides its whole subtree, so the search prunes it at once
        // without looking at its children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(word)) {
            return view;
        }
        View found = null;
        // Depth-first in child-index order, stopping at the first match; the visibility of each
        // view is checked, not that of its ancestors beyond the path taken.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), word);
        }
        return found;
    }

    @Test
    public void bgmPlaysOnResumeAndStopsOnPause() {
        // Every data source gets empty media info, so the shadow player can prepare it instead of
        // failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        App.PACK_TYPE = 1;
        // Only create() runs here, so bgmEnabled can be set before start and resume, where the
        // music begins.
        controller = Robolectric.buildActivity(AdxActivity.class).create();
        AdxActivity activity = controller.get();
        activity.bgmEnabled = true;
        controller.start().resume();
        idle(100);
        MediaPlayer player = activity.bgmPlayer;
        assertTrue(player.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        controller.pause();
        // Pause releases the player (END state) and clears the field; the local reference keeps
        // the old player so its state can still be checked.
        assertNull(activity.bgmPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void overlayIsAttachedAgainAfterStop() {
        AdxActivity activity = start(1);
        // The overlay's parent is the UnityPlayer; a view added while the activity is stopped
        // would sit above the overlay, so restart and resume must put rootView back as the last
        // child.
        ViewGroup player = (ViewGroup) activity.rootView.getParent();
        controller.pause().stop();
        ((UnityPlayer) player).addViewToPlayer(new View(activity), false);
        controller.restart().resume();
        assertSame(activity.rootView, player.getChildAt(player.getChildCount() - 1));
    }

    @Test
    public void bridgeShowsWhatTheGameAsksFor() {
        AdxActivity activity = start(2);
        idle(8000);
        // The bridge reports readiness as an int: 0 at 8000 ms and 1 only after another 100 ms,
        // once the video has loaded.
        assertEquals(0, activity.isRewardVideoReady());
        idle(100);
        assertEquals(1, activity.isRewardVideoReady());
        activity.sendMsg("JL");
        idle(100);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "激励视频"));
        activity.sendMsg("QP");
        idle(100);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "视频插屏"));
        activity.sendMsg("HFXB");
        idle(100);
        assertNotNull(find(activity.rootView.findViewById(R.id.b_hfxb), "横幅广告"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // An unknown message must open nothing, so the count of shown dialogs stays the same.
        activity.sendMsg("XYZ");
        idle(100);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void hotStartShowsSplashAdWhenTheGameComesBack() {
        AdxActivity activity = start(2);
        // 20000 ms takes the cold start past its ads; clearing timestampMap removes cool-downs so
        // that a hot start may show its splash ad within 1100 ms of resuming.
        idle(20000);
        BaseAd.timestampMap.clear();
        controller.pause().stop();
        controller.restart().resume();
        idle(1100);
        assertNotNull(find(activity.rootView.findViewById(R.id.b_kp), "开屏广告"));
    }

    @Test
    public void noHotStartOnTheFirstStartBetweenOwnActivitiesOrWithoutAds() {
        start(2);
        idle(1500);
        // No KP_SHOW is counted within the first 1500 ms of a first start.
        assertEquals(0, AdManager.getCount("KP_SHOW"));
        idle(20000);
        int shows = AdManager.getCount("KP_SHOW");
        // A WebActivity is built and is stopped only after the game resumes, so the game returns
        // from one of the app's own activities, which must not count as a hot start.
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class).setup();
        controller.pause().stop();
        controller.restart().resume();
        web.pause().stop();
        idle(1100);
        assertEquals(shows, AdManager.getCount("KP_SHOW"));

        // After the ads activity is destroyed, pack type 1 goes through the same stop and restart
        // without any new splash show.
        controller.pause().stop().destroy();
        start(1);
        controller.pause().stop();
        controller.restart().resume();
        idle(1100);
        assertEquals(shows, AdManager.getCount("KP_SHOW"));
    }

    @Test
    public void permissionsAreAskedAtMostOnceAnHour() {
        // The first start asks for permissions and an immediate second start does not; a stored
        // request time 59 minutes old still blocks asking, and one 61 minutes old allows it again.
        assertNotNull(shadowOf(start(1)).getLastRequestedPermission());
        assertNull(shadowOf(start(1)).getLastRequestedPermission());
        asked(System.currentTimeMillis() - 59 * 60 * 1000);
        assertNull(shadowOf(start(1)).getLastRequestedPermission());
        asked(System.currentTimeMillis() - 61 * 60 * 1000);
        assertNotNull(shadowOf(start(1)).getLastRequestedPermission());
    }

    private static void asked(long time) {
        App app = App.getInstance();
        // The time goes into the preferences named after the package, under the key the activity
        // reads; apply() updates the in-memory values at once, so the next start sees it.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putLong("LAST_REQ_PERMISSION_TIME", time).apply();
    }
}
