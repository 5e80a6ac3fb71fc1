package nl.raldetro.sprookjescrafthelper.client.twinkelpunt;

import com.google.gson.annotations.SerializedName;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Een enkel Twinkelpunt-datapunt zoals opgeslagen in twinkelpunten.json.
 * Velden die `null` zijn worden niet opgeslagen (GSON-standaard).
 */
@Environment(EnvType.CLIENT)
public class TwinkelpuntEntry {
    /**
     * Coordinates are block-space doubles and are compared directly against entity positions in
     * findNearest.
     */
    public double  x, y, z;
    /**
     * add stores null instead of a blank name, so readers must handle a null name.
     */
    public String  name;
    public String  description;

    /** Wereldnaam, of null. */
    public String  world = null;

    /** Extra toelichting, of null. */
    @SerializedName("extra_text")
    public String  extraText = null;
}
