package nl.raldetro.sprookjescrafthelper.client.tracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Houdt countdowns bij voor geplande shows.
 *
 * Toont na disconnect niets meer. Maximaal één countdown per show-naam.
 */
@Environment(EnvType.CLIENT)
public class ShowCountdownManager {

    @Environment(EnvType.CLIENT)
    public static class ShowEntry {
        public final String name;
        private final long startMs;
        private final long durationMs;

        public ShowEntry(String name, int minutes) {
            this.name = name;
            this.startMs = System.currentTimeMillis();
            // Multiplying by a long literal keeps large minute values from overflowing int.
            this.durationMs = minutes * 60_000L;
        }

        /** Seconden resterend; 0 als de show al begonnen is. */
        public long remainingSeconds() {
            long elapsed = System.currentTimeMillis() - startMs;
            // Integer division floors, so the last partial second shows as 0 and the entry then
            // expires.
            return Math.max(0, (durationMs - elapsed) / 1000);
        }

        public boolean isExpired() { return remainingSeconds() <= 0; }
    }

    private static final List<ShowEntry> countdowns = new ArrayList<>();

    public static void onShowAnnounced(String name, int minutes) {
        // Vervang bestaande entry voor dezelfde show
        countdowns.removeIf(e -> normalize(e.name).equals(normalize(name)));
        countdowns.add(new ShowEntry(name, minutes));
    }

    /**
     * Geeft de nog actieve countdowns terug, gesorteerd op resterende tijd
     * (korste aftelling bovenaan).
     */
    public static List<ShowEntry> getActiveCountdowns() {
        // Expired entries are pruned here as a side effect, not on a timer.
        countdowns.removeIf(ShowEntry::isExpired);
        // A copy is returned, so callers sorting or iterating cannot disturb the internal list.
        List<ShowEntry> sorted = new ArrayList<>(countdowns);
        sorted.sort(Comparator.comparingLong(ShowEntry::remainingSeconds));
        return sorted;
    }

    public static void onDisconnect() { countdowns.clear(); }

    private static String normalize(String s) {
        return s.toLowerCase().trim();
    }
}
