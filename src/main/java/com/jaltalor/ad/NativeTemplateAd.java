/*
 * Serves one native template ad for a position. load shows a ready view, or requests one with
 * autoShow so it shows itself once ready, while update only preloads. The SDK callbacks feed
 * BaseAd's onReady, onFailed, onShown and end, which keep the loaded and failCount state and the
 * cool-down that all ads of the same type share. Showing moves the view into a container taken
 * from AdManager2. clearCurrentId, which end also runs after a click or close, detaches the view
 * and hides interstitialContainer.
 */
package com.jaltalor.ad;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaltalor.common.LogUtils;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.nativeexpress.UnifiedVivoNativeExpressAd;
import com.vivo.mobilead.unified.nativeexpress.UnifiedVivoNativeExpressAdListener;
import com.vivo.mobilead.unified.nativeexpress.VivoNativeExpressView;

/**
 * Native template ad serving the interstitial and native placements. Its view goes into the
 * container AdManager2's current map gives for this position (cpContainer before any map was
 * chosen), with AdManager2's current container shown behind it.
 */
public class NativeTemplateAd extends BaseAd {

    private UnifiedVivoNativeExpressAd nativeAd;
    private AdParams adParams;
    /**
     * Set by onAdReady and kept through clears; load uses it only while isReady holds.
     */
    private VivoNativeExpressView adView;
    private FrameLayout interstitialContainer;

    /**
     * ms becomes loadTime, the time a loaded view stays ready.
     */
    public NativeTemplateAd(String id, String adName, long ms, FrameLayout cpContainer, FrameLayout interstitialContainer) {
        this.defaultId = id;
        this.adName = adName;
        this.loadTime = ms;
        this.maskContainer = cpContainer;
        this.interstitialContainer = interstitialContainer;
        adParams = new AdParams.Builder(adName).build();
    }

    @Override
    public void load(final AdListener alistener) {
        // Within resetTime of this type's last click or close, load does nothing, not even a
        // request.
        if (coolingDown()) {
            LogUtils.log("【原生模板广告】在冷却中");
            return;
        }
        // Stored so that target can fall back to it when a callback carries no listener of its
        // own.
        this.listener = alistener;
        LogUtils.print("NativeTemplateAd show:" + defaultId + "," + adName);
        // With nothing ready this becomes an autoShow request. Its onReady calls load again, which
        // then reaches the show path below.
        if (!isReady() || adView == null) {
            showAd(true, alistener);
            return;
        }
        FrameLayout container = AdManager2.getInstance().getContainer(adName);
        // Falls back to the container given at construction when AdManager2 has none for this
        // position.
        if (container == null) {
            container = maskContainer;
        }
        FrameLayout behind = AdManager2.getInstance().getCurrentContainer();
        // A view can have only one parent, so it is detached from its old place before being
        // added.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Empties the target container first so that only this ad shows in it.
        container.removeAllViews();
        container.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.setVisibility(View.VISIBLE);
        // The current container is made visible as the backdrop behind the ad, when there is one.
        if (behind != null) {
            behind.setVisibility(View.VISIBLE);
        }
        // showing keeps isExpired true until clearCurrentId resets it.
        this.showing = true;
    }

    @Override
    public void update() {
        preload("NativeTemplateAd");
    }

    @Override
    protected void showAd(boolean autoShow, final AdListener alistener) {
        LogUtils.print("NativeTemplateAd load:" + defaultId + "," + adName);
        // Returns while an earlier request is still pending, meaning failCount is 1 and less than
        // intervalMs has passed.
        if (!passGate("NativeTemplateAd")) {
            return;
        }
        nativeAd = new UnifiedVivoNativeExpressAd(AdManager2.getInstance().getActivity(), adParams, new UnifiedVivoNativeExpressAdListener() {
            @Override
            public void onAdReady(VivoNativeExpressView view) {
                LogUtils.print("NativeTemplateAd onAdReady");
                adView = view;
                // Marks the ad ready. With autoShow it then calls load, which now finds adView
                // set.
                onReady(autoShow, alistener);
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtils.print("NativeTemplateAd onAdFailed " + vivoAdError);
                onFailed(vivoAdError, alistener);
            }

            @Override
            public void onAdClick(VivoNativeExpressView view) {
                LogUtils.print("NativeTemplateAd onAdClick");
                end(4);
                AdListener l = target(alistener);
                if (l != null) {
                    l.onAdClicked();
                }
            }

            @Override
            public void onAdShow(VivoNativeExpressView view) {
                LogUtils.print("NativeTemplateAd onAdShow");
                // Each show of this ad sends an activation report as well as the show report.
                AdManager.reportActivation();
                onShown(alistener);
            }

            @Override
            public void onAdClose(VivoNativeExpressView view) {
                LogUtils.print("NativeTemplateAd onAdClose");
                // end resets currentId and runs this class's clearCurrentId, so the view is
                // removed before showMore runs.
                end(5);
                AdManager2.getInstance().showMore();
                AdListener l = target(alistener);
                if (l != null) {
                    l.onAdClosed();
                }
            }
        });
        // Set before loadAd so that passGate blocks further requests until a callback sets
        // failCount to 2 or 3, or intervalMs passes.
        failCount = 1;
        nativeAd.loadAd();
    }

    /**
     * Takes the view and the container behind it off the screen.
     */
    @Override
    public void clearCurrentId() {
        super.clearCurrentId();
        failCount = 0;
        showing = false;
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        if (interstitialContainer != null) {
            // Hides interstitialContainer as a whole, whichever container the view was placed in.
            interstitialContainer.setVisibility(View.GONE);
        }
    }
}
