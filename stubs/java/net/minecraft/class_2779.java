// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.Map;

/** Advancement update packet: whether to clear first, advancements added, progress by id. */
public class class_2779 {
    private final boolean clearCurrent;
    public final List<class_161> added;
    public final Map<class_2960, class_167> progress;

    public class_2779(boolean clearCurrent, List<class_161> added, Map<class_2960, class_167> progress) {
        this.clearCurrent = clearCurrent;
        this.added = added;
        this.progress = progress;
    }

    public boolean method_11924() { return clearCurrent; }
}
