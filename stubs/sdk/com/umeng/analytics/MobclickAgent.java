// Stand-in for the Umeng analytics SDK (com.umeng.analytics): accepts the app's page, session,
// event and error reports and records nothing (no analytics service is reached).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void updateOnlineConfig(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void reportError(Context context, Throwable error) {
    }
}
