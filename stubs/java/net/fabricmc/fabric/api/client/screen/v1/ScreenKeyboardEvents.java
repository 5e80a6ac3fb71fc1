// Stand-in for the Fabric API per-screen keyboard events.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    private static final Map<class_437, Event<AfterKeyPress>> AFTER_KEY = new WeakHashMap<>();

    /**
     * Kept until the screen is collected; Fabric resets these when the screen re-initializes.
     */
    public static Event<AfterKeyPress> afterKeyPress(class_437 screen) {
        return AFTER_KEY.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, key, scancode, modifiers) -> {
            for (AfterKeyPress l : ls) l.afterKeyPress(sc, key, scancode, modifiers);
        }));
    }

    @FunctionalInterface
    public interface AfterKeyPress { void afterKeyPress(class_437 screen, int key, int scancode, int modifiers); }
}
