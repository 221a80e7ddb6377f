// Stand-in for the CRM server: customers. It answers /customer/createView (the company's customer
// form: its fields, kept with the company), /customer/checkFieldRepeat (1 when a kept customer has
// the value, else 0), /customer/saveCustomer (keeps the customer the app posts; id -1 for a name
// already taken), /customer/createSearchView (the list's filters), /customer/getCustomers and
// /customer/listView (pages of the kept customers) and /customer/detailView (a kept customer's
// form and values), /customer/loadFeeds (the company's feeds about a customer) and
// /crmRight/getUnderUserInfoByMRgiht (the members whose records the user manages in a module: every
// other member for an administrator, none for a member).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The customers of each company, kept under the module "customers" by the company's dbid.
 */
public final class CustomerModule implements Module {

    /** The customer form a new company starts with: mapping name, label, type, required, common. */
    static final String[][] FIELDS = {
        {"name", "客户名称", "text", "true", "true"},
        {"tel", "电话", "phone", "false", "true"},
        {"addr", "地址", "text", "false", "true"},
        {"email", "邮箱", "text", "false", "false"},
        {"remark", "备注", "textarea", "false", "false"}};

    /** Rows per page of a list. */
    static final int PAGE_SIZE = 20;

    @Override
    public void install(CrmServer server) {
        server.on("/customer/createView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("items", items(kept(call), null));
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
                for (Map.Entry<String, JsonElement> entry : kept(call).getAsJsonObject("items").entrySet()) {
                    JsonElement kept = entry.getValue().getAsJsonObject().get(property);
                    if (kept != null && value.equals(kept.getAsString())) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        server.on("/customer/saveCustomer", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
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
                JsonObject entity = new JsonObject();
                for (JsonElement field : kept.getAsJsonArray("fields")) {
                    String mapping = field.getAsJsonObject().get("mappingName").getAsString();
                    String value = call.field(mapping);
                    if (value != null && !"null".equals(value)) {
                        entity.addProperty(mapping, value);
                    }
                }
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                String owner = call.field("CONSTANT_OWNERID") != null ? call.field("CONSTANT_OWNERID")
                        : account.get("userId").getAsString();
                entity.addProperty("id", String.valueOf(id));
                entity.addProperty("ownerId", owner);
                entity.addProperty("ownerName", ownerName(company, owner));
                entity.addProperty("createdBy", account.get("userId").getAsString());
                entity.addProperty("createdDate", now);
                entity.addProperty("updatedDate", now);
                entity.addProperty("attention", "0");
                kept.getAsJsonObject("items").add(String.valueOf(id), entity);
                return row(entity);
            }
        });
        server.on("/customer/createSearchView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                kept(call);
                JsonObject view = new JsonObject();
                view.add("items", new JsonArray());
                view.add("tags", new JsonArray());
                return view;
            }
        });
        server.on("/customer/getCustomers", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        });
        server.on("/customer/listView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject filter = new JsonObject();
                filter.add("items", new JsonArray());
                filter.add("tags", new JsonArray());
                JsonObject view = new JsonObject();
                view.add("data", page(call));
                view.add("createSearchView", filter);
                return view;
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
        server.on("/customer/detailView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonElement found = kept.getAsJsonObject("items").get(call.require("id"));
                if (found == null) {
                    throw new Refusal(CrmServer.NOT_FOUND, "客户不存在");
                }
                JsonObject entity = found.getAsJsonObject();
                JsonObject view = new JsonObject();
                view.add("items", items(kept, entity));
                view.add("entity", entity.deepCopy());
                view.add("tags", new JsonArray());
                view.add("contacts", new JsonArray());
                return view;
            }
        });
    }

    /** The members under the requester (an administrator manages every other member), with the departments. */
    private static JsonObject underUsers(Call call) throws Refusal {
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
        String id = call.require("id");
        JsonArray feeds = company.getAsJsonArray("feeds");
        JsonArray items = new JsonArray();
        JsonArray users = new JsonArray();
        List<String> authors = new ArrayList<>();
        for (int i = feeds == null ? -1 : feeds.size() - 1; i >= 0; i--) {
            JsonObject feed = feeds.get(i).getAsJsonObject();
            if (!feed.has("customerId") || !id.equals(feed.get("customerId").getAsString())) {
                continue;
            }
            items.add(feed);
            String author = feed.get("createBy").getAsString();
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
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", 1);
        page.addProperty("totalCount", items.size());
        page.addProperty("hasMore", 0);
        page.add("items", items);
        page.add("users", users);
        return page;
    }

    /** The customers and the customer form of the request's company, made on first use. */
    private static JsonObject kept(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        JsonObject all = call.store().module("customers");
        String dbid = company.get("dbid").getAsString();
        JsonObject kept = all.getAsJsonObject(dbid);
        if (kept == null) {
            kept = new JsonObject();
            JsonArray fields = new JsonArray();
            for (int i = 0; i < FIELDS.length; i++) {
                JsonObject field = new JsonObject();
                field.addProperty("id", call.store().nextId());
                field.addProperty("mappingName", FIELDS[i][0]);
                field.addProperty("lable", FIELDS[i][1]);
                field.addProperty("ftype", FIELDS[i][2]);
                field.addProperty("isMust", Boolean.parseBoolean(FIELDS[i][3]));
                field.addProperty("isCommon", Boolean.parseBoolean(FIELDS[i][4]));
                field.addProperty("isEditable", true);
                field.addProperty("isUnique", i == 0);
                field.addProperty("isCheckRepeat", i == 0);
                field.addProperty("maxLen", "textarea".equals(FIELDS[i][2]) ? 500 : 100);
                field.addProperty("sortOrder", i + 1);
                fields.add(field);
            }
            kept.add("fields", fields);
            kept.add("items", new JsonObject());
            all.add(dbid, kept);
        }
        return kept;
    }

    /** The form's fields, with the customer's values when there is one. */
    private static JsonArray items(JsonObject kept, JsonObject entity) {
        JsonArray items = new JsonArray();
        for (JsonElement element : kept.getAsJsonArray("fields")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            JsonElement value = entity == null ? null : entity.get(item.get("mappingName").getAsString());
            if (value != null) {
                item.addProperty("value", value.getAsString());
            }
            items.add(item);
        }
        return items;
    }

    private static JsonObject named(JsonObject kept, String name) {
        for (Map.Entry<String, JsonElement> entry : kept.getAsJsonObject("items").entrySet()) {
            if (name.equals(entry.getValue().getAsJsonObject().get("name").getAsString())) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    private static String ownerName(JsonObject company, String owner) {
        for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
            JsonObject person = member.getValue().getAsJsonObject();
            if (person.get("userId").getAsString().equals(owner)) {
                return person.get("displayName").getAsString();
            }
        }
        return "";
    }

    /** A customer as the lists read it. */
    private static JsonObject row(JsonObject entity) {
        JsonObject row = new JsonObject();
        row.addProperty("id", entity.get("id").getAsLong());
        row.addProperty("ownerId", entity.get("ownerId").getAsLong());
        for (String name : new String[] {"name", "addr", "tel", "email", "createdDate", "updatedDate"}) {
            if (entity.has(name)) {
                row.addProperty(name, entity.get(name).getAsString());
            }
        }
        return row;
    }

    /** The page the request asks for ("curpage", from 1) of the company's customers, newest first. */
    private static JsonObject page(Call call) throws Refusal {
        JsonObject kept = kept(call);
        String owners = call.field("queryOwnerIds");
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : kept.getAsJsonObject("items").entrySet()) {
            JsonObject entity = entry.getValue().getAsJsonObject();
            if (owners == null || ("," + owners + ",").contains("," + entity.get("ownerId").getAsString() + ",")) {
                rows.add(0, row(entity));
            }
        }
        int current = call.field("curpage") == null ? 1 : Integer.parseInt(call.field("curpage"));
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray items = new JsonArray();
        for (int i = (current - 1) * PAGE_SIZE; i >= 0 && i < rows.size() && i < current * PAGE_SIZE; i++) {
            items.add(rows.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", current);
        page.addProperty("totalPages", pages);
        page.addProperty("totalCount", rows.size());
        page.addProperty("hasMore", current < pages ? 1 : 0);
        page.add("items", items);
        return page;
    }
}
