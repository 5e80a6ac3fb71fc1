// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// A render layer.
public class class_1921 {
    public static final class_1921 field_21695 = new class_1921();

    private class_1921() {}
}
