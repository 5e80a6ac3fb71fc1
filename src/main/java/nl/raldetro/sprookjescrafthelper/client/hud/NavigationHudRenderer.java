/*
 * Draws a top-centre navigation panel with a background square, an arrow turned toward the target,
 * the target label, an optional "Voor:" item line, the distance and a stop hint. Each HUD frame
 * either refreshes cached target data from NavigationManager or, once navigation has stopped,
 * re-aims the arrow at the last cached position, so the panel can keep drawing while it fades out.
 * The fader turns world ticks and an "active and no notification showing" flag into an alpha, and
 * every colour is scaled by it. Nothing is drawn until register has hooked onHudRender into the
 * HUD.
 */
package nl.raldetro.sprookjescrafthelper.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7833;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager;

/**
 * Renders the navigation HUD in the top-center of the screen.
 *
 * <p>Shows: an arrow pointing toward the target (rotates with the player), ride name,
 * optional item name, distance, and a cancel hint.</p>
 *
 * <p>Fades out when navigation stops or a notification is visible.</p>
 */
@Environment(EnvType.CLIENT)
public class NavigationHudRenderer {

    /**
     * A single fader shared by every frame, so the fade progresses across calls instead of
     * restarting each frame.
     */
    private static final HudFader fader = new HudFader();

    /**
     * Cached target state — kept after navigation stops so the fading HUD
     * still has something to show.
     */
    private static String  cachedRideName = null;
    private static String  cachedItemName = null;
    /**
     * Stays null until the first active frame, which keeps the inactive branch below from
     * re-aiming at nothing.
     */
    private static class_243 cachedTargetPos = null;
    private static float   cachedArrowRot = 0f;
    private static String  cachedDistText = "";

    public static void register() {
        HudCompat.register(NavigationHudRenderer::onHudRender);
    }

    private static void onHudRender(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        if (player == null || client.field_1687 == null) return;
        if (!ApiConfig.get().showNavHud) return;
        if (WorldContext.isCameraDetached()) return;

        // World ticks drive the fade animation.
        long worldTick = client.field_1687.method_8510();
        boolean active = NavigationManager.isActive();

        if (active) {
            // Update cached data while actively navigating
            class_243 tgtPos = NavigationManager.getTargetPos();
            class_243 plrPos = player.method_19538();
            double dx   = tgtPos.field_1352 - plrPos.field_1352;
            double dz   = tgtPos.field_1350 - plrPos.field_1350;
            double dist = Math.sqrt(dx * dx + dz * dz);

            // Yaw-style angle where +z is 0° and -x is 90°. If the player faces yaw 0 and the
            // target is due -x, rot is 90 and the arrow turns to the right of the screen.
            double angleToTarget = Math.toDegrees(Math.atan2(-dx, dz));
            // Float % keeps the dividend's sign, so the result lies in (-360, 360), and the two
            // checks fold it into [-180, 180]. For example, 170 - (-200) = 370 becomes 10, and 350
            // becomes -10.
            float rot = (float)(angleToTarget - player.method_36454()) % 360f;
            if (rot >  180f) rot -= 360f;
            if (rot < -180f) rot += 360f;

            cachedRideName  = NavigationManager.getTargetLabel();
            cachedItemName  = NavigationManager.getTargetItemName();
            cachedTargetPos = tgtPos;
            cachedArrowRot  = rot;
            // Horizontal distance only, with y ignored. A distance of 1534 prints as "1.5 km" and
            // 42.3 prints as "42 m".
            cachedDistText  = dist < 1000
                    ? String.format("%.0f m", dist)
                    : String.format("%.1f km", dist / 1000.0);
        } else if (cachedTargetPos != null) {
            // Inactive — keep updating the arrow from the cached target
            class_243 plrPos = player.method_19538();
            double dx   = cachedTargetPos.field_1352 - plrPos.field_1352;
            double dz   = cachedTargetPos.field_1350 - plrPos.field_1350;
            float rot = (float)(Math.toDegrees(Math.atan2(-dx, dz)) - player.method_36454()) % 360f;
            if (rot >  180f) rot -= 360f;
            if (rot < -180f) rot += 360f;
            cachedArrowRot = rot;
        }

        // The fader runs every frame, even when inactive. Drawing stops once alpha reaches 0 or if
        // no label was ever cached.
        float alpha = fader.update(worldTick, active && !NotificationOverlay.isVisible());
        if (alpha <= 0f || cachedRideName == null) return;

        int screenW = client.method_22683().method_4486();
        int cx = screenW / 2;
        int cy = 40;

        // Background square
        int bgColor = withAlpha(0xAA000000, alpha);
        // A 48-pixel square centred 40 pixels below the top of the screen.
        context.method_25294(cx - 24, cy - 24, cx + 24, cy + 24, bgColor);

        // Rotating arrow
        context.method_51448().method_22903();
        context.method_51448().method_46416(cx, cy, 200.0F);
        context.method_51448().method_22907(
                class_7833.field_40718.rotationDegrees(cachedArrowRot));
        int arrowColor = withAlpha(0xFF00EEFF, alpha);
        // Five stacked bars form an arrow whose tip points up (-y) before rotation: a tip at -18,
        // widening to ±10, then a stem down to 11.
        context.method_25294(-1, -18, 1, -14, arrowColor);
        context.method_25294(-4, -14, 4, -10, arrowColor);
        context.method_25294(-7, -10, 7, -6, arrowColor);
        context.method_25294(-10,-6, 10, -2, arrowColor);
        context.method_25294(-3, -2, 3, 11, arrowColor);
        context.method_51448().method_22909();

        // Labels below the square
        context.method_25300(client.field_1772,
                cachedRideName,
                cx, cy + 28,
                withAlpha(0xFF55FFFF, alpha));

        // Item name on its own line
        if (cachedItemName != null && !cachedItemName.isBlank()) {
            // When an item line is present, the distance and stop hint each move down one 10-pixel
            // row.
            context.method_25300(client.field_1772,
                    "Voor: " + cachedItemName,
                    cx, cy + 38, withAlpha(0xFFFFDD44, alpha));

            context.method_25300(client.field_1772,
                    cachedDistText,
                    cx, cy + 48,
                    withAlpha(0xFFFFFFFF, alpha));

            context.method_25300(client.field_1772,
                    "\uE104 stoppen",
                    cx, cy + 58,
                    withAlpha(0xFFAAAAAA, alpha));
        } else {
            context.method_25300(client.field_1772,
                    cachedDistText,
                    cx, cy + 38,
                    withAlpha(0xFFFFFFFF, alpha));

            context.method_25300(client.field_1772,
                    "\uE104 stoppen",
                    cx, cy + 48,
                    withAlpha(0xFFAAAAAA, alpha));
        }
    }

    /** Scales the colour's own alpha channel by {@code alpha}. */
    private static int withAlpha(int argb, float alpha) {
        // The unsigned shift keeps the source alpha in 0–255 even for negative ints. For example,
        // 0xAA000000 at alpha 0.5 gives 170 × 0.5 = 85, which is 0x55000000.
        int a = (int)((argb >>> 24) * alpha) & 0xFF;
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
