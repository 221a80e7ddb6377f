// Stand-in for the CRM server: the HTTP server and router. It answers each path the app posts to
// (the act_*/action_* string resources and the Retrofit interfaces' paths) with the app's Result
// JSON, {resultCode, errorMsg, data}, resultCode 200 on success; the modules register the paths.
package crmstub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in CRM server: {@link #start} binds it on localhost (port 0 picks a free one).
 */
public final class CrmServer {

    /** Result code of a success, as the app's status enum has it. */
    public static final int SUCCESS = 200;
    /** Result code of a path the server doesn't serve. */
    public static final int NOT_FOUND = 404;

    private static final Gson GSON = new Gson();

    /** A reply sent as it is (e.g. an image), not wrapped in a Result. */
    public static final class Raw {
        final String contentType;
        final byte[] bytes;
        final int status;

        public Raw(String contentType, byte[] bytes) {
            this(200, contentType, bytes);
        }

        /** A reply with its own HTTP status (the upload host answers its refusals so). */
        public Raw(int status, String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
            this.status = status;
        }
    }

    private final Map<String, Action> actions = new HashMap<>();
    /** The paths asked for that no action answers, in the order first asked. */
    private final Set<String> unanswered = new LinkedHashSet<>();
    /** The paths answered so far. */
    private final Set<String> answered = new LinkedHashSet<>();
    private final Store store;
    private HttpServer http;

    private CrmServer(Store store) {
        this.store = store;
    }

    /** Starts the server on localhost:port with the store file, and installs every module. */
    public static CrmServer start(int port, File file) throws IOException {
        System.setProperty("java.awt.headless", "true");
        CrmServer server = new CrmServer(new Store(file));
        new SessionModule().install(server);
        new AccountModule().install(server);
        new BaseDataModule().install(server);
        new ExperienceModule().install(server);
        new NotificationModule().install(server);
        new FeedModule().install(server);
        new AppsModule().install(server);
        new ContractModule().install(server);
        new CallModule().install(server);
        new ChatModule().install(server);
        new TaskModule().install(server);
        new CustomerModule().install(server);
        new CalendarModule().install(server);
        new OppoModule().install(server);
        new WorkReportModule().install(server);
        new ContactModule().install(server);
        new TagModule().install(server);
        new UploadModule().install(server);
        new TrailModule().install(server);
        new ApprovalModule().install(server);
        new DocumentModule().install(server);
        new AttendanceModule().install(server);
        new StatisticsModule().install(server);
        new MailModule().install(server);
        new MarketModule().install(server);
        new PushModule().install(server);
        new UserModule().install(server);
        server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.serve(exchange);
            }
        });
        server.http.start();
        return server;
    }

    /** Registers the action of a path, e.g. "/mobile/login". */
    public void on(String path, Action action) {
        actions.put(path, action);
    }

    public Store store() {
        return store;
    }

    /** The paths asked for so far that the server has no action for. */
    public List<String> unanswered() {
        synchronized (store) {
            return new ArrayList<>(unanswered);
        }
    }

    /** Whether the server has answered the path. */
    public boolean answered(String path) {
        synchronized (store) {
            return answered.contains(path);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        byte[] body = read(exchange.getRequestBody());
        Map<String, Multipart.FilePart> files = new HashMap<>();
        if (!Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body, fields, files)) {
            parse(new String(body, StandardCharsets.UTF_8), fields);
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!header.getValue().isEmpty()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
        }
        String host = headers.containsKey("host") ? headers.get("host") : "localhost:" + port();
        Action action = find(path);
        JsonObject result = new JsonObject();
        Object data = null;
        synchronized (store) {
            if (action == null) {
                unanswered.add(path);
                result.addProperty("resultCode", NOT_FOUND);
                result.addProperty("errorMsg", "服务器没有这个功能: " + path);
            } else {
                try {
                    data = action.answer(new Call(path, fields, files, headers, store, "http://" + host));
                    answered.add(path);
                    result.addProperty("resultCode", SUCCESS);
                    if (!(data instanceof Raw)) {
                        result.add("data", GSON.toJsonTree(data));
                    }
                    store.save();
                } catch (Refusal refusal) {
                    result.addProperty("resultCode", refusal.code());
                    result.addProperty("errorMsg", refusal.getMessage());
                }
            }
        }
        if (Boolean.getBoolean("crmstub.log")) {
            System.out.println("crmstub " + path + " " + fields.keySet() + " -> " + result.get("resultCode")
                    + (result.has("errorMsg") ? " " + result.get("errorMsg").getAsString() : ""));
        }
        byte[] bytes;
        String type;
        int status = 200;
        if (data instanceof Raw) {
            status = ((Raw) data).status;
            bytes = ((Raw) data).bytes;
            type = ((Raw) data).contentType;
        } else {
            bytes = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The action of the path, or of the path without its first segment (an environment or IM prefix). */
    private Action find(String path) {
        Action action = actions.get(path);
        int second = path.indexOf('/', 1);
        if (action == null && second > 0) {
            action = actions.get(path.substring(second));
        }
        return action;
    }

    private static void parse(String text, Map<String, String> fields) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                name = URLDecoder.decode(name, "UTF-8");
                value = URLDecoder.decode(value, "UTF-8");
                // an array's values (name[] repeated) are joined with commas
                fields.put(name, name.endsWith("[]") && fields.containsKey(name) ? fields.get(name) + "," + value : value);
            } catch (Exception e) {
                fields.put(name, value);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
