// Stand-in for the CRM server: tasks (schedule events). It answers /scheduleEvent/insert (a new
// task, from the form the app posts), /scheduleEvent/mobleUpdate (a saved change),
// /scheduleEvent/updateProgress (finish, reopen or start a task), /scheduleEvent/delete,
// /scheduleEvent/getList (a page of the company's tasks the user sees, by view type, progress,
// priority and the record they are about), /scheduleEvent/get (a task's detail), /scheduleEvent/getSubtask (a task's children),
// /scheduleEvent/getParentTasks (the tasks a task may be put under, by title),
// /scheduleEvent/addComment and /scheduleEvent/getComment (a task's comments),
// /scheduleEvent/queryLog (what was done to a task), /scheduleEvent/getAttList (a task's
// attachments: the uploaded files its form named), all from what is kept. The tags of the task
// list's filter are {@link TagModule}'s.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Tasks ({@code tasks}: the tasks of each company by its dbid, oldest first).
 */
public final class TaskModule implements Module {

    /** The list's view types: the tasks the user manages, created, takes part in, or all of them. */
    static final int MANAGED = 0;
    static final int CREATED = 1;
    static final int TAKING_PART = 2;

    /** The posted fields kept as numbers and as texts. */
    static final String[] NUMBERS = {"createdBy", "managerId", "parentid", "rootid", "itemid", "startTime", "endTime",
        "alertTime", "priority", "progress"};
    static final String[] TEXTS = {"title", "createrName", "managerName", "itemName", "module", "relDynamic", "isAlert",
        "remark"};

    @Override
    public void install(CrmServer server) {
        server.on("/scheduleEvent/insert", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject task = new JsonObject();
                task.addProperty("id", call.store().nextId());
                fill(call, task);
                if (!task.has("createdBy")) {
                    task.addProperty("createdBy", userId(company, account));
                }
                // A new task starts not started (progress 0); the app's create form sends -1.
                if (!task.has("progress") || task.get("progress").getAsLong() < 0 || task.get("progress").getAsLong() > 2) {
                    task.addProperty("progress", 0);
                }
                task.addProperty("isLocked", "N");
                task.addProperty("isFinished", "N");
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                task.addProperty("createdDate", now);
                task.addProperty("updatedDate", now);
                task.add("attList", attachments(call, task, userId(company, account)));
                task.add("comments", new JsonArray());
                task.add("log", new JsonArray());
                tasks(call.store(), company).add(task);
                log(call, task, userId(company, account), "add");
                JsonObject saved = new JsonObject();
                saved.add("id", task.get("id"));
                saved.add("attList", task.get("attList"));
                return saved;
            }
        });
        server.on("/scheduleEvent/mobleUpdate", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject task = find(call.store(), company, call.require("id"));
                long me = userId(company, account);
                if (!sees(task, me)) {
                    throw new Refusal(Refusal.BAD_REQUEST, "你没有修改该任务的权限");
                }
                long progress = task.get("progress").getAsLong();
                fill(call, task);
                String removed = "," + call.field("mongodbFileIds[]") + ",";
                JsonArray attachments = new JsonArray();
                for (JsonElement attachment : task.getAsJsonArray("attList")) {
                    if (!removed.contains("," + attachment.getAsJsonObject().get("mongodbFileId").getAsString() + ",")) {
                        attachments.add(attachment);
                    }
                }
                attachments.addAll(attachments(call, task, me));
                task.add("attList", attachments);
                if (task.get("progress").getAsLong() < 0 || task.get("progress").getAsLong() > 2) {
                    task.addProperty("progress", progress);
                }
                task.addProperty("isFinished", task.get("progress").getAsLong() == 2 ? "Y" : "N");
                task.addProperty("updatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                log(call, task, me, "update");
                JsonObject saved = new JsonObject();
                saved.add("id", task.get("id"));
                saved.add("attList", task.get("attList"));
                return saved;
            }
        });
        server.on("/scheduleEvent/updateProgress", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject task = find(call.store(), company, call.require("id"));
                String progress = call.require("progress");
                if (!progress.matches("[012]")) {
                    throw new Refusal(Refusal.BAD_REQUEST, "参数有误 progress");
                }
                long me = userId(company, account);
                if (!sees(task, me)) {
                    throw new Refusal(Refusal.BAD_REQUEST, "你没有修改该任务的权限");
                }
                boolean wasFinished = task.get("progress").getAsInt() == 2;
                task.addProperty("progress", Integer.parseInt(progress));
                task.addProperty("isFinished", "2".equals(progress) ? "Y" : "N");
                task.addProperty("updatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                log(call, task, me, "2".equals(progress) ? "finished" : wasFinished ? "reopen" : "progress");
                JsonObject saved = new JsonObject();
                saved.add("id", task.get("id"));
                return saved;
            }
        });
        server.on("/scheduleEvent/delete", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject task = find(call.store(), company, call.require("id"));
                long me = userId(company, account);
                if (task.get("createdBy").getAsLong() != me && !(task.has("managerId") && task.get("managerId").getAsLong() == me)) {
                    throw new Refusal(Refusal.BAD_REQUEST, "只有创建者和负责人可以删除任务");
                }
                // the task goes with its children, at any depth
                List<JsonElement> gone = new ArrayList<>();
                for (JsonElement element : tasks(call.store(), company)) {
                    if (under(call.store(), company, element.getAsJsonObject(), task.get("id").getAsString())) {
                        gone.add(element);
                    }
                }
                for (JsonElement element : gone) {
                    tasks(call.store(), company).remove(element);
                }
                return task.get("id").getAsLong();
            }
        });
        server.on("/scheduleEvent/getSubtask", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                String id = find(call.store(), company, call.require("id")).get("id").getAsString();
                List<JsonObject> children = new ArrayList<>();
                for (JsonElement element : tasks(call.store(), company)) {
                    JsonObject task = element.getAsJsonObject();
                    if (task.has("parentid") && task.get("parentid").getAsString().equals(id)) {
                        children.add(task);
                    }
                }
                return FormRecords.page(children, 1, Math.max(1, children.size()));
            }
        });
        server.on("/scheduleEvent/getParentTasks", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                long me = userId(company, account);
                String id = call.require("id");
                String title = call.require("title");
                JsonArray parents = new JsonArray();
                for (JsonElement element : tasks(call.store(), company)) {
                    JsonObject task = element.getAsJsonObject();
                    if (sees(task, me) && task.get("title").getAsString().contains(title)
                            && !under(call.store(), company, task, id)) {
                        parents.add(task);
                    }
                }
                JsonObject found = new JsonObject();
                found.add("parentTasks", parents);
                return found;
            }
        });
        server.on("/scheduleEvent/addComment", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject task = find(call.store(), company, call.require("id"));
                JsonObject content = new JsonObject();
                content.addProperty("content", call.require("content"));
                JsonObject comment = new JsonObject();
                comment.addProperty("id", String.valueOf(call.store().nextId()));
                comment.addProperty("createBy", userId(company, account));
                comment.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                comment.add("content", content);
                task.getAsJsonArray("comments").add(comment);
                return comment;
            }
        });
        server.on("/scheduleEvent/getComment", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject task = find(call.store(), company, call.require("id"));
                JsonObject info = new JsonObject();
                info.add("comments", task.get("comments"));
                info.add("userInfo", new JsonArray());
                return info;
            }
        });
        server.on("/scheduleEvent/queryLog", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonArray log = find(call.store(), company, call.require("calendarId")).getAsJsonArray("log");
                JsonArray newestFirst = new JsonArray();
                for (int i = log.size() - 1; i >= 0; i--) {
                    newestFirst.add(log.get(i));
                }
                return newestFirst;
            }
        });
        server.on("/scheduleEvent/getList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return page(call);
            }
        });
        server.on("/scheduleEvent/get", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject task = find(call.store(), company, call.require("id"));
                JsonObject detail = new JsonObject();
                JsonObject entity = task.deepCopy();
                entity.remove("comments");
                entity.remove("log");
                detail.add("entity", entity);
                JsonArray users = new JsonArray();
                for (JsonElement user : task.getAsJsonArray("userIds")) {
                    JsonObject member = member(company, user.getAsLong());
                    if (member != null) {
                        JsonObject employee = new JsonObject();
                        employee.addProperty("id", user.getAsLong());
                        employee.addProperty("userId", user.getAsLong());
                        employee.add("displayName", member.get("displayName"));
                        users.add(employee);
                    }
                }
                detail.add("relUserInfo", users);
                detail.add("attList", task.get("attList"));
                detail.add("tags", new JsonArray());
                JsonObject parent = task.has("parentid") ? kept(call.store(), company, task.get("parentid").getAsString()) : null;
                if (parent != null) {
                    JsonArray parents = new JsonArray();
                    JsonObject shown = new JsonObject();
                    shown.add("id", parent.get("id"));
                    shown.add("title", parent.get("title"));
                    parents.add(shown);
                    entity.add("parents", parents);
                }
                return detail;
            }
        });
        server.on("/scheduleEvent/getAttList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                return find(call.store(), call.company(account), call.require("id")).get("attList");
            }
        });
    }

    /** Sets the posted fields on the task: numbers, texts, and the participants ("userIds[]", none when not posted). */
    static void fill(Call call, JsonObject task) throws Refusal {
        call.require("title");
        for (String name : NUMBERS) {
            String value = call.field(name);
            if (value != null) {
                try {
                    task.addProperty(name, Long.parseLong(value));
                } catch (NumberFormatException e) {
                    throw new Refusal(Refusal.BAD_REQUEST, "参数有误 " + name);
                }
            }
        }
        for (String name : TEXTS) {
            if (call.field(name) != null) {
                task.addProperty(name, call.field(name));
            }
        }
        if (call.field("itemidType") != null && call.field("itemidType").matches("\\d+")) {
            // an opportunity's task names its opportunity so
            task.addProperty("itemid", Long.parseLong(call.field("itemidType")));
        }
        JsonArray users = new JsonArray();
        String userIds = call.field("userIds[]");
        for (String user : userIds == null ? new String[0] : userIds.split(",")) {
            if (user.trim().matches("\\d+")) {
                users.add(Long.parseLong(user.trim()));
            }
        }
        task.add("userIds", users);
    }

    /** The uploaded files the form names (none when it names none), as the task's attachments. */
    static JsonArray attachments(Call call, JsonObject task, long userId) throws Refusal {
        JsonArray attachments = new JsonArray();
        if (call.field("fileKeyList") == null) {
            return attachments;
        }
        for (JsonElement element : UploadModule.posted(call)) {
            JsonObject file = element.getAsJsonObject();
            JsonObject attachment = new JsonObject();
            attachment.add("id", file.get("id"));
            attachment.add("eventId", task.get("id"));
            attachment.add("fileName", file.get("name"));
            attachment.add("fileExt", file.get("fileExt"));
            attachment.add("fileSize", file.get("filesize"));
            attachment.add("fileUrl", file.get("fileUrl"));
            attachment.add("mongodbFileId", file.get("mongodbFileId"));
            attachment.add("storeType", file.get("storeType"));
            attachment.addProperty("createdBy", userId);
            attachment.addProperty("createdDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** Keeps what the user did to the task (add, update, progress, finished, reopen) in its log. */
    static void log(Call call, JsonObject task, long userId, String action) {
        JsonObject stream = new JsonObject();
        stream.addProperty("action", action);
        stream.addProperty("actionValue", task.get("title").getAsString());
        JsonObject entry = new JsonObject();
        entry.addProperty("id", String.valueOf(call.store().nextId()));
        entry.addProperty("createBy", userId);
        entry.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        entry.addProperty("itemTypeText", "任务");
        entry.add("stream", stream);
        task.getAsJsonArray("log").add(entry);
    }

    /** Whether the user manages, created or takes part in the task. */
    static boolean sees(JsonObject task, long userId) {
        boolean takesPart = false;
        for (JsonElement user : task.getAsJsonArray("userIds")) {
            takesPart |= user.getAsLong() == userId;
        }
        return takesPart || task.has("managerId") && task.get("managerId").getAsLong() == userId
                || task.has("createdBy") && task.get("createdBy").getAsLong() == userId;
    }

    /** Whether the task is the one of the id or one of its children, at any depth. */
    static boolean under(Store store, JsonObject company, JsonObject task, String id) {
        for (JsonObject at = task; at != null; ) {
            if (at.get("id").getAsString().equals(id)) {
                return true;
            }
            at = at.has("parentid") ? kept(store, company, at.get("parentid").getAsString()) : null;
        }
        return false;
    }

    /** The kept tasks of the company, made on first use. */
    static JsonArray tasks(Store store, JsonObject company) {
        JsonObject all = store.module("tasks");
        String dbid = company.get("dbid").getAsString();
        if (!all.has(dbid)) {
            all.add(dbid, new JsonArray());
        }
        return all.getAsJsonArray(dbid);
    }

    static JsonObject find(Store store, JsonObject company, String id) throws Refusal {
        JsonObject task = kept(store, company, id);
        if (task == null) {
            throw new Refusal(Refusal.BAD_REQUEST, "任务已被删除");
        }
        return task;
    }

    /** The kept task of the id, or null. */
    static JsonObject kept(Store store, JsonObject company, String id) {
        for (JsonElement element : tasks(store, company)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static long userId(JsonObject company, JsonObject account) {
        return company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString())
                .get("userId").getAsLong();
    }

    static JsonObject member(JsonObject company, long userId) {
        for (java.util.Map.Entry<String, JsonElement> entry : company.getAsJsonObject("members").entrySet()) {
            if (entry.getValue().getAsJsonObject().get("userId").getAsLong() == userId) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /** A page of the tasks the user sees, newest (created or updated) first. */
    static JsonObject page(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long me = userId(company, account);
        String view = call.field("viewType");
        int viewType = view == null ? -1 : Integer.parseInt(view);
        List<String> progress = list(call.field("progress"));
        List<String> priority = list(call.field("priority"));
        final String order = call.field("updatedDate") != null ? "updatedDate" : "createdDate";
        String item = call.field("itemid") != null ? call.field("itemid") : call.field("itemidType");
        List<JsonObject> seen = new ArrayList<>();
        for (JsonElement element : tasks(call.store(), company)) {
            JsonObject task = element.getAsJsonObject();
            boolean manages = task.has("managerId") && task.get("managerId").getAsLong() == me;
            boolean created = task.has("createdBy") && task.get("createdBy").getAsLong() == me;
            boolean takesPart = false;
            for (JsonElement user : task.getAsJsonArray("userIds")) {
                takesPart |= user.getAsLong() == me;
            }
            if (viewType == MANAGED && !manages || viewType == CREATED && !created
                    || viewType == TAKING_PART && !takesPart || !manages && !created && !takesPart) {
                continue;
            }
            if (progress != null && !progress.contains(String.valueOf(task.has("progress") ? task.get("progress").getAsInt() : 0))
                    || priority != null && !priority.contains(String.valueOf(task.has("priority") ? task.get("priority").getAsInt() : 0))
                    || item != null && !(task.has("itemid") && task.get("itemid").getAsString().equals(item))) {
                continue;
            }
            JsonObject row = task.deepCopy();
            row.addProperty("participator", takesPart);
            seen.add(row);
        }
        Collections.reverse(seen);
        Collections.sort(seen, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get(order).getAsString().compareTo(a.get(order).getAsString());
            }
        });
        int limit = call.field("limit") == null ? 20 : Integer.parseInt(call.field("limit"));
        int current = call.field("currentPage") == null ? 1 : Integer.parseInt(call.field("currentPage"));
        return FormRecords.page(seen, current, limit);
    }

    private static List<String> list(String text) {
        return text == null ? null : Arrays.asList(text.split(","));
    }
}
