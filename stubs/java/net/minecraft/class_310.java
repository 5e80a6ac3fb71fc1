// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import host.HostLog;

/** The game client: what the mod reads from it, the open screen and the main-thread task queue. */
public class class_310 {
    public static final boolean field_1703 = false; // not on macOS
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_1297 field_1692;
    public class_636 field_1761;
    public final class_327 field_1772 = new class_327();
    public final Options field_1690 = new Options();
    public final Mouse field_1729 = new Mouse();

    // Set by the host.
    public class_634 networkHandler;
    public ServerEntry serverEntry;
    public class_1297 cameraEntity;

    private final Window window = new Window();
    private final class_3300 resourceManager = new class_3300();
    private final Sounds sounds = new Sounds();
    private final BlockColors blockColors = new BlockColors();
    private final BlockModels blockModels = new BlockModels();
    private final Textures textures = new Textures();
    private final Toasts toasts = new Toasts();
    private final Buffers buffers = new Buffers();
    private final class_6367 framebuffer = new class_6367(window.width, window.height, true, field_1703);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() {
        instance = this;
    }

    /** The client; made on first use if the host has not made one. */
    public static synchronized class_310 method_1551() {
        // Made on demand here; Minecraft's getInstance only returns the client made at start-up.
        if (instance == null) new class_310();
        return instance;
    }

    /** Opens a screen (null closes it): the old one is removed, the new one initialised at the scaled size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.remove(field_1755).invoker().onRemove(field_1755);
        }
        // A null screen stays null here; Minecraft opens the title screen when no world is loaded,
        // or the death screen when the player is dead.
        field_1755 = screen;
        HostLog.print("SCREEN", screen == null ? "geen" : screen.getClass().getSimpleName());
        if (screen != null) {
            screen.init(this, window.method_4486(), window.method_4502());
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker()
                .afterInit(this, screen, window.method_4486(), window.method_4502());
        }
    }

    /** Queues work for the main thread; runTasks runs it. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host, each tick: runs the queued work. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public class_634 method_1562() { return networkHandler; }

    public ServerEntry method_1558() { return serverEntry; }

    /** The entity the camera follows: the player unless the host set another. */
    public class_1297 method_1560() { return cameraEntity != null ? cameraEntity : field_1724; }

    public Window method_22683() { return window; }

    public class_3300 method_1478() { return resourceManager; }

    public Sounds method_1483() { return sounds; }

    public BlockColors method_1505() { return blockColors; }

    public class_6367 method_1522() { return framebuffer; }

    public Textures method_1531() { return textures; }

    public BlockModels method_1541() { return blockModels; }

    /** Sprite lookup of an atlas. */
    public Function<class_2960, class_1058> method_1549(class_2960 atlas) { return class_1058::new; }

    public Toasts method_1566() { return toasts; }

    public Buffers method_22940() { return buffers; }

    /** Game options: the key bindings and flags the mod reads. */
    public static final class Options {
        public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340, "key.categories.movement");
        public final class_304 field_1907 = new class_304("key.playerlist", class_3675.class_307.field_1668, 258, "key.categories.multiplayer");
        /** Debug HUD shown. */
        public boolean field_1866;

        /** Saves the options; there is no options file here. */
        public void method_1640() {}
    }

    /** Mouse position in window pixels; the host sets it. */
    public static final class Mouse {
        public double x;
        public double y;

        public double method_1603() { return x; }

        public double method_1604() { return y; }
    }

    /** The game window: framebuffer size and GUI scale. */
    public static final class Window {
        public int width = 1280;
        public int height = 720;
        public int scale = 2;

        public int method_4486() { return (width + scale - 1) / scale; }

        public int method_4502() { return (height + scale - 1) / scale; }

        public int method_4480() { return width; }

        /** GLFW window handle (the GLFW stand-in ignores it). */
        public long method_4490() { return 1L; }
    }

    /** The server entry of the current connection. */
    public static final class ServerEntry {
        public final String field_3761;

        public ServerEntry(String address) { this.field_3761 = address; }
    }

    /** Sound manager: nothing is heard; each sound played is printed. */
    public static final class Sounds {
        public void method_4873(class_1109 sound) { HostLog.print("SOUND", sound.sound + " pitch " + sound.pitch); }
    }

    /** Block colour providers: none registered, so no tint (-1). */
    public static final class BlockColors {
        /**
         * Always -1 here, even for grass, leaves and water, which Minecraft tints.
         */
        public int method_1697(class_2680 state, class_638 world, class_2338 pos, int tintIndex) { return -1; }
    }

    /** Block models: there are none here, so no particle sprite. */
    public static final class BlockModels {
        public Model method_3349(class_2680 state) { return new Model(null); }

        public record Model(class_1058 sprite) {
            public class_1058 method_4711() { return sprite; }
        }
    }

    /** Texture manager: keeps the registered textures by id. */
    public static final class Textures {
        public final Map<class_2960, class_1043> registered = new HashMap<>();
        private final Set<class_2960> missing = new HashSet<>();

        public void method_4616(class_2960 id, class_1043 texture) { registered.put(id, texture); }

        /**
         * A texture drawn: a registered one, else loaded from its resource; the game logs one it can't load.
         * The stand-in has no vanilla or server resource pack, so only other namespaces are checked.
         */
        public void bind(class_2960 id) {
            if (!registered.containsKey(id) && !id.method_12836().equals("minecraft")
                    && method_1551().method_1478().method_14486(id).isEmpty() && missing.add(id)) {
                HostLog.print("HOST", "missing texture " + id);
            }
        }
    }

    /** Toast manager: keeps the toasts shown. */
    public static final class Toasts {
        public final List<class_367> shown = new ArrayList<>();

        public void method_1999(class_367 toast) { shown.add(toast); }
    }

    /** Buffer builders: the entity vertex consumers. */
    public static final class Buffers {
        private final class_4597.class_4598 consumers = new class_4597.class_4598();

        public class_4597.class_4598 method_23000() { return consumers; }
    }
}
