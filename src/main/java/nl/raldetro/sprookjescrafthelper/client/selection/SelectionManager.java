package nl.raldetro.sprookjescrafthelper.client.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;

import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.PreshowZone;
import nl.raldetro.sprookjescrafthelper.client.config.RideBox;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.ZoneTrigger;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundEntry;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundRegistry;

/**
 * Beheert de actieve zoneselectie-modus.
 * <p>
 * Werking:
 * <ol>
 *   <li>Roep {@link #start} aan om een ride-context te openen en een modus in te stellen.</li>
 *   <li>Per punt: {@link #addPoint} voegt de locatie toe aan de polygoon.</li>
 *   <li>Sluit de polygoon door opnieuw bij het eerste punt te komen (binnen {@link #CLOSING_DISTANCE} blokken).</li>
 *   <li>{@link #autoApply} slaat de bounding box automatisch op naar ride/speeltuin-config.</li>
 * </ol>
 * <p>
 * Polygoon-hoekpunten worden opgeslagen als<br>
 * "polygon": [[x1,z1],[x2,z2],...] in de config.<br>
 * Rechthoeken (minder dan 3 punten) blijven compatibel via de bounding box-velden.
 */
@Environment(EnvType.CLIENT)
public class SelectionManager {

    /** Maximale afstand (blokken) tot het eerste punt om de polygoon als voltooid te beschouwen. */
    public static final double CLOSING_DISTANCE = 2.5;

    // ── Modus ───────────────────────────────────────────────────────────────
    /** Huidige selectiemodus — bepaalt waarop autoApply() de box toepast. */
    @Environment(EnvType.CLIENT)
    public enum Mode {
        /** Selectie voor de instapzone (ride.box). */
        INSTAP_BOX,
        /** Selectie voor de timer-startzone (ride.timer_start_box). */
        TIMER_BOX,
        /** Selectie voor de eindzone (ride.end_box). */
        END_BOX,
        /** Selectie voor de medewerker-zone (ride.medewerker_zone). */
        MEDEWERKER_BOX,
        /** Selectie van een preshow-zone (zie buildPreshowZone()). */
        PRESHOW_ZONE,
        /** Selectie voor het speeltuin-gebied (PlaygroundEntry.area). */
        PLAYGROUND_BOX
    }

    // ── Actieve ride-context ────────────────────────────────────────────────
    private static String activeRideName = null;
    /** Directe referentie naar de RideEntry object — geen naam-opzoeking nodig. */
    private static RideEntry targetRide = null;
    /** Directe referentie naar de PlaygroundEntry object — geen naam-opzoeking nodig. */
    private static PlaygroundEntry targetPlayground = null;
    /**
     * Only read by autoApply and buildBox; cancel resets it to INSTAP_BOX so a stale mode never
     * targets the wrong field.
     */
    private static Mode mode = Mode.INSTAP_BOX;
    /**
     * Half-height of the saved zone in blocks; setHeight keeps it at 1 or more, and each new
     * session starts again at 3.
     */
    private static int pendingHeight = 3;
    /** Speler's Y-coördinaat op het moment van start() — als pivot voor de zone-hoogte. */
    private static double startPlayerY = 64.0;
    /** Trigger-voorwaarde voor de aankomende PRESHOW_ZONE selectie (optioneel). */
    private static ZoneTrigger pendingZoneTrigger = null;

    /**
     * Corner points in the order they were placed; the polygon stored in the config keeps this
     * order, so it must not be sorted.
     */
    private static final List<class_243> points = new ArrayList<>();

    // ── Publieke API ─────────────────────────────────────────────────────────

    /**
     * Start een nieuwe selectiesessie.
     * Eerder verzamelde punten worden gewist.
     *
     * @param ride       De {@link RideEntry} die aangepast moet worden bij autoApply() — rechtstreeks opgeslagen.
     * @param selMode    welk veld is doelwit (instapzone, timer-startzone, eindzone, medewerker-zone of preshow).
     * @param playerY    huidige Y-coördinaat van de speler — pivot voor de zone-hoogte.
     */
    public static void start(RideEntry ride, Mode selMode, double playerY) {
        // Dereferences ride, so a null ride fails here before any state has changed.
        activeRideName      = ride.name;
        targetRide          = ride;
        // Clearing the other target is needed because autoApply picks the entry name from
        // whichever target is non-null.
        targetPlayground    = null;
        mode                = selMode;
        pendingHeight       = 3;
        // pendingZoneTrigger is not reset here, so a trigger set before start() survives into the
        // new session.
        startPlayerY        = playerY;
        points.clear();
    }

    /**
     * Start een selectiesessie voor een speeltuin-gebied.
     */
    public static void startForPlayground(PlaygroundEntry playground, double playerY) {
        // The playground name reuses activeRideName so that isActive() works the same for both
        // kinds of session.
        activeRideName      = playground.name;
        targetPlayground    = playground;
        targetRide          = null;
        mode                = Mode.PLAYGROUND_BOX;
        pendingHeight       = 3;
        startPlayerY        = playerY;
        points.clear();
    }

    /**
     * Verwijdert het laatst toegevoegde punt.
     *
     * @return nieuw aantal punten, of -1 als de lijst al leeg was
     */
    public static int removeLastPoint() {
        // Returning -1 lets the caller tell "list was already empty" apart from "the last point
        // was removed", which returns 0.
        if (points.isEmpty()) return -1;
        points.remove(points.size() - 1);
        return points.size();
    }

    /** Annuleert de actieve selectiesessie. Bestaande opgeslagen data blijft intact. */
    public static void cancel() {
        activeRideName      = null;
        targetRide          = null;
        targetPlayground    = null;
        mode                = Mode.INSTAP_BOX;
        pendingHeight       = 3;
        pendingZoneTrigger  = null;
        points.clear();
    }

    /**
     * Voegt een nieuw polygoon-punt toe op {@code pos} (voetpositie van de speler).
     *
     * @return {@code true} als dit punt automatisch de polygoon heeft gesloten
     *         (nabij het eerste punt); {@code false} als het punt gewoon werd toegevoegd.
     */
    public static boolean addPoint(class_243 pos) {
        // Closing is only checked from 3 points on, because fewer corners cannot form a polygon;
        // before that, points near the first one are simply added.
        if (points.size() >= 3) {
            class_243 first = points.get(0);
            double dx = pos.field_1352 - first.field_1352;
            double dz = pos.field_1350 - first.field_1350;
            // Only the horizontal distance counts, so a player on a different floor can still
            // close the polygon. Example: dx 2, dz 1.5 gives 2.5, which closes it exactly at the
            // limit.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist <= CLOSING_DISTANCE) {
                // Polygoon gesloten — sla pos niet op als extra punt
                return true;
            }
        }
        // A closing click is never stored, so the first point is not repeated at the end of the
        // list.
        points.add(pos);
        return false;
    }

    /** Stel de aankomende hoogte in voor de opgeslagen zone (omhoog en omlaag vanaf het spelerniveau bij start). */
    public static void setHeight(int h) {
        // Values of 0 or less become 1, so the zone always spans at least 2 blocks vertically.
        pendingHeight = Math.max(1, h);
    }

    /** Geeft {@code true} als er een actieve selectiesessie is. */
    public static boolean isActive() { return activeRideName != null; }

    public static String getActiveRideName() { return activeRideName; }
    public static RideEntry getTargetRide() { return targetRide; }
    public static PlaygroundEntry getTargetPlayground() { return targetPlayground; }
    public static Mode getMode() { return mode; }
    public static int getPointCount() { return points.size(); }
    public static int getPendingHeight() { return pendingHeight; }

    /** Stel de trigger-voorwaarde in voor de aankomende PRESHOW_ZONE selectie. */
    public static void setPendingZoneTrigger(ZoneTrigger t) { pendingZoneTrigger = t; }
    /** Geeft de pending trigger terug, of null. */
    public static ZoneTrigger getPendingZoneTrigger() { return pendingZoneTrigger; }

    /**
     * A read-only view for rendering; it reflects later changes to the list but cannot change it.
     */
    public static List<class_243> getPoints() { return Collections.unmodifiableList(points); }

    /**
     * Geeft de horizontale afstand (X/Z) terug van {@code pos} naar de eerste polygoon-hoekpunt.
     * Retourneert {@code -1} als er minder dan 3 punten zijn verzameld (polygoon niet gestart).
     */
    public static double distanceToFirstPoint(class_243 pos) {
        // Uses the same threshold as addPoint, so -1 means "closing is not possible yet" instead
        // of a real distance.
        if (points.size() < 3) return -1;
        class_243 first = points.get(0);
        double dx = pos.field_1352 - first.field_1352;
        double dz = pos.field_1350 - first.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ── Box berekenen ────────────────────────────────────────────────────────

    /**
     * Bouwt een bounding box vanuit de verzamelde punten.
     * De box dekt ±{@link #pendingHeight} blokken rond het hoogteniveau van de speler bij {@link #start}.
     * Vereist minimaal 2 punten. Als er 3+ punten zijn (polygoon), wordt de exacte
     * omtrek als {@link RideBox#polygon} opgeslagen voor nauwkeurige detectie.
     *
     * @return de gevulde {@link RideBox}, of {@code null} als er te weinig punten zijn
     */
    public static RideBox buildBox() {
        // The getAsDouble calls below need a non-empty list; this check also rejects a single
        // point, which would give a zero-width box.
        if (points.size() < 2) return null;
        double minX = points.stream().mapToDouble(v -> v.field_1352).min().getAsDouble();
        double minZ = points.stream().mapToDouble(v -> v.field_1350).min().getAsDouble();
        double maxX = points.stream().mapToDouble(v -> v.field_1352).max().getAsDouble();
        double maxZ = points.stream().mapToDouble(v -> v.field_1350).max().getAsDouble();
        // Height is measured from the Y at start() rather than from the points. Example:
        // startPlayerY 64.7 with height 3 gives y1 61 and y2 67.
        double y1 = Math.floor(startPlayerY) - pendingHeight;
        double y2 = Math.floor(startPlayerY) + pendingHeight;
        // The +1 makes the maximum edge exclusive so the last block column is included. Example: x
        // 10.3 to 14.8 becomes 10 to 16.
        RideBox box = new RideBox(
            Math.floor(minX), y1, Math.floor(minZ),
            Math.ceil(maxX) + 1, y2, Math.ceil(maxZ) + 1
        );
        // Sla de exacte polygon-hoekpunten op als er 3+ punten zijn
        if (points.size() >= 3) {
            List<int[]> polygon = new ArrayList<>();
            for (class_243 p : points) {
                // Corners are floored to block coordinates; the outer box uses ceil+1, so it
                // always encloses these corners.
                polygon.add(new int[]{(int) Math.floor(p.field_1352), (int) Math.floor(p.field_1350)});
            }
            box.polygon = polygon;
        }
        return box;
    }

    /** @deprecated yMargin wordt genegeerd — gebruik {@link #buildBox()} in plaats daarvan. */
    @Deprecated
    public static RideBox buildBox(int yMargin) { return buildBox(); }

    /**
     * Bouwt een {@link PreshowZone} vanuit de verzamelde polygoonhoekpunten.
     * De zone heeft een polygon + y (min y van de punten) + hoogte (pendingHeight).
     * Retourneert {@code null} buiten de PRESHOW_ZONE-modus of als er onvoldoende punten zijn (minstens 3 vereist).
     */
    public static PreshowZone buildPreshowZone(String label) {
        // Unlike buildBox, the height here starts at the lowest Y of the points, not at
        // startPlayerY, and the trigger is taken from pendingZoneTrigger.
        if (mode != Mode.PRESHOW_ZONE || points.size() < 3) return null;
        double minY = points.stream().mapToDouble(v -> v.field_1351).min().getAsDouble();
        PreshowZone zone = new PreshowZone();
        zone.label   = label;
        zone.y       = (int) Math.floor(minY);
        zone.height  = pendingHeight;
        zone.trigger = pendingZoneTrigger;
        for (class_243 p : points) {
            zone.points.add(new int[]{(int) Math.floor(p.field_1352), (int) Math.floor(p.field_1350)});
        }
        return zone;
    }

    /** @deprecated yMargin wordt genegeerd — gebruik {@link #buildBox()} in plaats daarvan. */
    @Deprecated
    public static RideBox calculateBox(int yMargin) { return buildBox(); }

    // ── Preview en auto-apply ────────────────────────────────────────────────

    /**
     * Korte tekst-samenvatting van de huidige selectie voor de HUD-preview.
     */
    public static String previewBoxString() {
        int n = points.size();
        if (n < 2) return "(nog niet genoeg punten)";
        // With 3 or more points the box is not shown, because it is only saved once the polygon is
        // closed.
        if (n >= 3) {
            class_243 first = points.get(0);
            return n + " punten — sluit dicht bij (" + (int) first.field_1352
                    + ", " + (int) first.field_1350 + ") om op te slaan";
        }
        RideBox box = buildBox();
        if (box == null) return "(nog niet genoeg punten)";
        return String.format("(%d,%d,%d) → (%d,%d,%d)",
            (int) box.x1, (int) box.y1, (int) box.z1,
            (int) box.x2, (int) box.y2, (int) box.z2);
    }

    /** @deprecated yMargin wordt genegeerd — gebruik {@link #previewBoxString()} in plaats daarvan. */
    @Deprecated
    public static String previewBoxString(int yMargin) { return previewBoxString(); }

    /**
     * Slaat de verzamelde punten op als bounding box in de ride/speeltuin-config,
     * gemarkeerd als polygoon als er 3+ punten zijn, en kondigt het resultaat aan in de chat.
     * Roept {@link #cancel()} aan als alles gelukt is.
     *
     * @param player de speler die de selectie heeft uitgevoerd (voor chat-feedback)
     */
    public static void autoApply(class_1657 player) {
        // A session with no target returns without clearing anything, so the points stay
        // available.
        if (!isActive() || (targetRide == null && targetPlayground == null)) return;
        RideBox box = buildBox();
        // Fewer than 2 points also returns without clearing, so the player can keep adding points.
        if (box == null) return;

        String entryName = targetRide != null ? targetRide.name
            : (targetPlayground != null ? targetPlayground.name : "?");

        // PRESHOW_ZONE writes nothing here, but the chat messages and cancel() below still run, so
        // the points are thrown away.
        switch (mode) {
            case INSTAP_BOX    -> { targetRide.box             = box; ConfigManager.save(); }
            case TIMER_BOX     -> { targetRide.timer_start_box = box; ConfigManager.save(); }
            case END_BOX       -> { targetRide.end_box         = box; ConfigManager.save(); }
            case MEDEWERKER_BOX -> { targetRide.medewerker_zone = box; ConfigManager.save(); }
            // The extra null check is needed because only this branch targets the playground; the
            // ride branches assume targetRide is set.
            case PLAYGROUND_BOX -> { if (targetPlayground != null) { targetPlayground.area = box; PlaygroundRegistry.save(); } }
            case PRESHOW_ZONE  -> { /* PRESHOW_ZONE gebruikt buildPreshowZone() */ }
        }
        String modeNl = switch (mode) {
            case INSTAP_BOX    -> "Instapzone";
            case TIMER_BOX     -> "Timer-startzone";
            case END_BOX       -> "Eindzone";
            case MEDEWERKER_BOX -> "Medewerker-zone";
            case PRESHOW_ZONE  -> "Preshow-zone";
            case PLAYGROUND_BOX -> "Speeltuin-gebied";
        };
        // pts is 0 for a two-point rectangle, which produces the text "rechthoek".
        int pts = box.polygon != null ? box.polygon.size() : 0;
        String shape = pts >= 3 ? pts + "-hoekig polygoon" : "rechthoek";
        player.method_7353(class_2561.method_43470(
            "§a✓ §f" + modeNl + " opgeslagen voor §e" + entryName + " §f(" + shape + ")"
        ), false);
        player.method_7353(class_2561.method_43470(
            "§7  Bounding box: ("
            + (int) box.x1 + ", " + (int) box.y1 + ", " + (int) box.z1
            + ") → ("
            + (int) box.x2 + ", " + (int) box.y2 + ", " + (int) box.z2 + ")"
        ), false);
        // Cancelling only after the chat messages is needed because they read the active state
        // before it is cleared.
        cancel();
    }
}
