/*
 * Hooks class_454's method_2310 around its call to class_456.method_2325 so ghost content is
 * layered around the real widgets: connections before the call, tiles after it. Both hooks return
 * early when showAdvancementGhosts is off or the tab's root has no id. Otherwise they pass the
 * shadowed field_2690 and field_2689 with the root id string to GhostAdvancementRenderer.
 */
package nl.raldetro.sprookjescrafthelper.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_454;

import nl.raldetro.sprookjescrafthelper.client.achievement.GhostAdvancementRenderer;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_454.class)
public abstract class AdvancementTabMixin {

    /**
     * These are the same fields AdvancementTabAccessor reads; field_2690 goes in as the x offset
     * and field_2689 as the y offset.
     */
    @Shadow private double field_2690;
    @Shadow private double field_2689;

    /**
     * Inject vóór renderAdvancementWidgets: tekent de verbindingen van de ghost-achievements.
     */
    @Inject(
        method = "method_2310",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_456;method_2325(Lnet/minecraft/class_332;II)V")
    )
    private void beforeRenderWidgets(class_332 context, int x, int y, CallbackInfo ci) {
        // The setting is read on every call, so changing it takes effect on the next call.
        if (!ApiConfig.get().showAdvancementGhosts) return;
        class_454 self = (class_454)(Object) this;
        String rootId = self.method_2307().method_688() != null ? self.method_2307().method_688().toString() : null;
        if (rootId == null) return;
        // Drawn before the widgets, so the real widgets paint over these lines.
        GhostAdvancementRenderer.renderConnections(context, field_2690, field_2689, rootId);
    }

    /**
     * Inject ná renderAdvancementWidgets: tekent de tiles van de ghost-achievements.
     */
    @Inject(
        method = "method_2310",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_456;method_2325(Lnet/minecraft/class_332;II)V", shift = At.Shift.AFTER)
    )
    private void afterRenderWidgets(class_332 context, int x, int y, CallbackInfo ci) {
        if (!ApiConfig.get().showAdvancementGhosts) return;
        class_454 self = (class_454)(Object) this;
        String rootId = self.method_2307().method_688() != null ? self.method_2307().method_688().toString() : null;
        if (rootId == null) return;
        // Drawn after the widgets, so ghost tiles sit on top of them.
        GhostAdvancementRenderer.renderTiles(context, field_2690, field_2689, rootId);
    }

}
