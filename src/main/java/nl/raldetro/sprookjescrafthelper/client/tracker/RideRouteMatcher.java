package nl.raldetro.sprookjescrafthelper.client.tracker;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.RoutePoint;

/**
 * Vergelijkt een speler-coördinaat met de opgeslagen ritroutes.
 *
 * Gebruikt een nearest-neighbour zoektocht: als de speler binnen
 * {@link #MAX_DISTANCE} blokken van een routepunt zit, wordt dat als
 * positietreffer geteld.
 */
@Environment(EnvType.CLIENT)
public class RideRouteMatcher {

    /** Maximale afstand in blokken tussen speler en routepunt. */
    private static final double MAX_DISTANCE = 8.0;

    @Environment(EnvType.CLIENT)
    public record RideMatch(RideEntry ride, double remainingFraction) {
        /** Geschatte resterende rijtijd in ticks, of 0 als duur onbekend. */
        public long remainingTicks() {
            if (ride.duration_ticks <= 0) return 0;
            // Fraction times known ride length, e.g. 0.25 × 1200 ticks = 300 ticks.
            return Math.round(remainingFraction * ride.duration_ticks);
        }

        /** Geschatte resterende rijtijd in Minuut:Seconde, of null als duur onbekend. */
        public String remainingFormatted() {
            long ticks = remainingTicks();
            // Also null when rounding leaves 0 ticks, not only for unknown duration.
            if (ticks <= 0) return null;
            // 20 ticks per second; 300 ticks gives "0:15".
            int totalSec = (int)(ticks / 20);
            int min = totalSec / 60;
            int sec = totalSec % 60;
            return min + ":" + String.format("%02d", sec);
        }
    }

    /**
     * Zoek de attractie die het dichtst bij de opgegeven positie ligt.
     *
     * @param x  speler X-coördinaat
     * @param z  speler Z-coördinaat
     * @return een {@link RideMatch} als er een treffer is, anders null
     */
    public static RideMatch findRide(double x, double z) {
        RideEntry bestRide = null;
        // Starting at MAX_DISTANCE means only points strictly closer than 8 blocks can ever
        // produce a match.
        double bestDist = MAX_DISTANCE;
        double bestRemainingFraction = 1.0;

        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.routes == null || ride.routes.isEmpty()) continue;

            // Every route of every ride competes; the single nearest point across all of them
            // wins.
            for (List<RoutePoint> route : ride.routes) {
            if (route == null || route.isEmpty()) continue;

            // Vind het routepunt dat het dichtst bij de speler ligt
            int closestIdx = -1;
            double minDist = Double.MAX_VALUE;

            for (int i = 0; i < route.size(); i++) {
                RoutePoint p = route.get(i);
                double dx = p.x - x;
                double dz = p.z - z;
                // Horizontal distance only, matching the X/Z-only route points.
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < minDist) {
                    minDist = d;
                    closestIdx = i;
                }
            }

            if (minDist < bestDist) {
                bestDist = minDist;
                bestRide = ride;
                // Voortgang gebaseerd op positie in deze route
                bestRemainingFraction = 1.0 - ((double) closestIdx / route.size());
            }
            } // einde per-route loop
        }

        return bestRide != null ? new RideMatch(bestRide, bestRemainingFraction) : null;
    }
}
