// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// Vertex sort order for a projection.
public final class class_8251 {
    public static final class_8251 field_43361 = new class_8251();

    private class_8251() {}
}
