// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** A text formatting (colour or style); texts keep it, nothing reads it back. */
public final class class_124 {
    public static final class_124 field_1056 = new class_124();
    public static final class_124 field_1060 = new class_124();
    public static final class_124 field_1068 = new class_124();
    public static final class_124 field_1080 = new class_124();

    private class_124() {}
}
