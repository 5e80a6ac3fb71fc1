package nl.raldetro.sprookjescrafthelper.client.draaikolk;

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
 * Bewaart welke items ooit via de Draaikolk zijn verkregen.
 * Wordt persistent opgeslagen in config/sprookjescrafthelper/draaikolk_items.json
 * zodat dit ook na herstart beschikbaar blijft.
 */
@Environment(EnvType.CLIENT)
public class DraaikolkItemRegistry {

    private static final Path SAVE_FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("sprookjescrafthelper/draaikolk_items.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Item-namen in kleine letters, voor case-insensitive lookup. */
    private static final Set<String> itemNames = new HashSet<>();

    /** Controleer of een item ooit via de Draaikolk is verkregen. */
    public static boolean contains(String displayName) {
        if (displayName == null || displayName.isBlank()) return false;
        return itemNames.contains(displayName.toLowerCase());
    }

    /** Voeg een item toe aan de registry en sla op als het nieuw is. */
    public static void add(String displayName) {
        if (displayName == null || displayName.isBlank()) return;
        // Saves only when the name is new, avoiding a file write for repeats.
        if (itemNames.add(displayName.toLowerCase())) save();
    }

    /** Laad de registry vanuit het JSON-bestand. Stilzwijgend als bestand ontbreekt. */
    public static void load() {
        if (!Files.exists(SAVE_FILE)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(SAVE_FILE)).getAsJsonObject();
            // Cleared only after the file parsed, so a read or parse error keeps the existing
            // names.
            itemNames.clear();
            // A missing or non-array items field yields an empty registry.
            if (root.has("items") && root.get("items").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("items")) {
                    itemNames.add(el.getAsString().toLowerCase());
                }
            }
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij laden draaikolk_items.json: " + e.getMessage());
        }
    }

    private static void save() {
        try {
            // The parent directory is created first because the file sits in a subfolder of the
            // config dir.
            Files.createDirectories(SAVE_FILE.getParent());
            JsonObject root = new JsonObject();
            JsonArray arr = new JsonArray();
            itemNames.forEach(arr::add);
            root.add("items", arr);
            Files.writeString(SAVE_FILE, GSON.toJson(root));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan draaikolk_items.json: " + e.getMessage());
        }
    }
}
