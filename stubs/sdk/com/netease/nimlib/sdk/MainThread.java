// Stand-in for the NetEase IM SDK: runs the stand-in's callbacks and observer events on the main thread, as the SDK does.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    public static void run(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (main == null || Looper.myLooper() == main) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }
}
