package nl.raldetro.sprookjescrafthelper.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Regelt het in- en uitfaden van een HUD-element.
 * Geeft 0→1 bij het verschijnen en 1→0 bij het verdwijnen.
 */
@Environment(EnvType.CLIENT)
public class HudFader {

    /**
     * 10 ticks is 0.5 second at 20 ticks per second.
     */
    public static final int FADE_TICKS = 10; // 0,5 seconde bij 20 TPS

    private long showSince = -1;
    private long hideSince = -1;
    private boolean visible = false;

    /**
     * Werkt de fade bij op basis van of er iets te tonen is.
     *
     * @param worldTime  huidige wereldtijd in ticks
     * @param hasContent of er op dit moment iets te tonen is
     * @return van 0f (onzichtbaar) tot 1f (volledig zichtbaar)
     */
    public float update(long worldTime, boolean hasContent) {
        if (hasContent) {
            hideSince = -1;
            if (!visible) { showSince = worldTime; visible = true; }
            // Fades in linearly from the first tick content appears; at 5 ticks elapsed it returns
            // 0.5.
            return Math.min(1.0f, (worldTime - showSince) / (float) FADE_TICKS);
        } else {
            // Only the visible-to-hidden transition starts the fade-out, so repeated calls do not
            // restart it.
            if (visible) { hideSince = worldTime; visible = false; }
            showSince = -1;
            // hideSince below 0 means the fade-out already ended or never began.
            if (hideSince < 0) return 0f;
            long elapsed = worldTime - hideSince;
            // Clearing hideSince makes later calls return 0 immediately.
            if (elapsed >= FADE_TICKS) { hideSince = -1; return 0f; }
            return 1.0f - (float) elapsed / FADE_TICKS;
        }
    }

    /** Zet de fader terug naar onzichtbaar. */
    public void reset() { showSince = -1; hideSince = -1; visible = false; }
}
