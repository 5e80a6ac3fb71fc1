package nl.raldetro.sprookjescrafthelper.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.hud.PlayerItemPreviewOverlay;
import nl.raldetro.sprookjescrafthelper.client.hud.RideIconCache;
import nl.raldetro.sprookjescrafthelper.client.hud.RideIcons;
import nl.raldetro.sprookjescrafthelper.client.hud.TooltipHandler;
import nl.raldetro.sprookjescrafthelper.client.show.ShowRegistry;
import nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class HandledScreenMixin {

    @Shadow protected abstract class_1735 method_2386(double mouseX, double mouseY);

    /**
     * Na het renderen van het scherm: geeft het gehoverde item door aan de preview-overlay
     * en tekent de overlay bovenop.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void onRenderTail(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        class_1735 slot = this.method_2386(mouseX, mouseY);
        // An empty stack stands in for "nothing hovered" so the overlay never sees null.
        class_1799 hovered = (slot != null && slot.method_7681()) ? slot.method_7677() : class_1799.field_8037;
        // GUI-menu-items en niet-echte items tellen niet als gehoverd item.
        if (!hovered.method_7960() && (isGuiMenuItem(hovered) || !TooltipHandler.isRealItem(hovered, client))) {
            hovered = class_1799.field_8037;
        }
        PlayerItemPreviewOverlay.chestHoveredItem = hovered;

        context.method_51448().method_22903();
        // Pushing z to 300 draws the overlay above item tooltips; push and pop keep the shift from
        // leaking.
        context.method_51448().method_46416(0, 0, 300.0f); // overlays on top of the tooltip
        PlayerItemPreviewOverlay.renderOverlay(context, mouseX, mouseY);
        context.method_51448().method_22909();
    }

    /** Herkent menu-items: statuskleur, bekend rit-icoon of een show-naam. */
    private static boolean isGuiMenuItem(class_1799 stack) {
        // A status colour alone marks an item as a menu item, so any green, red or orange item is
        // excluded from the preview.
        if (statusColor(stack) != 0) return true;
        String name = stack.method_7964().getString();
        if (RideIcons.getSmallIconTexture(name) != null) return true;
        return ShowRegistry.getAll().stream().anyMatch(s -> s.name.equalsIgnoreCase(name));
    }

    /**
     * While the preview overlay is active, suppress the mouse-over tooltip
     * so the overlay and tooltip don't fight each other.
     */
    @Inject(method = "method_2380", at = @At("HEAD"), cancellable = true)
    private void suppressPreviewTooltip(class_332 context, int x, int y, CallbackInfo ci) {
        if (PlayerItemPreviewOverlay.isActive(class_310.method_1551())) ci.cancel();
    }

    /**
     * Klik in het scherm:
     *  - links/rechts bladert door de preview-overlay als die de klik afhandelt;
     *  - anders zet een rechterklik op een slot met een bijbehorende rit die rit als
     *    navigatiedoel en sluit het scherm.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void onMouseClicked(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // The overlay gets first claim on left and right clicks; when it handles one, the click
        // stops there and does not reach the slot.
        if (button == 0 && PlayerItemPreviewOverlay.cyclePreviewSlot(false)) {
            cir.setReturnValue(true); return;
        }
        if (button == 1 && PlayerItemPreviewOverlay.cyclePreviewSlot(true)) {
            cir.setReturnValue(true); return;
        }

        if (button != 1) return;
        class_1735 slot = this.method_2386(mouseX, mouseY);
        if (slot == null || !slot.method_7681()) return;
        String itemName = slot.method_7677().method_7964().getString();
        final RideEntry ride = TooltipHandler.findMatchingRide(itemName);
        if (ride == null) return;
        NavigationManager.setTarget(ride);
        // Closing the screen after setting the target; returning true stops the normal slot click.
        class_310.method_1551().method_1507(null);
        cir.setReturnValue(true);
        return;
    }

    /**
     * Draw a TovertMenu slot item scaled to the exact same size as a normal inventory slot.
     */
    @Inject(method = "method_2385", at = @At("HEAD"), cancellable = true)
    private void onDrawSlot(class_332 context, class_1735 slot, CallbackInfo ci) {
        if (!ApiConfig.get().showTovermenuIcons) return;
        class_1799 stack = slot.method_7677();
        if (stack.method_7960()) return;

        String itemName = stack.method_7964().getString();
        class_2960 icon = RideIcons.getSmallIconTexture(itemName);
        // Falls back from the exact item name to the name of a matching ride, then to the show
        // cache.
        if (icon == null) {
            RideEntry ride = TooltipHandler.findMatchingRide(itemName);
            if (ride != null) icon = RideIcons.getSmallIconTexture(ride.name);
        }
        if (icon == null) {
            // Show-items: icoon uit de cache op basis van de show-naam.
            icon = ShowRegistry.getAll().stream()
                .filter(s -> s.name.equalsIgnoreCase(itemName))
                .findFirst()
                .map(s -> RideIconCache.get(s.name))
                .orElse(null);
        }
        if (icon == null) return;

        // Depth test is off so the icon draws over the slot background, and it is enabled again
        // before cancelling.
        RenderSystem.disableDepthTest();
        // Draw at 1:1 (16x16 texture) into 16x16 — same scale as a normal slot item.
        context.method_25290(icon,
            slot.field_7873, slot.field_7872,
            0f, 0f, 16, 16, 16, 16
        );
        // Gekleurde rand rond het slot als het item een statuskleur heeft.
        int borderColor = statusColor(stack);
        if (borderColor != 0) {
            // An 18x18 frame one pixel outside the 16x16 slot, drawn as four one-pixel strips so
            // the corners are not painted twice.
            int x = slot.field_7873 - 1, y = slot.field_7872 - 1, w = 18, h = 18;
            context.method_25294(x, y, x + w, y + 1, borderColor);
            context.method_25294(x, y + h - 1, x + w, y + h, borderColor);
            context.method_25294(x, y + 1, x + 1, y + h - 1, borderColor);
            context.method_25294(x + w - 1, y + 1, x + w, y + h - 1, borderColor);
        }
        RenderSystem.enableDepthTest();
        // Cancelling skips vanilla item drawing, so the stack is replaced by the icon rather than
        // drawn under it.
        ci.cancel();
    }

    /** Randkleur op basis van de item-id (groen/lime, rood, oranje); 0 als er geen is. */
    private static int statusColor(class_1799 stack) {
        String id = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        // Checked in order, so an id containing both green and red gets green. The colours are
        // ARGB with full alpha.
        if (id.contains("green") || id.contains("lime"))  return 0xFF55FF55;
        if (id.contains("red"))                           return 0xFFFF5555;
        if (id.contains("orange"))                        return 0xFFFFAA00;
        return 0;
    }
}
