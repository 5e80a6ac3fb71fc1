// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Advancement frame. */
public enum class_189 {
    field_1249,
    field_1250,
    field_1254
}
