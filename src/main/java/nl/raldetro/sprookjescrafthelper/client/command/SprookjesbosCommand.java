/*
 * Builds the client-side "sprookje" command subtree to add, remove, list and upload named
 * locations kept by SprookjesbosRegistry. add records the position from client.field_1724 and the
 * world from WorldContext, remove drops a local entry by name, and push sends the registry through
 * LocationApiClient. Unlike the show commands there is no edit mode or shared state. After add and
 * remove the user is reminded to run push to upload the change.
 */
package nl.raldetro.sprookjescrafthelper.client.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosEntry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosRegistry;

@Environment(EnvType.CLIENT)
public class SprookjesbosCommand {

    /**
     * The names for add and remove are greedy strings, so they may contain spaces and take the
     * rest of the input.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> buildNode() {
        return ClientCommandManager.literal("sprookje")
                .then(ClientCommandManager.literal("add")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdAdd(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("remove")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdRemove(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> cmdList(ctx.getSource())))
                .then(ClientCommandManager.literal("push")
                        .executes(ctx -> cmdPush(ctx.getSource())));
    }

    private static int cmdAdd(FabricClientCommandSource source, String naam) {
        class_310 client = source.getClient();
        // Without client.field_1724 no position can be read, so the command fails with 0 and sends
        // no message.
        if (client.field_1724 == null) return 0;
        // An existing local entry found by findLocal blocks the add with an error before any
        // coordinates are read.
        if (SprookjesbosRegistry.findLocal(naam) != null) {
            source.sendError(class_2561.method_43470("§cEr bestaat al een sprookje met de naam §e" + naam + "§c."));
            return 0;
        }
        double x = client.field_1724.method_23317();
        double y = client.field_1724.method_23318();
        double z = client.field_1724.method_23321();
        String world = WorldContext.getWorldName();
        // The feedback reads back from the entry that add returns, not from the raw x, y, z. The
        // (int) casts truncate the coordinates, and the world tag appears only when entry.world is
        // not null.
        SprookjesbosEntry entry = SprookjesbosRegistry.add(naam, x, y, z, world);
        source.sendFeedback(class_2561.method_43470("§a✓ §fSprookje §e" + naam
                + " §ftoegevoegd op (" + (int)entry.x + ", " + (int)entry.y + ", " + (int)entry.z + ")"
                + (entry.world != null ? " §8[" + entry.world + "]" : "") + "§f."));
        source.sendFeedback(class_2561.method_43470("§7Gebruik §e/sch sprookje push §7om te uploaden naar de API."));
        return 1;
    }

    private static int cmdRemove(FabricClientCommandSource source, String naam) {
        // remove returns a boolean that tells whether a local entry was dropped. A false result
        // becomes the not-found error and a return of 0.
        if (!SprookjesbosRegistry.remove(naam)) {
            source.sendError(class_2561.method_43470("§cGeen lokaal sprookje gevonden met naam §e" + naam + "§c."));
            return 0;
        }
        source.sendFeedback(class_2561.method_43470("§a✓ §fSprookje §e" + naam + " §fverwijderd."));
        source.sendFeedback(class_2561.method_43470("§7Gebruik §e/sch sprookje push §7om de wijziging te uploaden."));
        return 1;
    }

    private static int cmdList(FabricClientCommandSource source) {
        var all = SprookjesbosRegistry.getAll();
        // An empty registry is not a failure: the command reports it and returns 1.
        if (all.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§7Geen sprookjes geconfigureerd."));
            return 1;
        }
        source.sendFeedback(class_2561.method_43470("§6Sprookjesbos (" + all.size() + "):"));
        // The numbering starts at 1, and the world tag is added only for entries that have a
        // world, the same as in the show list.
        for (int i = 0; i < all.size(); i++) {
            SprookjesbosEntry e = all.get(i);
            String worldStr = e.world != null ? " §8[" + e.world + "]" : "";
            source.sendFeedback(class_2561.method_43470("§7  " + (i + 1) + ". §f" + e.name
                    + " §8(" + (int)e.x + ", " + (int)e.y + ", " + (int)e.z + ")" + worldStr));
        }
        return 1;
    }

    /**
     * The count is taken before the upload begins. Each message LocationApiClient passes to the
     * callback becomes feedback, and the command returns 1 whatever those messages report.
     */
    private static int cmdPush(FabricClientCommandSource source) {
        int count = SprookjesbosRegistry.getAll().size();
        source.sendFeedback(class_2561.method_43470("§7[SCH] Uploaden " + count + " sprookjes naar de API..."));
        LocationApiClient.pushSprookjesbos(msg -> source.sendFeedback(class_2561.method_43470(msg)));
        return 1;
    }
}
