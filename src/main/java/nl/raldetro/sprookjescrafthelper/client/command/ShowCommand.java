/*
 * Builds the client-side "show" command subtree and runs its subcommands against ShowRegistry,
 * which holds named ShowEntry records with x, y, z, an optional world and coinsPerShow. Lookups by
 * name ignore case and take the first match. The static editShow field holds the entry in edit
 * mode: add and edit set it, exit clears it, removing that same entry clears it, and info and
 * setcoins act only on it. Commands that change an existing entry call ShowRegistry.save
 * afterwards. push hands the registry to LocationApiClient and shows each message it passes back
 * as feedback.
 */
package nl.raldetro.sprookjescrafthelper.client.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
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
import nl.raldetro.sprookjescrafthelper.client.show.ShowEntry;
import nl.raldetro.sprookjescrafthelper.client.show.ShowRegistry;

@Environment(EnvType.CLIENT)
public class ShowCommand {

    /**
     * Entry in edit mode, shared by every subcommand and kept only in this static field. It is
     * null when no show is selected, and it stays set until exit, removal of the same object, or
     * another add or edit replaces it.
     */
    private static ShowEntry editShow = null;

    /**
     * Gate for commands that need a selected show. When editShow is null it sends the error that
     * tells the user to run edit and returns null, so callers only return 0 and send no second
     * message.
     */
    private static ShowEntry getEditShow(FabricClientCommandSource source) {
        if (editShow == null) {
            source.sendError(class_2561.method_43470("§cGeen show geselecteerd. Gebruik §e/sch show edit <naam>§c."));
            return null;
        }
        return editShow;
    }

    /**
     * Most name arguments are greedy strings, so a show name may contain spaces and takes the rest
     * of the input. setworld is the exception: its naam is a single word so the world can follow
     * it, which means setworld cannot reach names that contain spaces. addentrance and setpos both
     * call cmdSetPos. setcoins rejects negative amounts at parse time through integer(0).
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> buildNode() {
        return ClientCommandManager.literal("show")
                .then(ClientCommandManager.literal("add")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdAdd(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("addentrance")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdSetPos(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("setpos")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdSetPos(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("remove")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdRemove(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> cmdList(ctx.getSource())))
                .then(ClientCommandManager.literal("setworld")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.word())
                                .then(ClientCommandManager.argument("world", StringArgumentType.greedyString())
                                        .executes(ctx -> cmdSetWorld(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "naam"),
                                                StringArgumentType.getString(ctx, "world"))))))
                .then(ClientCommandManager.literal("edit")
                        .then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
                                .executes(ctx -> cmdEdit(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "naam")))))
                .then(ClientCommandManager.literal("exit")
                        .executes(ctx -> cmdExit(ctx.getSource())))
                .then(ClientCommandManager.literal("info")
                        .executes(ctx -> cmdInfo(ctx.getSource())))
                .then(ClientCommandManager.literal("setcoins")
                        .then(ClientCommandManager.argument("bedrag", IntegerArgumentType.integer(0))
                                .executes(ctx -> cmdSetCoins(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "bedrag")))))
                .then(ClientCommandManager.literal("push")
                        .executes(ctx -> cmdPush(ctx.getSource())));
    }

    /**
     * The count is read before the upload starts and only reports how many entries are sent. Each
     * message LocationApiClient passes to the callback is sent as feedback, and the command
     * returns 1 whatever those messages say.
     */
    private static int cmdPush(FabricClientCommandSource source) {
        int count = ShowRegistry.getAll().size();
        source.sendFeedback(class_2561.method_43470("§7[SCH] Uploaden " + count + " shows naar de API..."));
        LocationApiClient.pushShows(msg -> source.sendFeedback(class_2561.method_43470(msg)));
        return 1;
    }

    private static int cmdAdd(FabricClientCommandSource source, String naam) {
        class_310 client = source.getClient();
        // Without client.field_1724 there is no position to record, so the command fails with 0
        // and sends no message.
        if (client.field_1724 == null) return 0;

        // Check for duplicate name
        ShowEntry existing = ShowRegistry.getAll().stream()
                .filter(s -> s.name.equalsIgnoreCase(naam))
                .findFirst().orElse(null);
        // The match ignores case, so adding "Castle" when "castle" already exists is rejected.
        if (existing != null) {
            source.sendError(class_2561.method_43470("§cEr bestaat al een show met de naam §e" + naam + "§c."));
            return 0;
        }

        // The coordinates are taken from client.field_1724 at the moment of the command, and the
        // world comes from WorldContext.getWorldName().
        ShowEntry entry = new ShowEntry();
        entry.name = naam;
        entry.x = client.field_1724.method_23317();
        entry.y = client.field_1724.method_23318();
        entry.z = client.field_1724.method_23321();
        entry.world = WorldContext.getWorldName();
        ShowRegistry.addOrUpdate(entry);
        // Adding also selects the new entry, so info and setcoins work on it straight away without
        // a separate edit.
        editShow = entry;

        // The (int) casts drop the fraction toward zero, so 12.9 shows as 12 and -3.7 as -3. The
        // stored values keep their full precision.
        source.sendFeedback(class_2561.method_43470("§a✓ §fShow §e" + naam
                + " §ftoegevoegd op (" + (int)entry.x + ", " + (int)entry.y + ", " + (int)entry.z + ")."));
        source.sendFeedback(class_2561.method_43470("§7Je bent nu in §eedit mode§7. Gebruik §e/sch show addentrance§7 om de ingang in te stellen."));
        return 1;
    }

    private static int cmdRemove(FabricClientCommandSource source, String naam) {
        ShowEntry found = ShowRegistry.getAll().stream()
                .filter(s -> s.name.equalsIgnoreCase(naam))
                .findFirst().orElse(null);
        if (found == null) {
            source.sendError(class_2561.method_43470("§cGeen show gevonden met naam §e" + naam + "§c."));
            return 0;
        }
        // The found entry is removed from the list that getAll returns, and save is called
        // afterwards so the registry records the removal.
        ShowRegistry.getAll().remove(found);
        ShowRegistry.save();
        // This compares by identity. If the removed object was in edit mode, the selection is
        // cleared so info and setcoins cannot keep changing an entry that is no longer in the
        // registry.
        if (editShow == found) editShow = null;
        source.sendFeedback(class_2561.method_43470("§a✓ §fShow §e" + naam + " §fverwijderd."));
        return 1;
    }

    private static int cmdList(FabricClientCommandSource source) {
        var all = ShowRegistry.getAll();
        // An empty registry is not a failure: the command reports it and returns 1.
        if (all.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§7Geen shows geconfigureerd."));
            return 1;
        }
        source.sendFeedback(class_2561.method_43470("§6Shows (" + all.size() + "):"));
        // Numbering starts at 1 for display. The world tag is added only when world is set, so an
        // entry without one shows just its name and truncated coordinates.
        for (int i = 0; i < all.size(); i++) {
            ShowEntry s = all.get(i);
            String world = s.world != null ? " §8[" + s.world + "]" : "";
            source.sendFeedback(class_2561.method_43470("§7  " + (i + 1) + ". §f" + s.name
                    + " §8(" + (int)s.x + ", " + (int)s.y + ", " + (int)s.z + ")" + world));
        }
        return 1;
    }

    private static int cmdSetWorld(FabricClientCommandSource source, String naam, String world) {
        ShowEntry found = ShowRegistry.getAll().stream()
                .filter(s -> s.name.equalsIgnoreCase(naam))
                .findFirst().orElse(null);
        if (found == null) {
            source.sendError(class_2561.method_43470("§cGeen show gevonden met naam §e" + naam + "§c."));
            return 0;
        }
        // The word null in any case clears the world filter: "setworld foo NULL" stores null,
        // which info shows as all worlds and list shows without a tag. Any other text is stored as
        // given.
        String normalized = world.equalsIgnoreCase("null") ? null : world;
        found.world = normalized;
        ShowRegistry.save();
        if (normalized == null) {
            source.sendFeedback(class_2561.method_43470("§a✓ §fWereld-filter voor §e" + naam + " §fverwijderd (altijd zichtbaar)."));
        } else {
            source.sendFeedback(class_2561.method_43470("§a✓ §fShow §e" + naam + " §fgekoppeld aan wereld §e" + normalized + "§f."));
        }
        return 1;
    }

    /**
     * Both setpos and addentrance run this. It overwrites the named entry's x, y and z with the
     * current values from client.field_1724 and saves. It finds the entry by name rather than
     * through editShow, and leaves the world and edit mode unchanged.
     */
    private static int cmdSetPos(FabricClientCommandSource source, String naam) {
        class_310 client = source.getClient();
        if (client.field_1724 == null) return 0;
        ShowEntry found = ShowRegistry.getAll().stream()
                .filter(s -> s.name.equalsIgnoreCase(naam))
                .findFirst().orElse(null);
        if (found == null) {
            source.sendError(class_2561.method_43470("§cGeen show gevonden met naam §e" + naam + "§c."));
            return 0;
        }
        found.x = client.field_1724.method_23317();
        found.y = client.field_1724.method_23318();
        found.z = client.field_1724.method_23321();
        ShowRegistry.save();
        source.sendFeedback(class_2561.method_43470("§a✓ §fIngang van §e" + naam
                + " §fingesteld op (" + (int)found.x + ", " + (int)found.y + ", " + (int)found.z + ")."));
        return 1;
    }

    /**
     * This only selects the entry and saves nothing, because edit mode lives only in the static
     * field. Selecting another show replaces the previous selection without any notice.
     */
    private static int cmdEdit(FabricClientCommandSource source, String naam) {
        ShowEntry found = ShowRegistry.getAll().stream()
                .filter(s -> s.name.equalsIgnoreCase(naam))
                .findFirst().orElse(null);
        if (found == null) {
            source.sendError(class_2561.method_43470("§cGeen show gevonden met naam §e" + naam + "§c."));
            return 0;
        }
        editShow = found;
        source.sendFeedback(class_2561.method_43470("§a✓ §fEdit mode: §e" + naam
                + "§f. Gebruik §e/sch show info §7voor details."));
        return 1;
    }

    /**
     * With nothing selected it returns 0, but the message goes out as plain feedback rather than
     * as an error.
     */
    private static int cmdExit(FabricClientCommandSource source) {
        if (editShow == null) {
            source.sendFeedback(class_2561.method_43470("§7Geen show in edit mode."));
            return 0;
        }
        source.sendFeedback(class_2561.method_43470("§7Edit mode verlaten voor §e" + editShow.name + "§7."));
        editShow = null;
        return 1;
    }

    /**
     * Shows the selected entry. A null world is shown as all worlds.
     */
    private static int cmdInfo(FabricClientCommandSource source) {
        ShowEntry s = getEditShow(source);
        if (s == null) return 0;
        source.sendFeedback(class_2561.method_43470("§6Show: §e" + s.name));
        source.sendFeedback(class_2561.method_43470("§7  Positie: §f(" + (int)s.x + ", " + (int)s.y + ", " + (int)s.z + ")"));
        source.sendFeedback(class_2561.method_43470("§7  Wereld: §f" + (s.world != null ? s.world : "§8(alle werelden)")));
        // Any coinsPerShow of 0 or less is shown as not set, so after setcoins 0 this line reads
        // as unset.
        source.sendFeedback(class_2561.method_43470("§7  Coins per show: §f" + (s.coinsPerShow > 0 ? s.coinsPerShow : "§8niet ingesteld")));
        return 1;
    }

    /**
     * The argument type already guarantees that bedrag is at least 0. The value is written to the
     * selected entry and saved, and a value of 0 makes info report the amount as not set.
     */
    private static int cmdSetCoins(FabricClientCommandSource source, int bedrag) {
        ShowEntry s = getEditShow(source);
        if (s == null) return 0;
        s.coinsPerShow = bedrag;
        ShowRegistry.save();
        source.sendFeedback(class_2561.method_43470("§a✓ §fCoins per show voor §e" + s.name
                + " §fingesteld op §e" + bedrag + "§f."));
        return 1;
    }
}
