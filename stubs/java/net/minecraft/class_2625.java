// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** A sign with its front text. */
public class class_2625 extends class_2586 {
    private final class_8242 front = new class_8242();

    public class_2625(class_2338 pos) { super(pos); }

    public class_8242 method_49853() { return front; }

    /** The four lines of one side of a sign. */
    public static final class class_8242 {
        private final class_2561[] lines = new class_2561[4];

        /** Host side: set a line (0-3). */
        public void setLine(int line, class_2561 text) { lines[line] = text; }

        /**
         * filtered is ignored here; Minecraft's SignText chooses filtered or raw lines with it.
         */
        public class_2561 method_49859(int line, boolean filtered) {
            return lines[line] != null ? lines[line] : class_2561.method_43470("");
        }
    }
}
