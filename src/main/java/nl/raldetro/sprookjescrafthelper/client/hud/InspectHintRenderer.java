/*
 * Draws a hint below the crosshair naming the key that inspects the player currently looked at,
 * fading in and out through one shared HudFader. Each HUD frame first returns early when there is
 * no player or world, a screen is open, the camera is detached, inspect or its hint is switched
 * off, or WorldContext.suppressInspect is set. It then decides whether the crosshair target
 * counts, feeds that to the fader with the world time, and draws only while the returned alpha is
 * above zero.
 */
package nl.raldetro.sprookjescrafthelper.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_640;

import nl.raldetro.sprookjescrafthelper.client.SprookjescrafthelperClient;
import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

/**
 * Toont onder het vizier een hint om de aangekeken speler te inspecteren.
 * Fadet in en uit met HudFader.
 */
@Environment(EnvType.CLIENT)
public class InspectHintRenderer {

    private static final HudFader fader = new HudFader();

    /**
     * Kept after the target is lost, so the hint can still show the last name while it fades out.
     */
    private static String lastTargetName = "";

    public static void register() {
        HudCompat.register(InspectHintRenderer::onHudRender);
    }

    private static void onHudRender(class_332 ctx, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;
        if (client.field_1755 != null) return;
        if (WorldContext.isCameraDetached()) return;
        if (!ApiConfig.get().enableInspect || !ApiConfig.get().showInspectHint) return;
        if (WorldContext.suppressInspect) return;

        boolean targeting = false;
        if (client.field_1692 instanceof class_1657 p && client.method_1562() != null) {
            class_640 entry = client.method_1562()
                    .method_2871(p.method_5667());
            // UUID versie 4 en latency > 0: echte speler, geen NPC
            if (entry != null && p.method_5667().version() == 4 && entry.method_2959() > 0) {
                lastTargetName = p.method_5477().getString();
                targeting = true;
            }
        }

        long worldTime = client.field_1687.method_8510();
        // The fader restarts its fade-in whenever targeting turns true after being false; five
        // ticks in, alpha is 5 / 10 = 0.5.
        float alpha = fader.update(worldTime, targeting);
        if (alpha <= 0f) return;

        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();

        String keyName = SprookjescrafthelperClient.inspectPlayerKey.method_16007().getString();

        String msg = "Druk §f" + keyName + " §7om §f" + lastTargetName + " §7te inspecteren";
        // Alpha is scaled into the top byte over grey; alpha 0.5 gives 127, so the color is
        // 0x7FAAAAAA.
        int color = ((int)(alpha * 255) & 0xFF) << 24 | 0xAAAAAA;

        ctx.method_27534(client.field_1772, class_2561.method_43470(msg),
                sw / 2, sh / 2 + 20, color);
    }
}
