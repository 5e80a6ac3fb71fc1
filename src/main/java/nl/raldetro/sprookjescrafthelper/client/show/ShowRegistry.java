/*
 * Keeps the client's show list in memory and mirrors it to a JSON file in the Fabric config
 * directory. load() rebuilds the list from disk, and the mutators change the shared static list
 * and then write the whole list back through save(). Read errors and write errors are printed and
 * never thrown.
 */
package nl.raldetro.sprookjescrafthelper.client.show;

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
 * Persisteert alle shows als een top-level lijst in shows.json.
 * Opslaan gebeurt direct bij elke wijziging.
 */
@Environment(EnvType.CLIENT)
public class ShowRegistry {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
        .resolve("sprookjescrafthelper/shows.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE =
        new TypeToken<List<ShowEntry>>() {}.getType();

    private static List<ShowEntry> shows = new ArrayList<>();

    /**
     * Returns the live list itself, so changes made by callers only reach disk on the next save().
     */
    public static List<ShowEntry> getAll() { return shows; }

    public static void load() {
        if (!Files.exists(FILE)) { shows = new ArrayList<>(); return; }
        try {
            List<ShowEntry> parsed = GSON.fromJson(Files.readString(FILE), LIST_TYPE);
            // Gson yields null for empty file content, so this falls back to an empty list instead
            // of storing null.
            shows = (parsed != null) ? parsed : new ArrayList<>();
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij laden shows.json: " + e.getMessage());
            try {
                // Keeps the unreadable content as a backup, because the next save() overwrites
                // shows.json with the emptied list.
                Files.copy(FILE, FILE.resolveSibling("shows.json.bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                System.err.println("[SCH] Fout bij kopiëren shows.json: " + copyError.getMessage());
            }
            shows = new ArrayList<>();
        }
    }

    public static void save() {
        try {
            // The sprookjescrafthelper subfolder may not exist yet on first save.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(shows));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan shows.json: " + e.getMessage());
        }
    }

    /** Vervangt de volledige lijst en slaat op schijf op. */
    public static void replaceAll(List<ShowEntry> newShows) {
        shows = (newShows != null) ? newShows : new ArrayList<>();
        save();
    }

    /** Voegt een show toe of werkt een bestaande bij (match op naam, case-insensitive). */
    public static void addOrUpdate(ShowEntry entry) {
        for (int i = 0; i < shows.size(); i++) {
            // A name differing only in case, such as "kasteelspel" against "Kasteelspel", replaces
            // the entry in place and keeps its list position.
            if (shows.get(i).name.equalsIgnoreCase(entry.name)) {
                shows.set(i, entry);
                save();
                return;
            }
        }
        shows.add(entry);
        save();
    }
}
