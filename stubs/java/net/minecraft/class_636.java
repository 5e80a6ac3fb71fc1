// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;

/** The player's interactions; entity use goes through Fabric's use-entity event. */
public class class_636 {
    private class_1934 gameMode = class_1934.SURVIVAL;

    /** Game mode. */
    public enum class_1934 {
        SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

        public String method_8381() { return name().toLowerCase(); }
    }

    public void setGameMode(class_1934 mode) { gameMode = mode; }

    public class_1934 method_2920() { return gameMode; }

    /** Use an entity at the hit location. */
    public class_1269 method_2917(class_1657 player, class_1297 entity, class_3966 hitResult, class_1268 hand) {
        return UseEntityCallback.EVENT.invoker().interact(player, player.method_37908(), hand, entity, hitResult);
    }

    /** Use an entity. */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        return UseEntityCallback.EVENT.invoker().interact(player, player.method_37908(), hand, entity, null);
    }

    /** Use the held item: the server would answer; nothing happens here. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    /** Click a slot of an open container: the server would answer; nothing happens here. */
    public void method_2906(int syncId, int slot, int button, class_1713 action, class_1657 player) {}
}
