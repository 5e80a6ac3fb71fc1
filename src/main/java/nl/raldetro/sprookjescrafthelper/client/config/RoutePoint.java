package nl.raldetro.sprookjescrafthelper.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Een enkel punt op een attractie-route, opgeslagen als XZ-blokpositie.
 */
@Environment(EnvType.CLIENT)
public class RoutePoint {
    /**
     * Stored as whole block coordinates, not entity positions.
     */
    public int x;
    public int z;

    public RoutePoint() {}
    public RoutePoint(int x, int z) { this.x = x; this.z = z; }
}
