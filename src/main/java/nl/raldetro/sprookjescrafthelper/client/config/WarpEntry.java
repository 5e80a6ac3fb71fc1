package nl.raldetro.sprookjescrafthelper.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Plain data holder for a saved warp; fields are public for direct JSON mapping.
 */
@Environment(EnvType.CLIENT)
public class WarpEntry {
    public String warpName;
    public String fullName;
    public double x;
    public double y;
    public double z;
    /** World-naam waar deze warp is vastgelegd, of null als die onbekend is. */
    public String world = null;
}
