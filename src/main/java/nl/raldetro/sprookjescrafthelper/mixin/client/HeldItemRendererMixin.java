package nl.raldetro.sprookjescrafthelper.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.render.BodyItemRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two first-person hand-rendering tweaks:
 *
 * 1. Free-camera mode: cancel off-hand rendering
 *    when the camera is detached from the player.
 *
 * 2. Hide body items in first person (when enabled in the config):
 *    body items other than HEAD_ONLY are not rendered in the hand.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public class HeldItemRendererMixin {

    @Inject(
        method = "method_3228",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onRenderFirstPersonItem(
        class_742 player, float tickDelta, float pitch,
        class_1268 hand, float swingProgress,
        class_1799 item, float equipProgress,
        class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci
    ) {
        // Off-hand rendering is cancelled while the camera is detached, regardless of the
        // body-item setting.
        if (hand == class_1268.field_5810 && WorldContext.isCameraDetached()) { ci.cancel(); return; }
        if (!ApiConfig.get().hideBodyItemsInFP) return;

        BodyItemRegistry.BodyItemType type = BodyItemRegistry.getType(item);
        if (type == null || type == BodyItemRegistry.BodyItemType.HEAD_ONLY) return;

        // OFFHAND_CHEST items are only hidden in the off hand; other body items in either hand.
        boolean suppress = type != BodyItemRegistry.BodyItemType.OFFHAND_CHEST || hand == class_1268.field_5810;
        if (suppress) ci.cancel();
    }
}
