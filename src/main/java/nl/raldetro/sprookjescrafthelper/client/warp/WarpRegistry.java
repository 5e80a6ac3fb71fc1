/*
 * Keeps two in-memory warp lists: one loaded from a JSON file in the config folder and replaced
 * wholesale by replaceApi, and one changed only by add and remove, which nothing here writes to
 * disk. getAll merges them, with API warps first and local warps added only when no API warp has
 * the same warpName ignoring case. findMatchByName and getUnmatched compare normalize(fullName) on
 * both sides, so accents, case and outer spaces don't affect a match. load empties both lists
 * before reading the file.
 */
package nl.raldetro.sprookjescrafthelper.client.warp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.WarpEntry;

/**
 * Beheert warps: API-warps (bewaard in warps_api.json) en lokaal toegevoegde warps.
 * Bij gelijke warpnaam gaat de API-warp voor.
 */
@Environment(EnvType.CLIENT)
public class WarpRegistry {

    private static final Path API_FILE =
        FabricLoader.getInstance().getConfigDir().resolve("sprookjescrafthelper/warps_api.json");
    private static final Gson GSON =
        new GsonBuilder().setPrettyPrinting().create();

    /**
     * load clears this list and nothing here saves it, so local warps only last until the next
     * load.
     */
    private static final List<WarpEntry> localWarps = new ArrayList<>();
    private static final List<WarpEntry> apiWarps   = new ArrayList<>();

    // --- Queries ---

    public static List<WarpEntry> getAll() {
        // API entries come first, so on a name clash the API warp wins: API "Castle" and local
        // "castle" give just the API entry.
        List<WarpEntry> combined = new ArrayList<>(apiWarps);
        Set<String> apiNames = new HashSet<>();
        // Every entry in both lists needs a non-null warpName, or toLowerCase throws.
        for (WarpEntry w : apiWarps) apiNames.add(w.warpName.toLowerCase());
        for (WarpEntry w : localWarps) {
            if (!apiNames.contains(w.warpName.toLowerCase())) combined.add(w);
        }
        // Read-only copy: later changes to either list don't show up in it.
        return Collections.unmodifiableList(combined);
    }

    /**
     * Unlike getAll, this is a live read-only view and also includes local warps hidden by an API
     * warp.
     */
    public static List<WarpEntry> getLocal() { return Collections.unmodifiableList(localWarps); }

    /**
     * Matches on fullName, not warpName, and returns the first hit in getAll order, so an API warp
     * beats a local one. A null name gives null.
     */
    public static WarpEntry findMatchByName(String name) {
        if (name == null) return null;
        String normName = normalize(name);
        for (WarpEntry w : getAll()) {
            // Example: name "Château " becomes "chateau" and matches fullName "CHATEAU".
            if (normName.equals(normalize(w.fullName))) return w;
        }
        return null;
    }

    public static WarpEntry findMatchForRide(RideEntry ride) {
        if (ride == null || ride.name == null) return null;
        return findMatchByName(ride.name);
    }

    public static List<WarpEntry> getUnmatched(Collection<String> knownNames) {
        Set<String> normKnown = new HashSet<>();
        // Null entries in knownNames are skipped, but a null collection throws. The result is a
        // fresh list that can be changed.
        for (String n : knownNames) if (n != null) normKnown.add(normalize(n));
        List<WarpEntry> result = new ArrayList<>();
        for (WarpEntry w : getAll()) {
            if (!normKnown.contains(normalize(w.fullName))) result.add(w);
        }
        return result;
    }

    // --- Mutaties ---

    public static WarpEntry add(String warpName, String fullName, double x, double y, double z) {
        WarpEntry e = new WarpEntry();
        // Both names must be non-null, since trim is called on them.
        e.warpName = warpName.trim();
        e.fullName = fullName.trim();
        e.x = x; e.y = y; e.z = z;
        // Replaces any local warp with the same warpName ignoring case. Adding "Tower" after
        // "tower" leaves one entry with the new spelling and coordinates.
        localWarps.removeIf(w -> w.warpName.equalsIgnoreCase(e.warpName));
        localWarps.add(e);
        return e;
    }

    public static boolean remove(String warpName) {
        // Case-insensitive and local only, so API warps can't be removed here. Returns true if at
        // least one entry was removed.
        return localWarps.removeIf(w -> w.warpName.equalsIgnoreCase(warpName));
    }

    // --- API ---

    public static void replaceApi(List<WarpEntry> list) {
        apiWarps.clear();
        // The entries are copied into apiWarps, so later changes to the caller's list don't reach
        // the registry. The file is then rewritten to match.
        apiWarps.addAll(list);
        saveApi();
        System.out.println("[SCH] Warps bijgewerkt via API: " + apiWarps.size() + " warps.");
    }

    /**
     * Clears memory only. The file stays, so the next load brings these warps back.
     */
    public static void clearApi() { apiWarps.clear(); }

    // --- Persistentie ---

    public static void load() {
        // Clearing first means a missing or broken file leaves an empty API list, not stale
        // entries.
        localWarps.clear();
        apiWarps.clear();
        if (Files.exists(API_FILE)) {
            try {
                // The file must hold a JSON array. Any other shape throws and is caught below, but
                // elements added before the failure stay.
                JsonArray arr = JsonParser.parseString(Files.readString(API_FILE)).getAsJsonArray();
                for (JsonElement el : arr) {
                    WarpEntry e = GSON.fromJson(el, WarpEntry.class);
                    if (e != null) apiWarps.add(e);
                }
            } catch (Exception e) {
                System.err.println("[SCH] Fout bij laden warps_api.json: " + e.getMessage());
            }
        }
    }

    private static void saveApi() {
        try {
            Files.createDirectories(API_FILE.getParent());
            // Writes a pretty-printed array, the same shape load reads back.
            Files.writeString(API_FILE, GSON.toJson(GSON.toJsonTree(apiWarps)));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan warps_api.json: " + e.getMessage());
        }
    }

    // --- Normalisatie ---

    static String normalize(String s) {
        // Null becomes the empty string, which only matches other null or blank names.
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} strips
        // the marks, so "Été" becomes "ete".
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").toLowerCase();
    }
}
