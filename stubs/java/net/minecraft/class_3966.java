// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** The entity an interaction hit. */
public class class_3966 {
    public final class_1297 entity;

    public class_3966(class_1297 entity) { this.entity = entity; }
}
