// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// World renderer; the box outline draws nothing.
public class class_761 {
    public static void method_22980(class_4587 matrices, class_4588 lines, double x1, double y1, double z1,
                                    double x2, double y2, double z2, float r, float g, float b, float a) {}
}
