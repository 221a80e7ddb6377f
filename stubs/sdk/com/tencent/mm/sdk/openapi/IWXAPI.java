// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): the app's link to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /** Hands what WeChat put in the intent to the handler; false when the intent holds nothing. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
