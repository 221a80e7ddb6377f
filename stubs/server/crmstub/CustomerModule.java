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

import java.util.ArrayList;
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
                String owner = FormRecords.owner(call, account);
                FormRecords.keep(kept, entity, id, owner, FormRecords.ownerName(company, owner), account);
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
                JsonObject entity = FormRecords.found(kept, call.require("id"), "客户不存在");
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept, entity));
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
        return FormRecords.kept(call, "customers", FIELDS, new FormRecords.Form() {
            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                field.addProperty("isUnique", i == 0);
                field.addProperty("isCheckRepeat", i == 0);
            }
        });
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
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : FormRecords.owned(call, kept(call))) {
            rows.add(0, row(entity));
        }
        int current = call.field("curpage") == null ? 1 : Integer.parseInt(call.field("curpage"));
        return FormRecords.page(rows, current, PAGE_SIZE);
    }
}
