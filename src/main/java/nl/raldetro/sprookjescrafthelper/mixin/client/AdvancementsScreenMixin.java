/*
 * Two hooks on class_457. At the end of method_25426, ModAchievementTab is installed into the tab
 * map field_2719. At the end of method_25394, ghost tooltips are drawn for the selected tab
 * field_2720. renderRevealedTooltip runs only when renderTooltip returns false, so each call draws
 * at most one of the two.
 */
package nl.raldetro.sprookjescrafthelper.mixin.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_161;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_454;
import net.minecraft.class_457;

import nl.raldetro.sprookjescrafthelper.client.achievement.GhostAdvancementRenderer;
import nl.raldetro.sprookjescrafthelper.client.achievement.ModAchievementTab;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.ModSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_457.class)
public abstract class AdvancementsScreenMixin {

    @Shadow private class_454 field_2720;
    @Shadow private Map<class_161, class_454> field_2719;

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void afterInit(CallbackInfo ci) {
        if (!ApiConfig.get().showModAchievementsTab) return;
        // Both the config flag and this permission must allow it. Because the hook is at TAIL,
        // install sees the map as the rest of method_25426 left it.
        if (!ModSettings.get().hasPermission("settings_can_see_devmode")) return;
        class_457 self = (class_457)(Object) this;
        ModAchievementTab.install(class_310.method_1551(), self, field_2719);
    }

    /**
     * Inject aan het einde van de render zodat onze tooltip boven de rest komt.
     * Eerst de ghost-tooltip; hangt de muis niet over een ghost-achievement, dan de revealed-tooltip.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void afterRender(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!ApiConfig.get().showAdvancementGhosts) return;
        // Nothing is drawn when no tab is held in field_2720.
        if (field_2720 == null) return;
        String rootId = field_2720.method_2307().method_688() != null
            ? field_2720.method_2307().method_688().toString() : null;
        if (rootId == null) return;

        // Haal de pan-offset op via accessor
        AdvancementTabAccessor accessor = (AdvancementTabAccessor) field_2720;
        double originX = accessor.getOriginX();
        double originY = accessor.getOriginY();

        class_310 client = class_310.method_1551();
        // Example: with method_4486 = 480, pageX = (480 - 252) / 2 + 9 = 123.
        int pageX = (client.method_22683().method_4486() - 252) / 2 + 9;
        int pageY = (client.method_22683().method_4502() - 140) / 2 + 18;

        // Muiscoördinaten in GUI-schaal
        double scale = (double) client.method_22683().method_4486() / client.method_22683().method_4480();
        // Taken from client.field_1729, not from the mouseX and mouseY arguments. The int cast
        // truncates the value.
        int realMouseX = (int)(client.field_1729.method_1603() * scale);
        int realMouseY = (int)(client.field_1729.method_1604() * scale);

        boolean ghostTooltip = GhostAdvancementRenderer.renderTooltip(context, pageX, pageY, originX, originY, rootId, realMouseX, realMouseY);
        if (!ghostTooltip) {
            GhostAdvancementRenderer.renderRevealedTooltip(context, pageX, pageY, originX, originY, rootId, realMouseX, realMouseY);
        }
    }

}
