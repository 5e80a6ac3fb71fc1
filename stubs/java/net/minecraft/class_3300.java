// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/** Resource manager: the resources it was given by id (none unless the host adds some). */
public class class_3300 {
    public final Map<class_2960, class_3298> resources = new LinkedHashMap<>();

    public Optional<class_3298> method_14486(class_2960 id) {
        return Optional.ofNullable(resources.get(id));
    }

    /** Resources under a folder whose id passes the filter. */
    public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new LinkedHashMap<>();
        resources.forEach((id, r) -> {
            if (id.method_12832().startsWith(folder + "/") && filter.test(id)) found.put(id, r);
        });
        return found;
    }
}
