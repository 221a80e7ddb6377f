// Stand-in for the CRM server and for the file store's upload host (which can't be had here): the
// CRM side answers /qiniufile/getUploadToken (an upload token for the company in the file store's
// "accessKey:sign:policy" form: its policy with the company's scope, a deadline and the body the
// upload host answers, signed with the stand-in's own secret key),
// /qiniufile/checkFileUpload (refuses files past the company's storage, counted from what is kept),
// /qiniufile/batchAddUploadLog1 (logs uploaded files with their names, item types and the record and
// folder ("itemid", "pid") they are a document of) and
// /qiniufile/addDownloadLog (counts a file's downloads). The upload host side takes the SDK's form
// upload at "/" (and /qiniufile/upload): multipart token, key and file; it refuses a token whose
// sign is not its own or that has expired, keeps the file and answers the token's return body (key, hash, name,
// size), or key and hash. A kept file is served back at <server>/<key>, the address url() gives.
package crmstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/**
 * Uploaded files ({@code uploads}: {@code files}
 * by key {key, dbid, name, size, hash, mimeType, data (Base64), logged, downloads}; {@code quotas}
 * the storage of each company by dbid, when it is not the default).
 */
public final class UploadModule implements Module {

    /** The storage a company has unless the console sets another (1 GB). */
    static final long DEFAULT_QUOTA = 1L << 30;
    /** The access key and secret key the tokens are signed with. */
    static final String ACCESS_KEY = "crmstub";
    static final String SECRET_KEY = "crmstub-upload-secret";
    /** How long a token is good for, in seconds. */
    static final long TOKEN_LIFETIME = 3600;
    /** The body the upload host answers for the app's tokens, with the host's variables. */
    static final String RETURN_BODY = "{\"key\":$(key),\"hash\":$(etag),\"name\":$(fname),\"size\":$(fsize)}";

    private static final Gson GSON = new Gson();

    @Override
    public void install(final CrmServer server) {
        server.on("/qiniufile/getUploadToken", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject company = call.company(call.account());
                long deadline = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME;
                JsonObject policy = new JsonObject();
                policy.addProperty("scope", "crm-" + company.get("dbid").getAsString());
                policy.addProperty("deadline", deadline);
                policy.addProperty("returnBody", RETURN_BODY);
                String encoded = Base64.getUrlEncoder().encodeToString(GSON.toJson(policy).getBytes(StandardCharsets.UTF_8));
                return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
            }
        });
        server.on("/qiniufile/checkFileUpload", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String dbid = call.company(call.account()).get("dbid").getAsString();
                long free = quota(call.store(), dbid) - used(call.store(), dbid);
                String sizes = call.field("fileSizes[]");
                for (String size : sizes == null ? new String[0] : sizes.split(",")) {
                    try {
                        free -= Long.parseLong(size.trim());
                    } catch (NumberFormatException e) {
                        throw new Refusal(Refusal.BAD_REQUEST, "参数有误 fileSizes");
                    }
                }
                if (free < 0) {
                    throw new Refusal(Refusal.BAD_REQUEST, "存储空间不足");
                }
                return String.valueOf(free);
            }
        });
        server.on("/qiniufile/batchAddUploadLog1", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String dbid = call.company(call.account()).get("dbid").getAsString();
                String[] keys = call.require("fileKeyList").split(",");
                String[] names = call.require("fileNameList").split(",");
                String[] types = call.field("itemTypeList") == null ? new String[0] : call.field("itemTypeList").split(",");
                JsonArray logged = new JsonArray();
                for (int i = 0; i < keys.length; i++) {
                    JsonObject file = kept(call.store(), dbid, keys[i]);
                    file.addProperty("logged", true);
                    file.addProperty("name", i < names.length ? names[i] : file.get("name").getAsString());
                    file.addProperty("itemType", i < types.length ? types[i] : null);
                    file.addProperty("itemid", call.field("itemid"));
                    file.addProperty("pid", call.field("pid"));
                    logged.add(described(call, file));
                }
                return logged;
            }
        });
        server.on("/qiniufile/addDownloadLog", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                String dbid = call.company(call.account()).get("dbid").getAsString();
                JsonObject file = kept(call.store(), dbid, call.require("fileKey").replaceFirst("^/", ""));
                file.addProperty("downloads", file.get("downloads").getAsInt() + 1);
                return described(call, file);
            }
        });
        Action host = new Action() {
            @Override
            public Object answer(Call call) {
                return put(server, call);
            }
        };
        server.on("/", host);
        server.on("/qiniufile/upload", host);
        for (Map.Entry<String, JsonElement> file : uploads(server.store(), "files").entrySet()) {
            serve(server, file.getKey());
        }
    }

    /** The upload host's form upload: keeps the file under its key and answers the token's return body. */
    private static CrmServer.Raw put(CrmServer server, Call call) {
        String[] token = call.field("token") == null ? new String[0] : call.field("token").split(":");
        if (token.length != 3 || !ACCESS_KEY.equals(token[0]) || !sign(token[2]).equals(token[1])) {
            return hostError(401, "bad token");
        }
        JsonObject policy = GSON.fromJson(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8), JsonObject.class);
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            return hostError(401, "expired token");
        }
        Multipart.FilePart part = call.file("file");
        if (part == null) {
            return hostError(400, "file is not specified in multipart");
        }
        String key = call.field("key") != null ? call.field("key") : hash(part.bytes);
        JsonObject files = uploads(call.store(), "files");
        if (files.has(key)) {
            return hostError(614, "file exists");
        }
        keep(server, call.store(), policy.get("scope").getAsString().replaceFirst("^crm-", ""), key, part);
        JsonElement body = policy.get("returnBody");
        String answer = body == null ? "{\"key\":$(key),\"hash\":$(etag)}" : body.getAsString();
        // Only the key, etag, fname and fsize variables are filled in here, so any other variable
        // in a token's return body stays in the answer as its literal text. The real upload host
        // also fills its other variables, such as $(bucket), $(mimeType) and custom x: variables.
        answer = answer.replace("$(key)", GSON.toJson(key)).replace("$(etag)", GSON.toJson(hash(part.bytes)))
                .replace("$(fname)", GSON.toJson(part.fileName)).replace("$(fsize)", String.valueOf(part.bytes.length));
        return new CrmServer.Raw(200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the company's file under its key and serves it (also the CRM side's own uploads, as a portrait). */
    static void keep(CrmServer server, Store store, String dbid, String key, Multipart.FilePart part) {
        JsonObject file = new JsonObject();
        file.addProperty("key", key);
        file.addProperty("dbid", dbid);
        file.addProperty("name", part.fileName);
        file.addProperty("size", part.bytes.length);
        file.addProperty("hash", hash(part.bytes));
        file.addProperty("mimeType", java.net.URLConnection.guessContentTypeFromName(part.fileName));
        file.addProperty("data", Base64.getEncoder().encodeToString(part.bytes));
        file.addProperty("logged", false);
        file.addProperty("downloads", 0);
        uploads(store, "files").add(key, file);
        serve(server, key);
    }

    /** Serves the kept file of the key at /key. */
    private static void serve(CrmServer server, final String key) {
        server.on("/" + key, new Action() {
            @Override
            public Object answer(Call call) {
                JsonObject file = uploads(call.store(), "files").getAsJsonObject(key);
                String type = file.get("mimeType") == null || file.get("mimeType").isJsonNull()
                        ? "application/octet-stream" : file.get("mimeType").getAsString();
                return new CrmServer.Raw(type, Base64.getDecoder().decode(file.get("data").getAsString()));
            }
        });
    }

    /** The address the kept file of the key is served at. */
    static String url(Call call, String key) {
        return call.baseUrl() + "/" + key.replaceFirst("^/", "");
    }

    /**
     * The files a record's form names (fileKeyList, fileNameList, fileSizeList, itemTypeList, comma
     * separated), each a kept file of the company, as attachments with their addresses.
     */
    static JsonArray posted(Call call) throws Refusal {
        String dbid = call.company(call.account()).get("dbid").getAsString();
        String[] keys = call.require("fileKeyList").split(",");
        String[] names = call.require("fileNameList").split(",");
        String[] types = call.field("itemTypeList") == null ? new String[0] : call.field("itemTypeList").split(",");
        JsonArray attachments = new JsonArray();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i].trim().replaceFirst("^/", "");
            JsonObject file = kept(call.store(), dbid, key);
            String name = i < names.length ? names[i] : file.get("name").getAsString();
            JsonObject attachment = new JsonObject();
            attachment.addProperty("id", call.store().nextId());
            attachment.addProperty("name", name);
            attachment.addProperty("fileExt", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            attachment.add("filesize", file.get("size"));
            attachment.addProperty("fileUrl", url(call, key));
            attachment.addProperty("sourceId", url(call, key));
            attachment.addProperty("mongodbFileId", key);
            attachment.addProperty("module", i < types.length ? types[i] : null);
            attachment.addProperty("storeType", 1);
            attachments.add(attachment);
        }
        return attachments;
    }

    /** The company's kept file of the key, else a refusal. */
    static JsonObject kept(Store store, String dbid, String key) throws Refusal {
        JsonObject file = uploads(store, "files").getAsJsonObject(key);
        if (file == null || !dbid.equals(file.get("dbid").getAsString())) {
            throw new Refusal(Refusal.BAD_REQUEST, "文件不存在: " + key);
        }
        return file;
    }

    /** The bytes of the company's files kept so far. */
    static long used(Store store, String dbid) {
        long used = 0;
        for (Map.Entry<String, JsonElement> entry : uploads(store, "files").entrySet()) {
            JsonObject file = entry.getValue().getAsJsonObject();
            if (dbid.equals(file.get("dbid").getAsString())) {
                used += file.get("size").getAsLong();
            }
        }
        return used;
    }

    static long quota(Store store, String dbid) {
        JsonElement quota = uploads(store, "quotas").get(dbid);
        return quota == null ? DEFAULT_QUOTA : quota.getAsLong();
    }

    /** Sets the company's storage (the console's call). */
    static void setQuota(Store store, long dbid, long bytes) {
        uploads(store, "quotas").addProperty(String.valueOf(dbid), bytes);
    }

    /** A kept file without its bytes, with its address. */
    private static JsonObject described(Call call, JsonObject file) {
        JsonObject described = file.deepCopy();
        described.remove("data");
        described.addProperty("url", url(call, file.get("key").getAsString()));
        return described;
    }

    private static JsonObject uploads(Store store, String part) {
        JsonObject uploads = store.module("uploads");
        if (!uploads.has(part)) {
            uploads.add(part, new JsonObject());
        }
        return uploads.getAsJsonObject(part);
    }

    /** The upload host's refusal: its HTTP status and {"error": message}. */
    private static CrmServer.Raw hostError(int status, String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return new CrmServer.Raw(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** The token's sign of the encoded policy: HMAC-SHA1 with the secret key, URL-safe Base64. */
    static String sign(String encodedPolicy) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file store's hash of the bytes: 0x16 and the SHA-1 of the bytes, or, past 4 MB, 0x96 and the SHA-1 of the blocks' SHA-1s; URL-safe Base64. */
    static String hash(byte[] bytes) {
        try {
            int block = 4 << 20;
            byte[] digest;
            byte prefix;
            if (bytes.length <= block) {
                digest = MessageDigest.getInstance("SHA-1").digest(bytes);
                prefix = 0x16;
            } else {
                MessageDigest all = MessageDigest.getInstance("SHA-1");
                for (int at = 0; at < bytes.length; at += block) {
                    MessageDigest one = MessageDigest.getInstance("SHA-1");
                    one.update(bytes, at, Math.min(block, bytes.length - at));
                    all.update(one.digest());
                }
                digest = all.digest();
                prefix = (byte) 0x96;
            }
            byte[] hash = new byte[digest.length + 1];
            hash[0] = prefix;
            System.arraycopy(digest, 0, hash, 1, digest.length);
            return Base64.getUrlEncoder().encodeToString(hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
