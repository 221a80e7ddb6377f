// Stand-in for the CRM server: customer contacts. It answers /contact/createView (the company's
// contact form: its fields, kept with the company), /contact/checkFieldRepeat (1 when a kept contact
// has the value, else 0), /contact/save (keeps the contact the app posts), /contact/createSearchView
// (the list's filters: none), /contact/listView (pages of the kept contacts), /contact/detail (a kept
// contact's form and values) and /contact/loadFeeds (the company's feeds about a contact).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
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
        {"remark", "备注", "textarea", "false", "false"}};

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
                JsonObject entity = FormRecords.found(kept, call.require("id"), "联系人不存在");
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept, entity));
                view.add("entity", entity.deepCopy());
                return view;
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

    /** The page the request asks for ("curpage", from 1) of the company's contacts, newest first. */
    private static JsonObject page(Call call) throws Refusal {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : FormRecords.owned(call, kept(call))) {
            rows.add(0, row(entity));
        }
        int current = call.field("curpage") == null ? 1 : Integer.parseInt(call.field("curpage"));
        return FormRecords.page(rows, current, CustomerModule.PAGE_SIZE);
    }
}
