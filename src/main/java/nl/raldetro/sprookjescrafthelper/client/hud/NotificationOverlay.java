/*
 * Keeps one notification box in static state and draws it on the HUD through the callback that
 * register() hooks in. Each show method overwrites the title, lines, colors, accent and duration,
 * then stamps startTick from field_1687.method_8510(), so timing is counted in world ticks from
 * that moment. The box fades in over FADE_TICKS, stays opaque until showTicks, fades out over
 * another FADE_TICKS and then clears itself. Only showRideOpen sets the pending warp and ride;
 * every other show method, expiry and hide() clear them. While suppressed, show calls are ignored,
 * but a box already on screen keeps rendering.
 */
package nl.raldetro.sprookjescrafthelper.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.compat.DebugHudCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.WarpEntry;

@Environment(EnvType.CLIENT)
public class NotificationOverlay {

    /**
     * Used for both the fade-in and the fade-out, so a box stays on screen for showTicks +
     * FADE_TICKS ticks; the fade-in takes up the first FADE_TICKS of showTicks.
     */
    private static final int FADE_TICKS    = 10;
    private static final int COINS_TICKS   = 100;   // ~5 s
    private static final int ALARM_TICKS   = 160;   // ~8 s
    private static final int RIDE_OPEN_TICKS = 300;  // ~15 s

    /**
     * Box height is PAD_V * 2 plus LINE_H for the title and each line; with two lines that is 16 +
     * 3 * 11 = 49 pixels.
     */
    private static final int PAD_H  = 12;
    private static final int PAD_V  = 8;
    private static final int LINE_H = 11;

    /**
     * Plain 0xRRGGBB values with no alpha; argb() adds the alpha when drawing.
     */
    private static final int COL_ORANGE  = 0xFFAA00;
    private static final int COL_GREEN   = 0x55FF55;
    private static final int COL_CYAN    = 0x00CCFF;
    private static final int COL_GOLD    = 0xFFD700;
    private static final int COL_WHITE   = 0xFFFFFF;
    private static final int COL_GRAY    = 0xAAAAAA;

    /**
     * A non-null notifTitle marks a notification as active. notifLines and notifColors are
     * parallel arrays, because onRender reads notifColors[i] for each line.
     */
    private static String   notifTitle  = null;
    private static String[] notifLines  = null;
    private static int[]    notifColors = null;
    private static int      accentColor = COL_GREEN;
    private static int      showTicks   = COINS_TICKS;
    /**
     * Stays -1 until the first recordTick that finds a world; onRender draws nothing while it is
     * negative.
     */
    private static long     startTick   = -1L;
    /**
     * Set by startFadeOut and consumed on the next rendered frame, which turns it into a shorter
     * showTicks.
     */
    private static boolean  earlyDismiss = false;
    private static boolean  posBottomRight = false;
    /**
     * Only blocks new show calls; it neither hides nor stops the box already on screen.
     */
    private static boolean suppressed = false;

    public static void setSuppressed(boolean value) { suppressed = value; }
    public static boolean isSuppressed() { return suppressed; }

    // Warp and ride offered by the current ride-open notification
    private static WarpEntry pendingWarp = null;
    private static RideEntry pendingWarpRide = null;

    /**
     * onRender is private and is only reached through this registration.
     */
    public static void register() {
        HudCompat.register(NotificationOverlay::onRender);
    }

    // Public API

    public static void show(String title, String[] lines, int[] colors, int accent, int durationTicks) {
        if (suppressed) return;
        // Clears the ride-open warp so that the warp getters never describe a box that has since
        // been replaced.
        clearPendingWarp();
        notifTitle  = title;
        notifLines  = lines;
        notifColors = colors;
        accentColor = accent;
        showTicks   = durationTicks;
        posBottomRight = false;
        recordTick();
    }

    public static void showAlarm(String rideName) {
        if (suppressed) return;
        clearPendingWarp();
        notifTitle  = rideName;
        // The empty first line leaves a blank row between the ride name and the warning.
        notifLines  = new String[]{ "", "Stap snel uit!" };
        notifColors = new int[]{ COL_ORANGE, COL_WHITE };
        accentColor = COL_ORANGE;
        showTicks   = ALARM_TICKS;
        posBottomRight = false;
        recordTick();
    }

    public static void showCoins(String rideName, int counter, double coins) {
        if (suppressed) return;
        clearPendingWarp();
        notifTitle = rideName;
        String coinsStr = formatCoins(coins);
        // A counter of zero or less drops the "Rit #" line and leaves a single gold line, e.g.
        // counter 0 and 3.5 coins gives only "3,50 coins ontvangen".
        if (counter > 0) {
            notifLines  = new String[]{ "Rit #" + counter, coinsStr + " coins ontvangen" };
            notifColors = new int[]{ COL_GRAY, COL_GOLD };
        } else {
            notifLines  = new String[]{ coinsStr + " coins ontvangen" };
            notifColors = new int[]{ COL_GOLD };
        }
        accentColor    = COL_GREEN;
        showTicks      = COINS_TICKS;
        posBottomRight = false;
        recordTick();
    }

    /**
     * Same layout as showCoins, with "Bediening #" as the counter label.
     */
    public static void showBestuurdCoins(String rideName, int counter, double coins) {
        if (suppressed) return;
        clearPendingWarp();
        notifTitle = rideName;
        String coinsStr = formatCoins(coins);
        if (counter > 0) {
            notifLines  = new String[]{ "Bediening #" + counter, coinsStr + " coins ontvangen" };
            notifColors = new int[]{ COL_GRAY, COL_GOLD };
        } else {
            notifLines  = new String[]{ coinsStr + " coins ontvangen" };
            notifColors = new int[]{ COL_GOLD };
        }
        accentColor    = COL_GREEN;
        showTicks      = COINS_TICKS;
        posBottomRight = false;
        recordTick();
    }

    public static void showFortuneCoins(double coins) {
        if (suppressed) return;
        clearPendingWarp();
        notifTitle = "Stuur naar Fortuin";
        String coinsStr = formatCoins(coins);
        notifLines  = new String[]{ coinsStr + " coins gewonnen!" };
        notifColors = new int[]{ COL_GOLD };
        accentColor = COL_GOLD;
        showTicks   = COINS_TICKS;
        posBottomRight = false;
        recordTick();
    }

    /**
     * Does not call clearPendingWarp; it stores warp and ride directly, so a null warp also clears
     * the pending one.
     */
    public static void showRideOpen(String rideName, WarpEntry warp, RideEntry ride) {
        if (suppressed) return;
        pendingWarp     = warp;
        pendingWarpRide = ride;
        notifTitle  = rideName + " geopend!";
        if (warp != null) {
            notifLines  = new String[]{ "Rechtsklik om te warpen naar", "/warp " + warp.warpName, "Shift om te sluiten" };
            notifColors = new int[]{ COL_GRAY, COL_CYAN, COL_GRAY };
        } else {
            notifLines  = new String[]{ "Bekijk snel of het de moeite waard is!" };
            notifColors = new int[]{ COL_GRAY };
        }
        accentColor    = COL_CYAN;
        // With a warp the box lasts 300 + 10 ticks and offers the warp text; without one it lasts
        // 100 + 10 ticks.
        showTicks      = warp != null ? RIDE_OPEN_TICKS : COINS_TICKS;
        posBottomRight = false;
        recordTick();
    }

    /** World time when the ride-open notification was started, or -1 if no warp is pending. */
    public static long getRideOpenStartTick() {
        // Gives -1 whenever no warp is pending, even while a ride-open box without a warp is on
        // screen.
        return pendingWarp != null ? startTick : -1;
    }

    /** The warp associated with the current ride-open notification, null if none. */
    public static WarpEntry getPendingWarp() {
        return pendingWarp;
    }

    /** The ride associated with the current ride-open notification, null if none. */
    public static RideEntry getPendingWarpRide() {
        return pendingWarpRide;
    }

    /** Clears the pending warp and its ride. */
    public static void clearPendingWarp() {
        pendingWarp     = null;
        pendingWarpRide = null;
    }

    /**
     * Stays true while onRender skips drawing (debug HUD, detached camera) until the box expires
     * or hide() runs.
     */
    public static boolean isVisible() { return notifTitle != null; }

    /** Starts a fade-out immediately (finishes in FADE_TICKS ticks). */
    public static void startFadeOut() { earlyDismiss = true; }

    /**
     * Removes the box at once with no fade, unlike startFadeOut.
     */
    public static void hide() { notifTitle = null; earlyDismiss = false; clearPendingWarp(); }

    // ── Render ────────────────────────────────────────────────────────────────

    private static void onRender(class_332 context, float tickDelta) {
        if (notifTitle == null || startTick < 0) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;
        // Skipped frames do not pause the timer, because elapsed comes from world time, so a box
        // can expire while hidden.
        if (DebugHudCompat.isVisible(client)) return;
        if (WorldContext.isCameraDetached()) return;

        long elapsed = client.field_1687.method_8510() - startTick;

        // Moves the end of the opaque phase to now, e.g. elapsed 40 of a 100-tick box gives
        // showTicks 40, and the box disappears after tick 50.
        if (earlyDismiss) {
            showTicks    = (int) Math.max(0, elapsed);
            earlyDismiss = false;
        }

        int totalTicks = showTicks + FADE_TICKS;
        // Uses > so the frame at exactly totalTicks still draws, with alpha 0.
        if (elapsed > totalTicks) {
            notifTitle = null;
            clearPendingWarp();
            return;
        }

        // Alpha (fade-in + fade-out)
        float alpha;
        // Example with showTicks 100: elapsed 5 gives 0.5, elapsed 50 gives 1.0, and elapsed 105
        // gives 1 - 5/10 = 0.5.
        if (elapsed < FADE_TICKS) {
            alpha = (float) elapsed / FADE_TICKS;
        } else if (elapsed < showTicks) {
            alpha = 1.0f;
        } else {
            alpha = 1.0f - (float)(elapsed - showTicks) / FADE_TICKS;
        }
        // Keeps alpha within 0..1, e.g. when world time is below startTick and elapsed is
        // negative.
        alpha = Math.max(0f, Math.min(1f, alpha));

        class_327 font     = client.field_1772;
        int screenW = context.method_51421();
        int screenH = context.method_51443();

        // Box size
        int maxW = font.method_1727(notifTitle);
        // The box width follows the widest of the title and all lines.
        for (String l : notifLines) maxW = Math.max(maxW, font.method_1727(l));

        int boxW = maxW + PAD_H * 2;
        int boxH = PAD_V * 2 + (1 + notifLines.length) * LINE_H;

        // Position
        int x, y;
        if (posBottomRight) {
            x = screenW - boxW - 12;
            y = screenH - boxH - 12;
        } else {
            x = (screenW - boxW) / 2;
            // Centered horizontally, with its vertical center at 35% of the screen height.
            y = (int)(screenH * 0.35) - boxH / 2;
        }

        // Background
        context.method_25294(x, y, x + boxW, y + boxH, argb(0, 187, alpha));
        // Top/bottom borders
        context.method_25294(x, y,         x + boxW, y + 2,        argb(accentColor, 255, alpha));
        // The top and bottom accent borders are 2 pixels tall at full alpha scaled by the fade,
        // while the background uses black at a maximum of 187.
        context.method_25294(x, y + boxH - 2, x + boxW, y + boxH, argb(accentColor, 255, alpha));

        int tx = x + PAD_H;
        int ty = y + PAD_V;

        context.method_25303(font, notifTitle, tx, ty, argb(COL_WHITE, 255, alpha));
        ty += LINE_H;
        // notifColors must be at least as long as notifLines or this loop throws.
        for (int i = 0; i < notifLines.length; i++) {
            context.method_25303(font, notifLines[i], tx, ty, argb(notifColors[i], 255, alpha));
            ty += LINE_H;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void recordTick() {
        // Without a world, startTick keeps its previous value. earlyDismiss is reset so that a
        // dismiss aimed at the old box does not cut the new one short.
        class_310 client = class_310.method_1551();
        if (client.field_1687 != null) startTick = client.field_1687.method_8510();
        earlyDismiss = false;
    }

    /** Mixes an RGB color (0xRRGGBB) with a max alpha (0-255) and a fade factor (0-1) to produce ARGB. */
    private static int argb(int rgb, int maxAlpha, float alpha) {
        // Example: maxAlpha 187 with alpha 0.5 gives (int) 93.5 = 93, so black becomes 0x5D000000.
        int a = (int)(maxAlpha * alpha) & 0xFF;
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    public static String formatCoins(double coins) {
        // Whole numbers print with no decimals (12.0 gives "12"). Other values get two decimals
        // with a comma, e.g. 12.5 gives "12,50". String.format uses the default locale, and the
        // replace turns a '.' point into ','. Infinity and NaN skip the long cast and go through
        // String.format.
        if (coins == Math.floor(coins) && !Double.isInfinite(coins)) {
            return String.valueOf((long) coins);
        }
        return String.format("%.2f", coins).replace('.', ',');
    }
}
