// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// The player inventory screen; only its entity preview drawing is used (draws nothing).
public class class_490 extends class_465 {
    public class_490(class_1707 handler, class_2561 title) {
        super(handler, title);
    }

    public static void method_2486(class_332 context, int x, int y, int size, float mouseX, float mouseY,
                                   class_1309 entity) {}
}
