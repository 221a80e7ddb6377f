// Stand-in for the CRM server: contracts. It answers /contract/getContractCheckStatus (the server's
// list of contract states, {id, label}, ids as the app's ContractUtil numbers them),
// /contract/createSearchView (the list's filters: the approval state, whose values the app fills
// in), /contract/createView (the company's contract form, kept with the company), /contract/save
// and /contract/updateContract (keep the contract the app posts, with its products, joined to the
// customer and the opportunity it names),
// /contract/list (pages of the kept contracts, by owner, filters, "orderBy" and "desc"),
// /contract/listByModule (a customer's contracts), /contract/listH5 (the contracts of the contract
// amount statistics, by the colleagues it names), /contract/backSectionListH5 and
// /contract/billingListH5 (the contracts with actual payments or invoices, and their sums),
// /contract/productList (the company's products
// to choose from, as the web administration added them: {@link Console#addProduct}),
// /contract/loadProducts (a contract's products and discount),
// /contract/detailView (a kept contract's form, values and products), /contract/selectCheckApprove
// (whether the company sends contracts for approval: "Y" once it has a flow of the contract form,
// which the web administration sets up: {@link Console#addApprovalFlow}; the flows and the approval
// documents are {@link ApprovalModule}'s, a contract sent along one waits for approval),
// /contract/changeCheckstatus (a contract's approval state set without approval),
// /contract/updateProperty (one value changed), /contract/delete, /contract/loadFeeds and
// /aprv/document/findByRelBusiness (a contract's approval document, if it was sent for approval),
// a contract's files (kept as its save posts them; {@link DocumentModule}'s /document/getList lists them), and
// the payments: /contract/savePaymentStage (a contract's next period), /contract/paymentlist (its
// periods, plans, actual payments and invoices), /contract/mobilePaymentlist (its plans and
// actual payments as one list), /contract/savePaymentPlan, /contract/savePayments
// and /contract/savePaymentInvoice (keep or change one), /contract/deletePaymentPlan,
// /contract/deletePaymentActual and /contract/deletePaymentInvoicing, and /contract/findPayType
// (the company's ways of paying). A contract's "payment" is the sum of its actual payments.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The contracts of each company, kept under the module "contracts" by the company's dbid.
 */
public final class ContractModule implements Module {

    /** The labels of the contract states 1 to 11. */
    static final String[] STATES = {"草稿", "新建审批中", "作废审批中", "终止审批中", "执行中", "变更审批中",
        "已作废", "已终止", "已驳回", "到期关闭", "已删除"};

    /** The approval form of contracts, as the app names it. */
    static final long CONTRACT_TEMPLATE = 100000L;

    /** The state of a contract saved and not yet submitted (草稿). */
    static final int DRAFT = 1;

    /** The contract form a new company starts with: mapping name, label, type, required, common. */
    static final String[][] FIELDS = {
        {"subject", "合同名称", "text", "true", "true"},
        {"customName", "客户名称", "autocomplete", "false", "true"},
        {"oppoName", "商机名称", "autocomplete", "false", "true"},
        {"total", "合同金额", "number", "false", "true"},
        {"productName", "合同产品", "text", "false", "true"},
        {"status", "合同状态", "combobox", "false", "true"},
        {"signdate", "签约日期", "date", "false", "true"},
        {"begindate", "开始日期", "date", "false", "false"},
        {"enddate", "结束日期", "date", "false", "false"},
        {"remark", "备注", "textarea", "false", "false"}};

    /** The contract statuses (the home page's stage) a new company starts with. */
    static final String[] STATUSES = {"未开始", "执行中", "已完成"};

    @Override
    public void install(CrmServer server) {
        server.on("/contract/getContractCheckStatus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.company(call.account());
                JsonArray states = new JsonArray();
                for (int i = 0; i < STATES.length; i++) {
                    JsonObject state = new JsonObject();
                    state.addProperty("id", i + 1);
                    state.addProperty("label", STATES[i]);
                    states.add(state);
                }
                return states;
            }
        });
        server.on("/contract/createSearchView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                // The approval state, with no values: the list fills them from the contract states.
                if (!kept.has("stateFilterId")) {
                    kept.addProperty("stateFilterId", call.store().nextId());
                }
                JsonObject state = new JsonObject();
                state.addProperty("id", kept.get("stateFilterId").getAsLong());
                state.addProperty("mappingName", "checkstatus");
                state.addProperty("lable", "审批状态");
                state.addProperty("ftype", "combobox");
                state.addProperty("comboxid", -1);
                state.addProperty("isFilter", true);
                state.add("values", new JsonArray());
                JsonArray filters = new JsonArray();
                filters.add(state);
                return filters;
            }
        });
        server.on("/contract/createView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept(call), null, "status", "statuses"));
                view.add("entity", new JsonObject());
                view.addProperty("unit", OppoModule.UNIT);
                return view;
            }
        });
        Action save = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject kept = kept(call);
                call.require("subject");
                JsonObject entity;
                if (call.field("id") != null) {
                    entity = FormRecords.found(kept, call.field("id"), "合同不存在");
                    for (java.util.Map.Entry<String, JsonElement> value : FormRecords.posted(call, kept).entrySet()) {
                        entity.add(value.getKey(), value.getValue());
                    }
                } else {
                    entity = FormRecords.posted(call, kept);
                    entity.addProperty("checkstatus", String.valueOf(DRAFT));
                    String owner = FormRecords.owner(call, account);
                    FormRecords.keep(kept, entity, call.store().nextId(), owner, FormRecords.ownerName(company, owner), account);
                }
                for (String name : new String[] {"customerid", "discountBeforMoney", "discount", "discountTotal"}) {
                    if (call.field(name) != null) {
                        entity.addProperty(name, call.field(name));
                    }
                }
                customer(call, entity);
                opportunity(call, entity);
                files(call, kept, entity, account);
                if (call.field("productList") != null) {
                    entity.add("products", new JsonParser().parse(call.field("productList")));
                }
                return row(entity);
            }
        };
        server.on("/contract/save", save);
        server.on("/contract/updateContract", save);
        server.on("/contract/list", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        });
        server.on("/contract/listH5", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The contracts of the contract amount statistics: the company's, of the
                // colleagues of "createByIds" when the statistics page names some, newest first.
                String owners = call.field("createByIds");
                List<JsonObject> entities = new ArrayList<>();
                for (java.util.Map.Entry<String, JsonElement> kept : kept(call).getAsJsonObject("items").entrySet()) {
                    JsonObject entity = kept.getValue().getAsJsonObject();
                    if (owners == null || owners.isEmpty() || "null".equals(owners)
                            || ("," + owners + ",").contains("," + entity.get("ownerId").getAsString() + ",")) {
                        entities.add(entity);
                    }
                }
                FormRecords.sort(call, entities, true, true);
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject entity : entities) {
                    rows.add(row(entity));
                }
                JsonObject page = FormRecords.page(call, rows, OppoModule.PAGE_SIZE);
                page.remove("hasMore");
                return page;
            }
        });
        server.on("/contract/productList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The company's products (kept under the module "products", added on the web), by "name" when searched.
                JsonObject products = call.store().module("products").getAsJsonObject(call.company(call.account()).get("dbid").getAsString());
                List<JsonObject> rows = new ArrayList<>();
                for (java.util.Map.Entry<String, JsonElement> product : products == null ? new JsonObject().entrySet() : products.entrySet()) {
                    String name = product.getValue().getAsJsonObject().get("name").getAsString();
                    if (call.field("name") == null || name.contains(call.field("name"))) {
                        rows.add(product.getValue().getAsJsonObject());
                    }
                }
                JsonObject page = FormRecords.page(call, rows, OppoModule.PAGE_SIZE);
                page.remove("hasMore");
                return page;
            }
        });
        server.on("/contract/loadProducts", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("contractId"), "合同不存在");
                JsonObject answer = new JsonObject();
                answer.add("product", entity.has("products") ? entity.get("products").deepCopy() : new JsonArray());
                answer.addProperty("discount", entity.has("discount") ? new BigDecimal(entity.get("discount").getAsString()).intValue() : 100);
                return answer;
            }
        });
        server.on("/contract/listByModule", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The contracts of a record of another module: a customer's ("Customer"), by its id.
                String key = "Customer".equals(call.require("module")) ? "customerid" : call.require("module") + "Id";
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject entity : FormRecords.owned(call, kept(call))) {
                    if (entity.has(key) && entity.get(key).getAsString().equals(call.require("id"))) {
                        rows.add(0, row(entity));
                    }
                }
                JsonObject page = FormRecords.page(call, rows, OppoModule.PAGE_SIZE);
                page.remove("hasMore");
                // This list's rows come under "contractVO".
                page.add("contractVO", page.remove("items"));
                page.addProperty("unit", OppoModule.UNIT);
                return page;
            }
        });
        server.on("/contract/detailView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "合同不存在");
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept, entity, "status", "statuses"));
                JsonObject values = entity.deepCopy();
                values.remove("products");
                view.add("entity", values);
                if (entity.has("aprvDocumentId")) {
                    view.addProperty("aprvDocumentId", entity.get("aprvDocumentId").getAsLong());
                }
                view.add("product", entity.has("products") ? entity.get("products").deepCopy() : new JsonArray());
                view.addProperty("unit", OppoModule.UNIT);
                return view;
            }
        });
        server.on("/contract/selectCheckApprove", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // Contracts go for approval once the administrator set up a flow of the contract form.
                return ApprovalModule.flows(call, String.valueOf(CONTRACT_TEMPLATE)).size() > 0 ? "Y" : "N";
            }
        });
        server.on("/contract/changeCheckstatus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("contractid"), "合同不存在");
                int state = Integer.parseInt(call.require("checkstatus"));
                if (state < 1 || state > STATES.length) {
                    throw new Refusal(Refusal.BAD_REQUEST, "合同状态不对");
                }
                entity.addProperty("checkstatus", String.valueOf(state));
                return null;
            }
        });
        server.on("/contract/updateProperty", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("id"), "合同不存在");
                entity.addProperty(call.require("propertyName"), call.require("value"));
                return null;
            }
        });
        server.on("/contract/delete", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                FormRecords.found(kept, call.require("id"), "合同不存在");
                kept.getAsJsonObject("items").remove(call.require("id"));
                return null;
            }
        });
        server.on("/contract/loadFeeds", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return FormRecords.feeds(call, "contractId");
            }
        });
        installPayments(server);
        server.on("/aprv/document/findByRelBusiness", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("relBusinessId"), "合同不存在");
                if (!entity.has("aprvDocumentId")) {
                    return null;
                }
                JsonObject document = new JsonObject();
                document.addProperty("id", entity.get("aprvDocumentId").getAsLong());
                document.addProperty("templateId", CONTRACT_TEMPLATE);
                document.addProperty("templateFlowId", entity.get("templateFlowId").getAsLong());
                document.addProperty("relBusinessId", entity.get("id").getAsLong());
                return document;
            }
        });
    }

    /** The contract sent for approval as the document along the flow: it waits for approval (state 2). */
    static void submitted(Call call, String id, long document, String flowId) throws Refusal {
        JsonObject entity = FormRecords.found(kept(call), id, "合同不存在");
        entity.addProperty("checkstatus", "2");
        entity.addProperty("aprvDocumentId", String.valueOf(document));
        entity.addProperty("templateFlowId", flowId);
    }

    /**
     * Joins the contract to the company's customer its "customName" names: the form posts the
     * customer's id when the user picked it, its name when the contract was made from the customer.
     */
    private static void customer(Call call, JsonObject entity) throws Refusal {
        if (!entity.has("customName")) {
            return;
        }
        String posted = entity.get("customName").getAsString();
        JsonObject customers = call.store().module("customers").getAsJsonObject(call.company(call.account()).get("dbid").getAsString());
        for (java.util.Map.Entry<String, JsonElement> kept : customers == null ? new JsonObject().entrySet()
                : customers.getAsJsonObject("items").entrySet()) {
            JsonObject customer = kept.getValue().getAsJsonObject();
            if (kept.getKey().equals(posted) || posted.equals(customer.get("name").getAsString())) {
                entity.addProperty("customerid", kept.getKey());
                entity.addProperty("customName", customer.get("name").getAsString());
            }
        }
    }

    /**
     * Joins the contract to the company's opportunity its "oppoName" names (the form posts the
     * opportunity's id, or its name as the saved contract shows it): "opportunityid" and its name.
     */
    private static void opportunity(Call call, JsonObject entity) throws Refusal {
        if (!entity.has("oppoName")) {
            return;
        }
        String posted = entity.get("oppoName").getAsString();
        JsonObject opportunities = call.store().module("opportunities").getAsJsonObject(call.company(call.account()).get("dbid").getAsString());
        for (java.util.Map.Entry<String, JsonElement> kept : opportunities == null ? new JsonObject().entrySet()
                : opportunities.getAsJsonObject("items").entrySet()) {
            JsonObject opportunity = kept.getValue().getAsJsonObject();
            if (kept.getKey().equals(posted) || posted.equals(opportunity.get("name").getAsString())) {
                entity.addProperty("opportunityid", kept.getKey());
                entity.addProperty("oppoName", opportunity.get("name").getAsString());
            }
        }
    }

    /** The files of the contract of the id (its folder "pid" 0 holds them all); none of another record. */
    static JsonArray documents(Call call, String id) throws Refusal {
        JsonObject documents = kept(call).getAsJsonObject("documents");
        JsonElement files = documents == null ? null : documents.get(id);
        return files == null ? new JsonArray() : files.getAsJsonArray().deepCopy();
    }

    /**
     * Keeps the contract's files as the save posts them: the stored files' keys, names and sizes
     * in "fileKeyList", "fileNameList" and "fileSizeList" (each ends with a comma); a save without
     * them keeps the files there were.
     */
    private static void files(Call call, JsonObject kept, JsonObject entity, JsonObject account) {
        if (call.field("fileKeyList") == null) {
            return;
        }
        String[] keys = call.field("fileKeyList").split(",");
        String[] names = call.field("fileNameList") == null ? new String[0] : call.field("fileNameList").split(",");
        String[] sizes = call.field("fileSizeList") == null ? new String[0] : call.field("fileSizeList").split(",");
        JsonArray files = new JsonArray();
        for (int i = 0; i < keys.length; i++) {
            JsonObject file = new JsonObject();
            file.addProperty("id", call.store().nextId());
            file.addProperty("name", i < names.length ? names[i] : keys[i]);
            file.addProperty("type", 1);
            file.addProperty("module", "Contract");
            file.addProperty("filesize", i < sizes.length && !sizes[i].isEmpty() ? Long.parseLong(sizes[i]) : 0L);
            file.addProperty("mongodbFileId", keys[i]);
            file.addProperty("createdBy", account.get("userId").getAsLong());
            file.addProperty("createdDate", entity.get("updatedDate").getAsString());
            file.addProperty("itemid", entity.get("id").getAsLong());
            file.addProperty("pid", 0L);
            files.add(file);
        }
        if (!kept.has("documents")) {
            kept.add("documents", new JsonObject());
        }
        kept.getAsJsonObject("documents").add(entity.get("id").getAsString(), files);
    }

    /** The kinds of payment record: the list of the payment list they are kept under, by save and delete path. */
    static final String[][] PAYMENT_KINDS = {
        {"paymentPlan", "/contract/savePaymentPlan", "/contract/deletePaymentPlan"},
        {"payments", "/contract/savePayments", "/contract/deletePaymentActual"},
        {"paymentInvoice", "/contract/savePaymentInvoice", "/contract/deletePaymentInvoicing"}};

    /** What a payment record keeps of the posted form. */
    static final String[] PAYMENT_FIELDS = {"amount", "plandate", "actualdate", "invoicedate", "status", "fdescribe",
        "paytype", "invoicefalge", "content", "type", "invoiceno"};

    /** The ways of paying a new company starts with. */
    static final String[] PAY_TYPES = {"现金", "银行转账", "支票"};

    private static void installPayments(CrmServer server) {
        server.on("/contract/savePaymentStage", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                String contract = call.require("contractId");
                FormRecords.found(kept, contract, "合同不存在");
                JsonArray stages = payments(kept, contract).getAsJsonArray("stages");
                JsonObject stage = new JsonObject();
                stage.addProperty("id", call.store().nextId());
                stage.addProperty("stages", stages.size() + 1);
                stage.addProperty("contractid", Long.parseLong(contract));
                stages.add(stage);
                return stage;
            }
        });
        server.on("/contract/paymentlist", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                FormRecords.found(kept, call.require("id"), "合同不存在");
                return payments(kept, call.require("id"));
            }
        });
        for (final String[] kind : PAYMENT_KINDS) {
            server.on(kind[1], new Action() {
                @Override
                public Object answer(Call call) throws Refusal {
                    JsonObject kept = kept(call);
                    String contract = call.require("contractId");
                    JsonObject entity = FormRecords.found(kept, contract, "合同不存在");
                    try {
                        new BigDecimal(call.require("amount"));
                    } catch (NumberFormatException e) {
                        throw new Refusal(Refusal.BAD_REQUEST, "金额不对");
                    }
                    JsonArray list = payments(kept, contract).getAsJsonArray(kind[0]);
                    JsonObject item = call.field("id") == null ? null : find(list, call.field("id"));
                    if (item == null) {
                        item = new JsonObject();
                        item.addProperty("id", call.store().nextId());
                        item.addProperty("contractId", Long.parseLong(contract));
                        item.addProperty("createdBy", call.account().get("userId").getAsLong());
                        list.add(item);
                    }
                    item.addProperty("stages", Integer.parseInt(call.require("stages")));
                    for (String name : PAYMENT_FIELDS) {
                        if (call.field(name) != null) {
                            item.addProperty(name, call.field(name));
                        }
                    }
                    paid(kept, entity);
                    return item;
                }
            });
            server.on(kind[2], new Action() {
                @Override
                public Object answer(Call call) throws Refusal {
                    JsonObject kept = kept(call);
                    String id = call.require("id");
                    for (java.util.Map.Entry<String, JsonElement> contract : kept.getAsJsonObject("payments").entrySet()) {
                        JsonArray list = contract.getValue().getAsJsonObject().getAsJsonArray(kind[0]);
                        JsonObject item = find(list, id);
                        if (item != null) {
                            list.remove(item);
                            paid(kept, FormRecords.found(kept, contract.getKey(), "合同不存在"));
                            return null;
                        }
                    }
                    throw new Refusal(Refusal.BAD_REQUEST, "记录不存在");
                }
            });
        }
        // The back section and billing statistics: each contract with actual payments (invoices), its amount and their sum.
        String[][] statistics = {{"/contract/backSectionListH5", "payments", "backAmount"}, {"/contract/billingListH5", "paymentInvoice", "billingAmount"}};
        for (final String[] statistic : statistics) {
            server.on(statistic[0], new Action() {
                @Override
                public Object answer(Call call) throws Refusal {
                    JsonObject kept = kept(call);
                    List<JsonObject> rows = new ArrayList<>();
                    for (java.util.Map.Entry<String, JsonElement> contract : kept.getAsJsonObject("items").entrySet()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        JsonArray records = payments(kept, contract.getKey()).getAsJsonArray(statistic[1]);
                        for (JsonElement record : records) {
                            sum = sum.add(new BigDecimal(record.getAsJsonObject().get("amount").getAsString()));
                        }
                        if (records.size() > 0) {
                            JsonObject entity = contract.getValue().getAsJsonObject();
                            JsonObject row = new JsonObject();
                            row.addProperty("contractId", entity.get("id").getAsLong());
                            row.addProperty("contractName", entity.get("subject").getAsString());
                            if (entity.has("customName")) {
                                row.addProperty("custName", entity.get("customName").getAsString());
                            }
                            row.addProperty("contractAmount", entity.has("total") ? new BigDecimal(entity.get("total").getAsString()).longValue() : 0L);
                            row.addProperty(statistic[2], sum.longValue());
                            rows.add(0, row);
                        }
                    }
                    JsonObject page = FormRecords.page(call, rows, OppoModule.PAGE_SIZE);
                    page.remove("hasMore");
                    return page;
                }
            });
        }
        server.on("/contract/mobilePaymentlist", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // A contract's payment plans (type 1) and actual payments (type 2), by period.
                JsonObject kept = kept(call);
                String contract = call.require("contractId");
                FormRecords.found(kept, contract, "合同不存在");
                JsonArray rows = new JsonArray();
                String[][] kinds = {{"paymentPlan", "1", "plandate"}, {"payments", "2", "actualdate"}};
                for (String[] kind : kinds) {
                    for (JsonElement element : payments(kept, contract).getAsJsonArray(kind[0])) {
                        JsonObject item = element.getAsJsonObject();
                        JsonObject row = new JsonObject();
                        row.add("id", item.get("id"));
                        row.add("amount", item.get("amount"));
                        row.add("stages", item.get("stages"));
                        row.addProperty("type", Integer.parseInt(kind[1]));
                        row.addProperty("contractid", Long.parseLong(contract));
                        row.addProperty("unit", OppoModule.UNIT);
                        if (item.has(kind[2])) {
                            row.add("adate", item.get(kind[2]));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
        });
        server.on("/contract/findPayType", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                if (!kept.has("payTypes")) {
                    JsonArray types = new JsonArray();
                    for (String label : PAY_TYPES) {
                        JsonObject type = new JsonObject();
                        type.addProperty("id", call.store().nextId());
                        type.addProperty("label", label);
                        types.add(type);
                    }
                    kept.add("payTypes", types);
                }
                return kept.getAsJsonArray("payTypes");
            }
        });
    }

    /** The periods and payment records of the contract, made on first use. */
    private static JsonObject payments(JsonObject kept, String contract) {
        if (!kept.has("payments")) {
            kept.add("payments", new JsonObject());
        }
        JsonObject payments = kept.getAsJsonObject("payments").getAsJsonObject(contract);
        if (payments == null) {
            payments = new JsonObject();
            for (String list : new String[] {"stages", "paymentPlan", "payments", "paymentInvoice"}) {
                payments.add(list, new JsonArray());
            }
            kept.getAsJsonObject("payments").add(contract, payments);
        }
        return payments;
    }

    private static JsonObject find(JsonArray list, String id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Counts the contract's "payment": the sum of its actual payments. */
    private static void paid(JsonObject kept, JsonObject entity) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonElement element : payments(kept, entity.get("id").getAsString()).getAsJsonArray("payments")) {
            sum = sum.add(new BigDecimal(element.getAsJsonObject().get("amount").getAsString()));
        }
        entity.addProperty("payment", sum.toPlainString());
    }

    /** The contracts, the form and the statuses of the request's company, made on first use. */
    static JsonObject kept(Call call) throws Refusal {
        return FormRecords.kept(call, "contracts", FIELDS, new FormRecords.Form() {
            @Override
            void begin(Call call, JsonObject kept) {
                kept.add("statuses", FormRecords.labelled(call, STATUSES));
            }

            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                field.addProperty("comboxid", "combobox".equals(rows[i][2]) ? call.store().nextId() : -1);
            }
        });
    }

    /** A contract as the list reads it. */
    private static JsonObject row(JsonObject entity) {
        JsonObject row = new JsonObject();
        row.addProperty("id", entity.get("id").getAsLong());
        for (String name : new String[] {"subject", "customName", "total", "payment", "status", "signdate", "createdDate"}) {
            if (entity.has(name)) {
                row.addProperty(name, entity.get(name).getAsString());
            }
        }
        row.addProperty("ownerId", entity.get("ownerId").getAsLong());
        row.addProperty("checkstatus", entity.get("checkstatus").getAsInt());
        row.addProperty("canDetail", true);
        return row;
    }

    /** Whether the contract has the values the request's "filters" ask for: text holds it, a choice is one of the ids. */
    private static boolean matches(Call call, JsonObject entity) {
        if (call.field("filters") == null) {
            return true;
        }
        for (JsonElement element : new JsonParser().parse(call.field("filters")).getAsJsonArray()) {
            JsonObject filter = element.getAsJsonObject();
            JsonElement value = entity.get(filter.get("filter").getAsString());
            String wanted = filter.has("values") ? filter.get("values").getAsString() : "";
            String have = value == null ? "" : value.getAsString();
            boolean text = "text".equals(filter.get("type").getAsString()) || "textarea".equals(filter.get("type").getAsString());
            if (text ? !have.contains(wanted) : !("," + wanted + ",").contains("," + have + ",")) {
                return false;
            }
        }
        return true;
    }

    /** The page the request asks for ("curpage", from 1) of the company's contracts, by "orderBy" and "desc". */
    private static JsonObject page(Call call) throws Refusal {
        JsonObject kept = kept(call);
        List<JsonObject> entities = new ArrayList<>();
        for (JsonObject entity : FormRecords.owned(call, kept)) {
            if (matches(call, entity)) {
                entities.add(entity);
            }
        }
        FormRecords.sort(call, entities, true, "1".equals(call.field("desc")));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : entities) {
            rows.add(row(entity));
        }
        JsonObject page = FormRecords.page(call, rows, OppoModule.PAGE_SIZE);
        page.remove("hasMore");
        page.addProperty("unit", OppoModule.UNIT);
        return page;
    }
}
