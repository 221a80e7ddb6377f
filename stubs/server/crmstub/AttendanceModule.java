// Stand-in for the CRM server: attendance. It answers /signIn/todayAttendStatus (the user's day
// under the company's rule), /signIn/addAttendance (checking in, type 0, or out, type 1: late and
// early counted against the rule; an early check-out is first answered 707 until the user confirms
// it with sure=0), /signIn/getAttendList (a member's days, newest first,
// within this or last week or last month when asked), /signInSetting/list,
// save and delete (the company's check-in places) and /department/getUnderDepartInfo (whose days
// the user may see), all from what is kept.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Attendance ({@code attendance}: per company by its dbid, its rule {beginTime, endTime} ("HH:mm:ss"),
 * its places by id {id, site, localAddr, latitude, longitude, radius} and its days, one per member
 * and date, in the shape the app's AttendanceTodayInfo reads).
 */
public final class AttendanceModule implements Module {

    /** The range around a place the app saves, in metres (the company's default). */
    static final double RADIUS = 300;

    @Override
    public void install(CrmServer server) {
        server.on("/signIn/todayAttendStatus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                JsonObject day = day(kept, me(call), false);
                return day != null ? day : withRule(kept, new JsonObject(), today());
            }
        });
        server.on("/signIn/addAttendance", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                if (!kept.has("rule")) {
                    throw new Refusal(Refusal.BAD_REQUEST, "暂未应用考勤规则，请设置考勤规则");
                }
                boolean out = "1".equals(call.require("type"));
                long now = System.currentTimeMillis();
                long seconds = secondOfDay(now);
                long end = secondOfDay(kept.getAsJsonObject("rule").get("endTime").getAsString());
                if (out && seconds < end && !"0".equals(call.field("sure"))) {
                    throw new Refusal(707, "未到下班时间");
                }
                JsonObject day = day(kept, me(call), true);
                String prefix = out ? "signout" : "signin";
                if (!out && day.has("signinTime")) {
                    throw new Refusal(Refusal.BAD_REQUEST, "今天已签到");
                }
                day.addProperty(prefix + "Time", now);
                day.addProperty(prefix + "Site", call.require("site"));
                day.addProperty(prefix + "Longitude", Double.parseDouble(call.require("longitude")));
                day.addProperty(prefix + "Dimensionality", Double.parseDouble(call.require("dimensionality")));
                if (out) {
                    day.addProperty("isleftearly", seconds < end ? 1 : 0);
                    day.addProperty("lefttime", String.valueOf(Math.max(0, end - seconds)));
                } else {
                    long begin = secondOfDay(kept.getAsJsonObject("rule").get("beginTime").getAsString());
                    day.addProperty("islate", seconds > begin ? 1 : 0);
                    day.addProperty("latetime", String.valueOf(Math.max(0, seconds - begin)));
                }
                day.addProperty("todayStatus", status(day));
                return withRule(kept, day.deepCopy(), day.get("signDate").getAsString());
            }
        });
        server.on("/signIn/getAttendList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call);
                long userId = Long.parseLong(call.require("userId"));
                String[] range = range(call.field("time"));
                List<JsonObject> days = new ArrayList<>();
                for (JsonElement element : kept.getAsJsonArray("days")) {
                    String date = element.getAsJsonObject().get("signDate").getAsString();
                    if (element.getAsJsonObject().get("userId").getAsLong() == userId
                            && (range == null || (date.compareTo(range[0]) >= 0 && date.compareTo(range[1]) <= 0))) {
                        days.add(0, withRule(kept, element.getAsJsonObject().deepCopy(), element.getAsJsonObject().get("signDate").getAsString()));
                    }
                }
                String page = call.field("currentPage");
                return FormRecords.page(days, Math.max(1, page == null ? 1 : Integer.parseInt(page)), 20);
            }
        });
        server.on("/department/getUnderDepartInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return underDepartments(call);
            }
        });
        server.on("/signInSetting/list", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray places = new JsonArray();
                for (java.util.Map.Entry<String, JsonElement> place : kept(call).getAsJsonObject("places").entrySet()) {
                    places.add(place.getValue());
                }
                return places;
            }
        });
        server.on("/signInSetting/save", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return addPlace(call.store(), kept(call), call.require("site"), call.field("localAddr"),
                        Double.parseDouble(call.require("latitude")), Double.parseDouble(call.require("longitude")), RADIUS);
            }
        });
        server.on("/signInSetting/delete", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                if (kept(call).getAsJsonObject("places").remove(call.require("id")) == null) {
                    throw new Refusal(Refusal.BAD_REQUEST, "考勤地点不存在");
                }
                return new JsonObject();
            }
        });
    }

    /**
     * The members whose attendance the requester sees (an administrator every other member), by
     * department: {@link CustomerModule}'s members under the requester, with "departmentId" for "userName".
     */
    private static JsonObject underDepartments(Call call) throws Refusal {
        JsonObject under = CustomerModule.underUsers(call);
        for (JsonElement element : under.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            user.remove("userName");
            user.add("departmentId", user.get("deptId"));
        }
        return under;
    }

    /** The company's attendance, by its dbid. */
    static JsonObject kept(Store store, long dbid) {
        JsonObject kept = OppoModule.company(store, "attendance", String.valueOf(dbid));
        if (!kept.has("places")) {
            kept.add("places", new JsonObject());
            kept.add("days", new JsonArray());
        }
        return kept;
    }

    private static JsonObject kept(Call call) throws Refusal {
        return kept(call.store(), call.company(call.account()).get("dbid").getAsLong());
    }

    /** Sets the company's working hours ("HH:mm:ss"). */
    static void setRule(Store store, long dbid, String beginTime, String endTime) {
        JsonObject rule = new JsonObject();
        rule.addProperty("beginTime", beginTime);
        rule.addProperty("endTime", endTime);
        kept(store, dbid).add("rule", rule);
    }

    static JsonObject addPlace(Store store, JsonObject kept, String site, String localAddr, double latitude, double longitude, double radius) {
        JsonObject place = new JsonObject();
        long id = store.nextId();
        place.addProperty("id", id);
        place.addProperty("site", site);
        place.addProperty("localAddr", localAddr);
        place.addProperty("latitude", latitude);
        place.addProperty("longitude", longitude);
        place.addProperty("radius", radius);
        kept.getAsJsonObject("places").add(String.valueOf(id), place);
        return place;
    }

    private static long me(Call call) throws Refusal {
        JsonObject account = call.account();
        return TaskModule.userId(call.company(account), account);
    }

    /** The member's day of today (made when asked to), or null. */
    private static JsonObject day(JsonObject kept, long userId, boolean make) {
        String today = today();
        for (JsonElement element : kept.getAsJsonArray("days")) {
            JsonObject day = element.getAsJsonObject();
            if (day.get("userId").getAsLong() == userId && today.equals(day.get("signDate").getAsString())) {
                return day;
            }
        }
        if (!make) {
            return null;
        }
        JsonObject day = new JsonObject();
        day.addProperty("id", System.nanoTime());
        day.addProperty("userId", userId);
        day.addProperty("signDate", today);
        kept.getAsJsonArray("days").add(day);
        return day;
    }

    /** The day as the app reads it: with the rule's hours (on the app's 1970-01-01 date), when one is set. */
    private static JsonObject withRule(JsonObject kept, JsonObject day, String date) {
        day.addProperty("signDate", date);
        if (kept.has("rule")) {
            day.addProperty("beginTime", "1970-01-01 " + kept.getAsJsonObject("rule").get("beginTime").getAsString());
            day.addProperty("endTime", "1970-01-01 " + kept.getAsJsonObject("rule").get("endTime").getAsString());
        }
        return day;
    }

    /** The app's status codes: 1 late, 2 early, 3 not checked in, 4 late and early, 5 as the rule asks, 6 not in and early. */
    private static int status(JsonObject day) {
        boolean late = day.has("islate") && day.get("islate").getAsInt() == 1;
        boolean early = day.has("isleftearly") && day.get("isleftearly").getAsInt() == 1;
        if (!day.has("signinTime")) {
            return early ? 6 : 3;
        }
        return late ? (early ? 4 : 1) : (early ? 2 : 5);
    }

    /** The first and last dates of the app's range ("week", "lastWeek", "lastMonth"), or null for all days. */
    private static String[] range(String time) {
        Calendar first = Calendar.getInstance();
        first.setFirstDayOfWeek(Calendar.MONDAY);
        Calendar last = (Calendar) first.clone();
        if ("week".equals(time) || "lastWeek".equals(time)) {
            first.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            first.add(Calendar.DAY_OF_MONTH, "week".equals(time) ? 0 : -7);
            last.setTime(first.getTime());
            last.add(Calendar.DAY_OF_MONTH, 6);
        } else if ("lastMonth".equals(time)) {
            first.add(Calendar.MONTH, -1);
            first.set(Calendar.DAY_OF_MONTH, 1);
            last.setTime(first.getTime());
            last.set(Calendar.DAY_OF_MONTH, first.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return new String[] {format.format(first.getTime()), format.format(last.getTime())};
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static long secondOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600L + calendar.get(Calendar.MINUTE) * 60L + calendar.get(Calendar.SECOND);
    }

    private static long secondOfDay(String time) {
        String[] parts = time.split(":");
        return Long.parseLong(parts[0]) * 3600L + Long.parseLong(parts[1]) * 60L + (parts.length > 2 ? Long.parseLong(parts[2]) : 0);
    }
}
