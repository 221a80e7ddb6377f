// Stand-in for the CRM server: a record's documents (a customer's files and folders). It answers
// /document/getList (the folders and files of a record's folder: the folders made with
// /document/add, the files uploaded as documents of the record and folder, which the upload log
// names, and in its top folder a contract's files, as the contract's save posts them:
// {@link ContractModule#documents}), /document/update (renames one) and /document/delete (drops one, a folder with what it
// holds).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The documents of each company, kept under the module "documents" by the company's dbid.
 */
public final class DocumentModule implements Module {

    /** A document's type: a folder, or a file. */
    static final int FOLDER = 0;
    static final int FILE = 1;

    @Override
    public void install(CrmServer server) {
        server.on("/document/getList", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                JsonObject kept = kept(call, company);
                String itemid = call.require("itemid");
                String pid = call.field("pid") == null || "null".equals(call.field("pid")) ? "0" : call.field("pid");
                JsonArray documents = new JsonArray();
                for (Map.Entry<String, JsonElement> entry : kept.entrySet()) {
                    JsonObject document = entry.getValue().getAsJsonObject();
                    if (itemid.equals(document.get("itemid").getAsString()) && pid.equals(document.get("pid").getAsString())) {
                        documents.add(document.deepCopy());
                    }
                }
                if ("0".equals(pid)) {
                    documents.addAll(ContractModule.documents(call, itemid));
                }
                return documents;
            }
        });
        server.on("/document/add", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                return document(kept(call, company), call.store().nextId(), call.require("name"), FOLDER, call.field("module"),
                        call.require("itemid"), call.field("pid") == null ? "0" : call.field("pid"), account);
            }
        });
        server.on("/document/update", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject document = found(kept(call, call.company(call.account())), call.require("id"));
                document.addProperty("name", call.require("name"));
                document.addProperty("updatedDate", now());
                return document;
            }
        });
        server.on("/document/delete", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject kept = kept(call, call.company(call.account()));
                List<String> dropped = new ArrayList<>();
                dropped.add(found(kept, call.require("id")).get("id").getAsString());
                for (int i = 0; i < dropped.size(); i++) {
                    for (Map.Entry<String, JsonElement> entry : kept.entrySet()) {
                        if (dropped.get(i).equals(entry.getValue().getAsJsonObject().get("pid").getAsString())) {
                            dropped.add(entry.getKey());
                        }
                    }
                }
                for (String id : dropped) {
                    kept.remove(id);
                }
                return null;
            }
        });
    }

    /**
     * The company's documents, with a document made for each file the upload log names as one of a
     * record (once, when first seen).
     */
    private static JsonObject kept(Call call, JsonObject company) throws Refusal {
        JsonObject all = call.store().module("documents");
        String dbid = company.get("dbid").getAsString();
        if (!all.has(dbid)) {
            all.add(dbid, new JsonObject());
        }
        JsonObject kept = all.getAsJsonObject(dbid);
        JsonObject uploads = call.store().module("uploads");
        JsonObject files = uploads.has("files") ? uploads.getAsJsonObject("files") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : files.entrySet()) {
            JsonObject file = entry.getValue().getAsJsonObject();
            if (dbid.equals(file.get("dbid").getAsString()) && file.has("itemid") && !file.get("itemid").isJsonNull()
                    && !file.has("document")) {
                long id = call.store().nextId();
                JsonObject document = document(kept, id, file.get("name").getAsString(), FILE,
                        file.has("itemType") && !file.get("itemType").isJsonNull() ? file.get("itemType").getAsString() : null,
                        file.get("itemid").getAsString(), file.get("pid").isJsonNull() ? "0" : file.get("pid").getAsString(), call.account());
                String name = file.get("name").getAsString();
                document.addProperty("filetype", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
                document.add("filesize", file.get("size"));
                document.addProperty("mongodbFileId", entry.getKey());
                document.addProperty("storeType", 1);
                file.addProperty("document", id);
            }
        }
        return kept;
    }

    private static JsonObject document(JsonObject kept, long id, String name, int type, String module, String itemid, String pid,
            JsonObject account) {
        JsonObject document = new JsonObject();
        document.addProperty("id", id);
        document.addProperty("name", name);
        document.addProperty("type", type);
        document.addProperty("module", module);
        document.addProperty("itemid", Long.parseLong(itemid));
        document.addProperty("pid", Long.parseLong(pid));
        document.addProperty("createdBy", account.get("userId").getAsLong());
        document.addProperty("userId", account.get("userId").getAsLong());
        document.addProperty("createdDate", now());
        document.addProperty("updatedDate", now());
        kept.add(String.valueOf(id), document);
        return document;
    }

    private static JsonObject found(JsonObject kept, String id) throws Refusal {
        JsonElement document = kept.get(id);
        if (document == null) {
            throw new Refusal(CrmServer.NOT_FOUND, "文档不存在");
        }
        return document.getAsJsonObject();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
