// Stand-in for the CRM server: one request the app made (its path, form fields, headers), with the
// helpers the actions share to find the signed-in account and its company.
package crmstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A request as the actions see it.
 */
public final class Call {

    private final String path;
    private final Map<String, String> fields;
    private final Map<String, Multipart.FilePart> files;
    private final Map<String, String> headers;
    private final Store store;
    private final String baseUrl;

    Call(String path, Map<String, String> fields, Map<String, Multipart.FilePart> files, Map<String, String> headers,
            Store store, String baseUrl) {
        this.path = path;
        this.fields = fields;
        this.files = files;
        this.headers = headers;
        this.store = store;
        this.baseUrl = baseUrl;
    }

    public String path() {
        return path;
    }

    public Store store() {
        return store;
    }

    /** The server's own address as the app reached it, e.g. http://localhost:8780. */
    public String baseUrl() {
        return baseUrl;
    }

    /** A form or query field, or null. */
    public String field(String name) {
        String value = fields.get(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** A file part of a multipart post, or null. */
    public Multipart.FilePart file(String name) {
        return files.get(name);
    }

    /** A field that must be there. */
    public String require(String name) throws Refusal {
        String value = field(name);
        if (value == null) {
            throw new Refusal(Refusal.BAD_REQUEST, "缺少参数 " + name);
        }
        return value;
    }

    /** A header (by lower-case name), or null. */
    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    /** Who sends the request: the device id header, else the client address. */
    public String device() {
        String device = header("deviceID");
        return device != null ? device : "unknown";
    }

    /** The account signed in with the session code the request carries. */
    public JsonObject account() throws Refusal {
        String code = header("code");
        if (code == null) {
            code = field("code");
        }
        JsonElement userName = code == null ? null : store.module("sessions").get(code);
        JsonObject account = userName == null ? null : store.module("accounts").getAsJsonObject(userName.getAsString());
        if (account == null) {
            throw new Refusal(Refusal.SESSION_ERROR, "登录已失效，请重新登录");
        }
        return account;
    }

    /** The company (tenant) the request names with its dbid header, which the account belongs to. */
    public JsonObject company(JsonObject account) throws Refusal {
        String dbid = header("dbid");
        if (dbid == null) {
            dbid = field("dbId");
        }
        if (dbid == null && account.getAsJsonArray("companies").size() == 1) {
            dbid = account.getAsJsonArray("companies").get(0).getAsString();
        }
        JsonObject company = dbid == null ? null : store.module("companies").getAsJsonObject(dbid);
        if (company == null || !company.getAsJsonObject("members").has(account.get("userName").getAsString())) {
            throw new Refusal(Refusal.SESSION_ERROR, "请先选择团队");
        }
        return company;
    }

    /** The file parts of a multipart post by their part names. */
    public Map<String, Multipart.FilePart> files() {
        return files;
    }
}
