// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player as the client sees it. */
public class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** Skin texture: the default skin for this player's id. */
    public class_2960 method_3117() { return class_1068.method_4648(method_5667()); }
}
