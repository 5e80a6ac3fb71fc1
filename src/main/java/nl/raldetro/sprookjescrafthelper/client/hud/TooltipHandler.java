/*
 * Adds extra lines to item tooltips through one callback registered with TooltipCompat. Each call
 * first works out flags from the open screen and the item's NBT: body-item type, an owned mark,
 * and buy and preview hints. It then appends blocks, each under its own divider line: display
 * info, vendors, Fortune and Draaikolk sources, then the action hints, then ride info. Ride info
 * is added only when the item name matches a configured ride, and it shows coins, duration, and
 * session and daily counts. While a class_476 screen is open, every hover also overwrites the
 * shared static lastHoveredRide.
 */
package nl.raldetro.sprookjescrafthelper.client.hud;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_476;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.PlayerInspectScreen;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TooltipCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.RidesConfig;
import nl.raldetro.sprookjescrafthelper.client.draaikolk.DraaikolkItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.fortune.FortuneItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.render.BodyItemRegistry;
import nl.raldetro.sprookjescrafthelper.client.tracker.SessionTracker;
import nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry;

@Environment(EnvType.CLIENT)
public class TooltipHandler {

    /** Laatst gehoverde attractie in een container-scherm. */
    public static RideEntry lastHoveredRide = null;

    /** Maximaal aantal verkopers dat getoond wordt per item. */
    private static final int MAX_VENDORS_IN_TOOLTIP = 4;

    public static void register() {
        // Tooltip-regels toevoegen via de eigen compat-laag
        TooltipCompat.register((stack, lines) -> {
            // Empty stacks get no extra lines at all, so none of the lookups below run for them.
            if (stack.method_7960()) return;
            class_310 client = class_310.method_1551();

            // ── Lichaam-item registratie + GUI hints ─────────────────────
            // Husk-NBT heeft voorrang op de registry als die op het item zit.
            BodyItemRegistry.BodyItemType bodyType = resolveBodyItemType(stack);
            boolean showOwned = false;
            // The owned mark is only checked in class_476 screens whose title does not contain
            // "rugzak", and only for stacks that are not the player's own inventory objects.
            if (client.field_1755 instanceof class_476 gcs) {
                boolean rugzak = gcs.method_25440().getString().contains("rugzak");
                if (!rugzak && !isInPlayerInventory(client, stack)) {
                    // Alleen "bezit ✓" tonen via husk
                    var nbt = ItemNbtCompat.getNbt(stack);
                    if (nbt != null && nbt.method_10545("husk-item-id")) {
                        String huskId = nbt.method_10558("husk-item-id");
                        // An empty husk-item-id counts as not owned, even when OwnedItemsRegistry
                        // would match it.
                        showOwned = !huskId.isEmpty() && OwnedItemsRegistry.contains(huskId);
                    }
                }
            }

            // Preview-hint alleen in item-schermen en in de PlayerInspectScreen
            boolean inInventory = client.field_1755 instanceof class_465;
            // The screen is matched by its simple class name string, not by instanceof, unlike the
            // PlayerInspectScreen check further down.
            boolean inInspect   = client.field_1755 != null
                && client.field_1755.getClass().getSimpleName().equals("PlayerInspectScreen");
            // All three conditions must hold, so a forbidden item or a stack from the player's own
            // inventory never gets the Preview hint.
            boolean showPreview = (inInventory || inInspect)
                && !isPreviewForbidden(stack)
                && isRealItem(stack, client);

            // Koop-hint alleen voor items in een kist (niet de rugzak of eigen inventaris)
            boolean showBuy = false;
            if (client.field_1755 instanceof class_476 chestScreen
                    && !chestScreen.method_25440().getString().contains("rugzak")
                    && !isInPlayerInventory(client, stack)) {
                // The buy hint reuses isRealItem, which in this screen type requires husk NBT on
                // the stack.
                showBuy = isRealItem(stack, client);
            }

            // Voeg "bezit ✓" toe aan tooltip-titel als het item al in bezit is
            if (showOwned && !lines.isEmpty()) {
                // Builds a new empty text with the original title and " ✓" (green) as children, so
                // the title keeps its own styling and only the check mark is coloured.
                lines.set(0, class_2561.method_43473().method_10852(lines.get(0))
                    .method_10852(class_2561.method_43470(" §a✓")));
            }

            List<class_2561> modLines = new ArrayList<>();

            if (bodyType != null) {
                // Any type not listed here falls into the default case and is labelled "Rug /
                // Borst".
                String label = switch (bodyType) {
                    case WEARABLE     -> "§fSchouder / Hoofd";
                    case HEAD_ONLY    -> "§fAlleen Hoofd";
                    case OFFHAND_CHEST -> "§fOffhand / Borst";
                    default           -> "§fRug / Borst";
                };
                modLines.add(class_2561.method_43470("§7Weergave: " + label));
                // The "Verborgen" notes appear only when the config option is on and the screen is
                // not a PlayerInspectScreen, and only for WEARABLE or OFFHAND_CHEST.
                if (ApiConfig.get().hideBodyItemsInFP && !(client.field_1755 instanceof PlayerInspectScreen)) {
                    if (bodyType == BodyItemRegistry.BodyItemType.WEARABLE) {
                        modLines.add(class_2561.method_43470("§8Verborgen als hand-item"));
                    } else if (bodyType == BodyItemRegistry.BodyItemType.OFFHAND_CHEST) {
                        modLines.add(class_2561.method_43470("§8Verborgen als offhand-item"));
                    }
                }
            }

            // ── Rij B: verkrijgbaar bij (in een kist) ────────────────────
            String displayName = stack.method_7964().getString();
            if (client.field_1755 instanceof class_476) {
                List<VendorEntry> vendors = VendorRegistry.findVendorsForItem(stack);
                if (!vendors.isEmpty()) {
                    modLines.add(class_2561.method_43470("§7Verkrijgbaar bij:"));
                    int shown = Math.min(vendors.size(), MAX_VENDORS_IN_TOOLTIP);
                    for (int i = 0; i < shown; i++) {
                        VendorEntry v = vendors.get(i);
                        modLines.add(class_2561.method_43470("§6  • " + v.name));
                        // Toon opgeslagen lore als die er is — skip grijze regels
                        VendorEntry.VendorItem vi = VendorRegistry.findMatchingItem(stack, v);
                        // The stored lore is printed only when a matching item is found in that
                        // vendor's entry. Each lore JSON line is parsed separately.
                        if (vi != null) {
                            for (String loreJson : vi.lore) {
                                // Grey lore lines are skipped by a lowercase substring test on the
                                // raw JSON, not by parsing the colour.
                                if (isGreyLore(loreJson)) continue;
                                class_2561 loreText = safeTextFromJson(loreJson);
                                if (!loreText.getString().isBlank()) {
                                    // Lines are indented four spaces under the vendor bullet. Lore
                                    // that renders blank is dropped so no empty rows appear.
                                    modLines.add(class_2561.method_43470("    ").method_10852(loreText));
                                }
                            }
                        }
                    }
                    if (vendors.size() > shown) {
                        modLines.add(class_2561.method_43470("§7  ... en " + (vendors.size() - shown) + " meer"));
                    }
                }
            }

            // Fortune-item hint
            if (FortuneItemRegistry.contains(displayName)) {
                // The Fortune and Draaikolk hints match on the display name, not on the item id or
                // NBT.
                modLines.add(class_2561.method_43470("§7Verkrijgbaar via: §eStuur naar Fortuin"));
            }

            // Draaikolk-item hint
            if (DraaikolkItemRegistry.contains(displayName)) {
                modLines.add(class_2561.method_43470("§7Verkrijgbaar via: §eDraaikolk"));
            }

            // The divider is added only when at least one mod line exists, so no empty section
            // appears.
            if (!modLines.isEmpty()) {
                lines.add(class_2561.method_43470("§8──────────────────"));
                lines.addAll(modLines);
            }

            // ── GUI hints (Rij A) ────────────────────────────────────────
            // Buy + Preview worden samen in één groep getoond onder een
            // enkele scheidingslijn.
            List<class_2561> actionLines = new ArrayList<>();
            if (showBuy) {
                actionLines.add(class_2561.method_43470("§7\ue100 §o§fItem kopen"));
            }
            if (showPreview) {
                actionLines.add(class_2561.method_43470("§7\ue104 §o§fPreview"));
            }
            // The buy and preview hints share one divider and appear only if at least one of them
            // applies.
            if (!actionLines.isEmpty()) {
                lines.add(class_2561.method_43470("§8──────────────────"));
                lines.addAll(actionLines);
            }

            // ── Rij D: attractie-info ─────────────────────────────────────
            String itemName = stack.method_7964().getString();
            // Ride matching uses the same accent-stripping, lowercase normalisation as RideIcons,
            // so accented item names still find their ride.
            RideEntry ride = findMatchingRide(itemName);

            // Bijhouden zolang een container-scherm open is
            if (client.field_1755 instanceof class_476) {
                // This is also set to null when the hovered item is not a ride, so the field
                // always reflects the last stack hovered in such a screen.
                lastHoveredRide = ride;
            }

            // Items without a matching ride stop here, so everything below assumes a ride was
            // found.
            if (ride == null) return;

            lines.add(class_2561.method_43470("§8──────────────────"));
            lines.add(class_2561.method_43470("§7\ue100 §e§oWarp naar attractie"));
            lines.add(class_2561.method_43470("§7\ue101 §e§oNavigeer naar attractie"));
            lines.add(class_2561.method_43470("§8──────────────────"));

            // Coins per rit
            if (ride.coins > 0) {
                // A ride with 0 or negative coins gets no coins line. This also keeps formatCoins'
                // "?" case out of this line.
                lines.add(class_2561.method_43470("§7Coins per rit:  §f" + formatCoins(ride.coins)));
            }

            // Duur per rit
            if (ride.track_time && ride.duration_ticks > 0) {
                // The duration line requires both the track_time flag and a positive tick count.
                lines.add(class_2561.method_43470("§7Tijd:           §f" + RideEntry.formatTicks(ride.duration_ticks)));
            }

            // Sessie-historiek voor deze attractie
            int sessionCount = SessionTracker.getRideCount(ride.name);
            double sessionEarn = SessionTracker.getRideCoins(ride.name);
            // The session block appears only after at least one ride this session. The coins line
            // inside it also needs positive earnings.
            if (sessionCount > 0) {
                lines.add(class_2561.method_43470("§8──────────────────"));
                lines.add(class_2561.method_43470("§7Sessie ritten:  §a" + sessionCount));
                if (sessionEarn > 0) {
                    lines.add(class_2561.method_43470("§7Sessie coins:   §a" + formatCoins(sessionEarn)));
                }
            }

            // Dagstatistiek per attractie
            RidesConfig cfg = ConfigManager.getConfig();
            // A missing per-ride map is treated as zero rides instead of failing.
            int dailyCount = cfg.dailyRideCountPerRide != null
                ? cfg.dailyRideCountPerRide.getOrDefault(ride.name, 0) : 0;
            if (dailyCount > 0) {
                lines.add(class_2561.method_43470("§8──────────────────"));
                // Adds the plural suffix: 1 gives "1 rit", 3 gives "3 ritten".
                lines.add(class_2561.method_43470("§7Vandaag gereden: §b" + dailyCount + " rit" + (dailyCount == 1 ? "" : "ten")));
            }
        });
    }

    // ── Hulpmethoden ─────────────────────────────────────────────────────────

    /** Zoek een gematchte rit op basis van tooltip-itemnaam. */
    public static RideEntry findMatchingRide(String itemName) {
        // Null or empty names never match, which avoids a scan of the config.
        if (itemName == null || itemName.isEmpty()) return null;
        String normItem = normalize(itemName);
        // Rides are scanned in config order and the first name match wins. Each ride name is
        // normalised again on every call.
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.name == null) continue;
            if (normItem.equals(normalize(ride.name))) {
                return ride;
            }
        }
        return null;
    }

    /**
     * Splits accented letters into base letter plus combining mark (NFD), removes the marks, then
     * lowercases. For example "Café" becomes "cafe", and null becomes "".
     */
    static String normalize(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                         .replaceAll("\\p{M}", "")
                         .toLowerCase();
    }

    /** True als 'stack' letterlijk aanwezig is in de speler's eigen spelerinventaris. */
    private static boolean isInPlayerInventory(class_310 client, class_1799 stack) {
        // No player means nothing can be in the inventory.
        if (client.field_1724 == null) return false;
        var inv = client.field_1724.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            // Compares by reference, so only the inventory's own stack objects count; an equal
            // copy shown in a container does not.
            if (inv.method_5438(i) == stack) return true;
        }
        return false;
    }

    /** Geeft het type terug: husk-item-type heeft voorrang, dan registry, dan null. */
    private static BodyItemRegistry.BodyItemType resolveBodyItemType(class_1799 stack) {
        var nbt = ItemNbtCompat.getNbt(stack);
        // When husk NBT carries a type, that type decides which registry results are allowed.
        // Without it, the registry answer is used as is.
        if (nbt != null && nbt.method_10545("husk-item-type")) {
            String huskType = nbt.method_10558("husk-item-type");
            if ("WEARABLE".equals(huskType)) {
                BodyItemRegistry.BodyItemType registryType = BodyItemRegistry.getType(stack);
                // A husk "WEARABLE" keeps a registry WEARABLE or HEAD_ONLY. Any other registry
                // result, including null, becomes WEARABLE.
                if (registryType == BodyItemRegistry.BodyItemType.WEARABLE
                        || registryType == BodyItemRegistry.BodyItemType.HEAD_ONLY) {
                    return registryType;
                }
                return BodyItemRegistry.BodyItemType.WEARABLE; // default als de registry geen wearable-type geeft
            }
            // Andere husk-types: alleen OFFHAND_CHEST uit de registry telt
            BodyItemRegistry.BodyItemType registryType = BodyItemRegistry.getType(stack);
            // For any other husk type, only a registry OFFHAND_CHEST survives. For example, husk
            // "NONE" with registry WEARABLE gives null, so no display line is shown.
            return registryType == BodyItemRegistry.BodyItemType.OFFHAND_CHEST ? registryType : null;
        }
        return BodyItemRegistry.getType(stack);
    }

    /**
     * Echt item: altijd in de PlayerInspectScreen; in een kist alleen met husk-NBT
     * en niet uit de eigen inventaris.
     */
    public static boolean isRealItem(class_1799 stack, class_310 client) {
        // Altijd geldig in de PlayerInspectScreen
        if (client.field_1755 != null && client.field_1755.getClass().getSimpleName().equals("PlayerInspectScreen"))
            return true;
        // Items in eigen inventaris tellen niet
        if (isInPlayerInventory(client, stack)) {
            // This check runs before the NBT check, so own inventory stacks are rejected even when
            // they carry husk data.
            return false;
        }
        // Items in kisten: real met een husk-item-id of een husk-item-type anders dan NONE
        if (client.field_1755 instanceof class_476) {
            var nbt = ItemNbtCompat.getNbt(stack);
            if (nbt == null) return false;
            // A non-empty husk-item-id is enough on its own. Otherwise the husk-item-type must
            // exist, be non-empty and not be "NONE".
            if (nbt.method_10545("husk-item-id") && !nbt.method_10558("husk-item-id").isEmpty())
                return true;
            if (nbt.method_10545("husk-item-type")) {
                String type = nbt.method_10558("husk-item-type");
                return !type.isEmpty() && !"NONE".equals(type);
            }
            return false;
        }
        // In any other screen, such as a plain inventory screen, the item never counts as real.
        return false;
    }

    /** Items die nooit een preview-hint krijgen: gekleurde item-id's en attractie-items met icoon. */
    private static boolean isPreviewForbidden(class_1799 stack) {
        // Looks up the item's registry id and tests its path by substring, so a path such as
        // "red_wool" or "lime_dye" is forbidden.
        class_2960 itemKey = class_7923.field_41178.method_10221(stack.method_7909());
        String path = itemKey.method_12832();
        if (path.contains("green") || path.contains("lime")
                || path.contains("red") || path.contains("orange")) return true;
        String name = stack.method_7964().getString();
        // Items with a ride icon are also excluded. RideIcons normalises the display name the same
        // way as here.
        return RideIcons.getSmallIconTexture(name) != null;
    }

    /**
     * Returns true if a lore-line JSON string renders as grey/gray text,
     * using a substring check on the stored JSON.
     */
    private static boolean isGreyLore(String loreJson) {
        // Both "gray" and "dark_gray" count as grey. Other spellings or spacing in the JSON are
        // not matched.
        String low = loreJson.toLowerCase();
        return low.contains("\"color\":\"gray\"") || low.contains("\"color\":\"dark_gray\"");
    }

    /** Veilige JSON-naar-tekst conversie die nooit een exception gooit. */
    private static class_2561 safeTextFromJson(String json) {
        // If TextCompat throws or returns null, the raw JSON string is shown as literal text
        // instead.
        try {
            class_2561 t = TextCompat.fromJson(json);
            if (t != null) return t;
        } catch (Exception ignored) {}
        return class_2561.method_43470(json);
    }

    private static String formatCoins(double coins) {
        // Zero or negative amounts print "?" instead of a number.
        if (coins <= 0) return "?";
        // Whole amounts print without decimals, so 12.0 gives "12". Other amounts get two decimals
        // with a comma, so 12.5 gives "12,50".
        if (coins == Math.floor(coins) && !Double.isInfinite(coins)) {
            return String.valueOf((long) coins);
        }
        return String.format("%.2f", coins).replace('.', ',');
    }
}
