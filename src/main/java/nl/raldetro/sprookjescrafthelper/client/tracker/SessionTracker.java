package nl.raldetro.sprookjescrafthelper.client.tracker;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;

/**
 * Houdt bij wat je in deze sessie hebt verdiend.
 *
 * Wordt gereset bij disconnect zodat je per server-bezoek kunt zien
 * hoeveel coins je hebt opgestreken.
 */
@Environment(EnvType.CLIENT)
public class SessionTracker {

    /**
     * 0 means no session active; the start time is set lazily by the first onRideStart.
     */
    private static long sessionStartMs = 0L;

    private static double sessionCoins = 0;
    private static int    sessionRides = 0;

    // Bestuurd-tracker (solo running rides)
    private static double sessionBestuurdCoins = 0;
    private static int    sessionBestuurd      = 0;

    // Fortune tracker
    private static double sessionFortuneCoins = 0;
    private static int    sessionFortuneSpins = 0;

    // Per-attractie sessie-breakdown: naam → aantal, naam → coins
    private static final Map<String, Integer> rideCount      = new HashMap<>();
    private static final Map<String, Double>  rideCoins      = new HashMap<>();
    private static final Map<String, Integer> bestuurdCount  = new HashMap<>();
    private static final Map<String, Double>  bestuurdCoins  = new HashMap<>();

    /** Aanroepen als een attractie voor het eerst bezocht wordt in deze sessie. */
    public static void onRideStart() {
        // Only the first call sets the start time; later rides keep the original start.
        if (sessionStartMs == 0L) sessionStartMs = System.currentTimeMillis();
    }

    /**
     * Clears every counter and map so the next server visit starts from zero.
     */
    public static void onDisconnect() {
        sessionStartMs = 0L;
        sessionCoins = 0;
        sessionRides = 0;
        sessionBestuurdCoins = 0;
        sessionBestuurd = 0;
        sessionFortuneCoins = 0;
        sessionFortuneSpins = 0;
        rideCount.clear();
        rideCoins.clear();
        bestuurdCount.clear();
        bestuurdCoins.clear();
    }

    /** Voeg coins toe na een geregistreerde rit. */
    public static void addCoins(String rideName, double coins) {
        // Ride coins are ignored until a session has started, unlike Fortune and bestuurd coins,
        // which always count.
        if (sessionStartMs == 0L) return;
        sessionCoins += coins;
        sessionRides++;
        rideCount.merge(rideName, 1, Integer::sum);
        rideCoins.merge(rideName, coins, Double::sum);
        // The daily counter is only bumped for rides counted in the session, so it also depends on
        // sessionStartMs.
        ConfigManager.incrementDailyRideCount(rideName);
    }

    /** Voeg coins toe na een Fortune-draai. */
    public static void addFortuneCoins(double coins) {
        sessionFortuneCoins += coins;
        sessionFortuneSpins++;
    }

    /** Voeg coins toe na een bestuurde (solo) attractie. */
    public static void addBestuurdCoins(String rideName, double coins) {
        sessionBestuurdCoins += coins;
        sessionBestuurd++;
        bestuurdCount.merge(rideName, 1, Integer::sum);
        bestuurdCoins.merge(rideName, coins, Double::sum);
    }

    /**
     * Relies on the 0 sentinel; any positive timestamp counts as active.
     */
    public static boolean isActive()         { return sessionStartMs > 0L; }
    public static double  getSessionCoins()  { return sessionCoins; }
    public static int     getSessionRides()  { return sessionRides; }
    public static double getSessionBestuurdCoins() { return sessionBestuurdCoins; }
    public static int    getSessionBestuurd()       { return sessionBestuurd; }
    public static double getFortuneCoins() { return sessionFortuneCoins; }
    public static int    getFortuneSpins() { return sessionFortuneSpins; }

    public static long getSessionDurationMs() {
        if (sessionStartMs == 0L) return 0L;
        return System.currentTimeMillis() - sessionStartMs;
    }

    public static int    getRideCount(String name)  { return rideCount.getOrDefault(name, 0); }
    public static double getRideCoins(String name)  { return rideCoins.getOrDefault(name, 0.0); }
    public static int    getBestuurdCount(String n) { return bestuurdCount.getOrDefault(n, 0); }
    public static double getBestuurdCoins(String n) { return bestuurdCoins.getOrDefault(n, 0.0); }
}
