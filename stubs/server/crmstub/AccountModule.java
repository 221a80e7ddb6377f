// Stand-in for the CRM server: accounts. It answers the image and SMS codes (/common/getImageCode,
// /common/checkImageCode, /common/getCode, /common/getVoiceCode, /common/validateCode), the
// registration (/common/registCheckUsername, /registMobile, /initCmpServiceMobile) and the
// forgotten password (/common/validateAccount, /common/repwd), and binds devices.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Registering a company, codes, password recovery and device binding.
 */
public final class AccountModule implements Module {

    @Override
    public void install(CrmServer server) {
        server.on("/common/getImageCode", new Action() {
            @Override
            public Object answer(Call call) {
                return new CrmServer.Raw("image/png", new Codes(call.store()).image(call.device()));
            }
        });
        server.on("/common/checkImageCode", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String code = new Codes(call.store()).imageCode(call.device());
                JsonObject success = new JsonObject();
                success.addProperty("success", code != null && code.equals(call.require("vCode")));
                return success;
            }
        });
        Action sendCode = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String account = first(call, "userCode", "mobile", "account");
                if (account == null) {
                    throw new Refusal(Refusal.BAD_REQUEST, "缺少手机号");
                }
                new Codes(call.store()).send(account);
                return null;
            }
        };
        server.on("/common/getCode", sendCode);
        server.on("/common/getVoiceCode", sendCode);
        server.on("/common/registCheckUsername", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // "0": the name is taken, "1": it is free.
                return new Directory(call.store()).account(call.require("username")) != null ? "0" : "1";
            }
        });
        server.on("/registMobile", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String userName = call.require("username");
                String password = call.require("password");
                new Codes(call.store()).check(userName, call.require("authCode"));
                Directory directory = new Directory(call.store());
                if (directory.account(userName) != null) {
                    throw new Refusal(Refusal.BAD_REQUEST, "该手机号已注册");
                }
                return directory.createAccount(userName, password).get("userId").getAsString();
            }
        });
        server.on("/initCmpServiceMobile", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                Directory directory = new Directory(call.store());
                JsonObject account = byUserId(directory, Long.parseLong(call.require("userId")));
                JsonObject company = directory.createCompany(account, call.require("name"), call.require("contactor"));
                return company.get("dbid").getAsInt();
            }
        });
        server.on("/common/validateAccount", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String account = call.require("account");
                if (new Directory(call.store()).account(account) == null) {
                    throw new Refusal(Refusal.USER_NOT_FOUND, "账号不存在");
                }
                new Codes(call.store()).send(account);
                return "验证码已发送至 " + account;
            }
        });
        server.on("/common/validateCode", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String account = call.require("account");
                new Codes(call.store()).check(account, call.require("code"));
                String device = call.field("deviceNum");
                JsonObject user = new Directory(call.store()).account(account);
                if (device != null && user != null) {
                    // Binding the device the code was asked on.
                    JsonArray devices = user.getAsJsonArray("devices");
                    if (devices == null) {
                        devices = new JsonArray();
                        user.add("devices", devices);
                    }
                    if (!SessionModule.contains(devices, device)) {
                        devices.add(device);
                    }
                }
                return "验证成功";
            }
        });
        server.on("/common/repwd", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String account = call.require("account");
                new Codes(call.store()).check(account, call.require("code"));
                JsonObject user = new Directory(call.store()).account(account);
                if (user == null) {
                    throw new Refusal(Refusal.USER_NOT_FOUND, "账号不存在");
                }
                user.addProperty("password", call.require("pwd"));
                call.store().module("codes").remove(account);
                return "密码已重置，请用新密码登录";
            }
        });
    }

    static String first(Call call, String... names) {
        for (String name : names) {
            if (call.field(name) != null) {
                return call.field(name);
            }
        }
        return null;
    }

    static JsonObject byUserId(Directory directory, long userId) throws Refusal {
        for (java.util.Map.Entry<String, JsonElement> entry : directory.accounts().entrySet()) {
            if (entry.getValue().getAsJsonObject().get("userId").getAsLong() == userId) {
                return entry.getValue().getAsJsonObject();
            }
        }
        throw new Refusal(Refusal.USER_NOT_FOUND, "用户不存在");
    }
}
