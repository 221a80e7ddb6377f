// Stand-in for the CRM server: sales opportunities. It answers /oppo/createView (the company's
// opportunity form: its fields, the stage field with the company's sales stages, kept with the
// company), /oppo/createSearchView (the list's filters: the form's fields marked as filters),
// /oppo/save (keeps the opportunity the app posts, in the first stage when none is chosen),
// /oppo/list (pages of the kept opportunities, by owner, sorted by "orderBy", newest first when
// "desc" is 1), /oppo/detailView (a kept opportunity's form and values) and /oppo/loadFeeds (the
// company's feeds about an opportunity).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The opportunities of each company, kept under the module "opportunities" by the company's dbid.
 */
public final class OppoModule implements Module {

    /** The opportunity form a new company starts with: mapping name, label, type, required, common. */
    static final String[][] FIELDS = {
        {"name", "商机名称", "text", "true", "true"},
        {"salesAmount", "商机金额", "number", "false", "true"},
        {"stageId", "销售阶段", "combobox", "false", "true"},
        {"remark", "备注", "textarea", "false", "false"}};

    /** The sales stages a new company starts with: label, status name, win rate. */
    static final String[][] STAGES = {
        {"初步接洽", "进行中", "10"},
        {"需求确定", "进行中", "30"},
        {"方案报价", "进行中", "60"},
        {"谈判审核", "进行中", "80"},
        {"赢单", "赢单", "100"},
        {"输单", "输单", "0"}};

    /** Rows per page of a list. */
    static final int PAGE_SIZE = 20;

    /** The money unit the screens show amounts in. */
    static final String UNIT = "元";

    @Override
    public void install(CrmServer server) {
        server.on("/oppo/createView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("items", items(kept(call), null));
                view.add("entity", new JsonObject());
                view.addProperty("unit", UNIT);
                return view;
            }
        });
        server.on("/oppo/createSearchView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The list's filters: the form's fields marked as filters (the form starts with none).
                JsonArray filters = new JsonArray();
                for (JsonElement field : kept(call).getAsJsonArray("fields")) {
                    JsonElement filter = field.getAsJsonObject().get("isFilter");
                    if (filter != null && filter.getAsBoolean()) {
                        filters.add(field.deepCopy());
                    }
                }
                return filters;
            }
        });
        server.on("/oppo/save", new Action() {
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
                if (!entity.has("stageId") || stage(kept, entity.get("stageId").getAsString()) == null) {
                    entity.addProperty("stageId", kept.getAsJsonArray("stages").get(0).getAsJsonObject().get("id").getAsString());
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
                return row(kept, entity);
            }
        });
        server.on("/oppo/list", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        });
        server.on("/oppo/loadFeeds", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return feeds(call);
            }
        });
        server.on("/oppo/detailView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonElement found = kept.getAsJsonObject("items").get(call.require("id"));
                if (found == null) {
                    throw new Refusal(CrmServer.NOT_FOUND, "商机不存在");
                }
                JsonObject entity = found.getAsJsonObject();
                JsonObject view = new JsonObject();
                view.add("items", items(kept, entity));
                view.add("entity", entity.deepCopy());
                view.addProperty("unit", UNIT);
                return view;
            }
        });
    }

    /** The company's feeds about the opportunity of the request's "id" (its "oppoId"), newest first. */
    private static JsonObject feeds(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        String id = call.require("id");
        JsonArray feeds = company.getAsJsonArray("feeds");
        JsonArray items = new JsonArray();
        for (int i = feeds == null ? -1 : feeds.size() - 1; i >= 0; i--) {
            JsonObject feed = feeds.get(i).getAsJsonObject();
            if (feed.has("oppoId") && id.equals(feed.get("oppoId").getAsString())) {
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

    /** The opportunities, the form and the stages of the request's company, made on first use. */
    private static JsonObject kept(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        JsonObject all = call.store().module("opportunities");
        String dbid = company.get("dbid").getAsString();
        JsonObject kept = all.getAsJsonObject(dbid);
        if (kept == null) {
            kept = new JsonObject();
            JsonArray stages = new JsonArray();
            for (String[] row : STAGES) {
                JsonObject stage = new JsonObject();
                stage.addProperty("id", call.store().nextId());
                stage.addProperty("lable", row[0]);
                stage.addProperty("statusName", row[1]);
                stage.addProperty("winRate", Integer.parseInt(row[2]));
                stages.add(stage);
            }
            JsonArray fields = new JsonArray();
            for (int i = 0; i < FIELDS.length; i++) {
                JsonObject field = new JsonObject();
                field.addProperty("id", call.store().nextId());
                field.addProperty("mappingName", FIELDS[i][0]);
                field.addProperty("lable", FIELDS[i][1]);
                field.addProperty("ftype", FIELDS[i][2]);
                // The values of a combo box are a list of the company's (the stage field's: its stages); -1 for none.
                field.addProperty("comboxid", "combobox".equals(FIELDS[i][2]) ? call.store().nextId() : -1);
                field.addProperty("isMust", Boolean.parseBoolean(FIELDS[i][3]));
                field.addProperty("isCommon", Boolean.parseBoolean(FIELDS[i][4]));
                field.addProperty("isEditable", true);
                field.addProperty("maxLen", "textarea".equals(FIELDS[i][2]) ? 500 : 100);
                field.addProperty("sortOrder", i + 1);
                fields.add(field);
            }
            kept.add("stages", stages);
            kept.add("fields", fields);
            kept.add("items", new JsonObject());
            all.add(dbid, kept);
        }
        return kept;
    }

    /** The form's fields (the stage field with the stages to choose), with the opportunity's values when there is one. */
    private static JsonArray items(JsonObject kept, JsonObject entity) {
        JsonArray items = new JsonArray();
        for (JsonElement element : kept.getAsJsonArray("fields")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if ("stageId".equals(item.get("mappingName").getAsString())) {
                item.add("values", kept.getAsJsonArray("stages").deepCopy());
            }
            JsonElement value = entity == null ? null : entity.get(item.get("mappingName").getAsString());
            if (value != null) {
                item.addProperty("value", value.getAsString());
            }
            items.add(item);
        }
        return items;
    }

    private static JsonObject stage(JsonObject kept, String id) {
        for (JsonElement element : kept.getAsJsonArray("stages")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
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

    /** An opportunity as the list reads it. */
    private static JsonObject row(JsonObject kept, JsonObject entity) {
        JsonObject row = new JsonObject();
        row.addProperty("id", entity.get("id").getAsLong());
        for (String name : new String[] {"name", "custName", "finishDate", "salesAmount", "createdDate"}) {
            if (entity.has(name)) {
                row.addProperty(name, entity.get(name).getAsString());
            }
        }
        JsonObject stage = stage(kept, entity.get("stageId").getAsString());
        if (stage != null) {
            row.addProperty("stageName", stage.get("lable").getAsString());
        }
        row.addProperty("canDetail", true);
        return row;
    }

    /** The page the request asks for ("curpage", from 1) of the company's opportunities, by "orderBy" and "desc". */
    private static JsonObject page(Call call) throws Refusal {
        JsonObject kept = kept(call);
        String owners = call.field("queryOwnerIds");
        final String order = call.field("orderBy") == null ? "createdDate" : call.field("orderBy");
        List<JsonObject> entities = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : kept.getAsJsonObject("items").entrySet()) {
            JsonObject entity = entry.getValue().getAsJsonObject();
            if (owners == null || ("," + owners + ",").contains("," + entity.get("ownerId").getAsString() + ",")) {
                entities.add(entity);
            }
        }
        Collections.sort(entities, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                String x = a.has(order) ? a.get(order).getAsString() : "";
                String y = b.has(order) ? b.get(order).getAsString() : "";
                int byOrder = y.compareTo(x);
                return byOrder != 0 ? byOrder : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong());
            }
        });
        if (!"1".equals(call.field("desc"))) {
            Collections.reverse(entities);
        }
        int current = call.field("curpage") == null ? 1 : Integer.parseInt(call.field("curpage"));
        int pages = Math.max(1, (entities.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray items = new JsonArray();
        for (int i = (current - 1) * PAGE_SIZE; i >= 0 && i < entities.size() && i < current * PAGE_SIZE; i++) {
            items.add(row(kept, entities.get(i)));
        }
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", current);
        page.addProperty("totalPages", pages);
        page.addProperty("totalCount", entities.size());
        page.add("items", items);
        page.addProperty("unit", UNIT);
        return page;
    }
}
