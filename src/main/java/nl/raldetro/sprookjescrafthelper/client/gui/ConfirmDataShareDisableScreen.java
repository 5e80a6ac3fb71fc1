/*
 * Asks for confirmation before data sharing is turned off. It draws the title and two explanation
 * lines above two side-by-side buttons centred on the screen. Confirming clears shareData in
 * ApiConfig, saves it, calls LocationApiClient.onDataShareDisabled and then returns to the parent
 * screen. Cancelling returns without changing anything.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

@Environment(EnvType.CLIENT)
public class ConfirmDataShareDisableScreen extends AbstractCompatScreen {

    /**
     * Screen shown again whenever this one closes, whether by either button or by method_25419
     * directly.
     */
    private final class_437 parent;

    private static final String LINE1 = "Weet je zeker dat je data delen wilt uitschakelen?";
    private static final String LINE2 = "Mobiele notificaties zijn niet meer actief zolang data delen uit staat.";

    public ConfirmDataShareDisableScreen(class_437 parent) {
        super(class_2561.method_43470("Data delen uitschakelen?"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2, mid = this.field_22790 / 2;
        // Both buttons are 98 wide and start at cx-102 and cx+4, so they end at cx-4 and cx+102,
        // with an 8 pixel gap centred on cx, 12 pixels below mid.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§cJa, uitschakelen"), b -> {
            // The new value is saved before LocationApiClient.onDataShareDisabled runs, and the
            // screen closes only after both.
            ApiConfig.get().shareData = false;
            ApiConfig.save();
            LocationApiClient.onDataShareDisabled();
            method_25419();
        }).method_46434(cx - 102, mid + 12, 98, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Nee, annuleren"), b -> method_25419())
            .method_46434(cx + 4, mid + 12, 98, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mx, int my, float delta) {
        renderBgCompat(gui, mx, my, delta);
        int cx = this.field_22789 / 2, mid = this.field_22790 / 2;
        // The title sits at mid-30 and the two lines at mid-12 and mid, all centred on cx above
        // the buttons at mid+12.
        gui.method_27534(this.field_22793, this.field_22785, cx, mid - 30, 0xFFFFFF);
        gui.method_27534(this.field_22793, class_2561.method_43470("§7" + LINE1), cx, mid - 12, 0xFFFFFF);
        gui.method_27534(this.field_22793, class_2561.method_43470("§7" + LINE2), cx, mid + 0, 0xFFFFFF);
        super.method_25394(gui, mx, my, delta);
    }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }
}
