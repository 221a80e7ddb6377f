package com.elvania.crm.retrofit;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread: at once when called there, else posted to it.
 */
public final class AsyncRun {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private AsyncRun() {
    }

    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }
}
