// Stand-in for the Fabric API client command source; feedback and errors go to the host's chat output.
package net.fabricmc.fabric.api.client.command.v2;

import host.HostLog;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class FabricClientCommandSource {
    FabricClientCommandSource() {}

    public void sendFeedback(class_2561 message) {
        HostLog.print("CHAT", message.getString());
    }

    /**
     * Printed just like feedback; Fabric shows errors in red.
     */
    public void sendError(class_2561 message) {
        HostLog.print("CHAT", message.getString());
    }

    public class_310 getClient() {
        return class_310.method_1551();
    }
}
