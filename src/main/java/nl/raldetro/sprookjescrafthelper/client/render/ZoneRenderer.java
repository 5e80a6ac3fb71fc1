/*
 * Draws outlines and floating labels for the ride passed to show(), the points of an active
 * SelectionManager selection and a ScanPolygon while it records, once per frame from the Fabric
 * AFTER_TRANSLUCENT world-render event hooked up by register(). All state lives in static fields.
 * visibleRide gates most of the drawing. barrierCache is refilled by tick() every twentieth call
 * with matching positions around the player and is read back by the render pass. The render pass
 * shifts the matrix stack by the negative camera position, so every helper takes world
 * coordinates. All boxes and lines go into one buffer taken from the frame's consumers. register()
 * must run for anything to appear, and tick() must be called every client tick for barrier boxes
 * to show up.
 */
package nl.raldetro.sprookjescrafthelper.client.render;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import nl.raldetro.sprookjescrafthelper.client.compat.VertexCompat;
import nl.raldetro.sprookjescrafthelper.client.config.BarrierTrigger;
import nl.raldetro.sprookjescrafthelper.client.config.PreshowZone;
import nl.raldetro.sprookjescrafthelper.client.config.RideBox;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.TriggerPos;
import nl.raldetro.sprookjescrafthelper.client.config.ZoneTrigger;
import nl.raldetro.sprookjescrafthelper.client.map.ScanPolygon;
import nl.raldetro.sprookjescrafthelper.client.selection.SelectionManager;

import org.joml.Matrix4f;

/**
 * Toont zones als wireframe-outlines in-game:
 *
 * <ul>
 *   <li><b>Groen</b>  — instapzone</li>
 *   <li><b>Geel</b>   — timer-startzone</li>
 *   <li><b>Rood</b>   — eindzone</li>
 *   <li><b>Wit</b>    — toegangspunt (entrance)</li>
 *   <li><b>Oranje</b> — deurtriggers van de preshow</li>
 *   <li><b>Magenta/Cyaan</b> — barrier-triggers; magenta = fase, cyaan = walk-activate</li>
 *   <li><b>Verschillende kleuren</b> — preshow-zones (polygoon + trigger)</li>
 *   <li><b>Roze</b> — alle barrier-blokken gevonden in-wereld</li>
 *   <li><b>Kleur per modus</b> — actieve selectiemodus-punten (tijdens opname)</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class ZoneRenderer {

    // ── Toestand ──────────────────────────────────────────────────────────────
    private static RideEntry visibleRide = null;

    /** Kleurenpalet voor preshow-zones. */
    private static final float[][] ZONE_COLORS = {
        {0.4f, 0.7f, 1.0f},  // lichtblauw
        {0.4f, 1.0f, 0.6f},  // lichtgroen
        {1.0f, 0.8f, 0.3f},  // geel
        {0.9f, 0.4f, 1.0f},  // paars
        {0.3f, 1.0f, 1.0f},  // aqua
        {1.0f, 0.5f, 0.5f},  // zalmroze
    };

    // ── Barrier-cache ─────────────────────────────────────────────────────────
    private static final Set<class_2338> barrierCache = new HashSet<>();
    /**
     * Counts tick() calls since the last scan. A scan runs when the incremented value reaches 20.
     */
    private static int barrierScanTick = 0;

    // ── Initialisatie ─────────────────────────────────────────────────────────

    /** Registreert de wereld-renderer. */
    public static void register() {
        // onWorldRender then runs once per frame, after translucent world geometry has been
        // rendered.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(ZoneRenderer::onWorldRender);
    }

    // ── Publieke API ──────────────────────────────────────────────────────────

    /** Toont alle zones van de meegegeven ride. */
    public static void show(RideEntry ride) {
        visibleRide = ride;
        // With the counter at 20, the next tick raises it to 21, which passes the < 20 check and
        // scans at once instead of waiting up to 20 ticks.
        barrierScanTick = 20; // forceer onmiddellijk een scan bij het volgende tick
    }

    /** Verbergt alle zones. */
    public static void hide() {
        visibleRide = null;
        // barrierScanTick is left as it is, because show() sets it again. Clearing here means a
        // later show() starts with no barrier boxes until its forced scan fills the set.
        barrierCache.clear();
    }

    /** Roep elke client-tick aan om de barrier-cache te verversen. */
    public static void tick(class_310 client) {
        if (visibleRide == null) return;
        if (client.field_1724 == null || client.field_1687 == null) return;
        // Example: right after a scan the counter is 0, so calls 1 to 19 return here and the 20th
        // call scans, giving one scan per 20 ticks.
        if (++barrierScanTick < 20) return;
        barrierScanTick = 0;

        // The set is rebuilt from scratch, so positions that no longer match drop out instead of
        // lingering.
        barrierCache.clear();
        class_2338 center = client.field_1724.method_24515();
        // dx, dy and dz each run from -24 to 24, so one scan checks 49 × 49 × 49 = 117,649
        // positions.
        int radius = 24;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 pos = center.method_10069(dx, dy, dz);
                    // Only positions whose state matches class_2246.field_10499 are kept, stored
                    // as the result of method_10062. The HashSet ignores duplicates.
                    if (client.field_1687.method_8320(pos).method_27852(class_2246.field_10499))
                        barrierCache.add(pos.method_10062());
                }
            }
        }
    }

    /** Geeft de momenteel zichtbare ride terug, of {@code null}. */
    public static RideEntry getVisibleRide() {
        return visibleRide;
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private static void onWorldRender(WorldRenderContext context) {
        // Drawing goes ahead if any of three sources is active: a visible ride, an active
        // selection or a recording scan polygon.
        boolean hasScanPolygon = ScanPolygon.isRecording();
        if (visibleRide == null && !SelectionManager.isActive() && !hasScanPolygon) return;

        class_4597 consumers = context.consumers();
        // These early returns come before the matrix push below, so there is nothing to pop when
        // they fire.
        if (consumers == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        class_4587 matrices = context.matrixStack();

        class_243 camPos = context.camera().method_19326();
        matrices.method_22903();
        // After this translate, world coordinates given to the helpers end up relative to the
        // camera. The pop at the end of the method must stay paired with this push.
        matrices.method_22904(-camPos.field_1352, -camPos.field_1351, -camPos.field_1350);

        // ── Gekoppelde rit ────────────────────────────────────────────────────
        if (visibleRide != null) {
            // Ride zones are drawn as follows: box in green (0, 1, 0), timer_start_box in yellow
            // and end_box in red (1, 0.2, 0.2). Each is drawn as a polygon prism if it has at
            // least three corners.
            if (visibleRide.box != null)
                drawRideZone(matrices, consumers, visibleRide.box, 0f, 1f, 0f, 0.9f);

            if (visibleRide.timer_start_box != null)
                drawRideZone(matrices, consumers, visibleRide.timer_start_box, 1f, 1f, 0f, 0.9f);

            if (visibleRide.end_box != null)
                drawRideZone(matrices, consumers, visibleRide.end_box, 1f, 0.2f, 0.2f, 0.9f);

            if (visibleRide.entrance != null) {
                TriggerPos ep = visibleRide.entrance;
                // The entrance block is outlined with a 0.08 margin on every side, giving a
                // 1.16-block white cube slightly wider than the block itself.
                drawBox(matrices, consumers, new RideBox(
                    ep.x - 0.08, ep.y - 0.08, ep.z - 0.08,
                    ep.x + 1.08, ep.y + 1.08, ep.z + 1.08), 1f, 1f, 1f, 1f);
            }

            if (visibleRide.preshow_door_triggers != null) {
                for (TriggerPos tp : visibleRide.preshow_door_triggers) {
                    // Door triggers use a smaller 0.05 margin, giving 1.1-block orange (1, 0.5, 0)
                    // cubes.
                    drawBox(matrices, consumers, new RideBox(
                        tp.x - 0.05, tp.y - 0.05, tp.z - 0.05,
                        tp.x + 1.05, tp.y + 1.05, tp.z + 1.05), 1f, 0.5f, 0f, 0.9f);
                }
            }

            if (visibleRide.preshow_barrier_triggers != null) {
                for (BarrierTrigger bt : visibleRide.preshow_barrier_triggers) {
                    // "walk_activate".equals also copes with a null type, which falls to the phase
                    // colour. walk_activate gives (0, 1, 1) and anything else gives (1, 0.2, 1);
                    // blue is 1 in both cases.
                    boolean walkActivate = "walk_activate".equals(bt.type);
                    float r = walkActivate ? 0f : 1f;
                    float g = walkActivate ? 1f : 0.2f;
                    drawBox(matrices, consumers, new RideBox(
                        bt.x - 0.05, bt.y - 0.05, bt.z - 0.05,
                        bt.x + 1.05, bt.y + 1.05, bt.z + 1.05), r, g, 1f, 0.9f);
                }
            }
        }

        // ── Preshow-zones (los van rit maar gekoppeld aan zichtbare rit) ──────
        if (visibleRide != null && visibleRide.preshow_zones != null) {
            for (int zi = 0; zi < visibleRide.preshow_zones.size(); zi++) {
                PreshowZone zone = visibleRide.preshow_zones.get(zi);
                // The six palette colours repeat by index, so zone 0 and zone 6 are both light
                // blue. The label section below uses the same index, so each zone and its label
                // match.
                float[] c = ZONE_COLORS[zi % ZONE_COLORS.length];

                // Polygoon-omtrek
                drawPolygonZone(matrices, consumers, zone, c[0], c[1], c[2], 0.9f);

                // Trigger-blok
                if (zone.trigger != null) {
                    ZoneTrigger t = zone.trigger;
                    // The trigger cube uses the zone's colour at full alpha, slightly stronger
                    // than the 0.9 polygon outline.
                    drawBox(matrices, consumers, new RideBox(
                        t.x - 0.05, t.y - 0.05, t.z - 0.05,
                        t.x + 1.05, t.y + 1.05, t.z + 1.05), c[0], c[1], c[2], 1f);
                }
            }
        }

        // ── Barrier-blokken (altijd zichtbaar als zone actief is) ─────────────
        if (visibleRide != null) {
            for (class_2338 bp : barrierCache) {
                // Each cached position becomes a unit cube from its integer corner to corner + 1
                // on every axis, drawn in pink (1, 0.2, 0.6).
                drawBox(matrices, consumers, new RideBox(
                    bp.method_10263(), bp.method_10264(), bp.method_10260(),
                    bp.method_10263() + 1, bp.method_10264() + 1, bp.method_10260() + 1), 1f, 0.2f, 0.6f, 0.85f);
            }
        }

        // ── Actieve selectiemodus: gemarkeerde punten + verticale wanden ─────
        if (SelectionManager.isActive()) {
            SelectionManager.Mode selMode = SelectionManager.getMode();
            // This switch expression names each Mode constant and has no default. Adding a
            // constant to Mode therefore stops it compiling until a colour is given here.
            float[] color = switch (selMode) {
                case INSTAP_BOX     -> new float[]{0.2f, 1f, 0.2f};
                case TIMER_BOX      -> new float[]{1f, 1f, 0.2f};
                case END_BOX        -> new float[]{1f, 0.3f, 0.3f};
                case MEDEWERKER_BOX -> new float[]{1f, 0.6f, 0f};
                case PRESHOW_ZONE   -> new float[]{0.4f, 0.7f, 1f};
                case PLAYGROUND_BOX -> new float[]{0.3f, 0.9f, 0.4f};
            };
            float r = color[0], g = color[1], b = color[2];

            List<class_243> pts = SelectionManager.getPoints();

            // Gemarkeerde hoekpunten als blokken
            for (class_243 pt : pts) {
                // Each selected point is outlined as a 1.16-block cube, like the entrance marker,
                // in the mode's colour.
                drawBox(matrices, consumers, new RideBox(
                    pt.field_1352 - 0.08, pt.field_1351 - 0.08, pt.field_1350 - 0.08,
                    pt.field_1352 + 1.08, pt.field_1351 + 1.08, pt.field_1350 + 1.08), r, g, b, 1f);
            }

            if (pts.size() >= 2) {
                int n = pts.size();
                // The floor is the lowest point's y rounded down, and the top adds
                // getPendingHeight(). Example: points at y 64.0 and 65.7 with height 5 give floor
                // 64 and top 69. getAsDouble cannot fail here because there are at least two
                // points.
                double yFloor = Math.floor(pts.stream().mapToDouble(v -> v.field_1351).min().getAsDouble());
                double yTop   = yFloor + SelectionManager.getPendingHeight();

                // Bodem- en toplijnen + dunne verticale zijlijnen
                for (int i = 0; i < n - 1; i++) {
                    // Each consecutive pair draws a floor edge, a top edge and a vertical at the
                    // 'from' point. x and z are shifted by 0.5 to the block's middle.
                    class_243 from = pts.get(i), to = pts.get(i + 1);
                    drawLine(matrices, consumers,
                        from.field_1352 + .5, yFloor, from.field_1350 + .5, to.field_1352 + .5, yFloor, to.field_1350 + .5, r, g, b, 0.7f);
                    drawLine(matrices, consumers,
                        from.field_1352 + .5, yTop, from.field_1350 + .5, to.field_1352 + .5, yTop, to.field_1350 + .5, r, g, b, 0.5f);
                    drawLine(matrices, consumers,
                        from.field_1352 + .5, yFloor, from.field_1350 + .5, from.field_1352 + .5, yTop, from.field_1350 + .5, r, g, b, 0.5f);
                }

                // Laatste vertex: zijlijn + sluitlus
                class_243 last = pts.get(n - 1);
                // The loop only adds verticals at 'from' points, so the last point's vertical is
                // drawn here.
                drawLine(matrices, consumers,
                    last.field_1352 + .5, yFloor, last.field_1350 + .5, last.field_1352 + .5, yTop, last.field_1350 + .5, r, g, b, 0.5f);
                // Closing the shape needs three points; with only two it is a single wall. The
                // last-to-first edges are drawn fainter, at alpha 0.3.
                if (n >= 3) {
                    class_243 first = pts.get(0);
                    drawLine(matrices, consumers,
                        last.field_1352 + .5, yFloor, last.field_1350 + .5, first.field_1352 + .5, yFloor, first.field_1350 + .5, r, g, b, 0.3f);
                    drawLine(matrices, consumers,
                        last.field_1352 + .5, yTop, last.field_1350 + .5, first.field_1352 + .5, yTop, first.field_1350 + .5, r, g, b, 0.3f);
                }
            }
        }

        // ── Scan-polygoon: randen en verticale balk per punt ─────────────────
        List<ScanPolygon.Vertex> verts = ScanPolygon.getVertices();
        // Vertices are fetched before the check, but the polygon is drawn only while recording and
        // when it has at least one vertex.
        if (ScanPolygon.isRecording() && !verts.isEmpty() && client.field_1724 != null) {
            double py = client.field_1724.method_23318();
            double yBot = py - 1.0;   // 1 blok onder spelerhoogte
            // The band runs from one block below to three blocks above py, the value from
            // method_23318. Example: py 70.0 spans 69 to 73.
            double yTop = py + 3.0;   // 3 blokken boven spelerhoogte → totaal 4
            int n = verts.size();
            boolean closed = ScanPolygon.isClosed();

            for (int i = 0; i < n; i++) {
                ScanPolygon.Vertex v = verts.get(i);
                // An open polygon skips the edge leaving its last vertex, while a closed one wraps
                // to the first through (i + 1) % n. With one vertex and closed set, next is the
                // same vertex and drawLine skips the zero-length lines.
                boolean drawEdge = i < n - 1 || closed;
                if (drawEdge) {
                    ScanPolygon.Vertex next = verts.get((i + 1) % n);
                    // Horizontale bodemlijn
                    drawLine(matrices, consumers, v.x(), yBot, v.z(), next.x(), yBot, next.z(), 1f, 0.1f, 0.1f, 0.9f);
                    // Horizontale toplijn
                    drawLine(matrices, consumers, v.x(), yTop, v.z(), next.x(), yTop, next.z(), 1f, 0.1f, 0.1f, 0.6f);
                }
                // Verticale balk op elk punt
                drawLine(matrices, consumers, v.x(), yBot, v.z(), v.x(), yTop, v.z(), 1f, 0.3f, 0.3f, 0.8f);
            }

            // Klein kruis op eerste punt (1 blok breed)
            ScanPolygon.Vertex start = verts.get(0);
            double half = 0.5;
            // The white cross at the first vertex is one block wide on x and on z (half = 0.5 each
            // way) and sits at py + 1. Unlike the selection lines, vertex x and z are used without
            // a 0.5 shift.
            drawLine(matrices, consumers, start.x() - half, py + 1, start.z(), start.x() + half, py + 1, start.z(), 1f, 1f, 1f, 1f);
            drawLine(matrices, consumers, start.x(), py + 1, start.z() - half, start.x(), py + 1, start.z() + half, 1f, 1f, 1f, 1f);
        }

        // ── Labels ────────────────────────────────────────────────────────────
        if (visibleRide != null) {
            // Zone labels sit 0.4 above each zone's top (y2), placed by boxCenter, in colours
            // matching the outlines.
            if (visibleRide.box != null)
                drawLabel(matrices, consumers, context, boxCenter(visibleRide.box, 0.4), "Instapzone", 0x55FF55);
            if (visibleRide.timer_start_box != null)
                drawLabel(matrices, consumers, context, boxCenter(visibleRide.timer_start_box, 0.4), "Timer-startzone", 0xFFFF55);
            if (visibleRide.end_box != null)
                drawLabel(matrices, consumers, context, boxCenter(visibleRide.end_box, 0.4), "Eindzone", 0xFF5555);
            if (visibleRide.entrance != null) {
                TriggerPos ep = visibleRide.entrance;
                // Point labels sit over the block's middle, at +0.5 on x and z, and 1.7 above its
                // y.
                drawLabel(matrices, consumers, context,
                    new class_243(ep.x + 0.5, ep.y + 1.7, ep.z + 0.5), "Toegangspunt", 0xFFFFFF);
            }
            if (visibleRide.preshow_door_triggers != null) {
                for (int i = 0; i < visibleRide.preshow_door_triggers.size(); i++) {
                    TriggerPos tp = visibleRide.preshow_door_triggers.get(i);
                    // Phase 0 gets the plain label. Other phases show phase + 1, so phase 1 reads
                    // "Deurtrigger f2".
                    String label = tp.phase == 0 ? "Deurtrigger" : "Deurtrigger f" + (tp.phase + 1);
                    drawLabel(matrices, consumers, context,
                        new class_243(tp.x + 0.5, tp.y + 1.7, tp.z + 0.5), label, 0xFFAA00);
                }
            }
            if (visibleRide.preshow_barrier_triggers != null) {
                for (BarrierTrigger bt : visibleRide.preshow_barrier_triggers) {
                    boolean walkActivate = "walk_activate".equals(bt.type);
                    String label = walkActivate ? "Barrier (instap)" : "Barrier (fase)";
                    int color = walkActivate ? 0x55FFFF : 0xFF55FF;
                    drawLabel(matrices, consumers, context,
                        new class_243(bt.x + 0.5, bt.y + 1.7, bt.z + 0.5), label, color);
                }
            }
        }

        if (visibleRide != null && visibleRide.preshow_zones != null) {
            for (int zi = 0; zi < visibleRide.preshow_zones.size(); zi++) {
                PreshowZone zone = visibleRide.preshow_zones.get(zi);
                float[] c = ZONE_COLORS[zi % ZONE_COLORS.length];

                // Label boven het midden van het polygoon
                if (zone.points != null && !zone.points.isEmpty()) {
                    // The label sits over the average of the block-centred points, at the zone's
                    // top plus 0.4. It needs only one point, so zones with one or two points get a
                    // label but no polygon outline.
                    double cx = zone.points.stream().mapToDouble(p -> p[0] + 0.5).average().orElse(0);
                    double cz = zone.points.stream().mapToDouble(p -> p[1] + 0.5).average().orElse(0);
                    // An empty label falls back to a 1-based name, so zone index 2 becomes "Zone
                    // 3".
                    drawLabel(matrices, consumers, context,
                        new class_243(cx, zone.y + zone.height + 0.4, cz),
                        zone.label.isEmpty() ? "Zone " + (zi + 1) : zone.label, toArgb(c));
                }

                if (zone.trigger != null) {
                    ZoneTrigger t = zone.trigger;
                    drawLabel(matrices, consumers, context,
                        new class_243(t.x + 0.5, t.y + 1.7, t.z + 0.5),
                        (zone.label.isEmpty() ? "Zone" : zone.label) + " trigger", toArgb(c));
                }
            }
        }

        // Pops the camera translation pushed at the start. drawLabel pushes and pops its own
        // entries in between.
        matrices.method_22909();
    }

    // ── Tekenhulpmiddelen ─────────────────────────────────────────────────────

    private static void drawBox(class_4587 matrices, class_4597 consumers,
                                 RideBox box, float r, float g, float b, float a) {
        // Every call asks the consumers for the class_1921.field_21695 buffer. drawLine asks for
        // the same one, so boxes and lines share a single buffer.
        class_4588 lines = consumers.getBuffer(class_1921.field_21695);
        class_761.method_22980(matrices, lines,
            box.x1, box.y1, box.z1, box.x2, box.y2, box.z2, r, g, b, a);
    }

    /**
     * Tekent een {@link RideBox}: polygoon-prisma als {@code polygon != null && size >= 3},
     * anders fallback naar de rechthoekige bounding-box.
     */
    private static void drawRideZone(class_4587 matrices, class_4597 consumers,
                                      RideBox box, float r, float g, float b, float a) {
        // Fewer than three corners cannot enclose an area, so the box's min and max corners are
        // drawn instead.
        if (box.polygon == null || box.polygon.size() < 3) {
            drawBox(matrices, consumers, box, r, g, b, a);
            return;
        }
        int n = box.polygon.size();
        double yBottom = box.y1;
        double yTop    = box.y2;

        for (int i = 0; i < n; i++) {
            int[] curr = box.polygon.get(i);
            // (i + 1) % n wraps the last corner back to the first to close the ring; with n = 4,
            // index 3 pairs with 0.
            int[] next = box.polygon.get((i + 1) % n);
            // Polygon entries hold block x and z. Adding 0.5 puts each corner at a block centre,
            // while y spans y1 to y2 unchanged.
            double ax = curr[0] + 0.5, az = curr[1] + 0.5;
            double bx = next[0] + 0.5, bz = next[1] + 0.5;

            // Bodemring
            drawLine(matrices, consumers, ax, yBottom, az, bx, yBottom, bz, r, g, b, a);
            // Topring
            drawLine(matrices, consumers, ax, yTop, az, bx, yTop, bz, r, g, b, a);
            // Verticale hoek
            drawLine(matrices, consumers, ax, yBottom, az, ax, yTop, az, r, g, b, a);
        }
    }

    /**
     * Berekent het midden van een polygoon-prisma (gemiddelde X/Z van de hoekpunten),
     * of het midden van de bounding-box als er geen polygoon is.
     * Plaatst het midden op {@code y2 + yOffset}.
     */
    private static class_243 boxCenter(RideBox box, double yOffset) {
        if (box.polygon == null || box.polygon.isEmpty()) {
            // Without a polygon the midpoint of the bounds is used; for example, x1 = 10 and x2 =
            // 14 give 12.
            return new class_243((box.x1 + box.x2) / 2.0, box.y2 + yOffset, (box.z1 + box.z2) / 2.0);
        }
        // Example: corners (0,0), (4,0), (4,4) and (0,4) give x centres 0.5, 4.5, 4.5 and 0.5,
        // which average to 2.5. orElse is never reached because the list is not empty here.
        double cx = box.polygon.stream().mapToDouble(p -> p[0] + 0.5).average().orElse(0);
        double cz = box.polygon.stream().mapToDouble(p -> p[1] + 0.5).average().orElse(0);
        return new class_243(cx, box.y2 + yOffset, cz);
    }

    /**
     * Draws text centred on pos with the client's class_327 renderer. It works inside its own
     * push/pop so its translation, rotation and scale don't carry over into later drawing.
     */
    private static void drawLabel(class_4587 matrices, class_4597 consumers,
                                   WorldRenderContext context, class_243 pos, String text, int color) {
        class_310 client = class_310.method_1551();
        class_327 tr = client.field_1772;
        float scale = 0.025f;
        // Half the width from method_1727 becomes the negative x start, which centres the text
        // horizontally on pos.
        float halfWidth = tr.method_1727(text) / 2f;

        matrices.method_22903();
        matrices.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
        // The rotation taken from the camera's method_23767 is applied after the move to pos, so
        // the text turns about its own anchor.
        matrices.method_22907(context.camera().method_23767());

        // One text unit becomes 0.025 blocks, and the negative x and y factors mirror those two
        // axes.
        matrices.method_22905(-scale, -scale, scale);
        tr.method_27521(text, -halfWidth, 0f, color,
            false, matrices.method_23760().method_23761(), consumers,
            class_327.class_6415.field_33994, 0x60000000, 15728880);
        matrices.method_22909();
    }

    /**
     * Emits one segment as two vertices with the same colour, using the normalised direction as
     * the normal for both through VertexCompat.normalAndNext.
     */
    private static void drawLine(class_4587 matrices, class_4597 consumers,
                                  double x1, double y1, double z1,
                                  double x2, double y2, double z2,
                                  float r, float g, float b, float a) {
        class_4588 lines = consumers.getBuffer(class_1921.field_21695);
        Matrix4f pos = matrices.method_23760().method_23761();
        class_4587.class_4665 entry = matrices.method_23760();
        float dx = (float) (x2 - x1), dy = (float) (y2 - y1), dz = (float) (z2 - z1);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 1e-4 are skipped, which also keeps the division below from
        // dividing by zero. Example: (0,0,0) to (3,4,0) has length 5 and normal (0.6, 0.8, 0).
        if (len < 1e-4f) return;
        dx /= len; dy /= len; dz /= len;
        VertexCompat.normalAndNext(lines.method_22918(pos, (float) x1, (float) y1, (float) z1)
             .method_22915(r, g, b, a), entry, dx, dy, dz);
        VertexCompat.normalAndNext(lines.method_22918(pos, (float) x2, (float) y2, (float) z2)
             .method_22915(r, g, b, a), entry, dx, dy, dz);
    }

    /**
     * Tekent een preshow-zone polygoon als wireframe:
     * verticale lijnen op elk hoekpunt + horizontale lijnen op boven- en ondergrens.
     */
    private static void drawPolygonZone(class_4587 matrices, class_4597 consumers,
                                         PreshowZone zone, float r, float g, float b, float a) {
        List<int[]> pts = zone.points;
        // A zone with no point list or fewer than three points draws nothing here.
        if (pts == null || pts.size() < 3) return;

        int n = pts.size();
        double yBottom = zone.y;
        // height is added to y for the top ring; y 64 with height 4 gives rings at 64 and 68.
        double yTop    = zone.y + zone.height;

        for (int i = 0; i < n; i++) {
            int[] curr = pts.get(i);
            int[] next = pts.get((i + 1) % n);
            double ax = curr[0] + 0.5, az = curr[1] + 0.5;
            double bx = next[0] + 0.5, bz = next[1] + 0.5;

            // Boven- en ondergrens
            drawLine(matrices, consumers, ax, yBottom, az, bx, yBottom, bz, r, g, b, a);
            drawLine(matrices, consumers, ax, yTop,    az, bx, yTop,    bz, r, g, b, a);

            // Verticale balk per hoekpunt
            drawLine(matrices, consumers, ax, yBottom, az, ax, yTop, az, r, g, b, a);
        }
    }

    /** Converteert een float RGB-array naar een ARGB-int met alpha 255. */
    private static int toArgb(float[] c) {
        // Each channel is multiplied by 255 and truncated. Example: {0.4, 0.7, 1.0} gives 102, 178
        // and 255, which is 0xFF66B2FF.
        return 0xFF000000
             | ((int)(c[0] * 255) << 16)
             | ((int)(c[1] * 255) << 8)
             | ((int)(c[2] * 255));
    }
}
