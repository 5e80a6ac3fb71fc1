// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The client's advancements: the known advancements and their progress. */
public class class_632 {
    /** The known advancements. */
    public static class Manager {
        private final List<class_161> all = new ArrayList<>();

        public Iterable<class_161> method_712() { return all; }
    }

    private final Manager manager = new Manager();
    private Map<class_161, class_167> field_3681 = new HashMap<>();

    /** Applies an advancement update packet. */
    public void method_2861(class_2779 packet) {
        if (packet.method_11924()) {
            manager.all.clear();
            field_3681.clear();
        }
        // Minecraft also applies removals and notifies listeners; this does not.
        manager.all.addAll(packet.added);
        packet.progress.forEach((id, progress) -> {
            for (class_161 adv : manager.all) {
                if (id.equals(adv.method_688())) field_3681.put(adv, progress);
            }
        });
    }

    public Manager method_2863() { return manager; }
}
