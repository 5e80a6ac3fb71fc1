// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** SNBT reader: compounds, lists, number arrays, quoted and bare strings, suffixed numbers. */
public final class class_2522 {
    private static final Pattern INT = Pattern.compile("[-+]?(0|[1-9][0-9]*)");
    private static final Pattern DEC = Pattern.compile("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?");
    private final String s;
    private int pos;

    private class_2522(String s) { this.s = s; }

    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 r = new class_2522(snbt);
        class_2487 tag = r.compound();
        r.skip();
        if (r.pos < snbt.length()) throw r.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String what) {
        return new CommandSyntaxException(what + " at position " + pos + ": " + s);
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skip();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private class_2487 compound() throws CommandSyntaxException {
        expect('{');
        class_2487 tag = new class_2487();
        while (!peek('}')) {
            String key = peek('"') || peek('\'') ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private class_2520 value() throws CommandSyntaxException {
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return class_2520.of(quoted());
        String t = bare();
        if (t.isEmpty()) throw error("Expected value");
        return class_2520.of(typed(t));
    }

    private class_2520 list() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Number> nums = new ArrayList<>();
            while (!peek(']')) {
                if (!(typed(bare()) instanceof Number n)) throw error("Expected number");
                nums.add(n);
                if (!peek(',')) break;
                pos++;
            }
            expect(']');
            if (kind == 'B') {
                byte[] a = new byte[nums.size()];
                for (int i = 0; i < a.length; i++) a[i] = nums.get(i).byteValue();
                return class_2520.of(a);
            }
            if (kind == 'I') return class_2520.of(nums.stream().mapToInt(Number::intValue).toArray());
            return class_2520.of(nums.stream().mapToLong(Number::longValue).toArray());
        }
        class_2499 list = new class_2499();
        while (!peek(']')) {
            list.add(value());
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == q) return sb.toString();
            if (c == '\\' && pos < s.length()) c = s.charAt(pos++);
            sb.append(c);
        }
        throw error("Unclosed quoted string");
    }

    /**
     * Any Unicode letter or digit counts as a bare-string character here, while Minecraft's reader
     * allows only ASCII letters and digits besides _ - . and +.
     */
    private String bare() {
        skip();
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._+-".indexOf(s.charAt(pos)) >= 0)) pos++;
        return s.substring(start, pos);
    }

    // A bare token: a number by its suffix, true/false as bytes, otherwise a string.
    private static Object typed(String t) {
        if (t.equalsIgnoreCase("true")) return (byte) 1;
        if (t.equalsIgnoreCase("false")) return (byte) 0;
        try {
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, t.length() - 1);
            if (last == 'b' && INT.matcher(body).matches()) return Byte.parseByte(body);
            if (last == 's' && INT.matcher(body).matches()) return Short.parseShort(body);
            if (last == 'l' && INT.matcher(body).matches()) return Long.parseLong(body);
            if (last == 'f' && DEC.matcher(body).matches()) return Float.parseFloat(body);
            if (last == 'd' && DEC.matcher(body).matches()) return Double.parseDouble(body);
            if (INT.matcher(t).matches()) return Integer.parseInt(t);
            if (DEC.matcher(t).matches()) return Double.parseDouble(t);
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string
        }
        return t;
    }
}
