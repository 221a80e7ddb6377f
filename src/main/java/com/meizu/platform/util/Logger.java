/*
 * Forwards debug, info, warning and error messages with a tag chosen by the caller to logcat,
 * unchanged.
 */
package com.meizu.platform.util;

import android.util.Log;

/**
 * Logcat output of the platform classes.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
