/*
 * Draws the client HUD overlays on each frame: countdowns for upcoming shows, a centred ride or
 * preshow label, a right-aligned info panel for the ride the player is standing in, and a preshow
 * zone label. onHudRender is the callback registered through HudCompat. It moves a y cursor down
 * from the top margin plus any external reservation, so the rows stack in order. Static fields
 * carry state between frames. Three faders supply alpha for fade-in and fade-out, and the cached
 * text, ride and zone values let an element keep drawing while it fades after its source is gone.
 * The TPS fields hold an anchored riding countdown that is re-anchored every thirty seconds.
 * getTopUsedHeight repeats the same row arithmetic without drawing, so other HUD code can find out
 * how far down these rows reach.
 */
package nl.raldetro.sprookjescrafthelper.client.hud;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.compat.DebugHudCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.AttractionSign;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.PreshowPhase;
import nl.raldetro.sprookjescrafthelper.client.config.PreshowZone;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.RidesConfig;
import nl.raldetro.sprookjescrafthelper.client.tracker.PreshowTracker;
import nl.raldetro.sprookjescrafthelper.client.tracker.RideTracker;
import nl.raldetro.sprookjescrafthelper.client.tracker.ShowCountdownManager;

/**
 * All members are static, so one set of fade, cache and TPS state is shared by every render call
 * on the client.
 */
@Environment(EnvType.CLIENT)
public class RideHudRenderer {

    /**
     * First row offset from the top of the screen, and the panel's Y position when the minimap is
     * hidden.
     */
    private static final int MARGIN_TOP = 10;
    /**
     * Padding in pixels between the text and the edge of its background rectangle.
     */
    private static final int PAD = 4;

    /**
     * Semi-transparent black background; fa scales its alpha byte further by the fade factor.
     */
    private static final int BG_COLOR = 0x99000000;
    private static final int COLOR_GREEN = 0xFF55FF55;
    private static final int COLOR_YELLOW = 0xFFFFFF55;
    private static final int COLOR_RED = 0xFFFF5555;
    private static final int COLOR_ORANGE = 0xFFFFAA00;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GRAY = 0xFFAAAAAA;
    private static final int COLOR_CYAN = 0xFF55FFFF;

    // Server TPS timer state for proactive recalculation
    private static final long TPS_RECALC_INTERVAL_MS = 30_000; // recalculate every 30 seconds
    /**
     * Ticks-per-second estimate used to turn remaining ticks into seconds; it starts at 20 and
     * each recalculation clamps it to between 1 and 25.
     */
    private static double cachedTps = 20.0;
    /**
     * The shown countdown is anchoredSecondsRemaining minus (currentTick - anchorTick) /
     * cachedTps, so these two fields are always set together.
     */
    private static double anchoredSecondsRemaining = 0;
    private static long anchorTick = 0;
    /**
     * Wall-clock time of the last re-anchor; the next one waits until TPS_RECALC_INTERVAL_MS has
     * passed since this value.
     */
    private static long lastTpsRecalcMs = 0;
    /**
     * World tick before which the riding label shows the sync icon instead of the hourglass.
     */
    private static long tpsFlashUntilTick = 0;
    /**
     * Identifies the ride session the TPS fields belong to; when RideTracker reports a different
     * start time, drawRiding resets them all.
     */
    private static long cachedRideStartMs = 0;

    // Fading state — one fader per display element
    private static final HudFader labelFader = new HudFader();  // main ride label
    private static final HudFader idleFader = new HudFader();  // nearby ride info
    private static final HudFader zoneFader = new HudFader();  // zone label

    // Last successfully drawn label — used during fade-out
    private static String cachedLabelText = null;
    /**
     * Written only by drawLabel, together with cachedLabelText; drawLabelAt never changes either
     * field.
     */
    private static int cachedLabelColor = COLOR_WHITE;

    // Last seen nearby ride — used during fade-out
    private static RideEntry cachedIdleRide = null;

    // Last seen zone label
    private static String cachedZoneLabel = null;

    /**
     * Hooks onHudRender into HUD rendering through HudCompat; none of the overlays here are drawn
     * until this runs.
     */
    public static void register() {
        HudCompat.register(RideHudRenderer::onHudRender);
    }

    /**
     * Returns the bottom Y (exclusive, in screen pixels) of the show timers and
     * the ride label currently drawn at the top of the screen by this renderer.
     */
    public static int getTopUsedHeight() {
        // Without a client this returns only the top margin and leaves out the external
        // reservation.
        class_310 client = class_310.method_1551();
        if (client == null) return MARGIN_TOP;
        class_327 font = client.field_1772;
        int lineH = font.field_2000 + 8; // matches onHudRender()'s lineH
        int y = MARGIN_TOP + TopHudCoordinator.getExternalReservation();
        // Example: two active shows with a 9-pixel font give lineH 17 and 19 pixels per row, so y
        // becomes 10 + reservation + 38.
        if (ApiConfig.get().showBeginShowTimer) {
            List<ShowCountdownManager.ShowEntry> shows =
                    ShowCountdownManager.getActiveCountdowns();
            y += shows.size() * (lineH + 2);
        }
        RideTracker.State state = RideTracker.getState();
        // Uses the same condition as hasLabel in onHudRender, so the reserved row matches the one
        // where drawPreshow or drawRiding draws.
        if (ApiConfig.get().showRideTimer
                && (state == RideTracker.State.PRESHOW || state == RideTracker.State.RIDING)) {
            y += lineH; // row used by drawPreshow / drawRiding
        }
        return y;
    }

    /**
     * The early returns also skip every fader update, so no fader advances while the debug HUD is
     * open or the camera is detached.
     */
    private static void onHudRender(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;
        if (DebugHudCompat.isVisible(client)) return;

        if (WorldContext.isCameraDetached()) return;

        // The world tick, not wall-clock time, drives the faders; the dismount blink also runs on
        // the world tick.
        long worldTick = client.field_1687.method_8510();
        int screenWidth = context.method_51421();
        class_327 font = client.field_1772;
        int lineH = font.field_2000 + 8;
        int externalOffset = TopHudCoordinator.getExternalReservation();
        // A running y cursor: the show rows advance it, and the ride label and zone label are
        // placed relative to its final value.
        int y = MARGIN_TOP + externalOffset;

        // ── Begin show timers (always visible, never fade) ──────────────
        if (ApiConfig.get().showBeginShowTimer) {
            List<ShowCountdownManager.ShowEntry> shows =
                    ShowCountdownManager.getActiveCountdowns();
            for (ShowCountdownManager.ShowEntry show : shows) {
                // Example: 125 remaining seconds gives min 2 and sec 5, shown as "2:05".
                long remaining = show.remainingSeconds();
                long min = remaining / 60;
                long sec = remaining % 60;
                String text = show.name + ": " + String.format("%d:%02d", min, sec);
                // drawLabelAt is used here so that show rows do not overwrite the cached ride
                // label needed for fade-out.
                drawLabelAt(context, font, screenWidth, y, text, COLOR_CYAN, 1.0f);
                y += lineH + 2;
            }
        }

        // ── Main ride label ─────────────────────────────────────────────
        RideTracker.State state = RideTracker.getState();
        RideEntry ride = RideTracker.getActiveRide();
        boolean hasLabel = state == RideTracker.State.PRESHOW || state == RideTracker.State.RIDING;

        // The fader is updated before the showRideTimer check, so its alpha keeps following the
        // ride state even while the timer display is switched off.
        float labelAlpha = labelFader.update(worldTick, hasLabel);

        if (ApiConfig.get().showRideTimer) {
            if (hasLabel) {
                switch (state) {
                    case PRESHOW:
                        drawPreshow(context, font, screenWidth, ride, client, labelAlpha, y);
                        break;
                    case RIDING:
                        drawRiding(context, font, screenWidth, ride, client, labelAlpha, y);
                        break;
                    default:
                        break;
                }
            } else if (labelAlpha > 0.0f && cachedLabelText != null) {
                // Fading out: redraw the last known label with decreasing alpha
                drawLabelAt(context, font, screenWidth, y, cachedLabelText, cachedLabelColor, labelAlpha);
            }
        }

        // ── Nearby ride info (outside ride) ─────────────────────────────
        drawNearbyRideInfo(context, font, screenWidth, client, worldTick);

        // ── Preshow zone label ──────────────────────────────────────────
        if (state != RideTracker.State.RIDING) {
            // The zone label is skipped entirely while riding, and zoneFader is not updated during
            // that state.
            PreshowZone zone = PreshowTracker.getPlayerZone();
            boolean hasZone = zone != null && !zone.label.isEmpty();
            if (hasZone) {
                // The label is cached only when it is non-empty, so a fade-out keeps showing the
                // last real zone name.
                cachedZoneLabel = "◆ " + zone.label + " ◆";
            }
            float zoneAlpha = zoneFader.update(worldTick, hasZone);
            if (zoneAlpha > 0.0f && cachedZoneLabel != null) {
                // One label row below y, equal to lineH + 2; with a 9-pixel font that is y + 19,
                // just under the ride label row.
                int zoneY = y + font.field_2000 + 8 + 2;
                int zoneColor = fa(COLOR_CYAN, zoneAlpha);
                int bgColor = fa(BG_COLOR, zoneAlpha);
                int w = font.method_1727(cachedZoneLabel);
                int zx = (screenWidth - w) / 2;
                // The background is one pixel shorter than PAD at the top and bottom, matching the
                // rectangle used by drawLabel and drawLabelAt.
                context.method_25294(zx - PAD, zoneY - PAD + 1, zx + w + PAD, zoneY + font.field_2000 + PAD - 1, bgColor);
                context.method_25303(font, cachedZoneLabel, zx, zoneY, zoneColor);
            }
        }
    }

    /**
     * If the ride lists preshow zones and the player is in none of them, nothing is drawn and the
     * cached label is left as it was.
     */
    private static void drawPreshow(class_332 context, class_327 font, int screenWidth,
                                    RideEntry ride, class_310 client, float alpha, int y) {
        if (ride == null) return;
        if (ride.preshow_zones != null && !ride.preshow_zones.isEmpty()) {
            PreshowZone playerZone = PreshowTracker.getPlayerZone();
            if (playerZone == null || !ride.preshow_zones.contains(playerZone)) return;
        }

        long currentTick = client.field_1724.method_37908().method_8510();
        // A phase index at or past the number of configured phases means every phase has finished,
        // so the boarding text is shown.
        int phase = RideTracker.getPreshowPhase(currentTick);
        int phaseCount = ride.preshow_phases != null ? ride.preshow_phases.size() : 0;
        long remaining = RideTracker.getPreshowPhaseRemainingTicks(currentTick);

        String text;
        if (phaseCount == 0) {
            text = ride.name + " - Voorprogramma bezig...";
        } else if (phase >= phaseCount) {
            text = ride.name + " - Instappen! ►";
        } else {
            PreshowPhase currentPhase = ride.preshow_phases.get(phase);
            // The phase index is passed only when there is more than one phase; a single phase is
            // passed -1.
            String phaseLabel = currentPhase.displayLabel(phaseCount > 1 ? phase : -1);

            if (currentPhase.staff_activated) {
                text = ride.name + " - " + phaseLabel + ": Wachten op medewerker... ⏳";
            } else if (currentPhase.duration_ticks > 0) {
                // Converts at a fixed 20 ticks per second, unlike the TPS-adjusted riding
                // countdown; for example, 2450 ticks gives 122 seconds, shown as "2:02".
                long sec = remaining / 20;
                long min = sec / 60;
                long secs = sec % 60;
                String countdown = String.format("%d:%02d", min, secs);
                text = ride.name + " - " + phaseLabel + ": " + countdown;
            } else {
                text = ride.name + " - " + phaseLabel + ": bezig...";
            }
        }

        drawLabel(context, font, screenWidth, y, text, COLOR_ORANGE, alpha);
    }

    /**
     * The checks run in a fixed order: waiting for the timer to start, waiting for movement,
     * waiting for dismount, and only then the live countdown with TPS correction.
     */
    private static void drawRiding(class_332 context, class_327 font, int screenWidth,
                                   RideEntry ride, class_310 client, float alpha, int y) {
        if (ride == null) return;

        // Timer has not been started yet: show a paused indicator instead of a real countdown.
        if (RideTracker.isWaitingForTimerStart()) {
            String text = ride.name + ": Wachten op start... ⏸";
            drawLabel(context, font, screenWidth, y, text, COLOR_YELLOW, alpha);
            return;
        }

        if (RideTracker.isWaitingForMovement()) {
            drawLabel(context, font, screenWidth, y, ride.name + ": Wachten op start... ⏸", COLOR_YELLOW, alpha);
            return;
        }

        if (RideTracker.isWaitingForDismount()) {
            // Blink "Rit afgelopen..." once per 20 ticks
            // Also show total time elapsed if available
            long worldTime = client.field_1724.method_37908().method_8510();
            // On the six hidden ticks of each cycle, drawLabel is not called, so the cached label
            // still holds the last finished-ride message.
            boolean visible = (worldTime % 20) < 14; // visible 14 of every 20 ticks

            if (visible) {
                // The total time is added only when it is positive; otherwise totalStr stays
                // empty.
                long totalTicks = RideTracker.getLastCompletedTotalTicks();
                String totalStr = totalTicks > 0
                        ? " \u00a77(" + RideEntry.formatTicks((int)totalTicks) + " totaal)"
                        : "";

                String msg;
                if (ride.dismount_means_end) {
                    msg = ride.name + ": Rit afgelopen! \u2713" + totalStr;
                } else {
                    msg = ride.name + ": Rit afgelopen, stap uit of blijf zitten. \u2713" + totalStr;
                }
                drawLabel(context, font, screenWidth, y, msg, COLOR_GRAY, alpha);
            }
            return;
        }

        // Proactive server TPS recalculation
        // Every TPS_RECALC_INTERVAL_MS, recalculate the serverside TPS from elapsed ticks/ms
        // and re-anchor the remaining time with it.
        // Flashes a sync icon for 50 ticks (~2.5s) on recalculation.
        long currentTick = client.field_1724.method_37908().method_8510();
        long currentMs = System.currentTimeMillis();
        long rideStartTick = RideTracker.getRideStartTick();
        long rideStartMs = RideTracker.getRideStartMs();
        long elapsedTicks = currentTick - rideStartTick;
        // Clamped at zero so an overrunning ride never produces a negative remainder for
        // re-anchoring.
        long remainingTicks = Math.max(0, ride.duration_ticks - elapsedTicks);

        // Initialize on first render for this ride session
        if (rideStartMs != cachedRideStartMs) {
            cachedTps = 20.0;
            anchoredSecondsRemaining = ride.duration_ticks / 20.0;
            anchorTick = rideStartTick;
            // Setting the timestamp here delays the first recalculation until thirty seconds after
            // the first riding frame.
            lastTpsRecalcMs = currentMs;
            tpsFlashUntilTick = 0;
            cachedRideStartMs = rideStartMs;
        }

        long elapsedMs = currentMs - rideStartMs;

        // Proactive TPS recalculation on interval
        if (elapsedTicks >= 10 && (currentMs - lastTpsRecalcMs) >= TPS_RECALC_INTERVAL_MS) {
            double newTps = (elapsedTicks * 1000.0) / elapsedMs;
            // Clamping keeps a very short or stalled interval from producing an extreme rate that
            // would distort the countdown.
            newTps = Math.max(1.0, Math.min(25.0, newTps));

            // Reanchor countdown at current moment with new TPS
            anchoredSecondsRemaining = Math.max(0.0, remainingTicks / newTps);
            anchorTick = currentTick;
            tpsFlashUntilTick = currentTick + 50; // flash for 50 ticks (~2.5s)
            cachedTps = newTps;
            lastTpsRecalcMs = currentMs;

            // Feedback in the action bar
            RidesConfig cfgRecalc = ConfigManager.getConfig();
            double avgRecalc = cfgRecalc.averageTps;
            int countRecalc = cfgRecalc.tpsMeasurementCount;
            String tpsInfo;
            // Fewer than three stored measurements gives a generic message. Otherwise a ±5% band
            // around the average decides the wording; with an average of 20, anything below 19 is
            // slower and anything above 21 is faster.
            if (countRecalc < 3) {
                tpsInfo = "Tijd bijgesteld (weinig historische data)";
            } else if (cachedTps < avgRecalc * 0.95) {
                tpsInfo = String.format("Server trager dan normaal (%.1f vs %.1f TPS) — tijd naar boven bijgesteld",
                        cachedTps, avgRecalc);
            } else if (cachedTps > avgRecalc * 1.05) {
                tpsInfo = String.format("Server sneller dan normaal (%.1f vs %.1f TPS) — tijd naar beneden bijgesteld",
                        cachedTps, avgRecalc);
            } else {
                tpsInfo = String.format("Tijd herberekend — server op normale snelheid (%.1f TPS)", cachedTps);
            }
            client.field_1724.method_7353(
                class_2561.method_43470("\u00a77" + tpsInfo), true);
        }

        // Compute display time from anchored remaining seconds
        long totalSec = (long) Math.max(0.0, anchoredSecondsRemaining - (currentTick - anchorTick) / cachedTps);
        long min = totalSec / 60;
        long sec = totalSec % 60;

        // Flash sync icon for ~2.5s after recalculation
        boolean flashing = currentTick < tpsFlashUntilTick;
        // Shows the sync arrow during the flash window and the hourglass otherwise.
        String suffix = flashing ? " \u21BB" : " \u23F3";
        String text = ride.name + ": " + String.format("%d:%02d", min, sec) + suffix;

        int color;
        // More than 30 seconds is green, 11 to 30 is yellow, and 10 or fewer, including an expired
        // timer, is red.
        if (totalSec > 30) {
            color = COLOR_GREEN;
        } else if (totalSec > 10) {
            color = COLOR_YELLOW;
        } else {
            color = COLOR_RED;
        }

        drawLabel(context, font, screenWidth, y, text, color, alpha);
    }

    /**
     * The first ride in config order whose box contains the player is chosen; overlapping boxes
     * never show more than one ride.
     */
    private static void drawNearbyRideInfo(class_332 context, class_327 font,
                                            int screenWidth, class_310 client, long worldTick) {
        if (client.field_1724 == null) return;

        class_243 playerPos = client.field_1724.method_19538();
        RideEntry activeRide = null;
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.box != null && ride.box.contains(playerPos)) {
                activeRide = ride;
                break;
            }
        }

        // Cache the last seen ride for fade-out rendering
        if (activeRide != null) {
            // Only non-null matches are cached, so after the player leaves the box the panel fades
            // out showing the last ride.
            cachedIdleRide = activeRide;
        }

        float alpha = idleFader.update(worldTick, activeRide != null);
        if (alpha <= 0.0f || cachedIdleRide == null) return;

        RideEntry ride = activeRide != null ? activeRide : cachedIdleRide;

        String nameLine = ride.name;
        int nameColor = COLOR_GREEN;

        // A null state adds no marker; false adds the stop marker and turns the name red.
        Boolean powerState = getRepresentativeState(ride);
        if (powerState != null) {
            if (powerState) {
                nameLine += " ▶";
            } else {
                nameLine += " ■";
                nameColor = COLOR_RED;
            }
        }

        boolean hasDuration = ride.duration_ticks > 0;
        boolean hasCoins = ride.coins > 0;
        String tijdLine = hasDuration ? "Tijd: " + RideEntry.formatTicks(ride.duration_ticks) : null;
        String coinsLine = hasCoins ? "Coins: " + NotificationOverlay.formatCoins(ride.coins) : null;

        List<AttractionSign> statusSigns = new ArrayList<>();
        if (ride.signs != null) {
            for (AttractionSign s : ride.signs) {
                // A sign is listed only if it has on text or off text.
                if (!s.on_text.isEmpty() || !s.off_text.isEmpty()) statusSigns.add(s);
            }
        }

        int nameWidth = font.method_1727(nameLine);
        int tijdWidth = tijdLine != null ? font.method_1727(tijdLine) : 0;
        int coinsWidth = coinsLine != null ? font.method_1727(coinsLine) : 0;
        int signWidth = measureSignLineWidth(font, ride, statusSigns);
        // The panel is as wide as its widest line, since every line is right-aligned to the same
        // edge.
        int panelWidth = Math.max(nameWidth, Math.max(tijdWidth, Math.max(coinsWidth, signWidth)));
        int extraLines = (tijdLine != null ? 1 : 0) + (coinsLine != null ? 1 : 0)
                + (statusSigns.isEmpty() ? 0 : 1);
        // Example: with name, time and coins lines and a 9-pixel font, the height is 9 + 2 × 11 =
        // 31.
        int panelHeight = font.field_2000 + (extraLines > 0 ? extraLines * (font.field_2000 + 2) : 0);

        int PAD_R = 4;
        int panelX = screenWidth - panelWidth - PAD_R * 2 - 4 - 2;
        // The panel sits just below the minimap when the minimap is shown; otherwise it starts at
        // the top margin.
        int panelY = MinimapHudRenderer.isVisible()
                ? MinimapHudRenderer.getBottomEdge() + 6
                : MARGIN_TOP;

        context.method_25294(panelX - PAD, panelY - PAD + 1,
                panelX + panelWidth + PAD + 4, panelY + panelHeight + PAD,
                fa(BG_COLOR, alpha));

        // Each line's X is this edge minus that line's own width, which gives the right alignment.
        int panelRightEdge = screenWidth - PAD - 4 - 2;
        context.method_25303(font, nameLine, panelRightEdge - nameWidth, panelY, fa(nameColor, alpha));
        int textY = panelY + font.field_2000 + 2;

        if (tijdLine != null) {
            context.method_25303(font, tijdLine, panelRightEdge - tijdWidth, textY, fa(COLOR_GRAY, alpha));
            textY += font.field_2000 + 2;
        }
        if (coinsLine != null) {
            context.method_25303(font, coinsLine, panelRightEdge - coinsWidth, textY, fa(COLOR_GRAY, alpha));
            textY += font.field_2000 + 2;
        }
        if (!statusSigns.isEmpty()) {
            drawSignStatusLine(context, font, panelRightEdge, textY, ride, statusSigns, alpha);
        }
    }

    /**
     * The sign labelled "power" wins if its state is known. Otherwise the first sign in list order
     * with a known state is used, and null is returned when there are no signs or no known states.
     */
    private static Boolean getRepresentativeState(RideEntry ride) {
        if (ride.signs == null || ride.signs.isEmpty()) return null;
        Boolean powerState = RideTracker.getSignLabelState(ride.name, "power");
        if (powerState != null) return powerState;
        for (AttractionSign s : ride.signs) {
            Boolean st = RideTracker.getSignLabelState(ride.name, s.label);
            if (st != null) return st;
        }
        return null;
    }

    /**
     * Builds exactly the text that drawSignStatusLine draws, tokens joined by two spaces; if the
     * two drift apart, the right alignment is off.
     */
    private static int measureSignLineWidth(class_327 font,
                                             RideEntry ride,
                                             List<AttractionSign> signs) {
        if (signs.isEmpty()) return 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < signs.size(); i++) {
            if (i > 0) sb.append("  ");
            AttractionSign s = signs.get(i);
            Boolean st = RideTracker.getSignLabelState(ride.name, s.label);
            String sym = st == null ? "?" : st ? "▶" : "■";
            sb.append(s.label).append(":").append(sym);
        }
        return font.method_1727(sb.toString());
    }

    /**
     * Draws the sign tokens left-to-right so that the line ends at textRightEdge.
     */
    private static void drawSignStatusLine(class_332 context,
                                              class_327 font,
                                              int textRightEdge, int y,
                                              RideEntry ride,
                                              List<AttractionSign> signs,
                                              float alpha) {
        // The line starts at the right edge minus the full width, and each token is drawn
        // separately so it can have its own state colour.
        int totalWidth = measureSignLineWidth(font, ride, signs);
        int curX = textRightEdge - totalWidth;
        for (int i = 0; i < signs.size(); i++) {
            if (i > 0) {
                context.method_25303(font, "  ", curX, y, fa(COLOR_GRAY, alpha));
                curX += font.method_1727("  ");
            }
            AttractionSign s = signs.get(i);
            Boolean state = RideTracker.getSignLabelState(ride.name, s.label);
            int color = state == null ? COLOR_GRAY : state ? COLOR_GREEN : COLOR_RED;
            String sym = state == null ? "?" : state ? "▶" : "■";
            String token = s.label + ":" + sym;
            context.method_25303(font, token, curX, y, fa(color, alpha));
            curX += font.method_1727(token);
        }
    }

    /**
     * Draws a centered label without updating the cache. Used during fade-out.
     */
    private static void drawLabelAt(class_332 context, class_327 font,
                                     int screenWidth, int y, String text, int color, float alpha) {
        // Integer division centres the text; an odd leftover pixel goes to the right side.
        int textWidth = font.method_1727(text);
        int x = (screenWidth - textWidth) / 2;

        context.method_25294(x - PAD, y - PAD + 1, x + textWidth + PAD,
                y + font.field_2000 + PAD - 1, fa(BG_COLOR, alpha));
        context.method_25303(font, text, x, y, fa(color, alpha));
    }

    /**
     * Draws a centered label and caches it for use during fade-out.
     */
    private static void drawLabel(class_332 context, class_327 font,
                                   int screenWidth, int y, String text, int color, float alpha) {
        // The text is cached before drawing so that a later fade-out can redraw exactly this text
        // and colour.
        cachedLabelText = text;
        cachedLabelColor = color;

        int textWidth = font.method_1727(text);
        int x = (screenWidth - textWidth) / 2;

        context.method_25294(x - PAD, y - PAD + 1, x + textWidth + PAD,
                y + font.field_2000 + PAD - 1, fa(BG_COLOR, alpha));
        context.method_25303(font, text, x, y, fa(color, alpha));
    }

    /**
     * Returns {@code argb} with its alpha channel scaled by {@code alpha} (0.0–1.0).
     */
    private static int fa(int argb, float alpha) {
        // Example: BG_COLOR's alpha byte 0x99 (153) at alpha 0.5 becomes 76 (0x4C), while the RGB
        // bits pass through unchanged.
        int a = (int)((argb >>> 24) * alpha) & 0xFF;
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
