// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// A generic container handler: rows of 9 slots laid out like a chest.
public class class_1707 {
    public final int field_7763;
    public final List<class_1735> field_7761 = new ArrayList<>();
    private final int rows;

    public class_1707(int syncId, int rows) {
        this.field_7763 = syncId;
        this.rows = rows;
        // Only the container's own rows are built. The game's handler also adds 36 player
        // inventory slots after them.
        for (int i = 0; i < rows * 9; i++) field_7761.add(new class_1735(8 + (i % 9) * 18, 18 + (i / 9) * 18));
    }

    public int method_17388() {
        return rows;
    }

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }
}
