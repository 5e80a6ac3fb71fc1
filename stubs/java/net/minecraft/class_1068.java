// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// Default player skins.
public class class_1068 {
    private static final class_2960 DEFAULT = new class_2960("minecraft", "textures/entity/player/wide/steve.png");

    /**
     * Every UUID gets the Steve skin here, while the game picks the default skin from the UUID.
     */
    public static class_2960 method_4648(java.util.UUID uuid) {
        return DEFAULT;
    }

    public static class_2960 method_4649() {
        return DEFAULT;
    }
}
