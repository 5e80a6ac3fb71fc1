// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import org.joml.Quaternionf;

/** The camera: its position and rotation. */
public class class_4184 {
    public class_243 pos = new class_243(0, 0, 0);
    public final Quaternionf rotation = new Quaternionf();

    public class_243 method_19326() { return pos; }

    public Quaternionf method_23767() { return rotation; }
}
