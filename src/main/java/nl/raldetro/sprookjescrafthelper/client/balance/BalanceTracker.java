package nl.raldetro.sprookjescrafthelper.client.balance;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Houdt coins en tokens bij.
 * Coins: in-memory, updated via [MijnSC] Je saldo is X
 * Tokens: in-memory, updated via [GameGallery] Je hebt X tokens
 *
 * Server-responses op een aanvraag worden hier geabsorbeerd zodat ze niet in de chat verschijnen.
 */
@Environment(EnvType.CLIENT)
public class BalanceTracker {

    // ── Compiled regex ────────────────────────────────────────────────────────

    private static final Pattern COINS_PATTERN  = Pattern.compile("\\[MijnSC\\] Je saldo is ([\\d.,]+)");
    /**
     * Both patterns use find(), so the status line may carry text before or after it; the captured
     * group accepts digits with dots and commas.
     */
    private static final Pattern TOKENS_PATTERN = Pattern.compile("\\[GameGallery\\] Je hebt ([\\d.,]+) tokens");

    // ── In-memory state ───────────────────────────────────────────────────────

    private static double coins  = -1;
    /**
     * -1 means unknown; any value of zero or more is a balance read from the server.
     */
    private static double tokens = -1;

    /**
     * Set before the commands go out and cleared by the chat listener, so volatile keeps the two
     * threads in agreement.
     */
    private static volatile boolean awaitingCoins  = false;
    private static volatile boolean awaitingTokens = false;

    // ── Getters ───────────────────────────────────────────────────────────────

    public static double getCoins()  { return coins; }
    public static double getTokens() { return tokens; }

    /**
     * Reads an amount as the server writes it: dots are thousands separators and are dropped,
     * the comma is the decimal mark, so "1,5" gives 1.5 and "1.234,5" gives 1234.5.
     */
    public static double parseAmount(String text) {
        return Double.parseDouble(text.replace(".", "").replace(',', '.'));
    }

    /** Adds to the coin balance, only if it is already known. */
    public static void addCoins(double amount) {
        // Adding to an unknown balance would turn -1 into a false figure, so deltas are dropped
        // until a real value has arrived.
        if (coins >= 0) coins += amount;
    }
    public static void addTokens(double amount) {
        if (tokens >= 0) tokens += amount;
    }

    // ── Initialisatie ─────────────────────────────────────────────────────────

    public static void register() {
        // Server-responses absorberen
        ClientReceiveMessageEvents.ALLOW_GAME.register((net.minecraft.class_2561 text, boolean overlay) -> {
            // Action-bar (overlay) messages are never absorbed.
            if (overlay) return true;
            // Colour codes are stripped first, since a "§" pair inside the prefix would stop the
            // patterns from matching.
            String msg = text.getString().replaceAll("§.", "").trim();
            // Returning false cancels the message, so only replies to our own request are hidden
            // from chat.
            return !tryConsumeMessage(msg);
        });
    }

    // ── Vraag server om coins en tokens ──────────────────────────────────────

    public static void requestRefresh(class_310 client) {
        // Without a player or a network handler no command can be sent, and the awaiting flags
        // stay untouched.
        if (client.field_1724 == null || client.method_1562() == null) return;
        awaitingCoins  = true;
        awaitingTokens = true;
        client.method_1562().method_45730("coins");
        client.method_1562().method_45730("tokens");
    }

    // ── Reset bij disconnect ──────────────────────────────────────────────────

    public static void onDisconnect() {
        coins  = -1;
        tokens = -1;
        awaitingCoins  = false;
        awaitingTokens = false;
    }

    // ── Privé helpers ─────────────────────────────────────────────────────────

    private static boolean tryConsumeMessage(String msg) {
        // Only absorbs while a request is open, so a manual /coins by the player still shows up in
        // chat.
        if (awaitingCoins) {
            Matcher m = COINS_PATTERN.matcher(msg);
            if (m.find()) {
                awaitingCoins = false;
                // A value that fails to parse keeps the old balance while the message is still absorbed.
                try { coins = parseAmount(m.group(1)); }
                catch (NumberFormatException ignored) {}
                return true;
            }
        }
        if (awaitingTokens) {
            Matcher m = TOKENS_PATTERN.matcher(msg);
            if (m.find()) {
                awaitingTokens = false;
                try { tokens = parseAmount(m.group(1)); }
                catch (NumberFormatException ignored) {}
                return true;
            }
        }
        // Coins are checked before tokens, and one message settles at most one request.
        return false;
    }
}
