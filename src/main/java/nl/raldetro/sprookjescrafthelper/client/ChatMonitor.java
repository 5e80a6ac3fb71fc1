/*
 * Reads each incoming game chat line, strips its formatting codes and passes it down a
 * fixed-priority chain of patterns that feed the booking, fortune wheel, draaikolk, balance,
 * achievement, show countdown, attraction open/close and ride payout trackers. Most branches
 * return once they match, so a later pattern sees a line only if every earlier one missed; the
 * shop and coins-sent check is the exception and lets the line continue. Ride payouts take two
 * steps: a counter or "bestuurd" line stores pending ride state in static fields, and the next
 * coins line uses that state, reports it and clears it. All state is static, and onDisconnect
 * clears it along with the dependent trackers.
 */
package nl.raldetro.sprookjescrafthelper.client;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.achievement.AchievementLog;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.balance.BalanceTracker;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkBookingTracker;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.WarpEntry;
import nl.raldetro.sprookjescrafthelper.client.draaikolk.DraaikolkTracker;
import nl.raldetro.sprookjescrafthelper.client.fortune.FortuneWheelTracker;
import nl.raldetro.sprookjescrafthelper.client.hud.NotificationOverlay;
import nl.raldetro.sprookjescrafthelper.client.tracker.MedewerkerCycleTracker;
import nl.raldetro.sprookjescrafthelper.client.tracker.SessionTracker;
import nl.raldetro.sprookjescrafthelper.client.tracker.ShowCountdownManager;
import nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry;
import nl.raldetro.sprookjescrafthelper.client.warp.WarpRegistry;

@Environment(EnvType.CLIENT)
public class ChatMonitor {

    // "... ridecounter voor Naam staat op 123"
    private static final Pattern COUNTER_PATTERN = Pattern.compile(
            "ridecounter voor (.+) staat op (\\d+)");

    // "[Attractie] Je hebt Oceaan-schip-augustus-2 voor de 495e keer bestuurd!"
    private static final Pattern BESTUURD_PATTERN = Pattern.compile(
            "Je hebt (.+) voor de (\\d+)e keer bestuurd!");

    // Present in both ride-exit messages and fortune wheel payouts
    private static final Pattern COINS_PATTERN = Pattern.compile(
            "Je hebt ([\\d.,]+) coins ontvangen");

    // "[Shop] Je hebt Midnight 30K gekocht!" — triggers a balance refresh and item cache update.
    private static final Pattern SHOP_BUY_PATTERN = Pattern.compile(
            "\\[Shop\\] Je hebt (.+) gekocht!");

    // "[MijnSC] X.XX coins verstuurd naar naam" — triggers a balance refresh
    private static final Pattern COINS_SENT_PATTERN = Pattern.compile(
            "\\[MijnSC\\] [\\d.,]+ coins verstuurd naar .+");

    // "[Omroep] De parkshow Naam begint over X minuten."
    private static final Pattern SHOW_BEGIN_PATTERN = Pattern.compile(
            "\\[Omroep\\] De parkshow (.+) begint over (\\d+) minuten\\.");

    // "[Omroep] De [attracties] op de [Zone] Sectie is geopend!"
    private static final Pattern OPEN_PATTERN = Pattern.compile(
            "\\[Omroep\\] De (.+) is geopend!");

    // "[Omroep] De [attracties] op de [Zone] Sectie is gesloten."
    private static final Pattern CLOSE_PATTERN = Pattern.compile(
            "\\[Omroep\\] De (.+) is gesloten\\.");

    // "[Achievements] Je voortgang voor achievement Attracties rijden is bijgewerkt! (403/500)"
    private static final Pattern ACHIEVEMENT_PATTERN = Pattern.compile(
            "\\[Achievements\\] Je voortgang voor achievement (.+) is bijgewerkt! \\((\\d+)/(\\d+)\\)");

    // "[Achievements] Je hebt een achievement behaald: Dansbaar (Amateur D)"
    private static final Pattern ACHIEVEMENT_COMPLETED_PATTERN = Pattern.compile(
            "\\[Achievements\\] Je hebt een achievement behaald: (.+) \\((.+)\\)");

    // "Accommodatie: Kip Krik" (line following the booking confirmation)
    private static final Pattern BOSRIJK_ACCOMMODATIE_PATTERN = Pattern.compile(
            "^Accommodatie:\\s+(.+)$");

    /**
     * Ride that the next coins message is credited to. onRideCompleted sets it, and so do counter
     * and bestuurd lines through fuzzy matching; it is null when the name from chat matched no
     * configured ride.
     */
    private static RideEntry pendingRide = null;
    /**
     * Raw chat name, kept so the payout still gets a label when no configured ride matched.
     * Counter and bestuurd lines set it to null whenever they do find a ride.
     */
    private static String    pendingName   = null;
    /**
     * -1 means no counter was parsed. It is still passed unchanged to the push call and the
     * notifications if a payout arrives without a counter line.
     */
    private static int       pendingCounter = -1;
    /**
     * Selects the driven-ride payout path (bestuurd coins, medewerker cycle, bestuurd push) over
     * the ridden path for the next coins line.
     */
    private static boolean    pendingIsBestuurd = false;
    /**
     * Only counter lines can set this to true; bestuurd lines and every payout reset it to false.
     */
    private static boolean    pendingSkipRideNotify = false; // true when name matched a game gallery pattern
    // Ride for the currently displayed open notification (faded out when it closes)
    private static RideEntry lastOpenNotifRide = null;
    // True after "HOERA! - Je boeking is bevestigd!"; next non-blank line holds the accommodation
    private static boolean pendingBosrijkBooking = false;

    // Attractions currently known to be closed
    private static final Set<String> knownClosedRides = new HashSet<>();

    /**
     * The game handler always parses the message before it returns, so the dev hide flag only
     * hides the message and never stops tracking. Player chat is hidden by the same flag without
     * being parsed.
     */
    public static void register() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((text, overlay) -> {
            onGameMessage(text, overlay);
            return !nl.raldetro.sprookjescrafthelper.client.config.ApiConfig.get().devModeHidePlayerChat;
        });
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) ->
                !nl.raldetro.sprookjescrafthelper.client.config.ApiConfig.get().devModeHidePlayerChat);
    }

    /**
     * Stores the ride that was just completed so the upcoming chat messages
     * can be attributed to it.
     */
    public static void onRideCompleted(RideEntry ride) {
        pendingRide    = ride;
        // Drops any counter left over from an earlier line; pendingName and pendingIsBestuurd are
        // left unchanged.
        pendingCounter = -1;
    }

    /** Called on server disconnect — clears all in-memory pending state. */
    public static void onDisconnect() {
        knownClosedRides.clear();
        lastOpenNotifRide      = null;
        pendingRide            = null;
        pendingName            = null;
        pendingCounter         = -1;
        pendingIsBestuurd      = false;
        pendingSkipRideNotify  = false;
        pendingBosrijkBooking  = false;
        // Delegates to each tracker's own reset so that no half-finished wheel, draaikolk or show
        // state survives into the next server session.
        ShowCountdownManager.onDisconnect();
        FortuneWheelTracker.onDisconnect();
        DraaikolkTracker.onDisconnect();
    }

    private static void onGameMessage(class_2561 text, boolean overlay) {
        // Removes the section sign together with the character after it, e.g. "§6[Shop] Je hebt X
        // gekocht!" becomes "[Shop] Je hebt X gekocht!". Every pattern below expects this plain,
        // trimmed text.
        String msg = text.getString().replaceAll("§.", "").trim();

        // Only inspect real chat, never action-bar/overlay messages
        if (overlay) return;

        // ── Bosrijk booking confirmation ──────────────────────────────────────
        if (msg.equals("HOERA! - Je boeking is bevestigd!")) {
            pendingBosrijkBooking = true;
            return;
        }
        // While the flag is set, every message returns here, so nothing else is processed until a
        // non-blank line arrives. That line clears the flag even if it does not match the
        // accommodation pattern.
        if (pendingBosrijkBooking) {
            if (!msg.isBlank()) {
                pendingBosrijkBooking = false;
                var accommodatieMatcher = BOSRIJK_ACCOMMODATIE_PATTERN.matcher(msg);
                if (accommodatieMatcher.find()) BosrijkBookingTracker.onChatBookingConfirmed(accommodatieMatcher.group(1).trim());
                return;
            }
            return; // blank line, keep waiting
        }

        // ── Fortune wheel detection ───────────────────────────────────────────
        if (msg.contains("Stuur naar Fortuin")) {
            FortuneWheelTracker.onFortuneAnnounced();
            return;
        }
        // The tracker returns true when it consumed the line, and the chain stops there.
        if (FortuneWheelTracker.onMessage(msg, class_310.method_1551())) return;

        // ── Draaikolk detection ───────────────────────────────────────────────
        if (msg.equals("Draaikolk")) {
            DraaikolkTracker.onDraaikolkAnnounced();
            return;
        }
        if (DraaikolkTracker.onMessage(msg, class_310.method_1551())) return;

        // ── Balance / item cache refresh ──────────────────────────────────────
        var shopBuyMatcher = SHOP_BUY_PATTERN.matcher(msg);
        // Uses find() rather than matches(), so surrounding text is allowed; the same matcher
        // supplies group(1) below.
        boolean isShopBuy = shopBuyMatcher.find();
        // No return here: a purchase or transfer line still continues to the achievement and later
        // checks.
        if (isShopBuy || COINS_SENT_PATTERN.matcher(msg).find()) {
            BalanceTracker.requestRefresh(class_310.method_1551());
        }
        if (isShopBuy) {
            // Match purchased item name to vendor registry and record it
            String boughtName = shopBuyMatcher.group(1).trim();
            VendorEntry.VendorItem vi = VendorRegistry.findItemByDisplayName(boughtName);
            // Names that the vendor registry does not know are ignored without any error.
            if (vi != null) OwnedItemsRegistry.addFromVendorItem(vi);
        }

        // ── Achievement completed ─────────────────────────────────────────────
        var completedMatcher = ACHIEVEMENT_COMPLETED_PATTERN.matcher(msg);
        if (completedMatcher.find()) {
            AchievementLog.recordCompleted(completedMatcher.group(1).trim(), completedMatcher.group(2).trim());
            return;
        }

        // ── Achievement progress ──────────────────────────────────────────────
        var achievementMatcher = ACHIEVEMENT_PATTERN.matcher(msg);
        if (achievementMatcher.find()) {
            // If a number cannot be parsed (e.g. digits beyond int range), the update is dropped
            // but the line is still treated as handled.
            try {
                String achName  = achievementMatcher.group(1).trim();
                int current     = Integer.parseInt(achievementMatcher.group(2));
                int total       = Integer.parseInt(achievementMatcher.group(3));
                AchievementLog.record(achName, current, total);
            } catch (NumberFormatException ignored) {}
            return;
        }

        // ── Show countdown popup ──────────────────────────────────────────────
        var showBeginMatcher = SHOW_BEGIN_PATTERN.matcher(msg);
        // "[Omroep] De parkshow Sprookjesparade begint over 5 minuten." yields showName
        // "Sprookjesparade" and minutes 5.
        if (showBeginMatcher.find()) {
            try {
                String showName = showBeginMatcher.group(1).trim();
                int minutes = Integer.parseInt(showBeginMatcher.group(2).trim());
                ShowCountdownManager.onShowAnnounced(showName, minutes);
            } catch (NumberFormatException ignored) {}
            return;
        }

        // ── Notification on attraction open ───────────────────────────────────
        var openMatcher = OPEN_PATTERN.matcher(msg);
        if (openMatcher.find()) {
            // The captured text is the whole phrase, e.g. "attracties op de Zone Sectie". Fuzzy
            // matching in findMatchingRide decides which configured ride it means.
            handleAttractionOpen(openMatcher.group(1).trim());
            return;
        }

        // ── Track closed state on attraction close ────────────────────────────
        var closeMatcher = CLOSE_PATTERN.matcher(msg);
        if (closeMatcher.find()) {
            handleAttractionClose(closeMatcher.group(1).trim());
            return;
        }

        // ── Ride counter messages precede the coins message ───────────────────
        var counterMatcher = COUNTER_PATTERN.matcher(msg);
        if (counterMatcher.find()) {
            String nameFromChat = counterMatcher.group(1).trim();
            try {
                // If parsing fails, pendingCounter keeps whatever value it had before.
                pendingCounter = Integer.parseInt(counterMatcher.group(2).trim());
            } catch (NumberFormatException ignored) {}
            // Overrides any ride set by onRideCompleted, because the chat name is taken as the
            // more specific source.
            pendingRide = findMatchingRide(nameFromChat);
            pendingName        = pendingRide == null ? nameFromChat : null;
            pendingIsBestuurd  = false;
            // Fortune and draaikolk counters are still tracked, but they suppress the shared
            // ride-end notification for this payout.
            pendingSkipRideNotify = isGameGalleryName(nameFromChat);
            return;
        }

        var bestuurdMatcher = BESTUURD_PATTERN.matcher(msg);
        if (bestuurdMatcher.find()) {
            String nameFromChat = bestuurdMatcher.group(1).trim();
            try {
                pendingCounter = Integer.parseInt(bestuurdMatcher.group(2).trim());
            } catch (NumberFormatException ignored) {}
            pendingRide        = findMatchingRide(nameFromChat);
            pendingName        = pendingRide == null ? nameFromChat : null;
            pendingIsBestuurd  = true;
            // Driven rides never suppress notification, so a stale flag from an earlier counter
            // line is cleared.
            pendingSkipRideNotify = false;
            return;
        }

        // ── End of ride / fortune wheel ───────────────────────────────────────
        var coinsMatcher = COINS_PATTERN.matcher(msg);
        if (coinsMatcher.find()) {
            try {
                // If parseAmount throws NumberFormatException, nothing is credited and all pending
                // ride state survives for the next coins line.
                double coins = BalanceTracker.parseAmount(coinsMatcher.group(1));
                BalanceTracker.addCoins(coins);
                // 0 means no wheel payout is pending, so the coins belong to a ride. -1 marks a
                // jackpot, and any other non-zero value is treated as a normal wheel payout.
                if (FortuneWheelTracker.getPendingFortuneCoins() == 0) {
                    // Ride coins
                    String rideName = pendingRide != null ? pendingRide.name
                            : pendingName != null ? pendingName
                            : "Attractie";
                    var apiCfg = nl.raldetro.sprookjescrafthelper.client.config.ApiConfig.get();
                    // Pushed for every ride payout, including -1 when no counter line came before
                    // it.
                    LocationApiClient.pushRideCounter(rideName, pendingCounter, pendingIsBestuurd);
                    if (pendingIsBestuurd) {
                        SessionTracker.addBestuurdCoins(rideName, coins);
                        NotificationOverlay.showBestuurdCoins(rideName, pendingCounter, coins);
                        MedewerkerCycleTracker.onBestuurd(rideName, class_310.method_1551());
                        if (apiCfg.bestuurdNotify && apiCfg.isSharing())
                            LocationApiClient.pushBestuurdNotification(rideName, coins, pendingCounter);
                    } else {
                        if (pendingRide != null) {
                            // Only the ridden path with a matched ride stores the latest payout on
                            // the config entry and saves it to disk.
                            pendingRide.coins = coins;
                            ConfigManager.save();
                        }
                        SessionTracker.addCoins(rideName, coins);
                        NotificationOverlay.showCoins(rideName, pendingCounter, coins);
                        if (apiCfg.rideEndNotify && apiCfg.isSharing() && !pendingSkipRideNotify)
                            LocationApiClient.pushRideEndNotification(rideName, coins, pendingCounter);
                    }
                    // Clearing everything keeps the next unrelated coins line from being credited
                    // to this ride.
                    pendingRide        = null;
                    pendingName        = null;
                    pendingCounter     = -1;
                    pendingIsBestuurd  = false;
                    pendingSkipRideNotify = false;
                } else {
                    // Fortune wheel coins
                    boolean isJackpot = FortuneWheelTracker.getPendingFortuneCoins() == -1;
                    // Cleared at once so the next coins line falls through to the ride branch.
                    FortuneWheelTracker.clearPendingFortuneCoins();
                    if (isJackpot) FortuneWheelTracker.onJackpotPayoutReceived(coins);
                    SessionTracker.addFortuneCoins(coins);
                    NotificationOverlay.showFortuneCoins(coins);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static void handleAttractionOpen(String nameFromChat) {
        RideEntry opened = findMatchingRide(nameFromChat);
        // Names that match no configured ride give no notification and do not change the closed
        // set.
        if (opened == null) return;
        // Keys are lower-cased ride names, and the ride leaves the closed set even when open
        // notifications are turned off.
        knownClosedRides.remove(opened.name.toLowerCase());

        if (!nl.raldetro.sprookjescrafthelper.client.config.ApiConfig.get().showRideOpenNotif) return;

        WarpEntry warp = nl.raldetro.sprookjescrafthelper.client.config.ApiConfig.get().allowRideOpenWarp
            ? WarpRegistry.findMatchForRide(opened) : null;
        NotificationOverlay.showRideOpen(opened.name, warp, opened);
        lastOpenNotifRide = opened;
    }

    private static void handleAttractionClose(String nameFromChat) {
        RideEntry closed = findMatchingRide(nameFromChat);
        if (closed == null) return;
        knownClosedRides.add(closed.name.toLowerCase());
        // Reference comparison works because both sides come from the same configured RideEntry
        // objects. The overlay fades out only when the ride that closed is the one whose open
        // notification was shown last.
        if (lastOpenNotifRide == closed) {
            NotificationOverlay.startFadeOut();
            lastOpenNotifRide = null;
        }
    }

    private static boolean isGameGalleryName(String name) {
        String lower = name.toLowerCase();
        // "fortuin" may appear anywhere in the name, but "draaikolk" has to be the whole name.
        return lower.contains("fortuin") || lower.equals("draaikolk");
    }

    /**
     * Scores each configured ride: 3 for an exact normalized match, 2 when either name contains
     * the other, and 1 when every word of the ride name is found in the chat name. Words of two
     * characters or fewer never count, so for "de vliegende hollander" at most 2 of 3 words can
     * match and it scores 0 unless the substring test passes. Because of the strict comparison,
     * the first ride in list order wins a tie.
     */
    private static RideEntry findMatchingRide(String chatName) {
        String norm = normalize(chatName);
        RideEntry bestMatch = null;
        int bestScore = 0;
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            String normRide = normalize(ride.name);
            int score = 0;
            if (norm.equals(normRide)) {
                score = 3;
            } else if (norm.contains(normRide) || normRide.contains(norm)) {
                score = 2;
            } else {
                String[] words = normRide.split("\\s+");
                int matched = 0;
                for (String word : words) {
                    if (word.length() > 2 && norm.contains(word)) matched++;
                }
                if (matched > 0 && matched == words.length) score = 1;
            }
            if (score > bestScore) {
                bestScore = score;
                bestMatch = ride;
            }
        }
        return bestScore > 0 ? bestMatch : null;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and \p{M} deletes the
     * marks, so "Café" becomes "cafe". Whitespace is neither trimmed nor collapsed.
     */
    private static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase();
    }
}
