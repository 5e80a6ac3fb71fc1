// Stand-in for the Fabric API client command registration event.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

/** The registry access is not used by the mod, so it stays untyped here. */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(ls -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback l : ls) l.register(dispatcher, registryAccess);
    });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
