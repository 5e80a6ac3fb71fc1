// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// A texture backed by a native image; uploads do nothing.
public class class_1043 implements AutoCloseable {
    private final class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public void method_4524() {}

    @Override
    public void close() {}
}
