// Stand-in for the CRM server: sales opportunities. It answers /oppo/createView (the company's
// opportunity form: its fields, the stage field with the company's sales stages, kept with the
// company), /oppo/createSearchView (the list's filters: the form's fields marked as filters, the
// stage), /oppo/save (keeps the opportunity the app posts, in the first stage when none is chosen),
// /oppo/list (pages of the kept opportunities, by owner, name and filters (a stage, a range of a
// number field, a text), sorted by "orderBy",
// newest first when "desc" is 1), /oppo/listByModule (a customer's opportunities),
// /oppo/detailView (a kept opportunity's form and values), /oppo/update and /oppo/del (changes and
// removes one), /oppo/stageFindList, /oppo/failFindlist and /oppo/updateStage (the stages, the
// company's lose reasons, a stage change), /oppo/loadFeeds (the company's feeds about an
// opportunity), the company's products for an opportunity (/product/loadProducrListForOppo,
// /product/getSimpleInfoBySearch, /oppo/saveProducts, /oppo/loadProducts, /oppo/updateProductNum,
// /product/del, /oppo/updateDiscount) and its competitors (/oppo/competitorGetSimpleInfoBySearch,
// /oppo/saveCompetitors, /oppo/loadCompetitors, /oppo/deleteCompetitors). The company's products
// and competitors are added on the web ({@link Console}) and kept under the modules "products" and
// "competitors" by the company's dbid.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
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
        {"custId", "客户名称", "autocomplete", "false", "true"},
        {"salesAmount", "商机金额", "number", "false", "true"},
        {"stageId", "销售阶段", "combobox", "false", "true"},
        {"finishDate", "预计成交日期", "date", "false", "true"},
        {"remark", "备注", "textarea", "false", "false"}};

    /** The sales stages a new company starts with: label, status name, win rate. */
    static final String[][] STAGES = {
        {"初步接洽", "进行中", "10"},
        {"需求确定", "进行中", "30"},
        {"方案报价", "进行中", "60"},
        {"谈判审核", "进行中", "80"},
        {"赢单", "赢单", "100"},
        {"输单", "输单", "0"}};

    /** The reasons a new company gives for a lost opportunity. */
    static final String[] LOSE_REASONS = {"价格太高", "选择了竞争对手", "需求取消"};

    /** A competitor's fields as the detail shows them: mapping name, label. */
    static final String[][] COMPETITOR_FIELDS = {
        {"name", "名称"}, {"phone", "电话"}, {"website", "网址"}, {"address", "地址"}, {"fdescribe", "描述"}};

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
                view.add("items", FormRecords.items(kept(call), null, "stageId", "stages"));
                view.add("entity", new JsonObject());
                view.addProperty("unit", UNIT);
                return view;
            }
        });
        server.on("/oppo/createSearchView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The list's filters: the form's fields marked as filters (the stage, with its stages).
                JsonArray filters = new JsonArray();
                for (JsonElement field : FormRecords.items(kept(call), null, "stageId", "stages")) {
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
                JsonObject entity = posted(call, kept);
                customer(call, entity);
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
                view.add("items", FormRecords.items(kept, entity, "stageId", "stages"));
                view.add("entity", entity.deepCopy());
                view.addProperty("unit", UNIT);
                return view;
            }
        });
        server.on("/oppo/listByModule", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The opportunities of the customer of the "id" (the module a customer's).
                JsonObject kept = kept(call);
                String customer = call.require("id");
                List<JsonObject> rows = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : kept.getAsJsonObject("items").entrySet()) {
                    JsonObject entity = entry.getValue().getAsJsonObject();
                    if (entity.has("custId") && customer.equals(entity.get("custId").getAsString())) {
                        rows.add(0, row(kept, entity));
                    }
                }
                JsonObject page = FormRecords.page(call, rows, PAGE_SIZE);
                // This list's rows come under "opportunitys", with no "hasMore".
                page.add("opportunitys", page.remove("items"));
                page.remove("hasMore");
                page.addProperty("unit", UNIT);
                return page;
            }
        });
        server.on("/oppo/update", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "商机不存在");
                call.require("name");
                for (Map.Entry<String, JsonElement> value : FormRecords.posted(call, kept).entrySet()) {
                    if (!"stageId".equals(value.getKey())) {
                        entity.add(value.getKey(), value.getValue());
                    }
                }
                customer(call, entity);
                entity.addProperty("updatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return null;
            }
        });
        server.on("/oppo/del", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                String id = call.require("id");
                FormRecords.found(kept, id, "商机不存在");
                kept.getAsJsonObject("items").remove(id);
                kept.getAsJsonObject("lines").remove(id);
                return null;
            }
        });
        server.on("/oppo/stageFindList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray stages = kept(call).getAsJsonArray("stages").deepCopy();
                for (JsonElement stage : stages) {
                    stage.getAsJsonObject().addProperty("name", stage.getAsJsonObject().get("lable").getAsString());
                }
                return stages;
            }
        });
        server.on("/oppo/failFindlist", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return kept(call).getAsJsonArray("loseReasons");
            }
        });
        server.on("/oppo/updateStage", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("oppoId"), "商机不存在");
                JsonObject stage = stage(kept, call.require("stageId"));
                if (stage == null) {
                    throw new Refusal(Refusal.BAD_REQUEST, "销售阶段不存在");
                }
                String status = stage.get("statusName").getAsString();
                if ("输单".equals(status) && reason(kept, call.field("loseReason")) == null) {
                    throw new Refusal(Refusal.BAD_REQUEST, "请选择输单原因");
                }
                entity.addProperty("stageId", stage.get("id").getAsString());
                entity.addProperty("winRate", stage.get("winRate").getAsInt() + "%");
                entity.remove("loseReason");
                if ("输单".equals(status)) {
                    entity.addProperty("loseReason", reason(kept, call.field("loseReason")));
                } else if ("赢单".equals(status)) {
                    entity.addProperty("finishDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                }
                return null;
            }
        });
        server.on("/product/loadProducrListForOppo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // A page of the company's products the opportunity does not hold yet.
                JsonArray held = call.field("oppoId") == null ? new JsonArray() : line(kept(call), call.field("oppoId")).getAsJsonArray("products");
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject product : named(call.store(), "products", call, null)) {
                    if (index(held, product.get("id").getAsString()) < 0) {
                        rows.add(choice(product));
                    }
                }
                JsonObject page = FormRecords.page(call, rows, PAGE_SIZE);
                JsonObject answer = new JsonObject();
                answer.add("resultList", page.get("items"));
                answer.addProperty("hasNext", page.get("hasMore").getAsInt() == 1);
                return answer;
            }
        });
        server.on("/product/getSimpleInfoBySearch", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return choices(named(call.store(), "products", call, call.field("name")));
            }
        });
        server.on("/oppo/saveProducts", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray held = line(kept(call), call.require("oppoId")).getAsJsonArray("products");
                JsonObject products = company(call.store(), "products", call);
                for (String id : call.require("productId").split(",")) {
                    if (!products.has(id)) {
                        throw new Refusal(CrmServer.NOT_FOUND, "产品不存在");
                    }
                    if (index(held, id) < 0) {
                        JsonObject product = new JsonObject();
                        product.addProperty("id", id);
                        product.addProperty("count", "1");
                        held.add(product);
                    }
                }
                return "";
            }
        });
        server.on("/oppo/loadProducts", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject line = line(kept(call), call.require("id"));
                JsonObject products = company(call.store(), "products", call);
                JsonArray rows = new JsonArray();
                for (JsonElement element : line.getAsJsonArray("products")) {
                    JsonObject held = element.getAsJsonObject();
                    JsonObject product = products.getAsJsonObject(held.get("id").getAsString());
                    JsonObject row = product.deepCopy();
                    row.addProperty("productId", product.get("id").getAsLong());
                    row.addProperty("count", held.get("count").getAsString());
                    rows.add(row);
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("productDiscount", line.get("discount").getAsDouble());
                answer.add("products", rows);
                return answer;
            }
        });
        server.on("/oppo/updateProductNum", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray held = line(kept(call), call.require("oppoId")).getAsJsonArray("products");
                int i = index(held, call.require("productId"));
                double count;
                try {
                    count = Double.parseDouble(call.require("num"));
                } catch (NumberFormatException e) {
                    count = -1;
                }
                if (i < 0 || count <= 0) {
                    throw new Refusal(Refusal.BAD_REQUEST, i < 0 ? "产品不存在" : "数量须大于0");
                }
                held.get(i).getAsJsonObject().addProperty("count", call.require("num"));
                return null;
            }
        });
        server.on("/product/del", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray held = line(kept(call), call.require("oppoId")).getAsJsonArray("products");
                int i = index(held, call.require("productId"));
                if (i < 0) {
                    throw new Refusal(CrmServer.NOT_FOUND, "产品不存在");
                }
                held.remove(i);
                return null;
            }
        });
        server.on("/oppo/updateDiscount", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject line = line(kept(call), call.require("oppoId"));
                double discount = Double.parseDouble(call.require("discount"));
                if (discount < 0 || discount > 100) {
                    throw new Refusal(Refusal.BAD_REQUEST, "折扣须在0到100之间");
                }
                line.addProperty("discount", discount);
                return null;
            }
        });
        server.on("/oppo/competitorGetSimpleInfoBySearch", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The company's competitors by name that the opportunity does not hold yet.
                JsonArray held = call.field("id") == null ? new JsonArray() : line(kept(call), call.field("id")).getAsJsonArray("competitors");
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject competitor : named(call.store(), "competitors", call, call.field("name"))) {
                    if (index(held, competitor.get("id").getAsString()) < 0) {
                        found.add(competitor);
                    }
                }
                return choices(found);
            }
        });
        server.on("/oppo/saveCompetitors", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray held = line(kept(call), call.require("oppoId")).getAsJsonArray("competitors");
                JsonObject competitors = company(call.store(), "competitors", call);
                for (String id : call.require("competitorId").split(",")) {
                    if (!competitors.has(id)) {
                        throw new Refusal(CrmServer.NOT_FOUND, "竞争对手不存在");
                    }
                    if (index(held, id) < 0) {
                        JsonObject competitor = new JsonObject();
                        competitor.addProperty("id", id);
                        held.add(competitor);
                    }
                }
                return "";
            }
        });
        server.on("/oppo/loadCompetitors", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray held = line(kept(call), call.require("id")).getAsJsonArray("competitors");
                JsonObject competitors = company(call.store(), "competitors", call);
                JsonArray rows = new JsonArray();
                for (JsonElement element : held) {
                    rows.add(competitors.get(element.getAsJsonObject().get("id").getAsString()).deepCopy());
                }
                JsonArray items = new JsonArray();
                for (int i = 0; i < COMPETITOR_FIELDS.length; i++) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", i + 1);
                    item.addProperty("mappingName", COMPETITOR_FIELDS[i][0]);
                    item.addProperty("lable", COMPETITOR_FIELDS[i][1]);
                    item.addProperty("ftype", "fdescribe".equals(COMPETITOR_FIELDS[i][0]) ? "textarea" : "text");
                    item.addProperty("isCommon", true);
                    item.addProperty("sortOrder", i + 1);
                    items.add(item);
                }
                JsonObject answer = new JsonObject();
                answer.add("competitors", rows);
                answer.add("items", items);
                return answer;
            }
        });
        server.on("/oppo/deleteCompetitors", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray held = line(kept(call), call.require("oppoId")).getAsJsonArray("competitors");
                int i = index(held, call.require("competitorId"));
                if (i < 0) {
                    throw new Refusal(CrmServer.NOT_FOUND, "竞争对手不存在");
                }
                held.remove(i);
                return null;
            }
        });
    }

    /** The opportunities, the form and the stages of the request's company, made on first use. */
    /** An opportunity entered on the web: the posted values of the form's fields, kept as the member's; answers it. */
    static JsonObject imported(Call call, JsonObject company, JsonObject account) {
        JsonObject kept = kept(call, company);
        JsonObject entity = posted(call, kept);
        String owner = account.get("userId").getAsString();
        FormRecords.keep(kept, entity, call.store().nextId(), owner, FormRecords.ownerName(company, owner), account);
        return entity;
    }

    /** The posted values of the form's fields, in the first stage when no kept one is chosen. */
    private static JsonObject posted(Call call, JsonObject kept) {
        JsonObject entity = FormRecords.posted(call, kept);
        if (!entity.has("stageId") || stage(kept, entity.get("stageId").getAsString()) == null) {
            entity.addProperty("stageId", kept.getAsJsonArray("stages").get(0).getAsJsonObject().get("id").getAsString());
        }
        return entity;
    }

    private static JsonObject kept(Call call) throws Refusal {
        return kept(call, call.company(call.account()));
    }

    private static JsonObject kept(Call call, JsonObject company) {
        return FormRecords.kept(call, company, "opportunities", FIELDS, new FormRecords.Form() {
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
                JsonArray reasons = new JsonArray();
                for (String label : LOSE_REASONS) {
                    JsonObject reason = new JsonObject();
                    reason.addProperty("id", call.store().nextId());
                    reason.addProperty("itemLabel", label);
                    reasons.add(reason);
                }
                kept.add("loseReasons", reasons);
                kept.add("lines", new JsonObject());
            }

            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                // The values of a combo box are a list of the company's (the stage field's: its stages); -1 for none.
                field.addProperty("comboxid", "combobox".equals(rows[i][2]) ? call.store().nextId() : -1);
                field.addProperty("isFilter", "stageId".equals(rows[i][0]));
                if ("custId".equals(rows[i][0])) {
                    // The customer field shows the customer's name, kept beside its id.
                    field.addProperty("mappingFieldName", "custName");
                }
            }
        });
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
        for (String name : new String[] {"name", "custId", "custName", "finishDate", "salesAmount", "createdDate"}) {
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
        List<JsonObject> entities = new ArrayList<>();
        for (JsonObject entity : FormRecords.owned(call, kept)) {
            if (matches(call, entity)) {
                entities.add(entity);
            }
        }
        FormRecords.sort(call, entities, false, "1".equals(call.field("desc")));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : entities) {
            rows.add(row(kept, entity));
        }
        JsonObject page = FormRecords.page(call, rows, PAGE_SIZE);
        // The list's page has no "hasMore".
        page.remove("hasMore");
        page.addProperty("unit", UNIT);
        return page;
    }

    /**
     * Whether the opportunity has the posted "name" in its name and meets each posted filter (a
     * stage's id among the values, a range's number within "low~high", "low以上" or "high以下", else the text).
     */
    private static boolean matches(Call call, JsonObject entity) {
        String name = call.field("name");
        if (name != null && !entity.get("name").getAsString().contains(name)) {
            return false;
        }
        if (call.field("filters") == null) {
            return true;
        }
        for (JsonElement element : new JsonParser().parse(call.field("filters")).getAsJsonArray()) {
            JsonObject filter = element.getAsJsonObject();
            JsonElement value = entity.get(filter.get("filter").getAsString());
            String values = filter.get("values").getAsString();
            String type = filter.get("type").getAsString();
            if (value == null || ("combobox".equals(type) ? !("," + values + ",").contains("," + value.getAsString() + ",")
                    : "twoNumRow".equals(type) ? !within(value.getAsDouble(), values) : !value.getAsString().contains(values))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the number lies within the range filter screen's label: "low~high", "low以上" or "high以下". */
    private static boolean within(double number, String range) {
        String[] bounds = range.replace("以上", "~").replaceFirst("^(.*)以下$", "~$1").split("~", -1);
        return (bounds[0].isEmpty() || number >= Double.parseDouble(bounds[0]))
                && (bounds[1].isEmpty() || number <= Double.parseDouble(bounds[1]));
    }

    /** Puts the name of the company's customer the opportunity names by "custId" beside it (a customer that is not kept is refused). */
    private static void customer(Call call, JsonObject entity) throws Refusal {
        if (entity.has("custId")) {
            JsonObject customers = call.store().module("customers").getAsJsonObject(call.company(call.account()).get("dbid").getAsString());
            JsonElement customer = customers == null ? null : customers.getAsJsonObject("items").get(entity.get("custId").getAsString());
            if (customer == null) {
                throw new Refusal(CrmServer.NOT_FOUND, "客户不存在");
            }
            entity.addProperty("custName", customer.getAsJsonObject().get("name").getAsString());
        }
    }

    /** The label of the company's lose reason of the id, or null. */
    private static String reason(JsonObject kept, String id) {
        for (JsonElement element : kept.getAsJsonArray("loseReasons")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject().get("itemLabel").getAsString();
            }
        }
        return null;
    }

    /** The products and competitors a kept opportunity holds and its discount (100 until changed). */
    private static JsonObject line(JsonObject kept, String oppoId) throws Refusal {
        FormRecords.found(kept, oppoId, "商机不存在");
        JsonObject line = kept.getAsJsonObject("lines").getAsJsonObject(oppoId);
        if (line == null) {
            line = new JsonObject();
            line.addProperty("discount", 100);
            line.add("products", new JsonArray());
            line.add("competitors", new JsonArray());
            kept.getAsJsonObject("lines").add(oppoId, line);
        }
        return line;
    }

    /** Where in the held rows (each with the "id" of a product or competitor) the one of the id is, or -1. */
    private static int index(JsonArray held, String id) {
        for (int i = 0; i < held.size(); i++) {
            if (held.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** The company's records of the module ("products", "competitors") by id, made on first use. */
    static JsonObject company(Store store, String module, Call call) throws Refusal {
        String dbid = call.company(call.account()).get("dbid").getAsString();
        return company(store, module, dbid);
    }

    static JsonObject company(Store store, String module, String dbid) {
        JsonObject all = store.module(module);
        if (!all.has(dbid)) {
            all.add(dbid, new JsonObject());
        }
        return all.getAsJsonObject(dbid);
    }

    /** The company's records of the module whose name holds the text (all when null), oldest first. */
    private static List<JsonObject> named(Store store, String module, Call call, String text) throws Refusal {
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : company(store, module, call).entrySet()) {
            JsonObject record = entry.getValue().getAsJsonObject();
            if (text == null || record.get("name").getAsString().contains(text)) {
                found.add(record);
            }
        }
        return found;
    }

    /** A record as a list to choose from shows it: its id and name. */
    private static JsonObject choice(JsonObject record) {
        JsonObject choice = new JsonObject();
        choice.addProperty("id", record.get("id").getAsLong());
        choice.addProperty("label", record.get("name").getAsString());
        return choice;
    }

    private static JsonArray choices(List<JsonObject> records) {
        JsonArray choices = new JsonArray();
        for (JsonObject record : records) {
            choices.add(choice(record));
        }
        return choices;
    }
}
