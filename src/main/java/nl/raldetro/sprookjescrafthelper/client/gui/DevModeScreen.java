/*
 * Lists developer logging toggles as a column of 16 pixel rows starting at START_Y. method_25426
 * rebuilds a list of Toggle records, each pairing a label with a reader and a flip-and-save action
 * on ApiConfig. method_25394 draws the rows from that list, and method_25402 maps a click back to
 * a row using the same geometry. The minigame logging row is added only when the
 * sprookjescraftminigames mod is loaded, so the list holds seven or eight entries.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

/**
 * Dev Mode sub-screen — logging and debug toggles.
 */
@Environment(EnvType.CLIENT)
public class DevModeScreen extends AbstractCompatScreen {

    private final class_437 parent;

    private static final int TITLE_Y = 14;
    private static final int SEP_Y   = TITLE_Y + 14;
    private static final int START_Y = 36;

    @Environment(EnvType.CLIENT)
    private record Toggle(String label, BooleanSupplier value, Runnable action) {}
    /**
     * List order sets both the drawn order and the click rows: entry i occupies START_Y+16i up to
     * START_Y+16i+16.
     */
    private final List<Toggle> toggles = new ArrayList<>();

    public DevModeScreen(class_437 parent) {
        super(class_2561.method_43470("Dev Mode"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Cleared first because method_25426 can run again on the same instance, which would
        // otherwise add every toggle twice.
        toggles.clear();

        toggles.add(new Toggle("Verbeterde logging",
            () -> ApiConfig.get().devMode,
            () -> { ApiConfig.get().devMode = !ApiConfig.get().devMode; ApiConfig.save(); }));

        toggles.add(new Toggle("Schrijf API-data naar bestanden",
            () -> ApiConfig.get().devModeWriteApiData,
            () -> { ApiConfig.get().devModeWriteApiData = !ApiConfig.get().devModeWriteApiData; ApiConfig.save(); }));

        toggles.add(new Toggle("WebSocket traffic logging",
            () -> ApiConfig.get().devModeLogWs,
            () -> { ApiConfig.get().devModeLogWs = !ApiConfig.get().devModeLogWs; ApiConfig.save(); }));

        toggles.add(new Toggle("Heartbeat logging",
            () -> ApiConfig.get().devModeLogHeartbeat,
            () -> { ApiConfig.get().devModeLogHeartbeat = !ApiConfig.get().devModeLogHeartbeat; ApiConfig.save(); }));

        toggles.add(new Toggle("Verberg server-chat in log",
            () -> ApiConfig.get().devModeHidePlayerChat,
            () -> { ApiConfig.get().devModeHidePlayerChat = !ApiConfig.get().devModeHidePlayerChat; ApiConfig.save(); }));

        toggles.add(new Toggle("Camera-state logging",
            () -> ApiConfig.get().devModeLogCameraState,
            () -> { ApiConfig.get().devModeLogCameraState = !ApiConfig.get().devModeLogCameraState; ApiConfig.save(); }));

        toggles.add(new Toggle("Vendor filter logging",
            () -> ApiConfig.get().devModeLogVendorFilter,
            () -> { ApiConfig.get().devModeLogVendorFilter = !ApiConfig.get().devModeLogVendorFilter; ApiConfig.save(); }));

        // Added last, so its row sits below the others (y 148 to 164) and no other row moves when
        // the mod is absent.
        if (FabricLoader.getInstance().isModLoaded("sprookjescraftminigames")) {
            toggles.add(new Toggle("Minigame WS logging",
                () -> ApiConfig.get().devModeLogMinigamesWs,
                () -> { ApiConfig.get().devModeLogMinigamesWs = !ApiConfig.get().devModeLogMinigamesWs; ApiConfig.save(); }));
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Terug"), b -> method_25419())
            .method_46434(this.field_22789 / 2 - 60, this.field_22790 - 28, 120, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mx, int my, float delta) {
        renderBgCompat(gui, mx, my, delta);

        int cx = this.field_22789 / 2;
        int fw = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;

        gui.method_27534(this.field_22793, this.field_22785, cx, TITLE_Y, 0xFFFFFF);
        gui.method_25294(left, SEP_Y, left + fw, SEP_Y + 1, 0x44FFFFFF);

        int y = START_Y;
        // There is no scrolling, so with eight rows the list ends at y 164 whatever the screen
        // height.
        for (Toggle t : toggles) {
            renderToggle(gui, t.label, t.value.getAsBoolean(), left, fw, y, mx, my);
            y += 16;
        }

        super.method_25394(gui, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        int fw = Math.min(296, this.field_22789 - 20);
        int left = this.field_22789 / 2 - fw / 2;
        int y = START_Y;
        for (Toggle t : toggles) {
            // Uses the same bounds as the drawing loop; the first matching row toggles and
            // consumes the click, and clicks outside every row fall through to super.method_25402.
            if (mx >= left && mx <= left + fw && my >= y && my < y + 16) {
                t.action.run();
                return true;
            }
            y += 16;
        }
        return super.method_25402(mx, my, btn);
    }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }
}
