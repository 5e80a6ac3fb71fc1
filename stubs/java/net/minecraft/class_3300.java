// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/** Resource manager: the resources the host gave it by id, then the mods' own assets on the class path. */
public class class_3300 {
    public final Map<class_2960, class_3298> resources = new LinkedHashMap<>();

    public Optional<class_3298> method_14486(class_2960 id) {
        class_3298 given = resources.get(id);
        if (given != null) return Optional.of(given);
        try (InputStream in = class_3300.class.getResourceAsStream("/assets/" + id.method_12836() + "/" + id.method_12832())) {
            return in == null ? Optional.empty() : Optional.of(new class_3298(in.readAllBytes()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Resources under a folder whose id passes the filter. */
    public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new LinkedHashMap<>();
        // Only the host-given resources are listed, not class path assets as Minecraft does.
        resources.forEach((id, r) -> {
            if (id.method_12832().startsWith(folder + "/") && filter.test(id)) found.put(id, r);
        });
        return found;
    }
}
