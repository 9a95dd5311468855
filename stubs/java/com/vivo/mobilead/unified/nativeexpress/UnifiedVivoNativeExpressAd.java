/* Stand-in for the vivo ad SDK (not served by any registry here): a native template ad. */
package com.vivo.mobilead.unified.nativeexpress;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoStandIn;

public class UnifiedVivoNativeExpressAd {

    private final Activity activity;
    private final AdParams params;
    private final UnifiedVivoNativeExpressAdListener listener;

    public UnifiedVivoNativeExpressAd(Activity activity, AdParams params, UnifiedVivoNativeExpressAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        VivoStandIn.request(params, listener::onAdFailed, () -> {
            VivoNativeExpressView view = new VivoNativeExpressView(activity);
            view.addView(VivoStandIn.placeholder(activity, "原生广告 " + params.getPositionId(), 0xFF2E7D32,
                    () -> listener.onAdShow(view), () -> listener.onAdClick(view), () -> listener.onAdClose(view)));
            listener.onAdReady(view);
        });
    }
}
