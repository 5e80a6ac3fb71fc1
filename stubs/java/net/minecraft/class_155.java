// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Game constants: the game version. */
public class class_155 {
    /** A game version. */
    public record Version(String name) {
        public String method_48019() { return name; }
    }

    private static final Version VERSION = new Version("1.20.1");

    public static Version method_16673() { return VERSION; }
}
