// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A tab-list entry. */
public class class_640 {
    private final GameProfile profile;
    private final int latency;
    private class_2561 displayName;

    public class_640(GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public void setDisplayName(class_2561 name) { displayName = name; }

    public GameProfile method_2966() { return profile; }

    public int method_2959() { return latency; }

    public class_2561 method_2971() { return displayName; }

    /** Skin texture: the default skin for this player's id. */
    public class_2960 method_2968() { return class_1068.method_4648(profile.getId()); }
}
