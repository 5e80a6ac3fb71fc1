package nl.raldetro.sprookjescrafthelper.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Detects the current SprookjesCraft world from the tab-list header
 * (the line starting with "Wereld ").
 */
@Environment(EnvType.CLIENT)
public class WorldContext {
    @Environment(EnvType.CLIENT)
    public static enum Type { PARK, SHOW, LOBBY, OTHER }

    private static String worldName = null;
    private static Type   worldType = Type.OTHER;
    private static boolean onSprookjescraft = false;

    /** Flag to suppress player inspection; cleared by reset(). */
    public static volatile boolean suppressInspect = false;

    /**
     * Only the first header line starting with "Wereld " after formatting codes are stripped is
     * used.
     */
    public static void update(String rawHeader ) {
        String name = null;
        boolean found = false;

        for (String line : rawHeader.split("\n")) {
            String stripped = stripFormatting(line).trim();
            if (stripped.startsWith("Wereld ")) {
                name = stripped.substring("Wereld ".length()).trim();
                found = true;
                break;
            }
        }

        // A header without a world line keeps the previous world state unchanged.
        if (!found) return; // geen wereldregel gevonden, negeren


        Type prevType = worldType;
        worldName = name;
        worldType = classify(name);

        // Reaching a park or show world marks the client as on the server, but other world types
        // never clear the flag; only setServer and reset do.
        if (worldType == Type.PARK || worldType == Type.SHOW) {
            onSprookjescraft = true;
        }

        // Logs only on a type change, so moving between e.g. "park 1" and "park 2" is not logged.
        if (worldType != prevType) {
            System.out.println("[SCH] WorldContext: wereld=" + name +
                    " type=" + worldType +
                    " onSC=" + onSprookjescraft);
        }
    }

    /** Call on server connect so we know if we're on sprookjescraft.nl before any header arrives. */
    public static void setServer(String address) {
        // Exact host or a subdomain counts; a host merely ending in the text without the dot
        // separator does not.
        onSprookjescraft = address.equals("sprookjescraft.nl") || address.endsWith(".sprookjescraft.nl");
    }

    /** Call on disconnect. */
    public static void reset() {
        worldName = null;
        worldType = Type.OTHER;
        onSprookjescraft = false;
        suppressInspect = false;
    }

    public static String  getWorldName()          { return worldName; }
    public static Type    getType()               { return worldType; }
    public static boolean isPark()                { return worldType == Type.PARK; }
    public static boolean isShow()                { return worldType == Type.SHOW; }
    public static boolean isLobby()               { return worldType == Type.LOBBY; }
    public static boolean isOnSprookjescraft()    { return onSprookjescraft; }

    /**
     * True when the camera entity is not the local player.
     */
    public static boolean isCameraDetached() {
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        // False while no local player exists, e.g. before joining a world.
        return c.field_1724 != null && c.method_1560() != c.field_1724;
    }

    public static String getUploadDimension() {
        return normalizeDimension(worldName);
    }

    /** Normalise a raw world name to a canonical dimension key: park worlds become "park",
     *  other names lose a trailing number (so "klaasvaak 3" → "klaasvaak"). */
    public static String normalizeDimension(String name) {
        if (name == null) return null;
        // Park worlds all map to one key; other names lose only a trailing space and digits, so
        // "lobby 2" becomes "lobby" and names without a number stay unchanged.
        return classify(name) == Type.PARK ? "park" : name.replaceAll(" \\d+$", "");
    }

    private static Type classify(String name) {
        if (name == null) return Type.OTHER;
        // Patterns are case-sensitive and must match the whole name, so "Park 1" or "park" alone
        // classify as OTHER.
        if (name.matches("park \\d+"))       return Type.PARK;
        if (name.matches("klaasvaak \\d+"))  return Type.SHOW;
        if (name.matches("raveleijn \\d+"))  return Type.SHOW;
        if (name.matches("lobby \\d+"))      return Type.LOBBY;
        return Type.OTHER;
    }

    private static String stripFormatting(String s) {
        // Removes § followed by a colour or format code character; a lone § at the end of a line
        // is left in place.
        return s.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }
}
