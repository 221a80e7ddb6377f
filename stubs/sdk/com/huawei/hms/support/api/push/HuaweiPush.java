// Stand-in for Huawei push (com.huawei.hms.support.api.push): asking for a push token on a
// connected client hands the app's push receiver the device's token (made from the app's package
// and the device's id, as the push service issues one per app and device) by the REGISTRATION
// broadcast; deleting a token reaches no server and needs a connected client.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.huawei.hms.api.HuaweiApiClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HuaweiPush {

    public static class HuaweiPushApi {
        /**
         * Returns nothing and broadcasts the token at once, whereas the real call returns a
         * PendingResult and the push service delivers the token to onToken later.
         */
        public static void getToken(HuaweiApiClient client) {
            if (client == null || !client.isConnected()) {
                return;
            }
            Context context = client.getContext();
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String token = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + device).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
            context.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).setPackage(context.getPackageName())
                    .putExtra(PushReceiver.EXTRA_TOKEN, token).putExtra("belongId", "1"));
        }

        public static void deleteToken(HuaweiApiClient client, String token) throws PushException {
            if (client == null || !client.isConnected()) {
                throw new PushException("client not connected");
            }
        }
    }
}
