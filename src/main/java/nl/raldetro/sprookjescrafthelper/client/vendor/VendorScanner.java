package nl.raldetro.sprookjescrafthelper.client.vendor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_476;
import net.minecraft.class_7923;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;

/**
 * Scant automatisch GenericContainerScreens die geopend worden terwijl een NPC
 * (een levende entity die geen speler is) in het vizier staat.
 *
 * Na elke scan wordt de handelaar opgeslagen in VendorRegistry (lokaal) en
 * naar de API gepusht (LocationApiClient).
 */
@Environment(EnvType.CLIENT)
public class VendorScanner {

    /**
     * -1 means no scan is pending; every check uses pendingScanAt > 0 for this.
     */
    private static long        pendingScanAt       = -1L;
    private static long        sessionCooldownUntil = 0L;
    /**
     * The delay gives the server time to fill the container slots after the screen opens, so the
     * scan does not read an empty inventory.
     */
    private static final long  SCAN_DELAY_MS        = 400L;
    private static final long  SESSION_COOLDOWN     = 600L;  // ms na sluiten voor scannen mag

    // Spelerspositie + metadata — gesnapshot op het moment dat het scherm opent
    private static class_310 pendingClient;
    private static class_476 pendingScreen;
    private static String pendingName;
    private static double pendingX, pendingY, pendingZ;

    public static void register() {

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!WorldContext.isOnSprookjescraft()) return;
            // Only generic chest-style container screens are considered; other screen types never
            // become vendors.
            if (!(screen instanceof class_476 containerScreen)) return;

            // Sessie-cooldown: voorkomt scan van tussenschermen na een handelaar-sessie
            if (System.currentTimeMillis() < sessionCooldownUntil) return;

            // Schermen met een vertaalbare titel niet als vendor opslaan
            class_2561 title = containerScreen.method_25440();
            // Translatable titles come from the game's own containers such as chests, not from
            // named NPC shops.
            if (title.method_10851() instanceof class_2588) return;

            String name = title.getString().strip();
            if (name.isEmpty()) return;
            if (name.toLowerCase().contains("rugzak")) return;  // eigen rugzak overslaan
            if (name.toLowerCase().contains("tovermenu")) return; // tovermenu overslaan
            // Schermen waarvan de naam Private Use Area-tekens bevat overslaan
            if (containsPrivateUseChar(name)) return;

            // NPC vereist: een levende entity die geen speler is moet in het vizier staan bij openen.
            if (!(client.field_1692 instanceof class_1309)
                    || (client.field_1692 instanceof class_1657)) {
                System.out.println("[SCH] VendorScanner: scherm '" + name + "' geopend zonder NPC in vizier — scan overgeslagen.");
                return;
            }

            // Huidige spelerspositie (0 als er geen speler is)
            double snapX = client.field_1724 != null ? client.field_1724.method_23317() : 0;
            double snapY = client.field_1724 != null ? client.field_1724.method_23318() : 0;
            double snapZ = client.field_1724 != null ? client.field_1724.method_23321() : 0;

            // A newer screen overwrites any pending scan that has not run yet, so only the most
            // recent screen is scanned.
            pendingClient = client;
            pendingScreen = containerScreen;
            pendingName   = name;
            pendingX      = snapX;
            pendingY      = snapY;
            pendingZ      = snapZ;
            pendingScanAt = System.currentTimeMillis() + SCAN_DELAY_MS;

            // Zet cooldown + voer een openstaande scan direct uit zodra ditzelfde scherm sluit
            ScreenEvents.remove(screen).register(s -> {
                sessionCooldownUntil = System.currentTimeMillis() + SESSION_COOLDOWN;
                if (pendingScanAt > 0) {
                    pendingScanAt = -1;
                    scanAndSave(pendingClient, pendingScreen, pendingName,
                        pendingX, pendingY, pendingZ);
                }
            });
        });

        // Voert de uitgestelde scan uit zodra de vertraging verstreken is
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (pendingScanAt > 0 && System.currentTimeMillis() >= pendingScanAt) {
                // Reset before scanning so the close handler cannot run the same scan a second
                // time.
                pendingScanAt = -1;
                scanAndSave(pendingClient, pendingScreen, pendingName,
                    pendingX, pendingY, pendingZ);
            }
        });
    }

    // ---- Intern ----

    private static boolean containsPrivateUseChar(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // This checks the Basic Multilingual Plane Private Use Area only (U+E000 to U+F8FF),
            // character by character.
            if (c >= 0xE000 && c <= 0xF8FF) return true;
        }
        return false;
    }

    private static void scanAndSave(class_310 client, class_476 screen,
                                    String vendorName,
                                    double snapX, double snapY, double snapZ) {
        class_1707 handler = screen.method_17577();
        // Only the upper container rows are read; a 3-row chest gives 27 slots, and the player's
        // inventory slots that follow are skipped.
        int containerSlots = handler.method_17388() * 9;

        List<class_1799> rawStacks = new ArrayList<>();
        List<VendorEntry.VendorItem> items = new ArrayList<>();
        for (int i = 0; i < containerSlots; i++) {
            class_1735 slot = handler.method_7611(i);
            class_1799 stack = slot.method_7677();
            if (stack.method_7960()) continue;
            // Copies are kept because the screen's stacks can change or be cleared after the scan.
            rawStacks.add(stack.method_7972());

            VendorEntry.VendorItem item = new VendorEntry.VendorItem();
            item.itemId      = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            item.displayName = TextCompat.toJson(stack.method_7964());

            class_2487 nbt = ItemNbtCompat.getNbt(stack);
            if (nbt != null) {
                if (nbt.method_10545("husk-item-id")) item.huskItemId = nbt.method_10558("husk-item-id");
                item.rawNbt = nbt.toString();
                if (nbt.method_10545("display")) {
                    class_2487 display = nbt.method_10562("display");
                    if (display.method_10545("Lore")) {
                        // Type 8 asks for string tags, so lore lines stored as another tag type
                        // give an empty list.
                        class_2499 loreList = display.method_10554("Lore", 8);
                        for (int j = 0; j < loreList.size(); j++)
                            item.lore.add(loreList.method_10608(j));
                    }
                }
            }
            items.add(item);
        }

        VendorEntry entry = new VendorEntry();
        entry.name   = vendorName;
        entry.items  = items;
        entry.x      = snapX;
        entry.y      = snapY;
        entry.z      = snapZ;
        // Position is the player's location when the screen opened, not the NPC's, so entries from
        // one vendor vary by where the player stood.
        entry.world  = WorldContext.getUploadDimension();

        VendorRegistry.addOrUpdate(entry);
        LocationApiClient.pushVendor(entry);
        // Vendors altijd met source="vendor"
        LocationApiClient.pushInventoryItems(rawStacks, "vendor", vendorName);
        System.out.println("[SCH] Handelaar gescand: " + vendorName + " (" + items.size() + " artikelen)");
    }

}
