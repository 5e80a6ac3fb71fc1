package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Compat: Text JSON (de)serialisatie.
 *
 * ── Gebruik ─────────────────────────────────────────────────────────────────────
 * {@code String json = TextCompat.toJson(component);}
 * {@code @Nullable class_2561 text = TextCompat.fromJson(json);}
 */
@Environment(EnvType.CLIENT)
public class TextCompat {

    /**
 * Parseert een JSON-string naar een class_2561 component, of null bij null-invoer of een fout.
 */
@Nullable
    public static class_2561 fromJson(String json) {
        // Null input returns null before parsing is tried.
        if (json == null) return null;
        try {
            // Every exception is caught and turned into null, so callers cannot tell malformed
            // JSON from null input.
            return class_2561.class_2562.method_10877(json);
        } catch (Exception e) {
            return null;
        }
    }

/**
 * Serialiseert een class_2561 naar een JSON-string.
 */
    public static String toJson(class_2561 text) {
        // There is no null guard or catch here, unlike fromJson.
        return class_2561.class_2562.method_10867(text);
    }
}
