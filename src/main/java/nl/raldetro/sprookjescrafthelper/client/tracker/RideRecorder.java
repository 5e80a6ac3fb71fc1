/*
 * Records a ride route on the client as a static state machine that is polled once per client
 * tick. startRecording arms it with a target ride and moves IDLE to WAITING_FOR_MOUNT. onTick
 * switches to RECORDING as soon as the player counts as riding, then samples rounded X/Z positions
 * every SAMPLE_INTERVAL ticks. When riding ends, or on stopRecording, the points are appended to
 * the ride's routes and the config is saved, provided at least 10 points were taken. All fields
 * are shared static state that reset returns to IDLE.
 */
package nl.raldetro.sprookjescrafthelper.client.tracker;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.RoutePoint;

/**
 * State-machine voor het op-de-fly opnemen van ritroutes.
 *
 * Gebruik:
 * 1. {@link #startRecording(RideEntry)} aanroepen om opname te starten.
 * 2. Stap in de rit.
 * 3. Zodra de speler uitstapt wordt de route automatisch opgeslagen.
 */
@Environment(EnvType.CLIENT)
public class RideRecorder {

    @Environment(EnvType.CLIENT)
    public enum State { IDLE, WAITING_FOR_MOUNT, RECORDING }

    private static State state = State.IDLE;
    private static RideEntry targetRide = null;
    private static List<RoutePoint> currentPoints = new ArrayList<>();

    /** Sample elke N ticks opnieuw → ~4 punten/seconde */
    private static final int SAMPLE_INTERVAL = 5;
    private static int sampleTick = 0;
    private static boolean wasRiding = false;

    /** Maximaal aantal routes per attractie. */
    private static final int MAX_ROUTES = 2;

    public static void register() {
        // onTick does nothing unless this is called, so it must run before recordings can
        // progress.
        ClientTickEvents.END_CLIENT_TICK.register(RideRecorder::onTick);
    }

    /**
     * Start opname voor de gegeven attractie.
     * @return false als er al een opname bezig is.
     */
    public static boolean startRecording(RideEntry ride) {
        // A second start while waiting or recording is refused, and the running session stays
        // untouched.
        if (state != State.IDLE) return false;
        targetRide = ride;
        currentPoints = new ArrayList<>();
        sampleTick = 0;
        wasRiding = false;
        state = State.WAITING_FOR_MOUNT;
        return true;
    }

    /** Handmatig stoppen (ook slaat op als al aan het opnemen). */
    public static void stopRecording(class_310 client) {
        if (state == State.IDLE) return;
        // Ten points is about 50 ticks, or 2.5 seconds, of riding at one sample per 5 ticks. While
        // still WAITING_FOR_MOUNT, the call only cancels.
        if (state == State.RECORDING && currentPoints.size() >= 10) {
            saveRoute(client);
        } else if (client.field_1724 != null) {
            client.field_1724.method_7353(
                class_2561.method_43470("§7[Record] Opname geannuleerd" +
                    (state == State.RECORDING ? " (te weinig punten)." : ".")),
                false);
        }
        // Runs on every path, so the recorder is IDLE again even when nothing was saved.
        reset();
    }

    // ─── Tick ─────────────────────────────────────────────────────────────────

    private static void onTick(class_310 client) {
        if (state == State.IDLE) return;
        // Without field_1724 there is no player to sample, so the whole session is dropped rather
        // than paused.
        if (client.field_1724 == null) { reset(); return; }

        class_746 player = client.field_1724;
        boolean isRiding = player.method_5854() != null;
        boolean justMount   = isRiding  && !wasRiding;
        boolean justOff     = !isRiding && wasRiding;

        switch (state) {
            case WAITING_FOR_MOUNT:
                // This tests isRiding rather than justMount, so a player who is already riding
                // when recording starts begins on the next tick.
                if (isRiding) {
                    state = State.RECORDING;
                    currentPoints = new ArrayList<>();
                    sampleTick = 0;
                    // For example, with one stored route the message announces route 2.
                    int nextSlot = targetRide.routes != null ? targetRide.routes.size() + 1 : 1;
                    player.method_7353(
                        class_2561.method_43470("§a[Record] §fOpname gestart voor §e" + targetRide.name
                            + " §7(route " + nextSlot + ")§f. Stap uit om op te slaan."),
                        false);
                }
                break;

            case RECORDING:
                // justOff needs wasRiding, which the previous tick set to true right after the
                // switch to RECORDING, so a dismount is caught from the second recording tick
                // onward.
                if (justOff) {
                    if (currentPoints.size() >= 10) {
                        saveRoute(client);
                    } else {
                        player.method_7353(
                            class_2561.method_43470("§7[Record] Rit te kort — opname niet opgeslagen."),
                            false);
                    }
                    reset();
                    return;
                }
                sampleTick++;
                // The first point is taken on the fifth recording tick, then on every fifth tick
                // after that.
                if (sampleTick >= SAMPLE_INTERVAL) {
                    sampleTick = 0;
                    // Math.round rounds halves upward, so 12.5 becomes 13 and -12.5 becomes -12.
                    currentPoints.add(new RoutePoint(
                        (int) Math.round(player.method_23317()),
                        (int) Math.round(player.method_23321())));
                }
                break;

            default:
                break;
        }
        // The value is stored after the switch so that the next tick can compare against it.
        wasRiding = isRiding;
    }

    // ─── Opslaan ─────────────────────────────────────────────────────────────

    private static void saveRoute(class_310 client) {
        if (targetRide == null || currentPoints.isEmpty()) return;
        if (targetRide.routes == null) targetRide.routes = new ArrayList<>();
        // A copy is stored, so the saved route does not share a list with the working buffer.
        targetRide.routes.add(new ArrayList<>(currentPoints));
        ConfigManager.save();

        if (client.field_1724 != null) {
            // The route number is the list size after the append. The duration is points times 5
            // divided by 20, so 40 points shows as about 10 seconds.
            client.field_1724.method_7353(
                class_2561.method_43470(String.format(
                    "§a✓ §fRoute %d opgeslagen voor §e%s §f(%d punten, ~%.0fs).",
                    targetRide.routes.size(), targetRide.name, currentPoints.size(),
                    (currentPoints.size() * SAMPLE_INTERVAL) / 20.0)),
                false);
        }
    }

    private static void reset() {
        state = State.IDLE;
        targetRide = null;
        currentPoints = new ArrayList<>();
        sampleTick = 0;
        wasRiding = false;
    }

    // ─── Getters voor UI ─────────────────────────────────────────────────────

    public static State getState()      { return state; }
    public static RideEntry getTargetRide() { return targetRide; }
    public static int getPointCount()   { return currentPoints.size(); }
    public static int getMaxRoutes()    { return MAX_ROUTES; }
}
