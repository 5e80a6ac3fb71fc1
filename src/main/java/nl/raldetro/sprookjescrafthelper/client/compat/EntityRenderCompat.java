package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_490;

/**
 * Compat: mini-3D-avatar in inventory/tracker-schermen.
 *
 * ── Gebruik ─────────────────────────────────────────────────────────────────────
 * {@code EntityRenderCompat.drawEntity(ctx, x, y, size, mouseOffX, mouseOffY, entity);}
 */
@Environment(EnvType.CLIENT)
public class EntityRenderCompat {

    /**
     * Rendert een levende entiteit in een scherm.
     *
     * @param ctx      De draw-context.
     * @param x        X-positie van de entiteit.
     * @param y        Y-positie van de entiteit.
     * @param scale    Grootte van de entiteit.
     * @param mouseOffX  Horizontale offset om naar de muis te kijken.
     * @param mouseOffY  Verticale offset om naar de muis te kijken.
     * @param entity   De te renderen entiteit.
     */
    public static void drawEntity(class_332 ctx, int x, int y, int scale, float mouseOffX, float mouseOffY, class_1309 entity) {

        // The arguments are passed straight through in the same order, and nothing is scaled or
        // clamped here.
        class_490.method_2486(ctx, x, y, scale, mouseOffX, mouseOffY, entity);
    }
}
