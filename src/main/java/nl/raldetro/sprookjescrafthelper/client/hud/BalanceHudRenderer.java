package nl.raldetro.sprookjescrafthelper.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.balance.BalanceTracker;
import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

/**
 * Toont coins en tokens rechtsonder in de HUD zolang de speler in het park is.
 */
@Environment(EnvType.CLIENT)
public class BalanceHudRenderer {

    /** Afstand in pixels tot de rechter- en onderkant van het scherm. */
    private static final int MARGIN = 4;

    public static void register() {
        HudCompat.register(BalanceHudRenderer::render);
    }

    /**
     * Geeft de hoogte in pixels terug die deze HUD vanaf de onderkant van het
     * scherm inneemt, of 0 als hij niet getoond wordt.
     */
    public static int getHeightOffset(class_310 client) {
        // The first three checks match render(), so space is reserved only when something would be
        // drawn; the detached-camera check is not repeated here.
        if (client.field_1724 == null || !WorldContext.isPark())
            return 0;
        if (!ApiConfig.get().showBalanceHud)
            return 0;
        if (BalanceTracker.getCoins() < 0 && BalanceTracker.getTokens() < 0)
            return 0;
        // Each line is font height plus 2 pixels spacing; with a 9-pixel font that gives 11, so
        // the block is 2 * 11 + 4 = 26 pixels.
        int lineH = client.field_1772.field_2000 + 2;
        return lineH * 2 + MARGIN;
    }

    private static void render(class_332 ctx, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || !WorldContext.isPark())
            return;
        if (!ApiConfig.get().showBalanceHud)
            return;
        if (WorldContext.isCameraDetached())
            return;

        double coins = BalanceTracker.getCoins();
        double tokens = BalanceTracker.getTokens();
        // Negatief betekent: nog geen waarde ontvangen
        if (coins < 0 && tokens < 0)
            return;

        int screenW = ctx.method_51421();
        int screenH = ctx.method_51443();
        int lineH = client.field_1772.field_2000 + 2; // 9 + 2 = 11

        // A single unknown value shows as "..." so the other can still be displayed.
        String coinsStr = coins >= 0 ? formatAmount(coins) : "...";
        String tokensStr = tokens >= 0 ? formatAmount(tokens) : "...";
        String coinsLine = "§6" + coinsStr + " coins";
        String tokensLine = "§b" + tokensStr + " tokens";

        // Coins sit one line above tokens; both are measured from the bottom edge minus MARGIN.
        int coinsY = screenH - lineH * 2 - MARGIN;
        int tokensY = screenH - lineH - MARGIN;
        // Rechts uitgelijnd
        int coinsX = screenW - client.field_1772.method_1727(coinsLine) - MARGIN;
        int tokensX = screenW - client.field_1772.method_1727(tokensLine) - MARGIN;

        ctx.method_25303(client.field_1772, coinsLine, coinsX, coinsY, 0xFFFFFF);
        ctx.method_25303(client.field_1772, tokensLine, tokensX, tokensY, 0xFFFFFF);
    }

    private static String formatAmount(double v) {
        // The cast truncates toward zero, so 12.3 gives 12 with diff 0.3 and prints "12.30", while
        // 12.004 prints "12".
        long rounded = (long) v;
        double diff = v - rounded;
        // Fractions up to 0.005 are treated as whole so near-integers do not print as "x.00".
        if (diff > 0.005)
            return String.format("%.2f", v);
        return String.valueOf(rounded);
    }
}
