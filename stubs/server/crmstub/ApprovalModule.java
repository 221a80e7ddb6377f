// Stand-in for the CRM server: approvals. It answers the approval forms (/aprv/template/findByCriteria,
// the company's forms, made on first use and kept, with their icons; /aprv/templateForm/findByCriteria,
// a form's fields), the flows the administrator set up for a form, the contract form included
// (/aprv/templateFlow/findByCriteria, findById), submitting and modifying an application
// (/aprv/document/submit, a contract's submission also setting the contract waiting; modify,
// /aprv/documentItem/findByCriteria, /aprv/document/findAttachment), the lists of the applications
// the user applied for, is to approve, handles as agent or is copied on (/aprv/document/myApply,
// myAprv, myAgent, myCc), an application's detail (/aprv/document/detail) and flow
// (/wf_order/findProcessMap), its opinions (/aprv/dynamic/documentDynamic, publishDy), following it
// (/aprv/attention/*), the approver's pass, veto, return and hand-on and the agent's handling of a
// passed application (/aprv/ctrl/*), and the
// territories kept for the city picker (/comm/getInternalTerritories), all from what is kept.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The approvals of each company, kept under the module "approvals" by the company's dbid:
 * {@code templates} (the forms and their fields), {@code flows} (the paths of a form: its approvers
 * in turn, whom it copies, and the agent who handles what they passed) and {@code documents} (the
 * applications, oldest first).
 */
public final class ApprovalModule implements Module {

    /** The forms a new company starts with: the form's name, then its fields (name, label, type, required, choices[, least, most]). */
    static final String[][][] TEMPLATES = {
        {{"费用报销"}, {"reason", "报销事由", "3", "1", ""}, {"amount", "报销金额", "16", "1", ""},
            {"amountCn", "大写金额", "13", "0", ""}, {"kinds", "费用类别", "9", "0", "交通,住宿,餐饮"},
            {"customer", "关联客户", "17", "0", ""}},
        {{"请假"}, {"kind", "请假类型", "6", "1", "事假,病假,年假"}, {"days", "请假天数", "1", "1", "", "0.5", "30"},
            {"reason", "请假原因", "3", "0", ""}}};

    /** A document's states, as the app's ApproveDocumentStateEnum numbers them. */
    static final int WAIT = 1;
    static final int PASS = 2;
    static final int VETO = 3;
    static final int MODIFY = 4;
    static final int NOT_HANDLED = 5;
    static final int HANDLING = 6;
    static final int HANDLED = 7;
    static final int FINISH = 8;
    static final String[] STATES = {"未知", "待审批", "审批通过", "驳回", "待修改", "通过待办理", "办理中", "已办理", "已完成"};

    /** A node's states (FlowNodeStateEnum) and their colours; what its approver did is its "operateType" (Common.OperateType). */
    static final String[] NODE_STATES = {"未开始", "审批中", "已通过", "已驳回", "已退回"};
    static final String[] NODE_COLOURS = {"#AAAAAA", "#F5A623", "#4CAF50", "#E94B3C", "#E94B3C"};

    static final int PAGE_SIZE = 20;

    /** The name of the contract form (the template {@link ContractModule#CONTRACT_TEMPLATE}), which contracts are submitted along. */
    static final String CONTRACT_FORM = "合同审批";

    @Override
    public void install(CrmServer server) {
        server.on("/aprv/template/findByCriteria", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray templates = new JsonArray();
                for (JsonElement element : kept(call).getAsJsonArray("templates")) {
                    JsonObject template = element.getAsJsonObject().deepCopy();
                    template.remove("fields");
                    templates.add(template);
                }
                return templates;
            }
        });
        for (int i = 0; i < TEMPLATES.length; i++) {
            server.on("/aprv/icon/" + i + ".png", new Action() {
                @Override
                public Object answer(Call call) {
                    return new CrmServer.Raw("image/png", icon(call.path()));
                }
            });
        }
        server.on("/aprv/templateForm/findByCriteria", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return template(kept(call), call.require("templateId")).get("fields");
            }
        });
        server.on("/aprv/templateFlow/findByCriteria", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return flows(call, call.require("templateId"));
            }
        });
        server.on("/aprv/templateFlow/findById", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return flow(call.company(call.account()), flowOf(kept(call), call.require("id")));
            }
        });
        server.on("/aprv/document/submit", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject kept = kept(call);
                JsonObject flow = flowOf(kept, call.require("flowId"));
                JsonObject template = template(kept, flow.get("templateId").getAsString());
                JsonObject document = new JsonObject();
                long id = call.store().nextId();
                document.addProperty("id", id);
                document.addProperty("code", id);
                document.add("templateId", template.get("id"));
                document.add("name", template.get("name"));
                document.add("icon", template.get("icon"));
                document.addProperty("applicant", me(company, account));
                document.addProperty("createOn", now());
                document.add("readBy", new JsonArray());
                document.add("handledBy", new JsonArray());
                document.add("attention", new JsonArray());
                document.add("dynamics", new JsonArray());
                document.add("files", files(call));
                fill(call, company, template, flow, document);
                if (call.field("businessId") != null) {
                    // a contract sent along a flow of the contract form
                    document.addProperty("relBusinessId", Long.parseLong(call.field("businessId")));
                    ContractModule.submitted(call, call.field("businessId"), id, flow.get("id").getAsString());
                }
                kept.getAsJsonArray("documents").add(document);
                return id;
            }
        });
        server.on("/aprv/document/modify", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject kept = kept(call);
                JsonObject document = document(kept, call.require("documentId"));
                int state = document.get("state").getAsInt();
                if (document.get("applicant").getAsLong() != me(company, account) || state != MODIFY && state != VETO) {
                    throw new Refusal(Refusal.BAD_REQUEST, "该申请当前不能修改");
                }
                JsonObject flow = flowOf(kept, call.field("flowId") != null ? call.field("flowId")
                        : document.get("templateFlowId").getAsString());
                if (call.field("fileList") != null) {
                    document.add("files", files(call));
                }
                fill(call, company, template(kept, document.get("templateId").getAsString()), flow, document);
                return document.get("id");
            }
        });
        server.on("/aprv/document/myApply", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return list(call, "myApply");
            }
        });
        server.on("/aprv/document/myAprv", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return list(call, "myAprv");
            }
        });
        server.on("/aprv/document/myAgent", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return list(call, "myAgent");
            }
        });
        server.on("/aprv/document/myCc", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return list(call, "myCc");
            }
        });
        server.on("/aprv/document/detail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return detail(call);
            }
        });
        server.on("/aprv/documentItem/findByCriteria", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return document(kept(call), call.require("documentId")).get("items");
            }
        });
        server.on("/aprv/document/findAttachment", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return document(kept(call), call.require("documentId")).get("files");
            }
        });
        server.on("/wf_order/findProcessMap", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return process(call);
            }
        });
        server.on("/aprv/dynamic/documentDynamic", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject document = document(kept(call), call.require("documentId"));
                List<JsonObject> opinions = new ArrayList<>();
                for (JsonElement element : document.getAsJsonArray("dynamics")) {
                    opinions.add(0, opinion(company, document, element.getAsJsonObject()));
                }
                int current = call.field("currentPage") == null ? 1 : Integer.parseInt(call.field("currentPage"));
                return FormRecords.page(opinions, current, PAGE_SIZE);
            }
        });
        server.on("/aprv/dynamic/publishDy", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject document = document(kept(call), call.require("documentId"));
                dynamic(call, document, me(company, account), "发表意见", call.require("content"));
                return "发表成功";
            }
        });
        server.on("/aprv/attention/attention", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return attention(call, true);
            }
        });
        server.on("/aprv/attention/unAttention", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return attention(call, false);
            }
        });
        server.on("/aprv/ctrl/pass", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return operate(call, "PASS");
            }
        });
        server.on("/aprv/ctrl/veto", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.require("description");
                return operate(call, "VETO");
            }
        });
        server.on("/aprv/ctrl/back", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return operate(call, "BACK");
            }
        });
        server.on("/aprv/ctrl/turn", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return operate(call, "TURN");
            }
        });
        String[][] handling = {{"/aprv/ctrl/agentStart", "agent", "5", "6", "开始办理"},
            {"/aprv/ctrl/agentDone", "agent", "6", "7", "办理完成"}, {"/aprv/ctrl/agentConfirm", "applicant", "7", "8", "已确认"}};
        for (final String[] step : handling) {
            server.on(step[0], new Action() {
                @Override
                public Object answer(Call call) throws Refusal {
                    return handle(call, step);
                }
            });
        }
        server.on("/comm/getInternalTerritories", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonArray kept = call.store().module("territories").getAsJsonArray(company.get("dbid").getAsString());
                JsonObject territories = new JsonObject();
                territories.add("territories", kept == null ? new JsonArray() : kept);
                return territories;
            }
        });
    }

    /**
     * Sets up a flow of the company's form, as the administrator does on the web: its approvers
     * (user names) approve in turn, the agent (none when null) handles what they passed, the copied
     * members are told. Answers the flow's id.
     */
    static long addFlow(Store store, long dbid, String form, String name, String agent, String[] approvers, String[] copied) {
        JsonObject company = new Directory(store).companies().getAsJsonObject(String.valueOf(dbid));
        JsonObject kept = kept(store, company);
        JsonObject template = CONTRACT_FORM.equals(form) ? contractForm() : null;
        for (JsonElement element : kept.getAsJsonArray("templates")) {
            if (element.getAsJsonObject().get("name").getAsString().equals(form)) {
                template = element.getAsJsonObject();
            }
        }
        JsonObject flow = new JsonObject();
        long id = store.nextId();
        flow.addProperty("id", id);
        flow.add("templateId", template.get("id"));
        flow.addProperty("name", name);
        flow.add("approvers", userIds(company, approvers));
        flow.add("cc", userIds(company, copied));
        if (agent != null) {
            flow.add("agent", userIds(company, new String[] {agent}).get(0));
        }
        kept.getAsJsonArray("flows").add(flow);
        return id;
    }

    /** The flows of the company's form, as the app reads them. */
    static JsonArray flows(Call call, String templateId) throws Refusal {
        JsonObject company = call.company(call.account());
        JsonArray flows = new JsonArray();
        for (JsonElement element : kept(call).getAsJsonArray("flows")) {
            if (element.getAsJsonObject().get("templateId").getAsString().equals(templateId)) {
                flows.add(flow(company, element.getAsJsonObject()));
            }
        }
        return flows;
    }

    /** The contract form: no fields of its own (the contract is what is approved), not among the forms applied with. */
    private static JsonObject contractForm() {
        JsonObject template = new JsonObject();
        template.addProperty("id", ContractModule.CONTRACT_TEMPLATE);
        template.addProperty("name", CONTRACT_FORM);
        template.addProperty("icon", "aprv/icon/0.png");
        template.addProperty("isForceFlow", 1);
        template.add("fields", new JsonArray());
        return template;
    }

    private static JsonArray userIds(JsonObject company, String[] userNames) {
        JsonArray ids = new JsonArray();
        for (String userName : userNames) {
            ids.add(company.getAsJsonObject("members").getAsJsonObject(userName).get("userId").getAsLong());
        }
        return ids;
    }

    /** The approvals of the request's company. */
    private static JsonObject kept(Call call) throws Refusal {
        return kept(call.store(), call.company(call.account()));
    }

    /** The approvals of the company, its forms made on first use. */
    private static JsonObject kept(Store store, JsonObject company) {
        JsonObject all = store.module("approvals");
        String dbid = company.get("dbid").getAsString();
        JsonObject kept = all.getAsJsonObject(dbid);
        if (kept == null) {
            kept = new JsonObject();
            JsonArray templates = new JsonArray();
            for (int t = 0; t < TEMPLATES.length; t++) {
                JsonObject template = new JsonObject();
                template.addProperty("id", store.nextId());
                template.addProperty("name", TEMPLATES[t][0][0]);
                template.addProperty("icon", "aprv/icon/" + t + ".png");
                template.addProperty("isForceFlow", 1);
                JsonArray fields = new JsonArray();
                for (int i = 1; i < TEMPLATES[t].length; i++) {
                    String[] row = TEMPLATES[t][i];
                    JsonObject field = new JsonObject();
                    field.addProperty("id", store.nextId());
                    field.addProperty("fieldName", row[0]);
                    field.addProperty("label", row[1]);
                    field.addProperty("fieldType", Integer.parseInt(row[2]));
                    field.addProperty("isRequire", Integer.parseInt(row[3]));
                    field.addProperty("isReadonly", 0);
                    if (!row[4].isEmpty()) {
                        field.addProperty("sourceText", row[4]);
                    }
                    if (row.length > 5) {
                        field.addProperty("minValue", row[5]);
                        field.addProperty("maxValue", row[6]);
                    }
                    if ("13".equals(row[2])) {
                        // a capital amount spells out the amount of the field before it
                        field.add("relId", fields.get(fields.size() - 1).getAsJsonObject().get("id"));
                    }
                    fields.add(field);
                }
                template.add("fields", fields);
                templates.add(template);
            }
            kept.add("templates", templates);
            kept.add("flows", new JsonArray());
            kept.add("documents", new JsonArray());
            all.add(dbid, kept);
        }
        return kept;
    }

    private static JsonObject template(JsonObject kept, String id) throws Refusal {
        if (String.valueOf(ContractModule.CONTRACT_TEMPLATE).equals(id)) {
            return contractForm();
        }
        return find(kept.getAsJsonArray("templates"), id, "审批表单不存在");
    }

    private static JsonObject flowOf(JsonObject kept, String id) throws Refusal {
        return find(kept.getAsJsonArray("flows"), id, "审批流程不存在");
    }

    private static JsonObject document(JsonObject kept, String id) throws Refusal {
        return find(kept.getAsJsonArray("documents"), id, "审批单据不存在");
    }

    private static JsonObject find(JsonArray array, String id, String missing) throws Refusal {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new Refusal(CrmServer.NOT_FOUND, missing);
    }

    private static long me(JsonObject company, JsonObject account) {
        return TaskModule.userId(company, account);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A member as the app's approver, agent and copied beans read it. */
    private static JsonObject user(JsonObject company, long userId) {
        JsonObject member = TaskModule.member(company, userId);
        JsonObject user = new JsonObject();
        user.addProperty("userId", userId);
        user.addProperty("displayName", member == null ? "" : member.get("displayName").getAsString());
        if (member != null) {
            long deptId = member.get("deptId").getAsLong();
            user.addProperty("depId", deptId);
            for (JsonElement department : company.getAsJsonArray("departments")) {
                if (department.getAsJsonObject().get("id").getAsLong() == deptId) {
                    user.add("depName", department.getAsJsonObject().get("name"));
                }
            }
        }
        return user;
    }

    private static JsonArray users(JsonObject company, JsonArray userIds) {
        JsonArray users = new JsonArray();
        for (JsonElement id : userIds) {
            users.add(user(company, id.getAsLong()));
        }
        return users;
    }

    private static String ids(JsonArray userIds) {
        StringBuilder ids = new StringBuilder();
        for (JsonElement id : userIds) {
            ids.append(ids.length() > 0 ? "," : "").append(id.getAsLong());
        }
        return ids.toString();
    }

    /** A flow as the app reads it: its approvers one node each, whom it copies. */
    private static JsonObject flow(JsonObject company, JsonObject kept) {
        JsonObject flow = new JsonObject();
        flow.add("id", kept.get("id"));
        flow.add("name", kept.get("name"));
        flow.addProperty("cc", ids(kept.getAsJsonArray("cc")));
        flow.addProperty("isRemoveCc", 1);
        flow.add("ccUsers", users(company, kept.getAsJsonArray("cc")));
        if (kept.has("agent")) {
            flow.add("agenter", user(company, kept.get("agent").getAsLong()));
        }
        JsonArray nodes = new JsonArray();
        for (JsonElement approver : kept.getAsJsonArray("approvers")) {
            JsonObject node = new JsonObject();
            JsonArray approvers = new JsonArray();
            approvers.add(user(company, approver.getAsLong()));
            node.add("approvers", approvers);
            nodes.add(node);
        }
        flow.add("aprvTemplateFlowItems", nodes);
        return flow;
    }

    /** The name of the record of a linked field's value, read from the area's kept records. */
    private static String linkedName(Call call, JsonObject company, int fieldType, String id) {
        String module = fieldType == 17 ? "customers" : fieldType == 18 ? "contacts" : fieldType == 19 ? "contracts"
                : fieldType == 20 ? "opportunities" : "leads";
        JsonObject kept = call.store().module(module).getAsJsonObject(company.get("dbid").getAsString());
        JsonObject entity = kept == null || !kept.has("items") ? null : kept.getAsJsonObject("items").getAsJsonObject(id);
        if (entity == null) {
            return "";
        }
        return entity.has("name") ? entity.get("name").getAsString()
                : entity.has("title") ? entity.get("title").getAsString() : "";
    }

    /** The posted attachments ("fileList", JSON), else none. */
    private static JsonArray files(Call call) {
        String posted = call.field("fileList");
        JsonElement files = posted == null ? null : new JsonParser().parse(posted);
        return files != null && files.isJsonArray() ? files.getAsJsonArray() : new JsonArray();
    }

    /** Fills the document with the posted values of the form's fields and starts it on the flow's first approver. */
    private static void fill(Call call, JsonObject company, JsonObject template, JsonObject flow, JsonObject document)
            throws Refusal {
        JsonArray items = new JsonArray();
        for (JsonElement element : template.getAsJsonArray("fields")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            String value = call.field(item.get("fieldName").getAsString());
            if (item.get("isRequire").getAsInt() == 1 && value == null) {
                throw new Refusal(Refusal.BAD_REQUEST, item.get("label").getAsString() + "未填写");
            }
            if (value != null) {
                item.addProperty("defaultValue", value);
                int type = item.get("fieldType").getAsInt();
                if (type >= 17 && type <= 21) {
                    item.addProperty("showValue", linkedName(call, company, type, value));
                }
            }
            items.add(item);
        }
        document.add("items", items);
        document.add("templateFlowId", flow.get("id"));
        document.add("flowName", flow.get("name"));
        document.remove("agent");
        if (flow.has("agent")) {
            document.add("agent", flow.get("agent"));
        }
        JsonArray nodes = new JsonArray();
        for (JsonElement approver : flow.getAsJsonArray("approvers")) {
            JsonObject node = new JsonObject();
            node.add("approver", approver);
            node.addProperty("state", nodes.size() == 0 ? 1 : 0);
            nodes.add(node);
        }
        document.add("nodes", nodes);
        document.addProperty("node", 0);
        JsonArray cc = new JsonArray();
        String posted = call.field("cc");
        for (String id : posted == null ? new String[0] : posted.split(",")) {
            if (id.trim().matches("\\d+") && TaskModule.member(company, Long.parseLong(id.trim())) != null) {
                cc.add(Long.parseLong(id.trim()));
            }
        }
        document.add("cc", cc);
        document.addProperty("state", WAIT);
        document.addProperty("remark", "");
        document.addProperty("modifyOn", now());
    }

    /** The approver of the document's current node, or 0 when it waits for nobody. */
    private static long approver(JsonObject document) {
        if (document.get("state").getAsInt() != WAIT) {
            return 0;
        }
        return document.getAsJsonArray("nodes").get(document.get("node").getAsInt()).getAsJsonObject().get("approver").getAsLong();
    }

    private static boolean holds(JsonArray ids, long id) {
        for (JsonElement element : ids) {
            if (element.getAsLong() == id) {
                return true;
            }
        }
        return false;
    }

    /** A page of the documents of one of the user's lists, narrowed by the classify value, newest first. */
    private static JsonObject list(Call call, String list) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long me = me(company, account);
        int classify = call.field("classify") == null ? 0 : Integer.parseInt(call.field("classify"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : kept(call).getAsJsonArray("documents")) {
            JsonObject document = element.getAsJsonObject();
            int state = document.get("state").getAsInt();
            boolean listed;
            if ("myApply".equals(list)) {
                listed = document.get("applicant").getAsLong() == me
                        && (classify == 6 && (state == WAIT || state == MODIFY) || classify == 7 && (state == PASS || state == FINISH)
                        || classify == 8 && state == VETO || classify == 9 && state >= NOT_HANDLED && state <= HANDLED);
            } else if ("myAprv".equals(list)) {
                listed = classify == 1 ? approver(document) == me : holds(document.getAsJsonArray("handledBy"), me);
            } else if ("myCc".equals(list)) {
                listed = holds(document.getAsJsonArray("cc"), me);
            } else {
                listed = document.has("agent") && document.get("agent").getAsLong() == me
                        && (classify == 3 && state == NOT_HANDLED || classify == 4 && state == HANDLING
                        || classify == 5 && (state == HANDLED || state == FINISH));
            }
            if (listed) {
                rows.add(0, row(company, document, me));
            }
        }
        int current = call.field("curpage") == null ? 1 : Integer.parseInt(call.field("curpage"));
        int size = call.field("pagesize") == null ? PAGE_SIZE : Integer.parseInt(call.field("pagesize"));
        return FormRecords.page(rows, current, size);
    }

    /** A document as the lists show it. */
    private static JsonObject row(JsonObject company, JsonObject document, long me) {
        JsonObject row = new JsonObject();
        for (String name : new String[] {"id", "code", "icon", "name", "state", "modifyOn"}) {
            row.add(name, document.get(name));
        }
        row.addProperty("isRead", holds(document.getAsJsonArray("readBy"), me));
        row.addProperty("displayName", user(company, document.get("applicant").getAsLong()).get("displayName").getAsString());
        row.addProperty("stateDes", STATES[document.get("state").getAsInt()]);
        JsonArray approvers = new JsonArray();
        if (approver(document) != 0) {
            approvers.add(user(company, approver(document)));
        }
        row.add("approvers", approvers);
        return row;
    }

    /** The document's detail for the user: its fields, flow nodes, copied members and what the user may do with it. */
    private static JsonObject detail(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long me = me(company, account);
        JsonObject document = document(kept(call), call.require("documentId"));
        if (!holds(document.getAsJsonArray("readBy"), me)) {
            document.getAsJsonArray("readBy").add(me);
        }
        JsonObject detail = new JsonObject();
        for (String name : new String[] {"id", "code", "name", "templateId", "templateFlowId", "remark", "state", "createOn"}) {
            detail.add(name, document.get(name));
        }
        detail.addProperty("displayName", user(company, document.get("applicant").getAsLong()).get("displayName").getAsString());
        detail.addProperty("isAttention", holds(document.getAsJsonArray("attention"), me) ? 1 : 0);
        detail.addProperty("relBusinessType", 0);
        detail.add("aprvCcs", users(company, document.getAsJsonArray("cc")));
        detail.add("aprvDocumentItems", document.get("items"));
        detail.add("attachmentFiles", document.get("files"));
        JsonArray nodes = new JsonArray();
        for (JsonElement element : document.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            int state = node.get("state").getAsInt();
            JsonObject item = new JsonObject();
            item.addProperty("parentState", state);
            item.addProperty("parentColorRgb", NODE_COLOURS[state]);
            item.addProperty("approveStandard", 1);
            item.add("approver", user(company, node.get("approver").getAsLong()));
            item.addProperty("state", state);
            item.addProperty("stateDesc", NODE_STATES[state]);
            item.addProperty("colorRgb", NODE_COLOURS[state]);
            if (node.has("modifyOn")) {
                item.add("modifyOn", node.get("modifyOn"));
            }
            JsonArray step = new JsonArray();
            step.add(item);
            nodes.add(step);
        }
        detail.add("aprvFlowNodeItems", nodes);
        if (document.has("agent")) {
            int step = state(document) < NOT_HANDLED ? 0 : state(document) < HANDLED ? 1 : 2;
            detail.add("agenterName", user(company, document.get("agent").getAsLong()).get("displayName"));
            detail.addProperty("agenterStateDesc", step == 0 ? "未开始" : STATES[state(document)]);
            detail.addProperty("agenterColorRgb", NODE_COLOURS[step]);
        }
        JsonArray operations = new JsonArray();
        int state = document.get("state").getAsInt();
        if (approver(document) == me) {
            for (String operation : new String[] {"PASS", "VETO", "BACK", "TURN"}) {
                operations.add(operation);
            }
        } else if (document.get("applicant").getAsLong() == me && (state == MODIFY || state == VETO)) {
            operations.add("MODIFY");
        } else if (document.has("agent") && document.get("agent").getAsLong() == me && (state == NOT_HANDLED || state == HANDLING)) {
            operations.add(state == NOT_HANDLED ? "HANDLING" : "HANDLED");
        } else if (document.get("applicant").getAsLong() == me && state == HANDLED) {
            operations.add("CONFIRM");
        }
        detail.add("operateStatus", operations);
        return detail;
    }

    /** The document's flow as the state screen reads it: its name, who acts now, and each node. */
    private static JsonObject process(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        JsonObject document = document(kept(call), call.require("id"));
        JsonObject process = new JsonObject();
        process.add("processName", document.get("flowName"));
        if (approver(document) != 0) {
            JsonObject executor = new JsonObject();
            executor.add("name", user(company, approver(document)).get("displayName"));
            executor.addProperty("status", 1);
            process.add("exectorNode", executor);
        }
        JsonArray items = new JsonArray();
        for (JsonElement element : document.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("name", user(company, node.get("approver").getAsLong()).get("displayName"));
            item.addProperty("operateType", node.has("operateType") ? node.get("operateType").getAsInt() : 0);
            item.add("status", node.get("state"));
            item.add("finishTime", node.get("modifyOn"));
            items.add(item);
        }
        process.add("items", items);
        return process;
    }

    /** Adds an opinion (the user's words on the document, or what an operation said) to the document. */
    private static void dynamic(Call call, JsonObject document, long author, String title, String content) {
        JsonObject dynamic = new JsonObject();
        dynamic.addProperty("id", String.valueOf(call.store().nextId()));
        dynamic.addProperty("author", author);
        dynamic.addProperty("createDate", now());
        dynamic.addProperty("title", title);
        dynamic.addProperty("content", content);
        dynamic.add("fileList", files(call));
        document.getAsJsonArray("dynamics").add(dynamic);
    }

    /** An opinion as the opinion list reads it. */
    private static JsonObject opinion(JsonObject company, JsonObject document, JsonObject dynamic) {
        JsonObject author = user(company, dynamic.get("author").getAsLong());
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(dynamic.get("author").getAsLong()));
        user.add("userId", author.get("userId"));
        user.add("displayName", author.get("displayName"));
        JsonObject content = new JsonObject();
        content.add("dynamicId", dynamic.get("id"));
        content.add("orderId", document.get("id"));
        content.add("title", dynamic.get("title"));
        content.add("content", dynamic.get("content"));
        content.add("fileList", dynamic.get("fileList"));
        JsonObject opinion = new JsonObject();
        opinion.add("id", dynamic.get("id"));
        opinion.add("orderId", document.get("id"));
        opinion.add("createDate", dynamic.get("createDate"));
        opinion.add("createUser", user);
        opinion.add("content", content);
        opinion.add("commentList", new JsonArray());
        return opinion;
    }

    private static Object attention(Call call, boolean follow) throws Refusal {
        JsonObject account = call.account();
        long me = me(call.company(account), account);
        JsonArray attention = document(kept(call), call.require("documentId")).getAsJsonArray("attention");
        for (int i = attention.size() - 1; i >= 0; i--) {
            if (attention.get(i).getAsLong() == me) {
                attention.remove(i);
            }
        }
        if (follow) {
            attention.add(me);
        }
        return new JsonObject();
    }

    /** The current approver passes, vetoes, returns or hands on the document; answers the message the app shows. */
    private static JsonObject operate(Call call, String operation) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long me = me(company, account);
        JsonObject document = document(kept(call), call.require("documentId"));
        if (approver(document) != me) {
            throw new Refusal(Refusal.BAD_REQUEST, "该申请不在你的审批中");
        }
        JsonArray nodes = document.getAsJsonArray("nodes");
        int index = document.get("node").getAsInt();
        JsonObject node = nodes.get(index).getAsJsonObject();
        String description = call.field("description");
        String message;
        if ("TURN".equals(operation)) {
            long target = Long.parseLong(call.require("turnUserId"));
            if (TaskModule.member(company, target) == null) {
                throw new Refusal(Refusal.BAD_REQUEST, "转交人不存在");
            }
            node.addProperty("approver", target);
            node.addProperty("operateType", 1);
            message = "已转交给" + user(company, target).get("displayName").getAsString();
        } else if ("PASS".equals(operation)) {
            node.addProperty("state", 2);
            node.addProperty("operateType", 5);
            if (index + 1 < nodes.size()) {
                document.addProperty("node", index + 1);
                nodes.get(index + 1).getAsJsonObject().addProperty("state", 1);
            } else {
                document.addProperty("state", document.has("agent") ? NOT_HANDLED : PASS);
            }
            message = "审批通过";
        } else {
            boolean veto = "VETO".equals(operation);
            node.addProperty("state", veto ? 3 : 4);
            node.addProperty("operateType", veto ? 7 : 3);
            document.addProperty("state", veto ? VETO : MODIFY);
            document.addProperty("remark", description == null ? "" : description);
            message = veto ? "已驳回" : "已退回";
        }
        node.addProperty("modifyOn", now());
        document.addProperty("modifyOn", now());
        if (!holds(document.getAsJsonArray("handledBy"), me)) {
            document.getAsJsonArray("handledBy").add(me);
        }
        if (description != null) {
            String[] titles = {"PASS", "通过", "VETO", "驳回", "BACK", "退回", "TURN", "转交"};
            for (int i = 0; i < titles.length; i += 2) {
                if (titles[i].equals(operation)) {
                    dynamic(call, document, me, titles[i + 1], description);
                }
            }
        }
        JsonObject messages = new JsonObject();
        messages.addProperty("message", message);
        return messages;
    }

    private static int state(JsonObject document) {
        return document.get("state").getAsInt();
    }

    /**
     * The agent starts or finishes handling a passed document, or the applicant confirms it was
     * handled (step: path, who may, from state, to state, message).
     */
    private static JsonObject handle(Call call, String[] step) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long me = me(company, account);
        JsonObject document = document(kept(call), call.require("documentId"));
        JsonElement actor = document.get(step[1]);
        if (actor == null || actor.isJsonNull() || actor.getAsLong() != me || state(document) != Integer.parseInt(step[2])) {
            throw new Refusal(Refusal.BAD_REQUEST, "该申请当前不能办理");
        }
        document.addProperty("state", Integer.parseInt(step[3]));
        document.addProperty("modifyOn", now());
        if (call.field("description") != null) {
            dynamic(call, document, me, step[4], call.field("description"));
        }
        JsonObject messages = new JsonObject();
        messages.addProperty("message", step[4]);
        return messages;
    }

    /** A form's icon: a plain square of the form's own colour. */
    private static byte[] icon(String path) {
        Color[] colours = {new Color(0x3F, 0x8F, 0xE8), new Color(0x4C, 0xAF, 0x50)};
        int index = path.charAt(path.lastIndexOf('/') + 1) - '0';
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colours[index % colours.length]);
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
