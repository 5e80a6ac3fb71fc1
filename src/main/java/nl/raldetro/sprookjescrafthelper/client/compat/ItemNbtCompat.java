package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

/**
 * Compat: ItemStack NBT-compound lezen/schrijven.
 *
 * ── Gebruik ─────────────────────────────────────────────────────────────────────
 * {@code class_2487 nbt = ItemNbtCompat.getNbt(stack);}
 * {@code ItemNbtCompat.setNbt(stack, nbt);}
 */
@Environment(EnvType.CLIENT)
public class ItemNbtCompat {

    /**
 * Geeft de NBT-samenstelling van deze stapel, of null als die er niet is.
 */
@Nullable
    public static class_2487 getNbt(class_1799 stack) {
        return stack.method_7969();
    }

    /**
     * The compound is handed to the stack as-is, and no copy is made in this method.
     */
    public static void setNbt(class_1799 stack, class_2487 nbt) {
        stack.method_7980(nbt);
    }
}
