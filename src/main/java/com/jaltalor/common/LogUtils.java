/*
 * Thin wrappers over android.util.Log under one tag. print and logObject write at verbose level,
 * and log writes at warning level through String.valueOf, so a null prints as "null".
 */
package com.jaltalor.common;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "jaltalor";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void print(String msg) {
        Log.v(TAG, msg);
    }

    public static void log(Object msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logObject(Object obj) {
        Log.v(TAG, String.valueOf(obj));
    }
}
