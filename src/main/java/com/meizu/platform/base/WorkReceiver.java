/*
 * Passes each broadcast straight to onHandleIntent, which subclasses implement. It runs inside
 * onReceive, so it is bound by the same thread and time limits as onReceive.
 */
package com.meizu.platform.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that hands each delivered intent to onHandleIntent.
 */
public abstract class WorkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onHandleIntent(context, intent);
    }

    public abstract void onHandleIntent(Context context, Intent intent);
}
