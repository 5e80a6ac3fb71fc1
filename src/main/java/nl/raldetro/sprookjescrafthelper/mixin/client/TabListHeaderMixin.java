/*
 * Runs after the client handles the player-list header packet and passes the header's plain string
 * to WorldContext.update.
 */
package nl.raldetro.sprookjescrafthelper.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2772;
import net.minecraft.class_634;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Syncs WorldContext when the tab-list header arrives.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class TabListHeaderMixin {

    @Inject(method = "method_11105", at = @At("TAIL"))
    private void onPlayerListHeader(class_2772 packet, CallbackInfo ci) {
        // When the packet has no header, WorldContext is left as it was.
        if (packet.method_11908() != null) {
            WorldContext.update(packet.method_11908().getString());
        }
    }
}
