/*
 * Tests AdManager's config loading and reporting against a StandInBackend on localhost:18080, and
 * tests CryptoUtils. defaults() is shared with AdLayerTest: it waits for the config load under
 * way, then forces valid to false and installs an empty AdConfig, so each test starts from the
 * default config. A served config changes both the flags and what AdManager2 shows, and reports
 * are read back as parsed maps from backend.reports.
 */
package com.jaltalor.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import app.res.R;
import backend.StandInBackend;
import com.alibaba.fastjson.AdConfig;
import com.jaltalor.activity.AdxActivity;
import com.jaltalor.common.CryptoUtils;
import com.jaltalor.common.Resp;
import com.jaltalor.game.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private static final String ADDRESS = "http://localhost:18080/";

    @Before
    public void reset() throws Exception {
        defaults();
    }

    /** The config as before any answer, once the loads under way are done. */
    public static void defaults() throws Exception {
        // loadConfig() returns a future; get() blocks until it is done, so that a pending load
        // cannot overwrite the reset below.
        AdManager.loadConfig().get();
        Field valid = AdManager.class.getDeclaredField("valid");
        valid.setAccessible(true);
        // valid is private and static, so it is set by reflection.
        valid.set(null, false);
        AdManager.adResp = new Resp();
        AdManager.adResp.data = new AdConfig();
    }

    @Test
    public void configTurnsInterstitialOffAndReportsArriveDecrypted() throws Exception {
        try (StandInBackend backend = new StandInBackend(ADDRESS)) {
            // With c03 at 0, showInterstitial leaves b_cp empty while showNative1 still fills
            // b_native_1.
            backend.config = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"c03\":0,\"c04\":1,\"c05\":1,\"c09\":3,\"c12\":1}}";
            AdManager.loadConfig().get();
            assertTrue(AdManager.isValid());
            assertEquals(3, AdManager.adResp.data.c09);

            App.PACK_TYPE = 1;
            AdxActivity activity = Robolectric.buildActivity(AdxActivity.class).setup().get();
            View root = (View) activity.findViewById(R.id.group).getParent();
            AdManager2.getInstance().init(activity, root);
            AdManager2.getInstance().showInterstitial();
            AdManager2.getInstance().showNative1();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(0, ((ViewGroup) root.findViewById(R.id.b_cp)).getChildCount());
            assertEquals(1, ((ViewGroup) root.findViewById(R.id.b_native_1)).getChildCount());

            AdManager.reportPosState("KP", 1, "shown", 3);
            Map<String, Object> report = null;
            // Polls up to 50 times, 100 ms apart, because the report reaches the backend in real
            // time.
            for (int i = 0; i < 50 && report == null; i++, Thread.sleep(100)) {
                report = backend.reports.stream().filter(r -> "KP".equals(r.get("id"))).findFirst().orElse(null);
            }
            assertEquals("pos", report.get("kind"));
            assertEquals("KP", report.get("id"));
            // Numeric fields come back as Double, so state 1 and slotType 3 are compared as 1.0
            // and 3.0.
            assertEquals(1.0, report.get("state"));
            assertEquals("shown", report.get("msg"));
            assertEquals(3.0, report.get("slotType"));
            // pkg and ver are not passed to reportPosState; AdManager adds them to every report.
            assertEquals("com.jaltalor.game", report.get("pkg"));
            assertEquals("1.0", report.get("ver"));
        }
    }

    @Test
    public void defaultsStayWithoutServerOnABadBodyOrAnotherCode() throws Exception {
        // The reference is kept so assertSame can prove that neither an absent server, a non-JSON
        // body, nor a code other than 0 replaced the config or set valid.
        Resp defaults = AdManager.adResp;
        AdManager.loadConfig().get();
        // A report with no server listening still has to complete its future without throwing.
        AdManager.report("ad", "x", 1, "", 0).get();
        try (StandInBackend backend = new StandInBackend(ADDRESS)) {
            backend.config = "不是JSON";
            AdManager.loadConfig().get();
            backend.config = "{\"code\":1,\"msg\":\"no\",\"data\":{\"c03\":1}}";
            AdManager.loadConfig().get();
        }
        assertFalse(AdManager.isValid());
        assertSame(defaults, AdManager.adResp);
    }

    @Test
    public void cryptoMatchesRc4VectorAndRoundTrips() throws Exception {
        byte[] expected = {(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3};
        // Fixed expected bytes for this input and key; the next assertion checks the Base64 text
        // of the same bytes, trimmed before comparing.
        assertArrayEquals(expected, CryptoUtils.encryptToBytes("Plaintext", "Key", "UTF-8"));
        assertEquals("u/MW6NlArwrT", CryptoUtils.encrypt("Plaintext", "Key", "UTF-8").trim());
        String text = "{\"msg\":\"后台配置\"}";
        // Round-trips non-ASCII JSON through UTF-8 with the default key.
        assertEquals(text, CryptoUtils.decrypt(CryptoUtils.encrypt(text, CryptoUtils.defaultKey, "UTF-8"), CryptoUtils.defaultKey, "UTF-8"));
    }
}
