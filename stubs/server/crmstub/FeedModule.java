// Stand-in for the CRM server: the colleagues' circle (feeds). It answers /feed/createGroup (a new
// feed, kept in the company with the record it is about, as a work report's reply), /feed/findAttention and /feed/find (pages of the company's feeds,
// newest first; /feed/findDynamicByUserId a member's), /department/getRealtionDept (the user's departments), /crmGroup/getSelfList (the
// user's groups) and /marketDynamicSetting/loadOrSetDeletion (whether members may delete feeds).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Feeds ({@code feeds} of each company, oldest first), groups ({@code groups} of each company,
 * each with its {@code members}' user ids) and the feed deletion setting ({@code feedDeletion}).
 */
public final class FeedModule implements Module {

    /** Feeds a page holds. */
    static final int PAGE = 20;
    /** The app's group type of a plain feed (ItemTypeEnum.Dynamic). */
    static final int DYNAMIC = -1;

    @Override
    public void install(CrmServer server) {
        server.on("/feed/createGroup", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject feed = create(call.store(), call.company(account), account.get("userName").getAsString(),
                        call.require("content"), call.field("groupTypeId"));
                if (call.field("groupId") != null) {
                    feed.addProperty("groupId", call.field("groupId"));
                }
                JsonObject released = new JsonObject();
                released.addProperty("id", feed.get("id").getAsString());
                return released;
            }
        });
        Action page = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        };
        server.on("/feed/findAttention", page);
        server.on("/feed/find", page);
        server.on("/feed/findDynamicByUserId", page);
        server.on("/department/getRealtionDept", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject me = company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString());
                JsonArray departments = new JsonArray();
                for (JsonElement element : company.getAsJsonArray("departments")) {
                    JsonObject department = element.getAsJsonObject();
                    if (department.get("id").getAsLong() == me.get("deptId").getAsLong()) {
                        departments.add(child(department.get("id").getAsLong(), department.get("name").getAsString()));
                    }
                }
                return departments;
            }
        });
        server.on("/crmGroup/getSelfList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                long userId = company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString())
                        .get("userId").getAsLong();
                JsonArray groups = company.getAsJsonArray("groups");
                JsonArray mine = new JsonArray();
                for (JsonElement element : groups == null ? new JsonArray() : groups) {
                    JsonObject group = element.getAsJsonObject();
                    for (JsonElement member : group.getAsJsonArray("members")) {
                        if (member.getAsLong() == userId) {
                            mine.add(child(group.get("id").getAsLong(), group.get("name").getAsString()));
                            break;
                        }
                    }
                }
                return mine;
            }
        });
        server.on("/marketDynamicSetting/loadOrSetDeletion", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                if (call.field("enabled") != null) {
                    company.addProperty("feedDeletion", Boolean.parseBoolean(call.field("enabled")));
                }
                JsonObject setting = new JsonObject();
                setting.addProperty("enabled", company.has("feedDeletion") && company.get("feedDeletion").getAsBoolean());
                return setting;
            }
        });
    }

    /** Keeps a new feed of the member (by user name) in the company, and tells the colleagues of it. */
    static JsonObject create(Store store, JsonObject company, String userName, String content, String groupTypeId) {
        JsonObject member = company.getAsJsonObject("members").getAsJsonObject(userName);
        JsonArray feeds = company.getAsJsonArray("feeds");
        if (feeds == null) {
            feeds = new JsonArray();
            company.add("feeds", feeds);
        }
        long id = store.nextId();
        JsonObject feed = new JsonObject();
        feed.addProperty("id", String.valueOf(id));
        feed.addProperty("index", id);
        feed.addProperty("createBy", member.get("userId").getAsLong());
        feed.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        feed.addProperty("groupTypeId", groupTypeId == null ? DYNAMIC : Integer.parseInt(groupTypeId));
        feed.addProperty("depId", String.valueOf(member.get("deptId").getAsLong()));
        feed.addProperty("depName", departmentName(company, member.get("deptId").getAsLong()));
        JsonObject body = new JsonObject();
        body.addProperty("dynamicId", String.valueOf(id));
        body.addProperty("content", content);
        feed.add("content", body);
        feed.addProperty("commentCount", 0);
        feed.addProperty("approveCount", 0);
        feeds.add(feed);
        for (Map.Entry<String, JsonElement> other : company.getAsJsonObject("members").entrySet()) {
            long otherId = other.getValue().getAsJsonObject().get("userId").getAsLong();
            if (otherId != member.get("userId").getAsLong()) {
                JsonObject alter = new JsonObject();
                alter.addProperty("dynamicId", id);
                alter.addProperty("title", content);
                alter.addProperty("fromId", member.get("userId").getAsLong());
                alter.addProperty("fromName", member.get("displayName").getAsString());
                NotificationModule.notify(store, company, otherId, member.get("userId").getAsLong(), "alter_dynamic",
                        alter.toString());
            }
        }
        return feed;
    }

    /** A page of the company's feeds, newest first, after the lastIndex the app names. */
    private static JsonObject page(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        JsonArray feeds = company.getAsJsonArray("feeds");
        String last = call.field("lastIndex");
        long before = last == null ? Long.MAX_VALUE : Long.parseLong(last);
        JsonArray items = new JsonArray();
        JsonArray users = new JsonArray();
        Set<Long> creators = new HashSet<>();
        boolean more = false;
        for (int i = feeds == null ? -1 : feeds.size() - 1; i >= 0; i--) {
            JsonObject feed = feeds.get(i).getAsJsonObject();
            if (feed.get("index").getAsLong() >= before
                    || call.field("userId") != null && !call.field("userId").equals(feed.get("createBy").getAsString())) {
                continue;
            }
            if (items.size() == PAGE) {
                more = true;
                break;
            }
            items.add(feed);
            if (creators.add(feed.get("createBy").getAsLong())) {
                users.add(user(company, feed.get("createBy").getAsLong()));
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", 1);
        page.addProperty("totalCount", feeds == null ? 0 : feeds.size());
        page.addProperty("hasMore", more ? 1 : 0);
        page.add("items", items);
        page.add("users", users);
        return page;
    }

    private static JsonObject user(JsonObject company, long userId) {
        JsonObject user = new JsonObject();
        for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
            JsonObject person = member.getValue().getAsJsonObject();
            if (person.get("userId").getAsLong() == userId) {
                user.addProperty("id", String.valueOf(userId));
                user.addProperty("userId", userId);
                user.addProperty("userName", member.getKey());
                user.addProperty("displayName", person.get("displayName").getAsString());
                user.addProperty("realName", person.get("displayName").getAsString());
                user.addProperty("deptId", person.get("deptId").getAsLong());
                user.addProperty("deptName", departmentName(company, person.get("deptId").getAsLong()));
            }
        }
        return user;
    }

    private static String departmentName(JsonObject company, long id) {
        for (JsonElement element : company.getAsJsonArray("departments")) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    private static JsonObject child(long id, String name) {
        JsonObject child = new JsonObject();
        child.addProperty("id", id);
        child.addProperty("name", name);
        return child;
    }
}
