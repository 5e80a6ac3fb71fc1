// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A player's inventory: 36 main slots (0-8 hotbar), 4 armor (36 feet .. 39 head), off hand (40). */
public class class_1661 {
    public final List<class_1799> field_7547 = slots(36);
    public final List<class_1799> field_7548 = slots(4);
    public final List<class_1799> field_7544 = slots(1);
    public int field_7545;

    private static List<class_1799> slots(int n) { return new ArrayList<>(Collections.nCopies(n, class_1799.field_8037)); }

    private List<class_1799> listOf(int slot) {
        return slot < 36 ? field_7547 : slot < 40 ? field_7548 : field_7544;
    }

    private static int indexOf(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    public int method_5439() { return 41; }

    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < 41 ? listOf(slot).get(indexOf(slot)) : class_1799.field_8037;
    }

    /** Host side: put a stack in a slot. */
    public void setStack(int slot, class_1799 stack) { listOf(slot).set(indexOf(slot), stack); }
}
