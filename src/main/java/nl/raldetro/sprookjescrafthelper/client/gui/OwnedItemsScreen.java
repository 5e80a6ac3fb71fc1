/*
 * Builds a filtered list of owned items from OwnedItemsRegistry and draws it as a scrollable
 * 9-column grid inside a beveled panel, with three main tabs and, on the accessories tab, three
 * sub-tabs. rebuildVisible turns each stored JSON record into an item stack through buildStack,
 * applies its count, and keeps it only if matchesTab accepts it for activeTab and activeSubTab.
 * Render derives the panel geometry from the window size, clamps scrollOffset, draws everything
 * and records hoveredEntry. The click handler then reuses that stored geometry and hoveredEntry,
 * so it reflects the last frame drawn. Tab clicks reset scrolling and rebuild the list; clicking a
 * hovered item with known vendors sets a NavigationManager target at the nearest vendor and closes
 * the screen.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_333;
import net.minecraft.class_437;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.TriggerPos;
import nl.raldetro.sprookjescrafthelper.client.render.BodyItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager;
import nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry;

/**
 * Mijn collectie — raster van items uit de husk-collectie.
 *
 * Breedte:  240px, raster van 9 kolommen × 18px gecentreerd in het paneel
 * Hoogte:   paneel groeit mee met het aantal rijen dat op het scherm past
 *
 * Tabs (boven):     Eten & Drinken | Accessoires | Items
 * Sub-tabs (tweede rij): alleen zichtbaar als Accessoires actief is
 *   – Hoeden | Schouder | Borst/Rug
 *   – gebaseerd op BodyItemRegistry.BodyItemType van het bewaarde husk-item
 */
@Environment(EnvType.CLIENT)
public class OwnedItemsScreen extends class_437 {

    // ── Palet ────────────────────────────────────────────────────────────────
    private static final int C_PANEL   = 0xFFC6C6C6;
    /**
     * Dark top/left and light bottom/right edges give the panel a raised bevel; grid slots swap
     * them (outline top/left, light bottom/right) so they look sunk in.
     */
    private static final int C_DARK    = 0xFF555555;
    private static final int C_LIGHT   = 0xFFFFFFFF;
    private static final int C_OUTLINE = 0xFF373737;
    private static final int C_SLOT_BG = 0xFF8B8B8B;
    private static final int C_TEXT    = 0xFF404040;

    // ── Layout (pixels) ───────────────────────────────────────────────────────
    private static final int COLS          = 9;
    private static final int SLOT          = 18;
    private static final int TITLE_H       = 17;
    private static final int TAB_H         = 18;  // hoofd-tabrij
    private static final int SUBTAB_H      = 16;  // sub-tabrij (Accessoires)
    private static final int PAD_B         = 7;
    private static final int PANEL_W       = 240;
    /**
     * (240 − 9 × 18) / 2 = (240 − 162) / 2 = 39 px of margin on each side of the grid.
     */
    private static final int GRID_OFF      = (PANEL_W - COLS * SLOT) / 2; // 39px centreren

    // ── Tabs ─────────────────────────────────────────────────────────────────
    private static final String[] TAB_HUB_LABELS = {"Eten & Drinken", "Accessoires", "Items"};

    // Sub-tab definitie per BodyItemType
    // Volgorde: [HEAD_ONLY, WEARABLE, BACK]
    private static final String[] SUB_LABELS = {"Hoeden", "Schouder", "Borst/Rug"};

    /**
     * Indices follow TAB_HUB_LABELS; 2 is the tab whose filter accepts every item.
     */
    private int activeTab    = 2; // standaard op "Items"
    /**
     * Reset to 0 whenever the main tab changes, so Accessoires always reopens on its first
     * sub-tab.
     */
    private int activeSubTab = 0; // sub-tab index (alleen geldig als activeTab == 1)

    // ── Scroll — state ────────────────────────────────────────────────────────
    private int scrollOffset = 0;

    // ── Opgeslagen geometrie (berekend in render, gebruikt in mouseClicked) ───
    private int panelX, panelY, panelH, visibleRows;

    // ── Data ──────────────────────────────────────────────────────────────────
    private List<OwnedEntry> visible     = List.of();
    /**
     * Cleared and set again on every render; the click handler acts on it, so an item click works
     * only after a frame has been drawn with the mouse over that slot.
     */
    private OwnedEntry       hoveredEntry = null;

    /**
     * One grid cell: stack already carries its count and NBT, while lore keeps the stored strings
     * and is parsed only when the tooltip is built.
     */
    @Environment(EnvType.CLIENT)
    private record OwnedEntry(
            String         huskId,
            class_1799     stack,
            class_2561     displayName,
            List<String>   lore) {}

    // ── Constructor ───────────────────────────────────────────────────────────

    public OwnedItemsScreen() {
        super(class_333.field_18967);
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // The list is built here and afterwards only when a tab or sub-tab actually changes, so
        // registry changes made while the screen is open appear only then.
        rebuildVisible();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Dynamische hoogte: tabs + optioneel sub-tabs + grid
        boolean hasSub   = (activeTab == 1);
        // 35 px without sub-tabs, 51 px with them.
        int headerH      = TITLE_H + TAB_H + (hasSub ? SUBTAB_H : 0);
        int gridW        = COLS * SLOT; // 162px

        // Berekent hoeveel rijen er maximaal passen op het scherm
        visibleRows = Math.max(1, (this.field_22790 - headerH - PAD_B - 20) / SLOT);
        // Clamp scroll na een tab-wissel
        int totalRows = Math.max(1, (visible.size() + COLS - 1) / COLS);
        // With height 240 and no sub-tabs, visibleRows = (240 − 35 − 7 − 20) / 18 = 9; 20 items
        // need ceil(20 / 9) = 3 rows, so the offset clamps to max(0, 3 − 9) = 0. An empty list
        // still counts as one row.
        scrollOffset = Math.min(scrollOffset, Math.max(0, totalRows - visibleRows));

        // Panel height follows the rows that fit, e.g. 35 + 9 × 18 + 7 = 204, centred vertically
        // at (240 − 204) / 2 = 18.
        panelH = headerH + visibleRows * SLOT + PAD_B;
        panelX = (this.field_22789 - PANEL_W) / 2;
        panelY = (this.field_22790 - panelH) / 2;
        int px = panelX, py = panelY;

        // Achtergrond
        context.method_25294(px, py, px + PANEL_W, py + panelH, C_PANEL);
        context.method_25294(px,             py,             px + PANEL_W,   py + 1,       C_DARK);
        context.method_25294(px,             py,             px + 1,         py + panelH,  C_DARK);
        context.method_25294(px,             py + panelH - 1, px + PANEL_W,  py + panelH,  C_LIGHT);
        context.method_25294(px + PANEL_W - 1, py,           px + PANEL_W,   py + panelH,  C_LIGHT);
        context.method_25294(px + 1,         py + 1,         px + PANEL_W - 1, py + 2,     C_LIGHT);
        context.method_25294(px + 1,         py + 1,         px + 2,          py + panelH - 1, C_LIGHT);
        context.method_25294(px + 1,         py + panelH - 2, px + PANEL_W - 1, py + panelH - 1, C_OUTLINE);
        context.method_25294(px + PANEL_W - 2, py + 1,       px + PANEL_W - 1, py + panelH - 1,  C_OUTLINE);

        // Titel
        String title = "Mijn collectie";
        // The title is measured so it can be centred in the 240 px panel.
        int tw = this.field_22793.method_1727(title);
        context.method_51433(this.field_22793, title, px + (PANEL_W - tw) / 2, py + 5, C_TEXT, false);

        // ── Hoofd-tabs ────────────────────────────────────────────────────────
        int tabAreaX = px + 4;
        int tabAreaW = PANEL_W - 8;
        // Three tabs share 232 − 2 px: tabW = 230 / 3 = 76. Tabs 0 and 1 start at +4 and +81 with
        // a 1 px gap between them; the last starts at +160, so it ends exactly at the right edge
        // of the tab area.
        int tabW     = (tabAreaW - 2) / TAB_HUB_LABELS.length;
        int tabY     = py + TITLE_H;
        for (int i = 0; i < TAB_HUB_LABELS.length; i++) {
            // Laatste tab rechts uitlijnen zodat de rij precies gevuld is
            int tx = i < TAB_HUB_LABELS.length - 1 ? tabAreaX + i * (tabW + 1) : tabAreaX + tabAreaW - tabW;
            boolean active = (activeTab == i);
            boolean hov = mouseX >= tx && mouseX < tx + tabW && mouseY >= tabY && mouseY < tabY + TAB_H;
            drawTab(context, tx, tabY, tabW, TAB_H, TAB_HUB_LABELS[i], active, hov);
        }

        // ── Sub-tabs (alleen bij Accessoires) ─────────────────────────────────
        if (hasSub) {
            int subY = tabY + TAB_H;
            // Sub-tabs use the same split, so with three labels they line up under the main tabs.
            int subW = (tabAreaW - 2) / SUB_LABELS.length;
            for (int i = 0; i < SUB_LABELS.length; i++) {
                int sx = i < SUB_LABELS.length - 1 ? tabAreaX + i * (subW + 1) : tabAreaX + tabAreaW - subW;
                boolean active = (activeSubTab == i);
                boolean hov = mouseX >= sx && mouseX < sx + subW && mouseY >= subY && mouseY < subY + SUBTAB_H;
                drawTab(context, sx, subY, subW, SUBTAB_H, SUB_LABELS[i], active, hov);
            }
        }

        // ── Grid ──────────────────────────────────────────────────────────────
        int gridX = px + GRID_OFF;
        int gridY = py + headerH;

        // Index of the first item shown: each scrolled row skips 9 items.
        int startIdx = scrollOffset * COLS;

        // A 1 px strip just above the first row of slots.
        context.method_25294(gridX, gridY - 1, gridX + gridW, gridY, C_SLOT_BG);

        // Reset before the loop, so nothing stays hovered once the mouse leaves every filled slot.
        hoveredEntry = null;

        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < COLS; col++) {
                int sx = gridX + col * SLOT;
                int sy = gridY + row * SLOT;
                // Linear index into visible; slots past the end of the list are drawn empty.
                int idx = startIdx + row * COLS + col;

                context.method_25294(sx,           sy,           sx + SLOT,     sy + 1,       C_OUTLINE);
                context.method_25294(sx,           sy,           sx + 1,        sy + SLOT,    C_OUTLINE);
                context.method_25294(sx,           sy + SLOT - 1, sx + SLOT,    sy + SLOT,    C_LIGHT);
                context.method_25294(sx + SLOT - 1, sy,          sx + SLOT,    sy + SLOT,    C_LIGHT);
                context.method_25294(sx + 1,       sy + 1,       sx + SLOT - 1, sy + SLOT - 1, C_SLOT_BG);

                if (idx < visible.size()) {
                    OwnedEntry entry = visible.get(idx);
                    class_1799 stack = entry.stack();
                    // Items are drawn 1 px inside the slot border, filling the 16 px interior.
                    context.method_51427(stack, sx + 1, sy + 1);
                    context.method_51431(this.field_22793, stack, sx + 1, sy + 1);

                    // The hit box is the 16 × 16 interior, excluding the 1 px border on each side.
                    if (mouseX >= sx + 1 && mouseX < sx + SLOT - 1
                            && mouseY >= sy + 1 && mouseY < sy + SLOT - 1) {
                        context.method_25294(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, 0x80FFFFFF);
                        hoveredEntry = entry;
                    }
                }
            }
        }

        // ── Minimale scrollbar ────────────────────────────────────────────────
        if (totalRows > visibleRows) {
            int barH     = visibleRows * SLOT;
            // The thumb is proportional to the visible share, at least 8 px; e.g. 9 of 18 rows
            // gives 162 × 9 / 18 = 81 px.
            int thumbH   = Math.max(8, barH * visibleRows / totalRows);
            // The thumb travels over barH − thumbH; with 81 px of travel and a maximum offset of
            // 9, offset 3 puts it 27 px down. max(1, …) keeps the divisor positive.
            int thumbY   = gridY + (barH - thumbH) * scrollOffset / Math.max(1, totalRows - visibleRows);
            int barX     = px + PANEL_W - 5;
            context.method_25294(barX, gridY, barX + 3, gridY + barH, C_DARK);
            context.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFAAAAAA);
        }

        // Widgets are drawn after the panel, and the tooltip after them so it stays on top.
        super.method_25394(context, mouseX, mouseY, delta);

        // Tooltip
        if (hoveredEntry != null) {
            List<class_2561> tooltip = new ArrayList<>();
            tooltip.add(hoveredEntry.displayName());
            for (String loreJson : hoveredEntry.lore()) {
                try {
                    // Each lore string is tried as text JSON first; an exception from one line
                    // drops only that line.
                    class_2561 t = TextCompat.fromJson(loreJson);
                    // Owned-item lore is stored as plain text, so a line that is no text JSON
                    // shows as it is; blank lines are skipped.
                    if (t == null) t = class_2561.method_43470(loreJson);
                    if (!t.getString().isBlank()) tooltip.add(t);
                } catch (Exception ignored) {}
            }

            // The vendor section and navigation hint appear only when VendorRegistry knows at
            // least one seller for this stack.
            List<VendorEntry> vendors = VendorRegistry.findVendorsForItem(hoveredEntry.stack());
            if (!vendors.isEmpty()) {
                tooltip.add(class_2561.method_43470("§8──────────────────"));
                tooltip.add(class_2561.method_43470("§7Verkrijgbaar bij:"));
                for (VendorEntry v : vendors) {
                    tooltip.add(class_2561.method_43470("§6  • " + v.name));
                }
                tooltip.add(class_2561.method_43470("§7\ue100 §o§fNavigeer naar verkoper"));
            }

            context.method_51434(this.field_22793, tooltip, mouseX, mouseY);
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape closes; the arrow keys scroll one row and are consumed.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE)     { method_25419(); return true; }
        if (keyCode == GLFW.GLFW_KEY_UP)   { scroll(-1); return true; }
        if (keyCode == GLFW.GLFW_KEY_DOWN) { scroll(1);  return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Any negative amount scrolls one row down, anything else (including 0) one row up; the
        // size of the amount is ignored.
        scroll(amount < 0 ? 1 : -1);
        return true;
    }

    /**
     * Overload taking separate horizontal and vertical amounts; only the vertical part is passed
     * on.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Delegatie voor de variant met horizontale scroll
        return method_25401(mouseX, mouseY, vertical);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go to the default handling.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        // Klik buiten paneel — sluit paneel
        if (mouseX < panelX || mouseX > panelX + PANEL_W
                || mouseY < panelY || mouseY > panelY + panelH) {
            // Uses the panel bounds from the last render; the right and bottom checks are
            // inclusive, so a click exactly on panelX + 240 still counts as inside.
            method_25419();
            return true;
        }

        boolean hasSub  = (activeTab == 1);
        // Header height and tab positions repeat the render formulas and must stay in step with
        // them.
        int headerH     = TITLE_H + TAB_H + (hasSub ? SUBTAB_H : 0);
        int tabAreaX    = panelX + 4;
        int tabAreaW    = PANEL_W - 8;

        // Klik op hoofd-tabs
        int tabW    = (tabAreaW - 2) / TAB_HUB_LABELS.length;
        int tabTopY = panelY + TITLE_H;
        for (int i = 0; i < TAB_HUB_LABELS.length; i++) {
            int tx = i < TAB_HUB_LABELS.length - 1 ? tabAreaX + i * (tabW + 1) : tabAreaX + tabAreaW - tabW;
            if (mouseX >= tx && mouseX < tx + tabW && mouseY >= tabTopY && mouseY < tabTopY + TAB_H) {
                // Clicking the tab that is already active is consumed without rebuilding.
                if (activeTab != i) {
                    activeTab    = i;
                    activeSubTab = 0;
                    scrollOffset = 0;
                    // Rebuilt after resetting the sub-tab and scroll, since matchesTab reads both
                    // tab fields.
                    rebuildVisible();
                }
                return true;
            }
        }

        // Klik op sub-tabs (alleen bij Accessoires)
        if (hasSub) {
            int subTopY = tabTopY + TAB_H;
            int subW    = (tabAreaW - 2) / SUB_LABELS.length;
            for (int i = 0; i < SUB_LABELS.length; i++) {
                int sx = i < SUB_LABELS.length - 1 ? tabAreaX + i * (subW + 1) : tabAreaX + tabAreaW - subW;
                if (mouseX >= sx && mouseX < sx + subW && mouseY >= subTopY && mouseY < subTopY + SUBTAB_H) {
                    if (activeSubTab != i) {
                        activeSubTab = i;
                        scrollOffset = 0;
                        rebuildVisible();
                    }
                    return true;
                }
            }
        }

        // Klik op een item (navigeer naar verkoper indien beschikbaar)
        if (hoveredEntry != null) {
            assert this.field_22787 != null;
            List<VendorEntry> vendors = VendorRegistry.findVendorsForItem(hoveredEntry.stack());
            if (!vendors.isEmpty()) {
                // Player position, or the origin when there is no player, used to pick the nearest
                // vendor.
                double px = this.field_22787.field_1724 != null ? this.field_22787.field_1724.method_23317() : 0;
                double py = this.field_22787.field_1724 != null ? this.field_22787.field_1724.method_23318() : 0;
                double pz = this.field_22787.field_1724 != null ? this.field_22787.field_1724.method_23321() : 0;
                
                // Zoek de dichtstbijzijnde verkoper (met fallback op de eerste als er geen gevonden wordt)
                VendorEntry nearest = VendorRegistry.findNearestVendorForItem(hoveredEntry.stack(), px, py, pz);
                
                // Falls back to the first listed vendor when no nearest one is returned.
                VendorEntry target = nearest != null ? nearest : vendors.get(0);
                
                // NavigationManager takes a RideEntry, so the vendor is wrapped in one, with its
                // name and with its position as the entrance.
                RideEntry proxy = new RideEntry();
                proxy.name = target.name;
                // The casts truncate toward zero, e.g. −12.7 becomes −12 and 12.7 becomes 12.
                proxy.entrance = new TriggerPos((int)target.x, (int)target.y, (int)target.z);
                
                // The second argument is the item's name from the stack, not the vendor's name.
                NavigationManager.setTarget(proxy, hoveredEntry.stack().method_7964().getString());
                method_25419(); // Sluit dit scherm voor navigatie
            }
            // An item click is consumed even when no vendor is known, and the screen then stays
            // open.
            return true;
        }

        // Any other left click inside the panel is consumed too.
        return true;
    }

    // ── Scroll ────────────────────────────────────────────────────────────────

    private void scroll(int delta) {
        int totalRows = Math.max(1, (visible.size() + COLS - 1) / COLS);
        // Clamps to 0..totalRows − visibleRows; when all rows fit, the upper bound is negative and
        // the result is 0.
        scrollOffset  = Math.max(0, Math.min(scrollOffset + delta, totalRows - visibleRows));
    }

    // ── Data laden ────────────────────────────────────────────────────────────

    private void rebuildVisible() {
        // Entries keep the registry map's iteration order.
        Map<String, JsonObject> all = OwnedItemsRegistry.getItems();
        List<OwnedEntry> result = new ArrayList<>();

        for (var e : all.entrySet()) {
            String huskId = e.getKey();
            JsonObject data = e.getValue();
            // Records without item_id cannot become a stack and are skipped.
            if (!data.has("item_id")) continue;

            class_1799 stack = buildStack(data);
            // Stacks reported as empty are dropped so they never take a slot.
            if (stack.method_7960()) continue;

            // Apply stack count
            int count = OwnedItemsRegistry.getCount(huskId);
            // Counts of 0 or 1 leave the stack at its default size.
            if (count > 1) {
                stack.method_7939(count);
            }

            // Filtering comes after the stack is built because the accessory sub-types are read
            // from the stack.
            if (!matchesTab(stack, data)) continue;

            // A stored display_name wins; otherwise the stack's own name is used.
            String displayName = data.has("display_name")
                    ? data.get("display_name").getAsString()
                    : stack.method_7964().getString();

            List<String> lore = new ArrayList<>();
            if (data.has("lore") && data.get("lore").isJsonArray()) {
                for (JsonElement el : data.getAsJsonArray("lore"))
                    lore.add(el.getAsString());
            }

            result.add(new OwnedEntry(huskId, stack, class_2561.method_43470(displayName), lore));
        }

        visible = result;
    }

    /**
     * Bepaalt of een item getoond moet worden op het huidige actieve tabblad.
     *
     * Tab 0 – Eten & Drinken: husk-item-type NBT == "FOOD".
     * Tab 1 – Accessoires → sub-tab bepaalt type:
     *   • sub 0 "Hoeden"     → BodyItemType.HEAD_ONLY
     *   • sub 1 "Schouder"   → BodyItemType.WEARABLE
     *   • sub 2 "Borst/Rug"  → BodyItemType.BACK
     *   Items met husk-item-type NBT == "WEARABLE" worden via het sub-type ingedeeld;
     *   andere items komen alleen onder Borst/Rug als BodyItemRegistry ze als OFFHAND_CHEST herkent.
     * Tab 2 – Items: alle items.
     */
    private boolean matchesTab(class_1799 stack, JsonObject data) {
        // Reads activeTab and activeSubTab, so callers must set both before rebuildVisible.
        return switch (activeTab) {
            case 0 -> isFood(data);
            case 1 -> {
                boolean isServerWear = isServerWearable(data);
                if (isServerWear) {
                    // For server-tagged wearables the sub-type comes from BodyItemRegistry's
                    // resolve step and is compared with the sub-tab's type.
                    BodyItemRegistry.BodyItemType effective = BodyItemRegistry.resolveWearableSubType(stack);
                    yield switch (activeSubTab) {
                        case 0 -> effective == BodyItemRegistry.BodyItemType.HEAD_ONLY;
                        case 1 -> effective == BodyItemRegistry.BodyItemType.WEARABLE;
                        case 2 -> effective == BodyItemRegistry.BodyItemType.BACK;
                        // Sub-tab indices outside 0..2 match nothing.
                        default -> false;
                    };
                } else {
                    // Geen husk-item-type WEARABLE — alleen OFFHAND_CHEST naar Accessoires → Borst/Rug (sub-tab 2).
                    yield (activeSubTab == 2
                            && BodyItemRegistry.getType(stack) == BodyItemRegistry.BodyItemType.OFFHAND_CHEST);
                }
            }
            default -> true; // Items — toont alles
        };
    }

    /** Item is eetbaar: husk-item-type == "FOOD" in NBT. */
    private static boolean isFood(JsonObject data) {
        // NBT-tag op bewaarde husk-item
        if (data.has("raw_nbt")) {
            try {
                // raw_nbt is parsed afresh on every call; any parse failure keeps the item off the
                // food tab.
                class_2487 nbt = class_2522.method_10718(data.get("raw_nbt").getAsString());
                if (!"FOOD".equals(nbt.method_10558("husk-item-type"))) return false;
                
                return true;
            } catch (Exception ignored) {}
        }

        return false;
    }

    /** Item heeft husk-item-type == "WEARABLE" (server-side compound tag). */
    private static boolean isServerWearable(JsonObject data) {
        // Same parse as isFood; missing or unparsable raw_nbt means not wearable.
        if (data.has("raw_nbt")) {
            try {
                class_2487 nbt = class_2522.method_10718(data.get("raw_nbt").getAsString());
                return "WEARABLE".equals(nbt.method_10558("husk-item-type"));
            } catch (Exception ignored) {}
        }
        return false;
    }

    private static class_1799 buildStack(JsonObject data) {
        String itemId = data.get("item_id").getAsString();
        // An id not found in the registry falls back to the default item constant instead of
        // failing.
        class_1792 item = class_7923.field_41178
                .method_17966(IdentifierCompat.of(itemId))
                .orElse(class_1802.field_8077);
        class_1799 stack = new class_1799(item);

        // A non-empty raw_nbt is attached whole; if it fails to parse, the plain stack is kept.
        if (data.has("raw_nbt") && !data.get("raw_nbt").getAsString().isEmpty()) {
            try {
                class_2487 nbt = class_2522.method_10718(data.get("raw_nbt").getAsString());
                ItemNbtCompat.setNbt(stack, nbt);
            } catch (Exception ignored) {
                // NBT parsing mislukt — toch toevoegen zonder extra's
            }
        } else if (data.has("damage") && data.get("damage").getAsInt() > 0) {
            // Damage is used only when raw_nbt is absent or empty; with raw_nbt present the damage
            // field is ignored.
            stack.method_7974(data.get("damage").getAsInt());
        }
        return stack;
    }

    // ── Hulpmethode: teken één tab-knop ──────────────────────────────────────

    private static void drawTab(class_332 ctx, int btnX, int btnY,
                                 int btnW, int btnH, String label, boolean active, boolean hovered) {
        // Active tabs are darkest, hovered ones lightest, all others in between.
        int bg = active ? 0xFF757575 : hovered ? 0xFFB4B4B4 : 0xFF999999;
        ctx.method_25294(btnX, btnY, btnX + btnW, btnY + btnH, bg);
        // Active tabs get dark top/left and light bottom/right edges so they look pressed;
        // inactive tabs get the reverse.
        ctx.method_25294(btnX,            btnY,            btnX + btnW,         btnY + 1,        active ? 0xFF505050 : 0xFFCFCFCF);
        ctx.method_25294(btnX,            btnY,            btnX + 1,            btnY + btnH,     active ? 0xFF505050 : 0xFFCFCFCF);
        ctx.method_25294(btnX,            btnY + btnH - 1, btnX + btnW,         btnY + btnH,     active ? 0xFFCFCFCF : 0xFF505050);
        ctx.method_25294(btnX + btnW - 1, btnY,            btnX + btnW,         btnY + btnH,     active ? 0xFFCFCFCF : 0xFF505050);
        
        class_310 mc = class_310.method_1551();
        // Without a client instance the tab frame is drawn but no label.
        if (mc == null) return;
        int lw = mc.field_1772.method_1727(label);
        // The label is centred but starts at least 2 px in, so a label wider than the tab runs
        // past its right edge; y offset is (18 − 8) / 2 = 5 for main tabs and 4 for sub-tabs.
        ctx.method_51433(mc.field_1772, label,
                btnX + Math.max(2, (btnW - lw) / 2), btnY + (btnH - 8) / 2,
                active ? 0xFFFFFFFF : 0xFF303030, false);
    }
}
