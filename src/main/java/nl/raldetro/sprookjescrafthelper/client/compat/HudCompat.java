package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Compat: in-game HUD renderen met een simpele draw-callback.
 * Verbergt zolang de spelerslijst-toets ingedrukt is.
 */
@Environment(EnvType.CLIENT)
public class HudCompat {

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface HudRenderer {
        void render(class_332 context, float tickDelta);
    }

    /**
     * Every call adds another listener, so registering the same renderer twice draws it twice.
     */
    public static void register(HudRenderer renderer) {
        HudRenderCallback.EVENT.register((context, tickDelta) -> {
            class_310 client = class_310.method_1551();
            // Drawing is skipped for any frame in which that key binding reports pressed.
            if (client.field_1690.field_1907.method_1434()) return;
            renderer.render(context, tickDelta);
        });
    }

    /** Registreert de renderer zónder die verberging. */
    public static void registerAlways(HudRenderer renderer) {
        HudRenderCallback.EVENT.register(renderer::render);
    }
}
