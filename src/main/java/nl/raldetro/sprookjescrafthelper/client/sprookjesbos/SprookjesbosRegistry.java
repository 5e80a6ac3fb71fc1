/*
 * Keeps two in-memory lists of fairytale entries and merges them for lookups. The local list
 * changes through add and remove. The API list is replaced as a whole by replaceApi and is the
 * only one written to disk, as a JSON array under the Fabric config directory. Names are compared
 * after normalize, so an API entry hides any local entry with the same normalized name.
 */
package nl.raldetro.sprookjescrafthelper.client.sprookjesbos;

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
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public class SprookjesbosRegistry {

    private static final Path API_FILE   = FabricLoader.getInstance().getConfigDir()
                                                        .resolve("sprookjescrafthelper/sprookjesbos_api.json");
    private static final Gson GSON       = new GsonBuilder().setPrettyPrinting().create();

    /**
     * add keeps this list free of duplicate normalized names; apiEntries gets no such check, so
     * duplicates passed to replaceApi stay.
     */
    private static final List<SprookjesbosEntry> localEntries = new ArrayList<>();
    private static final List<SprookjesbosEntry> apiEntries   = new ArrayList<>();

    // ── Lijst ─────────────────────────────────────────────────────────────────

    /** Gecombineerde lijst: API-entries eerst, lokale entries zonder naamconflict. */
    public static List<SprookjesbosEntry> getAll() {
        List<SprookjesbosEntry> combined = new ArrayList<>(apiEntries);
        java.util.Set<String> apiNames = new java.util.HashSet<>();
        // Example: an API entry "Sneeuwwitje" and a local entry " sneeuwwitje" normalize alike, so
        // the local one is left out.
        for (SprookjesbosEntry e : apiEntries) apiNames.add(normalize(e.name));
        for (SprookjesbosEntry e : localEntries) {
            if (!apiNames.contains(normalize(e.name))) combined.add(e);
        }
        // The merged list is a fresh copy wrapped read-only, but the entry objects inside are the
        // stored ones and can still be changed.
        return Collections.unmodifiableList(combined);
    }

    /**
     * Read-only view of the live list, so later add or remove calls show through it.
     */
    public static List<SprookjesbosEntry> getLocal() {
        return Collections.unmodifiableList(localEntries);
    }

    // ── Zoeken ────────────────────────────────────────────────────────────────

    /** Zoek op naam (accentongevoelig). Zoekt eerst in API, dan in lokaal. */
    public static SprookjesbosEntry find(String name) {
        if (name == null) return null;
        String norm = normalize(name);
        // Goes through getAll, so an API entry wins over a local one and the first match in list
        // order is returned.
        for (SprookjesbosEntry e : getAll()) {
            if (normalize(e.name).equals(norm)) return e;
        }
        return null;
    }

    /** Alleen zoeken in lokale entries. */
    public static SprookjesbosEntry findLocal(String name) {
        if (name == null) return null;
        String norm = normalize(name);
        for (SprookjesbosEntry e : localEntries) {
            if (normalize(e.name).equals(norm)) return e;
        }
        return null;
    }

    // ── Lokale mutaties ───────────────────────────────────────────────────────

    public static SprookjesbosEntry add(String name, double x, double y, double z, String world) {
        SprookjesbosEntry e = new SprookjesbosEntry();
        // A null name throws here before anything is stored.
        e.name  = name.trim();
        e.x = x; e.y = y; e.z = z;
        e.world = world;
        // Drops any entry with the same normalized name; the new one is appended, so replacing an
        // entry moves it to the end.
        localEntries.removeIf(ex -> normalize(ex.name).equals(normalize(e.name)));
        localEntries.add(e);
        return e;
    }

    public static boolean remove(String name) {
        return localEntries.removeIf(e -> normalize(e.name).equals(normalize(name)));
    }

    // ── API ───────────────────────────────────────────────────────────────────

    /**
     * Vervangt de API-lijst volledig door de meegegeven lijst en slaat op schijf.
     */
    public static void replaceApi(List<SprookjesbosEntry> entries) {
        apiEntries.clear();
        apiEntries.addAll(entries);
        // A failed write is only logged; the in-memory list has already been replaced either way.
        saveApi();
        System.out.println("[SCH] Sprookjesbos bijgewerkt via API: " + apiEntries.size() + " sprookjes.");
    }

    /**
     * Wist de API-lijst uit het geheugen (de schijf-cache blijft bestaan).
     */
    public static void clearApi() {
        // The file is left alone, so the next load brings these entries back.
        apiEntries.clear();
    }

    // ── Laden / opslaan ───────────────────────────────────────────────────────

    public static void load() {
        // Local entries are cleared too and nothing here reads them back.
        localEntries.clear();
        apiEntries.clear();
        if (Files.exists(API_FILE)) {
            try {
                // The file must hold a top-level JSON array; any read or parse error is caught
                // below, keeping whatever entries were added before it.
                JsonArray arr = JsonParser.parseString(Files.readString(API_FILE)).getAsJsonArray();
                for (JsonElement el : arr) {
                    SprookjesbosEntry e = GSON.fromJson(el, SprookjesbosEntry.class);
                    if (e != null) apiEntries.add(e);
                }
            } catch (Exception e) {
                System.err.println("[SCH] Fout bij laden sprookjesbos_api.json: " + e.getMessage());
            }
        }
    }


    private static void saveApi() {
        try {
            Files.createDirectories(API_FILE.getParent());
            Files.writeString(API_FILE, GSON.toJson(GSON.toJsonTree(apiEntries)));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan sprookjesbos_api.json: " + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    static String normalize(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, which \p{M} then
        // strips; for example " Éla" becomes "ela".
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
                         .replaceAll("\\p{M}", "")
                         .toLowerCase();
    }
}
