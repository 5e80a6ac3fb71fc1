// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// The generic container (chest) screen: background height follows the number of rows.
public class class_476 extends class_465 {
    public class_476(class_1707 handler, class_2561 title) {
        super(handler, title);
        this.backgroundHeight = handler.method_17388() * 18 + 114;
    }
}
