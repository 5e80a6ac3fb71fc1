// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The advancements screen: one tab per root advancement the client knows.
public class class_457 extends class_437 {
    private static final int WINDOW_W = 252;
    private static final int WINDOW_H = 140;
    private static final int TAB_W = 28;

    private final class_632 advancementHandler;
    private final Map<class_161, class_454> field_2719 = new LinkedHashMap<>();
    private class_454 field_2720;

    public class_457(class_632 advancementHandler) {
        super(class_2561.method_43470("Advancements"));
        this.advancementHandler = advancementHandler;
    }

    @Override
    protected void method_25426() {
        field_2719.clear();
        field_2720 = null;
        // Tabs are built on each init from the handler's whole list, whereas Minecraft registers
        // the screen as the handler's listener, which reports roots and dependents.
        List<class_161> all = new ArrayList<>();
        for (class_161 adv : advancementHandler.method_2863().method_712()) all.add(adv);
        // Parents before children, so every widget finds its parent.
        all.sort(Comparator.comparingInt(class_457::depth));
        for (class_161 adv : all) {
            class_161 root = adv;
            while (root.method_687() != null) root = root.method_687();
            if (root == adv) {
                class_454 tab = class_454.method_2317(field_22787, this, field_2719.size(), adv);
                if (tab != null) field_2719.put(adv, tab);
            } else if (field_2719.containsKey(root)) {
                field_2719.get(root).method_2318(adv);
            }
        }
        if (!field_2719.isEmpty()) field_2720 = field_2719.values().iterator().next();
    }

    private static int depth(class_161 adv) {
        int d = 0;
        for (class_161 p = adv.method_687(); p != null; p = p.method_687()) d++;
        return d;
    }

    private int left() { return (field_22789 - WINDOW_W) / 2; }
    private int top() { return (field_22790 - WINDOW_H) / 2; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int left = left(), top = top();
        if (field_2720 != null) field_2720.method_2310(context, left + 9, top + 18);
        // Each tab is labelled with its root's title where its tab sits above the window.
        for (class_454 tab : field_2719.values()) {
            class_185 display = tab.method_2307().method_686();
            context.method_27535(field_22793, display.method_811(), left + tab.index() * TAB_W + 4, top - 20, 0xFFFFFF);
        }
        context.method_27535(field_22793, field_22785, left + 8, top + 6, 0x404040);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int left = left(), top = top();
            for (class_454 tab : field_2719.values()) {
                int tx = left + tab.index() * TAB_W;
                if (mouseX >= tx && mouseX < tx + TAB_W && mouseY >= top - 28 && mouseY < top) {
                    // Selects the tab directly and consumes the click. Minecraft asks the
                    // advancement handler to select it, which tells the server, and still passes
                    // the click on.
                    field_2720 = tab;
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    public void method_2865(class_161 advancement, class_167 progress) {
        for (class_454 tab : field_2719.values()) {
            class_456 widget = tab.getWidget(advancement);
            if (widget != null) widget.setProgress(progress);
        }
    }
}
