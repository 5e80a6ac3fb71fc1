// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// Texture atlas; only the block atlas id is used.
public class class_1059 {
    public static final class_2960 field_5275 = new class_2960("minecraft", "textures/atlas/blocks.png");
}
