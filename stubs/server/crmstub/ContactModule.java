// Stand-in for the CRM server: customer contacts. It answers /contact/createView (the company's
// contact form: its fields, kept with the company), /contact/checkFieldRepeat (1 when a kept contact
// has the value, else 0), /contact/save (keeps the contact the app posts), /contact/createSearchView
// (the list's filters: none), /contact/listView (pages of the kept contacts), /contact/detail (a kept
// contact's form and values) and /contact/loadFeeds (the company's feeds about a contact).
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
 * The contacts of each company, kept under the module "contacts" by the company's dbid.
 */
public final class ContactModule implements Module {

    /** The contact form a new company starts with: mapping name, label, type, required, common. */
    static final String[][] FIELDS = {
        {"name", "姓名", "text", "true", "true"},
        {"mobile", "手机", "phone", "false", "true"},
        {"tel", "电话", "phone", "false", "true"},
        {"title", "职务", "text", "false", "false"},
        {"email", "邮箱", "text", "false", "false"},
        {"remark", "备注", "textarea", "false", "false"}};

    @Override
    public void install(CrmServer server) {
        server.on("/contact/createView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("items", items(kept(call), null));
                view.add("entity", new JsonObject());
                return view;
            }
        });
        server.on("/contact/checkFieldRepeat", new Action() {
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
        server.on("/contact/save", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject kept = kept(call);
                call.require("name");
                long id = call.store().nextId();
                JsonObject entity = new JsonObject();
                for (JsonElement field : kept.getAsJsonArray("fields")) {
                    String mapping = field.getAsJsonObject().get("mappingName").getAsString();
                    String value = call.field(mapping);
                    if (value != null && !"null".equals(value)) {
                        entity.addProperty(mapping, value);
                    }
                }
                String customer = call.field("cust_id");
                if (customer != null && !"null".equals(customer)) {
                    JsonObject customers = call.store().module("customers").getAsJsonObject(company.get("dbid").getAsString());
                    JsonElement found = customers == null ? null : customers.getAsJsonObject("items").get(customer);
                    if (found != null) {
                        entity.addProperty("cust_id", customer);
                        entity.addProperty("customerName", found.getAsJsonObject().get("name").getAsString());
                    }
                }
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                String owner = call.field("CONSTANT_OWNERID") != null && !"null".equals(call.field("CONSTANT_OWNERID"))
                        ? call.field("CONSTANT_OWNERID") : account.get("userId").getAsString();
                entity.addProperty("id", String.valueOf(id));
                entity.addProperty("ownerId", owner);
                entity.addProperty("createdBy", account.get("userId").getAsString());
                entity.addProperty("createdDate", now);
                entity.addProperty("updatedDate", now);
                entity.addProperty("attention", "0");
                kept.getAsJsonObject("items").add(String.valueOf(id), entity);
                return row(entity);
            }
        });
        server.on("/contact/createSearchView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                kept(call);
                return new JsonArray();
            }
        });
        server.on("/contact/listView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        });
        server.on("/contact/detail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonElement found = kept.getAsJsonObject("items").get(call.require("id"));
                if (found == null) {
                    throw new Refusal(CrmServer.NOT_FOUND, "联系人不存在");
                }
                JsonObject entity = found.getAsJsonObject();
                JsonObject view = new JsonObject();
                view.add("items", items(kept, entity));
                view.add("entity", entity.deepCopy());
                return view;
            }
        });
        server.on("/contact/loadFeeds", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return feeds(call);
            }
        });
    }

    /** The company's feeds about the contact of the request's "id", newest first. */
    private static JsonObject feeds(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        String id = call.require("id");
        JsonArray feeds = company.getAsJsonArray("feeds");
        JsonArray items = new JsonArray();
        for (int i = feeds == null ? -1 : feeds.size() - 1; i >= 0; i--) {
            JsonObject feed = feeds.get(i).getAsJsonObject();
            if (feed.has("contactId") && id.equals(feed.get("contactId").getAsString())) {
                items.add(feed);
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", 1);
        page.addProperty("totalCount", items.size());
        page.addProperty("hasMore", 0);
        page.add("items", items);
        page.add("users", new JsonArray());
        return page;
    }

    /** The contacts and the contact form of the request's company, made on first use. */
    private static JsonObject kept(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        JsonObject all = call.store().module("contacts");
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
                field.addProperty("isUnique", false);
                field.addProperty("isCheckRepeat", "mobile".equals(FIELDS[i][0]));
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

    /** The form's fields, with the contact's values when there is one. */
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

    /** A contact as the lists read it. */
    private static JsonObject row(JsonObject entity) {
        JsonObject row = new JsonObject();
        row.addProperty("id", entity.get("id").getAsLong());
        row.addProperty("ownerId", entity.get("ownerId").getAsLong());
        if (entity.has("cust_id")) {
            row.addProperty("cust_id", entity.get("cust_id").getAsLong());
        }
        for (String name : new String[] {"name", "customerName", "title", "tel", "mobile", "email", "createdDate", "updatedDate"}) {
            if (entity.has(name)) {
                row.addProperty(name, entity.get(name).getAsString());
            }
        }
        return row;
    }

    /** The page the request asks for ("curpage", from 1) of the company's contacts, newest first. */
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
        int size = CustomerModule.PAGE_SIZE;
        int current = call.field("curpage") == null ? 1 : Integer.parseInt(call.field("curpage"));
        int pages = Math.max(1, (rows.size() + size - 1) / size);
        JsonArray items = new JsonArray();
        for (int i = (current - 1) * size; i >= 0 && i < rows.size() && i < current * size; i++) {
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
