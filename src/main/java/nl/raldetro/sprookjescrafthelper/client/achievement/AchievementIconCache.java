package nl.raldetro.sprookjescrafthelper.client.achievement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;

/**
 * Slaat paneel-iconen van advancements op als PNG op schijf en registreert ze
 * als client-textures onder de naam
 * "sprookjescrafthelper:achievement_icons_cache/<id>_v<versie>".
 *
 * <p>Elke keer dat de icoon-bytes zijn vernieuwd krijgt de texture een nieuw
 * versie-nummer toegevoegd aan de identifier ({@code _v1}, {@code _v2}, …),
 * zodat de nieuwe PNG onder een nieuwe identifier wordt geregistreerd.
 */
@Environment(EnvType.CLIENT)
public class AchievementIconCache {

	private static final Path CACHE_DIR = FabricLoader.getInstance().getConfigDir()
			.resolve("sprookjescrafthelper/achievement_icons_cache");

	/**
	 * Keyed by toFileName(id), not by the raw id, matching the PNG file names.
	 */
	private static final Map<String, byte[]> iconBytes = new HashMap<>();
	private static final Map<String, class_2960> registered = new HashMap<>();
	/** Incrementeert elke keer dat de texture voor een id wordt geregistreerd. */
	private static final Map<String, Integer> versions = new HashMap<>();

	/**
	 * The file write may fail, but the bytes are still kept in memory for this session.
	 */
	public static void save(String achievementId, byte[] pngBytes) {
		String key = toFileName(achievementId);
		try {
			Files.createDirectories(CACHE_DIR);
			Files.write(CACHE_DIR.resolve(key + ".png"), pngBytes);
		} catch (IOException e) {
			System.err.println("[SCH] Fout bij opslaan achievement-icon voor " + achievementId + ": " + e.getMessage());
		}
		// Reset registratie zodat get() de nieuwe bytes met een verse versie-id oppikt
		iconBytes.put(key, pngBytes);
		// Forces get() to register a new texture under the next version number.
		registered.remove(key);
	}

	/**
	 * Scant de cache-map op gewijzigde bestanden en laadt ze in het geheugen.
	 * Registreert de texture niet opnieuw — dat doet {@link #get} logica via versienummer.
	 */
	public static void loadAll() {
		if (!Files.exists(CACHE_DIR)) return;
		try {
			Files.list(CACHE_DIR)
					.filter(p -> p.toString().endsWith(".png"))
					.forEach(p -> {
						String fileName = p.getFileName().toString();
						// Strips the ".png" suffix (4 characters) to recover the key.
						String key = fileName.substring(0, fileName.length() - 4);
						try {
							byte[] newBytes = Files.readAllBytes(p);
							byte[] existing = iconBytes.get(key);
							// Unchanged files keep their registered texture; only new or changed
							// bytes trigger re-registration.
							if (!Arrays.equals(existing, newBytes)) {
								iconBytes.put(key, newBytes);
								// Reset zodat get() de nieuwe bytes met een verse versie-id oppikt
								registered.remove(key);
							}
						} catch (IOException readEx) {
							System.err.println("[SCH] Fout bij lezen achievement-icon " + key + ": " + readEx.getMessage());
						}
					});
		} catch (IOException e) {
			System.err.println("[SCH] Fout bij laden achievement-icon cache: " + e.getMessage());
		}
	}

	/**
	 * Geeft de texture-identifier voor deze advancement, of null als er geen icon is.
	 * Registreert de texture na invalidatie opnieuw onder een nieuwe versie-id bij de TextureManager.
	 */
	public static class_2960 get(String achievementId) {
		String key = toFileName(achievementId);
		byte[] bytes = iconBytes.get(key);
		if (bytes == null) return null;

		class_2960 id = registered.get(key);
		if (id != null) return id;

		try {
			// Version rises on each registration, e.g. _v1 then _v2, so a re-registered icon gets
			// a new identifier.
			int version = versions.merge(key, 1, Integer::sum);
			class_1011 img = class_1011.method_4309(new ByteArrayInputStream(bytes));
			class_1043 texture = new class_1043(img);
			id = IdentifierCompat.of("sprookjescrafthelper", "achievement_icons_cache/" + key + "_v" + version);
			class_310.method_1551().method_1531().method_4616(id, texture);
			registered.put(key, id);
		} catch (Exception e) {
			System.err.println("[SCH] Fout bij registreren achievement-icon texture " + key + ": " + e.getMessage());
		}
		// Null when decoding or registration failed; the version number is still consumed then.
		return registered.get(key);
	}

	/**
	 * Verwijdert in-memory texture-referenties zodat ze bij de volgende {@link #get}-aanroep
	 * opnieuw worden geregistreerd.
	 */
	public static void invalidate() {
		// Keeps the bytes, so every icon is re-registered with a new version on next get().
		registered.clear();
	}

	static String toFileName(String achievementId) {
		// Example: "minecraft:story/root" becomes "minecraft_story_root"; different ids can map to
		// the same key.
		return achievementId.replace(':', '_').replace('/', '_');
	}
}
