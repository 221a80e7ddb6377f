// Stand-in for the CRM server: the calendar (schedules). It answers /calendar/executedto, whose
// "data" field holds {method, fitler, sort, userSetting, data}: "calendarView" (the schedules
// matching the filters, with the tasks due and the leave applications in the asked time span as
// the user's settings say, and the settings), "listView" (the schedules matching the filters),
// "listByMobile" (their count by day), "save", "update" and "delete" (the calendar.* keys of the
// form); /calendar/queryDetail (a schedule by id), /calendar/queryPermission (what the user may do
// with it), /calendar/type (the company's schedule types) and /userSetting/add (a calendar
// setting changed), all from what is kept.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Schedules ({@code calendars}: the schedules of each company by its dbid, in the shape the app's
 * Schedlues reads).
 */
public final class CalendarModule implements Module {

    /** The calendar.* keys kept as numbers, as booleans; the others are kept as texts. */
    static final String[] NUMBERS = {"ownerId", "startTime", "endTime", "alertDelay", "is_polling", "polling_type",
        "polling_end_time", "is_open", "manager_id", "itemId"};
    static final String[] BOOLEANS = {"repeatAble"};
    static final String[] TEXTS = {"title", "allDay", "alert", "remark", "polling_str", "module", "itemName"};

    @Override
    public void install(CrmServer server) {
        server.on("/calendar/executedto", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject request = request(call);
                String method = request.has("method") ? request.get("method").getAsString() : "";
                JsonObject data = request.has("data") && request.get("data").isJsonObject()
                        ? request.getAsJsonObject("data") : new JsonObject();
                if ("calendarView".equals(method)) {
                    return view(call.store(), company, account, request);
                } else if ("listView".equals(method)) {
                    return list(call.store(), company, request);
                } else if ("listByMobile".equals(method)) {
                    return counts(list(call.store(), company, request));
                } else if ("save".equals(method)) {
                    JsonObject schedule = new JsonObject();
                    schedule.addProperty("id", call.store().nextId());
                    schedule.addProperty("dbid", company.get("dbid").getAsLong());
                    schedule.addProperty("created_date", System.currentTimeMillis());
                    schedule.addProperty("valid", true);
                    fill(call.store(), schedule, data, company, account);
                    calendars(call.store(), company).add(schedule);
                    return schedule;
                } else if ("update".equals(method)) {
                    JsonObject schedule = find(call.store(), company, text(data, "calendar.id"));
                    fill(call.store(), schedule, data, company, account);
                    return schedule;
                } else if ("delete".equals(method)) {
                    JsonObject schedule = find(call.store(), company, text(data, "calendar.id"));
                    calendars(call.store(), company).remove(schedule);
                    return new JsonObject();
                }
                throw new Refusal(Refusal.BAD_REQUEST, "不支持的操作 " + method);
            }
        });
        server.on("/calendar/queryDetail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject data = request(call).getAsJsonObject("data");
                String id = data == null ? null : text(data, "id");
                for (JsonElement element : calendars(call.store(), company)) {
                    if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                        return element;
                    }
                }
                // No schedule: the app reads the empty data as a deleted one.
                return JsonNull.INSTANCE;
            }
        });
        server.on("/calendar/type", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return types(call.store(), call.company(call.account()).get("dbid").getAsString());
            }
        });
        server.on("/userSetting/add", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                String key = call.require("key");
                String value = call.require("value");
                if (!value.matches("[01]")) {
                    throw new Refusal(Refusal.BAD_REQUEST, "参数有误 value");
                }
                for (JsonElement setting : settings(call.store(), company, account)) {
                    if (key.equals(text(setting.getAsJsonObject(), "key"))) {
                        setting.getAsJsonObject().addProperty("value", Integer.parseInt(value));
                        return new JsonArray();
                    }
                }
                throw new Refusal(Refusal.BAD_REQUEST, "没有该设置 " + key);
            }
        });
        server.on("/calendar/queryPermission", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonObject data = request(call).getAsJsonObject("data");
                long me = TaskModule.userId(company, account);
                JsonObject schedule = find(call.store(), company, data == null ? null : text(data, "id"));
                boolean mine = number(schedule, "ownerId") == me || number(schedule, "manager_id") == me;
                JsonObject permission = new JsonObject();
                permission.addProperty("permission", mine ? "view|edit|delete" : "view");
                return permission;
            }
        });
    }

    /** The JSON of the "data" form field. */
    static JsonObject request(Call call) throws Refusal {
        try {
            JsonElement element = new JsonParser().parse(call.require("data"));
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Refusal(Refusal.BAD_REQUEST, "参数有误 data");
    }

    /** Copies the posted calendar.* keys onto the schedule, with the names of the people it names. */
    static void fill(Store store, JsonObject schedule, JsonObject data, JsonObject company, JsonObject account) throws Refusal {
        String title = text(data, "calendar.title");
        if (title == null || title.trim().isEmpty()) {
            throw new Refusal(Refusal.BAD_REQUEST, "请输入日程内容");
        }
        for (String name : NUMBERS) {
            String value = text(data, "calendar." + name);
            if (value != null && !value.isEmpty()) {
                try {
                    schedule.addProperty(name, Long.parseLong(value));
                } catch (NumberFormatException e) {
                    throw new Refusal(Refusal.BAD_REQUEST, "参数有误 calendar." + name);
                }
            } else if (data.has("calendar." + name)) {
                schedule.remove(name);
            }
        }
        for (String name : BOOLEANS) {
            if (data.has("calendar." + name)) {
                schedule.addProperty(name, Boolean.parseBoolean(text(data, "calendar." + name)));
            }
        }
        for (String name : TEXTS) {
            if (data.has("calendar." + name)) {
                schedule.addProperty(name, text(data, "calendar." + name));
            }
        }
        if (!schedule.has("ownerId")) {
            schedule.addProperty("ownerId", TaskModule.userId(company, account));
        }
        JsonObject owner = TaskModule.member(company, number(schedule, "ownerId"));
        if (owner != null) {
            schedule.add("ownerName", owner.get("displayName"));
        }
        JsonObject manager = schedule.has("manager_id") ? TaskModule.member(company, number(schedule, "manager_id")) : null;
        if (manager != null) {
            schedule.add("manager_name", manager.get("displayName"));
        }
        if (data.has("calendar.participant") || !schedule.has("participant")) {
            schedule.add("participant", people(company, text(data, "calendar.participant")));
        }
        if (data.has("calendar.open_range") || !schedule.has("open_range")) {
            schedule.add("open_range", people(company, text(data, "calendar.open_range")));
        }
        if (data.has("calendar.tag_list") || !schedule.has("tag_list")) {
            JsonArray tags = new JsonArray();
            String ids = "," + (data.has("calendar.tag_list") ? text(data, "calendar.tag_list") : "") + ",";
            for (JsonElement type : types(store, company.get("dbid").getAsString())) {
                if (ids.contains("," + text(type.getAsJsonObject(), "id") + ",")) {
                    tags.add(type);
                }
            }
            schedule.add("tag_list", tags);
        }
    }

    /** The {user_id, user_name} of each member among the comma-separated ids. */
    static JsonArray people(JsonObject company, String ids) {
        JsonArray people = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (id.trim().matches("\\d+")) {
                JsonObject member = TaskModule.member(company, Long.parseLong(id.trim()));
                if (member != null) {
                    JsonObject person = new JsonObject();
                    person.addProperty("user_id", Long.parseLong(id.trim()));
                    person.add("user_name", member.get("displayName"));
                    people.add(person);
                }
            }
        }
        return people;
    }

    /** The schedules matching every filter ({operation, property, value}, properties "a.name"), sorted as asked. */
    static JsonArray list(Store store, JsonObject company, JsonObject request) {
        JsonArray filters = request.has("fitler") && request.get("fitler").isJsonArray()
                ? request.getAsJsonArray("fitler") : new JsonArray();
        List<JsonObject> seen = new ArrayList<>();
        for (JsonElement element : calendars(store, company)) {
            JsonObject schedule = element.getAsJsonObject();
            boolean all = true;
            for (JsonElement filter : filters) {
                all &= matches(schedule, filter.getAsJsonObject());
            }
            if (all) {
                seen.add(schedule);
            }
        }
        if (request.has("sort") && request.get("sort").isJsonArray() && request.getAsJsonArray("sort").size() > 0) {
            JsonObject sort = request.getAsJsonArray("sort").get(0).getAsJsonObject();
            final String property = field(text(sort, "property"));
            final boolean descending = "desc".equalsIgnoreCase(text(sort, "order"));
            Collections.sort(seen, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    int order = compareValues(text(a, property), text(b, property));
                    return descending ? -order : order;
                }
            });
        }
        JsonArray list = new JsonArray();
        for (JsonObject schedule : seen) {
            list.add(schedule);
        }
        return list;
    }

    /** The count of the schedules starting on each day ({startTimeFm: the day's midnight, countFm}). */
    static JsonArray counts(JsonArray schedules) {
        java.util.TreeMap<Long, Integer> days = new java.util.TreeMap<>();
        for (JsonElement element : schedules) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTimeInMillis(number(element.getAsJsonObject(), "startTime"));
            day.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH),
                    day.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
            day.set(java.util.Calendar.MILLISECOND, 0);
            Integer count = days.get(day.getTimeInMillis());
            days.put(day.getTimeInMillis(), count == null ? 1 : count + 1);
        }
        JsonArray counts = new JsonArray();
        for (java.util.Map.Entry<Long, Integer> day : days.entrySet()) {
            JsonObject count = new JsonObject();
            count.addProperty("startTimeFm", day.getKey());
            count.addProperty("countFm", day.getValue());
            counts.add(count);
        }
        return counts;
    }

    /**
     * The schedules matching the filters, sorted as asked, and, as the user's settings say, the
     * tasks the owner manages due in the filtered start time span (with the unfinished ones due
     * before it) and the owner's leave applications of that span; with the settings.
     */
    static JsonObject view(Store store, JsonObject company, JsonObject account, JsonObject request) {
        JsonArray filters = request.has("fitler") && request.get("fitler").isJsonArray()
                ? request.getAsJsonArray("fitler") : new JsonArray();
        Long from = null;
        Long to = null;
        long owner = TaskModule.userId(company, account);
        for (JsonElement element : filters) {
            JsonObject filter = element.getAsJsonObject();
            String property = field(text(filter, "property"));
            String value = text(filter, "value");
            if (value == null || !value.matches("-?\\d+")) {
                continue;
            }
            if ("startTime".equals(property) && text(filter, "operation").startsWith(">")) {
                from = Long.parseLong(value);
            } else if ("startTime".equals(property) && text(filter, "operation").startsWith("<")) {
                to = Long.parseLong(value);
            } else if ("ownerId".equals(property)) {
                owner = Long.parseLong(value);
            }
        }
        JsonArray settings = settings(store, company, account);
        JsonArray taskList = new JsonArray();
        for (JsonElement element : TaskModule.tasks(store, company)) {
            JsonObject task = element.getAsJsonObject();
            boolean manages = task.has("managerId") && task.get("managerId").getAsLong() == owner;
            long end = task.has("endTime") ? task.get("endTime").getAsLong() : Long.MIN_VALUE;
            boolean due = from != null && to != null && end >= from && end < to;
            boolean overdue = from != null && task.has("endTime") && end < from && task.get("progress").getAsInt() != 2;
            if (shown(settings, "showScheduleEvent") && manages
                    && (due || overdue && shown(settings, "showNotCompletedScheduleEvent"))) {
                taskList.add(task);
            }
        }
        JsonArray aprvList = new JsonArray();
        JsonObject approvals = store.module("approvals").getAsJsonObject(company.get("dbid").getAsString());
        for (JsonElement element : approvals == null ? new JsonArray() : approvals.getAsJsonArray("documents")) {
            JsonObject leave = leave(element.getAsJsonObject(), company, owner);
            if (leave != null && shown(settings, "showLeaveTravelAprv") && from != null && to != null
                    && leave.get("startTime").getAsLong() < to && leave.get("endTime").getAsLong() > from) {
                aprvList.add(leave);
            }
        }
        JsonObject entity = new JsonObject();
        entity.add("calendarList", list(store, company, request));
        entity.add("taskList", taskList);
        entity.add("userSetting", settings);
        entity.add("aprvList", aprvList);
        return entity;
    }

    /** The user's calendar settings, made on first use with the defaults: approvals and tasks shown, unfinished ones not. */
    static JsonArray settings(Store store, JsonObject company, JsonObject account) {
        JsonObject all = store.module("calendarSettings");
        long userId = TaskModule.userId(company, account);
        String key = company.get("dbid").getAsString() + ":" + userId;
        if (!all.has(key)) {
            String[][] defaults = {{"showLeaveTravelAprv", "0", "显示请假出差审批"}, {"showScheduleEvent", "0", "显示任务"},
                {"showNotCompletedScheduleEvent", "1", "显示未完成任务"}};
            JsonArray settings = new JsonArray();
            for (int i = 0; i < defaults.length; i++) {
                JsonObject setting = new JsonObject();
                setting.addProperty("id", store.nextId());
                setting.addProperty("userId", userId);
                setting.addProperty("key", defaults[i][0]);
                setting.addProperty("value", Integer.parseInt(defaults[i][1]));
                setting.addProperty("code", "calendar");
                setting.addProperty("description", defaults[i][2]);
                setting.addProperty("sort", i);
                settings.add(setting);
            }
            all.add(key, settings);
        }
        return all.getAsJsonArray(key);
    }

    /**
     * The owner's leave application (of the approvals' "请假" form) as the calendar shows it: from
     * the day it was applied for, as many days as it asks; null for any other document.
     */
    static JsonObject leave(JsonObject document, JsonObject company, long owner) {
        if (!"请假".equals(text(document, "name")) || document.get("applicant").getAsLong() != owner) {
            return null;
        }
        long created;
        try {
            created = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(document, "createOn")).getTime();
        } catch (java.text.ParseException e) {
            return null;
        }
        double days = 0;
        for (JsonElement item : document.getAsJsonArray("items")) {
            String value = text(item.getAsJsonObject(), "defaultValue");
            if ("days".equals(text(item.getAsJsonObject(), "fieldName")) && value != null && value.matches("\\d+(\\.\\d+)?")) {
                days = Double.parseDouble(value);
            }
        }
        JsonObject leave = new JsonObject();
        leave.add("id", document.get("id"));
        leave.add("name", document.get("name"));
        leave.addProperty("stateDes", ApprovalModule.STATES[document.get("state").getAsInt()]);
        leave.addProperty("createon", created);
        leave.addProperty("startTime", created);
        leave.addProperty("endTime", created + (long) (days * 24 * 60 * 60 * 1000));
        leave.add("display_name", TaskModule.member(company, owner).get("displayName"));
        return leave;
    }

    /** Whether the setting of the key says to show (value 0). */
    static boolean shown(JsonArray settings, String key) {
        for (JsonElement setting : settings) {
            if (key.equals(text(setting.getAsJsonObject(), "key"))) {
                return setting.getAsJsonObject().get("value").getAsInt() == 0;
            }
        }
        return true;
    }

    static boolean matches(JsonObject schedule, JsonObject filter) {
        String actual = text(schedule, field(text(filter, "property")));
        String value = text(filter, "value");
        String operation = text(filter, "operation");
        if (actual == null) {
            return "!=".equals(operation) || "<>".equals(operation);
        }
        int order = compareValues(actual, value);
        if ("=".equals(operation)) {
            return order == 0;
        } else if ("!=".equals(operation) || "<>".equals(operation)) {
            return order != 0;
        } else if (">=".equals(operation)) {
            return order >= 0;
        } else if (">".equals(operation)) {
            return order > 0;
        } else if ("<=".equals(operation)) {
            return order <= 0;
        } else if ("<".equals(operation)) {
            return order < 0;
        } else if ("like".equalsIgnoreCase(operation)) {
            return value == null || actual.contains(value.replace("%", ""));
        }
        return true;
    }

    /** Numbers compare as numbers, the rest as texts. */
    static int compareValues(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a.matches("-?\\d+") && b.matches("-?\\d+")) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        return a.compareTo(b);
    }

    /** A filter's property without its table prefix, e.g. "a.startTime" to "startTime". */
    static String field(String property) {
        return property == null ? null : property.substring(property.indexOf('.') + 1);
    }

    static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null
                : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    static long number(JsonObject object, String name) {
        String value = text(object, name);
        return value == null || !value.matches("-?\\d+") ? -1 : Long.parseLong(value);
    }

    /** The company's schedule types ({id, name, color}), as its administrator set them up. */
    static JsonArray types(Store store, String dbid) {
        JsonObject all = store.module("calendarTypes");
        if (!all.has(dbid)) {
            all.add(dbid, new JsonArray());
        }
        return all.getAsJsonArray(dbid);
    }

    /** The kept schedules of the company, made on first use. */
    static JsonArray calendars(Store store, JsonObject company) {
        JsonObject all = store.module("calendars");
        String dbid = company.get("dbid").getAsString();
        if (!all.has(dbid)) {
            all.add(dbid, new JsonArray());
        }
        return all.getAsJsonArray(dbid);
    }

    static JsonObject find(Store store, JsonObject company, String id) throws Refusal {
        for (JsonElement element : calendars(store, company)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new Refusal(Refusal.BAD_REQUEST, "该日程已经被删除");
    }
}
