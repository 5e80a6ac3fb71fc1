// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Block state property constants; an instance is a property (Minecraft's property type is never named). */
public final class class_2741<T extends Comparable<T>> {
    public static final class_2741<Boolean> field_12537 = new class_2741<>("open");

    private final String name;

    private class_2741(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
