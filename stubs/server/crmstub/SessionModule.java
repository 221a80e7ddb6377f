// Stand-in for the CRM server: signing in. It answers /mobile/initConfig, /mobile/login (the AES
// password), /mobile/getLoginInfo, /mobile/logout, /crmUser/getUserDeviceInfo (device binding and
// forbidden users), /mobile/loginLog, /tenant/checkIsAboutToExpire, /mobile/loadingPage
// and /userSettingSwitch/query and save (the account's setting switches).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Login, sessions and the checks made right after the login.
 */
public final class SessionModule implements Module {

    /** The shared secret of the password encryption (the app's setting of the same name). */
    public static final String KEY_PROPERTY = "crm.aes.key";

    @Override
    public void install(CrmServer server) {
        server.on("/mobile/initConfig", new Action() {
            @Override
            public Object answer(Call call) {
                JsonObject config = new JsonObject();
                config.addProperty("tyCrmUrl", call.baseUrl());
                return config;
            }
        });
        server.on("/mobile/login", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = signIn(call);
                Directory directory = new Directory(call.store());
                return directory.login(account, directory.openSession(account), call.baseUrl());
            }
        });
        server.on("/mobile/getLoginInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = signIn(call);
                return new Directory(call.store()).login(account, call.header("code"), call.baseUrl());
            }
        });
        server.on("/mobile/logout", new Action() {
            @Override
            public Object answer(Call call) {
                new Directory(call.store()).closeSession(call.field("code") != null ? call.field("code") : call.header("code"));
                return null;
            }
        });
        server.on("/crmUser/getUserDeviceInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject device = new JsonObject();
                String number = call.field("deviceNum");
                boolean bound = number != null && contains(account.getAsJsonArray("devices"), number);
                device.addProperty("isOn", account.get("deviceCheck").getAsString());
                device.addProperty("bind", bound ? "0" : "1");
                device.addProperty("forbid", account.get("forbid").getAsString());
                if (account.has("mobile")) {
                    device.addProperty("mobile", account.get("mobile").getAsString());
                }
                return device;
            }
        });
        server.on("/mobile/loginLog", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonArray logs = account.getAsJsonArray("loginLogs");
                if (logs == null) {
                    logs = new JsonArray();
                    account.add("loginLogs", logs);
                }
                JsonObject log = new JsonObject();
                log.addProperty("time", System.currentTimeMillis());
                log.addProperty("deviceID", call.field("deviceID"));
                log.addProperty("version", call.field("version"));
                logs.add(log);
                return null;
            }
        });
        server.on("/tenant/checkIsAboutToExpire", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject tenant = new Directory(call.store()).tenant(call.company(account), account, call.baseUrl());
                JsonObject info = new JsonObject();
                info.addProperty("endTime", tenant.get("endTime").getAsString());
                info.addProperty("serviceDaysAvailable", tenant.get("serviceDaysAvailable").getAsInt());
                return info;
            }
        });
        server.on("/mobile/loadingPage", new Action() {
            @Override
            public Object answer(Call call) {
                // No start page image was set for the company.
                return new JsonObject();
            }
        });
        // The account's switches (as the settings screen's call switch, Biz_type "biz_call"), off until saved;
        // the app posts on_off as "1" (on) or "0" (off) and reads it back as a boolean.
        server.on("/userSettingSwitch/save", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                if (!account.has("switches")) {
                    account.add("switches", new JsonObject());
                }
                account.getAsJsonObject("switches").addProperty(call.require("Biz_type"), "1".equals(call.field("on_off")));
                return null;
            }
        });
        server.on("/userSettingSwitch/query", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                String type = call.require("Biz_type");
                JsonObject bizCall = new JsonObject();
                bizCall.addProperty("on_off", account.has("switches") && account.getAsJsonObject("switches").has(type)
                        && account.getAsJsonObject("switches").get(type).getAsBoolean());
                return bizCall;
            }
        });
    }

    /** The account of the user name and encrypted password, or the refusal the app shows. */
    static JsonObject signIn(Call call) throws Refusal {
        String userName = call.require("username");
        String password = decrypt(call.require("pwd"));
        JsonObject account = new Directory(call.store()).account(userName);
        if (account == null) {
            throw new Refusal(Refusal.USER_NOT_FOUND, "账号不存在");
        }
        if (!account.get("password").getAsString().equals(password)) {
            throw new Refusal(Refusal.WRONG_PASSWORD, "密码错误");
        }
        return account;
    }

    static boolean contains(JsonArray array, String value) {
        if (array == null) {
            return false;
        }
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Decodes the app's password: Base64 of a 16-byte IV and the AES/CBC cipher text. */
    static String decrypt(String encoded) throws Refusal {
        try {
            byte[] bytes = Base64.getDecoder().decode(encoded);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret().getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(bytes, 16)));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refusal(Refusal.BAD_REQUEST, "密码无法解密");
        }
    }

    /** The shared secret: the setting, else the app's own resource value (src/main/res/values). */
    private static String secret() throws Exception {
        String secret = System.getProperty(KEY_PROPERTY);
        if (secret != null && !secret.isEmpty()) {
            return secret;
        }
        File[] files = new File("src/main/res/values").listFiles();
        Pattern pattern = Pattern.compile("<string name=\"aes_secret_key\"[^>]*>([^<]*)</string>");
        for (File file : files == null ? new File[0] : files) {
            Matcher matcher = pattern.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        throw new IllegalStateException("no " + KEY_PROPERTY);
    }
}
