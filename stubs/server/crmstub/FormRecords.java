// Stand-in for the CRM server: part of the CRM stand-in, the logic its record modules share. It
// keeps a module's records of each company with the company's form (made on first use and kept,
// with the fields the administrator added),
// makes a company's labelled list (statuses), gives the form with a record's values for detail
// views (a choice field with its list), checks a value for repeats, makes a record of the posted
// form fields and keeps it with its id, owner and dates, lists the records by owner, sorts them by
// "orderBy", pages a list (newest first as the caller orders it) and finds the company's feeds
// about a record.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The records of a module (customers, contacts, opportunities) kept under its name by the company's dbid.
 */
final class FormRecords {

    /** What a module adds to the form a new company starts with. */
    abstract static class Form {

        /** Adds what the module keeps before the form's fields (none unless overridden). */
        void begin(Call call, JsonObject kept) {
        }

        /** Adds the module's own properties to the new field of the i-th row (after "isEditable"). */
        abstract void field(Call call, JsonObject field, String[][] rows, int i);
    }

    private FormRecords() {
    }

    /** The records and the form (from the rows: mapping name, label, type, required, common) of the request's company, made on first use. */
    static JsonObject kept(Call call, String module, String[][] rows, Form form) throws Refusal {
        return kept(call, call.company(call.account()), module, rows, form);
    }

    /** As {@link #kept(Call, String, String[][], Form)}, of the company given. */
    static JsonObject kept(Call call, JsonObject company, String module, String[][] rows, Form form) {
        JsonObject all = call.store().module(module);
        String dbid = company.get("dbid").getAsString();
        JsonObject kept = all.getAsJsonObject(dbid);
        if (kept == null) {
            kept = new JsonObject();
            form.begin(call, kept);
            JsonArray fields = new JsonArray();
            for (int i = 0; i < rows.length; i++) {
                JsonObject field = new JsonObject();
                field.addProperty("id", call.store().nextId());
                field.addProperty("mappingName", rows[i][0]);
                field.addProperty("lable", rows[i][1]);
                field.addProperty("ftype", rows[i][2]);
                field.addProperty("isMust", Boolean.parseBoolean(rows[i][3]));
                field.addProperty("isCommon", Boolean.parseBoolean(rows[i][4]));
                field.addProperty("isEditable", true);
                form.field(call, field, rows, i);
                field.addProperty("maxLen", "textarea".equals(rows[i][2]) ? 500 : 100);
                field.addProperty("sortOrder", i + 1);
                fields.add(field);
            }
            JsonArray added = call.store().module("formFields").getAsJsonArray(module + "/" + dbid);
            if (added != null) {
                fields.addAll(added);
            }
            kept.add("fields", fields);
            kept.add("items", new JsonObject());
            all.add(dbid, kept);
        }
        return kept;
    }

    /** Adds a field to the company's form of the module: to the form when it is made, else kept ("formFields") until it is. */
    static void addField(Store store, String module, String dbid, JsonObject field) {
        JsonObject kept = store.module(module).getAsJsonObject(dbid);
        JsonObject added = store.module("formFields");
        if (kept != null) {
            kept.getAsJsonArray("fields").add(field);
        } else if (added.has(module + "/" + dbid)) {
            added.getAsJsonArray(module + "/" + dbid).add(field);
        } else {
            JsonArray fields = new JsonArray();
            fields.add(field);
            added.add(module + "/" + dbid, fields);
        }
    }

    /** The form's fields, with the record's values when there is one. */
    static JsonArray items(JsonObject kept, JsonObject entity) {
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

    /** The labels as a list of the company's, each under "lable" with a new id (a form's statuses). */
    static JsonArray labelled(Call call, String[] labels) {
        JsonArray list = new JsonArray();
        for (String label : labels) {
            JsonObject item = new JsonObject();
            item.addProperty("id", call.store().nextId());
            item.addProperty("lable", label);
            list.add(item);
        }
        return list;
    }

    /** As {@link #items(JsonObject, JsonObject)}, the field of the mapping name with the kept list (of the name) to choose from. */
    static JsonArray items(JsonObject kept, JsonObject entity, String mapping, String choices) {
        JsonArray items = items(kept, entity);
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            if (mapping.equals(item.get("mappingName").getAsString())) {
                item.add("values", kept.getAsJsonArray(choices).deepCopy());
            }
        }
        return items;
    }

    /** The kept record of the id, else a refusal with the message. */
    static JsonObject found(JsonObject kept, String id, String missing) throws Refusal {
        JsonElement found = kept.getAsJsonObject("items").get(id);
        if (found == null) {
            throw new Refusal(CrmServer.NOT_FOUND, missing);
        }
        return found.getAsJsonObject();
    }

    /** 1 when a kept record has the value under the property, else 0. */
    static int repeated(JsonObject kept, String property, String value) {
        return repeat(kept, property, value) != null ? 1 : 0;
    }

    /** The kept record with the value under the property, or null. */
    static JsonObject repeat(JsonObject kept, String property, String value) {
        for (Map.Entry<String, JsonElement> entry : kept.getAsJsonObject("items").entrySet()) {
            JsonElement found = entry.getValue().getAsJsonObject().get(property);
            if (found != null && value.equals(found.getAsString())) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /** A new record of the posted values of the form's fields (none empty or "null"). */
    static JsonObject posted(Call call, JsonObject kept) {
        JsonObject entity = new JsonObject();
        for (JsonElement field : kept.getAsJsonArray("fields")) {
            String mapping = field.getAsJsonObject().get("mappingName").getAsString();
            String value = call.field(mapping);
            if (value != null && !"null".equals(value)) {
                entity.addProperty(mapping, value);
            }
        }
        return entity;
    }

    /** The posted owner ("CONSTANT_OWNERID"), else the requester. */
    static String owner(Call call, JsonObject account) {
        return call.field("CONSTANT_OWNERID") != null ? call.field("CONSTANT_OWNERID")
                : account.get("userId").getAsString();
    }

    /** Keeps the record under its id with its owner (and the owner's name unless null), its creator and dates. */
    static void keep(JsonObject kept, JsonObject entity, long id, String owner, String ownerName, JsonObject account) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        entity.addProperty("id", String.valueOf(id));
        entity.addProperty("ownerId", owner);
        if (ownerName != null) {
            entity.addProperty("ownerName", ownerName);
        }
        entity.addProperty("createdBy", account.get("userId").getAsString());
        entity.addProperty("createdDate", now);
        entity.addProperty("updatedDate", now);
        entity.addProperty("attention", "0");
        kept.getAsJsonObject("items").add(String.valueOf(id), entity);
    }

    static String ownerName(JsonObject company, String owner) {
        for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
            JsonObject person = member.getValue().getAsJsonObject();
            if (person.get("userId").getAsString().equals(owner)) {
                return person.get("displayName").getAsString();
            }
        }
        return "";
    }

    /** The kept records, oldest first, of the owners the request names in "queryOwnerIds" (all when none). */
    static List<JsonObject> owned(Call call, JsonObject kept) {
        String owners = call.field("queryOwnerIds");
        List<JsonObject> entities = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : kept.getAsJsonObject("items").entrySet()) {
            JsonObject entity = entry.getValue().getAsJsonObject();
            if (owners == null || ("," + owners + ",").contains("," + entity.get("ownerId").getAsString() + ",")) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Sorts the records by the request's "orderBy" ("createdDate" when none; as numbers where both
     * are numbers when asked, else as text), then by id; the other way round when descending.
     */
    static void sort(Call call, List<JsonObject> entities, final boolean numbers, boolean descending) {
        final String order = call.field("orderBy") == null ? "createdDate" : call.field("orderBy");
        Collections.sort(entities, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                String x = a.has(order) ? a.get(order).getAsString() : "";
                String y = b.has(order) ? b.get(order).getAsString() : "";
                int byOrder;
                try {
                    byOrder = numbers ? new BigDecimal(x.isEmpty() ? "0" : x).compareTo(new BigDecimal(y.isEmpty() ? "0" : y)) : x.compareTo(y);
                } catch (NumberFormatException e) {
                    byOrder = x.compareTo(y);
                }
                return byOrder != 0 ? byOrder : Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong());
            }
        });
        if (descending) {
            Collections.reverse(entities);
        }
    }

    /** The page the request asks for ("curpage", from 1) of the rows, size rows a page. */
    static JsonObject page(Call call, List<JsonObject> rows, int size) {
        return page(rows, call.field("curpage") == null ? 1 : Integer.parseInt(call.field("curpage")), size);
    }

    /** The page (current, from 1) of the rows, size rows a page. */
    static JsonObject page(List<JsonObject> rows, int current, int size) {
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

    /** The company's feeds about the record of the request's "id" (under the key), newest first, with no users. */
    static JsonObject feeds(Call call, String key) throws Refusal {
        JsonObject company = call.company(call.account());
        String id = call.require("id");
        JsonArray feeds = company.getAsJsonArray("feeds");
        JsonArray items = new JsonArray();
        for (int i = feeds == null ? -1 : feeds.size() - 1; i >= 0; i--) {
            JsonObject feed = feeds.get(i).getAsJsonObject();
            if (feed.has(key) && id.equals(feed.get(key).getAsString())) {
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
}
