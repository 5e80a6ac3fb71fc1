// Stand-in for the game: runs the mod's entry points like the Fabric loader, then the game loop on host events.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2772;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** Game side (loaded by host.start.GameClassLoader); called by host.start.Session. */
public final class Game {
    private interface Event {
        void run(String arg) throws Exception;
    }

    private final Map<String, Event> events = new HashMap<>();

    private Game() {
        events.put("tick", arg -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg)));
        events.put("wait", arg -> Thread.sleep(Long.parseLong(arg)));
        events.put("header", this::header);
    }

    public static void run(BufferedReader in, PrintStream out, boolean datagen) throws IOException {
        HostLog.out = out::println;
        FabricLoader loader = FabricLoader.getInstance();
        if (datagen) {
            FabricDataGenerator generator = new FabricDataGenerator();
            for (DataGeneratorEntrypoint e : loader.getEntrypoints("fabric-datagen", DataGeneratorEntrypoint.class)) {
                e.onInitializeDataGenerator(generator);
            }
            HostLog.print("DATAGEN", "packs created: " + generator.packs.size());
            return;
        }
        for (ModInitializer e : loader.getEntrypoints("main", ModInitializer.class)) e.onInitialize();
        for (ClientModInitializer e : loader.getEntrypoints("client", ClientModInitializer.class)) e.onInitializeClient();
        new Game().loop(in);
    }

    /** One event a line: `name args`; blank lines and `#` comments are skipped. */
    private void loop(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String arg = space < 0 ? "" : line.substring(space + 1).strip();
            Event event = events.get(name);
            if (event == null) {
                HostLog.print("HOST", "unknown event: " + name);
                continue;
            }
            try {
                event.run(arg);
            } catch (Exception e) {
                HostLog.print("HOST", name + " failed: " + e);
                e.printStackTrace();
            }
        }
    }

    private static class_310 client() {
        return class_310.method_1551();
    }

    /** N game ticks: the work queued with execute(), then the end-of-tick listeners. */
    private void tick(int n) {
        class_310 client = client();
        for (int i = 0; i < n; i++) {
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
    }

    /** `header LINE\nLINE...`: the server's tab-list header packet, handled by the network handler. */
    private void header(String arg) {
        class_634 handler = client().method_1562();
        if (handler == null) {
            HostLog.print("HOST", "header: not connected");
            return;
        }
        handler.method_11105(new class_2772(class_2561.method_43470(arg.replace("\\n", "\n"))));
    }
}
