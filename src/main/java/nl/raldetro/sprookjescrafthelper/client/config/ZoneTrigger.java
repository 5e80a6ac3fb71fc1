package nl.raldetro.sprookjescrafthelper.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Het blok dat een preshow-zone activeert: "barrier_appear", "barrier_disappear" of "door_close".
 */
@Environment(EnvType.CLIENT)
public class ZoneTrigger {
    public int x;
    public int y;
    public int z;
    public String type;

    public ZoneTrigger() {}
}
