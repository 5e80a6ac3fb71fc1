/*
 * Keeps one WebSocket open to an online-location service, sends the local player's rounded
 * position and ride progress, and mirrors the server's player list into ModUserRegistry. connect
 * captures the player UUID and starts openConnection. A failed handshake, a close or an error all
 * go to scheduleReconnect, which re-runs openConnection on a daemon scheduler with a doubling
 * delay until disconnect sets intentionalClose. The shared static state is written from the game
 * thread, the HTTP client's executor thread and the reconnect thread, so it is held in volatile
 * fields and AtomicBooleans. Incoming text passes through Listener into handleMessage, which
 * dispatches on the "type" field.
 */
package nl.raldetro.sprookjescrafthelper.client.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.ModSettings;
import nl.raldetro.sprookjescrafthelper.client.friends.FriendsTracker;
import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;
import nl.raldetro.sprookjescrafthelper.client.online.OnlinePlayer;
import nl.raldetro.sprookjescrafthelper.client.tracker.RideTracker;

/**
 * Persistent WebSocket connection to the SC online location endpoint.
 *
 * All communication is JSON over a single WebSocket connection.
 * Outgoing : type="position"  — player position update
 * Incoming : type="players"   — full player list
 *            type="position"  — individual player position update
 *            type="offline"   — player went offline
 *            type="hello"     — handled like "players"
 *
 * Reconnects automatically with a growing delay (5s up to 60s) unless closed on purpose.
 */
@Environment(EnvType.CLIENT)
public class OnlineWebSocketClient {

    /**
     * Read once at class load; the sch.wsUrl system property overrides the default, and wsUrl
     * later rewrites its http scheme to a WebSocket one.
     */
    private static final String DEFAULT_API_URL = System.getProperty("sch.wsUrl", "https://sc-api.example");

    /**
     * Sent as the X-Mod-Version handshake header; falls back to "unknown" when the loader has no
     * container with this mod id.
     */
    private static final String MOD_VERSION =
        FabricLoader.getInstance()
            .getModContainer("sprookjescrafthelper")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");

    /**
     * serializeNulls is needed because sendPosition sets the ride fields to JsonNull; without it
     * Gson would drop those keys instead of writing null.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * Daemon threads, so neither the client's executor nor the reconnect scheduler keeps the JVM
     * alive after the game exits.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .executor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "sch-ws-http");
            t.setDaemon(true);
            return t;
        }))
        .build();

    /**
     * A single thread, so scheduled reconnect attempts run one at a time.
     */
    private static final ScheduledExecutorService RECONNECT_SCHEDULER =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sch-ws-reconnect");
            t.setDaemon(true);
            return t;
        });

    /**
     * Replaced on every successful handshake and set to null on close, error or disconnect;
     * readers copy it to a local before use.
     */
    private static volatile WebSocket            socket          = null;
    private static final    AtomicBoolean        connected       = new AtomicBoolean(false);
    /**
     * True only after disconnect; it blocks openConnection and scheduleReconnect until connect
     * clears it again.
     */
    private static final    AtomicBoolean        intentionalClose = new AtomicBoolean(false);
    /**
     * Next reconnect wait in seconds; reset to 5 by connect and by each successful handshake.
     */
    private static volatile int                  reconnectDelaySec = 5;
    /**
     * Captured by connect so later reconnects reuse the same UUID without going back to the
     * client.
     */
    private static volatile String               cachedPlayerUuid  = "";

    // ── API URL ───────────────────────────────────────────────────────────────

    private static String wsUrl(String playerUuid) {
        String base = DEFAULT_API_URL;
        String wsBase;
        if      (base.startsWith("https://")) wsBase = "wss://" + base.substring(8);
        else if (base.startsWith("http://"))  wsBase = "ws://"  + base.substring(7);
        else                                  wsBase = "ws://"  + base;
        return wsBase + "/online/ws?uuid=" + playerUuid;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public static boolean isConnected() { return connected.get(); }

    /** Open the WebSocket connection for the current player. */
    public static void connect() {
        var mc = class_310.method_1551();
        // Returns without connecting while class_310.method_1551() or its field_1724 is null, so
        // connect has to be called again once both exist.
        if (mc == null || mc.field_1724 == null) return;

        cachedPlayerUuid  = mc.field_1724.method_5667().toString();
        if (cachedPlayerUuid.isBlank()) return;

        // Clearing intentionalClose here re-enables reconnects after an earlier disconnect, and
        // the backoff restarts at 5 seconds.
        intentionalClose.set(false);
        reconnectDelaySec = 5;
        openConnection();
    }

    /** Close the WebSocket cleanly and stop reconnecting. */
    public static void disconnect() {
        // Set before sendClose so the resulting onClose callback sees it and scheduleReconnect
        // does nothing.
        intentionalClose.set(true);
        connected.set(false);
        // Swapping the field to null first means send on another thread finds no socket rather
        // than a closing one; sendClose failures are ignored because the connection is being
        // dropped anyway.
        WebSocket ws = socket;
        socket = null;
        if (ws != null) {
            try {
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "disconnect");
            } catch (Exception ignored) { }
        }
        devLog("WS verbroken");
    }

    // ── Connection management ─────────────────────────────────────────────────

    private static void openConnection() {
        // Checked again here because a reconnect scheduled before disconnect can still fire
        // afterwards.
        if (intentionalClose.get()) return;
        if (cachedPlayerUuid.isBlank()) return;

        String url = wsUrl(cachedPlayerUuid);
        devLog("WS verbinding naar " + url);

        // The handshake runs asynchronously; on failure the callback schedules the next attempt,
        // and on success it publishes the socket, marks the connection live and resets the
        // backoff.
        HTTP_CLIENT.newWebSocketBuilder()
            .header("X-Mod-Version", MOD_VERSION)
            .buildAsync(URI.create(url), new Listener())
            .whenComplete((ws, ex) -> {
                if (ex != null) {
                    System.err.println("[SCH-WS] Verbinding mislukt: " + ex.getMessage());
                    scheduleReconnect();
                } else {
                    socket          = ws;
                    connected.set(true);
                    reconnectDelaySec = 5; // reset backoff on successful connect
                    devLog("WS verbonden");
                }
            });
    }

    private static void scheduleReconnect() {
        if (intentionalClose.get()) return;
        // The current delay is used and the stored one doubled with a cap of 60, so successive
        // failures wait 5, 10, 20, 40 and then 60 seconds each time.
        int delay = reconnectDelaySec;
        reconnectDelaySec = Math.min(reconnectDelaySec * 2, 60);
        devLog("WS herverbinding over " + delay + "s");
        RECONNECT_SCHEDULER.schedule(OnlineWebSocketClient::openConnection,
            delay, TimeUnit.SECONDS);
    }

    // ── Outgoing ──────────────────────────────────────────────────────────────

    /**
     * Stuurt de huidige spelerspositie en rit-info over de WebSocket.
     * Doet niets zonder verbinding of als locatie delen uit staat.
     */
    public static void sendPosition(double x, double y, double z, String world) {
        if (!connected.get()) return;
        if (!ApiConfig.get().isSharingLocation()) return;
        var mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;

        JsonObject msg = new JsonObject();
        msg.addProperty("type",        "position");
        msg.addProperty("player_uuid", mc.field_1724.method_5667().toString());
        msg.addProperty("player",      mc.field_1724.method_7334().getName());
        msg.addProperty("world",       world);
        // Rounds to one decimal: x = 12.34 gives 123.4, Math.round gives 123, and dividing by 10.0
        // gives 12.3.
        msg.addProperty("x", Math.round(x * 10.0) / 10.0);
        msg.addProperty("y", Math.round(y * 10.0) / 10.0);
        msg.addProperty("z", Math.round(z * 10.0) / 10.0);

        // Ride info
        var state = RideTracker.getState();
        // Ride fields are filled only while RideTracker reports RIDING and has an active ride;
        // otherwise both go out as explicit nulls.
        var ride  = (state == RideTracker.State.RIDING)
            ? RideTracker.getActiveRide() : null;
        if (ride != null) {
            msg.addProperty("ride_name", ride.name);
            if (ride.duration_ticks > 0) {
                // Elapsed ticks are measured from RideTracker's start tick, and with a null
                // field_1687 they count as 0, so the full duration is sent. Remaining is clamped
                // at 0: a duration of 600 with 650 elapsed gives 0, not -50.
                long elapsed   = mc.field_1687 != null
                    ? mc.field_1687.method_8510() - RideTracker.getRideStartTick() : 0;
                long remaining = Math.max(0, ride.duration_ticks - elapsed);
                msg.addProperty("ride_remaining_ticks", remaining);
            } else {
                // A ride without a positive duration still reports its name, but with null
                // remaining ticks.
                msg.add("ride_remaining_ticks", JsonNull.INSTANCE);
            }
        } else {
            msg.add("ride_name",             JsonNull.INSTANCE);
            msg.add("ride_remaining_ticks",  JsonNull.INSTANCE);
        }

        send(msg);
    }

    private static void send(JsonObject msg) {
        // The socket is read once, so a concurrent close cannot null it between the check and
        // sendText; a send exception is only logged and does not start a reconnect.
        WebSocket ws = socket;
        if (ws == null || !connected.get()) return;
        String json = GSON.toJson(msg);
        devLog("WS → " + json);
        try {
            ws.sendText(json, true);
        } catch (Exception e) {
            System.err.println("[SCH-WS] Verzending mislukt: " + e.getMessage());
        }
    }

    // ── Incoming message handling ─────────────────────────────────────────────

    private static void handleMessage(String text) {
        devLog("WS ← " + text);
        try {
            // Any parse or field error below, including a malformed uuid, is caught and logged
            // here, so one bad message never stops the listener. Messages without a type, or with
            // an unknown type, are ignored.
            JsonObject root = GSON.fromJson(text, JsonObject.class);
            if (root == null || !root.has("type")) return;

            switch (root.get("type").getAsString()) {
                // "hello" shares the full-list handler, so it too replaces the whole registry.
                case "players", "hello" -> parsePlayers(root);
                case "position"         -> parsePositionUpdate(root);
                case "offline"          -> parseOffline(root);
            }
        } catch (Exception e) {
            System.err.println("[SCH-WS] Bericht-parse fout: " + e.getMessage());
        }
    }

    private static void parsePlayers(JsonObject root) {
        if (!root.has("players")) return;
        // Each entry is parsed in its own try, so a broken entry is skipped while the rest still
        // reach setAll.
        JsonArray arr = root.getAsJsonArray("players");
        List<OnlinePlayer> players = new ArrayList<>();
        for (JsonElement el : arr) {
            try {
                OnlinePlayer p = parsePlayerEntry(el.getAsJsonObject());
                if (p != null) players.add(p);
            } catch (Exception ignored) { }
        }
        ModUserRegistry.setAll(players);
    }

    private static void parsePositionUpdate(JsonObject root) {
        // A missing or malformed uuid throws here, and handleMessage's catch drops the whole
        // message.
        UUID   uuid       = UUID.fromString(root.get("uuid").getAsString());
        Double x          = null, z = null;
        // Absent or null coordinates and ride fields stay null in the stored player rather than
        // becoming 0.
        if (root.has("x") && !root.get("x").isJsonNull()) x = root.get("x").getAsDouble();
        if (root.has("z") && !root.get("z").isJsonNull()) z = root.get("z").getAsDouble();
        String  rideName  = (root.has("ride_name")  && !root.get("ride_name").isJsonNull())
            ? root.get("ride_name").getAsString() : null;
        Integer rideRem   = (root.has("ride_remaining_ticks") && !root.get("ride_remaining_ticks").isJsonNull())
            ? root.get("ride_remaining_ticks").getAsInt() : null;

        // Haal naam op uit tablijst — bewaar bestaande naam als die daar niet staat
        String name = resolveNameFromTabList(uuid);
        OnlinePlayer existing = ModUserRegistry.get(uuid);
        // A player found neither in the tab list nor in the registry is stored with an empty name.
        if (name.isEmpty() && existing != null) name = existing.name();

        ModUserRegistry.updatePlayer(new OnlinePlayer(uuid, name, x, z, rideName, rideRem));
    }

    private static void parseOffline(JsonObject root) {
        UUID uuid = UUID.fromString(root.get("uuid").getAsString());
        // The lookup has to come before remove, because the registry entry is the only source of
        // the name passed to FriendsTracker; players without a known name are only removed from
        // the registry.
        OnlinePlayer player = ModUserRegistry.get(uuid);
        if (player != null && !player.name().isEmpty()) {
            FriendsTracker.removeIfPresent(player.name());
        }
        ModUserRegistry.remove(uuid);
    }

    private static OnlinePlayer parsePlayerEntry(JsonObject obj) {
        UUID    uuid      = UUID.fromString(obj.get("uuid").getAsString());
        String  name      = (obj.has("name") && !obj.get("name").isJsonNull())
            ? obj.get("name").getAsString() : "";
        Double  x         = null, z = null;
        if (obj.has("x") && !obj.get("x").isJsonNull()) x = obj.get("x").getAsDouble();
        if (obj.has("z") && !obj.get("z").isJsonNull()) z = obj.get("z").getAsDouble();
        String  rideName  = (obj.has("ride_name") && !obj.get("ride_name").isJsonNull())
            ? obj.get("ride_name").getAsString() : null;
        Integer rideRem   = (obj.has("ride_remaining_ticks") && !obj.get("ride_remaining_ticks").isJsonNull())
            ? obj.get("ride_remaining_ticks").getAsInt() : null;

        String tabName = resolveNameFromTabList(uuid);
        // The tab-list name wins over the name sent by the server, which is used, or "" when
        // absent, only when the tab list has no entry.
        return new OnlinePlayer(uuid, tabName.isEmpty() ? name : tabName, x, z, rideName, rideRem);
    }

    private static String resolveNameFromTabList(UUID uuid) {
        var mc = class_310.method_1551();
        // Returns "" rather than null when the client, its method_1562() or the entry is missing,
        // so callers can test with isEmpty.
        if (mc == null || mc.method_1562() == null) return "";
        var entry = mc.method_1562().method_2871(uuid);
        return entry != null ? entry.method_2966().getName() : "";
    }

    // ── Dev logging ───────────────────────────────────────────────────────────

    private static void devLog(String msg) {
        // Prints only when dev mode, WS logging and the settings_can_see_devmode permission are
        // all on.
        if (ApiConfig.get().devMode
                && ApiConfig.get().devModeLogWs
                && ModSettings.get().hasPermission("settings_can_see_devmode")) {
            System.out.println("[SCH-WS][DEV] " + msg);
        }
    }

    // ── WebSocket Listener ────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    private static class Listener implements WebSocket.Listener {
        /**
         * Collects the fragments of one text message across onText calls.
         */
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            // The default implementation requests the first message; without that request the
            // socket delivers nothing.
            WebSocket.Listener.super.onOpen(webSocket);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments are appended until last is true, then the whole text is handled and the
            // buffer is emptied for the next message.
            buffer.append(data);
            if (last) {
                String text = buffer.toString();
                buffer.setLength(0);
                handleMessage(text);
            }
            // The default onText requests one more message, which keeps messages arriving one at a
            // time.
            return WebSocket.Listener.super.onText(webSocket, data, last);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Clears the shared state before scheduling so send stops at once; scheduleReconnect
            // itself skips when the close came from disconnect.
            connected.set(false);
            socket = null;
            devLog("WS gesloten (code=" + statusCode + ", reden=" + reason + ")");
            scheduleReconnect();
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Handled like a close: the state is cleared and a reconnect is scheduled unless
            // disconnect was called.
            connected.set(false);
            socket = null;
            System.err.println("[SCH-WS] Fout: " + error.getMessage());
            scheduleReconnect();
        }
    }
}
