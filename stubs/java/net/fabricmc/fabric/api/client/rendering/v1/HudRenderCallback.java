// Stand-in for the Fabric API HUD render callback.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(ls -> (context, tickDelta) -> {
        for (HudRenderCallback l : ls) l.onHudRender(context, tickDelta);
    });

    void onHudRender(class_332 context, float tickDelta);
}
