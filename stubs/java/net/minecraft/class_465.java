// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// A screen showing a container's slots inside a background at (x, y).
public class class_465 extends class_437 {
    protected final class_1707 handler;
    protected int backgroundWidth = 176;
    protected int backgroundHeight = 166;
    protected int x;
    protected int y;

    public class_465(class_1707 handler, class_2561 title) {
        super(title);
        this.handler = handler;
    }

    public class_1707 method_17577() {
        return handler;
    }

    @Override
    protected void method_25426() {
        x = (field_22789 - backgroundWidth) / 2;
        y = (field_22790 - backgroundHeight) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51439(field_22793, field_22785, x + 8, y + 6, 0x404040, false);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0);
        for (class_1735 slot : handler.field_7761) method_2385(context, slot);
        context.method_51448().method_22909();
        super.method_25394(context, mouseX, mouseY, delta);
        method_2380(context, mouseX, mouseY);
    }

    protected void method_2385(class_332 context, class_1735 slot) {
        context.method_51427(slot.method_7677(), slot.field_7873, slot.field_7872);
    }

    // Tooltip of the stack under the mouse.
    protected void method_2380(class_332 context, int mouseX, int mouseY) {
        class_1735 slot = method_2386(mouseX, mouseY);
        // The cursor stack is not checked, unlike Minecraft, which shows this tooltip only while
        // the cursor holds nothing.
        if (slot != null && slot.method_7681()) {
            context.method_51434(field_22793, method_25408(field_22787, slot.method_7677()), mouseX, mouseY);
        }
    }

    protected class_1735 method_2386(double mouseX, double mouseY) {
        for (class_1735 slot : handler.field_7761) {
            double sx = mouseX - x - slot.field_7873;
            double sy = mouseY - y - slot.field_7872;
            if (sx >= -1 && sx < 17 && sy >= -1 && sy < 17) return slot;
        }
        return null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A click on a slot moves no items in this stub, whereas Minecraft picks up or moves the
        // stack through the interaction manager.
        if (super.method_25402(mouseX, mouseY, button)) return true;
        return method_2386(mouseX, mouseY) != null;
    }
}
