// Stand-in for the app's web API and its Firebase Realtime Database (REST form): a small HTTP
// server on 127.0.0.1 that does the API's work from data.json and serves the placeholder files
// in media/. POST /api/<endpoint> (form fields) answers a JSON object with a "data" array, or an
// error object without "data"; GET /db/<path>.json answers the Firebase node at that path;
// GET /media/<file> answers the file. State (counters, reports) lives in memory per instance.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    public static final int PAGE_SIZE = 10;
    public static final int RELATED_LIMIT = 6;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaDir;
    private final JSONObject firebase;
    private final List<JSONObject> videos = new ArrayList<>();
    private final List<JSONObject> wallpapers = new ArrayList<>();
    private final List<JSONObject> textStatuses = new ArrayList<>();
    private final List<JSONObject> adsApps = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();

    private BackendServer(int port, File dataDir) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()),
                StandardCharsets.UTF_8);
        try {
            JSONObject data = new JSONObject(text);
            firebase = data.getJSONObject("firebase");
            addAll(videos, data.getJSONArray("videos"));
            addAll(wallpapers, data.getJSONArray("wallpapers"));
            addAll(textStatuses, data.getJSONArray("text_statuses"));
            addAll(adsApps, data.getJSONArray("ads_apps"));
        } catch (JSONException e) {
            throw new IOException("bad data.json: " + e.getMessage(), e);
        }
        mediaDir = new File(dataDir, "media");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port), data from backend.data.dir. */
    public static BackendServer start(int port) {
        File dir = new File(System.getProperty("backend.data.dir", "stubs/server"));
        try {
            return new BackendServer(port, dir);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in failed to start from "
                    + dir.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String apiBase() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public String databaseUrl() {
        return "http://127.0.0.1:" + port() + "/db";
    }

    /** The token held by the Firebase node "users". */
    public synchronized String token() {
        JSONObject users = firebase.optJSONObject("users");
        return users == null ? "" : users.optString("token");
    }

    /** The reports recorded so far (copies), each with the four fields sent. */
    public synchronized List<JSONObject> reports() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject r : reports) {
            copy.add(copyOf(r));
        }
        return copy;
    }

    /** A video's current record as the API serves it (plus category and date), or null. */
    public synchronized JSONObject video(String id) {
        JSONObject v = findVideo(id);
        if (v == null) {
            return null;
        }
        JSONObject item = videoItem(v);
        put(item, "category", v.optString("category"));
        put(item, "date", v.optString("date"));
        return item;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                JSONObject answer;
                if (!"POST".equals(method)) {
                    answer = error("POST required");
                } else {
                    Map<String, String> form = parseForm(body);
                    String query = ex.getRequestURI().getRawQuery();
                    if (query != null) {
                        for (Map.Entry<String, String> e : parseForm(query).entrySet()) {
                            form.putIfAbsent(e.getKey(), e.getValue());
                        }
                    }
                    answer = api(path.substring("/api/".length()), form);
                }
                send(ex, 200, "application/json; charset=utf-8",
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/db/") && path.endsWith(".json")
                    && ("GET".equals(method) || "HEAD".equals(method))) {
                // The query string is ignored here, so Firebase REST parameters such as auth,
                // shallow or orderBy change nothing in this stub, while the Realtime Database
                // applies them. Only GET and HEAD reach this branch; a PUT, PATCH, POST or DELETE
                // on /db/ falls through to the 404 below, unlike the Realtime Database REST API,
                // which accepts those methods as writes.
                String node = path.substring("/db/".length(), path.length() - ".json".length());
                send(ex, 200, "application/json; charset=utf-8",
                        firebaseNode(node).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && ("GET".equals(method) || "HEAD".equals(method))) {
                String name = path.substring("/media/".length());
                File f = new File(mediaDir, name);
                if (name.isEmpty() || name.contains("/") || name.contains("\\")
                        || name.startsWith(".") || !f.isFile()) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---- Firebase REST ----

    private synchronized String firebaseNode(String path) {
        Object node = firebase;
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) {
                continue;
            }
            String key = URLDecoder.decode(seg, StandardCharsets.UTF_8);
            if (node instanceof JSONObject) {
                node = ((JSONObject) node).opt(key);
            } else if (node instanceof JSONArray && key.matches("\\d+")) {
                node = ((JSONArray) node).opt(Integer.parseInt(key));
            } else {
                node = null;
            }
            if (node == null) {
                break;
            }
        }
        if (node == null || node == JSONObject.NULL) return "null";
        if (node instanceof String) return JSONObject.quote((String) node);
        return node.toString();
    }

    // ---- API ----

    private synchronized JSONObject api(String endpoint, Map<String, String> f) {
        String[] required;
        switch (endpoint) {
            case "getvideo": required = new String[] {"category_name", "pagination", "page_no"}; break;
            case "getrandomvideo": required = new String[] {"category_name", "most_download", "pagination", "page_no"}; break;
            case "getrandomvideolimit":
            case "getwallpaper":
            case "gettextstatus": required = new String[] {"category_name"}; break;
            case "searchvideo": required = new String[] {"category_name", "search_name"}; break;
            case "setvideoviewdownload": required = new String[] {"action_status", "video_id"}; break;
            case "setvideoreport": required = new String[] {"video_id", "video_report", "report_description", "video_report_cat"}; break;
            case "getadsapp": required = new String[] {"application_id"}; break;
            default: return error("unknown endpoint: " + endpoint);
        }
        if (token().isEmpty() || !token().equals(f.get("secure_token_key"))) {
            return error("invalid secure_token_key");
        }
        for (String name : required) {
            if (f.get(name) == null) {
                return error("missing field: " + name);
            }
        }
        String category = f.get("category_name");
        JSONArray data = new JSONArray();
        switch (endpoint) {
            case "getvideo":
            case "getrandomvideo": {
                List<JSONObject> list = videosOf(category);
                if ("getrandomvideo".equals(endpoint) && "1".equals(f.get("most_download"))) {
                    list.sort((a, b) -> Long.compare(b.optLong("user_download"), a.optLong("user_download")));
                }
                if (!"no".equalsIgnoreCase(f.get("pagination"))) {
                    int page;
                    try {
                        page = Integer.parseInt(f.get("page_no").trim());
                    } catch (NumberFormatException e) {
                        return error("bad page_no");
                    }
                    if (page < 1) {
                        return error("bad page_no");
                    }
                    int from = Math.min((page - 1) * PAGE_SIZE, list.size());
                    list = list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
                }
                for (JSONObject v : list) data.put(videoItem(v));
                break;
            }
            case "getrandomvideolimit": {
                List<JSONObject> list = videosOf(category);
                Collections.shuffle(list);
                for (JSONObject v : list.subList(0, Math.min(RELATED_LIMIT, list.size()))) data.put(videoItem(v));
                break;
            }
            case "searchvideo": {
                String needle = f.get("search_name").toLowerCase(Locale.ROOT);
                for (JSONObject v : videosOf(category)) {
                    if (v.optString("video_disp_name").toLowerCase(Locale.ROOT).contains(needle)) data.put(videoItem(v));
                }
                break;
            }
            case "setvideoviewdownload": {
                JSONObject v = findVideo(f.get("video_id"));
                String action = f.get("action_status");
                String field = "view".equals(action) ? "user_view" : "download".equals(action) ? "user_download" : null;
                if (v == null) return error("unknown video_id");
                if (field == null) return error("unknown action_status");
                put(v, field, v.optLong(field) + 1);
                break;
            }
            case "setvideoreport": {
                JSONObject r = new JSONObject();
                for (String name : required) put(r, name, f.get(name));
                reports.add(r);
                break;
            }
            case "getwallpaper":
                for (JSONObject w : itemsOf(wallpapers, "category", category)) {
                    JSONObject item = new JSONObject();
                    put(item, "image", absolute(w.optString("image")));
                    data.put(item);
                }
                break;
            case "gettextstatus":
                for (JSONObject t : itemsOf(textStatuses, "category", category)) {
                    JSONObject item = new JSONObject();
                    put(item, "text_message", t.optString("text_message"));
                    data.put(item);
                }
                break;
            default: // getadsapp
                for (JSONObject a : itemsOf(adsApps, "application_id", f.get("application_id"))) {
                    JSONObject item = new JSONObject();
                    put(item, "name", a.optString("name"));
                    put(item, "store_link", a.optString("store_link"));
                    put(item, "icon", absolute(a.optString("icon")));
                    data.put(item);
                }
        }
        JSONObject answer = new JSONObject();
        put(answer, "status", "success");
        put(answer, "data", data);
        return answer;
    }

    /** The category's videos, newest (latest date, then highest id) first. */
    private List<JSONObject> videosOf(String category) {
        List<JSONObject> list = itemsOf(videos, "category", category);
        list.sort((a, b) -> {
            int c = b.optString("date").compareTo(a.optString("date"));
            return c != 0 ? c : Long.compare(b.optLong("video_id"), a.optLong("video_id"));
        });
        return list;
    }

    private static List<JSONObject> itemsOf(List<JSONObject> all, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all) {
            if (o.optString(key).equals(value)) out.add(o);
        }
        return out;
    }

    private JSONObject findVideo(String id) {
        for (JSONObject v : videos) {
            if (v.optString("video_id").equals(id)) return v;
        }
        return null;
    }

    private JSONObject videoItem(JSONObject v) {
        JSONObject item = new JSONObject();
        put(item, "video_id", v.optString("video_id"));
        put(item, "video_disp_name", v.optString("video_disp_name"));
        put(item, "video_thumbnail", absolute(v.optString("video_thumbnail")));
        put(item, "video_name", absolute(v.optString("video_name")));
        put(item, "user_view", String.valueOf(v.optLong("user_view")));
        put(item, "user_download", String.valueOf(v.optLong("user_download")));
        return item;
    }

    private String absolute(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        while (url.startsWith("/")) url = url.substring(1);
        return "http://127.0.0.1:" + port() + "/" + url;
    }

    // ---- helpers ----

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        put(o, "status", "error");
        put(o, "message", message);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copyOf(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addAll(List<JSONObject> into, JSONArray arr) throws JSONException {
        for (int i = 0; i < arr.length(); i++) into.add(arr.getJSONObject(i));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Starts the server on args[0] or -Dbackend.port (default 8765) and waits. */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8765"));
        BackendServer s = start(port);
        System.out.println("backend stand-in: API " + s.apiBase() + " , database " + s.databaseUrl()
                + " , token " + s.token());
        Thread.currentThread().join();
    }
}
