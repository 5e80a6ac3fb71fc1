// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** A map colour. */
public class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0);  // clear: not drawn on maps
    public final int field_16011;

    public class_3620(int color) { field_16011 = color; }
}
