/*
 * Keeps a list of mod achievement entries in memory and mirrors it to a pretty-printed JSON file,
 * mod_achievements.json, under the Fabric config directory. getAll loads the file once, on first
 * use; load rereads it, and replaceAll swaps the whole list and writes it at once. Entries are
 * fetched by id, and resolveIcon turns an entry's icon item id into an item stack.
 */
package nl.raldetro.sprookjescrafthelper.client.achievement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;

/** Persistente in-memory cache van achievement-metadata die de mod zelf bijhoudt. */
@Environment(EnvType.CLIENT)
public class ModAchievementCache {

    /**
     * One entry as stored in JSON; SerializedName maps snake_case keys, and currentValue,
     * threshold and obtained carry its progress.
     */
    @Environment(EnvType.CLIENT)
    public static class Entry {
        public String id;
        public String parent;
        public String title;
        public String description;
        public String frame;

        @SerializedName("icon_item")
        public String iconItem;

        @SerializedName("display_x") public float displayX;
        @SerializedName("display_y") public float displayY;

        @SerializedName("current_value") public int currentValue;
        public int threshold;
        public boolean obtained;
    }

    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("sprookjescrafthelper/mod_achievements.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static List<Entry> entries = new ArrayList<>();
    private static boolean loaded = false;

    /**
     * A missing file gives an empty list; a read or parse error is logged and also leaves an empty
     * list. loaded is still set, so getAll does not retry on every call.
     */
    public static void load() {
        entries = new ArrayList<>();
        if (Files.exists(FILE)) {
            try {
                List<Entry> list = GSON.fromJson(Files.readString(FILE), new TypeToken<List<Entry>>() {}.getType());
                // Gson returns null for JSON holding only null, so the empty list is kept then.
                if (list != null) entries = list;
            } catch (Exception e) {
                System.err.println("[SCH] Fout bij laden mod_achievements.json: " + e.getMessage());
            }
        }
        loaded = true;
    }

    /** Vervangt de cache door de opgegeven entries en slaat deze op. */
    public static void replaceAll(List<Entry> newEntries) {
        // Copied so later changes to the caller's list do not reach the cache.
        entries = new ArrayList<>(newEntries);
        loaded = true;
        save();
    }

    public static List<Entry> getAll() {
        if (!loaded) load();
        // Returns the internal list itself, not a copy.
        return entries;
    }

    public static Entry get(String id) {
        // Linear scan; the first entry with that id wins, and null is returned when none matches.
        for (Entry e : getAll()) if (e.id.equals(id)) return e;
        return null;
    }

    public static class_1799 resolveIcon(Entry entry) {
        if (entry.iconItem != null && !entry.iconItem.isBlank()) {
            try {
                // A parse error or a lookup result equal to class_1802.field_8162 falls through to
                // the class_1802.field_8407 stack below.
                class_1792 item = class_7923.field_41178.method_10223(IdentifierCompat.of(entry.iconItem));
                if (item != class_1802.field_8162) return new class_1799(item);
            } catch (Exception ignored) {}
        }
        return new class_1799(class_1802.field_8407);
    }

    private static void save() {
        try {
            // The config subdirectory is created first so the write does not fail on a first run.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(entries));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan mod_achievements.json: " + e.getMessage());
        }
    }
}
