// Stand-in for the Fabric API screen events: a global after-init event and per-screen render/remove events.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    private ScreenEvents() {}

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();
    private static final Map<class_437, Event<Remove>> REMOVE = new WeakHashMap<>();

    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    /**
     * Per-screen events stay here until the screen is garbage-collected and are never reset;
     * Fabric recreates a screen's events each time it is initialized.
     */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, ctx, mx, my, delta) -> {
            for (AfterRender l : ls) l.afterRender(sc, ctx, mx, my, delta);
        }));
    }

    public static Event<Remove> remove(class_437 screen) {
        return REMOVE.computeIfAbsent(screen, s -> new Event<>(ls -> sc -> {
            for (Remove l : ls) l.onRemove(sc);
        }));
    }

    @FunctionalInterface
    public interface AfterInit { void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight); }

    @FunctionalInterface
    public interface AfterRender { void afterRender(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta); }

    @FunctionalInterface
    public interface Remove { void onRemove(class_437 screen); }
}
