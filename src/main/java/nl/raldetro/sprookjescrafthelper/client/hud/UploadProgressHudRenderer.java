/*
 * Draws a centred panel above the hotbar while LocationApiClient reports an upload as visible.
 * Each frame it reads the client's static upload fields. The text and colour come from the state:
 * active is blue, finished is green, error is red. A progress bar is added only for active uploads
 * with more than one item.
 */
package nl.raldetro.sprookjescrafthelper.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;

/**
 * HUD-melding voor location-data uploads.
 * Gecentreerd, iets boven de hotbar. Verschijnt tijdens uploaden en kleurt groen bij
 * succes en rood bij fout.
 */
@Environment(EnvType.CLIENT)
public class UploadProgressHudRenderer {

    private static final int PAD      = 4;
    private static final int BAR_H    = 4;
    private static final int BAR_W    = 160;
    /**
     * Colours are ARGB. The background 0xCC000000 is partly transparent black, and the other
     * colours are fully opaque.
     */
    private static final int BG_COLOR = 0xCC000000;

    private static final int COLOR_OK  = 0xFF55FF55;
    private static final int COLOR_ERR = 0xFFFF5555;
    private static final int COLOR_ACT = 0xFF55AAFF;
    private static final int COLOR_TXT = 0xFFFFFFFF;
    private static final int COLOR_BAR_BG = 0xFF333333;

    public static void register() {
        HudCompat.register(UploadProgressHudRenderer::onHudRender);
    }

    private static void onHudRender(class_332 context, float tickDelta) {
        // Visibility is decided entirely by LocationApiClient, so this renderer never hides the
        // panel on its own timing.
        if (!LocationApiClient.isUploadVisible()) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;
        // Nothing is drawn without a player and world, or while the camera is detached.
        if (WorldContext.isCameraDetached()) return;

        String label = LocationApiClient.uploadLabel;
        int done     = LocationApiClient.uploadDone;
        int total    = LocationApiClient.uploadTotal;
        boolean error = LocationApiClient.uploadError;
        long finishedAt = LocationApiClient.uploadFinishedAt;
        // A positive finish timestamp means the upload has ended. Whether it succeeded comes from
        // the error flag.
        boolean finished = finishedAt > 0;

        class_327 font = client.field_1772;
        int sw = context.method_51421();
        int sh = context.method_51443();

        String text;
        if (finished) {
            text = error ? "✕ " + label + " mislukt"
                         : "✓ " + label + " geüpload" + (total > 1 ? " (" + done + "/" + total + ")" : "");
        } else {
            text = "↥ " + label + " uploaden..."
                 + (total > 1 && total > 0 ? " (" + done + "/" + total + ")" : "");
        }

        int textW = font.method_1727(text);
        // The bar needs more than one item and an unfinished upload. When shown, it widens the
        // content to at least BAR_W.
        boolean showBar = total > 1 && !finished;
        int contentW = Math.max(textW, showBar ? BAR_W : 0);
        int panelW = contentW + PAD * 2;
        // For example, with text 100 px wide and the bar shown, content is 160 px, the panel is
        // 168 px wide, and the height is the font line height plus 6 plus 8.
        int panelH = font.field_2000 + (showBar ? BAR_H + 2 : 0) + PAD * 2;

        // Gecentreerd, iets boven de hotbar
        int px = (sw - panelW) / 2;
        // The panel's bottom edge sits 48 px above the screen bottom.
        int py = sh - 48 - panelH;

        context.method_25294(px, py, px + panelW, py + panelH, BG_COLOR);

        int textColor = finished ? (error ? COLOR_ERR : COLOR_OK) : COLOR_ACT;
        // Centres the text inside the content width when the bar makes the panel wider than the
        // text.
        int textX = px + PAD + Math.max(0, contentW - textW) / 2;
        context.method_25303(font, text, textX, py + PAD, textColor);

        if (showBar && total > 0) {
            int barY = py + PAD + font.field_2000 + 2;
            int barX = px + PAD;
            // Fill width scales done/total onto BAR_W. For example, 3 of 4 gives 0.75 × 160 = 120
            // px.
            int filled = (int) ((done / (float) total) * BAR_W);
            context.method_25294(barX, barY, barX + BAR_W, barY + BAR_H, COLOR_BAR_BG);
            if (filled > 0) {
                context.method_25294(barX, barY, barX + filled, barY + BAR_H, COLOR_ACT);
            }
        }
    }
}
