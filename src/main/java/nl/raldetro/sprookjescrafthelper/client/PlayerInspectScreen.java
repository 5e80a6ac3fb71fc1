/*
 * Shows another player's equipment in a centred, non-pausing panel: four armor slots on the left,
 * the player model in the middle and the two hand slots on the right. Init lays out the slots and
 * sends the target's non-empty equipment to LocationApiClient once. Each frame reads the equipment
 * live from the target, draws it, and publishes the hovered stack through the static
 * PlayerItemPreviewOverlay.inspectHoveredItem for that overlay to read. For hovered items the
 * tooltip gains a list of vendors, fortune and draaikolk sources. A right-click on an item with a
 * known vendor hands that vendor to NavigationManager and closes the screen.
 */
package nl.raldetro.sprookjescrafthelper.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_333;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.EntityRenderCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.TriggerPos;
import nl.raldetro.sprookjescrafthelper.client.draaikolk.DraaikolkItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.fortune.FortuneItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.hud.PlayerItemPreviewOverlay;
import nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry;

/**
 * Toont de uitrusting van een andere speler in een Minecraft-screen.
 * Layout:
 * - Armor slots on the left
 * - Player model in the center
 * - Hand slots on the right
 * - Hovering an item hands it to PlayerItemPreviewOverlay.
 */
@Environment(EnvType.CLIENT)
public class PlayerInspectScreen extends class_437 {

    // ── Colors ────────────────────────────────────────────────────────────────────
    private static final int C_PANEL   = 0xFFC6C6C6;
    /**
     * The dark and light shades form the bevels: light on the top and left edges and dark on the
     * bottom and right for the raised panel, reversed for the sunken slots and the header divider.
     */
    private static final int C_DARK    = 0xFF555555;
    private static final int C_LIGHT   = 0xFFFFFFFF;
    private static final int C_OUTLINE = 0xFF373737;
    private static final int C_SLOT_BG = 0xFF8B8B8B;
    private static final int C_TEXT    = 0xFF404040;
    private static final int C_SUBTEXT = 0xFF606060;

    // ── Vanilla empty-slot placeholder icons ─────────────────────────────────────
    private static final net.minecraft.class_2960 ICON_HEAD   = IdentifierCompat.of("item/empty_armor_slot_helmet");
    private static final net.minecraft.class_2960 ICON_CHEST  = IdentifierCompat.of("item/empty_armor_slot_chestplate");
    private static final net.minecraft.class_2960 ICON_LEGS   = IdentifierCompat.of("item/empty_armor_slot_leggings");
    private static final net.minecraft.class_2960 ICON_FEET   = IdentifierCompat.of("item/empty_armor_slot_boots");
    /**
     * Only the offhand gets a placeholder on the hand side; the main-hand SlotInfo carries a null
     * icon, so an empty main hand shows a bare slot.
     */
    private static final net.minecraft.class_2960 ICON_OFFHAND = IdentifierCompat.of("item/empty_armor_slot_shield");

    // ── Layout constants ──────────────────────────────────────────────────────────
    private static final int PANEL_W = 200;
    /**
     * MODEL_FEET_Y (136) leaves 12 px of panel below the model's feet.
     */
    private static final int PANEL_H = 148;

    // Left column (armor slots)
    private static final int COL_LEFT = 10;
    // Right column (hand slots) — far enough right to avoid player model
    private static final int COL_RIGHT = 174;
    // Y positions for left column slots
    private static final int[] ARMOR_ROWS = {30, 52, 74, 96};
    // Y positions for right column slots
    private static final int HAND_ROW_MAIN = 41;
    /**
     * Both columns step by 22 px: a 16 px slot, a 1 px frame on each side and a 4 px gap.
     */
    private static final int HAND_ROW_OFF  = 63;

    // Model feet Y (relative to panel) and render scale
    private static final int MODEL_FEET_Y = 136;
    /**
     * Passed unchanged to EntityRenderCompat.drawEntity as the model size.
     */
    private static final int MODEL_SCALE  = 44;

    // ── State ─────────────────────────────────────────────────────────────────────
    private final class_1657 target;
    /**
     * Filled by init; render and the mouse handler both iterate it, so init must run before either
     * of them.
     */
    private List<SlotInfo> slots;
    private int panelX, panelY;
    private int modelScreenX, modelScreenY; // computed in init, used in render
    // ── Constructor ───────────────────────────────────────────────────────────────
    public PlayerInspectScreen(class_1657 target) {
        super(net.minecraft.class_333.field_18967);
        // Only the player reference is kept; every frame reads the equipment from it again, so
        // changes show without reopening the screen.
        this.target = target;
    }

    // ── Init ──────────────────────────────────────────────────────────────────────
    @Override
    protected void method_25426() {
        // Integer division floors the margin, e.g. a 427 px wide screen gives panelX = (427 - 200)
        // / 2 = 113.
        this.panelX = (this.field_22789 - PANEL_W) / 2;
        this.panelY = (this.field_22790 - PANEL_H) / 2;

        // Model sits in a zone between COL_LEFT slots and COL_RIGHT slots
        this.modelScreenX = panelX + PANEL_W / 2;
        // The model is anchored at its feet, horizontally at the panel centre (panelX + 100).
        this.modelScreenY = panelY + MODEL_FEET_Y;

        // Order: head, chest, legs and feet from top to bottom, then main hand and offhand. The
        // same order decides the order in which stacks are pushed and hit-tested.
        this.slots = List.of(
            new SlotInfo(class_1304.field_6169, ICON_HEAD,    panelX + COL_LEFT,  panelY + ARMOR_ROWS[0]),
            new SlotInfo(class_1304.field_6174, ICON_CHEST,   panelX + COL_LEFT,  panelY + ARMOR_ROWS[1]),
            new SlotInfo(class_1304.field_6172, ICON_LEGS,    panelX + COL_LEFT,  panelY + ARMOR_ROWS[2]),
            new SlotInfo(class_1304.field_6166, ICON_FEET,    panelX + COL_LEFT,  panelY + ARMOR_ROWS[3]),
            new SlotInfo(class_1304.field_6173, null,         panelX + COL_RIGHT, panelY + HAND_ROW_MAIN),
            new SlotInfo(class_1304.field_6171, ICON_OFFHAND, panelX + COL_RIGHT, panelY + HAND_ROW_OFF)
        );

        // Push target's visible equipment to the location API
        java.util.List<net.minecraft.class_1799> equipped = new java.util.ArrayList<>();
        // Only non-empty stacks are collected, so the API receives just the items the target
        // actually shows.
        for (SlotInfo si : slots) {
            net.minecraft.class_1799 stack = target.method_6118(si.slot);
            if (!stack.method_7960()) equipped.add(stack);
        }
        // With nothing equipped no request is made at all. This runs every time init runs, not
        // once per frame.
        if (!equipped.isEmpty()) {
            nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient.pushInventoryItems(equipped, null, null);
        }
    }

    // Do NOT pause game
    @Override
    public boolean method_25421() { return false; }

    // ── Render ────────────────────────────────────────────────────────────────────
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Panel background
        drawPanel(graphics, panelX, panelY, PANEL_W, PANEL_H);

        // ── Player model first so everything after it renders on top ────────────
        float mouseOffsetX = (float) modelScreenX - mouseX;
        // The model turns toward the cursor relative to the panel centre and a point 74 px below
        // the panel top. For example, a cursor 50 px right of centre gives an X offset of -50.
        float mouseOffsetY = (float)(panelY + 74) - mouseY;
        EntityRenderCompat.drawEntity(graphics, modelScreenX, modelScreenY, MODEL_SCALE,
            mouseOffsetX, mouseOffsetY, target);

        // Player name header (over model area, above head)
        graphics.method_25294(panelX + 1, panelY + 1, panelX + PANEL_W - 1, panelY + 20, C_PANEL);
        // The header band is painted after the model, so it hides anything of the model above
        // panelY + 20. The name is centred by subtracting half its pixel width from the panel
        // centre.
        String playerName = target.method_5477().getString();
        graphics.method_51433(
                this.field_22793,
            playerName,
            panelX + PANEL_W / 2 - this.field_22793.method_1727(playerName) / 2,
            panelY + 6,
            C_TEXT,
            false
        );

        // Divider below header
        graphics.method_25294(panelX + 4, panelY + 17, panelX + PANEL_W - 4, panelY + 18, C_DARK);
        // Dark line at y+17 and light line at y+18 form a one-pixel engraved divider.
        graphics.method_25294(panelX + 4, panelY + 18, panelX + PANEL_W - 4, panelY + 19, C_LIGHT);

        // ── Armor and hand slots ─────────────────────────────────────────────────
        SlotInfo hoveredSlot = null;
        // Starts as the empty stack so the check after the loop can tell whether any slot was
        // hovered this frame.
        class_1799 hoveredStack = class_1799.field_8037;

        for (SlotInfo si : slots) {
            class_1799 stack = target.method_6118(si.slot);
            drawSlot(graphics, si.x, si.y);
            // Empty slots show the placeholder sprite and can never be hovered; only filled slots
            // get a highlight, a tooltip or a shared preview item.
            if (stack.method_7960()) {
                drawSlotIcon(graphics, si.icon, si.x, si.y);
            } else {
                graphics.method_51427(stack, si.x, si.y);
                graphics.method_51431(this.field_22793, stack, si.x, si.y);
                // The hit test is half-open: with si.x = 10 the columns 10 to 25 hit and 26 does
                // not. The same test is repeated in the mouse handler.
                if (mouseX >= si.x && mouseX < si.x + 16 && mouseY >= si.y && mouseY < si.y + 16) {
                    graphics.method_25294(si.x, si.y, si.x + 16, si.y + 16, 0x80FFFFFF);
                    hoveredSlot = si;
                    hoveredStack = stack;
                    // Shared with PlayerItemPreviewOverlay
                    PlayerItemPreviewOverlay.inspectHoveredItem = stack;
                }
            }
        }
        // Clear if nothing hovered this frame
        if (hoveredStack.method_7960()) {
            // Without this reset the overlay would keep showing the last hovered item after the
            // cursor leaves every slot.
            PlayerItemPreviewOverlay.inspectHoveredItem = class_1799.field_8037;
        }

        // Let Screen render its widgets
        super.method_25394(graphics, mouseX, mouseY, delta);

        // ── Custom vendor info — suppressed when PlayerItemPreviewOverlay is active ─
        if (!hoveredStack.method_7960() && !PlayerItemPreviewOverlay.isActive(this.field_22787)) {
            // Starts from the standard item tooltip lines and appends to a mutable copy.
            List<class_2561> tooltip = new ArrayList<>(class_437.method_25408(field_22787, hoveredStack));

            List<nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry> vendors =
                nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry.findVendorsForItem(hoveredStack);
            String hoveredName = hoveredStack.method_7964().getString();
            // Vendors are matched on the whole stack, while fortune and draaikolk lookups use only
            // the displayed name string.
            boolean isFortune  = nl.raldetro.sprookjescrafthelper.client.fortune.FortuneItemRegistry.contains(hoveredName);
            boolean isDraaikolk = nl.raldetro.sprookjescrafthelper.client.draaikolk.DraaikolkItemRegistry.contains(hoveredName);
            // The extra section, headed by a blank spacer line, appears only when at least one
            // source matches; otherwise the tooltip is just the standard lines.
            if (!vendors.isEmpty() || isFortune || isDraaikolk) {
                tooltip.add(class_2561.method_43470(""));
                tooltip.add(class_2561.method_43470("§7Verkrijgbaar bij:"));
                for (nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry v : vendors) {
                    tooltip.add(class_2561.method_43470("§6  • " + v.name));
                    nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry.VendorItem vi =
                        nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry.findMatchingItem(hoveredStack, v);
                    if (vi != null) {
                        for (String loreJson : vi.lore) {
                            // Grey and dark-grey lore lines of the vendor's item are left out; the
                            // rest are indented by four spaces under the vendor name.
                            if (isGreyLore(loreJson)) continue;
                            class_2561 loreText = safeTextFromJson(loreJson);
                            // Lore that parses to only whitespace is skipped so it adds no empty
                            // indented rows.
                            if (!loreText.getString().isBlank()) {
                                tooltip.add(class_2561.method_43470("    ").method_10852(loreText));
                            }
                        }
                    }
                }
                if (isFortune) {
                    tooltip.add(class_2561.method_43470("§e  • Stuur naar Fortuin"));
                }
                if (isDraaikolk) {
                    tooltip.add(class_2561.method_43470("§e  • Draaikolk"));
                }
                if (!vendors.isEmpty()) {
                    // The hint appears only with vendors, matching the right-click handler, which
                    // navigates only when a vendor exists.
                    tooltip.add(class_2561.method_43470("§8Rechtsklik om te navigeren"));
                }
            }
            graphics.method_51434(this.field_22793, tooltip, mouseX, mouseY);
        }

        // Preview overlay, drawn above everything else
        graphics.method_51448().method_22903();
        // Pushing the pose and shifting it 300 on z draws the overlay above the items and the
        // tooltip; the matching pop restores the pose for later drawing.
        graphics.method_51448().method_46416(0, 0, 300);
        nl.raldetro.sprookjescrafthelper.client.hud.PlayerItemPreviewOverlay.renderOverlay(graphics, mouseX, mouseY);
        graphics.method_51448().method_22909();
    }

    // ── Input ─────────────────────────────────────────────────────────────────────
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_I) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Order matters: the preview overlay gets a click first, and if it consumes it, neither vendor
     * navigation nor the close-on-outside-click below runs.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // LMB: let the preview overlay cycle its slot
        if (button == 0 && nl.raldetro.sprookjescrafthelper.client.hud.PlayerItemPreviewOverlay.cyclePreviewSlot(false)) return true;
        // RMB: let the preview overlay cycle its slot the other way
        if (button == 1 && nl.raldetro.sprookjescrafthelper.client.hud.PlayerItemPreviewOverlay.cyclePreviewSlot(true)) return true;
        // RMB on slot: navigate to vendor
        if (button == 1) {
            // Reached only for right-clicks the overlay did not consume. Empty slots and items
            // without vendors fall through to the checks below.
            for (SlotInfo si : slots) {
                if (mouseX >= si.x && mouseX < si.x + 16 && mouseY >= si.y && mouseY < si.y + 16) {
                    class_1799 stack = target.method_6118(si.slot);
                    if (!stack.method_7960()) {
                        List<nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry> vendors =
                            nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry.findVendorsForItem(stack);
                        if (!vendors.isEmpty()) {
                            // When several vendors sell the item, only the first one in the list
                            // returned by VendorRegistry is used.
                            navigateToVendor(vendors.get(0), stack.method_7964().getString());
                            return true;
                        }
                    }
                }
            }
        }
        // Bounds use strict comparisons, so a click exactly on the right or bottom edge (panelX +
        // 200, panelY + 148) still counts as inside and does not close the screen.
        if (mouseX < panelX || mouseX > panelX + PANEL_W ||
            mouseY < panelY || mouseY > panelY + PANEL_H) {
            method_25419();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void navigateToVendor(nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry vendor, String itemName) {
        // A RideEntry is filled with only a name and an entrance so NavigationManager can target a
        // vendor the same way it targets a ride.
        nl.raldetro.sprookjescrafthelper.client.config.RideEntry proxy =
            new nl.raldetro.sprookjescrafthelper.client.config.RideEntry();
        proxy.name = vendor.name;
        // The casts truncate toward zero, e.g. a vendor at x = -12.7 becomes -12.
        proxy.entrance = new nl.raldetro.sprookjescrafthelper.client.config.TriggerPos(
            (int) vendor.x, (int) vendor.y, (int) vendor.z);
        nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager.setTarget(proxy, itemName);
        // Closes the screen after the target is set, so navigation starts with the inspect screen
        // gone.
        method_25419();
    }

    // ── Drawing helpers ───────────────────────────────────────────────────────────

    private static void drawPanel(class_332 ctx, int x, int y, int w, int h) {
        // Fills the panel, draws a one-pixel outline just outside it, then adds a light top and
        // left edge and a dark bottom and right edge inside it for a raised look.
        ctx.method_25294(x,     y,     x + w,     y + h,     C_PANEL);
        ctx.method_25294(x - 1, y - 1, x + w + 1, y,         C_OUTLINE);
        ctx.method_25294(x - 1, y + h, x + w + 1, y + h + 1, C_OUTLINE);
        ctx.method_25294(x - 1, y,     x,         y + h,     C_OUTLINE);
        ctx.method_25294(x + w, y,     x + w + 1, y + h,     C_OUTLINE);
        ctx.method_25294(x,     y,     x + w - 1, y + 1,     C_LIGHT);
        ctx.method_25294(x,     y,     x + 1,     y + h - 1, C_LIGHT);
        ctx.method_25294(x + 1, y + h - 1, x + w,     y + h,     C_DARK);
        ctx.method_25294(x + w - 1, y + 1, x + w,     y + h,     C_DARK);
    }

    private static void drawSlot(class_332 ctx, int x, int y) {
        // Builds an 18 x 18 frame around the 16 x 16 item area with dark top/left and light
        // bottom/right edges, then fills the interior last.
        ctx.method_25294(x - 1, y - 1, x + 17, y,      C_DARK);
        ctx.method_25294(x - 1, y - 1, x,      y + 17, C_DARK);
        ctx.method_25294(x,     y + 16, x + 17, y + 17, C_LIGHT);
        ctx.method_25294(x + 16, y,    x + 17, y + 17, C_LIGHT);
        ctx.method_25294(x,     y,     x + 16, y + 16, C_SLOT_BG);
    }

    private static void drawSlotIcon(class_332 ctx, net.minecraft.class_2960 icon, int slotX, int slotY) {
        // The main-hand slot passes null here, so nothing is drawn.
        if (icon == null) return;
        // Looks the placeholder up as a sprite through the client's atlas lookup and draws it at
        // the 16 x 16 slot size.
        net.minecraft.class_1058 sprite = net.minecraft.class_310.method_1551()
            .method_1549(net.minecraft.class_1059.field_5275).apply(icon);
        ctx.method_25298(slotX, slotY, 0, 16, 16, sprite);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    private static boolean isGreyLore(String loreJson) {
        // A plain substring check on the lowercased JSON: {"text":"x","color":"gray"} matches, but
        // a variant with a space after the colon does not.
        String low = loreJson.toLowerCase();
        return low.contains("\"color\":\"gray\"") || low.contains("\"color\":\"dark_gray\"");
    }

    private static class_2561 safeTextFromJson(String json) {
        try {
            // If parsing throws or returns null, the raw JSON string is shown as literal text
            // instead, so a bad lore line never aborts the tooltip.
            class_2561 t = TextCompat.fromJson(json);
            if (t != null) return t;
        } catch (Exception ignored) {}
        return class_2561.method_43470(json);
    }

    // ── Internal types ────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    private record SlotInfo(class_1304 slot, net.minecraft.class_2960 icon, int x, int y) {}
}
