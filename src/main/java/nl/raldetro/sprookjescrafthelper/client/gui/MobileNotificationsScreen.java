/*
 * Offers two phone-notification switches, ride end and ride operated, backed by ApiConfig flags.
 * Init computes the row positions and builds each toggle as a full-width button. Each button's
 * label is rebuilt from the config after every click. Both buttons and their click handlers depend
 * on ApiConfig's sharing setting, and the render method adds a red warning line when sharing is
 * off.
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
 * Screen that lets the player toggle two mobile push notifications:
 *
 *  - "Einde rit" (rideEndNotify)
 *  - "Rit bestuurd" (bestuurdNotify)
 *
 * Both toggles are greyed out when data sharing is disabled.
 */
@Environment(EnvType.CLIENT)
public class MobileNotificationsScreen extends AbstractCompatScreen {

    private final class_437 parent;

    private class_4185 rideEndNotifyToggle;
	private class_4185 bestuurdNotifyToggle;

	private static final int TITLE_Y = 14;
	private static final int SEP_Y   = 28;

	private static final String DESC1   = "Ontvang een melding op je telefoon wanneer";
	private static final String DESC2   = "een detecteerbare rit of bediening afloopt";
	private static final String DESC3   = "Zie profiel en NTFY setup voor meer info";

	/**
	 * Row positions are computed in init; the render method reads warnY from here.
	 */
	private int toggle1Y;
	private int toggle2Y;
	private int warnY;

    public MobileNotificationsScreen(class_437 parent) {
        super(class_2561.method_43470("Mobiele notificaties"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int cx   = this.field_22789 / 2;
        int fw   = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;

        int descStart = SEP_Y + 12;
        // Three description lines at about 10 px each plus 8 px padding; with SEP_Y 28, descStart
        // is 40, toggle1Y 78, toggle2Y 104 and warnY 130.
        toggle1Y = descStart + 10 * 3 + 8;
        toggle2Y = toggle1Y + 26;
        warnY    = toggle2Y + 26;

        rideEndNotifyToggle = class_4185.method_46430(rideEndNotifyLabel(), b -> {
            // Sharing is checked again at click time because the button's active state is set only
            // when init runs.
            if (!ApiConfig.get().isSharing()) return;
            ApiConfig.get().rideEndNotify = !ApiConfig.get().rideEndNotify;
            ApiConfig.save();
            // The label is rebuilt from the stored value, so it shows Aan or Uit for the new
            // state.
            b.method_25355(rideEndNotifyLabel());
        }).method_46434(left, toggle1Y, fw, 20).method_46431();
        // An inactive button is drawn greyed out and ignores clicks; this reflects sharing as it
        // was when the screen was built or resized.
        rideEndNotifyToggle.field_22763 = ApiConfig.get().isSharing();
        this.method_37063(rideEndNotifyToggle);

		bestuurdNotifyToggle = class_4185.method_46430(bestuurdNotifyLabel(), b -> {
            if (!ApiConfig.get().isSharing()) return;
            ApiConfig.get().bestuurdNotify = !ApiConfig.get().bestuurdNotify;
            ApiConfig.save();
            b.method_25355(bestuurdNotifyLabel());
        }).method_46434(left, toggle2Y, fw, 20).method_46431();
		bestuurdNotifyToggle.field_22763 = ApiConfig.get().isSharing();
		this.method_37063(bestuurdNotifyToggle);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Terug"),
                b -> this.method_25419())
                .method_46434(cx - 60, this.field_22790 - 28, 120, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.renderBgCompat(ctx, mouseX, mouseY, delta);
        int cx   = this.field_22789 / 2;
        int fw   = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;
        int descStart = SEP_Y + 12;

        ctx.method_27534(this.field_22793, this.field_22785, cx, TITLE_Y, 0xFFFFFF);
        ctx.method_25294(left, SEP_Y, left + fw, SEP_Y + 1, 0x44FFFFFF);

        // Description lines are drawn 12 px apart from descStart, in grey through the §7 prefix.
        ctx.method_27534(this.field_22793, class_2561.method_43470("§7" + DESC1),
                cx, descStart, 0xFFFFFF);
        ctx.method_27534(this.field_22793, class_2561.method_43470("§7" + DESC2),
                cx, descStart + 12, 0xFFFFFF);
        ctx.method_27534(this.field_22793, class_2561.method_43470("§7" + DESC3),
                cx, descStart + 24, 0xFFFFFF);

        // Checked every frame, so the warning follows the current sharing setting even though the
        // buttons' active state does not.
        if (!ApiConfig.get().isSharing()) {
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§cVereist dat data delen ingeschakeld is."),
                    cx, warnY, 0xFFFFFF);
        }

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }

    private class_2561 rideEndNotifyLabel() {
        boolean on = ApiConfig.get().rideEndNotify;
        // §a and §c color the state green for on and red for off.
        return class_2561.method_43470("Einde rit: " + (on ? "§aAan" : "§cUit"));
    }

    private class_2561 bestuurdNotifyLabel() {
        boolean on = ApiConfig.get().bestuurdNotify;
        return class_2561.method_43470("Rit bestuurd: " + (on ? "§aAan" : "§cUit"));
    }
}
