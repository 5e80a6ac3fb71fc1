package nl.raldetro.sprookjescrafthelper.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.SkinCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.map.MapTileCache;
import nl.raldetro.sprookjescrafthelper.client.map.WorldMapScanner;
import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundEntry;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundRegistry;
import nl.raldetro.sprookjescrafthelper.client.show.ShowEntry;
import nl.raldetro.sprookjescrafthelper.client.show.ShowRegistry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosEntry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosRegistry;
import nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager;

/**
 * Minimap renderer for the client-side HUD overlay.
 *
 * <p>This class owns the map-texture build, marker drawing, and the player
 * locator.</p>
 *
 * <p>The texture refreshes when:</p>
 * <ul>
 *   <li>The player moves beyond {@value REBUILD_THRESHOLD} blocks from the texture center</li>
 *   <li>A new map tile is scanned ({@link MapTileCache#isDirty})</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class MinimapHudRenderer {

    // ── Layout constants ────────────────────────────────────────────────────

    /** Display size in pixels (the minimap is square). */
    private static final int SIZE = 80;

    /** Screen pixels per world block. */
    private static final double ZOOM = 1.5;

    /** Margin from the screen edge in pixels. */
    private static final int MARGIN = 6;

    /** Distance threshold (server blocks) before the texture is rebuilt. */
    private static final double REBUILD_THRESHOLD = 4.0;

    /**
     * Padding (in texture px) added on each side of the texture beyond the visible
     * display area, so the shifted texture still covers the whole view.
     */
    private static final int PAD = (int) Math.ceil(6.0);

    /** Larger texture with PAD pixels of context around the SIZE display window. */
    private static final int TEX_SIZE = SIZE + 2 * PAD;

    // ── Texture ID ──────────────────────────────────────────────────────────

    /** Texture resource ID for the SprookjesCraft minimap map image. */
    private static final class_2960 MINIMAP_TEXTURE_ID =
            IdentifierCompat.of("sprookjescrafthelper", "minimap_view");

    // ── Dynamic texture ─────────────────────────────────────────────────────

    /** The GPU texture holding the map tiles. Lazily created on first build. */
    private static class_1011 mapImage;
    /**
     * Registered under MINIMAP_TEXTURE_ID on first build and then reused; later rebuilds rewrite
     * mapImage in place and re-upload it.
     */
    private static class_1043 mapTexture;

    /**
     * The server-coordinate center of the last texture build.
     * Used to detect when the player has moved far enough to rebuild.
     * NaN means "never built".
     */
    private static double textureCenterX = Double.NaN;
    /**
     * Both centres are set together, after the pixel loop, so they always describe the image
     * currently held in mapImage.
     */
    private static double textureCenterZ = Double.NaN;

    // ── Public API ──────────────────────────────────────────────────────────

    /** Register the HUD callback. */
    public static void register() {
        // Registered with registerAlways, unlike the navigation HUD; every visibility check is
        // done inside onHudRender.
        HudCompat.registerAlways(MinimapHudRenderer::onHudRender);
    }

    /**
     * Returns true if the minimap is currently visible.
     */
    public static boolean isVisible() {
        // Keep these checks in step with the early returns in onHudRender, apart from the
        // detached-camera check, which only the render path makes.
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return false;
        if (!ApiConfig.get().showMinimap) return false;
        if (!WorldContext.isPark()) return false;
        return true;
    }

    /** Y-coordinate of the bottom edge of the minimap. */
    public static int getBottomEdge() { return MARGIN + SIZE; }

    // ── HUD render callback ─────────────────────────────────────────────────

    private static void onHudRender(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        class_742 player = client.field_1724;
        if (player == null || client.field_1687 == null) return;

        if (!ApiConfig.get().showMinimap) return;
        if (!WorldContext.isPark()) return;
        if (WorldContext.isCameraDetached()) return;

        double px = player.method_23317();
        double pz = player.method_23321();

        // ── Rebuild texture if needed ───────────────────────────────────────
        if (mapImage == null
                || Double.isNaN(textureCenterX)
                || MapTileCache.isDirty()
                || Math.abs(px - textureCenterX) > REBUILD_THRESHOLD
                || Math.abs(pz - textureCenterZ) > REBUILD_THRESHOLD) {
            // The rebuild runs before the shift is computed, so a fresh build gives a zero shift.
            // The 4-block threshold at ZOOM 1.5 allows at most 6 px of shift, which is exactly
            // PAD.
            rebuildTexture(client, px, pz);
        }

        // ── Layout ──────────────────────────────────────────────────────────
        int screenW = client.method_22683().method_4486();
        // With SIZE 80, HALF is 40, so the player sits at pixel (40, 40) of the map square.
        final int HALF = SIZE / 2;
        int mapLeft = screenW - MARGIN - SIZE;
        int mapTop = MARGIN;
        int cx = mapLeft + HALF;
        int cy = mapTop + HALF;

        // Player offset from the texture centre, in screen pixels
        int shiftX = (int) Math.round((px - textureCenterX) * ZOOM);
        // Shift moves the texture opposite to the player's movement. For example, 2 blocks east
        // gives shiftX = 3, so the image is drawn 3 px further left.
        int shiftY = (int) Math.round((pz - textureCenterZ) * ZOOM);

        // Scissor to the 80×80 square; the texture is 92×92 and markers may lie up to 4 px
        // outside, so everything after this is clipped. The scissor must be disabled again before
        // the border is drawn.
        context.method_44379(mapLeft, mapTop, mapLeft + SIZE, mapTop + SIZE);

        if (mapTexture != null) {
            RenderSystem.setShader(class_757::method_34542);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            // The texture is drawn 1:1, 92 px at 92 px, offset by PAD so its centre lines up with
            // the map centre when the shift is zero.
            context.method_25290(MINIMAP_TEXTURE_ID, mapLeft - shiftX - PAD, mapTop - shiftY - PAD,
                    0.0F, 0.0F, TEX_SIZE, TEX_SIZE, TEX_SIZE, TEX_SIZE);
            RenderSystem.disableBlend();
        }

        // ── Pin markers (direct context drawing) ────────────────────────────
        String currentDim = WorldContext.getUploadDimension();
        RideEntry navTarget = NavigationManager.getTarget();
        // Rides without an entrance or a name are skipped. Ride entrances are block coordinates,
        // so 0.5 is added to aim at the block centre.
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.entrance == null || ride.name == null) continue;
            // A marker is filtered by dimension only when both its world and the current dimension
            // are known; otherwise it is shown.
            if (ride.world != null && currentDim != null
                    && !markerDimension(ride.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(px, pz, ride.entrance.x + 0.5, ride.entrance.z + 0.5, HALF);
            // The 4 px slack lets a marker partly overlap the edge instead of vanishing; the
            // scissor clips the overflow.
            if (p[0] < -4 || p[0] > SIZE + 4 || p[1] < -4 || p[1] > SIZE + 4) continue;
            int sx = mapLeft + p[0];
            int sy = mapTop + p[1];
            // The navigation target is matched by name, so two rides with the same name would both
            // be highlighted.
            boolean isNav = navTarget != null && ride.name.equals(navTarget.name);
            int color = isNav ? 0xFFFFDD00 : 0xFF55FF55;
            int r = isNav ? 3 : 2;
            context.method_25294(sx - r, sy - r, sx + r + 1, sy + r + 1, color);
        }

        for (ShowEntry show : ShowRegistry.getAll()) {
            if (show.world != null && currentDim != null
                    && !markerDimension(show.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(px, pz, show.x, show.z, HALF);
            if (p[0] < -4 || p[0] > SIZE + 4 || p[1] < -4 || p[1] > SIZE + 4) continue;
            // The offsets -2 and -3 roughly centre the glyph on the point, since text is drawn
            // from its top-left corner.
            context.method_51439(client.field_1772, class_2561.method_43470("★"),
                    mapLeft + p[0] - 2, mapTop + p[1] - 3, 0xFFDD88FF, false);
        }

        for (PlaygroundEntry pg : PlaygroundRegistry.getAll()) {
            if (pg.world != null && currentDim != null
                    && !markerDimension(pg.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(px, pz, pg.x, pg.z, HALF);
            if (p[0] < -4 || p[0] > SIZE + 4 || p[1] < -4 || p[1] > SIZE + 4) continue;
            context.method_51439(client.field_1772, class_2561.method_43470("▲"),
                    mapLeft + p[0] - 2, mapTop + p[1] - 3, 0xFF55FF55, false);
        }

        for (SprookjesbosEntry sprookje : SprookjesbosRegistry.getAll()) {
            if (sprookje.world != null && currentDim != null
                    && !markerDimension(sprookje.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(px, pz, sprookje.x, sprookje.z, HALF);
            if (p[0] < -4 || p[0] > SIZE + 4 || p[1] < -4 || p[1] > SIZE + 4) continue;
            context.method_51439(client.field_1772, class_2561.method_43470("●"),
                    mapLeft + p[0] - 2, mapTop + p[1] - 3, 0xFFFFDD00, false);
        }

        // ── Other players' heads ────────────────────────────────────────────
        if (ApiConfig.get().showMinimapPlayers) {
            int PHEAD = 6;
            for (class_742 other : client.field_1687.method_18456()) {
                // Own skin drawn separately below.
                if (other == player) continue;  // own skin drawn separately below
                if (!isRealPlayer(client, other)) continue;
                // Hiding is decided by the profile name, not by the UUID.
                if (MinimapPlayerFilter.isHidden(other.method_7334().getName())) continue;

                int[] p = worldToPixel(px, pz, other.method_23317(), other.method_23321(), HALF);
                if (p[0] < -4 || p[0] > SIZE + 4 || p[1] < -4 || p[1] > SIZE + 4) continue;

                class_2960 otherSkin = SkinCompat.getSkinTexture(other);
                // Players whose skin texture cannot be resolved get no marker at all.
                if (otherSkin == null) continue;

                // Mod users get a gold ring, everyone else a white one
                boolean hasMod = ModUserRegistry.contains(other.method_5667());
                int outlineColor = hasMod ? 0xC0FFD800 : 0xFFFFFFFF;

                int ohx = -PHEAD / 2;
                int ohy = -PHEAD / 2;

                // Draw ring outline
                context.method_51448().method_22903();
                // Z 200 lifts the heads above the map texture. The ring rotates with the yaw,
                // turned by 180° so the top of the face points the way the player looks.
                context.method_51448().method_46416(mapLeft + p[0], mapTop + p[1], 200.0F);
                context.method_51448().method_22907(
                        class_7833.field_40718.rotationDegrees(other.method_36454() + 180.0F));
                context.method_25294(ohx - 1, ohy - 1, ohx + PHEAD + 1, ohy + PHEAD + 1, outlineColor);

                // Draw head face + hat overlay
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.enableBlend();
                // The face comes from the 8×8 area at (8, 8) of the 64×64 skin, and the hat layer
                // from (40, 8), scaled down to 6 px.
                context.method_25293(otherSkin, ohx, ohy, PHEAD, PHEAD, 8.0F, 8.0F, 8, 8, 64, 64);
                context.method_25293(otherSkin, ohx, ohy, PHEAD, PHEAD, 40.0F, 8.0F, 8, 8, 64, 64);
                RenderSystem.disableBlend();
                context.method_51448().method_22909();
            }
        }

        // ── Player head marker ──────────────────────────────────────────────
        int HEAD = 8;
        // The own head is always centred: the texture shift already places the map relative to the
        // player.
        class_2960 skinTex = SkinCompat.getSkinTexture(player);
        if (skinTex != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(cx, cy, 200.0F);
            context.method_51448().method_22907(
                    class_7833.field_40718.rotationDegrees(player.method_36454() + 180.0F));

            int hx = -HEAD / 2;
            int hy = -HEAD / 2;

            // Outer glow for visibility
            context.method_25294(hx - 1, hy - 1, hx + HEAD + 1, hy + HEAD + 1, 0xFFFFFFFF);

            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            // Face
            context.method_25293(skinTex, hx, hy, HEAD, HEAD, 8.0F, 8.0F, 8, 8, 64, 64);
            // Hat overlay
            context.method_25293(skinTex, hx, hy, HEAD, HEAD, 40.0F, 8.0F, 8, 8, 64, 64);
            RenderSystem.disableBlend();

            context.method_51448().method_22909();
        }

        // ── Edge arrow towards an off-map navigation target ─────────────────
        if (NavigationManager.isActive()) {
            class_243 tgtPos = NavigationManager.getTargetPos();
            double dx = tgtPos.field_1352 - px;
            double dz = tgtPos.field_1350 - pz;
            double dist = Math.sqrt(dx * dx + dz * dz);

            int[] tp = worldToPixel(px, pz, tgtPos.field_1352, tgtPos.field_1350, HALF);
            // Uses a strict 0..SIZE bound, unlike the marker culling with slack, so the arrow
            // appears as soon as the target leaves the square.
            boolean offMinimap = tp[0] < 0 || tp[0] > SIZE || tp[1] < 0 || tp[1] > SIZE;

            // A dist of 0.5 or less is excluded, which also prevents a division by zero in ux and
            // uz.
            if (dist > 0.5 && offMinimap) {
                double ux = dx / dist;
                double uz = dz / dist;
                // This scales the unit vector out to a square of radius HALF − MARGIN (34 px)
                // rather than a circle. For example, a target due east gives scale 34, and one due
                // north-east gives 34 ÷ 0.707, about 48, which puts the arrow at the square's
                // corner.
                double scale = (HALF - MARGIN) / Math.max(Math.abs(ux), Math.abs(uz));
                // atan2(dx, -dz) gives 0° for north (−Z) and rises clockwise, which matches the
                // arrow drawn pointing up.
                float angle = (float) Math.toDegrees(Math.atan2(dx, -dz));

                int navColor = 0xFF00EEFF;

                context.method_51448().method_22903();
                context.method_51448().method_22904(cx + ux * scale, cy + uz * scale, 200.0);
                context.method_51448().method_22907(class_7833.field_40718.rotationDegrees(angle));
                context.method_25294(-1, -3, 1, -1, navColor);
                context.method_25294(-2, -1, 2, 1, navColor);
                context.method_25294(-3, 1, 3, 3, navColor);
                context.method_51448().method_22909();
            }
        }

        // The scissor is closed before the border, which lies 1 px outside the map square and
        // would otherwise be clipped.
        context.method_44380();

        // Border outline — drawn after content so it rides on top of the heads
        context.method_49601(mapLeft - 1, mapTop - 1, SIZE + 2, SIZE + 2, 0xFF888888);
    }

    // ── Texture build ───────────────────────────────────────────────────────

    /**
     * Build (or rebuild) the minimap texture centred on the player. Missing
     * chunks around the player are scanned first; tiles outside the cache
     * render as a dark background.
     */
    private static void rebuildTexture(class_310 client, double px, double pz) {
        if (mapImage == null) {
            // The image is allocated once at TEX_SIZE and reused; it is never resized.
            mapImage = new class_1011(TEX_SIZE, TEX_SIZE, false);
        }

        double bpp = 1.0 / ZOOM;
        int texHalf = TEX_SIZE / 2;
        int centerCx = (int) Math.floor(px) >> 4;
        int centerCz = (int) Math.floor(pz) >> 4;
        // With TEX_SIZE 92, texHalf is 46 px, which is about 30.7 blocks, so ceil(1.92) + 1 gives
        // a radius of 3 chunks, or a 7×7 area.
        int viewportRadiusChunks = (int) Math.ceil(texHalf * bpp / 16.0) + 1;

        // Disk tiles are loaded first, so only chunks still missing from the cache are scanned
        // live.
        MapTileCache.loadAreaFromDisk(centerCx, centerCz, viewportRadiusChunks);

        for (int dcx = -viewportRadiusChunks; dcx <= viewportRadiusChunks; ++dcx) {
            for (int dcz = -viewportRadiusChunks; dcz <= viewportRadiusChunks; ++dcz) {
                class_1923 cp = new class_1923(centerCx + dcx, centerCz + dcz);
                if (MapTileCache.hasChunk(cp)) continue;
                int[] pixels = WorldMapScanner.scanChunk(client, cp);
                // Null or empty scans are not cached, so those chunks are scanned again on the
                // next rebuild.
                if (pixels != null && MapTileCache.isMeaningfulTile(pixels)) {
                    MapTileCache.put(cp, pixels, System.currentTimeMillis());
                }
            }
        }

        for (int y = 0; y < TEX_SIZE; y++) {
            for (int x = 0; x < TEX_SIZE; x++) {
                int bx = (int) Math.floor(px + (x - texHalf) * bpp);
                // Texture rows map to Z, so north is up. Floor keeps negative coordinates in the
                // correct block.
                int bz = (int) Math.floor(pz + (y - texHalf) * bpp);

                int[] tile = MapTileCache.get(new class_1923(new class_2338(bx, 0, bz)));
                int argb;
                if (tile != null) {
                    // Masking with 0xF gives the local 0–15 coordinate even for negative blocks;
                    // tiles are 16×16, stored row by row in Z.
                    int lx = bx & 0xF;
                    int lz = bz & 0xF;
                    argb = tile[lz * 16 + lx];
                } else {
                    // Dark fill for chunks missing from the cache.
                    argb = 0xFF111111;
                }
                mapImage.method_4305(x, y, argbToAbgr(argb));
            }
        }

        textureCenterX = px;
        textureCenterZ = pz;

        // Upload to GPU
        if (mapTexture == null) {
            mapTexture = new class_1043(mapImage);
            client.method_1531().method_4616(MINIMAP_TEXTURE_ID, mapTexture);
        } else {
            // Re-uploads the pixels that were changed in place in the same image.
            mapTexture.method_4524();
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** World position → minimap pixel, relative to the map's top-left corner. */
    private static int[] worldToPixel(double centerX, double centerZ, double worldX, double worldZ, int half) {
        return new int[]{
                half + (int) Math.round((worldX - centerX) * ZOOM),
                half + (int) Math.round((worldZ - centerZ) * ZOOM)};
    }

    /**
     * True for a real player entry in the server tab. Skips NPCs (display
     * models, fake clients) without a tab-list entry, a version-4 UUID or
     * a positive latency.
     */
    private static boolean isRealPlayer(class_310 client, class_742 p) {
        if (client.method_1562() == null) return false;
        class_640 entry = client.method_1562().method_2871(p.method_5667());
        // All three tests must hold: a tab-list entry, a version-4 UUID and a positive latency. A
        // player with 0 ms latency is treated as not real.
        return entry != null && p.method_5667().version() == 4 && entry.method_2959() > 0;
    }

    /** Numbered park worlds ("park 1", "park 2", ...) all map to the "park" dimension. */
    private static String markerDimension(String world) {
        if (world == null) return null;
        // Case-insensitive, and it must match the whole name; "park" with no number is returned
        // unchanged.
        if (world.matches("(?i)park\\s+\\d+")) return "park";
        return world;
    }

    /** Swaps the red and blue channels for the texture's ABGR pixel layout. */
    private static int argbToAbgr(int argb) {
        // Alpha and green are kept; red and blue swap places. For example, 0xFF112233 becomes
        // 0xFF332211.
        return argb & ~0xFF00FF | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16;
    }
}
