// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// Common screen texts.
public class class_333 {
    public static final class_2561 field_18967 = class_2561.method_43473();
}
