/*
 * Picks a vendor push service by the device brand, tested in the order Huawei, Xiaomi, Meizu, and
 * registers with it. The app ids and keys come from string resources. Any other brand registers
 * nothing. Exceptions from the vendor SDKs are logged, never passed to the caller.
 */
package com.elvania.crm.util;

import android.content.Context;

import com.elvania.saas.crm.R;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.meizu.cloud.pushsdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Registers the device with the push service of its maker (Huawei, Xiaomi or Meizu) at start;
 * other devices get their messages through the IM connection only.
 */
public class PushHelper {

    /**
     * The connection to Huawei's services, kept so logout can remove the push token.
     */
    public static HuaweiApiClient mHuaweiApiClient;

    private PushHelper() {
    }

    public static void registerPush(Context context) {
        try {
            // The first matching brand wins, so at most one service is registered per call.
            if (Utils.isBrand("HUAWEI")) {
                // Each call on a Huawei device stores a new client in the static field, replacing
                // any earlier one.
                mHuaweiApiClient = new HuaweiApiClient(context);
                mHuaweiApiClient.connect();
                HuaweiPush.HuaweiPushApi.getToken(mHuaweiApiClient);
            } else if (Utils.isBrand("Xiaomi")) {
                MiPushClient.registerPush(context, context.getString(R.string.XIAOMI_PUSH_APPID),
                        context.getString(R.string.XIAOMI_PUSH_APPKEY));
            } else if (Utils.isBrand("Meizu")) {
                PushManager.register(context, context.getString(R.string.MEIZU_PUSH_APPID),
                        context.getString(R.string.MEIZU_PUSH_APPKEY));
            }
        } catch (Exception e) {
            com.elvania.crm.storage.MainApplication.logger.error(Utils.getStackTrace(e));
        }
    }
}
