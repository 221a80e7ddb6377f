// Stand-in for the CRM server: the business notifications (work tips: new feeds, replies, tasks and
// the like) it keeps per user. It answers /notification/unreadCount, /notification/unread, /notification/query2,
// /notification/recent, /notification/readAll, /notification/read and /announcement/getLastest
// (the service's latest announcement, none unless one was published).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Notifications ({@code notifications} of each company: an array of {dataId, userId, senderId,
 * messageType, content, createdTime, read}) and announcements ({@code announcements}: an array, newest last).
 */
public final class NotificationModule implements Module {

    @Override
    public void install(CrmServer server) {
        server.on("/notification/unreadCount", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray counts = new JsonArray();
                for (String type : types(call)) {
                    int count = 0;
                    for (JsonObject notification : mine(call)) {
                        count += type.equals(notification.get("messageType").getAsString())
                                && !notification.get("read").getAsBoolean() ? 1 : 0;
                    }
                    JsonObject info = new JsonObject();
                    info.addProperty("messageType", type);
                    info.addProperty("count", count);
                    counts.add(info);
                }
                return counts;
            }
        });
        server.on("/notification/recent", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // One session per kind: its latest notification and how many are unread.
                Map<String, JsonObject> sessions = new LinkedHashMap<>();
                String wanted = call.field("messageTypes");
                for (JsonObject notification : mine(call)) {
                    String type = notification.get("messageType").getAsString();
                    if (wanted != null && !types(call).contains(type)) {
                        continue;
                    }
                    JsonObject session = sessions.get(type);
                    if (session == null) {
                        session = new JsonObject();
                        session.addProperty("messageType", type);
                        session.addProperty("unreadCount", 0);
                        sessions.put(type, session);
                    }
                    session.addProperty("content", notification.get("content").getAsString());
                    session.addProperty("lastUpdatedTime", notification.get("createdTime").getAsLong());
                    if (!notification.get("read").getAsBoolean()) {
                        session.addProperty("unreadCount", session.get("unreadCount").getAsInt() + 1);
                    }
                }
                JsonArray recent = new JsonArray();
                for (JsonObject session : sessions.values()) {
                    recent.add(session);
                }
                return recent;
            }
        });
        server.on("/notification/unread", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The unread notifications of the kinds, newest first, at most the limit.
                List<String> types = types(call);
                int limit = call.field("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(call.field("limit"));
                List<JsonObject> mine = mine(call);
                JsonArray unread = new JsonArray();
                for (int i = mine.size() - 1; i >= 0 && unread.size() < limit; i--) {
                    JsonObject notification = mine.get(i);
                    if (!notification.get("read").getAsBoolean()
                            && types.contains(notification.get("messageType").getAsString())) {
                        unread.add(notification);
                    }
                }
                return unread;
            }
        });
        server.on("/notification/query2", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The notifications of the kinds, read or not, newest first, before endToTime, at most the limit.
                List<String> types = types(call);
                int limit = call.field("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(call.field("limit"));
                long before = call.field("endToTime") == null ? Long.MAX_VALUE : Long.parseLong(call.field("endToTime"));
                List<JsonObject> mine = mine(call);
                JsonArray page = new JsonArray();
                for (int i = mine.size() - 1; i >= 0 && page.size() < limit; i--) {
                    JsonObject notification = mine.get(i);
                    if (notification.get("createdTime").getAsLong() < before
                            && types.contains(notification.get("messageType").getAsString())) {
                        page.add(notification);
                    }
                }
                return page;
            }
        });
        server.on("/notification/readAll", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                List<String> types = types(call);
                for (JsonObject notification : mine(call)) {
                    if (types.contains(notification.get("messageType").getAsString())) {
                        notification.addProperty("read", true);
                    }
                }
                return null;
            }
        });
        server.on("/notification/read", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String dataId = call.require("dataId");
                for (JsonObject notification : mine(call)) {
                    if (dataId.equals(notification.get("dataId").getAsString())) {
                        notification.addProperty("read", true);
                    }
                }
                return null;
            }
        });
        server.on("/announcement/getLastest", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.company(call.account());
                JsonArray announcements = call.store().module("announcements").getAsJsonArray("items");
                return announcements == null || announcements.size() == 0 ? null
                        : announcements.get(announcements.size() - 1);
            }
        });
    }

    /**
     * Keeps a new unread notification of the kind for the member (by user id) of the company, from
     * the sender; the content is the kind's JSON (e.g. a new feed's {dynamicId, title, fromId, fromName}).
     */
    static void notify(Store store, JsonObject company, long userId, long senderId, String type, String content) {
        JsonArray notifications = company.getAsJsonArray("notifications");
        if (notifications == null) {
            notifications = new JsonArray();
            company.add("notifications", notifications);
        }
        JsonObject notification = new JsonObject();
        notification.addProperty("dataId", String.valueOf(store.nextId()));
        notification.addProperty("userId", userId);
        notification.addProperty("senderId", senderId);
        notification.addProperty("messageType", type);
        notification.addProperty("content", content);
        notification.addProperty("createdTime", System.currentTimeMillis());
        notification.addProperty("read", false);
        notifications.add(notification);
    }

    /** The signed-in user's notifications in the company the request names, oldest first. */
    private static List<JsonObject> mine(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        JsonArray notifications = company.getAsJsonArray("notifications");
        List<JsonObject> mine = new ArrayList<>();
        long userId = company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString())
                .get("userId").getAsLong();
        for (JsonElement element : notifications == null ? new JsonArray() : notifications) {
            if (element.getAsJsonObject().get("userId").getAsLong() == userId) {
                mine.add(element.getAsJsonObject());
            }
        }
        return mine;
    }

    /** The kinds the request names in its messageTypes field (a JSON array of names). */
    private static List<String> types(Call call) {
        List<String> types = new ArrayList<>();
        String field = call.field("messageTypes");
        if (field != null) {
            for (JsonElement type : new JsonParser().parse(field).getAsJsonArray()) {
                types.add(type.getAsString());
            }
        }
        return types;
    }
}
