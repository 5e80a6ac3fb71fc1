// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** An armor item, worn in one equipment slot. */
public class class_1738 extends class_1792 {
    private final class_1304 slot;

    class_1738(String id, class_1304 slot) {
        super(id, 0);
        this.slot = slot;
    }

    static class_1304 slotOf(String id) {
        if (id.endsWith("_helmet")) return class_1304.field_6169;
        if (id.endsWith("_chestplate")) return class_1304.field_6174;
        if (id.endsWith("_leggings")) return class_1304.field_6172;
        if (id.endsWith("_boots")) return class_1304.field_6166;
        return null;
    }

    public class_1304 method_7685() { return slot; }
}
