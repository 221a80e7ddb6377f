// Stand-in for the CRM server: work reports (daily, weekly and monthly). It answers
// /workreport/addWorkReport (a report or draft saved from the multipart form the app posts; with an
// id it updates that report), /workreport/findMyReport (a page of one user's reports, the signed-in
// user's by default), /workreport/findCCtoMe (copied to me), /workreport/findUncheckedReport and
// /workreport/findCheckedReport (waiting for my review, reviewed by me) and /workreport/get (a
// report's detail with its check info), all from what is kept; a report's files are the uploaded
// files its form names.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Work reports ({@code workreports}: the reports of each company by its dbid, oldest first), each
 * {id, type, reporter, reportName, content, plan, realize, startdate, enddate, checkerIds, ccIds,
 * isdraft ("0" a draft), status (0 unread, 1 read), checkInfo [{checkerId, status}], files, ...}.
 */
public final class WorkReportModule implements Module {

    /** The list ranges: mine, copied to me, waiting for my review, reviewed by me. */
    static final int MINE = 0;
    static final int COPIED = 1;
    static final int UNCHECKED = 2;
    static final int CHECKED = 3;

    static final String[] TEXTS = {"content", "plan", "realize", "startdate", "enddate", "checkerIds", "ccIds"};

    @Override
    public void install(CrmServer server) {
        server.on("/workreport/addWorkReport", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                long me = TaskModule.userId(company, account);
                String draft = call.field("isdraft");
                boolean isDraft = "0".equals(draft);
                JsonObject report;
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                if (call.field("id") != null) {
                    report = find(call.store(), company, call.field("id"));
                } else {
                    report = new JsonObject();
                    report.addProperty("id", call.store().nextId());
                    report.addProperty("reporter", me);
                    report.addProperty("userId", me);
                    report.addProperty("createdBy", me);
                    report.add("reportName", company.getAsJsonObject("members")
                            .getAsJsonObject(account.get("userName").getAsString()).get("displayName"));
                    report.addProperty("createdDate", now);
                    report.addProperty("createTime", now);
                    report.add("files", new JsonArray());
                    reports(call.store(), company).add(report);
                }
                try {
                    report.addProperty("type", Integer.parseInt(call.require("type")));
                } catch (NumberFormatException e) {
                    throw new Refusal(Refusal.BAD_REQUEST, "参数有误 type");
                }
                if (!isDraft && (call.field("content") == null || call.field("checkerIds") == null)) {
                    throw new Refusal(Refusal.BAD_REQUEST, "请填写报告总结和批阅人");
                }
                for (String name : TEXTS) {
                    if (call.field(name) != null) {
                        report.addProperty(name, call.field(name));
                    }
                }
                if (call.field("fileKeyList") != null) {
                    report.add("files", UploadModule.posted(call));
                }
                report.addProperty("isdraft", isDraft ? "0" : "1");
                report.addProperty("status", 0);
                report.addProperty("updatedDate", now);
                JsonArray checkInfo = new JsonArray();
                for (String checker : ids(report, "checkerIds")) {
                    JsonObject info = new JsonObject();
                    info.addProperty("checkerId", Long.parseLong(checker));
                    info.addProperty("status", 0);
                    checkInfo.add(info);
                }
                report.add("checkInfo", checkInfo);
                return report;
            }
        });
        server.on("/workreport/findMyReport", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call, MINE);
            }
        });
        server.on("/workreport/findCCtoMe", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call, COPIED);
            }
        });
        server.on("/workreport/findUncheckedReport", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call, UNCHECKED);
            }
        });
        server.on("/workreport/findCheckedReport", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call, CHECKED);
            }
        });
        server.on("/workreport/get", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject report = find(call.store(), call.company(account), call.require("id")).deepCopy();
                JsonObject discussion = new JsonObject();
                discussion.addProperty("currentPage", 1);
                discussion.addProperty("totalPages", 1);
                discussion.addProperty("totalCount", 0);
                discussion.add("items", new JsonArray());
                report.add("dynamicResult", discussion);
                return report;
            }
        });
    }

    /** The kept reports of the company, made on first use. */
    static JsonArray reports(Store store, JsonObject company) {
        JsonObject all = store.module("workreports");
        String dbid = company.get("dbid").getAsString();
        if (!all.has(dbid)) {
            all.add(dbid, new JsonArray());
        }
        return all.getAsJsonArray(dbid);
    }

    static JsonObject find(Store store, JsonObject company, String id) throws Refusal {
        for (JsonElement element : reports(store, company)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new Refusal(Refusal.BAD_REQUEST, "报告不存在或已被删除!");
    }

    private static List<String> ids(JsonObject report, String name) {
        List<String> ids = new ArrayList<>();
        if (report.has(name)) {
            for (String id : report.get(name).getAsString().split(",")) {
                if (id.trim().matches("\\d+")) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /** The check status (0 unread, 1 read) of the checker on the report, or -1 if not a checker. */
    private static int checkStatus(JsonObject report, long checker) {
        for (JsonElement element : report.getAsJsonArray("checkInfo")) {
            JsonObject info = element.getAsJsonObject();
            if (info.get("checkerId").getAsLong() == checker) {
                return info.get("status").getAsInt();
            }
        }
        return -1;
    }

    /** A page of the reports of the range, newest first, narrowed by type. */
    static JsonObject page(Call call, int range) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long me = TaskModule.userId(company, account);
        String type = call.field("type");
        String user = call.field("userId");
        long owner = user == null ? me : Long.parseLong(user);
        List<JsonObject> seen = new ArrayList<>();
        for (JsonElement element : reports(call.store(), company)) {
            JsonObject report = element.getAsJsonObject();
            boolean draft = "0".equals(report.get("isdraft").getAsString());
            long reporter = report.get("reporter").getAsLong();
            boolean shown;
            if (range == MINE) {
                // Drafts are seen by their writer alone.
                shown = reporter == owner && (!draft || reporter == me);
            } else if (range == COPIED) {
                shown = !draft && ids(report, "ccIds").contains(String.valueOf(me));
            } else {
                int status = checkStatus(report, me);
                shown = !draft && status == (range == UNCHECKED ? 0 : 1);
            }
            if (shown && (type == null || report.get("type").getAsString().equals(type))) {
                seen.add(report);
            }
        }
        Collections.reverse(seen);
        int limit = call.field("limit") == null ? 20 : Integer.parseInt(call.field("limit"));
        int current = call.field("currentPage") == null ? 1 : Integer.parseInt(call.field("currentPage"));
        return FormRecords.page(seen, current, limit);
    }
}
