// Stand-in for the game: runs the mod's entry points like the Fabric loader, then the game loop on host events.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1531;
import net.minecraft.class_1707;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_268;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2772;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_465;
import net.minecraft.class_476;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;

/** Game side (loaded by host.start.GameClassLoader); called by host.start.Session. */
public final class Game {
    private interface Event {
        void run(String arg) throws Exception;
    }

    private final Map<String, Event> events = new HashMap<>();
    /** The client's advancements (the network handler's in the game). */
    private final net.minecraft.class_632 advancements = new net.minecraft.class_632();

    private Game() {
        events.put("tick", arg -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg)));
        events.put("wait", arg -> { // `wait MS`, then until the park-data server has been quiet for a moment
            Thread.sleep(Long.parseLong(arg));
            host.server.ParkDataServer.awaitQuiet(250, 5000);
        });
        events.put("header", this::header);
        events.put("join", this::join);
        events.put("disconnect", arg -> disconnect());
        events.put("chat", arg -> message(arg.replace("\\n", "\n"), false));
        events.put("actionbar", arg -> message(arg, true));
        events.put("command", this::command);
        events.put("key", this::key);
        events.put("mouse", this::mouse);
        events.put("click", this::click);
        events.put("scroll", this::scroll);
        events.put("pos", this::pos);
        events.put("mount", arg -> mount());
        events.put("dismount", arg -> client().field_1724.stopRiding());
        events.put("slot", this::slot);
        events.put("container", this::container);
        events.put("cslot", this::containerSlot);
        events.put("cnbt", this::containerNbt);
        events.put("block", this::block);
        events.put("sign", this::sign);
        events.put("blockclick", this::blockClick);
        events.put("tab", this::tab);
        events.put("look", this::look);
        events.put("equip", this::equip);
        events.put("pause", arg -> client().method_1507(new class_433()));
        events.put("close", arg -> client().method_1507(null));
        events.put("reload", arg -> ResourceManagerHelper.reload(client().method_1478()));
        events.put("render", arg -> render(arg.equals("fills")));
        events.put("move", arg -> moveMouse(Double.parseDouble(arg.split(" ")[0]), Double.parseDouble(arg.split(" ")[1])));
        events.put("drag", this::drag);
        events.put("advancement", this::advancement);
        events.put("advancements", arg -> client().method_1507(new net.minecraft.class_457(advancements)));
        events.put("interact", this::interact);
        events.put("hand", arg -> hand());
        events.put("npc", arg -> { // `npc`: an NPC (a living non-player) at the player's feet, under the crosshair
            class_1531 npc = new class_1531(client().field_1687);
            client().field_1687.addEntity(npc);
            client().field_1692 = npc;
        });
        events.put("resource", arg -> client().method_1478().resources.put(new class_2960(arg.split(" ", 2)[0]),
            new net.minecraft.class_3298(arg.split(" ", 2)[1].getBytes(java.nio.charset.StandardCharsets.UTF_8))));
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
        RenderSystem.initRenderThread();
        for (ModInitializer e : loader.getEntrypoints("main", ModInitializer.class)) e.onInitialize();
        for (ClientModInitializer e : loader.getEntrypoints("client", ClientModInitializer.class)) e.onInitializeClient();
        // The controls list: each key binding under the names the mods' lang files give it.
        Map<String, String> names = lang();
        for (class_304 b : KeyBindingHelper.BINDINGS) {
            HostLog.print("HOST", "key binding " + names.getOrDefault(b.translationKey, b.translationKey)
                + " [" + names.getOrDefault(b.category, b.category) + "]: " + b.method_16007().getString());
        }
        new Game().loop(in);
    }

    /** The texts of the translation keys in the loaded mods' assets/MOD/lang/en_us.json. */
    private static Map<String, String> lang() throws IOException {
        Map<String, String> names = new HashMap<>();
        for (String mod : FabricLoader.getInstance().modIds()) {
            var file = client().method_1478().method_14486(new class_2960(mod, "lang/en_us.json"));
            if (file.isEmpty()) continue;
            try (var reader = new java.io.InputStreamReader(file.get().method_14482(), java.nio.charset.StandardCharsets.UTF_8)) {
                com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(e -> names.putIfAbsent(e.getKey(), e.getValue().getAsString()));
            }
        }
        return names;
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
            RenderSystem.replayQueue();
            if (client.field_1687 != null) client.field_1687.tick();
            // Only END_CLIENT_TICK fires; Fabric also fires START_CLIENT_TICK at the start of each
            // client tick, so a listener on that event never runs in this stub.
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

    /** `join ADDRESS [NAME]`: connects to a server; the world, the player and the tab list start empty. */
    private void join(String arg) {
        String[] a = arg.split(" ");
        class_310 client = client();
        class_638 world = new class_638(new class_2960("minecraft", "overworld"));
        class_634 handler = new class_634();
        GameProfile profile = new GameProfile(UUID.randomUUID(), a.length > 1 ? a[1] : "Speler");
        class_746 player = new class_746(world, profile, handler);
        world.addEntity(player);
        handler.playerList.put(profile.getId(), new class_640(profile, 1));
        client.field_1687 = world;
        client.field_1724 = player;
        client.field_1761 = new class_636();
        client.networkHandler = handler;
        client.serverEntry = new class_310.ServerEntry(a[0]);
        // The packet sender argument is null here, while Fabric passes the connection's sender.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, client);
    }

    private void disconnect() {
        class_310 client = client();
        if (client.networkHandler == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.networkHandler, client);
        client.method_1507(null);
        client.field_1724 = null;
        client.field_1687 = null;
        client.field_1761 = null;
        client.field_1692 = null;
        client.networkHandler = null;
        client.serverEntry = null;
    }

    /** A game message from the server; shown unless a listener hides it. */
    private void message(String text, boolean overlay) {
        class_2561 msg = class_2561.method_43470(text);
        // Only ALLOW_GAME runs; Fabric then also fires GAME for a shown message or GAME_CANCELED
        // for a hidden one, and this stub fires neither.
        if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(msg, overlay)) {
            HostLog.print(overlay ? "ACTIONBAR" : "CHAT", msg.getString());
        }
    }

    /** A typed command: a client command runs here, any other goes to the server. */
    private void command(String line) {
        if (!ClientCommandManager.executeCommand(line)) {
            client().method_1562().method_45730(line.startsWith("/") ? line.substring(1) : line);
        }
    }

    private static int keyCode(String name) throws ReflectiveOperationException {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
    }

    /** `key NAME down|up`: to the open screen, else to the key bindings; GLFW sees it either way. */
    private void key(String arg) throws ReflectiveOperationException {
        String[] a = arg.split(" ");
        int code = keyCode(a[0]);
        boolean down = a.length < 2 || a[1].equals("down");
        GLFW.setKey(code, down);
        class_437 screen = client().field_1755;
        if (screen == null) {
            class_304.onKey(code, down);
        } else if (down) {
            screen.method_25404(code, 0, 0);
            // Only afterKeyPress fires, and with a screen open a key release reaches neither the
            // screen nor any screen event; Fabric also fires allowKeyPress and beforeKeyPress and
            // has release events of its own.
            ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, code, 0, 0);
        }
    }

    private static int button(String name) {
        return name.equals("right") ? 1 : name.equals("middle") ? 2 : 0;
    }

    /** `mouse left|right down|up`: a mouse button in the world. */
    private void mouse(String arg) {
        String[] a = arg.split(" ");
        GLFW.setMouseButton(button(a[0]), a.length < 2 || a[1].equals("down"));
    }

    /** `click X Y [left|right]`: a click in the open screen, at scaled screen coordinates. */
    private void click(String arg) {
        String[] a = arg.split(" ");
        double x = Double.parseDouble(a[0]);
        double y = Double.parseDouble(a[1]);
        int button = a.length > 2 ? button(a[2]) : 0;
        class_437 screen = client().field_1755;
        if (screen == null) {
            HostLog.print("HOST", "click: no screen open");
            return;
        }
        moveMouse(x, y);
        screen.method_25402(x, y, button);
        screen.method_25406(x, y, button);
        // Only afterMouseClick fires; Fabric's allowMouseClick and beforeMouseClick and its
        // mouse-release events are not fired here.
        ScreenMouseEvents.afterMouseClick(screen).invoker().afterMouseClick(screen, x, y, button);
    }

    /** `scroll X Y AMOUNT` in the open screen. */
    private void scroll(String arg) {
        String[] a = arg.split(" ");
        double x = Double.parseDouble(a[0]);
        double y = Double.parseDouble(a[1]);
        moveMouse(x, y);
        // No ScreenMouseEvents scroll event fires, though Fabric has allow, before and after
        // scroll events.
        if (client().field_1755 != null) client().field_1755.method_25401(x, y, Double.parseDouble(a[2]));
    }

    private void moveMouse(double x, double y) {
        class_310 client = client();
        int scale = client.method_22683().scale;
        client.field_1729.x = x * scale;
        client.field_1729.y = y * scale;
    }

    /** `pos X Y Z`: the player's position. */
    private void pos(String arg) {
        String[] a = arg.split(" ");
        client().field_1724.setPos(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
    }

    /** `mount`: the player gets on a ride seat at its position. */
    private void mount() {
        class_746 player = client().field_1724;
        class_1531 seat = new class_1531(client().field_1687);
        seat.setPos(player.method_23317(), player.method_23318(), player.method_23321());
        client().field_1687.addEntity(seat);
        player.startRiding(seat);
    }

    /** An item stack from `ID [NAME][|LORE|LORE...]`. */
    private static class_1799 stack(String[] a, int from) {
        class_1799 stack = new class_1799(class_1792.byId(a[from]));
        if (a.length > from + 1) {
            String[] parts = String.join(" ", java.util.Arrays.copyOfRange(a, from + 1, a.length)).split("\\|");
            if (!parts[0].isEmpty()) stack.setCustomName(class_2561.method_43470(parts[0]));
            List<class_2561> lore = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) lore.add(class_2561.method_43470(parts[i]));
            if (!lore.isEmpty()) stack.setLore(lore);
        }
        return stack;
    }

    /** `slot N ID [NAME][|LORE...]`: an inventory slot of the player. */
    private void slot(String arg) {
        String[] a = arg.split(" ");
        client().field_1724.method_31548().setStack(Integer.parseInt(a[0]), stack(a, 1));
    }

    /** `container ROWS TITLE`: the server opens a chest-like screen. */
    private void container(String arg) {
        String[] a = arg.split(" ", 2);
        class_1707 handler = new class_1707(1, Integer.parseInt(a[0]));
        client().method_1507(new class_476(handler, class_2561.method_43470(a.length > 1 ? a[1] : "")));
    }

    /** `cslot N ID [NAME][|LORE...]`: a slot of the open container. */
    private void containerSlot(String arg) {
        String[] a = arg.split(" ");
        if (!(client().field_1755 instanceof class_465 screen)) {
            HostLog.print("HOST", "cslot: no container open");
            return;
        }
        screen.method_17577().method_7611(Integer.parseInt(a[0])).setStack(stack(a, 1));
    }

    /** `cnbt N KEY VALUE`: an NBT tag on the open container's slot N (a whole number is stored as an int). */
    private void containerNbt(String arg) {
        String[] a = arg.split(" ", 3);
        if (!(client().field_1755 instanceof class_465 screen)) {
            HostLog.print("HOST", "cnbt: no container open");
            return;
        }
        class_1799 stack = screen.method_17577().method_7611(Integer.parseInt(a[0])).method_7677();
        net.minecraft.class_2487 nbt = stack.method_7969() != null ? stack.method_7969() : new net.minecraft.class_2487();
        String value = a.length > 2 ? a[2] : "";
        if (value.matches("-?\\d+")) nbt.putInt(a[1], Integer.parseInt(value));
        else nbt.putString(a[1], value);
        stack.method_7980(nbt);
    }

    private static class_2338 blockPos(String[] a) {
        return new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
    }

    /** `block X Y Z ID [open]`: a block changes in the world. */
    private void block(String arg) {
        String[] a = arg.split(" ");
        class_2680 state = class_2246.byId(a[3]).defaultState();
        if (a.length > 4) state = state.with(class_2741.field_12537, a[4].equals("open"));
        client().field_1687.setBlock(blockPos(a), state);
    }

    /** `sign X Y Z LINE|LINE|LINE|LINE`: a sign with its front text. */
    private void sign(String arg) {
        String[] a = arg.split(" ", 4);
        class_2338 pos = blockPos(a);
        client().field_1687.setBlock(pos, class_2246.byId("minecraft:oak_sign").defaultState());
        class_2625 sign = new class_2625(pos);
        String[] lines = (a.length > 3 ? a[3] : "").split("\\|", -1);
        for (int i = 0; i < Math.min(4, lines.length); i++) sign.method_49853().setLine(i, class_2561.method_43470(lines[i]));
        client().field_1687.setBlockEntity(sign);
    }

    /** `blockclick X Y Z`: the player hits a block. */
    private void blockClick(String arg) {
        class_310 client = client();
        // The direction is null and the returned result is ignored, so no listener can stop
        // anything here; in the game Fabric passes the hit face, and any result other than PASS
        // cancels the attack.
        AttackBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808,
            blockPos(arg.split(" ")), null);
    }

    /** `tab NAME [TEAM] [UUID]`: another player in the tab list and the world, at the local player's position. */
    private void tab(String arg) {
        String[] a = arg.split(" ");
        class_310 client = client();
        boolean withId = a.length > 1 && a[a.length - 1].matches("\\p{XDigit}{8}-[-\\p{XDigit}]{27}");
        GameProfile profile = new GameProfile(withId ? UUID.fromString(a[a.length - 1]) : UUID.randomUUID(), a[0]);
        client.networkHandler.playerList.put(profile.getId(), new class_640(profile, 20));
        class_742 other = new class_742(client.field_1687, profile);
        other.setPos(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
        client.field_1687.addEntity(other);
        if (a.length > (withId ? 2 : 1)) client.field_1687.method_8428().addPlayerToTeam(a[0], new class_268(a[1]));
    }

    /** `look NAME`: the crosshair is on that player (`look` alone: on nothing). */
    private void look(String arg) {
        class_310 client = client();
        client.field_1692 = null;
        for (class_742 p : client.field_1687.method_18456()) {
            if (p.method_5477().getString().equals(arg)) client.field_1692 = p;
        }
    }

    /** `equip NAME head|chest|legs|feet|mainhand|offhand ID [NAME][|LORE...]`: what that player wears or holds. */
    private void equip(String arg) {
        String[] a = arg.split(" ");
        net.minecraft.class_1304 slot = Map.of("head", net.minecraft.class_1304.field_6169, "chest", net.minecraft.class_1304.field_6174,
            "legs", net.minecraft.class_1304.field_6172, "feet", net.minecraft.class_1304.field_6166,
            "mainhand", net.minecraft.class_1304.field_6173, "offhand", net.minecraft.class_1304.field_6171).get(a[1]);
        for (class_742 p : client().field_1687.method_18456()) {
            if (p.method_5477().getString().equals(a[0])) p.equipStack(slot, stack(a, 2));
        }
    }

    /** `drag X Y TOX TOY`: press at X Y in the open screen, drag to TOX TOY, release there. */
    private void drag(String arg) {
        String[] a = arg.split(" ");
        double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]);
        double tx = Double.parseDouble(a[2]), ty = Double.parseDouble(a[3]);
        class_437 screen = client().field_1755;
        if (screen == null) return;
        moveMouse(x, y);
        screen.method_25402(x, y, 0);
        moveMouse(tx, ty);
        screen.method_25403(tx, ty, 0, tx - x, ty - y);
        screen.method_25406(tx, ty, 0);
    }

    /** `advancement ID PARENT|- done|open [TITLE]`: an update packet with one advancement (one criterion). */
    private void advancement(String arg) {
        String[] a = arg.split(" ", 4);
        net.minecraft.class_161 parent = null;
        for (net.minecraft.class_161 adv : advancements.method_2863().method_712()) {
            if (adv.method_688().toString().equals(a[1])) parent = adv;
        }
        net.minecraft.class_185 display = new net.minecraft.class_185(new class_1799(class_1792.byId("minecraft:book")),
            class_2561.method_43470(a.length > 3 ? a[3] : a[0]), class_2561.method_43470(""), null,
            net.minecraft.class_189.field_1254, true, false, false);
        Map<String, net.minecraft.class_175> criteria = Map.of("c", new net.minecraft.class_175());
        String[][] req = {{"c"}};
        net.minecraft.class_161 adv = new net.minecraft.class_161(new class_2960(a[0]), parent, display,
            net.minecraft.class_170.field_1167, criteria, req, false);
        if (parent != null) parent.method_690(adv);
        net.minecraft.class_167 progress = new net.minecraft.class_167();
        progress.method_727(criteria, req);
        if (a[2].equals("done")) progress.method_743("c");
        advancements.method_2861(new net.minecraft.class_2779(false, List.of(adv), Map.of(adv.method_688(), progress)));
    }

    /** `interact NAME`: the player uses (right-clicks) that player, at the spot and then the entity. */
    private void interact(String arg) {
        class_310 client = client();
        for (class_742 p : client.field_1687.method_18456()) {
            if (!p.method_5477().getString().equals(arg)) continue;
            client.field_1761.method_2917(client.field_1724, p, new class_3966(p), class_1268.field_5808);
            client.field_1761.method_2905(client.field_1724, p, class_1268.field_5808);
        }
    }

    /** `hand`: draws the first-person items of both hands; prints which are drawn. */
    private void hand() {
        class_746 player = client().field_1724;
        net.minecraft.class_759 renderer = new net.minecraft.class_759();
        for (class_1268 hand : new class_1268[] {class_1268.field_5808, class_1268.field_5810}) {
            class_1799 stack = player.method_5998(hand);
            if (stack.method_7960()) continue;
            renderer.drawnItem = null;
            renderer.method_3228(player, 1f, 0f, hand, 0f, stack, 0f, new class_4587(),
                client().method_22940().method_23000(), 0xF000F0);
            HostLog.print("HOST", (hand == class_1268.field_5808 ? "main hand: " : "off hand: ") + stack.method_7964().getString()
                + (renderer.drawnItem != null ? " drawn" : " hidden"));
        }
    }

    /** Draws a frame: the world, the HUD and the open screen; prints each text drawn. */
    private void render(boolean fills) {
        class_310 client = client();
        synchronized (HostLog.class) {
            HostLog.drawn.clear();
        }
        class_332 context = !fills ? new class_332(client, client.method_22940().method_23000())
            : new class_332(client, client.method_22940().method_23000()) {
                @Override
                public void method_25294(int x1, int y1, int x2, int y2, int color) {
                    HostLog.drawn(String.format("fill #%08X", color), x1, y1);
                }
            };
        int mx = (int) (client.field_1729.x / client.method_22683().scale);
        int my = (int) (client.field_1729.y / client.method_22683().scale);
        if (client.field_1687 != null) {
            class_4184 camera = new class_4184();
            if (client.field_1724 != null) camera.pos = client.field_1724.method_19538();
            // Only the AFTER_TRANSLUCENT phase fires; in the game Fabric fires the other
            // WorldRenderEvents phases around it each frame.
            WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(
                new WorldRenderContext(new class_4587(), camera, client.method_22940().method_23000()));
            for (class_742 p : client.field_1687.method_18456()) {
                if (p != client.field_1724) new net.minecraft.class_1007().renderName(p, new class_4587(), client.method_22940().method_23000(), 0xF000F0);
            }
            // The tick delta is fixed at 1, while the game passes each frame's partial tick.
            HudRenderCallback.EVENT.invoker().onHudRender(context, 1f);
            if (GLFW.glfwGetKey(1L, GLFW.GLFW_KEY_TAB) == GLFW.GLFW_PRESS && client.networkHandler != null) {
                new net.minecraft.class_355(client).method_1919(context, context.method_51421(), null, null); // tab list
            }
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25394(context, mx, my, 1f);
            // Fabric also fires ScreenEvents.beforeRender before the screen draws; this stub fires
            // only afterRender.
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, mx, my, 1f);
        }
        synchronized (HostLog.class) {
            for (String text : HostLog.drawn) HostLog.print("DRAW", text);
        }
    }
}
