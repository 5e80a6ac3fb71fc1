package nl.raldetro.sprookjescrafthelper.client.tracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import nl.raldetro.sprookjescrafthelper.client.ChatMonitor;
import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.config.AttractionSign;
import nl.raldetro.sprookjescrafthelper.client.config.BarrierTrigger;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.PreshowPhase;
import nl.raldetro.sprookjescrafthelper.client.config.PreshowZone;
import nl.raldetro.sprookjescrafthelper.client.config.RideBox;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.TriggerPos;
import nl.raldetro.sprookjescrafthelper.client.hud.NotificationOverlay;
import nl.raldetro.sprookjescrafthelper.client.render.ZoneRenderer;

/**
 * Auto-detects ride start/end based on mounting, ride boxes and learned routes, with a
 * state machine for rides that have a preshow (door / barrier triggers with phases)
 * and optional sign triggers.
 */
@Environment(EnvType.CLIENT)
public class RideTracker {

    public enum State { IDLE, PRESHOW, RIDING }

    private static State      state      = State.IDLE;
    public  static String getActiveRideName() { return activeRide != null ? activeRide.name : null; }
    private static RideEntry  activeRide = null;
    private static long       rideStartTick = 0L;
    private static long       rideStartMs   = 0L;
    private static long       preshowStartTick = 0L;
    private static long       measuredPreshowTicks = 0L;
    private static boolean    waitingForDismount = false;
    private static boolean    waitingForTimerStart = false;
    private static boolean    waitingForMovement   = false;
    private static net.minecraft.class_243 movementStartPos = null;
    private static int stillTicks = 0;
    private static net.minecraft.class_243 stopDetectionPos = null;
    private static boolean    waitingForEndBoxExit = false;
    private static boolean    wasInEndBox           = false;
    private static RideEntry  lastCompletedRide    = null;
    private static long       lastCompletedTotalTicks = 0L;
    /** Position where the player started riding — used to compute dynamic end box when end_box is not set. */
    private static net.minecraft.class_243 mountPos = null;

    // Door open/closed tracking: pos → was the door open last tick?
    private static final Map<net.minecraft.class_2338, Boolean> doorWasOpen =
            new HashMap<>();

    // Barrier presence tracking: pos → was the barrier present last tick?
    private static final Map<net.minecraft.class_2338, Boolean> barrierWasPresent =
            new HashMap<>();

    // End barrier presence tracking — a ride ends only when a previously-present barrier disappears.
    private static final Map<net.minecraft.class_2338, Boolean> endBarrierWasPresent =
            new HashMap<>();

    // Walk trigger: track if player was near the barrier
    private static final Set<net.minecraft.class_2338> playerWasNearBarrier =
            new HashSet<>();

    // Track what text was on each sign last tick (keyed by "rideName:label")
    private static final Map<String, String> lastSignText = new HashMap<>();
    // Current HIGH/LOW state per sign label (for debug overlay)
    private static final Map<String, Boolean> signLabelState = new HashMap<>();

    /** Returns the HIGH/LOW state of the sign with the given label, or null if not yet read. */
    public static Boolean getSignLabelState(String rideName, String label) {
        // The key format must match the one built in checkSignTriggers.
        return signLabelState.get(rideName + ":" + label);
    }

    /** Live-reads all 4 sign lines from the world. Returns empty strings if no sign block entity found. */
    public static String[] readSignLines(net.minecraft.class_310 client, net.minecraft.class_2338 pos) {
        // Missing world or no sign block entity gives four empty strings, never null.
        String[] lines = {"", "", "", ""};
        if (client.field_1687 == null) return lines;
        net.minecraft.class_2586 be = client.field_1687.method_8321(pos);
        if (be instanceof net.minecraft.class_2625 signBe) {
            for (int i = 0; i < 4; i++) {
                lines[i] = signBe.method_49853()
                        .method_49859(i, false)
                        .getString().trim();
            }
        }
        return lines;
    }

    // Preshow phase tracking
    private static int  preshowPhase          = 0;   // current phase index (0-based)
    private static long preshowPhaseStartTick = 0L;  // tick when current phase started

    // Safety: max distance (blocks) from the preshow reference position before preshow cancels
    private static final double PRESHOW_TELEPORT_DISTANCE = 50.0;

    // Measurements shorter than 200 ticks (10 seconds) are treated as abort/teleport noise.
    private static final int MIN_RIDE_TICKS = 200;
    /**
     * 20 × 60 × 30 = 36000 ticks. Learned durations above this are not used for abort detection.
     */
    private static final int MAX_PLAUSIBLE_RIDE_TICKS = 20 * 60 * 30; // 30 min upper guard

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RideTracker::onTick);
    }

    private static void onTick(net.minecraft.class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            // reset() also clears wasRiding. If the player is already mounted when the world
            // becomes available again, the first tick therefore counts as a fresh mount.
            reset();
            return;
        }

        if (!WorldContext.isPark()) {
            // Only an active ride or preshow is cleared here. Door, barrier and sign caches keep
            // their last-tick values while outside the park.
            if (state != State.IDLE) reset();
            return;
        }

        net.minecraft.class_746 player = client.field_1724;
        boolean isRiding  = player.method_5854() != null;
        // The mount edge is computed against the previous tick's wasRiding, which is only updated
        // at the very end of onTick. Moving that update earlier would make justMount and justOff
        // always false.
        boolean justMount = isRiding  && !wasRiding;

        // Check signs on every tick regardless of riding state
        checkSignTriggers(client, player);
        // justOff is the dismount edge for this tick and is derived from the same wasRiding
        // snapshot as justMount.
        boolean justOff   = !isRiding &&  wasRiding;

        switch (state) {
            case IDLE    -> handleIdle(client, player, justMount);
            case PRESHOW -> handlePreshow(client, player, isRiding, justMount);
            case RIDING  -> handleRiding(client, player, justOff);
        }

        wasRiding = isRiding;
    }

    private static boolean wasRiding = false;

    // =========================================================================
    // IDLE
    // =========================================================================

    private static void handleIdle(net.minecraft.class_310 client, net.minecraft.class_746 player,
                                   boolean justMount) {
        checkDoorTriggers(client, player);
        checkBarrierTriggers(client, player);

        // The door and barrier checks above may have just moved the state to PRESHOW this tick. In
        // that case a mount on the same tick is not handled here, and handlePreshow will not see
        // it as justMount next tick.
        if (!justMount || state != State.IDLE) return;

        net.minecraft.class_243 pos = player.method_19538();

        // Manual ride boxes take precedence over learned routes.
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            // Rides with preshow triggers are never started by a plain mount in a box; they must
            // pass through PRESHOW first.
            if (hasDoorTriggers(ride) || hasBarrierTriggers(ride)) continue;
            if (ride.box != null && ride.box.contains(pos)) {
                startRide(ride, player, 0L, false);
                return;
            }
        }

        // Only the horizontal position is used for route matching, so height does not affect which
        // route is found.
        RideRouteMatcher.RideMatch route = RideRouteMatcher.findRide(pos.field_1352, pos.field_1350);
        if (route != null) {
            RideEntry ride = route.ride();
            // Rides with preshow triggers are started via checkDoorTriggers / checkBarrierTriggers.
            // This fallback is only for normal rides without timing hooks.
            if (!hasDoorTriggers(ride) && !hasBarrierTriggers(ride)) {
                startRide(ride, player, 0L, false);
            }
        }
    }

    // =========================================================================
    // PRESHOW  (waiting for the player to mount)
    // =========================================================================

    private static void handlePreshow(net.minecraft.class_310 client, net.minecraft.class_746 player,
                                      boolean isRiding, boolean justMount) {
        if (activeRide == null) { state = State.IDLE; return; }

        // Multi-phase: advance phases when deactivate_advance barriers disappear
        checkBarrierTriggers(client, player);

        // Also check doors — phases can also be advanced by a door closing.
        checkDoorTriggers(client, player);

        // Measure how long the preshow actually took
        long elapsed = player.method_37908().method_8510() - preshowStartTick;

        // Player mounted a ride — only if inside the ride box (if box is defined)
        boolean boxOk = activeRide.box == null || activeRide.box.isEmpty() || activeRide.box.contains(player.method_19538());
        if (justMount && boxOk) {
            startRide(activeRide, player, elapsed, true);
            return;
        }

        // Safety: cancel preshow if zones are set up but player left all of them and is far away
        if (activeRide.preshow_zones != null && !activeRide.preshow_zones.isEmpty()) {
            boolean inAnyZone = false;
            for (PreshowZone zone : activeRide.preshow_zones) {
                // One matching zone is enough to skip the distance check.
                if (PreshowTracker.isInZone(zone, player.method_19538())) { inAnyZone = true; break; }
            }
            if (!inAnyZone) {
                net.minecraft.class_243 ref = getPreshowReferencePos(activeRide);
                // The preshow is cancelled only when the player is outside every zone and also
                // more than 50 blocks from the reference point. Without a reference point it is
                // never cancelled this way.
                if (ref != null && player.method_19538().method_1022(ref) > PRESHOW_TELEPORT_DISTANCE) {
                    reset();
                    return;
                }
            }
        }

        // Safety: reset if preshow has been running longer than expected.
        long totalKnown = activeRide.totalPreshowTicks();
        // With no learned phase durations the limit is 6000 + 400 = 6400 ticks (320 s). With 1200
        // learned ticks it is 1600 ticks.
        long timeout = (totalKnown > 0 ? totalKnown : 6000) + 400L; // +20 s buffer
        if (elapsed > timeout) {
            reset();
        }
    }

    /** Returns the best reference position for teleport-detection during preshow. */
    private static net.minecraft.class_243 getPreshowReferencePos(RideEntry ride) {
        if (ride.entrance != null)
            return new net.minecraft.class_243(ride.entrance.x, ride.entrance.y, ride.entrance.z);
        if (ride.preshow_barrier_triggers != null)
            for (BarrierTrigger bt : ride.preshow_barrier_triggers)
                if ("walk_activate".equals(bt.type))
                    return new net.minecraft.class_243(bt.x, bt.y, bt.z);
        return null;
    }

    // =========================================================================
    // RIDING
    // =========================================================================

    private static void handleRiding(net.minecraft.class_310 client, net.minecraft.class_746 player,
                                     boolean justOff) {
        if (activeRide == null) { state = State.IDLE; return; }

        if (justOff) {
            if (activeRide.dismount_means_end || waitingForEndBoxExit) {
                // Player got off — record ticks if meaningful
                if (rideStartTick > 0) {
                    long measuredTicks = player.method_37908().method_8510() - rideStartTick;
                    long measuredMs    = System.currentTimeMillis() - rideStartMs;
                    boolean tooShort = measuredTicks < MIN_RIDE_TICKS;
                    // This check only applies when a plausible learned duration exists. For
                    // example, with a learned 2400 ticks, anything under 1920 ticks is treated as
                    // an aborted ride.
                    boolean likelyAbort = activeRide.duration_ticks > 0
                            && activeRide.duration_ticks <= MAX_PLAUSIBLE_RIDE_TICKS
                            && measuredTicks < activeRide.duration_ticks * 0.80;
                    // A dismount more than 30 blocks from the ride box is treated as a teleport,
                    // not a real ride end.
                    boolean likelyTeleport = activeRide.box != null
                            && !activeRide.box.isEmpty()
                            && activeRide.box.distanceTo(player.method_19538()) > 30.0;
                    if (!tooShort && !likelyAbort && !likelyTeleport && measuredMs > 0 && activeRide.track_time) {
                        // Example: 2400 ticks over 120000 ms gives 20.0 ticks per second. The
                        // result is clamped to 1–25 so a stalled clock cannot record an extreme
                        // value.
                        double rideTps = measuredTicks * 1000.0 / measuredMs;
                        rideTps = Math.max(1.0, Math.min(25.0, rideTps));
                        recordMeasuredDuration(player, activeRide, measuredTicks, rideTps);
                    } else if (activeRide.track_time) {
                        player.method_7353(net.minecraft.class_2561.method_43470(
                                "§7Je bent weer uitgestapt, geen meting uitgevoerd."), false);
                    }
                } else if (activeRide.track_time && activeRide.dismount_means_end) {
                    player.method_7353(net.minecraft.class_2561.method_43470(
                            "§7Je bent weer uitgestapt, geen meting uitgevoerd."), false);
                }
            }
            // Any dismount returns to IDLE, whether or not a measurement was taken. mountPos and
            // lastCompletedRide are left as they are.
            activeRide   = null;
            state        = State.IDLE;
            waitingForDismount   = false;
            waitingForTimerStart = false;
            waitingForMovement   = false;
            movementStartPos     = null;
            stillTicks           = 0;
            stopDetectionPos     = null;
            waitingForEndBoxExit = false;
            wasInEndBox          = false;
            return;
        }

        // Waiting for box-based ride start: timer starts once the player leaves timer_start_box
        if (waitingForTimerStart) {
            // A ride without a timer_start_box starts its timer on the first tick here.
            if (activeRide.timer_start_box == null || !activeRide.timer_start_box.contains(player.method_19538())) {
                net.minecraft.class_243 pos = player.method_19538();
                rideStartTick = player.method_37908().method_8510();
                rideStartMs   = System.currentTimeMillis();
                waitingForTimerStart = false;
                // Remember whether the start position is already inside the end box
                RideBox eb = getEffectiveEndBox();
                // Starting inside the end box must not count as entering it, or the ride would end
                // immediately.
                wasInEndBox = eb != null && eb.contains(pos);
                SessionTracker.onRideStart();
            }
            return;
        }

        // Waiting for movement-based timer start.
        // Timer starts when the player moves >1 block from their position at mount time.
        if (waitingForMovement) {
            net.minecraft.class_243 pos = player.method_19538();
            if (movementStartPos != null && pos.method_1022(movementStartPos) > 1.0) {
                rideStartTick    = player.method_37908().method_8510();
                rideStartMs      = System.currentTimeMillis();
                waitingForMovement = false;
                movementStartPos   = null;
                // Remember whether the start position is already inside the end box
                RideBox eb = getEffectiveEndBox();
                // Same as for the start box: an end box that already contains the start point
                // cannot fire until the player has left it once.
                wasInEndBox = eb != null && eb.contains(pos);
                SessionTracker.onRideStart();
            }
            return;
        }

        // Loading mode: player still in the end box — skip all ride-end triggers
        RideBox returnBox = getEffectiveEndBox();
        // After an end-box finish, all other end triggers stay suppressed until the player has
        // left the end box again.
        if (waitingForEndBoxExit) {
            if (returnBox != null && !returnBox.contains(player.method_19538())) {
                waitingForEndBoxExit = false;
                waitingForDismount   = false;
                wasInEndBox          = false;
                // Reset rideStartTick so next ride's elapsed time isn't broken
                rideStartTick        = player.method_37908().method_8510();
                rideStartMs          = System.currentTimeMillis();
            }
            return;
        }

        // Geometric end via box (end_box or dynamic computed)
        RideBox effectiveEndBox = getEffectiveEndBox();
        if (effectiveEndBox != null && rideStartTick > 0) {
            boolean inEndBox = effectiveEndBox.contains(player.method_19538());
            // This fires only on the outside-to-inside edge; standing inside the box does not
            // repeat the end.
            if (inEndBox && !wasInEndBox) {
                // Entering end box → ride end
                long measuredTicks = player.method_37908().method_8510() - rideStartTick;
                long measuredMs    = System.currentTimeMillis() - rideStartMs;
                // Short measurements are dropped, but the ride end and its alarm still fire.
                if (measuredTicks >= MIN_RIDE_TICKS && measuredMs > 0) {
                    double rideTps = measuredTicks * 1000.0 / measuredMs;
                    rideTps = Math.max(1.0, Math.min(25.0, rideTps));
                    recordMeasuredDuration(player, activeRide, measuredTicks, rideTps);
                }
                triggerRideEnd(client, activeRide);
                rideStartTick        = 0L;
                rideStartMs          = 0L;
                waitingForDismount   = true;
                waitingForEndBoxExit = true;  // wait for player to leave before allowing movement end
            }
            // This is updated every tick so the entry edge can be detected.
            wasInEndBox = inEndBox;
        }

        // Once a ride has ended, the remaining triggers are skipped until the next round is
        // started by a sign or the end box is left.
        if (waitingForDismount) return;

        // Barrier-based ride end: fires when an end barrier that was present disappears.
        // Barriers not yet seen as present are only recorded, so they cannot fire immediately.
        if (activeRide.end_barrier_triggers != null && !activeRide.end_barrier_triggers.isEmpty()
                && client.field_1687 != null) {
            for (TriggerPos tp : activeRide.end_barrier_triggers) {
                net.minecraft.class_2338 bp = tp.toBlockPos();
                boolean isPresent = client.field_1687.method_8320(bp)
                        .method_27852(net.minecraft.class_2246.field_10499);
                Boolean prev = endBarrierWasPresent.get(bp);
                // Fire when: barrier was present last tick → now gone
                if (prev != null && prev && !isPresent) {
                    long measuredTicks = rideStartTick > 0
                            ? player.method_37908().method_8510() - rideStartTick : 0L;
                    long measuredMs    = rideStartMs > 0
                            ? System.currentTimeMillis() - rideStartMs : 0L;
                    if (measuredTicks >= MIN_RIDE_TICKS && measuredMs > 0) {
                        double rideTps = measuredTicks * 1000.0 / measuredMs;
                        rideTps = Math.max(1.0, Math.min(25.0, rideTps));
                        recordMeasuredDuration(player, activeRide, measuredTicks, rideTps);
                    }
                    triggerRideEnd(client, activeRide);
                    rideStartTick      = 0L;
                    rideStartMs        = 0L;
                    waitingForDismount = true;
                    // Stored as absent so the barrier must reappear and vanish again before it can
                    // fire.
                    endBarrierWasPresent.put(bp, false);
                    return;
                }
                endBarrierWasPresent.put(bp, isPresent);
            }
        }

        if (waitingForDismount) return;

        // Stop detection for timer_start_on_move rides:
        // player stands still (<0.1 blocks) for 1 second → ride end.
        if (activeRide.timer_start_on_move && rideStartTick > 0) {
            net.minecraft.class_243 pos = player.method_19538();
            if (stopDetectionPos == null) {
                stopDetectionPos = pos;
            } else if (pos.method_1022(stopDetectionPos) < 0.1) {
                stillTicks++;
                // 20 consecutive still ticks is about one second at 20 TPS. Any movement of 0.1
                // blocks or more resets the count.
                if (stillTicks >= 20) { // 1 second stationary = stopped
                    long measuredTicks = player.method_37908().method_8510() - rideStartTick;
                    long measuredMs    = System.currentTimeMillis() - rideStartMs;
                    if (measuredTicks >= MIN_RIDE_TICKS && measuredMs > 0) {
                        double rideTps = measuredTicks * 1000.0 / measuredMs;
                        rideTps = Math.max(1.0, Math.min(25.0, rideTps));
                        recordMeasuredDuration(player, activeRide, measuredTicks, rideTps);
                    }
                    triggerRideEnd(client, activeRide);
                    rideStartTick    = 0L;
                    rideStartMs      = 0L;
                    stillTicks       = 0;
                    stopDetectionPos = null;
                    // Timing re-arms on movement, so the next round starts as soon as the player
                    // moves more than one block.
                    waitingForMovement = true;
                    movementStartPos   = player.method_19538();
                    return;
                }
            } else {
                stillTicks       = 0;
                stopDetectionPos = pos; // reset baseline while still moving
            }
        }

        // Timed ride end
        long elapsed = player.method_37908().method_8510() - rideStartTick;
        // Only rides with a learned duration of at least 200 ticks end by timer. Earlier returns
        // ensure rideStartTick is set when this line runs.
        if (activeRide.track_time && activeRide.duration_ticks >= MIN_RIDE_TICKS && elapsed >= activeRide.duration_ticks) {
            triggerRideEnd(client, activeRide);
            waitingForDismount = true;
        }
    }

    // =========================================================================
    // Shared helpers
    // =========================================================================

    /**
     * Stores the measured value in ride.duration_ticks and saves the config.
     * Differences of more than 20 ticks (1 second) are reported in chat, smaller ones in the overlay.
     */
    private static void recordMeasuredDuration(net.minecraft.class_746 player, RideEntry ride,
                                                long measuredTicks, double rideTps) {
        int prev = ride.duration_ticks;
        // The long measurement is narrowed to int; rides are capped well below the int range by
        // the earlier guards.
        int measured = (int) measuredTicks;
        ride.duration_ticks = measured;
        // Total = preshow + ride
        lastCompletedTotalTicks = measuredPreshowTicks + measuredTicks;
        ConfigManager.save();
        ConfigManager.recordTpsMeasurement(rideTps);
        double prevSec = prev / 20.0;
        double measSec = measured / 20.0;
        int diffTicks = Math.abs(measured - prev);
        // More than 20 ticks (1 s) of change goes to chat; smaller changes show only on the action
        // bar.
        if (diffTicks > 20) {
            // Significant change → report to chat
            player.method_7353(net.minecraft.class_2561.method_43470(String.format(
                    "§7[SCH] §fTijd bijgewerkt: §e%.1fs §7(was: %.1fs, afwijking: %+.1fs)",
                    measSec, prevSec, measSec - prevSec)), false);
        } else {
            // Minor measurement noise → overlay only
            player.method_7353(net.minecraft.class_2561.method_43470(String.format(
                    "§7Tijd: §e%.1fs", measSec)), true);
        }
    }

    // =========================================================================
    // Sign trigger detection
    // =========================================================================

    private static void checkSignTriggers(net.minecraft.class_310 client, net.minecraft.class_746 player) {
        if (client.field_1687 == null) return;

        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.signs == null || ride.signs.isEmpty()) continue;

            for (AttractionSign sign : ride.signs) {
                String cacheKey = ride.name + ":" + sign.label;
                net.minecraft.class_2338 bp = sign.toBlockPos();
                net.minecraft.class_2586 be = client.field_1687.method_8321(bp);
                String currentText = "";
                if (be instanceof net.minecraft.class_2625 signBe) {
                    currentText = signBe.method_49853()
                            .method_49859(sign.trigger_line, false)
                            .getString().trim();
                }

                // Always cache current HIGH/LOW state (regardless of riding state)
                if (!sign.on_text.isEmpty() && sign.on_text.equals(currentText)) {
                    signLabelState.put(cacheKey, true);
                } else if (!sign.off_text.isEmpty() && sign.off_text.equals(currentText)) {
                    signLabelState.put(cacheKey, false);
                }

                // Non-trigger signs still update their cached text. This way, switching a sign to
                // a trigger later does not fire on stale text.
                if (!sign.isRideTrigger()) {
                    lastSignText.put(cacheKey, currentText);
                    continue;
                }

                String prev = lastSignText.get(cacheKey);
                // A change is only acted on when there was a previous reading, so the first read
                // after a reload or chunk load never fires.
                if (prev != null && !prev.equals(currentText)) {
                    boolean isNowOn  = sign.on_text.equals(currentText);
                    boolean isNowOff = sign.off_text.equals(currentText);
                    boolean wasOn    = sign.on_text.equals(prev);
                    boolean wasOff   = sign.off_text.equals(prev);

                    // not-ON→ON: only starts a new round after a finished one (waitingForDismount = true).
                    // Never restarts a running ride timer.
                    if (!wasOn && isNowOn && state == State.RIDING && activeRide == ride && waitingForDismount) {
                        waitingForDismount = false;
                        rideStartTick = player.method_37908().method_8510();
                        rideStartMs   = System.currentTimeMillis();
                        SessionTracker.onRideStart();
                        player.method_7353(net.minecraft.class_2561.method_43470(
                                "§7[SCH] §fNieuwe ronde via bord §e[" + sign.label + "]§f."), true);
                    }

                    // not-OFF→OFF: only ends a ride whose timer is running.
                    if (!wasOff && isNowOff && state == State.RIDING && activeRide == ride
                            && !waitingForDismount && rideStartTick > 0) {
                        long measuredTicks = player.method_37908().method_8510() - rideStartTick;
                        long measuredMs    = System.currentTimeMillis() - rideStartMs;
                        if (measuredTicks >= MIN_RIDE_TICKS && measuredMs > 0) {
                            double rideTps = measuredTicks * 1000.0 / measuredMs;
                            rideTps = Math.max(1.0, Math.min(25.0, rideTps));
                            recordMeasuredDuration(player, ride, measuredTicks, rideTps);
                        }
                        triggerRideEnd(client, ride);
                        rideStartTick = 0L;
                        rideStartMs   = 0L;
                        waitingForDismount = true;
                    }
                }

                lastSignText.put(cacheKey, currentText);
            }
        }
    }

    // =========================================================================
    // Trigger detection
    // =========================================================================

    private static void checkDoorTriggers(net.minecraft.class_310 client, net.minecraft.class_746 player) {
        if (client.field_1687 == null) return;

        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (!hasDoorTriggers(ride)) continue;

            for (TriggerPos tp : ride.preshow_door_triggers) {
                net.minecraft.class_2338 bp = tp.toBlockPos();
                net.minecraft.class_2680 blockState = client.field_1687.method_8320(bp);

                // Only process actual doors — skip barriers or other blocks at this position
                // (the same position might have both a door trigger AND a barrier trigger)
                if (!blockState.method_28498(net.minecraft.class_2741.field_12537)) {
                    // A non-door block clears the cache entry, so a door placed later must be seen
                    // open before its closing can fire.
                    doorWasOpen.put(bp, null);
                    continue;
                }

                boolean isOpen = blockState.method_11654(net.minecraft.class_2741.field_12537);

                Boolean prevOpen = doorWasOpen.get(bp);
                // Fire when door transitions: open → closed
                if (prevOpen != null && prevOpen && !isOpen) {
                    // A phase-0 door closing starts the preshow only from IDLE and only within 100
                    // blocks of that door.
                    if (tp.phase == 0 && state == State.IDLE) {
                        if (player.method_19538().method_1022(net.minecraft.class_243.method_24953(bp)) <= 100.0) {
                            startPreshow(ride, player);
                            doorWasOpen.put(bp, false);
                            // The return skips the remaining triggers and rides this tick; their
                            // caches catch up on the next tick.
                            return; // activeRide changed — stop iterating
                        }
                    } else if (tp.phase > 0 && state == State.PRESHOW
                            && activeRide == ride && tp.phase == preshowPhase + 1) {
                        long currentTick = player.method_37908().method_8510();
                        advancePreshowPhase(tp.phase, currentTick, player);
                        // Door must open again before it can trigger another phase
                        doorWasOpen.put(bp, false);
                        return; // phase changed — stop iterating
                    }
                }

                doorWasOpen.put(bp, isOpen);
            }
        }
    }

    private static void checkBarrierTriggers(net.minecraft.class_310 client, net.minecraft.class_746 player) {
        if (client.field_1687 == null) return;

        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (!hasBarrierTriggers(ride)) continue;

            for (BarrierTrigger bt : ride.preshow_barrier_triggers) {
                net.minecraft.class_2338 bp = bt.toBlockPos();
                net.minecraft.class_2680 blockState = client.field_1687.method_8320(bp);
                boolean isPresent = blockState.method_27852(net.minecraft.class_2246.field_10499);

                Boolean prevPresent = barrierWasPresent.get(bp);

                if ("walk_activate".equals(bt.type)) {
                    // Track when player walks near the barrier (within 5 blocks)
                    if (player.method_19538().method_1022(net.minecraft.class_243.method_24953(bp)) <= 5.0) {
                        playerWasNearBarrier.add(bp);
                    }

                    // walk_activate fires when a barrier goes from absent to present after the
                    // player has come within 5 blocks of it at some point.
                    if (state == State.IDLE && prevPresent != null
                            && !prevPresent && isPresent
                            && playerWasNearBarrier.contains(bp)) {
                        startPreshow(ride, player);
                        // Clear walk tracking
                        playerWasNearBarrier.remove(bp);
                        // Marked present here, since the put at the end of the loop is skipped by
                        // the return.
                        barrierWasPresent.put(bp, true);
                        return; // activeRide changed — stop iterating
                    }

                } else if ("deactivate_advance".equals(bt.type)) {
                    if (state == State.PRESHOW && activeRide == ride && prevPresent != null
                            && prevPresent && !isPresent) {
                        long currentTick = player.method_37908().method_8510();
                        // Each deactivate_advance barrier that disappears advances by exactly one
                        // phase, whatever its position in the list.
                        advancePreshowPhase(preshowPhase + 1, currentTick, player);
                        barrierWasPresent.put(bp, false);
                        // The cache was already written as absent, so the final put is skipped.
                        continue;
                    }
                }

                barrierWasPresent.put(bp, isPresent);
            }
        }
    }

    // =========================================================================
    // State transitions
    // =========================================================================

    private static void triggerRideEnd(net.minecraft.class_310 client, RideEntry ride) {
        lastCompletedRide = ride;
        ChatMonitor.onRideCompleted(ride);
        client.method_1483().method_4873(
                net.minecraft.class_1109.method_4758(net.minecraft.class_3417.field_14709, 1.0f));
        NotificationOverlay.showAlarm(ride.name);
        triggerSystemAlarm(ride.name);
    }

    /**
     * Shows a system notification with sound via AppleScript on macOS, or beeps elsewhere.
     * Runs in a daemon thread so it never blocks the game tick.
     */
    private static void triggerSystemAlarm(String rideName) {
        Thread t = new Thread(() -> {
            try {
                String os = System.getProperty("os.name", "").toLowerCase();
                if (os.contains("mac")) {
                    // Quotes are removed because the name is inserted inside an AppleScript string
                    // literal.
                    String safe = rideName.replace("\"", "").replace("'", "");
                    new ProcessBuilder("osascript", "-e",
                            "display notification \"Stap in voor de volgende rit!\" "
                            + "with title \"SprookjesCraft Rides\" "
                            + "subtitle \"" + safe + "\" "
                            + "sound name \"Ping\"")
                            .start();
                } else {
                    // Other systems: use Java beep as fallback
                    java.awt.Toolkit.getDefaultToolkit().beep();
                }
            } catch (Exception e) {
                // Any failure, including a failed process start, falls back to a beep. Errors from
                // the beep itself are ignored.
                try { java.awt.Toolkit.getDefaultToolkit().beep(); } catch (Exception ignored) {}
            }
        });
        // A daemon thread cannot keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the geometric end-position box for the active ride.
     * - If ride.end_box is explicitly set, always use it.
     * - Otherwise, for rides where dismount_means_end=false, a 6×6 box around mountPos
     *   (height from the ride box), or the ride box itself when no mount position is known.
     * - Rides with dismount_means_end=true have no position-based end.
     */
    private static RideBox getEffectiveEndBox() {
        if (activeRide == null) return null;
        if (activeRide.end_box != null) return activeRide.end_box;
        if (!activeRide.dismount_means_end) {
            if (mountPos != null && activeRide.box != null) {
                // Example: a mount at x=10, z=20 gives x 7–13 and z 17–23, with height taken from
                // the ride box.
                double r = 3.0;
                return new RideBox(mountPos.field_1352 - r, activeRide.box.y1, mountPos.field_1350 - r,
                                   mountPos.field_1352 + r, activeRide.box.y2, mountPos.field_1350 + r);
            }
            return activeRide.box;
        }
        return null;
    }

    private static void advancePreshowPhase(int newPhase, long currentTick, net.minecraft.class_746 player) {
        long measuredTicks = currentTick - preshowPhaseStartTick;
        int prevPhase = preshowPhase;

        // The phase index is bounds-checked, so extra trigger phases without a configured
        // PreshowPhase are not saved.
        if (activeRide.preshow_phases != null && prevPhase < activeRide.preshow_phases.size()) {
            PreshowPhase phase = activeRide.preshow_phases.get(prevPhase);
            int prevTicks = phase.duration_ticks;
            // The learned phase duration is only overwritten when it changes by more than 20 ticks
            // (1 s).
            int diff = (int) Math.abs(measuredTicks - prevTicks);
            if (diff > 20) {
                phase.duration_ticks = (int) measuredTicks;
                ConfigManager.save();
                player.method_7353(net.minecraft.class_2561.method_43470(String.format(
                        "§7[SCH] §fVoorshow fase %d bijgewerkt: §e%.1fs §7(was: %.1fs)",
                        prevPhase + 1, measuredTicks / 20.0, prevTicks / 20.0)), false);
            }
        }

        preshowPhase          = newPhase;
        preshowPhaseStartTick = currentTick;
        player.method_7353(net.minecraft.class_2561.method_43470(
                "§6[" + activeRide.name + "] §fFase " + (newPhase + 1) + " gestart!"), true);
    }

    private static void startPreshow(RideEntry ride, net.minecraft.class_746 player) {
        state            = State.PRESHOW;
        activeRide       = ride;
        preshowStartTick = player.method_37908().method_8510();
        preshowPhase          = 0;
        preshowPhaseStartTick = preshowStartTick;

        player.method_7353(net.minecraft.class_2561.method_43470(
                "§6[" + ride.name + "] §fVoorprogramma begint!"), true);

    }

    private static void startRide(RideEntry ride, net.minecraft.class_746 player,
                                  long preshowTicks, boolean fromPreshow) {
        state       = State.RIDING;
        activeRide  = ride;
        mountPos    = player.method_19538();  // for dynamic end box
        // This value is kept so recordMeasuredDuration can report the preshow plus ride total.
        measuredPreshowTicks = preshowTicks;
        preshowPhase          = 0;
        preshowPhaseStartTick = 0L;
        waitingForEndBoxExit  = false;
        // Mounting inside the end box must not count as entering it.
        RideBox startEndBox   = getEffectiveEndBox();
        wasInEndBox           = startEndBox != null && startEndBox.contains(mountPos);
        stillTicks            = 0;
        stopDetectionPos      = null;

        // A ride started from a preshow always ignores timer_start_box; a direct mount uses it
        // only when the mount happens inside it.
        boolean useTimerStartBox = !fromPreshow && ride.timer_start_box != null
            && ride.timer_start_box.contains(player.method_19538());

        if (ride.timer_start_on_move) {
            // Timer starts when player moves >1 block from their mount-time position.
            // stopDetectionPos is never used for timer-start, only for stop detection.
            waitingForMovement   = true;
            movementStartPos     = player.method_19538();
            waitingForTimerStart = false;
            rideStartTick        = 0L;
            rideStartMs          = 0L;
        } else if (useTimerStartBox) {
            // Timer waits until the player leaves the start box
            waitingForTimerStart = true;
            waitingForMovement   = false;
            rideStartTick        = 0L;
            rideStartMs          = 0L;
        } else {
            waitingForTimerStart = false;
            waitingForMovement   = false;
            rideStartTick        = player.method_37908().method_8510();
            rideStartMs          = System.currentTimeMillis();
            SessionTracker.onRideStart();
        }
    }

    // =========================================================================
    // Reload / Reset
    // =========================================================================

    public static void reloadConfig(net.minecraft.class_310 client) {
        reloadConfig(client, false);
    }

    public static void reloadConfig(net.minecraft.class_310 client, boolean silent) {
        ConfigManager.load();
        reset();
        // reset() leaves these per-position caches intact, so a config reload is the only place
        // they are cleared.
        doorWasOpen.clear();
        barrierWasPresent.clear();
        endBarrierWasPresent.clear();
        playerWasNearBarrier.clear();
        lastSignText.clear();
        signLabelState.clear();
        ZoneRenderer.hide();
        if (!silent && client.field_1724 != null) {
            int count = ConfigManager.getConfig().rides.size();
            client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                    "§6[SCH] §fConfig herladen! §e" + count + " attractie(s)."), false);
        }
    }

    private static void reset() {
        state                = State.IDLE;
        activeRide           = null;
        lastCompletedRide    = null;
        lastCompletedTotalTicks = 0L;
        wasRiding            = false;
        measuredPreshowTicks = 0L;
        waitingForDismount   = false;
        waitingForTimerStart = false;
        waitingForMovement   = false;
        movementStartPos     = null;
        stillTicks           = 0;
        stopDetectionPos     = null;
        waitingForEndBoxExit = false;
        wasInEndBox          = false;
        preshowPhase         = 0;
        preshowPhaseStartTick = 0L;
        rideStartTick        = 0L;
        rideStartMs          = 0L;
        mountPos             = null;
        // Walk proximity is forgotten on reset, so the player must come within 5 blocks again
        // before walk_activate can fire.
        playerWasNearBarrier.clear();
    }

    // =========================================================================
    // Getters
    // =========================================================================

    public static State             getState()                 { return state; }
    public static RideEntry         getActiveRide()            { return activeRide; }
    public static long              getRideStartTick()         { return rideStartTick; }
    public static long              getRideStartMs()           { return rideStartMs; }
    public static boolean           isWaitingForDismount()     { return waitingForDismount; }
    public static boolean           isWaitingForTimerStart()   { return waitingForTimerStart; }
    public static boolean           isWaitingForMovement()     { return waitingForMovement; }
    public static long              getMeasuredPreshowTicks()  { return measuredPreshowTicks; }
    public static long              getLastCompletedTotalTicks() { return lastCompletedTotalTicks; }
    /** Returns the current preshow phase (0-based), or -1 if not in preshow. */
    public static int getPreshowPhase(long currentTick) {
        if (state != State.PRESHOW || activeRide == null) return -1;
        return preshowPhase;
    }

    /** Returns the ticks remaining in the current preshow phase, or 0 if not in preshow. */
    public static long getPreshowPhaseRemainingTicks(long currentTick) {
        if (state != State.PRESHOW || activeRide == null) return 0;
        if (activeRide.preshow_phases == null || activeRide.preshow_phases.isEmpty()) return 0;
        // A phase index past the configured list gives 0 remaining ticks, not an error.
        if (preshowPhase >= activeRide.preshow_phases.size()) return 0;
        long elapsed = currentTick - preshowPhaseStartTick;
        long phaseTicks = activeRide.preshow_phases.get(preshowPhase).duration_ticks;
        // The value is clamped at 0 once the phase runs longer than its learned duration.
        return Math.max(0, phaseTicks - elapsed);
    }

    private static boolean hasDoorTriggers(RideEntry ride) {
        return ride.preshow_door_triggers != null && !ride.preshow_door_triggers.isEmpty();
    }

    private static boolean hasBarrierTriggers(RideEntry ride) {
        return ride.preshow_barrier_triggers != null && !ride.preshow_barrier_triggers.isEmpty();
    }
}
