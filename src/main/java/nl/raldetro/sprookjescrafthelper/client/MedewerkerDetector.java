package nl.raldetro.sprookjescrafthelper.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_268;
import net.minecraft.class_310;
import net.minecraft.class_640;

import nl.raldetro.sprookjescrafthelper.client.compat.ScoreboardCompat;

/**
 * Detects whether the player is an employee by checking their tab list display name,
 * team prefix and team name for "Medewerker".
 */
@Environment(EnvType.CLIENT)
public class MedewerkerDetector {

    /**
     * Detection state is static and shared by the whole client; it is reset on disconnect.
     */
    private static boolean isMedewerker = false;
    private static String  playerName   = "";
    private static int     tickCounter  = 0;
    private static long    detectedAtMs = 0;

    public static void tick(class_310 client) {
        // Without a player or network handler the status clears at once, while the other fields
        // are kept.
        if (client.field_1724 == null || client.method_1562() == null) {
            isMedewerker = false;
            return;
        }

        // Full detection runs once every 20 ticks; the ticks in between return early.
        if (++tickCounter < 20) return;
        tickCounter = 0;

        playerName = client.field_1724.method_5477().getString();
        boolean wasAlreadyDetected = isMedewerker;
        // The status is rebuilt from scratch on each check, so losing the tag clears it at the
        // next check. detectedAtMs stays as it was.
        isMedewerker = false;

        // Check tab list display name
        class_640 entry = client.method_1562().method_2871(client.field_1724.method_5667());
        if (entry != null && entry.method_2971() != null) {
            if (isMedewerkerText(entry.method_2971().getString())) { setDetected(wasAlreadyDetected); return; }
        }

        // Check the player's team (prefix and team name)
        if (client.field_1687 != null) {
            var scoreboard = client.field_1687.method_8428();
            class_268 team = ScoreboardCompat.getPlayerTeam(scoreboard, playerName);
            if (team != null) {
                if (isMedewerkerText(team.method_1144().getString())) { setDetected(wasAlreadyDetected); return; }
                // The team name is only compared for the substring "medewerker" in lowercase; the
                // display text is checked first.
                if (team.method_1197().toLowerCase().contains("medewerker")) { setDetected(wasAlreadyDetected); }
            }
        }
    }

    private static boolean isMedewerkerText(String text) {
        String lower = text.toLowerCase();
        return lower.contains("medewerker");
    }

    private static void setDetected(boolean wasAlreadyDetected) {
        isMedewerker = true;
        // The timestamp is set only on the transition to detected, so it marks when the status
        // first appeared, not the latest check.
        if (!wasAlreadyDetected) detectedAtMs = System.currentTimeMillis();
    }

    /** Call when the client disconnects from the server. */
    public static void onDisconnect() {
        isMedewerker = false;
        playerName   = "";
        tickCounter  = 0;
        detectedAtMs = 0;
    }

    public static boolean isMedewerker() { return isMedewerker; }
    public static String  getPlayerName() { return playerName; }
    /** Returns the System.currentTimeMillis() when medewerker status was first detected, or 0. */
    public static long getDetectedAtMs() { return detectedAtMs; }
}
