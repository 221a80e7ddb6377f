// Stand-in for the CRM server: marketing activities. It answers /activity/filterReq (the list's
// filters: none beyond the name search), /activity/createView (the company's activity form, kept
// with the company), /activity/selectCheckApprove (whether saving goes through an approval: no flow
// is set up here, so no), /activity/createSaveReq (keeps the activity the app posts, planned, and
// answers its id), /activity/list (pages of the kept activities, by a searched name, newest first),
// /activity/listView (the activity a customer came by, for the opportunity and contract forms),
// /activity/detail (a kept activity's name, start and end times and state), /activity/editView (its
// form with the saved values), /activity/loadFeeds (the company's feeds about it),
// /activity/shareGetQrCode (keeps the link the user shares for the activity and answers it) and
// /activity/shareGetExistQrCode (the kept link, none before one is shared), and the activity's
// leads, kept with the leads where the lead module keeps them (the store module "leads"):
// /activity/addTrail (keeps a new lead of the activity, as the lead module keeps a lead),
// /activity/listTrail (the leads related to the activity), /activity/relativeTrailList (the leads
// of no activity, to relate) and /activity/relativeTrail (relates the chosen leads). The form asks
// the start and end times, whether people sign up (with the items of the sign-up form, from
// /activity/createView's "fromItems" and the sign-up form field's choices, by which the detail
// names them) and whether and how it charges. Sign-ups, made by outside people on the activity's
// page (Console.signUp), are leads of the activity: /activity/filterSignReq (the sign-up list's
// filters: none beyond the state), /activitySign/listView (the activity's leads with their sign-up
// state, by state and name), /activitySign/entry, /activitySign/payment and /activitySign/sign (sign
// up, pay and sign in the chosen ones), /activitySign/getQRCode (the sign-up and sign-in pages'
// links and their QR codes) and /activitySign/qrCode (draws the QR code of a text, with zxing).
// The activity's statistics: /activity/analysisList (the analyses offered) and
// /activity/analysis/listLeads (the activity's leads an analysis page asks for, by its filters); the
// sign-up list takes the same filters. /leads/newDetail answers a lead of the activity (opened from
// the activity's lists) as /leads/detail does.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The marketing activities of each company, kept under the module "activities" by the company's dbid.
 */
public final class MarketModule implements Module {

    /** The activity form a new company starts with: mapping name, label, type, required, common. */
    static final String[][] FIELDS = {
        {"name", "活动名称", "text", "true", "true"},
        {"startDate", "开始时间", "fdt", "false", "true"},
        {"endDate", "结束时间", "fdt", "false", "true"},
        {"address", "活动地址", "text", "false", "true"},
        {"cost", "活动成本", "number", "false", "true"},
        {"remark", "备注", "textarea", "false", "false"},
        {"needApply", "是否报名", "combobox", "false", "true"},
        {"applyForm", "报名表单", "combobox", "false", "true"},
        {"needCharge", "是否收费", "combobox", "false", "true"},
        {"chargeAmount", "收费标准", "number", "false", "true"},
        {"chargeMode", "收费方式", "combobox", "false", "true"}};

    /** The choices of the form's yes-or-no fields and of its charge mode ("(/unit)" as the payment reads it). */
    static final String[] YES_NO = {"是", "否"};
    static final String[] CHARGE_MODES = {"按人收费(/人)", "按场收费(/场)"};

    /** The items a sign-up form may ask for: mapping name, label; name and mobile asked always. */
    static final String[][] SIGN_ITEMS = {{"name", "姓名"}, {"mobile", "手机"}, {"compName", "公司名称"},
        {"position", "职位"}, {"email", "邮箱"}};

    /** A sign-up's state (1 not signed up, 2 signed up, 3 paid, 4 signed in), as a free and as a paid activity shows it. */
    static final String[] FREE_STATES = {"未报名", "已报名", "已报名", "已签到"};
    static final String[] PAID_STATES = {"未报名", "已报名未付费", "已付费未签到", "已签到"};

    /** The state a new activity is in: its code and text. */
    static final String[] PLANNED = {"4001", "计划中"};

    /** The analyses of an activity its statistics offer (pages of the statistics site): module and name. */
    static final String[][] ANALYSES = {{"activity_leads", "线索分析"}, {"activity_customer", "客户分析"},
        {"activity_sign", "报名签到分析"}};

    /** Rows per page of a list. */
    static final int PAGE_SIZE = 20;

    @Override
    public void install(CrmServer server) {
        Action noFilters = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                kept(call);
                return new JsonArray();
            }
        };
        server.on("/activity/filterReq", noFilters);
        server.on("/activity/filterSignReq", noFilters);
        server.on("/activity/createView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept, null));
                JsonObject entity = new JsonObject();
                JsonArray items = kept.getAsJsonArray("signItems");
                entity.addProperty("applyForm", items.get(0).getAsJsonObject().get("id").getAsString() + ","
                        + items.get(1).getAsJsonObject().get("id").getAsString());
                view.add("entity", entity);
                view.add("fromItems", items.deepCopy());
                return view;
            }
        });
        server.on("/activity/selectCheckApprove", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject approval = new JsonObject();
                approval.addProperty("isApprove", false);
                return approval;
            }
        });
        server.on("/activity/createSaveReq", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.posted(call, kept);
                if (!entity.has("name") || entity.get("name").getAsString().trim().isEmpty()) {
                    throw new Refusal(Refusal.BAD_REQUEST, "活动名称未填写");
                }
                long id = call.store().nextId();
                String owner = FormRecords.owner(call, account);
                FormRecords.keep(kept, entity, id, owner, FormRecords.ownerName(call.company(account), owner), account);
                entity.addProperty("state", PLANNED[0]);
                entity.addProperty("stateCode", PLANNED[1]);
                JsonObject info = new JsonObject();
                info.addProperty("activityId", id);
                info.addProperty("isSubmmit", false);
                return info;
            }
        });
        server.on("/activity/list", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String name = call.field("name");
                JsonObject kept = kept(call);
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject entity : FormRecords.owned(call, kept)) {
                    if (name == null || entity.get("name").getAsString().contains(name)) {
                        rows.add(row(kept, entity));
                    }
                }
                Collections.reverse(rows);
                return FormRecords.page(call, rows, PAGE_SIZE);
            }
        });
        server.on("/activity/listView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                // The activity the customer of "cust_id" came by (its "activityId"); none for a
                // customer without one, or for an id no customer has.
                JsonObject customers = call.store().module("customers").getAsJsonObject(call.company(call.account()).get("dbid").getAsString());
                JsonElement customer = customers == null ? null : customers.getAsJsonObject("items").get(call.require("cust_id"));
                JsonElement activity = customer == null ? null : customer.getAsJsonObject().get("activityId");
                List<JsonObject> rows = new ArrayList<>();
                JsonObject kept = kept(call);
                if (activity != null && kept.getAsJsonObject("items").has(activity.getAsString())) {
                    rows.add(row(kept, kept.getAsJsonObject("items").getAsJsonObject(activity.getAsString())));
                }
                return FormRecords.page(call, rows, PAGE_SIZE);
            }
        });
        server.on("/activity/editView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("activityId"), "活动不存在");
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept, entity));
                view.add("entity", entity.deepCopy());
                view.add("fromItems", kept.getAsJsonArray("signItems").deepCopy());
                return view;
            }
        });
        server.on("/activity/loadFeeds", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return FormRecords.feeds(call, "activityId");
            }
        });
        server.on("/activity/shareGetExistQrCode", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("activityId"), "活动不存在");
                return entity.has("shareLink") ? shared(entity) : null;
            }
        });
        server.on("/activity/shareGetQrCode", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("activityId"), "活动不存在");
                entity.addProperty("shareLink", call.require("url"));
                return shared(entity);
            }
        });
        server.on("/activity/listTrail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return leads(call, FormRecords.found(kept(call), call.require("id"), "活动不存在").get("id").getAsString());
            }
        });
        server.on("/activity/addTrail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String activity = FormRecords.found(kept(call), call.require("activityId"), "活动不存在").get("id").getAsString();
                JsonObject account = call.account();
                JsonObject leads = TrailModule.kept(call);
                call.require("compName");
                call.require("name");
                JsonObject lead = FormRecords.posted(call, leads);
                TrailModule.status(leads, lead);
                lead.addProperty("activityId", activity);
                String owner = FormRecords.owner(call, account);
                FormRecords.keep(leads, lead, call.store().nextId(), owner, FormRecords.ownerName(call.company(account), owner), account);
                return TrailModule.row(lead);
            }
        });
        server.on("/activity/relativeTrailList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                FormRecords.found(kept(call), call.require("id"), "活动不存在");
                return leads(call, null);
            }
        });
        server.on("/activity/relativeTrail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String activity = FormRecords.found(kept(call), call.require("activityId"), "活动不存在").get("id").getAsString();
                JsonObject leads = companyLeads(call);
                for (String id : call.require("leadsIds").split(",")) {
                    if (!id.isEmpty()) {
                        FormRecords.found(leads, id, "线索不存在").addProperty("activityId", activity);
                    }
                }
                return "";
            }
        });
        server.on("/activitySign/listView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject activity = FormRecords.found(kept, call.require("activityId"), "活动不存在");
                String[] states = YES_NO[0].equals(label(kept, activity, "needCharge")) ? PAID_STATES : FREE_STATES;
                int search = call.field("search") == null ? 0 : Integer.parseInt(call.field("search"));
                String name = call.field("name");
                List<JsonObject> rows = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : companyLeads(call).getAsJsonObject("items").entrySet()) {
                    JsonObject lead = entry.getValue().getAsJsonObject();
                    int status = lead.has("signStatus") ? lead.get("signStatus").getAsInt() : 1;
                    if (lead.has("activityId") && lead.get("activityId").getAsString().equals(activity.get("id").getAsString())
                            && (search == 0 || search == status) && (name == null || lead.get("name").getAsString().contains(name))) {
                        JsonObject row = new JsonObject();
                        row.add("id", lead.get("id"));
                        row.addProperty("source", 2);
                        row.add("originName", lead.get("name"));
                        row.add("createdDate", lead.get("createdDate"));
                        row.addProperty("status", status);
                        row.addProperty("statusVal", states[status - 1]);
                        row.addProperty("payStandar", activity.has("chargeAmount") ? activity.get("chargeAmount").getAsDouble() : 0);
                        for (String paid : new String[] {"paidPeople", "paidAmount", "payment"}) {
                            row.add(paid, lead.get(paid));
                        }
                        if (filtered(call, row)) {
                            rows.add(row);
                        }
                    }
                }
                FormRecords.sort(call, rows, true, "1".equals(call.field("desc")));
                return FormRecords.page(call, rows, PAGE_SIZE);
            }
        });
        server.on("/activitySign/entry", signing(2));
        server.on("/activitySign/payment", signing(3));
        server.on("/activitySign/sign", signing(4));
        server.on("/activitySign/getQRCode", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String id = FormRecords.found(kept(call), call.require("activityId"), "活动不存在").get("id").getAsString();
                JsonObject codes = new JsonObject();
                for (String[] sign : new String[][] {{"link", "qrCode", "in"}, {"applyLink", "applyQrCode", "apply"}}) {
                    String link = call.baseUrl() + "/activitySign/page?activityId=" + id + "&sign=" + sign[2];
                    codes.addProperty(sign[0], link);
                    try {
                        codes.addProperty(sign[1], call.baseUrl() + "/activitySign/qrCode?text=" + java.net.URLEncoder.encode(link, "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return codes;
            }
        });
        server.on("/activitySign/qrCode", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return new CrmServer.Raw("image/png", qrCode(call.require("text")));
            }
        });
        server.on("/activity/analysisList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                kept(call);
                JsonArray menu = new JsonArray();
                for (int i = 0; i < ANALYSES.length; i++) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("type", i + 1);
                    entry.addProperty("module", ANALYSES[i][0]);
                    entry.addProperty("name", ANALYSES[i][1]);
                    entry.addProperty("picUrl", "");
                    menu.add(entry);
                }
                return menu;
            }
        });
        server.on("/activity/analysis/listLeads", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String activity = FormRecords.found(kept(call), call.require("activityId"), "活动不存在").get("id").getAsString();
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject lead : FormRecords.owned(call, companyLeads(call))) {
                    if (lead.has("activityId") && activity.equals(lead.get("activityId").getAsString()) && filtered(call, lead)) {
                        rows.add(followed(TrailModule.row(lead)));
                    }
                }
                Collections.reverse(rows);
                return FormRecords.page(call, rows, PAGE_SIZE);
            }
        });
        server.on("/leads/newDetail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject leads = TrailModule.kept(call);
                JsonObject lead = FormRecords.found(leads, call.require("id"), "线索不存在");
                if (!lead.has("activityId") || !lead.get("activityId").getAsString().equals(call.require("activityId"))) {
                    throw new Refusal(CrmServer.NOT_FOUND, "线索不存在");
                }
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(leads, lead, "status", "statuses"));
                view.add("entity", lead.deepCopy());
                view.add("tags", new JsonArray());
                return view;
            }
        });
        server.on("/activity/detail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject entity = FormRecords.found(kept, call.require("id"), "活动不存在");
                JsonObject detail = row(kept, entity);
                detail.addProperty("needApplyCode", label(kept, entity, "needApply"));
                detail.addProperty("needChargeCode", label(kept, entity, "needCharge"));
                detail.addProperty("state", entity.get("stateCode").getAsString());
                detail.addProperty("stateCode", entity.get("state").getAsInt());
                detail.addProperty("stateDesc", entity.get("stateCode").getAsString());
                return detail;
            }
        });
    }

    /**
     * Whether the record holds, for each of the request's "filters" (a JSON list of filter, type
     * and values, as the analysis pages send them), one of the filter's values (comma separated).
     */
    private static boolean filtered(Call call, JsonObject record) {
        if (call.field("filters") == null) {
            return true;
        }
        for (JsonElement filter : new com.google.gson.JsonParser().parse(call.field("filters")).getAsJsonArray()) {
            String property = filter.getAsJsonObject().get("filter").getAsString();
            JsonElement value = record.get(property);
            if (value == null || !java.util.Arrays.asList(filter.getAsJsonObject().get("values").getAsString().split(","))
                    .contains(value.getAsString())) {
                return false;
            }
        }
        return true;
    }

    /** The activity's shared link (no QR picture is drawn here). */
    private static JsonObject shared(JsonObject entity) {
        JsonObject shared = new JsonObject();
        shared.add("link", entity.get("shareLink"));
        return shared;
    }

    /** The company's leads as the lead module keeps them (under "leads"), none before the first. */
    private static JsonObject companyLeads(Call call) throws Refusal {
        JsonObject leads = call.store().module("leads").getAsJsonObject(call.company(call.account()).get("dbid").getAsString());
        if (leads == null) {
            leads = new JsonObject();
            leads.add("items", new JsonObject());
        }
        return leads;
    }

    /** A page of the company's leads of the activity, or (activity null) of those of no activity. */
    private static JsonObject leads(Call call, String activity) throws Refusal {
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : companyLeads(call).getAsJsonObject("items").entrySet()) {
            JsonObject lead = entry.getValue().getAsJsonObject();
            JsonElement of = lead.get("activityId");
            if (activity == null ? of == null : of != null && activity.equals(of.getAsString())) {
                rows.add(followed(lead.deepCopy()));
            }
        }
        Collections.reverse(rows);
        return FormRecords.page(call, rows, PAGE_SIZE);
    }

    /**
     * The lead's row with what the activity's lead lists show besides: assigned (every kept lead has
     * its owner) and the days since it was last changed, as the lists word it.
     */
    private static JsonObject followed(JsonObject row) {
        long days;
        try {
            days = (System.currentTimeMillis() - new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(row.get("updatedDate").getAsString()).getTime()) / (24L * 60 * 60 * 1000);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        row.addProperty("distributeStatusVal", "已分配");
        row.addProperty("lastFollowPeriodVal", days + "天未跟进");
        return row;
    }

    /** A list row of the kept activity, with its start and end times and its sign-up and charge settings. */
    private static JsonObject row(JsonObject kept, JsonObject entity) {
        JsonObject row = new JsonObject();
        for (String property : new String[] {"id", "name", "startDate", "endDate", "ownerId", "createdDate", "updatedDate", "stateCode", "state", "chargeAmount"}) {
            row.add(property, entity.get(property));
        }
        for (String property : new String[] {"needApply", "needCharge", "chargeMode"}) {
            row.addProperty(property, label(kept, entity, property));
        }
        return row;
    }

    /** The label of the activity's choice in the form's field of the mapping ("否" for a yes-or-no field not chosen). */
    private static String label(JsonObject kept, JsonObject entity, String mapping) {
        for (JsonElement field : kept.getAsJsonArray("fields")) {
            if (mapping.equals(field.getAsJsonObject().get("mappingName").getAsString()) && entity.has(mapping)) {
                for (JsonElement value : field.getAsJsonObject().getAsJsonArray("values")) {
                    if (value.getAsJsonObject().get("id").getAsString().equals(entity.get(mapping).getAsString())) {
                        return value.getAsJsonObject().get("lable").getAsString();
                    }
                }
            }
        }
        return "chargeMode".equals(mapping) ? null : YES_NO[1];
    }

    /** The action that puts the sign-ups the request names in the state (see {@link #sign(Call, int)}). */
    private static Action signing(final int state) {
        return new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return sign(call, state);
            }
        };
    }

    /**
     * Puts the sign-ups of the request's ids (leads of the activity, comma separated) in the state
     * (never back): signed up, paid (the amounts and people posted, due the activity's charge for
     * each person) or signed in.
     */
    private static String sign(Call call, int state) throws Refusal {
        JsonObject activity = FormRecords.found(kept(call), call.require("activityId"), "活动不存在");
        String[] ids = call.require("id").split(",");
        String[] amounts = call.field("amount") == null ? null : call.field("amount").split(",");
        String[] people = call.field("people") == null ? null : call.field("people").split(",");
        JsonObject leads = companyLeads(call);
        for (int i = 0; i < ids.length; i++) {
            JsonObject lead = FormRecords.found(leads, ids[i], "报名不存在");
            if (!lead.has("activityId") || !lead.get("activityId").getAsString().equals(activity.get("id").getAsString())) {
                throw new Refusal(CrmServer.NOT_FOUND, "报名不存在");
            }
            if (state == 3) {
                lead.addProperty("paidAmount", amounts[i]);
                lead.addProperty("paidPeople", Integer.parseInt(people[i]));
                lead.addProperty("payment", String.valueOf(activity.get("chargeAmount").getAsDouble() * Integer.parseInt(people[i])));
            }
            lead.addProperty("signStatus", Math.max(state, lead.has("signStatus") ? lead.get("signStatus").getAsInt() : 1));
        }
        return "";
    }

    /**
     * Keeps a sign-up made on the activity's page by an outside person, with the values posted by
     * the lead form's mapping names: a lead of the activity, owned by the activity's owner, signed up.
     */
    static JsonObject signUp(Call call, JsonObject company, String activityId) throws Refusal {
        JsonObject kept = kept(call, company);
        JsonObject activity = FormRecords.found(kept, activityId, "活动不存在");
        if (!YES_NO[0].equals(label(kept, activity, "needApply"))) {
            throw new Refusal(Refusal.BAD_REQUEST, "活动未开放报名");
        }
        JsonObject leads = TrailModule.kept(call, company);
        JsonObject lead = FormRecords.posted(call, leads);
        TrailModule.status(leads, lead);
        lead.add("activityId", activity.get("id"));
        lead.addProperty("signStatus", 2);
        String owner = activity.get("ownerId").getAsString();
        JsonObject by = new JsonObject();
        by.addProperty("userId", owner);
        FormRecords.keep(leads, lead, call.store().nextId(), owner, FormRecords.ownerName(company, owner), by);
        return lead;
    }

    /** The PNG of the QR code of the text. */
    private static byte[] qrCode(String text) {
        try {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(matrix.getWidth(), matrix.getHeight(),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (com.google.zxing.WriterException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject kept(Call call) throws Refusal {
        return kept(call, call.company(call.account()));
    }

    /**
     * The company's activities and form: its yes-or-no fields and charge mode with their choices,
     * the sign-up form (with those items as its choices) under whether to sign up, the charge under
     * whether to charge; and the items a sign-up form may ask for.
     */
    private static JsonObject kept(Call call, JsonObject company) {
        return FormRecords.kept(call, company, "activities", FIELDS, new FormRecords.Form() {
            final Map<String, String> ids = new java.util.HashMap<>();
            JsonArray signItems;

            @Override
            void begin(Call call, JsonObject kept) {
                JsonArray items = new JsonArray();
                for (String[] item : SIGN_ITEMS) {
                    JsonObject field = new JsonObject();
                    field.addProperty("id", call.store().nextId());
                    field.addProperty("mappingName", item[0]);
                    field.addProperty("lable", item[1]);
                    field.addProperty("ftype", "text");
                    items.add(field);
                }
                kept.add("signItems", items);
                signItems = items;
            }

            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                String mapping = rows[i][0];
                ids.put(mapping, field.get("id").getAsString());
                field.addProperty("comboxid", -1);
                field.addProperty("isFilter", false);
                if ("needApply".equals(mapping) || "needCharge".equals(mapping)) {
                    field.add("values", FormRecords.labelled(call, YES_NO));
                    field.addProperty("has_default_value", true);
                    field.add("defaultValue", field.getAsJsonArray("values").get(1).getAsJsonObject().get("id"));
                } else if ("chargeMode".equals(mapping)) {
                    field.add("values", FormRecords.labelled(call, CHARGE_MODES));
                } else if ("applyForm".equals(mapping)) {
                    field.add("values", signItems.deepCopy());
                }
                String parent = "applyForm".equals(mapping) || "needCharge".equals(mapping) ? "needApply"
                        : "chargeAmount".equals(mapping) || "chargeMode".equals(mapping) ? "needCharge" : null;
                if (parent != null) {
                    field.addProperty("parentId", Long.parseLong(ids.get(parent)));
                }
            }
        });
    }
}
