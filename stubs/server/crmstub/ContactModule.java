// Stand-in for the CRM server: customer contacts. It answers /contact/createView (the company's
// contact form: its fields, kept with the company), /contact/checkFieldRepeat (1 when a kept contact
// has the value, else 0), /contact/save (keeps the contact the app posts), /contact/createSearchView
// (the list's filters: the form's fields, its text fields first), /contact/listView (pages of the
// kept contacts), /contact/detail (a kept contact's form and values), /contact/loadFeeds (the
// company's feeds about a contact), /contact/update (changes a kept contact to the posted form),
// /contact/attention (turns the user's following of it over from the posted "type") and
// /contact/del (removes it). The list narrows to the contacts whose name or customer holds the
// posted "name", and to those whose fields hold the values of the posted "filters".
// /customer/loadContacts (a customer's related contacts) is the same list narrowed to the contacts
// of the customer of the posted "id"; /customer/contacts lists all the contacts of the customer of
// the posted "ids" (the home page's mail and call buttons offer their addresses and numbers).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
        {"remark", "备注", "textarea", "false", "false"},
        {"cust_id", "客户名称", "autocomplete", "false", "true"}};

    @Override
    public void install(CrmServer server) {
        server.on("/contact/createView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept(call), null));
                view.add("entity", new JsonObject());
                return view;
            }
        });
        server.on("/contact/checkFieldRepeat", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String property = call.require("propertyName");
                String value = call.require("originalValue");
                return FormRecords.repeated(kept(call), property, value);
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
                JsonObject entity = FormRecords.posted(call, kept);
                String customer = call.field("cust_id");
                if (customer != null && !"null".equals(customer)) {
                    JsonObject customers = call.store().module("customers").getAsJsonObject(company.get("dbid").getAsString());
                    JsonElement found = customers == null ? null : customers.getAsJsonObject("items").get(customer);
                    if (found != null) {
                        entity.addProperty("cust_id", customer);
                        entity.addProperty("customerName", found.getAsJsonObject().get("name").getAsString());
                    }
                }
                String owner = call.field("CONSTANT_OWNERID") != null && !"null".equals(call.field("CONSTANT_OWNERID"))
                        ? call.field("CONSTANT_OWNERID") : account.get("userId").getAsString();
                FormRecords.keep(kept, entity, id, owner, null, account);
                return row(entity);
            }
        });
        server.on("/contact/createSearchView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray items = FormRecords.items(kept(call), null);
                for (JsonElement item : items) {
                    item.getAsJsonObject().addProperty("comboxid", -1);
                    item.getAsJsonObject().addProperty("isFilter", "text".equals(item.getAsJsonObject().get("ftype").getAsString()));
                }
                return items;
            }
        });
        server.on("/contact/listView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        });
        server.on("/customer/loadContacts", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        });
        server.on("/customer/contacts", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String customer = call.require("ids");
                JsonArray rows = new JsonArray();
                for (JsonObject entity : FormRecords.owned(call, kept(call))) {
                    if (entity.has("cust_id") && customer.equals(entity.get("cust_id").getAsString())) {
                        rows.add(row(entity));
                    }
                }
                return rows;
            }
        });
        server.on("/contact/detail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "联系人不存在");
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept, entity));
                view.add("entity", entity.deepCopy());
                return view;
            }
        });
        server.on("/contact/update", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "联系人不存在");
                call.require("name");
                JsonObject posted = FormRecords.posted(call, kept);
                for (JsonElement field : kept.getAsJsonArray("fields")) {
                    String mapping = field.getAsJsonObject().get("mappingName").getAsString();
                    if (posted.has(mapping)) {
                        entity.add(mapping, posted.get(mapping));
                    } else {
                        entity.remove(mapping);
                    }
                }
                entity.addProperty("updatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return row(entity);
            }
        });
        server.on("/contact/del", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                String id = call.require("id");
                FormRecords.found(kept, id, "联系人不存在");
                kept.getAsJsonObject("items").remove(id);
                return new JsonObject();
            }
        });
        server.on("/contact/attention", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("id"), "联系人不存在");
                entity.addProperty("attention", "0".equals(call.require("type")) ? "1" : "0");
                return entity.get("attention").getAsString();
            }
        });
        server.on("/contact/loadFeeds", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return FormRecords.feeds(call, "contactId");
            }
        });
    }

    /** The contacts and the contact form of the request's company, made on first use. */
    static JsonObject kept(Call call) throws Refusal {
        return FormRecords.kept(call, "contacts", FIELDS, new FormRecords.Form() {
            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                field.addProperty("isUnique", false);
                field.addProperty("isCheckRepeat", "mobile".equals(rows[i][0]));
                if ("cust_id".equals(rows[i][0])) {
                    // The customer field shows the customer's name, kept beside its id.
                    field.addProperty("mappingFieldName", "customerName");
                }
            }
        });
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

    /** The page the request asks for ("curpage", from 1) of the company's contacts the request narrows to, newest first. */
    private static JsonObject page(Call call) throws Refusal {
        String name = call.field("name");
        String customer = call.field("id");
        JsonArray filters = call.field("filters") == null ? new JsonArray()
                : new JsonParser().parse(call.field("filters")).getAsJsonArray();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : FormRecords.owned(call, kept(call))) {
            if (name != null && !(holds(entity, "name", name) || holds(entity, "customerName", name))) {
                continue;
            }
            if (customer != null && !(entity.has("cust_id") && customer.equals(entity.get("cust_id").getAsString()))) {
                continue;
            }
            if (!matches(entity, filters)) {
                continue;
            }
            rows.add(0, row(entity));
        }
        return FormRecords.page(call, rows, CustomerModule.PAGE_SIZE);
    }

    /** Whether the contact's value under the key holds the text. */
    private static boolean holds(JsonObject entity, String key, String text) {
        return entity.has(key) && entity.get(key).getAsString().contains(text);
    }

    /** Whether the contact's fields hold the values of each filter ({filter, type, values}) that has values. */
    private static boolean matches(JsonObject entity, JsonArray filters) {
        for (JsonElement element : filters) {
            JsonObject filter = element.getAsJsonObject();
            String values = filter.has("values") ? filter.get("values").getAsString() : "";
            if (!values.isEmpty() && !holds(entity, filter.get("filter").getAsString(), values)) {
                return false;
            }
        }
        return true;
    }
}
