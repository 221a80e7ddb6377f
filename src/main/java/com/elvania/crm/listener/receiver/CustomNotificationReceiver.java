/*
 * Broadcast receiver that opens DynamicNotificationActivity for every broadcast it gets, ignoring
 * the incoming intent's action and data.
 */
package com.elvania.crm.listener.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvania.crm.activity.im.DynamicNotificationActivity;

/**
 * 自定义消息接收广播
 */
public class CustomNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notifyintent = new Intent();
        notifyintent.setClass(context, DynamicNotificationActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's non-activity context;
        // CLEAR_TOP closes any activities above an existing instance so that instance is reused at
        // the top.
        notifyintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(notifyintent);
    }
}
