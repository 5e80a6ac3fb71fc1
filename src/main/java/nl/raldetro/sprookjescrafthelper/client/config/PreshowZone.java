package nl.raldetro.sprookjescrafthelper.client.config;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Een voorprogramma-wachtgebied: een veelhoek met een basishoogte {@code y}
 * en een hoogte {@code height}.
 */
@Environment(EnvType.CLIENT)
public class PreshowZone {

    public String label    = "";
    /** Hoekpunten van de veelhoek, elk [x, z]. */
    public List<int[]> points = new ArrayList<>();
    /**
     * The vertical range starts at y and extends by height, for example y 64 with height 5.
     */
    public int y      = 0;
    public int height = 5;
    /** Optionele trigger voor deze zone. */
    public ZoneTrigger trigger = null;
}
