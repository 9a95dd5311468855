/*
 * Loads and shows a vivo floating icon ad placed near the top-right of the screen. load starts a
 * request through showAd when nothing unexpired is ready, and onAdReady calls load again so the
 * icon appears as soon as it arrives; update only preloads. failCount tracks the request (1 in
 * flight, 2 ready, 3 failed, 0 free), and ready expires loadTime ms after onAdReady. A click or
 * close stores a per-id timestamp that blocks load for resetTime ms, and it also destroys the SDK
 * instance.
 */
package com.jaltalor.ad;

import com.jaltalor.common.AppContext;
import com.jaltalor.common.LogUtils;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.icon.UnifiedVivoFloatIconAd;
import com.vivo.mobilead.unified.icon.UnifiedVivoFloatIconAdListener;

public class FloatIconAd extends BaseAd {

    protected UnifiedVivoFloatIconAd floatIconAd;
    private AdParams adParams;
    /**
     * Set on onAdShow or after a show call, cleared on click or close; isExpired returns it.
     */
    private boolean shown = false;
    /**
     * Set by onAdReady; this class reads and writes ready rather than the inherited loaded flag.
     */
    private boolean ready = false;

    public FloatIconAd(String id, String adName, long ms) {
        this.defaultId = id;
        this.adName = adName;
        this.loadTime = ms;
        adParams = new AdParams.Builder(adName).build();
    }

    @Override
    public void load(final AdListener alistener) {
        // A resetTime of zero or less turns the cooldown off. An id with no stored timestamp
        // counts from 0, so its elapsed time is the whole clock value and it passes.
        long cooldown = FloatIconAd.resetTime;
        long cooldownStart = 0;
        if (FloatIconAd.timestampMap.containsKey(defaultId)) {
            cooldownStart = FloatIconAd.timestampMap.get(defaultId);
        }
        if (cooldown > 0 && (System.currentTimeMillis() - cooldownStart) < cooldown) {
            LogUtils.log("【IconAd 广告】在冷却中");
            return;
        }

        this.listener = alistener;
        LogUtils.print("IconAd show:" + defaultId + "," + adName);
        if (!isReady()) {
            showAd(true, alistener);
        } else {
            // clearCurrentId nulls floatIconAd, so the ready flag alone is not enough; when there
            // is no instance, a new request is made.
            if (floatIconAd != null) {
                int width = AdManager2.getInstance().getActivity().getResources().getDisplayMetrics().widthPixels;
                int height = AdManager2.getInstance().getActivity().getResources().getDisplayMetrics().heightPixels;
                // 图标位置：距屏幕右边 60，距屏幕顶部 160
                int x = width - AppContext.dip2px(AdManager2.getInstance().getActivity(), 60);
                int y = AppContext.dip2px(AdManager2.getInstance().getActivity(), 160);
                floatIconAd.showAd(AdManager2.getInstance().getActivity(), x, y);
                this.shown = true;
            } else {
                showAd(true, alistener);
            }
        }
    }

    @Override
    public void update() {
        LogUtils.print("IconAd update:" + defaultId + "," + adName);
        long currentTimeMillis = System.currentTimeMillis();
        long interval = currentTimeMillis - this.lastTime;
        // Preloads at most once per intervalMs, and only when nothing unexpired is ready; the
        // listener is cleared for this background request.
        if (interval < intervalMs) {
            LogUtils.print("IconAd update interval limited");
        } else if (!isReady()) {
            this.failCount = 0;
            this.lastTime = currentTimeMillis;
            this.ready = false;
            this.listener = null;
            LogUtils.print("IconAd update load");
            showAd(false, null);
        } else {
            LogUtils.print("IconAd update ready");
        }
    }
    

    @Override
    protected void showAd(boolean autoShow, final AdListener alistener) {
        LogUtils.print("IconAd load:" + defaultId + "," + adName);
        long now = System.currentTimeMillis();
        long interval = now - lastTime;
        // After intervalMs an in-flight mark is dropped; within that window, failCount 1 blocks a
        // duplicate request.
        if (interval > intervalMs) {
            failCount = 0;
        }
        if (failCount == 1) {
            LogUtils.print("IconAd 正在请求中...");
            return;
        }
        lastTime = now;

        // The previous icon is destroyed before a new instance replaces the field.
        if (floatIconAd != null) {
            floatIconAd.destroy();
        }
        floatIconAd = new UnifiedVivoFloatIconAd(AdManager2.getInstance().getActivity(), adParams, new UnifiedVivoFloatIconAdListener() {

            @Override
            public void onAdShow() {
                shown = true;
                LogUtils.print("IconAd onAdShow");
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtils.print("FloatIconAd onAdFailed " + vivoAdError);
                ready = false;
                // 3 records the failure. The error goes to the per-request listener first, or to
                // the field when none was passed.
                failCount = 3;
                AdManager.reportAdState(adName, 2, vivoAdError.toString());
                if (alistener != null) {
                    alistener.onAdError(vivoAdError.getCode(), vivoAdError.getMsg());
                } else if (listener != null) {
                    listener.onAdError(vivoAdError.getCode(), vivoAdError.getMsg());
                }
            }

            @Override
            public void onAdReady() {
                LogUtils.print("FloatIconAd onAdReady");
                // ready and timeoutMs are set before load, so the recursive call takes the show
                // branch.
                ready = true;
                failCount = 2;
                timeoutMs = System.currentTimeMillis();
                if (autoShow) {
                    load(alistener);
                }
                AdManager.reportAdStateSimple(adName, 1);
            }

            @Override
            public void onAdClick() {
                LogUtils.print("FloatIconAd onAdClick");
                ready = false;
                shown = false;
                // Starts this id's cooldown. clearCurrentId then destroys the icon, so the first
                // load after the cooldown requests a new one.
                FloatIconAd.timestampMap.put(defaultId, System.currentTimeMillis());
                clearCurrentId();
                AdManager.reportAdStateSimple(adName, 4);
            }

            @Override
            public void onAdClose() {
                LogUtils.print("FloatIconAd onAdClose");
                ready = false;
                shown = false;
                FloatIconAd.timestampMap.put(defaultId, System.currentTimeMillis());
                clearCurrentId();
                AdManager.reportAdStateSimple(adName, 5);
            }

        });
        failCount = 1;
        floatIconAd.loadAd();
    }

    @Override
    public boolean isExpired() {
        return shown;
    }
	
    public boolean isLoadExpired() {
        // True once more than loadTime ms have passed since onAdReady.
        return (System.currentTimeMillis() - timeoutMs) > loadTime;
    }
	
    @Override
    public boolean isReady() {
        // An aged icon is marked not ready here, which sends load and update back to showAd.
        if(isLoadExpired()){
            ready = false;
        }
        return ready;
    }

    @Override
    public void clearCurrentId() {
        super.clearCurrentId();
        // failCount 0 frees showAd at once. The destroyed instance is nulled, so load will not try
        // to show it.
        failCount = 0;
        if (floatIconAd != null) {
            floatIconAd.destroy();
            floatIconAd = null;
        }
    }

}
