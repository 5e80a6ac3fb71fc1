// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** An NBT compound: named elements. */
public class class_2487 extends class_2520 {
    private final Map<String, class_2520> tags = new LinkedHashMap<>();

    public class_2487() { super(null); }

    @Override
    int typeId() { return 10; }

    public boolean method_10545(String key) { return tags.containsKey(key); }

    public String method_10558(String key) {
        class_2520 e = tags.get(key);
        return e != null && e.value() instanceof String s ? s : "";
    }

    public int method_10550(String key) {
        class_2520 e = tags.get(key);
        return e != null && e.value() instanceof Number n ? n.intValue() : 0;
    }

    /** The compound under key, or a new empty one. */
    public class_2487 method_10562(String key) {
        return tags.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** The list under key if its elements have the given type id, or a new empty one. */
    public class_2499 method_10554(String key, int type) {
        if (tags.get(key) instanceof class_2499 l && (l.size() == 0 || l.elementType() == type)) return l;
        return new class_2499();
    }

    // Host and reader side.
    public void put(String key, class_2520 element) { tags.put(key, element); }

    public void putString(String key, String value) { put(key, of(value)); }

    public void putInt(String key, int value) { put(key, of(value)); }

    @Override
    class_2487 copy() {
        class_2487 c = new class_2487();
        tags.forEach((k, v) -> c.put(k, v.copy()));
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, class_2520> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(key(e.getKey())).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
