// Stand-in for the CRM server: leads. It answers /leads/createSearchView (the list's filters: the
// form's fields marked as filters), /leads/createViewToMobile (the company's lead form, kept with the
// company), /leads/checkFieldRepeat (1 when a kept lead has the value, else 0), /leads/save (keeps
// the lead the app posts, in the first follow-up status), /leads/listView (pages of the kept leads,
// by owner, by a filter, by a searched name, sorted by "orderBy", newest first when "desc" is 1),
// /leads/detail (a kept lead's form and values), /leads/update (saves the posted values),
// /leads/findStatus (the follow-up statuses), /leads/updateForMobile (sets a lead's status),
// /leads/del (removes the leads), /leads/loadFeeds (the company's feeds about a lead),
// /leads/transferPre (the members a lead can go to), /leads/transfer (gives the leads to a member),
// /leads/checkCustomeType (how the lead can become a customer: new, a repeat of the user's own or
// high-seas customer, or of another member's), /leads/transferNewCusCon (keeps a new customer made
// of the lead with the customers, and its person with the contacts), /leads/transferUpdateMineCus
// (writes the chosen values into the repeated customer). The pools a new customer may go to are
// {@link CustomerModule}'s /highSeas/listPool.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The leads of each company, kept under the module "leads" by the company's dbid.
 */
public final class TrailModule implements Module {

    /** The lead form a new company starts with: mapping name, label, type, required, common. */
    static final String[][] FIELDS = {
        {"compName", "公司名称", "text", "true", "true"},
        {"name", "姓名", "text", "true", "true"},
        {"mobile", "手机", "phone", "false", "true"},
        {"status", "跟进状态", "combobox", "false", "true"},
        {"remark", "备注", "textarea", "false", "false"}};

    /** The follow-up statuses a new company starts with. */
    static final String[] STATUSES = {"未处理", "已联系", "有意向"};

    /** The lead's values a new customer takes: the lead's mapping name, the customer's. */
    static final String[][] TO_CUSTOMER = {{"compName", "name"}, {"mobile", "tel"}, {"remark", "remark"}};

    /** Rows per page of a list. */
    static final int PAGE_SIZE = 20;

    @Override
    public void install(CrmServer server) {
        server.on("/leads/createSearchView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray filters = new JsonArray();
                for (JsonElement field : FormRecords.items(kept(call), null, "status", "statuses")) {
                    if (field.getAsJsonObject().get("isFilter").getAsBoolean()) {
                        filters.add(field);
                    }
                }
                return filters;
            }
        });
        server.on("/leads/createViewToMobile", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept(call), null, "status", "statuses"));
                view.add("entity", new JsonObject());
                view.add("tags", new JsonArray());
                return view;
            }
        });
        server.on("/leads/checkFieldRepeat", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return FormRecords.repeated(kept(call), call.require("propertyName"), call.require("originalValue"));
            }
        });
        server.on("/leads/save", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject kept = kept(call);
                call.require("compName");
                call.require("name");
                JsonObject entity = FormRecords.posted(call, kept);
                status(kept, entity);
                String owner = FormRecords.owner(call, account);
                FormRecords.keep(kept, entity, call.store().nextId(), owner, FormRecords.ownerName(company, owner), account);
                return row(entity);
            }
        });
        server.on("/leads/update", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "线索不存在");
                for (Map.Entry<String, JsonElement> value : FormRecords.posted(call, kept).entrySet()) {
                    entity.add(value.getKey(), value.getValue());
                }
                status(kept, entity);
                entity.addProperty("updatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return row(entity);
            }
        });
        server.on("/leads/findStatus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray statuses = new JsonArray();
                for (JsonElement element : kept(call).getAsJsonArray("statuses")) {
                    JsonObject status = new JsonObject();
                    status.addProperty("status", element.getAsJsonObject().get("id").getAsLong());
                    status.addProperty("statusName", element.getAsJsonObject().get("lable").getAsString());
                    statuses.add(status);
                }
                return statuses;
            }
        });
        server.on("/leads/updateForMobile", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "线索不存在");
                entity.addProperty("status", call.require("status"));
                status(kept, entity);
                return row(entity);
            }
        });
        server.on("/leads/del", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                for (String id : call.require("id").split(",")) {
                    FormRecords.found(kept, id, "线索不存在");
                    kept.getAsJsonObject("items").remove(id);
                }
                return null;
            }
        });
        server.on("/leads/listView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        });
        server.on("/leads/detail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "线索不存在");
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept, entity, "status", "statuses"));
                view.add("entity", entity.deepCopy());
                view.add("tags", new JsonArray());
                return view;
            }
        });
        server.on("/leads/loadFeeds", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return FormRecords.feeds(call, "leadsId");
            }
        });
        server.on("/leads/transferPre", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonArray members = new JsonArray();
                for (Map.Entry<String, JsonElement> member : call.company(account).getAsJsonObject("members").entrySet()) {
                    JsonObject person = member.getValue().getAsJsonObject();
                    if (person.get("userId").getAsLong() != account.get("userId").getAsLong()) {
                        members.add(member(person));
                    }
                }
                return members;
            }
        });
        server.on("/leads/transfer", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject kept = kept(call);
                String owner = call.require("userId");
                String name = FormRecords.ownerName(company, owner);
                if (name.isEmpty()) {
                    throw new Refusal(Refusal.BAD_REQUEST, "没有这个成员");
                }
                for (String id : call.require("leadsId").split(",")) {
                    JsonObject entity = FormRecords.found(kept, id, "线索不存在");
                    entity.addProperty("ownerId", owner);
                    entity.addProperty("ownerName", name);
                }
                return null;
            }
        });
        server.on("/leads/checkCustomeType", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return check(call);
            }
        });
        server.on("/leads/transferNewCusCon", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject kept = kept(call);
                JsonObject lead = FormRecords.found(kept, call.require("leadsId"), "线索不存在");
                JsonObject customers = CustomerModule.kept(call);
                String name = call.require("customer[name]");
                if (FormRecords.repeat(customers, "name", name) != null) {
                    throw new Refusal(Refusal.BAD_REQUEST, "客户名称已存在");
                }
                JsonObject customer = new JsonObject();
                for (String[] pair : TO_CUSTOMER) {
                    if (lead.has(pair[0])) {
                        customer.add(pair[1], lead.get(pair[0]));
                    }
                }
                customer.addProperty("name", name);
                for (String field : new String[] {"cust_pool", "deptId"}) {
                    if (call.field("customer[" + field + "]") != null) {
                        customer.addProperty(field, call.field("customer[" + field + "]"));
                    }
                }
                String owner = lead.get("ownerId").getAsString();
                long id = call.store().nextId();
                FormRecords.keep(customers, customer, id, owner, FormRecords.ownerName(company, owner), account);
                JsonObject contact = new JsonObject();
                contact.addProperty("name", call.require("contact[name]"));
                if (lead.has("mobile")) {
                    contact.addProperty("mobile", lead.get("mobile").getAsString());
                }
                contact.addProperty("cust_id", String.valueOf(id));
                contact.addProperty("customerName", name);
                FormRecords.keep(ContactModule.kept(call), contact, call.store().nextId(), owner, null, account);
                kept.getAsJsonObject("items").remove(lead.get("id").getAsString());
                JsonObject made = new JsonObject();
                made.addProperty("id", id);
                made.addProperty("name", name);
                return made;
            }
        });
        server.on("/leads/transferUpdateMineCus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject lead = FormRecords.found(kept, call.require("leadsId"), "线索不存在");
                JsonObject customer = FormRecords.found(CustomerModule.kept(call), call.require("customerId"), "客户不存在");
                for (String[] pair : TO_CUSTOMER) {
                    String chosen = call.field("customerKV[" + pair[1] + "]");
                    if (chosen != null) {
                        customer.addProperty(pair[1], chosen);
                    }
                }
                if ("5".equals(call.field("code"))) {
                    customer.addProperty("ownerId", lead.get("ownerId").getAsString());
                    customer.addProperty("ownerName", lead.get("ownerName").getAsString());
                }
                kept.getAsJsonObject("items").remove(lead.get("id").getAsString());
                JsonObject made = new JsonObject();
                made.addProperty("id", customer.get("id").getAsLong());
                made.addProperty("name", customer.get("name").getAsString());
                return made;
            }
        });
    }

    /**
     * How the lead of the request's "id" can become a customer, by the kept customer of its company
     * name: none (code 0, a new customer), the requester's own (3: the values that differ are
     * offered to update it), one with no owner in the high seas (5: the same, and the requester
     * takes it), another member's (6: the lead can go to that member).
     */
    private static JsonObject check(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        JsonObject lead = FormRecords.found(kept(call), call.require("id"), "线索不存在");
        JsonObject customer = FormRecords.repeat(CustomerModule.kept(call), "name", lead.get("compName").getAsString());
        JsonObject leads = row(lead);
        JsonObject info = new JsonObject();
        info.add("leads", leads);
        int code = 0;
        if (customer != null) {
            String owner = customer.has("ownerId") ? customer.get("ownerId").getAsString() : "";
            JsonObject found = new JsonObject();
            found.addProperty("id", customer.get("id").getAsLong());
            found.addProperty("name", customer.get("name").getAsString());
            info.add("customer", found);
            if (owner.isEmpty() || owner.equals(account.get("userId").getAsString())) {
                code = owner.isEmpty() ? 5 : 3;
                JsonArray fields = new JsonArray();
                for (String[] pair : TO_CUSTOMER) {
                    String source = lead.has(pair[0]) ? lead.get(pair[0]).getAsString() : "";
                    String dest = customer.has(pair[1]) ? customer.get(pair[1]).getAsString() : "";
                    if (!source.equals(dest)) {
                        JsonObject field = new JsonObject();
                        field.addProperty("fieldName", label(CustomerModule.FIELDS, pair[1]));
                        field.addProperty("flag", "customer");
                        field.addProperty("sourceField", pair[0]);
                        field.addProperty("sourceValue", source);
                        field.addProperty("destField", pair[1]);
                        field.addProperty("destValue", dest);
                        fields.add(field);
                    }
                }
                info.add("conflictField", fields);
            } else {
                code = 6;
                JsonObject conflict = new JsonObject();
                conflict.addProperty("fieldName", label(CustomerModule.FIELDS, "name"));
                conflict.addProperty("content", customer.get("name").getAsString());
                conflict.addProperty("customerName", customer.get("name").getAsString());
                conflict.addProperty("owner", FormRecords.ownerName(company, owner));
                JsonArray conflicts = new JsonArray();
                conflicts.add(conflict);
                info.add("infoConflict", conflicts);
                JsonArray users = new JsonArray();
                for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
                    if (member.getValue().getAsJsonObject().get("userId").getAsString().equals(owner)) {
                        users.add(member(member.getValue().getAsJsonObject()));
                    }
                }
                info.add("conflictUsers", users);
            }
        }
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        info.add("retStatus", status);
        return info;
    }

    private static String label(String[][] rows, String mapping) {
        for (String[] row : rows) {
            if (row[0].equals(mapping)) {
                return row[1];
            }
        }
        return mapping;
    }

    private static JsonObject member(JsonObject person) {
        JsonObject member = new JsonObject();
        member.addProperty("userId", person.get("userId").getAsLong());
        member.addProperty("displayName", person.get("displayName").getAsString());
        member.addProperty("isDeleted", "N");
        return member;
    }

    /** The leads, the form and the statuses of the request's company, made on first use. */
    static JsonObject kept(Call call) throws Refusal {
        return kept(call, call.company(call.account()));
    }

    /** As {@link #kept(Call)}, of the company given (a sign-up on a marketing activity's page comes with no session). */
    static JsonObject kept(Call call, JsonObject company) {
        return FormRecords.kept(call, company, "leads", FIELDS, new FormRecords.Form() {
            @Override
            void begin(Call call, JsonObject kept) {
                kept.add("statuses", FormRecords.labelled(call, STATUSES));
            }

            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                boolean combo = "combobox".equals(rows[i][2]);
                // The values of a combo box are a list of the company's (the status field's: its statuses); -1 for none.
                field.addProperty("comboxid", combo ? call.store().nextId() : -1);
                field.addProperty("isFilter", combo);
            }
        });
    }

    /** Sets the lead's status (the first when none or an unknown one is posted) and its name. */
    static void status(JsonObject kept, JsonObject entity) {
        JsonArray statuses = kept.getAsJsonArray("statuses");
        JsonObject chosen = statuses.get(0).getAsJsonObject();
        for (JsonElement status : statuses) {
            if (entity.has("status") && status.getAsJsonObject().get("id").getAsString().equals(entity.get("status").getAsString())) {
                chosen = status.getAsJsonObject();
            }
        }
        entity.addProperty("status", chosen.get("id").getAsString());
        entity.addProperty("statusName", chosen.get("lable").getAsString());
    }

    /** A lead as the lists read it. */
    static JsonObject row(JsonObject entity) {
        JsonObject row = new JsonObject();
        row.addProperty("id", entity.get("id").getAsLong());
        row.addProperty("ownerId", entity.get("ownerId").getAsLong());
        for (String name : new String[] {"compName", "name", "mobile", "statusName", "createdDate", "updatedDate"}) {
            if (entity.has(name)) {
                row.addProperty(name, entity.get(name).getAsString());
            }
        }
        return row;
    }

    /** True when the lead has each value the request's "filters" choose (a field's mapping name and the chosen ids). */
    private static boolean filtered(Call call, JsonObject entity) {
        String filters = call.field("filters");
        if (filters == null) {
            return true;
        }
        for (JsonElement element : JsonParser.parseString(filters).getAsJsonArray()) {
            JsonObject filter = element.getAsJsonObject();
            String field = filter.get("filter").getAsString();
            String value = entity.has(field) ? entity.get(field).getAsString() : "";
            if (!("," + filter.get("values").getAsString() + ",").contains("," + value + ",")) {
                return false;
            }
        }
        return true;
    }

    /** The page the request asks for ("curpage", from 1) of the company's leads, by owner, filter and "orname", by "orderBy" and "desc". */
    private static JsonObject page(Call call) throws Refusal {
        JsonObject kept = kept(call);
        String searched = call.field("orname");
        List<JsonObject> entities = new ArrayList<>();
        for (JsonObject entity : FormRecords.owned(call, kept)) {
            if (filtered(call, entity) && (searched == null || entity.get("compName").getAsString().contains(searched)
                    || entity.get("name").getAsString().contains(searched))) {
                entities.add(entity);
            }
        }
        FormRecords.sort(call, entities, false, !"0".equals(call.field("desc")));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : entities) {
            rows.add(row(entity));
        }
        return FormRecords.page(call, rows, PAGE_SIZE);
    }
}
