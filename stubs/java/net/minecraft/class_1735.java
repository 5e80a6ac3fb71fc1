// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// A container slot: its position in the screen background and the stack in it.
public class class_1735 {
    public final int field_7873;
    public final int field_7872;
    private class_1799 stack = class_1799.field_8037;

    public class_1735(int x, int y) {
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        return stack;
    }

    public boolean method_7681() {
        return !stack.method_7960();
    }

    public void setStack(class_1799 stack) {
        this.stack = stack == null ? class_1799.field_8037 : stack;
    }
}
