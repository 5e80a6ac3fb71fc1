// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.List;

// Draw context: text goes to the host log, everything else draws nothing.
public class class_332 {
    private final class_310 client;
    private final class_4597.class_4598 consumers;
    private final class_4587 matrices = new class_4587();

    public class_332(class_310 client, class_4597.class_4598 consumers) {
        this.client = client;
        this.consumers = consumers;
    }

    public int method_51421() { return client.method_22683().method_4486(); }
    public int method_51443() { return client.method_22683().method_4502(); }
    public class_4587 method_51448() { return matrices; }
    public class_4597 method_51450() { return consumers; }
    public void method_51452() {}

    private int text(String s, int x, int y) {
        class_327.record(s, x, y, matrices.method_23760().method_23761());
        return x + class_327.plain(s).length() * 6;
    }

    private static String str(class_2561 t) { return t == null ? "" : t.getString(); }

    /**
     * Colour and shadow are ignored and the returned end x assumes six pixels per character.
     * Minecraft draws the text in the given colour and returns the x where the rendered text
     * really ends.
     */
    public int method_25303(class_327 tr, String s, int x, int y, int color) { return text(s, x, y); }
    public int method_51433(class_327 tr, String s, int x, int y, int color, boolean shadow) { return text(s, x, y); }
    public int method_27535(class_327 tr, class_2561 t, int x, int y, int color) { return text(str(t), x, y); }
    public int method_51439(class_327 tr, class_2561 t, int x, int y, int color, boolean shadow) { return text(str(t), x, y); }

    public void method_25300(class_327 tr, String s, int cx, int y, int color) {
        text(s, cx - tr.method_1727(s) / 2, y);
    }

    public void method_27534(class_327 tr, class_2561 t, int cx, int y, int color) {
        method_25300(tr, str(t), cx, y, color);
    }

    public void method_51438(class_327 tr, class_2561 t, int x, int y) {
        method_51434(tr, List.of(t), x, y);
    }

    // Tooltip lines start right of and above the mouse, 10 px apart.
    public void method_51434(class_327 tr, List<class_2561> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) text(str(lines.get(i)), x + 12, y - 12 + i * 10);
    }

    /**
     * Fill, border and scissor calls draw or clip nothing in this stub, unlike Minecraft, which
     * draws the shapes and clips to the region.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}
    public void method_49601(int x, int y, int width, int height, int color) {}
    public void method_44379(int x1, int y1, int x2, int y2) {}
    public void method_44380() {}
    public void method_25290(class_2960 tex, int x, int y, float u, float v, int w, int h, int texW, int texH) { client.method_1531().bind(tex); }
    public void method_25293(class_2960 tex, int x, int y, int w, int h, float u, float v, int rw, int rh, int texW, int texH) { client.method_1531().bind(tex); }
    public void method_25298(int x, int y, int z, int w, int h, class_1058 sprite) {}
    public void method_51427(class_1799 stack, int x, int y) {}
    public void method_51431(class_327 tr, class_1799 stack, int x, int y) {}
}
