// Stand-in for the park-data API server (REST + WebSocket) the mod calls; serves the files in stubs/data/parkdata.
package host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Answers the client's REST and WebSocket calls from its data files and from what clients posted. */
public class ParkDataServer {

    /** One received request (WebSocket events use methods WS_OPEN, WS and WS_CLOSE). */
    public record Request(String method, String path, String query, String body) {}

    /** Pushable location lists: resource (= path and version key) and the body key of a push. */
    private static final Map<String, String> LISTS = Map.of("rides", "rides", "shows", "shows",
            "playgrounds", "playgrounds", "twinkelpunten", "twinkelpunten", "bosrijk", "cottages",
            "sprookjesbos", "sprookjesbos", "warps", "warps");
    private static final List<String> KEYS = List.of("rides", "shows", "playgrounds", "twinkelpunten",
            "bosrijk", "vendors", "warps", "sprookjesbos", "minigames_hotcold_config", "minigames_snake_config",
            "fortune_items", "draaikolk_items", "achievements_catalog", "mod_achievements");
    private static final Set<String> POSTS = Set.of("/online/heartbeat", "/vendors", "/achievements",
            "/fortune/mystery-item", "/draaikolk/item", "/fortune/spin", "/draaikolk/spin", "/map/tiles", "/link",
            "/items", "/playerevents", "/player/ride-counter", "/notify", "/data-sharing");
    private static final long RECENT_MS = 60_000;

    private final Path dataDir;
    private final PrintStream log;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Every POST body received, by path, in order. */
    private final Map<String, List<JsonObject>> posts = new HashMap<>();
    private final Map<String, Integer> versions = new LinkedHashMap<>();
    /** Known mod users by uuid: name, world, x, z, ride fields, seen (ms), fake. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<WebSocket, String> sockets = new HashMap<>();
    private final Map<String, JsonObject> links = new HashMap<>();
    private final Map<String, JsonObject> dataTiles = new LinkedHashMap<>();
    private HttpServer http;
    private Ws ws;
    /** Running servers, and per server the requests being answered and when the last one ended. */
    private static final Set<ParkDataServer> RUNNING = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final AtomicInteger busy = new AtomicInteger();
    private volatile long lastDone = System.nanoTime();

    public ParkDataServer() { this(Path.of("stubs/data/parkdata"), System.out); }

    public ParkDataServer(Path dataDir, PrintStream log) {
        this.dataDir = dataDir;
        this.log = log != null ? log : System.out;
    }

    public static void main(String[] args) throws Exception {
        ParkDataServer s = new ParkDataServer(Path.of(args.length > 0 ? args[0] : "stubs/data/parkdata"), System.out);
        s.start();
        System.out.println("-Dsch.apiUrl=" + s.restUrl() + " -Dsch.wsUrl=" + s.wsUrl());
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    public synchronized void start() throws IOException, InterruptedException {
        for (String k : KEYS) versions.put(k, 1);
        for (JsonElement e : data("tiles.json").getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            String world = t.get("world").getAsString();
            JsonObject tile = new JsonObject();
            tile.add("cx", t.get("cx"));
            tile.add("cz", t.get("cz"));
            tile.add("scanned_at", t.get("scanned_at"));
            tile.addProperty("png", png(Integer.parseInt(t.get("color").getAsString(), 16)));
            dataTiles.put(world + "|" + t.get("cx") + "," + t.get("cz"), tile);
            versions.put("map:" + world, 1);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::exchange);
        http.start();
        ws = new Ws();
        ws.start();
        if (!ws.started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
        RUNNING.add(this);
    }

    /** Waits (at most maxMs) until no running server has answered a request for quietMs. */
    public static void awaitQuiet(long quietMs, long maxMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maxMs);
        while (System.nanoTime() < end && RUNNING.stream().anyMatch(s -> s.busy.get() > 0
                || System.nanoTime() - s.lastDone < TimeUnit.MILLISECONDS.toNanos(quietMs))) {
            Thread.sleep(20);
        }
    }

    public void stop() {
        RUNNING.remove(this);
        if (http != null) http.stop(0);
        try { if (ws != null) ws.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public String restUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public String wsUrl() { return "http://127.0.0.1:" + ws.getPort(); }

    public List<Request> requests() { return List.copyOf(requests); }

    /** Adds (or moves) a fake other mod user and sends its position to every WebSocket client. */
    public synchronized void addModUser(String uuid, String name, double x, double z) {
        JsonObject u = user(uuid);
        u.addProperty("name", name);
        u.addProperty("x", x);
        u.addProperty("z", z);
        u.addProperty("fake", true);
        broadcast(position(uuid), null);
    }

    // ── REST ────────────────────────────────────────────────────────────────

    private void exchange(HttpExchange ex) throws IOException {
        busy.incrementAndGet();
        try {
            answer(ex);
        } finally {
            lastDone = System.nanoTime();
            busy.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        record(method, path, query, body);
        int status = 200;
        String out;
        try {
            JsonElement r = route(method, path, params(query), body);
            if (r == null) { status = 404; out = "{\"error\":\"not found\"}"; }
            else out = r.isJsonPrimitive() ? r.getAsString() : r.toString();
        } catch (RuntimeException e) {
            status = 400;
            out = "{\"error\":" + new JsonPrimitive(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (var os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** The reply for one request, or null for 404. A JsonPrimitive string is sent raw. */
    private synchronized JsonElement route(String method, String path, Map<String, String> q, String body) {
        String name = path.substring(1);
        if (method.equals("GET")) {
            if (LISTS.containsKey(name)) return list(name);
            switch (path) {
                case "/health": return obj("status", "ok");
                case "/version-check": return versionCheck(q.getOrDefault("mod_version", "unknown"));
                case "/settings": {
                    JsonObject s = data("settings.json").getAsJsonObject().deepCopy();
                    s.remove("min_mod_version");
                    s.remove("update_message");
                    s.add("permissions", permissions(q.get("player_uuid"), null));
                    return s;
                }
                case "/config/version": return obj("version", versions.values().stream().mapToInt(Integer::intValue).sum());
                case "/vendors/blocklist": return data("vendor_blocklist.json");
                case "/vendors": return vendors(q.get("world"));
                case "/achievements/catalog": return catalog();
                case "/player/mod-achievements": return modAchievements(q.get("player_uuid"));
                case "/fortune/mystery-items": return seenItems("fortune_items.json", "/fortune/mystery-item");
                case "/draaikolk/items": return seenItems("draaikolk_items.json", "/draaikolk/item");
                case "/fortune/spin": return odds("/fortune/spin", "prize", "prizes");
                case "/draaikolk/spin": return odds("/draaikolk/spin", "item_name", "items");
                case "/games/config": return new JsonPrimitive(data("games.json").toString());
                case "/map/tiles": return tileIndex(q.get("world"));
                case "/map/tiles/batch": return tileBatch(q.get("world"), q.getOrDefault("tiles", ""));
                default:
                    if (path.startsWith("/link/")) return links.get(name.substring(5));
                    return null;
            }
        }
        if (!method.equals("POST") || !(LISTS.containsKey(name) || POSTS.contains(path))) return null;
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        if (LISTS.containsKey(name) && !(b.get(LISTS.get(name)) instanceof JsonArray))
            throw new IllegalArgumentException("missing " + LISTS.get(name) + " array");
        posts.computeIfAbsent(path, k -> new ArrayList<>()).add(b);
        for (JsonElement a : data("mod_achievements.json").getAsJsonArray())
            if (path.equals(str(a.getAsJsonObject(), "counts"))) { bump("mod_achievements"); break; }
        if (LISTS.containsKey(name)) return bump(name);
        switch (path) {
            case "/online/heartbeat": return heartbeat(b);
            case "/vendors": return bump("vendors");
            case "/achievements": return bump("achievements_catalog");
            case "/fortune/mystery-item": return bump("fortune_items");
            case "/draaikolk/item": return bump("draaikolk_items");
            case "/fortune/spin": return odds(path, "prize", "prizes");
            case "/draaikolk/spin": return odds(path, "item_name", "items");
            case "/map/tiles": return bump("map:" + b.get("world").getAsString());
            case "/link": {
                String token = UUID.randomUUID().toString().replace("-", "");
                links.put(token, b);
                JsonObject r = obj("url", restUrl() + "/link/" + token);
                r.addProperty("expires_in", 300);
                return r;
            }
            default: return obj("ok", true); // items, playerevents, ride-counter, notify, data-sharing: kept only
        }
    }

    private JsonObject bump(String key) {
        int v = versions.merge(key, 1, Integer::sum);
        return obj("new_version", v);
    }

    /** A pushable list: the last push, else the data file. */
    private JsonArray list(String name) {
        List<JsonObject> p = posts.getOrDefault("/" + name, List.of());
        return p.isEmpty() ? data(name + ".json").getAsJsonArray() : p.get(p.size() - 1).getAsJsonArray(LISTS.get(name));
    }

    private JsonObject versionCheck(String modVersion) {
        JsonObject s = data("settings.json").getAsJsonObject();
        boolean ok = !s.has("min_mod_version") || compareVersions(modVersion, s.get("min_mod_version").getAsString()) >= 0;
        JsonObject r = obj("ok", ok);
        if (!ok) r.addProperty("message", s.has("update_message") ? s.get("update_message").getAsString()
                : "Versie " + s.get("min_mod_version").getAsString() + " of nieuwer is nodig.");
        return r;
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("[.+-]"), pb = b.split("[.+-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(num(pa, i), num(pb, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        try { return i < parts.length ? Integer.parseInt(parts[i]) : 0; } catch (NumberFormatException e) { return -1; }
    }

    /** Permissions from permissions.json for "*", the uuid and the name. */
    private JsonArray permissions(String uuid, String name) {
        JsonObject p = data("permissions.json").getAsJsonObject();
        Set<String> set = new LinkedHashSet<>();
        for (String k : new String[]{"*", uuid, name})
            if (k != null && p.has(k)) p.getAsJsonArray(k).forEach(e -> set.add(e.getAsString()));
        JsonArray a = new JsonArray();
        set.forEach(a::add);
        return a;
    }

    private JsonObject heartbeat(JsonObject b) {
        String uuid = str(b, "player_uuid");
        JsonObject u = user(uuid);
        u.addProperty("name", str(b, "player"));
        u.addProperty("world", str(b, "world"));
        u.addProperty("seen", System.currentTimeMillis());
        JsonObject r = new JsonObject();
        JsonObject v = new JsonObject();
        versions.forEach(v::addProperty);
        r.add("versions", v);
        r.add("permissions", permissions(uuid, str(b, "player")));
        r.addProperty("needs_achievements", posts.getOrDefault("/achievements", List.of()).stream()
                .noneMatch(p -> uuid.equals(str(p, "player_uuid"))));
        JsonArray recent = new JsonArray();
        for (JsonObject e : posts.getOrDefault("/playerevents", List.of()))
            if ("achievement_completed".equals(str(e, "type")) && !uuid.equals(str(e, "player_uuid"))) {
                JsonObject a = obj("uuid", str(e, "player_uuid"));
                a.addProperty("id", str(e, "name"));
                recent.add(a);
            }
        r.add("recent_achievements", recent);
        r.add("mod_users", others(uuid));
        return r;
    }

    /** Known mod users other than uuid: fake ones, WebSocket-connected ones and recent heartbeats. */
    private JsonArray others(String uuid) {
        JsonArray a = new JsonArray();
        long now = System.currentTimeMillis();
        users.forEach((id, u) -> {
            boolean live = u.has("fake") || sockets.containsValue(id) || (u.has("seen") && now - u.get("seen").getAsLong() < RECENT_MS);
            if (!id.equals(uuid) && live) a.add(publicUser(id));
        });
        return a;
    }

    private JsonObject publicUser(String uuid) {
        JsonObject u = users.get(uuid), p = obj("uuid", uuid);
        for (String k : new String[]{"name", "x", "z", "ride_name", "ride_remaining_ticks"})
            if (u.has(k) && !u.get(k).isJsonNull()) p.add(k, u.get(k));
        return p;
    }

    private JsonObject user(String uuid) {
        if (uuid == null) throw new IllegalArgumentException("missing player_uuid");
        return users.computeIfAbsent(uuid, k -> new JsonObject());
    }

    /** Vendors in the data file overridden by posted ones (same name and world), minus the blocklist. */
    private JsonArray vendors(String dim) {
        Map<String, JsonObject> all = new LinkedHashMap<>();
        data("vendors.json").getAsJsonArray().forEach(e -> all.put(vendorKey(e.getAsJsonObject()), e.getAsJsonObject()));
        for (JsonObject p : posts.getOrDefault("/vendors", List.of())) {
            JsonObject v = p.deepCopy();
            v.remove("player_uuid");
            v.remove("player");
            all.put(vendorKey(v), v);
        }
        Set<String> blocked = new LinkedHashSet<>();
        data("vendor_blocklist.json").getAsJsonArray().forEach(e -> blocked.add(e.getAsString()));
        JsonArray a = new JsonArray();
        for (JsonObject v : all.values()) {
            String w = str(v, "world");
            if ((w == null || dim == null || dimension(w).equals(dim)) && !blocked.contains(str(v, "name")))
                a.add(v);
        }
        return a;
    }

    private static String vendorKey(JsonObject v) { return str(v, "name") + "|" + (str(v, "world") == null ? "" : dimension(str(v, "world"))); }

    /** "park 3" → "park"; other names lose a trailing " N". */
    private static String dimension(String world) {
        return world.replaceAll(" \\d+$", "");
    }

    /** Catalog entries plus new ids from posted achievements; times_completed from each player's last post. */
    private JsonArray catalog() {
        Map<String, JsonObject> all = new LinkedHashMap<>();
        data("achievements_catalog.json").getAsJsonArray().forEach(e -> all.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject().deepCopy()));
        Map<String, JsonObject> last = new LinkedHashMap<>();
        for (JsonObject p : posts.getOrDefault("/achievements", List.of())) last.put(str(p, "player_uuid"), p);
        Map<String, Integer> done = new HashMap<>();
        for (JsonObject p : last.values())
            for (JsonElement e : p.getAsJsonArray("achievements")) {
                JsonObject a = e.getAsJsonObject();
                String id = str(a, "id");
                if (!all.containsKey(id)) {
                    JsonObject c = a.deepCopy();
                    c.remove("criteria_total");
                    c.remove("criteria_obtained");
                    c.remove("completed");
                    all.put(id, c);
                }
                if (a.has("completed") && a.get("completed").getAsBoolean()) done.merge(id, 1, Integer::sum);
            }
        JsonArray out = new JsonArray();
        all.forEach((id, c) -> { c.addProperty("times_completed", done.getOrDefault(id, 0)); out.add(c); });
        return out;
    }

    /** Mod achievements: current_value = the player's posts to the path named in "counts". */
    private JsonArray modAchievements(String uuid) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data("mod_achievements.json").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            String counts = str(a, "counts");
            a.remove("counts");
            long n = posts.getOrDefault(counts, List.of()).stream().filter(p -> uuid != null && uuid.equals(str(p, "player_uuid"))).count();
            a.addProperty("current_value", n);
            a.addProperty("obtained", n >= a.get("threshold").getAsInt());
            out.add(a);
        }
        return out;
    }

    private JsonArray seenItems(String file, String postPath) {
        Set<String> names = new LinkedHashSet<>();
        data(file).getAsJsonArray().forEach(e -> names.add(e.getAsString()));
        for (JsonObject p : posts.getOrDefault(postPath, List.of())) if (str(p, "item_name") != null) names.add(str(p, "item_name"));
        JsonArray a = new JsonArray();
        names.forEach(a::add);
        return a;
    }

    /** {total_spins, <key>:{name: share}} over every spin posted to path. */
    private JsonObject odds(String path, String field, String key) {
        List<JsonObject> spins = posts.getOrDefault(path, List.of());
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject s : spins) if (str(s, field) != null) counts.merge(str(s, field), 1, Integer::sum);
        JsonObject shares = new JsonObject();
        counts.forEach((k, n) -> shares.addProperty(k, n / (double) spins.size()));
        JsonObject r = obj("total_spins", spins.size());
        r.add(key, shares);
        return r;
    }

    /** Tiles of a dimension: data tiles, then posted ones (later wins), by "cx,cz". */
    private Map<String, JsonObject> tiles(String world) {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        dataTiles.forEach((k, t) -> { if (k.startsWith(world + "|")) m.put(k.substring(world.length() + 1), t); });
        for (JsonObject p : posts.getOrDefault("/map/tiles", List.of()))
            if (world.equals(str(p, "world")))
                for (JsonElement e : p.getAsJsonArray("tiles")) {
                    JsonObject t = e.getAsJsonObject();
                    m.put(t.get("cx").getAsInt() + "," + t.get("cz").getAsInt(), t);
                }
        return m;
    }

    private JsonArray tileIndex(String world) {
        JsonArray a = new JsonArray();
        if (world != null) tiles(world).values().forEach(t -> {
            JsonObject i = new JsonObject();
            for (String k : new String[]{"cx", "cz", "scanned_at"}) i.add(k, t.get(k));
            a.add(i);
        });
        return a;
    }

    private JsonObject tileBatch(String world, String wanted) {
        JsonObject r = new JsonObject();
        if (world == null) return r;
        Map<String, JsonObject> m = tiles(world);
        for (String key : wanted.split(";")) if (m.containsKey(key)) r.add(key, m.get(key).get("png"));
        return r;
    }

    /** A 16x16 PNG of one colour with a darker border, as base64. */
    private static String png(int rgb) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        int dark = (rgb >> 1) & 0x7f7f7f;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                img.setRGB(x, y, 0xff000000 | (x == 0 || y == 0 || x == 15 || y == 15 ? dark : rgb));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ── WebSocket ───────────────────────────────────────────────────────────

    private class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Ws() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override public void onOpen(WebSocket c, ClientHandshake h) { wsOpen(c, h.getResourceDescriptor()); }
        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { wsClose(c); }
        @Override public void onMessage(WebSocket c, String msg) { wsMessage(c, msg); }
        @Override public void onError(WebSocket c, Exception e) { log.println("[SERVER] WS error " + e); }
        @Override public void onStart() { started.countDown(); }
    }

    private synchronized void wsOpen(WebSocket c, String resource) {
        String path = resource.contains("?") ? resource.substring(0, resource.indexOf('?')) : resource;
        String query = resource.contains("?") ? resource.substring(resource.indexOf('?') + 1) : null;
        record("WS_OPEN", path, query, "");
        String uuid = params(query).get("uuid");
        if (!path.equals("/online/ws") || uuid == null || uuid.isBlank()) { c.close(1008, "uuid required"); return; }
        sockets.put(c, uuid);
        user(uuid).addProperty("seen", System.currentTimeMillis());
        JsonObject hello = obj("type", "hello");
        hello.add("players", others(uuid));
        c.send(hello.toString());
    }

    private synchronized void wsMessage(WebSocket c, String msg) {
        String uuid = sockets.get(c);
        record("WS", "/online/ws", uuid == null ? null : "uuid=" + uuid, msg);
        JsonObject m;
        try { m = JsonParser.parseString(msg).getAsJsonObject(); } catch (RuntimeException e) { return; }
        if (uuid == null || !"position".equals(str(m, "type"))) return;
        JsonObject u = user(uuid);
        if (str(m, "player") != null) u.addProperty("name", str(m, "player"));
        for (String k : new String[]{"world", "x", "z", "ride_name", "ride_remaining_ticks"})
            u.add(k, m.has(k) ? m.get(k) : JsonNull.INSTANCE);
        u.addProperty("seen", System.currentTimeMillis());
        broadcast(position(uuid), c);
    }

    private synchronized void wsClose(WebSocket c) {
        String uuid = sockets.remove(c);
        record("WS_CLOSE", "/online/ws", uuid == null ? null : "uuid=" + uuid, "");
        if (uuid == null || sockets.containsValue(uuid)) return;
        users.remove(uuid);
        JsonObject off = obj("type", "offline");
        off.addProperty("uuid", uuid);
        broadcast(off, c);
    }

    private JsonObject position(String uuid) {
        JsonObject p = publicUser(uuid);
        p.addProperty("type", "position");
        for (String k : new String[]{"ride_name", "ride_remaining_ticks"}) if (!p.has(k)) p.add(k, JsonNull.INSTANCE);
        return p;
    }

    private void broadcast(JsonObject msg, WebSocket except) {
        String text = msg.toString();
        for (WebSocket s : sockets.keySet()) if (s != except && s.isOpen()) s.send(text);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private void record(String method, String path, String query, String body) {
        requests.add(new Request(method, path, query, body));
        log.println("[SERVER] " + method + " " + path + (query == null ? "" : "?" + query) + summary(body));
    }

    /** " k=v, list[n], obj{..}" for a JSON object body, else its start; at most ~160 characters. */
    private static String summary(String body) {
        if (body == null || body.isBlank()) return "";
        String s;
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            List<String> parts = new ArrayList<>();
            o.entrySet().forEach(e -> {
                JsonElement v = e.getValue();
                String t = v.isJsonArray() ? "[" + v.getAsJsonArray().size() + "]" : v.isJsonObject() ? "{..}"
                        : "=" + (v.isJsonNull() ? "null" : v.getAsString());
                parts.add(e.getKey() + (t.length() > 40 ? t.substring(0, 37) + "..." : t));
            });
            s = String.join(", ", parts);
        } catch (RuntimeException e) {
            s = body.replaceAll("\\s+", " ");
        }
        return s.isEmpty() ? "" : " " + (s.length() > 160 ? s.substring(0, 157) + "..." : s);
    }

    private JsonElement data(String file) {
        Path p = dataDir.resolve(file);
        try {
            if (Files.exists(p)) return JsonParser.parseString(Files.readString(p));
            return Set.of("settings.json", "permissions.json", "games.json").contains(file) ? new JsonObject() : new JsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + p, e);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Number n) o.addProperty(k, n);
        else if (v instanceof Boolean b) o.addProperty(k, b);
        else o.addProperty(k, (String) v);
        return o;
    }
}
