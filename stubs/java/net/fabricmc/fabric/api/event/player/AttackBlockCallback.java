// Stand-in for the Fabric API block attack callback; the first result other than pass (class_1269.field_5811) wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_638;

/** The block face is not read by the mod, so it stays untyped here. */
@FunctionalInterface
public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = new Event<>(ls -> (player, world, hand, pos, direction) -> {
        for (AttackBlockCallback l : ls) {
            class_1269 r = l.interact(player, world, hand, pos, direction);
            if (r != class_1269.field_5811) return r;
        }
        return class_1269.field_5811;
    });

    class_1269 interact(class_1657 player, class_638 world, class_1268 hand, class_2338 pos, Object direction);
}
