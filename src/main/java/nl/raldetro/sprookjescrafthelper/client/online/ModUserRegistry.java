package nl.raldetro.sprookjescrafthelper.client.online;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Thread-safe in-memory store of all known mod-user players, their last-known locations,
 * and ride-queue status.
 */
@Environment(EnvType.CLIENT)
public class ModUserRegistry {

    /**
     * Keyed by UUID, so a second player with the same UUID replaces the first.
     */
    private static final Map<UUID, OnlinePlayer> USERS = new ConcurrentHashMap<>();

    public static boolean contains(UUID uuid) {
        return USERS.containsKey(uuid);
    }

    public static OnlinePlayer get(UUID uuid) {
        return USERS.get(uuid);
    }

    public static Collection<OnlinePlayer> getAll() {
        // Live view of the map: later changes show through, and iterating it while updates come in
        // does not throw.
        return USERS.values();
    }

    /** Replaces all entries. */
    public static void setAll(Collection<OnlinePlayer> players) {
        // Clearing then adding is not atomic; another thread can see an empty or partly filled map
        // in between.
        USERS.clear();
        for (OnlinePlayer p : players) {
            USERS.put(p.uuid(), p);
        }
    }

    /** Upserts a single player. */
    public static void updatePlayer(OnlinePlayer player) {
        USERS.put(player.uuid(), player);
    }

    /** Removes a player. */
    public static void remove(UUID uuid) {
        USERS.remove(uuid);
    }

    /** Finds a player by username (case-insensitive). Returns null if not found. */
    public static OnlinePlayer findByName(String name) {
        if (name == null) return null;
        for (OnlinePlayer p : USERS.values()) {
            // With several matching names, whichever comes first in map iteration order is
            // returned; a player with a null name throws here.
            if (p.name().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public static void clear() {
        USERS.clear();
    }
}
