// Stand-in for Meizu push (com.meizu.cloud.pushsdk): registering reaches no server; it only keeps
// whether this app is registered.
package com.meizu.cloud.pushsdk;

import android.content.Context;

/**
 * Unlike Meizu push, registering here never hands a push id to a MzPushMessageReceiver.
 */
public class PushManager {

    private static volatile boolean sRegistered;

    public static void register(Context context, String appId, String appKey) {
        sRegistered = true;
    }

    public static void unRegister(Context context, String appId, String appKey) {
        sRegistered = false;
    }

    public static boolean isRegistered() {
        return sRegistered;
    }
}
