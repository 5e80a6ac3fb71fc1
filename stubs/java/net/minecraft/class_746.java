// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The local player, with the connection it sends through. */
public class class_746 extends class_742 {
    public final class_634 field_3944;

    public class_746(class_638 world, GameProfile profile, class_634 networkHandler) {
        super(world, profile);
        this.field_3944 = networkHandler;
    }
}
