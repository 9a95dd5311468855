/*
 * Tests AdManager2, which places ads in the activity's containers (b_kp, b_cp, b_hfxb, b_native_1,
 * b_native_2) and in dialogs, and falls back across lists of position ids. VivoStandIn.noFill
 * makes chosen ids fail, so that fallbacks can be forced. Ads are found by the text they render,
 * such as "横幅广告 YOUR_HFXB_POS_ID_1", which names the placement and the position id, so each
 * assertion shows which id served. fresh() is public and is also run by AdxActivityTest; game()
 * starts pack type 1 and initialises the manager on the same root.
 */
package com.jaltalor.ad;

import static com.jaltalor.activity.AdxActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import app.res.R;
import com.jaltalor.activity.AdxActivity;
import com.jaltalor.game.App;
import com.vivo.mobilead.unified.base.VivoStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdLayerTest {

    private AdManager2 ads;
    private AdxActivity activity;
    private View root;

    @Before
    public void reset() throws Exception {
        fresh();
        // Taken after fresh() has cleared the singleton, so every test gets a new manager with
        // empty adsById.
        ads = AdManager2.getInstance();
    }

    /** The ad layer as at a first start: no placements, counters, cool-downs nor config yet. */
    public static void fresh() throws Exception {
        // The private static singleton is cleared by reflection so that the next getInstance()
        // builds a new manager.
        Field instance = AdManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Waits for any config load under way and puts back the default config before the counters
        // are reset.
        BackendTest.defaults();
        // Only these five static counters are reset; CPYS_SHOW is not, so the test that depends on
        // it sets it itself.
        for (String key : new String[]{"KP_SHOW", "HFXB_SHOW", "QP_SHOW", "JL_SHOW", "exitGame"}) {
            AdManager.setCount(key, 0);
        }
        BaseAd.timestampMap.clear();
        BaseAd.startTime = 0;
        BaseAd.lastLoadTime = 0;
        VivoStandIn.noFill.clear();
    }

    private void start(int packType) {
        App.PACK_TYPE = packType;
        activity = Robolectric.buildActivity(AdxActivity.class).setup().get();
        // The parent of R.id.group is the view that holds every ad container the tests search.
        root = (View) activity.findViewById(R.id.group).getParent();
    }

    /** The game without the cold-start flow, its ads set up as the ads build sets them up. */
    private void game() {
        start(1);
        // Pack type 1 starts no ads of its own, so init here sets up the ad layer without the
        // cold-start flow.
        ads.init(activity, root);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private View in(int container, String word) {
        return find(root.findViewById(container), word);
    }

    private static View inDialog(String word) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is dismissed, so a chained
        // performClick fails at once if no dialog showed.
        return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), word) : null;
    }

    @SuppressWarnings("unchecked")
    private BaseAd ad(String posId) throws Exception {
        // adsById is private, and reflection lets tests read an ad's readiness and move its timing
        // fields.
        Field byId = AdManager2.class.getDeclaredField("adsById");
        byId.setAccessible(true);
        return ((Map<String, BaseAd>) byId.get(ads)).get(posId);
    }

    @Test
    public void coldStartShowsSplashAdThenInterstitialThenIconAndBanner() {
        // With the first splash id failing, the second one is on screen at 2500 ms while the
        // splash stays up; by 7500 ms an interstitial fills b_cp, and by 17500 ms a banner and the
        // float button show.
        VivoStandIn.noFill.add("YOUR_KP_POS_ID_1");
        start(2);
        idle(2500);
        assertNotNull(in(R.id.b_kp, "开屏广告 YOUR_KP_POS_ID_2"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.splash).getVisibility());
        idle(5000);
        assertNull(in(R.id.b_kp, "开屏广告"));
        assertEquals(View.GONE, root.findViewById(R.id.splash).getVisibility());
        assertNotNull(in(R.id.b_cp, "原生广告 YOUR_CP_POS_ID_"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.b_inters).getVisibility());
        idle(10000);
        assertNotNull(in(R.id.b_hfxb, "横幅广告 YOUR_HFXB_POS_ID_1"));
        assertNotNull(find(activity.findViewById(android.R.id.content), "悬浮"));
    }

    @Test
    public void coldStartGoesOnAfterTheLastSplashAdFailsOrOnAClick() {
        // When all three splash ids fail, the splash is gone by 2500 ms and the interstitial
        // follows; the second half resets the static counter and cool-downs before a new start,
        // then clicks the first splash ad to end the splash at once.
        VivoStandIn.noFill.add("YOUR_KP_POS_ID_1");
        VivoStandIn.noFill.add("YOUR_KP_POS_ID_2");
        VivoStandIn.noFill.add("YOUR_KP_POS_ID_3");
        start(2);
        idle(2500);
        assertEquals(View.GONE, root.findViewById(R.id.splash).getVisibility());
        assertNotNull(in(R.id.b_cp, "原生广告"));

        VivoStandIn.noFill.clear();
        AdManager.setCount("KP_SHOW", 0);
        BaseAd.timestampMap.clear();
        start(2);
        idle(2100);
        in(R.id.b_kp, "开屏广告 YOUR_KP_POS_ID_1").performClick();
        assertEquals(View.GONE, root.findViewById(R.id.splash).getVisibility());
        assertNull(in(R.id.b_kp, "开屏广告"));
    }

    @Test
    public void eachPlacementShowsInItsPlace() {
        game();
        ads.showSmallBanner();
        ads.showLargeBanner();
        ads.showNativeBanner();
        idle(100);
        // After the three banner calls, b_hfxb holds a banner from the first HFXB id.
        assertNotNull(in(R.id.b_hfxb, "横幅广告 YOUR_HFXB_POS_ID_1"));

        ads.showInterstitial();
        idle(100);
        assertNotNull(in(R.id.b_cp, "原生广告"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.b_inters).getVisibility());
        // Only one native placement shows at a time: native 1 removes the interstitial and hides
        // b_inters, and native 2 removes native 1.
        ads.showNative1();
        idle(100);
        assertNotNull(in(R.id.b_native_1, "原生广告"));
        assertNull(in(R.id.b_cp, "原生广告"));
        assertEquals(View.GONE, root.findViewById(R.id.b_inters).getVisibility());
        ads.showNative2();
        idle(100);
        assertNotNull(in(R.id.b_native_2, "原生广告"));
        assertNull(in(R.id.b_native_1, "原生广告"));

        assertTrue(ads.showFullScreen(false));
        idle(100);
        inDialog("×").performClick();
        // Closing the full-screen ad leaves the reward video not ready until 100 ms later, when it
        // has loaded.
        assertFalse(ads.isRewardVideoReady());
        idle(100);
        assertTrue(ads.isRewardVideoReady());
        ads.showRewardVideoAd();
        assertNotNull(inDialog("激励视频 YOUR_JL_POS_ID_1"));
        inDialog("×").performClick();

        ads.hideAllAd();
        assertNull(in(R.id.b_hfxb, "横幅广告"));
        assertNull(in(R.id.b_native_2, "原生广告"));
        // setNextAd picks what showMore shows; the second HFXB id serves now because the first has
        // already been used.
        ads.setNextAd("HFXB");
        ads.showMore();
        idle(100);
        assertNotNull(in(R.id.b_hfxb, "横幅广告 YOUR_HFXB_POS_ID_2"));
        ads.hideAd("HFXB");
        assertNull(in(R.id.b_hfxb, "横幅广告"));
    }

    @Test
    public void fullScreenShowsItsAdThenFallsOverToTheRewardBackups() {
        game();
        ads.showFullScreen(false);
        idle(100);
        assertNotNull(inDialog("视频插屏 YOUR_QP_POS_ID_1"));
        inDialog("×").performClick();

        // Zeroing lastLoadTime and QP_SHOW lets another full-screen load at once; with both QP ids
        // failing, it falls over to the first reward video id.
        BaseAd.lastLoadTime = 0;
        VivoStandIn.noFill.add("YOUR_QP_POS_ID_1");
        VivoStandIn.noFill.add("YOUR_QP_POS_ID_2");
        AdManager.setCount("QP_SHOW", 0);
        ads.showFullScreen(false);
        idle(1000);
        assertNotNull(inDialog("激励视频 YOUR_JL_POS_ID_1"));
    }

    @Test
    public void interstitialShowsAPreloadedAdAtOnce() throws Exception {
        game();
        AdManager.setCount("CPYS_SHOW", 0);
        ads.showInterstitial();
        idle(100);
        assertNotNull(in(R.id.b_cp, "原生广告 YOUR_CP_POS_ID_1"));
        // Showing CP 1 also preloads CP 2, so after the cool-downs are cleared the next
        // showInterstitial displays it at once, before any idle.
        assertTrue(ad("YOUR_CP_POS_ID_2").isReady());
        in(R.id.b_cp, "×").performClick();
        BaseAd.timestampMap.clear();
        ads.showInterstitial();
        assertNotNull(in(R.id.b_cp, "原生广告 YOUR_CP_POS_ID_2"));
        idle(100);
        assertTrue(ad("YOUR_CP_POS_ID_3").isReady());
    }

    @Test
    public void bannersRotateAndCoolDownAfterAClick() {
        game();
        ads.showSmallBanner();
        idle(100);
        assertNotNull(in(R.id.b_hfxb, "横幅广告 YOUR_HFXB_POS_ID_1"));
        ads.hideAd("HFXB");
        ads.showSmallBanner();
        idle(100);
        // Clicking banner 2 removes it and starts a cool-down in which showSmallBanner shows
        // nothing; clearing startTime and timestampMap ends the cool-down, and HFXB 2 shows again.
        in(R.id.b_hfxb, "横幅广告 YOUR_HFXB_POS_ID_2").performClick();
        assertNull(in(R.id.b_hfxb, "横幅广告"));
        ads.showSmallBanner();
        idle(100);
        assertNull(in(R.id.b_hfxb, "横幅广告"));
        BaseAd.startTime = 0;
        BaseAd.timestampMap.clear();
        ads.showSmallBanner();
        idle(100);
        assertNotNull(in(R.id.b_hfxb, "横幅广告 YOUR_HFXB_POS_ID_2"));
    }

    @Test
    public void anAdPastItsLifetimeIsRequestedAgainOnceTheGateOpens() throws Exception {
        game();
        assertFalse(ads.isRewardVideoReady());
        idle(100);
        assertTrue(ads.isRewardVideoReady());
        BaseAd[] videos = {ad("YOUR_JL_POS_ID_1"), ad("YOUR_JL_POS_ID_2")};
        for (BaseAd video : videos) {
            // Cutting each loaded video's timeoutMs by just over 600000 ms makes it count as past
            // its lifetime, so it is no longer ready and is not requested again right away.
            video.timeoutMs -= 600001;
        }
        assertFalse(ads.isRewardVideoReady());
        idle(100);
        assertFalse(ads.isRewardVideoReady());
        for (BaseAd video : videos) {
            // Moving lastTime back 10001 ms opens the request gate, so the next readiness check
            // requests both videos again and they are ready within 100 ms.
            video.lastTime -= 10001;
        }
        ads.isRewardVideoReady();
        idle(100);
        assertTrue(ads.isRewardVideoReady());
    }

    @Test
    public void moreShowsAnInterstitialEveryC09TimesAndExitOnOddExits() {
        game();
        // With c09 at 2, after one interstitial showMore serves the chosen HFXB; after two more
        // interstitials it serves an interstitial in b_cp.
        AdManager.adResp.data.c09 = 2;
        ads.showInterstitial();
        ads.setNextAd("HFXB");
        ads.showMore();
        idle(600);
        assertNotNull(in(R.id.b_hfxb, "横幅广告"));
        ads.showInterstitial();
        ads.showInterstitial();
        ads.hideAd("CP");
        ads.showMore();
        idle(600);
        assertNotNull(in(R.id.b_cp, "原生广告"));

        // With c12 at 1, the first exitGame returns true, shows an interstitial and an
        // AlertDialog, and the second returns false and shows no ad; with c12 at 0 it returns
        // false at once.
        AdManager.adResp.data.c12 = 1;
        ads.hideAd("CP");
        assertTrue(ads.exitGame());
        idle(100);
        assertNotNull(in(R.id.b_cp, "原生广告"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ads.hideAd("CP");
        assertFalse(ads.exitGame());
        idle(100);
        assertNull(in(R.id.b_cp, "原生广告"));
        AdManager.adResp.data.c12 = 0;
        assertFalse(ads.exitGame());
    }
}
