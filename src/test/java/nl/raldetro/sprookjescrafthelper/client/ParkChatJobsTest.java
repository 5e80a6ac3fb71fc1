/*
 * Drives the client through scripted park sessions and checks chat parsing, HUD drawing, screens,
 * uploads and saved config files by searching the text the session prints. Most tests first call
 * prepare, so the setup wizard stays closed and the wanted api.json options are on. They then
 * build an event list, usually through inPark, and hand it to Session.run, or to a captured
 * Session whose server requests can also be inspected. Assertions look for exact output lines,
 * drawn labels with their positions, sent commands, or the contents of files under the temporary
 * config folder.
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

/** J17, J18, J20-J31 through the start: park timers, HUD, screens and the chat trackers. */
class ParkChatJobsTest {
    /**
     * JUnit gives each test method a fresh temporary directory, so config files and caches written
     * by one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Folder for the mod's own config files; the setup state file lies beside this folder, not
     * inside it.
     */
    private Path config() {
        return dir.resolve("config/sprookjescrafthelper");
    }

    /** Setup finished (no wizard in the way) and these api.json settings. */
    private void prepare(String apiJson) throws Exception {
        // Creating the folders first is needed because Files.writeString fails when the parent
        // directory is missing.
        Files.createDirectories(config());
        // Listing all five wizard steps as completed keeps the setup wizard from opening over the
        // park; the wizard test skips prepare so that the wizard does open.
        Files.writeString(dir.resolve("config/sprookjescrafthelper_setup.json"),
            "{\"completedSteps\":[\"WELCOME\",\"RUGZAK\",\"MAP\",\"DATA_DELEN\",\"INSPECT\"]}");
        // The JSON is written as given, so "{}" leaves every option at its default while, for
        // example, {"shareData":true} turns on the uploads that the captured tests inspect.
        Files.writeString(config().resolve("api.json"), apiJson);
    }

    /** Joined, in park 1, the park data downloaded; then these events. */
    private static List<String> inPark(String... events) {
        // The header line moves the player into park 1, and the ticks and waits after it give the
        // park data time to arrive before any test event runs.
        List<String> all = new ArrayList<>(List.of("join play.sprookjescraft.nl", "wait 800",
            "header Sprookjescraft\\nWereld park 1", "tick 1", "wait 800", "tick 2", "wait 300", "tick 1"));
        // Test events are appended after the fixed join sequence, so they always happen inside the
        // park.
        all.addAll(List.of(events));
        return all;
    }

    /**
     * Counts only lines equal to the whole text, so a line with extra text after it is not
     * counted; SessionKeyJobsTest.count matches substrings instead.
     */
    private static long count(String out, String line) {
        return out.lines().filter(l -> l.equals(line)).count();
    }

    /**
     * A prefix match on the request path, so posted(s, "/items") also matches any longer path that
     * starts with /items.
     */
    private static boolean posted(Session s, String path) {
        return s.server().requests().stream().anyMatch(r -> r.path().startsWith(path));
    }

    @Test
    void balanceAndShowScheduleAreAskedReadHiddenAndShown() throws Exception {
        prepare("{}");
        // The 45 ticks let the balance and show requests go out before the three replies arrive in
        // chat.
        String out = Session.run(dir, inPark("tick 45",
            "chat [MijnSC] Je saldo is 1.234,5",
            "chat [GameGallery] Je hebt 12 tokens",
            "chat [MijnSC] Vandaag zijn er de volgende shows:\\nRaveleijn om 14:00\\nAquanura om 9:30",
            "render"));
        // The three commands must appear in this order and on consecutive lines.
        assertTrue(out.contains("[COMMAND] coins\n[COMMAND] tokens\n[COMMAND] mijnsc shows"), out);
        assertTrue(out.contains("Vandaag 2 show(s) geparsed: [Raveleijn, Aquanura]"), out);
        // The replies are read but must not reach the visible chat.
        assertFalse(out.contains("[CHAT] [MijnSC]") || out.contains("[CHAT] [GameGallery]"), out);
        // "1.234,5" uses a dot for thousands and a comma for decimals; it must be drawn as
        // 1234.50.
        assertTrue(out.contains("[DRAW] 1234.50 coins @"), out);
        assertTrue(out.contains("[DRAW] 12 tokens @"), out);
    }

    @Test
    void friendsReplyIsReadAndANewFriendGetsTheToast() throws Exception {
        prepare("{}");
        String out = Session.run(dir, inPark("tick 65",
            "chat [MijnSC] Deze 2 vrienden zijn online:\\n - Henk\\n - Piet", "render"));
        // Exactly one friends command may be sent within these 65 ticks.
        assertEquals(1, count(out, "[COMMAND] mijnsc vrienden"), out);
        assertFalse(out.contains("[CHAT] [MijnSC] Deze"), out);
        assertTrue(out.contains("[DRAW] Vriend online! @"), out);
        assertTrue(out.contains("[DRAW] Henk @"), out);
        // The toast must draw without the host reporting a missing texture.
        assertFalse(out.contains("[HOST] missing texture"), out);
    }

    @Test
    void navigationFromTheMapShowsArrowDistanceAndArrives() throws Exception {
        prepare("{}");
        // The map centres on the player at zoom 2: the twinkelpunt at 12,34 is drawn at 344,248.
        // A right click there navigates once a frame has marked it hovered; the HUD fades in over frames.
        String out = Session.run(dir, inPark("pos 0 64 0", "key M down", "tick 1", "key M up",
            "render", "click 344 248 right", "render", "click 344 248 right", "render", "tick 20", "render",
            "pos 12 65 33", "tick 1"));
        assertTrue(out.contains("[SCREEN] MapScreen"), out);
        // Only output after the last switch to no screen ("geen") is checked, so labels drawn on
        // the map itself cannot satisfy the HUD assertions.
        String hud = out.substring(out.lastIndexOf("[SCREEN] geen"));
        assertTrue(hud.contains("[DRAW] Twinkel bij de fontein @"), hud);
        assertTrue(hud.contains("[DRAW] 37 m @"), hud);
        // Moving to 12 65 33 on the final tick must produce the arrival message in the action bar.
        assertTrue(hud.contains("[ACTIONBAR] §a✔ Je bent bij §bTwinkel bij de fontein§a aangekomen!"), hud);
    }

    @Test
    void medewerkerIsDetectedThankedFliesOnceAndLearnsTheCycle() throws Exception {
        prepare("{\"autoFlyInPark\":true}");
        // The tab entry and the lobby header come before the park, so the welcome is drawn while
        // still in the lobby; the ride is then selected through /sch commands and block clicks
        // before the ride and coin messages.
        String out = Session.run(dir, List.of("join play.sprookjescraft.nl", "wait 800",
            "tab Speler Medewerker", "header Sprookjescraft\\nWereld lobby 1", "tick 25", "render",
            "header Sprookjescraft\\nWereld park 1", "tick 1", "wait 800", "tick 100",
            "pos -40 64 60", "command /sch ride edit Python", "command /sch ride sel medewerker",
            "blockclick -60 64 40", "blockclick -20 64 40", "blockclick -20 64 90", "blockclick -60 64 89",
            "blockclick -60 64 41", "tick 210",
            "chat [Attractie] Je hebt Python voor de 3e keer bestuurd!", "chat Je hebt 1,5 coins ontvangen"));
        assertTrue(out.contains("[DRAW] Welkom, Medewerker Speler! @"), out);
        assertFalse(out.contains("[HOST] missing texture"), out);
        // Exactly one fly command is allowed, even though the world header changes twice.
        assertEquals(1, count(out, "[COMMAND] fly"), out);
        assertTrue(out.contains("[CHAT] §7[SCH] §fCyclustijd ingesteld: §e0:10"), out);
        // The learned cycle is stored in ride_stats.json as well as announced in chat.
        assertTrue(Files.readString(config().resolve("ride_stats.json")).contains("\"cycle_ticks\": 2"));
    }

    @Test
    void worldMapScansHeldChunksAndCachesDownloadedTilesOnDisk() throws Exception {
        prepare("{\"shareData\":true}");
        // The server's settings.json lowers the upload threshold to one scanned tile: the next scan
        // uploads the tiles flushed since.
        Path data = Session.parkData(dir, "settings.json", "{\"map_upload_threshold\":1,\"map_upload_force_threshold\":1}");
        String out;
        // try-with-resources closes the captured session once its events have run.
        try (Session s = Session.capture(dir, data)) {
            out = s.run(List.of("join play.sprookjescraft.nl", "wait 800", "pos 40 65 40",
                "block 40 64 40 minecraft:grass_block", "header Sprookjescraft\\nWereld park 1",
                "tick 1", "wait 800", "tick 45", "wait 300", "tick 125", "block 56 64 40 minecraft:stone",
                "tick 25", "wait 500", "disconnect", "wait 500"));
        }
        assertTrue(out.contains("GET /map/tiles/batch?world=park"), out);
        assertTrue(out.contains("POST /map/tiles player_uuid="), out);
        // The cache path is built from the server address, with dots turned into underscores,
        // followed by the dimension and the world.
        Path tiles = config().resolve("map_cache/play_sprookjescraft_nl/minecraft/overworld_park");
        // The grass block at x 40, z 40 lies in chunk 2,2 (40 / 16 = 2), which names the scanned
        // tile file.
        assertTrue(Files.exists(tiles.resolve("2,2.bin")), "scanned chunk");
        assertTrue(Files.exists(tiles.resolve("0,0.bin")), "downloaded tile");
    }

    @Test
    void setupWizardOpensOnceAndItsStepsAreWalkedWithClicks() throws Exception {
        // Next stands at 351,258; the rugzak step needs a scan, opened from its own button.
        String out = Session.run(dir, inPark("click 360 261", "click 300 233", "tick 2",
            "container 6 Rugzak", "cslot 0 minecraft:paper Ballon", "cnbt 0 husk-item-id ballon_rood",
            "cslot 49 minecraft:leather_helmet Hoeden", "cnbt 49 Enchantments 1", "tick 1", "wait 400", "tick 1",
            "close", "tick 2", "render", "click 360 261", "click 360 261", "click 360 261", "click 360 261",
            "render", "click 360 261", "tick 2"));
        // Exactly two wizard screen lines in the whole run, which includes a detour through the
        // Rugzak container.
        assertEquals(2, count(out, "[SCREEN] SetupWizardScreen"), out);
        assertTrue(out.contains("[DRAW] ✓ Rugzak gescand! @"), out);
        assertTrue(out.contains("[DRAW] Klaar! @"), out);
        String state = Files.readString(dir.resolve("config/sprookjescrafthelper_setup.json"));
        // Each of the five steps must be recorded as done after the final click.
        for (String step : List.of("WELCOME", "RUGZAK", "MAP", "DATA_DELEN", "INSPECT")) assertTrue(state.contains(step), state);
    }

    @Test
    void rugzakReminderScanUploadAndSubTabs() throws Exception {
        prepare("{\"shareData\":true}");
        try (Session s = Session.capture(dir)) {
            // Slot 0 carries an item id, slot 1 a wearable type, and slot 49 the enchanted helmet
            // labelled Hoeden.
            String out = s.run(inPark("container 6 Rugzak",
                "cslot 0 minecraft:paper Ballon|Een rode ballon", "cnbt 0 husk-item-id ballon_rood",
                "cslot 1 minecraft:player_head Puntmuts", "cnbt 1 husk-item-type WEARABLE", "cslot 48 minecraft:bread Eten", "cslot 49 minecraft:leather_helmet Hoeden",
                "cnbt 49 Enchantments 1", "cslot 50 minecraft:chest Items",
                "tick 1", "wait 400", "tick 2", "wait 500", "render fills", "click 290 60", "render fills"));
            assertTrue(out.contains("[CHAT] §e[SC Helper] §fOpen je rugzak"), out);
            // The scan reports the tab and whether a next page exists.
            assertTrue(out.contains("[SCH] Rugzak gescand: tab=HATS volgende=false items=1"), out);
            String owned = Files.readString(config().resolve("owned_items.json"));
            assertTrue(owned.contains("ballon_rood") && owned.contains("HATS"), owned);
            assertTrue(posted(s, "/items"), out);
            // The strip above the container: "Alles" active first, "Hoeden" after the click (#FF757575 = active).
            int second = out.lastIndexOf("[DRAW] Alles @");
            for (String label : List.of("Alles", "Hoeden", "Schouder", "Borst/Rug")) assertTrue(out.contains("[DRAW] " + label + " @"), out);
            // The active tab fill sits at x 232 before the click and moves to x 276 after it.
            assertTrue(out.substring(0, second).contains("[DRAW] fill #FF757575 @232,53"), out);
            assertTrue(out.substring(second).contains("[DRAW] fill #FF757575 @276,53"), out);
            // "Hoeden" covers the balloon (slot 0) and leaves the hat (slot 1) visible.
            assertFalse(out.substring(0, second).contains("fill #FF8B8B8B"), out);
            assertTrue(out.substring(second).contains("[DRAW] fill #FF8B8B8B @240,87"), out);
            assertFalse(out.substring(second).contains("[DRAW] fill #FF8B8B8B @258,87"), out);
        }
    }

    @Test
    void bosrijkBookingFromChatAndFromTheKamermenu() throws Exception {
        prepare("{}");
        // The empty chat line between the confirmation and the accommodation line must not break
        // reading the booking.
        String out = Session.run(dir, inPark("chat HOERA! - Je boeking is bevestigd!", "chat ",
            "chat Accommodatie: Huisje Eikenhof", "container 3 Kamermenu",
            "cslot 0 minecraft:paper Toegangspas|Huisje Berkenlaan|Tot: 01-01-2099 12:00",
            "tick 1", "wait 600", "tick 1"));
        assertTrue(out.contains("Bosrijk boeking via chat bevestigd: Huisje Eikenhof → huisje Huisje Eikenhof"), out);
        String saved = Files.readString(config().resolve("bosrijk_booking.json"));
        // The saved booking holds the house and end date read from the Toegangspas lore lines,
        // which are separated by '|'.
        assertTrue(saved.contains("Huisje Berkenlaan") && saved.contains("01-01-2099 12:00"), saved);
    }

    @Test
    void fortuneWheelAndDraaikolkPostSpinsAndShowOdds() throws Exception {
        prepare("{\"shareData\":true}");
        try (Session s = Session.capture(dir)) {
            String out = s.run(inPark("chat Stuur naar Fortuin", "chat [GameGallery] Je hebt 500 Coins betaald!",
                "chat Je hebt 50 Coins gedraaid!", "chat Je hebt 50 coins ontvangen", "render",
                "chat Draaikolk", "chat [GameGallery] Je hebt 300 Coins betaald!",
                "chat Je hebt Waterpistool ontvangen! Open je rugzak om je nieuwe item te bekijken.", "wait 500"));
            // The first spin seen for a prize is announced in chat.
            assertTrue(out.contains("[CHAT] §8[SCH] §7Eerste bekende draai voor §e50 Coins§7."), out);
            assertTrue(out.contains("[DRAW] 50 coins gewonnen! @"), out);
            assertTrue(out.contains("[CHAT] §8[SCH] §7Eerste bekende Draaikolk-sessie voor §eWaterpistool§7."), out);
            // The posted spin joins the prize from the spin line with the cost from the payment
            // line.
            assertTrue(out.contains("POST /fortune/spin") && out.contains("prize=50 Coins, cost=500"), out);
            assertTrue(posted(s, "/draaikolk/spin") && posted(s, "/draaikolk/item"), out);
        }
    }

    @Test
    void shopPurchaseAndCoinTransferRefreshTheBalanceAndOwnTheItem() throws Exception {
        prepare("{}");
        String out = Session.run(dir, inPark("wait 500", "chat [Shop] Je hebt Suikerspin gekocht!",
            "chat [MijnSC] 10 coins verstuurd naar Henk"));
        // Exactly two coins commands and two tokens commands appear across the purchase and the
        // transfer.
        assertEquals(2, count(out, "[COMMAND] coins"), out);
        assertEquals(2, count(out, "[COMMAND] tokens"), out);
        // The bought Suikerspin is stored under the item id snoep_suikerspin.
        assertTrue(Files.readString(config().resolve("owned_items.json")).contains("snoep_suikerspin"));
    }

    @Test
    void achievementsFromChatAreLoggedAndPosted() throws Exception {
        prepare("{\"shareData\":true}");
        try (Session s = Session.capture(dir)) {
            String out = s.run(inPark(
                "chat [Achievements] Je voortgang voor achievement Attracties rijden is bijgewerkt! (403/500)",
                "chat [Achievements] Je hebt een achievement behaald: Dansbaar (Amateur D)", "wait 500"));
            // Progress and completion messages are posted as separate types, each with the
            // achievement name.
            assertTrue(out.contains("type=achievement_progress, name=Attracties rijden"), out);
            assertTrue(out.contains("type=achievement_completed, name=Dansbaar"), out);
            String log = Files.readString(config().resolve("achievements.json"));
            // The local log keeps both the progress name and the level given in brackets.
            assertTrue(log.contains("Attracties rijden") && log.contains("Amateur D"), log);
        }
    }

    @Test
    void showAnnouncementStartsTheCountdownInTheRideHud() throws Exception {
        prepare("{}");
        String out = Session.run(dir, inPark("chat [Omroep] De parkshow Raveleijn begint over 5 minuten.", "render"));
        // Either value is accepted, since a second may pass between the announcement and the
        // render.
        assertTrue(out.contains("[DRAW] Raveleijn: 4:59 @") || out.contains("[DRAW] Raveleijn: 5:00 @"), out);
    }

    @Test
    void rideOpenedShowsTheNotificationAndClosedFadesIt() throws Exception {
        prepare("{}");
        String out = Session.run(dir, inPark("chat [Omroep] De Python is geopend!", "tick 12", "render",
            "chat [Omroep] De Python is gesloten.", "render", "tick 11", "render",
            "chat [Omroep] De Python is geopend!", "tick 120", "render", "chat [Omroep] De Python is gesloten.",
            "chat Je hebt 5 coins ontvangen", "tick 12", "render", "tick 30", "render"));
        // Drawn while open and once more as the fade starts; gone ten ticks later.
        assertEquals(2, count(out, "[DRAW] Python geopend! @206,114"), out);
        // A close after its notification has gone leaves the next one its full time.
        assertEquals(2, count(out, "[DRAW] 5 coins ontvangen @269,125"), out);
    }

    @Test
    void rideCoinsAreStoredCountedPostedAndShownWithTwoDecimals() throws Exception {
        prepare("{\"shareData\":true,\"rideEndNotify\":true}");
        try (Session s = Session.capture(dir)) {
            String out = s.run(inPark("chat ridecounter voor Python staat op 42",
                "chat Je hebt 12,5 coins ontvangen", "tick 12", "render", "wait 500"));
            assertTrue(out.contains("POST /player/ride-counter") && out.contains("ride=Python, counter=42, type=bezoeker"), out);
            assertTrue(posted(s, "/notify"), out);
            assertTrue(out.contains("[DRAW] Rit #42 @"), out);
            // The received 12,5 is drawn with a decimal comma and two decimals, while
            // ride_stats.json stores it as the JSON number 12.5.
            assertTrue(out.contains("[DRAW] 12,50 coins ontvangen @"), out);
            assertTrue(Files.readString(config().resolve("ride_stats.json")).contains("\"coins\": 12.5"));
        }
    }
}
