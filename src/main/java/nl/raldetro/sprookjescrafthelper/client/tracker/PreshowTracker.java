/*
 * Each tick works out which preshow zone the player is standing in, taking the first match in
 * config order. It then checks each configured zone trigger block. When a trigger goes from
 * inactive to active, that trigger's zone becomes the active zone and a wall-clock start time is
 * recorded. Trigger states are remembered per trigger object between ticks. onDisconnect clears
 * them, so the first tick after it only records a baseline.
 */
package nl.raldetro.sprookjescrafthelper.client.tracker;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.PreshowZone;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.ZoneTrigger;

@Environment(EnvType.CLIENT)
public class PreshowTracker {

    /** Zone waarin de speler nu op dit moment staat (null = buiten alle zones). */
    private static PreshowZone playerZone       = null;
    /** Actieve preshow-zone (fysieke trigger geactiveerd). */
    private static PreshowZone activeZone        = null;
    /**
     * Wall-clock milliseconds at which activeZone was last set; read only while activeZone is
     * non-null.
     */
    private static long        activeZoneStartMs = 0L;
    /** Vorige positie van de speler (voor teleportdetectie). */
    private static class_243   lastPos            = null;
    /** Vorige toestand van elke trigger. */
    private static final Map<ZoneTrigger, Boolean> lastTriggerState = new IdentityHashMap<>();

    // ── Publieke API ──────────────────────────────────────────────────────────

    public static PreshowZone getPlayerZone()        { return playerZone; }
    public static PreshowZone getActiveZone()        { return activeZone; }

    /** Verstreken millisecondes sinds de actieve preshow begon. */
    public static long getActiveZoneDurationMs() {
        // Reports 0 while no zone has been activated, including after onDisconnect.
        if (activeZone == null || activeZoneStartMs == 0) return 0;
        return System.currentTimeMillis() - activeZoneStartMs;
    }

    /** Reset de state bij het verlaten van de server. */
    public static void onDisconnect() {
        playerZone     = null;
        activeZone     = null;
        lastPos        = null;
        // Without prior states, no trigger can fire on the first tick back; it only records its
        // state.
        lastTriggerState.clear();
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    public static void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        class_243 pos = client.field_1724.method_19538();

        // Teleportdetectie: grote verplaatsing (kwadratische afstand > 64) wist de gecachte zone
        if (lastPos != null && pos.method_1025(lastPos) > 64.0) {
            playerZone = null;
        }
        lastPos = pos;

        // ── Bepaal in welke zone de speler zich nu bevindt ────────────────────
        PreshowZone found = null;
        // The labelled break stops at the first match, so of overlapping zones the one listed
        // first in the config wins.
        outer:
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.preshow_zones == null) continue;
            for (PreshowZone zone : ride.preshow_zones) {
                if (isInZone(zone, pos)) { found = zone; break outer; }
            }
        }
        playerZone = found;

        // ── Controleer alle triggers op toestandovergang inactief→actief ──────
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.preshow_zones == null) continue;
            for (PreshowZone zone : ride.preshow_zones) {
                if (zone.trigger == null) continue;
                ZoneTrigger t = zone.trigger;
                // Each tick builds the position of the trigger block from the trigger's stored
                // coordinates.
                class_2338 bp = new class_2338(t.x, t.y, t.z);

                boolean triggered;
                // Unknown type strings never trigger; a null type would throw, since a switch on a
                // string rejects null.
                switch (t.type) {
                    case "barrier_appear" -> triggered =
                            client.field_1687.method_8320(bp).method_27852(class_2246.field_10499);
                    case "barrier_disappear" -> triggered =
                            !client.field_1687.method_8320(bp).method_27852(class_2246.field_10499);
                    case "door_close" -> {
                        class_2680 s = client.field_1687.method_8320(bp);
                        // Triggered only when the block state has the class_2741.field_12537
                        // property and its value is false.
                        triggered = s.method_28498(class_2741.field_12537) && !s.method_11654(class_2741.field_12537);
                    }
                    default -> triggered = false;
                }

                // A null previous state means first sight, so a trigger already active at start
                // does not fire.
                Boolean prev = lastTriggerState.get(t);
                // Activeer zone bij overgang inactief (false) → actief (true)
                if (prev != null && !prev && triggered) {
                    // Several triggers firing in one tick leave the last one checked as the active
                    // zone.
                    activeZone = zone;
                    activeZoneStartMs = System.currentTimeMillis();
                }
                lastTriggerState.put(t, triggered);
            }
        }
    }

    // ── Zone-hulpmethoden ─────────────────────────────────────────────────────

    public static boolean isInZone(PreshowZone zone, class_243 pos) {
        if (zone.points == null || zone.points.size() < 3) return false;
        // Vertical band with half a block of slack: y = 60 and height = 3 accept heights from 59.5
        // to 63.5.
        if (pos.field_1351 < zone.y - 0.5 || pos.field_1351 > zone.y + zone.height + 0.5) return false;
        return pointInPolygon(zone.points, pos.field_1352, pos.field_1350);
    }

    /**
     * Even-odd ray test: counts polygon edges crossed to the right of the point, and an odd count
     * means inside.
     */
    private static boolean pointInPolygon(List<int[]> polygon, double px, double pz) {
        int n = polygon.size();
        boolean inside = false;
        int j = n - 1;
        for (int i = 0; i < n; i++) {
            // Vertex block coordinates are shifted to block centres, so a corner at (0, 0) becomes
            // (0.5, 0.5).
            double xi = polygon.get(i)[0] + 0.5, zi = polygon.get(i)[1] + 0.5;
            double xj = polygon.get(j)[0] + 0.5, zj = polygon.get(j)[1] + 0.5;
            // The strict half-open height test skips horizontal edges, so zj - zi is never zero
            // here. Example: a square with corners 0.5 and 4.5 and point (2, 2) gets one crossing,
            // at x = 4.5, so it is inside.
            if ((zi > pz) != (zj > pz) && px < (xj - xi) * (pz - zi) / (zj - zi) + xi)
                inside = !inside;
            j = i;
        }
        return inside;
    }
}
