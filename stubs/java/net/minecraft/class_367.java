// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** The "advancement made" toast. */
public class class_367 {
    public final class_161 advancement;

    public class_367(class_161 advancement) {
        this.advancement = advancement;
    }
}
