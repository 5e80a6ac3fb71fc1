// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Hand. */
public final class class_1268 {
    public static final class_1268 field_5808 = new class_1268();  // main hand
    public static final class_1268 field_5810 = new class_1268();  // off hand

    private class_1268() {}
}
