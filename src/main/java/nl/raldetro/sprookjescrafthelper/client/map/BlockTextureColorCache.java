package nl.raldetro.sprookjescrafthelper.client.map;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3620;

import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;

/**
 * Cache van de gemiddelde kleur per blockstate op basis van de block sprite textures.
 *
 * Gebruikt Minecraft/Fabric client APIs om de block sprite te benaderen en daarna de PNG
 * via de resource manager te laden. De kleur wordt bepaald door alle niet-transparante
 * pixels te sommeren en te middelen.
 */
@Environment(EnvType.CLIENT)
public class BlockTextureColorCache {
    /**
     * Keyed by blockstate and never bounded; a failed lookup caches its fallback color too, so
     * only clear() makes it retry.
     */
    private static final Map<class_2680, Integer> cache = new HashMap<>();

    public static int getColor(class_2680 state, class_310 client) {
        return cache.computeIfAbsent(state, s -> computeColor(s, client));
    }

    public static void clear() {
        cache.clear();
    }

    private static int computeColor(class_2680 state, class_310 client) {
        try {
            class_1058 sprite = client.method_1541().method_3349(state).method_4711();
            if (sprite == null) return fallback(state);

            class_2960 spriteId = sprite.method_45851().method_45816();
            // Bouw pad naar de block texture, bv. "minecraft:textures/block/stone.png"
            class_2960 texturePath = IdentifierCompat.of(spriteId.method_12836(),
                    "textures/" + spriteId.method_12832() + ".png");

            Optional<class_3298> resource = client.method_1478().method_14486(texturePath);
            if (resource.isEmpty()) return fallback(state);

            // The image is closed only on the success path; an exception while averaging skips
            // img.close() and goes to the fallback.
            try (InputStream is = resource.get().method_14482()) {
                class_1011 img = class_1011.method_4309(is);
                int result = averageArgb(img);
                img.close();
                return result;
            }
        } catch (Exception e) {
            return fallback(state);
        }
    }

    /**
     * Input pixels are read as ABGR, while the result is packed as opaque ARGB, so red and blue
     * swap places between input and output.
     */
    private static int averageArgb(class_1011 img) {
        int frameSize = img.method_4307();
        // Alleen het eerste (vierkante) frame van geanimeerde textures
        int height = Math.min(img.method_4323(), frameSize);
        long rSum = 0, gSum = 0, bSum = 0;
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < frameSize; x++) {
                int abgr = img.method_4315(x, y);
                int a = (abgr >> 24) & 0xFF;
                // Pixels with alpha below 128 are skipped entirely, not weighted, so a
                // half-transparent leaf counts the same as an opaque one.
                if (a < 128) continue; // skip mostly transparent
                rSum += (abgr & 0xFF);
                gSum += ((abgr >> 8) & 0xFF);
                bSum += ((abgr >> 16) & 0xFF);
                count++;
            }
        }
        // Returned when every pixel is mostly transparent.
        if (count == 0) return 0xFF888888;
        int r = (int) (rSum / count);
        int g = (int) (gSum / count);
        int b = (int) (bSum / count);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int fallback(class_2680 s) {
        try {
            // Called with null world and position, so any state whose map color depends on them
            // throws and lands on the grey default.
            class_3620 mapColor = s.method_26205(null, null);
            // Blocks whose map color is field_16008 get a near-black color instead of that entry's
            // own color value.
            return mapColor == class_3620.field_16008
                    ? 0xFF111111
                    : (0xFF000000 | mapColor.field_16011);
        } catch (Exception e) {
            return 0xFF888888;
        }
    }
}
