// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): WeChat is not installed here, so
// the link it makes registers nothing, sends nothing and never has anything to hand back.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

    /**
     * Ignores appId and checkSignature; the real factory keeps the id and checks WeChat's
     * signature when asked.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                return false;
            }
        };
    }
}
