/*
 * Renders a preview panel while shift is held over an item. The item is read from one of three
 * public fields, and which one depends on the current screen: class_465 screens first, then
 * screens matched by simple class name. renderOverlay anchors the panel where the mouse was when
 * the hovered item type changed. It turns mouse movement into model rotation, briefly swaps the
 * item into the player's inventory to draw the model, then restores every slot it changed.
 * getValidSlots decides which slot tabs are offered, using the armor slot, the husk-item-type NBT
 * string and BodyItemRegistry, and cyclePreviewSlot steps previewSlot through that list in order.
 * Per-hover state is reset when shift is released or no item is hovered.
 */
package nl.raldetro.sprookjescrafthelper.client.hud;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_465;

import nl.raldetro.sprookjescrafthelper.client.compat.EntityRenderCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.render.BodyItemRegistry;

import org.lwjgl.glfw.GLFW;

/**
 * Shows a rotating player model preview when hovering over an equippable item while pressing SHIFT.
 *
 * Supported screens:
 * - Container screens (chestHoveredItem)
 * - Inspect Screen (inspectHoveredItem)
 * - Map Screen (mapHoveredItem)
 */
@Environment(EnvType.CLIENT)
public class PlayerItemPreviewOverlay {

    /**
     * HEAD and FEET put the item at index 3 and index 0 of field_7548, OFFHAND at index 0 of
     * field_7544, and MAIN_HAND at the selected index of field_7547.
     */
    @Environment(EnvType.CLIENT)
    public enum PreviewSlot { MAIN_HAND, HEAD, OFFHAND, FEET }

    /**
     * Empty-slot sprites drawn on the HEAD, OFFHAND and FEET tabs; MAIN_HAND has no icon.
     */
    private static final class_2960 ICON_HEAD    =
            IdentifierCompat.of("item/empty_armor_slot_helmet");
    private static final class_2960 ICON_OFFHAND =
            IdentifierCompat.of("item/empty_armor_slot_shield");
    private static final class_2960 ICON_FEET    =
            IdentifierCompat.of("item/empty_armor_slot_boots");

    /** Item hovered in a container screen. */
    public static class_1799 chestHoveredItem   = class_1799.field_8037;
    /** Item hovered in the inspect screen. */
    public static class_1799 inspectHoveredItem = class_1799.field_8037;
    /** Item hovered in the map screen. */
    public static class_1799 mapHoveredItem     = class_1799.field_8037;

    /**
     * Any other screen returns false even while shift is held.
     */
    public static boolean isActive(class_310 client) {
        if (client == null || !isShiftHeld(client)) return false;
        if (client.field_1755 instanceof class_465) return !chestHoveredItem.method_7960();
        if (isInspectScreen(client.field_1755)) return !inspectHoveredItem.method_7960();
        if (isMapScreen(client.field_1755))    return !mapHoveredItem.method_7960();
        return false;
    }

    /**
     * Polls the raw key state of the window through GLFW, so either shift key counts at the moment
     * of the call.
     */
    public static boolean isShiftHeld(class_310 client) {
        long win = client.method_22683().method_4490();
        return GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_SHIFT)  == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    public static boolean canCycleSlots(class_1799 stack) {
        return getValidSlots(stack).length > 1;
    }

    /**
     * Returns false only when the overlay is inactive or no item is hovered. With one valid slot
     * it returns true and changes nothing. If previewSlot is not in the list, idx stays 0. Example
     * with {MAIN_HAND, HEAD, OFFHAND} and OFFHAND selected: forward gives (2 + 1) % 3 = 0
     * (MAIN_HAND), and reverse gives HEAD.
     */
    public static boolean cyclePreviewSlot(boolean reverse) {
        class_310 client = class_310.method_1551();
        if (!isActive(client)) return false;
        class_1799 preview = getHoveredItem(client);
        if (preview == null || preview.method_7960()) return false;
        PreviewSlot[] valid = getValidSlots(preview);
        if (valid.length <= 1) return true;
        int idx = 0;
        for (int i = 0; i < valid.length; i++) {
            if (valid[i] == previewSlot) { idx = i; break; }
        }
        previewSlot = reverse
            ? valid[(idx - 1 + valid.length) % valid.length]
            : valid[(idx + 1) % valid.length];
        return true;
    }

    // -------------------------------------------------------------------------
    // State (reset on hovered item change)
    // -------------------------------------------------------------------------

    private static float rotOffX      = 0f;
    /**
     * Starting vertical rotation passed to drawEntity; dragging keeps it within -80..80.
     */
    private static float rotOffY      = 20f;
    /**
     * MIN_VALUE marks that no earlier mouse position exists to compute a drag from.
     */
    private static int   lastMouseX   = Integer.MIN_VALUE;
    private static int   lastMouseY   = Integer.MIN_VALUE;
    /**
     * The panel stays where it was placed when the item changed, rather than following the mouse;
     * it is -1 after reset.
     */
    private static int   panelFixedX  = -1;
    private static int   panelFixedY  = -1;
    /**
     * Compared by item type, not by stack, so moving between two stacks of the same item keeps the
     * rotation, position and chosen slot.
     */
    private static class_1792 lastItem = null;
    private static PreviewSlot previewSlot = PreviewSlot.MAIN_HAND;

    public static void renderOverlay(class_332 ctx, int mouseX, int mouseY) {
        class_310 client = class_310.method_1551();

        // Releasing shift resets everything, so the next press starts with a fresh position and
        // rotation.
        if (client.field_1724 == null || !isShiftHeld(client)) { reset(); return; }

        class_1799 preview = getHoveredItem(client);
        if (preview == null || preview.method_7960()) { reset(); return; }

        int screenW = ctx.method_51421();
        int screenH = ctx.method_51443();
        int panelW  = 115;
        int panelH  = 160;

        // Placement example with screenW 400 and mouseX 300: x = 312, and 312 + 115 > 396, so x
        // flips to 300 - 115 - 12 = 173. y centers the panel on the mouse, clamped to 4..screenH -
        // 164.
        if (preview.method_7909() != lastItem) {
            rotOffX  = 0f;
            rotOffY  = 20f;
            lastItem = preview.method_7909();
            previewSlot = getInitialSlot(preview);
            int x = mouseX + 12;
            if (x + panelW > screenW - 4) x = mouseX - panelW - 12;
            x = Math.max(4, x);
            int y = Math.max(4, Math.min(screenH - panelH - 4, mouseY - panelH / 2));
            panelFixedX = x;
            panelFixedY = y;
            lastMouseX  = mouseX;
            lastMouseY  = mouseY;
        }

        // Each pixel of mouse movement adds 1.5 degrees, e.g. dx 10 turns the model by 15. Only
        // the vertical value is clamped. On the frame an item changes, lastMouse already equals
        // the mouse, so dx and dy are 0.
        if (lastMouseX != Integer.MIN_VALUE) {
            int dx = mouseX - lastMouseX;
            int dy = mouseY - lastMouseY;
            if (dx != 0 || dy != 0) {
                rotOffX += dx * 1.5f;
                rotOffY += dy * 1.5f;
                rotOffY = Math.max(-80f, Math.min(80f, rotOffY));
            }
        }
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        int panelX = panelFixedX;
        int panelY = panelFixedY;

        // The panel is drawn at z 300 with depth testing off, and flushBatch forces the batched
        // fills out before depth testing is turned back on.
        RenderSystem.disableDepthTest();
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0f, 0f, 300f);
        // Panel background + border (no clipping needed)
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF1A1A1A);
        ctx.method_49601(panelX, panelY, panelW, panelH, 0xFF888888);
        ctx.method_51448().method_22909();
        flushBatch(ctx);
        RenderSystem.enableDepthTest();

        // Model: clip so it never overflows the panel
        RenderSystem.clearDepth(1.0);
        // The GL clear respects the scissor, so only the depth inside the panel is wiped and the
        // model depth-tests against itself alone.
        ctx.method_44379(panelX, panelY, panelX + panelW, panelY + panelH);
        GlStateManager._clear(256, false); // depth buffer bit
        ctx.method_44380();

        // Temporarily place the item in the active slot for rendering.
        int selectedSlot = client.field_1724.method_31548().field_7545;
        class_1799[] savedArmor = new class_1799[4];
        for (int i = 0; i < 4; i++) {
            savedArmor[i] = client.field_1724.method_31548().field_7548.get(i);
            client.field_1724.method_31548().field_7548.set(i, class_1799.field_8037);
        }
        class_1799 savedOffhand  = client.field_1724.method_31548().field_7544.get(0);
        class_1799 savedMainhand = client.field_1724.method_31548().field_7547.get(selectedSlot);
        client.field_1724.method_31548().field_7544.set(0, class_1799.field_8037);
        client.field_1724.method_31548().field_7547.set(selectedSlot, class_1799.field_8037);
        
        switch (previewSlot) {
            case HEAD     -> client.field_1724.method_31548().field_7548.set(3, preview);
            case OFFHAND  -> client.field_1724.method_31548().field_7544.set(0, preview);
            case FEET     -> client.field_1724.method_31548().field_7548.set(0, preview);
            default       -> client.field_1724.method_31548().field_7547.set(selectedSlot, preview);
        }

        // The model is drawn at size 50, centered horizontally and anchored 38 pixels above the
        // panel bottom, above the tab strip.
        int modelX = panelX + panelW / 2;
        int modelY = panelY + panelH - 38;
        // Keeps the model above the slot tabs.
        ctx.method_44379(panelX, panelY, panelX + panelW, panelY + panelH);
        EntityRenderCompat.drawEntity(ctx, modelX, modelY, 50, rotOffX, rotOffY, client.field_1724);
        ctx.method_44380();

        // Restores the saved stacks into exactly the slots that were emptied, so the inventory
        // differs from normal only during drawEntity.
        for (int i = 0; i < 4; i++) client.field_1724.method_31548().field_7548.set(i, savedArmor[i]);
        client.field_1724.method_31548().field_7544.set(0, savedOffhand);
        client.field_1724.method_31548().field_7547.set(selectedSlot, savedMainhand);

        // Slot tabs
        PreviewSlot[] validSlots = getValidSlots(preview);
        RenderSystem.disableDepthTest();
        ctx.method_51448().method_22903();
        // Tabs and hint go to z 350 so they sit above the model.
        ctx.method_51448().method_46416(0f, 0f, 350f);

        // Dark strip covering the bottom 18 pixels inside the border, behind the hint text.
        int stripY = panelY + panelH - 18;
        ctx.method_25294(panelX + 1, stripY, panelX + panelW - 1, panelY + panelH - 1, 0xFF111111);
        drawSlotTabs(ctx, panelX, panelY, panelW, panelH, validSlots, client);

        // Hint (alleen zichtbaar als er meer dan 1 slot is)
        if (validSlots.length > 1) {
            class_2561 hint = class_2561.method_43470("◀ Rechtsklik · Klik ▶")
                    .method_27692(class_124.field_1080);
            // Centered on the panel by the hint's measured text width.
            int hintX = panelX + panelW / 2 - client.field_1772.method_27525(hint) / 2;
            ctx.method_51439(client.field_1772, hint, hintX, panelY + panelH - 10, 0xFFFFFFFF, true);
        }

        ctx.method_51448().method_22909();
        flushBatch(ctx);

        RenderSystem.enableDepthTest();
    }

    /**
     * Layout example with three tabs: totalW = 3 * 16 + 2 * 3 = 54, startX = panelX + 30 and tabY
     * = panelY + 128.
     */
    private static void drawSlotTabs(class_332 ctx, int panelX, int panelY, int panelW, int panelH,
                                     PreviewSlot[] validSlots, class_310 client) {
        if (validSlots.length == 0) return;

        int tabSize = 16;
        int gap     = 3;
        int totalW  = validSlots.length * tabSize + (validSlots.length - 1) * gap;
        int startX  = panelX + (panelW - totalW) / 2;
        int tabY    = panelY + panelH - tabSize - 16; // Maak ruimte voor een onderschrift

        for (int i = 0; i < validSlots.length; i++) {
            PreviewSlot slot = validSlots[i];
            int tx    = startX + i * (tabSize + gap);
            // The tab matching previewSlot gets the bluish background and border.
            boolean active = slot == previewSlot;
            int bgColor  = active ? 0xFF2A2A4A : 0xFF111111;
            int border   = active ? 0xFFAAAAFF : 0xFF444444;
            ctx.method_25294(  tx, tabY, tx + tabSize, tabY + tabSize, bgColor);
            ctx.method_49601(tx, tabY, tabSize, tabSize, border);
            // Main-hand has no icon.
            if (slot != PreviewSlot.MAIN_HAND) {
                // The sprite comes from the field_5275 atlas; MAIN_HAND is skipped because
                // slotIcon returns null for it.
                class_1058 sprite = client.method_1549(class_1059.field_5275)
                        .apply(slotIcon(slot));
                ctx.method_25298(tx, tabY, 0, tabSize, tabSize, sprite);
            }
        }
    }

    /**
     * Does nothing unless the consumer from method_51450 is a class_4597.class_4598.
     */
    private static void flushBatch(class_332 ctx) {
        if (ctx.method_51450() instanceof class_4597.class_4598 bs) {
            bs.method_22993();
        }
    }

    /**
     * Puts back the same values the fields start with.
     */
    private static void reset() {
        lastItem =  null;
        panelFixedX = -1;
        panelFixedY = -1;
        lastMouseX =  Integer.MIN_VALUE;
        lastMouseY =  Integer.MIN_VALUE;
        rotOffX =  0f;
        rotOffY =  20f;
        previewSlot = PreviewSlot.MAIN_HAND;
    }

    private static boolean isInspectScreen(class_437 screen) {
        // Matches by simple class name only, so a screen with that name in any package counts.
        return screen != null
                && screen.getClass().getSimpleName().equals("PlayerInspectScreen");
    }

    private static boolean isMapScreen(class_437 screen) {
        return screen != null
                && screen.getClass().getSimpleName().equals("MapScreen");
    }

    /**
     * Checks screens in the same order as isActive. Otherwise it returns field_8037, the value the
     * hovered fields start with.
     */
    private static class_1799 getHoveredItem(class_310 client) {
        if (client.field_1755 instanceof class_465) return chestHoveredItem;
        if (isInspectScreen(client.field_1755)) return inspectHoveredItem;
        if (isMapScreen(client.field_1755))     return mapHoveredItem;
        return class_1799.field_8037;
    }

    /**
     * The chosen slot is always a member of getValidSlots for the same stack, as each branch
     * mirrors a branch there. Chest and leg armor match neither check and fall through to the NBT
     * and registry tests.
     */
    private static PreviewSlot getInitialSlot(class_1799 stack) {
        class_1304 slot = armorSlot(stack);
        if (slot == class_1304.field_6169) return PreviewSlot.HEAD;
        if (slot == class_1304.field_6166) return PreviewSlot.FEET;
        String huskType = getHuskItemType(stack);
        if (huskType != null) {
            if ("WEARABLE".equals(huskType)) {
                BodyItemRegistry.BodyItemType t = BodyItemRegistry.getType(stack);
                return (t == BodyItemRegistry.BodyItemType.WEARABLE) ? PreviewSlot.MAIN_HAND : PreviewSlot.HEAD;
            }
            return PreviewSlot.MAIN_HAND;
        }
        BodyItemRegistry.BodyItemType t = BodyItemRegistry.getType(stack);
        if (t == BodyItemRegistry.BodyItemType.HEAD_ONLY) return PreviewSlot.HEAD;
        return PreviewSlot.MAIN_HAND;
    }

    /**
     * The order of each array is the cycle order used by cyclePreviewSlot.
     */
    private static PreviewSlot[] getValidSlots(class_1799 stack) {
        class_1304 slot = armorSlot(stack);
        if (slot == class_1304.field_6169) return new PreviewSlot[]{PreviewSlot.HEAD};
        if (slot == class_1304.field_6166) return new PreviewSlot[]{PreviewSlot.FEET};

        String huskType = getHuskItemType(stack);
        if (huskType != null) {
            if ("WEARABLE".equals(huskType)) {
                // Wearables not registered as WEARABLE can only go on the head.
                BodyItemRegistry.BodyItemType t = BodyItemRegistry.getType(stack);
                return (t == BodyItemRegistry.BodyItemType.WEARABLE)
                        ? new PreviewSlot[]{PreviewSlot.MAIN_HAND, PreviewSlot.HEAD, PreviewSlot.OFFHAND}
                        : new PreviewSlot[]{PreviewSlot.HEAD};
            }
            // Any other husk item type: main-hand or offhand.
            return new PreviewSlot[]{PreviewSlot.MAIN_HAND, PreviewSlot.OFFHAND};
        }

        BodyItemRegistry.BodyItemType t = BodyItemRegistry.getType(stack);
        if (t == BodyItemRegistry.BodyItemType.WEARABLE)   return new PreviewSlot[]{PreviewSlot.MAIN_HAND, PreviewSlot.HEAD, PreviewSlot.OFFHAND};
        if (t == BodyItemRegistry.BodyItemType.HEAD_ONLY)  return new PreviewSlot[]{PreviewSlot.HEAD};
        return new PreviewSlot[]{PreviewSlot.MAIN_HAND, PreviewSlot.OFFHAND};
    }

    /**
     * Returns null both when the key is absent and when its value is an empty string.
     */
    private static String getHuskItemType(class_1799 stack) {
        class_2487 nbt = ItemNbtCompat.getNbt(stack);
        if (nbt == null || !nbt.method_10545("husk-item-type")) return null;
        String val = nbt.method_10558("husk-item-type");
        return val.isEmpty() ? null : val;
    }

    /**
     * Null for anything that is not a class_1738.
     */
    private static class_1304 armorSlot(class_1799 stack) {
        if (stack.method_7909() instanceof class_1738 armor) return armor.method_7685();
        return null;
    }

    /**
     * MAIN_HAND maps to null; drawSlotTabs never asks for it.
     */
    private static class_2960 slotIcon(PreviewSlot slot) {
        return switch (slot) {
            case HEAD    -> ICON_HEAD;
            case OFFHAND -> ICON_OFFHAND;
            case FEET    -> ICON_FEET;
            default      -> null;
        };
    }
}
