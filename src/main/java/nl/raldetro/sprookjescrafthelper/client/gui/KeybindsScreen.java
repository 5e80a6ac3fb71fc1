/*
 * Lets the player rebind the mod's key mappings one at a time. Init builds a list of label and
 * mapping pairs, adding one read by reflection from the minigames mod when that mod is loaded. It
 * also builds a list of buttons in the same order, so the two lists share indices. Clicking a
 * button stores its mapping in listeningFor; the next key press writes the new key and saves the
 * options. Escape or any mouse click instead restores the button's label and leaves the mapping
 * unchanged.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nl.raldetro.sprookjescrafthelper.client.SprookjescrafthelperClient;
import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;

/**
 * Dedicated keybinds screen for SC Helper.
 *
 * Lists all mod keybinds (the map opener, inspect-player, plus the optional
 * minigames hotkey when that sibling mod is loaded). Each row has a button
 * showing the currently-bound key; clicking enters listen mode where the next
 * key press rebinds that single KeyMapping.
 */
@Environment(EnvType.CLIENT)
public class KeybindsScreen extends AbstractCompatScreen {

    private final class_437 parent;
	/**
	 * Mapping waiting for a new key, or null when not in listen mode; the key and mouse handlers
	 * check it first, so input is consumed instead of reaching the widgets.
	 */
	private class_304 listeningFor = null;

	private static final int LABEL_COLOR = 0xDDDDDD;
	private static final int KEY_BTN_W = 110;
	private static final int KEY_BTN_H = 14;
	private static final int START_Y = 36;

	/** (display-label, KeyMapping) tuple built on init. */
	@Environment(EnvType.CLIENT)
	private record KeybindEntry(String label, class_304 binding) {}

    /**
     * entries and keyBtns are filled together in init, so index i of one matches index i of the
     * other; buttonFor relies on that pairing.
     */
    private final List<KeybindEntry> entries = new java.util.ArrayList<>();
    private final List<class_4185> keyBtns   = new java.util.ArrayList<>();

    public KeybindsScreen(class_437 parent) {
        super(class_2561.method_43470("Keybinds — SC Helper"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// Init runs again on resize, so listen mode and both lists are reset before they are
		// rebuilt; otherwise every row would be added twice.
		this.listeningFor = null;
		this.entries.clear();
		this.keyBtns.clear();

		// Own mod keybinds
		this.entries.add(new KeybindEntry("Kaart openen", SprookjescrafthelperClient.openMapKey));
		this.entries.add(new KeybindEntry("Speler inspecteren", SprookjescrafthelperClient.inspectPlayerKey));

		// Optional: minigames hotkey, only when the sibling mod is loaded
		if (FabricLoader.getInstance().isModLoaded("sprookjescraftminigames")) {
			// Reflection avoids a compile-time dependency on the other mod; any lookup or cast
			// failure leaves the row out, as does a null field.
			try {
				Class<?> cls = Class.forName("nl.raldetro.sprookjescraftminigames.client.SprookjescraftMinigamesClient");
				class_304 key = (class_304) cls.getField("openMinigamesKey").get(null);
				if (key != null) {
					this.entries.add(new KeybindEntry("Minigames openen", key));
				}
			} catch (Exception ignored) {}
		}

		// Build a button per entry, right-aligned at (left + fw - KEY_BTN_W).
		int cx = this.field_22789 / 2;
		// Content is at most 296 wide with a 10 px margin per side; at width 400, left is 52 and
		// the key buttons start at 52 + 296 - 110 = 238.
		int fw = Math.min(296, this.field_22789 - 20);
		int left = cx - fw / 2;
		int btnX = left + fw - KEY_BTN_W;

        int y = START_Y;
        for (KeybindEntry entry : entries) {
            class_304 binding = entry.binding();
            // The lambda captures this row's binding, so each button starts listening for its own
            // mapping.
            class_4185 btn = class_4185.method_46430(keyLabel(binding),
                    b -> startListening(binding))
                    .method_46434(btnX, y + 1, KEY_BTN_W, KEY_BTN_H)
                    .method_46431();
			this.method_37063(btn);
			this.keyBtns.add(btn);
            // Rows are 16 px apart; the render method uses the same START_Y and step so each label
            // lines up with its button.
            y += 16;
        }

		this.method_37063(class_4185.method_46430(class_2561.method_43470("Terug"), b -> this.method_25419())
						.method_46434(cx - 60, this.field_22790 - 28, 120, 20).method_46431());
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		this.renderBgCompat(ctx, mouseX, mouseY, delta);

		int cx = this.field_22789 / 2;
		int fw = Math.min(296, this.field_22789 - 20);
		int left = cx - fw / 2;

		// Title
		ctx.method_27534(this.field_22793, this.field_22785, cx, 14, 0xFFFFFF);
		// Thin translucent separator under the title, as wide as the rows.
		ctx.method_25294(left, 28, left + fw, 29, 0x44FFFFFF);

		// Labels (rendered in top-aligned text rows matching the buttons).
		int y = START_Y;
		for (KeybindEntry entry : entries) {
			// Text is drawn at y + 3 and the button at y + 1, which roughly centers the label
			// against the 14 px button.
			ctx.method_51433(this.field_22793, entry.label(), left, y + 3, LABEL_COLOR, false);
			y += 16;
		}

		// The superclass draws the widgets, including the key buttons, after the labels.
		super.method_25394(ctx, mouseX, mouseY, delta);
	}

	/** Captures key presses while listen mode is active. */
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (this.listeningFor != null) {
			if (keyCode == 256) { // ESC cancels rebind
				this.stopListening();
			} else {
				applyKeyBinding(this.listeningFor, keyCode, scanCode);
			}
			// Every key is consumed while listening, so Escape cancels the rebind without also
			// closing the screen.
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	/** Cancel listen mode on any mouse click. */
	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		if (this.listeningFor != null) {
			// The click is swallowed, so clicking another key button only cancels and does not
			// start a new listen.
			this.stopListening();
			return true;
		}
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public void method_25419() {
		this.field_22787.method_1507(this.parent);
	}

	// -------------------------------------------------------------------------
	// Listen-mode helpers
	// -------------------------------------------------------------------------

	private void startListening(class_304 binding) {
		this.listeningFor = binding;
		this.buttonFor(binding).method_25355(class_2561.method_43470("§e[ Druk op een toets... ]"));
	}

	private void stopListening() {
		if (this.listeningFor == null) return;
		this.buttonFor(this.listeningFor).method_25355(keyLabel(this.listeningFor));
		this.listeningFor = null;
	}

	private void applyKeyBinding(class_304 binding, int keyCode, int scanCode) {
		// Builds the key from both the key code and the scan code, refreshes the key lookup table
		// and writes the game options so the change takes effect and persists; stopListening runs
		// last so the button label shows the new key.
		binding.method_1422(class_3675.method_15985(keyCode, scanCode));
		class_304.method_1426();
		this.field_22787.field_1690.method_1640();
		this.stopListening();
	}

	private class_4185 buttonFor(class_304 binding) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).binding() == binding) return keyBtns.get(i);
		}
		// When the binding is not found in entries, the first button is returned.
		return keyBtns.get(0);
	}

	private class_2561 keyLabel(class_304 binding) {
		// The §f prefix draws the key's display name in white.
		return class_2561.method_43470("§f" + binding.method_16007().getString());
	}
}
