// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// Hands out vertex sinks per render layer; nothing is drawn.
public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    class class_4598 implements class_4597 {
        private static final class_4588 SINK = new class_4588() {};

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return SINK;
        }

        public void method_22993() {}
    }
}
