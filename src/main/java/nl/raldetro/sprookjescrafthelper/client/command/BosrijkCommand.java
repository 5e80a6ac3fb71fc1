/*
 * Builds the client-side "bosrijk" command tree, whose four subcommands add, remove, list and push
 * cabin entries held in BosrijkRegistry. Add and remove change the registry and then call
 * BosrijkBookingTracker.recomputeMatch so the match is computed against the new set. List only
 * reads the registry, and push hands the upload to LocationApiClient. Each handler returns 1 on
 * success and 0 when it rejects the call, and a duplicate or unknown number also gets red error
 * text.
 */
package nl.raldetro.sprookjescrafthelper.client.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkBookingTracker;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkEntry;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkRegistry;

/**
 * Manage Bosrijk-huisje locations via chat commands.
 *
 * bosrijk add <nummer> → store current player position as a Bosrijk-huisje
 * bosrijk remove <nummer> → remove an entry by cabin number
 * bosrijk list → show all configured cabins
 * bosrijk push → upload all cabins to the API
 */
@Environment(EnvType.CLIENT)
public class BosrijkCommand {

	/**
	 * StringArgumentType.word() takes one token without spaces, so "bosrijk add 12" stores the
	 * name 12, and a number containing a space cannot be passed as one argument.
	 */
	public static LiteralArgumentBuilder<FabricClientCommandSource> buildNode() {
		return ClientCommandManager.literal("bosrijk")
				.then(ClientCommandManager.literal("add")
						.then(ClientCommandManager.argument("nummer", StringArgumentType.word())
								.executes(ctx -> cmdAdd(ctx.getSource(), StringArgumentType.getString(ctx, "nummer"))))
				)
				.then(ClientCommandManager.literal("remove")
						.then(ClientCommandManager.argument("nummer", StringArgumentType.word())
								.executes(ctx -> cmdRemove(ctx.getSource(), StringArgumentType.getString(ctx, "nummer"))))
				)
				.then(ClientCommandManager.literal("list")
						.executes(ctx -> cmdList(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("push")
						.executes(ctx -> cmdPush(ctx.getSource()))
				);
	}

	private static int cmdAdd(FabricClientCommandSource source, String nummer) {
		class_310 client = source.getClient();
		// Without field_1724 there is no position to read, so the command returns 0 silently, with
		// no chat message.
		if (client.field_1724 == null) return 0;

		// A duplicate number is rejected rather than overwritten, even though addOrUpdate is used
		// below, so moving an existing cabin takes a remove followed by an add.
		if (BosrijkRegistry.find(nummer) != null) {
			source.sendError(class_2561.method_43470(
					"§cEr bestaat al een Bosrijk-huisje met nummer §e" + nummer + "§c."));
			return 0;
		}

		BosrijkEntry entry = new BosrijkEntry();
		entry.name  = nummer;
		entry.x     = client.field_1724.method_23317();
		entry.y     = client.field_1724.method_23318();
		entry.z     = client.field_1724.method_23321();
		// The world comes from WorldContext.getUploadDimension, unlike the playground add, which
		// uses getWorldName.
		entry.world = WorldContext.getUploadDimension();

		BosrijkRegistry.addOrUpdate(entry);
		// Called after every registry change (here and in cmdRemove) so the booking tracker works
		// from the current entries.
		BosrijkBookingTracker.recomputeMatch();

		// Casting to int truncates toward zero, so x = -3.7 is shown as -3, not -4.
		source.sendFeedback(class_2561.method_43470(
				"§a✓ §fBosrijk-huisje §e" + nummer + " §ftoegevoegd op ("
				+ (int) entry.x + ", " + (int) entry.y + ", " + (int) entry.z + ")."));
		return 1;
	}

	private static int cmdRemove(FabricClientCommandSource source, String nummer) {
		if (!BosrijkRegistry.remove(nummer)) {
			source.sendError(class_2561.method_43470(
					"§cGeen Bosrijk-huisje gevonden met nummer §e" + nummer + "§c."));
			return 0;
		}
		BosrijkBookingTracker.recomputeMatch();
		source.sendFeedback(class_2561.method_43470(
				"§a✓ §fBosrijk-huisje §e" + nummer + " §fverwijderd."));
		return 1;
	}

	private static int cmdPush(FabricClientCommandSource source) {
		// The count is read before the upload starts and only feeds this status line; messages
		// from the upload itself arrive through the callback below.
		int count = BosrijkRegistry.getAll().size();
		source.sendFeedback(class_2561.method_43470("§7[SCH] Uploaden " + count + " Bosrijk-huisje(s) naar de API..."));
		// Each message from pushBosrijk is relayed to chat through the same source, and the
		// command returns 1 without looking at the upload's outcome.
		LocationApiClient.pushBosrijk(msg -> source.sendFeedback(class_2561.method_43470(msg)));
		return 1;
	}

	private static int cmdList(FabricClientCommandSource source) {
		List<BosrijkEntry> all = BosrijkRegistry.getAll();

		// An empty registry counts as success (returns 1), not as an error.
		if (all.isEmpty()) {
			source.sendFeedback(class_2561.method_43470("§7Geen Bosrijk-huisjes geconfigureerd."));
			return 1;
		}

		source.sendFeedback(class_2561.method_43470("§6Bosrijk-huisjes (" + all.size() + "):"));
		// Numbering is 1-based and follows the order of getAll, so it is a display index, not the
		// cabin number that remove expects.
		for (int i = 0; i < all.size(); i++) {
			BosrijkEntry e = all.get(i);
			source.sendFeedback(class_2561.method_43470(
					"§7  " + (i + 1) + ". §fHuisje §e" + e.name
					+ " §8(" + (int) e.x + ", " + (int) e.y + ", " + (int) e.z + ")"));
		}
		return 1;
	}
}
