// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

// One tab of the advancements screen: a root advancement, its widgets and the pan offset.
public class class_454 {
    private final class_161 root;
    private final int index;
    private final Map<class_161, class_456> widgets = new LinkedHashMap<>();
    private final class_456 rootWidget;
    private double field_2690;
    private double field_2689;

    private class_454(int index, class_161 root) {
        this.index = index;
        this.root = root;
        this.rootWidget = new class_456();
        widgets.put(root, rootWidget);
    }

    // A tab for a root advancement, or null if the root has no display.
    public static class_454 method_2317(class_310 client, class_457 screen, int index, class_161 root) {
        if (root.method_686() == null) return null;
        return new class_454(index, root);
    }

    public class_161 method_2307() {
        return root;
    }

    int index() {
        return index;
    }

    public void method_2318(class_161 advancement) {
        if (advancement.method_686() == null || widgets.containsKey(advancement)) return;
        class_456 widget = new class_456();
        widgets.put(advancement, widget);
        class_456 parent = widgets.get(advancement.method_687());
        if (parent != null) parent.addChild(widget);
    }

    class_456 getWidget(class_161 advancement) {
        return widgets.get(advancement);
    }

    // Draws the tab's contents with the page's top-left corner at (x, y).
    public void method_2310(class_332 context, int x, int y) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0);
        // Only the widget tree is drawn; Minecraft also draws the background and connecting lines.
        rootWidget.method_2325(context, (int) Math.floor(field_2690), (int) Math.floor(field_2689));
        context.method_51448().method_22909();
    }
}
