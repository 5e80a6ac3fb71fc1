/*
 * Shows a welcome panel in the lobby for 15 seconds after MedewerkerDetector records a detection,
 * timed in wall-clock milliseconds rather than world ticks. Each frame checks the config flag, the
 * detection, the lobby, the elapsed time, the player and the camera, and only then computes alpha.
 * The panel has a logo and two text lines as one block, centered horizontally at a third of the
 * screen height, drawn as background, then logo, then text, all with that alpha.
 */
package nl.raldetro.sprookjescrafthelper.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import nl.raldetro.sprookjescrafthelper.client.MedewerkerDetector;
import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

@Environment(EnvType.CLIENT)
public class MedewerkerHudRenderer {

    private static final long SHOW_DURATION_MS = 15_000L;
    private static final long FADE_MS = 500L;

    private static final class_2960 SC_LOGO =
            IdentifierCompat.of("sprookjescrafthelper", "textures/sc_logo.png");

    private static final int LOGO_SIZE = 64;
    private static final int GAP       = 10;

    public static void register() {
        HudCompat.register(MedewerkerHudRenderer::onHudRender);
    }

    private static void onHudRender(class_332 ctx, float tickDelta) {
        if (!ApiConfig.get().medewerkerThankScreen) return;
        if (!MedewerkerDetector.isMedewerker()) return;
        if (!WorldContext.isLobby()) return;

        // Measured from the detection timestamp, so once more than 15000 ms have passed the panel
        // stays hidden until that timestamp changes.
        long elapsed = System.currentTimeMillis() - MedewerkerDetector.getDetectedAtMs();
        if (elapsed > SHOW_DURATION_MS) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        if (WorldContext.isCameraDetached()) return;

        float alpha;
        // The first and last 500 ms fade linearly: at 250 ms alpha is 0.5, and at 14750 ms it is
        // (15000 - 14750) / 500 = 0.5.
        if (elapsed < FADE_MS) alpha = (float) elapsed / FADE_MS;
        else if (elapsed > SHOW_DURATION_MS - FADE_MS) alpha = (float)(SHOW_DURATION_MS - elapsed) / FADE_MS;
        else alpha = 1.0f;
        alpha = Math.max(0f, Math.min(1f, alpha));

        class_327 tr = client.field_1772;
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();

        String line1 = "Welkom, Medewerker " + MedewerkerDetector.getPlayerName() + "!";
        String line2 = "Bedankt voor je support op SprookjesCraft.";

        // The wider line sets the text column, and the logo, gap and text are centered as one
        // block: with sw 400 and textW 200, totalW is 274 and startX is 63.
        int textW  = Math.max(tr.method_1727(line1), tr.method_1727(line2));
        int totalW = LOGO_SIZE + GAP + textW;
        int startX = (sw - totalW) / 2;

        int centerY = sh / 3;
        int logoY   = centerY - LOGO_SIZE / 2;

        int textX  = startX + LOGO_SIZE + GAP;
        // The two lines straddle centerY with a 4-pixel gap: the first ends 2 pixels above it and
        // the second starts 2 pixels below it.
        int textY1 = centerY - tr.field_2000 - 2;
        int textY2 = centerY + 2;

        // Background panel
        int bgAlpha = (int)(170 * alpha);
        int pad = 8;
        // The panel reaches 8 pixels past the block on each side; its alpha peaks at 170 of 255,
        // so it is never fully opaque.
        ctx.method_25294(startX - pad, logoY - pad,
                 startX + totalW + pad, logoY + LOGO_SIZE + pad,
                 (bgAlpha << 24) | 0x000000);

        // SC logo
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        ctx.method_25290(SC_LOGO, startX, logoY, 0, 0, LOGO_SIZE, LOGO_SIZE, LOGO_SIZE, LOGO_SIZE);
        // Resets the tint so later HUD drawing is not faded by this panel's alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Tekst
        int colorWhite = ((int)(255 * alpha) << 24) | 0xFFFFFF;
        // Both text colors put the same scaled alpha into the top byte, so the text fades together
        // with the logo.
        int colorGreen = ((int)(255 * alpha) << 24) | 0x55FF55;

        ctx.method_25303(tr, "§l" + line1, textX, textY1, colorGreen);
        ctx.method_25303(tr, line2, textX, textY2, colorWhite);
    }
}
