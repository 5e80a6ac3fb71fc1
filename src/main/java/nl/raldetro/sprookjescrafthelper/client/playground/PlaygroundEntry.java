package nl.raldetro.sprookjescrafthelper.client.playground;

import com.google.gson.annotations.SerializedName;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import nl.raldetro.sprookjescrafthelper.client.config.RideBox;

/**
 * Stelt een vaste speeltuin (niet-attractie) voor.
 */
@Environment(EnvType.CLIENT)
public class PlaygroundEntry {

    /** Naam van de speeltuin, bijv. "Zandbak" — opslagsleutel (hoofdletterongevoelig vergeleken). */
    public String name = "";

    /** Wereld X-coördinaat van de speeltuin. */
    public double x;

    /** Wereld Y-coördinaat van de speeltuin. */
    public double y;

    /** Wereld Z-coördinaat van de speeltuin. */
    public double z;

    /**
     * Optioneel: dimensie van deze speeltuin.
     * {@code null} betekent elke dimensie.
     */
    public String world = null;

    /** Optioneel: gebied van de speeltuin, of {@code null}. */
    public RideBox area = null;

    /** Optioneel: extra tekst bij de speeltuin. */
    @SerializedName("extra_text")
    public String extraText = null;
}
