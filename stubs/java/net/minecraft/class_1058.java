// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// A sprite of a texture atlas.
public class class_1058 {
    private final Contents contents;

    public class_1058(class_2960 id) {
        this.contents = new Contents(id);
    }

    public Contents method_45851() {
        return contents;
    }

    public static final class Contents {
        private final class_2960 id;

        Contents(class_2960 id) {
            this.id = id;
        }

        public class_2960 method_45816() {
            return id;
        }
    }
}
