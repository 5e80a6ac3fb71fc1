// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.regex.Pattern;

/** An NBT element; this class itself holds the plain ones (numbers, strings, number arrays). */
public class class_2520 {
    private static final Pattern BARE = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Object value;

    class_2520(Object value) { this.value = value; }

    /** A plain element: String, Byte, Short, Integer, Long, Float, Double, byte[], int[] or long[]. */
    public static class_2520 of(Object value) { return new class_2520(value); }

    Object value() { return value; }

    /** NBT type id (3 int, 8 string, 9 list, 10 compound, ...). */
    int typeId() {
        if (value instanceof Byte) return 1;
        if (value instanceof Short) return 2;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof Float) return 5;
        if (value instanceof Double) return 6;
        if (value instanceof byte[]) return 7;
        if (value instanceof int[]) return 11;
        if (value instanceof long[]) return 12;
        return 8;
    }

    /**
     * Arrays are shared by the copy here; Minecraft's byte, int and long array elements copy their
     * contents.
     */
    class_2520 copy() { return this; }

    /** A string's text; other elements as SNBT. */
    public String method_10714() { return value instanceof String s ? s : toString(); }

    static String quote(String s) {
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder().append(q);
        for (char c : s.toCharArray()) {
            if (c == q || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append(q).toString();
    }

    static String key(String k) { return BARE.matcher(k).matches() ? k : quote(k); }

    @Override
    public String toString() {
        if (value instanceof String s) return quote(s);
        if (value instanceof Byte b) return b + "b";
        if (value instanceof Short s) return s + "s";
        if (value instanceof Long l) return l + "L";
        if (value instanceof Float f) return f + "f";
        if (value instanceof Double d) return d + "d";
        if (value instanceof byte[] a) {
            StringBuilder sb = new StringBuilder("[B;");
            for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]).append('B');
            return sb.append(']').toString();
        }
        if (value instanceof int[] a) {
            StringBuilder sb = new StringBuilder("[I;");
            for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]);
            return sb.append(']').toString();
        }
        if (value instanceof long[] a) {
            StringBuilder sb = new StringBuilder("[L;");
            for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]).append('L');
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }
}
