/*
 * Mixin accessor on class_454 that reads its private field_2690 and field_2689;
 * AdvancementsScreenMixin casts a class_454 to it to get these values.
 */
package nl.raldetro.sprookjescrafthelper.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_454;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link class_454}'s private pan offset for ghost rendering. */
@Environment(EnvType.CLIENT)
@Mixin(class_454.class)
public interface AdvancementTabAccessor {
    @Accessor("field_2690") double getOriginX();
    @Accessor("field_2689") double getOriginY();
}
