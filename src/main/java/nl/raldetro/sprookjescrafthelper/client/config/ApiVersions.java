/*
 * Keeps per-key integer versions, a last config version and an inventory hash in one lazily
 * loaded, static instance, stored as pretty-printed JSON in the Fabric config directory. get loads
 * on first use, and load replaces the instance from disk, falling back to defaults when the file
 * is missing, empty or unreadable. save writes a filtered copy, so the live instance keeps entries
 * that are not written.
 */
package nl.raldetro.sprookjescrafthelper.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Lokaal bijgehouden versiegegevens.
 * Opgeslagen in {@code config/sprookjescrafthelper/api_versions.json}.
 */
@Environment(EnvType.CLIENT)
public class ApiVersions {

    /** Bekende versies per sleutel. */
    public Map<String, Integer> knownVersions = new LinkedHashMap<>();

    /** Laatst bekende configuratieversie. */
    public int lastConfigVersion = 0;

    /** Hash van de laatst bekende inventaris. */
    public String lastInventoryHash = "";

    private static final Path FILE = FabricLoader.getInstance()
        .getConfigDir().resolve("sprookjescrafthelper/api_versions.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ApiVersions instance;

    public static ApiVersions get() {
        if (instance == null) load();
        return instance;
    }

    public static void load() {
        if (Files.exists(FILE)) {
            try {
                ApiVersions parsed = GSON.fromJson(Files.readString(FILE), ApiVersions.class);
                // Gson returns null for empty input, so a blank file also gives defaults.
                instance = parsed != null ? parsed : new ApiVersions();
            } catch (Exception e) {
                System.err.println("[SCH] Fout bij laden api_versions.json: " + e.getMessage());
                instance = new ApiVersions();
            }
        } else {
            instance = new ApiVersions();
        }
    }

    public static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // Round-trips through JSON to get a separate object, so the removal below leaves the
            // live map unchanged; e.g. {a:3, b:-1} stays in memory, but only a:3 is written.
            ApiVersions copy = GSON.fromJson(GSON.toJson(instance), ApiVersions.class);
            // Negatieve versies worden niet opgeslagen.
            copy.knownVersions.values().removeIf(v -> v < 0);
            Files.writeString(FILE, GSON.toJson(copy));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan api_versions.json: " + e.getMessage());
        }
    }
}
