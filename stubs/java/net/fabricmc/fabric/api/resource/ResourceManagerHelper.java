// Stand-in for the Fabric API resource manager helper; keeps reload listeners for the host to run.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3300;
import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new HashMap<>();
    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {}

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** Host hook: runs every registered listener, as a resource reload would. */
    public static void reload(class_3300 manager) {
        for (ResourceManagerHelper h : HELPERS.values()) {
            for (SimpleSynchronousResourceReloadListener l : h.listeners) l.method_14491(manager);
        }
    }
}
