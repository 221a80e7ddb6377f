// Stand-in for the CRM server: the outside apps a company has authorized for its users. It answers
// /authz/apps with the apps kept for the company (a new company has none).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Authorized apps ({@code apps} of each company: {appId, redirectURL}).
 */
public final class AppsModule implements Module {

    @Override
    public void install(CrmServer server) {
        server.on("/authz/apps", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonArray apps = company.getAsJsonArray("apps");
                return apps == null ? new JsonArray() : apps;
            }
        });
    }
}
