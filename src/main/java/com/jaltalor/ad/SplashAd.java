/*
 * Shows one splash ad for a position inside the container passed at construction. load puts a
 * ready splash view there, or requests one with autoShow, while update only preloads. Skip and
 * time-over both run the same end path, which starts the cool-down and, through clearCurrentId,
 * empties and hides the container.
 */
package com.jaltalor.ad;

import android.view.View;
import android.widget.FrameLayout;

import com.jaltalor.common.LogUtils;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAd;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAdListener;

/**
 * Splash ad shown in its container. Its end (skip or time over) reaches the listener as a close.
 */
public class SplashAd extends BaseAd {

    private UnifiedVivoSplashAd splashAd;
    private AdParams adParams;
    private View splashView;

    public SplashAd(String id, String adName, long ms, FrameLayout container) {
        this.defaultId = id;
        this.adName = adName;
        this.loadTime = ms;
        this.maskContainer = container;
        adParams = new AdParams.Builder(adName).build();
    }

    @Override
    public void load(final AdListener alistener) {
        if (coolingDown()) {
            LogUtils.log("【开屏广告】在冷却中");
            return;
        }
        this.listener = alistener;
        LogUtils.print("SplashAd show:" + defaultId + "," + adName);
        // With a null container load neither shows nor requests, and the listener gets no
        // callback.
        if (maskContainer != null) {
            if (isReady() && splashView != null) {
                // Old content is removed first so that only the current splash view sits in the
                // container.
                maskContainer.removeAllViews();
                maskContainer.addView(splashView);
                maskContainer.setVisibility(View.VISIBLE);
                this.showing = true;
            } else {
                showAd(true, alistener);
            }
        }
    }

    @Override
    public void update() {
        preload("SplashAd");
    }

    @Override
    protected void showAd(boolean autoShow, final AdListener alistener) {
        LogUtils.print("SplashAd load:" + defaultId + "," + adName);
        if (!passGate("SplashAd")) {
            return;
        }
        // The previous SDK object is destroyed before a new request replaces it.
        if (splashAd != null) {
            splashAd.destroy();
        }
        splashAd = new UnifiedVivoSplashAd(AdManager2.getInstance().getActivity(), new UnifiedVivoSplashAdListener() {
            @Override
            public void onAdReady(View view) {
                LogUtils.print("SplashAd onAdReady");
                // The view is stored before onReady so that the autoShow call to load finds it.
                splashView = view;
                onReady(autoShow, alistener);
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtils.print("SplashAd onAdFailed " + vivoAdError);
                onFailed(vivoAdError, alistener);
            }

            @Override
            public void onAdShow() {
                LogUtils.print("SplashAd onAdShow");
                onShown(alistener);
            }

            @Override
            public void onAdClick() {
                LogUtils.print("SplashAd onAdClick");
                end(4);
                AdListener l = target(alistener);
                if (l != null) {
                    l.onAdClicked();
                }
            }

            @Override
            public void onAdSkip() {
                LogUtils.print("SplashAd onAdSkip");
                onAdEnd();
            }

            @Override
            public void onAdTimeOver() {
                LogUtils.print("SplashAd onAdTimeOver");
                onAdEnd();
            }

            // Shared by skip and time-over, so both reach the listener as onAdClosed and report
            // state 5.
            private void onAdEnd() {
                end(5);
                AdListener l = target(alistener);
                if (l != null) {
                    l.onAdClosed();
                }
            }
        }, adParams);
        // Blocks further requests in passGate until a callback moves failCount on or intervalMs
        // passes.
        failCount = 1;
        splashAd.loadAd();
    }

    @Override
    public void clearCurrentId() {
        super.clearCurrentId();
        failCount = 0;
        showing = false;
        // Dropping the view means a later load must request again, even within loadTime.
        splashView = null;
        if (maskContainer != null) {
            maskContainer.removeAllViews();
            // Uses INVISIBLE rather than GONE, so the empty container keeps its place in the
            // layout.
            maskContainer.setVisibility(View.INVISIBLE);
        }
    }
}
