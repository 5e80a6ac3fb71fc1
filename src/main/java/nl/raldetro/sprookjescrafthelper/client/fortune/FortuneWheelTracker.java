package nl.raldetro.sprookjescrafthelper.client.fortune;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.balance.BalanceTracker;

/**
 * Tracks fortune wheel spins by monitoring chat messages after a spin is announced:
 *
 * <ol>
 *   <li>{@code "[GameGallery] Je hebt X Coins betaald!"} — confirms the cost of that spin.</li>
 *   <li>{@code "Je hebt {prize} gedraaid!"} — reveals the prize.</li>
 *   <li>{@code "Je hebt {item} ontvangen! ..."} — names the item after a Mystery Item prize.</li>
 * </ol>
 *
 * <p>Prize display logic:</p>
 * <ul>
 *   <li>API data available → "Kans op {prize}: X%"</li>
 *   <li>More than one local spin → "Kans op {prize}: X% (lokaal, N draaien)"</li>
 *   <li>Otherwise → "Eerste bekende draai voor {prize}."</li>
 * </ul>
 *
 * <p>After each API push the response (total spins + probabilities) is returned and
 * used for subsequent displays.</p>
 */
@Environment(EnvType.CLIENT)
public class FortuneWheelTracker {

    /**
     * "[GameGallery] Je hebt 500 Coins betaald!"
     * Group 1 = cost (digits and dots)
     */
    public static final Pattern COST_PATTERN =
            Pattern.compile("\\[GameGallery\\] Je hebt ([\\d.]+) Coins betaald!");

    /**
     * "Je hebt Rotonde gedraaid!"
     * Group 1 = prize name (greedy — takes everything before " gedraaid!")
     */
    public static final Pattern PRIZE_PATTERN =
            Pattern.compile("Je hebt (.+) gedraaid!");

    /**
     * "Je hebt {item_name} ontvangen! Open je rugzak om je nieuwe item te bekijken."
     * Group 1 = item name
     */
    public static final Pattern ITEM_RECEIVED_PATTERN =
            Pattern.compile("Je hebt (.+) ontvangen! Open je rugzak om je nieuwe item te bekijken\\.");

    // How long to wait for each follow-up message before giving up (ms)
    private static final long TIMEOUT_MS = 5 * 60 * 1000L;

    // ── State machine ─────────────────────────────────────────────────────

    /** true after a spin is announced — waiting for "[GameGallery] Je hebt X Coins betaald!" */
    private static boolean awaitingCost = false;

    /** true after cost is seen - waiting for "Je hebt {prize} gedraaid!" */
    private static boolean awaitingPrize = false;

    /** true after a "Mystery Item" prize — waiting for "Je hebt {item} ontvangen! ..." */
    private static boolean awaitingMysteryItem = false;

    /**
     * Stays at the last parsed value if the cost text fails to parse, so an unparsable cost reuses
     * the previous spin's cost.
     */
    private static int pendingCost = 0;
    /** System.currentTimeMillis() when the current awaiting state was set. */
    private static long stateSetAt = 0L;

    /**
     * Coins awarded by the last coin spin (-1 after a jackpot spin).
     * Set after a spin, consumed by whatever tracker needs it.
     */
    private static int pendingFortuneCoins = 0;

    /** Cost of the jackpot spin, carried over until the jackpot payout arrives. */
    private static int    pendingJackpotCost  = 0;

    /** Dimension of the jackpot spin, carried over with pendingJackpotCost. */
    private static String pendingJackpotWorld = null;

    /**
     * Set when a "Bonusronde" prize occurs — the NEXT "Je hebt X gedraaid!" message
     * is processed as a free bonus spin (cost=0, isBonusSpin=true).
     * Cleared when that spin is pushed.
     */
    private static boolean nextSpinIsBonusRound = false;

    // ── Probability data ──────────────────────────────────────────────────

    /** Probabilities from the last API response (prize name → 0.0–1.0). */
    private static final Map<String, Double> apiProbabilities = new LinkedHashMap<>();
    /** Total spin count from the last API response (0 = not yet available). */
    private static long apiTotalSpins = 0;

    /** Local fallback counter: prize name → count, used when no API probability is known. */
    private static final Map<String, Long> localCounts = new LinkedHashMap<>();
    /**
     * Counts every prize seen this session; reset only on disconnect, so the local percentage
     * spans all spins since joining.
     */
    private static long localTotal = 0;

    /**
     * Called when a spin is announced.
     * Marks the tracker as awaiting the cost confirmation.
     * Prefetches the current wheel stats once if not yet loaded.
     */
    public static void onFortuneAnnounced() {
        // A new announcement discards a half-finished cost or prize wait, but leaves a pending
        // Mystery Item wait in place.
        awaitingCost   = true;
        awaitingPrize  = false;
        stateSetAt = System.currentTimeMillis();
        // Zero means no API response yet; once any response arrives, later stats come only from
        // the spin pushes.
        if (apiTotalSpins == 0) {
            LocationApiClient.pullFortuneWheelStats(FortuneWheelTracker::onApiResponse);
        }
    }

    /**
     * Feeds each incoming chat message to drive the state machine.
     *
     * @param msg raw plain-text chat message
     * @param client the Minecraft client (used to show chat messages)
     * @return {@code true} when the message was consumed by the tracker
     */
    public static boolean onMessage(String msg, class_310 client) {
        // Timeout: reset state if too much time has passed (e.g. server went quiet)
        if (System.currentTimeMillis() - stateSetAt > TIMEOUT_MS) resetState();

        // ── State 3: expecting "Je hebt {item} ontvangen! Open je rugzak ..." message ──
        if (awaitingMysteryItem) {
            // Checked before cost and prize so the item message is not lost when a new spin has
            // already been announced.
            Matcher m = ITEM_RECEIVED_PATTERN.matcher(msg);
            if (m.find()) {
                awaitingMysteryItem = false;
                // Group 1 is greedy, so the name is everything between "Je hebt " and the fixed
                // trailing sentence.
                String itemName = m.group(1).trim();
                FortuneItemRegistry.add(itemName);
                LocationApiClient.pushFortuneMysteryItem(itemName);
                return true;
            }
        }

        // ── State 1: expecting cost ────────────────────────────────────────
        if (awaitingCost) {
            Matcher m = COST_PATTERN.matcher(msg);
            if (m.find()) {
                // Dots are thousands separators and are stripped, so "500" gives 500 and "1.000"
                // gives 1000.
                try { pendingCost = Integer.parseInt(m.group(1).replace(".", "")); }
                catch (NumberFormatException ignored) { }
                awaitingCost  = false;
                awaitingPrize = true;
                stateSetAt = System.currentTimeMillis();
                return true;
            }
        }

        // ── State 2: expecting prize result ───────────────────────────────
        if (awaitingPrize) {
            // This pattern also matches any message of the form "Je hebt ... gedraaid!", so only
            // the awaiting flag keeps unrelated lines from being taken as a prize.
            Matcher m = PRIZE_PATTERN.matcher(msg);
            if (m.find()) {
                String prize = m.group(1).trim();
                awaitingPrize = false;
                // handlePrizeWon() emits our own formatted line
                handlePrizeWon(prize, pendingCost, client);
                return true;
            }
        }

        // Unmatched messages are not consumed and do not refresh stateSetAt, so the five-minute
        // timeout keeps running.
        return false;
    }

    /** Reset all state on disconnect. */
    public static void onDisconnect() {
        // The jackpot carry-over and bonus-round flag are not reset here and survive a disconnect.
        resetState();
        pendingFortuneCoins = 0;
        localCounts.clear();
        localTotal = 0;
        apiProbabilities.clear();
        apiTotalSpins = 0;
    }

    /**
     * Callback invoked when the API returns updated wheel stats.
     * Stores total spin count and prize probabilities for future display.
     *
     * @param totalSpins total number of globally recorded spins
     * @param probabilities prize name → probability (0.0–1.0)
     */
    public static void onApiResponse(long totalSpins, Map<String, Double> probabilities) {
        // Replaces the whole map, so prizes absent from the latest response fall back to local
        // estimates.
        apiTotalSpins = totalSpins;
        apiProbabilities.clear();
        apiProbabilities.putAll(probabilities);
    }

    /**
     * Returns the coins awarded by the last coin spin, -1 after a jackpot spin,
     * or 0 if nothing is pending
     * (call {@link #clearPendingFortuneCoins()} immediately after use).
     */
    public static int getPendingFortuneCoins() {
        return pendingFortuneCoins;
    }

    /** Clears the pending coin award after it has been consumed. */
    public static void clearPendingFortuneCoins() {
        pendingFortuneCoins = 0;
    }

    /**
     * Called when the jackpot coin payout is received. Pushes the spin to the API with the actual
     * coin amount the player received, completing the jackpot data point.
     *
     * @param payoutCoins exact coins the player was credited
     */
    public static void onJackpotPayoutReceived(double payoutCoins) {
        // The bonus flag is read at payout time, not at spin time, so a jackpot won in a bonus
        // round reports the flag as it stands when the payout arrives.
        boolean wasBonusRound = nextSpinIsBonusRound;
        nextSpinIsBonusRound = false;
        LocationApiClient.pushFortuneWheelSpin("|| Jackpot ||", pendingJackpotCost, payoutCoins, wasBonusRound,
                pendingJackpotWorld != null ? pendingJackpotWorld : WorldContext.getUploadDimension(),
                FortuneWheelTracker::onApiResponse);
        pendingJackpotCost  = 0;
        pendingJackpotWorld = null;
    }

    // ── Internal helpers ──────────────────────────────────────────────────

    private static void handlePrizeWon(String prize, int cost, class_310 client) {
        // Update local counts first so the chat line below includes this spin.
        localCounts.merge(prize, 1L, Long::sum);
        // Incremented before buildChatLine so that, for example, the second spin overall yields
        // localTotal 2 and the local percentage branch.
        localTotal++;

        // 1. Chat feedback
        if (client.field_1724 != null) {
            // field_1724 is null outside a world; the message is then skipped but the spin is
            // still counted and pushed.
            client.field_1724.method_7353(buildChatLine(prize), false);
        }

        // 2. Determine coin payout for the API (exact amount known for numeric coin prizes only).
        double payoutCoins = -1.0; // sentinel: exact amount not known
        // Only "N Coins" gives an exact payout; e.g. "250 Coins" yields 250.0, every other prize
        // keeps -1.0.
        if (prize.matches("\\d+ Coins")) {
            try { payoutCoins = Integer.parseInt(prize.split("\\s+")[0]); }
            catch (NumberFormatException ignored) { }
        }

        // 3. Push spin to API; receive updated stats back.
        //    Jackpot spins are held back until the coin payout is received (see onJackpotPayoutReceived).
        if (!"|| Jackpot ||".equals(prize)) {
            // Read and cleared before step 4, so a Bonusronde spin itself is pushed with the flag
            // that was set before it, and only the following spin is flagged.
            boolean wasBonusRound = nextSpinIsBonusRound;
            nextSpinIsBonusRound = false;
            LocationApiClient.pushFortuneWheelSpin(prize, cost, payoutCoins, wasBonusRound, WorldContext.getUploadDimension(),
                    FortuneWheelTracker::onApiResponse);
        }

        // 4. Bonusronde: the next "Je hebt X gedraaid!" is a free bonus spin
        if ("Bonusronde".equals(prize)) {
            nextSpinIsBonusRound = true;
            // Skip awaitingCost, go directly to prize
            awaitingPrize  = true;
            // Bonus spins cost nothing, so the next prize is pushed with cost 0 instead of the
            // previous spin's cost.
            pendingCost    = 0;
            stateSetAt     = System.currentTimeMillis();
        }
        // 5. Mystery Item: server pushes item name in a subsequent message
        else if ("Mystery Item".equals(prize)) {
            // The prize wait was already cleared by onMessage, so only the item message is awaited
            // now.
            awaitingMysteryItem = true;
            stateSetAt = System.currentTimeMillis();
        }
        // 6. Jackpot: store cost, hold the API push until the actual coin payout is received
        else if ("|| Jackpot ||".equals(prize)) {
            pendingJackpotCost  = cost;
            pendingJackpotWorld = WorldContext.getUploadDimension();
            // -1 tells the consumer a jackpot is pending without a known amount; the real amount
            // comes via onJackpotPayoutReceived.
            pendingFortuneCoins = -1;
        }
        // 7. Coins: store amount for later consumption
        else if (prize.matches("\\d+ Coins")) {
            // Prizes not listed here leave pendingFortuneCoins unchanged.
            try { pendingFortuneCoins = Integer.parseInt(prize.split("\\s+")[0]); }
            catch (NumberFormatException ignored) { }
        }
        // 8. Tokens: credit directly to tracked balance
        else if (prize.matches("\\d+ Tokens")) {
            try {
                int tokens = Integer.parseInt(prize.split("\\s+")[0]);
                // Tokens are credited immediately since the prize text already states the exact
                // amount.
                BalanceTracker.addTokens(tokens);
            } catch (NumberFormatException ignored) { }
        }
    }

    /**
     * Only the wait flags are cleared; costs, counts and carried jackpot data are kept.
     */
    private static void resetState() {
        awaitingCost        = false;
        awaitingPrize       = false;
        awaitingMysteryItem = false;
    }

    /**
     * Builds the "Kans op {prize}: X% (...)" line.
     *
     * <ul>
     *   <li>API total spins known and prize is tracked → percentage from API</li>
     *   <li>More than one local spin recorded → percentage from local counts</li>
     *   <li>Otherwise → first-spin message</li>
     * </ul>
     */
    private static class_2561 buildChatLine(String prize) {
        // API data present and this prize is tracked → authoritative probability
        if (apiTotalSpins > 0 && apiProbabilities.containsKey(prize)) {
            // API probabilities are fractions, so 0.125 shows as 12.5%.
            double prob = apiProbabilities.get(prize) * 100.0;
            return class_2561.method_43470(String.format(
                    "§8[SCH] §7Kans op §e%s§7: §e%.1f%% §7(§e%d §7draaien bekend)",
                    prize, prob, apiTotalSpins));
        }

        // Fallback: estimate from local counts
        if (localTotal > 1) {
            // Defaults to 1 but the prize was just merged, so a count is always present; e.g. 3 of
            // 12 spins shows 25.0%.
            long count = localCounts.getOrDefault(prize, 1L);
            double prob = (double) count / localTotal * 100.0;
            return class_2561.method_43470(String.format(
                    "§8[SCH] §7Kans op §e%s§7: §e%.1f%% §7(lokaal, §e%d §7draaien)",
                    prize, prob, localTotal));
        }

        // No usable history yet
        return class_2561.method_43470("§8[SCH] §7Eerste bekende draai voor §e" + prize + "§7.");
    }
}
