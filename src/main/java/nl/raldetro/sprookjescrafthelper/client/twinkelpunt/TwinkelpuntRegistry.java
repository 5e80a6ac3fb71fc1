package nl.raldetro.sprookjescrafthelper.client.twinkelpunt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Beheert twinkelpunten-data en slaat op in:
 *   .minecraft/config/sprookjescrafthelper/twinkelpunten.json
 *
 * Bestandsformaat (object met "twinkelpunten"-array):
 * {
 *   "twinkelpunten": [
 *     {
 *       "x": ..., "y": ..., "z": ...,
 *       "name": "...",
 *       "description": "...",
 *       "world": null,
 *       "extra_text": null
 *     }
 *   ]
 * }
 */
@Environment(EnvType.CLIENT)
public class TwinkelpuntRegistry {

    /**
     * The path is resolved once at class load, relative to the Fabric config directory, and shared
     * by load and save.
     */
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("sprookjescrafthelper/twinkelpunten.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * This is the single in-memory copy. Every mutator rewrites the whole file from this list.
     */
    private static final List<TwinkelpuntEntry> punten = new ArrayList<>();

    // ── Publieke API ──────────────────────────────────────────────────────────

    public static List<TwinkelpuntEntry> getAll() {
        // This is a read-only view, not a snapshot. Later changes to the registry show through it.
        return Collections.unmodifiableList(punten);
    }

    /**
     * Zoek het dichtstbijzijnde twinkelpunt binnen {@code maxDist} blokken van de gegeven positie.
     * Geeft {@code null} als er geen punt dichtbij genoeg is.
     */
    public static TwinkelpuntEntry findNearest(double x, double y, double z, double maxDist) {
        TwinkelpuntEntry best    = null;
        // Distances are compared squared to avoid square roots. With maxDist 3, a point at
        // distance 2 gives 4 < 9 and matches. A point at exactly 3 gives 9, which is not < 9, so
        // it does not match.
        double           bestDist = maxDist * maxDist;
        for (TwinkelpuntEntry p : punten) {
            double dx = p.x - x, dy = p.y - y, dz = p.z - z;
            double distSq = dx*dx + dy*dy + dz*dz;
            // Strict less-than means that on a tie the earlier point in the list wins. An empty
            // list returns null.
            if (distSq < bestDist) {
                bestDist = distSq;
                best     = p;
            }
        }
        return best;
    }

    /** Voeg een twinkelpunt toe en sla op. Een lege of ontbrekende naam wordt null. */
    public static TwinkelpuntEntry add(double x, double y, double z, String name) {
        TwinkelpuntEntry e = new TwinkelpuntEntry();
        e.x    = x;
        e.y    = y;
        e.z    = z;
        // Blank names such as "  " become null, so GSON leaves the field out of the file.
        e.name = (name != null && !name.isBlank()) ? name : null;
        punten.add(e);
        save();
        return e;
    }

    /**
     * Verwijder een twinkelpunt op index en sla op.
     * @return true als verwijderd
     */
    public static boolean remove(int index) {
        // An out-of-range index returns false without touching the file.
        if (index < 0 || index >= punten.size()) return false;
        punten.remove(index);
        save();
        return true;
    }

    /** Forceer een save zonder de lijst te wijzigen. */
    public static void forceSave() {
        save();
    }

    /**
     * Vervang de volledige twinkelpuntenlijst door data van de backend-API
     * en sla ze op.
     */
    public static void replaceAll(java.util.List<TwinkelpuntEntry> apiList) {
        // The list is cleared before the copy. If the same list were passed in, it would be
        // emptied first.
        punten.clear();
        punten.addAll(apiList);
        save();
        System.out.println("[SCH] Twinkelpunten bijgewerkt via API: " + punten.size() + " punten.");
    }

    /** Laad twinkelpunten.json; bij een fout wordt die gelogd en blijft de lijst (deels) leeg. */
    public static void load() {
        // The list is cleared first, so a missing file leaves the registry empty rather than
        // keeping stale entries.
        punten.clear();
        if (!Files.exists(FILE)) return;
        try {
            var root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            var arr  = root.getAsJsonArray("twinkelpunten");
            // Entries parsed before a failure stay in the list. A failure part-way through gives a
            // partial list.
            for (JsonElement el : arr) {
                punten.add(GSON.fromJson(el, TwinkelpuntEntry.class));
            }
        } catch (Exception e) {
            // Beschadigd bestand moet de mod niet laten crashen
            System.err.println("[SCH] Fout bij laden twinkelpunten.json: " + e.getMessage());
        }
    }

    public static void save() {
        try {
            // The config subdirectory may not exist on first save.
            Files.createDirectories(FILE.getParent());
            var root = new JsonObject();
            // The array is wrapped in an object under "twinkelpunten" because load reads exactly
            // that key.
            root.add("twinkelpunten", GSON.toJsonTree(punten));
            Files.writeString(FILE, GSON.toJson(root));
        } catch (IOException ex) {
            System.err.println("[SCH] Fout bij opslaan twinkelpunten.json: " + ex.getMessage());
        }
    }
}
