/*
 * Exercises screens, HUD drawing and mixin-driven behaviour through scripted sessions: the map,
 * owned-items and inspect screens, each settings screen, the data-sharing flow, container
 * tooltips, HUD overlays, advancements, body items, mod-user badges and the vendor scanner. Each
 * test gets a session from park, feeds it events built by inPark, and checks the draw, screen,
 * packet, chat and server lines in the returned log. Some tests also read the config files the
 * client writes.
 */
package nl.raldetro.sprookjescrafthelper.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import host.start.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J41-J52 through the start: screens used by clicks and keys, HUD on `render`, mixins through their targets. */
class ScreenHudMixinJobsTest {
    /**
     * A fresh game directory per test, so ui_prefs.txt, api.json and advancements.json only hold
     * what this test's run wrote.
     */
    @TempDir
    Path dir;

    /** Joined, in park 1, after the first heartbeat; setup done (no wizard in the way). */
    private Session park(String apiJson) throws Exception {
        // Marks every setup step as completed in a file next to the config folder, not inside it.
        // With apiJson null, no api.json is written before the session.
        Path cfg = dir.resolve("config/sprookjescrafthelper");
        Files.createDirectories(cfg);
        Files.writeString(dir.resolve("config/sprookjescrafthelper_setup.json"),
            "{\"completedSteps\":[\"WELCOME\",\"RUGZAK\",\"MAP\",\"DATA_DELEN\",\"INSPECT\"]}");
        if (apiJson != null) Files.writeString(cfg.resolve("api.json"), apiJson);
        return Session.capture(dir);
    }

    /**
     * Returns a mutable list so a test can append more events, as the zoom test does. The tick 45
     * and the waits after the header come before the test's own events.
     */
    private static List<String> inPark(String... events) {
        List<String> all = new ArrayList<>(List.of("join play.sprookjescraft.nl Tester", "wait 800",
            "header Sprookjescraft\\nWereld park 1", "tick 45", "wait 600", "tick 2", "wait 300", "tick 1"));
        all.addAll(List.of(events));
        return all;
    }

    /**
     * Slices from the last occurrence of marker to the end of the log. The marker must occur,
     * because lastIndexOf gives -1 when it is absent and substring then throws.
     */
    private static String after(String out, String marker) {
        return out.substring(out.lastIndexOf(marker));
    }

    private static long count(Session s, String method, String path) {
        return s.server().requests().stream().filter(r -> r.method().equals(method) && r.path().equals(path)).count();
    }

    // ── J41 MapScreen ─────────────────────────────────────────────────────

    @Test
    void mapShowsServerMarkersHoverTooltipLeftClickWarpsRightClickNavigates() throws Exception {
        try (Session s = park(null)) {
            // A cottage type of two words; the Bosrijk tab (141,350) draws the cottage with its type icon.
            Files.writeString(dir.resolve("config/sprookjescrafthelper/api_versions.json"), "{\"knownVersions\":{\"bosrijk\":1}}");
            // The cottage list and its known version are written after capture but before run, so
            // the Bosrijk tab has one cottage with a two-word type to draw.
            Files.writeString(dir.resolve("config/sprookjescrafthelper/bosrijk.json"),
                "[{\"name\":\"Eikenhof\",\"x\":300,\"y\":64,\"z\":-200,\"world\":\"park 1\",\"type\":\"Groot Boshuis\"}]");
            // Draaikolk's entrance sits at 437,161 on the opened map; Droomvlucht's at 317,61.
            String out = s.run(inPark("key M down", "key M up", "tick 1", "click 141 350", "move 437 161", "render",
                "click 437 161", "tick 1",
                "key M down", "key M up", "tick 1", "move 317 61", "render", "click 317 61 right", "tick 1", "render"));
            assertTrue(out.contains("[DRAW] Draaikolk @441,157"), out);
            assertTrue(out.contains("[DRAW] Groot Boshuis "), out);
            assertTrue(out.contains("[DRAW] Attractie: Draaikolk"), out);
            assertTrue(out.contains("[COMMAND] warp draaikolk"), out);
            // Everything after the last screen-closed line is HUD output, so the right click on
            // Droomvlucht must leave its label drawn there.
            String hud = after(out, "[SCREEN] geen");
            assertTrue(hud.contains("[DRAW] Droomvlucht @"), hud);
        }
    }

    @Test
    void mapZoomPanTabsAndFiltersAreKeptInUiPrefs() throws Exception {
        try (Session s = park(null)) {
            // One scroll notch at 400,300 and a 20 px drag to the left, then two clicks whose
            // resulting state is read back from ui_prefs.txt below.
            List<String> ev = inPark("key M down", "key M up", "tick 1", "scroll 400 300 1", "drag 400 300 380 300",
                "click 150 10", "click 632 200");
            ev.addAll(Collections.nCopies(16, "render")); // the filter panel slides in
            ev.addAll(List.of("click 520 50", "render", "key ESCAPE down"));
            String out = s.run(ev);
            // The inner lastIndexOf finds the last frame's help line, and searching again from
            // just before it finds the previous frame's line. The slice therefore covers the last
            // two drawn frames.
            String last = out.substring(out.lastIndexOf("[DRAW] Scroll: zoom", out.lastIndexOf("[DRAW] Scroll: zoom") - 1));
            assertTrue(last.contains("Zoom: 3x"), last);
            assertTrue(last.contains("[DRAW] Hoofdingang @309,177"), last); // was @329,177 before the 20 px pan
            assertTrue(last.contains("Geen vrienden online"), last);
            assertFalse(last.contains("[DRAW] Python"), last);
            List<String> prefs = Files.readAllLines(dir.resolve("config/sprookjescrafthelper/ui_prefs.txt"));
            // Entries at indexes 2, 3 and 6 of ui_prefs.txt must hold the values the clicks and
            // zoom left behind.
            assertEquals(List.of("true", "false", "2"), List.of(prefs.get(2), prefs.get(3), prefs.get(6)));
        }
    }

    // ── J42, J43 ──────────────────────────────────────────────────────────

    @Test
    void ownedItemsScreenListsItemAndNavigatesToItsVendor() throws Exception {
        try (Session s = park(null)) {
            // raw_nbt is SNBT inside a JSON string inside a Java literal, so each quote of the
            // inner text needs three layers of escaping.
            Files.writeString(dir.resolve("config/sprookjescrafthelper/owned_items.json"),
                "{\"owned_items\":{\"snoep_drop\":{\"item_id\":\"minecraft:black_dye\",\"display_name\":\"Zak drop\","
                    + "\"lore\":[\"Lekker zout\"],\"raw_nbt\":\"{display:{Name:'{\\\"text\\\":\\\"Zak drop\\\"}'}}\"}}}");
            String out = s.run(inPark("key C down", "tick 1", "key C up", "render", "click 386 39",
                "move 248 59", "render", "click 248 59", "tick 1"));
            assertTrue(out.contains("[SCREEN] OwnedItemsScreen"), out);
            assertTrue(out.contains("[DRAW]   • Snoepwinkel De Zoete Inval"), out);
            assertTrue(out.contains("[DRAW] Lekker zout @"), out);
            assertTrue(out.contains("Aangekomen bij §bSnoepwinkel De Zoete Inval"), out);
        }
    }

    @Test
    void inspectScreenTooltipAndRightClickNavigateToVendor() throws Exception {
        try (Session s = park(null)) {
            String out = s.run(inPark("tab Anna", "equip Anna head minecraft:leather_helmet Pardoes-pet", "look Anna",
                "key I down", "tick 1", "key I up", "move 238 144", "render", "click 238 144 right", "tick 1"));
            assertTrue(out.contains("[DRAW] Pardoes-pet @"), out);
            assertTrue(out.contains("Rechtsklik om te navigeren"), out);
            assertTrue(out.contains("Aangekomen bij §bSouvenirs Anton Pieck"), out);
        }
    }

    // ── J44 settings ──────────────────────────────────────────────────────

    @Test
    void everySettingsScreenOpensFromModSettingsAndTogglesSaveApiJson() throws Exception {
        try (Session s = park(null)) {
            // The medewerker tab entry and 21 ticks come before pausing. Click 260 130 on the
            // pause screen opens mod settings, where each row click opens one settings screen.
            String out = s.run(inPark("tab Tester medewerker", "tick 21", "pause", "click 260 130",
                "click 320 44", "click 450 74", "key ESCAPE down",      // Weergave & HUD: hide body items off
                "click 320 96", "key ESCAPE down",                      // Keybinds
                "click 320 122", "key ESCAPE down",                     // Medewerkers
                "click 320 148", "click 450 42", "key ESCAPE down",     // Dev Mode: verbeterde logging on
                "click 320 188"));                                      // setup restart
            for (String screen : List.of("InterfaceSettingsScreen", "KeybindsScreen", "MedewerkerSettingsScreen",
                    "DevModeScreen", "SetupWizardScreen")) {
                assertTrue(out.contains("[SCREEN] " + screen), screen + "\n" + out);
            }
            // park(null) wrote no api.json, so the file and both values checked here come from the
            // client saving the toggles.
            String api = Files.readString(dir.resolve("config/sprookjescrafthelper/api.json"));
            assertTrue(api.contains("\"hideBodyItemsInFP\": false"), api);
            assertTrue(api.contains("\"devMode\": true"), api);
        }
    }

    @Test
    void dataDelenTestsRefreshesLinksAccountAndTurnsOffThroughConfirm() throws Exception {
        try (Session s = park(null)) {
            String out = s.run(inPark("pause", "click 260 130", "click 320 70", "click 320 44",
                "click 320 40",                                  // sharing on
                "click 320 96", "wait 500", "tick 1",            // test verbinding
                "click 320 136", "wait 800", "tick 2", "render", // parkdata verversen
                "key ESCAPE down", "click 320 100", "key ESCAPE down", // mobiele notificaties
                "click 320 128", "wait 500", "tick 1",           // profiel/account link
                "click 320 44", "click 320 40", "click 260 200", "wait 300")); // sharing off: confirm
            assertTrue(out.contains("[DRAW] Verbonden (200)"), out);
            assertEquals(1, count(s, "GET", "/health"));
            // At least two rides downloads: the refresh button adds one on top of what was fetched
            // before it.
            assertTrue(count(s, "GET", "/rides") >= 2, out);
            assertTrue(out.contains("[SCREEN] MobileNotificationsScreen"), out);
            assertEquals(1, count(s, "POST", "/link"));
            assertTrue(out.contains("[SCREEN] ConfirmDataShareDisableScreen"), out);
            assertTrue(Files.readString(dir.resolve("config/sprookjescrafthelper/api.json")).contains("\"shareData\": false"));
            List<String> sharing = s.server().requests().stream().filter(r -> r.path().equals("/data-sharing"))
                .map(r -> r.body().contains("\"enabled\":true") ? "aan" : "uit").toList();
            // The data-sharing posts must come in this order: enabled from the first toggle, then
            // disabled once the confirm screen is accepted.
            assertEquals(List.of("aan", "uit"), sharing, out);
        }
    }

    // ── J45, J46, J48 container screens ───────────────────────────────────

    @Test
    void containerTooltipsPreviewRideIconAndRightClickNavigation() throws Exception {
        try (Session s = park(null)) {
            Files.writeString(dir.resolve("config/sprookjescrafthelper/owned_items.json"),
                "{\"owned_items\":{\"snoep_drop\":{\"item_id\":\"minecraft:black_dye\"}}}");
            String out = s.run(inPark("container 3 Winkel", "cslot 0 minecraft:black_dye Zak drop",
                "cnbt 0 husk-item-id snoep_drop", "cslot 1 minecraft:lime_dye Python", "cslot 2 minecraft:paper Pirana",
                "move 248 123", "render",
                "key LEFT_SHIFT down", "render fills", "key LEFT_SHIFT up",
                "move 266 123", "render fills", "click 266 123 right", "tick 1", "render", "tick 5", "render"));
            // J45: owned mark, vendor lines, ride lines
            assertTrue(out.contains("[DRAW] Zak drop ✓"), out);
            assertTrue(out.contains("[DRAW]   • Snoepwinkel De Zoete Inval"), out);
            assertTrue(out.contains("Warp naar attractie"), out);
            // J46: Shift swaps the tooltip for the preview panel
            String shift = out.substring(out.indexOf("Zak drop ✓"), out.indexOf("Warp naar attractie"));
            assertTrue(shift.contains("fill #FF1A1A1A") && shift.contains("[DRAW] ◀ Rechtsklik · Klik ▶ @"), shift);
            // J48: ride icon with its lime status frame on slot 1 (at 26,18 in the screen), right click navigates
            assertTrue(out.contains("[DRAW] fill #FF55FF55 @25,17"), out);
            assertFalse(out.contains("[HOST] missing texture"), out); // Pirana's own small icon
            String hud = after(out, "[SCREEN] geen");
            assertTrue(hud.contains("[DRAW] Python @"), hud);
        }
    }

    // ── J47 HUD ───────────────────────────────────────────────────────────

    @Test
    void hudDrawsUploadProgressInspectHintAndMinimap() throws Exception {
        try (Session s = park(null)) {
            String out = s.run(inPark("tab Anna", "look Anna", "pos -118 64 12", "command /sch show push",
                "wait 500", "render", "tick 10", "render"));
            // Only the last chat line onward is checked, so the two renders that follow must show
            // upload progress, the inspect hint and the minimap star together.
            String last = after(out, "[CHAT]");
            assertTrue(last.contains("Shows geüpload (2/2)"), last);
            assertTrue(last.contains("[DRAW] Druk I om Anna te inspecteren"), last);
            assertTrue(last.contains("[DRAW] ★ @589,48"), last); // Raveleijn on the minimap
        }
    }

    // ── J49 advancements ──────────────────────────────────────────────────

    @Test
    void advancementUpdateIsPostedAndScreenGetsGhostsAndModTab() throws Exception {
        try (Session s = park("{\"shareData\":true,\"showAdvancementGhosts\":true}")) {
            // Two advancements, the second naming the first as its parent. Each one becomes one
            // POST /achievements, and showAdvancementGhosts is set in the seeded api.json.
            String out = s.run(inPark("advancement sprookjescraft:park/root - done Welkom in het park",
                "advancement sprookjescraft:park/python sprookjescraft:park/root done Kurkentrekker",
                "tick 1", "wait 500", "advancements", "render"));
            assertEquals(2, count(s, "POST", "/achievements"), out);
            assertTrue(Files.readString(dir.resolve("config/sprookjescrafthelper/advancements.json")).contains("Kurkentrekker"));
            // The slice starts at the last time screen class_457 opened, so the tab and ghost
            // draws belong to that screen.
            String screen = after(out, "[SCREEN] class_457");
            assertTrue(screen.contains("[DRAW] SprookjesCraft Helper"), screen); // mod achievements tab
            assertTrue(screen.contains("[DRAW] ? @"), screen);                    // ghost of the unknown catalog entry
        }
    }

    // ── J50 body items ────────────────────────────────────────────────────

    @Test
    void bodyItemIsHiddenInFirstPersonAndSwappedAwayForInteraction() throws Exception {
        try (Session s = park(null)) {
            // The resource events give diamond_hoe a model override to a rugtas model with display
            // transforms, and reload applies them. The hoe named Rugtas then goes into slot 0 and
            // a stick into slot 40, the off hand.
            String out = s.run(inPark(
                "resource minecraft:models/item/diamond_hoe.json {\"overrides\":[{\"predicate\":{\"damage\":0},\"model\":\"item/rugtas\"}]}",
                "resource minecraft:models/item/rugtas.json {\"display\":{\"thirdperson_righthand\":{\"translation\":[0,0,10]},\"head\":{\"translation\":[0,1,2]}}}",
                "reload", "slot 0 minecraft:diamond_hoe Rugtas", "slot 40 minecraft:stick Stok", "hand",
                "tab Anna", "interact Anna"));
            assertTrue(out.contains("[HOST] main hand: Rugtas hidden"), out);
            assertTrue(out.contains("[HOST] off hand: Stok drawn"), out);
            // The exact sequence must appear with nothing in between: slot 1, slot 0, slot 1, slot
            // 0.
            assertTrue(out.contains("[PACKET] select slot 1\n[PACKET] select slot 0\n[PACKET] select slot 1\n[PACKET] select slot 0"), out);
        }
    }

    // ── J51 mod users ─────────────────────────────────────────────────────

    @Test
    void modUserGetsNameTagBadgeAndTabListFrame() throws Exception {
        try (Session s = park(null)) {
            String anna = UUID.randomUUID().toString();
            // This UUID is registered on the server before the run and the second tab player's is
            // not, so only the first name tag may carry the badge glyph.
            s.server().addModUser(anna, "Anna", 0, 0);
            String out = s.run(inPark("tab Anna " + anna, "tab Bob", "wait 300", "tick 1", "key TAB down", "render fills"));
            assertTrue(out.contains("[DRAW] \ue103 Anna @"), out);
            assertTrue(out.contains("[DRAW] Bob @"), out);
            assertTrue(out.contains("[DRAW] fill #D0000000"), out);
            // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
            // equals the number of occurrences even when a fill ends the log. Four edges make one
            // frame.
            assertEquals(4, out.split("fill #C0FFD700", -1).length - 1, out); // one frame: four edges
        }
    }

    // ── J52 vendors ───────────────────────────────────────────────────────

    @Test
    void vendorScannerReadsNpcShopAndPostsVendorAndItems() throws Exception {
        try (Session s = park("{\"shareData\":true}")) {
            // The npc event comes before the container, and the container's two slots become the
            // two scanned articles. They are sent in one vendor post and in one items post that
            // names the vendor.
            String out = s.run(inPark("npc", "container 3 Ijskraam", "cslot 0 minecraft:snowball IJsje|Lekker koud",
                "cslot 1 minecraft:cookie Koekje", "wait 500", "tick 1", "tick 1", "wait 400"));
            assertTrue(out.contains("Handelaar gescand: Ijskraam (2 artikelen)"), out);
            assertEquals(1, count(s, "POST", "/vendors"), out);
            assertTrue(out.contains("POST /items") && out.contains("source=vendor, vendor_name=Ijskraam, items[2]"), out);
        }
    }
}
