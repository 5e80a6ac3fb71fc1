// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Resource type (client resources). */
public final class class_3264 {
    public static final class_3264 field_14188 = new class_3264();

    private class_3264() {}
}
