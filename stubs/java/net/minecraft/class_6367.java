// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// An offscreen framebuffer; binding and deleting do nothing.
public class class_6367 {
    public class_6367(int width, int height, boolean useDepth, boolean getError) {}

    public void method_1235(boolean setViewport) {}
    public void method_1240() {}
    public void method_1238() {}
}
