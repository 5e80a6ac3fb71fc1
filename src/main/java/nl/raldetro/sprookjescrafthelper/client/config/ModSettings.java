package nl.raldetro.sprookjescrafthelper.client.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Centraal runtime-opslag voor instellingen die van de server worden ontvangen.
 * Wordt gelezen door client-side code die permissiecontroles of drempelwaarden nodig heeft.
 */
@Environment(EnvType.CLIENT)
public class ModSettings {

    // ─── Velden ───────────────────────────────────────────────────────────────

    /** Geslaagde metingen die standaard vereist zijn voor een kaartupload. */
    public int mapUploadThreshold = 100;

    /** Aantal geslaagde metingen waarbij een kaartupload wordt afgedwongen. */
    public int mapUploadForceThreshold = 300;

    /** Cooldown in milliseconden tussen upload-aanbevelingen. */
    public long mapUploadCooldownMs = 7_200_000L; // 2 h

    // ─── Permissies ──────────────────────────────────────────────────────────

    /**
     * Permissies van de huidige speler, ontvangen van de server.
     * Lege lijst = geen permissies, of nog niet ontvangen.
     */
    public List<String> permissions = new ArrayList<>();

    /** Geeft true terug als de huidige speler de opgegeven permissie heeft. */
    public boolean hasPermission(String key) {
        // This is an exact, case-sensitive string match. It is always false until the server sends
        // permissions.
        return permissions.contains(key);
    }

    // ─── Singleton ────────────────────────────────────────────────────────────

    private static ModSettings instance = new ModSettings();

    /**
     * Callers must not keep the result, because reset() replaces the instance and a held reference
     * would go stale.
     */
    public static ModSettings get() { return instance; }

    /** Reset naar standaardwaarden. */
    public static void reset() {
        instance = new ModSettings();
    }

    /**
     * Overschrijft velden die aanwezig zijn in de JSON van de server.
     * Afwezige velden behouden hun reeds ingestelde waarde.
     */
    public static void applyFromJson(JsonObject json) {
        if (json == null) return;
        if (json.has("map_upload_threshold"))
            instance.mapUploadThreshold = json.get("map_upload_threshold").getAsInt();
        if (json.has("map_upload_force_threshold"))
            instance.mapUploadForceThreshold = json.get("map_upload_force_threshold").getAsInt();
        if (json.has("map_upload_cooldown_ms"))
            instance.mapUploadCooldownMs = json.get("map_upload_cooldown_ms").getAsLong();
        // The permission list is replaced as a whole, not merged. An empty array removes all
        // permissions, and non-string elements throw.
        if (json.has("permissions")) {
            List<String> perms = new ArrayList<>();
            JsonArray arr = json.getAsJsonArray("permissions");
            for (JsonElement p : arr) perms.add(p.getAsString());
            instance.permissions = perms;
        }
    }
}
