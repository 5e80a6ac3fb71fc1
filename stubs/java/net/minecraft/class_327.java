// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import host.HostLog;

// Text renderer: 6 px per visible character, 9 px line height; drawn text is recorded.
public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        // Every visible character is 6 px here; Minecraft measures each glyph, so widths differ.
        return plain(text).length() * 6;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 consumers, class_6415 layerType, int background, int light) {
        record(text, x, y, matrix);
        return (int) x + method_1727(text);
    }

    // Records the text at (x, y) moved by the matrix, if any.
    static void record(String text, float x, float y, Matrix4f matrix) {
        Vector3f p = new Vector3f(x, y, 0);
        if (matrix != null) matrix.transformPosition(p);
        HostLog.drawn(plain(text), Math.round(p.x), Math.round(p.y));
    }

    // The text without its section-sign formatting codes.
    static String plain(String text) {
        if (text == null) return "";
        return text.replaceAll("\u00a7.", "");
    }

    public static final class class_6415 {
        public static final class_6415 field_33994 = new class_6415();

        private class_6415() {}
    }
}
