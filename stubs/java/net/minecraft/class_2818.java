// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** A loaded chunk: a view of its 16x16 columns of the world. */
public class class_2818 {
    private final class_638 world;
    private final class_1923 pos;

    public class_2818(class_638 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    public class_2680 method_8320(class_2338 p) { return world.method_8320(p); }

    /** Height of the column at local x/z: one above its highest block, or the bottom of the world. */
    public int method_12005(class_2902.class_2903 type, int lx, int lz) {
        // The heightmap type is ignored here; Minecraft keeps a separate heightmap for each type.
        return world.topY(pos.method_8326() + (lx & 15), pos.method_8328() + (lz & 15));
    }
}
