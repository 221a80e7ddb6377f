// Stand-in for the CRM server: the accounts, companies (tenants), their departments and members,
// and the sign-in sessions, as the store keeps them; shared by the modules.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts ({@code accounts}: user name to account), companies ({@code companies}: dbid to
 * company, with {@code departments} and {@code members}) and sessions ({@code sessions}: code to
 * user name).
 */
public final class Directory {

    /** Days a new company may use the service before it has to buy it (the trial the server grants). */
    public static final int TRIAL_DAYS = 15;

    private final Store store;

    public Directory(Store store) {
        this.store = store;
    }

    public JsonObject accounts() {
        return store.module("accounts");
    }

    public JsonObject companies() {
        return store.module("companies");
    }

    /** The account of a user name (a mobile number or e-mail), or null. */
    public JsonObject account(String userName) {
        return userName == null ? null : accounts().getAsJsonObject(userName);
    }

    /** A new account with its password; it belongs to no company yet. */
    public JsonObject createAccount(String userName, String password) {
        JsonObject account = new JsonObject();
        account.addProperty("userId", store.nextId());
        account.addProperty("userName", userName);
        account.addProperty("password", password);
        account.addProperty("displayName", userName);
        if (userName.contains("@")) {
            account.addProperty("email", userName);
        } else {
            account.addProperty("mobile", userName);
        }
        account.addProperty("forbid", "0");
        account.addProperty("deviceCheck", "0");
        account.add("companies", new JsonArray());
        accounts().add(userName, account);
        return account;
    }

    /** A new company whose first user (its administrator) is the account. */
    public JsonObject createCompany(JsonObject account, String name, String contactor) {
        long dbid = store.nextId();
        JsonObject company = new JsonObject();
        company.addProperty("dbid", dbid);
        company.addProperty("companyId", dbid);
        company.addProperty("name", name);
        Date now = new Date();
        company.addProperty("startTime", day(now));
        company.addProperty("endTime", day(new Date(now.getTime() + TRIAL_DAYS * 24L * 3600 * 1000)));
        JsonArray departments = new JsonArray();
        JsonObject root = new JsonObject();
        root.addProperty("id", store.nextId());
        root.addProperty("name", name);
        departments.add(root);
        company.add("departments", departments);
        company.add("members", new JsonObject());
        companies().add(String.valueOf(dbid), company);
        account.addProperty("displayName", contactor);
        addMember(company, account, contactor, 1);
        return company;
    }

    /** Makes the account a member of the company, in its first department. */
    public void addMember(JsonObject company, JsonObject account, String displayName, int admin) {
        JsonObject member = new JsonObject();
        member.addProperty("userId", account.get("userId").getAsLong());
        member.addProperty("displayName", displayName);
        member.addProperty("deptId", company.getAsJsonArray("departments").get(0).getAsJsonObject().get("id").getAsLong());
        member.addProperty("isadmin", admin);
        company.getAsJsonObject("members").add(account.get("userName").getAsString(), member);
        String dbid = company.get("dbid").getAsString();
        JsonArray companies = account.getAsJsonArray("companies");
        for (JsonElement element : companies) {
            if (element.getAsString().equals(dbid)) {
                return;
            }
        }
        companies.add(dbid);
    }

    /** Opens a session for the account: the code the app sends back in its "code" header. */
    public String openSession(JsonObject account) {
        String code = UUID.randomUUID().toString().replace("-", "");
        store.module("sessions").addProperty(code, account.get("userName").getAsString());
        return code;
    }

    public void closeSession(String code) {
        if (code != null) {
            store.module("sessions").remove(code);
        }
    }

    /** What the login answers: the account, its session code and its companies (none: null). */
    public JsonObject login(JsonObject account, String code, String baseUrl) {
        JsonObject login = new JsonObject();
        login.addProperty("code", code);
        login.addProperty("userId", account.get("userId").getAsLong());
        login.addProperty("userName", account.get("userName").getAsString());
        login.addProperty("displayName", account.get("displayName").getAsString());
        login.addProperty("isChargeUser", "0");
        JsonArray companies = account.getAsJsonArray("companies");
        if (companies.size() > 0) {
            JsonArray services = new JsonArray();
            int expired = 0;
            for (JsonElement dbid : companies) {
                JsonObject company = companies().getAsJsonObject(dbid.getAsString());
                JsonObject tenant = tenant(company, account, baseUrl);
                services.add(tenant);
                expired = tenant.get("serviceDaysAvailable").getAsInt() < 0 ? 1 : expired;
            }
            login.add("services", services);
            login.addProperty("isExpired", expired);
            login.addProperty("dbUserId", account.get("userId").getAsLong());
        }
        return login;
    }

    /** The company as the account's tenant (service) entry. */
    public JsonObject tenant(JsonObject company, JsonObject account, String baseUrl) {
        JsonObject member = company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString());
        JsonObject tenant = new JsonObject();
        tenant.addProperty("dbid", company.get("dbid").getAsLong());
        tenant.addProperty("accessUrl", baseUrl);
        tenant.addProperty("servicestype", 1);
        tenant.addProperty("servicesname", company.get("name").getAsString());
        tenant.addProperty("companyId", company.get("companyId").getAsLong());
        tenant.addProperty("userId", account.get("userId").getAsLong());
        tenant.addProperty("userName", account.get("userName").getAsString());
        tenant.addProperty("displayName", member.get("displayName").getAsString());
        tenant.addProperty("isadmin", member.get("isadmin").getAsInt());
        tenant.addProperty("imSynUrl", baseUrl + "/im");
        tenant.addProperty("imageServer", baseUrl);
        tenant.addProperty("webappUrl", baseUrl);
        tenant.addProperty("startTime", company.get("startTime").getAsString());
        tenant.addProperty("endTime", company.get("endTime").getAsString());
        tenant.addProperty("serviceDaysAvailable", daysLeft(company.get("endTime").getAsString()));
        if (company.has("experienceStatus")) {
            tenant.addProperty("experienceStatus", company.get("experienceStatus").getAsInt());
        }
        return tenant;
    }

    /** The member entries of the company, each with its user name. */
    public Iterable<Map.Entry<String, JsonElement>> members(JsonObject company) {
        return company.getAsJsonObject("members").entrySet();
    }

    static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static int daysLeft(String endDay) {
        try {
            long end = new SimpleDateFormat("yyyy-MM-dd").parse(endDay).getTime();
            long today = new SimpleDateFormat("yyyy-MM-dd").parse(day(new Date())).getTime();
            return (int) ((end - today) / (24L * 3600 * 1000));
        } catch (Exception e) {
            return 0;
        }
    }
}
