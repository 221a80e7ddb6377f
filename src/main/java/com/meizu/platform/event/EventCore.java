/*
 * Queues runnables onto one looper's thread through a single Handler, the main thread by default,
 * either at once or after a delay in milliseconds.
 */
package com.meizu.platform.event;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted work on the thread of a looper (the main one unless another is given).
 */
public class EventCore {

    private Handler mHandler;

    public EventCore() {
        this(Looper.getMainLooper());
    }

    public EventCore(Looper looper) {
        mHandler = new Handler(looper);
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
}
