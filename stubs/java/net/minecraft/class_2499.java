// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An NBT list. */
public class class_2499 extends class_2520 implements Iterable<class_2520> {
    private final List<class_2520> items = new ArrayList<>();

    public class_2499() { super(null); }

    @Override
    int typeId() { return 9; }

    int elementType() { return items.isEmpty() ? 0 : items.get(0).typeId(); }

    public int size() { return items.size(); }

    /**
     * Accepts any type; Minecraft's NbtList throws when the element type differs from the list's.
     */
    public void add(class_2520 element) { items.add(element); }

    /** The string at index, or "" when it is out of range or not a string. */
    public String method_10608(int index) {
        return index >= 0 && index < items.size() && items.get(index).value() instanceof String s ? s : "";
    }

    @Override
    public Iterator<class_2520> iterator() { return items.iterator(); }

    @Override
    class_2499 copy() {
        class_2499 c = new class_2499();
        for (class_2520 e : items) c.add(e.copy());
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) sb.append(i > 0 ? "," : "").append(items.get(i));
        return sb.append(']').toString();
    }
}
