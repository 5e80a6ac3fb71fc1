/*
 * Runs the whole mod through host.start.Session, which starts the game host with a list of event
 * lines and returns everything the host printed. Each test then checks that log, the files written
 * under the temporary config folder, or the requests recorded by the park-data server. The tests
 * cover plain loading with a broken rides.json, datagen mode, joining with and without
 * Sprookjescraft, and a tab-list header reaching WorldContext.
 */
package nl.raldetro.sprookjescrafthelper.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.start.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1-J4 through the start: the loader, the mixins and the park-data server. */
class StartJobsTest {
    /**
     * JUnit gives each test its own fresh folder, used here as the game directory, so config files
     * from one test cannot leak into another.
     */
    @TempDir
    Path dir;

    @Test
    void loadRunsBothEntryPointsAndFillsTheConfigFolder() throws Exception {
        // An empty event list still runs both entry points, so the config files must exist without
        // any join.
        String out = Session.run(dir, List.of());
        assertTrue(out.contains("[SCH] Mod geladen! "), out);
        // These HOST lines come from Game.run, which names each key binding through the mods' lang
        // files, so they also check the translation keys and the default keys M and I.
        assertTrue(out.contains("[HOST] key binding Kaart openen [Sprookjescraft Helper]: M"), out);
        assertTrue(out.contains("[HOST] key binding Speler inspecteren [Sprookjescraft Helper]: I"), out);
        assertTrue(Files.exists(dir.resolve("config/sprookjescrafthelper/rides.json")));
        assertTrue(Files.exists(dir.resolve("config/sprookjescrafthelper/ride_stats.json")));
        // A rides.json left broken by hand does not stop the load and is not written over.
        Path rides = Files.createDirectories(dir.resolve("broken/config/sprookjescrafthelper")).resolve("rides.json");
        Files.writeString(rides, "{\"rides\": [");
        // The join, waits and ticks give later code a chance to touch rides.json; afterwards the
        // file must still hold exactly the hand-written broken text.
        out = Session.run(dir.resolve("broken"), List.of("join play.sprookjescraft.nl", "wait 800", "tick 1", "wait 300", "tick 1"));
        assertTrue(out.contains("[SCH] Mod geladen! "), out);
        assertEquals("{\"rides\": [", Files.readString(rides));
    }

    @Test
    void datagenMakesItsPack() throws Exception {
        try (Session s = Session.capture(dir)) {
            // The true flag selects datagen, as the DATAGEN line shows; Game.run then runs only
            // the fabric-datagen entry points and returns, so the load message must be absent.
            String out = s.run(true, List.of());
            assertTrue(out.contains("[DATAGEN] packs created: 1"), out);
            assertFalse(out.contains("Mod geladen"), out);
        }
    }

    @Test
    void joinActivatesOnlyOnSprookjescraftAndDownloadsTheParkData() throws Exception {
        try (Session s = Session.capture(dir)) {
            // The first join is to another host and must leave the mod inactive; the second, to
            // play.sprookjescraft.nl, must fetch the park data.
            String out = s.run(List.of("join example.org", "wait 300", "disconnect",
                "join play.sprookjescraft.nl", "wait 1500", "tick 1", "wait 300", "tick 1"));
            assertTrue(out.contains("mod inactief"), out);
            // The count covers both joins, so exactly one version check proves the example.org
            // join sent none.
            assertEquals(1, s.server().requests().stream().filter(r -> r.path().equals("/version-check")).count());
            String rides = Files.readString(dir.resolve("config/sprookjescrafthelper/rides.json"));
            assertTrue(rides.contains("preshow_door_triggers"), rides);
            assertTrue(Files.exists(dir.resolve("config/sprookjescrafthelper/shows.json")));
            assertTrue(s.server().requests().stream().anyMatch(r -> r.path().equals("/warps")));
            assertTrue(out.contains("[SCH] Mod-instellingen opgehaald van API."), out);
        }
    }

    @Test
    void tabListHeaderReachesWorldContextThroughTheMixin() throws Exception {
        // The \\n in this Java string is a literal backslash and n, which Game's header event
        // turns into a newline, giving a two-line header.
        String out = Session.run(dir, List.of("join play.sprookjescraft.nl", "wait 500",
            "header Sprookjescraft\\nWereld park 1", "tick 1", "wait 500", "tick 1"));
        // The world line "Wereld park 1" must give world park 1 of type PARK, and the next tick's
        // map-tile request must use the normalised name park.
        assertTrue(out.contains("WorldContext: wereld=park 1 type=PARK"), out);
        assertTrue(out.contains("GET /map/tiles?world=park"), out);
    }
}
