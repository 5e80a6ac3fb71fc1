// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Keyboard input: input types and keys. */
public class class_3675 {
    /** A key: its input type and GLFW key code. */
    public record Key(class_307 type, int code) {}

    /** The keyboard key for a GLFW key code; the scan code is not needed here. */
    public static Key method_15985(int keyCode, int scanCode) {
        // Unlike Minecraft, a keyCode of -1 does not fall back to scanCode.
        return new Key(class_307.field_1668, keyCode);
    }

    /** An input type. */
    public static final class class_307 {
        /** Keyboard key by GLFW key code. */
        public static final class_307 field_1668 = new class_307();

        private class_307() {}
    }
}
