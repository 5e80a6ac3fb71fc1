/*
 * Draws floating text labels after translucent world geometry each frame, for ride entrances,
 * shows, playgrounds and fairytale-forest entries. onWorldRender reads the player, camera and
 * config once, then walks each enabled category. It skips entries more than MAX_DISTANCE blocks
 * away horizontally and, except for rides, entries whose world differs from the upload dimension.
 * It hands the remaining lines to drawBillboard. drawBillboard relies on the stack already being
 * shifted by the negated camera position, which onWorldRender sets up before the categories and
 * undoes after them.
 */
package nl.raldetro.sprookjescrafthelper.client.render;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.TriggerPos;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundEntry;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundRegistry;
import nl.raldetro.sprookjescrafthelper.client.show.ShowEntry;
import nl.raldetro.sprookjescrafthelper.client.show.ShowRegistry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosEntry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosRegistry;

/**
 * Tekent billboard-holograminformatie in de wereld voor attracties, shows, speeltuinen en
 * de sprookjesbos. Elk hologram verschijnt 2,8 blokken boven de entry.
 * Elke categorie kan in de configuratie worden uitgeschakeld.
 * Hologrammen verder dan 24 blokken (horizontaal) van de speler worden niet getekend.
 */
@Environment(EnvType.CLIENT)
public class EntranceBillboardRenderer {

    /**
     * Only the horizontal radius is checked, so the height difference is ignored: a label 30
     * blocks above the player at the same x and z is still drawn.
     */
    private static final double MAX_DISTANCE = 24.0;
    /**
     * Converts font pixels to blocks: one LINE_SPACING of 11 pixels spans 0.44 blocks.
     */
    private static final float  SCALE        = 0.04f;

    // Vaste regelafstand tussen tekstregels
    private static final int LINE_SPACING = 11;

    public static void register() {
        // Each call adds another listener, so calling this twice would draw every label twice per
        // frame.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(EntranceBillboardRenderer::onWorldRender);
    }

    private static void onWorldRender(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // Without a player there is no position to measure distances from, so nothing is drawn.
        if (client.field_1724 == null) return;

        class_4597 consumers = context.consumers();
        if (consumers == null) return;

        class_4587 matrices = context.matrixStack();
        class_243 camPos    = context.camera().method_19326();
        class_243 playerPos = client.field_1724.method_19538();
        String currentDim = WorldContext.getUploadDimension();

        matrices.method_22903();
        // After this shift, billboard positions can be given in world coordinates. With the camera
        // at (100, 64, 100), a label at (101.5, 66.8, 100.5) ends up 1.5, 2.8, 0.5 from the
        // camera.
        matrices.method_22904(-camPos.field_1352, -camPos.field_1351, -camPos.field_1350);

        ApiConfig cfg = ApiConfig.get();

        // --- Attracties (rides) ---
        if (cfg.hologramRides) {
            // Rides without an entrance are skipped. Rides have no world check, so a ride's label
            // appears in any dimension when within range.
            for (RideEntry ride : ConfigManager.getConfig().rides) {
                if (ride.entrance == null) continue;
                TriggerPos ep = ride.entrance;
                // Adding 0.5 measures from the block centre: entrance x 10, z -3 gives 10.5 and
                // -2.5.
                double dx = ep.x + 0.5 - playerPos.field_1352;
                double dz = ep.z + 0.5 - playerPos.field_1350;
                double horizDist = Math.sqrt(dx * dx + dz * dz);
                if (horizDist > MAX_DISTANCE) continue;

                class_243 billboardPos = new class_243(ep.x + 0.5, ep.y + 2.8, ep.z + 0.5);

                String nameLine     = "§b§l" + ride.name;
                // A zero duration or zero coins yields null, and the filter below drops it, so a
                // ride with neither gets only its name line.
                String durationLine = ride.duration_ticks > 0
                        ? "§7" + RideEntry.formatTicks(ride.duration_ticks) : null;
                String coinsLine    = ride.coins > 0
                        ? "§6" + formatCoins(ride.coins) + " coins" : null;
                String[] lines = Arrays.stream(new String[]{nameLine, durationLine, coinsLine})
                        .filter(l -> l != null).toArray(String[]::new);
                drawBillboard(matrices, consumers, context, billboardPos, lines);
            }
        }

        // --- Shows ---
        if (cfg.hologramShows) {
            for (ShowEntry show : ShowRegistry.getAll()) {
                // A null world matches every dimension. Otherwise the normalised world name must
                // equal the current dimension, ignoring case.
                if (show.world != null
                        && !WorldContext.normalizeDimension(show.world).equalsIgnoreCase(currentDim))
                    continue;
                double dx = show.x + 0.5 - playerPos.field_1352;
                double dz = show.z + 0.5 - playerPos.field_1350;
                if (Math.sqrt(dx * dx + dz * dz) > MAX_DISTANCE) continue;

                class_243 billboardPos = new class_243(show.x + 0.5, show.y + 2.8, show.z + 0.5);

                String nameLine  = "§d§l" + show.name;
                // Unlike rides, show coins are printed as-is, without formatCoins.
                String coinsLine = show.coinsPerShow > 0 ? "§6" + show.coinsPerShow + " coins" : null;
                String[] lines = Arrays.stream(new String[]{nameLine, coinsLine})
                        .filter(l -> l != null).toArray(String[]::new);
                drawBillboard(matrices, consumers, context, billboardPos, lines);
            }
        }

        // --- Speeltuinen ---
        if (cfg.hologramPlaygrounds) {
            for (PlaygroundEntry pg : PlaygroundRegistry.getAll()) {
                if (pg.world != null
                        && !WorldContext.normalizeDimension(pg.world).equalsIgnoreCase(currentDim))
                    continue;
                double dx = pg.x + 0.5 - playerPos.field_1352;
                double dz = pg.z + 0.5 - playerPos.field_1350;
                if (Math.sqrt(dx * dx + dz * dz) > MAX_DISTANCE) continue;

                class_243 billboardPos = new class_243(pg.x + 0.5, pg.y + 2.8, pg.z + 0.5);
                // Playgrounds get a single name line; their extraText and area are not shown here.
                drawBillboard(matrices, consumers, context, billboardPos, new String[]{"§a§l" + pg.name});
            }
        }

        // --- Sprookjesbos ---
        if (cfg.hologramSprookjesbos) {
            for (SprookjesbosEntry sprookje : SprookjesbosRegistry.getAll()) {
                if (sprookje.world != null
                        && !WorldContext.normalizeDimension(sprookje.world).equalsIgnoreCase(currentDim))
                    continue;
                double dx = sprookje.x + 0.5 - playerPos.field_1352;
                double dz = sprookje.z + 0.5 - playerPos.field_1350;
                if (Math.sqrt(dx * dx + dz * dz) > MAX_DISTANCE) continue;

                class_243 billboardPos = new class_243(sprookje.x + 0.5, sprookje.y + 2.8, sprookje.z + 0.5);
                drawBillboard(matrices, consumers, context, billboardPos, new String[]{"§e§l" + sprookje.name});
            }
        }

        matrices.method_22909();
    }

    /**
     * Tekent één of meer tekstregels als een gecentreerde billboard op {@code pos}.
     * Tekent met een halfdoorzichtige achtergrond voor leesbaarheid; altijd naar de camera gericht.
     */
    private static void drawBillboard(class_4587 matrices, class_4597 consumers,
                                      WorldRenderContext context, class_243 pos, String[] lines) {
        class_310 client = class_310.method_1551();
        class_327 textRenderer = client.field_1772;

        // Three lines give a total height of 33 font pixels.
        int totalHeight = LINE_SPACING * lines.length;

        matrices.method_22903();
        matrices.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
        // Rotating by the camera orientation keeps the text facing the viewer from any angle.
        matrices.method_22907(context.camera().method_23767());
        matrices.method_22905(-SCALE, -SCALE, SCALE);

        // Centres the block of lines vertically on the anchor. For three lines yStart is -16.5, so
        // the lines sit at -16.5, -5.5 and 5.5.
        float yStart = -(totalHeight / 2.0f);

        for (int i = 0; i < lines.length; i++) {
            String line    = lines[i];
            // Starting each line at minus half its width centres it horizontally.
            float  halfWidth = textRenderer.method_1727(line) / 2.0f;
            float  lineY     = yStart + i * LINE_SPACING;
            textRenderer.method_27521(line, -halfWidth, lineY, 0xFFFFFF, false,
                    matrices.method_23760().method_23761(), consumers,
                    class_327.class_6415.field_33994, 0xB0000000, 0xF000F0);
        }

        // Restores the stack so the next billboard starts again from camera-relative world space.
        matrices.method_22909();
    }

    /** Gooit onnodige ".0" weg: formatteert 5.0 als "5", 2.5 als "2,50". */
    private static String formatCoins(double coins) {
        // A value equal to its floor is whole and prints without decimals. Infinity equals its own
        // floor, so it is excluded explicitly. NaN fails the equality and goes to the format call
        // below.
        if (coins == Math.floor(coins) && !Double.isInfinite(coins)) {
            return String.valueOf((long) coins);
        }
        // String.format uses the default locale. The replace turns "2.50" into "2,50", and a
        // locale that already writes commas is unaffected.
        return String.format("%.2f", coins).replace('.', ',');
    }
}
