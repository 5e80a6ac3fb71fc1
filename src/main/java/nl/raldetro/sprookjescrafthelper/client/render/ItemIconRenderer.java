package nl.raldetro.sprookjescrafthelper.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_6367;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * Rendert een itemstack als een 64×64 PNG en geeft deze terug als base64-string.
 * Moet vanuit de renderthread worden aangeroepen.
 */
@Environment(EnvType.CLIENT)
public class ItemIconRenderer {

    private static final int SIZE = 64;

    /**
     * Rendert de opgegeven itemstack als PNG en geeft een base64-gecodeerde string terug.
     * Retourneert null bij een lege stack, niet van de renderthread, of een fout.
     */
    public static String renderToBase64(class_1799 stack) {
        if (stack.method_7960()) return null;

        // GL calls are only valid on the render thread, so other threads get null instead of an
        // exception.
        if (!RenderSystem.isOnRenderThread()) {
            // Moet vanuit de renderthread worden aangeroepen
            System.err.println("[SCH] ItemIconRenderer: niet op render thread");
            return null;
        }

        class_310 client = class_310.method_1551();
        if (client.method_22940() == null) return null;

        // Offscreen framebuffer met dieptebuffer
        class_6367 framebuffer = new class_6367(SIZE, SIZE, true, class_310.field_1703);
        // Binds the offscreen buffer with its own viewport; every draw until the finally block
        // goes into it.
        framebuffer.method_1235(true);

        // Pixelbuffers voor 64×64 RGBA
        ByteBuffer pixelsBottomUp = null;
        ByteBuffer pixelsTopDown = null;

        try {
            // Scissor en culling uit, kleur- en dieptebuffer leegmaken
            RenderSystem.disableScissor();
            RenderSystem.disableCull();
            RenderSystem.clearColor(0f, 0f, 0f, 0f);
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);

            // Orthografische projectie over één item van 16×16 GUI-eenheden
            Matrix4f projection = new Matrix4f().setOrtho(
                    0.0F, 16.0F,
                    16.0F, 0.0F,
                    1000.0F, 21000.0F
            );
            RenderSystem.setProjectionMatrix(projection, class_8251.field_43361);

            // Modelweergave resetten en binnen het diepte-bereik van de projectie schuiven
            class_4587 mvStack = RenderSystem.getModelViewStack();
            mvStack.method_22903();
            mvStack.method_34426();
            mvStack.method_46416(0.0F, 0.0F, -11000.0F);
            RenderSystem.applyModelViewMatrix();

            try {
                class_308.method_24211();

                class_4597.class_4598 consumers =
                        client.method_22940().method_23000();

                class_332 guiContext = new class_332(client, consumers);

                // Teken het item op (0,0)
                guiContext.method_51427(stack, 0, 0);

                // Flushes the buffered item geometry; without it nothing is in the framebuffer
                // when pixels are read.
                consumers.method_22993();

                // Wachten tot alle GL-opdrachten klaar zijn
                GL11.glFinish();

                // Lees pixels terug in bottom-up RGBA-volgorde
                pixelsBottomUp = MemoryUtil.memAlloc(SIZE * SIZE * 4);
                // OpenGL returns rows starting at the bottom, hence the flip below.
                GL11.glReadPixels(0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixelsBottomUp);
                // Debug: controleert of er een niet-nul alfa-pixel is vóór de verticale flip
                boolean anyOpaque = false;
                // Only checks the first 64 pixels' alpha, and the result is not used further.
                for (int i = 3; i < Math.min(pixelsBottomUp.capacity(), 256); i += 4) {
                    if ((pixelsBottomUp.get(i) & 0xFF) > 0) { anyOpaque = true; break; }
                }

                // Verticale flip: bottom-up → top-down (STB verwacht top-down)
                pixelsTopDown = MemoryUtil.memAlloc(SIZE * SIZE * 4);
                int stride = SIZE * 4;
                for (int row = 0; row < SIZE; row++) {
                    // Row 0 of the output comes from the last row read, turning bottom-up into
                    // top-down.
                    int srcOffset = (SIZE - 1 - row) * stride;
                    int dstOffset = row * stride;
                    MemoryUtil.memCopy(
                        MemoryUtil.memAddress(pixelsBottomUp) + srcOffset,
                        MemoryUtil.memAddress(pixelsTopDown) + dstOffset,
                        stride
                    );
                }

                // Genereer PNG met STB uit de pixeldata
                AtomicReference<byte[]> result = new AtomicReference<>();
                final ByteBuffer finalPixels = pixelsTopDown;
                // STB hands the PNG data to the callback; it is copied to the Java heap because
                // the native buffer is only valid during the call.
                STBIWriteCallback writeCallback = STBIWriteCallback.create(
                    (ctx, pngData, pngSize) -> {
                        byte[] bytes = new byte[pngSize];
                        MemoryUtil.memByteBuffer(pngData, pngSize).get(bytes);
                        result.set(bytes);
                    });
                try {
                    STBImageWrite.stbi_write_png_to_func(
                        writeCallback,
                        0L, SIZE, SIZE, 4,
                        finalPixels, SIZE * 4
                    );
                } finally {
                    writeCallback.free();
                }

                byte[] png = result.get();
                if (png == null || png.length == 0) {
                    System.err.println("[SCH] ItemIconRenderer: STB PNG-schrijven mislukt voor " + stack.method_7964().getString());
                    return null;
                }

                return Base64.getEncoder().encodeToString(png);

            } finally {
                // Restores the shared model-view stack even on failure, otherwise later GUI
                // rendering would be offset.
                mvStack.method_22909();
                RenderSystem.applyModelViewMatrix();
            }

        } catch (Exception e) {
            System.err.println("[SCH] ItemIconRenderer: fout: " + e.getMessage());
            return null;
        } finally {
            // Native buffers from memAlloc are not garbage collected and must be freed here.
            if (pixelsBottomUp != null) MemoryUtil.memFree(pixelsBottomUp);
            if (pixelsTopDown != null) MemoryUtil.memFree(pixelsTopDown);
            framebuffer.method_1240();
            framebuffer.method_1238();
            // Hoofd-framebuffer herstellen
            client.method_1522().method_1235(true);
        }
    }
}
