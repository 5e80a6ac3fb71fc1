/*
 * Keeps a set of lowercased item names in memory and mirrors it to a JSON file under the loader's
 * config directory. load() replaces the set with the file's "items" array when the file exists and
 * parses as an object. add() inserts a name and rewrites the whole file, and contains() checks
 * membership regardless of case. Both ignore null and blank names.
 */
package nl.raldetro.sprookjescrafthelper.client.fortune;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Persistent register of all items the player has received from the Mystery Item prize.
 * Backed by {@code config/sprookjescrafthelper/fortune_items.json} so it survives game restarts.
 * Names are stored in lower case.
 */
@Environment(EnvType.CLIENT)
public class FortuneItemRegistry {

    private static final Path SAVE_FILE =
            FabricLoader.getInstance().getConfigDir().resolve("sprookjescrafthelper/fortune_items.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Set<String> itemNames = new HashSet<>();

    public static boolean contains(String displayName) {
        if (displayName == null || displayName.isBlank()) return false;
        return itemNames.contains(displayName.toLowerCase());
    }

    /** Adds the item and saves. No-op if already present. */
    public static void add(String displayName) {
        if (displayName == null || displayName.isBlank()) return;
        // HashSet.add returns false for a duplicate, so the file is written only on a first
        // insert: "Hoed" followed by "HOED" saves once.
        if (itemNames.add(displayName.toLowerCase())) save();
    }

    public static void load() {
        if (!Files.exists(SAVE_FILE)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(SAVE_FILE)).getAsJsonObject();
            // Clearing comes after a successful parse, so an unreadable file leaves the current
            // set unchanged.
            itemNames.clear();
            if (root.has("items") && root.get("items").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("items")) {
                    itemNames.add(el.getAsString().toLowerCase());
                }
            }
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij laden fortune_items.json: " + e.getMessage());
        }
    }

    private static void save() {
        try {
            // Creates the subfolder on the first save, since writeString will not create missing
            // parent directories.
            Files.createDirectories(SAVE_FILE.getParent());
            JsonObject root = new JsonObject();
            JsonArray arr = new JsonArray();
            // The order comes from the HashSet, so entries are saved in no fixed order.
            itemNames.forEach(arr::add);
            root.add("items", arr);
            Files.writeString(SAVE_FILE, GSON.toJson(root));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan fortune_items.json: " + e.getMessage());
        }
    }
}
