/* Stand-in for the vivo ad SDK (not served by any registry here): a reward video shown full screen. */
package com.vivo.mobilead.unified.reward;

import android.app.Activity;
import android.content.Context;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoStandIn;

public class UnifiedVivoRewardVideoAd {

    private final AdParams params;
    private final UnifiedVivoRewardVideoAdListener listener;

    public UnifiedVivoRewardVideoAd(Context context, AdParams params, UnifiedVivoRewardVideoAdListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        VivoStandIn.request(params, listener::onAdFailed, listener::onAdReady);
    }

    public void showAd(Activity activity) {
        VivoStandIn.fullScreen(activity, "激励视频 " + params.getPositionId(), 0xFFEF6C00,
                listener::onAdShow, listener::onAdClick, listener::onAdClose);
    }
}
