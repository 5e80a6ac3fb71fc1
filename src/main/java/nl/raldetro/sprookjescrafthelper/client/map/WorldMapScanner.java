package nl.raldetro.sprookjescrafthelper.client.map;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3620;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.config.ModSettings;

/**
 * Incremental world map scanner. Completely decoupled from rendering.
 * <p>
 * Behavior:
 * <ul>
 *   <li>Scans outward from the player in concentric rings (r=0 first, then r=1, …) up to
 *       {@link #SCAN_RADIUS_CHUNKS}.</li>
 *   <li>Once every 20 ticks, scans up to {@link #MAX_CHUNKS_PER_SCAN} loaded chunks not yet in
 *       {@link #sessionConfirmed}.</li>
 *   <li>{@link #sessionConfirmed} prevents re-scanning chunks already stored this session.</li>
 *   <li>Chunks that scan to a non-meaningful tile are not stored and not marked confirmed, but
 *       still count toward the per-scan budget.</li>
 *   <li>The dimension ID combines the Minecraft dimension with the upload dimension tag; when it
 *       changes, the tick switches the map cache accordingly.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class WorldMapScanner {

    /** Scan radius in chunks. */
    public static final int SCAN_RADIUS_CHUNKS = 8;

    /** Maximum chunks scanned per scan pass. */
    private static final int MAX_CHUNKS_PER_SCAN = 10;

    /** Chunks already stored this session. Cleared on dimension switch. */
    private static final Set<Long> sessionConfirmed = new HashSet<>();

    /** Distance (blocks) beyond which the player is considered to have teleported / switched world. */
    private static final double WORLD_SWITCH_THRESHOLD = 300.0;

    private static int tickCounter = 0;
    private static int flushCounter = 0;
    private static double lastX = Double.NaN;
    private static double lastZ = Double.NaN;

    /**
     * Called once per client tick. Does nothing if the client is not in an active world.
     */
    public static void tick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        double px = client.field_1724.method_23317();
        double pz = client.field_1724.method_23321();

        // Build the effective dimension ID: combine Minecraft dimension with the upload
        // dimension tag so tiles of different worlds are kept in separate stores.
        String mcDimId = client.field_1687.method_27983().method_29177().toString();
        String logWorld = WorldContext.getUploadDimension();   // null if tag not yet detected
        // Without a detected tag, tiles go to a shared "|other" store, so a later tag detection
        // switches the dimension once more.
        String dimId = logWorld != null ? mcDimId + "|" + logWorld : mcDimId + "|other";

        // Runs before the permission check, so the cache follows the dimension even when uploading
        // is not allowed.
        if (!dimId.equals(MapTileCache.getCurrentDimension())) {
            MapTileCache.switchDimension(dimId);
            LocationApiClient.resetMapTilePendingCount();
            sessionConfirmed.clear();
            // Seeding the last position here stops the jump check below from treating the
            // dimension change as a teleport.
            lastX = px;
            lastZ = pz;
            // Set to 20 so the pre-increment below reaches 21 and passes the threshold on this
            // same tick.
            tickCounter = 20; // scan right away on the next check
        }

        // Map upload requires the "map_upload" permission.
        if (!ModSettings.get().hasPermission("map_upload")) {
            return;
        }

        // Large jump: player teleported or switched world
        if (!Double.isNaN(lastX)) {
            double dx = px - lastX;
            double dz = pz - lastZ;
            // Squared distances avoid a square root; 300 blocks compares against 90000.
            if (dx * dx + dz * dz > WORLD_SWITCH_THRESHOLD * WORLD_SWITCH_THRESHOLD) {
                MapTileCache.flushAll();
                MapTileCache.clearMemoryCache();
                // Floor before the shift so negative coordinates map to the right chunk, e.g. -0.5
                // gives block -1 and chunk -1, not 0.
                int cx = (int) Math.floor(px) >> 4;
                int cz = (int) Math.floor(pz) >> 4;
                MapTileCache.loadAreaFromDisk(cx, cz, 32);
                // Counting up from -20 takes 40 ticks to reach the scan threshold instead of 20.
                tickCounter = -20; // delay the next scan by ~2 s
            }
        }
        // Updated every tick after the permission check, so the jump check measures movement since
        // the last permitted tick only.
        lastX = px;
        lastZ = pz;

        // Flush dirty tiles every 100 ticks
        if (++flushCounter >= 20 * 5) {
            flushCounter = 0;
            MapTileCache.flushDirty();
        }

        // Scan up to MAX_CHUNKS_PER_SCAN chunks every 20 ticks
        if (++tickCounter < 20) {
            return;
        }
        tickCounter = 0;

        class_1923 center = client.field_1724.method_31476();
        int scanned = 0;
        int voidScanned = 0; // attempts that came back without meaningful content

        outer:
        for (int r = 0; r <= SCAN_RADIUS_CHUNKS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only cells on the square ring's edge; ring r has 8r cells, or 1 when r
                    // is 0.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue; // ring perimeter only
                    }

                    class_1923 cp = new class_1923(center.field_9181 + dx, center.field_9180 + dz);
                    long key = cp.method_8324();
                    if (sessionConfirmed.contains(key)) {
                        continue;
                    }
                    // Unloaded chunks are skipped without using budget and are retried on a later
                    // pass.
                    if (!client.field_1687.method_8393(cp.field_9181, cp.field_9180)) {
                        continue;
                    }

                    // A closed scan polygon limits the scan to the chunks whose centre lies inside.
                    if (!ScanPolygon.contains(cp.field_9181 * 16 + 8, cp.field_9180 * 16 + 8)) {
                        continue;
                    }

                    int[] pixels = scanChunk(client, cp);
                    // A null result uses no budget; the loop only breaks after a scan returned
                    // pixels.
                    if (pixels != null) {
                        if (MapTileCache.isMeaningfulTile(pixels)) {
                            MapTileCache.put(cp, pixels, System.currentTimeMillis());
                            sessionConfirmed.add(key);
                            scanned++;
                        } else {
                            // Not added to the confirmed set, so these chunks are tried again on
                            // every pass and can eat into the budget each time.
                            voidScanned++;
                        }
                        // Both stored and skipped attempts count toward the per-scan budget.
                        if (scanned + voidScanned >= MAX_CHUNKS_PER_SCAN) {
                            break outer;
                        }
                    }
                }
            }
        }
        LocationApiClient.checkAndUploadMapTiles();
    }

    /**
     * Resets the last-known position so the next tick does NOT flush the cache.
     */
    public static void resetPosition() {
        // NaN disables the jump check until the next tick stores a real position.
        lastX = Double.NaN;
        lastZ = Double.NaN;
    }

    /** Clears the session-confirmed set so all chunks can be re-scanned. */
    public static void clearSessionConfirmed() {
        sessionConfirmed.clear();
    }

    /**
     * Scans a single chunk and returns a 16×16 ARGB pixel array, or null if the chunk is not loaded.
     * Applies elevation shading: +18% brightness where the surface is higher than its northern
     * neighbor, -29% where it is lower.
     */
    public static int[] scanChunk(class_310 client, class_1923 cp) {
        if (client.field_1687 == null) {
            return null;
        }
        if (!client.field_1687.method_8393(cp.field_9181, cp.field_9180)) {
            return null;
        }

        class_2818 chunk = client.field_1687.method_8497(cp.field_9181, cp.field_9180);
        int[] pixels = new int[256];
        int[] topYs = new int[256];

        // Get the chunk immediately north (z - 1) for continuity at the top edge (lz == 0).
        class_2818 northChunk = client.field_1687.method_8393(cp.field_9181, cp.field_9180 - 1)
                ? client.field_1687.method_8497(cp.field_9181, cp.field_9180 - 1)
                : null;

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Block start of the chunk plus the local offset gives world coordinates for the
                // BlockPos built below.
                int wx = cp.method_8326() + lx;
                int wz = cp.method_8328() + lz;

                int topY = chunk.method_12005(class_2902.class_2903.field_13202, lx, lz);
                // A heightmap value below the world floor is replaced by the top build height so
                // the scan covers the whole column.
                if (topY < client.field_1687.method_31607()) {
                    topY = client.field_1687.method_31600() - 1;
                }

                class_2680 topState = null;
                class_2338 topPos = null;
                // Stays MIN_VALUE when no block in the column has a map color; the shading pass
                // skips those pixels.
                int foundY = Integer.MIN_VALUE;
                for (int y = topY; y >= client.field_1687.method_31607(); y--) {
                    class_2338 bp = new class_2338(wx, y, wz);
                    class_2680 bs = chunk.method_8320(bp);
                    if (bs.method_26205(client.field_1687, bp) != class_3620.field_16008) {
                        topState = bs;
                        topPos = bp;
                        foundY = y;
                        break;
                    }
                }

                topYs[lz * 16 + lx] = foundY;

                if (topState == null) {
                    // No block with a map color: check whether the column holds any non-air block.
                    boolean hasClearBlock = false;
                    for (int y = topY; y >= client.field_1687.method_31607(); y--) {
                        class_2338 bp = new class_2338(wx, y, wz);
                        if (!chunk.method_8320(bp).method_26215()) {
                            hasClearBlock = true;
                            break;
                        }
                    }
                    // Non-air blocks without map color → gray; column entirely air → near black.
                    pixels[lz * 16 + lx] = hasClearBlock ? 0xFF606060 : 0xFF111111;
                } else {
                    int argb = BlockTextureColorCache.getColor(topState, client);
                    // A tint of -1 means the block has no color provider tint, so the base color
                    // is kept.
                    int tint = client.method_1505().method_1697(topState, client.field_1687, topPos, 0);
                    if (tint != -1) {
                        argb = applyTint(argb, tint);
                    }
                    pixels[lz * 16 + lx] = argb;
                }
            }
        }

        // Elevation shading pass: compare each pixel to its northern neighbor (the previous row,
        // or the northern chunk for the first row). Skip void pixels entirely so they stay dark.
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int idx = lz * 16 + lx;
                int argb = pixels[idx];
                if (argb == 0xFF111111 || argb == 0xFF606060) {
                    continue; // void pixel: leave as-is
                }
                int myY = topYs[idx];
                if (myY == Integer.MIN_VALUE) {
                    continue;
                }

                int northY = northernY(topYs, lz, lx, northChunk, client, cp);

                // Higher surface than the north neighbor brightens and lower darkens; an equal
                // height leaves the pixel as it is.
                if (myY > northY) {
                    pixels[idx] = applyShade(argb, 1.18f); // +18%  highlight
                } else if (myY < northY) {
                    pixels[idx] = applyShade(argb, 0.71f); // -29%  shadow
                }
            }
        }

        return pixels;
    }

    /**
     * Returns the Y surface height of the northern neighbor for a given pixel.
     * Uses {@code topYs} for rows 1–15 and the neighbor chunk for lz == 0.
     */
    private static int northernY(int[] topYs, int lz, int lx, class_2818 northChunk,
                                  class_310 client, class_1923 cp) {
        if (lz > 0) {
            int ny = topYs[(lz - 1) * 16 + lx];
            // When the north pixel had no colored block, the pixel's own height is returned, so it
            // gets no shading.
            return ny == Integer.MIN_VALUE ? topYs[lz * 16 + lx] : ny;
        }
        // lz == 0: use neighbor chunk if available
        if (northChunk == null) {
            return topYs[lx]; // treat north as same height (no shade)
        }
        int wx = cp.method_8326() + lx;
        // World z of the last row of the northern chunk, e.g. chunk z 3 gives (2 * 16) + 15 = 47.
        int wz = (cp.field_9180 - 1) * 16 + 15; // bottom row of the northern chunk
        int topY = northChunk.method_12005(class_2902.class_2903.field_13202, lx, 15);
        if (topY < client.field_1687.method_31607()) {
            topY = client.field_1687.method_31600() - 1;
        }
        for (int y = topY; y >= client.field_1687.method_31607(); y--) {
            class_2338 bp = new class_2338(wx, y, wz);
            if (northChunk.method_8320(bp).method_26205(client.field_1687, bp) != class_3620.field_16008) {
                return y;
            }
        }
        return topYs[lx]; // fallback if neighbor column is entirely void
    }

    /** Multiplies all RGB channels by {@code factor}, clamping each to 255. Alpha unchanged. */
    private static int applyShade(int argb, float factor) {
        // The cast truncates; 200 * 1.18 = 236, and 240 * 1.18 = 283.2 clamps to 255.
        int r = Math.min(255, (int)(((argb >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int)(((argb >>  8) & 0xFF) * factor));
        int b = Math.min(255, (int)( (argb        & 0xFF) * factor));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Multiplies each RGB channel of {@code argb} by the corresponding channel of {@code tint}. */
    private static int applyTint(int argb, int tint) {
        // Divides by 255 so a full 255 tint channel keeps the base value, e.g. 200 * 128 / 255 =
        // 100.
        int r = (((argb >> 16) & 0xFF) * ((tint >> 16) & 0xFF)) / 255;
        int g = (((argb >>  8) & 0xFF) * ((tint >>  8) & 0xFF)) / 255;
        int b = ( (argb        & 0xFF) * ( tint        & 0xFF)) / 255;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Re-scans and updates a single chunk immediately. Call after a block change in the chunk. */
    public static void invalidateChunk(class_1923 cp) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 != null && client.field_1687.method_8393(cp.field_9181, cp.field_9180)) {
            int[] pixels = scanChunk(client, cp);
            if (pixels != null) {
                // Stored even when the tile is not meaningful and without touching the confirmed
                // set, unlike the periodic scan.
                MapTileCache.put(cp, pixels, System.currentTimeMillis());
            }
        }
    }

    /**
     * Removes a single chunk from the session-confirmed set, then immediately scans it and
     * stores the result.
     * Returns true if the chunk was loaded and the tile was updated.
     */
    public static boolean forceRescanChunk(class_1923 cp) {
        // Removed even when the chunk is not loaded, so the periodic scan can pick it up later.
        sessionConfirmed.remove(cp.method_8324());
        class_310 client = class_310.method_1551();
        if (client.field_1687 != null && client.field_1687.method_8393(cp.field_9181, cp.field_9180)) {
            int[] pixels = scanChunk(client, cp);
            if (pixels == null) {
                return false;
            }
            MapTileCache.put(cp, pixels, System.currentTimeMillis());
            // Flush immediately.
            MapTileCache.flushDirty();
            return true;
        }
        return false;
    }
}
