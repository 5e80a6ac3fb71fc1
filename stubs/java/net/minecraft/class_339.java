// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// A clickable widget: position, size, message and active/visible flags.
public abstract class class_339 {
    protected int x, y, width, height;
    private class_2561 message;
    public boolean field_22763 = true;
    public boolean visible = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public void method_46419(int y) { this.y = y; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }

    // Draws the message centred on the widget.
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        int color = field_22763 ? 0xFFFFFF : 0xA0A0A0;
        context.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y + (height - 8) / 2, color);
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !visible || button != 0) return false;
        if (mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) return false;
        // No click sound is played here, whereas Minecraft plays the button press sound before
        // onClick.
        onClick(mouseX, mouseY);
        return true;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Always false in this stub, where Minecraft calls onRelease and returns true for a
        // left-button release.
        return false;
    }

    protected void onClick(double mouseX, double mouseY) {}
}
