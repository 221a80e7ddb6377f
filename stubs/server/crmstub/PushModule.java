// Stand-in for the CRM server: the push accounts. It answers /mobile/syncProxyAccount (the push
// token a maker's push service gave this device, kept per account by device type).
package crmstub;

import com.google.gson.JsonObject;

/**
 * Per account: {@code pushAccounts} (device type to its push token, with the company it was
 * registered for).
 */
public final class PushModule implements Module {

    @Override
    public void install(CrmServer server) {
        server.on("/mobile/syncProxyAccount", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject pushAccounts = account.getAsJsonObject("pushAccounts");
                if (pushAccounts == null) {
                    pushAccounts = new JsonObject();
                    account.add("pushAccounts", pushAccounts);
                }
                JsonObject push = new JsonObject();
                push.addProperty("accountId", call.require("accountId"));
                push.addProperty("dbId", call.require("dbId"));
                pushAccounts.add(call.require("deviceType"), push);
                return null;
            }
        });
    }
}
