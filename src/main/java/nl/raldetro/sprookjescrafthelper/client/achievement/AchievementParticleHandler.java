package nl.raldetro.sprookjescrafthelper.client.achievement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

/**
 * Toont een partikel-pop rond een remote speler die zojuist een achievement
 * heeft behaald, zolang de speler niet de eigen speler is.
 */
@Environment(EnvType.CLIENT)
public class AchievementParticleHandler {

	/** Houdt alle al verwerkte uuid:id-sleutels bij zodat ze niet opnieuw afspelen. */
	private static final Set<String> seen = ConcurrentHashMap.newKeySet();

	/**
	 * Verwerkt de recentAchievements-array en activeert partikels voor elke
	 * nieuwe combinatie uuid:id die niet de eigen speler is.
	 */
	public static void handle(JsonArray recentAchievements) {
		class_310 client = class_310.method_1551();
		// Null before a player exists, so then no remote entry is skipped as one's own.
		UUID ownUuid = client.field_1724 != null ? client.field_1724.method_5667() : null;

		for (JsonElement el : recentAchievements) {
			try {
				JsonObject obj = el.getAsJsonObject();
				UUID uuid = UUID.fromString(obj.get("uuid").getAsString());
				String id = obj.get("id").getAsString();

				if (uuid.equals(ownUuid)) continue;
				// The key is added before spawning, so a pair whose player is not in the world is
				// never retried.
				if (!seen.add(uuid + ":" + id)) continue; // al verwerkt

				// Spawning runs on the client thread, since the world is touched there.
				client.execute(() -> spawnParticles(uuid));
			} catch (Exception ignored) {
			}
		}
	}

	private static void spawnParticles(UUID uuid) {
		class_310 client = class_310.method_1551();
		class_638 world = client.field_1687;
		if (world == null) return;

		for (class_742 player : world.method_18456()) {
			if (!player.method_5667().equals(uuid)) continue;

			double x = player.method_23317();
			// Centre of the player: feet height plus half the height.
			double y = player.method_23318() + player.method_17682() / 2.0;
			double z = player.method_23321();

			// 30 particles spread within ±0.75 blocks, drifting slightly outward and upward.
			for (int i = 0; i < 30; i++) {
				double dx = (world.field_9229.method_43058() - 0.5) * 1.5;
				double dy = (world.field_9229.method_43058() - 0.5) * 1.5 + player.method_17682() / 2.0;
				double dz = (world.field_9229.method_43058() - 0.5) * 1.5;
				world.method_8406(class_2398.field_11220,
						x + dx, y + dy, z + dz,
						dx * 0.05, dy * 0.05 + 0.1, dz * 0.05);
			}
			// Only the first matching player is used.
			break;
		}
	}
}
