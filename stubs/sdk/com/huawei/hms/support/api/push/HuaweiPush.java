// Stand-in for Huawei push (com.huawei.hms.support.api.push): asking for or deleting a push token
// reaches no server; deleting needs a connected client.
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;

public class HuaweiPush {

    public static class HuaweiPushApi {
        public static void getToken(HuaweiApiClient client) {
        }

        public static void deleteToken(HuaweiApiClient client, String token) throws PushException {
            if (client == null || !client.isConnected()) {
                throw new PushException("client not connected");
            }
        }
    }
}
