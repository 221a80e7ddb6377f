// Stand-in for the CRM server: the experience (trial) service. It answers /try/getCode,
// /try/getRolesList, /try/inputTryInfo, /try/selectRoleMobile, /try/loginMobile and
// /try/updateStatus: a visitor verifies a mobile number, leaves a name and company, picks a role
// and gets a trial company of its own to look around in.
package crmstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Trial accounts ({@code trials}: mobile number to what the visitor entered) and the number last
 * verified on each device ({@code verified}).
 */
public final class ExperienceModule implements Module {

    /** The roles a visitor may try, by role id. */
    static final String[] ROLES = {null, "总经理", "销售总监", "销售"};

    @Override
    public void install(CrmServer server) {
        server.on("/try/getCode", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                new Codes(call.store()).send(call.require("account"));
                return null;
            }
        });
        server.on("/try/getRolesList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String mobile = call.require("account");
                new Codes(call.store()).check(mobile, call.require("code"));
                call.store().module("verified").addProperty(call.device(), mobile);
                JsonObject trial = call.store().module("trials").getAsJsonObject(mobile);
                JsonObject roles = new JsonObject();
                if (trial == null) {
                    roles.addProperty("redirect", "inputTryInfo");
                } else if (!trial.has("userId")) {
                    roles.addProperty("redirect", "chooseRole");
                } else {
                    roles.addProperty("userId", trial.get("userId").getAsString());
                    roles.addProperty("roleId", trial.get("roleId").getAsInt());
                }
                return roles;
            }
        });
        server.on("/try/inputTryInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonElement mobile = call.store().module("verified").get(call.device());
                if (mobile == null) {
                    throw new Refusal(Refusal.BAD_REQUEST, "请先验证手机号");
                }
                JsonObject trial = new JsonObject();
                trial.addProperty("name", call.require("name"));
                trial.addProperty("companyName", call.require("companyName"));
                trial.addProperty("positionName", call.require("positionName"));
                trial.addProperty("email", call.require("email"));
                call.store().module("trials").add(mobile.getAsString(), trial);
                JsonObject roles = new JsonObject();
                roles.addProperty("redirect", "chooseRole");
                return roles;
            }
        });
        server.on("/try/selectRoleMobile", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String mobile = call.require("account");
                int roleId = Integer.parseInt(call.require("roleId"));
                JsonObject trial = call.store().module("trials").getAsJsonObject(mobile);
                JsonElement verified = call.store().module("verified").get(call.device());
                if (trial == null || verified == null || !verified.getAsString().equals(mobile)) {
                    throw new Refusal(Refusal.BAD_REQUEST, "请先验证手机号");
                }
                if (roleId < 1 || roleId >= ROLES.length) {
                    throw new Refusal(Refusal.BAD_REQUEST, "没有这个角色");
                }
                Directory directory = new Directory(call.store());
                JsonObject account = directory.account(mobile);
                if (account == null) {
                    account = directory.createAccount(mobile, "");
                }
                if (!trial.has("dbid")) {
                    JsonObject company = directory.createCompany(account, trial.get("companyName").getAsString(),
                            trial.get("name").getAsString());
                    company.addProperty("experienceStatus", 1);
                    trial.addProperty("dbid", company.get("dbid").getAsLong());
                }
                JsonObject company = directory.companies().getAsJsonObject(trial.get("dbid").getAsString());
                company.getAsJsonObject("members").getAsJsonObject(mobile).addProperty("posName", ROLES[roleId]);
                trial.addProperty("roleId", roleId);
                trial.addProperty("userId", account.get("userId").getAsString());
                JsonObject roles = new JsonObject();
                roles.addProperty("roleId", roleId);
                roles.addProperty("userId", account.get("userId").getAsString());
                return roles;
            }
        });
        server.on("/try/loginMobile", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonElement mobile = call.store().module("verified").get(call.device());
                JsonObject trial = mobile == null ? null : call.store().module("trials").getAsJsonObject(mobile.getAsString());
                if (trial == null || !trial.has("userId") || !trial.get("userId").getAsString().equals(call.require("userId"))) {
                    throw new Refusal(Refusal.BAD_REQUEST, "请先验证手机号");
                }
                Directory directory = new Directory(call.store());
                JsonObject account = directory.account(mobile.getAsString());
                JsonObject login = directory.login(account, directory.openSession(account), call.baseUrl());
                // The trial logs in to its trial company only.
                com.google.gson.JsonArray services = new com.google.gson.JsonArray();
                services.add(directory.tenant(directory.companies().getAsJsonObject(trial.get("dbid").getAsString()),
                        account, call.baseUrl()));
                login.add("services", services);
                login.addProperty("displayName", trial.get("name").getAsString());
                return login;
            }
        });
        server.on("/try/updateStatus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                company.addProperty("experienceStatus", Integer.parseInt(call.require("experienceStatus")));
                return null;
            }
        });
    }
}
