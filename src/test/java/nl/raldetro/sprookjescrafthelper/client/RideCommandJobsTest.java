/*
 * Drives the ride tracker, the ride recorder, preshow zones and the /sch subtrees for shows,
 * playgrounds, bosrijk, sprookje, rides, map tiles, warps and twinkelpunten, with one scripted
 * session per test. Each test calls run once, which puts a fixed park-entry prelude in front of
 * its events, captures a session in the temporary directory, plays it and closes it. The
 * assertions then read the returned log, the JSON files the client wrote and, through the session
 * field, the requests the server recorded.
 */
package nl.raldetro.sprookjescrafthelper.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.start.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J32-J38 and the /sch ride, map, warp and twinkelpunt subtrees through the start. */
class RideCommandJobsTest {
    /**
     * A fresh directory per test, so rides.json, ride_stats.json and api_versions.json start out
     * unwritten unless writeConfig seeds them.
     */
    @TempDir
    Path dir;

    /**
     * Set by run and left in place after the session closes, so requested can read the server's
     * request list afterwards. requested only works after run has been called.
     */
    private Session session;

    /** Joins, enters park 1, closes the setup wizard, then runs the events. */
    private String run(String... events) throws Exception {
        // Every test shares this prelude: join, enter park 1 through the tab header, tick and wait
        // so the client settles, then close the setup wizard. Each test's own events run after it,
        // so they start inside the park.
        List<String> all = new ArrayList<>(List.of("join play.sprookjescraft.nl", "wait 800",
            "header Sprookjescraft\\nWereld park 1", "tick 2", "wait 300", "tick 2", "wait 300", "tick 1", "close"));
        all.addAll(List.of(events));
        // A new session per call, so each test calls run exactly once; a second call would replace
        // session and with it the first run's request list.
        session = Session.capture(dir);
        try {
            return session.run(all);
        } finally {
            session.close();
        }
    }

    /**
     * Must be called before run, because run captures and plays the session in one go and the
     * client reads these files during it.
     */
    private void writeConfig(String name, String json) throws Exception {
        Files.createDirectories(dir.resolve("config/sprookjescrafthelper"));
        Files.writeString(dir.resolve("config/sprookjescrafthelper/" + name), json);
    }

    private String file(String name) throws Exception {
        return Files.readString(dir.resolve("config/sprookjescrafthelper/" + name));
    }

    private boolean requested(String method, String path) {
        return session.server().requests().stream().anyMatch(r -> r.method().equals(method) && r.path().equals(path));
    }

    @Test
    void rideTrackerStartsEndsLearnsAndAlarms() throws Exception {
        String out = run(
            // De Vliegende Hollander: door closing starts the preshow, the second door the next phase.
            "pos 105 64 214", "sign 99 65 208 [Attractie]|Vliegende|Hollander|Gesloten",
            "block 104 64 212 oak_door open", "tick 1", "block 104 64 212 oak_door closed", "tick 101",
            "render", "block 108 64 212 oak_door open", "tick 1", "block 108 64 212 oak_door closed", "tick 1",
            // Mount in the box; an end barrier disappearing ends the ride; the sign starts and ends a round.
            "pos 120 64 220", "mount", "tick 1", "block 130 64 238 barrier", "tick 400", "render",
            "block 130 64 238 air", "tick 1",
            "sign 99 65 208 [Attractie]|Vliegende|Hollander|Open", "tick 300",
            "sign 99 65 208 [Attractie]|Vliegende|Hollander|Gesloten", "tick 1", "dismount", "tick 1",
            // Draaikolk: a plain mount in its box, ended by dismounting.
            "pos 70 62 -10", "mount", "tick 1", "render", "tick 800", "dismount", "tick 1",
            // Droomvlucht: mounting inside its end box does not end it; entering the end box does.
            "pos 5 60 -43", "mount", "tick 2", "dismount", "tick 1",
            "pos 15 60 -70", "mount", "tick 301", "pos 5 60 -42", "tick 1", "dismount", "tick 1");
        assertTrue(out.contains("[ACTIONBAR] §6[De Vliegende Hollander] §fVoorprogramma begint!"), out);
        assertTrue(out.contains("[DRAW] De Vliegende Hollander - Kapiteinskajuit: 0:25"), out);
        assertTrue(out.contains("§fFase 2 gestart!"), out);
        assertTrue(out.contains("[DRAW] De Vliegende Hollander: 1:40"), out);
        assertTrue(out.contains("Nieuwe ronde via bord"), out);
        assertTrue(out.contains("[DRAW] Draaikolk: 0:45"), out);
        // Only exact lines count, so the same sound at another pitch is left out.
        assertEquals(3, out.lines().filter(l -> l.equals("[SOUND] field_14709 pitch 1.0")).count(), out);
        // Worked: Droomvlucht is mounted, then 301 ticks pass, the player enters the end box and
        // one more tick runs. That makes 302 ticks, and 302 / 20 = 15.1 s, replacing the 180.0 s
        // it had before.
        assertTrue(out.contains("Tijd bijgewerkt: §e15.1s §7(was: 180.0s"), out);
        // Learned: the phase in rides.json, the ride durations in ride_stats.json.
        assertTrue(out.contains("Voorshow fase 1 bijgewerkt: §e5.1s §7(was: 30.0s)"), out);
        // Worked: the first door closing is seen on the first of the 101 ticks. The other 100, one
        // tick after reopening and one after closing the second door add up to 102 ticks, and 102
        // / 20 gives the 5.1 s reported for phase 1.
        assertTrue(file("rides.json").contains("\"duration_ticks\": 102"));
        String stats = file("ride_stats.json");
        // (?s) lets .* cross newlines, and [^}]* keeps the match inside that ride's own object, so
        // another ride's duration_ticks cannot satisfy it. 300 is the round from the Open sign to
        // the Gesloten sign; 801 is the 800 + 1 ticks from Draaikolk's mount tick to its dismount
        // tick.
        assertTrue(stats.matches("(?s).*\"de vliegende hollander\": \\{[^}]*\"duration_ticks\": 300,.*"), stats);
        assertTrue(stats.matches("(?s).*\"draaikolk\": \\{[^}]*\"duration_ticks\": 801,.*"), stats);
    }

    @Test
    void rideRecorderSavesTheRouteOnDismount() throws Exception {
        // ride edit picks the target ride and ride record arms the recorder. The route is taken
        // while mounted, across the two positions, and saved when the player dismounts.
        String out = run("command /sch ride edit Draaikolk", "command /sch ride record", "pos 70 62 -10",
            "mount", "tick 30", "pos 75 62 -5", "tick 30", "dismount", "tick 1");
        assertTrue(out.contains("Route 1 opgeslagen voor §eDraaikolk §f(11 punten"), out);
        assertTrue(file("rides.json").contains("\"x\": 75"));
    }

    @Test
    void preshowZoneBarrierStartAndZoneLabelsAreDrawn() throws Exception {
        String out = run("pos -54 64 52", "block -58 64 52 air", "tick 2", "render", "block -58 64 52 barrier", "tick 2",
            "command /sch ride edit Python", "command /sch ride showzones", "tick 1", "render");
        // The barrier at -58 64 52 goes to air and then back to barrier while the player stands
        // nearby; showzones is turned on only afterwards, so the zone labels come from the last
        // render.
        assertTrue(out.contains("[ACTIONBAR] §6[Python] §fVoorprogramma begint!"), out);
        assertTrue(out.contains("[DRAW] Python - Voorprogramma bezig..."), out);
        assertTrue(out.contains("[DRAW] ◆ Station ◆"), out);
        // ZoneRenderer and EntranceBillboardRenderer labels.
        for (String label : List.of("Instapzone", "Barrier (instap)", "Station trigger", "Python @")) {
            assertTrue(out.contains("[DRAW] " + label), label + "\n" + out);
        }
    }

    @Test
    void showSubcommandsAndPush() throws Exception {
        String out = run("pos 10 64 20", "command /sch show add Vuurshow", "command /sch show addentrance Vuurshow",
            "command /sch show setworld Vuurshow park 2", "command /sch show exit", "command /sch show edit Vuurshow",
            "command /sch show setcoins 3", "command /sch show info", "command /sch show push", "wait 500", "tick 1",
            "render", "command /sch show remove Vuurshow", "command /sch show setpos Vuurshow", "command /sch show list");
        assertTrue(out.contains("Coins per show: §f3"), out);
        assertTrue(out.contains("[SERVER] POST /shows"), out);
        assertTrue(out.contains("[DRAW] ✓ Shows geüpload (3/3)"), out);
        // The upload counted 3/3 with Vuurshow included; after it is removed the list holds two
        // shows.
        assertTrue(out.contains("§6Shows (2):"), out);
    }

    @Test
    void playgroundSubcommandsBlockClickSelectionAndPush() throws Exception {
        // Corners are taken from two block clicks and one addpos at the player's position
        // (10,64,20). The last click at (0,64,1) lands next to the first corner and closes the
        // shape, so it stays a 3-cornered polygon.
        String out = run("pos 10 64 20", "command /sch playground add Speeltuin Oost",
            "command /sch playground setpos", "command /sch playground addentrance",
            "command /sch playground setworld park 2", "command /sch playground startsel",
            "command /sch playground setheight 5", "blockclick 0 64 0", "blockclick 10 64 0",
            "command /sch playground addpos", "blockclick 0 64 1", "command /sch playground info",
            "command /sch playground exit", "command /sch playground edit Speeltuin Oost",
            "command /sch playground startsel", "command /sch playground cancelsel",
            "command /sch playground push", "wait 500", "tick 1", "render",
            "command /sch playground cleararea", "command /sch playground remove Speeltuin Oost",
            "command /sch playground list");
        assertTrue(out.contains("[CHAT] §a[Selectie] §fPunt 2 → (10, 64, 0)"), out);
        assertTrue(out.contains("Speeltuin-gebied opgeslagen voor §eSpeeltuin Oost §f(3-hoekig polygoon)"), out);
        // Worked: corners (0,0), (10,0) and (10,20) in x,z give x 0 to 10 and z 0 to 20, shown as
        // 0 to 11 and 0 to 21. The y value of 64 with setheight 5 gives 59 to 69.
        assertTrue(out.contains("Gebied (3-hoekig polygoon): (0, 59, 0) → (11, 69, 21)"), out);
        assertTrue(out.contains("[SERVER] POST /playgrounds"), out);
        assertTrue(out.contains("[DRAW] ✓ Speeltuinen geüpload (3/3)"), out);
        assertTrue(out.contains("§6Speeltuinen (2):"), out);
    }

    @Test
    void bosrijkPushKeepsTheRidesVersion() throws Exception {
        writeConfig("api_versions.json", "{\"knownVersions\":{\"rides\":1}}");
        String out = run("pos 10 64 20", "command /sch bosrijk add 12", "command /sch bosrijk list",
            "command /sch bosrijk push", "wait 500", "tick 1", "render", "command /sch bosrijk remove 12");
        // The new cottage is listed third and the upload counts 3/3, so two cottages were present
        // before the add.
        assertTrue(out.contains("§7  3. §fHuisje §e12 §8(10, 64, 20)"), out);
        assertTrue(out.contains("[SERVER] POST /bosrijk"), out);
        assertTrue(out.contains("[DRAW] ✓ Bosrijk geüpload (3/3)"), out);
        assertTrue(out.contains("Bosrijk-huisje §e12 §fverwijderd"), out);
        String versions = file("api_versions.json");
        // Pushing bosrijk raises only the bosrijk version to 2; the seeded rides version 1 stays
        // as it was.
        assertTrue(versions.contains("\"rides\": 1") && versions.contains("\"bosrijk\": 2"), versions);
    }

    @Test
    void sprookjeSubcommandsAndPush() throws Exception {
        String out = run("pos 10 64 20", "command /sch sprookje add Klein Duimpje", "command /sch sprookje list",
            "command /sch sprookje push", "wait 500", "tick 1", "render", "command /sch sprookje remove Klein Duimpje");
        // Klein Duimpje is listed fourth and the upload counts 4/4, so three entries came before
        // it.
        assertTrue(out.contains("§7  4. §fKlein Duimpje §8(10, 64, 20)"), out);
        assertTrue(out.contains("[SERVER] POST /sprookjesbos"), out);
        assertTrue(out.contains("[DRAW] ✓ Sprookjesbos geüpload (4/4)"), out);
        assertTrue(out.contains("Sprookje §eKlein Duimpje §fverwijderd"), out);
    }

    @Test
    void rideSubtreeSelectsZonesSavesAPreshowZoneAndPushes() throws Exception {
        writeConfig("api.json", "{\"shareData\":true}");
        // Instap points in x,z are (10,20), (20,20) and (20,30). Status reports three and asks to
        // close near (10,20), and addpos at (11,21) closes the zone and saves it. The preshow zone
        // then takes (11,21), (10,20) and (20,20); undo drops (20,20), and (20,30) brings Hal to
        // three points.
        String out = run("pos 10 64 20", "command /sch", "command /sch ride add Testbaan",
            "command /sch ride sel instap", "command /sch ride addpos", "pos 20 64 20", "command /sch ride addpos",
            "pos 20 64 30", "command /sch ride addpos", "command /sch ride status", "pos 11 64 21",
            "command /sch ride addpos", "command /sch ride zonetrigger door_close 1 64 2",
            "command /sch ride sel preshow", "command /sch ride addpos", "pos 10 64 20", "command /sch ride addpos",
            "pos 20 64 20", "command /sch ride addpos",
            "command /sch ride undo", "pos 20 64 30", "command /sch ride addpos",
            "command /sch ride savepreshowzone Hal", "command /sch ride push", "wait 500", "tick 1",
            // Parkdata verversen (Data delen screen) replaces the ride objects; the edit target follows.
            "pause", "click 260 130", "click 320 70", "click 320 44", "click 320 136", "wait 800", "tick 2", "close",
            "command /sch ride sel instap", "blockclick 200 61 300", "blockclick 220 66 320", "blockclick 221 67 321",
            "blockclick 200 61 300");
        assertTrue(out.contains("[CHAT] §7  /sch §etwinkelpunt §7..."), out);
        assertTrue(out.contains("3 punten — sluit dicht bij (10, 20) om op te slaan"), out);
        assertTrue(out.contains("Instapzone opgeslagen voor §eTestbaan"), out);
        assertTrue(out.contains("Preshow-zone §eHal §fopgeslagen voor §eTestbaan §f(3 punten)"), out);
        assertTrue(file("rides.json").contains("\"label\": \"Hal\""));
        assertTrue(out.contains("[SERVER] POST /rides"), out);
        assertTrue(out.contains("§f5 attracties geüpload."), out);
        assertTrue(out.contains("Instapzone opgeslagen voor §eTestbaan §f(3-hoekig polygoon)"), out);
        // After the refresh, block clicks at x,z (200,300), (220,320), (221,321) and again
        // (200,300) close a new 3-cornered instap zone. It is still saved on Testbaan, and its x1
        // of 200.0 comes from those clicks.
        assertTrue(file("rides.json").contains("\"x1\": 200.0"), file("rides.json"));
    }

    @Test
    void mapSubtreePullsScansAndPushesTiles() throws Exception {
        writeConfig("api.json", "{\"shareData\":true}");
        // The scan polygon is the square from 34 to 46 on both x and z. The grass at (40,40) lies
        // in chunk 40 >> 4 = 2 on both axes and inside the square; the stone at (53,53) lies in
        // chunk 3, outside it. So the push must carry chunk 2,2 and not chunk 3,3.
        String out = run("pos 10 64 20", "command /sch map pull", "wait 500", "tick 1",
            "pos 34 64 34", "command /sch map scan start", "pos 46 64 34", "command /sch map scan addpos",
            "pos 46 64 46", "command /sch map scan addpos", "pos 34 64 46", "command /sch map scan addpos",
            "command /sch map scan close", "pos 40 65 40",
            // map_upload comes with the heartbeat; chunk 2,2 lies inside the polygon, chunk 3,3 outside.
            "block 40 64 40 minecraft:grass_block", "block 53 63 53 minecraft:stone", "tick 45", "wait 500",
            "tick 25", "command /sch map push", "wait 1500", "tick 1", "command /sch map scan clear", "disconnect");
        assertTrue(requested("GET", "/map/tiles"), out);
        assertTrue(out.contains("Kaart-download voor §epark §fklaar."), out);
        assertTrue(out.contains("Scan-polygoon gesloten (4 hoekpunten)"), out);
        String push = session.server().requests().stream().filter(r -> r.method().equals("POST")
            && r.path().equals("/map/tiles")).map(r -> r.body()).findFirst().orElseThrow(() -> new AssertionError(out));
        assertTrue(push.contains("\"force\":true") && push.contains("\"cx\":2,\"cz\":2"), push);
        assertFalse(push.contains("\"cx\":3,\"cz\":3"), push);
    }

    @Test
    void warpSubtreeAddsPushesAndRemoves() throws Exception {
        // Removing twice: the first call deletes the local warp, and the second finds none and
        // reports that.
        String out = run("pos 10 64 20", "command /sch warp add efteling De Efteling", "command /sch warp push",
            "wait 500", "tick 1", "command /sch warp remove efteling", "command /sch warp remove efteling");
        assertTrue(session.server().requests().stream()
            .anyMatch(r -> r.path().equals("/warps") && r.body() != null && r.body().contains("\"De Efteling\"")), out);
        assertTrue(out.contains("§f1 warp(s) geüpload."), out);
        assertTrue(out.contains("Geen lokale warp gevonden met naam §eefteling"), out);
    }

    @Test
    void twinkelpuntSubtreeAndPushKeepsTheRidesVersion() throws Exception {
        writeConfig("api_versions.json", "{\"knownVersions\":{\"rides\":1}}");
        // Ster is listed third, point 3 is then removed, an unnamed one is added, and the list is
        // saved and pushed. Only the twinkelpunten version moves, to 2.
        String out = run("pos 10 64 20", "command /sch twinkelpunt add Ster", "command /sch twinkelpunt list",
            "command /sch twinkelpunt remove 3", "command /sch twinkelpunt add", "command /sch twinkelpunt save",
            "command /sch twinkelpunt push", "wait 500", "tick 1");
        assertTrue(out.contains("§7  3. §fSter §8(10, 64, 20)"), out);
        assertTrue(out.contains("Twinkelpunt 3 verwijderd."), out);
        assertTrue(out.contains("Twinkelpunten opgeslagen."), out);
        assertTrue(out.contains("[SERVER] POST /twinkelpunten"), out);
        String versions = file("api_versions.json");
        assertTrue(versions.contains("\"rides\": 1") && versions.contains("\"twinkelpunten\": 2"), versions);
    }
}
