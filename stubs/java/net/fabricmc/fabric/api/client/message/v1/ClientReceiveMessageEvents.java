// Stand-in for the Fabric API client message events; a message is shown only if every listener allows it.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    public static final Event<AllowGame> ALLOW_GAME = new Event<>(ls -> (message, overlay) -> {
        for (AllowGame l : ls) if (!l.allowReceiveGameMessage(message, overlay)) return false;
        return true;
    });

    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(ls -> (message, signed, sender, params, time) -> {
        for (AllowChat l : ls) if (!l.allowReceiveChatMessage(message, signed, sender, params, time)) return false;
        return true;
    });

    @FunctionalInterface
    public interface AllowGame { boolean allowReceiveGameMessage(class_2561 message, boolean overlay); }

    /** Signed message, sender and parameters are not read by the mod, so they stay untyped here. */
    @FunctionalInterface
    public interface AllowChat {
        boolean allowReceiveChatMessage(class_2561 message, Object signedMessage, Object sender,
                                        Object params, Instant receptionTimestamp);
    }
}
