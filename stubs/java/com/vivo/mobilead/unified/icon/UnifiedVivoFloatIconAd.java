/* Stand-in for the vivo ad SDK (not served by any registry here): an icon the SDK places on screen. */
package com.vivo.mobilead.unified.icon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoStandIn;

public class UnifiedVivoFloatIconAd {

    private final AdParams params;
    private final UnifiedVivoFloatIconAdListener listener;
    private View icon;

    public UnifiedVivoFloatIconAd(Activity activity, AdParams params, UnifiedVivoFloatIconAdListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        VivoStandIn.request(params, listener::onAdFailed, listener::onAdReady);
    }

    /** Places the icon with its top left corner at x, y of the activity's content. */
    public void showAd(Activity activity, int x, int y) {
        destroy();
        icon = VivoStandIn.placeholder(activity, "悬浮", 0xFF00838F, listener::onAdShow,
                listener::onAdClick, listener::onAdClose);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.leftMargin = x;
        lp.topMargin = y;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(icon, lp);
    }

    public void destroy() {
        if (icon != null && icon.getParent() != null) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        icon = null;
    }
}
