/*
 * Follows a spin session as a small state machine driven by chat messages. onDraaikolkAnnounced
 * arms awaitingCost, a message matching the cost pattern moves on to awaitingItem, and a matching
 * item message ends the session in handleItemWon. A session stalled for more than five minutes is
 * dropped on the next message. Win chances come from server stats filled by onApiResponse, which
 * both the initial pull and every spin push call back into; local counts stand in until those
 * stats exist. onDisconnect wipes all of it.
 */
package nl.raldetro.sprookjescrafthelper.client.draaikolk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.fortune.FortuneWheelTracker;

/**
 * Volgt Draaikolk-sessies via de chat-berichten die de speler ontvangt:
 * 1. aankondiging van de Draaikolk → start sessie
 * 2. kostenbericht                 → extract kosten
 * 3. ontvangen item                → voltooiing
 *
 * Na voltooiing wordt de worp opgeslagen via de API en wordt de gemiddelde/persoonlijke
 * kans in de chat getoond.
 */
@Environment(EnvType.CLIENT)
public class DraaikolkTracker {

    /**
     * 5 × 60,000 ms = 300,000 ms, measured from stateSetAt.
     */
    private static final long TIMEOUT_MS = 5 * 60_000L; // na 5 min zonder vervolg: reset

    private static boolean awaitingCost = false;
    private static boolean awaitingItem = false;
    private static int pendingCost = 0;
    private static long stateSetAt = 0;

    /** Server-stats: item → genormaliseerde kans. */
    private static final Map<String, Double> apiProbabilities = new LinkedHashMap<>();
    private static long apiTotalSpins = 0L;

    /** Lokale stats als server-stats niet beschikbaar zijn. item → aantal keer gewonnen. */
    private static final Map<String, Long> localCounts = new LinkedHashMap<>();
    private static long localTotal = 0L;

    // ── Aankondiging ──────────────────────────────────────────────────────────

    public static void onDraaikolkAnnounced() {
        awaitingCost = true;
        awaitingItem = false;
        stateSetAt = System.currentTimeMillis();
        // Stats are pulled only while no server total is known. Once a nonzero total arrives, only
        // the callbacks of later spin pushes refresh it.
        if (apiTotalSpins == 0L) {
            LocationApiClient.pullDraaikolkStats(DraaikolkTracker::onApiResponse);
        }
    }

    // ── Chat-berichten ────────────────────────────────────────────────────────

    /**
     * Verwerkt het volgende chat-bericht. Geeft true terug als het bericht
     * via deze tracker is geconsumeerd.
     */
    public static boolean onMessage(String msg, class_310 client) {
        // This check runs before matching, so a cost or item line that arrives more than 300,000
        // ms after the last step is not consumed.
        if (System.currentTimeMillis() - stateSetAt > TIMEOUT_MS) {
            resetState();
        }

        if (awaitingCost) {
            Matcher m = FortuneWheelTracker.COST_PATTERN.matcher(msg);
            if (m.find()) {
                // The captured cost is parsed as a double and truncated, so a captured 12.7
                // becomes 12.
                try { pendingCost = (int) Double.parseDouble(m.group(1)); }
                catch (NumberFormatException ignored) {}
                awaitingCost = false;
                awaitingItem = true;
                stateSetAt = System.currentTimeMillis();
                return true; // geconsumeerd
            }
        }

        // awaitingCost and awaitingItem are never both true, so at most one of the two patterns is
        // tried against any message.
        if (awaitingItem) {
            Matcher m = FortuneWheelTracker.ITEM_RECEIVED_PATTERN.matcher(msg);
            if (m.find()) {
                String itemName = m.group(1).trim();
                // The flag is cleared before handleItemWon, so a repeated item message is not
                // counted twice.
                awaitingItem = false;
                handleItemWon(itemName, pendingCost, client);
                return true;
            }
        }
        return false;
    }

    public static void onDisconnect() {
        resetState();
        localCounts.clear();
        localTotal = 0L;
        apiProbabilities.clear();
        apiTotalSpins = 0L;
    }

    /**
     * Replaces the server probabilities rather than merging them. It also adds every item name to
     * the persistent registry, so the names survive restarts.
     */
    public static void onApiResponse(long totalSpins, Map<String, Double> probabilities) {
        apiTotalSpins = totalSpins;
        apiProbabilities.clear();
        apiProbabilities.putAll(probabilities);
        for (String itemName : probabilities.keySet()) {
            DraaikolkItemRegistry.add(itemName);
        }
    }

    // ── Intern ────────────────────────────────────────────────────────────────

    private static void handleItemWon(String itemName, int cost, class_310 client) {
        // Lokale telling bijwerken
        localCounts.merge(itemName, 1L, Long::sum);
        localTotal += 1;

        // Item toevoegen aan persistente registry
        DraaikolkItemRegistry.add(itemName);

        // Chat-melding tonen
        if (client.field_1724 != null) {
            // The chat line is built before pushDraaikolkSpin, so it uses the stats from before
            // this spin's response.
            client.field_1724.method_7353(buildChatLine(itemName), false);
        }

        // Naar API sturen (updateert apiProbabilities via callback)
        LocationApiClient.pushDraaikolkSpin(itemName, cost,
                WorldContext.getUploadDimension(), DraaikolkTracker::onApiResponse);

        LocationApiClient.pushDraaikolkItem(itemName);
    }

    private static void resetState() {
        awaitingCost = false;
        awaitingItem = false;
    }

    // ── Chat-tooltip ──────────────────────────────────────────────────────────

    private static class_2561 buildChatLine(String itemName) {
        // Server stats take priority whenever a total is known and the map includes this item. A
        // stored 0.125 prints as 12.5%.
        if (apiTotalSpins > 0 && apiProbabilities.containsKey(itemName)) {
            double prob = apiProbabilities.get(itemName) * 100.0;
            return class_2561.method_43470(String.format(
                    "§8[SCH] §7Kans op §e%s§7: §e%.1f%% §7(§e%d §7sessies bekend)",
                    itemName, prob, apiTotalSpins));
        } else if (localTotal > 1) {
            // Local stats need at least two wins. With 4 local wins, one of them this item, the
            // line shows 25.0%.
            long count = localCounts.getOrDefault(itemName, 1L);
            double prob = (count / (double) localTotal) * 100.0;
            return class_2561.method_43470(String.format(
                    "§8[SCH] §7Kans op §e%s§7: §e%.1f%% §7(lokaal, §e%d §7sessies)",
                    itemName, prob, localTotal));
        } else {
            // Reached when the server stats lack the item and at most one local win is known.
            return class_2561.method_43470("§8[SCH] §7Eerste bekende Draaikolk-sessie voor §e" + itemName + "§7.");
        }
    }
}
