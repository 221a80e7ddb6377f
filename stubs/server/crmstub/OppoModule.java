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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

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
                JsonObject entity = FormRecords.posted(call, kept);
                if (!entity.has("stageId") || stage(kept, entity.get("stageId").getAsString()) == null) {
                    entity.addProperty("stageId", kept.getAsJsonArray("stages").get(0).getAsJsonObject().get("id").getAsString());
                }
                String owner = FormRecords.owner(call, account);
                FormRecords.keep(kept, entity, id, owner, FormRecords.ownerName(company, owner), account);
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
                return FormRecords.feeds(call, "oppoId");
            }
        });
        server.on("/oppo/detailView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "商机不存在");
                JsonObject view = new JsonObject();
                view.add("items", items(kept, entity));
                view.add("entity", entity.deepCopy());
                view.addProperty("unit", UNIT);
                return view;
            }
        });
    }

    /** The opportunities, the form and the stages of the request's company, made on first use. */
    private static JsonObject kept(Call call) throws Refusal {
        return FormRecords.kept(call, "opportunities", FIELDS, new FormRecords.Form() {
            @Override
            void begin(Call call, JsonObject kept) {
                JsonArray stages = new JsonArray();
                for (String[] row : STAGES) {
                    JsonObject stage = new JsonObject();
                    stage.addProperty("id", call.store().nextId());
                    stage.addProperty("lable", row[0]);
                    stage.addProperty("statusName", row[1]);
                    stage.addProperty("winRate", Integer.parseInt(row[2]));
                    stages.add(stage);
                }
                kept.add("stages", stages);
            }

            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                // The values of a combo box are a list of the company's (the stage field's: its stages); -1 for none.
                field.addProperty("comboxid", "combobox".equals(rows[i][2]) ? call.store().nextId() : -1);
            }
        });
    }

    /** The form's fields (the stage field with the stages to choose), with the opportunity's values when there is one. */
    private static JsonArray items(JsonObject kept, JsonObject entity) {
        JsonArray items = FormRecords.items(kept, entity);
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            if ("stageId".equals(item.get("mappingName").getAsString())) {
                item.add("values", kept.getAsJsonArray("stages").deepCopy());
            }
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
        final String order = call.field("orderBy") == null ? "createdDate" : call.field("orderBy");
        List<JsonObject> entities = FormRecords.owned(call, kept);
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
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : entities) {
            rows.add(row(kept, entity));
        }
        int current = call.field("curpage") == null ? 1 : Integer.parseInt(call.field("curpage"));
        JsonObject page = FormRecords.page(rows, current, PAGE_SIZE);
        // The list's page has no "hasMore".
        page.remove("hasMore");
        page.addProperty("unit", UNIT);
        return page;
    }
}
