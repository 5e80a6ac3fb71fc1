/*
 * Runs scripted client sessions in a temporary game directory and checks each one two ways: the
 * text log that Session.run returns, and the request list that the session's park-data server
 * records. Each test writes config JSON first, then plays join, tick, wait and key events and
 * checks message order, request counts and written files. The tests cover heartbeat downloads
 * driven by data versions, a retry after a failed download, position updates over the web socket,
 * and item uploads.
 */
package nl.raldetro.sprookjescrafthelper.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.server.ParkDataServer.Request;
import host.start.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15, J16, J19 through the start, against the park-data server stand-in. */
class ParkDataServerJobsTest {
    /**
     * JUnit gives each test a fresh directory, used as the game directory, so config and
     * downloaded files never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Writes one file under config/sprookjescrafthelper and returns its path. createDirectories
     * does nothing when the folder already exists, so a test may call this several times.
     */
    private Path config(String file, String json) throws Exception {
        Path cfg = dir.resolve("config/sprookjescrafthelper");
        Files.createDirectories(cfg);
        return Files.writeString(cfg.resolve(file), json);
    }

    /**
     * Counts recorded requests whose method and path both match exactly. Socket events are
     * recorded with pseudo-methods such as WS_OPEN and WS, so the same helper tracks them.
     */
    private static long count(Session s, String method, String path) {
        return s.server().requests().stream().filter(r -> r.method().equals(method) && r.path().equals(path)).count();
    }

    @Test
    void heartbeatAppliesPermissionsAndDownloadsOnlyTheChangedVersion() throws Exception {
        config("api_versions.json", "{\"knownVersions\":{\"rides\":1,\"shows\":1}}");
        // Permissions given by player name come with the heartbeat only: /settings is asked by uuid.
        try (Session s = Session.capture(dir, Session.parkData(dir, "permissions.json", "{\"Speler\":[\"commands_admin\"]}"))) {
            // Another client pushes shows: the server's shows version goes to 2, rides stays 1.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s.server().restUrl() + "/shows"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"player_uuid\":\"x\",\"shows\":[{\"name\":\"Nachtshow\",\"x\":1,\"y\":64,\"z\":2,\"world\":\"park 1\"}]}"))
                .build(), HttpResponse.BodyHandlers.ofString());
            // C is pressed twice, once right after joining and once after the ticks and waits that
            // let the heartbeat run. The first press must not open the screen, which is why the
            // check below compares the first screen line with the heartbeat's position.
            String out = s.run(List.of("join play.sprookjescraft.nl", "wait 500",
                "key C down", "tick 1", "key C up", "tick 45", "wait 800", "tick 1", "wait 800",
                "key C down", "tick 1"));
            int heartbeat = out.indexOf("POST /online/heartbeat");
            assertTrue(heartbeat > 0, out);
            // commands_admin comes with the heartbeat: C opens the owned-items screen only after it.
            assertTrue(out.indexOf("[SCREEN] OwnedItemsScreen") > heartbeat, out);
            assertTrue(out.contains("[SCH] Heartbeat: shows versie 1 → 2, download gestart."), out);
            // One shows download and no rides download: the known rides version 1 still matches
            // the server, and only shows moved to 2.
            assertEquals(1, count(s, "GET", "/shows"));
            assertEquals(0, count(s, "GET", "/rides"));
            assertTrue(Files.readString(dir.resolve("config/sprookjescrafthelper/shows.json")).contains("Nachtshow"));
        }
    }

    @Test
    void heartbeatDownloadsAFailedRidesVersionAgain() throws Exception {
        config("api_versions.json", "{\"knownVersions\":{\"rides\":1}}");
        try (Session s = Session.capture(dir)) {
            // Another client pushes a ride the client cannot read: rides version 2, its download fails.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s.server().restUrl() + "/rides"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"player_uuid\":\"x\",\"rides\":[{\"name\":\"Kapot\",\"box\":\"geen\"}]}"))
                .build(), HttpResponse.BodyHandlers.ofString());
            // The tick 45 window allows the first heartbeat and the extra tick 101 window a later
            // one. Two GET /rides mean the failed version 2 was not stored as known and was asked
            // for again.
            String out = s.run(List.of("join play.sprookjescraft.nl", "wait 500", "tick 45", "wait 800", "tick 1",
                "tick 101", "wait 800", "tick 1", "wait 800"));
            assertEquals(2, count(s, "GET", "/rides"), out);
        }
    }

    @Test
    void webSocketSendsPositionsAndBringsBackAnotherModUser() throws Exception {
        config("api.json", "{\"shareData\":true,\"locationSharingMode\":1}");
        String bob = "3f1c2a4e-5b6d-4e7f-8a9b-0c1d2e3f4a5b";
        try (Session s = Session.capture(dir)) {
            // Bob comes online over the socket once the client has connected (no heartbeat runs in between).
            Thread other = new Thread(() -> {
                // Polls every 20 ms until the client's socket open is recorded. The mod user is
                // therefore added after the connection and can only reach the client over the
                // socket.
                while (count(s, "WS_OPEN", "/online/ws") == 0) {
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                }
                s.server().addModUser(bob, "Bob", 12, 6);
            });
            // It is a daemon and is joined with a one-second limit below, so a client that never
            // connects cannot keep the test JVM waiting.
            other.setDaemon(true);
            other.start();
            String out = s.run(List.of("join play.sprookjescraft.nl", "tab Bob " + bob,
                "header Sprookjescraft\\nWereld park 1", "wait 1500", "tick 1", "wait 1000", "tick 1", "wait 500",
                "tick 21", "wait 300", "render", "disconnect"));
            other.join(1000);
            Request pos = s.server().requests().stream().filter(r -> r.method().equals("WS")).findFirst()
                .orElseThrow(() -> new AssertionError(out));
            assertTrue(pos.body().contains("\"type\":\"position\"") && pos.body().contains("\"world\":\"park 1\""), pos.body());
            // Only one heartbeat ran, so the badge checked next came from the socket message and
            // not from a heartbeat reply.
            assertEquals(1, count(s, "POST", "/online/heartbeat"));
            // Bob's name tag gets the mod-user badge only once he is in ModUserRegistry.
            assertTrue(out.contains("[DRAW] \ue103 Bob @"), out);
        }
    }

    @Test
    void inventoryAndOwnedItemsUploadAfterTheVersionCheckWithSharingOn() throws Exception {
        config("api.json", "{\"shareData\":true}");
        config("owned_items.json", "{\"owned_items\":{\"hoed_1\":{\"item_id\":\"minecraft:leather_helmet\",\"display_name\":\"Heksenhoed\"}}}");
        try (Session s = Session.capture(dir)) {
            // In slot events the text after the item id is split on the pipe into name and lore
            // lines, as the lore check on Scherp below shows.
            String out = s.run(List.of("join play.sprookjescraft.nl", "slot 0 minecraft:diamond_sword Zwaard|Scherp",
                "slot 5 minecraft:apple", "header Sprookjescraft\\nWereld park 1", "wait 1000", "tick 65", "wait 800", "disconnect"));
            List<String> items = s.server().requests().stream().filter(r -> r.path().equals("/items")).map(Request::body).toList();
            assertEquals(2, items.size(), out);
            String inventory = items.stream().filter(b -> b.contains("diamond_sword")).findFirst().orElseThrow();
            assertTrue(inventory.contains("\"source\":\"inventory\"") && inventory.contains("minecraft:apple")
                && inventory.contains("\"lore\":[\"Scherp\"]"), inventory);
            assertTrue(items.stream().anyMatch(b -> b.contains("\"husk_item_id\":\"hoed_1\"")), items.toString());
            assertTrue(out.indexOf("POST /items") > out.indexOf("GET /version-check"), out);
        }
    }
}
