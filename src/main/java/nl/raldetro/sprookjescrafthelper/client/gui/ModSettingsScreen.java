/*
 * Hub screen that leads to the mod's settings pages, with the category buttons in a clipped list
 * scrolled by the mouse wheel. Init records each button's position in content coordinates
 * (contentYs, kept parallel to scrollBtns) and the total content height. updateButtonPositions
 * maps those values to screen Y by adding the top of the scroll area and subtracting scrollOffset.
 * The list buttons are not registered as children, so this class draws them inside a scissor area
 * and forwards presses and releases itself. Optional rows appear for the minigames mod and for the
 * dev-mode permission, and the back button stays fixed below the list.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nl.raldetro.sprookjescrafthelper.client.MedewerkerDetector;
import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;
import nl.raldetro.sprookjescrafthelper.client.config.ModSettings;
import nl.raldetro.sprookjescrafthelper.client.config.SetupState;

/**
 * Hub settings screen.
 *
 * Displays scrollable category navigation buttons. Dev Mode is only shown when
 * the user's permissions include {@code settings_can_see_devmode}.
 * Fixed Terug button is always visible at the bottom.
 */
@Environment(EnvType.CLIENT)
public class ModSettingsScreen extends AbstractCompatScreen {

    private final class_437 parent;

    private static final int TITLE_Y      = 14;
    private static final int SEP_Y        = 28;
    private static final int BTN_H        = 20;
    private static final int BTN_GAP      = 26;
    private static final int CONTENT_PAD  = 4;
    private static final int SEP_SPACE    = 14; // contentY advance from the separator line Y to the next button

    // Scroll buttons — Y is registered once and mutated on scroll; never re-added
    private final List<class_4185> scrollBtns  = new java.util.ArrayList<>();
    /**
     * Content Y of each scroll button, at the same index as in scrollBtns; 0 is the top of the
     * scroll area.
     */
    private final List<Integer>    contentYs   = new java.util.ArrayList<>();
    /**
     * Pixels scrolled down; applyScroll keeps it between 0 and maxScroll.
     */
    private int scrollOffset    = 0;
    private int totalContent    = 0;
    private int setupSepContentY = 0;
	/**
	 * Scroll button that took the last mouse press, so the matching release is sent to it.
	 */
	private class_4185 activeBtn      = null;
	private class_4185 medewerkerBtn  = null;

    public ModSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("SC Helper Instellingen"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Init runs again on resize; clearing avoids duplicate rows, and resetting the offset
        // keeps it within the new maxScroll.
        this.scrollBtns.clear();
        this.contentYs.clear();
        this.scrollOffset = 0;
        this.activeBtn = null;

        int cx   = this.field_22789 / 2;
        int fw   = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;
        int cy   = CONTENT_PAD;

        addScroll("Weergave & HUD", left, fw, cy, b -> this.field_22787.method_1507(new InterfaceSettingsScreen(this)));
        cy += BTN_GAP;
        addScroll("Online Features", left, fw, cy, b -> this.field_22787.method_1507(new OnlineFeaturesScreen(this)));
        cy += BTN_GAP;
        addScroll("Keybinds", left, fw, cy, b -> this.field_22787.method_1507(new KeybindsScreen(this)));
        cy += BTN_GAP;
        addScroll("Medewerkers", left, fw, cy, b -> this.field_22787.method_1507(new MedewerkerSettingsScreen(this)));
        this.medewerkerBtn = this.scrollBtns.get(this.scrollBtns.size() - 1);
        // Locked unless the player is detected as staff, read once per init; the render method
        // shows a tooltip over it while it is locked.
        this.medewerkerBtn.field_22763 = MedewerkerDetector.isMedewerker();
        cy += BTN_GAP;

        if (FabricLoader.getInstance().isModLoaded("sprookjescraftminigames")) {
            // Reflection creates the other mod's settings screen with this screen as its parent;
            // if anything fails, the click does nothing.
            addScroll("Minigames", left, fw, cy, b -> {
                try {
                    Class<?> cls = Class.forName("nl.raldetro.sprookjescraftminigames.client.gui.MinigamesSettingsScreen");
                    class_437 s = (class_437) cls.getConstructor(class_437.class).newInstance(this);
                    this.field_22787.method_1507(s);
                } catch (Exception ignored) {}
            });
            cy += BTN_GAP;
        }

        if (ModSettings.get().hasPermission("settings_can_see_devmode")) {
            addScroll("Dev Mode", left, fw, cy, b -> this.field_22787.method_1507(new DevModeScreen(this)));
            cy += BTN_GAP;
        }

        // Separator line placed in the middle of the extra spacing before the setup button
        this.setupSepContentY = cy + SEP_SPACE / 2 - 1;
        cy += SEP_SPACE;
        addScroll("Setup opnieuw starten", left, fw, cy, b -> {
            // Setup state is reset before the wizard opens, with this screen as its parent.
            SetupState.reset();
            this.field_22787.method_1507(new SetupWizardScreen(this));
        });
        cy += BTN_GAP;

        this.totalContent = cy;
        updateButtonPositions();

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Terug"), b -> this.method_25419())
                .method_46434(cx - 60, this.field_22790 - 28, 120, BTN_H).method_46431());
    }

    private void addScroll(String label, int x, int w, int cy, class_4185.class_4241 action) {
        this.scrollBtns.add(class_4185.method_46430(class_2561.method_43470(label), action)
                .method_46434(x, 0, w, BTN_H).method_46431());
        this.contentYs.add(cy);
    }

    // -------------------------------------------------------------------------
    // Scroll helpers
    // -------------------------------------------------------------------------

    private int scrollAreaTop() { return SEP_Y + 4; }
    private int scrollAreaBot() { return this.field_22790 - 36; }
    private int scrollAreaH()   { return scrollAreaBot() - scrollAreaTop(); }
    /**
     * Zero when all content fits. At height 160 the area is 124 - 32 = 92 px, so 148 px of content
     * can scroll by up to 56 px.
     */
    private int maxScroll()     { return Math.max(0, this.totalContent - scrollAreaH()); }

    private void applyScroll(double amount) {
        int prev = this.scrollOffset;
        // Each wheel step moves 14 px, and a positive amount (wheel up) lowers the offset. The
        // result is clamped, and buttons move only when the offset changed.
        this.scrollOffset = Math.max(0, Math.min(maxScroll(), this.scrollOffset - (int)(amount * 14.0)));
        if (this.scrollOffset == prev) return;
        updateButtonPositions();
    }

    /** Moves each scroll button to its content Y, shifted by the scroll offset. */
    private void updateButtonPositions() {
        int start = scrollAreaTop();
        for (int i = 0; i < this.scrollBtns.size(); i++) {
            this.scrollBtns.get(i).method_46419(start + this.contentYs.get(i) - this.scrollOffset);
        }
    }

    // -------------------------------------------------------------------------
    // Render / input
    // -------------------------------------------------------------------------

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.renderBgCompat(ctx, mouseX, mouseY, delta);
        int cx = this.field_22789 / 2;
        int fw = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;

        ctx.method_27534(this.field_22793, this.field_22785, cx, TITLE_Y, 0xFFFFFF);
        ctx.method_25294(left, SEP_Y, left + fw, SEP_Y + 1, 0x44FFFFFF);

        // The scissor clips the setup separator and the list buttons to the scroll area until the
        // matching disable call.
        ctx.method_44379(0, scrollAreaTop(), this.field_22789, scrollAreaBot());
        // The setup separator scrolls with the buttons, converted from content Y the same way they
        // are.
        int setupSepY = scrollAreaTop() + this.setupSepContentY - this.scrollOffset;
        ctx.method_25294(left, setupSepY, left + fw, setupSepY + 1, 0x44FFFFFF);
        for (class_4185 btn : this.scrollBtns) btn.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_44380();

        int max = maxScroll();
        if (max > 0) {
            int barX = Math.min(left + fw + 4, this.field_22789 - 5);
            int barH = scrollAreaBot() - scrollAreaTop();
            // Thumb height is proportional to the visible share of the content, with a minimum of
            // 16 px. With barH 92 and max 56 it is 92*92/148 = 57, and at offset 28 thumbY is 32 +
            // 35*28/56 = 49.
            int thumbH = Math.max(16, barH * barH / (barH + max));
            int thumbY = scrollAreaTop() + (int)((float)(barH - thumbH) * this.scrollOffset / (float)max);
            ctx.method_25294(barX, scrollAreaTop(), barX + 3, scrollAreaBot(), 0x33FFFFFF);
            ctx.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0xAAFFFFFF);
        }

        // The superclass draws only the registered back button, after the list.
        super.method_25394(ctx, mouseX, mouseY, delta);

        // Tooltip on locked Medewerkers button (drawn last so it sits on top)
        if (this.medewerkerBtn != null && !this.medewerkerBtn.field_22763
                && mouseX >= this.medewerkerBtn.method_46426()
                && mouseX <= this.medewerkerBtn.method_46426() + this.medewerkerBtn.method_25368()
                && mouseY >= this.medewerkerBtn.method_46427()
                && mouseY <= this.medewerkerBtn.method_46427() + this.medewerkerBtn.method_25364()) {
            ctx.method_51434(this.field_22793,
                    java.util.List.of(class_2561.method_43470("§7Alleen beschikbaar met de medewerker rank")),
                    mouseX, mouseY);
        }
    }

    @Override
    protected boolean onScrollCompat(double mouseX, double mouseY, double amount) {
        // Wheel events outside the list are left to other handlers.
        if (mouseY < scrollAreaTop() || mouseY > scrollAreaBot()) return false;
        applyScroll(amount);
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Buttons scrolled out of view keep positions outside the clipped area; this check stops
        // those hidden buttons from reacting to clicks.
        if (mouseY >= scrollAreaTop() && mouseY <= scrollAreaBot()) {
            for (class_4185 btn : this.scrollBtns) {
                if (btn.method_25402(mouseX, mouseY, button)) {
                    this.activeBtn = btn;
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// The release goes to the pressed button even if the cursor has moved off it, and the
		// record is then cleared.
		if (this.activeBtn != null) {
			boolean res = this.activeBtn.method_25406(mouseX, mouseY, button);
			this.activeBtn = null;
			return res;
		}
		return super.method_25406(mouseX, mouseY, button);
	}

    @Override public void method_25419() { this.field_22787.method_1507(this.parent); }
}
