// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** An armor stand. */
public class class_1531 extends class_1309 {
    public boolean small, showArms, hideBasePlate;

    public class_1531(class_638 world) {
        super(new class_1297.class_1299("minecraft:armor_stand"), world);
    }

    public boolean method_6914() { return small; }

    public boolean method_6929() { return showArms; }

    public boolean method_6901() { return hideBasePlate; }
}
