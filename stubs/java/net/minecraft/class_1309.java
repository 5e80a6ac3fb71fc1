// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A living entity: holds equipment by slot. */
public class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new HashMap<>();

    public class_1309(class_1297.class_1299 type, class_638 world) {
        super(type, world);
    }

    /** Host side: put a stack in an equipment slot. */
    public void equipStack(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }
}
