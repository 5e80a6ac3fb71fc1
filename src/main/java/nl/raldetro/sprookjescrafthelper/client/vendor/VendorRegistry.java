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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;

/**
 * Beheert handelaarsdata lokaal en via de SCH-API.
 *
 * Bestanden:
 *   sprookjescrafthelper/vendors_api.json    — handelaars van de SCH-API
 */
@Environment(EnvType.CLIENT)
public class VendorRegistry {

    private static final Path API_FILE   = FabricLoader.getInstance().getConfigDir().resolve("sprookjescrafthelper/vendors_api.json");
    private static final Gson GSON       = new GsonBuilder().setPrettyPrinting().create();

    private static final List<VendorEntry> localVendors  = new ArrayList<>(); // gescand via VendorScanner
    private static final List<VendorEntry> apiVendors    = new ArrayList<>(); // van SCH-API
    public static List<VendorEntry> getLocal() { return Collections.unmodifiableList(localVendors); }

    /** Geeft aan uit welke bron een vendor-entry komt: "api", "lokaal" of "?" als onbekend. */
    public static String debugSource(VendorEntry v) {
        // Identity check depends on VendorEntry.equals; with the default identity equality only
        // the exact instances held in the lists are recognised, so a deserialized copy reports
        // "?".
        if (apiVendors.contains(v)) return "api";
        if (localVendors.contains(v)) return "lokaal";
        return "?";
    }

    /** Gecombineerde read-view: API-vendors + lokale vendors die niet al in de lijst staan, zonder verborgen vendors. */
    public static List<VendorEntry> getAll() {
        List<VendorEntry> base = new ArrayList<>(apiVendors);
        for (VendorEntry local : localVendors) {
            // Dedupliceer: zoek een entry met dezelfde naam op ≤ 64 blokken (horizontaal)
            boolean covered = base.stream().anyMatch(v ->
                v.name.equalsIgnoreCase(local.name) && horizDistSq(v, local) <= SAME_VENDOR_MAX_DIST * SAME_VENDOR_MAX_DIST);
            // Local entries are appended only when no API entry has the same name
            // (case-insensitive) within 64 blocks horizontally; height is ignored, so vendors
            // stacked on different floors count as one.
            if (!covered) base.add(local);
        }
        // Hidden vendors are removed after deduplication, so a hidden API entry still suppresses a
        // nearby local entry of the same name rather than letting it reappear.
        base.removeIf(v -> v.hideVendor);
        return Collections.unmodifiableList(base);
    }

    // ---- Artikelzoeken ----

    /**
     * Geeft alle vendors terug die dit item verkopen.
     * Bron: API-vendors en lokale gescande handelaars.
     */
    public static List<VendorEntry> findVendorsForItem(class_1799 stack) {
        if (stack.method_7960()) return List.of();
        String itemId     = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        String displayName = stack.method_7964().getString();

        List<VendorEntry> result = new ArrayList<>();
        for (VendorEntry vendor : getAll()) {
            if (vendor.hideInventory) continue;
            for (VendorEntry.VendorItem vi : vendor.items) {
                // Both the registry id and the plain display name must match, so a renamed item
                // with the same id is treated as a different article. Stored names are JSON text
                // and are flattened first.
                if (vi.itemId.equals(itemId)
                        && plainName(vi.displayName).equalsIgnoreCase(displayName)) {
                    result.add(vendor);
                    // One match is enough to list a vendor; the break keeps a vendor from being
                    // added twice when it sells several identical entries.
                    break;
                }
            }
        }
        return result;
    }

    /** Zoekt het VendorItem dat overeenkomt met deze stack in een specifieke vendor. */
    public static VendorEntry.VendorItem findMatchingItem(class_1799 stack, VendorEntry vendor) {
        if (stack.method_7960() || vendor == null) return null;
        String itemId     = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        String displayName = stack.method_7964().getString();
        for (VendorEntry.VendorItem vi : vendor.items) {
            if (vi.itemId.equals(itemId)
                    && plainName(vi.displayName).equalsIgnoreCase(displayName))
                return vi;
        }
        return null;
    }

    /**
     * Zoekt een VendorItem op basis van een gestripte weergavenaam.
     * Zoekt case-insensitief door alle vendors in de registry.
     * Gebruik wanneer de ItemStack niet beschikbaar is.
     */
    public static VendorEntry.VendorItem findItemByDisplayName(String displayName) {
        for (VendorEntry vendor : getAll()) {
            for (VendorEntry.VendorItem vi : vendor.items) {
                // Returns the first hit in getAll order, which puts API vendors before local ones;
                // items with the same name at other vendors are never reached.
                if (plainName(vi.displayName).equalsIgnoreCase(displayName)) return vi;
            }
        }
        return null;
    }

    /** Geeft de dichtstbijzijnde vendor die dit item verkoopt bij de opgegeven positie. */
    public static VendorEntry findNearestVendorForItem(class_1799 stack, double x, double y, double z) {
        List<VendorEntry> candidates = findVendorsForItem(stack);
        VendorEntry nearest  = null;
        double      minDistSq = Double.MAX_VALUE;
        for (VendorEntry v : candidates) {
            double dx = v.x - x, dy = v.y - y, dz = v.z - z;
            // Unlike deduplication, this uses full 3D distance. With no candidates the result
            // stays null.
            double distSq = dx*dx + dy*dy + dz*dz;
            if (distSq < minDistSq) { minDistSq = distSq; nearest = v; }
        }
        return nearest;
    }

    // ---- Lokaal scannen (VendorScanner) ----

    /** Voegt een lokaal gescande handelaar toe of werkt bestaande bij (matchend op naam + ≤ 64 blokken). */
    public static void addOrUpdate(VendorEntry entry) {
        VendorEntry nearby = localVendors.stream()
                .filter(v -> v.name.equalsIgnoreCase(entry.name)
                        && horizDistSq(v, entry) <= SAME_VENDOR_MAX_DIST * SAME_VENDOR_MAX_DIST)
                .findFirst().orElse(null);
        // Only local entries are checked; an API entry at the same spot does not block adding the
        // scan here, getAll deduplicates later.
        if (nearby != null) {
            // Behoud de flags van de bestaande entry
            entry.hideVendor   = nearby.hideVendor;
            entry.hideInventory = nearby.hideInventory;
            entry.extraText    = nearby.extraText;
            // Remove and re-add moves the updated vendor to the end of the list instead of keeping
            // its position.
            localVendors.remove(nearby);
        }
        localVendors.add(entry);
    }

    // ---- API-handelaars ----

    public static void replaceFromApi(List<VendorEntry> apiList) {
        // An empty API response never wipes a non-empty cache. If the cache is already empty, the
        // empty list is accepted and saved.
        if (apiList.isEmpty() && !apiVendors.isEmpty()) {
            System.err.println("[SCH] Vendors: API stuurde lege lijst terwijl cache " + apiVendors.size() + " entries bevat — replace overgeslagen.");
            return;
        }
        apiVendors.clear();
        apiVendors.addAll(apiList);
        saveApi();
    }

    /**
     * Voegt één vendor in of vervangt hem (op naam + ≤64 blokken) in de API-cache.
     * Retourneert true als er een nieuwe entry werd toegevoegd, false als bestaand werd bijgewerkt.
     */
    public static boolean mergeFromApi(VendorEntry entry) {
        int existing = -1;
        for (int i = 0; i < apiVendors.size(); i++) {
            VendorEntry v = apiVendors.get(i);
            if (v.name.equalsIgnoreCase(entry.name)
                    && horizDistSq(v, entry) <= SAME_VENDOR_MAX_DIST * SAME_VENDOR_MAX_DIST) {
                existing = i;
                break;
            }
        }
        if (existing >= 0) {
            apiVendors.set(existing, entry);
            saveApi();
            return false;
        } else {
            apiVendors.add(entry);
            saveApi();
            return true;
        }
    }

    /**
     * Verwijdert vendors wier naam in de blocklist zit uit de API-cache.
     * Geeft terug hoeveel vendors er verwijderd werden.
     */
    public static int applyBlocklist(List<String> blockedNames) {
        if (blockedNames == null || blockedNames.isEmpty()) return 0;
        int before = apiVendors.size();
        // Blocked names are compared case-insensitively against the whole vendor name, not as
        // substrings. Local vendors are not affected.
        apiVendors.removeIf(v -> blockedNames.stream().anyMatch(b -> b.equalsIgnoreCase(v.name)));
        int removed = before - apiVendors.size();
        if (removed > 0) saveApi();
        return removed;
    }

    // ---- Laden/opslaan ----

    public static void load() {
        // Local scans are session-only: they are cleared here and never written to disk, only the
        // API cache is persisted.
        localVendors.clear();
        apiVendors.clear();
        if (!Files.exists(API_FILE)) return;
        try {
            String json = Files.readString(API_FILE);
            JsonObject root  = JsonParser.parseString(json).getAsJsonObject();
            // A file without a "vendors" array makes this null and the loop throws; the catch logs
            // it and leaves apiVendors with whatever was added before the failure.
            JsonArray  arr   = root.getAsJsonArray("vendors");
            for (JsonElement el : arr) {
                apiVendors.add(GSON.fromJson(el, VendorEntry.class));
            }
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij laden vendors_api.json: " + e.getMessage());
        }
    }

    // ---- Hulpmethoden ----

    static String plainName(String displayName) {
        // Falls back to the raw string when it is not parseable text JSON, so plain names stored
        // without JSON still compare.
        try { class_2561 t = TextCompat.fromJson(displayName); return t != null ? t.getString() : displayName; }
        catch (Exception e) { return displayName; }
    }

    /**
     * Compared squared, so the threshold is 64 * 64 = 4096 square blocks; e.g. offsets of 40 and
     * 50 give 4100 and count as a different vendor.
     */
    private static final double SAME_VENDOR_MAX_DIST = 64.0;

    private static double horizDistSq(VendorEntry a, VendorEntry b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return dx*dx + dz*dz;
    }

    private static void saveApi() {
        try {
            Files.createDirectories(API_FILE.getParent());
            JsonObject root = new JsonObject();
            root.add("vendors", GSON.toJsonTree(apiVendors));
            // The whole cache is rewritten on every change; an IOException is only logged and the
            // in-memory list stays authoritative.
            Files.writeString(API_FILE, GSON.toJson(root));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan vendors_api.json: " + e.getMessage());
        }
    }
}
