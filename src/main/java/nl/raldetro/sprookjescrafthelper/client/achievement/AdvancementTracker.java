/*
 * Merges each batch of AdvancementSnapshot values into a JSON file keyed by advancement id,
 * reading the file fresh on every call and rewriting it afterwards. Title, description, frame,
 * layout and icon are stored only from snapshots that have a title. Criteria and progress are
 * overwritten every time, and each obtained criterion gets a timestamp once. Titled entries that
 * are new or newly done are pushed through LocationApiClient; with clearCurrent set, the whole
 * batch is handed over as a pending push instead. getLocalInfo and isKnownLocally read back the
 * same file.
 */
package nl.raldetro.sprookjescrafthelper.client.achievement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;

/**
 * Slaat ontvangen advancements op in advancements.json en pusht nieuwe
 * ontdekkingen naar de server.
 *
 * <p>Per advancement wordt per behaald criterium een map {naam → {when, x, y, z}} bewaard.
 */
@Environment(EnvType.CLIENT)
public class AdvancementTracker {

	private static final Path FILE = FabricLoader.getInstance().getConfigDir()
			.resolve("sprookjescrafthelper/advancements.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static void onUpdate(boolean clearCurrent, Collection<AdvancementSnapshot> snapshots, class_243 playerPos) {
		// An empty batch leaves the file untouched and pushes nothing, even with clearCurrent set.
		if (snapshots.isEmpty()) return;

		// A missing or unreadable file yields an empty object, so this batch then replaces its
		// contents.
		JsonObject root = loadExisting();
		JsonObject advMap = root.has("advancements") ? root.getAsJsonObject("advancements") : new JsonObject();

		List<AdvancementSnapshot> discoveries = new ArrayList<>();

		for (AdvancementSnapshot snap : snapshots) {
			String key = snap.id();
			JsonObject e = advMap.has(key) ? advMap.getAsJsonObject(key) : new JsonObject();

			// Both flags are read before the entry is changed, since the push decision below
			// compares old and new state.
			boolean hadTitleBefore = e.has("title") && !e.get("title").isJsonNull();
			boolean wasDoneBefore = e.has("isDone") && e.get("isDone").getAsBoolean();

			// Eerste waarneming
			if (!e.has("firstSeen")) {
				e.addProperty("firstSeen", LocalDateTime.now().format(DT_FMT));
				e.addProperty("server", LocationApiClient.currentServer);
			}

			// Structurele data alleen opslaan als er een titel bekend is.
			// Bij een snapshot zonder titel blijven de bestaande waarden ongemoeid.
			if (snap.title() != null) {
				// A null description or frame is stored as JSON null, overwriting an older value.
				e.addProperty("title", snap.title());
				e.addProperty("description", snap.description());
				e.addProperty("frame", snap.frame());
				e.addProperty("hidden", snap.hidden());
				e.addProperty("displayX", snap.displayX());
				e.addProperty("displayY", snap.displayY());
				if (snap.iconStack() != null) {
					e.addProperty("icon", class_7923.field_41178.method_10221(snap.iconStack().method_7909()).toString());
				}
			}

			// Push wanneer een entry met titel nieuw is of voor het eerst voltooid is
			if (!clearCurrent && snap.title() != null && (!hadTitleBefore || (!wasDoneBefore && snap.isDone()))) {
				discoveries.add(snap);
			}

			// Huidige voortgang — altijd overschrijven
			JsonArray criteriaArr = new JsonArray();
			for (String c : snap.criteria()) criteriaArr.add(c);
			e.add("criteria", criteriaArr);
			e.addProperty("requirementCount", snap.requirementCount());

			// criteriaDetails: map criterium → {when, x, y, z}
			// Alleen ontbrekende criteria worden aangevuld; bestaande timestamps blijven staan.
			JsonObject details = e.has("criteriaDetails")
					? e.getAsJsonObject("criteriaDetails") : new JsonObject();
			for (String c : snap.criteria()) {
				Boolean obtained = snap.obtainedCriteria().get(c);
				// A criterion missing from obtainedCriteria counts as not obtained, and an
				// existing detail is never replaced, so its first time and place stay.
				if (obtained != null && obtained && !details.has(c)) {
					JsonObject d = new JsonObject();
					d.addProperty("when", LocalDateTime.now().format(DT_FMT));
					// Coördinaten alleen toevoegen buiten clearCurrent en als de positie bekend is
					if (!clearCurrent && playerPos != null) {
						// Rounds to one decimal: 12.34 becomes 123.4, rounds to 123 and divides
						// back to 12.3.
						d.addProperty("x", Math.round(playerPos.field_1352 * 10.0) / 10.0);
						d.addProperty("y", Math.round(playerPos.field_1351 * 10.0) / 10.0);
						d.addProperty("z", Math.round(playerPos.field_1350 * 10.0) / 10.0);
					}
					details.add(c, d);
				}
			}
			e.add("criteriaDetails", details);
			// Overwritten unconditionally, so a stored true can become false again, and the next
			// completion would then be pushed anew.
			e.addProperty("isDone", snap.isDone());
			e.addProperty("progressFraction", snap.progressFraction());

			advMap.add(key, e);
		}

		root.add("advancements", advMap);
		root.addProperty("lastUpdated", LocalDateTime.now().format(DT_FMT));
		save(root);
		System.out.println("[SCH] Advancements bijgewerkt: " + snapshots.size() + " items → " + advMap.size() + " totaal");

		// Bij clearCurrent de volledige set klaarzetten voor een latere push
		if (clearCurrent) {
			LocationApiClient.setPendingAdvancementPush(snapshots);
		}

		// Push nieuwe ontdekkingen naar de server
		if (!discoveries.isEmpty()) {
			LocationApiClient.pushAdvancements(discoveries);
			System.out.println("[SCH] Nieuwe advancement-ontdekkingen gepusht: " + discoveries.size());
		}
	}

	@Environment(EnvType.CLIENT)
	public record LocalInfo(
			String title,
			boolean hidden,
			boolean isDone,
			float displayX,
			float displayY
	) {
		public boolean isObfuscated() {
			// True when the title contains the section sign followed by k; a null title gives
			// false.
			return title != null && title.contains("§k");
		}
	}

	public static boolean isKnownLocally(String id) {
		return getLocalInfo(id) != null;
	}

	/**
	 * Parses the whole file on each call. An id stored without a title still yields a LocalInfo
	 * with a null title, so isKnownLocally returns true for it; absent fields default to false or
	 * zero.
	 */
	public static LocalInfo getLocalInfo(String id) {
		JsonObject root = loadExisting();
		JsonObject advMap = root.has("advancements") ? root.getAsJsonObject("advancements") : new JsonObject();
		if (!advMap.has(id)) return null;
		JsonObject e = advMap.getAsJsonObject(id);
		String title = e.has("title") && !e.get("title").isJsonNull() ? e.get("title").getAsString() : null;
		boolean hidden = e.has("hidden") && e.get("hidden").getAsBoolean();
		boolean isDone = e.has("isDone") && e.get("isDone").getAsBoolean();
		float displayX = e.has("displayX") ? e.get("displayX").getAsFloat() : 0f;
		float displayY = e.has("displayY") ? e.get("displayY").getAsFloat() : 0f;
		return new LocalInfo(title, hidden, isDone, displayX, displayY);
	}

	private static JsonObject loadExisting() {
		if (!Files.exists(FILE)) return new JsonObject();
		try {
			// A top-level value that is not an object throws here and is treated like an
			// unreadable file.
			return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
		} catch (Exception e) {
			System.err.println("[SCH] Fout bij laden advancements.json: " + e.getMessage());
			return new JsonObject();
		}
	}

	private static void save(JsonObject root) {
		try {
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, GSON.toJson(root));
		} catch (IOException ex) {
			System.err.println("[SCH] Fout bij opslaan advancements.json: " + ex.getMessage());
		}
	}
}
