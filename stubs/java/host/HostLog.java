package host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in host: collects what the mod shows (chat, action bar, commands sent, screens, drawn
 * text) so the host can print it, one tagged line each.
 */
public final class HostLog {
    /** Where tagged lines go; the host sets it to its output. */
    public static volatile Consumer<String> out = System.out::println;
    /** Texts drawn since the last clear, as "text @x,y". */
    public static final List<String> drawn = new ArrayList<>();

    private HostLog() {}

    public static void print(String tag, String text) {
        out.accept("[" + tag + "] " + text);
    }

    public static synchronized void drawn(String text, int x, int y) {
        if (text != null && !text.isEmpty()) drawn.add(text + " @" + x + "," + y);
    }
}
