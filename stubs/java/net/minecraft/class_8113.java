// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** A display entity. */
public class class_8113 extends class_1297 {
    public class_8113(class_1297.class_1299 type, class_638 world) {
        super(type, world);
    }

    /** A text display entity. */
    public static class class_8123 extends class_8113 {
        public class_8123(class_638 world) {
            super(new class_1297.class_1299("minecraft:text_display"), world);
        }
    }
}
