/*
 * Handles push-service callbacks. On a new token it stores the token in the static field and
 * registers it with the server, along with the current db and user ids and the device type
 * "huawei". Pass-through messages, push-state changes and opened notifications are only logged. An
 * opened notification is also removed from the tray before the event goes on to the superclass.
 */
package com.elvania.crm.receiver.huawei;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;

import retrofit.RetrofitError;

/**
 * 华为推送接收广播
 */
public class HuaweiPushReceiver extends PushReceiver {
    private       String TAG   = HuaweiPushReceiver.class.getSimpleName();
    /**
     * The latest token from onToken, or null until the first one arrives. Being static, it is
     * readable without an instance.
     */
    public static String token = null;

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");
        String content = "get token and belongId successful, belongId = " + belongId;
        System.out.println(TAG + content);
        HuaweiPushReceiver.token = token;
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("dbId", "" + DataUtils.getDbId());
        paramsMap.put("userId", DataUtils.getUserId());
        paramsMap.put("deviceType", "huawei");
        paramsMap.put("accountId", token);
        // The request goes through the shared proxy using the account-sync action resource. Each
        // outcome is only printed to standard error.
        HttpRequestProxy.getInstance().request(Object.class, R.string.action_sync_proxy_account, paramsMap, new SubRequestCallback<Object>() {

            @Override
            public void success(Object result) {
                System.err.println("sync account successful");
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                System.err.println("sync account successful：" + resultCode + ",errorMessage：" + errorMessage);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                System.err.println("sync account successful， error：" + Utils.getStackTrace(error));
            }
        }, false);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        // The bytes are decoded as UTF-8. A decoding failure is caught and printed, not thrown.
        try {
            // CP可以自己解析消息内容，然后做相应的处理
            String content = "Receive a Push pass-by message： " + new String(msg, "UTF-8");
            System.out.println(TAG + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false for every message, after logging it.
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // The default of 0 is used when pushNotifyId is absent, and then no notification is
            // cancelled.
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }

            String content = "receive extented notification message: " + extras.getString("pushMsg");
            System.out.println(TAG + content);
        }
        // Runs for every event type, whether or not it was handled above.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        try {
            String content = "The current push status： " + (pushState ? "Connected" : "Disconnected");
            System.out.println(TAG + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
