/* Stand-in for the vivo ad SDK (not served by any registry here): a banner, handed over as a view. */
package com.vivo.mobilead.unified.banner;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoStandIn;

public class UnifiedVivoBannerAd {

    private final Activity activity;
    private final AdParams params;
    private UnifiedVivoBannerAdListener listener;

    public UnifiedVivoBannerAd(Activity activity, AdParams params, UnifiedVivoBannerAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        VivoStandIn.request(params, e -> {
            if (listener != null) listener.onAdFailed(e);
        }, () -> {
            if (listener == null) return;
            UnifiedVivoBannerAdListener l = listener;
            l.onAdReady(VivoStandIn.placeholder(activity, "横幅广告 " + params.getPositionId(),
                    0xFF6A1B9A, l::onAdShow, l::onAdClick, l::onAdClose));
        });
    }

    /** A destroyed banner reports nothing more. */
    public void destroy() {
        listener = null;
    }
}
