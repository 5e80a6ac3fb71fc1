package nl.raldetro.sprookjescrafthelper.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Eén fase van een voorprogramma-reeks: een duur in ticks, of de fase door
 * medewerkers wordt geactiveerd, en een optioneel label.
 */
@Environment(EnvType.CLIENT)
public class PreshowPhase {

    public int     duration_ticks   = 0;
    public boolean staff_activated  = false;
    public String  label            = "";

    public PreshowPhase() {}

    public PreshowPhase(int duration_ticks, boolean staff_activated, String label) {
        this.duration_ticks  = duration_ticks;
        this.staff_activated = staff_activated;
        // A null label is stored as "" so displayLabel and serialisation never see null.
        this.label           = label != null ? label : "";
    }

    /** Label voor weergave, valt terug op een gegenereerde naam als leeg. */
    public String displayLabel(int phaseIndex) {
        if (label != null && !label.isBlank()) return label;
        // The index is 0-based and shown 1-based: index 0 gives "Voorprogramma 1", and a negative
        // index gives just "Voorprogramma".
        return "Voorprogramma" + (phaseIndex >= 0 ? " " + (phaseIndex + 1) : "");
    }
}
