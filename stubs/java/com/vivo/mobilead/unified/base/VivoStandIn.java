/*
 * Stand-in for the vivo ad SDK (not served by any registry here): what every ad kind of the
 * stand-in shares. A request answers on the main looper, with an error for a position id in
 * noFill and otherwise with a placeholder: a plain view with a word on it that reports its
 * first show (not each attach), a tap on it as a click and a tap on its cross as a close.
 */
package com.vivo.mobilead.unified.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class VivoStandIn {

    public static final int NO_FILL = 40218;
    /** Position ids that get no ad; filled only by tests and runs. */
    public static final Set<String> noFill = new HashSet<>();

    public static void request(AdParams params, Consumer<VivoAdError> failed, Runnable ready) {
        String id = params.getPositionId();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill.contains(id)) {
                failed.accept(new VivoAdError(NO_FILL, "no ad for " + id));
            } else {
                ready.run();
            }
        });
    }

    public static View placeholder(Context context, String word, int color, Runnable shown,
                                   Runnable clicked, Runnable closed) {
        FrameLayout frame = new FrameLayout(context);
        TextView body = new TextView(context);
        body.setText(word);
        body.setTextColor(Color.WHITE);
        body.setTextSize(18);
        body.setGravity(Gravity.CENTER);
        body.setBackgroundColor(color);
        body.setPadding(48, 36, 48, 36);
        body.setOnClickListener(v -> clicked.run());
        frame.addView(body, new FrameLayout.LayoutParams(-1, -1));
        TextView cross = new TextView(context);
        cross.setText("×");
        cross.setTextColor(Color.WHITE);
        cross.setTextSize(18);
        cross.setPadding(16, 0, 16, 0);
        cross.setOnClickListener(v -> closed.run());
        frame.addView(cross, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                shown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return frame;
    }

    /** A full-screen placeholder in a dialog over the activity, gone on click or close. */
    public static Dialog fullScreen(Activity activity, String word, int color, Runnable shown,
                                    Runnable clicked, Runnable closed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(placeholder(activity, word, color, shown, () -> {
            dialog.dismiss();
            clicked.run();
        }, () -> {
            dialog.dismiss();
            closed.run();
        }));
        dialog.show();
        return dialog;
    }
}
