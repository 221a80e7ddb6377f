// Stand-in for the CRM server: the store of what the app posts, one JSON object per module (area),
// kept in memory and saved to a file (target/crmstub/store.json) after each change.
package crmstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * What the server keeps: a JSON object per module, e.g. {@code accounts}, {@code companies},
 * {@code codes}. Callers hold the store's lock (the server serves one request at a time).
 */
public final class Store {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File file;
    private JsonObject root;

    public Store(File file) {
        this.file = file;
        this.root = load(file);
    }

    private static JsonObject load(File file) {
        if (file == null || !file.isFile()) {
            return new JsonObject();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement element = new JsonParser().parse(reader);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** The object of a module, made on first use. */
    public synchronized JsonObject module(String name) {
        JsonObject module = root.getAsJsonObject(name);
        if (module == null) {
            module = new JsonObject();
            root.add(name, module);
        }
        return module;
    }

    /** A new id, unique in this store. */
    public synchronized long nextId() {
        JsonObject ids = module("ids");
        long next = ids.has("next") ? ids.get("next").getAsLong() : 1000L;
        ids.addProperty("next", next + 1);
        return next;
    }

    /** Writes the store to its file. */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (Exception e) {
            return;
        }
        if (!temp.renameTo(file)) {
            file.delete();
            temp.renameTo(file);
        }
    }

    /** Forgets everything (a fresh server). */
    public synchronized void clear() {
        root = new JsonObject();
        save();
    }
}
