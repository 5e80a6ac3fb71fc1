// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** How an advancement is shown: icon, title, description, background, frame, hidden flag, position. */
public class class_185 {
    private final class_1799 icon;
    private final class_2561 title;
    private final class_2561 description;
    public final class_2960 background;
    private final class_189 frame;
    private final boolean hidden;
    private float x;
    private float y;

    /**
     * showToast and announceToChat are dropped here; Minecraft's display keeps both.
     */
    public class_185(class_1799 icon, class_2561 title, class_2561 description, class_2960 background,
            class_189 frame, boolean showToast, boolean announceToChat, boolean hidden) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.background = background;
        this.frame = frame;
        this.hidden = hidden;
    }

    public void method_816(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public class_2561 method_811() { return title; }

    public class_2561 method_817() { return description; }

    public class_189 method_815() { return frame; }

    public boolean method_824() { return hidden; }

    public class_1799 method_821() { return icon; }

    public float method_818() { return x; }

    public float method_819() { return y; }
}
