// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.auth.sso): Weibo is not installed here, so
// no sign-in is ever started and no activity result belongs to it.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

public class SsoHandler {

    private final Activity mActivity;

    public SsoHandler(Activity activity) {
        mActivity = activity;
    }

    /** Hands an activity result of a Weibo sign-in back; there is none to hand here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
