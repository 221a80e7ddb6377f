// Stand-in for the CRM server: marketing activities. It answers /activity/filterReq (the list's
// filters: none beyond the name search), /activity/createView (the company's activity form, kept
// with the company), /activity/selectCheckApprove (whether saving goes through an approval: no flow
// is set up here, so no), /activity/createSaveReq (keeps the activity the app posts, planned, and
// answers its id), /activity/list (pages of the kept activities, by a searched name, newest first),
// /activity/listView (the activity a customer came by, for the opportunity and contract forms),
// /activity/detail (a kept activity's name, dates and state), /activity/editView (its form with
// the saved values), /activity/loadFeeds (the company's feeds about it),
// /activity/shareGetQrCode (keeps the link the user shares for the activity and answers it) and
// /activity/shareGetExistQrCode (the kept link, none before one is shared), and the activity's
// leads, kept with the leads where the lead module keeps them (the store module "leads"):
// /activity/addTrail (keeps a new lead of the activity, as the lead module keeps a lead),
// /activity/listTrail (the leads related to the activity), /activity/relativeTrailList (the leads
// of no activity, to relate) and /activity/relativeTrail (relates the chosen leads).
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
        {"address", "活动地址", "text", "false", "true"},
        {"cost", "活动成本", "number", "false", "true"},
        {"remark", "备注", "textarea", "false", "false"}};

    /** The state a new activity is in: its code and text. */
    static final String[] PLANNED = {"4001", "计划中"};

    /** Rows per page of a list. */
    static final int PAGE_SIZE = 20;

    @Override
    public void install(CrmServer server) {
        server.on("/activity/filterReq", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                kept(call);
                return new JsonArray();
            }
        });
        server.on("/activity/createView", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject view = new JsonObject();
                view.add("items", FormRecords.items(kept(call), null));
                view.add("entity", new JsonObject());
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
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject entity : FormRecords.owned(call, kept(call))) {
                    if (name == null || entity.get("name").getAsString().contains(name)) {
                        rows.add(row(entity));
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
                if (activity != null && kept(call).getAsJsonObject("items").has(activity.getAsString())) {
                    rows.add(row(kept(call).getAsJsonObject("items").getAsJsonObject(activity.getAsString())));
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
        server.on("/activity/detail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject entity = FormRecords.found(kept(call), call.require("id"), "活动不存在");
                JsonObject detail = row(entity);
                detail.addProperty("state", entity.get("stateCode").getAsString());
                detail.addProperty("stateCode", entity.get("state").getAsInt());
                detail.addProperty("stateDesc", entity.get("stateCode").getAsString());
                return detail;
            }
        });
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
                rows.add(lead.deepCopy());
            }
        }
        Collections.reverse(rows);
        return FormRecords.page(call, rows, PAGE_SIZE);
    }

    /** A list row of the kept activity. */
    private static JsonObject row(JsonObject entity) {
        JsonObject row = new JsonObject();
        for (String property : new String[] {"id", "name", "ownerId", "createdDate", "updatedDate", "stateCode", "state"}) {
            row.add(property, entity.get(property));
        }
        return row;
    }

    private static JsonObject kept(Call call) throws Refusal {
        return FormRecords.kept(call, "activities", FIELDS, new FormRecords.Form() {
            @Override
            void field(Call call, JsonObject field, String[][] rows, int i) {
                field.addProperty("comboxid", -1);
                field.addProperty("isFilter", false);
            }
        });
    }
}
