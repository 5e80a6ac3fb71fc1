// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** An advancement criterion (no trigger data in the stand-in). */
public class class_175 {
    public class_175() {}
}
