// Stand-in for Minecraft's com.mojang.blaze3d RenderSystem, with only the members this mod calls.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.joml.Matrix4f;

import net.minecraft.class_4587;
import net.minecraft.class_8251;

// GL state calls do nothing; render calls are queued for the render thread.
public final class RenderSystem {
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();
    private static final class_4587 MODEL_VIEW = new class_4587();
    private static volatile Thread renderThread;

    private RenderSystem() {}

    // The host marks its game-loop thread as the render thread.
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void recordRenderCall(Runnable call) {
        QUEUE.add(call);
    }

    // Runs the queued render calls; the host calls this on the render thread each frame.
    public static void replayQueue() {
        Runnable r;
        while ((r = QUEUE.poll()) != null) r.run();
    }

    public static class_4587 getModelViewStack() {
        return MODEL_VIEW;
    }

    /**
     * None of these change any state here; in the game each sets GL or shader state.
     */
    public static void applyModelViewMatrix() {}
    public static void setProjectionMatrix(Matrix4f projection, class_8251 sorting) {}
    public static void setShader(Supplier<?> shader) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void disableScissor() {}
    public static void disableCull() {}
    public static void clearColor(float r, float g, float b, float a) {}
    public static void clearDepth(double depth) {}
    public static void clear(int mask, boolean getError) {}
}
