package nl.raldetro.sprookjescrafthelper.client.show;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_310;

/**
 * Luistert naar het MijnSC-bericht na {@code /mijnsc shows} en slaat
 * vandaag's show-tijden op (bijv. Kasteelspel → {"9:00", "12:00", ...}).
 * Roept zelf de refresh aan via {@link #requestRefresh(class_310)}.
 */
@Environment(EnvType.CLIENT)
public class TodayShowSchedule {

    /** [MijnSC] Vandaag zijn er de volgende shows: */
    private static final Pattern HEADER_PATTERN = Pattern.compile("\\[MijnSC\\] Vandaag zijn er de volgende shows:");
    /** Naam om 12:00 — naam kan spaties bevatten. */
    private static final Pattern LINE_PATTERN   = Pattern.compile("^(.+) om (\\d{1,2}:\\d{2})$");

    /**
     * Keeps the order of the server message. Keys are ShowRegistry names, not the names used in
     * chat.
     */
    private static final Map<String, List<String>> todayTimes = new LinkedHashMap<>();
    /** Alleen true vlak na een verzoek via {@link #requestRefresh}. */
    private static volatile boolean awaitingShows = false;

    /** Registreer de filter/handler. */
    public static void register() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((text, overlay) -> {
            // Messages only pass through untouched unless a request is pending; overlay (action
            // bar) messages are never parsed.
            if (overlay || !awaitingShows) return true;
            // Colour codes are removed so the patterns match on plain text.
            String msg = text.getString().replaceAll("§.", "").trim();
            if (HEADER_PATTERN.matcher(msg).find()) {
                // Reset before parsing so one request suppresses exactly one header message.
                awaitingShows = false;
                parseAndStore(msg);
                return false; // onderdruk het bericht
            }
            return true;
        });
    }

    /**
     * Stuurt {@code /mijnsc shows} naar de server om de data te verversen.
     */
    public static void requestRefresh(class_310 client) {
        // Without a player or a network handler the command cannot be sent, so the flag stays
        // false and no chat is intercepted.
        if (client.field_1724 == null || client.method_1562() == null) return;
        awaitingShows = true;
        client.method_1562().method_45730("mijnsc shows");
    }

    /** Geeft de tijden van vandaag voor deze show terug (leeg als niet op het programma). */
    public static List<String> getTimesFor(String showName) {
        // Lookup needs the exact registry name, because parseAndStore stores values under
        // show.name.
        return todayTimes.getOrDefault(showName, Collections.emptyList());
    }

    /** Geeft true als er voor vandaag show-tijden bekend zijn. */
    public static boolean hasData() {
        return !todayTimes.isEmpty();
    }

    /** Wissen bij verbinding verbreken. */
    public static void onDisconnect() {
        todayTimes.clear();
        awaitingShows = false;
    }

    // ── Interne parser ───────────────────────────────────────────────────────

    private static void parseAndStore(String fullMessage) {
        Map<String, List<String>> parsed = new LinkedHashMap<>();
        // The header and the show lines are expected in a single message split by newlines;
        // separate chat lines would not be seen.
        for (String raw : fullMessage.split("\n")) {
            String line = raw.trim();
            Matcher m = LINE_PATTERN.matcher(line);
            if (!m.matches()) continue;
            String chatName = m.group(1).trim();
            String time     = m.group(2);
            String matchedShow = findMatchingShow(chatName);
            if (matchedShow != null) {
                parsed.computeIfAbsent(matchedShow, k -> new ArrayList<>()).add(time);
            }
        }
        // Replaced only after parsing, so an empty result still clears yesterday's data.
        todayTimes.clear();
        for (Map.Entry<String, List<String>> e : parsed.entrySet()) {
            List<String> times = e.getValue();
            // Sorted by minutes so "9:00" comes before "12:00", which plain string order would not
            // do.
            times.sort(Comparator.comparingInt(ShowTimeSlot::toMinutes));
            todayTimes.put(e.getKey(), times);
        }
        System.out.println("[SCH] Vandaag " + parsed.size() + " show(s) geparsed: " + todayTimes.keySet());
    }

    /**
     * Vergelijkt de chat-shownaam met bekende show-namen (case-insensitive).
     * Geeft de langste overeenkomst terug (meest specifiek).
     */
    private static String findMatchingShow(String chatName) {
        String lower = chatName.toLowerCase();
        String bestMatch = null;
        int bestLen = 0;
        for (ShowEntry show : ShowRegistry.getAll()) {
            String entryLower = show.name.toLowerCase();
            // Exacte match, of chat-naam begint met entry-naam gevolgd door een spatie
            // (bijv. "Kasteelspel 9 uur" → entry "Kasteelspel" ✓, "Kasteelspelonderdeel" ✗)
            if ((lower.equals(entryLower) || lower.startsWith(entryLower + " "))
                    && entryLower.length() > bestLen) {
                bestLen  = entryLower.length();
                bestMatch = show.name;
            }
        }
        return bestMatch;
    }
}
