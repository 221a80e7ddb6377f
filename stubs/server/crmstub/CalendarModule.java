// Stand-in for the CRM server: the calendar (schedules). It answers /calendar/executedto, whose
// "data" field holds {method, fitler, sort, userSetting, data}: "calendarView" (the schedules
// matching the filters, with the tasks due in the asked time span and the user's settings),
// "save", "update" and "delete" (the calendar.* keys of the form); /calendar/queryDetail (a
// schedule by id) and /calendar/queryPermission (what the user may do with it), all from what is kept.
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
                } else if ("save".equals(method)) {
                    JsonObject schedule = new JsonObject();
                    schedule.addProperty("id", call.store().nextId());
                    schedule.addProperty("dbid", company.get("dbid").getAsLong());
                    schedule.addProperty("created_date", System.currentTimeMillis());
                    schedule.addProperty("valid", true);
                    fill(schedule, data, company, account);
                    calendars(call.store(), company).add(schedule);
                    return schedule;
                } else if ("update".equals(method)) {
                    JsonObject schedule = find(call.store(), company, text(data, "calendar.id"));
                    fill(schedule, data, company, account);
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
    static void fill(JsonObject schedule, JsonObject data, JsonObject company, JsonObject account) throws Refusal {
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
        if (!schedule.has("tag_list")) {
            schedule.add("tag_list", new JsonArray());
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

    /**
     * The schedules matching every filter ({operation, property, value}, properties "a.name"),
     * sorted as asked, and the tasks of the user due in the filtered start time span.
     */
    static JsonObject view(Store store, JsonObject company, JsonObject account, JsonObject request) {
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
        JsonArray calendarList = new JsonArray();
        for (JsonObject schedule : seen) {
            calendarList.add(schedule);
        }
        Long from = null;
        Long to = null;
        long me = TaskModule.userId(company, account);
        long owner = me;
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
        JsonArray taskList = new JsonArray();
        for (JsonElement element : TaskModule.tasks(store, company)) {
            JsonObject task = element.getAsJsonObject();
            boolean manages = task.has("managerId") && task.get("managerId").getAsLong() == owner;
            if (manages && task.has("endTime") && from != null && to != null
                    && task.get("endTime").getAsLong() >= from && task.get("endTime").getAsLong() < to) {
                taskList.add(task);
            }
        }
        JsonObject entity = new JsonObject();
        entity.add("calendarList", calendarList);
        entity.add("taskList", taskList);
        entity.add("userSetting", request.has("userSetting") && request.get("userSetting").isJsonArray()
                ? request.get("userSetting") : new JsonArray());
        entity.add("aprvList", new JsonArray());
        return entity;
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
