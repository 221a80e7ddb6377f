// Stand-in for the CRM server: the base data the app loads after signing in. It answers
// /mobile/getBaseData and /mobile/getBaseDataRelogin (the user, the company's departments with
// their members, the rights and the managed users), /imAddressBook/getDepartFullInfo (the address
// book: departments and members) and /common/loadCboValue (the company's dictionary values).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Base data of the signed-in user in the company the request names.
 */
public final class BaseDataModule implements Module {

    /** The modules rights are given on, as the app names them. */
    static final String[] MODULES = {"Customer", "CustomerPool", "Contact", "Leads", "Personal", "Signin",
        "Analysis", "Opportunity", "Competitor", "CustomerNear", "Product", "MarketActivity", "Contract",
        "Document", "Approve", "Email"};
    /** What a member may do in each module. */
    static final String[] MEMBER_OBJECTS = {"query", "detail", "add", "update", "scan", "near", "queryLeads", "entryList",
        "queryCustomer", "associatedCustomer"};
    /** What the administrator may do besides. */
    static final String[] ADMIN_OBJECTS = {"delete", "public", "payment", "manager", "transfer", "assignment",
        "move", "receive", "setting", "settingwf", "transferCust"};

    @Override
    public void install(CrmServer server) {
        Action baseData = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return baseData(call);
            }
        };
        server.on("/mobile/getBaseData", baseData);
        server.on("/mobile/getBaseDataRelogin", baseData);
        server.on("/imAddressBook/getDepartFullInfo", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonArray departments = (JsonArray) baseData(call).get("departments");
                for (JsonElement department : departments) {
                    for (JsonElement user : department.getAsJsonObject().getAsJsonArray("userList")) {
                        user.getAsJsonObject().addProperty("deleted", "N");
                    }
                }
                return departments;
            }
        });
        server.on("/common/loadCboValue", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonArray values = new JsonArray();
                JsonArray dictionary = company.getAsJsonArray("dictionary");
                String ids = call.field("id") == null ? "" : "," + call.field("id") + ",";
                for (JsonElement value : dictionary == null ? new JsonArray() : dictionary) {
                    if (ids.contains("," + value.getAsJsonObject().get("id").getAsString() + ",")) {
                        values.add(value);
                    }
                }
                return values;
            }
        });
    }

    private static JsonObject baseData(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        String userName = account.get("userName").getAsString();
        JsonObject me = company.getAsJsonObject("members").getAsJsonObject(userName);
        long userId = account.get("userId").getAsLong();
        JsonObject data = new JsonObject();

        JsonArray departments = new JsonArray();
        JsonArray manageUsers = new JsonArray();
        for (JsonElement element : company.getAsJsonArray("departments")) {
            JsonObject department = element.getAsJsonObject();
            long deptId = department.get("id").getAsLong();
            JsonObject entry = new JsonObject();
            entry.addProperty("id", deptId);
            entry.addProperty("name", department.get("name").getAsString());
            entry.addProperty("deptName", department.get("name").getAsString());
            JsonArray users = new JsonArray();
            for (Map.Entry<String, JsonElement> member : company.getAsJsonObject("members").entrySet()) {
                JsonObject person = member.getValue().getAsJsonObject();
                if (person.get("deptId").getAsLong() != deptId) {
                    continue;
                }
                JsonObject user = employee(call, member.getKey(), person, department);
                users.add(user);
                if (me.get("isadmin").getAsInt() == 1 && person.get("userId").getAsLong() != userId) {
                    JsonObject managed = new JsonObject();
                    managed.addProperty("id", person.get("userId").getAsLong());
                    managed.addProperty("userId", person.get("userId").getAsLong());
                    managed.addProperty("module", "Customer");
                    managed.addProperty("displayName", person.get("displayName").getAsString());
                    managed.addProperty("deptId", deptId);
                    managed.addProperty("depName", department.get("name").getAsString());
                    manageUsers.add(managed);
                }
            }
            entry.add("userList", users);
            departments.add(entry);
        }

        JsonObject detail = employee(call, userName, me, department(company, me.get("deptId").getAsLong()));
        detail.remove("id");
        detail.addProperty("loginId", userName);
        ChatModule.imToken(account, detail);
        if (account.has("email")) {
            detail.addProperty("email", account.get("email").getAsString());
        }
        JsonArray rights = new JsonArray();
        for (String module : MODULES) {
            for (String object : MEMBER_OBJECTS) {
                rights.add(right(module, object));
            }
            if (me.get("isadmin").getAsInt() == 1) {
                for (String object : ADMIN_OBJECTS) {
                    rights.add(right(module, object));
                }
            }
        }
        if (me.get("isadmin").getAsInt() == 1) {
            for (String object : StatisticsModule.ANALYSIS_OBJECTS) {
                rights.add(right("Analysis", object));
            }
        }
        data.add("userDetail", detail);
        data.add("rights", rights);
        data.add("manageUsers", manageUsers);
        data.add("departments", departments);
        data.addProperty("isActivated", "1");
        data.addProperty("charge", 0);
        data.addProperty("dbUserId", userId);
        return data;
    }

    private static JsonObject employee(Call call, String userName, JsonObject person, JsonObject department) {
        JsonObject account = new Directory(call.store()).account(userName);
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(person.get("userId").getAsLong()));
        user.addProperty("userId", person.get("userId").getAsLong());
        user.addProperty("userName", userName);
        user.addProperty("displayName", person.get("displayName").getAsString());
        user.addProperty("deptId", department.get("id").getAsLong());
        user.addProperty("deptName", department.get("name").getAsString());
        user.addProperty("deleted", "N");
        if (person.has("posName")) {
            user.addProperty("posName", person.get("posName").getAsString());
        }
        if (account != null && account.has("mobile")) {
            user.addProperty("mobile", account.get("mobile").getAsString());
        }
        ChatModule.imAccount(account, user);
        return user;
    }

    private static JsonObject department(JsonObject company, long id) {
        for (JsonElement element : company.getAsJsonArray("departments")) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return company.getAsJsonArray("departments").get(0).getAsJsonObject();
    }

    private static JsonObject right(String module, String object) {
        JsonObject right = new JsonObject();
        right.addProperty("module", module);
        right.addProperty("object", object);
        return right;
    }
}
