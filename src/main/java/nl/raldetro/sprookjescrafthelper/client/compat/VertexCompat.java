package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

/**
 * Compat: hulpje om een normaalvector door een vertex-consumer te sturen.
 *
 * ── Gebruik ─────────────────────────────────────────────────────────────────────
 * {@code VertexCompat.normalAndNext(vc, entry, 1f, 0f, 0f);}
 */
@Environment(EnvType.CLIENT)
public class VertexCompat {

    /**
 * Zet de vertex-normaalvector en sluit de vertex af.
          *
          * @param vc    de vertex-consumer.
          * @param entry de huidige matrix/normaal-invoer.
          * @param dx,dy,dz de vertex-normaalvector.
          */
    public static void normalAndNext(class_4588 vc, class_4587.class_4665 entry, float dx, float dy, float dz) {
        // The normal must be set before method_1344 closes the vertex, so these two calls cannot
        // swap order.
        vc.method_23763(entry.method_23762(), dx, dy, dz).method_1344();
    }
}
