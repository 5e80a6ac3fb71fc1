/*
 * Shows a small centred popup saying the mod setup is unfinished. One button opens
 * SetupWizardScreen and the other returns to the parent screen. The game keeps running underneath
 * while it is open.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;

/**
 * Lightweight popup reminding the player that mod-setup has not been
 * completed yet. Offers "Afmaken" (open wizard) or "Later".
 */
@Environment(EnvType.CLIENT)
public class SetupReminderScreen extends AbstractCompatScreen {

    private static final int POPUP_W = 260;
    private static final int POPUP_H = 100;

    private final class_437 parent;

    public SetupReminderScreen(class_437 parent) {
        super(class_2561.method_43470("Setup herinnering"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int top = cy - POPUP_H / 2;

        // Both 104-pixel buttons sit 6 pixels to either side of centre and 70 pixels below the
        // popup top, so their bottom edge is 10 pixels above the panel's bottom; top must equal
        // the y that render uses.
        method_37063(class_4185.method_46430(class_2561.method_43470("Afmaken"),
                btn -> field_22787.method_1507(new SetupWizardScreen(parent)))
                .method_46434(cx - 110, top + POPUP_H - 30, 104, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Later"),
                btn -> field_22787.method_1507(parent))
                .method_46434(cx + 6, top + POPUP_H - 30, 104, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        renderBgCompat(ctx, mouseX, mouseY, delta);

        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int x = cx - POPUP_W / 2;
        int y = cy - POPUP_H / 2;

        // Panel background
        ctx.method_25294(x, y, x + POPUP_W, y + POPUP_H, 0xFF1A1A2E);
        ctx.method_25294(x,          y,          x + POPUP_W, y + 1,          0xFF5E81F4);
        ctx.method_25294(x,          y + POPUP_H - 1, x + POPUP_W, y + POPUP_H, 0xFF5E81F4);
        ctx.method_25294(x,          y,          x + 1,       y + POPUP_H,    0xFF5E81F4);
        ctx.method_25294(x + POPUP_W - 1, y,    x + POPUP_W, y + POPUP_H,    0xFF5E81F4);

        ctx.method_27534(field_22793, class_2561.method_43470("§eSprookjesCraft Helper"), cx, y + 10, 0xFFFFFF);
        ctx.method_27534(field_22793, class_2561.method_43470("§7Je hebt de mod-setup nog niet afgerond."), cx, y + 28, 0xFFFFFF);
        ctx.method_27534(field_22793, class_2561.method_43470("§7Wil je nu verdergaan?"), cx, y + 40, 0xFFFFFF);

        // Widgets are drawn last, on top of the panel and text.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Returning false keeps the game unpaused while the popup is shown.
     */
    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25422() { return true; }

    /**
     * Escape ends up here as well, because closing on Escape is enabled, and lands on the parent
     * just as Later does.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
