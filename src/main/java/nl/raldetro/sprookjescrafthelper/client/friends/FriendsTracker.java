package nl.raldetro.sprookjescrafthelper.client.friends;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_310;

import nl.raldetro.sprookjescrafthelper.client.hud.FriendJoinToast;

/**
 * Fetches the friends list via the {@code /mijnsc vrienden} command and parses the
 * chat response. The list is cached and available through {@link #getOnlineFriends()}.
 *
 * <p>Response format varies by count:</p>
 * <pre>
 * [MijnSC] Er zijn geen vrienden online
 * [MijnSC] Deze 2 vrienden zijn online:
 *  - SomePlayer
 *  - AnotherPlayer
 * </pre>
 */
@Environment(EnvType.CLIENT)
public class FriendsTracker {

    /** Matches the prefix of the message used when no friends are online. */
    private static final Pattern NO_FRIENDS_PATTERN =
            Pattern.compile("\\[MijnSC\\] Er zijn geen vrienden online");

    /** Matches the first line: {@code [MijnSC] Deze N vriend(en) zijn online:} */
    private static final Pattern FRIENDS_HEADER_PATTERN =
            Pattern.compile("\\[MijnSC\\] Deze \\d+ vriend(en)? zijn online:");

    /** True when we sent {@code /mijnsc vrienden} and are waiting for the response. */
    private static volatile boolean awaitingResponse = false;

    /**
     * Guards the list because the chat event and callers such as getOnlineFriends may run on
     * different threads.
     */
    private static final Object LOCK = new Object();

    /** Display names of currently-online friends. */
    private static final List<String> onlineFriends = new ArrayList<>();

    /** Returns a snapshot of the current online friends list. */
    public static List<String> getOnlineFriends() {
        synchronized (LOCK) { return new ArrayList<>(onlineFriends); }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Registers interception of the {@code /mijnsc vrienden} response so those
     * chat messages are suppressed from the player feed.
     * Call once during mod initialization.
     */
    public static void register() {
        // Returning false from ALLOW_GAME hides the message, so only lines recognised as the
        // friends response are suppressed.
        ClientReceiveMessageEvents.ALLOW_GAME.register((text, overlay) -> {
            // Overlay (action bar) messages are never the response, and nothing is intercepted
            // unless a refresh was requested.
            if (overlay || !awaitingResponse) return true;
            // Strips two-character formatting codes so the patterns match the plain text.
            String msg = text.getString().replaceAll("§.", "").trim();
            return !tryConsume(msg);
        });
    }

    /** Sends {@code /mijnsc vrienden} if the player is currently in a world. */
    public static void requestRefresh(class_310 client) {
        // The network handler is null when not connected; without this check the command would
        // fail and the wait flag would stay set.
        if (client.field_1724 != null && client.method_1562() != null) {
            // Set before sending so the reply cannot arrive before the flag is raised.
            awaitingResponse = true;
            client.method_1562().method_45730("mijnsc vrienden");
        }
    }

    /** Clears the friend list on disconnect so stale data is not shown. */
    public static void onDisconnect() {
        awaitingResponse = false;
        synchronized (LOCK) { onlineFriends.clear(); }
    }

    /**
     * Removes a player from the online list immediately (before the next refresh).
     */
    public static void removeIfPresent(String name) {
        // Case-insensitive to match how updateFriends compares names.
        synchronized (LOCK) { onlineFriends.removeIf(f -> f.equalsIgnoreCase(name)); }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Inspects a plain-text game-chat message.
     * Returns {@code true} and updates {@link #onlineFriends} if the message was the
     * beginning of the {@code /mijnsc vrienden} response.
     */
    private static boolean tryConsume(String msg) {
        // find() is used, so the text may carry anything before or after the prefix.
        if (NO_FRIENDS_PATTERN.matcher(msg).find()) {
            awaitingResponse = false;
            updateFriends(Collections.emptyList());
            return true;
        }

        Matcher m = FRIENDS_HEADER_PATTERN.matcher(msg);
        if (m.find()) {
            awaitingResponse = false;
            List<String> names = new ArrayList<>();
            // Names are expected in the same message after the header, one per line starting with
            // "- "; lines in other formats are ignored.
            String rest = msg.substring(m.end());
            // If names arrive as separate messages, this yields an empty list and the wait flag is
            // already cleared.
            for (String part : rest.split("\n")) {
                String trimmed = part.trim();
                if (trimmed.startsWith("- ")) {
                    names.add(trimmed.substring(2).trim());
                }
            }
            updateFriends(names);
            return true;
        }

        return false;
    }

    private static void updateFriends(List<String> newFriends) {
        List<String> previous;
        synchronized (LOCK) {
            // Snapshot taken under the lock so the join comparison below runs without holding it.
            previous = new ArrayList<>(onlineFriends);
            onlineFriends.clear();
            onlineFriends.addAll(newFriends);
        }

        // Show a toast notification for the friends that just came online
        List<String> newlyOnline = new ArrayList<>();
        for (String name : newFriends) {
            // Comparison ignores case; a name already online, in any casing, gives no toast.
            boolean wasOnline = previous.stream().anyMatch(p -> p.equalsIgnoreCase(name));
            if (!wasOnline) newlyOnline.add(name);
        }
        // On the first refresh after connecting the previous list is empty, so every online friend
        // is announced.
        if (!newlyOnline.isEmpty()) FriendJoinToast.show(newlyOnline);
    }
}
