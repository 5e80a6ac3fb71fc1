/*
 * Scrollable settings screen for display and HUD options. It is built from a list of Entry values
 * that are either 16 pixel Toggle rows or 18 pixel Section headers. method_25426 fills the list,
 * and the helper methods derive content height and scroll limits from it. method_25394,
 * onScrollCompat and method_25402 all walk the same list from
 * scrollAreaTop()+CONTENT_PAD-scrollOffset, so drawn rows and click targets stay aligned.
 * scrollOffset is kept within 0..maxScroll().
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

/**
 * Interface & HUD settings sub-screen — inspect, HUD elements, timers, hologram labels.
 */
@Environment(EnvType.CLIENT)
public class InterfaceSettingsScreen extends AbstractCompatScreen {

    private final class_437 parent;

    private static final int TITLE_Y    = 14;
    private static final int SEP_Y      = TITLE_Y + 14;
    /**
     * Blank space above the first entry; totalContent counts it, so the last row can still scroll
     * fully into view.
     */
    private static final int CONTENT_PAD = 4;
    private static final int SECTION_H  = 18;

    @Environment(EnvType.CLIENT)
    private sealed interface Entry permits Toggle, Section {}
    @Environment(EnvType.CLIENT)
    private record Toggle(String label, BooleanSupplier value, Runnable action) implements Entry {}
    @Environment(EnvType.CLIENT)
    private record Section(String label) implements Entry {}

    private final List<Entry> entries = new ArrayList<>();
    private int scrollOffset = 0;

    public InterfaceSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Weergave & HUD"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        entries.clear();
        // Reset together with the list, so a re-run of method_25426 starts at the top and cannot
        // keep an offset beyond the new maxScroll.
        scrollOffset = 0;

        entries.add(new Toggle("Speler inspecteren",
            () -> ApiConfig.get().enableInspect,
            () -> { ApiConfig.get().enableInspect = !ApiConfig.get().enableInspect; ApiConfig.save(); }));
        entries.add(new Toggle("Inspecteer-hint",
            () -> ApiConfig.get().showInspectHint,
            () -> { ApiConfig.get().showInspectHint = !ApiConfig.get().showInspectHint; ApiConfig.save(); }));
        entries.add(new Toggle("Lichaam-items verbergen",
            () -> ApiConfig.get().hideBodyItemsInFP,
            () -> { ApiConfig.get().hideBodyItemsInFP = !ApiConfig.get().hideBodyItemsInFP; ApiConfig.save(); }));
        entries.add(new Toggle("Coins & tokens HUD",
            () -> ApiConfig.get().showBalanceHud,
            () -> { ApiConfig.get().showBalanceHud = !ApiConfig.get().showBalanceHud; ApiConfig.save(); }));
        entries.add(new Toggle("Minimap",
            () -> ApiConfig.get().showMinimap,
            () -> { ApiConfig.get().showMinimap = !ApiConfig.get().showMinimap; ApiConfig.save(); }));
        entries.add(new Toggle("Andere spelers op minimap",
            () -> ApiConfig.get().showMinimapPlayers,
            () -> { ApiConfig.get().showMinimapPlayers = !ApiConfig.get().showMinimapPlayers; ApiConfig.save(); }));
        entries.add(new Toggle("Navigeer na warp",
            () -> ApiConfig.get().autoNavAfterWarp,
            () -> { ApiConfig.get().autoNavAfterWarp = !ApiConfig.get().autoNavAfterWarp; ApiConfig.save(); }));
        entries.add(new Toggle("Attractie-open notificatie",
            () -> ApiConfig.get().showRideOpenNotif,
            () -> { ApiConfig.get().showRideOpenNotif = !ApiConfig.get().showRideOpenNotif; ApiConfig.save(); }));
        entries.add(new Toggle("Warp via notificatie",
            () -> ApiConfig.get().allowRideOpenWarp,
            () -> { ApiConfig.get().allowRideOpenWarp = !ApiConfig.get().allowRideOpenWarp; ApiConfig.save(); }));
        entries.add(new Toggle("Tovermenu icoontjes",
            () -> ApiConfig.get().showTovermenuIcons,
            () -> { ApiConfig.get().showTovermenuIcons = !ApiConfig.get().showTovermenuIcons; ApiConfig.save(); }));
        entries.add(new Toggle("Verrijkt advancement-scherm",
            () -> ApiConfig.get().showAdvancementGhosts,
            () -> { ApiConfig.get().showAdvancementGhosts = !ApiConfig.get().showAdvancementGhosts; ApiConfig.save(); }));
        entries.add(new Toggle("Mod-achievements tab (proof-of-concept)",
            () -> ApiConfig.get().showModAchievementsTab,
            () -> { ApiConfig.get().showModAchievementsTab = !ApiConfig.get().showModAchievementsTab; ApiConfig.save(); }));

        // With 19 toggles and 2 sections, content height is 4 + 19*16 + 2*18 = 344.
        entries.add(new Section("Timers"));
        entries.add(new Toggle("Begin show timer",
            () -> ApiConfig.get().showBeginShowTimer,
            () -> { ApiConfig.get().showBeginShowTimer = !ApiConfig.get().showBeginShowTimer; ApiConfig.save(); }));
        entries.add(new Toggle("Show timer",
            () -> ApiConfig.get().showShowTimer,
            () -> { ApiConfig.get().showShowTimer = !ApiConfig.get().showShowTimer; ApiConfig.save(); }));
        entries.add(new Toggle("Rit timer",
            () -> ApiConfig.get().showRideTimer,
            () -> { ApiConfig.get().showRideTimer = !ApiConfig.get().showRideTimer; ApiConfig.save(); }));

        entries.add(new Section("Zwevende locatienamen"));
        entries.add(new Toggle("Attracties",
            () -> ApiConfig.get().hologramRides,
            () -> { ApiConfig.get().hologramRides = !ApiConfig.get().hologramRides; ApiConfig.save(); }));
        entries.add(new Toggle("Shows",
            () -> ApiConfig.get().hologramShows,
            () -> { ApiConfig.get().hologramShows = !ApiConfig.get().hologramShows; ApiConfig.save(); }));
        entries.add(new Toggle("Speeltuinen",
            () -> ApiConfig.get().hologramPlaygrounds,
            () -> { ApiConfig.get().hologramPlaygrounds = !ApiConfig.get().hologramPlaygrounds; ApiConfig.save(); }));
        entries.add(new Toggle("Sprookjesbos",
            () -> ApiConfig.get().hologramSprookjesbos,
            () -> { ApiConfig.get().hologramSprookjesbos = !ApiConfig.get().hologramSprookjesbos; ApiConfig.save(); }));

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Terug"), b -> method_25419())
            .method_46434(this.field_22789 / 2 - 60, this.field_22790 - 28, 120, 20).method_46431());
    }

    // ---- shared scroll geometry (render + input must use same values) ----

    private int scrollAreaTop() { return 32; }
    /**
     * The scroll area runs from y 32 to 36 above the bottom edge, leaving room for the Terug
     * button at height-28; at height 240 it spans 32 to 204, which is 172 pixels.
     */
    private int scrollAreaBot() { return this.field_22790 - 36; }
    private int scrollAreaH()   { return scrollAreaBot() - scrollAreaTop(); }

    private int entryH(Entry e) {
        return (e instanceof Section) ? SECTION_H : 16;
    }

    private int totalContent() {
        int h = CONTENT_PAD;
        for (Entry e : entries) h += entryH(e);
        return h;
    }

    private int maxScroll() {
        // Zero when everything fits; at height 240, 344-172 gives 172, while at height 420 the
        // area is 352 and no scrolling happens.
        return Math.max(0, totalContent() - scrollAreaH());
    }

    private void applyScroll(double amount) {
        // Each unit of amount moves 14 pixels, with positive amounts moving toward the top. The
        // int cast truncates, so 0.5 moves 7, and the result is clamped to 0..maxScroll().
        scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - (int)(amount * 14)));
    }

    @Override
    public void method_25394(class_332 gui, int mx, int my, float delta) {
        renderBgCompat(gui, mx, my, delta);

        int cx = this.field_22789 / 2;
        int fw = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;

        gui.method_27534(this.field_22793, this.field_22785, cx, TITLE_Y, 0xFFFFFF);
        gui.method_25294(left, SEP_Y, left + fw, SEP_Y + 1, 0x44FFFFFF);

        int stopY = scrollAreaTop();
        int sbotY = scrollAreaBot();

        // The region passed matches the scroll area bounds, and method_44380 below closes it
        // before the scrollbar and widgets are drawn.
        gui.method_44379(0, stopY, this.field_22789, sbotY);

        // Rows start at the padded top minus scrollOffset, so scrolled-away rows get y values
        // above stopY.
        int y = stopY + CONTENT_PAD - scrollOffset;
        for (Entry e : entries) {
            if (e instanceof Section s) {
                // The divider line sits at y+8, with the label at y+4 drawn over it.
                int midY = y + SECTION_H / 2 - 1;
                gui.method_25294(left, midY, left + fw, midY + 1, 0x33FFFFFF);
                gui.method_27534(this.field_22793, class_2561.method_43470("§7" + s.label()), cx, y + 4, 0xAAAAAA);
            } else if (e instanceof Toggle t) {
                renderToggle(gui, t.label(), t.value().getAsBoolean(), left, fw, y, mx, my);
            }
            // Advances by entryH, so positions match totalContent and the click loop.
            y += entryH(e);
        }

        gui.method_44380();

        int maxS = maxScroll();
        if (maxS > 0) {
            // Placed 4 pixels right of the content but capped at width-5, so the 3 pixel bar stays
            // on screen.
            int barX = Math.min(left + fw + 4, this.field_22789 - 5);
            int barH = sbotY - stopY;
            // Thumb length is barH scaled by the visible fraction, with a minimum of 16; with barH
            // 172 and maxS 172 it is 172*172/344 = 86.
            int thumbH = Math.max(16, barH * barH / (barH + maxS));
            // The thumb travels over barH-thumbH in proportion to scrollOffset; at offset 172 of
            // 172 it starts at stopY+86 and ends at sbotY.
            int thumbY = stopY + (int)((float) (barH - thumbH) * scrollOffset / maxS);
            gui.method_25294(barX, stopY, barX + 3, sbotY, 0x33FFFFFF);
            gui.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0xAAFFFFFF);
        }

        super.method_25394(gui, mx, my, delta);
    }

    @Override
    protected boolean onScrollCompat(double mx, double my, double amount) {
        // Wheel events outside the scroll area return false, so they are not consumed here.
        if (my < scrollAreaTop() || my > scrollAreaBot()) return false;
        applyScroll(amount);
        return true;
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        int stopY = scrollAreaTop();
        int sbotY = scrollAreaBot();
        // Clicks are checked only inside the visible area, so rows scrolled out of view cannot be
        // toggled.
        if (my >= stopY && my < sbotY) {
            int fw = Math.min(296, this.field_22789 - 20);
            int left = this.field_22789 / 2 - fw / 2;
            int y = stopY + CONTENT_PAD - scrollOffset;
            for (Entry e : entries) {
                // Only Toggle entries react; sections still advance y, so later rows keep their
                // drawn positions.
                if (e instanceof Toggle t && mx >= left && mx <= left + fw && my >= y && my < y + 16) {
                    t.action().run();
                    return true;
                }
                y += entryH(e);
            }
        }
        return super.method_25402(mx, my, btn);
    }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }
}
