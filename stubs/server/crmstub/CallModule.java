// Stand-in for the CRM server: the device call history. It answers /call/getSyncEnable and
// /call/setSyncEnable (whether the user's device uploads its calls) and
// /call/uploadDeviceCallHistory (the calls uploaded, kept per account and device).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Per account: {@code callSync} (device id to the switch) and {@code callHistory} (device id to
 * the uploaded calls).
 */
public final class CallModule implements Module {

    @Override
    public void install(CrmServer server) {
        server.on("/call/getSyncEnable", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject sync = call.account().getAsJsonObject("callSync");
                String device = call.require("deviceID");
                JsonObject answer = new JsonObject();
                answer.addProperty("enabled", sync != null && sync.has(device) && sync.get(device).getAsBoolean());
                return answer;
            }
        });
        server.on("/call/setSyncEnable", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                object(account, "callSync").addProperty(call.require("deviceID"), "1".equals(call.require("enabled")));
                return null;
            }
        });
        server.on("/call/uploadDeviceCallHistory", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject history = object(call.account(), "callHistory");
                String device = call.require("deviceID");
                JsonArray calls = history.getAsJsonArray(device);
                if (calls == null) {
                    calls = new JsonArray();
                    history.add(device, calls);
                }
                for (JsonElement item : new JsonParser().parse(call.require("items")).getAsJsonArray()) {
                    calls.add(item);
                }
                return null;
            }
        });
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonObject child = parent.getAsJsonObject(name);
        if (child == null) {
            child = new JsonObject();
            parent.add(name, child);
        }
        return child;
    }
}
