// Stand-in for the CRM server: work reports (daily, weekly and monthly). It answers
// /workreport/addWorkReport (a report or draft saved from the multipart form the app posts; with an
// id it updates that report), /workreport/findMyReport (a page of one user's reports, the signed-in
// user's by default), /workreport/findCCtoMe (copied to me), /workreport/findUncheckedReport and
// /workreport/findCheckedReport (waiting for my review, reviewed by me) and /workreport/get (a
// report's detail with its check info, its log, its checkers' reviews and the replies posted to it
// on /feed/createGroup), /workreport/approvalReport (a checker's review, with the uploaded files it
// names) and /workreport/findWorkReport (the reports one may see whose texts hold the search), all
// from what is kept; a report's files are the uploaded files its form names.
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
 * isdraft ("0" a draft), status (0 unread, 1 read), checkInfo [{checkerId, status}], files, dynamics
 * (its log and reviews: {id, createBy, createDate, itemTypeValue "addWorkreport", "viewWorkreport"
 * or "approvalWorkreport", content}), ...}.
 */
public final class WorkReportModule implements Module {

    /** The list ranges: mine, copied to me, waiting for my review, reviewed by me. */
    static final int MINE = 0;
    static final int COPIED = 1;
    static final int UNCHECKED = 2;
    static final int CHECKED = 3;
    /** Searching: the reports one wrote or is a checker or copy of. */
    static final int SEARCH = 4;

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
                if (!isDraft && !logged(report, me, "addWorkreport")) {
                    dynamic(call.store(), report, me, "addWorkreport", null);
                }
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
                JsonObject company = call.company(account);
                long me = TaskModule.userId(company, account);
                JsonObject kept = find(call.store(), company, call.require("id"));
                if ((checkStatus(kept, me) >= 0 || ids(kept, "ccIds").contains(String.valueOf(me)))
                        && !logged(kept, me, "viewWorkreport")) {
                    dynamic(call.store(), kept, me, "viewWorkreport", null);
                }
                JsonObject report = kept.deepCopy();
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement element : dynamics(report)) {
                    items.add(element.getAsJsonObject());
                }
                JsonArray feeds = company.getAsJsonArray("feeds");
                for (JsonElement element : feeds == null ? new JsonArray() : feeds) {
                    JsonObject feed = element.getAsJsonObject();
                    if (feed.has("groupId") && feed.get("groupId").getAsString().equals(report.get("id").getAsString())) {
                        items.add(feed);
                    }
                }
                Collections.sort(items, (a, b) -> Long.compare(b.get("index").getAsLong(), a.get("index").getAsLong()));
                report.remove("dynamics");
                report.add("dynamicResult", FormRecords.page(items, 1, Math.max(items.size(), 1)));
                return report;
            }
        });
        server.on("/workreport/approvalReport", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                long me = TaskModule.userId(company, account);
                JsonObject report = find(call.store(), company, call.require("id"));
                if (checkStatus(report, me) < 0) {
                    throw new Refusal(Refusal.BAD_REQUEST, "您不是该报告的批阅人");
                }
                boolean all = true;
                for (JsonElement element : report.getAsJsonArray("checkInfo")) {
                    JsonObject info = element.getAsJsonObject();
                    if (info.get("checkerId").getAsLong() == me) {
                        info.addProperty("status", 1);
                    }
                    all &= info.get("status").getAsInt() == 1;
                }
                report.addProperty("status", all ? 1 : 0);
                JsonObject review = dynamic(call.store(), report, me, "approvalWorkreport", call.field("content"));
                if (call.field("fileKeyList") != null && !call.field("fileKeyList").isEmpty()) {
                    JsonArray files = new JsonArray();
                    for (JsonElement element : UploadModule.posted(call)) {
                        JsonObject attachment = element.getAsJsonObject();
                        JsonObject file = new JsonObject();
                        file.addProperty("id", attachment.get("id").getAsString());
                        file.addProperty("dynamicId", review.get("id").getAsString());
                        file.add("fileName", attachment.get("name"));
                        file.add("fileLength", attachment.get("filesize"));
                        file.add("fileUrl", attachment.get("fileUrl"));
                        file.addProperty("fileType", 1);
                        files.add(file);
                    }
                    review.getAsJsonObject("content").add("fileList", files);
                }
                JsonObject released = new JsonObject();
                released.addProperty("id", review.get("id").getAsString());
                return released;
            }
        });
        server.on("/workreport/findWorkReport", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call, SEARCH);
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

    /** The report's log and reviews, oldest first, made on first use. */
    private static JsonArray dynamics(JsonObject report) {
        if (!report.has("dynamics")) {
            report.add("dynamics", new JsonArray());
        }
        return report.getAsJsonArray("dynamics");
    }

    private static boolean logged(JsonObject report, long user, String itemTypeValue) {
        for (JsonElement element : dynamics(report)) {
            JsonObject dynamic = element.getAsJsonObject();
            if (dynamic.get("createBy").getAsLong() == user && dynamic.get("itemTypeValue").getAsString().equals(itemTypeValue)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps an entry of the report's log (the user submitted or looked at it) or a review with its text. */
    private static JsonObject dynamic(Store store, JsonObject report, long user, String itemTypeValue, String content) {
        long id = store.nextId();
        JsonObject dynamic = new JsonObject();
        dynamic.addProperty("id", String.valueOf(id));
        dynamic.addProperty("index", id);
        dynamic.addProperty("createBy", user);
        dynamic.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        dynamic.addProperty("groupTypeId", 29);
        dynamic.addProperty("groupId", report.get("id").getAsLong());
        dynamic.addProperty("itemTypeValue", itemTypeValue);
        JsonObject body = new JsonObject();
        body.addProperty("dynamicId", String.valueOf(id));
        body.addProperty("content", content == null ? "" : content);
        dynamic.add("content", body);
        dynamics(report).add(dynamic);
        return dynamic;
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

    private static boolean holds(JsonObject report, String name, String text) {
        return report.has(name) && report.get(name).getAsString().contains(text);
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
            } else if (range == SEARCH) {
                String text = call.field("content") == null ? "" : call.field("content");
                shown = (reporter == me || (!draft && (checkStatus(report, me) >= 0 || ids(report, "ccIds").contains(String.valueOf(me)))))
                        && (holds(report, "content", text) || holds(report, "plan", text) || holds(report, "realize", text));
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
