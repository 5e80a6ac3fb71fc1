// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// A rotation axis.
public final class class_7833 {
    public static final class_7833 field_40718 = new class_7833(new Vector3f(0, 0, 1));

    private final Vector3f axis;

    private class_7833(Vector3f axis) {
        this.axis = axis;
    }

    public Quaternionf rotationDegrees(float degrees) {
        return new Quaternionf().rotationAxis((float) Math.toRadians(degrees), axis);
    }
}
