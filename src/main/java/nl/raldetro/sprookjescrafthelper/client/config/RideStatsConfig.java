package nl.raldetro.sprookjescrafthelper.client.config;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Bevat runtime-statistieken die automatisch worden bijgehouden.
 * Opgeslagen in ride_stats.json, gescheiden van de attractie-definities in rides.json.
 */
@Environment(EnvType.CLIENT)
public class RideStatsConfig {

    public double averageTps = 20.0;
    public int    tpsMeasurementCount = 0;

    /**
     * Keyed by ride name exactly as passed in, unlike the lower-cased keys of rideStats.
     */
    public Map<String, Integer> dailyRideCountPerRide = new HashMap<>();
    public String               dailyResetDate = "";

    /** Statistieken per attractie, met de naam in kleine letters als sleutel. */
    public Map<String, PerRideStats> rideStats = new HashMap<>();

    @Environment(EnvType.CLIENT)
    public static class PerRideStats {
        public double coins           = 0.0;
        public int   duration_ticks   = 0;
        public int   cycle_ticks      = 0;
    }
}
