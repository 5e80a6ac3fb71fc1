package nl.raldetro.sprookjescrafthelper.client.tracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.MedewerkerDetector;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;

@Environment(EnvType.CLIENT)
public class MedewerkerCycleTracker {

    /** Minimale geldige cyclustijd: 200 ticks. */
    private static final int MIN_CYCLE_TICKS = 200;

    private static RideEntry activeRide    = null;
    private static long      cycleStartTick = 0L;
    private static boolean   wasInZone     = false;

    // ── Tick ──────────────────────────────────────────────────────────────────

    public static void tick(class_310 client) {
        // Nothing is measured without a player and a world; state is left untouched.
        if (client.field_1724 == null || client.field_1687 == null) return;

        if (!MedewerkerDetector.isMedewerker()) {
            // Leaving the employee role stops any running measurement.
            if (activeRide != null) reset();
            return;
        }

        RideEntry inZone = findZoneRide(client);

        // A timer only starts on the tick the player enters a zone, not while staying inside one.
        if (inZone != null && !wasInZone) {
            // Speler betreedt een attractiezone → start timer
            activeRide     = inZone;
            cycleStartTick = client.field_1687.method_8510();
        } else if (inZone == null && wasInZone) {
            // Speler verlaat de zone → reset
            reset();
        }

        // Remembered for edge detection on the next tick.
        wasInZone = (inZone != null);
    }

    // ── Bestuurd-bericht ──────────────────────────────────────────────────────

    /**
     * Meet de cyclustijd voor de meegegeven attractie en werkt de opgeslagen ride bij
     * als de tijd significant verschilt van de bestaande waarde.
     *
     * @return de gemeten cyclustijd in ticks, of -1 als er geen geldige meting was.
     */
    public static int onBestuurd(String rideName, class_310 client) {
        // A start tick of 0 means no measurement is running; a real world time of exactly 0 is
        // treated the same way.
        if (activeRide == null || cycleStartTick == 0L || client.field_1687 == null) return -1;

        // Gedeeltelijke naamovereenkomst in beide richtingen
        String activeLower = activeRide.name.toLowerCase();
        String msgLower    = rideName.toLowerCase();
        // Both names are lowercased and either may contain the other, so "Python" matches a
        // message saying "python achtbaan". An empty rideName matches every ride.
        if (!activeLower.contains(msgLower) && !msgLower.contains(activeLower)) return -1;

        long measuredTicks = client.field_1687.method_8510() - cycleStartTick;
        // Example: 150 ticks is below 200, so the timer restarts and nothing is stored.
        if (measuredTicks < MIN_CYCLE_TICKS) {
            // Te kort: herstart de meting zonder op te slaan
            cycleStartTick = client.field_1687.method_8510();
            return -1;
        }

        // The cast to int would overflow only above about 2.1 billion ticks.
        int measured = (int) measuredTicks;
        int prev     = activeRide.cycle_ticks;
        int diff     = Math.abs(measured - prev);

        // Werk bij als waarde op 0 staat of afwijking > 20 ticks
        if (prev == 0 || diff > 20) {
            activeRide.cycle_ticks = measured;
            ConfigManager.save();

            if (client.field_1724 != null) {
                if (prev == 0) {
                    client.field_1724.method_7353(class_2561.method_43470(String.format(
                            "\u00A77[SCH] \u00A7fCyclustijd ingesteld: \u00A7e%s",
                            RideEntry.formatTicks(measured))), false);
                } else {
                    // 20 ticks per second: measured 1230 against prev 1200 gives +1.5s.
                    double deltaSec = (measured - prev) / 20.0;
                    client.field_1724.method_7353(class_2561.method_43470(String.format(
                            "\u00A77[SCH] \u00A7fCyclustijd bijgewerkt: \u00A7e%s \u00A77(was: %s, afwijking: %+.1fs)",
                            RideEntry.formatTicks(measured),
                            RideEntry.formatTicks(prev),
                            deltaSec)), false);
                }
            }
        }

        // Start de volgende meting
        cycleStartTick = client.field_1687.method_8510();
        // The measured value is returned even when it was not saved because it was within 20
        // ticks.
        return measured;
    }

    // ── Zone-detectie ─────────────────────────────────────────────────────────

    /** Zoekt in welke attractiezone de speler zich momenteel bevindt. */
    private static RideEntry findZoneRide(class_310 client) {
        if (client.field_1724 == null) return null;

        // The first ride in config order whose zone contains the player wins when zones overlap.
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.medewerker_zone != null
                    && !ride.medewerker_zone.isEmpty()
                    && ride.medewerker_zone.contains(client.field_1724.method_19538())) {
                return ride;
            }
        }
        return null;
    }

    // ── Publieke API ──────────────────────────────────────────────────────────

    public static void reset() {
        activeRide     = null;
        cycleStartTick = 0L;
        wasInZone      = false;
    }

    public static RideEntry getActiveRide() { return activeRide; }

    /** Verstreken ticks sinds start van de huidige cyclus (0 als niet actief). */
    public static long getElapsedTicks(class_310 client) {
        // Same "not active" rule as onBestuurd, so both agree on when a measurement runs.
        if (activeRide == null || cycleStartTick == 0L || client.field_1687 == null) return 0L;
        return client.field_1687.method_8510() - cycleStartTick;
    }
}
