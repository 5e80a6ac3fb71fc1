// Stand-in for the Fabric API item tooltip callback.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

/** The tooltip context is not read by the mod, so it stays untyped here. */
@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(ls -> (stack, context, lines) -> {
        for (ItemTooltipCallback l : ls) l.getTooltip(stack, context, lines);
    });

    void getTooltip(class_1799 stack, Object context, List<class_2561> lines);
}
