// Stand-in for the CRM server: customers. It answers /customer/createView (the company's customer
// form: its fields, kept with the company), /customer/checkFieldRepeat (1 when a kept customer has
// the value, else 0), /customer/saveCustomer (keeps the customer the app posts; id -1 for a name
// already taken; a save is logged on the company's feed as a dynamic about the customer),
// /customer/updateCustomer (saves the changes, logged too), /customer/del, /customer/attention
// (follows or unfollows), /customer/loadSharedUsers (the owner, the participants and the members it
// is shared with), /customer/share (shares it, or sets its participants), /customer/move (a new
// owner), the pool of customers with no owner ("high seas": /highSeas/listPool, /highSeas/customers,
// /highSeas/saveCustomer, /highSeas/detailView, /highSeas/setCustomerHead (claimed),
// /highSeas/setCustomerAssign (allocated), /highSeas/moveCustFromCommon (back to the pool)),
// /customer/updateCoordinate (the place picked on the map: its point, address and area),
// /customer/queryByArea (the customers placed within reach of a place, nearest first),
// /lbs/getNearByCustomers (the same around the place of the customer a near-customer notification
// names, that customer left out), a marketing activity's customers (/activity/customerList: those
// related to the posted "activityId", or with "toLink" those not yet; /activity/contractBind
// relates the posted "customerIds"),
// /customer/groupCust (the map's markers: the placed customers around a place, or their areas),
// /customer/collection, /customer/findCollections and /customer/clearCollections (each member's
// collected customers), /customer/createSearchView (the list's filters: the form's filter fields, the
// creation date and the company's customer tags), /customer/getCustomers and /customer/listView
// (pages of the kept customers, narrowed by name, tag and the filter screen's filters, sorted by
// the asked date) and /customer/detailView (a kept customer's form and values),
// /customer/loadFeeds (the company's feeds about a customer), /common/getInternalTerritories (the
// provinces, cities and areas the area picker offers), /customer/checkingFilter and
// /customer/checkingList (the duplicate check: the kept customers whose name or telephone holds the
// text, the user's own or a colleague's) and
// /crmRight/getUnderUserInfoByMRgiht (the members whose records the user manages in a module: every
// other member for an administrator, none for a member). The console enters customers as the web
// does (imported).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The customers of each company, kept under the module "customers" by the company's dbid.
 */
public final class CustomerModule implements Module {

    /** What placing a customer on the map keeps: its point, address, area and street with the street's point. */
    static final String[] PLACE = {"lat", "lng", "addr", "country", "province", "city", "area", "street", "streetLat", "streetLng"};

    /** The customer form a new company starts with: mapping name, label, type, required, common. */
    static final String[][] FIELDS = {
        {"name", "客户名称", "text", "true", "true"},
        {"tel", "电话", "phone", "false", "true"},
        {"addr", "地址", "text", "false", "true"},
        {"district", "所在地区", "text", "false", "true"},
        {"email", "邮箱", "text", "false", "false"},
        {"remark", "备注", "textarea", "false", "false"},
        {"level", "客户级别", "combobox", "false", "true"},
        {"amount", "年营业额", "number", "false", "true"}};

    /** What a save keeps besides the form's fields: the tags, the area picked and the place on the map. */
    static final String[] EXTRAS = {"tagIds", "province", "city", "area", "lat", "lng", "street"};

    /** The choices of the form's combo box (the level). */
    static final String[] LEVELS = {"重点客户", "普通客户", "小客户"};

    /** The fields the list's filter screen offers (mapping names), with the creation date. */
    static final String[] FILTERS = {"name", "level", "amount"};

    /** The territories (provinces at level 3, their cities, the cities' areas): name, then children. */
    static final String[][][] TERRITORIES = {
        {{"广东省"}, {"广州市", "天河区", "越秀区"}, {"深圳市", "南山区", "福田区"}},
        {{"北京市"}, {"北京市", "海淀区", "朝阳区"}}};

    /** The duplicate check's kinds: filter id, the customer property it looks in, its name, hint. */
    static final String[][] CHECKS = {
        {"1", "name", "客户名称", "请输入客户名称"},
        {"2", "tel", "公司电话", "请输入公司电话，如：02088886666"}};

    /** Rows per page of a list. */
    static final int PAGE_SIZE = 20;

    @Override
    public void install(CrmServer server) {
        server.on("/customer/createView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept(call), null));
                view.add("entity", new JsonObject());
                view.add("tags", new JsonArray());
                return view;
            }
        });
        server.on("/customer/checkFieldRepeat", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String property = call.require("propertyName");
                String value = call.require("originalValue");
                return FormRecords.repeated(kept(call), property, value);
            }
        });
        server.on("/customer/saveCustomer", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return save(call, false);
            }
        });
        server.on("/highSeas/saveCustomer", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return save(call, true);
            }
        });
        server.on("/customer/queryByArea", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return nearby(call);
            }
        });
        server.on("/lbs/getNearByCustomers", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return nearby(call);
            }
        });
        server.on("/activity/customerList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call, false);
            }
        });
        server.on("/activity/contractBind", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String activity = "," + call.require("activityId") + ",";
                for (String id : call.require("customerIds").split(",")) {
                    JsonObject entity = FormRecords.found(kept(call), id, "客户不存在");
                    entity.addProperty("activityIds", text(entity, "activityIds").replace(activity, ",") + activity.substring(1));
                }
                return "";
            }
        });
        server.on("/customer/collection", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("id"), "客户不存在");
                String me = "," + call.account().get("userId").getAsString() + ",";
                String collected = text(entity, "collected").replace(me, ",");
                entity.addProperty("collected", "0".equals(call.require("type")) ? (collected.isEmpty() ? "," : collected) + me.substring(1) : collected);
                return "";
            }
        });
        server.on("/customer/findCollections", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String me = "," + call.account().get("userId").getAsString() + ",";
                List<JsonObject> rows = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : kept(call).getAsJsonObject("items").entrySet()) {
                    if (text(entry.getValue().getAsJsonObject(), "collected").contains(me)) {
                        JsonObject row = row(entry.getValue().getAsJsonObject());
                        row.addProperty("collection", true);
                        rows.add(row);
                    }
                }
                return FormRecords.page(call, rows, PAGE_SIZE);
            }
        });
        server.on("/customer/clearCollections", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String me = "," + call.account().get("userId").getAsString() + ",";
                for (Map.Entry<String, JsonElement> entry : kept(call).getAsJsonObject("items").entrySet()) {
                    JsonObject entity = entry.getValue().getAsJsonObject();
                    entity.addProperty("collected", text(entity, "collected").replace(me, ","));
                }
                return "";
            }
        });
        server.on("/customer/groupCust", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return grouped(call);
            }
        });
        server.on("/highSeas/listPool", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return pools(call, kept(call));
            }
        });
        server.on("/highSeas/customers", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call, true);
            }
        });
        server.on("/highSeas/setCustomerHead", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return owned(call, call.account().get("userId").getAsString());
            }
        });
        server.on("/highSeas/setCustomerAssign", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return owned(call, call.require("userId"));
            }
        });
        server.on("/highSeas/moveCustFromCommon", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                for (String id : call.require("id").split(",")) {
                    JsonObject entity = FormRecords.found(kept, id, "客户不存在");
                    entity.addProperty("ownerId", "");
                    entity.remove("ownerName");
                    entity.addProperty("poolId", pools(call, kept).get(0).getAsJsonObject().get("id").getAsString());
                }
                return "";
            }
        });
        server.on("/customer/updateCustomer", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "客户不存在");
                JsonObject named = named(kept, call.require("name"));
                if (named != null && named != entity) {
                    JsonObject taken = new JsonObject();
                    taken.addProperty("id", -1);
                    return taken;
                }
                JsonObject posted = FormRecords.posted(call, kept);
                for (JsonElement field : kept.getAsJsonArray("fields")) {
                    String mapping = field.getAsJsonObject().get("mappingName").getAsString();
                    if (posted.has(mapping)) {
                        entity.add(mapping, posted.get(mapping));
                    } else {
                        entity.remove(mapping);
                    }
                }
                for (String extra : EXTRAS) {
                    if (call.field(extra) != null && !"null".equals(call.field(extra))) {
                        entity.addProperty(extra, call.field(extra));
                    }
                }
                entity.addProperty("updatedDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                logged(call, company, account, entity, "修改了客户：");
                return row(entity);
            }
        });
        server.on("/customer/del", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                FormRecords.found(kept, call.require("id"), "客户不存在");
                kept.getAsJsonObject("items").remove(call.require("id"));
                return null;
            }
        });
        server.on("/customer/loadSharedUsers", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject entity = FormRecords.found(kept(call), call.require("id"), "客户不存在");
                JsonArray users = new JsonArray();
                users.add(member(company, text(entity, "ownerId"), true, false));
                for (String key : new String[] {"sharedIds", "participantIds"}) {
                    for (String id : text(entity, key).split(",")) {
                        if (!id.isEmpty()) {
                            users.add(member(company, id, false, "participantIds".equals(key)));
                        }
                    }
                }
                return users;
            }
        });
        server.on("/customer/share", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("custId"), "客户不存在");
                String key = call.field("middle") != null ? "participantIds" : "sharedIds";
                java.util.Set<String> ids = new java.util.LinkedHashSet<>();
                if (call.field("batch") != null) {
                    ids.addAll(java.util.Arrays.asList(text(entity, key).split(",")));
                }
                ids.addAll(java.util.Arrays.asList(call.field("userIds") == null ? new String[0] : call.field("userIds").split(",")));
                ids.remove("");
                ids.remove(text(entity, "ownerId"));
                entity.addProperty(key, String.join(",", ids));
                return new JsonArray();
            }
        });
        server.on("/customer/move", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject kept = kept(call);
                String owner = call.require("ownerId");
                for (String id : call.require("customerId").split(",")) {
                    JsonObject entity = FormRecords.found(kept, id, "客户不存在");
                    entity.addProperty("ownerId", owner);
                    entity.addProperty("ownerName", FormRecords.ownerName(company, owner));
                }
                return "";
            }
        });
        server.on("/customer/attention", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("id"), "客户不存在");
                entity.addProperty("attention", "0".equals(call.require("type")) ? "1" : "0");
                return "";
            }
        });
        server.on("/customer/createSearchView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return searchView(call, kept(call));
            }
        });
        server.on("/customer/getCustomers", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call, false);
            }
        });
        server.on("/customer/listView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("data", page(call, false));
                view.add("createSearchView", searchView(call, kept(call)));
                return view;
            }
        });
        server.on("/common/getInternalTerritories", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.account();
                JsonArray territories = new JsonArray();
                long id = 0;
                for (String[][] province : TERRITORIES) {
                    long provinceId = ++id;
                    territories.add(territory(provinceId, province[0][0], "3", null));
                    for (int c = 1; c < province.length; c++) {
                        long cityId = ++id;
                        territories.add(territory(cityId, province[c][0], "2", provinceId));
                        for (int a = 1; a < province[c].length; a++) {
                            territories.add(territory(++id, province[c][a], "1", cityId));
                        }
                    }
                }
                JsonObject list = new JsonObject();
                list.add("territories", territories);
                return list;
            }
        });
        server.on("/customer/checkingFilter", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.account();
                JsonArray kinds = new JsonArray();
                for (String[] row : CHECKS) {
                    JsonObject kind = new JsonObject();
                    kind.addProperty("filterId", Integer.parseInt(row[0]));
                    kind.addProperty("name", row[1]);
                    kind.addProperty("zhName", row[2]);
                    kind.addProperty("message", row[3]);
                    kind.addProperty("scope", false);
                    kinds.add(kind);
                }
                return kinds;
            }
        });
        server.on("/customer/checkingList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return checked(call);
            }
        });
        server.on("/customer/loadFeeds", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return feeds(call);
            }
        });
        server.on("/crmRight/getUnderUserInfoByMRgiht", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return underUsers(call);
            }
        });
        server.on("/customer/updateCoordinate", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("id"), "客户不存在");
                for (String name : PLACE) {
                    if (call.field(name) != null && !"null".equals(call.field(name))) {
                        entity.addProperty(name, call.field(name));
                    }
                }
                return "";
            }
        });
        Action detail = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "客户不存在");
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept, entity));
                view.add("entity", entity.deepCopy());
                view.add("tags", TagModule.named(call.store(), call.company(call.account()), text(entity, "tagIds")));
                view.add("contacts", new JsonArray());
                return view;
            }
        };
        server.on("/customer/detailView", detail);
        server.on("/highSeas/detailView", detail);
    }

    private static JsonObject territory(long id, String name, String level, Long parentId) {
        JsonObject territory = new JsonObject();
        territory.addProperty("id", id);
        territory.addProperty("name", name);
        territory.addProperty("level", level);
        territory.addProperty("parentId", parentId);
        return territory;
    }

    /**
     * The company's customers whose property of the check's kind ("name") holds the "value": type 1
     * for the requester's own, type 2 (with the owner's name) for a colleague's.
     */
    private static JsonArray checked(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        // the visit's customer pick names the field as the customer's (customer.name)
        String property = call.require("name").replaceFirst("^customer\\.", "");
        String value = call.require("value");
        JsonArray items = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : kept(call).getAsJsonObject("items").entrySet()) {
            JsonObject entity = entry.getValue().getAsJsonObject();
            if (!text(entity, property).contains(value)) {
                continue;
            }
            boolean mine = text(entity, "ownerId").equals(account.get("userId").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("customerid", entity.get("id").getAsLong());
            item.addProperty("customerName", text(entity, "name"));
            if (text(entity, "ownerId").isEmpty()) {
                item.addProperty("poolid", Long.parseLong(text(entity, "poolId")));
                item.addProperty("poolName", "公共公海");
                item.addProperty("describre", "公海客户，所在公海：");
                item.addProperty("type", 3);
            } else {
                item.addProperty("ownerId", entity.get("ownerId").getAsLong());
                item.addProperty("name", FormRecords.ownerName(company, text(entity, "ownerId")));
                item.addProperty("describre", mine ? "我负责的客户" : "负责的客户");
                item.addProperty("type", mine ? 1 : 2);
            }
            items.add(item);
        }
        return items;
    }

    /** Keeps the customer the app posts (one of the pool, with no owner, when pool): id -1 for a name already taken. */
    private static JsonObject save(Call call, boolean pool) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        JsonObject kept = kept(call);
        String name = call.require("name");
        JsonObject customer = new JsonObject();
        if (named(kept, name) != null) {
            customer.addProperty("id", -1);
            return customer;
        }
        long id = call.store().nextId();
        JsonObject entity = FormRecords.posted(call, kept);
        for (String extra : EXTRAS) {
            if (call.field(extra) != null && !"null".equals(call.field(extra))) {
                entity.addProperty(extra, call.field(extra));
            }
        }
        String owner = pool ? "" : FormRecords.owner(call, account);
        FormRecords.keep(kept, entity, id, owner, pool ? null : FormRecords.ownerName(company, owner), account);
        if (pool) {
            entity.addProperty("poolId", call.field("cust_pool") != null ? call.field("cust_pool")
                    : pools(call, kept).get(0).getAsJsonObject().get("id").getAsString());
        }
        logged(call, company, account, entity, "新建了客户：");
        return row(entity);
    }

    /** Metres a customer lies within to be nearby. */
    static final double NEARBY = 5000;

    /**
     * The page ("curpage") of the customers placed on the map (their "lat", "lng") within
     * {@link #NEARBY} metres of the request's "lat" and "lng", nearest first, with their distance.
     */
    private static JsonObject nearby(Call call) throws Refusal {
        double lat = Double.parseDouble(call.require("lat"));
        double lng = Double.parseDouble(call.require("lng"));
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : kept(call).getAsJsonObject("items").entrySet()) {
            JsonObject entity = entry.getValue().getAsJsonObject();
            if (!text(entity, "lat").isEmpty() && !text(entity, "lng").isEmpty() && !entry.getKey().equals(call.field("id"))) {
                double distance = metres(lat, lng, Double.parseDouble(text(entity, "lat")), Double.parseDouble(text(entity, "lng")));
                if (distance <= NEARBY) {
                    JsonObject row = row(entity);
                    row.addProperty("lat", Double.parseDouble(text(entity, "lat")));
                    row.addProperty("lng", Double.parseDouble(text(entity, "lng")));
                    row.addProperty("distance", String.valueOf(Math.round(distance)));
                    row.addProperty("collection", text(entity, "collected").contains("," + call.account().get("userId").getAsString() + ","));
                    rows.add(row);
                }
            }
        }
        rows.sort(new java.util.Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(Long.parseLong(a.get("distance").getAsString()), Long.parseLong(b.get("distance").getAsString()));
            }
        });
        return FormRecords.page(call, rows, PAGE_SIZE);
    }

    /**
     * The customers placed on the map for the map's markers: those within the request's "radius"
     * metres of its "lat" and "lng", each a marker of its own; with no radius, the placed customers
     * grouped by their area ("district" level when asked by "level", else "street"), counted.
     */
    private static JsonArray grouped(Call call) throws Refusal {
        JsonArray markers = new JsonArray();
        Map<String, JsonObject> groups = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : kept(call).getAsJsonObject("items").entrySet()) {
            JsonObject entity = entry.getValue().getAsJsonObject();
            if (text(entity, "lat").isEmpty() || text(entity, "lng").isEmpty()) {
                continue;
            }
            double lat = Double.parseDouble(text(entity, "lat"));
            double lng = Double.parseDouble(text(entity, "lng"));
            if (call.field("radius") != null) {
                if (metres(Double.parseDouble(call.require("lat")), Double.parseDouble(call.require("lng")), lat, lng)
                        <= Double.parseDouble(call.field("radius"))) {
                    JsonObject marker = new JsonObject();
                    marker.addProperty("id", entity.get("id").getAsString());
                    marker.addProperty("name", text(entity, "name"));
                    marker.addProperty("level", "building");
                    marker.addProperty("num", 1);
                    marker.addProperty("lat", lat);
                    marker.addProperty("lng", lng);
                    markers.add(marker);
                }
            } else if (!text(entity, "area").isEmpty()) {
                JsonObject group = groups.get(text(entity, "area"));
                if (group == null) {
                    group = new JsonObject();
                    group.addProperty("name", text(entity, "area"));
                    group.addProperty("level", call.field("level") != null ? "district" : "street");
                    group.addProperty("num", 0);
                    group.addProperty("lat", lat);
                    group.addProperty("lng", lng);
                    groups.put(text(entity, "area"), group);
                    markers.add(group);
                }
                group.addProperty("num", group.get("num").getAsInt() + 1);
            }
        }
        return markers;
    }

    /** The distance in metres between two places on the earth (haversine). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The company's pools of customers with no owner (a first one made on first use). */
    private static JsonArray pools(Call call, JsonObject kept) throws Refusal {
        if (!kept.has("pools")) {
            JsonObject pool = new JsonObject();
            pool.addProperty("id", String.valueOf(call.store().nextId()));
            pool.addProperty("name", "公共公海");
            pool.addProperty("createdBy", call.account().get("userId").getAsLong());
            JsonArray pools = new JsonArray();
            pools.add(pool);
            kept.add("pools", pools);
        }
        return kept.getAsJsonArray("pools");
    }

    /** Gives the pool customers of the request's "custIds" to the owner (claimed or allocated). */
    private static JsonObject owned(Call call, String owner) throws Refusal {
        JsonObject company = call.company(call.account());
        JsonObject kept = kept(call);
        for (String id : call.require("custIds").split(",")) {
            JsonObject entity = FormRecords.found(kept, id, "客户不存在");
            entity.addProperty("ownerId", owner);
            entity.addProperty("ownerName", FormRecords.ownerName(company, owner));
        }
        JsonObject result = new JsonObject();
        result.addProperty("result", "");
        return result;
    }

    /** The members under the requester (an administrator manages every other member), with the departments. */
    static JsonObject underUsers(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        JsonObject me = company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString());
        JsonArray users = new JsonArray();
        JsonArray departments = new JsonArray();
        for (JsonElement element : company.getAsJsonArray("departments")) {
            JsonObject department = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("id", department.get("id").getAsLong());
            entry.addProperty("name", department.get("name").getAsString());
            departments.add(entry);
            for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
                JsonObject person = member.getValue().getAsJsonObject();
                if (me.get("isadmin").getAsInt() != 1 || person.get("deptId").getAsLong() != department.get("id").getAsLong()
                        || person.get("userId").getAsLong() == me.get("userId").getAsLong()) {
                    continue;
                }
                JsonObject user = new JsonObject();
                user.addProperty("id", String.valueOf(person.get("userId").getAsLong()));
                user.addProperty("userId", person.get("userId").getAsLong());
                user.addProperty("userName", member.getKey());
                user.addProperty("displayName", person.get("displayName").getAsString());
                user.addProperty("deptId", department.get("id").getAsLong());
                user.addProperty("deptName", department.get("name").getAsString());
                user.addProperty("departmentId", department.get("id").getAsLong());
                user.addProperty("username", person.get("displayName").getAsString());
                users.add(user);
            }
        }
        JsonObject under = new JsonObject();
        under.add("users", users);
        under.add("departments", departments);
        return under;
    }

    /** The company's feeds about the customer of the request's "id", newest first, with their authors. */
    private static JsonObject feeds(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        JsonObject page = FormRecords.feeds(call, "customerId");
        JsonArray users = page.getAsJsonArray("users");
        List<String> authors = new ArrayList<>();
        for (JsonElement element : page.getAsJsonArray("items")) {
            String author = element.getAsJsonObject().get("createBy").getAsString();
            for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
                JsonObject person = member.getValue().getAsJsonObject();
                if (!authors.contains(author) && person.get("userId").getAsString().equals(author)) {
                    authors.add(author);
                    JsonObject user = new JsonObject();
                    user.addProperty("id", author);
                    user.addProperty("userId", person.get("userId").getAsLong());
                    user.addProperty("userName", member.getKey());
                    user.addProperty("displayName", person.get("displayName").getAsString());
                    users.add(user);
                }
            }
        }
        return page;
    }

    /** The customers and the customer form of the request's company, made on first use. */
    static JsonObject kept(Call call) throws Refusal {
        return kept(call, call.company(call.account()));
    }

    private static JsonObject kept(Call call, JsonObject company) {
        return FormRecords.kept(call, company, "customers", FIELDS, new FormRecords.Form() {
            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                field.addProperty("isUnique", i == 0);
                field.addProperty("isCheckRepeat", i == 0);
                field.addProperty("isNumber", "number".equals(rows[i][2]));
                field.addProperty("comboxid", "combobox".equals(rows[i][2]) ? call.store().nextId() : -1);
                if ("combobox".equals(rows[i][2])) {
                    JsonArray values = new JsonArray();
                    for (String label : LEVELS) {
                        JsonObject value = new JsonObject();
                        value.addProperty("id", call.store().nextId());
                        value.addProperty("lable", label);
                        values.add(value);
                    }
                    field.add("values", values);
                }
            }
        });
    }

    /** A customer a member of the company entered on the web (the call's fields by the form's mapping names, a combo box's by its label, and "createdDate"). */
    static JsonObject imported(Call call, JsonObject company, JsonObject account) {
        JsonObject kept = kept(call, company);
        JsonObject entity = FormRecords.posted(call, kept);
        for (String extra : EXTRAS) {
            if (call.field(extra) != null) {
                entity.addProperty(extra, call.field(extra));
            }
        }
        for (JsonElement field : kept.getAsJsonArray("fields")) {
            String mapping = field.getAsJsonObject().get("mappingName").getAsString();
            for (JsonElement choice : field.getAsJsonObject().has("values") ? field.getAsJsonObject().getAsJsonArray("values") : new JsonArray()) {
                if (choice.getAsJsonObject().get("lable").getAsString().equals(text(entity, mapping))) {
                    entity.addProperty(mapping, choice.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        String owner = account.get("userId").getAsString();
        FormRecords.keep(kept, entity, call.store().nextId(), owner, FormRecords.ownerName(company, owner), account);
        if (call.field("createdDate") != null) {
            entity.addProperty("createdDate", call.field("createdDate"));
            entity.addProperty("updatedDate", call.field("createdDate"));
        }
        return entity;
    }

    /** The member of the user id as the participant screen reads it: the owner, a participant or one it is shared with. */
    private static JsonObject member(JsonObject company, String userId, boolean owner, boolean middle) {
        JsonObject user = new JsonObject();
        for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
            JsonObject person = member.getValue().getAsJsonObject();
            if (person.get("userId").getAsString().equals(userId)) {
                user.addProperty("id", person.get("userId").getAsLong());
                user.addProperty("userId", person.get("userId").getAsLong());
                user.addProperty("userName", member.getKey());
                user.addProperty("displayName", person.get("displayName").getAsString());
            }
        }
        user.addProperty("isOwner", owner);
        user.addProperty("isMiddle", middle);
        return user;
    }

    /** Logs the change on the company's feed, as a dynamic about the customer. */
    private static void logged(Call call, JsonObject company, JsonObject account, JsonObject entity, String what) {
        JsonObject feed = FeedModule.create(call.store(), company, account.get("userName").getAsString(), what + text(entity, "name"), null);
        feed.addProperty("customerId", entity.get("id").getAsString());
    }

    /** The filter screen's fields (the form's filter fields and the creation date) and the company's customer tags. */
    private static JsonObject searchView(Call call, JsonObject kept) throws Refusal {
        JsonArray items = new JsonArray();
        for (JsonElement element : kept.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject().deepCopy();
            field.addProperty("isFilter", java.util.Arrays.asList(FILTERS).contains(field.get("mappingName").getAsString()));
            items.add(field);
        }
        JsonObject created = new JsonObject();
        created.addProperty("id", -2);
        created.addProperty("mappingName", "createdDate");
        created.addProperty("lable", "创建日期");
        created.addProperty("ftype", "fdate");
        created.addProperty("comboxid", -1);
        created.addProperty("isFilter", true);
        items.add(created);
        JsonObject view = new JsonObject();
        view.add("items", items);
        view.add("tags", TagModule.tags(call.store(), call.company(call.account()), "Customer"));
        return view;
    }

    /**
     * Whether the customer passes the request's narrowing: "attention" (followed only), "name" (a part of its name), "tagId"
     * (one of the tags, comma separated) and "filters", the filter screen's list of {filter, type,
     * values}: a text holds the value, a combo box is one of the ids, a number lies within
     * "low,high", a date within "start,end" (milliseconds).
     */
    private static boolean matches(Call call, JsonObject entity) {
        if (call.field("activityId") != null && ("," + text(entity, "activityIds")).contains("," + call.field("activityId") + ",")
                == "true".equals(call.field("toLink"))) {
            return false;
        }
        if (call.field("attention") != null && !"1".equals(text(entity, "attention"))) {
            return false;
        }
        if (call.field("name") != null && !text(entity, "name").contains(call.field("name"))) {
            return false;
        }
        if (call.field("tagId") != null) {
            List<String> tags = java.util.Arrays.asList(text(entity, "tagIds").split(","));
            boolean tagged = false;
            for (String tag : call.field("tagId").split(",")) {
                tagged |= tags.contains(tag);
            }
            if (!tagged) {
                return false;
            }
        }
        JsonArray filters = call.field("filters") == null ? new JsonArray()
                : com.google.gson.JsonParser.parseString(call.field("filters")).getAsJsonArray();
        for (JsonElement element : filters) {
            JsonObject filter = element.getAsJsonObject();
            String value = text(entity, filter.get("filter").getAsString());
            String wanted = filter.get("values").getAsString();
            String type = filter.get("type").getAsString();
            if ("combobox".equals(type)) {
                if (!java.util.Arrays.asList(wanted.split(",")).contains(value)) {
                    return false;
                }
            } else if ("number".equals(type) || "fdate".equals(type)) {
                String[] range = wanted.split(",");
                double number = value.isEmpty() ? Double.NaN : "fdate".equals(type) ? millis(value) : Double.parseDouble(value);
                if (!(number >= Double.parseDouble(range[0]) && number <= Double.parseDouble(range[1]))) {
                    return false;
                }
            } else if (!value.contains(wanted)) {
                return false;
            }
        }
        return true;
    }

    private static String text(JsonObject entity, String name) {
        return entity.has(name) ? entity.get(name).getAsString() : "";
    }

    private static double millis(String date) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
        } catch (java.text.ParseException e) {
            return Double.NaN;
        }
    }

    private static JsonObject named(JsonObject kept, String name) {
        for (Map.Entry<String, JsonElement> entry : kept.getAsJsonObject("items").entrySet()) {
            if (name.equals(entry.getValue().getAsJsonObject().get("name").getAsString())) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /** A customer as the lists read it. */
    private static JsonObject row(JsonObject entity) {
        JsonObject row = new JsonObject();
        row.addProperty("id", entity.get("id").getAsLong());
        if (!text(entity, "ownerId").isEmpty()) {
            row.addProperty("ownerId", entity.get("ownerId").getAsLong());
        }
        for (String name : new String[] {"poolId", "name", "addr", "tel", "email", "createdDate", "updatedDate", "lastContactDate"}) {
            if (entity.has(name)) {
                row.addProperty(name, entity.get(name).getAsString());
            }
        }
        return row;
    }

    /**
     * The page the request asks for ("curpage", from 1) of the company's customers (or those of its
     * pools with no owner, in the "poolId" asked for or "all") it narrows to,
     * ordered by its "orderBy" date ("desc" 1: newest first; creation order breaks ties).
     */
    private static JsonObject page(Call call, boolean pool) throws Refusal {
        List<JsonObject> entities = new ArrayList<>();
        String poolId = "all".equals(call.field("poolId")) ? null : call.field("poolId");
        for (JsonObject entity : FormRecords.owned(call, kept(call))) {
            if (text(entity, "ownerId").isEmpty() == pool && (poolId == null || poolId.equals(text(entity, "poolId"))) && matches(call, entity)) {
                entities.add(entity);
            }
        }
        final String order = call.field("orderBy") == null ? "createdDate" : call.field("orderBy");
        final boolean descending = !"0".equals(call.field("desc"));
        entities.sort(new java.util.Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return text(a, order).compareTo(text(b, order));
            }
        });
        if (descending) {
            java.util.Collections.reverse(entities);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : entities) {
            JsonObject row = row(entity);
            row.add("tags", TagModule.named(call.store(), call.company(call.account()), text(entity, "tagIds")));
            rows.add(row);
        }
        return FormRecords.page(call, rows, PAGE_SIZE);
    }
}
