package nl.raldetro.sprookjescrafthelper.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tab-list rendering tweaks:
 *
 * 1. Flushes the pending DrawContext batch before the tab list is rendered.
 *
 * 2. Background darker:
 *    Raise the default alpha from 0x80 → 0xD0.
 *
 * 3. Draws a gold border around the avatars of mod users.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public class PlayerListHudMixin {

    /**
     * ARGB with alpha 0xC0, about 75 % opaque.
     */
    private static final int GOLD = 0xC0_FFD700;

    /** Raise background alpha from 50 % (0x80) to about 81 % (0xD0). */
    @ModifyConstant(method = "method_1919", constant = @Constant(intValue = 0x80000000))
    private int sch$darkenBackground(int original) {
        // Only the constant 0x80000000 (black at 50 % alpha) is replaced; other colours in the
        // method keep their values.
        return 0xD0000000;
    }

    /**
     * Flush the DrawContext vertex batch before the tab list is rendered.
     */
    @Inject(method = "method_1919", at = @At("HEAD"))
    private void sch$flushBeforeRender(class_332 context, int scaledWindowWidth,
                                       class_269 scoreboard, class_266 objective,
                                       CallbackInfo ci) {
        // Draws already queued are submitted first, so they are not mixed into the tab list's
        // batch.
        context.method_51452();
    }

    /**
     * Draw a 1-px gold border around mod-user avatars.
     * Runs at the start of entry rendering; avatar occupies [x, y, x+8, y+8].
     */
    @Inject(method = "method_1923", at = @At("HEAD"))
    private void sch$drawAvatarBorder(class_332 context, int rowWidth, int entryX, int y,
                                      class_640 entry, CallbackInfo ci) {
        // Entries whose profile id is not in the registry get no border.
        if (!ModUserRegistry.contains(entry.method_2966().getId())) return;

        // Top edge: x from entryX-1 to entryX+9 covers the 8-px avatar plus one pixel on each
        // side; e.g. entryX 10 gives 9..19.
        context.method_25294(entryX - 1, y - 1, entryX + 9, y,     GOLD);
        context.method_25294(entryX - 1, y + 8, entryX + 9, y + 9, GOLD);
        // Side edges span only y..y+8, because the corners are already covered by the top and
        // bottom bars.
        context.method_25294(entryX - 1, y,     entryX,     y + 8, GOLD);
        context.method_25294(entryX + 8, y,     entryX + 9, y + 8, GOLD);
    }
}
