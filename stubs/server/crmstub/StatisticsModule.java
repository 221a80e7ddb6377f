// Stand-in for the CRM server: statistics. It answers /statistics/getMenu (the statistics the
// company offers: the active-record count and the sales and contract reports),
// /crmRight/getManageredUsers (the colleagues the user may count: all members for the administrator,
// else the user alone) and /statistics/getCountInfo (the active records, counted from the company's
// feeds that FeedModule and the area modules keep, by the record kind and by colleague, narrowed by
// kind, colleague, profession and time).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what the other modules keep (the company's {@code feeds} and {@code members}); keeps nothing.
 */
public final class StatisticsModule implements Module {

    /** The rights the app checks to show the statistics entry (module "Analysis"). */
    static final String[] ANALYSIS_OBJECTS = {"dynamic", "achievement", "attendance", "customer", "workreport"};

    /** The record kinds a feed is about: the key a feed carries, the app's item type value, its profession and name. */
    private static final String[][] KINDS = {
        {"customerId", "0", "Customer", "客户"},
        {"contactId", "1", "Contact", "联系人"},
        {"contractId", "16", "Contract", "销售合同"},
        {"trailId", "28", "Leads", "线索"},
        {"oppoId", "14", "Opportunity", "商机"},
    };

    @Override
    public void install(CrmServer server) {
        server.on("/statistics/getMenu", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.account();
                JsonArray menu = new JsonArray();
                menu.add(entry(-1, "dynamic", "活动记录统计"));
                menu.add(entry(2, "statistics", "合同金额统计"));
                menu.add(entry(3, "sales_opportunities", "销售统计"));
                return menu;
            }
        });
        server.on("/crmRight/getManageredUsers", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                boolean admin = company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString())
                        .get("isadmin").getAsInt() == 1;
                JsonArray users = new JsonArray();
                for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
                    JsonObject person = member.getValue().getAsJsonObject();
                    if (!admin || person.get("userId").getAsLong() == account.get("userId").getAsLong()) {
                        continue;
                    }
                    JsonObject user = new JsonObject();
                    user.addProperty("id", person.get("userId").getAsLong());
                    user.addProperty("userId", person.get("userId").getAsLong());
                    user.addProperty("module", call.field("module"));
                    user.addProperty("displayName", person.get("displayName").getAsString());
                    user.addProperty("deptId", person.get("deptId").getAsLong());
                    users.add(user);
                }
                return users;
            }
        });
        server.on("/statistics/getCountInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return counts(call);
            }
        });
    }

    private static JsonObject entry(int type, String module, String name) {
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.addProperty("module", module);
        entry.addProperty("name", name);
        entry.addProperty("picUrl", "");
        return entry;
    }

    /** The company's feeds within the filters, counted by kind (in the order of KINDS, then plain feeds) and creator. */
    private static JsonArray counts(Call call) throws Refusal {
        JsonObject company = call.company(call.account());
        List<String> types = list(call.field("itemTypeIds"));
        List<String> creators = list(call.field("createByIds"));
        List<String> modules = list(call.field("modules"));
        Date[] span = span(call);
        Map<String, Map<Long, Integer>> counted = new LinkedHashMap<>();
        JsonArray feeds = company.getAsJsonArray("feeds");
        for (JsonElement element : feeds == null ? new JsonArray() : feeds) {
            JsonObject feed = element.getAsJsonObject();
            String[] kind = kind(feed);
            long createBy = feed.get("createBy").getAsLong();
            Date created = date(feed.get("createDate").getAsString(), "yyyy-MM-dd HH:mm:ss");
            if ((types != null && !types.contains(kind[1])) || (creators != null && !creators.contains(String.valueOf(createBy)))
                    || (modules != null && !modules.contains(kind[2]))
                    || (span != null && (created.before(span[0]) || !created.before(span[1])))) {
                continue;
            }
            Map<Long, Integer> byCreator = counted.computeIfAbsent(kind[1] + "," + kind[3], k -> new LinkedHashMap<>());
            byCreator.merge(createBy, 1, Integer::sum);
        }
        JsonArray groups = new JsonArray();
        for (Map.Entry<String, Map<Long, Integer>> group : counted.entrySet()) {
            JsonObject count = new JsonObject();
            count.addProperty("itemTypeId", Long.parseLong(group.getKey().substring(0, group.getKey().indexOf(','))));
            count.addProperty("itemTypeName", group.getKey().substring(group.getKey().indexOf(',') + 1));
            JsonArray infos = new JsonArray();
            for (Map.Entry<Long, Integer> creator : group.getValue().entrySet()) {
                JsonObject info = new JsonObject();
                info.addProperty("createBy", creator.getKey());
                info.addProperty("count", creator.getValue());
                infos.add(info);
            }
            count.add("countInfo", infos);
            groups.add(count);
        }
        return groups;
    }

    /** The kind of record a feed is about, by the record key it carries; a plain feed is a dynamic (-1). */
    private static String[] kind(JsonObject feed) {
        for (String[] kind : KINDS) {
            if (feed.has(kind[0])) {
                return kind;
            }
        }
        return new String[] {null, "-1", "Dynamic", "动态"};
    }

    private static List<String> list(String joined) {
        return joined == null || joined.isEmpty() ? null : Arrays.asList(joined.split(","));
    }

    /**
     * The time the request's dateStatus names, as [from, to): 0 today, 1 yesterday, 2 this week,
     * 3 last week, 4 this month, 5 last month, 6 startDate to endDate (both days in); none: all time.
     */
    private static Date[] span(Call call) throws Refusal {
        String status = call.field("dateStatus");
        if (status == null) {
            return null;
        }
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        switch (Integer.parseInt(status)) {
            case 0:
                to.add(Calendar.DATE, 1);
                break;
            case 1:
                from.add(Calendar.DATE, -1);
                break;
            case 2:
            case 3:
                from.setFirstDayOfWeek(Calendar.MONDAY);
                from.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                from.add(Calendar.DATE, status.equals("3") ? -7 : 0);
                to.setTime(from.getTime());
                to.add(Calendar.DATE, 7);
                break;
            case 4:
            case 5:
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.add(Calendar.MONTH, status.equals("5") ? -1 : 0);
                to.setTime(from.getTime());
                to.add(Calendar.MONTH, 1);
                break;
            default:
                from.setTime(date(call.require("startDate"), "yyyy-MM-dd"));
                to.setTime(date(call.require("endDate"), "yyyy-MM-dd"));
                to.add(Calendar.DATE, 1);
                break;
        }
        return new Date[] {from.getTime(), to.getTime()};
    }

    private static Date date(String text, String pattern) throws Refusal {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new Refusal(Refusal.BAD_REQUEST, "日期格式不对: " + text);
        }
    }
}
