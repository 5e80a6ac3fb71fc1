/*
 * Keeps an in-memory, insertion-ordered map of advancement entries keyed by id. The map is filled
 * lazily from a JSON array file on the first get, getAll or getRootId, or replaced wholesale by
 * replaceAll, which also writes the file back. After every load or replace, computeRootIds
 * rebuilds a second map from each id to the end of its parent chain. That makes getRootId a plain
 * lookup, and both maps always describe the same entries.
 */
package nl.raldetro.sprookjescrafthelper.client.achievement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Lokaal opgeslagen catalogus van advancement-definities (titel, beschrijving,
 * paneel-positie). Bestand: sprookjescrafthelper/achievements_catalog.json.
 */
@Environment(EnvType.CLIENT)
public class AchievementCatalog {

	@Environment(EnvType.CLIENT)
	public static class Entry {
		public String id;
		public String parent;
		public String title;
		public String description;
		public String frame;
		public boolean hidden;

		/**
		 * The file uses snake_case keys for these three fields; the other fields keep their Java
		 * names.
		 */
		@SerializedName("display_x")
		public float displayX;

		@SerializedName("display_y")
		public float displayY;

		@SerializedName("times_completed")
		public int timesCompleted;
	}

	private static final Path FILE = FabricLoader.getInstance().getConfigDir()
			.resolve("sprookjescrafthelper/achievements_catalog.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static Map<String, Entry> entries = new LinkedHashMap<>();
	private static Map<String, String> rootIdByEntryId = new LinkedHashMap<>();
	/**
	 * Set even when reading fails, so a broken file is not reread on every lookup.
	 */
	private static boolean loaded = false;

	public static void load() {
		entries = new LinkedHashMap<>();
		if (Files.exists(FILE)) {
			try {
				List<Entry> list = GSON.fromJson(Files.readString(FILE), new TypeToken<List<Entry>>() {
				}.getType());
				if (list != null) {
					for (Entry e : list) {
						// Entries without an id are dropped; with duplicate ids the later entry
						// wins but keeps the first one's position in the map.
						if (e.id != null) entries.put(e.id, e);
					}
				}
			} catch (Exception e) {
				System.err.println("[SCH] Fout bij laden achievements_catalog.json: " + e.getMessage());
			}
		}
		loaded = true;
		computeRootIds();
	}

	public static void replaceAll(List<Entry> newEntries) {
		Map<String, Entry> map = new LinkedHashMap<>();
		for (Entry e : newEntries) {
			if (e.id != null) map.put(e.id, e);
		}
		entries = map;
		loaded = true;
		computeRootIds();
		save();
	}

	public static Entry get(String id) {
		if (!loaded) load();
		return entries.get(id);
	}

	public static Collection<Entry> getAll() {
		if (!loaded) load();
		return entries.values();
	}

	/**
	 * Geeft het id van de oudste (root, geen parent) voorouder van {@code id}.
	 * Een root geeft zichzelf terug; bij een cirkelverwijzing is het resultaat null.
	 */
	public static String getRootId(String id) {
		if (!loaded) load();
		return rootIdByEntryId.get(id);
	}

	private static void computeRootIds() {
		Map<String, String> result = new LinkedHashMap<>();
		// Example: A with parent B, where B has no parent, maps both A and B to B. A with parent
		// X, where X is not in the catalog, maps A to X. A and B pointing at each other map both
		// to null.
		for (String id : entries.keySet()) {
			String current = id;
			Set<String> visited = new HashSet<>();
			while (true) {
				if (!visited.add(current)) {
					current = null; // cirkelverwijzing
					break;
				}
				Entry e = entries.get(current);
				if (e == null || e.parent == null) break;
				current = e.parent;
			}
			result.put(id, current);
		}
		rootIdByEntryId = result;
	}

	private static void save() {
		try {
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, GSON.toJson(entries.values()));
		} catch (IOException e) {
			System.err.println("[SCH] Fout bij opslaan achievements_catalog.json: " + e.getMessage());
		}
	}
}
