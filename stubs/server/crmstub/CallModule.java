// Stand-in for the CRM server: the device call history. It answers /call/getSyncEnable and
// /call/setSyncEnable (whether the user's device uploads its calls),
// /call/uploadDeviceCallHistory (the calls uploaded, kept per account and device),
// /call/listCallRecents (the calls kept, one row a number, the last call first, named after the
// company's contact, customer or lead of the number), /call/listCallDetails (a row's calls),
// /call/getCallTimeInfo (the company's bought call time, counted from its paid orders: none, as
// nothing pays one here), /common/findMailList (the company's contacts, customers and
// leads with a number, narrowed by "keyword"), /call/listDialProblem, /call/saveFeedbackNew (kept
// with the company), and the call-time orders: /order/getOrderPrice (counted from the posted
// minutes at PRICE a 10000 minutes), /order/createFromMobile (kept unpaid) and
// /order/checkOrderStatus (its state: nothing pays an order here).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per account: {@code callSync} (device id to the switch) and {@code callHistory} (device id to
 * the uploaded calls).
 */
public final class CallModule implements Module {

    /** The price of 10000 minutes of call time, in yuan. */
    static final double PRICE = 100;

    /** The problems a call's feedback picks from. */
    static final String[] PROBLEMS = {"听不到对方声音", "通话中断", "无法接通", "回拨电话未响"};

    @Override
    public void install(CrmServer server) {
        server.on("/call/getSyncEnable", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject sync = call.account().getAsJsonObject("callSync");
                String device = call.require("deviceID");
                JsonObject answer = new JsonObject();
                answer.addProperty("enabled", sync != null && sync.has(device) && sync.get(device).getAsBoolean());
                return answer;
            }
        });
        server.on("/call/setSyncEnable", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                object(account, "callSync").addProperty(call.require("deviceID"), "1".equals(call.require("enabled")));
                return null;
            }
        });
        server.on("/call/uploadDeviceCallHistory", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject history = object(call.account(), "callHistory");
                String device = call.require("deviceID");
                JsonArray calls = history.getAsJsonArray(device);
                if (calls == null) {
                    calls = new JsonArray();
                    history.add(device, calls);
                }
                for (JsonElement item : new JsonParser().parse(call.require("items")).getAsJsonArray()) {
                    item.getAsJsonObject().addProperty("detailId", call.store().nextId());
                    calls.add(item);
                }
                return null;
            }
        });
        server.on("/call/listCallRecents", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject detail : calls(account)) {
                    JsonObject row = null;
                    for (JsonObject kept : rows) {
                        if (kept.get("recordId").getAsLong() == detail.get("recordId").getAsLong()) {
                            row = kept;
                        }
                    }
                    if (row == null) {
                        row = record(call, account, detail);
                        rows.add(row);
                    }
                    if (detail.get("createdDate").getAsLong() > row.get("lastCallTime").getAsLong()) {
                        row.addProperty("lastCallTime", detail.get("createdDate").getAsLong());
                    }
                }
                rows.sort((a, b) -> Long.compare(b.get("lastCallTime").getAsLong(), a.get("lastCallTime").getAsLong()));
                return page(call, rows, "currentPage", "limit");
            }
        });
        server.on("/call/listCallDetails", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                long record = Long.parseLong(call.require("recordId"));
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject detail : calls(account)) {
                    if (detail.get("recordId").getAsLong() == record) {
                        JsonObject row = record(call, account, detail);
                        row.addProperty("detailId", detail.get("detailId").getAsLong());
                        row.addProperty("duration", detail.get("duration").getAsLong());
                        row.addProperty("createdDate", detail.get("createdDate").getAsLong());
                        row.addProperty("lastCallTime", detail.get("createdDate").getAsLong());
                        row.addProperty("isRecord", 0);
                        rows.add(row);
                    }
                }
                rows.sort((a, b) -> Long.compare(b.get("createdDate").getAsLong(), a.get("createdDate").getAsLong()));
                return page(call, rows, "currentPage", "limit");
            }
        });
        server.on("/call/getCallTimeInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                // The minutes of the company's paid orders; the stand-in places no calls of its own, so none are used.
                int total = 0;
                for (Map.Entry<String, JsonElement> order : object(company, "orders").entrySet()) {
                    if ("payed".equals(order.getValue().getAsJsonObject().get("orderStatus").getAsString())) {
                        for (JsonElement item : order.getValue().getAsJsonObject().getAsJsonObject("order").getAsJsonArray("orderItemList")) {
                            total += item.getAsJsonObject().get("callDuration").getAsInt();
                        }
                    }
                }
                int used = 0;
                JsonObject info = new JsonObject();
                info.addProperty("totalTime", total);
                info.addProperty("usedTime", used);
                info.addProperty("leftTime", total - used);
                info.addProperty("callTime", total > 0 ? 1 : 0);
                return info;
            }
        });
        server.on("/common/findMailList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                String keyword = call.field("keyword");
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject entity : entities(call, company, "contacts")) {
                    rows.add(contact("contact", entity, entity.get("name"), entity.get("mobile"), entity.get("tel"),
                            entity.get("customerName"), entity.get("cust_id")));
                }
                for (JsonObject entity : entities(call, company, "customers")) {
                    rows.add(contact("customer", entity, entity.get("name"), null, entity.get("tel"), entity.get("name"), entity.get("id")));
                }
                for (JsonObject entity : entities(call, company, "leads")) {
                    rows.add(contact("leads", entity, entity.get("name"), entity.get("mobile"), null, entity.get("compName"), null));
                }
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject row : rows) {
                    boolean numbered = row.has("phone") || row.has("tel");
                    boolean matches = keyword == null || keyword.isEmpty();
                    for (String name : new String[] {"name", "custName", "phone", "tel"}) {
                        matches |= !matches && row.has(name) && !row.get(name).isJsonNull() && row.get(name).getAsString().contains(keyword);
                    }
                    if (numbered && matches) {
                        found.add(row);
                    }
                }
                JsonObject page = page(call, found, "curpage", "pageSize");
                page.add("items", page.remove("resultList"));
                page.add("currentPage", page.remove("curpage"));
                page.addProperty("totalPages", Math.max(1, (found.size() + size(call, "pageSize") - 1) / size(call, "pageSize")));
                return page;
            }
        });
        server.on("/call/listDialProblem", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray problems = new JsonArray();
                for (int i = 0; i < PROBLEMS.length; i++) {
                    JsonObject problem = new JsonObject();
                    problem.addProperty("problemId", i + 1);
                    problem.addProperty("descn", PROBLEMS[i]);
                    problems.add(problem);
                }
                return problems;
            }
        });
        server.on("/call/saveFeedbackNew", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject feedback = new JsonObject();
                for (String name : new String[] {"objectData", "category", "askerName", "companyName", "mobile", "versionNum"}) {
                    feedback.addProperty(name, call.field(name));
                }
                if (!company.has("callFeedback")) {
                    company.add("callFeedback", new JsonArray());
                }
                company.getAsJsonArray("callFeedback").add(feedback);
                return null;
            }
        });
        server.on("/order/getOrderPrice", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject price = new JsonObject();
                price.addProperty("price", String.valueOf(price(call)));
                return price;
            }
        });
        server.on("/order/createFromMobile", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject order = new JsonObject();
                order.addProperty("orderNo", String.valueOf(call.store().nextId()));
                order.addProperty("price", String.valueOf(price(call)));
                order.addProperty("orderStatus", "not_payed");
                order.add("order", new JsonParser().parse(call.require("orderVOJson")));
                object(company, "orders").add(order.get("orderNo").getAsString(), order);
                return order;
            }
        });
        server.on("/order/checkOrderStatus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonElement order = object(company, "orders").get(call.require("orderNo"));
                if (order == null) {
                    throw new Refusal(CrmServer.NOT_FOUND, "订单不存在");
                }
                JsonObject status = new JsonObject();
                status.addProperty("orderStatus", order.getAsJsonObject().get("orderStatus").getAsString());
                return status;
            }
        });
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonObject child = parent.getAsJsonObject(name);
        if (child == null) {
            child = new JsonObject();
            parent.add(name, child);
        }
        return child;
    }

    /** The account's uploaded calls, each with its row's id (one a number) and its time. */
    private static List<JsonObject> calls(JsonObject account) {
        List<JsonObject> calls = new ArrayList<>();
        JsonObject numbers = object(account, "callNumbers");
        for (Map.Entry<String, JsonElement> device : object(account, "callHistory").entrySet()) {
            for (JsonElement item : device.getValue().getAsJsonArray()) {
                JsonObject call = item.getAsJsonObject();
                String number = call.get("number").getAsString();
                if (!numbers.has(number)) {
                    numbers.addProperty(number, numbers.size() + 1);
                }
                JsonObject detail = call.deepCopy();
                detail.addProperty("recordId", numbers.get(number).getAsLong());
                detail.addProperty("createdDate", call.get("datetime").getAsLong());
                calls.add(detail);
            }
        }
        return calls;
    }

    /** A call's row: its numbers and direction (2 is an outgoing call), and who has the number. */
    private static JsonObject record(Call call, JsonObject account, JsonObject detail) throws Refusal {
        String number = detail.get("number").getAsString();
        String own = account.has("mobile") ? account.get("mobile").getAsString() : account.get("userName").getAsString();
        boolean out = detail.get("type").getAsInt() == 2;
        JsonObject row = new JsonObject();
        row.addProperty("recordId", detail.get("recordId").getAsLong());
        row.addProperty("callerNbr", out ? own : number);
        row.addProperty("calleeNbr", out ? number : own);
        row.addProperty("isCallOut", out);
        row.addProperty("createdDate", detail.get("createdDate").getAsLong());
        row.addProperty("lastCallTime", detail.get("createdDate").getAsLong());
        row.addProperty("userId", account.get("userId").getAsLong());
        row.addProperty("comeFrom", 1);
        JsonObject company = call.company(account);
        for (JsonObject entity : entities(call, company, "contacts")) {
            if (number.equals(text(entity.get("mobile"))) || number.equals(text(entity.get("tel")))) {
                row.addProperty("comeFrom", 0);
                row.addProperty("linkerId", entity.get("id").getAsLong());
                row.addProperty("contactName", text(entity.get("name")));
                JsonObject linker = new JsonObject();
                linker.addProperty("name", text(entity.get("name")));
                linker.addProperty("mobile", text(entity.get("mobile")));
                linker.addProperty("tel", text(entity.get("tel")));
                row.add("linkerInfo", linker);
                if (entity.has("cust_id")) {
                    row.addProperty("customerId", entity.get("cust_id").getAsLong());
                    row.addProperty("customerName", text(entity.get("customerName")));
                    JsonObject customer = new JsonObject();
                    customer.addProperty("name", text(entity.get("customerName")));
                    row.add("customerInfo", customer);
                }
                return row;
            }
        }
        for (JsonObject entity : entities(call, company, "customers")) {
            if (number.equals(text(entity.get("tel")))) {
                row.addProperty("comeFrom", 0);
                row.addProperty("customerId", entity.get("id").getAsLong());
                row.addProperty("customerName", text(entity.get("name")));
                JsonObject customer = new JsonObject();
                customer.addProperty("name", text(entity.get("name")));
                customer.addProperty("tel", number);
                row.add("customerInfo", customer);
                return row;
            }
        }
        return row;
    }

    /** The company's kept records of the area module (contacts, customers, leads). */
    private static List<JsonObject> entities(Call call, JsonObject company, String module) {
        List<JsonObject> entities = new ArrayList<>();
        JsonObject kept = call.store().module(module).getAsJsonObject(company.get("dbid").getAsString());
        if (kept != null) {
            for (Map.Entry<String, JsonElement> entry : kept.getAsJsonObject("items").entrySet()) {
                entities.add(entry.getValue().getAsJsonObject());
            }
        }
        return entities;
    }

    /** A row of the mail list. */
    private static JsonObject contact(String flag, JsonObject entity, JsonElement name, JsonElement phone, JsonElement tel,
            JsonElement customer, JsonElement customerId) {
        JsonObject row = new JsonObject();
        row.addProperty("flag", flag);
        row.addProperty("id", entity.get("id").getAsString());
        row.addProperty("name", text(name));
        if (text(phone) != null) {
            row.addProperty("phone", text(phone));
        }
        if (text(tel) != null) {
            row.addProperty("tel", text(tel));
        }
        row.addProperty("custName", text(customer));
        if (text(customerId) != null) {
            row.addProperty("custId", Long.parseLong(text(customerId)));
        }
        return row;
    }

    private static String text(JsonElement value) {
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }

    private static int size(Call call, String name) {
        String size = call.field(name);
        return size == null ? 20 : Integer.parseInt(size);
    }

    /** The page of the rows the posted page number and size ask for. */
    private static JsonObject page(Call call, List<JsonObject> rows, String pageName, String sizeName) {
        int size = size(call, sizeName);
        int number = call.field(pageName) == null ? 1 : Integer.parseInt(call.field(pageName));
        JsonArray list = new JsonArray();
        for (int i = (number - 1) * size; i < Math.min(rows.size(), number * size); i++) {
            list.add(rows.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("resultList", list);
        page.addProperty("curpage", number);
        page.addProperty("curEnd", Math.max(1, (rows.size() + size - 1) / size));
        page.addProperty("hasNext", number * size < rows.size());
        return page;
    }

    /** The price of the posted order's call minutes. */
    private static double price(Call call) throws Refusal {
        long minutes = 0;
        JsonObject order = new JsonParser().parse(call.require("orderVOJson")).getAsJsonObject();
        for (JsonElement item : order.getAsJsonArray("orderItemList")) {
            minutes += item.getAsJsonObject().get("callDuration").getAsLong();
        }
        return minutes / 10000.0 * PRICE;
    }
}
