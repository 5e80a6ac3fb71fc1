package nl.raldetro.sprookjescrafthelper.client.show;

import com.google.gson.annotations.SerializedName;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ShowEntry {
    /**
     * Used as the match key in ShowRegistry and TodayShowSchedule; a null name would throw there.
     */
    public String name = "";
    /** Coördinaten van de show-locatie. */
    public double x, y, z;
    /** Wereldnaam — optioneel, null = onbekend. */
    public String world = null;
    /** Coins per keer dat je bij deze show aanwezig bent. */
    public int coinsPerShow = 0;
    /** Optionele extra uitleg over deze show (bv. "bij de speeltuin"). */
    @SerializedName("extra_text")
    public String extraText = null;
}
