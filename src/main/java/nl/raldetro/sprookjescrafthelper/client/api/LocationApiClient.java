package nl.raldetro.sprookjescrafthelper.client.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_155;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.achievement.AchievementCatalog;
import nl.raldetro.sprookjescrafthelper.client.achievement.AchievementIconCache;
import nl.raldetro.sprookjescrafthelper.client.achievement.AdvancementSnapshot;
import nl.raldetro.sprookjescrafthelper.client.achievement.ModAchievementCache;
import nl.raldetro.sprookjescrafthelper.client.achievement.ModAchievementTab;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkBookingTracker;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkEntry;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkRegistry;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.ApiVersions;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.ModSettings;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.WarpEntry;
import nl.raldetro.sprookjescrafthelper.client.draaikolk.DraaikolkItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.fortune.FortuneItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.hud.RideIconCache;
import nl.raldetro.sprookjescrafthelper.client.map.MapTileCache;
import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;
import nl.raldetro.sprookjescrafthelper.client.online.OnlinePlayer;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundEntry;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundRegistry;
import nl.raldetro.sprookjescrafthelper.client.render.ItemIconRenderer;
import nl.raldetro.sprookjescrafthelper.client.show.ShowEntry;
import nl.raldetro.sprookjescrafthelper.client.show.ShowRegistry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosEntry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosRegistry;
import nl.raldetro.sprookjescrafthelper.client.tracker.RideTracker;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntEntry;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry;
import nl.raldetro.sprookjescrafthelper.client.warp.WarpRegistry;

/**
 * HTTP-client voor de Sprookjescraft locatie-API.
 * Stuurt requests asynchroon of op eigen threads zodat de game niet geblokkeerd wordt.
 */
@Environment(EnvType.CLIENT)
public class LocationApiClient {

    /**
     * Read once at class load from the system property sch.apiUrl, falling back to the built-in
     * default. apiBase() and testConnection both pass it through normalizeBase, so changing the
     * property after the class has loaded has no effect on any request.
     */
    private static final String DEFAULT_API_URL = System.getProperty("sch.apiUrl", "https://parkdata.example");
    /**
     * Resolved once from the mod loader's metadata and sent as the X-Mod-Version header on every
     * request, and as mod_version in the version check and the heartbeat body. It becomes
     * "unknown" when the container lookup finds nothing.
     */
    private static final String MOD_VERSION = FabricLoader.getInstance()
            .getModContainer("sprookjescrafthelper")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");

    /**
     * Null when the minigames mod is not loaded. pushOnlinePresence only adds minigames_version to
     * the heartbeat when this is non-null, so the key is absent rather than empty in that case.
     */
    private static final String MINIGAMES_VERSION = FabricLoader.getInstance()
            .getModContainer("sprookjescraftminigames")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse(null);

    /**
     * Game version string, sent only as the mc_version query parameter of the version check.
     */
    private static final String MC_VERSION = class_155.method_16673().method_48019();
    /**
     * A blank value means "no server". Nearly every push and pull tests currentServer.isBlank()
     * first and returns early, so it must be set from outside before any API traffic happens. All
     * three can* gate methods depend on it.
     */
    public static String currentServer = "";
    /**
     * Optional hook queued on the client executor after pullMinigamesConfig has written the config
     * file. It is not run on a 404, another HTTP error, a write failure or a connection failure,
     * whereas the onDone argument of that pull is run in all of those cases.
     */
    public static Runnable onMinigamesConfigDownloaded = null;
    /** true als de minimale mod-versie niet bereikt is — alle API-calls worden geblokkeerd. */
    private static boolean versionBlocked = false;
    /** Pending waarschuwing, tonen nadat de gebruiker een wereld betreedt. */
    private static String pendingVersionWarning = null;

    private static String normalizeBase(String url) {
        if (!url.contains("://")) return "http://" + url;
        return url;
    }

    /**
     * One Gson instance with default settings, reused for every serialization and parse in this
     * class.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Shared client for all requests: 5 s connect timeout and HTTP/2 preferred. Per-request
     * timeouts are set separately, 10 s by default in requestBuilder and overridden per call to 8,
     * 15 or 30 s.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .version(HttpClient.Version.HTTP_2)
            .build();

    /**
     * One daemon thread runs the 30 s data-share debounce, the follow-up initial sync and the
     * map-tile retries. Because it is single-threaded these tasks run one after another, and
     * because it is a daemon it does not keep the process alive.
     */
    private static final ScheduledExecutorService SHARE_SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sch-datashare-scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Handle to the scheduled enable task, so that a later enable or disable can cancel it. It is
     * only read and written by scheduleDataShareEnable and cancelPendingEnable.
     */
    private static ScheduledFuture<?> pendingEnable = null;

    /** Label van de laatst gestarte upload — null als er nog geen upload gestart is. */
    public static volatile String uploadLabel = null;
    /**
     * Progress counters for the upload indicator. They are volatile because they are written from
     * HTTP callback threads and from the map upload thread, and read by whatever polls
     * isUploadVisible.
     */
    public static volatile int    uploadDone  = 0;
    public static volatile int    uploadTotal = 0;
    /**
     * Set by finishUpload(false); begins at false for every new upload.
     */
    public static volatile boolean uploadError = false;
    /** Tijdstip waarop de upload klaar was (0 = nog bezig). */
    public static volatile long   uploadFinishedAt = 0L;
    /** Hoe lang (ms) het voltooide bericht zichtbaar blijft. */
    private static final long UPLOAD_SHOW_DONE_MS = 4000L;

    /**
     * Starts a new progress display by resetting the counters, the error flag and the finish time,
     * so that isUploadVisible reports it as running. A total of 0 means unknown. The list pushes
     * and pushAllMapTiles call this before their request is sent.
     */
    public static void beginUpload(String label, int total) {
        uploadLabel = label;
        uploadDone  = 0;
        uploadTotal = total;
        uploadError = false;
        uploadFinishedAt = 0L;
    }

    /** Overload zonder bekend totaal. */
    public static void beginUpload(String label) {
        beginUpload(label, 0);
    }

    /**
     * Overwrites both values instead of incrementing, so callers pass cumulative counts. For
     * example, pushAllMapTiles reports 100 of 230 after its second batch of 50.
     */
    public static void updateUpload(int done, int total) {
        uploadDone  = done;
        uploadTotal = total;
    }

    /** Markeer upload als voltooid. Bericht blijft {@link #UPLOAD_SHOW_DONE_MS} zichtbaar. */
    public static void finishUpload(boolean success) {
        // Storing the current time starts the 4 s display window checked in isUploadVisible.
        // uploadLabel is left as it is, so the finished message keeps its label.
        uploadError      = !success;
        uploadFinishedAt = System.currentTimeMillis();
    }

    /** true als er een upload actief is OF het voltooide bericht nog getoond wordt. */
    public static boolean isUploadVisible() {
        // Three states: never started (label null), running (finish time 0) and finished. For
        // example, an upload finished at t=10 000 ms stays visible until t=13 999 and is hidden
        // from t=14 000.
        if (uploadLabel == null) return false;
        if (uploadFinishedAt == 0L) return true; // nog bezig
        return System.currentTimeMillis() - uploadFinishedAt < UPLOAD_SHOW_DONE_MS;
    }

    /**
     * UUID string of the local player, or "" when there is no client or no player. Callers treat a
     * blank result as "not in game" and skip their request.
     */
    private static String playerUuid() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return (client != null && client.field_1724 != null)
                ? client.field_1724.method_5667().toString()
                : "";
    }

    /**
     * Profile name of the local player, or "unknown" when there is none. Unlike playerUuid, this
     * value never stops a request from being sent.
     */
    private static String playerName() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return (client != null && client.field_1724 != null)
                ? client.field_1724.method_7334().getName()
                : "unknown";
    }

    /**
     * Recomputed on every call from the fixed base URL, so all endpoints share one normalized
     * prefix.
     */
    private static String apiBase() {
        return normalizeBase(DEFAULT_API_URL);
    }

    /**
     * Injecteert het "world"-veld (huidige upload-dimensie) op elk JsonObject in de meegegeven array.
     * Als de dimensie onbekend is, blijft de array ongewijzigd.
     */
    private static JsonArray injectWorld(JsonArray arr) {
        // Mutates and returns the same array, which lets callers wrap it directly inside
        // body.add(...). When the dimension is null no "world" key is added at all, so the server
        // then receives entries without it.
        String dim = WorldContext.getUploadDimension();
        if (dim == null) return arr;
        for (JsonElement el : arr) {
            // Elements that are not objects, such as primitives or JSON nulls, are left untouched.
            if (el.isJsonObject()) el.getAsJsonObject().addProperty("world", dim);
        }
        return arr;
    }

    /**
     * Shared request setup: the URI comes from the given string (URI.create throws
     * IllegalArgumentException for a malformed URL), plus a 10 s default timeout and the mod
     * version header. Callers may override the timeout afterwards.
     */
    private static HttpRequest.Builder requestBuilder(String url) {
        var builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("X-Mod-Version", MOD_VERSION);
        String uuid = playerUuid();
        // The player header is left out rather than sent empty when no player exists, for example
        // during the version check or a settings fetch before joining a world.
        if (!uuid.isBlank()) builder = builder.header("X-Player-UUID", uuid);
        return builder;
    }

    /**
     * Stuurt de hele inventory/vendor-voorraad als één array naar de API.
     * Iconen worden op de render thread gerenderd.
     */
    public static void pushInventoryItems(List<class_1799> stacks, String source, String vendorName) {
        // Gates are checked in order: permission, server and version through canCall, then a park
        // world, then a known player. If any of them fails the method returns silently and nothing
        // is scheduled.
        if (!canCall()) return;
        if (!WorldContext.isPark()) return;
        String uuid = playerUuid();
        String name = playerName();
        String serverSnapshot = currentServer;
        if (uuid.isBlank()) return;

        // Voor inventory-uploads: sla over als de inhoud ongewijzigd is sinds de laatste push
        if ("inventory".equals(source)) {
            // The hash is compared and saved before any request is built. The next push with the
            // same contents is therefore skipped, however this upload ends. Only the "inventory"
            // source uses this check; vendor sources always upload.
            String hash = computeInventoryHash(stacks);
            if (hash.equals(ApiVersions.get().lastInventoryHash)) {
                System.out.println("[SCH] Inventory ongewijzigd — upload overgeslagen.");
                return;
            }
            // Persisted through ApiVersions.save, so the skip also applies after a restart.
            ApiVersions.get().lastInventoryHash = hash;
            ApiVersions.save();
        }

        // The JSON is built inside the recorded render call because
        // ItemIconRenderer.renderToBase64 runs for every stack. The HTTP send is also started from
        // inside this call, asynchronously, so the render thread never waits for the network.
        RenderSystem.recordRenderCall(() -> {
            JsonArray items = new JsonArray();
            for (class_1799 stack : stacks) {
                // Stacks for which method_7960() is true are skipped. computeInventoryHash applies
                // the same test, so the hash and the upload cover the same stacks.
                if (stack.method_7960()) continue;
                JsonObject item = new JsonObject();
                class_2487 nbt = ItemNbtCompat.getNbt(stack);
                // The husk-item-id NBT string is sent as husk_item_id. computeInventoryHash
                // prefers this same key over the registry id.
                if (nbt != null && nbt.method_10545("husk-item-id"))
                    item.addProperty("husk_item_id", nbt.method_10558("husk-item-id"));
                item.addProperty("item_id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
                item.addProperty("damage", stack.method_7919());
                item.addProperty("display_name", stack.method_7964().getString());
                JsonArray lore = new JsonArray();
                if (nbt != null && nbt.method_10545("display")) {
                    class_2487 displayNbt = nbt.method_10562("display");
                    if (displayNbt.method_10545("Lore")) {
                        // Each lore element is parsed as a JSON text component and flattened to
                        // plain text. If parsing returns null or throws, the raw string is kept
                        // instead, so a malformed line never drops the item.
                        for (class_2520 loreEl : displayNbt.method_10554("Lore", 8)) {
                            try {
                                class_2561 parsed = TextCompat.fromJson(loreEl.method_10714());
                                lore.add(parsed != null ? parsed.getString() : loreEl.method_10714());
                            } catch (Exception ignored) { lore.add(loreEl.method_10714()); }
                        }
                    }
                }
                item.add("lore", lore);
                // The full NBT string is included. pushOwnedItems later rebuilds stacks from this
                // raw_nbt field to render icons.
                if (nbt != null) item.addProperty("raw_nbt", nbt.toString());
                String icon = ItemIconRenderer.renderToBase64(stack);
                // icon_png is omitted whenever rendering returns null; the item itself is still
                // sent.
                if (icon != null) item.addProperty("icon_png", icon);
                items.add(item);
            }
            // When every stack was skipped nothing is sent, although the inventory hash above has
            // already been stored.
            if (items.isEmpty()) return;

            JsonObject body = new JsonObject();
            body.addProperty("player_uuid", uuid);
            body.addProperty("player", name);
            if (source != null) body.addProperty("source", source);
            if (vendorName != null) body.addProperty("vendor_name", vendorName);
            body.add("items", items);

            // The later timeout() call replaces the 10 s default from requestBuilder with 30 s,
            // because these bodies can carry one base64 icon per item.
            HttpRequest req = requestBuilder(apiBase() + "/items")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .timeout(Duration.ofSeconds(30))
                    .build();
            logRequest(apiBase() + "/items", GSON.toJson(body));

            // Only the status is logged. There is no retry and no result is returned to the
            // caller.
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        logResponse(apiBase() + "/items", response.statusCode(), response.body());
                        if (response.statusCode() == 200)
                            System.out.println("[SCH] Items geüpload: " + items.size() + " item(s).");
                        else
                            System.err.println("[SCH] Items upload: HTTP " + response.statusCode());
                    })
                    .exceptionally(e -> {
                        System.err.println("[SCH] Items upload mislukt: " + e.getMessage());
                        return null;
                    });
        });
    }

    /**
     * Berekent een hash van de item-inhoud van een inventory-set.
     * Husk-item-id heeft voorrang op itemId+damage als sleutel.
     */
    private static String computeInventoryHash(List<class_1799> stacks) {
        // Builds one key per non-skipped stack, sorts the keys and hashes the list. Slot order
        // therefore does not matter, but duplicates do. For example, [stone:0, dirt:0] and
        // [dirt:0, stone:0] produce the same hash. Stack counts are not part of any key, so
        // changing only a count leaves the hash unchanged.
        List<String> ids = new ArrayList<>();
        for (class_1799 s : stacks) {
            if (s.method_7960()) continue;
            class_2487 nbt = ItemNbtCompat.getNbt(s);
            if (nbt != null && nbt.method_10545("husk-item-id")) {
                ids.add(nbt.method_10558("husk-item-id"));
            } else {
                // Fallback key made of the registry id, ":" and the method_7919() value, for
                // example "minecraft:stone:0", used when there is no husk-item-id.
                ids.add(class_7923.field_41178.method_10221(s.method_7909()) + ":" + s.method_7919());
            }
        }
        Collections.sort(ids);
        // List.hashCode of the sorted keys, as a decimal string. It is stored in
        // ApiVersions.lastInventoryHash by pushInventoryItems.
        return String.valueOf(ids.hashCode());
    }

    /**
     * Bouwt de verzamelde husk-items op als items-array en uploadt ze als inventory-items.
     * Gebruikt raw_nbt om een gereconstrueerde ItemStack te renderen voor het icoon.
     */
    public static void pushOwnedItems() {
        // Same gates as pushInventoryItems, but without a hash comparison, so every call re-sends
        // all owned items.
        if (!canCall()) return;
        if (!WorldContext.isPark()) return;
        String uuid = playerUuid();
        String name = playerName();
        String serverSnapshot = currentServer;
        if (uuid.isBlank()) return;

        // Keyed by husk item id. Each value holds previously captured fields (item_id, damage,
        // display_name, lore, raw_nbt), and each field is copied below only when present. An empty
        // map sends nothing and schedules no render call.
        Map<String, JsonObject> owned = OwnedItemsRegistry.getItems();
        if (owned.isEmpty()) return;

        // Icoonrendering moet op de render thread
        RenderSystem.recordRenderCall(() -> {
            JsonArray items = new JsonArray();
            for (var entry : owned.entrySet()) {
                String huskId = entry.getKey();
                JsonObject data = entry.getValue();
                JsonObject item = new JsonObject();
                item.addProperty("husk_item_id", huskId);
                if (data.has("item_id"))      item.addProperty("item_id",      data.get("item_id").getAsString());
                if (data.has("damage"))       item.addProperty("damage",       data.get("damage").getAsInt());
                if (data.has("display_name")) item.addProperty("display_name", data.get("display_name").getAsString());
                if (data.has("lore"))         item.add("lore", data.get("lore"));
                if (data.has("raw_nbt"))      item.addProperty("raw_nbt", data.get("raw_nbt").getAsString());

                // Render icoon via raw_nbt
                if (data.has("raw_nbt")) {
                    try {
                        class_2487 nbt = class_2522.method_10718(data.get("raw_nbt").getAsString());
                        String itemIdStr = data.has("item_id") ? data.get("item_id").getAsString() : "minecraft:diamond_axe";
                        class_2960 itemId = IdentifierCompat.of(itemIdStr);
                        class_1792 mc = class_7923.field_41178.method_10223(itemId);
                        class_1799 stack = new class_1799(mc);
                        ItemNbtCompat.setNbt(stack, nbt);
                        String icon = ItemIconRenderer.renderToBase64(stack);
                        if (icon != null) item.addProperty("icon_png", icon);
                    } catch (Exception ignored) { /* icoon optioneel */ }
                }
                items.add(item);
            }
            if (items.isEmpty()) return;

            JsonObject body = new JsonObject();
            body.addProperty("player_uuid", uuid);
            body.addProperty("player", name);
            // Always tagged as source "inventory" and sent to the same /items endpoint that
            // pushInventoryItems uses.
            body.addProperty("source", "inventory");
            body.add("items", items);

            HttpRequest req = requestBuilder(apiBase() + "/items")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .timeout(Duration.ofSeconds(30))
                    .build();
            logRequest(apiBase() + "/items", GSON.toJson(body));

            HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        logResponse(apiBase() + "/items", response.statusCode(), response.body());
                        if (response.statusCode() == 200)
                            System.out.println("[SCH] Owned-items geüpload: " + items.size() + " item(s).");
                        else
                            System.err.println("[SCH] Owned-items upload: HTTP " + response.statusCode());
                    })
                    .exceptionally(e -> {
                        System.err.println("[SCH] Owned-items upload mislukt: " + e.getMessage());
                        return null;
                    });
        });
    }

    /**
     * Stuurt alle snapshots via POST /achievements naar de API.
     * Renderen van icoon op de render thread via ItemIconRenderer.
     */
    public static void pushAdvancements(Collection<AdvancementSnapshot> snapshots) {
        // Same gate sequence as the item pushes: canCall, park world, then a non-blank UUID.
        if (!canCall()) return;
        if (!WorldContext.isPark()) return;
        String uuid = playerUuid();
        String name = playerName();
        String serverSnapshot = currentServer;
        if (uuid.isBlank()) return;

        // Bouw de JSON-array op de aanroepende thread
        JsonArray arr = new JsonArray();
        // Verzamel de snapshots waarvan het icoon op de render thread gerenderd moet worden
        List<AdvancementSnapshot> withIcon = new ArrayList<>();

        // Snapshots without a title are dropped entirely, including from icon rendering.
        // criteria_obtained counts only criteria whose value is true; for example {a:true,
        // b:false, c:true} gives 2.
        for (AdvancementSnapshot snap : snapshots) {
            if (snap.title() == null) continue; // advancement zonder titel — overslaan
            JsonObject entry = new JsonObject();
            entry.addProperty("id", snap.id());
            if (snap.parentId() != null) entry.addProperty("parent", snap.parentId());
            entry.addProperty("title", snap.title());
            entry.addProperty("description", snap.description());
            entry.addProperty("frame", snap.frame());
            entry.addProperty("hidden", snap.hidden());
            entry.addProperty("display_x", snap.displayX());
            entry.addProperty("display_y", snap.displayY());
            entry.addProperty("criteria_total", snap.requirementCount());
            entry.addProperty("completed", snap.isDone());
            int obtained = (int) snap.obtainedCriteria().values().stream().filter(Boolean::booleanValue).count();
            entry.addProperty("criteria_obtained", obtained);
            arr.add(entry);
            // Only snapshots that carry an icon stack are queued for rendering; the rest are
            // uploaded without icon_png.
            if (snap.iconStack() != null) withIcon.add(snap);
        }
        // If every snapshot lacked a title, nothing is scheduled on the render thread.
        if (arr.isEmpty()) return;

        // Icoonrendering op de render thread
        RenderSystem.recordRenderCall(() -> {
            // Voeg iconen toe aan de bijbehorende entries (gezocht op id)
            for (AdvancementSnapshot snap : withIcon) {
                // Icons are matched back to entries by id with a linear search, so the cost grows
                // with icons × entries. Only the first entry with a matching id receives the icon.
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject entry = arr.get(i).getAsJsonObject();
                    if (snap.id().equals(entry.has("id") ? entry.get("id").getAsString() : null)) {
                        String icon = ItemIconRenderer.renderToBase64(snap.iconStack());
                        if (icon != null) entry.addProperty("icon_png", icon);
                        break;
                    }
                }
            }

            // The body is assembled after the icon loop, so the rendered icons are part of the
            // payload.
            JsonObject body = new JsonObject();
            body.addProperty("player_uuid", uuid);
            body.addProperty("player", name);
            body.add("achievements", arr);

            HttpRequest req = requestBuilder(apiBase() + "/achievements")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .timeout(Duration.ofSeconds(30))
                    .build();
            logRequest(apiBase() + "/achievements", GSON.toJson(body));

            HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        logResponse(apiBase() + "/achievements", response.statusCode(), response.body());
                        if (response.statusCode() == 200)
                            System.out.println("[SCH] Advancements geüpload: " + arr.size() + " item(s).");
                        else
                            System.err.println("[SCH] Advancements upload: HTTP " + response.statusCode());
                    })
                    .exceptionally(e -> {
                        System.err.println("[SCH] Advancements upload mislukt: " + e.getMessage());
                        return null;
                    });
        });
    }

    /**
     * Haalt de achievement-catalogus op van de API en bewaart deze lokaal.
     * Icons worden als base64-PNG in {@code icon_png} teruggegeven door de API;
     * deze worden lokaal gecached en het veld wordt vóór deserialisatie verwijderd.
     *
     * @param onDone wordt altijd aangeroepen, ook na een verbindings-, HTTP- of parse-fout.
     *               Voorkomt dat {@code downloadsInProgress} een resource geblokkeerd houdt.
     */
    public static void pullAchievementCatalog(Runnable onDone) {
        // When blocked or without a server, onDone runs immediately on the calling thread. All
        // later paths run it through the client executor instead.
        if (currentServer.isBlank() || versionBlocked) { if (onDone != null) onDone.run(); return; }
        String url = apiBase() + "/achievements/catalog";
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                            if (arr != null) {
                                List<AchievementCatalog.Entry> list = new ArrayList<>();
                                for (JsonElement el : arr) {
                                    if (!el.isJsonObject()) continue;
                                    JsonObject obj = el.getAsJsonObject();
                                    // Icoon uit catalogus-response opslaan, dan veld verwijderen
                                    if (obj.has("icon_png") && obj.has("id")) {
                                        try {
                                            byte[] pngBytes = Base64.getDecoder().decode(obj.get("icon_png").getAsString());
                                            AchievementIconCache.save(obj.get("id").getAsString(), pngBytes);
                                        } catch (Exception iconEx) {
                                            System.err.println("[SCH] Fout bij verwerken achievement-icon: " + iconEx.getMessage());
                                        }
                                        obj.remove("icon_png");
                                    }
                                    // Objects that bind to null or have no id are dropped.
                                    AchievementCatalog.Entry e = GSON.fromJson(obj, AchievementCatalog.Entry.class);
                                    if (e != null && e.id != null) list.add(e);
                                }
                                // The catalog replacement and the icon reload run on the client
                                // executor, and onDone runs there after both.
                                net.minecraft.class_310.method_1551().execute(() -> {
                                    AchievementCatalog.replaceAll(list);
                                    AchievementIconCache.loadAll();
                                    System.out.println("[SCH] Achievement-catalogus bijgewerkt: " + list.size() + " item(s).");
                                    if (onDone != null) onDone.run();
                                });
                                // Returning here skips the fallback call below, so onDone runs
                                // exactly once for each pull.
                                return; // onDone wordt door de execute-lambda aangeroepen
                            }
                        } catch (Exception e) {
                            System.err.println("[SCH] Parse fout (achievements/catalog): " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull achievements/catalog: HTTP " + response.statusCode());
                    }
                    // 404, parse-fout, of HTTP-fout
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    // A connection failure also releases onDone, which lets version-driven callers
                    // clear their in-progress marker.
                    System.err.println("[SCH] API pull achievements/catalog mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    /**
     * Haalt de mod-spelersachievements op voor de lokale speler en vervangt de lokale cache.
     * Roept {@code onDone} aan na voltooiing (ook bij fout).
     */
    public static void pullModAchievements(Runnable onDone) {
        // Same early exits as the catalog pull, plus one for a missing UUID; each runs onDone
        // synchronously.
        if (currentServer.isBlank() || versionBlocked) { if (onDone != null) onDone.run(); return; }
        String uuid = playerUuid();
        if (uuid.isBlank()) { if (onDone != null) onDone.run(); return; }
        // The UUID is URL-encoded as the only query parameter.
        String url = apiBase() + "/player/mod-achievements?player_uuid=" + URLEncoder.encode(uuid, StandardCharsets.UTF_8);
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                            if (arr != null) {
                                List<ModAchievementCache.Entry> list = new ArrayList<>();
                                for (JsonElement el : arr) {
                                    if (!el.isJsonObject()) continue;
                                    ModAchievementCache.Entry e = GSON.fromJson(el, ModAchievementCache.Entry.class);
                                    if (e != null && e.id != null) list.add(e);
                                }
                                net.minecraft.class_310.method_1551().execute(() -> {
                                    // Bewaar de oude waarden vóór de replace
                                    List<ModAchievementCache.Entry> oldEntries = new ArrayList<>(ModAchievementCache.getAll());
                                    ModAchievementCache.replaceAll(list);
                                    System.out.println("[SCH] Mod-achievements bijgewerkt: " + list.size() + " item(s).");
                                    // Toast tonen voor achievements die zojuist verdiend zijn —
                                    // alleen als de gebruiker de tab zichtbaar heeft én de permissie bezit
                                    boolean canShowToasts = ApiConfig.get().showModAchievementsTab
                                            && ModSettings.get().hasPermission("settings_can_see_devmode");
                                    // Toasts need both the tab setting and the permission. The
                                    // cache is replaced either way.
                                    if (canShowToasts) {
                                        // An obtained entry toasts when it is missing from the old
                                        // list or was not obtained there. For example, old {A:
                                        // false} and new {A: true, B: true} toast both A and B.
                                        // When the old cache was empty, every obtained entry
                                        // toasts.
                                        for (ModAchievementCache.Entry entry : list) {
                                            if (!entry.obtained) continue;
                                            // Controleer of dit achievement voorheen nog niet behaald was
                                            ModAchievementCache.Entry old = null;
                                            for (ModAchievementCache.Entry o : oldEntries) {
                                                if (o.id.equals(entry.id)) { old = o; break; }
                                            }
                                            if (old == null || !old.obtained) {
                                                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                                                ModAchievementTab.showToast(mc, entry);
                                            }
                                        }
                                    }
                                    if (onDone != null) onDone.run();
                                });
                                return;
                            }
                        } catch (Exception e) {
                            System.err.println("[SCH] Parse fout (player/mod-achievements): " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull player/mod-achievements: HTTP " + response.statusCode());
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] API pull player/mod-achievements mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    /**
     * Stuurt een spelersprestatie-event naar de API (POST /playerevents).
     *
     * @param type      soort event
     * @param name      naam van het event
     * @param x,y,z     spelerpositie
     * @param world     wereldnaam (optioneel)
     * @param data      extra velden (optioneel)
     */
    public static void pushAchievementProgress(String type, String name,
                                               double x, double y, double z,
                                               String world, JsonObject data) {
        // Same gates as the other uploads: canCall, park world and a known player.
        if (!canCall()) return;
        if (!WorldContext.isPark()) return;
        String uuid = playerUuid();
        if (uuid.isBlank()) return;

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("type", type);
        body.addProperty("name", name);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        // world is optional; extra fields are nested under "data" only when given.
        if (world != null) body.addProperty("world", world);
        if (data != null) body.add("data", data);

        // Unlike the item uploads, this request keeps the 10 s default timeout.
        HttpRequest req = requestBuilder(apiBase() + "/playerevents")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        logRequest(apiBase() + "/playerevents", GSON.toJson(body));

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> logResponse(apiBase() + "/playerevents", response.statusCode(), response.body()))
                .exceptionally(e -> {
                    System.err.println("[SCH] Event push mislukt (" + name + "): " + e.getMessage());
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Account koppelen
    // -------------------------------------------------------------------------

    /** Resultaat van een link-aanvraag: een URL bij succes, null + error-string bij fout. */
    @Environment(EnvType.CLIENT)
    public static class LinkResult {
        /**
         * Each constructor fills exactly one of url and error. expiresIn holds what the server
         * sent, and is 0 on error or when the field was missing.
         */
        public final String url;
        public final int    expiresIn;
        public final String error;

        public LinkResult(String url, int expiresIn) { this.url = url; this.expiresIn = expiresIn; this.error = null; }
        public LinkResult(String error) { this.url = null; this.expiresIn = 0; this.error = error; }
        /**
         * Success is judged only by error being null.
         */
        public boolean isSuccess() { return error == null; }
    }

    /**
     * Vraagt een link-URL aan voor de huidige speler.
     * De {@code callback} wordt op de MC-hoofdthread aangeroepen.
     */
    public static void requestAccountLink(Consumer<LinkResult> callback) {
        // Checks neither versionBlocked nor data sharing. The callback is invoked exactly once on
        // every path, always through the client executor.
        String uuid = playerUuid();
        if (uuid.isBlank() || currentServer.isBlank()) {
            net.minecraft.class_310.method_1551().execute(
                    () -> callback.accept(new LinkResult("Niet verbonden met server")));
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());

        HttpRequest req = requestBuilder(apiBase() + "/link")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    // The body is parsed whatever the status, so any response containing a "url"
                    // field counts as success. A response without it yields "Ongeldige
                    // server-response", and a body that fails to parse yields a parse-error
                    // result.
                    logResponse(apiBase() + "/link", response.statusCode(), response.body());
                    try {
                        JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
                        String url       = json != null && json.has("url")        ? json.get("url").getAsString()        : null;
                        int expires      = json != null && json.has("expires_in") ? json.get("expires_in").getAsInt()   : 0;
                        if (url != null) {
                            System.out.println("[SCH] Link URL ontvangen.");
                        }
                        net.minecraft.class_310.method_1551().execute(() ->
                                callback.accept(url != null
                                        ? new LinkResult(url, expires)
                                        : new LinkResult("Ongeldige server-response")));
                    } catch (Exception e) {
                        net.minecraft.class_310.method_1551().execute(() ->
                                callback.accept(new LinkResult("Parse fout: " + e.getMessage())));
                    }
                })
                .exceptionally(e -> {
                    net.minecraft.class_310.method_1551().execute(() ->
                            callback.accept(new LinkResult("Verbindingsfout: " + e.getMessage())));
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Ritmeldingen en ritcounter
    // -------------------------------------------------------------------------

    private static final java.util.Random NOTIFY_RNG = new java.util.Random();

    // Feestelijke titel-varianten
    private static final String[] RIDE_TITLES = {
        "Cha-ching!", "De coins zijn binnen!", "Kassa!", "Ritje zit erop!",
        "Pakketje coins voor jou!", "Je saldo groeit!", "Goed bezig!", "Coins bijgeschreven!",
    };
    /**
     * Titles are drawn uniformly with NOTIFY_RNG: SHOW_TITLES for shows, RIDE_TITLES for rides.
     */
    private static final String[] SHOW_TITLES = {
        "Wat een show!", "Spectaculair!", "Prachtig!", "Applaus!",
        "Indrukwekkend!", "Wat een optreden!",
    };

    // Mijlpalen: 10, 25 en daarna elke 50
    private static boolean isMilestone(int counter) {
        // Milestones are 10, 25 and every multiple of 50 from 50 upwards. For example 10 and 25
        // are milestones, 40 and 75 are not, 150 is; 0 and negative values never are.
        if (counter <= 0) return false;
        if (counter == 10 || counter == 25) return true;
        return counter >= 50 && counter % 50 == 0;
    }

    /**
     * Returns null when the counter is not a milestone, which makes the caller fall back to
     * timeSuffix. Fixed texts cover 10, 25, 50, 100, 150, 200, 250, 300, 500 and 1000. Other
     * multiples of 1000 are built from counter/1000, so 3000 gives "alweer 3000 keer". Remaining
     * milestones such as 350 or 1050 get the generic "goed bezig!".
     */
    private static String milestoneMessage(int counter, boolean isShow) {
        if (!isMilestone(counter)) return null;
        String what = isShow ? "voorstelling" : "rit";
        String suffix;
        if      (counter == 10)  suffix = "de smaak te pakken!";
        else if (counter == 25)  suffix = "lekker bezig!";
        else if (counter == 50)  suffix = "halverwege de honderd!";
        else if (counter == 100) suffix = "wat een prestatie! \uD83C\uDF89";
        else if (counter == 150) suffix = "een echte liefhebber!";
        else if (counter == 200) suffix = "200 keer \u2013 ongelooflijk!";
        else if (counter == 250) suffix = "een kwart duizend – respect!";
        else if (counter == 300) suffix = "300 keer \u2013 je bent niet meer te stoppen!";
        else if (counter == 500) suffix = "een echte vaste bezoeker! \uD83C\uDFC6";
        else if (counter == 1000) suffix = "duizend keer \u2013 legendarisch! \uD83C\uDFC6";
        else if (counter % 1000 == 0) suffix = "alweer " + (counter / 1000) + "000 keer \u2013 waanzinnig! \uD83C\uDFC6";
        else suffix = "goed bezig!";
        // For example, counter 25 for a ride gives "Dit was rit #25 – lekker bezig!"; for a show,
        // "rit" becomes "voorstelling".
        return "Dit was " + what + " #" + counter + " \u2013 " + suffix;
    }

    // Tijdsgebonden toevoeging
    private static String timeSuffix(boolean isShow) {
        // Uses the local wall-clock hour: 6–9 early, 10–11 morning, 12–16 afternoon, 17–20
        // evening, and everything else (21–5) night. For example, hour 9 is still early and hour
        // 21 already counts as night.
        int hour = LocalTime.now().getHour();
        if (isShow) {
            if      (hour >= 6  && hour < 10) return "Vroeg op pad, goed bezig!";
            else if (hour >= 10 && hour < 12) return "Lekker bezig vanochtend!";
            else if (hour >= 12 && hour < 17) return "Fijne middag!";
            else if (hour >= 17 && hour < 21) return "Mooie avondshow!";
            else                              return "Nog laat een show meegemaakt! \uD83C\uDF19";
        } else {
            if      (hour >= 6  && hour < 10) return "Vroeg op pad, goed bezig!";
            else if (hour >= 10 && hour < 12) return "Lekker bezig vanochtend!";
            else if (hour >= 12 && hour < 17) return "Geniet van de middag!";
            else if (hour >= 17 && hour < 21) return "Mooie avondrit!";
            else                              return "Nachtrit geslaagd! \uD83C\uDF19";
        }
    }

    /**
     * Stuurt een feestelijke ritmelding naar de speler via de API (POST /notify).
     */
    public static void pushRideEndNotification(String rideName, double coins, int counter) {
        // Unlike canCall, data sharing is not checked: a notification goes out whenever a player,
        // a server and an unblocked version exist.
        String uuid = playerUuid();
        if (uuid.isBlank() || currentServer.isBlank() || versionBlocked) return;

        // A name counts as a show when it equals a ShowRegistry name, ignoring case. That choice
        // switches the titles, the templates, the milestone wording and the time suffix.
        boolean isShow = ShowRegistry.getAll().stream()
                .anyMatch(s -> s.name.equalsIgnoreCase(rideName));

        // The coin text appears only when coins > 0, formatted with two decimals in the default
        // locale; for example 12.5 becomes "12.50 coins" after the prefixed symbol.
        String coinStr = coins > 0
                ? String.format("\uD83E\uDE99 %.2f coins", coins)
                : "";

        String title;
        String message;

        if (isShow) {
            title = SHOW_TITLES[NOTIFY_RNG.nextInt(SHOW_TITLES.length)];
            String[] templates = {
                "%s is afgelopen!%s Heb je genoten?",
                "De voorstelling van %s zit erop!%s Wat een beleving!",
                "%s klaar!%s Was het de moeite waard?",
                "En... sc\u00e8ne! %s is voorbij.%s Hopelijk was het geweldig!",
                "Einde voorstelling bij %s!%s Nog even nagenieten.",
            };
            String tpl = templates[NOTIFY_RNG.nextInt(templates.length)];
            // The second %s gets either "" or a space followed by the coin text, so templates read
            // "X is afgelopen! … coins Heb je genoten?" with coins, or "X is afgelopen! Heb je
            // genoten?" without.
            message = String.format(tpl, rideName, coinStr.isEmpty() ? "" : " " + coinStr);
        } else {
            title = RIDE_TITLES[NOTIFY_RNG.nextInt(RIDE_TITLES.length)];
            String[] templates = {
                "%s is klaar!%s Stap in voor de volgende ronde!",
                "%s heeft%s opgeleverd \u2013 klaar voor nog een ronde?",
                "De rit op %s zit erop!%s Snel weer instappen!",
                "Nog een rondje %s?%s Je mag zo weer!",
                "%s klaar%s. Kom je meteen nog een keer?",
                "Ronde afgerond op %s!%s Was het een goede rit?",
            };
            String tpl = templates[NOTIFY_RNG.nextInt(templates.length)];
            message = String.format(tpl, rideName, coinStr.isEmpty() ? "" : " " + coinStr);
        }

        // Mijlpaalbericht, anders een tijdsgebonden toevoeging
        String milestone = milestoneMessage(counter, isShow);
        // Example: counter 25 at 14:00 ends with "Dit was rit #25 – lekker bezig!", while counter
        // 26 at 14:00 ends with "Geniet van de middag!" because 26 is not a milestone.
        message = message + " " + (milestone != null ? milestone : timeSuffix(isShow));

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("type", "ride_end");
        body.addProperty("title", title);
        body.addProperty("message", message);

        HttpRequest req = requestBuilder(apiBase() + "/notify")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        logRequest(apiBase() + "/notify", GSON.toJson(body));

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> logResponse(apiBase() + "/notify", response.statusCode(), response.body()))
                .exceptionally(e -> {
                    System.err.println("[SCH] Ritmelding niet verzonden: " + e.getMessage());
                    return null;
                });
    }

    /**
     * Stuurt de huidige ritcounter naar de API (POST /player/ride-counter).
     * Alleen als data_sharing aan staat.
     */
    public static void pushRideCounter(String rideName, int counter, boolean isBestuurd) {
        // Needs canCall and a positive counter, so 0 or a negative count sends nothing.
        if (!canCall() || counter <= 0) return;
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid());
        body.addProperty("player", playerName());
        body.addProperty("ride", rideName);
        body.addProperty("counter", counter);
        // "medewerker" when the player drove the ride, otherwise "bezoeker".
        body.addProperty("type", isBestuurd ? "medewerker" : "bezoeker");
        HttpRequest req = requestBuilder(apiBase() + "/player/ride-counter")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        logRequest(apiBase() + "/player/ride-counter", GSON.toJson(body));
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(r -> logResponse(apiBase() + "/player/ride-counter", r.statusCode(), r.body()))
            .exceptionally(e -> { System.err.println("[SCH] Ritcounter niet verzonden: " + e.getMessage()); return null; });
    }

    // -------------------------------------------------------------------------
    // Medewerker-notificaties (bestuurd-teller)
    // -------------------------------------------------------------------------

    /** Feestelijke titel-varianten voor medewerker-berichten. */
    private static final String[] BESTUURD_TITLES = {
        "Rit bestuurd!", "Goed gedaan, medewerker!", "Weer een rit verzorgd!",
        "Medewerker-coins binnen!", "Nog een bediening erop!", "Vakkundig bestuurd!",
    };

    /**
     * Stuurt een feestelijk medewerker-bericht naar de API (POST /notify).
     * Mijlpaalteksten zijn aangepast voor medewerkers.
     */
    public static void pushBestuurdNotification(String rideName, double coins, int counter) {
        // Same gates as pushRideEndNotification. Here the coin string already starts with a space,
        // so templates append it directly, e.g. "Je hebt Draak bestuurd! … 3.00 coins".
        String uuid = playerUuid();
        if (uuid.isBlank() || currentServer.isBlank() || versionBlocked) return;

        String coinStr = coins > 0
                ? String.format(" \uD83E\uDE99 %.2f coins", coins)
                : "";

        String title = BESTUURD_TITLES[NOTIFY_RNG.nextInt(BESTUURD_TITLES.length)];
        String[] templates = {
            "Je hebt %s bestuurd!%s",
            "%s draait weer \u2014 jij bestuurt!%s",
            "Passagiers veilig vervoerd op %s.%s",
            "Bediening van %s geslaagd!%s",
            "%s: weer een succesvolle rit verzorgd.%s",
        };
        String tpl = templates[NOTIFY_RNG.nextInt(templates.length)];
        String message = String.format(tpl, rideName, coinStr);

        String milestone = milestoneMessageBestuurd(counter);
        message = message + " " + (milestone != null ? milestone : timeSuffixBestuurd());

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("type", "bestuurd");
        body.addProperty("title", title);
        body.addProperty("message", message);

        HttpRequest req = requestBuilder(apiBase() + "/notify")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        logRequest(apiBase() + "/notify", GSON.toJson(body));

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> logResponse(apiBase() + "/notify", response.statusCode(), response.body()))
                .exceptionally(e -> {
                    System.err.println("[SCH] Bestuurd-melding niet verzonden: " + e.getMessage());
                    return null;
                });
    }

    /**
     * Uses the same milestone set as isMilestone but has no branch for other multiples of 1000, so
     * 2000 gets "goed bezig!". The label is always "bediening".
     */
    private static String milestoneMessageBestuurd(int counter) {
        if (!isMilestone(counter)) return null;
        String suffix;
        if      (counter == 10)  suffix = "je hebt de smaak te pakken!";
        else if (counter == 25)  suffix = "lekker bezig als medewerker!";
        else if (counter == 50)  suffix = "halverwege de honderd!";
        else if (counter == 100) suffix = "100 keer bestuurd \u2013 wat een inzet! \uD83C\uDF89";
        else if (counter == 150) suffix = "een echte vaste kracht!";
        else if (counter == 200) suffix = "200 keer \u2013 ongelooflijke toewijding!";
        else if (counter == 250) suffix = "een kwart duizend \u2013 respect!";
        else if (counter == 300) suffix = "300 keer \u2013 je stopt niet! \uD83C\uDFC6";
        else if (counter == 500) suffix = "500 keer \u2013 medewerker van het jaar? \uD83C\uDFC6";
        else if (counter == 1000) suffix = "1000 keer bestuurd \u2013 legendarisch! \uD83C\uDFC6";
        else suffix = "goed bezig!";
        return "Dit was bediening #" + counter + " \u2013 " + suffix;
    }

    /**
     * Same hour bands as timeSuffix, with worker-specific texts.
     */
    private static String timeSuffixBestuurd() {
        int hour = LocalTime.now().getHour();
        if      (hour >= 6  && hour < 10) return "Vroeg aan het werk \u2013 goed bezig!";
        else if (hour >= 10 && hour < 12) return "Drukke ochtend?";
        else if (hour >= 12 && hour < 17) return "Lekker bezig vanmiddag!";
        else if (hour >= 17 && hour < 21) return "Avonddienst!";
        else                              return "Laat aan het werk! \uD83C\uDF19";
    }

    // -------------------------------------------------------------------------
    // Versiecheck
    // -------------------------------------------------------------------------

    /**
     * Controleert of de lokale mod-versie voldoet aan de server-minimum.
     * Als de controle slaagt (of de server onbereikbaar is) wordt {@code onAllowed}
     * op de MC-hoofdthread aangeroepen. Als de versie te oud is wordt {@code versionBlocked}
     * ingeschakeld en wordt {@code onAllowed} NIET aangeroepen.
     */
    public static void fetchVersionCheck(Runnable onAllowed) {
        // The block is cleared first, so requests made while the check is in flight are allowed
        // until a negative answer arrives.
        versionBlocked = false;
        var req = requestBuilder(apiBase() + "/version-check"
                + "?mod_version=" + URLEncoder.encode(MOD_VERSION, StandardCharsets.UTF_8)
                + "&mc_version=" + URLEncoder.encode(MC_VERSION, StandardCharsets.UTF_8))
                .GET()
                .build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(apiBase() + "/version-check", response.statusCode(), response.body());
            if (response.statusCode() == 200) {
                try {
                    JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
                    // Only an explicit "ok": false blocks. An empty body, a missing field, a
                    // non-200 status, a parse error or an unreachable server all count as allowed.
                    // When blocked, onAllowed is never called.
                    boolean ok = json == null || !json.has("ok") || json.get("ok").getAsBoolean();
                    if (!ok) {
                        versionBlocked = true;
                        // The server's message is kept for showPendingVersionWarning; without one,
                        // a fixed Dutch text is used.
                        pendingVersionWarning = json != null && json.has("message")
                                ? json.get("message").getAsString()
                                : "Er is een update beschikbaar van de Sprookjescraft Helper.";
                        System.out.println("[SCH] Versiecheck mislukt: " + pendingVersionWarning);
                        return;
                    }
                } catch (Exception e) {
                    System.err.println("[SCH] Versiecheck parse fout: " + e.getMessage());
                }
            }
            // Toegestaan, niet-200-status of parse-fout → toestaan
            net.minecraft.class_310.method_1551().execute(onAllowed);
        }).exceptionally(e -> {
            // Server onbereikbaar → toestaan (geen harde blokkade)
            System.err.println("[SCH] Versiecheck niet bereikbaar: " + e.getMessage());
            net.minecraft.class_310.method_1551().execute(onAllowed);
            return null;
        });
    }

    /** Reset de geblokkeerde vlag en de opgeslagen waarschuwing. */
    public static void resetVersionBlock() {
        // Clears the flag and the warning but does not run a new check.
        versionBlocked = false;
        pendingVersionWarning = null;
    }

    /** Toont de opgeslagen versie-waarschuwing aan de gebruiker (veilig aan te roepen op elk moment). */
    public static void showPendingVersionWarning() {
        // The warning is cleared before the player check, so it is dropped rather than kept when
        // no player is present.
        if (pendingVersionWarning == null) return;
        String msg = pendingVersionWarning;
        pendingVersionWarning = null;
        var client = net.minecraft.class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            client.field_1724.method_7353(
                    net.minecraft.class_2561.method_43470("§c[SC Helper] §f" + msg),
                    false
            );
        }
    }

    /** Centralized permission check for all data uploads. */
    private static boolean canCall() {
        // Uploads additionally need data sharing enabled. canHeartbeat and canPull only require a
        // server and no version block, and currently test exactly the same thing.
        return ApiConfig.get().isSharing() && !currentServer.isBlank() && !versionBlocked;
    }

    /** Centralized permission check for the heartbeat (online presence). */
    private static boolean canHeartbeat() {
        return !currentServer.isBlank() && !versionBlocked;
    }

    /** Centralized permission check for data pulls. */
    private static boolean canPull() {
        return !currentServer.isBlank() && !versionBlocked;
    }

    // -------------------------------------------------------------------------
    // Instellingen ophalen
    // -------------------------------------------------------------------------

    /** Haalt de mod-instellingen op van de API en past ze toe. Roept {@code onDone} aan na afronding. */
    public static void fetchSettings(Runnable onDone) {
        // Does not check versionBlocked, so settings are still fetched while blocked. The UUID
        // parameter may be empty when no player exists.
        if (currentServer.isBlank()) { if (onDone != null) onDone.run(); return; }
        String url = apiBase() + "/settings"
                + "?server=" + URLEncoder.encode(currentServer, StandardCharsets.UTF_8)
                + "&player_uuid=" + URLEncoder.encode(playerUuid(), StandardCharsets.UTF_8);
        HttpRequest req = requestBuilder(url).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(url, response.statusCode(), response.body());
            if (response.statusCode() == 200) {
                try {
                    JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
                    // Any 200 body is passed to ModSettings.applyFromJson. Other statuses keep the
                    // current settings.
                    ModSettings.applyFromJson(json);
                    System.out.println("[SCH] Mod-instellingen opgehaald van API.");
                } catch (Exception e) {
                    System.err.println("[SCH] Settings parse fout: " + e.getMessage());
                }
            }
            // onDone runs exactly once, through the client executor, on success, on HTTP error and
            // on connection failure alike.
            net.minecraft.class_310.method_1551().execute(() -> { if (onDone != null) onDone.run(); });
        }).exceptionally(e -> {
            net.minecraft.class_310.method_1551().execute(() -> { if (onDone != null) onDone.run(); });
            return null;
        });
    }

    /** @see #fetchSettings(Runnable) — overload zonder callback. */
    public static void fetchSettings() { fetchSettings(null); }

    // -------------------------------------------------------------------------
    // Verbindingstest
    // -------------------------------------------------------------------------

    /**
     * Test de verbinding met de API via {@code /health}.
     * {@code onDone} wordt aangeroepen op de MC-hoofdthread met een leesbaar resultaat.
     */
    public static void testConnection(java.util.function.Consumer<String> onDone) {
        // Bypasses requestBuilder: no player header, an 8 s timeout, and no server or version
        // checks, so it also works before joining a world.
        String base = normalizeBase(DEFAULT_API_URL);
        java.net.http.HttpRequest req;
        try {
            // URI.create throws for a malformed base URL; that case is reported to onDone as
            // "Ongeldige URL".
            req = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(base + "/health"))
                    .timeout(Duration.ofSeconds(8))
                    .header("X-Mod-Version", MOD_VERSION)
                    .GET().build();
        } catch (Exception e) {
            net.minecraft.class_310.method_1551().execute(() -> onDone.accept("§cOngeldige URL: " + e.getMessage()));
            return;
        }
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            String msg = response.statusCode() == 200
                    ? "§aVerbonden (" + response.statusCode() + ")"
                    : "§cHTTP " + response.statusCode();
            net.minecraft.class_310.method_1551().execute(() -> onDone.accept(msg));
        }).exceptionally(e -> {
            // Uses the cause's message when there is one, because sendAsync failures reach
            // exceptionally wrapped in another exception.
            String cause = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            net.minecraft.class_310.method_1551().execute(() -> onDone.accept("§cGeen verbinding: " + cause));
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // Fortune wheel
    // -------------------------------------------------------------------------

    /**
     * Verstuurt een fortuna-draai asynchroon naar de API, zonder uitbetalingsbedrag.
     * De callback wordt op de MC-hoofdthread aangeroepen.
     *
     * @param prize      prijsnaam
     * @param cost       kosten per draai
     * @param world      wereld van de draai
     * @param callback   ontvangt (totale_spins, {prijsnaam → live_prob})
     */
    public static void pushFortuneWheelSpin(String prize, int cost, String world,
                                            java.util.function.BiConsumer<Long, java.util.Map<String, Double>> callback) {
        // Passes -1 as payout, meaning unknown, so payout_coins is omitted from the body.
        pushFortuneWheelSpin(prize, cost, -1, false, world, callback);
    }

    /**
     * Verstuurt een fortuna-draai asynchroon naar de API.
     *
     * @param prize      prijsnaam
     * @param cost       kosten per draai
     * @param payoutCoins absoluut coinsbedrag dat uitgekeerd werd (negatief = niet bekend)
     * @param bonusRound true als deze spin tijdens een bonusronde was
     * @param world      wereld van de draai
     * @param callback   ontvangt (totale_spins, {prijsnaam → live_prob})
     */
    public static void pushFortuneWheelSpin(String prize, int cost, double payoutCoins, boolean bonusRound,
                                            String world,
                                            java.util.function.BiConsumer<Long, java.util.Map<String, Double>> callback) {
        if (!canCall()) return;
        if (!WorldContext.isPark()) return;
        String uuid = playerUuid();
        if (uuid.isBlank()) return;

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("prize", prize);
        body.addProperty("cost", cost);
        // A payout of 0 is still sent; only negative values are left out. bonus_round is added
        // only when true.
        if (payoutCoins >= 0) body.addProperty("payout_coins", payoutCoins);
        if (bonusRound) body.addProperty("bonus_round", true);
        body.addProperty("world", world);
        // spun_at is the client's current instant in ISO-8601 form, so the server sees client
        // time, not its own.
        body.addProperty("spun_at", Instant.now().toString());

        String url = apiBase() + "/fortune/spin";
        var req = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        logRequest(url, GSON.toJson(body));

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(url, response.statusCode(), response.body());
            // Without a callback the response is only logged. A null or unparsable body skips the
            // callback without calling it.
            if (callback == null) return;
            try {
                JsonObject resp = GSON.fromJson(response.body(), JsonObject.class);
                if (resp == null) return;
                long totalSpins = resp.has("total_spins") ? resp.get("total_spins").getAsLong() : 0L;
                // LinkedHashMap keeps the server's key order. Values that cannot be read as a
                // number are skipped one by one, so {"A":0.2,"B":"x"} gives {A=0.2}.
                var probs = new java.util.LinkedHashMap<String, Double>();
                if (resp.has("prizes") && resp.get("prizes").isJsonObject()) {
                    for (var e : resp.getAsJsonObject("prizes").entrySet()) {
                        try { probs.put(e.getKey(), e.getValue().getAsDouble()); }
                        catch (Exception ignored) {}
                    }
                }
                net.minecraft.class_310.method_1551().execute(() -> callback.accept(totalSpins, probs));
            } catch (Exception e) {
                System.err.println("[SCH] Fortune-spin response parse fout: " + e.getMessage());
            }
        }).exceptionally(e -> {
            System.err.println("[SCH] Fortune-spin push mislukt: " + e.getMessage());
            return null;
        });
    }

    /**
     * Haalt de huidige live kansverdeling op (GET /fortune/spin).
     * De callback wordt op de MC-hoofdthread aangeroepen.
     *
     * @param callback ontvangt (totale_spins, {prijsnaam → live_prob})
     */
    public static void pullFortuneWheelStats(
            java.util.function.BiConsumer<Long, java.util.Map<String, Double>> callback) {
        // Only canPull is required. If the request cannot be built, the error is logged and the
        // callback is never called. The status is not checked: any body that parses to an object
        // is used.
        if (!canPull()) return;
        String url = apiBase() + "/fortune/spin";
        java.net.http.HttpRequest req;
        try {
            req = requestBuilder(url).timeout(Duration.ofSeconds(8)).GET().build();
        } catch (Exception e) {
            System.err.println("[SCH] Fortune stats GET mislukt (URL): " + e.getMessage());
            return;
        }
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            if (callback == null) return;
            try {
                JsonObject resp = GSON.fromJson(response.body(), JsonObject.class);
                if (resp == null) return;
                long totalSpins = resp.has("total_spins") ? resp.get("total_spins").getAsLong() : 0L;
                var probs = new java.util.LinkedHashMap<String, Double>();
                if (resp.has("prizes") && resp.get("prizes").isJsonObject()) {
                    for (var e : resp.getAsJsonObject("prizes").entrySet()) {
                        try { probs.put(e.getKey(), e.getValue().getAsDouble()); }
                        catch (Exception ignored) {}
                    }
                }
                net.minecraft.class_310.method_1551().execute(() -> callback.accept(totalSpins, probs));
            } catch (Exception e) {
                System.err.println("[SCH] Fortune stats GET parse fout: " + e.getMessage());
            }
        }).exceptionally(e -> {
            System.err.println("[SCH] Fortune stats GET mislukt: " + e.getMessage());
            return null;
        });
    }

    /**
     * Meldt een nieuw mysterie-item aan de API (POST /fortune/mystery-item).
     */
    public static void pushFortuneMysteryItem(String itemName) {
        // No park-world check here, and world may be null. The new_version in the response is
        // stored for fortune_items, so a heartbeat reporting that same version will not download
        // the list again.
        if (!canCall()) return;
        String uuid = playerUuid();
        if (uuid.isBlank()) return;

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("item_name", itemName);
        body.addProperty("world", WorldContext.getUploadDimension());
        body.addProperty("seen_at", Instant.now().toString());

        String url = apiBase() + "/fortune/mystery-item";
        var req = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        logRequest(url, GSON.toJson(body));

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(url, response.statusCode(), response.body());
            applyNewVersion("fortune_items", response.body());
        }).exceptionally(e -> {
            System.err.println("[SCH] Fortune mystery-item push mislukt: " + e.getMessage());
            return null;
        });
    }

    /**
     * Haalt bekende mysterie-items op van de API en vult {@link FortuneItemRegistry} aan.
     * De callback wordt op de MC-hoofdthread aangeroepen na afronding.
     */
    public static void pullFortuneMysteryItems(Runnable onDone) {
        // Any earlier failure mark is cleared first, and every failure path below adds it back, so
        // checkAndDownloadIfNeeded's success runnable will not record the version.
        if (!canPull()) return;
        String url = apiBase() + "/fortune/mystery-items";
        failedPulls.remove("fortune_items");
        java.net.http.HttpRequest req;
        try {
            req = requestBuilder(url).timeout(Duration.ofSeconds(8)).GET().build();
        } catch (Exception e) {
            System.err.println("[SCH] Fortune mystery-items GET mislukt (URL): " + e.getMessage());
            return;
        }
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            try {
                JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                // A null body counts as a failure: the mark is set and onDone still runs.
                if (arr == null) { failedPulls.add("fortune_items"); if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone); return; }
                List<String> names = new ArrayList<>();
                for (JsonElement el : arr) {
                    // Only primitive elements are taken. Names are added one by one on the client
                    // executor, which merges them into FortuneItemRegistry rather than replacing
                    // it.
                    if (el.isJsonPrimitive()) names.add(el.getAsString());
                }
                net.minecraft.class_310.method_1551().execute(() -> {
                    for (String name : names) FortuneItemRegistry.add(name);
                    if (onDone != null) onDone.run();
                });
            } catch (Exception e) {
                System.err.println("[SCH] Fortune mystery-items GET parse fout: " + e.getMessage());
                failedPulls.add("fortune_items");
                if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            }
        }).exceptionally(e -> {
            System.err.println("[SCH] Fortune mystery-items GET mislukt: " + e.getMessage());
            failedPulls.add("fortune_items");
            if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // Draaikolk
    // -------------------------------------------------------------------------

    /**
     * Verstuurt een Draaikolk-draai naar de API (POST /draaikolk/spin).
     * Geeft een live kansverdeling terug via callback.
     *
     * @param callback ontvangt (totale_spins, {item_naam → live_prob})
     */
    public static void pushDraaikolkSpin(String itemName, int cost, String world,
                                           java.util.function.BiConsumer<Long, java.util.Map<String, Double>> callback) {
        // Mirror of the fortune spin push for the Draaikolk: the same gates, body fields and
        // callback shape.
        if (!canCall()) return;
        if (!WorldContext.isPark()) return;
        String uuid = playerUuid();
        if (uuid.isBlank()) return;

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("item_name", itemName);
        body.addProperty("cost", cost);
        body.addProperty("world", world);
        body.addProperty("spun_at", java.time.Instant.now().toString());

        String url = apiBase() + "/draaikolk/spin";
        var req = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        logRequest(url, GSON.toJson(body));

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(url, response.statusCode(), response.body());
            if (callback == null) return;
            try {
                JsonObject resp = GSON.fromJson(response.body(), JsonObject.class);
                if (resp == null) return;
                long totalSpins = resp.has("total_spins") ? resp.get("total_spins").getAsLong() : 0L;
                var probs = new java.util.LinkedHashMap<String, Double>();
                // This response uses "items" as the map key, where the fortune endpoints use
                // "prizes"; everything else is parsed the same way.
                if (resp.has("items") && resp.get("items").isJsonObject()) {
                    for (var e : resp.getAsJsonObject("items").entrySet()) {
                        try { probs.put(e.getKey(), e.getValue().getAsDouble()); }
                        catch (Exception ignored) {}
                    }
                }
                net.minecraft.class_310.method_1551().execute(() -> callback.accept(totalSpins, probs));
            } catch (Exception e) {
                System.err.println("[SCH] Draaikolk-spin response parse fout: " + e.getMessage());
            }
        }).exceptionally(e -> {
            System.err.println("[SCH] Draaikolk-spin push mislukt: " + e.getMessage());
            return null;
        });
    }

    /**
     * Haalt de huidige kansverdeling van de Draaikolk op.
     *
     * @param callback ontvangt (totale_spins, {item_naam → live_prob})
     */
    public static void pullDraaikolkStats(
            java.util.function.BiConsumer<Long, java.util.Map<String, Double>> callback) {
        // Same contract as pullFortuneWheelStats: no status check, a silent return on a null body,
        // and the callback on the client executor.
        if (!canPull()) return;
        String url = apiBase() + "/draaikolk/spin";
        java.net.http.HttpRequest req;
        try {
            req = requestBuilder(url).timeout(Duration.ofSeconds(8)).GET().build();
        } catch (Exception e) {
            System.err.println("[SCH] Draaikolk stats GET mislukt (URL): " + e.getMessage());
            return;
        }
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            if (callback == null) return;
            try {
                JsonObject resp = GSON.fromJson(response.body(), JsonObject.class);
                if (resp == null) return;
                long totalSpins = resp.has("total_spins") ? resp.get("total_spins").getAsLong() : 0L;
                var probs = new java.util.LinkedHashMap<String, Double>();
                if (resp.has("items") && resp.get("items").isJsonObject()) {
                    for (var e : resp.getAsJsonObject("items").entrySet()) {
                        try { probs.put(e.getKey(), e.getValue().getAsDouble()); }
                        catch (Exception ignored) {}
                    }
                }
                net.minecraft.class_310.method_1551().execute(() -> callback.accept(totalSpins, probs));
            } catch (Exception e) {
                System.err.println("[SCH] Draaikolk stats GET parse fout: " + e.getMessage());
            }
        }).exceptionally(e -> {
            System.err.println("[SCH] Draaikolk stats GET mislukt: " + e.getMessage());
            return null;
        });
    }

    /**
     * Stuurt een gezien Draaikolk-item naar POST /draaikolk/item.
     */
    public static void pushDraaikolkItem(String itemName) {
        // No park-world check, as in pushFortuneMysteryItem. The returned new_version is stored
        // under draaikolk_items.
        if (!canCall()) return;
        String uuid = playerUuid();
        if (uuid.isBlank()) return;

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("item_name", itemName);
        body.addProperty("world", WorldContext.getUploadDimension());
        body.addProperty("seen_at", java.time.Instant.now().toString());

        String url = apiBase() + "/draaikolk/item";
        var req = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        logRequest(url, GSON.toJson(body));

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(url, response.statusCode(), response.body());
            applyNewVersion("draaikolk_items", response.body());
        }).exceptionally(e -> {
            System.err.println("[SCH] Draaikolk item push mislukt: " + e.getMessage());
            return null;
        });
    }

    /**
     * Haalt bekende Draaikolk-items op van de API en vult {@link DraaikolkItemRegistry} aan.
     */
    public static void pullDraaikolkItems(Runnable onDone) {
        if (!canPull()) return;
        String url = apiBase() + "/draaikolk/items";
        // The same failure-mark cycle as the fortune item pull, keyed by draaikolk_items.
        failedPulls.remove("draaikolk_items");
        java.net.http.HttpRequest req;
        try {
            req = requestBuilder(url).timeout(Duration.ofSeconds(8)).GET().build();
        } catch (Exception e) {
            System.err.println("[SCH] Draaikolk items GET mislukt (URL): " + e.getMessage());
            return;
        }
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            try {
                JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                if (arr == null) { failedPulls.add("draaikolk_items"); if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone); return; }
                List<String> names = new ArrayList<>();
                for (JsonElement el : arr) {
                    if (el.isJsonPrimitive()) names.add(el.getAsString());
                }
                net.minecraft.class_310.method_1551().execute(() -> {
                    // Names are merged into DraaikolkItemRegistry one by one; nothing is removed.
                    for (String name : names) DraaikolkItemRegistry.add(name);
                    if (onDone != null) onDone.run();
                });
            } catch (Exception e) {
                System.err.println("[SCH] Draaikolk items GET parse fout: " + e.getMessage());
                failedPulls.add("draaikolk_items");
                if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            }
        }).exceptionally(e -> {
            System.err.println("[SCH] Draaikolk items GET mislukt: " + e.getMessage());
            failedPulls.add("draaikolk_items");
            if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // Twinkelpunten
    // -------------------------------------------------------------------------

    /** Stuurt de lokale twinkelpunten-lijst volledig naar de API (POST /twinkelpunten). */
    public static void pushTwinkelpunten(java.util.function.Consumer<String> onResult) {
        // Not gated by data sharing, only by server and version. In this early case onResult runs
        // on the calling thread; all later paths run it through the client executor.
        if (currentServer.isBlank() || versionBlocked) {
            if (onResult != null) onResult.accept("§cGeen server bekend.");
            return;
        }
        List<TwinkelpuntEntry> punten = TwinkelpuntRegistry.getAll();
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid());
        // The whole registry list is serialized with Gson and every object is tagged with the
        // current upload dimension.
        body.add("twinkelpunten", injectWorld(GSON.toJsonTree(punten).getAsJsonArray()));
        HttpRequest req = requestBuilder(apiBase() + "/twinkelpunten")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        // The progress display starts before the request is sent, with the list size as total.
        beginUpload("Twinkelpunten", punten.size());
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            // new_version is stored only on 200. Progress is all or nothing: size/size on success,
            // 0/size otherwise.
            if (response.statusCode() == 200) applyNewVersion("twinkelpunten", response.body());
            boolean ok = response.statusCode() == 200;
            updateUpload(ok ? punten.size() : 0, punten.size());
            finishUpload(ok);
            String msg = ok
                    ? "§a[SCH] §f" + punten.size() + " twinkelpunten geüpload."
                    : "§c[SCH] Fout " + response.statusCode() + " bij uploaden twinkelpunten.";
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() -> onResult.accept(msg));
        }).exceptionally(e -> {
            finishUpload(false);
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() ->
                    onResult.accept("§c[SCH] Verbindingsfout: " + e.getMessage()));
            return null;
        });
    }

    /**
     * Haalt alle twinkelpunten op van de API en vervangt de lokale lijst.
     * @param onDone wordt altijd aangeroepen na voltooiing (ook bij fout).
     */
    public static void pullTwinkelpunten(Runnable onDone) {
        // Here the early exit runs onDone through the client executor, unlike pullRides and
        // pullShows.
        if (currentServer.isBlank() || versionBlocked) {
            if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            return;
        }
        String url = apiBase() + "/twinkelpunten";
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            // JsonParser plus getAsJsonArray throws for a body that is not an
                            // array; the catch logs it and onDone still runs below.
                            JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                            List<TwinkelpuntEntry> list = new ArrayList<>();
                            for (JsonElement el : arr) {
                                TwinkelpuntEntry e = GSON.fromJson(el, TwinkelpuntEntry.class);
                                // Gson returns null for a JSON null element, so such elements are
                                // skipped.
                                if (e != null) list.add(e);
                            }
                            net.minecraft.class_310.method_1551().execute(() -> {
                                // The whole registry is replaced with the parsed list.
                                TwinkelpuntRegistry.replaceAll(list);
                                if (onDone != null) onDone.run();
                            });
                            return;
                        } catch (Exception e) {
                            System.err.println("[SCH] Twinkelpunten parse fout: " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull twinkelpunten: HTTP " + response.statusCode());
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] Twinkelpunten pull mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Minigames: Hot or Cold config
    // -------------------------------------------------------------------------

    /** Haalt de minigames config op van de API en slaat deze op in de lokale configmap. */
    public static void pullMinigamesConfig(Runnable onDone) {
        // Both minigame resource keys dispatch here, and both write the same file.
        if (currentServer.isBlank() || versionBlocked) {
            if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            return;
        }
        String url = apiBase() + "/games/config";
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            // The body is written verbatim to the config directory, with missing
                            // parent directories created first; it is not parsed or checked before
                            // writing.
                            java.nio.file.Path file = net.fabricmc.loader.api.FabricLoader.getInstance()
                                    .getConfigDir().resolve("sprookjescrafthelper/minigames_hotcold_config.json");
                            java.nio.file.Files.createDirectories(file.getParent());
                            java.nio.file.Files.writeString(file, response.body());
                            System.out.println("[SCH] Minigames config opgeslagen.");
                            if (onMinigamesConfigDownloaded != null) {
                                net.minecraft.class_310.method_1551().execute(onMinigamesConfigDownloaded);
                            }
                        } catch (Exception e) {
                            System.err.println("[SCH] Minigames config opslaan mislukt: " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull minigames config: HTTP " + response.statusCode());
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] Minigames config pull mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Warps
    // -------------------------------------------------------------------------

    /**
     * Haalt alle API-warps op en vervangt de lokale API-lijst.
     *
     * @param onDone wordt altijd aangeroepen na voltooiing (ook bij fout).
     */
    public static void pullWarps(Runnable onDone) {
        // The early exit also goes through the client executor.
        if (currentServer.isBlank() || versionBlocked) {
            if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            return;
        }
        HTTP.sendAsync(requestBuilder(apiBase() + "/warps").GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                            List<WarpEntry> list = new ArrayList<>();
                            for (JsonElement el : arr) {
                                WarpEntry e = GSON.fromJson(el, WarpEntry.class);
                                if (e != null) list.add(e);
                            }
                            net.minecraft.class_310.method_1551().execute(() -> {
                                // The list goes to WarpRegistry.replaceApi, kept apart from the
                                // getLocal list that pushWarps uploads.
                                WarpRegistry.replaceApi(list);
                                if (onDone != null) onDone.run();
                            });
                            return;
                        } catch (Exception e) {
                            System.err.println("[SCH] Warps parse fout: " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull warps: HTTP " + response.statusCode());
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] Warps pull mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    /**
     * Stuurt de lokale warps volledig naar de API (POST /warps).
     */
    public static void pushWarps(java.util.function.Consumer<String> onResult) {
        if (currentServer.isBlank() || versionBlocked) {
            if (onResult != null) onResult.accept("§cGeen server bekend.");
            return;
        }
        // Only the local warps are uploaded, each tagged with the current dimension.
        List<WarpEntry> warps = WarpRegistry.getLocal();
        JsonObject warpsObj = new JsonObject();
        warpsObj.addProperty("player_uuid", playerUuid());
        warpsObj.add("warps", injectWorld(GSON.toJsonTree(warps).getAsJsonArray()));
        String warpsBody = GSON.toJson(warpsObj);
        String warpsUrl = apiBase() + "/warps";
        HttpRequest req = requestBuilder(warpsUrl)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(warpsBody))
                .build();
        beginUpload("Warps", warps.size());
        logRequest(warpsUrl, warpsBody);
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(warpsUrl, response.statusCode(), response.body());
            if (response.statusCode() == 200) applyNewVersion("warps", response.body());
            boolean ok = response.statusCode() == 200;
            updateUpload(ok ? warps.size() : 0, warps.size());
            finishUpload(ok);
            String msg = ok
                    ? "§a[SCH] §f" + warps.size() + " warp(s) geüpload."
                    : "§c[SCH] Fout " + response.statusCode() + " bij uploaden warps.";
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() -> onResult.accept(msg));
        }).exceptionally(e -> {
            finishUpload(false);
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() ->
                    onResult.accept("§c[SCH] Verbindingsfout: " + e.getMessage()));
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // Rides
    // -------------------------------------------------------------------------

    /**
     * Stuurt de volledige lokale attractie-lijst naar de API (POST /rides).
     */
    public static void pushRides(java.util.function.Consumer<String> onResult) {
        if (currentServer.isBlank() || versionBlocked) {
            if (onResult != null) onResult.accept("§cGeen server bekend.");
            return;
        }
        // The ride list comes from the config manager; coins, duration_ticks and cycle_ticks are
        // stripped from the copy below.
        List<RideEntry> rides = ConfigManager.getConfig().rides;
        // De lokale velden coins, duration_ticks en cycle_ticks worden niet meegestuurd
        com.google.gson.JsonArray ridesArr = GSON.toJsonTree(rides).getAsJsonArray();
        for (int i = 0; i < ridesArr.size(); i++) {
            JsonElement el = ridesArr.get(i);
            if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                // toJsonTree builds a new tree, so removing these fields changes only the payload
                // and leaves the config objects intact.
                obj.remove("coins");
                obj.remove("duration_ticks");
                obj.remove("cycle_ticks");
                String dim = WorldContext.getUploadDimension();
                if (dim != null) obj.addProperty("world", dim);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid());
        body.add("rides", ridesArr);
        String ridesBodyStr = GSON.toJson(body);
        String ridesUrl = apiBase() + "/rides";
        HttpRequest req = requestBuilder(ridesUrl)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(ridesBodyStr))
                .build();
        beginUpload("Attracties", rides.size());
        logRequest(ridesUrl, ridesBodyStr);
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(ridesUrl, response.statusCode(), response.body());
            if (response.statusCode() == 200) applyNewVersion("rides", response.body());
            boolean ok = response.statusCode() == 200;
            updateUpload(ok ? rides.size() : 0, rides.size());
            finishUpload(ok);
            String msg = ok
                    ? "§a[SCH] §f" + rides.size() + " attracties geüpload."
                    : "§c[SCH] Fout " + response.statusCode() + " bij uploaden attracties.";
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() -> onResult.accept(msg));
        }).exceptionally(e -> {
            finishUpload(false);
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() ->
                    onResult.accept("§c[SCH] Verbindingsfout: " + e.getMessage()));
            return null;
        });
    }

    /**
     * Receives the parsed vendor array; pullVendors calls it on the client executor, which keeps
     * pullAllVendors' registry update there.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface LocationConsumer { void accept(JsonArray arr); }

    /** Haalt de attractie-lijst op en vervangt de lokale config-lijst. */
    public static void pullRides(Runnable onDone) {
        // The early exit runs onDone directly on the calling thread.
        if (currentServer.isBlank() || versionBlocked) {
            if (onDone != null) onDone.run();
            return;
        }
        String url = apiBase() + "/rides";
        // A 404 is not marked as failed, so after a 404 the heartbeat's success runnable still
        // records the version. A parse error, another HTTP error or a connection failure marks it
        // failed.
        failedPulls.remove("rides");
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                            if (arr != null) {
                                List<RideEntry> rides = new ArrayList<>();
                                for (JsonElement el : arr) {
                                    if (!el.isJsonObject()) continue;
                                    JsonObject obj = el.getAsJsonObject();
                                    // Icoon uit de response opslaan onder de attractienaam
                                    if (obj.has("icon_png") && obj.get("name") != null) {
                                        try {
                                            String rideName = obj.get("name").getAsString();
                                            byte[] pngBytes = Base64.getDecoder().decode(obj.get("icon_png").getAsString());
                                            RideIconCache.save(rideName, pngBytes);
                                        } catch (Exception iconEx) {
                                            System.err.println("[SCH] Fout bij verwerken icon: " + iconEx.getMessage());
                                        }
                                        obj.remove("icon_png");
                                    }
                                    RideEntry e = GSON.fromJson(obj, RideEntry.class);
                                    if (e != null) rides.add(e);
                                }
                                // On the client executor, in order: apply the rides, reload the
                                // tracker config, reload icons, then onDone.
                                var mc = net.minecraft.class_310.method_1551();
                                mc.execute(() -> {
                                    ConfigManager.applyApiRides(rides);
                                    RideTracker.reloadConfig(mc, true);
                                    RideIconCache.loadAll(); // veilig op render thread via mc.execute
                                    if (onDone != null) onDone.run();
                                });
                                return;
                            }
                        } catch (Exception e) {
                            System.err.println("[SCH] Parse fout (rides): " + e.getMessage());
                            failedPulls.add("rides");
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull rides: HTTP " + response.statusCode());
                        failedPulls.add("rides");
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] API pull rides mislukt: " + e.getMessage());
                    failedPulls.add("rides");
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Shows
    // -------------------------------------------------------------------------

    /**
     * Stuurt de volledige lokale show-lijst naar de API (POST /shows).
     */
    public static void pushShows(java.util.function.Consumer<String> onResult) {
        if (currentServer.isBlank() || versionBlocked) {
            if (onResult != null) onResult.accept("§cGeen server bekend.");
            return;
        }
        List<ShowEntry> shows = ShowRegistry.getAll();
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid());
        body.add("shows", injectWorld(GSON.toJsonTree(shows).getAsJsonArray()));
        String showsBodyStr = GSON.toJson(body);
        String showsUrl = apiBase() + "/shows";
        HttpRequest req = requestBuilder(showsUrl)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(showsBodyStr))
                .build();
        beginUpload("Shows", shows.size());
        logRequest(showsUrl, showsBodyStr);
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(showsUrl, response.statusCode(), response.body());
            if (response.statusCode() == 200) applyNewVersion("shows", response.body());
            boolean ok = response.statusCode() == 200;
            updateUpload(ok ? shows.size() : 0, shows.size());
            finishUpload(ok);
            String msg = ok
                    ? "§a[SCH] §f" + shows.size() + " shows geüpload."
                    : "§c[SCH] Fout " + response.statusCode() + " bij uploaden shows.";
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() -> onResult.accept(msg));
        }).exceptionally(e -> {
            finishUpload(false);
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() ->
                    onResult.accept("§c[SCH] Verbindingsfout: " + e.getMessage()));
            return null;
        });
    }

    /**
     * Haalt de show-lijst op en vervangt de lokale show-lijst.
     */
    public static void pullShows(Runnable onDone) {
        // Early exit runs onDone directly. This pull never marks failedPulls, so a version passed
        // to checkAndDownloadIfNeeded is recorded even after an error response.
        if (currentServer.isBlank() || versionBlocked) {
            if (onDone != null) onDone.run();
            return;
        }
        String url = apiBase() + "/shows";
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                            if (arr != null) {
                                List<ShowEntry> list = new ArrayList<>();
                                for (JsonElement el : arr) {
                                    if (!el.isJsonObject()) continue;
                                    JsonObject obj = el.getAsJsonObject();
                                    if (obj.has("icon_png") && obj.get("name") != null) {
                                        try {
                                            String showName = obj.get("name").getAsString();
                                            byte[] pngBytes = Base64.getDecoder().decode(obj.get("icon_png").getAsString());
                                            // Show icons go into the same name-keyed RideIconCache
                                            // as ride icons.
                                            RideIconCache.save(showName, pngBytes);
                                        } catch (Exception iconEx) {
                                            System.err.println("[SCH] Fout bij verwerken show icon: " + iconEx.getMessage());
                                        }
                                        obj.remove("icon_png");
                                    }
                                    ShowEntry e = GSON.fromJson(obj, ShowEntry.class);
                                    if (e != null) list.add(e);
                                }
                                net.minecraft.class_310.method_1551().execute(() -> {
                                    // The whole show registry is replaced, then icons are reloaded
                                    // before onDone.
                                    ShowRegistry.replaceAll(list);
                                    RideIconCache.loadAll();
                                    System.out.println("[SCH] Shows bijgewerkt via API: " + list.size());
                                    if (onDone != null) onDone.run();
                                });
                                return;
                            }
                        } catch (Exception e) {
                            System.err.println("[SCH] Parse fout (shows): " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull shows: HTTP " + response.statusCode());
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] API pull shows mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Playgrounds
    // -------------------------------------------------------------------------

    /**
     * Stuurt de volledige lokale playground-lijst naar de API (POST /playgrounds).
     */
    public static void pushPlaygrounds(java.util.function.Consumer<String> onResult) {
        if (currentServer.isBlank() || versionBlocked) {
            if (onResult != null) onResult.accept("§cGeen server bekend.");
            return;
        }
        List<PlaygroundEntry> playgrounds = PlaygroundRegistry.getAll();
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid());
        body.add("playgrounds", injectWorld(GSON.toJsonTree(playgrounds).getAsJsonArray()));
        String pgBodyStr = GSON.toJson(body);
        String pgUrl = apiBase() + "/playgrounds";
        HttpRequest req = requestBuilder(pgUrl)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(pgBodyStr))
                .build();
        beginUpload("Speeltuinen", playgrounds.size());
        logRequest(pgUrl, pgBodyStr);
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(pgUrl, response.statusCode(), response.body());
            if (response.statusCode() == 200) applyNewVersion("playgrounds", response.body());
            boolean ok = response.statusCode() == 200;
            updateUpload(ok ? playgrounds.size() : 0, playgrounds.size());
            finishUpload(ok);
            String msg = ok
                    ? "§a[SCH] §f" + playgrounds.size() + " speeltuinen geüpload."
                    : "§c[SCH] Fout " + response.statusCode() + " bij uploaden speeltuinen.";
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() -> onResult.accept(msg));
        }).exceptionally(e -> {
            finishUpload(false);
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() ->
                    onResult.accept("§c[SCH] Verbindingsfout: " + e.getMessage()));
            return null;
        });
    }

    /** Haalt de playground-lijst op en vervangt de lokale playground-lijst. */
    public static void pullPlaygrounds(Runnable onDone) {
        // Same pattern as pullShows: direct early exit and no failure marking.
        if (currentServer.isBlank() || versionBlocked) {
            if (onDone != null) onDone.run();
            return;
        }
        String url = apiBase() + "/playgrounds";
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                            if (arr != null) {
                                List<PlaygroundEntry> list = new ArrayList<>();
                                for (JsonElement el : arr) {
                                    if (!el.isJsonObject()) continue;
                                    JsonObject obj = el.getAsJsonObject();
                                    if (obj.has("icon_png") && obj.get("name") != null) {
                                        try {
                                            String pgName = obj.get("name").getAsString();
                                            byte[] pngBytes = Base64.getDecoder().decode(obj.get("icon_png").getAsString());
                                            // Playground icons also share RideIconCache, keyed by
                                            // name.
                                            RideIconCache.save(pgName, pngBytes);
                                        } catch (Exception iconEx) {
                                            System.err.println("[SCH] Fout bij verwerken playground icon: " + iconEx.getMessage());
                                        }
                                        obj.remove("icon_png");
                                    }
                                    PlaygroundEntry e = GSON.fromJson(obj, PlaygroundEntry.class);
                                    if (e != null) list.add(e);
                                }
                                net.minecraft.class_310.method_1551().execute(() -> {
                                    PlaygroundRegistry.replaceAll(list);
                                    RideIconCache.loadAll();
                                    System.out.println("[SCH] Speeltuinen bijgewerkt via API: " + list.size());
                                    if (onDone != null) onDone.run();
                                });
                                return;
                            }
                        } catch (Exception e) {
                            System.err.println("[SCH] Parse fout (playgrounds): " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull playgrounds: HTTP " + response.statusCode());
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] API pull playgrounds mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Bosrijk
    // -------------------------------------------------------------------------

    public static void pushBosrijk(java.util.function.Consumer<String> onResult) {
        // Uploads every cottage with the current dimension and stores new_version under bosrijk on
        // 200.
        if (currentServer.isBlank() || versionBlocked) {
            if (onResult != null) onResult.accept("§cGeen server bekend.");
            return;
        }
        List<BosrijkEntry> cottages = BosrijkRegistry.getAll();
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid());
        body.add("cottages", injectWorld(GSON.toJsonTree(cottages).getAsJsonArray()));
        String bodyStr = GSON.toJson(body);
        String url = apiBase() + "/bosrijk";
        HttpRequest req = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(bodyStr))
                .build();
        beginUpload("Bosrijk", cottages.size());
        logRequest(url, bodyStr);
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(url, response.statusCode(), response.body());
            if (response.statusCode() == 200) applyNewVersion("bosrijk", response.body());
            boolean ok = response.statusCode() == 200;
            updateUpload(ok ? cottages.size() : 0, cottages.size());
            finishUpload(ok);
            String msg = ok
                    ? "§a[SCH] §f" + cottages.size() + " Bosrijk-huisje(s) geüpload."
                    : "§c[SCH] Fout " + response.statusCode() + " bij uploaden Bosrijk-huisjes.";
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() -> onResult.accept(msg));
        }).exceptionally(e -> {
            finishUpload(false);
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() ->
                    onResult.accept("§c[SCH] Verbindingsfout: " + e.getMessage()));
            return null;
        });
    }

    /**
     * Pull of the cottage list; the early exit runs onDone directly.
     */
    public static void pullBosrijk(Runnable onDone) {
        if (currentServer.isBlank() || versionBlocked) {
            if (onDone != null) onDone.run();
            return;
        }
        String url = apiBase() + "/bosrijk";
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            // The whole body is bound to List<BosrijkEntry> through a TypeToken.
                            // There is no icon handling and no per-element filtering, so null
                            // elements stay in the list.
                            java.lang.reflect.Type tt = new com.google.gson.reflect.TypeToken<List<BosrijkEntry>>(){}.getType();
                            List<BosrijkEntry> list = GSON.fromJson(response.body(), tt);
                            if (list != null) {
                                net.minecraft.class_310.method_1551().execute(() -> {
                                    BosrijkRegistry.replaceAll(list);
                                    // The booking match is recomputed after the replacement so
                                    // that it sees the new cottages.
                                    BosrijkBookingTracker.recomputeMatch();
                                    System.out.println("[SCH] Bosrijk-huisjes bijgewerkt via API: " + list.size());
                                    if (onDone != null) onDone.run();
                                });
                                return;
                            }
                        } catch (Exception e) {
                            System.err.println("[SCH] Parse fout (bosrijk): " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull bosrijk: HTTP " + response.statusCode());
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] API pull bosrijk mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Sprookjesbos
    // -------------------------------------------------------------------------

    /**
     * Stuurt de volledige lokale sprookjesbos-lijst naar de API (POST /sprookjesbos).
     */
    public static void pushSprookjesbos(java.util.function.Consumer<String> onResult) {
        // Same shape as the other list pushes, but the response's new_version is not applied here.
        if (currentServer.isBlank() || versionBlocked) {
            if (onResult != null) onResult.accept("§cGeen server bekend.");
            return;
        }
        List<SprookjesbosEntry> entries = SprookjesbosRegistry.getAll();
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid());
        body.add("sprookjesbos", injectWorld(GSON.toJsonTree(entries).getAsJsonArray()));
        String url = apiBase() + "/sprookjesbos";
        String bodyStr = GSON.toJson(body);
        HttpRequest req = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(bodyStr))
                .build();
        beginUpload("Sprookjesbos", entries.size());
        logRequest(url, bodyStr);
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            logResponse(url, response.statusCode(), response.body());
            boolean ok = response.statusCode() == 200;
            updateUpload(ok ? entries.size() : 0, entries.size());
            finishUpload(ok);
            String msg = ok
                    ? "§a[SCH] §f" + entries.size() + " sprookje(s) geüpload."
                    : "§c[SCH] Fout " + response.statusCode() + " bij uploaden sprookjesbos.";
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() -> onResult.accept(msg));
        }).exceptionally(e -> {
            finishUpload(false);
            if (onResult != null) net.minecraft.class_310.method_1551().execute(() ->
                    onResult.accept("§c[SCH] Verbindingsfout: " + e.getMessage()));
            return null;
        });
    }

    /** Haalt de sprookjesbos-lijst op en vervangt de lokale sprookjesbos-lijst. */
    public static void pullSprookjesbos(Runnable onDone) {
        if (currentServer.isBlank() || versionBlocked) {
            if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            return;
        }
        String url = apiBase() + "/sprookjesbos";
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                            List<SprookjesbosEntry> list = new ArrayList<>();
                            for (JsonElement el : arr) {
                                SprookjesbosEntry e = GSON.fromJson(el, SprookjesbosEntry.class);
                                if (e != null) list.add(e);
                            }
                            net.minecraft.class_310.method_1551().execute(() -> {
                                // Goes to SprookjesbosRegistry.replaceApi rather than replaceAll.
                                SprookjesbosRegistry.replaceApi(list);
                                if (onDone != null) onDone.run();
                            });
                            return;
                        } catch (Exception e) {
                            System.err.println("[SCH] Sprookjesbos parse fout: " + e.getMessage());
                        }
                    } else if (response.statusCode() != 404) {
                        System.err.println("[SCH] API pull sprookjesbos: HTTP " + response.statusCode());
                    }
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] Sprookjesbos pull mislukt: " + e.getMessage());
                    if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Config-versie
    // -------------------------------------------------------------------------

    /**
     * Vergelijkt de lokaal opgeslagen config-versie met de versie op de server.
     * Roept {@code onUpToDate} aan als beide gelijk zijn (en de lokale versie niet 0 is);
     * anders wordt de nieuwe versie opgeslagen en {@code onNewVersion} aangeroepen.
     * Bij een fout wordt {@code onNewVersion} aangeroepen.
     */
    public static void fetchConfigVersion(Runnable onNewVersion, Runnable onUpToDate) {
        // When blocked or without a server, onNewVersion is called, so the caller's fallback is to
        // pull.
        if (currentServer.isBlank() || versionBlocked) {
            if (onNewVersion != null) net.minecraft.class_310.method_1551().execute(onNewVersion);
            return;
        }
        String url = apiBase() + "/config/version";
        HTTP.sendAsync(requestBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonObject obj = GSON.fromJson(response.body(), JsonObject.class);
                            if (obj != null && obj.has("version")) {
                                // Example: remote 7 and local 7 means up to date. Remote 7 with
                                // local 0 means new, because 0 never counts as known. Remote 6
                                // with local 7 also means new, since any difference triggers.
                                int remoteVersion = obj.get("version").getAsInt();
                                int localVersion  = ApiVersions.get().lastConfigVersion;
                                if (remoteVersion == localVersion && localVersion != 0) {
                                    // Data is al actueel — geen pull nodig
                                    System.out.println("[SCH] Config versie ongewijzigd (" + remoteVersion + "), pull overgeslagen.");
                                    if (onUpToDate != null) net.minecraft.class_310.method_1551().execute(onUpToDate);
                                    return;
                                }
                                // The new version is stored before onNewVersion runs, so it stays
                                // recorded even if the pull that follows fails.
                                net.minecraft.class_310.method_1551().execute(() -> {
                                    ApiVersions.get().lastConfigVersion = remoteVersion;
                                    ApiVersions.save();
                                    if (onNewVersion != null) onNewVersion.run();
                                });
                                return;
                            }
                        } catch (Exception e) {
                            System.err.println("[SCH] Parse fout (config/version): " + e.getMessage());
                        }
                    }
                    // Niet-200-status of parse-fout — val terug op pull
                    if (onNewVersion != null) net.minecraft.class_310.method_1551().execute(onNewVersion);
                })
                .exceptionally(e -> {
                    System.err.println("[SCH] Config version check mislukt: " + e.getMessage());
                    if (onNewVersion != null) net.minecraft.class_310.method_1551().execute(onNewVersion);
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Versie-gestuurde downloads
    // -------------------------------------------------------------------------

    /**
     * Resources met een lopende download. Voorkomt dubbele downloads als de heartbeat
     * een download start terwijl dezelfde resource al bezig is.
     */
    private static final Set<String> downloadsInProgress =
            java.util.Collections.synchronizedSet(new HashSet<>());

    /** Resources waarvan de laatste pull mislukte; hun versie wordt dan niet opgeslagen. */
    private static final Set<String> failedPulls = ConcurrentHashMap.newKeySet();

    /**
     * Reset de set van in-flight downloads, zodat gestrande downloads opnieuw opgestart kunnen worden.
     * Verwijdert ook de opgeslagen versie voor elke resource die nog in-progress was,
     * zodat {@link #forceDownloadIfFirstTime} opnieuw triggert, en wist de map-tile-status.
     */
    public static void resetDownloadState() {
        // Versions are removed for each resource still in progress, so forceDownloadIfFirstTime
        // sees 0 and starts them again. Pending advancements, pending map versions, tile progress
        // and retry state are also cleared.
        for (String resource : downloadsInProgress) {
            ApiVersions.get().knownVersions.remove(resource);
        }
        ApiVersions.save();
        downloadsInProgress.clear();
        pendingAdvancementPush = null;
        pendingMapVersions.clear();
        mapTileDownloadTotal = 0;
        mapTileDownloadDone  = 0;
        mapTilePendingCount  = 0;
        mapTileRetryCount    = 0;
        mapTileRetryDim      = null;
    }

    /**
     * Opgeslagen advancement-snapshot van de laatste registry-update.
     * Wordt geüpload zodra de API om achievements vraagt in een heartbeat.
     */
    private static Collection<AdvancementSnapshot> pendingAdvancementPush = null;

    /** Slaat de laatste advancement-snapshot op voor een latere on-request upload. */
    public static void setPendingAdvancementPush(Collection<AdvancementSnapshot> snapshots) {
        // Stores the reference as given; the heartbeat or forcePushAdvancements uploads it later.
        pendingAdvancementPush = snapshots;
    }

    /**
     * Uploadt de opgeslagen advancement-snapshot direct naar /achievements.
     * @return {@code true} als er iets te uploaden was, {@code false} als de snapshot leeg was.
     */
    public static boolean forcePushAdvancements() {
        // Unlike the heartbeat path, this does not require a completed snapshot and does not clear
        // the pending snapshot.
        Collection<AdvancementSnapshot> pending = pendingAdvancementPush;
        if (pending == null || pending.isEmpty()) return false;
        pushAdvancements(pending);
        return true;
    }

    /**
     * Onvoorwaardelijke variant van {@link #checkAndDownloadIfNeeded} voor de eerste opstart.
     * Triggert de download als de resource nog nooit gevuld is (lokale versie == 0).
     * De versie wordt tijdelijk op -1 gezet; de eerstvolgende heartbeat-versie wordt dan overgenomen.
     */
    private static void forceDownloadIfFirstTime(String resource, java.util.function.Consumer<Runnable> downloadFn) {
        // Only acts when the known version is 0, which covers a missing entry, and when no
        // download is running.
        if (ApiVersions.get().knownVersions.getOrDefault(resource, 0) != 0) return;
        if (downloadsInProgress.contains(resource)) return;
        downloadsInProgress.add(resource);
        // -1 is set through the client executor. Because it is negative, the next heartbeat takes
        // over the server version without downloading (see checkAndDownloadIfNeeded).
        net.minecraft.class_310.method_1551().execute(() ->
                ApiVersions.get().knownVersions.put(resource, -1));
        // The completion runnable only releases the in-progress mark and records no version; the
        // heartbeat records one later.
        downloadFn.accept(() -> downloadsInProgress.remove(resource));
    }

    /**
     * Reactieve check: vergelijk een resource-versie uit de heartbeat met de lokaal bekende versie.
     * Bij een hogere server-versie wordt een download van alleen die resource gestart.
     */
    private static void checkAndDownloadIfNeeded(String resource, int serverVersion) {
        // Called once per heartbeat "versions" entry, through the client executor.
        int known = ApiVersions.get().knownVersions.getOrDefault(resource, 0);
        // Example: after a first-time download the known value is -1. A heartbeat with 12 stores
        // 12 without downloading; a later heartbeat with 13 is greater than 12 and starts a
        // download.
        if (known < 0) {
            ApiVersions.get().knownVersions.put(resource, serverVersion);
            return;
        }
        // Equal or older server versions are ignored.
        if (serverVersion <= known) return;
        if (resource.equals("map")) {
            // Sleutel zonder dimensie wordt genegeerd
            return;
        }
        // Map-updates voor een andere wereld worden alleen in het geheugen bijgehouden
        if (resource.startsWith("map:")) {
            // While mapUploadInProgress is set, the server version is taken over directly without
            // downloading.
            if (mapUploadInProgress) {
                // Lokale upload loopt — versie direct overnemen zonder download
                ApiVersions.get().knownVersions.put(resource, serverVersion);
                return;
            }
            String dim = resource.substring(4);
            String currentDim = WorldContext.getUploadDimension();
            // Versions for other dimensions are parked in pendingMapVersions until
            // forceMapDownloadIfNeeded runs for that dimension.
            if (!dim.equals(currentDim)) {
                pendingMapVersions.put(dim, serverVersion);
                // Wereldversie wordt pas opgeslagen na succesvolle download
                // (zie forceMapDownloadIfNeeded)
                return;
            }
        }
        if (downloadsInProgress.contains(resource)) return;
        downloadsInProgress.add(resource);
        int sv = serverVersion;
        // If failedPulls.remove returns true the pull failed: the version is not stored, and the
        // mark is cleared for the next attempt. Otherwise sv is stored and saved. In both cases
        // the in-progress mark is released.
        Runnable onSuccess = () -> {
            if (!failedPulls.remove(resource)) {
                ApiVersions.get().knownVersions.put(resource, sv);
                ApiVersions.save();
            }
            downloadsInProgress.remove(resource);
        };
        // Failure only releases the mark, so the next heartbeat can try again.
        Runnable onFail = () -> downloadsInProgress.remove(resource);
        dispatchDownload(resource, onSuccess, onFail);
        System.out.println("[SCH] Heartbeat: " + resource + " versie " + known + " → " + serverVersion + ", download gestart.");
    }

    /**
     * Start de download voor de resource; roept {@code onFail} aan als de resource-sleutel
     * niet herkend wordt of bij een map voor een andere wereld.
     * Voorkomt dat {@code downloadsInProgress} een resource permanent vastzet.
     */
    private static void dispatchDownload(String resource, Runnable onSuccess, Runnable onFail) {
        // Maps each resource key to its pull. Unknown keys, and maps for another dimension, call
        // onFail so the in-progress mark is never left set.
        switch (resource) {
            case "rides":        pullRides(onSuccess);           break;
            case "shows":        pullShows(onSuccess);           break;
            case "playgrounds":  pullPlaygrounds(onSuccess);     break;
            case "twinkelpunten":pullTwinkelpunten(onSuccess);   break;
            case "bosrijk":      pullBosrijk(onSuccess);         break;
            // Success runs only after the blocklist and then the full vendor pull have both
            // finished.
            case "vendors":      pullVendorBlocklist(() -> pullAllVendors(onSuccess)); break;
            case "warps":        pullWarps(onSuccess);           break;
            case "sprookjesbos":           pullSprookjesbos(onSuccess);           break;
            case "minigames_hotcold_config":
            case "minigames_snake_config": pullMinigamesConfig(onSuccess);         break;
            case "fortune_items": pullFortuneMysteryItems(onSuccess); break;
            case "draaikolk_items": pullDraaikolkItems(onSuccess); break;
            case "achievements_catalog": pullAchievementCatalog(onSuccess); break;
            case "mod_achievements":      pullModAchievements(onSuccess);   break;
            default:
                // Wereld-specifieke map-tiles: vorm is "map:<dimension>"
                if (resource.startsWith("map:")) {
                    String dim = resource.substring(4);
                    String currentDim = WorldContext.getUploadDimension();
                    // Only the current dimension downloads; other dimensions fall back to onFail.
                    if (dim.equals(currentDim)) {
                        pullMapTiles(dim, onSuccess);
                    } else {
                        onFail.run();
                    }
                } else {
                    onFail.run();
                }
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Wereld-specifieke map-tile downloads (in batches)
    // -------------------------------------------------------------------------

    /** Wereld-namen waarvoor de server een update heeft die nog niet gedownload is. */
    private static final ConcurrentHashMap<String, Integer> pendingMapVersions = new ConcurrentHashMap<>();

    /**
     * Batch size for both tile uploads and tile downloads. For example, 230 tiles give 5 batches:
     * four of 50 and one of 30.
     */
    private static final int MAP_TILE_BATCH = 50;

    /**
     * Forceer een download van de tiles voor de opgegeven dimensie als deze nog nooit gedownload is
     * of als er een server-side update beschikbaar is.
     */
    public static void forceMapDownloadIfNeeded(String dimension) {
        // A known version of 0 means a first download through forceDownloadIfFirstTime; otherwise
        // a pending version higher than the known one means an update. Example: known 4 and
        // pending 6 downloads and stores 6 on success; known 6 and pending 6 does nothing.
        if (dimension == null) return;
        String resourceKey = "map:" + dimension;
        int known   = ApiVersions.get().knownVersions.getOrDefault(resourceKey, 0);
        int pending = pendingMapVersions.getOrDefault(dimension, 0);
        boolean needsFirstDownload = (known == 0);
        boolean needsUpdate        = (pending > 0 && pending > known);
        if (!needsFirstDownload && !needsUpdate) return;
        if (downloadsInProgress.contains(resourceKey)) return;

        if (needsFirstDownload) {
            forceDownloadIfFirstTime(resourceKey, done -> pullMapTiles(dimension, done));
        } else {
            // Recente update beschikbaar — volledige download voor deze wereld
            downloadsInProgress.add(resourceKey);
            // The target version is captured here, so a newer pending value arriving mid-download
            // is not stored by this run.
            int targetVersion = pending;
            pullMapTiles(dimension, () -> {
                if (!failedPulls.remove(resourceKey)) {
                    ApiVersions.get().knownVersions.put(resourceKey, targetVersion);
                    ApiVersions.save();
                    pendingMapVersions.remove(dimension);
                }
                downloadsInProgress.remove(resourceKey);
            });
            System.out.println("[SCH] Map tiles [" + dimension + "]: versie-update " + known + " → " + pending);
        }
    }

    /**
     * Start downloads voor resources die nog nooit gevuld zijn (lokale versie == 0),
     * zonder te wachten op een server-heartbeat.
     */
    public static void initiateStartupDownloads() {
        // Each resource starts only if its known version is 0. Map tiles and the minigame configs
        // are not part of this list. All pulls run concurrently.
        forceDownloadIfFirstTime("rides", done -> pullRides(done));
        forceDownloadIfFirstTime("shows", done -> pullShows(done));
        forceDownloadIfFirstTime("playgrounds", done -> pullPlaygrounds(done));
        forceDownloadIfFirstTime("twinkelpunten", done -> pullTwinkelpunten(done));
        forceDownloadIfFirstTime("bosrijk", done -> pullBosrijk(done));
        forceDownloadIfFirstTime("vendors", done -> pullVendorBlocklist(() -> pullAllVendors(done)));
        forceDownloadIfFirstTime("warps", done -> pullWarps(done));
        forceDownloadIfFirstTime("sprookjesbos", done -> pullSprookjesbos(done));
        forceDownloadIfFirstTime("achievements_catalog", done -> pullAchievementCatalog(done));
        forceDownloadIfFirstTime("fortune_items", done -> pullFortuneMysteryItems(done));
        forceDownloadIfFirstTime("draaikolk_items", done -> pullDraaikolkItems(done));
        forceDownloadIfFirstTime("mod_achievements", done -> pullModAchievements(done));
    }

    /**
     * Geforceerde bulk-pull: wis alle versies, download alles opnieuw.
     * De {@code onDone}-callback wordt aangeroepen nadat de keten rides → shows → speeltuinen →
     * twinkelpunten → bosrijk klaar is; de overige downloads lopen parallel.
     */
    public static void refreshAllData(Runnable onDone) {
        // The version wipe is queued on the client executor, while downloadsInProgress is cleared
        // immediately. Only the five-step chain gates onDone.
        if (!canPull()) {
            if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
            return;
        }
        // Wis alle opgeslagen versies zodat de heartbeat ook nieuwe data accepteert
        net.minecraft.class_310.method_1551().execute(() -> {
            ApiVersions.get().knownVersions.clear();
            ApiVersions.save();
        });
        downloadsInProgress.clear();
        // Sequentieel: rides eerst, dan shows, speeltuinen, twinkelpunten en bosrijk
        pullRides(() -> pullShows(() -> pullPlaygrounds(() -> pullTwinkelpunten(() -> pullBosrijk(() -> {
            // Bosrijk already runs its onDone on the client executor; this queues the caller's
            // callback once more.
            if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone);
        })))));
        // These pulls start in parallel and are not awaited. Here the vendor blocklist and the
        // full vendor pull also run side by side instead of being chained.
        pullWarps(null);
        pullSprookjesbos(null);
        pullVendorBlocklist(null);
        pullAllVendors(null);
        pullFortuneMysteryItems(null);
        pullDraaikolkItems(null);
        System.out.println("[SCH] Geforceerde API-refresh gestart.");
    }

    // -------------------------------------------------------------------------
    // Vendor push / pull
    // -------------------------------------------------------------------------

    /** Stuurt een nieuw gescande vendor-entry naar de API (crowd sharing). */
    public static void pushVendor(VendorEntry entry) {
        // Vendor scans go out only with sharing on, in a park world, with a known player.
        if (!canCall()) return;
        if (!WorldContext.isPark()) return;
        String uuid = playerUuid();
        if (uuid.isBlank()) return;

        JsonObject body = buildVendorPayload(entry, uuid);
        String bodyStr = GSON.toJson(body);
        HttpRequest req = requestBuilder(apiBase() + "/vendors")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(bodyStr))
                .build();
        logRequest(apiBase() + "/vendors", bodyStr);
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(r -> logResponse(apiBase() + "/vendors", r.statusCode(), r.body()))
                .exceptionally(e -> { System.err.println("[SCH] API push mislukt (" + entry.name + "): " + e.getMessage()); return null; });
    }

    /** Haalt alle vendors volledig op van de API en vervangt de lokale dataset. */
    public static void pullAllVendors(Runnable onDone) {
        // Needs canPull; pullVendors then fetches only the current dimension's vendors.
        if (!canPull()) { if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone); return; }
        pullVendors(onDone, arr -> {
            // Bouw nieuwe lijst; als elke entry faalt terwijl de server wél entries stuurde,
            // behoud dan de bestaande lokale dataset.
            List<VendorEntry> list = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                VendorEntry e = parseVendorEntry(arr.get(i).getAsJsonObject());
                if (e != null) list.add(e);
            }
            // Example: the server sends 5 entries that all have blank names, none parse, so the
            // local list is kept. An empty server array passes this check and replaces the local
            // data with an empty list.
            if (arr.size() > 0 && list.isEmpty()) {
                System.err.println("[SCH] Vendors: API stuurde " + arr.size() +
                        " entries maar alle parses mislukten — download overgeslagen.");
                return;
            }
            // A raw dump of the response is written only when both the dev option and the
            // permission are set.
            if (ApiConfig.get().devModeWriteApiData && ModSettings.get().hasPermission("settings_can_see_devmode"))
                writeApiData("API_vendors.json", GSON.toJson(arr));
            VendorRegistry.replaceFromApi(list);
            System.out.println("[SCH] API vendors: " + list.size() + " ontvangen (volledige vervanging).");
        });
    }

    /**
     * Haalt de lijst van geblokkeerde vendor-namen op en verwijdert overeenkomende
     * lokale vendors. Werkt ook als data delen uit staat.
     */
    public static void pullVendorBlocklist(Runnable onDone) {
        // Only the version block is checked; no server and no data sharing are needed.
        if (versionBlocked) { if (onDone != null) net.minecraft.class_310.method_1551().execute(onDone); return; }
        String url = apiBase() + "/vendors/blocklist";
        HttpRequest req = requestBuilder(url).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            if (response.statusCode() == 200) {
                try {
                    JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                    if (arr != null) {
                        List<String> names = new ArrayList<>();
                        for (JsonElement el : arr) if (el.isJsonPrimitive()) names.add(el.getAsString());
                        net.minecraft.class_310.method_1551().execute(() -> {
                            // applyBlocklist returns how many local entries were removed; a log
                            // line is written only when at least one was.
                            int removed = VendorRegistry.applyBlocklist(names);
                            if (removed > 0)
                                System.out.println("[SCH] Vendor blocklist: " + removed + " lokale entr(y/ies) verwijderd.");
                            if (onDone != null) onDone.run();
                        });
                        return;
                    }
                } catch (Exception e) {
                    System.err.println("[SCH] Vendor blocklist parse fout: " + e.getMessage());
                }
            } else if (response.statusCode() != 404) {
                System.err.println("[SCH] Vendor blocklist: HTTP " + response.statusCode());
            }
            net.minecraft.class_310.method_1551().execute(() -> { if (onDone != null) onDone.run(); });
        }).exceptionally(e -> {
            System.err.println("[SCH] Vendor blocklist ophalen mislukt: " + e.getMessage());
            net.minecraft.class_310.method_1551().execute(() -> { if (onDone != null) onDone.run(); });
            return null;
        });
    }

    /**
     * Haalt vendors op van de API voor de huidige wereld en geeft de array door aan {@code consumer}.
     * Roept {@code onDone} altijd aan, ongeacht het resultaat — zo blijft
     * {@code downloadsInProgress} consistent.
     */
    private static void pullVendors(Runnable onDone, LocationConsumer consumer) {
        // The early exits run onDone directly on the calling thread, while every later path uses
        // the client executor.
        if (currentServer.isBlank() || versionBlocked) {
            System.err.println("[SCH] API pull vendors overgeslagen: geen serveradres bekend.");
            if (onDone != null) onDone.run();
            return;
        }
        String dim = WorldContext.getUploadDimension();
        if (dim == null) {
            System.err.println("[SCH] API pull vendors overgeslagen: wereld onbekend.");
            if (onDone != null) onDone.run();
            return;
        }
        // The dimension is required and URL-encoded as the world query parameter.
        String url = apiBase() + "/vendors?world=" + URLEncoder.encode(dim, StandardCharsets.UTF_8);
        System.out.println("[SCH] API pull vendors: " + url);
        HttpRequest req = requestBuilder(url).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            if (response.statusCode() == 200) {
                try {
                    JsonArray arr = GSON.fromJson(response.body(), JsonArray.class);
                    // The consumer and onDone both run on the client executor, and the consumer
                    // runs only for a non-null array.
                    net.minecraft.class_310.method_1551().execute(() -> {
                        if (arr != null) consumer.accept(arr);
                        if (onDone != null) onDone.run();
                    });
                } catch (Exception e) {
                    System.err.println("[SCH] API parse fout (vendors): " + e.getMessage());
                    net.minecraft.class_310.method_1551().execute(() -> { if (onDone != null) onDone.run(); });
                }
            } else {
                System.err.println("[SCH] API pull vendors: HTTP " + response.statusCode());
                net.minecraft.class_310.method_1551().execute(() -> { if (onDone != null) onDone.run(); });
            }
        }).exceptionally(e -> {
            System.err.println("[SCH] API pull vendors mislukt: " + e.getMessage());
            net.minecraft.class_310.method_1551().execute(() -> { if (onDone != null) onDone.run(); });
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // DataSharing helpers
    // -------------------------------------------------------------------------

    /** Data delen uitgeschakeld: annuleert een geplande download en wist de API-warps. */
    public static void onDataShareDisabled() {
        // Cancels any pending enable timer, reports sharing off and drops the API warps from the
        // registry.
        cancelPendingEnable();
        reportDataSharingStatus(false);
        WarpRegistry.clearApi();
        System.out.println("[SCH] Data delen uitgeschakeld — online data verwijderd.");
    }

    /**
     * Data delen ingeschakeld. Start een 30-seconden countdown; als het delen
     * daarna nog aan staat, worden de vendors opgehaald en de initiële sync gestart.
     */
    public static void scheduleDataShareEnable() {
        // Cancelling first restarts the 30 s window on every enable, so rapid toggles produce one
        // download. When the timer fires, sharing and the version block are checked again.
        cancelPendingEnable();
        reportDataSharingStatus(true);
        System.out.println("[SCH] Data delen ingeschakeld — download start over 30 seconden.");
        pendingEnable = SHARE_SCHEDULER.schedule(() -> {
            if (!ApiConfig.get().isSharing() || versionBlocked) return;
            System.out.println("[SCH] Download gestart na debounce.");
            net.minecraft.class_310.method_1551().execute(() -> {
                pullAllVendors(null);
                // Daarna de initiële sync
                SHARE_SCHEDULER.schedule(LocationApiClient::triggerInitialSync, 2, java.util.concurrent.TimeUnit.SECONDS);
            });
        }, 30, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void cancelPendingEnable() {
        // cancel(false) lets a task that is already running finish; the handle is always cleared.
        if (pendingEnable != null && !pendingEnable.isDone()) pendingEnable.cancel(false);
        pendingEnable = null;
    }

    /** Meldt aan de API of data delen aan of uit staat (POST /data-sharing). */
    public static void reportDataSharingStatus(boolean enabled) {
        // Sent even with sharing off, since reporting "off" is its purpose. The result is ignored,
        // and failures are logged only in dev mode with the permission.
        if (versionBlocked) return;
        String uuid = playerUuid();
        if (uuid.isBlank()) return;

        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("enabled", enabled);

        HttpRequest req = requestBuilder(apiBase() + "/data-sharing")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .exceptionally(e -> {
                    if (ApiConfig.get().devMode && ModSettings.get().hasPermission("settings_can_see_devmode"))
                        System.err.println("[SCH] reportDataSharingStatus mislukt: " + e.getMessage());
                    return null;
                });
    }

    // -------------------------------------------------------------------------
    // Kaart-tiles: voortgang, upload en download
    // -------------------------------------------------------------------------

    /** Voortgang van de lopende tile-download (totaal 0 = geen download bezig). */
    private static volatile int mapTileDownloadTotal = 0;
    /**
     * Counts tiles decoded during the current download; downloadTilesBatch increments it and
     * pullMapTiles reads it when all batches are done.
     */
    private static volatile int mapTileDownloadDone  = 0;
    /** Aantal tiles dat bij de laatste download niet ontvangen is. */
    private static volatile int mapTilePendingCount  = 0;
    /**
     * Automatic retries already made for the dimension in mapTileRetryDim.
     */
    private static volatile int mapTileRetryCount    = 0;
    private static volatile String mapTileRetryDim   = null;
    /**
     * At most 5 automatic retries; after that only a manual pull triggers another.
     */
    private static final int MAX_MAP_TILE_RETRIES = 5;

    /** @return {gedownload, totaal} van de lopende tile-download, of null als er geen loopt. */
    public static int[] getMapTileDownloadProgress() {
        // Returns null when the total is 0, which is the case once pullMapTiles' completion has
        // reset it.
        int total = mapTileDownloadTotal;
        if (total == 0) return null;
        return new int[]{mapTileDownloadDone, total};
    }

    public static int getMapTilePendingCount() {
        return mapTilePendingCount;
    }

    /** Plant een nieuwe downloadpoging met oplopende wachttijd (30 s per poging). */
    private static void scheduleMapTileRetry(String dimension) {
        // The delay grows linearly: 30, 60, 90, 120 and then 150 s for retries 1 to 5.
        if (mapTileRetryCount >= MAX_MAP_TILE_RETRIES) {
            System.out.println("[SCH] Map tiles [" + dimension
                    + "]: max " + MAX_MAP_TILE_RETRIES + " pogingen bereikt — handmatig /sch map pull om opnieuw te proberen.");
            return;
        }
        mapTileRetryCount++;
        mapTileRetryDim = dimension;
        long delaySec = 30L * mapTileRetryCount;
        System.out.println("[SCH] Map tiles [" + dimension + "]: " + mapTilePendingCount
                + " tiles ontbreken — poging " + mapTileRetryCount + "/" + MAX_MAP_TILE_RETRIES + " over " + delaySec + "s.");
        SHARE_SCHEDULER.schedule(() -> {
            // A scheduled retry is dropped when the retry dimension changed or was cleared, when
            // nothing is pending any more, or when a download for that key is already running.
            if (!dimension.equals(mapTileRetryDim)) return;
            if (mapTilePendingCount <= 0) return;
            if (downloadsInProgress.contains("map:" + dimension)) return;
            System.out.println("[SCH] Map tiles [" + dimension + "]: automatische herhalingspoging "
                    + mapTileRetryCount + "/" + MAX_MAP_TILE_RETRIES);
            downloadsInProgress.add("map:" + dimension);
            // The retry's completion only releases the mark; it stores no version.
            pullMapTiles(dimension, () -> downloadsInProgress.remove("map:" + dimension));
        }, delaySec, TimeUnit.SECONDS);
    }

    /**
     * Clearing the count and dimension also makes any scheduled retry return early when it fires.
     */
    public static void resetMapTilePendingCount() {
        mapTilePendingCount = 0;
        mapTileRetryCount   = 0;
        mapTileRetryDim     = null;
    }

    /**
     * Guards against overlapping uploads: both upload paths set it before starting their thread
     * and clear it in finally. checkAndDownloadIfNeeded also reads it.
     */
    private static volatile boolean mapUploadInProgress = false;
    /**
     * Time of the last finished automatic or manual upload, used for the cooldown check.
     */
    private static long lastMapUploadAt = 0L;

    /**
     * Uploadt gescande tiles op een eigen thread zodra de drempel bereikt is
     * en de cooldown verstreken is (of de force-drempel bereikt is).
     */
    public static void checkAndUploadMapTiles() {
        // Gates in order: canCall, permission, no running upload, scan threshold, dimension,
        // player, then cooldown unless the force threshold is reached. Example with threshold 100,
        // force 500 and cooldown 60 000 ms: 120 tiles 30 s after the last upload wait, while 600
        // tiles upload at once.
        if (!canCall()) return;
        if (!ModSettings.get().hasPermission("map_upload")) return;
        if (mapUploadInProgress) return;
        if (MapTileCache.getTilesScannedSinceUpload() < ModSettings.get().mapUploadThreshold) return;
        String dim = WorldContext.getUploadDimension();
        if (dim == null) return;
        String uuid = playerUuid();
        String name = playerName();
        if (uuid.isBlank()) return;
        boolean forceUpload = MapTileCache.getTilesScannedSinceUpload() >= ModSettings.get().mapUploadForceThreshold;
        if (!forceUpload && System.currentTimeMillis() - lastMapUploadAt < ModSettings.get().mapUploadCooldownMs) return;
        String uploadDim = dim;
        // Set before the thread starts, so a second call arriving meanwhile returns at the check
        // above.
        mapUploadInProgress = true;
        new Thread(() -> {
            try {
                // The counter is reset before uploading, so tiles scanned during the upload count
                // towards the next one.
                MapTileCache.resetTilesScannedSinceUpload();
                doUploadMapTiles(uuid, name, uploadDim);
                // Recorded only if doUploadMapTiles returns normally. That method catches
                // per-batch HTTP errors itself, so failed batches still update the timestamp.
                lastMapUploadAt = System.currentTimeMillis();
            } catch (Exception e) {
                System.err.println("[SCH] Map tiles upload mislukt: " + e.getMessage());
            } finally {
                mapUploadInProgress = false;
            }
        }, "sch-map-upload").start();
    }

    /**
     * Uploadt alle tiles van schijf voor de huidige dimensie in batches (met force-vlag).
     * Elke batch wordt maximaal 3 keer geprobeerd. {@code onDone} ontvangt statusberichten.
     */
    public static void pushAllMapTiles(java.util.function.Consumer<String> onDone) {
        // onDone is called directly on the caller's thread for these early errors, and from the
        // upload thread afterwards, never through the client executor.
        if (!canCall()) {
            onDone.accept("§cGeen API-verbinding.");
            return;
        }
        if (!ModSettings.get().hasPermission("map_upload")) {
            onDone.accept("§cJe hebt geen map_upload permissie.");
            return;
        }
        if (mapUploadInProgress) {
            onDone.accept("§cEr loopt al een upload.");
            return;
        }
        String dim = WorldContext.getUploadDimension();
        if (dim == null) {
            onDone.accept("§cNiet in een bekende dimensie.");
            return;
        }
        String uuid = playerUuid();
        String name = playerName();
        if (uuid.isBlank()) {
            onDone.accept("§cSpeler-UUID onbekend.");
            return;
        }
        mapUploadInProgress = true;
        new Thread(() -> {
            try {
                // Pending cache data is flushed to disk first, then every tile is read back and
                // filtered to meaningful ones.
                MapTileCache.flushAll();
                Map<class_1923, int[]> all = MapTileCache.consumeAllTilesFromDisk();
                List<Map.Entry<class_1923, int[]>> entries = all.entrySet().stream()
                        .filter(entry -> MapTileCache.isMeaningfulTile(entry.getValue()))
                        .collect(Collectors.toList());
                if (entries.isEmpty()) {
                    onDone.accept("§eGeen tiles om te uploaden.");
                    return;
                }
                long pushTimestamp = System.currentTimeMillis();
                int total = entries.size();
                // Example: 120 tiles give ceil(2.4) = 3 batches.
                int batches = (int) Math.ceil(total / (double) MAP_TILE_BATCH);
                int uploaded = 0;
                beginUpload("Kaart tiles", total);
                onDone.accept("§e[SCH] §fUploaden gestart: " + total + " tiles in " + batches + " batches...");
                for (int b = 0; b < batches; b++) {
                    int from = b * MAP_TILE_BATCH;
                    int to = Math.min(from + MAP_TILE_BATCH, total);
                    JsonArray tiles = new JsonArray();
                    for (Map.Entry<class_1923, int[]> tileEntry : entries.subList(from, to)) {
                        class_1923 cp = tileEntry.getKey();
                        String png = tileToBase64Png(tileEntry.getValue());
                        // Tiles that fail PNG encoding are skipped and not counted, so the final
                        // message can report fewer than the total.
                        if (png == null) continue;
                        JsonObject tile = new JsonObject();
                        tile.addProperty("cx", cp.field_9181);
                        tile.addProperty("cz", cp.field_9180);
                        // Every tile in this push shares one timestamp, whereas the automatic
                        // upload sends each tile's cached timestamp.
                        tile.addProperty("scanned_at", pushTimestamp);
                        tile.addProperty("png", png);
                        tiles.add(tile);
                    }
                    if (tiles.isEmpty()) continue;

                    JsonObject body = new JsonObject();
                    body.addProperty("player_uuid", uuid);
                    body.addProperty("player", name);
                    body.addProperty("world", dim);
                    // Only this manual path sends force: true.
                    body.addProperty("force", true);
                    body.add("tiles", tiles);
                    String bodyStr = GSON.toJson(body);

                    // Maximaal 3 pogingen, met oplopende wachttijd
                    HttpResponse<String> resp = null;
                    // Up to 3 attempts, with 2 s and then 4 s waits; both a non-200 status and an
                    // exception lead to a retry. Example: attempts 0, 1 and 2 fail, so the batch
                    // aborts after about 6 s of waiting.
                    for (int attempt = 0; attempt < 3; attempt++) {
                        try {
                            HttpRequest req = requestBuilder(apiBase() + "/map/tiles")
                                    .header("Content-Type", "application/json")
                                    .timeout(Duration.ofSeconds(30))
                                    .POST(HttpRequest.BodyPublishers.ofString(bodyStr))
                                    .build();
                            resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                            if (resp.statusCode() == 200) break;
                        } catch (Exception ignored) {}
                        if (attempt + 1 < 3) Thread.sleep(2000L * (attempt + 1));
                    }
                    // One failed batch stops the whole run. Batches already accepted remain on the
                    // server, and the progress display is finished as an error.
                    if (resp == null || resp.statusCode() != 200) {
                        String err = resp != null ? "HTTP " + resp.statusCode() : "verbindingsfout";
                        finishUpload(false);
                        onDone.accept("§cBatch " + (b + 1) + "/" + batches + " mislukt na 3 pogingen: " + err);
                        return;
                    }
                    uploaded += tiles.size();
                    updateUpload(uploaded, total);
                    // The returned version is applied after every accepted batch, not only at the
                    // end.
                    applyNewVersion("map:" + dim, resp.body());
                }
                lastMapUploadAt = System.currentTimeMillis();
                finishUpload(true);
                onDone.accept("§a✓ §f" + uploaded + "/" + total + " tiles geüpload in " + batches + " batches.");
            } catch (Exception e) {
                finishUpload(false);
                onDone.accept("§cUpload mislukt: " + e.getMessage());
            } finally {
                mapUploadInProgress = false;
            }
        }, "sch-map-push").start();
    }

    /** Uploadt de upload-wachtrij van de tile-cache in batches (blokkerend, op de aanroepende thread). */
    private static void doUploadMapTiles(String uuid, String player, String dimension) {
        // The cache's upload queue is consumed and filtered the same way as the full push; an
        // empty result sends nothing.
        Map<class_1923, int[]> queue = MapTileCache.consumeUploadQueue();
        if (queue.isEmpty()) return;
        List<Map.Entry<class_1923, int[]>> entries = queue.entrySet().stream()
                .filter(entry -> MapTileCache.isMeaningfulTile(entry.getValue()))
                .collect(Collectors.toList());
        if (entries.isEmpty()) return;

        for (int i = 0; i < entries.size(); i += MAP_TILE_BATCH) {
            int end = Math.min(i + MAP_TILE_BATCH, entries.size());
            JsonArray tiles = new JsonArray();
            for (Map.Entry<class_1923, int[]> tileEntry : entries.subList(i, end)) {
                class_1923 cp = tileEntry.getKey();
                String png = tileToBase64Png(tileEntry.getValue());
                if (png == null) continue;
                JsonObject tile = new JsonObject();
                tile.addProperty("cx", cp.field_9181);
                tile.addProperty("cz", cp.field_9180);
                // Uses each tile's cached scan timestamp, unlike the single shared timestamp in
                // pushAllMapTiles.
                tile.addProperty("scanned_at", MapTileCache.getTimestamp(cp));
                tile.addProperty("png", png);
                tiles.add(tile);
            }
            if (tiles.isEmpty()) continue;

            JsonObject body = new JsonObject();
            body.addProperty("player_uuid", uuid);
            body.addProperty("player", player);
            body.addProperty("world", dimension);
            body.add("tiles", tiles);
            String bodyStr = GSON.toJson(body);
            HttpRequest req = requestBuilder(apiBase() + "/map/tiles")
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(bodyStr))
                    .build();
            // One attempt per batch. Failures are logged and the loop moves on to the next batch.
            try {
                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    System.out.println("[SCH] Map tiles geüpload: " + tiles.size() + " tile(s).");
                    applyNewVersion("map:" + dimension, resp.body());
                } else {
                    System.err.println("[SCH] Map tiles upload: HTTP " + resp.statusCode());
                }
            } catch (Exception e) {
                System.err.println("[SCH] Map tiles upload mislukt: " + e.getMessage());
            }
            // 300 ms pause between batches, none after the last.
            if (end < entries.size()) sleep(300);
        }
    }

    /**
     * Haalt de tile-index voor de dimensie op en downloadt alle tiles die nieuwer zijn
     * dan de lokale cache, in batches. Ontbrekende tiles worden later opnieuw geprobeerd.
     * {@code onDone} wordt altijd aangeroepen.
     */
    public static void pullMapTiles(String dimension, Runnable onDone) {
        // Only canPull is checked. The index request uses a 15 s timeout, and onDone always runs
        // through the client executor.
        if (!canPull()) {
            if (onDone != null) class_310.method_1551().execute(onDone);
            return;
        }
        String url = apiBase() + "/map/tiles?world=" + URLEncoder.encode(dimension, StandardCharsets.UTF_8);
        failedPulls.remove("map:" + dimension);
        HttpRequest req = requestBuilder(url).timeout(Duration.ofSeconds(15)).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            if (response.statusCode() != 200) {
                System.err.println("[SCH] Map tiles index [" + dimension + "]: HTTP " + response.statusCode());
                failedPulls.add("map:" + dimension);
                if (onDone != null) class_310.method_1551().execute(onDone);
                return;
            }
            try {
                JsonArray index = GSON.fromJson(response.body(), JsonArray.class);
                // An empty index counts as success: no failure mark and no progress change.
                if (index == null || index.isEmpty()) {
                    if (onDone != null) class_310.method_1551().execute(onDone);
                    return;
                }
                // Per tile: cx, cz en de API-timestamp gesplitst in hoge en lage 32 bits
                List<int[]> toFetch = new ArrayList<>();
                for (JsonElement el : index) {
                    JsonObject obj = el.getAsJsonObject();
                    int cx = obj.get("cx").getAsInt();
                    int cz = obj.get("cz").getAsInt();
                    long apiTs = obj.get("scanned_at").getAsLong();
                    long localTs = MapTileCache.getTimestamp(new class_1923(cx, cz));
                    // Only tiles whose server timestamp is newer than the local one are fetched.
                    if (apiTs > localTs) {
                        // The long timestamp is split into two ints so it fits the int[] next to
                        // the coordinates. Example: 4294967297 becomes high 1 and low 1, while
                        // 4294967295 becomes high 0 and low -1; downloadTilesBatch rejoins them.
                        toFetch.add(new int[]{cx, cz, (int) (apiTs >> 32), (int) apiTs});
                    }
                }
                if (toFetch.isEmpty()) {
                    System.out.println("[SCH] Map tiles [" + dimension + "]: lokale cache is al up-to-date.");
                    if (onDone != null) class_310.method_1551().execute(onDone);
                    return;
                }
                System.out.println("[SCH] Map tiles [" + dimension + "]: " + toFetch.size() + " tile(s) downloaden...");
                // Progress starts fresh for this download, and the pending count is cleared.
                mapTileDownloadTotal = toFetch.size();
                mapTileDownloadDone  = 0;
                mapTilePendingCount  = 0;
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (int i = 0; i < toFetch.size(); i += MAP_TILE_BATCH) {
                    int end = Math.min(i + MAP_TILE_BATCH, toFetch.size());
                    // Every batch starts at once; runAsync runs them on the common pool, not on
                    // the scheduler.
                    futures.add(downloadTilesBatch(toFetch.subList(i, end), dimension));
                }
                // After all batches, pending = total − done. For example, 120 requested and 112
                // decoded leaves 8 pending and schedules a retry; 0 pending clears the retry
                // state. onDone runs last.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
                    int pending = mapTileDownloadTotal - mapTileDownloadDone;
                    mapTilePendingCount  = Math.max(0, pending);
                    mapTileDownloadTotal = 0;
                    mapTileDownloadDone  = 0;
                    if (mapTilePendingCount > 0) {
                        System.out.println("[SCH] Map tiles [" + dimension + "] download klaar — "
                                + mapTilePendingCount + " tile(s) niet ontvangen.");
                        scheduleMapTileRetry(dimension);
                    } else {
                        mapTileRetryCount = 0;
                        mapTileRetryDim   = null;
                        System.out.println("[SCH] Map tiles [" + dimension + "] download volledig klaar.");
                    }
                    if (onDone != null) class_310.method_1551().execute(onDone);
                });
            } catch (Exception e) {
                System.err.println("[SCH] Map tiles parse fout [" + dimension + "]: " + e.getMessage());
                failedPulls.add("map:" + dimension);
                if (onDone != null) class_310.method_1551().execute(onDone);
            }
        }).exceptionally(e -> {
            System.err.println("[SCH] Map tiles index mislukt [" + dimension + "]: " + e.getMessage());
            failedPulls.add("map:" + dimension);
            if (onDone != null) class_310.method_1551().execute(onDone);
            return null;
        });
    }

    /** Downloadt één batch tiles (maximaal 3 pogingen) en zet ze in de lokale cache. */
    private static CompletableFuture<Void> downloadTilesBatch(List<int[]> coords, String dimension) {
        StringBuilder tilesParam = new StringBuilder();
        Map<String, Long> tsMap = new HashMap<>();
        for (int[] c : coords) {
            if (tilesParam.length() > 0) tilesParam.append(';');
            tilesParam.append(c[0]).append(',').append(c[1]);
            // The low half is masked with 0xffffffffL so a negative low int does not sign-extend;
            // for example, high 0 and low -1 give 4294967295.
            long apiTs = (long) c[2] << 32 | c[3] & 0xffffffffL;
            tsMap.put(c[0] + "," + c[1], apiTs);
        }
        // Tiles are passed as "cx,cz;cx,cz", URL-encoded into one query parameter.
        String url = apiBase() + "/map/tiles/batch?world=" + URLEncoder.encode(dimension, StandardCharsets.UTF_8)
                + "&tiles=" + URLEncoder.encode(tilesParam.toString(), StandardCharsets.UTF_8);
        return CompletableFuture.runAsync(() -> {
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    if (attempt > 0) Thread.sleep(2000L * attempt);
                    HttpRequest req = requestBuilder(url).GET().timeout(Duration.ofSeconds(30)).build();
                    HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                    // A non-200 status retries after the backoff. A null result ends the batch
                    // without retrying.
                    if (resp.statusCode() != 200) continue;
                    JsonObject result = GSON.fromJson(resp.body(), JsonObject.class);
                    if (result == null) return;
                    for (Map.Entry<String, JsonElement> entry : result.entrySet()) {
                        String key = entry.getKey();
                        Long apiTs = tsMap.get(key);
                        // Only keys that were requested are accepted; the same "cx,cz" form is
                        // used for both the lookup and the parse.
                        if (apiTs == null) continue;
                        String[] parts = key.split(",");
                        if (parts.length != 2) continue;
                        int cx = Integer.parseInt(parts[0]);
                        int cz = Integer.parseInt(parts[1]);
                        byte[] pngBytes = Base64.getDecoder().decode(entry.getValue().getAsString());
                        int[] pixels = pngBytesToPixels(pngBytes);
                        if (pixels == null) continue;
                        class_1923 cp = new class_1923(cx, cz);
                        // The counter rises before the cache insert, which is queued on the client
                        // executor with the API timestamp.
                        mapTileDownloadDone++;
                        class_310.method_1551().execute(() -> MapTileCache.putFromApi(cp, pixels, apiTs));
                    }
                    // Any processed 200 response ends the batch, even if some tiles were missing;
                    // those appear as pending in pullMapTiles.
                    return;
                } catch (Exception e) {
                    System.err.println("[SCH] Map tiles batch poging " + (attempt + 1) + " mislukt: " + e.getMessage());
                }
            }
        });
    }

    /** Zet 16x16 ARGB-pixels om naar een base64-PNG; null bij fout. */
    private static String tileToBase64Png(int[] pixels) {
        // Expects at least 256 ARGB values in row-major order; a shorter array throws, and null is
        // returned.
        try {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, 16, 16, pixels, 0, 16);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(img, "PNG", baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /** Leest een PNG en geeft de 16x16 pixels terug; null bij fout. */
    private static int[] pngBytesToPixels(byte[] pngBytes) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(pngBytes));
            if (img == null) return null;
            // Reads only the top-left 16x16 pixels. A smaller image throws inside getRGB, and null
            // is returned.
            int[] pixels = new int[256];
            img.getRGB(0, 0, 16, 16, pixels, 0, 16);
            return pixels;
        } catch (Exception e) {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Versiebeheer
    // -------------------------------------------------------------------------

    /**
     * Slaat het door de server teruggegeven {@code new_version} op als lokaal bekende versie
     * van de resource. Als {@code new_version} ontbreekt, wordt niets veranderd.
     */
    private static void applyNewVersion(String resource, String responseBody) {
        // The version is put and saved through the client executor. Any parse problem, such as a
        // non-JSON body, leaves versions unchanged.
        try {
            JsonObject json = GSON.fromJson(responseBody, JsonObject.class);
            if (json == null || !json.has("new_version")) return;
            int newVersion = json.get("new_version").getAsInt();
            net.minecraft.class_310.method_1551().execute(() -> {
                ApiVersions.get().knownVersions.put(resource, newVersion);
                ApiVersions.save();
            });
        } catch (Exception ignored) {}
    }

    // -------------------------------------------------------------------------
    // Ontwikkelmodus — logging hulpmethoden
    // -------------------------------------------------------------------------

    /** Logt een uitgaande POST-request wanneer dev-modus aan staat. */
    private static void logRequest(String url, String body) {
        if (!ApiConfig.get().devMode) return;
        if (!ModSettings.get().hasPermission("settings_can_see_devmode")) return;
        if (url.contains("/online/heartbeat") && !ApiConfig.get().devModeLogHeartbeat) return;
        // Verberg grote payloads zoals base64-iconen
        String display = body.replaceAll("\"icon_png\":\"[^\"]{50,}\"", "\"icon_png\":\"[base64 PNG ~" + (body.length()/1024) + " KB]\"");
        System.out.println("[SCH][DEV] POST " + url);
        System.out.println("[SCH][DEV] Body: " + display);
    }

    /** Logt een ontvangen HTTP-response wanneer dev-modus aan staat. */
    private static void logResponse(String url, int status, String body) {
        if (!ApiConfig.get().devMode) return;
        if (!ModSettings.get().hasPermission("settings_can_see_devmode")) return;
        if (url.contains("/online/heartbeat") && !ApiConfig.get().devModeLogHeartbeat) return;
        // Responses longer than 2000 characters are cut there, with the full length appended.
        String display = (body != null && body.length() > 2000)
                ? body.substring(0, 2000) + "... [" + body.length() + " tekens]"
                : body;
        System.out.println("[SCH][DEV] " + url + " → HTTP " + status);
        System.out.println("[SCH][DEV] Response: " + display);
    }

    /**
     * Schrijft ontvangen API-data naar een JSON-bestand in de configmap,
     * alleen als data-logging aan staat.
     */
    static void writeApiData(String filename, String content) {
        // Writes into the sprookjescrafthelper folder of the config directory, creating it if
        // needed, and only with the dev option and the permission.
        if (!ApiConfig.get().devModeWriteApiData) return;
        if (!ModSettings.get().hasPermission("settings_can_see_devmode")) return;
        try {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("sprookjescrafthelper");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(filename), content);
        } catch (Exception e) {
            System.err.println("[SCH][DEV] writeApiData mislukt (" + filename + "): " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Wereld-initiële sync
    // -------------------------------------------------------------------------

    /**
     * Haalt eerst de kaart-tiles op en uploadt daarna eigen items, inventaris en
     * de lokale vendor-lijst, op een achtergrond-thread.
     */
    public static void triggerInitialSync() {
        // Runs on its own thread: map pull, owned items, inventory, then each local vendor, spaced
        // 3 s, 3 s and 500 ms apart. pullMapTiles is asynchronous, so the first wait only gives it
        // a head start. Each push applies its own gates.
        new Thread(() -> {
            System.out.println("[SCH] Initiële sync gestart...");
            // Eerst de kaart, dan spelerdata
            String syncDim = WorldContext.getUploadDimension();
            if (syncDim != null) { pullMapTiles(syncDim, null); sleep(3000); }
            pushOwnedItems();   sleep(3000);
            pushCurrentInventory(); sleep(3000);
            for (VendorEntry vendor : VendorRegistry.getLocal()) {
                pushVendor(vendor);
                sleep(500);
            }
            System.out.println("[SCH] Initiële sync klaar.");
        }, "sch-initial-sync").start();
    }

    /** Scant de huidige spelerinventaris en uploadt het als items-array. */
    private static void pushCurrentInventory() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Without a player nothing is collected. Otherwise every slot index from 0 to
        // method_5439() - 1 is gathered, and pushInventoryItems then does the hash check and the
        // rendering.
        if (client.field_1724 == null) return;
        net.minecraft.class_1661 inv = client.field_1724.method_31548();
        List<net.minecraft.class_1799> stacks = new ArrayList<>();
        for (int i = 0; i < inv.method_5439(); i++) stacks.add(inv.method_5438(i));
        pushInventoryItems(stacks, "inventory", null);
    }

    private static void sleep(long ms) {
        // Interruption is swallowed and the sleep just ends early.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    // -------------------------------------------------------------------------
    // Online presence heartbeat
    // -------------------------------------------------------------------------

    /**
     * Stuurt een heartbeat naar /online/heartbeat zodat de API weet dat deze
     * speler de mod actief gebruikt. De response bevat o.a. data-versies, permissies
     * en mod-gebruikers, die in {@link ModUserRegistry} worden opgeslagen.
     */
    public static void pushOnlinePresence() {
        // Needs only a server and no version block; the heartbeat is sent with sharing off as
        // well.
        if (!canHeartbeat()) return;

        String uuid = playerUuid();
        String name = playerName();
        if (uuid.isBlank()) return;

        boolean sharing = ApiConfig.get().isSharing();
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", name);
        body.addProperty("mod_version", MOD_VERSION);
        if (MINIGAMES_VERSION != null) body.addProperty("minigames_version", MINIGAMES_VERSION);
        body.addProperty("world", WorldContext.getWorldName());
        body.addProperty("data_sharing", sharing);
        // The location mode is sent only when sharing is on, otherwise 0. Friends are added only
        // when sharing is on and the list is not empty.
        body.addProperty("location_sharing", sharing ? ApiConfig.get().locationSharingMode : 0);
        if (sharing) {
            java.util.List<String> friends = nl.raldetro.sprookjescrafthelper.client.friends.FriendsTracker.getOnlineFriends();
            if (!friends.isEmpty()) {
                com.google.gson.JsonArray friendsArr = new com.google.gson.JsonArray();
                for (String f : friends) friendsArr.add(f);
                body.add("friends", friendsArr);
            }
        }

        logRequest(apiBase() + "/online/heartbeat", GSON.toJson(body));

        HttpRequest req = requestBuilder(apiBase() + "/online/heartbeat")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(r -> {
                    logResponse(apiBase() + "/online/heartbeat", r.statusCode(), r.body());
                    // Only 200 responses are parsed; other statuses are only logged.
                    if (r.statusCode() == 200) parseHeartbeatPlayers(r.body());
                })
                .exceptionally(e -> {
                    System.err.println("[SCH-Online] Heartbeat mislukt: " + e.getMessage());
                    return null;
                });
    }

    /**
     * Runs on the HTTP callback thread. Each section depends only on its own key being present,
     * but any exception outside the per-entry catches stops the remaining sections.
     */
    private static void parseHeartbeatPlayers(String body) {
        try {
            JsonObject root = GSON.fromJson(body, JsonObject.class);
            if (root == null) return;

            // Data versies voor reactieve refresh
            if (root.has("versions")) {
                JsonObject versions = root.getAsJsonObject("versions");
                for (Map.Entry<String, JsonElement> entry : versions.entrySet()) {
                    try {
                        final String resKey    = entry.getKey();
                        final int    resVer = entry.getValue().getAsInt();
                        // Each version is checked on the client executor. A value that is not an
                        // int skips only that entry.
                        net.minecraft.class_310.method_1551().execute(() -> checkAndDownloadIfNeeded(resKey, resVer));
                    } catch (Exception ignored) {}
                }
            }

            // Machtigingen
            if (root.has("permissions")) {
                List<String> perms = new ArrayList<>();
                for (JsonElement el : root.getAsJsonArray("permissions")) {
                    perms.add(el.getAsString());
                }
                List<String> finalPerms = perms;
                // The permission list is replaced as a whole on the client executor.
                net.minecraft.class_310.method_1551().execute(() -> ModSettings.get().permissions = finalPerms);
            }

            // Achievements op verzoek uploaden wanneer de API aangeeft dat ze ontbreken
            if (root.has("needs_achievements") && root.get("needs_achievements").getAsBoolean()) {
                Collection<AdvancementSnapshot> pending = pendingAdvancementPush;
                // Uploads only when at least one snapshot is done. The pending snapshot is cleared
                // first, so it is uploaded once; without a completed one it is kept.
                boolean hasCompleted = pending != null && pending.stream().anyMatch(AdvancementSnapshot::isDone);
                if (hasCompleted) {
                    pendingAdvancementPush = null;
                    pushAdvancements(pending);
                    System.out.println("[SCH] Heartbeat: achievements geüpload op verzoek van API.");
                }
            }

            // Recente achievements van andere spelers
            if (root.has("recent_achievements")) {
                nl.raldetro.sprookjescrafthelper.client.achievement.AchievementParticleHandler
                        .handle(root.getAsJsonArray("recent_achievements"));
            }

            // Accepts either "mod_users" or "players". With neither the method returns here, which
            // also skips the WebSocket handling below.
            String usersKey = root.has("mod_users") ? "mod_users" : "players";
            if (!root.has(usersKey)) return;

            List<OnlinePlayer> players = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray(usersKey)) {
                try {
                    JsonObject obj = el.getAsJsonObject();
                    // Players whose uuid is missing or invalid are skipped silently.
                    UUID uuid = UUID.fromString(obj.get("uuid").getAsString());
                    Double x = null, z = null;
                    if (obj.has("x") && !obj.get("x").isJsonNull()) x = obj.get("x").getAsDouble();
                    if (obj.has("z") && !obj.get("z").isJsonNull()) z = obj.get("z").getAsDouble();
                    String rideName    = obj.has("ride_name")             && !obj.get("ride_name").isJsonNull()             ? obj.get("ride_name").getAsString() : null;
                    Integer rideRemaining = obj.has("ride_remaining_ticks") && !obj.get("ride_remaining_ticks").isJsonNull() ? obj.get("ride_remaining_ticks").getAsInt() : null;
                    String name        = obj.has("name") ? obj.get("name").getAsString() : "";
                    String server      = obj.has("server")               && !obj.get("server").isJsonNull()               ? obj.get("server").getAsString()     : null;
                    players.add(new OnlinePlayer(uuid, name, x, z, rideName, rideRemaining, server));
                } catch (Exception ignored) {}
            }
            // The registry is replaced from this thread, not through the client executor.
            ModUserRegistry.setAll(players);

            // WebSocket beheren op basis van location_sharing
            if (ApiConfig.get().isSharingLocation()) {
                if (!OnlineWebSocketClient.isConnected()) {
                    net.minecraft.class_310.method_1551().execute(OnlineWebSocketClient::connect);
                }
            } else {
                if (OnlineWebSocketClient.isConnected()) {
                    net.minecraft.class_310.method_1551().execute(OnlineWebSocketClient::disconnect);
                }
            }
        } catch (Exception e) {
            System.err.println("[SCH-Online] Heartbeat parse fout: " + e.getMessage());
        }
    }

    /**
     * Bouwt de vendor-payload. Alleen items met een husk-item-id worden meegestuurd;
     * een laatste lore-regel "Coins: …" wordt als prijs apart meegegeven.
     */
    private static JsonObject buildVendorPayload(VendorEntry entry, String uuid) {
        // Only items with a husk id are sent. Display name and lore are flattened from JSON text,
        // and a trailing "Coins: …" lore line becomes the price. Example: a lore ending in "Coins:
        // 12.5" gives price 12.5 and that line is dropped, while "Coins: gratis" stays in the
        // lore.
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid);
        body.addProperty("player", playerName());
        body.addProperty("name", entry.name);
        body.addProperty("x", entry.x);
        body.addProperty("y", entry.y);
        body.addProperty("z", entry.z);
        if (entry.world != null) body.addProperty("world", entry.world);

        JsonArray items = new JsonArray();
        for (VendorEntry.VendorItem vi : entry.items) {
            if (vi.huskItemId == null || vi.huskItemId.isBlank()) continue;
            JsonObject item = new JsonObject();
            item.addProperty("husk_item_id", vi.huskItemId);
            if (!vi.itemId.isEmpty()) item.addProperty("item_id", vi.itemId);
            if (!vi.rawNbt.isEmpty()) item.addProperty("raw_nbt", vi.rawNbt);

            String plainDisplayName;
            try {
                class_2561 t = TextCompat.fromJson(vi.displayName);
                plainDisplayName = t != null ? t.getString() : vi.displayName;
            } catch (Exception ignored) {
                plainDisplayName = vi.displayName;
            }
            item.addProperty("display_name", plainDisplayName);

            List<String> plainLore = new ArrayList<>();
            for (String line : vi.lore) {
                try {
                    class_2561 t = TextCompat.fromJson(line);
                    plainLore.add(t != null ? t.getString() : line);
                } catch (Exception ignored) {
                    plainLore.add(line);
                }
            }
            Double price = null;
            if (!plainLore.isEmpty()) {
                String last = plainLore.get(plainLore.size() - 1);
                // substring(7) skips the 7 characters of "Coins: ". Only the last lore line is
                // examined.
                if (last.startsWith("Coins: ")) {
                    try {
                        price = Double.parseDouble(last.substring(7).trim());
                        plainLore.remove(plainLore.size() - 1);
                    } catch (NumberFormatException ignored) {}
                }
            }
            JsonArray lore = new JsonArray();
            for (String line : plainLore) lore.add(line);
            item.add("lore", lore);
            if (price != null) item.addProperty("price", price);
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        body.add("data", data);
        return body;
    }

    /** Zet een vendor-object uit de API om naar een {@link VendorEntry}; null bij lege naam of fout. */
    private static VendorEntry parseVendorEntry(JsonObject obj) {
        // Missing fields fall back to "", 0.0, false or null. Items receive only husk id, item id,
        // raw NBT and display name, with no lore or price. A blank name returns null, e.g.
        // {"name":" "}. Any type mismatch is logged and returns null.
        try {
            VendorEntry entry = new VendorEntry();
            entry.name = obj.has("name") ? obj.get("name").getAsString() : "";
            entry.x = obj.has("x") ? obj.get("x").getAsDouble() : 0.0;
            entry.y = obj.has("y") ? obj.get("y").getAsDouble() : 0.0;
            entry.z = obj.has("z") ? obj.get("z").getAsDouble() : 0.0;
            entry.world = obj.has("world") && !obj.get("world").isJsonNull() ? obj.get("world").getAsString() : null;
            entry.hideVendor = obj.has("hide_vendor") && obj.get("hide_vendor").getAsBoolean();
            entry.hideInventory = obj.has("hide_inventory") && obj.get("hide_inventory").getAsBoolean();
            entry.extraText = obj.has("extra_text") && !obj.get("extra_text").isJsonNull()
                    ? obj.get("extra_text").getAsString() : null;
            JsonArray itemsArr = obj.has("data") && obj.get("data").isJsonObject()
                    && obj.getAsJsonObject("data").has("items")
                    ? obj.getAsJsonObject("data").getAsJsonArray("items")
                    : null;
            if (itemsArr != null) {
                for (JsonElement el : itemsArr) {
                    JsonObject io = el.getAsJsonObject();
                    VendorEntry.VendorItem vi = new VendorEntry.VendorItem();
                    vi.huskItemId = io.has("husk_item_id") ? io.get("husk_item_id").getAsString() : null;
                    vi.itemId = io.has("item_id") ? io.get("item_id").getAsString() : "";
                    vi.rawNbt = io.has("raw_nbt") ? io.get("raw_nbt").getAsString() : "";
                    vi.displayName = io.has("display_name") ? io.get("display_name").getAsString() : "";
                    entry.items.add(vi);
                }
            }
            return entry.name.isBlank() ? null : entry;
        } catch (Exception e) {
            System.err.println("[SCH] API parse fout (vendor entry): " + e.getMessage());
            return null;
        }
    }
}
