package nl.raldetro.sprookjescrafthelper.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

/**
 * Een barrier-blok dat de preshow aanstuurt: "walk_activate", "deactivate_advance" of een fase-barrier.
 */
@Environment(EnvType.CLIENT)
public class BarrierTrigger {
    public int x;
    public int y;
    public int z;
    public String type;

    public BarrierTrigger() {}

    public class_2338 toBlockPos() {
        return new class_2338(x, y, z);
    }
}
