package nl.raldetro.sprookjescrafthelper.client.compat;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

/**
 * Compat: spelerskin-texturen.
 */
@Environment(EnvType.CLIENT)
public class SkinCompat {

    /** Geeft de skin-textuur-id van een speler, of null als niet beschikbaar. */
    @Nullable
    public static class_2960 getSkinTexture(class_742 player) {
        return player.method_3117();
    }

    /** Geeft de skin-texture-id voor een speler per UUID, of null als die niet in de tablist staat. */
    @Nullable
    public static class_2960 getSkinTextureForUuid(java.util.UUID uuid) {
        class_310 client = class_310.method_1551();
        // This is checked first so that a null result yields null instead of throwing on the next
        // call.
        if (client.method_1562() == null) return null;
        class_640 entry = client.method_1562().method_2871(uuid);
        if (entry == null) return null;
        return entry.method_2968();
    }

    /** Geeft de standaard-skintextuur terug voor een gegeven speler-UUID, of de standaard-skin als de UUID null is. */
    public static class_2960 getDefaultSkinTexture(@Nullable java.util.UUID uuid) {
        // A null UUID falls back to the no-argument default rather than throwing.
        return (uuid != null) ? class_1068.method_4648(uuid) : class_1068.method_4649();
    }
}
