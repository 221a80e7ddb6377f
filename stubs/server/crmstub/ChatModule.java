// Stand-in for the CRM server: the chat (IM) side. Each account is given its IM account id and
// token once, kept with the account, and the base data hands them to the app in the user detail
// (imAccountId, imToken) and each member's imAccountId in the address book, with which the app logs in to the IM SDK.
// It answers /imGroup/add (the CRM group of a chat: a two-user group is found again by its users,
// else made and kept) and /imGroup/getHistoryMessage (the older messages the CRM server keeps for
// a group, newest first up to the limit, before endToTime; the chat asks for them when it pulls
// past what the IM history holds).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The IM accounts of the users, and the CRM groups of chats ({@code imGroups}: id to group, with
 * its dbid, userIds and kept messages).
 */
public final class ChatModule implements Module {

    @Override
    public void install(CrmServer server) {
        server.on("/imGroup/add", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                String dbid = company.get("dbid").getAsString();
                List<String> users = new ArrayList<>();
                for (String id : call.require("userIds").split(",")) {
                    if (!id.trim().isEmpty() && !users.contains(id.trim())) {
                        users.add(id.trim());
                    }
                }
                Collections.sort(users);
                boolean two = "1".equals(call.field("isTwoGroup"));
                JsonObject groups = call.store().module("imGroups");
                if (two) {
                    for (java.util.Map.Entry<String, JsonElement> entry : groups.entrySet()) {
                        JsonObject group = entry.getValue().getAsJsonObject();
                        if (group.get("isTwoGroup").getAsBoolean() && dbid.equals(group.get("dbid").getAsString())
                                && group.get("userIds").getAsString().equals(String.join(",", users))) {
                            return group.get("id").getAsLong();
                        }
                    }
                }
                long id = call.store().nextId();
                JsonObject group = new JsonObject();
                group.addProperty("id", id);
                group.addProperty("dbid", dbid);
                group.addProperty("userIds", String.join(",", users));
                group.addProperty("isTwoGroup", two);
                if (call.field("groupName") != null) {
                    group.addProperty("groupName", call.field("groupName"));
                }
                group.add("messages", new JsonArray());
                groups.add(String.valueOf(id), group);
                return id;
            }
        });
        server.on("/imGroup/getHistoryMessage", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject group = call.store().module("imGroups").getAsJsonObject(call.require("groupId"));
                String me = account.get("userId").getAsString();
                if (group == null || !company.get("dbid").getAsString().equals(group.get("dbid").getAsString())
                        || !("," + group.get("userIds").getAsString() + ",").contains("," + me + ",")) {
                    throw new Refusal(Refusal.BAD_REQUEST, "没有这个群组");
                }
                int limit = call.field("limit") == null ? 20 : Integer.parseInt(call.field("limit"));
                long before = call.field("endToTime") == null ? Long.MAX_VALUE : Long.parseLong(call.field("endToTime"));
                JsonArray kept = group.getAsJsonArray("messages");
                JsonArray page = new JsonArray();
                for (int i = kept.size() - 1; i >= 0 && page.size() < limit; i--) {
                    JsonObject message = kept.get(i).getAsJsonObject();
                    if (!message.has("createdTime") || message.get("createdTime").getAsLong() < before) {
                        page.add(message);
                    }
                }
                return page;
            }
        });
    }

    /** Puts the account's IM account id (made once with its token, kept with the account) on a user entry. */
    static void imAccount(JsonObject account, JsonObject user) {
        if (account == null) {
            return;
        }
        if (!account.has("imAccountId")) {
            account.addProperty("imAccountId", "im" + account.get("userId").getAsLong());
            account.addProperty("imToken", UUID.randomUUID().toString().replace("-", ""));
        }
        user.addProperty("imAccountId", account.get("imAccountId").getAsString());
    }

    /** Puts the account's IM account id and token on the signed-in user's own detail. */
    static void imToken(JsonObject account, JsonObject detail) {
        imAccount(account, detail);
        detail.addProperty("imToken", account.get("imToken").getAsString());
    }
}
