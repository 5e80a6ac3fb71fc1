// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Block constants; an instance is a block (Minecraft's block type is never named by the mod). */
public class class_2246 {
    private static final Map<String, class_2246> BY_ID = new LinkedHashMap<>();
    private static final class_3620 STONE_GRAY = new class_3620(0x707070);
    public static final class_2246 field_10499 = byId("minecraft:barrier");

    private final String id;
    private final class_3620 mapColor;
    private final class_2680 defaultState;

    private class_2246(String id) {
        this.id = id;
        // Other blocks all share one gray here; in Minecraft each block sets its own map color.
        this.mapColor = id.equals("minecraft:air") || id.equals("minecraft:barrier") ? class_3620.field_16008 : STONE_GRAY;
        // doors and gates can open; they start closed
        this.defaultState = id.endsWith("door") || id.endsWith("fence_gate")
                ? new class_2680(this).with(class_2741.field_12537, false) : new class_2680(this);
    }

    /** The block with this id ("minecraft:oak_door"), made on first use. */
    public static synchronized class_2246 byId(String id) {
        return BY_ID.computeIfAbsent(id.contains(":") ? id : "minecraft:" + id, class_2246::new);
    }

    public String id() { return id; }

    public class_2680 defaultState() { return defaultState; }

    class_3620 mapColor() { return mapColor; }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
