package nl.raldetro.sprookjescrafthelper.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;

/**
 * Scant bij het herladen van resources de item-modellen op items die via
 * damage-overrides op het lichaam worden gedragen.
 *
 * De indeling gebeurt aan de hand van de display-transformaties in het override-model:
 * een sterk negatieve X in firstperson_lefthand → {@link BodyItemType#OFFHAND_CHEST},
 * anders bepalen een grote Z-translatie in thirdperson (lichaam) en een hoofdtransformatie
 * het type.
 */
@Environment(EnvType.CLIENT)
public class BodyItemRegistry {

    @Environment(EnvType.CLIENT)
    public enum BodyItemType {
        /** Lichaamsmodel zonder echte hoofddisplay: op de rug gedragen. */
        BACK,
        /** Lichaamsmodel met een echte hoofddisplay. */
        WEARABLE,
        /** Alleen een hoofddisplay, geen lichaamsmodel. */
        HEAD_ONLY,
        /** Model met een sterk negatieve X-translatie in firstperson_lefthand. */
        OFFHAND_CHEST
    }

    /**
     * Z translation in thirdperson above this marks a model worn on the body rather than held.
     */
    private static final double Z_THRESHOLD     = 8.0;
    /** X-translatiedrempel voor firstperson_lefthand. */
    private static final double FP_LH_X_THRESHOLD = -5.0;

    /**
     * Item id -> (absolute damage value -> type); rebuilt in full on every reload.
     */
    private static final Map<String, Map<Integer, BodyItemType>> BODY_ITEMS = new HashMap<>();

    public static void reload(class_3300 manager) {
        BODY_ITEMS.clear();

        // Only vanilla-namespace item models are scanned, since custom looks are keyed by damage
        // on vanilla items.
        Map<class_2960, class_3298> itemModels = manager.method_14488("models/item", id ->
                id.method_12836().equals("minecraft") && id.method_12832().endsWith(".json"));

        for (var entry : itemModels.entrySet()) {
            try (var reader = new InputStreamReader(entry.getValue().method_14482())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Models without overrides cannot carry damage variants and are skipped.
                if (!json.has("overrides")) continue;

                String path          = entry.getKey().method_12832();
                // Strips prefix and suffix: "models/item/diamond_hoe.json" gives "diamond_hoe".
                String itemName      = path.substring("models/item/".length(), path.length() - ".json".length());
                String itemId        = "minecraft:" + itemName;

                class_1792 item = class_7923.field_41178.method_10223(IdentifierCompat.of(itemId));
                int maxDamage = item.method_7854().method_7936();
                // Items without durability have no damage states, so their overrides cannot be
                // mapped.
                if (maxDamage <= 0) continue;

                for (JsonElement overrideEl : json.getAsJsonArray("overrides")) {
                    JsonObject override = overrideEl.getAsJsonObject();
                    if (!override.has("predicate") || !override.has("model")) continue;
                    JsonObject predicate = override.getAsJsonObject("predicate");
                    if (!predicate.has("damage")) continue;

                    double damagePredicate = predicate.get("damage").getAsDouble();
                    // The predicate is a fraction of max durability; e.g. 0.0625 × 1561 = 97.56,
                    // rounded to damage 97, matching the exact damage read back in getType.
                    int    damage          = (int) Math.round(damagePredicate * maxDamage);
                    String modelPath       = override.get("model").getAsString();

                    BodyItemType type = getBodyItemType(manager, modelPath);
                    if (type != null) {
                        // A later override with the same rounded damage overwrites an earlier one.
                        BODY_ITEMS.computeIfAbsent(itemId, k -> new HashMap<>()).put(damage, type);
                    }
                }
            } catch (Exception ignored) {}
        }

        int total = BODY_ITEMS.values().stream().mapToInt(Map::size).sum();
        System.out.println("[SCHelper] BodyItemRegistry: " + total + " lichaam-items gedetecteerd");
    }

    /** Geeft het type lichaam-item dat deze stack vertegenwoordigt, of {@code null} als het geen lichaam-item is. */
    public static BodyItemType getType(class_1799 stack) {
        if (stack.method_7960()) return null;
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        var damages = BODY_ITEMS.get(itemId);
        if (damages == null || damages.isEmpty()) return null;
        // Exact damage lookup; stacks whose damage has no override yield null.
        return damages.get(stack.method_7919());
    }

    public static boolean isBodyItem(class_1799 stack) {
        return getType(stack) != null;
    }

    /**
     * Bepaalt de draagplaats voor een item.
     *   - Registry zegt WEARABLE / HEAD_ONLY / BACK → dat type
     *   - Vanilla hoofd-item                       → HEAD_ONLY
     *   - Overig                                   → WEARABLE
     */
    public static BodyItemType resolveWearableSubType(class_1799 stack) {
        BodyItemType bodyType = getType(stack);
        // OFFHAND_CHEST is deliberately not passed through here; it falls to the head check or
        // WEARABLE.
        if (bodyType == BodyItemType.WEARABLE || bodyType == BodyItemType.HEAD_ONLY
                || bodyType == BodyItemType.BACK) {
            return bodyType;
        }
        // Controleer vanilla hoofd-items.
        if (isVanillaHead(stack)) return BodyItemType.HEAD_ONLY;

        // Fallback: standaard naar WEARABLE.
        return BodyItemType.WEARABLE;
    }

    private static boolean isVanillaHead(class_1799 stack) {
        class_1792 item = stack.method_7909();
        return item == class_1802.field_8575
                || item == class_1802.field_8398
                || item == class_1802.field_8470
                || item == class_1802.field_8681
                || item == class_1802.field_8712
                || item == class_1802.field_8791
                || item == class_1802.field_41304;
    }

    /**
     * @return  {@link BodyItemType#OFFHAND_CHEST} als firstperson_lefthand een sterk negatieve X heeft,
     *          {@link BodyItemType#WEARABLE}       als het model een lichaamsdisplay én een echte hoofddisplay heeft,
     *          {@link BodyItemType#BACK}           als het model een lichaamsdisplay maar géén hoofddisplay heeft,
     *          {@link BodyItemType#HEAD_ONLY}      als het model alleen een hoofddisplay heeft,
     *          {@code null}                        anders, of als het model niet gelezen kan worden.
     */
    private static BodyItemType getBodyItemType(class_3300 manager, String modelPath) {
        class_2960 modelId;
        // "ns:path" keeps its namespace; a bare path defaults to minecraft, as in model
        // references.
        if (modelPath.contains(":")) {
            String[] parts = modelPath.split(":", 2);
            modelId = IdentifierCompat.of(parts[0], "models/" + parts[1] + ".json");
        } else {
            modelId = IdentifierCompat.of("minecraft", "models/" + modelPath + ".json");
        }

        Optional<class_3298> resource = manager.method_14486(modelId);
        if (resource.isEmpty()) return null;

        try (InputStreamReader reader = new InputStreamReader(resource.get().method_14482())) {
            JsonObject noParent = JsonParser.parseReader(reader).getAsJsonObject();
            // Only the model's own display is read, so display inherited from a parent model is
            // not seen.
            if (!noParent.has("display")) return null;

            JsonObject display = noParent.getAsJsonObject("display");

            // Checked first, so an offhand-chest model is never classified as body or head even if
            // it has those displays too.
            if (hasOffhandChestX(display)) {
                return BodyItemType.OFFHAND_CHEST;
            }

            boolean isBody    = hasBodyZ(display, "thirdperson_lefthand")
                             || hasBodyZ(display, "thirdperson_righthand");
            boolean hasRealHead = hasRealHeadDisplay(display);

            if (isBody && hasRealHead) return BodyItemType.WEARABLE;
            if (isBody)               return BodyItemType.BACK;
            if (hasRealHead)          return BodyItemType.HEAD_ONLY; // alleen hoofddisplay, geen lichaam
            return null; // geen lichaam en geen hoofddisplay
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Geeft true wanneer de X-translatie van firstperson_lefthand onder de drempel
     * {@link #FP_LH_X_THRESHOLD} ligt.
     */
    private static boolean hasOffhandChestX(JsonObject display) {
        if (!display.has("firstperson_lefthand")) return false;
        JsonObject transform = display.getAsJsonObject("firstperson_lefthand");
        if (!transform.has("translation")) return false;
        JsonArray translation = transform.getAsJsonArray("translation");
        // Index 0 is the X component of the translation.
        if (translation.size() < 1) return false;
        return translation.get(0).getAsDouble() < FP_LH_X_THRESHOLD;
    }

    private static boolean hasBodyZ(JsonObject display, String key) {
        if (!display.has(key)) return false;
        JsonObject transform = display.getAsJsonObject(key);
        if (!transform.has("translation")) return false;
        JsonArray translation = transform.getAsJsonArray("translation");
        if (translation.size() < 3) return false;
        // Index 2 is Z; fewer than three values counts as no body display.
        return translation.get(2).getAsDouble() > Z_THRESHOLD;
    }

    /** Geeft true wanneer het model een expliciete display.head-transformatie met translatie heeft. */
    private static boolean hasRealHeadDisplay(JsonObject display) {
        if (!display.has("head")) return false;
        JsonObject head = display.getAsJsonObject("head");
        // Alleen een translatie met minstens drie waarden telt als echte hoofdtransformatie.
        if (!head.has("translation")) return false;
        return head.getAsJsonArray("translation").size() >= 3;
    }
}
