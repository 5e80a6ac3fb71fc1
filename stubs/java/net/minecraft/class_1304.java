// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Equipment slot; invSlot is its place in a player's inventory (-1: the selected hotbar slot). */
public final class class_1304 {
    public static final class_1304 field_6173 = new class_1304(-1);  // main hand
    public static final class_1304 field_6171 = new class_1304(40);  // off hand
    public static final class_1304 field_6166 = new class_1304(36);  // feet
    public static final class_1304 field_6172 = new class_1304(37);  // legs
    public static final class_1304 field_6174 = new class_1304(38);  // chest
    public static final class_1304 field_6169 = new class_1304(39);  // head

    final int invSlot;

    private class_1304(int invSlot) { this.invSlot = invSlot; }
}
