// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// The tab list: a darkened box with one row per player.
public class class_355 {
    private final class_310 client;

    public class_355(class_310 client) {
        this.client = client;
    }

    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) {
        // Unsorted and in one column here; Minecraft sorts the entries and splits them into
        // columns.
        List<class_640> entries = new ArrayList<>(client.method_1562().method_2880());
        int width = 0;
        for (class_640 e : entries) width = Math.max(width, client.field_1772.method_1727(name(e)) + 9);
        int left = (scaledWindowWidth - width) / 2;
        int top = 10;
        context.method_25294(left - 1, top - 1, left + width + 1, top + entries.size() * 9, 0x80000000);
        for (int i = 0; i < entries.size(); i++) method_1923(context, width, left, top + i * 9, entries.get(i));
    }

    // One row: the 8x8 avatar at (x, y), then the name.
    public void method_1923(class_332 context, int width, int x, int y, class_640 entry) {
        context.method_25303(client.field_1772, name(entry), x + 9, y, 0xFFFFFF);
    }

    private static String name(class_640 entry) {
        return entry.method_2971() != null ? entry.method_2971().getString() : entry.method_2966().getName();
    }
}
