package nl.raldetro.sprookjescrafthelper.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_476;
import net.minecraft.class_640;

import nl.raldetro.sprookjescrafthelper.client.achievement.AchievementCatalog;
import nl.raldetro.sprookjescrafthelper.client.achievement.AchievementIconCache;
import nl.raldetro.sprookjescrafthelper.client.achievement.AchievementLog;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.api.OnlineWebSocketClient;
import nl.raldetro.sprookjescrafthelper.client.balance.BalanceTracker;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkBookingTracker;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkRegistry;
import nl.raldetro.sprookjescrafthelper.client.command.RideCommand;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.ApiVersions;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.ModSettings;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.SetupState;
import nl.raldetro.sprookjescrafthelper.client.config.WarpEntry;
import nl.raldetro.sprookjescrafthelper.client.diagnostic.DiagnosticScanner;
import nl.raldetro.sprookjescrafthelper.client.draaikolk.DraaikolkItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.fortune.FortuneItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.friends.FriendsTracker;
import nl.raldetro.sprookjescrafthelper.client.gui.ModSettingsScreen;
import nl.raldetro.sprookjescrafthelper.client.gui.OwnedItemsScreen;
import nl.raldetro.sprookjescrafthelper.client.gui.RugzakOverlay;
import nl.raldetro.sprookjescrafthelper.client.gui.SetupReminderScreen;
import nl.raldetro.sprookjescrafthelper.client.gui.SetupWizardScreen;
import nl.raldetro.sprookjescrafthelper.client.hud.BalanceHudRenderer;
import nl.raldetro.sprookjescrafthelper.client.hud.FriendJoinToast;
import nl.raldetro.sprookjescrafthelper.client.hud.InspectHintRenderer;
import nl.raldetro.sprookjescrafthelper.client.hud.MedewerkerHudRenderer;
import nl.raldetro.sprookjescrafthelper.client.hud.MinimapHudRenderer;
import nl.raldetro.sprookjescrafthelper.client.hud.NavigationHudRenderer;
import nl.raldetro.sprookjescrafthelper.client.hud.NotificationOverlay;
import nl.raldetro.sprookjescrafthelper.client.hud.RideHudRenderer;
import nl.raldetro.sprookjescrafthelper.client.hud.RideIconCache;
import nl.raldetro.sprookjescrafthelper.client.hud.TooltipHandler;
import nl.raldetro.sprookjescrafthelper.client.hud.UploadProgressHudRenderer;
import nl.raldetro.sprookjescrafthelper.client.map.BlockTextureColorCache;
import nl.raldetro.sprookjescrafthelper.client.map.MapScreen;
import nl.raldetro.sprookjescrafthelper.client.map.MapTileCache;
import nl.raldetro.sprookjescrafthelper.client.map.ScanPolygon;
import nl.raldetro.sprookjescrafthelper.client.map.WorldMapScanner;
import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundRegistry;
import nl.raldetro.sprookjescrafthelper.client.render.BodyItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.render.EntranceBillboardRenderer;
import nl.raldetro.sprookjescrafthelper.client.render.ZoneRenderer;
import nl.raldetro.sprookjescrafthelper.client.selection.SelectionManager;
import nl.raldetro.sprookjescrafthelper.client.show.ShowRegistry;
import nl.raldetro.sprookjescrafthelper.client.show.TodayShowSchedule;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosRegistry;
import nl.raldetro.sprookjescrafthelper.client.tracker.MedewerkerCycleTracker;
import nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager;
import nl.raldetro.sprookjescrafthelper.client.tracker.PreshowTracker;
import nl.raldetro.sprookjescrafthelper.client.tracker.RideRecorder;
import nl.raldetro.sprookjescrafthelper.client.tracker.RideTracker;
import nl.raldetro.sprookjescrafthelper.client.tracker.SessionTracker;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntDetector;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntEntry;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.RugzakScanner;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorScanner;
import nl.raldetro.sprookjescrafthelper.client.warp.WarpRegistry;

import org.lwjgl.glfw.GLFW;

/**
 * Implements ClientModInitializer, so onInitializeClient runs once on the client. All state is
 * static because the registered lambdas and the static reloadAllConfigs share it without holding
 * an instance.
 */
@Environment(EnvType.CLIENT)
public class SprookjescrafthelperClient implements ClientModInitializer {

    /**
     * Translation key for the category that both registered key bindings are filed under.
     */
    private static final String KEY_CATEGORY = "key.categories.sprookjescrafthelper";
    /**
     * Both bindings stay null until onInitializeClient registers them. The tick handler reads
     * them, so it is registered afterwards.
     */
    public static class_304 openMapKey;
    public static class_304 inspectPlayerKey;

    /**
     * Each flag holds the previous-tick state of a polled key or button. Comparing the current
     * state against it fires an action only on the press edge, so it fires once per press instead
     * of on every tick the key is held.
     */
    private static boolean f6WasDown = false;
    private static boolean f7WasDown = false;
    private static boolean f8WasDown = false;
    private static boolean cKeyWasDown = false;
    private static boolean rightMouseWasDown = false;
    private static boolean shiftWasDownForNotif = false;
    /**
     * Last logged camera state; the camera logger prints only when one of these values differs.
     * dbgPrevGameMode starts empty, so the first enabled tick prints as soon as a non-empty game
     * mode is read.
     */
    private static boolean dbgPrevHasVehicle = false;
    private static boolean dbgPrevIsSpectator = false;
    private static boolean dbgPrevCameraIsPlayer = true;
    private static String  dbgPrevGameMode = "";
    /**
     * Countdown timers, where -1 means not armed. inventoryUploadCountdown is armed only by a
     * version-check callback and fires once. The other four arm themselves on the first qualifying
     * tick and then repeat.
     */
    private static int inventoryUploadCountdown = -1;
    private static int balanceRefreshCounter     = -1;
    private static int friendsRefreshCounter     = -1;
    private static int onlineHeartbeatCounter    = -1;
    private static int wsPositionCounter         = -1;
    /**
     * Once-per-connection guards; the DISCONNECT handler clears all four.
     */
    private static boolean rugzakReminderSent    = false;
    private static boolean setupShownThisSession = false;
    private static boolean apiInitDone           = false;
    private static boolean setupDiagLogged = false;
    private static int     autoFlyCountdown = -1;   // >0 = ticking down, 0 = pending fire, -2 = uitgevoerd
    /**
     * Park membership on the previous tick, used to detect the single tick on which the player
     * enters a park.
     */
    private static boolean wasInParkLastTick = false;
    /**
     * Last upload dimension passed to forceMapDownloadIfNeeded. It is null after startup and after
     * a disconnect, so the first non-null dimension always triggers the call.
     */
    private static String  lastMapDimension  = null;

    /** Logt alleen als devMode actief is EN de speler de settings_can_see_devmode rechten heeft. */
    static void devLog(String msg) {
        // Both conditions are read on every call, so toggling devMode or losing the permission
        // takes effect from the next message.
        if (ApiConfig.get().devMode && ModSettings.get().hasPermission("settings_can_see_devmode"))
            System.out.println("[SCH-DEV] " + msg);
    }

    /**
     * Runs once at client start. It loads local config and registries, then registers all
     * listeners. Every server-dependent step happens later, inside the registered callbacks.
     */
    @Override
    public void onInitializeClient() {
        // Laad lokale config bij startup (geen server nodig)
        ConfigManager.load();
        // Laad registries
        VendorRegistry.load();
        OwnedItemsRegistry.load();
        FortuneItemRegistry.load();
        DraaikolkItemRegistry.load();
        ShowRegistry.load();
        PlaygroundRegistry.load();
        BosrijkRegistry.load();
        BosrijkBookingTracker.load();
        ApiConfig.load();
        ApiVersions.load();
        AchievementLog.load();
        AchievementCatalog.load();
        AchievementIconCache.loadAll();
        TwinkelpuntRegistry.load();
        WarpRegistry.load();
        SprookjesbosRegistry.load();
        ScanPolygon.load();
        SetupState.load();
        // The tile cache is rooted in the game directory reported by FabricLoader.
        MapTileCache.init(FabricLoader.getInstance().getGameDir());
        RideIconCache.loadAll();

        // M = map, I = player info (C wordt via GLFW-polling afgehandeld)
        openMapKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.sprookjescrafthelper.open_map",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_M,
                KEY_CATEGORY
        ));
        inspectPlayerKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.sprookjescrafthelper.inspect_player",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_I,
                KEY_CATEGORY
        ));

        // ── Klaviatuur-polling: checkt beschikbaarheid elke tick ──────────────────
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Alle features in deze poll-loop vereisen een Sprookjescraft-server
            if (!WorldContext.isOnSprookjescraft()) return;
            // The map opens only while no screen is open (client.field_1755 is null), so pressing
            // M inside another screen does nothing.
            if (openMapKey.method_1436() && client.field_1755 == null) {
                client.method_1507(new MapScreen());
            }

            // C — opent het owned-items scherm voor admins (GLFW direct)
            boolean cKeyNow = GLFW.glfwGetKey(client.method_22683().method_4490(), GLFW.GLFW_KEY_C) == GLFW.GLFW_PRESS;
            // Edge detection plus the no-screen check make C open the owned-items screen once per
            // press, never while another screen is open, and only with the commands_admin
            // permission.
            if (cKeyNow && !cKeyWasDown && client.field_1755 == null
                    && ModSettings.get().hasPermission("commands_admin")) {
                client.method_1507(new OwnedItemsScreen());
            }
            // The flag is updated whether or not the permission held. A key that is still down
            // when the permission arrives therefore does not fire until it is pressed again.
            cKeyWasDown = cKeyNow;

            // Inspect is blocked while WorldContext.suppressInspect is set or enableInspect is
            // off. The entity in client.field_1692 must be a player, and the network handler must
            // exist before the tab-list lookup by UUID.
            if (inspectPlayerKey.method_1436() && client.field_1755 == null && !WorldContext.suppressInspect
                    && ApiConfig.get().enableInspect) {
                class_1297 entity = client.field_1692;
                if (entity instanceof class_1657 target && client.method_1562() != null) {
                    class_640 entry = client.method_1562()
                            .method_2871(target.method_5667());
                    // Alleen tonen voor echte spelers: versie-4 UUID, aanwezig in tabellijst en latency > 0
                    if (entry != null && target.method_5667().version() == 4 && entry.method_2959() > 0) {
                        client.method_1507(new PlayerInspectScreen(target));
                    }
                }
            }

            // ── Diagnostische scan — alleen als speler de rechten heeft ────────────
            long win = client.method_22683().method_4490();
            boolean hasDev = ModSettings.get().hasPermission("settings_can_see_devmode");
            boolean f6Now = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_F6) == GLFW.GLFW_PRESS;
            if (f6Now && !f6WasDown && hasDev) DiagnosticScanner.scan(client);
            f6WasDown = f6Now;

            // F7 — dump inventory
            boolean f7Now = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_F7) == GLFW.GLFW_PRESS;
            if (f7Now && !f7WasDown && hasDev) RideCommand.performDump(client);
            f7WasDown = f7Now;

            // F8 — herlaad alle config bestanden
            boolean f8Now = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_F8) == GLFW.GLFW_PRESS;
            // F8 runs reloadAllConfigs on the press edge with no permission or screen check,
            // unlike F6 and F7.
            if (f8Now && !f8WasDown) {
                reloadAllConfigs(client);
            }
            f8WasDown = f8Now;

            // Rechterklik zonder open scherm terwijl notificatie zichtbaar is = auto-warp
            // Clicks binnen 40 ticks na het openen van de notificatie worden genegeerd.
            boolean rightMouseNow = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
            // The warp needs a fresh right-click with no screen open, a pending warp, and at least
            // 40 world ticks since the notification opened. For example, if it opened at tick
            // 1000, a click at 1039 is ignored and one at 1040 sends the warp. A missing world or
            // a negative open tick blocks it.
            if (rightMouseNow && !rightMouseWasDown && client.field_1755 == null) {
                WarpEntry pendingWarp = NotificationOverlay.getPendingWarp();
                RideEntry pendingRide = NotificationOverlay.getPendingWarpRide();
                long openedAt  = NotificationOverlay.getRideOpenStartTick();
                long worldTick = client.field_1687 != null ? client.field_1687.method_8510() : -1L;
                boolean cooldownOk = openedAt >= 0 && worldTick >= 0 && (worldTick - openedAt) >= 40;
                // After the warp command is sent, the pending ride becomes the navigation target.
                // The pending warp is cleared before the fade-out starts, so a later click finds
                // nothing to resend.
                if (pendingWarp != null && cooldownOk && client.method_1562() != null) {
                    client.method_1562().method_45730("warp " + pendingWarp.warpName);
                    NavigationManager.setTarget(pendingRide);
                    NotificationOverlay.clearPendingWarp();
                    NotificationOverlay.startFadeOut();
                }
            }
            rightMouseWasDown = rightMouseNow;

            // Warp-notificatie: Shift dismiss (geen warp-actie)
            boolean shiftNow = client.field_1690.field_1832.method_1434();
            // Shift only clears the pending warp and starts the fade-out; it never sends a
            // command. Like right-click, it acts only on the press edge with no screen open.
            if (shiftNow && !shiftWasDownForNotif && client.field_1755 == null) {
                if (NotificationOverlay.getPendingWarp() != null) {
                    NotificationOverlay.clearPendingWarp();
                    NotificationOverlay.startFadeOut();
                }
            }
            shiftWasDownForNotif = shiftNow;

            // Server-presence ping:
            // First fire: 40 ticks (~2s) na verbinding
            // Daarna: elke 100 ticks (~5s)
            if (client.field_1724 != null && WorldContext.isOnSprookjescraft()) {
                // Counter cycle: -1 arms to 40, each later tick counts down, and at 0 the push
                // runs and the counter reloads to 100. Traced, the first push lands on the 42nd
                // qualifying tick (1 tick to arm, 40 to count down, 1 to fire), and then one lands
                // every 101 ticks. The counter keeps its value while the player is null and
                // resumes afterwards.
                if (onlineHeartbeatCounter < 0) {
                    onlineHeartbeatCounter = 40;
                } else if (onlineHeartbeatCounter > 0) {
                    onlineHeartbeatCounter--;
                } else {
                    onlineHeartbeatCounter = 100;
                    LocationApiClient.pushOnlinePresence();
                }
            }

            // Camera logging depends only on devModeLogCameraState, not on the devmode permission
            // that devLog checks.
            if (client.field_1724 != null && ApiConfig.get().devModeLogCameraState) {
                boolean hasVehicle  = client.field_1724.method_5765();
                boolean isSpectator = client.field_1724.method_7325();
                boolean cameraIsPlayer = client.method_1560() == client.field_1724;
                String  gameMode = client.field_1761 != null
                        ? client.field_1761.method_2920().method_8381() : "?";
                boolean changed = hasVehicle != dbgPrevHasVehicle || isSpectator != dbgPrevIsSpectator
                        || cameraIsPlayer != dbgPrevCameraIsPlayer || !gameMode.equals(dbgPrevGameMode);
                if (changed) {
                    System.out.println("[SCH][CAM-DBG] hasVehicle=" + hasVehicle
                            + "  isSpectator=" + isSpectator
                            + "  cameraIsPlayer=" + cameraIsPlayer
                            + "  gameMode=" + gameMode
                            + "  cameraEntity=" + client.method_1560().getClass().getSimpleName());
                    // The previous values are saved only after printing, so the next change is
                    // measured against the last logged state.
                    dbgPrevHasVehicle    = hasVehicle;
                    dbgPrevIsSpectator   = isSpectator;
                    dbgPrevCameraIsPlayer = cameraIsPlayer;
                    dbgPrevGameMode      = gameMode;
                }
            }

            // Online-speler WebSocket push (elke 1 s = 20 ticks, alleen in parken)
            if (client.field_1724 != null && WorldContext.isPark()) {
                if (wsPositionCounter < 0) {
                    wsPositionCounter = 20;
                } else if (wsPositionCounter > 0) {
                    wsPositionCounter--;
                } else {
                    wsPositionCounter = 20;
                    String world = WorldContext.getWorldName();
                    if (OnlineWebSocketClient.isConnected())
                        OnlineWebSocketClient.sendPosition(
                            client.field_1724.method_23317(), client.field_1724.method_23318(),
                            client.field_1724.method_23321(), world);
                }
            }

            // Saldo + showschema API — elke 5 min (6000 ticks) in parken; 2s initialdelay
            // Beide alleen als showBalanceHud aan staat (zelfde toggle, zelfde data)
            if (client.field_1724 != null && WorldContext.isPark() && ApiConfig.get().showBalanceHud) {
                // Arms at 40. At each fire it refreshes the balance, and the show schedule too if
                // TodayShowSchedule has no data yet. The reload of 6000 ticks is about five
                // minutes at 20 ticks per second. Leaving a park or turning off showBalanceHud
                // freezes the counter, so it resumes where it stopped.
                if (balanceRefreshCounter < 0) {
                    balanceRefreshCounter = 40; // ~2s delay na verbinding
                } else if (balanceRefreshCounter > 0) {
                    balanceRefreshCounter--;
                } else {
                    balanceRefreshCounter = 6000;
                    BalanceTracker.requestRefresh(client);
                    if (!TodayShowSchedule.hasData()) TodayShowSchedule.requestRefresh(client);
                }
            }

            // Vrienden-aanwezigheid — elke 5 min (6000 ticks) in parken
            if (client.field_1724 != null && WorldContext.isPark()) {
                // Runs regardless of showBalanceHud. Its 60-tick initial delay means that, when
                // both counters arm on the same tick, the first friends request comes 20 ticks
                // after the first balance request.
                if (friendsRefreshCounter < 0) {
                    friendsRefreshCounter = 60; // ~3s delay na verbinding
                } else if (friendsRefreshCounter > 0) {
                    friendsRefreshCounter--;
                } else {
                    friendsRefreshCounter = 6000;
                    FriendsTracker.requestRefresh(client);
                }
            }

            // Inventory + owned-items upload (60 ticks / ~3 s nadat verbinding is bevestigd)
            if (inventoryUploadCountdown > 0) {
                inventoryUploadCountdown--;
            } else if (inventoryUploadCountdown == 0) {
                inventoryUploadCountdown = -1;
                // If the player is gone when the timer fires, the upload is skipped and not
                // retried.
                if (client.field_1724 != null) {
                    // Upload inventory + owned items
                    class_1661 inv = client.field_1724.method_31548();
                    List<class_1799> stacks = new ArrayList<>();
                    // Every slot from index 0 up to the inventory size is collected in order, with
                    // no filtering, and uploaded under the "inventory" label. The owned-items
                    // upload follows.
                    for (int i = 0; i < inv.method_5439(); i++) {
                        stacks.add(inv.method_5438(i));
                    }
                    LocationApiClient.pushInventoryItems(stacks, "inventory", null);
                    LocationApiClient.pushOwnedItems();
                }
            }

            // ── Navigatie: tick + deeltjesspoor ───────────────────────────
            NavigationManager.tick(client);

            // Deeltjes bij het twinkelpunt nabij het navigatiedoel, als de speler binnen 32 blokken is.
            if (NavigationManager.isActive() && client.field_1687 != null && client.field_1724 != null
                    && client.field_1687.method_8510() % 3 == 0) {
                // Particles run on every third world tick while navigation is active. The target
                // is matched to a twinkelpunt within 2 blocks; if none is that close, nothing is
                // drawn.
                class_243 navPos = NavigationManager.getTargetPos();
                // Zoek nearest twinkelpunt binnen 2 blokken van het doel
                TwinkelpuntEntry tpTarget = TwinkelpuntRegistry.findNearest(
                        navPos.field_1352, navPos.field_1351, navPos.field_1350, 2.0);
                if (tpTarget != null) {
                    double distTp = client.field_1724.method_5649(tpTarget.x, tpTarget.y, tpTarget.z);
                    // 1024 is 32 squared, so the distance compared here is squared.
                    if (distTp < 1024.0) { // binnen 32 blokken
                        java.util.Random rng = new java.util.Random();
                        // Each pass spawns three particles. Their horizontal offsets lie in [-0.6,
                        // 0.6) and their height in [0, 2). Each drifts outward at 5% of its offset
                        // and rises at 0.12.
                        for (int i = 0; i < 3; i++) {
                            double ox = (rng.nextDouble() - 0.5) * 1.2;
                            double oz = (rng.nextDouble() - 0.5) * 1.2;
                            double oy = rng.nextDouble() * 2.0;
                            client.field_1687.method_8406(class_2398.field_11215,
                                    tpTarget.x + ox, tpTarget.y + oy, tpTarget.z + oz,
                                    ox * 0.05, 0.12, oz * 0.05);
                        }
                        // A tick divisible by 6 is also divisible by 3, so this extra particle
                        // appears on every other pass. It sits 0.5 to 1.5 blocks above the point,
                        // with offsets in [-0.3, 0.3), rising at 0.05.
                        if (client.field_1687.method_8510() % 6 == 0) {
                            double ox = (rng.nextDouble() - 0.5) * 0.6;
                            double oz = (rng.nextDouble() - 0.5) * 0.6;
                            client.field_1687.method_8406(class_2398.field_11207,
                                    tpTarget.x + ox, tpTarget.y + 0.5 + rng.nextDouble(), tpTarget.z + oz,
                                    0, 0.05, 0);
                        }
                    }
                }
            }

            // ── Preshow-zone rendering ─────────────────────────────────────
            ZoneRenderer.tick(client);

            // ── Preshow log ────────────────────────────────────────────────
            PreshowTracker.tick(client);

            // ── Medewerker + cyclus detectie ──────────────────────────────
            MedewerkerDetector.tick(client);
            MedewerkerCycleTracker.tick(client);

            // ── Auto-fly bij medewerker-join na verse park-entry (~2s na join) ──
            boolean inParkNow = WorldContext.isPark() && client.field_1724 != null;
            boolean justEnteredPark = inParkNow && !wasInParkLastTick;
            wasInParkLastTick = inParkNow;
            if (!inParkNow && autoFlyCountdown == -2) autoFlyCountdown = -1;
            // Independent of auto-fly. Whenever the upload dimension changes to a new non-null
            // value, the map download is forced. A null dimension leaves lastMapDimension
            // unchanged, so coming back to the same dimension after a null does not trigger it
            // again.
            String currentMapDim = WorldContext.getUploadDimension();
            if (currentMapDim != null && !currentMapDim.equals(lastMapDimension)) {
                lastMapDimension = currentMapDim;
                LocationApiClient.forceMapDownloadIfNeeded(currentMapDim);
            }
            // Arms only on the entry tick and only from idle. On entry tick t the counter is set
            // to 40 and already decremented to 39 by the block below. It reaches 0 at t+39, and
            // the fly command is tried at t+40.
            if (justEnteredPark && ApiConfig.get().autoFlyInPark && autoFlyCountdown == -1) {
                autoFlyCountdown = 40; // 2 seconden na initiële wereld-load
            }
            if (autoFlyCountdown > 0) {
                autoFlyCountdown--;
            } else if (autoFlyCountdown == 0) {
                autoFlyCountdown = -2; // uitgevoerd; pas na verlaten park weer mogelijk
                // The command is sent only if the detector reports an employee at firing time.
                // Either way the state becomes -2, so there is no second attempt during this park
                // visit.
                if (MedewerkerDetector.isMedewerker()
                        && client.method_1562() != null) {
                    client.method_1562().method_45730("fly");
                }
            }

            // ── World map scanner ──────────────────────────────────────────
            WorldMapScanner.tick(client);

            // ── API startup: version-check succeeded → download setup/tiles ─
            if (WorldContext.isPark() && client.field_1724 != null) {
                // Fallback start-up path, for a connection on which the JOIN handler has not set
                // apiInitDone. It uses a fixed server address. Its callback starts downloads and
                // arms the inventory upload, but unlike the JOIN callback it neither fetches
                // settings nor pushes presence.
                if (!apiInitDone) {
                    apiInitDone = true;
                    // Terugval-serveradres als de join geen adres heeft ingesteld
                    String fallbackAddr = "sprookjescraft.nl";
                    MapTileCache.setServer(fallbackAddr);
                    LocationApiClient.currentServer = fallbackAddr;
                    // Version-check eerst; na succes worden downloads getriggerd
                    LocationApiClient.fetchVersionCheck(() -> {
                        LocationApiClient.initiateStartupDownloads();
                        if (ApiConfig.get().isSharing()) {
                            inventoryUploadCountdown = 60;
                        }
                    });
                }
                // Toon update-melding bij elke join als er een mismatch is.
                LocationApiClient.showPendingVersionWarning();

                // ── Setup-wizard / reminder ─────────────────────────────────────
                // Diagnostic log zodat we kunnen zien waarom de wizard niet opent
                if (!setupDiagLogged) {
                    setupDiagLogged = true;
                    System.out.println("[SCH-SETUP] isPark=" + WorldContext.isPark()
                            + " player=" + (client.field_1724 != null)
                            + " isComplete=" + SetupState.isComplete()
                            + " shownThisSession=" + setupShownThisSession
                            + " screen=" + (client.field_1755 == null ? "null"
                                    : client.field_1755.getClass().getSimpleName())
                            + " firstPending=" + SetupState.firstPendingStep());
                }
                // The setup screen opens at most once per connection and only while no screen is
                // open. The flag is set before opening, so later ticks cannot open a second one. A
                // first pending step of WELCOME picks SetupWizardScreen; any other pending step
                // picks SetupReminderScreen. Both get a null parent.
                if (!SetupState.isComplete()
                        && !setupShownThisSession
                        && client.field_1755 == null) {
                    setupShownThisSession = true;
                    boolean isFirstTime = "WELCOME".equals(SetupState.firstPendingStep());
                    client.method_1507(isFirstTime
                            ? new SetupWizardScreen(null)
                            : new SetupReminderScreen(null));
                }
            }

            // ── Rugzak-reminder bij eerste parkbezoek ───────────────────────
            if (!rugzakReminderSent
                    && WorldContext.isPark()
                    && client.field_1724 != null
                    && !OwnedItemsRegistry.hasEverBeenScanned()
                    && SetupState.isComplete()) {
                rugzakReminderSent = true;
                client.field_1724.method_7353(class_2561.method_43470(
                        "§e[SC Helper] §fOpen je rugzak en blader door alle tabs zodat de mod weet welke items je hebt. "
                        + "§7(Dit hoeft maar één keer.)"), false);
            }
        });

        // Block click: add selection point if active, otherwise let game handle normally
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            // The click is handled only when world.field_9236 is true and a selection is active.
            // Every other case reaches the final return.
            if (world.field_9236 && SelectionManager.isActive()) {
                class_243 blockPos = class_243.method_24954(pos);
                // addPoint returns true when the new point closes the polygon. count is read after
                // adding, so it includes this point.
                boolean closed = SelectionManager.addPoint(blockPos);
                int count = SelectionManager.getPointCount();
                if (closed) {
                    SelectionManager.Mode selMode = SelectionManager.getMode();
                    // A closed preshow-zone polygon waits for the save command. A closed polygon
                    // with a ride or playground target is applied at once through autoApply. A
                    // closed polygon with neither gets no message.
                    if (selMode == SelectionManager.Mode.PRESHOW_ZONE) {
                        player.method_7353(class_2561.method_43470("§a[Selectie] §fPolygoon gesloten (" + count
                                + " punten). Gebruik §e/sch ride savepreshowzone §fom op te slaan."), false);
                    } else if (SelectionManager.getTargetRide() != null
                            || SelectionManager.getTargetPlayground() != null) {
                        SelectionManager.autoApply(player);
                    }
                } else {
                    player.method_7353(class_2561.method_43470("§a[Selectie] §fPunt " + count
                            + " → (" + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260() + ")"), false);
                    // From the third point on, the hint also shows the distance back to the first
                    // point; a negative distance shows only the count. Below three points it
                    // states how many are missing. For example, after point 1 it says 2 more are
                    // needed.
                    if (count >= 3) {
                        double dist = SelectionManager.distanceToFirstPoint(blockPos);
                        String hint = dist >= 0
                                ? String.format("§7  %d punten — loop naar het eerste punt (%.1f blokken weg) om te sluiten.", count, dist)
                                : "§7  " + count + " punten.";
                        player.method_7353(class_2561.method_43470(hint), false);
                    } else {
                        player.method_7353(class_2561.method_43470("§7  Nog " + (3 - count)
                                + " punt(en) nodig (min. 3 voor polygoon)."), false);
                    }
                }
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });

        // Register command
        RideCommand.register();

        // Register ride tracker
        RideTracker.register();

        // Register ride recorder
        RideRecorder.register();

        // Register HUD renderer
        RideHudRenderer.register();

        // Register preshow-zone renderer
        ZoneRenderer.register();

        // Register chat monitor
        ChatMonitor.register();

        // Register balance tracker
        BalanceTracker.register();
        FriendsTracker.register();
        FriendJoinToast.register();

        // Register today-show schedule
        TodayShowSchedule.register();

        // Warp-notificatie overlay
        NotificationOverlay.register();
        NavigationHudRenderer.register();
        MedewerkerHudRenderer.register();
        BalanceHudRenderer.register();
        MinimapHudRenderer.register();
        UploadProgressHudRenderer.register();
        EntranceBillboardRenderer.register();

        // Reset tracker state and dwell timer on disconnect
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Trackers are notified first and the navigation target is cleared before the
            // remaining session state is reset.
            SessionTracker.onDisconnect();
            ChatMonitor.onDisconnect();
            PreshowTracker.onDisconnect();
            MedewerkerDetector.onDisconnect();
            NavigationManager.clearTarget();
            // Sla tile-cache op naar disk zodat volgende sessie direct klaar is
            new Thread(MapTileCache::flushAll, "sch-tile-flush").start();
            WorldMapScanner.resetPosition();
            MedewerkerCycleTracker.reset();
            RideCommand.reset();

            // ── Server-afhankelijke registries herladen ─────────
            WarpRegistry.load();
            ShowRegistry.load();
            PlaygroundRegistry.load();
            BosrijkRegistry.load();
            TwinkelpuntRegistry.load();
            SprookjesbosRegistry.load();
            FortuneItemRegistry.load();
            DraaikolkItemRegistry.load();
            WorldContext.reset();
            ModSettings.reset();
            LocationApiClient.currentServer = "";
            LocationApiClient.resetVersionBlock();
            BalanceTracker.onDisconnect();
            TodayShowSchedule.onDisconnect();
            FriendsTracker.onDisconnect();
            // The counters return to -1 so each one arms with its initial delay on the next
            // connection. The once-per-connection flags are cleared so setup, the reminder and API
            // start-up can run again.
            balanceRefreshCounter     = -1;
            friendsRefreshCounter     = -1;
            onlineHeartbeatCounter    = -1;
            ModUserRegistry.clear();
            OnlineWebSocketClient.disconnect();
            wsPositionCounter         = -1;
            rugzakReminderSent        = false;
            setupShownThisSession     = false;
            apiInitDone               = false;
            setupDiagLogged           = false;
            // Resetting these lets the first park tick after reconnecting count as a fresh entry
            // for auto-fly.
            autoFlyCountdown          = -1;
            wasInParkLastTick         = false;
            // A null value makes the first dimension of the next session force a map download.
            lastMapDimension          = null;

            // Reset inventory upload timer so next join triggers a fresh upload
            inventoryUploadCountdown = -1;
            // Reset download-state (voor volgende server-connectie)
            LocationApiClient.resetDownloadState();
            // Booking-tracker leegmaken
            BosrijkBookingTracker.reset();

        });

        // Set map API server address on join
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The log line comes before the null check, so a connection without a server entry is
            // still logged and then ignored.
            System.out.println("[SCH-JOIN] serverEntry=" + client.method_1558()
                    + (client.method_1558() != null ? " addr=" + client.method_1558().field_3761 : ""));
            if (client.method_1558() == null) return;
            String addr = client.method_1558().field_3761;
            // Only the default port suffix is stripped: "host:25565" becomes "host", with 6
            // characters removed. Any other port stays part of the address given to WorldContext.
            if (addr.endsWith(":25565")) addr = addr.substring(0, addr.length() - 6);
            // Zet park-context meteen op basis van serveradres
            WorldContext.setServer(addr);
            // Other servers stop here, leaving the tile-cache server, currentServer and
            // apiInitDone untouched. The tick handler's early return then keeps every polled
            // feature off.
            if (!WorldContext.isOnSprookjescraft()) {
                System.out.println("[SCH] Niet verbonden met *.sprookjescraft.nl — mod inactief.");
                return;
            }
            MapTileCache.setServer(addr);
            LocationApiClient.currentServer = addr;

            // Fetch version-check; start downloads na succesvolle version-check.
            apiInitDone = true;
            LocationApiClient.fetchVersionCheck(() -> {
                // Settings are fetched before the downloads start. When sharing is on, presence is
                // pushed immediately and the inventory upload is armed for 60 ticks, about 3
                // seconds.
                LocationApiClient.fetchSettings();
                LocationApiClient.initiateStartupDownloads();
                if (ApiConfig.get().isSharing()) {
                    LocationApiClient.pushOnlinePresence();
                    inventoryUploadCountdown = 60; // upload na 3s
                }
            });
        });

        // Tooltip handler
        TooltipHandler.register();

        // Pauzemenu: vervang de feedback-knop door een knop naar de mod-instellingen
        ScreenEvents.AFTER_INIT.register((c, screen, sw, sh) -> {
            // Only screens of class_433 are changed. The first button whose label contains
            // "feedback", in any letter case, is the one replaced.
            if (!(screen instanceof class_433)) return;
            List<class_339> buttons = Screens.getButtons(screen);
            class_4185 feedbackBtn = null;
            for (class_339 widget : buttons) {
                if (!(widget instanceof class_4185 btn)) continue;
                String label = btn.method_25369().getString().toLowerCase();
                if (label.contains("feedback")) {
                    feedbackBtn = btn;
                    break;
                }
            }
            // The new button reuses the removed button's position and size, so the layout does not
            // shift. Clicking it opens ModSettingsScreen with the current screen as parent.
            if (feedbackBtn != null) {
                int x = feedbackBtn.method_46426();
                int y = feedbackBtn.method_46427();
                int w = feedbackBtn.method_25368();
                int h = feedbackBtn.method_25364();
                buttons.remove(feedbackBtn);
                buttons.add(class_4185.method_46430(class_2561.method_43470("SC Helper Instellingen"),
                        b -> c.method_1507(new ModSettingsScreen(screen))).method_46434(x, y, w, h).method_46431());
            } else {
                // Geen feedback-knop: plaats de knop onder de laagste bestaande knop
                int bottomY = screen.field_22790 / 4;
                for (class_339 widget : buttons) {
                    bottomY = Math.max(bottomY, widget.method_46427() + widget.method_25364());
                }
                buttons.add(class_4185.method_46430(class_2561.method_43470("SC Helper Instellingen"),
                        b -> c.method_1507(new ModSettingsScreen(screen)))
                        .method_46434(screen.field_22789 / 2 - 102, bottomY + 4, 204, 20).method_46431());
            }
        });

        VendorScanner.register();
        BosrijkBookingTracker.register();
        RugzakScanner.register();

        // Rugzak item-namen overlay
        RugzakOverlay.register();

        // "Druk I" hint boven gebruikersspelers
        InspectHintRenderer.register();

        // ── Twinkelpunt detector ──────
        TwinkelpuntDetector.register();

        // ── Container-schermen: F6/F7 sneltoetsen + navigatie naar laatst gehoverde ride ──
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Runs on every init of a class_476 screen, so the key and mouse hooks are attached to
            // each such screen when it is initialised. Inside these screens, F6 and F7 also arrive
            // as key events gated on the devmode permission.
            if (!(screen instanceof class_476)) return;
            ScreenKeyboardEvents.afterKeyPress(screen).register((s, key, scancode, modifiers) -> {
                boolean dev = ModSettings.get().hasPermission("settings_can_see_devmode");
                if (key == GLFW.GLFW_KEY_F6 && dev) DiagnosticScanner.scan(client);
                if (key == GLFW.GLFW_KEY_F7 && dev) RideCommand.performDump(client);
            });
            ScreenMouseEvents.afterMouseClick(screen).register((s, mx, my, button) -> {
                // Any left click in the screen, wherever it lands, sets the navigation target to
                // TooltipHandler.lastHoveredRide when autoNavAfterWarp is on. Other buttons and a
                // null ride change nothing.
                if (button != 0) return;
                if (!ApiConfig.get().autoNavAfterWarp) return;
                RideEntry ride = TooltipHandler.lastHoveredRide;
                if (ride == null) return;
                NavigationManager.setTarget(ride);
            });
        });

        // ── Resource reload listener ───────────────────────
        // Bij elke resource reload wordt de kleurencache opnieuw opgebouwd.
        ResourceManagerHelper.get(class_3264.field_14188)
            .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                @Override
                public class_2960 getFabricId() {
                    return IdentifierCompat.of("sprookjescrafthelper", "block_texture_color_cache");
                }
                @Override
                public void method_14491(class_3300 manager) {
                    BlockTextureColorCache.clear();
                    BodyItemRegistry.reload(manager);
                    RideIconCache.invalidate();
                }
            });

        System.out.println("[SCH] Mod geladen! F6=Diagnostische scan, F7=Dump inventory, F8=Herlaad config, /sch voor commando's");
    }

    /**
     * Called from the F8 poll. RideCommand is reset before RideTracker reloads its config, then
     * the registries load. BosrijkBookingTracker.recomputeMatch runs right after the booking
     * tracker's own load. WarpRegistry, ConfigManager and ApiConfig are not reloaded here.
     */
    private static void reloadAllConfigs(class_310 client) {
        RideCommand.reset();
        RideTracker.reloadConfig(client);
        // Herlaad registries
        ShowRegistry.load();
        PlaygroundRegistry.load();
        BosrijkRegistry.load();
        VendorRegistry.load();
        OwnedItemsRegistry.load();
        FortuneItemRegistry.load();
        DraaikolkItemRegistry.load();
        TwinkelpuntRegistry.load();
        BosrijkBookingTracker.load();
        BosrijkBookingTracker.recomputeMatch(); // hermatch zodat 'Gekocht' direct reflecteert
        SprookjesbosRegistry.load();
    }

}
