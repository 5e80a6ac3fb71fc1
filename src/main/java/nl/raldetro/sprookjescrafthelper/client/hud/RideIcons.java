package nl.raldetro.sprookjescrafthelper.client.hud;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;

/**
 * Haalt icoon-Identifiers op voor rides op basis van hun naam.
 *
 * Twee icoon-sets, gesleuteld op de ride-naam (zonder accenten, in kleine letters):
 *  • Standaard  minecraft:textures/block/.../gui/other/tovermenu/ride_icons/<code>.png
 *  • Special    sprookjescrafthelper:textures/ride_icons/<code>.png
 */
@Environment(EnvType.CLIENT)
public class RideIcons {

    /** Identifier voor de SCH-placeholder (sc_logo). */
    public static final class_2960 PLACEHOLDER =
        IdentifierCompat.of("sprookjescrafthelper", "textures/sc_logo.png");

    // ── Standaard ride-iconen ───────────────────────────────────────────────
    private static final String SRV_BASE =
        "textures/block/custom/gui/other/tovermenu/ride_icons/";

    /**
     * Keys must be accent-free lower case to match normalizeKey output; values are the file stem
     * under SRV_BASE, resolved in the minecraft namespace.
     */
    private static final Map<String, String> SRV_FILES = Map.ofEntries(
        Map.entry("gondoletta",         "gon"),
        Map.entry("carnaval festival",  "cf"),
        Map.entry("aquanura",           "aqua"),
        Map.entry("oude tufferbaan",    "otb"),
        Map.entry("vogel rok",          "vr"),
        Map.entry("vliegende hollander","dvh"),
        Map.entry("pagode",             "pag"),
        Map.entry("python",             "pyt"),
        Map.entry("sirocco",            "sir"),
        Map.entry("baron 1898",         "bar"),
        Map.entry("kinderspoor",        "ks"),
        Map.entry("halve maen",         "hm"),
        Map.entry("joris en de draak",  "jedd"),
        Map.entry("raveleijn",          "rav")
    );

    // ── Special mod-iconen ──────────────────────────────────────────────────
    /** Special mod-iconen — PNG-bestanden in de eigen mod-resources. */
    private static final String MOD_BASE = "textures/ride_icons/";

    /**
     * Map.of allows at most ten pairs; adding more needs Map.ofEntries. A key present here wins
     * over the same key in SRV_FILES.
     */
    private static final Map<String, String> MOD_FILES = Map.of(
        "pirana",          "pirana",
        "danse macabre",   "dmc",
        "sprookjesbos",    "sprookjesbos",
        "monorail",        "monorail",
        "stoomtrein",      "stoomtrein",
        "zes zwanen",      "zeszwanen"
    );

    /**
     * Keys are the ride name decomposed to NFD with combining marks stripped, then lower-cased, so
     * "Pagodé" and "PAGODE" both become "pagode". Map keys must already be in this form or they
     * never match.
     */
    private static String normalizeKey(String rideName) {
        return Normalizer.normalize(rideName, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").toLowerCase();
    }

    /**
     * Geef de Identifier van het grote icoon voor de gegeven ride,
     * of null als er geen icoon beschikbaar is.
     */
    public static class_2960 getLargeIconTexture(String rideName) {
        if (rideName == null) return null;
        // Lookup order is cache override, then mod files, then server files; changing it changes
        // which icon a ride with several sources shows.
        String key = normalizeKey(rideName);
        // Cache-override wint altijd
        class_2960 cached = RideIconCache.get(key);
        if (cached != null) return cached;
        // Hardcoded mod-bestanden
        String modFile = MOD_FILES.get(key);
        if (modFile != null) {
            return IdentifierCompat.of("sprookjescrafthelper",
                MOD_BASE + modFile + ".png");
        }
        // Server-standaard
        String srvFile = SRV_FILES.get(key);
        if (srvFile != null) {
            return IdentifierCompat.of("minecraft", SRV_BASE + srvFile + ".png");
        }
        return null;
    }

    /**
     * Geef de Identifier van het kleine icoon voor de gegeven ride,
     * of null als er geen beschikbaar is.
     * Standaard-icons hergebruiken het grote bestand; special-icons gebruiken
     * een dedicated kleine PNG.
     */
    public static class_2960 getSmallIconTexture(String rideName) {
        if (rideName == null) return null;
        String key = normalizeKey(rideName);
        // Cache-override wint altijd
        class_2960 cached = RideIconCache.get(key);
        if (cached != null) return cached;
        // Special-icons hebben een dedicated kleine variant in /small-submap
        String modFile = MOD_FILES.get(key);
        // Mod icons have a separate small PNG under the small/ folder, so each mod file needs both
        // sizes present.
        if (modFile != null) {
            return IdentifierCompat.of("sprookjescrafthelper",
                MOD_BASE + "small/" + modFile + ".png");
        }
        // Server-standaard: hergebruik het grote bestand
        String srvFile = SRV_FILES.get(key);
        // Server icons have no small variant, so the large texture is returned for both sizes.
        if (srvFile != null) {
            return IdentifierCompat.of("minecraft", SRV_BASE + srvFile + ".png");
        }
        return null;
    }

    /**
     * Lees de rauwe bytes van de mod-icoon PNG voor de gegeven ride.
     * Retourneert null als er geen mod-icoon beschikbaar is voor deze ride.
     */
    public static byte[] getModIconBytes(String rideName) {
        if (rideName == null) return null;
        String file = MOD_FILES.get(normalizeKey(rideName));
        if (file == null) return null;
        // The path mirrors MOD_BASE inside the mod's own assets folder; only the large mod icon is
        // read, never the small one.
        try (InputStream is = RideIcons.class.getResourceAsStream(
                "/assets/sprookjescrafthelper/textures/ride_icons/" + file + ".png")) {
            // A missing resource yields null rather than an exception, so it is checked before
            // reading.
            if (is == null) return null;
            return is.readAllBytes();
        } catch (Exception e) {
            System.err.println("[SCH] Kan mod-icoon niet lezen voor " + rideName + ": " + e.getMessage());
            return null;
        }
    }

    /** @deprecated gebruik getLargeIconTexture() of getSmallIconTexture() */
    @Deprecated
    public static class_2960 getIconTexture(String rideName) {
        return getLargeIconTexture(rideName);
    }
}
