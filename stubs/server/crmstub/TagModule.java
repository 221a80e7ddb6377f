// Stand-in for the CRM server: tags. It answers /bizTag/getAllTags (the company's tags of a module,
// e.g. "Customer" or the tasks' "Scheduled", with the count of records that carry each), /tag/add and /tag/update (keeps a
// tag's name and colour; a name already taken in the module is refused), /tag/delete (drops the
// tag and takes it off the records) and /bizTag/addTags (sets the tags of a module's records).
// A record keeps its tags as "tagIds", the ids comma separated.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The tags of each company, kept under the module "tags" by the company's dbid.
 */
public final class TagModule implements Module {

    /** The store module holding the records a tag module's tags go on. */
    private static final String[][] RECORDS = {{"Customer", "customers"}};

    @Override
    public void install(CrmServer server) {
        server.on("/bizTag/getAllTags", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonArray tags = tags(call.store(), company, call.require("module"));
                for (JsonElement tag : tags) {
                    tag.getAsJsonObject().addProperty("count", tagged(call.store(), company, tag.getAsJsonObject()).size());
                }
                return tags;
            }
        });
        server.on("/tag/add", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject tag = new JsonObject();
                long id = call.store().nextId();
                tag.addProperty("id", id);
                tag.addProperty("tagid", id);
                tag.addProperty("module", call.require("module"));
                return save(call, company, tag);
            }
        });
        server.on("/tag/update", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                return save(call, company, found(call.store(), company, call.require("id")));
            }
        });
        server.on("/tag/delete", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject tag = found(call.store(), company, call.require("id"));
                for (JsonObject record : tagged(call.store(), company, tag)) {
                    List<String> ids = new ArrayList<>(Arrays.asList(record.get("tagIds").getAsString().split(",")));
                    ids.remove(tag.get("tagid").getAsString());
                    record.addProperty("tagIds", String.join(",", ids));
                }
                kept(call.store(), company).remove(tag.get("tagid").getAsString());
                return null;
            }
        });
        server.on("/bizTag/addTags", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject records = records(call.store(), company, call.require("module"));
                String tagIds = call.field("tagIds") == null ? "" : call.field("tagIds");
                for (String id : call.require("itemIds").split(",")) {
                    FormRecords.found(records, id, "记录不存在").addProperty("tagIds", tagIds);
                }
                return null;
            }
        });
    }

    /** The company's tags of the module, in the order made. */
    static JsonArray tags(Store store, JsonObject company, String module) {
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : kept(store, company).entrySet()) {
            if (module.equals(entry.getValue().getAsJsonObject().get("module").getAsString())) {
                tags.add(entry.getValue().deepCopy());
            }
        }
        return tags;
    }

    /** The kept tags of the ids (comma separated; unknown ones left out). */
    static JsonArray named(Store store, JsonObject company, String ids) {
        JsonArray tags = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            JsonElement tag = kept(store, company).get(id);
            if (tag != null) {
                tags.add(tag.deepCopy());
            }
        }
        return tags;
    }

    private static JsonObject save(Call call, JsonObject company, JsonObject tag) throws Refusal {
        String name = call.require("tagname");
        for (JsonElement other : tags(call.store(), company, tag.get("module").getAsString())) {
            if (name.equals(other.getAsJsonObject().get("tagname").getAsString())
                    && !other.getAsJsonObject().get("tagid").equals(tag.get("tagid"))) {
                throw new Refusal(Refusal.BAD_REQUEST, "标签名称已存在");
            }
        }
        tag.addProperty("tagname", name);
        tag.addProperty("tagcolor", call.require("tagcolor"));
        kept(call.store(), company).add(tag.get("tagid").getAsString(), tag);
        return tag;
    }

    private static JsonObject found(Store store, JsonObject company, String id) throws Refusal {
        JsonElement tag = kept(store, company).get(id);
        if (tag == null) {
            throw new Refusal(CrmServer.NOT_FOUND, "标签不存在");
        }
        return tag.getAsJsonObject();
    }

    /** The records of the tag's module that carry it. */
    private static List<JsonObject> tagged(Store store, JsonObject company, JsonObject tag) {
        List<JsonObject> tagged = new ArrayList<>();
        JsonObject records = records(store, company, tag.get("module").getAsString());
        for (Map.Entry<String, JsonElement> entry : records.getAsJsonObject("items").entrySet()) {
            JsonObject record = entry.getValue().getAsJsonObject();
            if (record.has("tagIds") && Arrays.asList(record.get("tagIds").getAsString().split(",")).contains(tag.get("tagid").getAsString())) {
                tagged.add(record);
            }
        }
        return tagged;
    }

    /** The kept records of the tag module (none kept yet: an empty set). */
    private static JsonObject records(Store store, JsonObject company, String module) {
        for (String[] row : RECORDS) {
            JsonElement kept = store.module(row[1]).get(company.get("dbid").getAsString());
            if (row[0].equals(module) && kept != null) {
                return kept.getAsJsonObject();
            }
        }
        JsonObject none = new JsonObject();
        none.add("items", new JsonObject());
        return none;
    }

    private static JsonObject kept(Store store, JsonObject company) {
        JsonObject all = store.module("tags");
        String dbid = company.get("dbid").getAsString();
        if (!all.has(dbid)) {
            all.add(dbid, new JsonObject());
        }
        return all.getAsJsonObject(dbid);
    }
}
