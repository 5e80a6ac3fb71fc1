// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A key binding; the host passes key presses in through onKey. */
public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();
    private static final Map<Integer, List<class_304>> BY_CODE = new HashMap<>();

    public final String translationKey;
    public final String category;
    private class_3675.Key key;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.key = new class_3675.Key(type, code);
        ALL.add(this);
        BY_CODE.computeIfAbsent(code, c -> new ArrayList<>()).add(this);
    }

    /** Host: a key went down or up. */
    public static void onKey(int code, boolean down) {
        for (class_304 b : BY_CODE.getOrDefault(code, List.of())) {
            if (down) b.timesPressed++;
            b.pressed = down;
        }
    }

    /** Rebuilds the key code lookup after a binding changed. */
    public static void method_1426() {
        BY_CODE.clear();
        for (class_304 b : ALL) BY_CODE.computeIfAbsent(b.key.code(), c -> new ArrayList<>()).add(b);
    }

    /** Is the key held down. */
    public boolean method_1434() { return pressed; }

    /** Consumes one press; true while presses are left. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_1422(class_3675.Key key) { this.key = key; }

    /** The bound key's name, e.g. "M" or "F6". */
    public class_2561 method_16007() {
        int c = key.code();
        String name;
        // Keys other than F keys and printable ASCII come out as "key " plus the code here, unlike
        // Minecraft's translated names such as Space.
        if (c >= 290 && c <= 314) name = "F" + (c - 289);          // GLFW F1..F25
        else if (c > 32 && c < 127) name = String.valueOf((char) c); // GLFW printable keys are ASCII
        else name = "key " + c;
        return class_2561.method_43470(name);
    }
}
