// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Sound events the mod plays (sounds do nothing here). */
public class class_3417 {
    public static final class_3417 field_14709 = new class_3417("field_14709");

    private final String name;

    private class_3417(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
