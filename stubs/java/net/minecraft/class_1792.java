// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** An item, known by its id ("minecraft:paper"); every id asked for becomes an item. */
public class class_1792 {
    private static final Map<String, class_1792> BY_ID = new LinkedHashMap<>();
    private static final String[] TOOLS = {"_sword", "_shovel", "_pickaxe", "_axe", "_hoe"};
    private final String id;
    private final int maxDamage;

    protected class_1792(String id, int maxDamage) {
        this.id = id;
        this.maxDamage = maxDamage;
    }

    /** The item with this id, made on first use (armor ids give armor items). */
    public static synchronized class_1792 byId(String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        // Any id makes a new item here, while Minecraft's item registry gives air for an id it
        // does not know.
        return BY_ID.computeIfAbsent(full, k -> {
            class_1304 slot = class_1738.slotOf(k);
            return slot != null ? new class_1738(k, slot) : new class_1792(k, toolDurability(k));
        });
    }

    // Durability of the tool tiers; other items have none.
    private static int toolDurability(String id) {
        for (String t : TOOLS) {
            if (!id.endsWith(t)) continue;
            String tier = id.substring(id.indexOf(':') + 1, id.length() - t.length());
            return switch (tier) {
                case "wooden" -> 59;
                case "stone" -> 131;
                case "iron" -> 250;
                case "golden" -> 32;
                case "diamond" -> 1561;
                case "netherite" -> 2031;
                default -> 0;
            };
        }
        return 0;
    }

    public String id() { return id; }

    public int maxDamage() { return maxDamage; }

    /** Default name: the id's path in words ("diamond_axe" gives "Diamond Axe"). */
    public String defaultName() {
        StringBuilder sb = new StringBuilder();
        for (String w : id.substring(id.indexOf(':') + 1).split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    public class_1799 method_7854() { return new class_1799(this); }

    @Override
    public String toString() { return id; }
}
