/*
 * Settings screen for data sharing: a hand-drawn toggle row, an explanation, a connection test
 * button and a park data refresh button with a 30 second cooldown. The toggle is handled in
 * method_25402 rather than as a widget. Turning it off goes through ConfirmDataShareDisableScreen,
 * while turning it on saves at once. Both action buttons start enabled only while shareData is
 * true. Each disables itself while its LocationApiClient call runs and is re-enabled from that
 * call's callback.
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

/**
 * Data sharing screen — Test verbinding, Parkdata verversen, and the share toggle.
 */
@Environment(EnvType.CLIENT)
public class DataDelenScreen extends AbstractCompatScreen {

    private final class_437 parent;
    /**
     * Result text of the last connection test; while it is empty nothing is drawn at STATUS_Y.
     */
    private String        statusMessage = "";
    private class_4185    testBtn;
    private class_4185    refreshBtn;

    /**
     * Static, so the cooldown is shared by every instance and keeps counting after the screen is
     * closed and reopened; starting at 0 lets the first press pass the check.
     */
    private static long lastRefreshMs = 0;
    private static final long REFRESH_COOLDOWN_MS = 30_000;

    private static final int TITLE_Y  = 14;
    private static final int SEP_Y    = TITLE_Y + 14;
    private static final int TOGGLE_Y = 36;
    private static final int DESC1_Y  = 60;
    private static final int DESC2_Y  = 70;

    private static final int TEST_Y    = 88;
    private static final int STATUS_Y  = 114;
    private static final int REFRESH_Y = 128;

    public DataDelenScreen(class_437 parent) {
        super(class_2561.method_43470("Data delen"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        // Content width is 296, capped to screen width minus 20; e.g. width 320 gives fw 296 and
        // left 12, and width 200 gives fw 180 and left 10. method_25394 and method_25402 repeat
        // this so the toggle's click area matches its drawing.
        int fw = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;

        // Test verbinding
        this.testBtn = class_4185.method_46430(class_2561.method_43470("Test verbinding"), btn -> {
            statusMessage = "§7Verbinding testen...";
            btn.field_22763 = false;
            LocationApiClient.testConnection(msg -> {
                statusMessage = msg;
                // Re-enabled only if sharing is still on when the test reports back, so a test
                // finishing after sharing was switched off leaves the button disabled.
                btn.field_22763 = ApiConfig.get().shareData;
            });
        }).method_46434(left, TEST_Y, fw, 20).method_46431();
        testBtn.field_22763 = ApiConfig.get().shareData;
        this.method_37063(testBtn);

        // Parkdata verversen
        this.refreshBtn = class_4185.method_46430(parkdataLabel(), btn -> {
            // Presses during the cooldown do nothing; e.g. 12,400 ms after the last refresh,
            // remaining is 17,600. The timestamp is taken before the request, so the cooldown
            // counts from the press, not from completion.
            long remaining = REFRESH_COOLDOWN_MS - (System.currentTimeMillis() - lastRefreshMs);
            if (remaining > 0) return;
            lastRefreshMs = System.currentTimeMillis();
            btn.method_25355(class_2561.method_43470("Bezig..."));
            btn.field_22763 = false;
            LocationApiClient.refreshAllData(() -> {
                btn.method_25355(parkdataLabel());
                btn.field_22763 = ApiConfig.get().shareData;
            });
        }).method_46434(left, REFRESH_Y, fw, 20).method_46431();
        refreshBtn.field_22763 = ApiConfig.get().shareData;
        this.method_37063(refreshBtn);

        // Back
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Terug"), b -> method_25419())
            .method_46434(cx - 60, this.field_22790 - 28, 120, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mx, int my, float delta) {
        renderBgCompat(gui, mx, my, delta);

        int cx = this.field_22789 / 2;
        int fw = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;

        gui.method_27534(this.field_22793, this.field_22785, cx, TITLE_Y, 0xFFFFFF);
        gui.method_25294(left, SEP_Y, left + fw, SEP_Y + 1, 0x44FFFFFF);

        // Share toggle
        renderToggle(gui, "Data delen", ApiConfig.get().shareData, left, fw, TOGGLE_Y, mx, my);

        // Explanation
        gui.method_27534(this.field_22793, class_2561.method_43470("§7Meehelpen is vrijwillig. Door data te delen"), cx, DESC1_Y, 0xFFFFFF);
        gui.method_27534(this.field_22793, class_2561.method_43470("§7houd je item- en verkoopinfo up-to-date."), cx, DESC2_Y, 0xFFFFFF);

        if (!statusMessage.isEmpty())
            gui.method_27534(this.field_22793, class_2561.method_43470(statusMessage), cx, STATUS_Y, 0xFFFFFF);

        // Update refresh button label if on cooldown
        if (this.refreshBtn.field_22763)
            this.refreshBtn.method_25355(parkdataLabel());

        super.method_25394(gui, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        int fw = Math.min(296, this.field_22789 - 20);
        int left = this.field_22789 / 2 - fw / 2;
        // The toggle row is 16 pixels tall from TOGGLE_Y and spans the content width, with its
        // right edge included.
        if (mx >= left && mx <= left + fw && my >= TOGGLE_Y && my < TOGGLE_Y + 16) {
            if (ApiConfig.get().shareData) {
                // This screen is passed as parent, so either choice on the confirmation screen
                // comes back here.
                this.field_22787.method_1507(new ConfirmDataShareDisableScreen(this));
            } else {
                ApiConfig.get().shareData = true;
                ApiConfig.save();
                LocationApiClient.scheduleDataShareEnable();
                // Set directly because both buttons took their state from shareData when
                // method_25426 ran.
                testBtn.field_22763    = true;
                refreshBtn.field_22763 = true;
            }
            return true;
        }
        return super.method_25402(mx, my, btn);
    }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }

    private class_2561 parkdataLabel() {
        long remaining = REFRESH_COOLDOWN_MS - (System.currentTimeMillis() - lastRefreshMs);
        if (remaining > 0)
            return class_2561.method_43470("Parkdata verversen §7(" + (int) Math.ceil(remaining / 1000.0) + "s)");
        return class_2561.method_43470("Parkdata verversen");
    }
}
