/*
 * Holds one cottage record that Gson maps to and from JSON, and builds its display label from type
 * and name.
 */
package nl.raldetro.sprookjescrafthelper.client.bosrijk;

import com.google.gson.annotations.SerializedName;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Eén Bosrijk-huisje.
 */
@Environment(EnvType.CLIENT)
public class BosrijkEntry {
    public String name = "";
    public double x, y, z;
    public String world = null;
    public String type = null;
    @SerializedName("extra_text")
    public String extraText = null;

    public String displayName() {
        // A blank type counts as absent, so the label falls back to the "Bosrijk" prefix.
        if (type != null && !type.isBlank()) return type + " " + name;
        return "Bosrijk " + name;
    }
}
