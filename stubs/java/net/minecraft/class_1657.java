// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import host.HostLog;

/** A player: profile, inventory (which also holds the equipment) and messages. */
public class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    public boolean spectator;

    public class_1657(class_638 world, GameProfile profile) {
        super(new class_1297.class_1299("minecraft:player"), world);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile method_7334() { return profile; }

    public class_1661 method_31548() { return inventory; }

    public boolean method_7325() { return spectator; }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    @Override
    public void equipStack(class_1304 slot, class_1799 stack) { inventory.setStack(invSlot(slot), stack); }

    @Override
    public class_1799 method_6118(class_1304 slot) { return inventory.method_5438(invSlot(slot)); }

    private int invSlot(class_1304 slot) { return slot.invSlot < 0 ? inventory.field_7545 : slot.invSlot; }

    /** Shows a message to this player: in chat, or in the action bar when overlay is true. */
    public void method_7353(class_2561 message, boolean overlay) {
        HostLog.print(overlay ? "ACTIONBAR" : "CHAT", message.getString());
    }
}
