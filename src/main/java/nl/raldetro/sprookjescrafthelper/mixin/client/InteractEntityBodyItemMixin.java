package nl.raldetro.sprookjescrafthelper.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2868;
import net.minecraft.class_3966;
import net.minecraft.class_636;
import net.minecraft.class_746;

import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.render.BodyItemRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When the "hide body items in first person" setting is on and a body item is
 * held in the main hand, tells the server to select the first empty hotbar slot
 * for the duration of an entity interaction, so the interaction is not done
 * with the body item. After the interaction the slot is restored automatically.
 */
//   method_2917(player, entity, hitResult, hand) = interactAtLocation
//   method_2905(player, entity, hand)            = interactEntity
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public class InteractEntityBodyItemMixin {

    /**
     * Slot that was selected before the swap, or -1 when no swap is pending; one field is shared
     * by both interaction paths, so they must not overlap.
     */
    private int sch_swapFromSlot = -1;

    // ── interactAtLocation path ───────────────────────────────────────

    @Inject(method = "method_2917", at = @At("HEAD"))
    private void onInteractAtLocationHead(
            class_1657 player, class_1297 entity, class_3966 hitResult,
            class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        // Cleared first so a RETURN hook never restores a slot left over from an earlier call that
        // returned early.
        sch_swapFromSlot = -1;

        // Only the main hand is swapped; off-hand interactions keep the held item as is.
        if (hand != class_1268.field_5808) return;
        if (!ApiConfig.get().hideBodyItemsInFP) return;
        class_1799 held = player.method_6047();
        if (!BodyItemRegistry.isBodyItem(held)) return;

        class_1661 inv = player.method_31548();
        int emptySlot = findEmptyHotbarSlot(inv);
        // With no free hotbar slot the interaction goes ahead with the body item.
        if (emptySlot == -1) return;

        // Recorded before the packet is sent, so restoreSlot has the slot to switch back to.
        sch_swapFromSlot = inv.field_7545;

        // Only the local client player has a network handler to send the selection packet through;
        // for other players nothing is sent.
        if (player instanceof class_746 cp) {
            cp.field_3944.method_2883(new class_2868(emptySlot));
        }
    }

    /**
     * Runs on every normal return, including when HEAD made no swap; restoreSlot then does
     * nothing.
     */
    @Inject(method = "method_2917", at = @At("RETURN"))
    private void onInteractAtLocationReturn(
            class_1657 player, class_1297 entity, class_3966 hitResult,
            class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        restoreSlot(player);
    }

    // ── interactEntity path ───────────────────────────────────────────

    @Inject(method = "method_2905", at = @At("HEAD"))
    private void onInteractEntityHead(
            class_1657 player, class_1297 entity, class_1268 hand,
            CallbackInfoReturnable<class_1269> cir) {
        // Same reset as the interactAtLocation path, for the same reason.
        sch_swapFromSlot = -1;

        if (hand != class_1268.field_5808) return;
        if (!ApiConfig.get().hideBodyItemsInFP) return;
        class_1799 held = player.method_6047();
        if (!BodyItemRegistry.isBodyItem(held)) return;

        class_1661 inv = player.method_31548();
        int emptySlot = findEmptyHotbarSlot(inv);
        if (emptySlot == -1) return;

        sch_swapFromSlot = inv.field_7545;

        if (player instanceof class_746 cp) {
            cp.field_3944.method_2883(new class_2868(emptySlot));
        }
    }

    /**
     * Restores the slot saved at HEAD of this same call.
     */
    @Inject(method = "method_2905", at = @At("RETURN"))
    private void onInteractEntityReturn(
            class_1657 player, class_1297 entity, class_1268 hand,
            CallbackInfoReturnable<class_1269> cir) {
        restoreSlot(player);
    }

    // ── Shared helpers ────────────────────────────────────────────────
    // Finds the first empty hotbar slot other than the selected one, or -1.
    private static int findEmptyHotbarSlot(class_1661 inv) {
        // Scans hotbar slots 0 to 8 in order, so the lowest empty slot wins.
        for (int i = 0; i < 9; i++) {
            if (i != inv.field_7545 && inv.method_5438(i).method_7960()) return i;
        }
        return -1;
    }

    private void restoreSlot(class_1657 player) {
        if (sch_swapFromSlot == -1) return;
        // The field is cleared before the packet is sent, so a second return hook cannot send the
        // restore twice.
        int restore = sch_swapFromSlot;
        sch_swapFromSlot = -1;
        if (player instanceof class_746 cp) {
            cp.field_3944.method_2883(new class_2868(restore));
        }
    }
}
