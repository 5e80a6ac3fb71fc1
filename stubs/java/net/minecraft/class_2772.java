// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** Tab-list header/footer packet. */
public class class_2772 {
    private final class_2561 header;

    public class_2772(class_2561 header) { this.header = header; }

    public class_2561 method_11908() { return header; }
}
