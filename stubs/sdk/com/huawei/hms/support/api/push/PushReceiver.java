// Stand-in for Huawei push (com.huawei.hms.support.api.push): base of the app's push receiver.
// It dispatches what is delivered to it by action: ACTION_TOKEN (extra EXTRA_TOKEN, a String) to
// onToken, ACTION_MESSAGE (extra EXTRA_MESSAGE, bytes) to onPushMsg, ACTION_STATE (extra
// EXTRA_STATE, a boolean) to onPushState and ACTION_CLICK to onEvent(NOTIFICATION_OPENED); the
// intent's extras go along.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_STATE = "com.huawei.intent.action.PUSH_STATE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_MESSAGE = "msg";
    public static final String EXTRA_STATE = "push_state";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, extras.getString(EXTRA_TOKEN), extras);
        } else if (ACTION_MESSAGE.equals(action)) {
            byte[] msg = extras.getByteArray(EXTRA_MESSAGE);
            onPushMsg(context, msg != null ? msg : new byte[0], extras);
        } else if (ACTION_STATE.equals(action)) {
            onPushState(context, extras.getBoolean(EXTRA_STATE));
        } else if (ACTION_CLICK.equals(action)) {
            // Every click arrives as NOTIFICATION_OPENED, so this stub never dispatches
            // NOTIFICATION_CLICK_BTN or PLUGINRSP, whereas the real receiver uses them for
            // notification button taps and plugin responses.
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
