// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// One advancement in a tab, with its progress and child widgets.
public class class_456 {
    private final List<class_456> children = new ArrayList<>();
    private class_167 progress;

    void addChild(class_456 child) {
        children.add(child);
    }

    void setProgress(class_167 progress) {
        this.progress = progress;
    }

    // Draws this widget and its children (icons and frames only, so nothing is drawn here).
    public void method_2325(class_332 context, int x, int y) {
        for (class_456 child : children) child.method_2325(context, x, y);
    }
}
