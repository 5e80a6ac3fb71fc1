// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// GUI lighting setup; draws nothing here.
public class class_308 {
    public static void method_24211() {}
}
