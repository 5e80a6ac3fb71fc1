// Stand-in for LWJGL's GLFW binding: key and mouse state come from what the host marks down.
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GLFW {
    private GLFW() {}

    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;

    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;

    public static final int GLFW_KEY_C = 67;
    public static final int GLFW_KEY_I = 73;
    public static final int GLFW_KEY_M = 77;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_TAB = 258; // the host holds it to show the tab list
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_F6 = 295;
    public static final int GLFW_KEY_F7 = 296;
    public static final int GLFW_KEY_F8 = 297;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;

    private static final Set<Integer> KEYS_DOWN = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> BUTTONS_DOWN = ConcurrentHashMap.newKeySet();

    /** Host hook: marks a key down or up. */
    public static void setKey(int key, boolean down) {
        if (down) KEYS_DOWN.add(key); else KEYS_DOWN.remove(key);
    }

    /** Host hook: marks a mouse button down or up. */
    public static void setMouseButton(int button, boolean down) {
        if (down) BUTTONS_DOWN.add(button); else BUTTONS_DOWN.remove(button);
    }

    /**
     * The window argument is ignored here, unlike GLFW, which reads that window's state and
     * rejects invalid keys.
     */
    public static int glfwGetKey(long window, int key) {
        return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
