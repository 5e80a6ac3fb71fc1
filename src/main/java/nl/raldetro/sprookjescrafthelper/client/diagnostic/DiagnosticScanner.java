/*
 * Writes a one-shot JSON snapshot of what surrounds the client's player. It records every block in
 * a cube around the player's block position that is not skipped, and every entity in a somewhat
 * larger box, together with position metadata and the dimension from WorldContext. scan builds the
 * whole tree in memory and writes it over any earlier file in the config subfolder. It then
 * reports the block and entity counts, or the IO error, as a chat message. Nothing is kept between
 * calls.
 */
package nl.raldetro.sprookjescrafthelper.client.diagnostic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;

/**
 * Scant alle blokken en entities rondom de speler (±3 blokken) en slaat
 * raw data op als JSON voor analyse.
 *
 * Bestand: config/sprookjescrafthelper/diagnostic_scan.json
 */
@Environment(EnvType.CLIENT)
public class DiagnosticScanner {

    /**
     * Half-width of the block cube: a RANGE of 3 gives 7 positions per axis, 343 block positions
     * in total.
     */
    private static final int RANGE = 3;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir().resolve("sprookjescrafthelper/diagnostic_scan.json");

    public static void scan(class_310 client) {
        // Both client fields are dereferenced below, so when either is null the scan does nothing
        // at all, not even a chat message.
        if (client.field_1724 == null || client.field_1687 == null) return;

        class_243 playerPos = client.field_1724.method_19538();
        class_638 world = client.field_1687;
        // Math.floor before the cast keeps negative coordinates on the right block: -0.5 floors to
        // -1, where a bare int cast would give 0.
        int cx = (int) Math.floor(playerPos.field_1352);
        int cy = (int) Math.floor(playerPos.field_1351);
        int cz = (int) Math.floor(playerPos.field_1350);

        JsonObject root = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("x", playerPos.field_1352);
        meta.addProperty("y", playerPos.field_1351);
        meta.addProperty("z", playerPos.field_1350);
        meta.addProperty("blockX", cx);
        meta.addProperty("blockY", cy);
        meta.addProperty("blockZ", cz);
        root.add("playerPos", meta);
        root.addProperty("scanRange", RANGE);
        // Readable summary of the inclusive ranges: with cx = 10, the X part reads 7→13.
        root.addProperty("scanDesc", "blokken " + (cx-RANGE) + "→" + (cx+RANGE)
                + "  Y " + (cy-RANGE) + "→" + (cy+RANGE)
                + "  Z " + (cz-RANGE) + "→" + (cz+RANGE));
        root.addProperty("timestamp", System.currentTimeMillis());
        root.addProperty("world", WorldContext.getUploadDimension());

        // ── Blokken ─────────────────────────────────────────────────────────
        JsonArray blocks = new JsonArray();
        for (int x = cx - RANGE; x <= cx + RANGE; x++) {
            for (int y = cy - RANGE; y <= cy + RANGE; y++) {
                for (int z = cz - RANGE; z <= cz + RANGE; z++) {
                    class_2338 bp = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(bp);
                    // States for which method_26215 returns true are left out. The blocks array
                    // therefore holds at most 343 entries and usually fewer.
                    if (state.method_26215()) continue;

                    JsonObject b = new JsonObject();
                    b.addProperty("x", x);
                    b.addProperty("y", y);
                    b.addProperty("z", z);
                    // type holds the registry id of the block, while stateStr keeps the state's
                    // own toString for anything the id leaves out.
                    b.addProperty("type", class_7923.field_41175.method_10221(state.method_26204()).toString());
                    b.addProperty("stateStr", state.toString());
                    blocks.add(b);
                }
            }
        }
        root.add("blocks", blocks);

        // ── Entities ────────────────────────────────────────────────────────
        class_238 scanBox = new class_238(cx - RANGE - 1, cy - RANGE - 2, cz - RANGE - 1,
                              cx + RANGE + 1, cy + RANGE + 3, cz + RANGE + 1);

        JsonArray entities = new JsonArray();
        // The always-true predicate keeps every entity the box query returns, whatever its type.
        List<class_1297> nearby = world.method_8390(class_1297.class, scanBox, e -> true);
        for (class_1297 entity : nearby) {
            JsonObject e = new JsonObject();
            e.addProperty("type", class_7923.field_41177.method_10221(entity.method_5864()).toString());
            e.addProperty("entityClass", entity.getClass().getSimpleName());
            e.addProperty("x", entity.method_23317());
            e.addProperty("y", entity.method_23318());
            e.addProperty("z", entity.method_23321());
            e.addProperty("hasCustomName", entity.method_16914());
            e.addProperty("nameVisible", entity.method_5807());

            // Each check-mark character is recorded separately, so the output shows which of the
            // two a name contains.
            if (entity.method_16914()) {
                class_2561 name = entity.method_5797();
                e.addProperty("customName", name.getString());
                e.addProperty("containsCheckV", name.getString().contains("✔"));
                e.addProperty("containsCheckU", name.getString().contains("✓"));
            }

            // ArmorStand-specifieke velden
            if (entity instanceof class_1531 as) {
                e.addProperty("as_invisible", as.method_5767());
                e.addProperty("as_noGravity", as.method_5740());
                e.addProperty("as_small", as.method_6914());
                e.addProperty("as_showArms", as.method_6929());
                e.addProperty("as_noBasePlate", as.method_6901());
            }

            // TextDisplay-specifieke velden via reflectie
            try {
                // getDeclaredMethod looks only at the entity's exact runtime class, not its
                // superclasses. Any failure in lookup, access, invoke or the cast is caught and
                // marked with td_error, and the entity is still added to the array.
                if (entity instanceof class_8113.class_8123 td) {
                    Method getTextMethod = td.getClass().getDeclaredMethod("getText");
                    getTextMethod.setAccessible(true);
                    Object textData = getTextMethod.invoke(td);
                    class_2561 text = (class_2561) textData;
                    e.addProperty("td_text", text.getString());
                    e.addProperty("td_containsCheckV", text.getString().contains("✔"));
                    e.addProperty("td_containsCheckU", text.getString().contains("✓"));
                }
            } catch (Throwable ignored) {
                // getText() niet bruikbaar — overslaan
                e.addProperty("td_error", "niet beschikbaar in deze versie");
            }

            entities.add(e);
        }
        root.add("entities", entities);

        // ── Schrijf naar bestand ─────────────────────────────────────────────
        try {
            // Creates the subfolder on first use, and the write then replaces any previous scan.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(root));
            client.field_1724.method_7353(class_2561.method_43470(
                    "§a[Diagnostic] §f" + blocks.size() + " blokken, "
                    + entities.size() + " entities — opgeslagen in §ediagnostic_scan.json"),
                    false);
        } catch (IOException ex) {
            // On an IO failure, the chat shows the exception message instead of the counts.
            client.field_1724.method_7353(class_2561.method_43470(
                    "§c[Diagnostic] §fFout bij opslaan: " + ex.getMessage()), false);
        }
    }
}
