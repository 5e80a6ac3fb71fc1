// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Result of an interaction. */
public final class class_1269 {
    public static final class_1269 field_5812 = new class_1269();  // success
    public static final class_1269 field_5811 = new class_1269();  // pass

    private class_1269() {}
}
