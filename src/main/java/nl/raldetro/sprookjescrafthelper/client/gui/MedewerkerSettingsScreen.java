/*
 * Shows two staff toggles, the thank-you screen and automatic flight in the park, stored in
 * ApiConfig. The render method and the click handler each compute the same layout, with the rows
 * centred vertically between the separator and the back button. A click inside the content width
 * on a row flips that flag and saves the config at once. Drawn state is read from ApiConfig every
 * frame.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

/**
 * Staff-only settings screen. Contains options that are only relevant when the
 * medewerker rank is detected (thank-you screen, auto-fly in park).
 */
@Environment(EnvType.CLIENT)
public class MedewerkerSettingsScreen extends AbstractCompatScreen {

    private final class_437 parent;
    private static final int TITLE_Y = 14;
    private static final int SEP_Y    = 28;

    public MedewerkerSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Medewerkers"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Terug"),
                b -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 60, this.field_22790 - 28, 120, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.renderBgCompat(ctx, mouseX, mouseY, delta);
        int cx   = this.field_22789 / 2;
        int fw   = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;

        ctx.method_27534(this.field_22793, this.field_22785, cx, TITLE_Y, 0xFFFFFF);
        ctx.method_25294(left, SEP_Y, left + fw, SEP_Y + 1, 0x44FFFFFF);

        // Midpoint between the separator and the area kept for the back button; at height 240 it
        // is (29 + 204) / 2 = 116, so the first row starts at 100 and the second at 120.
        int contentMid = (SEP_Y + 1 + this.field_22790 - 36) / 2;
        int startY     = contentMid - 16;

        renderToggle(ctx, "Medewerker bedank scherm", ApiConfig.get().medewerkerThankScreen,
                left, fw, startY, mouseX, mouseY);
        renderToggle(ctx, "Automatisch vliegen in park", ApiConfig.get().autoFlyInPark,
                left, fw, startY + 16 + 4, mouseX, mouseY);

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int fw = Math.min(296, this.field_22789 - 20);
        int left = this.field_22789 / 2 - fw / 2;
        // Same geometry as the render method; both must change together or clicks will miss the
        // drawn rows.
        int contentMid = (SEP_Y + 1 + this.field_22790 - 36) / 2;
        int startY = contentMid - 16;

        if (mouseX >= left && mouseX <= left + fw) {
            if (mouseY >= startY && mouseY < startY + 16) {
                ApiConfig.get().medewerkerThankScreen = !ApiConfig.get().medewerkerThankScreen;
                ApiConfig.save();
                return true;
            }
            // The 4 px gap between the rows (116 to 119 at height 240) matches neither test and
            // falls through to the widgets.
            if (mouseY >= startY + 16 + 4 && mouseY < startY + 16 + 4 + 16) {
                ApiConfig.get().autoFlyInPark = !ApiConfig.get().autoFlyInPark;
                ApiConfig.save();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }
}
