// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Particle type constants; particles are not shown here. */
public final class class_2398 {
    public static final class_2398 field_11240 = new class_2398();
    public static final class_2398 field_11220 = new class_2398();
    public static final class_2398 field_11215 = new class_2398();
    public static final class_2398 field_11207 = new class_2398();

    private class_2398() {}
}
