/*
 * Stand-in for the FloatingX library (not served by any registry here): an app-wide float window.
 * a(config) installs it under its tag; from then on its layout, inflated once, is shown on each
 * activity that resumes, at the configured gravity and offsets. a(tag).f() gives the view.
 */
package com.petterp.floatingx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public final class a_2 implements Application.ActivityLifecycleCallbacks {

    private static final Map<String, a_2> installed = new HashMap<>();
    private final com.petterp.floatingx.assist.a.a_2 config;
    private View view;

    private a_2(com.petterp.floatingx.assist.a.a_2 config) {
        this.config = config;
    }

    public static a_2 a(com.petterp.floatingx.assist.a.a_2 config) {
        a_2 old = installed.get(config.tag);
        if (old != null) {
            ((Application) old.config.context.getApplicationContext()).unregisterActivityLifecycleCallbacks(old);
        }
        a_2 fx = new a_2(config);
        ((Application) config.context.getApplicationContext()).registerActivityLifecycleCallbacks(fx);
        installed.put(config.tag, fx);
        return fx;
    }

    public static a_2 a(String tag) {
        return installed.get(tag);
    }

    public View f() {
        return view;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (view == null) {
            view = LayoutInflater.from(config.context).inflate(config.layoutId, null);
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, config.gravity.gravity);
        lp.setMargins(config.left, config.top, config.right, config.bottom);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, lp);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
