/*
 * Keeps an append-only list of achievement progress and completion events, read lazily from the
 * achievements array in a JSON config file. record and recordCompleted each fill an Entry with the
 * current time, the player position (zero when there is no player) and the current server. They
 * then append it, rewrite the whole file, and push the event with a JSON snapshot from
 * buildSnapshot to LocationApiClient. getAll hands out a read-only view of the same list.
 */
package nl.raldetro.sprookjescrafthelper.client.achievement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.tracker.RideTracker;

/**
 * Persistente log van voortgang en behaalde achievements.
 * Bestand: .minecraft/config/sprookjescrafthelper/achievements.json
 */
@Environment(EnvType.CLIENT)
public class AchievementLog {

	/**
	 * record fills progressCurrent and progressTotal and leaves description null; recordCompleted
	 * fills description and leaves both counts at zero, and completed tells the two kinds apart.
	 */
	@Environment(EnvType.CLIENT)
	public static class Entry {
		public String name;
		public int progressCurrent;
		public int progressTotal;
		public String description;
		public boolean completed;
		public String timestamp;
		public double x;
		public double y;
		public double z;
		public String server;
	}

	private static final Path FILE = FabricLoader.getInstance().getConfigDir()
			.resolve("sprookjescrafthelper/achievements.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Cleared and refilled in place rather than replaced, so a view returned by getAll keeps
	 * reflecting later loads and records.
	 */
	private static final List<Entry> entries = new ArrayList<>();
	private static boolean loaded = false;

	public static void load() {
		entries.clear();
		if (!Files.exists(FILE)) {
			loaded = true;
			return;
		}
		try {
			JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
			// A missing achievements key or a bad element throws into the catch below, keeping
			// only the entries read before the failure.
			JsonArray arr = root.getAsJsonArray("achievements");
			for (JsonElement el : arr) {
				entries.add(GSON.fromJson(el, Entry.class));
			}
		} catch (Exception e) {
			System.err.println("[SCH] Fout bij laden achievements.json: " + e.getMessage());
		}
		// Set even after a failed read, so later saves write out whatever was loaded.
		loaded = true;
	}

	/**
	 * Legt voortgang van een achievement vast.
	 *
	 * @param name     naam van het achievement
	 * @param current  huidige voortgang
	 * @param total    benodigd aantal voor volledige voltooiing
	 */
	public static void record(String name, int current, int total) {
		// Loading first matters because save rewrites the file from this list alone.
		if (!loaded) load();
		class_310 client = class_310.method_1551();
		class_1657 player = client != null ? client.field_1724 : null;

		Entry e = new Entry();
		e.name = name;
		e.progressCurrent = current;
		e.progressTotal = total;
		e.completed = false;
		e.timestamp = LocalDateTime.now().format(DT_FMT);
		e.x = player != null ? player.method_23317() : 0;
		e.y = player != null ? player.method_23318() : 0;
		e.z = player != null ? player.method_23321() : 0;
		e.server = LocationApiClient.currentServer;

		entries.add(e);
		save();
		// The file is written before the push; progress events carry both counts in the snapshot.
		LocationApiClient.pushAchievementProgress(
				"achievement_progress", name, e.x, e.y, e.z,
				WorldContext.getWorldName(),
				buildSnapshot(current, total, null));
		System.out.println("[SCH] Achievement voortgang vastgelegd: "
				+ name + " (" + current + "/" + total + ") @ " + e.timestamp);
	}

	/**
	 * Legt een voltooid achievement vast met een beschrijving.
	 *
	 * @param name        naam van het achievement
	 * @param description beschrijving
	 */
	public static void recordCompleted(String name, String description) {
		if (!loaded) load();
		class_310 client = class_310.method_1551();
		class_1657 player = client != null ? client.field_1724 : null;

		Entry e = new Entry();
		e.name = name;
		e.description = description;
		e.completed = true;
		e.timestamp = LocalDateTime.now().format(DT_FMT);
		e.x = player != null ? player.method_23317() : 0;
		e.y = player != null ? player.method_23318() : 0;
		e.z = player != null ? player.method_23321() : 0;
		e.server = LocationApiClient.currentServer;

		entries.add(e);
		save();
		// Passing zero totals makes buildSnapshot leave out the progress fields, so completion
		// snapshots hold only the description, ride and inventory.
		LocationApiClient.pushAchievementProgress(
				"achievement_completed", name, e.x, e.y, e.z,
				WorldContext.getWorldName(),
				buildSnapshot(0, 0, description));
		System.out.println("[SCH] Achievement behaald vastgelegd: " + name + " — " + description + " @ " + e.timestamp);
	}

	/**
	 * Bouwt een JSON-snapshot van voortgang, actieve rit en Husk-werelditems in de inventory.
	 * Voortgang wordt alleen opgenomen als progressTotal groter is dan 0.
	 */
	private static JsonObject buildSnapshot(int progressCurrent, int progressTotal, String description) {
		JsonObject data = new JsonObject();
		// Example: record(name, 3, 10) yields progress_current 3 and progress_total 10; a total of
		// zero or less adds neither.
		if (progressTotal > 0) {
			data.addProperty("progress_current", progressCurrent);
			data.addProperty("progress_total", progressTotal);
		}
		if (description != null && !description.isBlank()) {
			data.addProperty("description", description);
		}
		// Actieve rit
		String ride = RideTracker.getActiveRideName();
		if (ride != null) {
			data.addProperty("active_ride", ride);
		}
		// Husk-werelditems in inventory
		class_310 client = class_310.method_1551();
		// The inventory key is present only when a player exists, and it may hold an empty array.
		if (client != null && client.field_1724 != null) {
			class_1661 inv = client.field_1724.method_31548();
			JsonArray inventoryArr = new JsonArray();
			for (int i = 0; i < inv.method_5439(); i++) {
				class_1799 stack = inv.method_5438(i);
				if (stack.method_7960()) continue;
				class_2487 nbt = ItemNbtCompat.getNbt(stack);
				// Only non-empty stacks whose NBT has a husk-item-id key are listed, each with its
				// slot index, that id and its damage value.
				if (nbt == null || !nbt.method_10545("husk-item-id")) continue;
				JsonObject item = new JsonObject();
				item.addProperty("slot", i);
				item.addProperty("husk_item_id", nbt.method_10558("husk-item-id"));
				item.addProperty("damage", stack.method_7919());
				inventoryArr.add(item);
			}
			data.add("inventory", inventoryArr);
		}
		return data;
	}

	public static List<Entry> getAll() {
		if (!loaded) load();
		return Collections.unmodifiableList(entries);
	}

	private static void save() {
		try {
			Files.createDirectories(FILE.getParent());
			JsonObject root = new JsonObject();
			// Wraps the list under the same achievements key that load reads, and rewrites the
			// full file on every recorded event.
			root.add("achievements", GSON.toJsonTree(entries));
			Files.writeString(FILE, GSON.toJson(root));
		} catch (IOException ex) {
			System.err.println("[SCH] Fout bij opslaan achievements.json: " + ex.getMessage());
		}
	}
}
