package nl.raldetro.sprookjescrafthelper.client.vendor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;

/**
 * Persistent map van husk-item-id → item-data (JsonObject) voor items die de speler
 * al bezit.
 *
 * Data object bevat: item_id, damage, display_name, lore[], raw_nbt
 *
 * Save-pad: .minecraft/config/sprookjescrafthelper/owned_items.json
 */
@Environment(EnvType.CLIENT)
public class OwnedItemsRegistry {

    /**
     * Tab names are persisted by constant name in "scanned_tabs". Renaming a constant makes old
     * saves silently drop that tab.
     */
    @Environment(EnvType.CLIENT)
    public enum Tab {
        ITEMS  ("Items"),
        HATS   ("Hoeden"),
        FOOD   ("Eten & drinken");

        public final String displayName;
        Tab(String displayName) { this.displayName = displayName; }
    }

    private static final Path SAVE_FILE =
            FabricLoader.getInstance().getConfigDir()
                    .resolve("sprookjescrafthelper/owned_items.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A stub entry is an empty object that marks ownership without metadata. addItem replaces it
     * once data with item_id arrives.
     */
    private static final Map<String, JsonObject> ownedItems  = new HashMap<>();
    /**
     * Counts are kept separately from ownedItems, so an id can have a count without an item entry.
     */
    private static final Map<String, Integer>    ownedCounts = new HashMap<>(); // husk-item-id → count

    /** Categorieën die als volledig gescand zijn gemarkeerd. */
    private static final Set<Tab> completedTabs = EnumSet.noneOf(Tab.class);

    // ── Query ─────────────────────────────────────────────────────────────────

    public static boolean contains(String huskItemId) {
        return ownedItems.containsKey(huskItemId);
    }

    /** Aantal keren dat dit item in de reserve staat. Geeft 1 terug als onbekend. */
    public static int getCount(String huskItemId) {
        // Unknown ids default to 1, not 0, so a caller cannot tell "unknown" from "one".
        return ownedCounts.getOrDefault(huskItemId, 1);
    }

    /**
     * Werk voorraad-counts bij.
     * Kan ook nieuwe huskItemIds tellen die niet in de registry stonden.
     * Schrijft alleen naar schijf als er iets gewijzigd is.
     */
    public static void updateCounts(Map<String, Integer> counts) {
        boolean changed = false;
        for (var e : counts.entrySet()) {
            Integer current = ownedCounts.get(e.getKey());
            // equals on the new value handles an absent current count (null) as a change.
            if (!e.getValue().equals(current)) {
                ownedCounts.put(e.getKey(), e.getValue());
                changed = true;
            }
        }
        if (changed) save();
    }

    // ── Mutatie ───────────────────────────────────────────────────────────────

    /**
     * Voeg een item toe met metadata. Een bestaande entry wordt alleen vervangen
     * als die geen item_id heeft en de nieuwe data wel.
     */
    public static void addItem(String huskItemId, JsonObject data) {
        JsonObject existing = ownedItems.get(huskItemId);
        // First data wins. A full entry is never overwritten, and only a stub without item_id can
        // be upgraded.
        if (existing == null || (!existing.has("item_id") && data.has("item_id"))) {
            ownedItems.put(huskItemId, data);
            save();
        }
    }

    /**
     * Sla een fysiek item op vanuit een ItemStack.
     * Leest husk-item-id en metadata uit de NBT.
     */
    public static void addStack(net.minecraft.class_1799 stack) {
        if (stack.method_7960()) return;
        net.minecraft.class_2487 nbt = ItemNbtCompat.getNbt(stack);
        // Stacks without a husk-item-id tag are not tracked at all.
        if (nbt == null || !nbt.method_10545("husk-item-id")) return;
        String id = nbt.method_10558("husk-item-id");
        if (id.isEmpty()) return;
        addItem(id, buildData(stack, nbt));
    }

    /** Sla een VendorItem op. */
    public static void addFromVendorItem(VendorEntry.VendorItem vi) {
        if (vi.huskItemId == null || vi.huskItemId.isEmpty()) return;
        JsonObject data = new JsonObject();
        data.addProperty("item_id",      vi.itemId);
        data.addProperty("display_name", vi.displayName);
        JsonArray lore = new JsonArray();
        vi.lore.forEach(lore::add);
        data.add("lore", lore);
        if (vi.rawNbt != null && !vi.rawNbt.isEmpty())
            data.addProperty("raw_nbt", vi.rawNbt);
        addItem(vi.huskItemId, data);
    }

    /**
     * Voeg meerdere husk-item-ids toe in één schijfoperatie.
     * Al bekende ids worden overgeslagen. Schrijft alleen als er iets nieuws was.
     */
    public static void addAll(Collection<String> ids) {
        boolean changed = false;
        for (String id : ids) {
            if (!ownedItems.containsKey(id)) {
                // An empty object marks the id as owned while getItemId still returns null for it.
                ownedItems.put(id, new JsonObject()); // stub zonder metadata
                changed = true;
            }
        }
        if (changed) save();
    }

    /**
     * Verwijder items die fysiek niet meer in de reserve zitten.
     * Schrijft als de opgegeven lijst niet leeg was.
     */
    public static void removePhysical(Collection<String> removedIds) {
        boolean changed = false;
        for (String id : removedIds) {
            ownedItems.remove(id);
            changed = true;
        }
        if (changed) save();
    }

    /** Geeft true als de lijst van deze categorie eerder volledig gesynchroniseerd werd. */
    public static boolean isTabComplete(Tab tab) {
        return completedTabs.contains(tab);
    }

    /** Markeer een categorie als volledig gesynchroniseerd (persistent opgeslagen). */
    public static void markTabComplete(Tab tab) {
        // EnumSet.add returns false when already present, which avoids a redundant write.
        if (completedTabs.add(tab)) save();
    }

    /** True als alle categorieën zijn gescand. */
    public static boolean isFullyScanned() {
        // This compares against the enum size, so adding a Tab constant makes earlier full scans
        // count as incomplete.
        return completedTabs.size() == Tab.values().length;
    }

    /** Wis de scan-voortgang van alle categorieën. */
    public static void resetTabCompletion() {
        // The save only happens when there was progress to clear.
        if (!completedTabs.isEmpty()) { completedTabs.clear(); save(); }
    }

    public static Map<String, JsonObject> getItems() {
        return Collections.unmodifiableMap(ownedItems);
    }

    /**
     * Geef het volledig-gekwalificeerde Minecraft item-id voor een husk-item-id,
     * bijv. "minecraft:stone". Geeft null als de entry geen metadata heeft (stub).
     */
    public static String getItemId(String huskItemId) {
        JsonObject data = ownedItems.get(huskItemId);
        if (data != null && data.has("item_id"))
            return data.get("item_id").getAsString();
        return null;
    }

    /**
     * Geef de ruwe NBT-string voor een husk-item-id, of null als indisponibel.
     */
    public static String getRawNbt(String huskItemId) {
        JsonObject data = ownedItems.get(huskItemId);
        if (data != null && data.has("raw_nbt")) {
            String nbt = data.get("raw_nbt").getAsString();
            // An empty stored string is reported as null, the same as a missing value.
            return nbt.isEmpty() ? null : nbt;
        }
        return null;
    }

    /** True als het owned_items.json-bestand bestaat (= ooit gescand). */
    public static boolean hasEverBeenScanned() {
        // This is based on the file's existence only. Any save, even of counts or tabs, makes it
        // true.
        return Files.exists(SAVE_FILE);
    }

    // ── Persistentie ──────────────────────────────────────────────────────────

    public static void load() {
        // A missing file keeps whatever is already in memory, because the maps are only cleared
        // after a successful read.
        if (!Files.exists(SAVE_FILE)) return;
        try {
            String json = Files.readString(SAVE_FILE);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // Clearing happens after parsing succeeds, so a file with invalid JSON leaves the
            // previous state intact. A later error still leaves the state partly filled.
            ownedItems.clear();
            ownedCounts.clear();
            completedTabs.clear();
            // The current format is used when present. The old "owned_ids" format is consulted
            // only when "owned_items" is absent.
            if (root.has("owned_items") && root.get("owned_items").isJsonObject()) {
                JsonObject map = root.getAsJsonObject("owned_items");
                for (var e : map.entrySet()) {
                    JsonObject data = e.getValue().isJsonObject()
                            ? e.getValue().getAsJsonObject()
                            : new JsonObject(); // geen object → stub
                    ownedItems.put(e.getKey(), data);
                }
            } else if (root.has("owned_ids") && root.get("owned_ids").isJsonArray()) {
                // Migreer oude owned_ids-formaat naar stubs
                for (JsonElement el : root.getAsJsonArray("owned_ids")) {
                    ownedItems.put(el.getAsString(), new JsonObject());
                }
            }
            if (root.has("owned_counts") && root.get("owned_counts").isJsonObject()) {
                JsonObject countsObj = root.getAsJsonObject("owned_counts");
                for (var e : countsObj.entrySet())
                    ownedCounts.put(e.getKey(), e.getValue().getAsInt());
            }
            if (root.has("scanned_tabs")) {
                for (JsonElement el : root.getAsJsonArray("scanned_tabs")) {
                    // Unknown tab names are skipped individually so that one stale name does not
                    // abort the load.
                    try { completedTabs.add(Tab.valueOf(el.getAsString())); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij laden owned_items.json: " + e.getMessage());
        }
    }

    /**
     * This always writes the current format. Any file read through the "owned_ids" branch is
     * rewritten as "owned_items" on the next save.
     */
    private static void save() {
        try {
            Files.createDirectories(SAVE_FILE.getParent());
            JsonObject root = new JsonObject();
            JsonObject map = new JsonObject();
            ownedItems.forEach(map::add);
            root.add("owned_items", map);
            JsonObject counts = new JsonObject();
            ownedCounts.forEach((id, n) -> counts.addProperty(id, n));
            root.add("owned_counts", counts);
            JsonArray tabs = new JsonArray();
            // Names are written via name(), the form that Tab.valueOf expects in load.
            completedTabs.forEach(t -> tabs.add(t.name()));
            root.add("scanned_tabs", tabs);
            Files.writeString(SAVE_FILE, GSON.toJson(root));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan owned_items.json: " + e.getMessage());
        }
    }

    // ── Hulpfuncties ──────────────────────────────────────────────────────────

    /** Bouw een metadata JsonObject vanuit een ItemStack. */
    public static JsonObject buildData(net.minecraft.class_1799 stack,
                                        net.minecraft.class_2487 nbt) {
        JsonObject data = new JsonObject();
        // The id is written in the namespace:path form, for example "minecraft:stone".
        data.addProperty("item_id",
                net.minecraft.class_7923.field_41178
                        .method_10221(stack.method_7909()).toString());
        data.addProperty("damage", stack.method_7919());
        data.addProperty("display_name", stack.method_7964().getString());
        JsonArray lore = new JsonArray();
        if (nbt != null && nbt.method_10545("display")) {
            net.minecraft.class_2487 displayNbt = nbt.method_10562("display");
            if (displayNbt.method_10545("Lore")) {
                // Type 8 selects string tags, so list entries of other types are not returned
                // here.
                for (net.minecraft.class_2520 loreEl : displayNbt.method_10554("Lore", 8)) {
                    try {
                        net.minecraft.class_2561 parsed =
                                TextCompat.fromJson(loreEl.method_10714());
                        // A lore line that cannot be parsed as text JSON falls back to its raw tag
                        // string, so a line is never dropped.
                        lore.add(parsed != null ? parsed.getString() : loreEl.method_10714());
                    } catch (Exception ignored) {
                        lore.add(loreEl.method_10714());
                    }
                }
            }
        }
        data.add("lore", lore);
        // raw_nbt is left out when there is no NBT, and getRawNbt then returns null.
        if (nbt != null) data.addProperty("raw_nbt", nbt.toString());
        return data;
    }
}
