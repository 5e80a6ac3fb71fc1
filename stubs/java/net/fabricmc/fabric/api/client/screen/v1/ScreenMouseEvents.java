// Stand-in for the Fabric API per-screen mouse events.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    private static final Map<class_437, Event<AfterMouseClick>> AFTER_CLICK = new WeakHashMap<>();

    /**
     * Kept until the screen is collected; Fabric resets these when the screen re-initializes.
     */
    public static Event<AfterMouseClick> afterMouseClick(class_437 screen) {
        return AFTER_CLICK.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, mx, my, button) -> {
            for (AfterMouseClick l : ls) l.afterMouseClick(sc, mx, my, button);
        }));
    }

    @FunctionalInterface
    public interface AfterMouseClick { void afterMouseClick(class_437 screen, double mouseX, double mouseY, int button); }
}
