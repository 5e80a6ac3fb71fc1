/*
 * Hooks the player name-label render call. When the player's id is in ModUserRegistry, it cancels
 * that call and makes the same call again with a fixed prefix placed in front of the label text. A
 * flag lets that second call pass through this hook unchanged.
 */
package nl.raldetro.sprookjescrafthelper.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prepends a badge font character before the name label above mod users.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {

    /**
     * True only while the second call runs. Without it, that call would enter this hook again and
     * recurse without end.
     */
    @Unique
    private boolean sch$addingBadge = false;

    @Shadow
    protected abstract void method_4213(class_742 player, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light);

    @Inject(method = "method_4213", at = @At("HEAD"), cancellable = true)
    private void sch$addBadge(class_742 player, class_2561 text, class_4587 matrices,
                               class_4597 vertexConsumers, int light, CallbackInfo ci) {
        // Guard against re-entering when the label is rendered again with the badge
        if (sch$addingBadge) return;

        if (!ModUserRegistry.contains(player.method_5667())) return;

        // Cancelling stops the original, unprefixed label from also being drawn.
        ci.cancel();
        sch$addingBadge = true;
        // The new text is the prefix string with the original text appended after it by
        // method_10852.
        method_4213(player,
                class_2561.method_43470("\ue103 ").method_10852(text),
                matrices, vertexConsumers, light);
        sch$addingBadge = false;
    }
}
