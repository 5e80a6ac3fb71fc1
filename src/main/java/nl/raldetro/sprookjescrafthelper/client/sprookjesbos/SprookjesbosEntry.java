package nl.raldetro.sprookjescrafthelper.client.sprookjesbos;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Plain data holder filled by Gson from the API cache file; all fields are public so Gson and
 * callers can set them directly.
 */
@Environment(EnvType.CLIENT)
public class SprookjesbosEntry {
    /** Naam van het sprookje. */
    public String name = "";

    /** Coordinaten van het sprookje. */
    public double x, y, z;

    /** Wereld van het sprookje, of null als die niet is opgegeven. */
    public String world = null;
}
