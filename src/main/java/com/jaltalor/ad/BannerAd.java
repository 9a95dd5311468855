/*
 * Loads a vivo unified banner and shows its view, centered, inside a wrapper FrameLayout that it
 * places in the supplied mask container. load either attaches a view that is already loaded or
 * starts a request through showAd with autoShow set; the onAdReady callback then calls load again,
 * so the view is attached as soon as it arrives. update only preloads. failCount serves as the
 * request state (1 in flight, 2 ready, 3 failed, 0 free), loaded expires loadTime ms after
 * onAdReady, and a click or close stores a per-id timestamp that blocks load until resetTime ms
 * have passed.
 */
package com.jaltalor.ad;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jaltalor.common.LogUtils;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAdListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;

public class BannerAd extends BaseAd {

    /**
     * Replaced on every request; showAd destroys the previous instance before it builds the next
     * one.
     */
    protected UnifiedVivoBannerAd bannerAd;
    /**
     * Wrapper built once per instance with the activity from AdManager2; it holds bannerView and
     * is itself added to maskContainer.
     */
    private FrameLayout container;
    private AdParams adParams;
    /**
     * View delivered by onAdReady and kept between load calls, so load can reattach it without
     * making a new request.
     */
    private View bannerView;

    /**
     * ms becomes loadTime, the number of milliseconds a loaded banner stays usable; container is
     * the host for the banner, and load does nothing while it is null.
     */
    public BannerAd(String id, String adName, long ms, FrameLayout container) {
        this.defaultId = id;
        this.adName = adName;
        this.loadTime = ms;
        this.maskContainer = container;
        AdParams.Builder builder = new AdParams.Builder(adName);
        // 设置刷新间隔，单位：秒
        builder.setRefreshIntervalSeconds(20);
        adParams = builder.build();
        this.container = new FrameLayout(AdManager2.getInstance().getActivity());
    }

    @Override
    public void load(final AdListener alistener) {
        // The cooldown starts at the last click or close for this id, or at the shared
        // BaseAd.startTime for an id with no entry. If resetTime were 30000 and a close stored
        // 100000, a load at 120000 gives 20000 < 30000 and returns.
        long cooldownStart = BaseAd.startTime;
        if (BaseAd.timestampMap.containsKey(defaultId)) {
            cooldownStart = BaseAd.timestampMap.get(defaultId);
        }
        if ((System.currentTimeMillis() - cooldownStart) < BaseAd.resetTime) {
            LogUtils.log("【Banner广告】在冷却中");
            return;
        }

        this.listener = alistener;
        LogUtils.print("BannerAd show:" + defaultId + "," + adName);
        // Without a host container nothing is requested or shown.
        if (maskContainer != null) {
            if (!isReady()) {
                showAd(true, alistener);
            }else {
                if (bannerView != null) {
                    // A view can have only one parent, so both containers are emptied before
                    // bannerView goes into container and container goes into maskContainer;
                    // otherwise reattaching a banner that was shown before would throw.
                    maskContainer.removeAllViews();
                    container.removeAllViews();
                    container.addView(bannerView, createLayoutParams());
                    maskContainer.addView(this.container, createLayoutParams());
                    container.setVisibility(View.VISIBLE);
                    maskContainer.setVisibility(View.VISIBLE);
                    this.showing = true;
                } else {
                    // loaded is true but no view is held, so a new request is made instead.
                    showAd(true, alistener);
                }
            }
        }
    }

    @Override
    public void update(){
        LogUtils.print("BannerAd update:" + defaultId + "," + adName);
        // Preloads at most once per intervalMs, and only when no unexpired banner is loaded.
        // listener is cleared, so this request's callbacks reach a listener only if a later load
        // sets one.
        long now = System.currentTimeMillis();
        long interval = now - lastTime;
        if (interval < intervalMs) {
            LogUtils.print("BannerAd update interval limited");
            return;
        }
        if (!isReady()) {
            failCount = 0;
            lastTime = now;
            loaded = false;
            listener = null;
            LogUtils.print("BannerAd update start loading");
            // With autoShow false, onAdReady only stores the view, and a later load attaches it.
            showAd(false, null);
        }else {
            LogUtils.print("BannerAd update skipped for ad is ready");
        }
    }
	

    @Override
    protected void showAd(boolean autoShow, final AdListener alistener) {
        LogUtils.print("BannerAd load:" + defaultId + "," + adName);
        long now = System.currentTimeMillis();
        long interval = now - lastTime;
        // A request older than intervalMs counts as finished, so a callback that never arrives
        // cannot block requests forever. Within that window, failCount 1 means a request is still
        // in flight.
        if (interval > intervalMs) {
            failCount = 0;
        }
        if (failCount == 1) {
            LogUtils.print("banner 正在请求中...");
            return;
        }
        lastTime = now;

        // Only one SDK banner is kept; the old one is destroyed and the host emptied before the
        // new one is built.
        if (bannerAd != null) {
            bannerAd.destroy();// 销毁UnifiedVivoBannerAd实例
            bannerAd = null;
        }
        if (maskContainer != null) {
            maskContainer.removeAllViews();
        }
		
        bannerAd = new UnifiedVivoBannerAd(AdManager2.getInstance().getActivity(),
                adParams, new UnifiedVivoBannerAdListener() {
            @Override
            public void onAdShow() {
                LogUtils.logObject("BannerAd onAdShow");
                showing = true;
                // The listener captured with this request comes first; the field, which load or
                // update may have changed since, is used only when none was passed.
                if (alistener != null) {
                    alistener.onAdShown();
                }else if (listener != null) {
                    listener.onAdShown();

                }
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtils.print("BannerAd onAdFailed " + vivoAdError);
                loaded = false;
                // 3 marks the request as failed, so the next showAd is not blocked as in flight.
                failCount = 3;
                AdManager.reportAdState(adName, 2, vivoAdError.toString());
                if (alistener != null) {
                    alistener.onAdError(vivoAdError.getCode(), vivoAdError.getMsg());
                } else if (listener != null) {
                    listener.onAdError(vivoAdError.getCode(), vivoAdError.getMsg());
                }
            }

            @Override
            public void onAdReady(View view) {
                LogUtils.print("BannerAd onAdReady");

                // Set before load is called, so load finds both loaded and a non-null bannerView
                // and attaches the view.
                bannerView = view;
                loaded = true;
                failCount = 2;
                // Starts the loadTime window that isLoadExpired checks.
                timeoutMs = System.currentTimeMillis();
                if (autoShow) {
                    load(alistener);
                }
                AdManager.reportAdStateSimple(adName, 1);
            }

            @Override
            public void onAdClick() {
                LogUtils.print("BannerAd onAdClick");
                loaded = false;
                showing = false;
                // Click and close both start the cooldown by updating the shared fallback and this
                // id's entry, then hide the banner through clearCurrentId.
                BaseAd.startTime = System.currentTimeMillis();
                BaseAd.timestampMap.put(defaultId, System.currentTimeMillis());
                clearCurrentId();
                AdManager.reportAdStateSimple(adName, 4);
            }

            @Override
            public void onAdClose() {
                LogUtils.print("BannerAd onAdClose");
                loaded = false;
                showing = false;
                BaseAd.startTime = System.currentTimeMillis();
                BaseAd.timestampMap.put(defaultId, System.currentTimeMillis());
                clearCurrentId();
                AdManager.reportAdStateSimple(adName, 5);
            }
        });
        // Set just before loadAd, so a second showAd within intervalMs returns early.
        failCount = 1;
        bannerAd.loadAd();
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);      
        layoutParams.gravity = Gravity.CENTER;	
		
        return layoutParams;
    }

    @Override
    public boolean isExpired() {
        // True while a banner is on screen; it says nothing about the age of the load.
        return showing;
    }
	
    public boolean isLoadExpired() {
        // True once more than loadTime ms have passed since the last onAdReady.
        return (System.currentTimeMillis() - timeoutMs) > loadTime;
    }
	
    @Override
    public boolean isReady() {
        // Expiry is applied lazily: an aged banner sets loaded to false here, which makes load and
        // update request a new one.
        if (isLoadExpired()) {
            loaded = false;
        }
        return loaded;
    }

    @Override
    public void clearCurrentId() {
        super.clearCurrentId();
        // Resetting failCount lets the next showAd start at once instead of waiting out
        // intervalMs.
        failCount = 0;
        showing = false;
        if (maskContainer != null) {
            maskContainer.removeAllViews();
            maskContainer.setVisibility(View.INVISIBLE);
        }
    }
}
