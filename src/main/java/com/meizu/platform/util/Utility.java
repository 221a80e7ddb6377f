/*
 * Compares the running system's API level with a required one; for example, compatApi(21) is true
 * on level 21 and above.
 */
package com.meizu.platform.util;

import android.os.Build;

/**
 * Small platform helpers.
 */
public class Utility {

    /**
     * Whether the running system is at least the given API level.
     */
    public static boolean compatApi(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
