/*
 * Caches skin texture identifiers in two concurrent maps, one keyed by UUID and one by lowercased
 * name. The three-argument put fills both, while lookups and writes ignore null keys and skins.
 */
package nl.raldetro.sprookjescrafthelper.client.online;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * Thread-safe cache mapping a player's UUID or lowercase name → their skin texture identifier.
 */
@Environment(EnvType.CLIENT)
public class PlayerHeadCache {

    private static final Map<UUID, class_2960> byUuid = new ConcurrentHashMap<>();
    private static final Map<String, class_2960> byName = new ConcurrentHashMap<>();

    public static void put(UUID uuid, class_2960 skin) {
        if (uuid != null && skin != null) {
            byUuid.put(uuid, skin);
        }
    }

    public static void putByName(String name, class_2960 skin) {
        if (name != null && skin != null) {
            // Lowercasing here must match getByName, so "Steve" and "steve" share one entry.
            byName.put(name.toLowerCase(), skin);
        }
    }

    /**
     * A null name still stores the UUID entry, since each half checks its own arguments.
     */
    public static void put(UUID uuid, String name, class_2960 skin) {
        put(uuid, skin);
        putByName(name, skin);
    }

    public static class_2960 get(UUID uuid) {
        return uuid != null ? byUuid.get(uuid) : null;
    }

    public static class_2960 getByName(String name) {
        return name != null ? byName.get(name.toLowerCase()) : null;
    }

    /**
     * Both maps are cleared, because either can hold entries the other lacks.
     */
    public static void clear() {
        byUuid.clear();
        byName.clear();
    }
}
