package nl.raldetro.sprookjescrafthelper.client.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Het hoofd-config-object dat naar disk wordt geserialiseerd.
 */
@Environment(EnvType.CLIENT)
public class RidesConfig {

    /**
     * Versie van de attractie-definities. Wanneer de gebundelde versie hoger is
     * dan wat op disk opgeslagen is, vervangt ConfigManager alleen de attractie-definitie-lijst
     * en behoudt de statistieken uit ride_stats.json.
     */
    public int configVersion = 0;

    /** Alle bekende attracties. */
    public List<RideEntry> rides = new ArrayList<>();

    // ─── Globale Service-Statistieken ────────────────────────────────────────────

    /** Voortschrijdende gemiddelde TPS. */
    public double averageTps = 20.0;

    /** Aantal verwerkte TPS-metingen (gebruikt voor het gewicht van het voortschrijdend gemiddelde). */
    public int tpsMeasurementCount = 0;

    // ─── Dagelijkse attractie-tellers ─────────────────────────────────────────

    /**
     * Aantal geregistreerde ritten per attractie voor de operationele dag ({@link #dailyResetDate}).
     * De operationele dag wisselt om 01:00 lokale tijd.
     */
    public Map<String, Integer> dailyRideCountPerRide = new HashMap<>();

    /**
     * Operationele dag waarop {@link #dailyRideCountPerRide} betrekking heeft.
     * Wanneer deze bij een nieuwe rit verschilt van de huidige dag, worden de tellers gewist.
     * Formaat: {@code YYYY-MM-DD} (ISO 8601).
     */
    public String dailyResetDate = "";
}
