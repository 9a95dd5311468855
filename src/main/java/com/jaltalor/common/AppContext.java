/*
 * Keeps one process-wide Application reference that init stores and the other methods read;
 * getVersionName and getPackageName use it directly, so init must run first. Also offers Gson
 * parsing with underscore field names and a dp-to-pixel conversion.
 */
package com.jaltalor.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class AppContext {
    private static Application app;

    // 设定一个应用全局的context供使用
    public static void init(Application app) {
        // A null argument is logged and ignored, so an Application stored earlier is kept.
        if (app == null) {
            Log.e("Utils", "app is null.");
            return;
        }
        if (AppContext.app == null) {
            AppContext.app = app;
            return;
        }
        // Any different non-null Application replaces the stored one, so the last call wins.
        if (AppContext.app.equals(app)) {
            return;
        }
        AppContext.app = app;
    }

    // 获取全局的context
    public static Application getApp() {
        if (app != null) {
            return app;
        }
        if (app == null) {
            throw new NullPointerException("reflect failed.");
        }
        return app;
    }

    // 提供一个支持下划线的gson
    public static Object fromJson2(String json, Class obj) {
        if (json == null || json.length() == 0) {
            return null;
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Maps a Java field such as userName to the JSON key user_name, and back.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();
        return gson.fromJson(json, obj);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5 pixels.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String getVersionName() {
        PackageManager manager = app.getPackageManager();
        String name = "";

        try {
            PackageInfo info = manager.getPackageInfo(app.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return name;
    }

    public static String getPackageName() {
        return app.getPackageName();
    }
}
