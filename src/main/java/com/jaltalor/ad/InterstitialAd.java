/*
 * Loads and shows a vivo interstitial, either as a plain ad or, when videoMode is set, as a video
 * ad; that flag picks the matching load and show calls. load shows an unexpired loaded ad or
 * starts a request through showAd. onAdReady notifies the listener and, with autoShow, calls load
 * again to display the ad, while update only preloads. Click and close write the shared static
 * BaseAd.lastLoadTime, so closing any interstitial holds back load on every instance for resetTime
 * ms. failCount tracks the request (1 in flight, 2 ready, 3 failed, 0 free), and loaded expires
 * loadTime ms after onAdReady.
 */
package com.jaltalor.ad;

import com.jaltalor.common.LogUtils;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;

public class InterstitialAd extends BaseAd {

    private UnifiedVivoInterstitialAd interstitialAd;
    private AdParams adParams;
    /**
     * Fixed at construction: true pairs loadVideoAd with showVideoAd(activity), false pairs loadAd
     * with showAd.
     */
    private boolean videoMode = false;

    public InterstitialAd(String id, String adName, long ms, boolean videoMode) {
        this.defaultId = id;
        this.adName = adName;
        this.loadTime = ms;
        adParams = new AdParams.Builder(adName).build();
        this.videoMode = videoMode;
    }

    @Override
    public void load(final AdListener alistener) {
        long cooldown = InterstitialAd.resetTime;
        // A resetTime of zero or less turns the cooldown off. If resetTime were 60000 and an
        // interstitial closed at 100000, a load at 130000 returns, since 30000 < 60000.
        if (cooldown > 0 && (System.currentTimeMillis() - lastLoadTime) < cooldown) {
            LogUtils.log("【InterstitialAd】在冷却中");
            return;
        }

        this.listener = alistener;
        LogUtils.print("InterstitialAd show:" + defaultId + "," + adName);
        // A new request is made when there is no SDK instance yet, or when its ad is not loaded or
        // has aged past loadTime.
        if (interstitialAd != null) {
            if (!isReady()) {
                showAd(true, alistener);
            } else {
                if (videoMode) {
                    interstitialAd.showVideoAd(AdManager2.getInstance().getActivity());
                } else {
                    interstitialAd.showAd();
                }
                // Marks the ad as on screen right after the show call; onAdShow sets the flag
                // again when the SDK reports the show.
                this.showing = true;
            }
        } else {
            showAd(true, alistener);
        }
    }

    @Override
    public void update() {
        LogUtils.print("InterstitialAd start update:" + defaultId + "," + adName);
        long now = System.currentTimeMillis();
        long interval = now - lastTime;
        // Preloads at most once per intervalMs, and only when no unexpired ad is loaded; the
        // listener is cleared for this background request.
        if (interval < intervalMs) {
            LogUtils.print("InterstitialAd update interval limited");
            return;
        }
        if (!isReady()) {
            failCount = 0;
            lastTime = now;
            loaded = false;
            listener = null;
            LogUtils.print("InterstitialAd update start loading");
            showAd(false, null);
        } else {
            LogUtils.print("InterstitialAd update skipped for ad is ready");
        }
    }

    @Override
    protected void showAd(boolean autoShow, final AdListener alistener) {
        LogUtils.print("InterstitialAd load:" + defaultId + "," + adName);
        long now = System.currentTimeMillis();
        long interval = now - lastTime;
        // After intervalMs an in-flight mark is dropped; within that window, failCount 1 blocks a
        // duplicate request.
        if (interval > intervalMs) {
            failCount = 0;
        }
        if (failCount == 1) {
            LogUtils.print("interstitialAd load 正在请求中...");
            return;
        }
        lastTime = now;

        // Every request builds a new SDK instance that replaces the field; the callbacks below
        // capture alistener and autoShow from this call.
        interstitialAd = new UnifiedVivoInterstitialAd(AdManager2.getInstance().getActivity(), adParams, new UnifiedVivoInterstitialAdListener() {
            @Override
            public void onAdReady() {
                LogUtils.print("InterstitialAd onAdReady");
                // loaded and timeoutMs are set before the listener is told and before the
                // recursive load, so load sees a ready ad and shows it.
                failCount = 2;
                loaded = true;
                AdManager.reportAdStateSimple(adName, 1);
                timeoutMs = System.currentTimeMillis();

                if (alistener != null) {
                    alistener.onAdLoaded();
                } else if (listener != null) {
                    listener.onAdLoaded();
                }
                if (autoShow) {
                    load(alistener);
                }
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtils.print("InterstitialAd onAdFailed" + vivoAdError);
                loaded = false;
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
            public void onAdClick() {
                LogUtils.print("InterstitialAd onAdClick");
                loaded = false;
                showing = false;
                // A click starts the shared cooldown and resets state before the listener hears of
                // it.
                BaseAd.lastLoadTime = System.currentTimeMillis();
                clearCurrentId();
                AdManager.reportAdStateSimple(adName, 4);
                if (alistener != null) {
                    alistener.onAdClicked();
                } else if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdShow() {
                LogUtils.print("InterstitialAd onAdShow");
                // Each show displays a toast with the id, reports activation and reports state 3.
                BaseAd.showToast(defaultId + " 显示成功");
                showing = true;
                AdManager.reportActivation();
                AdManager.reportAdStateSimple(adName, 3);
                if (alistener != null) {
                    alistener.onAdShown();
                } else if (listener != null) {
                    listener.onAdShown();
                }
            }

            @Override
            public void onAdClose() {
                LogUtils.print("InterstitialAd onAdClose");
                loaded = false;
                showing = false;
                // On close, the shared cooldown is started and state is reset before showMore runs
                // and the listener is told.
                BaseAd.lastLoadTime = System.currentTimeMillis();
                clearCurrentId();
                AdManager2.getInstance().showMore();
                AdManager.reportAdStateSimple(adName, 5);
                if (alistener != null) {
                    alistener.onAdClosed();
                } else if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });

        interstitialAd.setMediaListener(new MediaListener() {
            @Override
            public void onVideoStart() {
                LogUtils.logObject("InterstitialAd onVideoStart");
                showing = true;
            }

            @Override
            public void onVideoPause() {
                LogUtils.logObject("InterstitialAd onVideoPause");
                showing = true;
            }

            @Override
            public void onVideoPlay() {
                LogUtils.logObject("InterstitialAd onVideoPlay");
                showing = true;
            }

            @Override
            public void onVideoError(VivoAdError vivoAdError) {
                LogUtils.logObject("InterstitialAd onVideoError" + vivoAdError);
            }

            @Override
            public void onVideoCompletion() {
                LogUtils.logObject("InterstitialAd onVideoCompletion");
            }

            @Override
            public void onVideoCached() {
                LogUtils.logObject("InterstitialAd onVideoCached");
                // A cached video counts as loaded, but timeoutMs is not changed here, so expiry
                // still runs from the last onAdReady.
                loaded = true;
            }
        });
        // Marked in flight just before the load call that videoMode selects.
        failCount = 1;
        if (videoMode) {
            interstitialAd.loadVideoAd();
        } else {
            interstitialAd.loadAd();
        }
    }

    @Override
    public boolean isExpired() {
        // True while an interstitial is on screen, as set by show calls and video callbacks.
        return showing;
    }

    public boolean isLoadExpired() {
        return (System.currentTimeMillis() - timeoutMs) > loadTime;
    }

    @Override
    public boolean isReady() {
        // An aged ad is marked not loaded here, which sends load and update back to showAd.
        if (isLoadExpired()) {
            loaded = false;
        }
        return loaded;
    }

    @Override
    public void clearCurrentId() {
        super.clearCurrentId();
        // failCount 0 lets the next showAd make a request at once; the SDK instance stays in the
        // field until that request replaces it.
        failCount = 0;
        showing = false;
    }
}
