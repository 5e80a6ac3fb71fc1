// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Advancement rewards; only the empty rewards are used. */
public class class_170 {
    public static final class_170 field_1167 = new class_170();

    private class_170() {}
}
