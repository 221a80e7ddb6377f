// Stand-in for the CRM server: colleagues and the user. It answers /crmUser/getUserInfo (a member's
// detail, as saved, with whether the caller follows the member), /crmUser/saveUserInfo (the user's
// own name, gender, home address, work phone, mobile and remark), /crmUser/uploadToFileSystem (the
// user's new portrait, kept by the upload stand-in and served from it), /feed/attentionSomebody
// (follow or unfollow a colleague), /feed/findAttentionNum (how many the member follows and is
// followed by, counted from what is kept) and /feed/findMyAttentionUsers and /feed/findAttentionMeUsers
// (whom the member follows, who follows the member), /mobile/checkversion (the release published
// last, else the app's own version: none newer), /version/lastest (the page of the release published
// last: its name and what it brings), /hotkey/getAllInfo (the server's shortcut commands)
// and /hotkey/speechQuery (the commands whose words the spoken text holds, with the screen each opens),
// and /tenant/getProp (the company's service time, its members counted against its seats, its files'
// storage counted by the upload stand-in against its quota; no mails or call time bought),
// /contract/selectNotify and /contract/saveNotify (the member's contract reminders, off until saved),
// and /lbs/getAMapList (the map's cities the service keeps, for the city pick).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The members' own details and follows, kept on the company's member entries ({@code gender},
 * {@code homeAddress}, {@code workTel}, {@code mobile}, {@code remark}, {@code photoUrl}, and
 * {@code follows}: the userIds the member follows).
 */
public final class UserModule implements Module {

    /** A member's contract reminders: the switches ("Y" or "N") and the days before. */
    static final String[] NOTIFY_FIELDS = {"remitNotify", "enddateMoneyNotify", "beforeEnddateNotify", "beforeEnddate",
        "beforePlanDateNotify", "beforePlanDate"};

    /** The seats a company has unless it bought more. */
    static final int DEFAULT_SEATS = 10;

    /** The server's shortcut commands: module, object, what it does, the words that say it, the screen it opens. */
    static final String[][] HOTKEYS = {
        {"Workreport", "add", "写工作报告", "写日报", "com.elvania.crm.activity.workreport.WorkReportCreateActivity"},
        {"Scheduled", "add", "新建任务", "新建任务", "com.elvania.crm.activity.task.TaskCreateActivity"},
        {"Opportunity", "add", "新建商机", "新建商机", "com.elvania.crm.activity.opportunity.OppoCreatActivity"},
        {"Customer", "query", "客户查重", "查客户", "com.elvania.crm.activity.customer.CustomerCheckingActivity"},
        {"Workflow", "add", "发起审批", "发起审批", "com.elvania.crm.activity.approval.ApprovalFormTypeActivity"},
        {"Callrecord", "query", "通话记录", "通话记录", "com.elvania.crm.activity.call.CallHistoryMainActivity"},
        {"Signin", "add", "考勤签到", "签到", "com.elvania.crm.activity.attendance.AttendanceCheckingInActivity"},
        {"Email", "compose", "写邮件", "写邮件", "com.elvania.crm.activity.mail.MailSendActivity"},
    };

    @Override
    public void install(final CrmServer server) {
        server.on("/crmUser/getUserInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                return detail(call, company, member(company, call.require("userId")), me(company, account));
            }
        });
        server.on("/crmUser/saveUserInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                Map.Entry<String, JsonElement> me = me(company, account);
                JsonObject member = me.getValue().getAsJsonObject();
                String displayName = call.require("displayName").trim();
                if (displayName.isEmpty()) {
                    throw new Refusal(Refusal.BAD_REQUEST, "姓名不能为空");
                }
                member.addProperty("displayName", displayName);
                member.addProperty("gender", call.field("gender") == null ? 0 : Integer.parseInt(call.field("gender")));
                member.addProperty("homeAddress", call.field("addHome"));
                member.addProperty("workTel", call.field("telWork"));
                member.addProperty("mobile", call.field("mobile"));
                member.addProperty("remark", call.field("remark"));
                return detail(call, company, me, me);
            }
        });
        server.on("/crmUser/uploadToFileSystem", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                Multipart.FilePart part = call.file("file");
                if (part == null) {
                    throw new Refusal(Refusal.BAD_REQUEST, "参数有误 file");
                }
                String key = "icon/" + account.get("userId").getAsLong() + "/" + UploadModule.hash(part.bytes);
                UploadModule.keep(server, call.store(), company.get("dbid").getAsString(), key, part);
                String url = UploadModule.url(call, key);
                me(company, account).getValue().getAsJsonObject().addProperty("photoUrl", url);
                return url;
            }
        });
        server.on("/mobile/checkversion", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject latest = call.store().module("versions").getAsJsonObject("latest");
                if (latest != null) {
                    return latest;
                }
                JsonObject version = new JsonObject();
                version.addProperty("code", Integer.parseInt(call.require("version")));
                version.addProperty("mustUpdate", "N");
                return version;
            }
        });
        server.on("/version/lastest", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The page the upgrade's news opens: the release published last, its name and what it brings.
                JsonObject latest = call.store().module("versions").getAsJsonObject("latest");
                if (latest == null) {
                    throw new Refusal(CrmServer.NOT_FOUND, "没有新版本");
                }
                String page = "<html><head><meta charset=\"utf-8\"></head><body><h3>V" + latest.get("name").getAsString() + "</h3><p>"
                        + latest.get("functions").getAsString().replace("\r\n", "<br>") + "</p></body></html>";
                return new CrmServer.Raw("text/html; charset=utf-8", page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        });
        server.on("/tenant/getProp", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                String dbid = company.get("dbid").getAsString();
                JsonObject info = new JsonObject();
                info.add("startTime", company.get("startTime"));
                info.add("endTime", company.get("endTime"));
                info.addProperty("currentUserCount", company.getAsJsonObject("members").size());
                info.addProperty("userCount", company.has("seats") ? company.get("seats").getAsInt() : DEFAULT_SEATS);
                info.addProperty("currentStorage", String.valueOf(UploadModule.used(call.store(), dbid) / (1 << 20)));
                info.addProperty("storage", UploadModule.quota(call.store(), dbid) >> 30);
                info.addProperty("applyCount", 0);
                info.addProperty("currentApplyCount", 0);
                info.addProperty("callDuration", 0);
                info.addProperty("usedDuration", 0);
                return info;
            }
        });
        server.on("/contract/saveNotify", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject notify = new JsonObject();
                for (String field : NOTIFY_FIELDS) {
                    notify.addProperty(field, call.field(field));
                }
                member(call.company(call.account()), call.require("userid")).getValue().getAsJsonObject().add("contractNotify", notify);
                return null;
            }
        });
        server.on("/contract/selectNotify", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject member = member(call.company(call.account()), call.require("userid")).getValue().getAsJsonObject();
                return member.has("contractNotify") ? member.get("contractNotify") : new JsonObject();
            }
        });
        server.on("/hotkey/getAllInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.account();
                JsonArray shortcuts = new JsonArray();
                for (int i = 0; i < HOTKEYS.length; i++) {
                    JsonObject shortcut = new JsonObject();
                    shortcut.addProperty("locId", i + 1);
                    shortcut.addProperty("module", HOTKEYS[i][0]);
                    shortcut.addProperty("object", HOTKEYS[i][1]);
                    shortcut.addProperty("objectdesc", HOTKEYS[i][2]);
                    shortcut.addProperty("des", "你可以说：" + HOTKEYS[i][3]);
                    shortcuts.add(shortcut);
                }
                return shortcuts;
            }
        });
        server.on("/hotkey/speechQuery", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.account();
                String spoken = call.require("name");
                JsonArray intents = new JsonArray();
                for (String[] hotkey : HOTKEYS) {
                    if (spoken.contains(hotkey[3]) || spoken.contains(hotkey[2])) {
                        JsonObject intent = new JsonObject();
                        intent.addProperty("name", hotkey[2]);
                        intent.addProperty("intent", hotkey[4]);
                        intents.add(intent);
                    }
                }
                return intents;
            }
        });
        server.on("/lbs/getAMapList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.account();
                JsonArray regions = call.store().module("regions").getAsJsonArray(call.require("level"));
                return regions == null ? new JsonArray() : regions;
            }
        });
        server.on("/feed/attentionSomebody", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject member = me(company, account).getValue().getAsJsonObject();
                long userId = member(company, call.require("userId")).getValue().getAsJsonObject().get("userId").getAsLong();
                JsonArray follows = follows(member);
                // "1": the user follows the member now and stops; else starts.
                follows.remove(new com.google.gson.JsonPrimitive(userId));
                if (!"1".equals(call.require("type"))) {
                    follows.add(userId);
                }
                return "";
            }
        });
        server.on("/feed/findAttentionNum", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject member = member(company, call.require("userId")).getValue().getAsJsonObject();
                JsonObject counts = new JsonObject();
                counts.addProperty("myAtten", follows(member).size());
                counts.addProperty("attenMe", followers(company, member).size());
                return counts;
            }
        });
        server.on("/feed/findMyAttentionUsers", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonArray users = new JsonArray();
                for (JsonElement followed : follows(member(company, call.require("userId")).getValue().getAsJsonObject())) {
                    users.add(focusFan(company, member(company, followed.getAsString()).getValue().getAsJsonObject(), me(company, account)));
                }
                return users;
            }
        });
        server.on("/feed/findAttentionMeUsers", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonArray users = new JsonArray();
                for (JsonObject follower : followers(company, member(company, call.require("userId")).getValue().getAsJsonObject())) {
                    users.add(focusFan(company, follower, me(company, account)));
                }
                return users;
            }
        });
    }

    /** Keeps a published release of the app (the store module {@code versions}: {@code latest}). */
    static void publish(Store store, int code, String name, String url, boolean mustUpdate, String functions) {
        JsonObject version = new JsonObject();
        version.addProperty("code", code);
        version.addProperty("name", name);
        version.addProperty("url", url);
        version.addProperty("mustUpdate", mustUpdate ? "Y" : "N");
        version.addProperty("functions", functions);
        store.module("versions").add("latest", version);
    }

    /** Keeps a city of the map's regions (the store module {@code regions}: {@code city}), with its centre. */
    static void addCity(Store store, String name, String code, double lat, double lng) {
        JsonObject regions = store.module("regions");
        if (!regions.has("city")) {
            regions.add("city", new JsonArray());
        }
        JsonObject center = new JsonObject();
        center.addProperty("lat", lat);
        center.addProperty("lng", lng);
        JsonObject city = new JsonObject();
        city.addProperty("id", store.nextId());
        city.addProperty("name", name);
        city.addProperty("code", code);
        city.add("center", center);
        regions.getAsJsonArray("city").add(city);
    }

    /** The member's detail as the app's UserDetail reads it, and whether the viewer follows the member. */
    private static JsonObject detail(Call call, JsonObject company, Map.Entry<String, JsonElement> entry, Map.Entry<String, JsonElement> viewer) {
        JsonObject member = entry.getValue().getAsJsonObject();
        JsonObject account = new Directory(call.store()).account(entry.getKey());
        JsonObject detail = new JsonObject();
        long userId = member.get("userId").getAsLong();
        detail.addProperty("userId", userId);
        detail.addProperty("loginId", entry.getKey());
        detail.addProperty("displayName", member.get("displayName").getAsString());
        detail.addProperty("gender", member.has("gender") ? member.get("gender").getAsInt() : 0);
        for (String[] field : new String[][] {{"homeAddress"}, {"workTel"}, {"remark"}, {"photoUrl"}, {"posName"}, {"mobile"}, {"email"}}) {
            JsonElement value = member.has(field[0]) ? member.get(field[0]) : account != null ? account.get(field[0]) : null;
            if (value != null && !value.isJsonNull()) {
                detail.addProperty(field[0], value.getAsString());
            }
        }
        for (JsonElement department : company.getAsJsonArray("departments")) {
            if (department.getAsJsonObject().get("id").getAsLong() == member.get("deptId").getAsLong()) {
                detail.addProperty("deptName", department.getAsJsonObject().get("name").getAsString());
            }
        }
        ChatModule.imAccount(account, detail);
        boolean followed = follows(viewer.getValue().getAsJsonObject()).contains(new com.google.gson.JsonPrimitive(userId));
        detail.addProperty("isAttention", followed ? "1" : "0");
        return detail;
    }

    private static JsonObject focusFan(JsonObject company, JsonObject member, Map.Entry<String, JsonElement> viewer) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", member.get("userId").getAsLong());
        user.addProperty("realName", member.get("displayName").getAsString());
        if (member.has("photoUrl")) {
            user.addProperty("photoUrl", member.get("photoUrl").getAsString());
        }
        user.addProperty("selfAttention", follows(viewer.getValue().getAsJsonObject()).contains(member.get("userId")));
        return user;
    }

    /** The company's members who follow the member. */
    private static java.util.List<JsonObject> followers(JsonObject company, JsonObject member) {
        java.util.List<JsonObject> followers = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : company.getAsJsonObject("members").entrySet()) {
            JsonObject other = entry.getValue().getAsJsonObject();
            if (other.has("follows") && other.getAsJsonArray("follows").contains(member.get("userId"))) {
                followers.add(other);
            }
        }
        return followers;
    }

    private static JsonArray follows(JsonObject member) {
        if (!member.has("follows")) {
            member.add("follows", new JsonArray());
        }
        return member.getAsJsonArray("follows");
    }

    /** The signed-in account's member entry in the company. */
    private static Map.Entry<String, JsonElement> me(JsonObject company, JsonObject account) throws Refusal {
        return member(company, account.get("userId").getAsString());
    }

    /** The company's member entry (user name and member) of the userId, else a refusal. */
    private static Map.Entry<String, JsonElement> member(JsonObject company, String userId) throws Refusal {
        for (Map.Entry<String, JsonElement> entry : company.getAsJsonObject("members").entrySet()) {
            if (entry.getValue().getAsJsonObject().get("userId").getAsString().equals(userId)) {
                return entry;
            }
        }
        throw new Refusal(Refusal.BAD_REQUEST, "用户不存在");
    }
}
