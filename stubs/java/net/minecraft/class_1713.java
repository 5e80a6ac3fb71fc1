// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Kind of slot click. */
public final class class_1713 {
    public static final class_1713 field_7790 = new class_1713();  // pick up

    private class_1713() {}
}
