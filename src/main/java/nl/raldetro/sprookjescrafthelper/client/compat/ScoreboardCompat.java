/*
 * Wraps one scoreboard call so callers can look up a player's team by name through a single static
 * method.
 */
package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_268;
import net.minecraft.class_269;

import org.jetbrains.annotations.Nullable;

/**
 * Compat: scoreboard team lookup door speler naam.
 */
@Environment(EnvType.CLIENT)
public class ScoreboardCompat {

    /**
     * Returns null when the lookup finds nothing, so callers must check.
     */
    @Nullable
    public static class_268 getPlayerTeam(class_269 scoreboard, String playerName) {
        return scoreboard.method_1164(playerName);
    }
}
