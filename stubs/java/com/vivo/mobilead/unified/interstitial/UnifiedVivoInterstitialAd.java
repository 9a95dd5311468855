/* Stand-in for the vivo ad SDK (not served by any registry here): an interstitial shown full screen. */
package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoStandIn;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class UnifiedVivoInterstitialAd {

    private final Activity activity;
    private final AdParams params;
    private final UnifiedVivoInterstitialAdListener listener;
    private MediaListener mediaListener;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams params, UnifiedVivoInterstitialAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadAd() {
        VivoStandIn.request(params, listener::onAdFailed, listener::onAdReady);
    }

    public void loadVideoAd() {
        VivoStandIn.request(params, listener::onAdFailed, () -> {
            if (mediaListener != null) mediaListener.onVideoCached();
            listener.onAdReady();
        });
    }

    public void showAd() {
        show("插屏广告 ");
    }

    public void showVideoAd(Activity activity) {
        // No video plays in this stub: onVideoStart comes right after the placeholder shows, and
        // no play, pause or completion event follows, unlike a real video ad; the activity
        // argument is ignored in favour of the constructor's.
        show("视频插屏 ");
        if (mediaListener != null) mediaListener.onVideoStart();
    }

    private void show(String word) {
        VivoStandIn.fullScreen(activity, word + params.getPositionId(), 0xFFC62828,
                listener::onAdShow, listener::onAdClick, listener::onAdClose);
    }
}
