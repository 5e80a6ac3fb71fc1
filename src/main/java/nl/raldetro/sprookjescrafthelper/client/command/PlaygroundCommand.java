/*
 * Builds the client-side "playground" command tree and keeps one static edit target,
 * editPlayground, that most subcommands act on. Add and edit set the target, and exit and remove
 * clear it. Info, setpos/addentrance, setworld, startsel and cleararea return 0 with an error
 * until a target is set. Area drawing goes through SelectionManager in its PLAYGROUND_BOX mode:
 * startsel opens a selection, and addpos feeds it points until addPoint reports it closed, then
 * calls autoApply. Setheight and cancelsel only act on that mode. Setpos, setworld and cleararea
 * persist their edits with PlaygroundRegistry.save, and add stores through addOrUpdate.
 */
package nl.raldetro.sprookjescrafthelper.client.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundEntry;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundRegistry;
import nl.raldetro.sprookjescrafthelper.client.selection.SelectionManager;

/**
 * Manage speeltuin locations and areas via chat commands.
 *
 * Workflow:
 * 1. /sch playground add <naam> — set position, enter edit mode
 * 2. /sch playground startsel — start the area selection
 * 3. /sch playground addpos — add a corner; walk back to the first point to close
 * 4. /sch playground setheight <blocks> — vertical extent of the active selection
 * 5. /sch playground addentrance — set position to the current player position
 * 6. /sch playground setworld <worldname|null>
 * 7. /sch playground info — review
 */
@Environment(EnvType.CLIENT)
public class PlaygroundCommand {

	/** Currently-edited playground (position/metadata target). */
	private static PlaygroundEntry editPlayground = null;

	/**
	 * Shared guard for commands that need an edit target. When editPlayground is null it sends the
	 * "use edit" error and returns null, so callers only have to return 0 on null.
	 */
	private static PlaygroundEntry getEditPlayground(FabricClientCommandSource source) {
		if (editPlayground == null) {
			source.sendError(class_2561.method_43470(
					"§cGeen speeltuin geselecteerd. Gebruik §e/sch playground edit <naam>§c."));
			return null;
		}
		return editPlayground;
	}

	/**
	 * Names use greedyString, so "playground add Grote Speeltuin" keeps the space, and the name
	 * must be the last argument. Setpos and addentrance both run cmdSetPos, so they are two
	 * spellings of one action. Setheight accepts only 1 to 50; Brigadier rejects other values
	 * before cmdSetHeight runs.
	 */
	public static LiteralArgumentBuilder<FabricClientCommandSource> buildNode() {
		return ClientCommandManager.literal("playground")
				.then(ClientCommandManager.literal("add")
						.then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
								.executes(ctx -> cmdAdd(ctx.getSource(), StringArgumentType.getString(ctx, "naam"))))
				)
				.then(ClientCommandManager.literal("remove")
						.then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
								.executes(ctx -> cmdRemove(ctx.getSource(), StringArgumentType.getString(ctx, "naam"))))
				)
				.then(ClientCommandManager.literal("list")
						.executes(ctx -> cmdList(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("edit")
						.then(ClientCommandManager.argument("naam", StringArgumentType.greedyString())
								.executes(ctx -> cmdEdit(ctx.getSource(), StringArgumentType.getString(ctx, "naam"))))
				)
				.then(ClientCommandManager.literal("exit")
						.executes(ctx -> cmdExit(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("info")
						.executes(ctx -> cmdInfo(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("setpos")
						.executes(ctx -> cmdSetPos(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("addentrance")
						.executes(ctx -> cmdSetPos(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("setworld")
						.then(ClientCommandManager.argument("world", StringArgumentType.greedyString())
								.executes(ctx -> cmdSetWorld(ctx.getSource(), StringArgumentType.getString(ctx, "world"))))
				)
				.then(ClientCommandManager.literal("startsel")
						.executes(ctx -> cmdStartSel(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("setheight")
						.then(ClientCommandManager.argument("hoogte", IntegerArgumentType.integer(1, 50))
								.executes(ctx -> cmdSetHeight(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "hoogte"))))
				)
				.then(ClientCommandManager.literal("addpos")
						.executes(ctx -> cmdAddPos(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("cancelsel")
						.executes(ctx -> cmdCancelSel(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("cleararea")
						.executes(ctx -> cmdClearArea(ctx.getSource()))
				)
				.then(ClientCommandManager.literal("push")
						.executes(ctx -> cmdPush(ctx.getSource()))
				);
	}

	// ── Upload ─────────────────────────────────────────────────────────────────

	private static int cmdPush(FabricClientCommandSource source) {
		// The count is a snapshot for the status line; the upload reports through the callback,
		// and the command returns 1 without checking its outcome.
		int count = PlaygroundRegistry.getAll().size();
		source.sendFeedback(class_2561.method_43470("§7[SCH] Uploaden " + count + " speeltuinen naar de API..."));
		LocationApiClient.pushPlaygrounds(
				msg -> source.sendFeedback(class_2561.method_43470(msg)));
		return 1;
	}

	// ── CRUD ───────────────────────────────────────────────────────────────────

	private static int cmdAdd(FabricClientCommandSource source, String naam) {
		class_310 client = source.getClient();
		// Returns 0 without a message when field_1724 is null, since no position can be read.
		if (client.field_1724 == null) return 0;

		// An existing name is an error rather than an update, so changing a position goes through
		// edit plus setpos.
		if (PlaygroundRegistry.find(naam) != null) {
			source.sendError(class_2561.method_43470(
					"§cEr bestaat al een speeltuin met de naam §e" + naam + "§c."));
			return 0;
		}

		PlaygroundEntry entry = new PlaygroundEntry();
		entry.name  = naam;
		entry.x     = client.field_1724.method_23317();
		entry.y     = client.field_1724.method_23318();
		entry.z     = client.field_1724.method_23321();
		// Uses WorldContext.getWorldName, whereas cabins use getUploadDimension; setworld can
		// replace or clear this later.
		entry.world = WorldContext.getWorldName();

		PlaygroundRegistry.addOrUpdate(entry);
		// Adding also makes the new entry the edit target. This replaces any previous target
		// without cancelling a selection that is running.
		editPlayground = entry;

		source.sendFeedback(class_2561.method_43470(
				"§a✓ §fSpeeltuin §e" + naam + " §ftoegevoegd op (" + (int) entry.x + ", " + (int) entry.y + ", " + (int) entry.z + ")."));
		source.sendFeedback(class_2561.method_43470(
				"§7Je bent nu in §eedit mode§7. Gebruik §e/sch playground startsel §7om het gebied te markeren."));
		return 1;
	}

	private static int cmdRemove(FabricClientCommandSource source, String naam) {
		if (!PlaygroundRegistry.remove(naam)) {
			source.sendError(class_2561.method_43470(
					"§cGeen speeltuin gevonden met naam §e" + naam + "§c."));
			return 0;
		}
		// Edit mode is left only when the removed name matches the current target, compared
		// case-insensitively. Unlike cmdExit, this cancel is not limited to PLAYGROUND_BOX mode.
		// Removing another playground leaves the target and the selection alone.
		if (editPlayground != null && editPlayground.name.equalsIgnoreCase(naam)) {
			editPlayground = null;
			SelectionManager.cancel();
		}
		source.sendFeedback(class_2561.method_43470("§a✓ §fSpeeltuin §e" + naam + " §fverwijderd."));
		return 1;
	}

	private static int cmdList(FabricClientCommandSource source) {
		List<PlaygroundEntry> all = PlaygroundRegistry.getAll();
		if (all.isEmpty()) {
			source.sendFeedback(class_2561.method_43470("§7Geen speeltuinen geconfigureerd."));
			return 1;
		}
		source.sendFeedback(class_2561.method_43470("§6Speeltuinen (" + all.size() + "):"));
		for (int i = 0; i < all.size(); i++) {
			PlaygroundEntry p = all.get(i);
			// A null world shows no tag, and an area counts as configured only when it is non-null
			// and not isEmpty().
			String world = p.world != null ? " §8[" + p.world + "]" : "";
			String area  = (p.area != null && !p.area.isEmpty()) ? " §7(gebied geconfigureerd)" : "";
			source.sendFeedback(class_2561.method_43470(
					"§7  " + (i + 1) + ". §f" + p.name
					+ " §8(" + (int) p.x + ", " + (int) p.y + ", " + (int) p.z + ")"
					+ world + area));
		}
		return 1;
	}

	// ── Edit mode ──────────────────────────────────────────────────────────────

	private static int cmdEdit(FabricClientCommandSource source, String naam) {
		// The object returned by find becomes editPlayground, and setpos, setworld and cleararea
		// change that object's fields before calling PlaygroundRegistry.save.
		PlaygroundEntry found = PlaygroundRegistry.find(naam);
		if (found == null) {
			source.sendError(class_2561.method_43470(
					"§cGeen speeltuin gevonden met naam §e" + naam + "§c."));
			return 0;
		}
		editPlayground = found;
		source.sendFeedback(class_2561.method_43470(
				"§a✓ §fEdit mode: §e" + naam + "§f."));
		// Prints the corners x1..z2 truncated to int; nothing is printed for a missing or empty
		// area.
		if (found.area != null && !found.area.isEmpty()) {
			source.sendFeedback(class_2561.method_43470(
					"§7  Gebied: (" + (int) found.area.x1 + ", " + (int) found.area.y1 + ", " + (int) found.area.z1
					+ ") → (" + (int) found.area.x2 + ", " + (int) found.area.y2 + ", " + (int) found.area.z2 + ")"));
		}
		return 1;
	}

	private static int cmdExit(FabricClientCommandSource source) {
		if (editPlayground == null) {
			source.sendFeedback(class_2561.method_43470("§7Geen speeltuin in edit mode."));
			return 0;
		}
		// Only a selection in PLAYGROUND_BOX mode is cancelled; a selection in another mode
		// survives leaving edit mode.
		if (SelectionManager.isActive()
				&& SelectionManager.getMode() == SelectionManager.Mode.PLAYGROUND_BOX) {
			SelectionManager.cancel();
		}
		source.sendFeedback(class_2561.method_43470(
				"§7Edit mode verlaten voor §e" + editPlayground.name + "§7."));
		// Cleared only after the message, because the message reads editPlayground.name.
		editPlayground = null;
		return 1;
	}

	private static int cmdInfo(FabricClientCommandSource source) {
		PlaygroundEntry pg = getEditPlayground(source);
		if (pg == null) return 0;

		source.sendFeedback(class_2561.method_43470("§6Speeltuin: §e" + pg.name));
		source.sendFeedback(class_2561.method_43470("§7  Positie: §f(" + (int) pg.x + ", " + (int) pg.y + ", " + (int) pg.z + ")"));
		// A null world is shown as applying to all worlds, which is what "setworld null" produces.
		source.sendFeedback(class_2561.method_43470("§7  Wereld: §f" + (pg.world != null ? pg.world : "§8(alle werelden)")));

		if (pg.area != null && !pg.area.isEmpty()) {
			// With 3 or more polygon points the label reads, for example, "5-hoekig polygoon". A
			// null polygon or fewer than 3 points is labelled a rectangle spanning the x1..z2
			// corners.
			int pts = pg.area.polygon != null ? pg.area.polygon.size() : 0;
			String shape = pts >= 3 ? pts + "-hoekig polygoon" : "rechthoek";
			source.sendFeedback(class_2561.method_43470(
					"§7  Gebied (" + shape + "): (" + (int) pg.area.x1 + ", " + (int) pg.area.y1 + ", " + (int) pg.area.z1
					+ ") → (" + (int) pg.area.x2 + ", " + (int) pg.area.y2 + ", " + (int) pg.area.z2 + ")"));
		} else {
			source.sendFeedback(class_2561.method_43470("§7  Gebied: §8(niet geconfigureerd)"));
		}
		return 1;
	}

	private static int cmdSetPos(FabricClientCommandSource source) {
		class_310 client = source.getClient();
		if (client.field_1724 == null) return 0;
		PlaygroundEntry pg = getEditPlayground(source);
		if (pg == null) return 0;

		// Overwrites the stored position with the current one and saves at once; the area is not
		// touched.
		pg.x = client.field_1724.method_23317();
		pg.y = client.field_1724.method_23318();
		pg.z = client.field_1724.method_23321();
		PlaygroundRegistry.save();

		source.sendFeedback(class_2561.method_43470(
				"§a✓ §fPositie van §e" + pg.name + " §fbijgewerkt naar (" + (int) pg.x + ", " + (int) pg.y + ", " + (int) pg.z + ")."));
		return 1;
	}

	private static int cmdSetWorld(FabricClientCommandSource source, String world) {
		PlaygroundEntry pg = getEditPlayground(source);
		if (pg == null) return 0;

		// The word null in any letter case (null, NULL) clears the filter. Any other text,
		// including text with spaces since greedyString is used, is stored as given.
		String normalized = world.equalsIgnoreCase("null") ? null : world;
		pg.world = normalized;
		PlaygroundRegistry.save();

		if (normalized == null) {
			source.sendFeedback(class_2561.method_43470(
					"§a✓ §fWereld-filter voor §e" + pg.name + " §fverwijderd (altijd zichtbaar)."));
		} else {
			source.sendFeedback(class_2561.method_43470(
					"§a✓ §fSpeeltuin §e" + pg.name + " §fgekoppeld aan wereld §e" + normalized + "§f."));
		}
		return 1;
	}

	// ── Area selection ─────────────────────────────────────────────────────────

	private static int cmdStartSel(FabricClientCommandSource source) {
		class_310 client = source.getClient();
		if (client.field_1724 == null) return 0;
		PlaygroundEntry pg = getEditPlayground(source);
		if (pg == null) return 0;

		// Any active selection blocks a new one, whatever its mode. Since cancelsel only cancels
		// PLAYGROUND_BOX, a selection in another mode is not cleared from this command tree.
		if (SelectionManager.isActive()) {
			source.sendError(class_2561.method_43470(
					"§cEr is al een actieve selectie. Gebruik §e/sch playground cancelsel §com te annuleren."));
			return 0;
		}

		// Passes the current Y as the selection's base; the setheight message describes the height
		// as ± that many blocks from this player Y.
		SelectionManager.startForPlayground(pg, client.field_1724.method_23318());
		source.sendFeedback(class_2561.method_43470("§a✓ §fGebiedselectie gestart voor §e" + pg.name + "§f."));
		source.sendFeedback(class_2561.method_43470("§7Klik op hoekpunten of gebruik §e/sch playground addpos§7."));
		source.sendFeedback(class_2561.method_43470("§7Sluit het polygoon door terug naar het eerste punt te lopen."));
		return 1;
	}

	private static int cmdSetHeight(FabricClientCommandSource source, int hoogte) {
		// Acts only on the active selection and does not need an edit target; the argument type
		// has already limited the value to 1–50.
		if (!SelectionManager.isActive()
				|| SelectionManager.getMode() != SelectionManager.Mode.PLAYGROUND_BOX) {
			source.sendError(class_2561.method_43470(
					"§cGeen actieve gebiedsselectie. Start eerst met §e/sch playground startsel§c."));
			return 0;
		}
		SelectionManager.setHeight(hoogte);
		source.sendFeedback(class_2561.method_43470(
				"§a✓ §fHoogte ingesteld op §e" + hoogte + " §fblokken (±" + hoogte + " vanaf speler-Y)."));
		return 1;
	}

	private static int cmdAddPos(FabricClientCommandSource source) {
		class_310 client = source.getClient();
		if (client.field_1724 == null) return 0;

		// Handle adding a point to the active playground area selection.
		if (SelectionManager.isActive()
				&& SelectionManager.getMode() == SelectionManager.Mode.PLAYGROUND_BOX) {
			class_243 pos = client.field_1724.method_19538();
			// addPoint returns true when the new point closes the polygon. The count is read after
			// the add, so the first point is reported as "Punt 1".
			boolean closed = SelectionManager.addPoint(pos);
			int count = SelectionManager.getPointCount();

			if (closed) {
				// With no edit target, a closed selection is not applied, and this branch sends no
				// message.
				if (editPlayground != null) {
					SelectionManager.autoApply(client.field_1724);
				}
			} else {
				source.sendFeedback(class_2561.method_43470(
						"§a[Selectie] §fPunt " + count + " → ("
						+ (int) pos.field_1352 + ", " + (int) pos.field_1351 + ", " + (int) pos.field_1350 + ")"));
				// From the third point on, shows the distance to the first point as a hint for
				// closing. A negative result from distanceToFirstPoint drops the distance and
				// shows only the count. Before that it asks for the rest, e.g. after point 1 it
				// needs 3 - 1 = 2 more.
				if (count >= 3) {
					double dist = SelectionManager.distanceToFirstPoint(pos);
					String hint = dist >= 0
							? String.format("§7  %d punten — loop naar het eerste punt (%.1f blokken weg) om te sluiten.", count, dist)
							: "§7  " + count + " punten.";
					source.sendFeedback(class_2561.method_43470(hint));
				} else {
					source.sendFeedback(class_2561.method_43470(
							"§7  Nog " + (3 - count) + " punt(en) nodig."));
				}
			}
			return 1;
		}

		// Reached when no selection is active or when the active one is in another mode.
		source.sendError(class_2561.method_43470(
				"§cGeen actieve gebiedsselectie. Start eerst met §e/sch playground startsel§c."));
		return 0;
	}

	private static int cmdCancelSel(FabricClientCommandSource source) {
		if (SelectionManager.isActive()
				&& SelectionManager.getMode() == SelectionManager.Mode.PLAYGROUND_BOX) {
			SelectionManager.cancel();
			source.sendFeedback(class_2561.method_43470("§7Selectie geannuleerd."));
			return 1;
		}
		source.sendFeedback(class_2561.method_43470("§7Geen actieve gebiedsselectie."));
		// Returns 0 when nothing was cancelled, although the message is sent as plain feedback
		// rather than as an error.
		return 0;
	}

	private static int cmdClearArea(FabricClientCommandSource source) {
		PlaygroundEntry pg = getEditPlayground(source);
		if (pg == null) return 0;
		// Removes only the stored area and saves; a selection that is running is not cancelled.
		pg.area = null;
		PlaygroundRegistry.save();
		source.sendFeedback(class_2561.method_43470("§a✓ §fGebied van §e" + pg.name + " §fverwijderd."));
		return 1;
	}

	/** Resets the edit state. */
	public static void reset() {
		// Clears only the edit target; any SelectionManager selection stays as it is.
		editPlayground = null;
	}
}
