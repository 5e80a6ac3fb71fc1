/*
 * Exposes one static lookup that returns a boolean flag read from the given client's field_1690
 * object, keeping no state.
 */
package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Compat: F3-debug hud zichtbaarheid.
 */
@Environment(EnvType.CLIENT)
public class DebugHudCompat {

    public static boolean isVisible(class_310 client) {
        return client.field_1690.field_1866;
    }
}
