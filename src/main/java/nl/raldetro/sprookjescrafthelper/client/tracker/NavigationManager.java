/*
 * Holds one navigation goal at a time: either a ride, with an optional item to buy, or another mod
 * user followed by UUID. Each setter clears the other kind of goal. tick runs every client tick.
 * It first draws markers around the start vertex of a running polygon scan. It then ends
 * navigation with a chat message on arrival, or ends it silently on a fresh key press. A followed
 * player who has shown no position for 100 ticks is dropped with a notice. getTargetPos and
 * getTargetLabel expose the current goal to other code.
 */
package nl.raldetro.sprookjescrafthelper.client.tracker;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.map.ScanPolygon;
import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;
import nl.raldetro.sprookjescrafthelper.client.online.OnlinePlayer;

@Environment(EnvType.CLIENT)
public class NavigationManager {
    /**
     * Ride being navigated to; null while following a player or when idle.
     */
    private static RideEntry target = null;
    /** Naam van het item dat de speler wilde kopen, of null. */
    private static String targetItemName = null;
    /** Vorige Shift-toestand, om een nieuwe druk (0→1) te detecteren. */
    private static boolean wasShiftDown = false;

    /** Gevolgde speler — naast de ride-navigatie. */
    private static UUID   trackedPlayerUuid = null;
    private static String trackedPlayerName = null;
    /**
     * Counts ticks in which the followed player had no usable position; reset whenever one is
     * seen.
     */
    private static int playerMissingTicks   = 0;
    private static final int PLAYER_MISSING_GRACE = 100; // ticks zonder positie → stop

    /** Stel de navigatie in op een attractie (zonder item). */
    public static void setTarget(RideEntry ride) {
        setTarget(ride, null);
    }

    /** Stel de navigatie in op een attractie met optioneel doelitem. */
    public static void setTarget(RideEntry ride, String itemName) {
        // Setting a ride drops any followed player, so the two kinds of goal never run together.
        target        = ride;
        targetItemName = itemName;
        trackedPlayerUuid = null;
        trackedPlayerName = null;
        // With this false, a key already held when the goal is set counts as a new press on the
        // next tick and clears the goal.
        wasShiftDown  = false;
        playerMissingTicks = 0;
    }

    /** Volg een andere mod-speler live zolang hij/zij positiedata blijft delen. */
    public static void setTrackedPlayer(UUID uuid, String name) {
        target = null;
        targetItemName = null;
        trackedPlayerUuid = uuid;
        trackedPlayerName = name;
        wasShiftDown = false;
        playerMissingTicks = 0;
    }

    /**
     * Leaves wasShiftDown as is; tick stops updating it while nothing is active.
     */
    public static void clearTarget() {
        target         = null;
        targetItemName = null;
        trackedPlayerUuid = null;
        trackedPlayerName = null;
        playerMissingTicks = 0;
    }

    public static String getTargetItemName() { return targetItemName; }

    public static RideEntry getTarget() { return target; }
    public static UUID getTrackedPlayerUuid() { return trackedPlayerUuid; }
    public static boolean isActive() { return target != null || trackedPlayerUuid != null; }

    public static String getTargetLabel() {
        // A followed player's name takes priority over a ride name.
        if (trackedPlayerUuid != null) return trackedPlayerName;
        return target != null ? target.name : null;
    }

    /** Geeft de wereldpositie van het huidige doel terug (nulvector als er geen is). */
    public static class_243 getTargetPos() {
        if (trackedPlayerUuid != null) {
            for (OnlinePlayer op : ModUserRegistry.getAll()) {
                if (op.uuid().equals(trackedPlayerUuid) && op.hasLocation()) {
                    // Presence data only supplies x and z here, so the height is fixed at 64.
                    return new class_243(op.x(), 64, op.z());
                }
            }
            return class_243.field_1353;
        }
        if (target == null) return class_243.field_1353;
        // The entrance wins over the box. The +0.5 aims at the block centre: entrance (10, 64, -3)
        // gives (10.5, 64, -2.5).
        if (target.entrance != null)
            return new class_243(target.entrance.x + 0.5, target.entrance.y, target.entrance.z + 0.5);
        // Box centre on each axis: x1 = 0 and x2 = 10 give x = 5.0.
        if (target.box != null)
            return new class_243(
                    (target.box.x1 + target.box.x2) / 2.0,
                    (target.box.y1 + target.box.y2) / 2.0,
                    (target.box.z1 + target.box.z2) / 2.0);
        return class_243.field_1353;
    }

    public static void tick(class_310 client) {
        if (client.field_1724 == null) return;

        // ── Vertice-markering voor actieve scan ───────────────────────────
        if (ScanPolygon.isRecording() && client.field_1687 != null) {
            ScanPolygon.Vertex sv = ScanPolygon.getStartVertex();
            // Runs only on world ticks divisible by 3, to thin out the particles.
            if (sv != null && client.field_1687.method_8510() % 3 == 0) {
                long tick = client.field_1687.method_8510();
                double py = client.field_1724.method_23318();
                for (int i = 0; i < 8; i++) {
                    // Eight points spaced 45 degrees apart; adding tick * 0.05 turns the ring a
                    // little on each run.
                    double angle = (double) i / 8 * 2 * Math.PI + tick * 0.05;
                    double px = sv.x() + Math.cos(angle) * 1.2;
                    double pz = sv.z() + Math.sin(angle) * 1.2;
                    // Two rings at radius 1.2 around the vertex, at the player's height plus 0.1
                    // and plus 2.0.
                    client.field_1687.method_8406(class_2398.field_11240, px, py + 0.1, pz, 0, 0.08, 0);
                    client.field_1687.method_8406(class_2398.field_11240, px, py + 2.0, pz, 0, 0.08, 0);
                }
            }
        }

        // Marker drawing runs even with no goal; everything below needs one.
        if (!isActive()) return;

        // ── Gevolgde speler: continu updaten vanuit presence-data ─────────
        if (trackedPlayerUuid != null) {
            OnlinePlayer trackedOp = null;
            for (OnlinePlayer op : ModUserRegistry.getAll()) {
                if (op.uuid().equals(trackedPlayerUuid)) {
                    trackedOp = op;
                    break;
                }
            }

            // A player found without a location is handled like a missing one and counts toward
            // the grace period.
            if (trackedOp != null && trackedOp.hasLocation()) {
                playerMissingTicks = 0;

                // Aankomstcheck: horizontaal binnen 4 blokken → automatisch klaar
                double dx = client.field_1724.method_23317() - trackedOp.x();
                double dz = client.field_1724.method_23321() - trackedOp.z();
                // 16 is 4 squared, so arrival means within 4 blocks horizontally: dx = 3 and dz =
                // 2 give 13, which counts as arrived.
                if (dx * dx + dz * dz <= 16.0) {
                    // Name is copied because clearTarget nulls trackedPlayerName before the
                    // message is built.
                    String name = trackedPlayerName;
                    clearTarget();
                    client.field_1724.method_7353(
                            class_2561.method_43470("§a\u2714 Je bent bij §b" + name + "§a aangekomen!"),
                            true);
                    return;
                }

                // Handmatige stop via Shift
                boolean isShiftDown = client.field_1690.field_1832.method_1434();
                // Only the change from up to down clears the goal, so holding the key does not
                // repeat.
                if (!wasShiftDown && isShiftDown) clearTarget();
                wasShiftDown = isShiftDown;
                // Returning here skips the ride checks below, which need target.
                return;
            }

            // Speler niet (meer) gevonden: na korte grace period → opruimen
            playerMissingTicks++;
            // Needs 100 ticks in a row without a position; any tick with one resets the counter.
            if (playerMissingTicks >= PLAYER_MISSING_GRACE) {
                String name = trackedPlayerName;
                clearTarget();
                client.field_1724.method_7353(
                        class_2561.method_43470("§e" + name + " §7is niet meer zichtbaar op de kaart."),
                        true);
            }
            return;
        }

        // ── Navigatie klaar? 3D bounding box check ────────────────────────
        if (target.box != null && target.box.contains(client.field_1724.method_19538())) {
            String name    = target.name;
            String itemHint = targetItemName;
            clearTarget();
            client.field_1724.method_7353(class_2561.method_43470(arrivalMessage(name, itemHint)), true);
            return;
        }

        // ── Navigatie klaar? Entrance 2D horizontaal-afstandscheck ────────
        if (target.entrance != null) {
            double dx = client.field_1724.method_23317() - (target.entrance.x + 0.5);
            double dz = client.field_1724.method_23321() - (target.entrance.z + 0.5);
            // Same 4-block horizontal radius as player following, measured from the entrance block
            // centre.
            if (dx * dx + dz * dz <= 16.0) {
                String name    = target.name;
                String itemHint = targetItemName;
                clearTarget();
                client.field_1724.method_7353(class_2561.method_43470(arrivalMessage(name, itemHint)), true);
                return;
            }
        }

        // ── Handmatige stop: 0→1 overgang van Shift ───────────────────────
        // De toestand wordt elke tick gelezen zodat wasShiftDown altijd de
        // werkelijke Shift-toestand bijhoudt.
        boolean isShiftDown = client.field_1690.field_1832.method_1434();
        // The key is read on every tick so wasShiftDown follows the real state even when no press
        // occurs.
        if (!wasShiftDown && isShiftDown) {
            clearTarget();
        }
        wasShiftDown = isShiftDown;
    }

    private static String arrivalMessage(String rideName, String itemName) {
        // A null or blank item name falls back to the plain arrival text.
        if (itemName != null && !itemName.isBlank()) {
            return "§a\u2714 Aangekomen bij §b" + rideName
                    + "§a! §fHier kun je §e" + itemName + " §fkopen.";
        }
        return "§a\u2714 Je bent bij §b" + rideName + "§a aangekomen!";
    }
}
