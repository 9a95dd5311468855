/*
 * Stand-in for the vivo ad SDK (not served by any registry here): a splash ad, handed over as a
 * view that ends by its cross (skip) or after SHOW_MS on screen (time over).
 */
package com.vivo.mobilead.unified.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoStandIn;

public class UnifiedVivoSplashAd {

    public static final long SHOW_MS = 5000;
    private final Activity activity;
    private final AdParams params;
    private UnifiedVivoSplashAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UnifiedVivoSplashAd(Activity activity, UnifiedVivoSplashAdListener listener, AdParams params) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        VivoStandIn.request(params, e -> {
            if (listener != null) listener.onAdFailed(e);
        }, () -> {
            if (listener != null) {
                listener.onAdReady(VivoStandIn.placeholder(activity, "开屏广告 " + params.getPositionId(),
                        0xFF283593, this::shown, () -> end(false, true), () -> end(true, false)));
            }
        });
    }

    private void shown() {
        if (listener == null) return;
        listener.onAdShow();
        handler.postDelayed(() -> end(false, false), SHOW_MS);
    }

    private void end(boolean skipped, boolean clicked) {
        UnifiedVivoSplashAdListener l = listener;
        if (l == null) return;
        handler.removeCallbacksAndMessages(null);
        if (clicked) {
            l.onAdClick();
        } else {
            destroy();
            if (skipped) l.onAdSkip(); else l.onAdTimeOver();
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
