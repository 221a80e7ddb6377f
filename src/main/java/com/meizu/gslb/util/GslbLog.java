/*
 * Writes gslb debug and error messages to logcat under one fixed tag.
 */
package com.meizu.gslb.util;

import android.util.Log;

/**
 * Logcat output of the gslb layer.
 */
public class GslbLog {
    private static final String TAG = "Gslb";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
