/*
 * Builds the client-side /sch command tree and runs its handlers, and also writes an inventory
 * dump to a JSON file. register() hooks Fabric's client command callback, so the tree is built
 * each time the dispatcher is set up. Bare /sch prints help, and the show, playground, bosrijk and
 * sprookje subtrees come from their own builders. Every ride handler that edits a ride reads or
 * sets the shared static editRide, and reset() or a config reload must clear it because the
 * RideEntry objects are replaced. Zone points, scan vertices, warps, twinkelpunten and uploads are
 * passed on to SelectionManager, ScanPolygon, WarpRegistry, TwinkelpuntRegistry and
 * LocationApiClient, which hold the state and do the network work.
 */
package nl.raldetro.sprookjescrafthelper.client.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_476;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.PreshowZone;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.ZoneTrigger;
import nl.raldetro.sprookjescrafthelper.client.map.ScanPolygon;
import nl.raldetro.sprookjescrafthelper.client.render.ZoneRenderer;
import nl.raldetro.sprookjescrafthelper.client.selection.SelectionManager;
import nl.raldetro.sprookjescrafthelper.client.tracker.RideRecorder;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntEntry;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntRegistry;
import nl.raldetro.sprookjescrafthelper.client.warp.WarpRegistry;

/**
 * The /sch root: attaches the show, playground, bosrijk and sprookje subtrees and adds ride, map,
 * warp and twinkelpunt. Also writes the F7 inventory dump.
 *
 * ride add|edit <naam> → edit target; ride sel <instap|timer|eind|medewerker|preshow> → zone
 * selection (addpos, undo, setheight, cancel, status, zonetrigger, savepreshowzone [label]);
 * ride record|stoprecord, showzones|hidezones, resetconfig, push.
 */
@Environment(EnvType.CLIENT)
public class RideCommand {

    /**
     * Pretty printing keeps the dump file readable by hand; this instance is used only by
     * performDump.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, under Fabric's config directory; performDump creates the
     * parent folders before each write, so a missing folder is not an error.
     */
    private static final Path DUMP_FILE = FabricLoader.getInstance()
            .getConfigDir().resolve("sprookjescrafthelper/inventory_dump.json");
    /**
     * The only trigger type strings cmdZoneTrigger accepts; the check is an exact, case-sensitive
     * contains, so "Door_Close" is rejected.
     */
    private static final List<String> TRIGGER_TYPES = List.of("barrier_appear", "barrier_disappear", "door_close");

    /** Ride being edited; the selection, record and zone commands act on it. */
    private static RideEntry editRide = null;

    /**
     * Handlers return 1 on success and 0 when they refuse or fail, which is the result value
     * Brigadier passes back to the caller.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("sch")
                        .executes(ctx -> cmdHelp(ctx.getSource()))
                        .then(ShowCommand.buildNode())
                        .then(PlaygroundCommand.buildNode())
                        .then(BosrijkCommand.buildNode())
                        .then(SprookjesbosCommand.buildNode())
                        .then(buildRideNode())
                        .then(buildMapNode())
                        .then(buildWarpNode())
                        .then(buildTwinkelpuntNode())));
    }

    /** Drops the edit targets; a config reload replaces the RideEntry objects. */
    public static void reset() {
        // Also clears the playground command's target, so a single call drops every edit target
        // this command tree holds.
        editRide = null;
        PlaygroundCommand.reset();
    }

    private static int cmdHelp(FabricClientCommandSource source) {
        // Lists only the eight subcommand names; the arguments of each subtree are not shown here.
        source.sendFeedback(class_2561.method_43470("§6[SCH] Commando's:"));
        for (String sub : new String[]{"show", "playground", "bosrijk", "sprookje", "ride", "map", "warp", "twinkelpunt"}) {
            source.sendFeedback(class_2561.method_43470("§7  /sch §e" + sub + " §7..."));
        }
        return 1;
    }

    /**
     * Shorthand for class_2561.method_43470 so the many feedback lines stay short.
     */
    private static class_2561 text(String s) {
        return class_2561.method_43470(s);
    }

    // ── /sch ride ─────────────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildRideNode() {
        // greedyString takes the rest of the input, so ride names may contain spaces but must come
        // last; word() limits zone and type to one token. Brigadier enforces the 1 to 50 range of
        // setheight before cmdSetHeight runs, and savepreshowzone without a label passes the empty
        // string.
        return ClientCommandManager.literal("ride")
                .then(ClientCommandManager.literal("add")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdAdd(ctx.getSource(), StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("edit")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdEdit(ctx.getSource(), StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("sel")
                        .then(ClientCommandManager.argument("zone", StringArgumentType.word())
                                .executes(ctx -> cmdSel(ctx.getSource(), StringArgumentType.getString(ctx, "zone")))))
                .then(ClientCommandManager.literal("zonetrigger")
                        .then(ClientCommandManager.argument("type", StringArgumentType.word())
                                .then(ClientCommandManager.argument("x", IntegerArgumentType.integer())
                                        .then(ClientCommandManager.argument("y", IntegerArgumentType.integer())
                                                .then(ClientCommandManager.argument("z", IntegerArgumentType.integer())
                                                        .executes(ctx -> cmdZoneTrigger(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "type"),
                                                                IntegerArgumentType.getInteger(ctx, "x"),
                                                                IntegerArgumentType.getInteger(ctx, "y"),
                                                                IntegerArgumentType.getInteger(ctx, "z"))))))))
                .then(ClientCommandManager.literal("addpos")
                        .executes(ctx -> cmdAddPos(ctx.getSource())))
                .then(ClientCommandManager.literal("undo")
                        .executes(ctx -> cmdUndo(ctx.getSource())))
                .then(ClientCommandManager.literal("setheight")
                        .then(ClientCommandManager.argument("hoogte", IntegerArgumentType.integer(1, 50))
                                .executes(ctx -> cmdSetHeight(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "hoogte")))))
                .then(ClientCommandManager.literal("cancel")
                        .executes(ctx -> cmdCancel(ctx.getSource())))
                .then(ClientCommandManager.literal("status")
                        .executes(ctx -> cmdStatus(ctx.getSource())))
                .then(ClientCommandManager.literal("savepreshowzone")
                        .executes(ctx -> cmdSavePreshowZone(ctx.getSource(), ""))
                        .then(ClientCommandManager.argument("label", StringArgumentType.greedyString())
                                .executes(ctx -> cmdSavePreshowZone(ctx.getSource(), StringArgumentType.getString(ctx, "label")))))
                .then(ClientCommandManager.literal("record")
                        .executes(ctx -> cmdRecord(ctx.getSource())))
                .then(ClientCommandManager.literal("stoprecord")
                        .executes(ctx -> cmdStopRecord(ctx.getSource())))
                .then(ClientCommandManager.literal("showzones")
                        .executes(ctx -> cmdShowZones(ctx.getSource())))
                .then(ClientCommandManager.literal("hidezones")
                        .executes(ctx -> cmdHideZones(ctx.getSource())))
                .then(ClientCommandManager.literal("resetconfig")
                        .executes(ctx -> cmdResetConfig(ctx.getSource())))
                .then(ClientCommandManager.literal("push")
                        .executes(ctx -> cmdPushRides(ctx.getSource())));
    }

    /**
     * Case-insensitive and first match wins, so "python" finds a ride stored as "Python"; rides
     * with a null name are skipped, and null is returned when nothing matches.
     */
    private static RideEntry findRide(String naam) {
        return ConfigManager.getConfig().rides.stream()
                .filter(r -> r.name != null && r.name.equalsIgnoreCase(naam))
                .findFirst().orElse(null);
    }

    /** Returns the ride in edit mode, or sends an error and returns null. */
    private static RideEntry getEditRide(FabricClientCommandSource source) {
        // A ride download replaces every RideEntry, so the target is the ride of that name in the
        // current list.
        if (editRide != null) editRide = findRide(editRide.name);
        // If the refreshed lookup found no ride of that name, editRide is now null and the user is
        // told to pick one again.
        if (editRide == null) {
            source.sendError(text("§cGeen attractie geselecteerd. Gebruik §e/sch ride edit <naam>§c."));
        }
        return editRide;
    }

    /** A selection for a ride is running (not one for a playground). */
    private static boolean rideSelectionActive(FabricClientCommandSource source) {
        // A selection started for a playground has no target ride, so it fails this check even
        // while SelectionManager reports it as active.
        if (SelectionManager.isActive() && SelectionManager.getTargetRide() != null) return true;
        // Sends the error itself, so callers only return 0 when this is false.
        source.sendError(text("§cGeen actieve zone-selectie. Start eerst met §e/sch ride sel <zone>§c."));
        return false;
    }

    private static int cmdAdd(FabricClientCommandSource source, String naam) {
        // The duplicate check uses findRide, so it is also case-insensitive: adding "PYTHON" is
        // refused when "Python" exists.
        if (findRide(naam) != null) {
            source.sendError(text("§cEr bestaat al een attractie met de naam §e" + naam + "§c."));
            return 0;
        }
        // The new ride gets only a name and the current world name; its zones are filled in later
        // with the sel commands.
        RideEntry ride = new RideEntry();
        ride.name = naam;
        ride.world = WorldContext.getWorldName();
        ConfigManager.addRide(ride);
        // The new ride becomes the edit target at once, so /sch ride sel works without a separate
        // edit.
        editRide = ride;
        source.sendFeedback(text("§a✓ §fAttractie §e" + naam + " §ftoegevoegd."));
        source.sendFeedback(text("§7Je bent nu in §eedit mode§7. Gebruik §e/sch ride sel <zone>§7 om zones te markeren."));
        return 1;
    }

    private static int cmdEdit(FabricClientCommandSource source, String naam) {
        RideEntry found = findRide(naam);
        if (found == null) {
            source.sendError(text("§cGeen attractie gevonden met naam §e" + naam + "§c."));
            return 0;
        }
        // Holds the live config object; getEditRide looks it up by name again before each use in
        // case the list has been replaced.
        editRide = found;
        source.sendFeedback(text("§a✓ §fEdit mode: §e" + found.name + "§f."));
        return 1;
    }

    private static int cmdSel(FabricClientCommandSource source, String zone) {
        class_310 client = source.getClient();
        // Without a player there is no position to start from, so the command returns 0 without
        // any message.
        if (client.field_1724 == null) return 0;
        // The edit ride is checked before the zone name, so with no ride selected the user gets
        // that error first.
        RideEntry ride = getEditRide(source);
        if (ride == null) return 0;
        // Lower-cased first, so "Instap" and "INSTAP" both choose INSTAP_BOX; any other word maps
        // to null.
        SelectionManager.Mode mode = switch (zone.toLowerCase()) {
            case "instap"     -> SelectionManager.Mode.INSTAP_BOX;
            case "timer"      -> SelectionManager.Mode.TIMER_BOX;
            case "eind"       -> SelectionManager.Mode.END_BOX;
            case "medewerker" -> SelectionManager.Mode.MEDEWERKER_BOX;
            case "preshow"    -> SelectionManager.Mode.PRESHOW_ZONE;
            default           -> null;
        };
        if (mode == null) {
            source.sendError(text("§cOnbekende zone §e" + zone + "§c. Kies instap, timer, eind, medewerker of preshow."));
            return 0;
        }
        // Only one selection may run at a time, and this also blocks while a playground selection
        // is active.
        if (SelectionManager.isActive()) {
            source.sendError(text("§cEr is al een actieve selectie. Gebruik §e/sch ride cancel §com te annuleren."));
            return 0;
        }
        // The player's method_23318 value is taken when the selection starts; setheight later
        // counts its ± range from the player's height.
        SelectionManager.start(ride, mode, client.field_1724.method_23318());
        source.sendFeedback(text("§a✓ §fSelectie §e" + zone + " §fgestart voor §e" + ride.name + "§f."));
        source.sendFeedback(text("§7Klik op hoekpunten of gebruik §e/sch ride addpos§7. Sluit het polygoon door terug naar het eerste punt te lopen."));
        return 1;
    }

    private static int cmdZoneTrigger(FabricClientCommandSource source, String type, int x, int y, int z) {
        // Coordinates can be any integer; only the type is validated, and neither an edit ride nor
        // an active selection is required.
        if (!TRIGGER_TYPES.contains(type)) {
            source.sendError(text("§cOnbekend trigger-type §e" + type + "§c. Kies barrier_appear, barrier_disappear of door_close."));
            return 0;
        }
        ZoneTrigger trigger = new ZoneTrigger();
        trigger.type = type;
        trigger.x = x;
        trigger.y = y;
        trigger.z = z;
        // The trigger is only held as pending; it is attached to the next preshow zone that
        // SelectionManager builds.
        SelectionManager.setPendingZoneTrigger(trigger);
        source.sendFeedback(text("§a✓ §fTrigger §e" + type + " §fop (" + x + ", " + y + ", " + z + ") ingesteld voor de volgende preshow-zone."));
        return 1;
    }

    private static int cmdAddPos(FabricClientCommandSource source) {
        class_310 client = source.getClient();
        if (client.field_1724 == null) return 0;
        if (!rideSelectionActive(source)) return 0;
        // The point is taken from the player's method_19538 position, not from a block the player
        // looks at.
        class_243 pos = client.field_1724.method_19538();
        // addPoint returns true when this point closes the polygon; the count is read afterwards,
        // so it includes this point.
        boolean closed = SelectionManager.addPoint(pos);
        int count = SelectionManager.getPointCount();
        if (closed) {
            // A closed preshow polygon waits for savepreshowzone; the other zones are saved now.
            if (SelectionManager.getMode() == SelectionManager.Mode.PRESHOW_ZONE) {
                source.sendFeedback(text("§a[Selectie] §fPolygoon gesloten (" + count
                        + " punten). Gebruik §e/sch ride savepreshowzone §fom op te slaan."));
            } else {
                // Closed non-preshow zones are applied straight away using the player, without a
                // separate save command.
                SelectionManager.autoApply(client.field_1724);
            }
            return 1;
        }
        // The casts truncate toward zero, so a coordinate of -3.7 is shown as -3 and 12.9 as 12.
        source.sendFeedback(text("§a[Selectie] §fPunt " + count + " → ("
                + (int) pos.field_1352 + ", " + (int) pos.field_1351 + ", " + (int) pos.field_1350 + ")"));
        // Three points are needed before the polygon can close: after one point the message says
        // "Nog 2", and from the third on it shows the distance back to the first point.
        if (count >= 3) {
            double dist = SelectionManager.distanceToFirstPoint(pos);
            source.sendFeedback(text(String.format(
                    "§7  %d punten — loop naar het eerste punt (%.1f blokken weg) om te sluiten.", count, dist)));
        } else {
            source.sendFeedback(text("§7  Nog " + (3 - count) + " punt(en) nodig."));
        }
        return 1;
    }

    private static int cmdUndo(FabricClientCommandSource source) {
        if (!rideSelectionActive(source)) return 0;
        // Returns the number of points left, or a negative value when there was nothing to remove.
        int left = SelectionManager.removeLastPoint();
        // Zero left still counts as success, since a point was removed; only a negative value
        // means the list was already empty.
        if (left < 0) {
            source.sendFeedback(text("§7Geen punten om te verwijderen."));
            return 0;
        }
        source.sendFeedback(text("§a✓ §fLaatste punt verwijderd §7(" + left + " over)."));
        return 1;
    }

    private static int cmdSetHeight(FabricClientCommandSource source, int hoogte) {
        if (!rideSelectionActive(source)) return 0;
        // The range 1 to 50 is already enforced by the argument type, so no check is needed here.
        SelectionManager.setHeight(hoogte);
        source.sendFeedback(text("§a✓ §fHoogte ingesteld op §e" + hoogte + " §fblokken (±" + hoogte + " vanaf speler-Y)."));
        return 1;
    }

    private static int cmdCancel(FabricClientCommandSource source) {
        if (!rideSelectionActive(source)) return 0;
        // Discards the points and ends the selection without saving anything to the ride.
        SelectionManager.cancel();
        source.sendFeedback(text("§7Selectie geannuleerd."));
        return 1;
    }

    private static int cmdStatus(FabricClientCommandSource source) {
        // Unlike the other selection commands this does not call rideSelectionActive, so it also
        // reports a playground selection.
        if (!SelectionManager.isActive()) {
            source.sendFeedback(text("§7Geen actieve selectie."));
            return 0;
        }
        source.sendFeedback(text("§6Selectie: §e" + SelectionManager.getActiveRideName()
                + " §7(" + SelectionManager.getMode() + ")"));
        source.sendFeedback(text("§7  Punten: §f" + SelectionManager.getPointCount()
                + " §7Hoogte: §f±" + SelectionManager.getPendingHeight()));
        source.sendFeedback(text("§7  " + SelectionManager.previewBoxString()));
        // A trigger set with zonetrigger shows up here until a preshow zone takes it.
        ZoneTrigger t = SelectionManager.getPendingZoneTrigger();
        if (t != null) {
            source.sendFeedback(text("§7  Trigger: §f" + t.type + " (" + t.x + ", " + t.y + ", " + t.z + ")"));
        }
        return 1;
    }

    private static int cmdSavePreshowZone(FabricClientCommandSource source, String label) {
        // The ride comes from the selection rather than from editRide, so the zone goes to the
        // ride the selection started on even if the edit target changed since.
        RideEntry ride = SelectionManager.getTargetRide();
        // Null outside a preshow selection or with fewer than 3 points.
        PreshowZone zone = SelectionManager.buildPreshowZone(label);
        if (ride == null || zone == null) {
            source.sendError(text("§cGeen preshow-selectie met minstens 3 punten. Start met §e/sch ride sel preshow§c."));
            return 0;
        }
        // Rides loaded without preshow zones have a null list, which is created on first use.
        if (ride.preshow_zones == null) ride.preshow_zones = new ArrayList<>();
        ride.preshow_zones.add(zone);
        // Saved before the selection is cancelled, so the new zone is written while the built zone
        // is still in hand.
        ConfigManager.save();
        SelectionManager.cancel();
        // An empty label leaves its part out, giving "Preshow-zone opgeslagen voor ...".
        source.sendFeedback(text("§a✓ §fPreshow-zone " + (label.isEmpty() ? "" : "§e" + label + " §f")
                + "opgeslagen voor §e" + ride.name + " §f(" + zone.points.size() + " punten)."));
        return 1;
    }

    private static int cmdRecord(FabricClientCommandSource source) {
        RideEntry ride = getEditRide(source);
        if (ride == null) return 0;
        // A null route list counts as zero; recording is refused once the count reaches the
        // maximum, e.g. three routes with a maximum of three.
        int routes = ride.routes != null ? ride.routes.size() : 0;
        if (routes >= RideRecorder.getMaxRoutes()) {
            source.sendError(text("§c" + ride.name + " heeft al " + routes + " route(s) (max " + RideRecorder.getMaxRoutes() + ")."));
            return 0;
        }
        // startRecording returns false when another recording is already running.
        if (!RideRecorder.startRecording(ride)) {
            source.sendError(text("§cEr loopt al een opname. Gebruik §e/sch ride stoprecord§c."));
            return 0;
        }
        source.sendFeedback(text("§a[Record] §fStap in §e" + ride.name + "§f; de opname stopt bij uitstappen."));
        return 1;
    }

    private static int cmdStopRecord(FabricClientCommandSource source) {
        // Only IDLE counts as "no recording", so a recording that is armed but not yet riding can
        // still be stopped.
        if (RideRecorder.getState() == RideRecorder.State.IDLE) {
            source.sendFeedback(text("§7Geen opname bezig."));
            return 0;
        }
        // The recorder reports the result (saved or cancelled) itself.
        RideRecorder.stopRecording(source.getClient());
        return 1;
    }

    private static int cmdShowZones(FabricClientCommandSource source) {
        RideEntry ride = getEditRide(source);
        if (ride == null) return 0;
        // Renders the zones of this ride only; showing another ride replaces it inside
        // ZoneRenderer.
        ZoneRenderer.show(ride);
        source.sendFeedback(text("§a✓ §fZones van §e" + ride.name + " §fzichtbaar."));
        return 1;
    }

    private static int cmdHideZones(FabricClientCommandSource source) {
        // Needs no edit ride, so zones can be hidden even after the target was cleared.
        ZoneRenderer.hide();
        source.sendFeedback(text("§7Zones verborgen."));
        return 1;
    }

    private static int cmdResetConfig(FabricClientCommandSource source) {
        // Reverts the rides to the bundled default list.
        ConfigManager.resetToBundled();
        // The reset replaces every RideEntry, so the edit target would be stale.
        editRide = null;
        // The count is read after the reset, so it shows the size of the default list.
        source.sendFeedback(text("§a✓ §fAttracties teruggezet naar de standaard ("
                + ConfigManager.getConfig().rides.size() + " attracties)."));
        return 1;
    }

    private static int cmdPushRides(FabricClientCommandSource source) {
        // The count is of the local config before the upload; the outcome arrives later as
        // messages through the callback.
        int count = ConfigManager.getConfig().rides.size();
        source.sendFeedback(text("§7[SCH] Uploaden " + count + " attracties naar de API..."));
        // Each message from the upload is relayed to the chat; this method returns before the
        // upload finishes.
        LocationApiClient.pushRides(msg -> source.sendFeedback(text(msg)));
        return 1;
    }

    // ── /sch map ──────────────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildMapNode() {
        // Pull and push move map tiles to and from the API; the scan commands build a polygon in
        // ScanPolygon.
        return ClientCommandManager.literal("map")
                .then(ClientCommandManager.literal("pull")
                        .executes(ctx -> cmdMapPull(ctx.getSource())))
                .then(ClientCommandManager.literal("push")
                        .executes(ctx -> cmdMapPush(ctx.getSource())))
                .then(ClientCommandManager.literal("scan")
                        .then(ClientCommandManager.literal("start")
                                .executes(ctx -> cmdScanStart(ctx.getSource())))
                        .then(ClientCommandManager.literal("addpos")
                                .executes(ctx -> cmdScanAdd(ctx.getSource())))
                        .then(ClientCommandManager.literal("close")
                                .executes(ctx -> cmdScanClose(ctx.getSource())))
                        .then(ClientCommandManager.literal("undo")
                                .executes(ctx -> cmdScanUndo(ctx.getSource())))
                        .then(ClientCommandManager.literal("clear")
                                .executes(ctx -> cmdScanClear(ctx.getSource()))));
    }

    private static int cmdMapPull(FabricClientCommandSource source) {
        // Without a known dimension there is no tile set to ask for, so nothing is downloaded.
        String dim = WorldContext.getUploadDimension();
        if (dim == null) {
            source.sendError(text("§cOnbekende wereld; de kaart kan niet worden opgehaald."));
            return 0;
        }
        source.sendFeedback(text("§7[SCH] Kaart-tiles voor §e" + dim + " §7opnieuw downloaden..."));
        // The callback runs when the download is done, after this command has already returned 1.
        LocationApiClient.pullMapTiles(dim, () -> source.sendFeedback(text("§a[SCH] §fKaart-download voor §e" + dim + " §fklaar.")));
        return 1;
    }

    private static int cmdMapPush(FabricClientCommandSource source) {
        // The permission (map_upload) and connection are checked by the upload itself.
        LocationApiClient.pushAllMapTiles(msg -> source.sendFeedback(text(msg)));
        // Returns 1 even when the upload later refuses; the outcome is only shown through the
        // messages.
        return 1;
    }

    private static int cmdScanStart(FabricClientCommandSource source) {
        class_310 client = source.getClient();
        if (client.field_1724 == null) return 0;
        // Only the player's method_23317 and method_23321 values are passed, the same two values
        // warp add stores as its first and third coordinate; the height is not recorded.
        ScanPolygon.start(client.field_1724.method_23317(), client.field_1724.method_23321());
        source.sendFeedback(text("§a✓ §fScan-polygoon gestart. Gebruik §e/sch map scan addpos §fen §e/sch map scan close§f."));
        return 1;
    }

    private static int cmdScanAdd(FabricClientCommandSource source) {
        class_310 client = source.getClient();
        if (client.field_1724 == null) return 0;
        // addVertex returns false when no polygon is being recorded, e.g. before scan start or
        // after close.
        if (!ScanPolygon.addVertex(client.field_1724.method_23317(), client.field_1724.method_23321())) {
            source.sendError(text("§cGeen scan-polygoon in opname. Start met §e/sch map scan start§c."));
            return 0;
        }
        source.sendFeedback(text("§a[Scan] §fHoekpunt " + ScanPolygon.vertexCount() + " toegevoegd."));
        return 1;
    }

    private static int cmdScanClose(FabricClientCommandSource source) {
        // close fails when nothing is being recorded or when there are fewer than 3 vertices.
        if (!ScanPolygon.close()) {
            source.sendError(text("§cSluiten mislukt: er is geen opname of minder dan 3 hoekpunten."));
            return 0;
        }
        source.sendFeedback(text("§a✓ §fScan-polygoon gesloten (" + ScanPolygon.vertexCount() + " hoekpunten)."));
        return 1;
    }

    private static int cmdScanUndo(FabricClientCommandSource source) {
        // removeLastVertex returns false when there is no vertex to remove.
        if (!ScanPolygon.removeLastVertex()) {
            source.sendError(text("§cGeen hoekpunt om te verwijderen."));
            return 0;
        }
        source.sendFeedback(text("§a✓ §fLaatste hoekpunt verwijderd §7(" + ScanPolygon.vertexCount() + " over)."));
        return 1;
    }

    private static int cmdScanClear(FabricClientCommandSource source) {
        // Clearing the polygon lifts the scan limit, as the feedback states.
        ScanPolygon.clear();
        source.sendFeedback(text("§7Scan-polygoon gewist; de scan werkt weer overal."));
        return 1;
    }

    // ── /sch warp ─────────────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildWarpNode() {
        // warpnaam takes one word and naam the rest, so "/sch warp add py Python Coaster" gives
        // warpName "py" and fullName "Python Coaster".
        return ClientCommandManager.literal("warp")
                .then(ClientCommandManager.literal("add")
                        .then(ClientCommandManager.argument("warpnaam", StringArgumentType.word())
                                .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                        .executes(ctx -> cmdWarpAdd(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "warpnaam"),
                                                StringArgumentType.getString(ctx, "naam"))))))
                .then(ClientCommandManager.literal("remove")
                        .then(ClientCommandManager.argument("warpnaam", StringArgumentType.word())
                                .executes(ctx -> cmdWarpRemove(ctx.getSource(), StringArgumentType.getString(ctx, "warpnaam")))))
                .then(ClientCommandManager.literal("push")
                        .executes(ctx -> cmdWarpPush(ctx.getSource())));
    }

    private static int cmdWarpAdd(FabricClientCommandSource source, String warpName, String fullName) {
        class_310 client = source.getClient();
        if (client.field_1724 == null) return 0;
        // The warp is stored at the player's current position, first locally; it only reaches the
        // API through /sch warp push.
        WarpRegistry.add(warpName, fullName, client.field_1724.method_23317(),
                client.field_1724.method_23318(), client.field_1724.method_23321());
        source.sendFeedback(text("§a✓ §fWarp §e" + warpName + " §f(" + fullName + ") toegevoegd op je positie."));
        source.sendFeedback(text("§7Gebruik §e/sch warp push §7om te uploaden naar de API."));
        return 1;
    }

    private static int cmdWarpRemove(FabricClientCommandSource source, String warpName) {
        // remove returns false when there is no local warp of that name.
        if (!WarpRegistry.remove(warpName)) {
            source.sendError(text("§cGeen lokale warp gevonden met naam §e" + warpName + "§c."));
            return 0;
        }
        source.sendFeedback(text("§a✓ §fWarp §e" + warpName + " §fverwijderd."));
        return 1;
    }

    private static int cmdWarpPush(FabricClientCommandSource source) {
        // The count shown is of local warps only, as returned by getLocal.
        source.sendFeedback(text("§7[SCH] Uploaden " + WarpRegistry.getLocal().size() + " warp(s) naar de API..."));
        LocationApiClient.pushWarps(msg -> source.sendFeedback(text(msg)));
        return 1;
    }

    // ── /sch twinkelpunt ──────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildTwinkelpuntNode() {
        // add works with or without a name; without one, cmdTwinkelAdd gets null and the entry
        // stays unnamed.
        return ClientCommandManager.literal("twinkelpunt")
                .then(ClientCommandManager.literal("add")
                        .executes(ctx -> cmdTwinkelAdd(ctx.getSource(), null))
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdTwinkelAdd(ctx.getSource(), StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("remove")
                        .then(ClientCommandManager.argument("nummer", IntegerArgumentType.integer(1))
                                .executes(ctx -> cmdTwinkelRemove(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "nummer")))))
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> cmdTwinkelList(ctx.getSource())))
                .then(ClientCommandManager.literal("save")
                        .executes(ctx -> cmdTwinkelSave(ctx.getSource())))
                .then(ClientCommandManager.literal("push")
                        .executes(ctx -> cmdTwinkelPush(ctx.getSource())));
    }

    private static int cmdTwinkelAdd(FabricClientCommandSource source, String naam) {
        class_310 client = source.getClient();
        if (client.field_1724 == null) return 0;
        // The entry returned by the registry is used for the feedback, so the message shows the
        // stored name and position.
        TwinkelpuntEntry e = TwinkelpuntRegistry.add(client.field_1724.method_23317(),
                client.field_1724.method_23318(), client.field_1724.method_23321(), naam);
        // The name part is left out when the entry has no name; the coordinates are truncated by
        // the casts.
        source.sendFeedback(text("§a✓ §fTwinkelpunt " + (e.name != null ? "§e" + e.name + " §f" : "")
                + "toegevoegd op (" + (int) e.x + ", " + (int) e.y + ", " + (int) e.z + ")."));
        return 1;
    }

    /** Numbers are the 1-based positions shown by list. */
    private static int cmdTwinkelRemove(FabricClientCommandSource source, int nummer) {
        // Converts the 1-based number from list into a 0-based index; the argument minimum of 1
        // keeps the index at 0 or more, so "remove 2" removes index 1.
        if (!TwinkelpuntRegistry.remove(nummer - 1)) {
            source.sendError(text("§cGeen twinkelpunt met nummer §e" + nummer + "§c."));
            return 0;
        }
        source.sendFeedback(text("§a✓ §fTwinkelpunt " + nummer + " verwijderd."));
        return 1;
    }

    private static int cmdTwinkelList(FabricClientCommandSource source) {
        List<TwinkelpuntEntry> all = TwinkelpuntRegistry.getAll();
        // An empty list still returns 1, since showing nothing is not a failure.
        if (all.isEmpty()) {
            source.sendFeedback(text("§7Geen twinkelpunten geconfigureerd."));
            return 1;
        }
        source.sendFeedback(text("§6Twinkelpunten (" + all.size() + "):"));
        // Numbers start at 1 to match the numbers accepted by remove.
        for (int i = 0; i < all.size(); i++) {
            TwinkelpuntEntry e = all.get(i);
            source.sendFeedback(text("§7  " + (i + 1) + ". §f" + (e.name != null ? e.name : "§8(naamloos)")
                    + " §8(" + (int) e.x + ", " + (int) e.y + ", " + (int) e.z + ")"));
        }
        return 1;
    }

    private static int cmdTwinkelSave(FabricClientCommandSource source) {
        // Writes the registry now instead of waiting for any save the registry does on its own.
        TwinkelpuntRegistry.forceSave();
        source.sendFeedback(text("§a✓ §fTwinkelpunten opgeslagen."));
        return 1;
    }

    private static int cmdTwinkelPush(FabricClientCommandSource source) {
        // The count is read before the upload starts; results arrive through the callback
        // messages.
        source.sendFeedback(text("§7[SCH] Uploaden " + TwinkelpuntRegistry.getAll().size() + " twinkelpunt(en) naar de API..."));
        LocationApiClient.pushTwinkelpunten(msg -> source.sendFeedback(text(msg)));
        return 1;
    }

    // ── F7: inventory dump ────────────────────────────────────────────────────

    /**
     * Writes the player's inventory and, with a container screen open, its slots to
     * config/sprookjescrafthelper/inventory_dump.json. Empty slots are left out.
     */
    public static void performDump(class_310 client) {
        // Without a player there is no inventory to dump and no chat to report to, so nothing is
        // written.
        if (client.field_1724 == null) return;
        JsonObject root = new JsonObject();
        // The timestamp is in milliseconds since the epoch.
        root.addProperty("timestamp", System.currentTimeMillis());
        root.addProperty("world", WorldContext.getUploadDimension());

        class_1661 inv = client.field_1724.method_31548();
        JsonArray inventory = new JsonArray();
        // Walks every slot index from 0 to method_5439 minus one; addSlot skips empty stacks, so
        // the array holds only filled slots with their real indices.
        for (int i = 0; i < inv.method_5439(); i++) addSlot(inventory, i, inv.method_5438(i));
        root.add("inventory", inventory);
        // Counts only filled inventory slots, since empty ones never reach the array.
        int count = inventory.size();

        // The container part is added only when the open screen is a class_476; with no screen or
        // another kind, the file has just the inventory.
        if (client.field_1755 instanceof class_476 screen) {
            class_1707 handler = screen.method_17577();
            // Container slot numbers restart at 0, apart from the inventory numbering; when
            // method_17388 returns 3, the loop reads handler slots 0 to 26.
            JsonArray container = new JsonArray();
            // Only the container rows; the player's own slots follow them in the handler.
            for (int i = 0; i < handler.method_17388() * 9; i++) addSlot(container, i, handler.method_7611(i).method_7677());
            root.addProperty("containerTitle", screen.method_25440().getString());
            root.add("container", container);
            // The reported total adds filled container slots to filled inventory slots.
            count += container.size();
        }

        try {
            // Directories are created first so the first dump works in a fresh config folder;
            // writeString replaces any earlier dump.
            Files.createDirectories(DUMP_FILE.getParent());
            Files.writeString(DUMP_FILE, GSON.toJson(root));
            // The path in the message is written out by hand and has to be kept in step with
            // DUMP_FILE.
            client.field_1724.method_7353(text("§a[Dump] §f" + count
                    + " items — opgeslagen in §econfig/sprookjescrafthelper/inventory_dump.json"), false);
        } catch (IOException ex) {
            // A failed write is shown in chat and not rethrown, so the key press never ends in an
            // exception.
            client.field_1724.method_7353(text("§c[Dump] §fFout bij opslaan: " + ex.getMessage()), false);
        }
    }

    private static void addSlot(JsonArray out, int slot, class_1799 stack) {
        // Empty stacks are skipped, so a slot missing from the output means it held nothing.
        if (stack.method_7960()) return;
        JsonObject item = new JsonObject();
        item.addProperty("slot", slot);
        // The item id is taken from class_7923.field_41178 for the stack's item and written as a
        // string.
        item.addProperty("item_id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
        item.addProperty("count", stack.method_7947());
        item.addProperty("name", stack.method_7964().getString());
        JsonArray lore = new JsonArray();
        // ItemNbtCompat may return null; then the lore array stays empty and the nbt field is left
        // out.
        class_2487 nbt = ItemNbtCompat.getNbt(stack);
        if (nbt != null && nbt.method_10545("display")) {
            class_2487 display = nbt.method_10562("display");
            if (display.method_10545("Lore")) {
                // Lore lines are JSON texts; the raw line is kept when it does not parse.
                class_2499 lines = display.method_10554("Lore", 8);
                for (int j = 0; j < lines.size(); j++) {
                    class_2561 line = TextCompat.fromJson(lines.method_10608(j));
                    // A line that TextCompat cannot turn into text is written raw, so no lore line
                    // is lost.
                    lore.add(line != null ? line.getString() : lines.method_10608(j));
                }
            }
        }
        // The lore key is always present, as an empty array when the item has none.
        item.add("lore", lore);
        // The whole NBT is also written as its string form, so fields not picked out above can
        // still be read from the dump.
        if (nbt != null) item.addProperty("nbt", nbt.toString());
        out.add(item);
    }
}
