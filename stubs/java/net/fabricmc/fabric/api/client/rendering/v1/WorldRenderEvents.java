// Stand-in for the Fabric API world render events.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = new Event<>(ls -> context -> {
        for (AfterTranslucent l : ls) l.afterTranslucent(context);
    });

    @FunctionalInterface
    public interface AfterTranslucent { void afterTranslucent(WorldRenderContext context); }
}
