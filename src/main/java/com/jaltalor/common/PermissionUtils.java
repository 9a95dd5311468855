/*
 * Checks a fixed set of permissions on API 23 and later and collects the denied ones in a shared
 * static list, which requestPermissions clears and checkPermission fills. Denied permissions are
 * requested at most once per hour. The time of the last request is kept in SharedPreferences named
 * after the package.
 */
package com.jaltalor.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    static List<String> pendingPermissions = new ArrayList<>();

    public static boolean requestPermissions(Activity activity, int requestCode) {

        SharedPreferences sp = AppContext.getApp().getSharedPreferences(AppContext.getApp().getPackageName(), Context.MODE_PRIVATE);
        final String SP_KEY = "LAST_REQ_PERMISSION_TIME";
        // Defaults to 0 when nothing is stored, so the first check always passes the hourly limit.
        long lastTime = sp.getLong(SP_KEY, 0);

        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }

        // Cleared first so entries from earlier calls are not requested again.
        pendingPermissions.clear();
        checkPermission(activity,Manifest.permission.INTERNET);
        if (Build.VERSION.SDK_INT < 29) {
            checkPermission(activity, Manifest.permission.READ_PHONE_STATE);
        }
        checkPermission(activity,Manifest.permission.ACCESS_NETWORK_STATE);
        checkPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checkPermission(activity,Manifest.permission.ACCESS_WIFI_STATE);
        checkPermission(activity,Manifest.permission.REQUEST_INSTALL_PACKAGES);
        checkPermission(activity,Manifest.permission.WAKE_LOCK);

        String[] permissions = new String[pendingPermissions.size()];

        if (pendingPermissions.size() > 0) {

            // ask at most once per hour
            if (System.currentTimeMillis() - lastTime < 1000 * 60 * 60) {
                // The limit is 3,600,000 ms. A request made 30 minutes ago gives 1,800,000, which
                // is below the limit, so nothing is asked.
                return false;
            }

            // The time is saved before the dialog is shown, so the hour counts from the request,
            // not from the user's answer.
            sp.edit().putLong(SP_KEY, System.currentTimeMillis()).apply();
            pendingPermissions.toArray(permissions);
            activity.requestPermissions(permissions, requestCode);
            return false;
        }


        // Reached only when every checked permission is already granted.
        return true;
    }

    public static boolean checkPermission(Activity activity,String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        LogUtils.log("checkPermissions：" + permission + "->FALSE");
        // Side effect: a denied permission is queued for the next request.
        pendingPermissions.add(permission);

        return false;
    }
}
