package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * Compat: Identifier constructor-toegang.
 *
 * ── Gebruik ─────────────────────────────────────────────────────────────────────
 *   class_2960 id = IdentifierCompat.of("namespace", "path/thing");
 *   class_2960 idBare = IdentifierCompat.of("textures/item/arrow");
 */
@Environment(EnvType.CLIENT)
public class IdentifierCompat {

    /**
 * Maakt een Identifier aan van namespace afzonderlijk van het pad.
 */
public static class_2960 of(String namespace, String path) {
        // Any checks on the characters happen in the class_2960 constructor, and anything it
        // throws reaches the caller.
        return new class_2960(namespace, path);
    }

/**
 * Maakt een Identifier aan op basis van een gebundelde namespace:path-string of bare path.
 */
public static class_2960 of(String id) {
        // The single string goes unsplit to the class_2960 constructor, and anything it throws
        // reaches the caller.
        return new class_2960(id);
    }
}
