package nl.raldetro.sprookjescrafthelper.client.playground;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Beheert het bestand config/sprookjescrafthelper/playgrounds.json.
 */
@Environment(EnvType.CLIENT)
public class PlaygroundRegistry {

    /**
     * Resolved once at class load from the Fabric config directory; the subfolder is created on
     * save, not here.
     */
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("sprookjescrafthelper/playgrounds.json");

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    private static final Type LIST_TYPE =
            new TypeToken<List<PlaygroundEntry>>() {}.getType();

    private static List<PlaygroundEntry> playgrounds = new ArrayList<>();

    // -------------------------------------------------------------------------
    // Publieke toegang
    // -------------------------------------------------------------------------

    public static List<PlaygroundEntry> getAll() {
        // Returns the live list, not a copy: changes made through it are not saved until save() or
        // another mutation runs.
        return playgrounds;
    }

    // -------------------------------------------------------------------------
    // Laden / opslaan
    // -------------------------------------------------------------------------

    /**
     * Laadt de lijst vanuit playgrounds.json.
     * Als het bestand nog niet bestaat wordt er een lege lijst gebruikt.
     */
    public static void load() {
        // A missing file is not an error; it starts an empty list and leaves the disk untouched.
        if (!Files.exists(FILE)) {
            playgrounds = new ArrayList<>();
            return;
        }
        try {
            // Gson returns null for an empty file, so the null check below keeps the list
            // non-null.
            List<PlaygroundEntry> parsed = GSON.fromJson(Files.readString(FILE), LIST_TYPE);
            playgrounds = parsed != null ? parsed : new ArrayList<>();
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij laden playgrounds.json: " + e.getMessage());
            // Keep a copy of the unreadable file so the next save does not lose its contents.
            try {
                Files.copy(FILE, FILE.resolveSibling("playgrounds.json.bak"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                System.err.println("[SCH] Kon kopie van playgrounds.json niet maken: " + copyError.getMessage());
            }
            playgrounds = new ArrayList<>();
        }
    }

    /**
     * Schrijft de lijst naar playgrounds.json.
     */
    public static void save() {
        try {
            // Creates the sprookjescrafthelper folder on first save; without it writeString fails.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(playgrounds));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan playgrounds.json: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Mutaties
    // -------------------------------------------------------------------------

    /**
     * Vervangt alle playgrounds en slaat op.
     */
    public static void replaceAll(List<PlaygroundEntry> newPlaygrounds) {
        // Stores the given list itself, so the caller and the registry then share one list; null
        // becomes an empty list.
        playgrounds = newPlaygrounds != null ? newPlaygrounds : new ArrayList<>();
        save();
    }

    /**
     * Voegt een speeltuin toe of overschrijft een bestaande met dezelfde naam
     * (hoofdletterongevoelig vergeleken). Slaat direct op.
     */
    public static void addOrUpdate(PlaygroundEntry entry) {
        for (int i = 0; i < playgrounds.size(); i++) {
            // Replaces only the first case-insensitive match; throws if an existing entry or the
            // new entry has a null name.
            if (playgrounds.get(i).name.equalsIgnoreCase(entry.name)) {
                playgrounds.set(i, entry);
                save();
                return;
            }
        }
        playgrounds.add(entry);
        save();
    }

    /**
     * Verwijdert de speeltuin met de opgegeven naam (hoofdletterongevoelig).
     *
     * @return {@code true} als een speeltuin werd verwijderd
     */
    public static boolean remove(String name) {
        // Removes every case-insensitive match, and saves only when something changed.
        boolean removed = playgrounds.removeIf(e -> e.name.equalsIgnoreCase(name));
        if (removed) save();
        return removed;
    }

    /**
     * Zoekt een speeltuin op naam (hoofdletterongevoelig).
     *
     * @return de speeltuin, of {@code null} als deze niet bestaat
     */
    public static PlaygroundEntry find(String name) {
        return playgrounds.stream()
                .filter(e -> e.name.equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }
}
