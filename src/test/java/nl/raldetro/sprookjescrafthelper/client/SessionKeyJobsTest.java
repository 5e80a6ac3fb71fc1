/*
 * Runs scripted sessions that exercise disconnecting, resource reload, key bindings, polled keys,
 * the ride-open warp and the pause menu. Each test checks the printed output, files in the config
 * folder or captured server requests. Event lists are built with events, which flattens plain
 * strings and lists such as those from press into one sequence, so key presses and mouse clicks
 * can sit inline among other events.
 */
package nl.raldetro.sprookjescrafthelper.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import host.start.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5-J14 through the start: disconnect, resource reload, the key bindings, the polled keys and the pause menu. */
class SessionKeyJobsTest {
    /**
     * Joins under the player name Tester; the permission test uses example.org as a server that is
     * not Sprookjescraft.
     */
    private static final String JOIN = "join play.sprookjescraft.nl Tester";
    /**
     * The header text that places the player in park 1.
     */
    private static final String PARK = "header Sprookjescraft\\nWereld park 1";

    @TempDir
    Path dir;

    /**
     * Each state change is followed by a tick, so the key is seen held for one polled tick and
     * released before the next event.
     */
    private static List<String> press(String key) {
        return List.of("key " + key + " down", "tick 1", "key " + key + " up", "tick 1");
    }

    /**
     * Flattens one level only: a String is added as it is, a List adds its elements, and any other
     * element fails the String cast.
     */
    private static List<String> events(Object... parts) {
        List<String> out = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof List<?> l) l.forEach(e -> out.add((String) e));
            else out.add((String) p);
        }
        return out;
    }

    /**
     * Matches substrings, so a line such as "[SCREEN] MapScreen" counts whatever text surrounds
     * it.
     */
    private static long count(String out, String text) {
        return out.lines().filter(l -> l.contains(text)).count();
    }

    /**
     * config("") resolves to the folder itself, which writeApiConfig creates before writing
     * api.json.
     */
    private Path config(String file) {
        return dir.resolve("config/sprookjescrafthelper").resolve(file);
    }

    private void writeApiConfig(String json) throws Exception {
        Files.createDirectories(config(""));
        Files.writeString(config("api.json"), json);
    }

    @Test
    void mapKeyOpensTheMapAndDisconnectResetsAndFlushesTheTiles() throws Exception {
        // The second M press comes after the disconnect, so it must not open another map.
        String out = Session.run(dir, events(JOIN, "wait 800", PARK, "tick 2", "wait 800", "close",
            press("M"), "close", "disconnect", "wait 500", press("M")));
        assertEquals(1, count(out, "[SCREEN] MapScreen"), out);
        try (Stream<Path> tiles = Files.walk(config("map_cache"))) {
            // Exactly three tile files must be on disk after the disconnect.
            assertEquals(3, tiles.filter(p -> p.toString().endsWith(".bin")).count());
        }
    }

    @Test
    void resourceReloadRunsTheReloadListener() throws Exception {
        // A reload alone, without joining any server, must run the reload listener.
        String out = Session.run(dir, List.of("reload"));
        assertTrue(out.contains("BodyItemRegistry: 0 lichaam-items gedetecteerd"), out);
    }

    @Test
    void permissionKeysWorkOnlyWithThePermissionAndF8ReloadsAlways() throws Exception {
        // Off Sprookjescraft no permissions come; on it they come with the settings and the heartbeat.
        String out = Session.run(dir, events("join example.org", "tick 2", press("C"), press("F6"), press("F7"),
            "disconnect", JOIN, "wait 800", "tick 2", press("F8"), "tick 40", "wait 500", "tick 1", press("C"), "close",
            press("F6"), press("F7")));
        assertTrue(out.contains("POST /online/heartbeat"), out);
        // Only the C press made on Sprookjescraft opens the screen; the earlier one on example.org
        // does nothing.
        assertEquals(1, count(out, "[SCREEN] OwnedItemsScreen"), out);
        assertEquals(1, count(out, "[Diagnostic]"), out);
        assertEquals(1, count(out, "[Dump]"), out);
        // F8 reloads the config without needing a permission.
        assertTrue(out.contains("Config herladen! §e4 attractie(s)."), out);
        assertTrue(Files.exists(config("diagnostic_scan.json")));
        assertTrue(Files.exists(config("inventory_dump.json")));
    }

    @Test
    void inspectKeyOnATabListedPlayerOpensTheScreenAndUploadsTheEquipment() throws Exception {
        writeApiConfig("{\"shareData\":true}");
        try (Session s = Session.capture(dir)) {
            String out = s.run(events(JOIN, "wait 800", PARK, "tick 2", "wait 300", "close", "tab Other",
                "equip Other head minecraft:diamond_helmet Kroon", "look Other", press("I"), "wait 500"));
            assertTrue(out.contains("[SCREEN] PlayerInspectScreen"), out);
            assertTrue(s.server().requests().stream()
                .anyMatch(r -> r.path().equals("/items") && r.body().contains("Kroon")), out);
        }
    }

    @Test
    void rideOpenNotificationWarpsOnALateRightClickAndShiftDismisses() throws Exception {
        writeApiConfig("{\"allowRideOpenWarp\":true}");
        // A right click as mouse down and up, each followed by a tick.
        List<String> right = List.of("mouse right down", "tick 1", "mouse right up", "tick 1");
        String out = Session.run(dir, events(JOIN, "wait 800", "tick 2", "command /sch warp add python Python",
            "chat [Omroep] De Python is geopend!", "tick 10", "render", right, "tick 35", right, "render", "tick 20", "render", "tick 10", "render",
            "chat [Omroep] De Python is geopend!", "tick 45", press("LEFT_SHIFT"), right,
            // A coins notification that takes its place no longer offers the warp.
            "chat [Omroep] De Python is geopend!", "chat Je hebt 5 coins ontvangen", "tick 45", right));
        // Across the three right clicks only one warp command may be sent.
        assertEquals(1, count(out, "[COMMAND] warp python"), out);
        for (String line : List.of("Rechtsklik om te warpen naar", "/warp python", "Shift om te sluiten")) {
            assertTrue(out.contains("[DRAW] " + line + " @"), out);
        }
        // Navigation to the ride: its HUD label under the arrow, faded in once the notification is gone.
        assertTrue(out.contains("[DRAW] Python @"), out);
    }

    @Test
    void pauseMenuButtonReplacesFeedbackAndOpensModSettings() throws Exception {
        // The click at 230,132 lands on the button that takes the place of Give Feedback in the
        // pause menu.
        String out = Session.run(dir, List.of(JOIN, "pause", "render", "click 230 132"));
        assertTrue(out.contains("[DRAW] SC Helper Instellingen"), out);
        assertFalse(out.contains("Give Feedback"), out);
        assertTrue(out.contains("[SCREEN] ModSettingsScreen"), out);
    }
}
