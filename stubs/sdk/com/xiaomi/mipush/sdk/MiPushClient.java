// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk): registering reaches no server; it only keeps
// whether this app is registered.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    private static volatile boolean sRegistered;

    public static void registerPush(Context context, String appId, String appKey) {
        sRegistered = true;
    }

    public static void unregisterPush(Context context) {
        sRegistered = false;
    }

    public static boolean isRegistered() {
        return sRegistered;
    }
}
