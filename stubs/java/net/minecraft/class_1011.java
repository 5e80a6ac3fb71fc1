// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

// A native image: a real pixel array, ints in ABGR order as the callers use them.
public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    // Reads a PNG (or any format ImageIO knows).
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Not an image");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = img.getRGB(x, y);
                // ARGB -> ABGR: swap red and blue
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
            }
        }
        return out;
    }

    public int method_4307() { return width; }
    public int method_4323() { return height; }

    /**
     * Coordinates are not checked here, so an x past the width reads a pixel of the next row. The
     * game's NativeImage throws for out-of-bounds coordinates.
     */
    public int method_4315(int x, int y) {
        return pixels[y * width + x];
    }

    public void method_4305(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    @Override
    public void close() {}
}
