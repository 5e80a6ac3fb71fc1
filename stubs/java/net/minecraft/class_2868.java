// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Packet telling the server which hotbar slot is selected. */
public class class_2868 {
    public final int slot;

    public class_2868(int slot) { this.slot = slot; }
}
