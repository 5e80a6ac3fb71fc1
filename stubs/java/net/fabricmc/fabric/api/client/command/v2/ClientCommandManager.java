// Stand-in for the Fabric API client command manager: builders, and the dispatcher the host runs typed lines through.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import host.HostLog;

public final class ClientCommandManager {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource();
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandManager() {}

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The client dispatcher; made on first use by firing the registration event. */
    public static synchronized CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            // Fired once, on first use, with a null registry access; Fabric fires it on joining a
            // world, with that world's registry access.
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        }
        return dispatcher;
    }

    /**
     * Host hook: runs a typed line (leading '/' optional). Returns false when its first word is no
     * client command, so the host sends the line to the server instead.
     */
    public static boolean executeCommand(String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        CommandDispatcher<FabricClientCommandSource> d = getActiveDispatcher();
        if (d.getRoot().getChild(input.split(" ", 2)[0]) == null) return false;
        try {
            d.execute(input, SOURCE);
        } catch (CommandSyntaxException e) {
            HostLog.print("CHAT", e.getMessage());
        }
        return true;
    }
}
