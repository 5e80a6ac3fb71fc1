// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import org.lwjgl.glfw.GLFW;

// A screen: title, size, client and its child widgets.
public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    // Called by the client when the screen opens or the window resizes.
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {}

    // The live widget list (stands in for what Fabric's Screens.getButtons returns).
    public List<class_339> getButtonsForFabric() {
        return children;
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_37067() {
        children.clear();
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 w : new ArrayList<>(children)) w.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context) {}

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 w : new ArrayList<>(children)) {
            if (w.method_25402(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /**
     * Always false here, as are drags and scrolls below; Minecraft passes them to child widgets.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double amount) {
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    // Called by the client when another screen replaces this one.
    public void method_25432() {}

    public static boolean method_25442() {
        long win = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    // Tooltip lines of an item: its name, then what the tooltip listeners add.
    public static List<class_2561> method_25408(class_310 client, class_1799 stack) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(stack.method_7964());
        // Only the name and listener lines, with a null context; Minecraft builds the full
        // tooltip.
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, lines);
        return lines;
    }
}
