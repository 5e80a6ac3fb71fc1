// Stand-in for Minecraft's com.mojang.blaze3d GlStateManager, with only the members this mod calls.
package com.mojang.blaze3d.platform;

// GL state; does nothing here.
public final class GlStateManager {
    private GlStateManager() {}

    /**
     * Does nothing here; the game's version calls glClear with the mask.
     */
    public static void _clear(int mask, boolean getError) {}
}
