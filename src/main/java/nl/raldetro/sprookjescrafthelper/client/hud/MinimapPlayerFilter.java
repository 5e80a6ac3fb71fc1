package nl.raldetro.sprookjescrafthelper.client.hud;

import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Bridge so other modules can apply a nick-level filter to the minimap's
 * player heads without depending on {@code MinimapHudRenderer} internals.
 */
@Environment(EnvType.CLIENT)
public final class MinimapPlayerFilter {

    /**
     * Nick-level filter; defaults to "never hidden".
     */
    private static volatile Predicate<String> HIDDEN = name -> false;

    private MinimapPlayerFilter() {}

    /** Wire the nick-level hide lookup; null resets it to "never hidden". */
    public static void setHiddenPredicate(Predicate<String> pred) {
        // Volatile lets a predicate set on another thread be seen by the render thread without
        // locking.
        HIDDEN = pred != null ? pred : name -> false;
    }

    /** True if this player's nick is flagged for minimap hiding. */
    public static boolean isHidden(String nick) {
        // Called once per visible player head on every frame.
        return HIDDEN.test(nick);
    }
}
