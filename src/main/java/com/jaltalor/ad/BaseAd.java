package com.jaltalor.ad;

import android.widget.FrameLayout;
import android.widget.Toast;

import com.jaltalor.common.AppContext;
import com.jaltalor.common.LogUtils;
import com.jaltalor.common.MainHandler;
import com.vivo.mobilead.unified.base.VivoAdError;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every ad. defaultId is the ad type ("HFXB", "CP", ...), adName the position id, and
 * currentId the type the ad serves as now: a backup takes the main ad's type until cleared.
 */
public abstract class BaseAd {

    /**
     * Cool-down after a click or a close, in ms.
     */
    public static long resetTime = 30 * 1000L;
    public static long startTime = 0;
    public static long lastLoadTime = 0;
    /**
     * Ad id to the time of its last click, close or final failure.
     */
    public static Map<String, Long> timestampMap = new HashMap<>();
    /**
     * Has to be set before the first showToast. The toast is posted to it.
     */
    public static MainHandler uiHandler;

    public String defaultId;
    public String adName;
    public String currentId;
    public int slotType;
    protected long loadTime;
    protected FrameLayout maskContainer;
    protected AdListener listener;
    protected long lastTime = 0;
    /**
     * Request gate: a request younger than this blocks another one.
     */
    protected long intervalMs = 10 * 1000L;
    /**
     * Request state: 0 idle, 1 in flight (set in showAd), 2 answered with an ad, 3 failed. Only 1
     * blocks passGate.
     */
    protected int failCount = 0;
    protected boolean loaded = false;
    protected boolean showing = false;
    protected long timeoutMs = 0;

    public static void showToast(String msg) {
        uiHandler.post(() -> Toast.makeText(AppContext.getApp(), msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Shows the ad, requesting it first when none is ready.
     */
    public abstract void load(AdListener alistener);

    /**
     * Goes straight to the request. It skips the cool-down check, and only the request gate
     * applies.
     */
    public void load(boolean autoShow, AdListener alistener) {
        showAd(autoShow, alistener);
    }

    public abstract void update();

    protected abstract void showAd(boolean autoShow, AdListener alistener);

    public boolean isExpired() {
        return showing;
    }

    /**
     * A loaded ad older than loadTime is no longer ready.
     */
    public boolean isReady() {
        // timeoutMs is when the ad became ready. With loadTime 60 000, an ad ready at t=0 stops
        // counting as ready after t=60 s.
        if ((System.currentTimeMillis() - timeoutMs) > loadTime) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * The cool-down after this type's last click, close or final failure.
     */
    protected boolean coolingDown() {
        // Keyed by type, so every ad of one type shares the cool-down. With resetTime 30 000, a
        // close at t=0 blocks load until t=30 s.
        Long last = timestampMap.get(defaultId);
        return last != null && (System.currentTimeMillis() - last) < resetTime;
    }

    /**
     * The request gate of showAd: false while a request younger than intervalMs is in flight.
     */
    protected boolean passGate(String tag) {
        long now = System.currentTimeMillis();
        // An in-flight request older than intervalMs no longer blocks. With 10 000 ms, a request
        // at t=0 blocks a call at t=4 s, but one at t=11 s gets through.
        if (now - lastTime > intervalMs) {
            failCount = 0;
        }
        if (failCount == 1) {
            LogUtils.print(tag + " 正在请求中...");
            return false;
        }
        // Only a request that passes restarts the interval.
        lastTime = now;
        return true;
    }

    /**
     * What update does: a request without showing, at most once per intervalMs, when none is
     * ready.
     */
    protected void preload(String tag) {
        long now = System.currentTimeMillis();
        if (now - lastTime < intervalMs) {
            LogUtils.print(tag + " update interval limited");
        } else if (!isReady()) {
            // Cleared so the passGate call inside showAd lets this request through.
            failCount = 0;
            lastTime = now;
            loaded = false;
            // The answer then goes to the listener the next load sets, through target.
            listener = null;
            showAd(false, null);
        } else {
            LogUtils.print(tag + " update skipped for ad is ready");
        }
    }

    /**
     * The listener an SDK callback tells: the request's own, else the last one shown with.
     */
    protected AdListener target(AdListener alistener) {
        return alistener != null ? alistener : listener;
    }

    /**
     * A request answered with an ad: ready for loadTime, and shown at once with autoShow.
     */
    protected void onReady(boolean autoShow, AdListener alistener) {
        loaded = true;
        // No longer 1, so passGate stops blocking.
        failCount = 2;
        timeoutMs = System.currentTimeMillis();
        AdManager.reportAdStateSimple(adName, 1);
        AdListener l = target(alistener);
        if (l != null) {
            l.onAdLoaded();
        }
        // load finds the ad ready and shows it at once. It still returns early while this type is
        // cooling down.
        if (autoShow) {
            load(alistener);
        }
    }

    protected void onFailed(VivoAdError vivoAdError, AdListener alistener) {
        loaded = false;
        // Also not 1, so the next showAd may request again at once.
        failCount = 3;
        AdManager.reportAdState(adName, 2, vivoAdError.toString());
        AdListener l = target(alistener);
        if (l != null) {
            l.onAdError(vivoAdError.getCode(), vivoAdError.getMsg());
        }
    }

    protected void onShown(AdListener alistener) {
        showing = true;
        AdManager.reportAdStateSimple(adName, 3);
        AdListener l = target(alistener);
        if (l != null) {
            l.onAdShown();
        }
    }

    /**
     * A click or a close (state 4 or 5) starts the cool-down and takes the ad away.
     */
    protected void end(int state) {
        loaded = false;
        timestampMap.put(defaultId, System.currentTimeMillis());
        // Subclasses take the view off the screen here, before the listener hears of the click or
        // close.
        clearCurrentId();
        AdManager.reportAdStateSimple(adName, state);
    }

    public void clearCurrentId() {
        currentId = defaultId;
    }

    public String getId() {
        // The type this ad serves as now; "" when neither id is set.
        if (currentId != null) {
            return currentId;
        }
        return defaultId == null ? "" : defaultId;
    }
}
