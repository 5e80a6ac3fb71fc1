// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// Game renderer; only the position-texture shader getter is used (no shaders here).
public class class_757 {
    public static Object method_34542() {
        return null;
    }
}
