package com.jaltalor.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;

import app.res.R;
import com.jaltalor.ad.AdManager;
import com.jaltalor.ad.AdManager2;
import com.jaltalor.common.AppContext;
import com.jaltalor.common.LogUtils;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * 2: splash and ads, 1: splash only, anything else: neither.
     */
    public static int PACK_TYPE = 2;

    private static App instance;
    /**
     * Activities of the game started and not yet stopped; 0 means the game is in the background.
     */
    private int startedCount = 0;
    private boolean background = false;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.init(this);
        AdManager.loadConfig();
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Asks the player to confirm leaving; yes ends the game.
     */
    public void handleExit(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.a_exit_tips)
                .setPositiveButton(R.string.a_exit_yes, (dialog, which) -> {
                    // Killing the process also ends every other activity and the ad worker thread.
                    activity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .setNegativeButton(R.string.a_exit_no, null)
                .show();
    }

    public void onExitGame(Activity activity) {
        handleExit(activity);
    }

    public void reportEvent(int event) {
        LogUtils.info("reportEvent " + event);
        // The event number goes out as the report id, with state and slotType 0.
        AdManager.report("event", String.valueOf(event), 0, "", 0);
    }

    /**
     * In the ads build the hot-start ads show when the game comes back from the background.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start after the count was 0 counts. At a cold launch background is still
        // false, so no hot-start ad shows.
        if (startedCount++ == 0 && background && PACK_TYPE == 2) {
            AdManager2.getInstance().showHotStartAd();
        }
        background = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When moving between activities the next one starts before the last one stops, so the
        // count only reaches 0 when the game leaves the screen.
        if (--startedCount == 0) {
            background = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
