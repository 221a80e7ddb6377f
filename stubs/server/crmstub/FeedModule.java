// Stand-in for the CRM server: the colleagues' circle (feeds). It answers /feed/createGroup (a new
// feed, kept in the company with the record it is about (as a work report's reply), the department or
// group it goes to, the feed it reposts, the
// colleagues it @s, its uploaded images and files (answered with its id) and its place), /feed/findAttention and
// /feed/find (pages of the company's feeds, newest first; /feed/find narrowed to the depId or
// userGroupId asked for), /department/getRealtionDept (the user's departments),
// /crmGroup/getSelfList (the user's groups), /department/getAllDepartmentAndCrmGroup (whom a new
// feed may go to), /marketDynamicSetting/loadOrSetDeletion (whether members may delete feeds);
// /feed/addGroupComments (a comment or reply kept under its feed), /feed/approve and /feed/interest
// (the user's like and collect of a feed, counted from who did them), /feed/findIntrestDy (the
// feeds the user collected), /feed/findRefMes (the feeds that @ the user), /feed/findDyByIds (the feeds of the ids), /feed/findDynamicByUserId
// (a colleague's feeds); topics, kept from the posts that name them: /feed/findAllTopics,
// /feed/findMyTopics (the user's), /feed/findMyAttenTopic and /feed/attentionTopic (the ones the
// user follows) and /feed/findByTopic (the feeds of a topic). A colleague's page is UserModule's.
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
    /** The department id the app names for a public feed. */
    static final long PUBLIC = 10000;
    /** The app's group type of a plain feed (ItemTypeEnum.Dynamic). */
    static final int DYNAMIC = -1;

    @Override
    public void install(CrmServer server) {
        server.on("/feed/createGroup", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject feed = create(call.store(), company, account.get("userName").getAsString(),
                        call.require("content"), call.field("groupTypeId"));
                if (call.field("groupId") != null) {
                    feed.addProperty("groupId", call.field("groupId"));
                }
                if (call.field("relDynamic") != null) {
                    feed.addProperty("repostDynamicId", feed(company, call.field("relDynamic")).get("id").getAsString());
                    feed.addProperty("itemTypeValue", call.field("itemTypeValue"));
                }
                JsonArray atUsers = new JsonArray();
                for (String userId : call.field("atUsers") == null ? new String[0] : call.field("atUsers").split(",")) {
                    atUsers.add(Long.parseLong(userId));
                }
                feed.add("atUsers", atUsers);
                JsonArray topicIds = new JsonArray();
                for (String name : call.field("topics") == null ? new String[0] : call.field("topics").split(",")) {
                    if (!name.isEmpty()) {
                        topicIds.add(topic(call.store(), company, "#" + name + "#", feed.get("createBy").getAsLong()).get("id").getAsString());
                    }
                }
                feed.add("topicIds", topicIds);
                files(call, feed.getAsJsonObject("content"), "image", 0);
                files(call, feed.getAsJsonObject("content"), "file", 1);
                if (call.field("latitude") != null) {
                    JsonObject place = new JsonObject();
                    place.addProperty("name", call.field("locationName"));
                    place.addProperty("locationAddress", call.field("locationAddress"));
                    place.addProperty("latitude", Double.parseDouble(call.field("latitude")));
                    place.addProperty("longitude", Double.parseDouble(call.field("longitude")));
                    feed.add("location", place);
                }
                if (call.field("userGroupId") != null) {
                    feed.remove("depId");
                    feed.addProperty("userGroupId", call.field("userGroupId"));
                    feed.addProperty("depName", name(company.getAsJsonArray("groups"), Long.parseLong(call.field("userGroupId"))));
                } else if (call.field("depId") != null) {
                    long depId = Long.parseLong(call.field("depId"));
                    feed.addProperty("depId", call.field("depId"));
                    feed.addProperty("depName", depId == PUBLIC ? "公开" : name(company.getAsJsonArray("departments"), depId));
                }
                JsonObject released = new JsonObject();
                released.addProperty("id", feed.get("id").getAsString());
                if (feed.getAsJsonObject("content").has("fileList")) {
                    released.add("fileList", feed.getAsJsonObject("content").get("fileList"));
                }
                return released;
            }
        });
        Action page = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String depId = call.field("depId");
                String userGroupId = call.field("userGroupId");
                return page(call, feed -> (depId == null || feed.has("depId") && depId.equals(feed.get("depId").getAsString()))
                        && (userGroupId == null || feed.has("userGroupId") && userGroupId.equals(feed.get("userGroupId").getAsString())));
            }
        };
        server.on("/feed/findAttention", page);
        server.on("/feed/find", page);
        server.on("/feed/findDyByIds", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                Set<String> ids = new HashSet<>(java.util.Arrays.asList(call.require("ids").split(",")));
                return page(call, feed -> ids.contains(feed.get("id").getAsString()));
            }
        });
        server.on("/feed/findIntrestDy", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(userId(call.company(account), account));
                return page(call, feed -> feed.has("favoritedBy") && feed.getAsJsonArray("favoritedBy").contains(me));
            }
        });
        server.on("/feed/findRefMes", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(userId(call.company(account), account));
                return page(call, feed -> feed.has("atUsers") && feed.getAsJsonArray("atUsers").contains(me));
            }
        });
        server.on("/feed/findDynamicByUserId", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long userId = Long.parseLong(call.require("userId"));
                return page(call, feed -> feed.get("createBy").getAsLong() == userId);
            }
        });
        server.on("/feed/findByTopic", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                com.google.gson.JsonPrimitive topicId = new com.google.gson.JsonPrimitive(call.require("topicId"));
                return page(call, feed -> feed.has("topicIds") && feed.getAsJsonArray("topicIds").contains(topicId));
            }
        });
        server.on("/feed/findAllTopics", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return topics(call, topic -> true);
            }
        });
        server.on("/feed/findMyTopics", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                long me = userId(call.company(account), account);
                return topics(call, topic -> topic.get("createBy").getAsLong() == me);
            }
        });
        server.on("/feed/findMyAttenTopic", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(userId(call.company(account), account));
                return topics(call, topic -> topic.getAsJsonArray("attentionBy").contains(me));
            }
        });
        server.on("/feed/attentionTopic", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                String id = call.require("topicId");
                for (JsonElement topic : company.has("topics") ? company.getAsJsonArray("topics") : new JsonArray()) {
                    if (topic.getAsJsonObject().get("id").getAsString().equals(id)) {
                        mark(topic.getAsJsonObject(), "attentionBy", userId(company, account), "0".equals(call.require("type")));
                        return id;
                    }
                }
                throw new Refusal(Refusal.BAD_REQUEST, "话题不存在");
            }
        });
        server.on("/feed/addGroupComments", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                return comment(call.store(), feed(company, call.require("id")), userId(company, account), call.require("message"),
                        call.field("replyTo") == null ? null : Long.parseLong(call.field("replyTo")));
            }
        });
        server.on("/feed/approve", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject feed = feed(company, call.require("id"));
                mark(feed, "approvedBy", userId(company, account), "0".equals(call.require("type")));
                JsonObject approve = new JsonObject();
                approve.addProperty("id", feed.get("id").getAsString());
                approve.addProperty("approveCount", feed.getAsJsonArray("approvedBy").size());
                return approve;
            }
        });
        server.on("/feed/interest", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject feed = feed(company, call.require("id"));
                mark(feed, "favoritedBy", userId(company, account), "0".equals(call.require("type")));
                return feed.get("id").getAsString();
            }
        });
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
        server.on("/department/getAllDepartmentAndCrmGroup", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonArray departments = new JsonArray();
                for (JsonElement element : company.getAsJsonArray("departments")) {
                    departments.add(child(element.getAsJsonObject().get("id").getAsLong(), element.getAsJsonObject().get("name").getAsString()));
                }
                JsonObject setting = new JsonObject();
                setting.add("departmengList", departments);
                setting.add("crmGroupList", groups(company, userId(company, account)));
                return setting;
            }
        });
        server.on("/crmGroup/getSelfList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                return groups(company, userId(company, account));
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
        feed.addProperty("depName", name(company.getAsJsonArray("departments"), member.get("deptId").getAsLong()));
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

    /** Keeps the member's (by user id) comment under the feed, or reply to the user given. */
    static JsonObject comment(Store store, JsonObject feed, long userId, String message, Long replyTo) {
        long id = store.nextId();
        JsonObject comment = new JsonObject();
        comment.addProperty("id", String.valueOf(id));
        comment.addProperty("index", id);
        comment.addProperty("dynamicId", feed.get("id").getAsString());
        comment.addProperty("createBy", userId);
        comment.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (replyTo != null) {
            comment.addProperty("replyTo", replyTo);
        }
        JsonObject body = new JsonObject();
        body.addProperty("content", message);
        comment.add("content", body);
        JsonArray comments = feed.getAsJsonArray("commentList");
        if (comments == null) {
            comments = new JsonArray();
            feed.add("commentList", comments);
        }
        comments.add(comment);
        feed.addProperty("commentCount", comments.size());
        return comment;
    }

    /**
     * Keeps in the feed's content the uploaded files of the kind (image or file) the post names, by
     * their comma lists of addresses, names and sizes, as the app's file type (0 an image, 1 a file).
     */
    private static void files(Call call, JsonObject content, String kind, int fileType) throws Refusal {
        if (call.field(kind + "Urls") == null) {
            return;
        }
        String[] urls = call.field(kind + "Urls").split(",");
        String[] names = call.require(kind + "NameLists").split(",");
        String[] sizes = call.require(kind + "SizeLists").split(",");
        JsonArray list = content.has("fileList") ? content.getAsJsonArray("fileList") : new JsonArray();
        for (int i = 0; i < urls.length; i++) {
            JsonObject file = new JsonObject();
            file.addProperty("id", content.get("dynamicId").getAsString() + "-" + list.size());
            file.addProperty("dynamicId", content.get("dynamicId").getAsString());
            file.addProperty("fileType", fileType);
            file.addProperty("fileName", names[i]);
            file.addProperty("fileLength", Long.parseLong(sizes[i]));
            file.addProperty(fileType == 0 ? "imageUrl" : "fileUrl", urls[i]);
            if (fileType == 0) {
                file.addProperty("smallImgUrl", urls[i]);
            }
            list.add(file);
        }
        content.add("fileList", list);
    }

    /** The company's groups the user is a member of. */
    private static JsonArray groups(JsonObject company, long userId) {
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

    /** The name of the department or group of the id in the list, or "". */
    private static String name(JsonArray list, long id) {
        for (JsonElement element : list == null ? new JsonArray() : list) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    /** The company's topic of the name (with its # marks), kept new if there is none, its last update now. */
    private static JsonObject topic(Store store, JsonObject company, String name, long userId) {
        JsonArray topics = company.getAsJsonArray("topics");
        if (topics == null) {
            topics = new JsonArray();
            company.add("topics", topics);
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JsonObject found = null;
        for (JsonElement element : topics) {
            if (element.getAsJsonObject().get("name").getAsString().equals(name)) {
                found = element.getAsJsonObject();
            }
        }
        if (found == null) {
            found = new JsonObject();
            found.addProperty("id", String.valueOf(store.nextId()));
            found.addProperty("name", name);
            found.addProperty("createBy", userId);
            found.addProperty("createOn", now);
            found.add("attentionBy", new JsonArray());
            topics.add(found);
        }
        found.addProperty("lastUpdate", now);
        return found;
    }

    /** The company's topics that pass the filter, last updated first, before the lastUpdate the app names; each says whether the user follows it. */
    private static JsonObject topics(Call call, java.util.function.Predicate<JsonObject> filter) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(userId(company, account));
        String before = call.field("lastUpdate");
        java.util.List<JsonObject> kept = new java.util.ArrayList<>();
        for (JsonElement element : company.has("topics") ? company.getAsJsonArray("topics") : new JsonArray()) {
            if (filter.test(element.getAsJsonObject())) {
                kept.add(element.getAsJsonObject());
            }
        }
        kept.sort((a, b) -> b.get("lastUpdate").getAsString().compareTo(a.get("lastUpdate").getAsString()));
        JsonArray items = new JsonArray();
        int after = 0;
        for (JsonObject topic : kept) {
            if ((before == null || topic.get("lastUpdate").getAsString().compareTo(before) < 0) && after++ < PAGE) {
                JsonObject seen = topic.deepCopy();
                seen.addProperty("attentionFlag", seen.remove("attentionBy").getAsJsonArray().contains(me) ? "1" : "0");
                items.add(seen);
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", 1);
        page.addProperty("totalCount", kept.size());
        page.addProperty("hasMore", after > items.size() ? 1 : 0);
        page.add("items", items);
        return page;
    }

    /** The company's feed of the id. */
    static JsonObject feed(JsonObject company, String id) throws Refusal {
        JsonArray feeds = company.getAsJsonArray("feeds");
        for (JsonElement element : feeds == null ? new JsonArray() : feeds) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new Refusal(Refusal.BAD_REQUEST, "动态不存在");
    }

    private static long userId(JsonObject company, JsonObject account) {
        return company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString()).get("userId").getAsLong();
    }

    /** Adds the user to the feed's list of the name (or takes the user off it). */
    private static void mark(JsonObject feed, String list, long userId, boolean on) {
        JsonArray users = feed.getAsJsonArray(list);
        if (users == null) {
            users = new JsonArray();
            feed.add(list, users);
        }
        users.remove(new com.google.gson.JsonPrimitive(userId));
        if (on) {
            users.add(userId);
        }
    }

    /** A page of the company's feeds that pass the filter, as the user sees them (liked, collected). */
    private static JsonObject page(Call call, java.util.function.Predicate<JsonObject> filter) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long viewer = userId(company, account);
        JsonArray feeds = company.getAsJsonArray("feeds");
        String last = call.field("lastIndex");
        long before = last == null ? Long.MAX_VALUE : Long.parseLong(last);
        JsonArray items = new JsonArray();
        JsonArray users = new JsonArray();
        Set<Long> creators = new HashSet<>();
        boolean more = false;
        int total = 0;
        for (int i = feeds == null ? -1 : feeds.size() - 1; i >= 0; i--) {
            JsonObject feed = feeds.get(i).getAsJsonObject();
            if (!filter.test(feed)) {
                continue;
            }
            total++;
            if (feed.get("index").getAsLong() >= before) {
                continue;
            }
            if (items.size() == PAGE) {
                more = true;
                continue;
            }
            items.add(seen(company, feed, viewer));
            if (creators.add(feed.get("createBy").getAsLong())) {
                users.add(user(company, feed.get("createBy").getAsLong()));
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", 1);
        page.addProperty("totalCount", total);
        page.addProperty("hasMore", more ? 1 : 0);
        page.add("items", items);
        page.add("users", users);
        return page;
    }

    /** The feed as the viewer sees it (a repost with the feed it reposts): its like count counted, and whether the viewer liked or collected it. */
    private static JsonObject seen(JsonObject company, JsonObject feed, long viewer) throws Refusal {
        JsonObject copy = feed.deepCopy();
        if (copy.has("repostDynamicId")) {
            copy.add("relDy", seen(company, feed(company, copy.get("repostDynamicId").getAsString()), viewer));
        }
        JsonArray approvedBy = copy.has("approvedBy") ? copy.remove("approvedBy").getAsJsonArray() : new JsonArray();
        JsonArray favoritedBy = copy.has("favoritedBy") ? copy.remove("favoritedBy").getAsJsonArray() : new JsonArray();
        copy.addProperty("approveCount", approvedBy.size());
        JsonArray approvers = new JsonArray();
        for (JsonElement userId : approvedBy) {
            JsonObject approver = new JsonObject();
            approver.addProperty("id", userId.getAsString());
            approver.addProperty("userId", userId.getAsLong());
            approvers.add(approver);
        }
        copy.add("approvers", approvers);
        copy.addProperty("approvered", approvedBy.contains(new com.google.gson.JsonPrimitive(viewer)) ? 1 : 0);
        copy.addProperty("favorited", favoritedBy.contains(new com.google.gson.JsonPrimitive(viewer)) ? 1 : 0);
        return copy;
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
                user.addProperty("deptName", name(company.getAsJsonArray("departments"), person.get("deptId").getAsLong()));
            }
        }
        return user;
    }

    private static JsonObject child(long id, String name) {
        JsonObject child = new JsonObject();
        child.addProperty("id", id);
        child.addProperty("name", name);
        return child;
    }
}
