package nl.raldetro.sprookjescrafthelper.client.bosrijk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_476;

import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;

/**
 * Detecteert een actieve Bosrijk-boeking door de "Kamermenu"-inventaris te scannen
 * en slaat de resultaten op in bosrijk_booking.json.
 *
 * Flow:
 *   1. De server opent een "Kamermenu"-chest-inventaris.
 *   2. AFTER_INIT detecteert de naam, plant een scan na 500 ms.
 *   3. Bij de scan: leest slot 0, extraheert de lore-regel als boekingsnaam,
 *      matcht hem tegen BosrijkRegistry, en slaat alles op.
 *
 * Opgeslagen data persisteert over sessies heen.
 * Bij het laden wordt gecontroleerd of de "Tot:" datumtijd al verstreken is —
 * zo ja, dan wordt de data met een melding verwijderd.
 * Er wordt geen achtergrondthread gebruikt; alle werk gebeurt op de client-tick.
 */
@Environment(EnvType.CLIENT)
public class BosrijkBookingTracker {

    /**
     * Kept apart from bosrijk.json, so the booking outlives a session while the cottage list can
     * be replaced on its own.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("sprookjescrafthelper/bosrijk_booking.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    private static final long SCAN_DELAY_MS = 500;

    /** Opgeslagen boekingsnaam (lore-regel), bijv. "Aurora". Null als geen actieve boeking. */
    private static String bookingLore = null;

    /** Naam van het huisje dat aan de boeking is gekoppeld, bijv. "K". Null als geen match of geen boeking. */
    private static String bookingEntryName = null;

    /** Tijdstip waarop de boeking verloopt (uit "Tot: dd-MM-yyyy HH:mm" in slot 0). Null als niet beschikbaar. */
    private static LocalDateTime bookingUntil = null;

    // Pending scan — -1 / null when nothing is queued
    private static long pendingScanAt = -1;
    /**
     * The screen is kept so the scan can confirm the same inventory is still open once the delay
     * has passed.
     */
    private static class_476 pendingScreen = null;

    // ── Laden / opslag ────────────────────────────────────────────────────────

    /**
     * Laadt opgeslagen boekingsdata van schijf.
     * Toont een melding als de boeking al verstreken is en de data verwijderd wordt.
     */
    public static void load() {
        // With no file there is no booking, and the in-memory state is left as it is.
        if (!Files.exists(FILE)) return;
        try {
            JsonObject obj = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            String lore  = obj.has("bookingLore")      ? obj.get("bookingLore").getAsString()      : null;
            String entry = obj.has("bookingEntryName") ? obj.get("bookingEntryName").getAsString() : null;
            String until = obj.has("bookingUntil")     ? obj.get("bookingUntil").getAsString()     : null;
            // A booking without a name or an end time cannot be checked for expiry, so the file is
            // thrown away. A missing entry name is allowed.
            if (lore == null || until == null) {
                deleteFile();
                return;
            }
            // A malformed date throws here, and the catch below deletes the file.
            LocalDateTime dt = LocalDateTime.parse(until, DATE_FMT);
            if (LocalDateTime.now().isAfter(dt)) {
                System.out.println("[SCH] Bosrijk-boeking verlopen (" + until + ") — opgeslagen data verwijderd.");
                deleteFile();
                return;
            }
            bookingLore      = lore;
            bookingEntryName = entry;
            bookingUntil     = dt;
            System.out.println("[SCH] Bosrijk-boeking hersteld uit opslag: " + lore + " (geldig t/m " + until + ")");
        } catch (Exception e) {
            // Any read or parse error deletes the file, so a bad file does not fail again on every
            // start.
            System.err.println("[SCH] Fout bij laden bosrijk_booking.json: " + e.getMessage());
            deleteFile();
        }
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("bookingLore",      bookingLore);
            obj.addProperty("bookingEntryName", bookingEntryName);
            // With no end date this stores JSON null; load() then deletes the file on the next
            // start.
            obj.addProperty("bookingUntil",     bookingUntil != null ? bookingUntil.format(DATE_FMT) : null);
            Files.writeString(FILE, GSON.toJson(obj));
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij opslaan bosrijk_booking.json: " + e.getMessage());
        }
    }

    private static void deleteFile() {
        try { Files.deleteIfExists(FILE); } catch (Exception ignored) {}
    }

    // ── Registratie ───────────────────────────────────────────────────────────

    public static void register() {
        // The delay gives the server time to fill the slots after the screen opens; scanning at
        // once would read empty slots.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!(screen instanceof class_476 cs)) return;
            String title = cs.method_25440().getString().strip();
            if (!title.contains("Kamermenu")) return;
            pendingScreen = cs;
            // A newer Kamermenu replaces any scan already pending.
            pendingScanAt = System.currentTimeMillis() + SCAN_DELAY_MS;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The clock is checked every tick; the pending value is cleared before the scan, so
            // each request runs only once.
            if (pendingScanAt < 0 || System.currentTimeMillis() < pendingScanAt) return;
            pendingScanAt = -1;
            class_476 cs = pendingScreen;
            pendingScreen = null;
            // If the player closed or switched screens during the delay, there is nothing to read.
            if (cs == null || !cs.equals(client.field_1755)) return;
            try {
                net.minecraft.class_1799 slot0 = cs.method_17577().field_7761.get(0).method_7677();
                if (slot0.method_7960()) return;
                // Only a "Toegangspas" item in slot 0 counts as a booking.
                if (!slot0.method_7964().getString().equals("Toegangspas")) return;
                String lore0 = extractLoreLine(slot0, 0);
                if (lore0 == null || lore0.isBlank()) return;
                bookingLore      = lore0.strip();
                bookingEntryName = matchEntry(bookingLore);
                // May be null if there is no "Tot:" line; the booking is still saved.
                bookingUntil     = parseUntilDate(slot0);
                save();
                System.out.println("[SCH] Bosrijk boeking gevonden: " + bookingLore
                        + (bookingEntryName != null ? " → huisje " + bookingEntryName : " (geen match)")
                        + (bookingUntil != null ? ", geldig t/m " + bookingUntil.format(DATE_FMT) : ""));
            } catch (Exception e) {
                System.err.println("[SCH] Fout bij Bosrijk Kamermenu-scan: " + e.getMessage());
            }
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Extraheert lore-regel op {@code index} van een item. Null als niet beschikbaar. */
    private static String extractLoreLine(net.minecraft.class_1799 stack, int index) {
        net.minecraft.class_2487 nbt = ItemNbtCompat.getNbt(stack);
        if (nbt == null || !nbt.method_10545("display")) return null;
        net.minecraft.class_2487 display = nbt.method_10562("display");
        if (!display.method_10545("Lore")) return null;
        // Type 8 is the NBT string tag, so only string lore entries are read.
        net.minecraft.class_2499 loreList = display.method_10554("Lore", 8);
        if (loreList.size() <= index) return null;
        class_2561 parsed = TextCompat.fromJson(loreList.method_10608(index));
        return parsed != null ? parsed.getString() : null;
    }

    /**
     * Zoekt in lore-regels 1–5 van het item naar een regel die begint met "Tot:".
     * Verwacht formaat: "Tot: dd-MM-yyyy HH:mm".
     * Geeft null als niet gevonden of ongeldig formaat.
     */
    private static LocalDateTime parseUntilDate(net.minecraft.class_1799 stack) {
        // Line 0 is the booking name, so the search starts at line 1.
        for (int i = 1; i <= 5; i++) {
            String line = extractLoreLine(stack, i);
            if (line == null) continue;
            String stripped = line.strip();
            if (!stripped.startsWith("Tot:")) continue;
            // substring(4) drops "Tot:", so "Tot: 05-03-2025 14:00" gives "05-03-2025 14:00".
            String dateStr = stripped.substring(4).strip();
            try {
                return LocalDateTime.parse(dateStr, DATE_FMT);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Zoekt de eerste entry in de registry waarvan de naam gelijk is aan de lore-regel
     * (hoofdletter-ongevoelig) of aan het einde ervan staat na een spatie of streepje,
     * zodat "Aurora K" ook matcht.
     */
    private static String matchEntry(String lore) {
        for (BosrijkEntry entry : BosrijkRegistry.getAll()) {
            // Only the exact match ignores case. The suffix checks are case-sensitive, so "Aurora
            // K" matches entry "K" but "Aurora k" does not.
            if (lore.equalsIgnoreCase(entry.name)
                    || lore.endsWith(" " + entry.name)
                    || lore.endsWith("-" + entry.name)) {
                // Registry order decides when several names match.
                return entry.name;
            }
        }
        return null;
    }

    // ── Publieke API ──────────────────────────────────────────────────────────

    /**
     * Verwerkt de chat-bevestiging van een boeking.
     * Overschrijft de NBT-detectie in het geheugen.
     *
     * @param accommodationName naam van de accommodatie, bijv. "Aurora"
     */
    public static void onChatBookingConfirmed(String accommodationName) {
        // This is not saved; the end time is wiped and only comes back after a scan or a
        // recomputeMatch().
        bookingLore      = accommodationName;
        bookingEntryName = matchEntry(accommodationName);
        bookingUntil     = null;
        System.out.println("[SCH] Bosrijk boeking via chat bevestigd: " + accommodationName
                + (bookingEntryName != null ? " → huisje " + bookingEntryName : " (geen match in registry)"));
    }

    /**
     * Herberekent de huisje-match na een registry-update en slaat het resultaat op.
     */
    public static void recomputeMatch() {
        // This also saves any booking that came in through chat, with a null end time.
        if (bookingLore != null) {
            bookingEntryName = matchEntry(bookingLore);
            save();
        }
    }

    /**
     * Geeft {@code true} als {@code entry} de actieve boeking van de speler is.
     */
    public static boolean isPlayersEntry(BosrijkEntry entry) {
        // The comparison ignores case, in line with the registry lookups.
        return bookingEntryName != null && bookingEntryName.equalsIgnoreCase(entry.name);
    }

    /**
     * Geeft {@code true} als er een boeking bekend is (variabele bookingLore is gevuld).
     */
    public static boolean hasBookingInfo() {
        return bookingLore != null;
    }

    /** Wist de in-memory boekinginfo en een eventueel geplande scan. */
    public static void reset() {
        bookingLore      = null;
        bookingEntryName = null;
        bookingUntil     = null;
        pendingScanAt    = -1;
        pendingScreen    = null;
        // Bestand NIET verwijderen — boekingsdata bewaren voor de volgende sessie.
    }
}
