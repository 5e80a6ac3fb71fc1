package nl.raldetro.sprookjescrafthelper.client.bosrijk;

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
 * Keeps the list of cottages in memory and mirrors it to bosrijk.json on every change.
 */
@Environment(EnvType.CLIENT)
public class BosrijkRegistry {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("sprookjescrafthelper/bosrijk.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<BosrijkEntry>>(){}.getType();

    /**
     * The list is replaced, never cleared in place, so a list a caller got earlier can go stale
     * after load() or replaceAll().
     */
    private static List<BosrijkEntry> cottages = new ArrayList<>();

    public static List<BosrijkEntry> getAll() {
        // This is the live list; changes made by a caller skip save().
        return cottages;
    }

    public static void load() {
        if (!Files.exists(FILE)) {
            cottages = new ArrayList<>();
            return;
        }
        try {
            // Gson returns null for an empty file, which is handled below.
            List<BosrijkEntry> parsed = GSON.fromJson(Files.readString(FILE), LIST_TYPE);
            cottages = (parsed != null) ? parsed : new ArrayList<>();
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij laden bosrijk.json: " + e.getMessage());
            try {
                Files.copy(FILE, FILE.resolveSibling("bosrijk.json.bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                System.err.println("[SCH] Fout bij kopiëren bosrijk.json: " + ex.getMessage());
            }
            // Any load error leaves an empty list; a copy of the file is kept as bosrijk.json.bak
            // before the next save overwrites it.
            cottages = new ArrayList<>();
        }
    }

    public static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(cottages));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan bosrijk.json: " + e.getMessage());
        }
    }

    /** Vervangt de volledige dataset en slaat die op. */
    public static void replaceAll(List<BosrijkEntry> newCottages) {
        // The list passed in is kept as given, so the caller should not change it afterwards.
        cottages = (newCottages != null) ? newCottages : new ArrayList<>();
        save();
    }

    /** Voegt een huisje toe of vervangt het huisje met dezelfde naam (ongeacht hoofdletters). */
    public static void addOrUpdate(BosrijkEntry entry) {
        for (int i = 0; i < cottages.size(); i++) {
            // Only the first case-insensitive match is replaced, so names are expected to be
            // unique ignoring case.
            if (cottages.get(i).name.equalsIgnoreCase(entry.name)) {
                cottages.set(i, entry);
                save();
                return;
            }
        }
        cottages.add(entry);
        save();
    }

    /** Verwijdert het huisje met {@code name} (ongeacht hoofdletters). Geeft true als iets verwijderd is. */
    public static boolean remove(String name) {
        // This removes every entry whose name matches ignoring case; the file is only rewritten
        // when something was removed.
        boolean removed = cottages.removeIf(e -> e.name.equalsIgnoreCase(name));
        if (removed) save();
        return removed;
    }

    /** Zoekt een huisje op naam (ongeacht hoofdletters). */
    public static BosrijkEntry find(String name) {
        return cottages.stream()
                .filter(e -> e.name.equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }
}
