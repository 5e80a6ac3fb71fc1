// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** A scoreboard objective (only passed along here). */
public class class_266 {
}
