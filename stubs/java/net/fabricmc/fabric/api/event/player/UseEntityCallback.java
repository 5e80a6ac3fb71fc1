// Stand-in for the Fabric API entity use callback; the first result other than pass (class_1269.field_5811) wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3966;
import net.minecraft.class_638;

@FunctionalInterface
public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = new Event<>(ls -> (player, world, hand, entity, hitResult) -> {
        for (UseEntityCallback l : ls) {
            class_1269 r = l.interact(player, world, hand, entity, hitResult);
            if (r != class_1269.field_5811) return r;
        }
        return class_1269.field_5811;
    });

    /**
     * Fabric passes the general world type and fires on both sides; this stub takes the client
     * world.
     */
    class_1269 interact(class_1657 player, class_638 world, class_1268 hand, class_1297 entity, class_3966 hitResult);
}
