// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Item constants. */
public final class class_1802 {
    public static final class_1792 field_8162 = class_1792.byId("minecraft:air");
    public static final class_1792 field_8077 = class_1792.byId("minecraft:barrier");
    public static final class_1792 field_8407 = class_1792.byId("minecraft:paper");
    public static final class_1792 field_8137 = class_1792.byId("minecraft:nether_star");
    public static final class_1792 field_8575 = class_1792.byId("minecraft:player_head");
    public static final class_1792 field_8398 = class_1792.byId("minecraft:skeleton_skull");
    public static final class_1792 field_8791 = class_1792.byId("minecraft:wither_skeleton_skull");
    public static final class_1792 field_8470 = class_1792.byId("minecraft:zombie_head");
    public static final class_1792 field_8681 = class_1792.byId("minecraft:creeper_head");
    public static final class_1792 field_8712 = class_1792.byId("minecraft:dragon_head");
    public static final class_1792 field_41304 = class_1792.byId("minecraft:piglin_head");

    private class_1802() {}
}
