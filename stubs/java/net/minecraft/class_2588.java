// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Translatable text content: a translation key and its arguments. */
public class class_2588 {
    public final String key;
    public final Object[] args;

    public class_2588(String key, Object... args) {
        this.key = key;
        this.args = args;
    }
}
