/*
 * Adds a row of sub-tab buttons above the Rugzak container screen on the SprookjesCraft server,
 * and covers the stacks that do not match the selected sub-tab. register hooks each qualifying
 * screen after it is initialised and attaches a render listener and a click listener to it. Both
 * listeners share the static activeSubTab and work out the same tab geometry from the window size
 * and the container's row count. Which label set applies depends on whether slot 49 or slot 50
 * holds a stack with an Enchantments tag. Filtering asks BodyItemRegistry how each stack is worn.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_476;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.render.BodyItemRegistry;

/**
 * Tracks the sub-tab selection on the Rugzak screen when the player is on
 * one of the custom pages (slot 49 = "Hoeden" / slot 50 = "Items").
 */
@Environment(EnvType.CLIENT)
public class RugzakOverlay {

    /**
     * Height of the sub-tab strip in pixels; the strip's top sits SUBTAB_H + 2 above the container
     * background, which leaves a 2-pixel gap.
     */
    private static final int SUBTAB_H = 14;
    /**
     * Width of the container background for every row count; bgX centres on it and the tabs split
     * it between them.
     */
    private static final int BG_W     = 176;

    /**
     * The array index is the sub-tab number kept in activeSubTab: 0 means no filtering, and 1 to 3
     * match the cases in matchesHoedenSubTab.
     */
    private static final String[] LABELS_HOEDEN = {"Alles", "Hoeden", "Schouder", "Borst/Rug"};
    private static final String[] LABELS_ITEMS  = {"Alles", "Items",  "Draagbaar"};

    /**
     * Shared by the listeners of whichever Rugzak screen is open; reset to 0 when such a screen is
     * initialised and when the page type flips.
     */
    private static int activeSubTab = 0;

    // Track which tab-type we last saw so we can detect page changes and reset.
    private static boolean lastWasHoedenTab = false;

    public static void register() {
        // Runs on every screen init; the guards below only let through Rugzak container screens on
        // the server, and the title match ignores case.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!WorldContext.isOnSprookjescraft()) return;
            if (!(screen instanceof class_476 handled)) return;
            if (!handled.method_25440().getString().toLowerCase().contains("rugzak")) return;

            activeSubTab = 0;
            ScreenEvents.afterRender(screen).register((s, ctx, mx, my, delta) ->
                render(client, ctx, (class_476) s, mx, my));
            ScreenMouseEvents.afterMouseClick(screen).register((s, mx, my, button) ->
                handleClick(client, (class_476) s, mx, my, button));
        });
    }

    // ── coordinate helpers ────────────────────────────────────────────────────

    private static boolean isHoedenTab(class_476 screen) { return slotHasEnchantments(screen, 49); }
    private static boolean isItemsTab(class_476 screen)  { return slotHasEnchantments(screen, 50); }

    private static boolean slotHasEnchantments(class_476 screen, int slotIndex) {
        class_1707 handler = screen.method_17577();
        // Guards against containers too small to hold the slot: a 5-row handler has 45 slots, so
        // slot 49 or 50 returns false without a lookup.
        if (slotIndex >= handler.method_17388() * 9) return false;
        class_1799 stack = handler.method_7611(slotIndex).method_7677();
        class_2487 nbt = ItemNbtCompat.getNbt(stack);
        // The page slot counts as selected when its stack carries an Enchantments tag; a stack
        // without NBT counts as not selected.
        return nbt != null && nbt.method_10545("Enchantments");
    }

    private static int bgX(class_310 client) {
        return (client.method_22683().method_4486() - BG_W) / 2;
    }

    private static int bgY(class_310 client, int rows) {
        // Container height is rows * 18 + 114; for 6 rows that is 222, so a 300-pixel-high window
        // gives by = 39 and a strip top (tabY) of 23.
        return (client.method_22683().method_4502() - (rows * 18 + 114)) / 2;
    }

    // ── render ────────────────────────────────────────────────────────────────

    private static void render(class_310 client, class_332 ctx, class_476 screen, int mx, int my) {
        boolean hoeden = isHoedenTab(screen);
        // Hoeden is checked first, so if both page slots were marked, the Hoeden labels win.
        boolean items  = !hoeden && isItemsTab(screen);
        if (!hoeden && !items) return;

        // Reset sub-tab when the user switches between Hoeden ↔ Items.
        if (hoeden != lastWasHoedenTab) { activeSubTab = 0; lastWasHoedenTab = hoeden; }

        String[] labels = hoeden ? LABELS_HOEDEN : LABELS_ITEMS;
        int rows  = screen.method_17577().method_17388();
        int bx    = bgX(client);
        int by    = bgY(client, rows);
        int tabY  = by - SUBTAB_H - 2;
        // Splits the width into equal tabs with 1-pixel gaps: 4 labels give (176 - 3) / 4 = 43
        // with tabs at offsets 0, 44, 88 and 132; 3 labels give 58 at offsets 0, 59 and 118.
        int tw    = (BG_W - (labels.length - 1)) / labels.length;

        for (int i = 0; i < labels.length; i++) {
            int tx = bx + i * (tw + 1);
            boolean hovered = mx >= tx && mx < tx + tw && my >= tabY && my < tabY + SUBTAB_H;
            drawTab(ctx, client, tx, tabY, tw, SUBTAB_H, labels[i], i == activeSubTab, hovered);
        }

        // A sub-tab other than "Alles" covers the stacks above the page-button row that it does
        // not match, over the drawn items.
        if (activeSubTab == 0) return;
        class_1707 handler = screen.method_17577();
        ctx.method_51448().method_22903();
        // Lifts the cover squares in front of the item icons that are already drawn; the push and
        // pop around this keep the shift out of later rendering.
        ctx.method_51448().method_46416(0f, 0f, 300f);
        // Stops one row short of the container so that the bottom row with the page buttons stays
        // uncovered; for 6 rows this covers slots 0 to 44.
        for (int i = 0; i < (rows - 1) * 9; i++) {
            class_1735 slot = handler.method_7611(i);
            class_1799 stack = slot.method_7677();
            class_2487 nbt = ItemNbtCompat.getNbt(stack);
            // A stack without NBT gets an empty compound, so the Hoeden matcher can read tags
            // without a null check.
            boolean visible = hoeden
                    ? matchesHoedenSubTab(stack, nbt != null ? nbt : new class_2487(), activeSubTab)
                    : matchesItemsSubTab(stack, activeSubTab);
            if (!visible) {
                // Slot coordinates are relative to the background's top-left corner, hence the bx
                // and by offsets.
                int sx = bx + slot.field_7873, sy = by + slot.field_7872;
                ctx.method_25294(sx, sy, sx + 16, sy + 16, 0xFF8B8B8B);
            }
        }
        ctx.method_51448().method_22909();
    }

    // ── click ─────────────────────────────────────────────────────────────────

    private static void handleClick(class_310 client, class_476 screen,
                                    double mx, double my, int button) {
        if (button != 0) return;
        boolean hoeden = isHoedenTab(screen);
        boolean items  = !hoeden && isItemsTab(screen);
        if (!hoeden && !items) return;

        String[] labels = hoeden ? LABELS_HOEDEN : LABELS_ITEMS;
        // This geometry must match render exactly; otherwise a click would select a different tab
        // from the one drawn under the cursor.
        int rows  = screen.method_17577().method_17388();
        int bx    = bgX(client);
        int by    = bgY(client, rows);
        int tabY  = by - SUBTAB_H - 2;
        int tw    = (BG_W - (labels.length - 1)) / labels.length;

        if (my < tabY || my >= tabY + SUBTAB_H) return;

        for (int i = 0; i < labels.length; i++) {
            int tx = bx + i * (tw + 1);
            // A click in a 1-pixel gap matches no tab and changes nothing; the new selection takes
            // effect on the next render.
            if (mx >= tx && mx < tx + tw) { activeSubTab = i; return; }
        }
    }

    // ── filtering ─────────────────────────────────────────────────────────────

    /**
     * Returns true when the stack should be visible under the given Hoeden sub-tab.
     * Server-tagged WEARABLE items are resolved via {@link BodyItemRegistry#resolveWearableSubType};
     * all other items use the static registry.
     */
    private static boolean matchesHoedenSubTab(class_1799 stack, class_2487 nbt, int subTab) {
        String huskType = nbt.method_10558("husk-item-type");
        boolean serverWear = "WEARABLE".equals(huskType);

        if (serverWear) {
            BodyItemRegistry.BodyItemType effective = BodyItemRegistry.resolveWearableSubType(stack);
            return switch (subTab) {
                case 1 -> effective == BodyItemRegistry.BodyItemType.HEAD_ONLY;
                case 2 -> effective == BodyItemRegistry.BodyItemType.WEARABLE;
                case 3 -> effective == BodyItemRegistry.BodyItemType.BACK;
                // Sub-tab 0 never reaches this method because render returns before filtering, so
                // default only catches out-of-range values.
                default -> false;
            };
        }

        // Non-WEARABLE — use static registry only
        return switch (subTab) {
            // Without the WEARABLE tag, a stack can only show under sub-tab 3, and only if the
            // static registry gives it OFFHAND_CHEST; under 1 and 2 it is always covered.
            case 3 -> BodyItemRegistry.getType(stack) == BodyItemRegistry.BodyItemType.OFFHAND_CHEST;
            default -> false;
        };
    }

    /**
     * Returns true when the stack should be visible under the given Items sub-tab.
     * subTab 1 = items without a body-slot assignment;
     * subTab 2 = items with a body-slot assignment.
     */
    private static boolean matchesItemsSubTab(class_1799 stack, int subTab) {
        BodyItemRegistry.BodyItemType type = BodyItemRegistry.getType(stack);
        return switch (subTab) {
            // No body-slot type means a plain item, which is shown under Items; any type at all
            // counts as Draagbaar.
            case 1  -> type == null;
            case 2  -> type != null;
            default -> false;
        };
    }

    // ── draw helper ───────────────────────────────────────────────────────────

    private static void drawTab(class_332 ctx, class_310 mc,
                                  int x, int y, int w, int h,
                                  String label, boolean active, boolean hovered) {
        // Vanilla-style button palette
        int bg = active ? 0xFF757575 : hovered ? 0xFFB4B4B4 : 0xFF999999;
        ctx.method_25294(x, y, x + w, y + h, bg);

        // Top/left highlight, bottom/right shadow (inverted for a sunken look when active)
        ctx.method_25294(x,         y,         x + w, y + 1,         active ? 0xFF505050 : 0xFFCFCFCF);
        ctx.method_25294(x,         y,         x + 1, y + h,         active ? 0xFF505050 : 0xFFCFCFCF);
        ctx.method_25294(x,         y + h - 1, x + w, y + h,         active ? 0xFFCFCFCF : 0xFF505050);
        ctx.method_25294(x + w - 1, y,         x + w, y + h,         active ? 0xFFCFCFCF : 0xFF505050);

        if (mc == null) return;
        // Centres the label but keeps it at least 2 pixels from the left edge: a 50-pixel label in
        // a 43-pixel tab gives (43 - 50) / 2 = -3, so it starts at x + 2 and runs past the right
        // edge; (14 - 8) / 2 = 3 centres an 8-pixel line vertically.
        int lw = mc.field_1772.method_1727(label);
        ctx.method_51433(mc.field_1772, label,
                x + Math.max(2, (w - lw) / 2),
                y + (h - 8) / 2,
                active ? 0xFFFFFFFF : 0xFF303030, false);
    }
}
