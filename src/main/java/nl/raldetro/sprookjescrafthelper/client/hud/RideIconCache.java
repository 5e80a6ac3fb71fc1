package nl.raldetro.sprookjescrafthelper.client.hud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;

/**
 * Persists ride icons to disk and registers them with Minecraft's
 * texture manager so they can be rendered in the HUD.
 *
 * <p>Cache directory: {@code config/sprookjescrafthelper/ride_icons_cache/}
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #loadAll()} — loads cached bytes from disk into memory.</li>
 *   <li>{@link #save(String, byte[])} — writes fresh icon bytes to disk
 *       and invalidates the registered texture so it is re-registered on the next access.</li>
 *   <li>{@link #get(String)} — registers the texture on first access.</li>
 * </ol>
 *
 * <p>File names use a normalised key: Unicode characters are decomposed (NFD) and
 * all combining marks are stripped, so e.g. "Köningsbootje" → "koningsbootje",
 * "Mélanchère" → "melanchere". Lowercase + underscores are applied throughout.
 */
@Environment(EnvType.CLIENT)
public class RideIconCache {

    private static final Path CACHE_DIR = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("sprookjescrafthelper/ride_icons_cache");

    /**
     * Keyed by toFileName(rideName), so names that normalise to the same key share one icon.
     */
    private static final Map<String, byte[]> iconBytes = new HashMap<>();
    private static final Map<String, class_2960> registered = new HashMap<>();
    /**
     * Each re-registration gets a new _vN identifier, so a new image never reuses the identifier
     * of an old texture.
     */
    private static final Map<String, Integer> versions = new HashMap<>();

    /**
     * Saves fresh icon bytes for a ride to disk and invalidates its registered
     * texture so it is re-registered on the next {@link #get(String)} call.
     */
    public static void save(String rideName, byte[] pngBytes) {
        String key = toFileName(rideName);
        Path baseDir = CACHE_DIR.normalize();
        Path target = CACHE_DIR.resolve(key + ".png").normalize();
        try {
            // The key comes from a ride name, so any key that resolves outside the cache
            // directory, or to the directory itself, is refused.
            if (!target.startsWith(baseDir) || target.equals(baseDir)) {
                System.err.println("[SCH] Ongeldige bestandsnaam voor icon " + rideName);
            } else {
                Files.createDirectories(CACHE_DIR);
                Files.write(target, pngBytes);
            }
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan icon voor " + rideName + ": " + e.getMessage());
        }
        // The bytes are kept in memory even when writing to disk failed or the name was refused,
        // so the icon works this session.
        iconBytes.put(key, pngBytes);
        registered.remove(key); // force re-registration with new texture
    }

    /** Loads all cached icon PNG files from disk into memory. */
    public static void loadAll() {
        if (!Files.exists(CACHE_DIR)) return;
        try {
            // The stream is never closed, which holds the directory handle open.
            Files.list(CACHE_DIR)
                    .filter(p -> p.toString().endsWith(".png"))
                    .forEach(p -> {
                        String fileName = p.getFileName().toString();
                        // Strips the 4-character ".png" suffix to recover the key.
                        String key = fileName.substring(0, fileName.length() - 4);
                        try {
                            byte[] newBytes = Files.readAllBytes(p);
                            byte[] existing = iconBytes.get(key);
                            // Only icons whose bytes actually changed lose their registered
                            // texture, so a reload re-registers as little as possible.
                            if (!Arrays.equals(existing, newBytes)) {
                                iconBytes.put(key, newBytes);
                                registered.remove(key);
                            }
                        } catch (IOException e) {
                            System.err.println("[SCH] Fout bij lezen icon " + key + ": " + e.getMessage());
                        }
                    });
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij laden icon cache: " + e.getMessage());
        }
    }

    /**
     * Returns the registered texture identifier for the given ride name,
     * registering it with the texture manager if needed.
     *
     * @return the texture identifier, or {@code null} if no icon is available.
     */
    public static class_2960 get(String rideName) {
        String key = toFileName(rideName);
        byte[] bytes = iconBytes.get(key);
        if (bytes == null) return null;

        class_2960 id = registered.get(key);
        if (id != null) return id;

        class_1011 img = null;
        class_1043 texture = null;
        try {
            // The counter is bumped before decoding, so a failed decode still uses up a version
            // number.
            int version = versions.merge(key, 1, Integer::sum);
            img = class_1011
                    .method_4309(new ByteArrayInputStream(bytes));
            // Explicitly set every fully-transparent pixel to 0x00000000 so the
            // texture has no stray color data that could bleed through when the GPU
            // performs linear filtering between edge pixels and transparent ones.
            clearTransparentPixels(img);
            texture = new class_1043(img);
            id = IdentifierCompat.of("sprookjescrafthelper",
                    "ride_icons_cache/" + toIdentifierPath(key) + "_v" + version);
            class_310.method_1551().method_1531().method_4616(id, texture);
            registered.put(key, id);
        } catch (Exception e) {
            if (texture != null) {
                texture.close();
            } else if (img != null) {
                img.close();
            }
            System.err.println("[SCH] Fout bij registreren icon texture " + key + ": " + e.getMessage());
        }
        // Null when registration failed. A later call will try again, because nothing was stored
        // in registered.
        return registered.get(key);
    }

    /**
     * Only the identifiers are dropped. The bytes stay, so each icon is registered again on its
     * next get.
     */
    public static void invalidate() {
        registered.clear();
    }

    /**
     * Sets every fully-transparent pixel to 0x00000000 so the GPU
     * cannot introduce colour fringing at transparency edges during filtering.
     */
    private static void clearTransparentPixels(class_1011 img) {
        for (int y = 0; y < img.method_4323(); y++) {
            for (int x = 0; x < img.method_4307(); x++) {
                int color = img.method_4315(x, y);
                int alpha = (color >> 24) & 0xFF;
                if (alpha == 0) {
                    img.method_4305(x, y, 0);
                }
            }
        }
    }

    private static String toIdentifierPath(String key) {
        StringBuilder sb = new StringBuilder();
        key.codePoints().forEach(cp -> {
            if ((cp >= 'a' && cp <= 'z') || (cp >= '0' && cp <= '9')
                    || cp == '_' || cp == '-' || cp == '.' || cp == '/') {
                sb.appendCodePoint(cp);
            } else {
                sb.append('_').append(Integer.toHexString(cp));
            }
        });
        return sb.toString();
    }

    /**
     * Converts a ride name to a safe, consistent file/texture key.
     * Decomposes Unicode characters (NFD) and strips combining marks so accented
     * characters like "ö", "é", "ï" map to their ASCII base letter.
     * Non-ASCII symbols with no ASCII base (e.g. 🥛) are kept as-is.
     * Then lowercases, and replaces spaces and apostrophes with underscores.
     */
    static String toFileName(String rideName) {
        // Only spaces and apostrophes are replaced. Any other character, including a path
        // separator, is kept, which is why save checks the resolved path.
        return Normalizer.normalize(rideName, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase()
                .replace(' ', '_')
                .replace('\'', '_');
    }
}
