// Stand-in for LWJGL's OpenGL 1.1 binding: no GPU here, so calls do nothing and reads give blank pixels.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;

public final class GL11 {
    private GL11() {}

    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_UNSIGNED_BYTE = 0x1401;
    public static final int GL_RGBA = 0x1908;

    public static void glFinish() {}

    /**
     * Writes zeros, unlike OpenGL, which reads the framebuffer.
     */
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
        for (int i = pixels.position(); i < pixels.limit(); i++) pixels.put(i, (byte) 0);
    }
}
