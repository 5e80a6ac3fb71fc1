package nl.raldetro.sprookjescrafthelper.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

/**
 * Een blokpositie die een attractie-timer aanstuurt (ingang, deur of eind-barrier).
 */
@Environment(EnvType.CLIENT)
public class TriggerPos {
    public int x;
    public int y;
    public int z;
    /** 0 = de deur die de preshow start, N = de deur die naar fase N+1 gaat. */
    public int phase;

    public TriggerPos() {}
    public TriggerPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public class_2338 toBlockPos() {
        return new class_2338(x, y, z);
    }
}
