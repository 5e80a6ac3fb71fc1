package nl.raldetro.sprookjescrafthelper.client.hud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Centrale coördinator voor hoogte-reserveringen bovenaan het scherm,
 * zodat top-HUD's niet over elkaar heen vallen.
 */
@Environment(EnvType.CLIENT)
public class TopHudCoordinator {

    /** Marge aan de bovenkant. */
    public static final int MARGIN_TOP = 10;

    /** Externe hoogte-reserveringen (bron-naam → hoogte px). */
    private static final Map<String, Integer> reservations = new ConcurrentHashMap<>();

    /**
     * Zet de gereserveerde hoogte voor een bron; een hoogte van 0 of minder
     * verwijdert de reservering.
     */
    public static void setExternalReservation(String source, int pixels) {
        // Zero or negative removes the source, so getExternalReservation never sees a non-positive
        // value.
        if (pixels <= 0) reservations.remove(source);
        else reservations.put(source, pixels);
    }

    /** Hoogste reservering van alle actieve bronnen, of 0 als er geen zijn. */
    public static int getExternalReservation() {
        // Reservations do not stack: sources of 20 and 35 px give 35, so overlapping HUDs share
        // the tallest slot.
        return reservations.values().stream().mapToInt(Integer::intValue).max().orElse(0);
    }
}
