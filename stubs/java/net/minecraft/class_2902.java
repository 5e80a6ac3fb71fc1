// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Heightmaps. */
public final class class_2902 {
    private class_2902() {}

    /** Heightmap type. */
    public static final class class_2903 {
        public static final class_2903 field_13202 = new class_2903();

        private class_2903() {}
    }
}
