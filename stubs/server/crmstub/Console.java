// Stand-in for the CRM server: its administration side (what the company's administrator and the
// service's staff do on the web, not in the app): adding a colleague to a company, forbidding a
// user, turning on device binding for a user, reading the codes the server "sent", a colleague's
// post on the company's feed, a company's storage for files, adding a product or a competitor to the
// company's lists, a business notification for a member, and the paths the server had no answer for.
package crmstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Administration of the stand-in's accounts and companies; each call saves the store.
 */
public final class Console {

    private final Store store;
    private final CrmServer server;

    public Console(CrmServer server) {
        this.server = server;
        this.store = server.store();
    }

    /** The dbids of the companies the account belongs to. */
    public long[] companies(String userName) {
        synchronized (store) {
            JsonObject account = new Directory(store).account(userName);
            long[] ids = new long[account == null ? 0 : account.getAsJsonArray("companies").size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = account.getAsJsonArray("companies").get(i).getAsLong();
            }
            return ids;
        }
    }

    /**
     * Signs a company up as the web sign-up page does: a new account with its password, and its
     * company with the account as first user. Answers the company's dbid.
     */
    public long register(String userName, String password, String displayName, String companyName) {
        synchronized (store) {
            Directory directory = new Directory(store);
            JsonObject account = directory.createAccount(userName, password);
            long dbid = directory.createCompany(account, companyName, displayName).get("dbid").getAsLong();
            store.save();
            return dbid;
        }
    }

    /** Adds a colleague to the company: an existing account, or a new one with the password. */
    public void addMember(long dbid, String userName, String password, String displayName) {
        synchronized (store) {
            Directory directory = new Directory(store);
            JsonObject account = directory.account(userName);
            if (account == null) {
                account = directory.createAccount(userName, password);
                account.addProperty("displayName", displayName);
            }
            directory.addMember(directory.companies().getAsJsonObject(String.valueOf(dbid)), account, displayName, 0);
            store.save();
        }
    }

    /** Forbids (or allows again) the user to use the app. */
    public void forbid(String userName, boolean forbidden) {
        set(userName, "forbid", forbidden ? "1" : "0");
    }

    /** Makes the user verify each new device with a code before using it. */
    public void requireDeviceBinding(String userName, boolean required) {
        set(userName, "deviceCheck", required ? "1" : "0");
    }

    /** The last code the server sent to the account (a mobile number or e-mail), or null. */
    public String sentCode(String account) {
        synchronized (store) {
            return new Codes(store).sent(account);
        }
    }

    /** How many sessions of the account are open (logged in and not logged out). */
    public int sessions(String userName) {
        synchronized (store) {
            int count = 0;
            for (java.util.Map.Entry<String, JsonElement> session : store.module("sessions").entrySet()) {
                count += session.getValue().getAsString().equals(userName) ? 1 : 0;
            }
            return count;
        }
    }

    /** The last image code the server drew for the device, or null. */
    public String imageCode(String device) {
        synchronized (store) {
            return new Codes(store).imageCode(device);
        }
    }

    /** A colleague's post on the company's feed, written on the web; answers the feed's id. */
    public String postFeed(long dbid, String userName, String content) {
        synchronized (store) {
            JsonObject company = new Directory(store).companies().getAsJsonObject(String.valueOf(dbid));
            String id = FeedModule.create(store, company, userName, content, null).get("id").getAsString();
            store.save();
            return id;
        }
    }

    /** The paths the app asked for that the server has no action for. */
    public List<String> unanswered() {
        return server.unanswered();
    }

    /** Whether the server has answered the path (e.g. the base data a signed-in app fetches again). */
    public boolean answered(String path) {
        return server.answered(path);
    }

    /** Sets the company's storage for uploaded files, in bytes (its plan, set by the service's staff). */
    public void setStorage(long dbid, long bytes) {
        synchronized (store) {
            UploadModule.setQuota(store, dbid, bytes);
            store.save();
        }
    }

    private void set(String userName, String name, String value) {
        synchronized (store) {
            JsonElement account = store.module("accounts").get(userName);
            account.getAsJsonObject().addProperty(name, value);
            store.save();
        }
    }

    /** A customer the member enters on the web: its values by the customer form's mapping names (and "createdDate"); answers its id. */
    public String addCustomer(long dbid, String userName, Map<String, String> values) {
        return entered(dbid, userName, "/customer/saveCustomer", values, CustomerModule::imported);
    }

    /** How a module keeps a record entered on the web: from the call's values, the company's, as the account's. */
    private interface Entry {
        JsonObject keep(Call call, JsonObject company, JsonObject account);
    }

    /** The id of the record the module keeps of the values the member enters on the web (as posted to the path). */
    private String entered(long dbid, String userName, String path, Map<String, String> values, Entry module) {
        synchronized (store) {
            JsonObject company = new Directory(store).companies().getAsJsonObject(String.valueOf(dbid));
            Call call = new Call(path, values, new java.util.HashMap<String, Multipart.FilePart>(),
                    new java.util.HashMap<String, String>(), store, null);
            String id = module.keep(call, company, new Directory(store).account(userName)).get("id").getAsString();
            store.save();
            return id;
        }
    }

    /** Adds a product to the company's product list, as the web administration does; answers its id. */
    public long addProduct(long dbid, String name, double price, String unit, String describe) {
        synchronized (store) {
            JsonObject product = new JsonObject();
            long id = store.nextId();
            product.addProperty("id", id);
            product.addProperty("name", name);
            product.addProperty("price", price);
            product.addProperty("unit", unit);
            product.addProperty("fdescribe", describe);
            OppoModule.company(store, "products", String.valueOf(dbid)).add(String.valueOf(id), product);
            store.save();
            return id;
        }
    }

    /** Adds a competitor to the company's competitor list, as the web administration does; answers its id. */
    public long addCompetitor(long dbid, String name, String phone, String website) {
        synchronized (store) {
            JsonObject competitor = new JsonObject();
            long id = store.nextId();
            competitor.addProperty("id", String.valueOf(id));
            competitor.addProperty("name", name);
            competitor.addProperty("phone", phone);
            competitor.addProperty("website", website);
            OppoModule.company(store, "competitors", String.valueOf(dbid)).add(String.valueOf(id), competitor);
            store.save();
            return id;
        }
    }

    /**
     * Sets up a flow of the company's approval form, as the administrator does on the web: the
     * approvers (user names) approve in turn, the agent (none when null) handles what they passed,
     * the copied members are told. Answers the flow's id.
     */
    public long addApprovalFlow(long dbid, String form, String name, String agent, String[] approvers, String... copied) {
        synchronized (store) {
            long id = ApprovalModule.addFlow(store, dbid, form, name, agent, approvers, copied);
            store.save();
            return id;
        }
    }

    /** Adds a schedule type to the company's calendar, as the web administration does; answers its id. */
    public long addCalendarType(long dbid, String name, String color) {
        synchronized (store) {
            JsonObject type = new JsonObject();
            long id = store.nextId();
            type.addProperty("id", id);
            type.addProperty("name", name);
            type.addProperty("color", color);
            CalendarModule.types(store, String.valueOf(dbid)).add(type);
            store.save();
            return id;
        }
    }

    /** Sets the company's attendance rule, as the administrator does on the web: the working hours ("HH:mm:ss"). */
    public void setAttendanceRule(long dbid, String beginTime, String endTime) {
        synchronized (store) {
            AttendanceModule.setRule(store, dbid, beginTime, endTime);
            store.save();
        }
    }

    /** Adds a check-in place to the company's attendance, as the web administration does: where and the range in metres; answers its id. */
    public long addAttendancePlace(long dbid, String site, String localAddr, double latitude, double longitude, double radius) {
        synchronized (store) {
            long id = AttendanceModule.addPlace(store, AttendanceModule.kept(store, dbid), site, localAddr, latitude, longitude, radius).get("id").getAsLong();
            store.save();
            return id;
        }
    }

    /** Makes the member an administrator of the company (with the administrator's rights), as on the web. */
    public void makeAdmin(long dbid, String userName) {
        synchronized (store) {
            new Directory(store).companies().getAsJsonObject(String.valueOf(dbid)).getAsJsonObject("members")
                    .getAsJsonObject(userName).addProperty("isadmin", 1);
            store.save();
        }
    }

    /** Publishes a release of the app, as the web side does: its version code, name, package (served for download), whether it must be installed and what it brings. */
    public void publishVersion(int code, String name, byte[] apk, boolean mustUpdate, String functions) {
        synchronized (store) {
            String key = "release/android-" + code + ".apk";
            UploadModule.keep(server, store, "release", key, new Multipart.FilePart(key.substring(8), apk));
            UserModule.publish(store, code, name, server.url() + "/" + key, mustUpdate, functions);
            store.save();
        }
    }

    /**
     * A business notification the server keeps for the member (by user name) of the company, from
     * the sender (by user name), of the kind with its JSON content; answers it as the server pushes it.
     */
    public String notify(long dbid, String userName, String sender, String type, String content) {
        synchronized (store) {
            JsonObject company = new Directory(store).companies().getAsJsonObject(String.valueOf(dbid));
            JsonObject members = company.getAsJsonObject("members");
            NotificationModule.notify(store, company, members.getAsJsonObject(userName).get("userId").getAsLong(),
                    members.getAsJsonObject(sender).get("userId").getAsLong(), type, content);
            store.save();
            return company.getAsJsonArray("notifications").get(company.getAsJsonArray("notifications").size() - 1).toString();
        }
    }

    /** Authorizes an outside app for the company's users, as the web side does: its id and the address it sends them to. */
    public void addAuthzApp(long dbid, long appId, String redirectURL) {
        synchronized (store) {
            JsonObject company = new Directory(store).companies().getAsJsonObject(String.valueOf(dbid));
            if (!company.has("apps")) {
                company.add("apps", new com.google.gson.JsonArray());
            }
            JsonObject app = new JsonObject();
            app.addProperty("appId", appId);
            app.addProperty("redirectURL", redirectURL);
            company.getAsJsonArray("apps").add(app);
            store.save();
        }
    }

    /**
     * A sign-up an outside person makes on the marketing activity's page: the values they enter by
     * the lead form's mapping names (name, mobile, compName). Answers the id of the sign-up.
     */
    public String signUp(long dbid, String activityId, Map<String, String> values) {
        synchronized (store) {
            JsonObject company = new Directory(store).companies().getAsJsonObject(String.valueOf(dbid));
            Call call = new Call("/activitySign/apply", values, new java.util.HashMap<String, Multipart.FilePart>(),
                    new java.util.HashMap<String, String>(), store, null);
            try {
                String id = MarketModule.signUp(call, company, activityId).get("id").getAsString();
                store.save();
                return id;
            } catch (Refusal refusal) {
                throw new IllegalStateException(refusal.getMessage());
            }
        }
    }

    /** Adds a department to the company and moves the members (user names) into it, as the administrator does on the web; answers its id. */
    public long addDepartment(long dbid, String name, String... userNames) {
        synchronized (store) {
            JsonObject company = new Directory(store).companies().getAsJsonObject(String.valueOf(dbid));
            JsonObject department = new JsonObject();
            long id = store.nextId();
            department.addProperty("id", id);
            department.addProperty("name", name);
            company.getAsJsonArray("departments").add(department);
            for (String userName : userNames) {
                company.getAsJsonObject("members").getAsJsonObject(userName).addProperty("deptId", id);
            }
            store.save();
            return id;
        }
    }

    /** Adds a city to the map's regions the service keeps (the city pick lists them): its name, area code and centre. */
    public void addCity(String name, String code, double lat, double lng) {
        synchronized (store) {
            UserModule.addCity(store, name, code, lat, lng);
            store.save();
        }
    }

    /**
     * Adds a field to the company's form of the module (the store module's name, e.g. "customers"),
     * as the administrator does on the web: its mapping name, label, type, and the choices of a
     * choice field (each given an id); the list's filter offers it.
     */
    public void addFormField(long dbid, String module, String mappingName, String label, String type, String... choices) {
        synchronized (store) {
            JsonObject field = new JsonObject();
            field.addProperty("id", store.nextId());
            field.addProperty("mappingName", mappingName);
            field.addProperty("lable", label);
            field.addProperty("ftype", type);
            field.addProperty("isMust", false);
            field.addProperty("isCommon", true);
            field.addProperty("isEditable", true);
            field.addProperty("maxLen", 100);
            field.addProperty("isFilter", true);
            field.addProperty("comboxid", choices.length > 0 ? store.nextId() : -1);
            com.google.gson.JsonArray values = new com.google.gson.JsonArray();
            for (String choice : choices) {
                JsonObject value = new JsonObject();
                value.addProperty("id", store.nextId());
                value.addProperty("lable", choice);
                values.add(value);
            }
            field.add("values", values);
            FormRecords.addField(store, module, String.valueOf(dbid), field);
            store.save();
        }
    }

    /** A colleague's (by user name) comment on the company's feed of the id, written on the web. */
    public void commentFeed(long dbid, String userName, String feedId, String message) {
        synchronized (store) {
            JsonObject company = new Directory(store).companies().getAsJsonObject(String.valueOf(dbid));
            try {
                FeedModule.comment(store, FeedModule.feed(company, feedId),
                        company.getAsJsonObject("members").getAsJsonObject(userName).get("userId").getAsLong(), message, null);
            } catch (Refusal refusal) {
                throw new IllegalArgumentException(refusal.getMessage());
            }
            store.save();
        }
    }

    /** An opportunity the member enters on the web: its values by the opportunity form's mapping names; answers its id. */
    public String addOpportunity(long dbid, String userName, Map<String, String> values) {
        return entered(dbid, userName, "/oppo/save", values, OppoModule::imported);
    }
}
