// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

// A vertex sink; every call is a no-op that returns this for chaining.
public interface class_4588 {
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) { return this; }
    default class_4588 method_22915(float r, float g, float b, float a) { return this; }
    default class_4588 method_23763(Matrix3f matrix, float x, float y, float z) { return this; }
    default void method_1344() {}
}
