// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** A block state: the block and its property values. */
public class class_2680 {
    private final class_2246 block;
    private final Map<class_2741<?>, Comparable<?>> values = new LinkedHashMap<>();

    class_2680(class_2246 block) { this.block = block; }

    /** Host side: this state with one property set. */
    public <T extends Comparable<T>> class_2680 with(class_2741<T> property, T value) {
        class_2680 s = new class_2680(block);
        s.values.putAll(values);
        s.values.put(property, value);
        return s;
    }

    public class_2246 method_26204() { return block; }

    public boolean method_27852(class_2246 other) { return block == other; }

    /**
     * Only minecraft:air counts as air here; in Minecraft, cave_air and void_air are air too.
     */
    public boolean method_26215() { return block.id().equals("minecraft:air"); }

    public boolean method_28498(class_2741<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2741<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " of " + this);
        return (T) values.get(property);
    }

    public class_3620 method_26205(class_638 world, class_2338 pos) { return block.mapColor(); }

    @Override
    public boolean equals(Object o) { return o instanceof class_2680 s && s.block == block && s.values.equals(values); }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(block.toString());
        if (!values.isEmpty()) {
            sb.append('[');
            values.forEach((p, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(p).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }
}
