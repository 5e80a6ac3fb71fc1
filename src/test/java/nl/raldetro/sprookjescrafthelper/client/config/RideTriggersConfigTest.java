/*
 * Writes a rides.json that holds every trigger kind into the Fabric config folder, then loads,
 * saves and reloads it through ConfigManager. The test checks that each trigger list comes back
 * with its own class and fields, and that toBlockPos gives the stored coordinates.
 */
package nl.raldetro.sprookjescrafthelper.client.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class RideTriggersConfigTest {

    @Test
    void ridesJsonTriggersLoadAsTheirClassesAndSurviveASave() throws Exception {
        // This is FabricLoader's own config directory rather than a temporary one, so any
        // rides.json already there is overwritten.
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("sprookjescrafthelper");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("rides.json"), """
            {"rides":[{"name":"Spookslot",
              "entrance":{"x":10,"y":64,"z":-5},
              "preshow_door_triggers":[{"x":1,"y":2,"z":3,"phase":0},{"x":4,"y":5,"z":6,"phase":1}],
              "preshow_barrier_triggers":[{"x":7,"y":8,"z":9,"type":"walk_activate"}],
              "end_barrier_triggers":[{"x":11,"y":12,"z":13}],
              "preshow_zones":[{"label":"Hal","points":[[0,0],[4,0],[4,4]],"y":64,"height":3,
                "trigger":{"x":2,"y":65,"z":2,"type":"door_close"}}]}]}
            """);
        // Without ride_stats.json the load starts with no saved statistics.
        Files.deleteIfExists(dir.resolve("ride_stats.json"));

        ConfigManager.load();
        // Saving and then loading again makes the asserts check what survives a round trip through
        // the file, not only the first parse.
        ConfigManager.save();
        ConfigManager.load();
        RideEntry ride = ConfigManager.getConfig().rides.stream()
            .filter(r -> "Spookslot".equals(r.name)).findFirst().orElseThrow();

        assertEquals(-5, ride.entrance.z);
        assertEquals(1, ride.preshow_door_triggers.get(1).phase);
        // The second door trigger must turn into a block position built from its own x, y and z:
        // 4, 5 and 6.
        assertEquals(new net.minecraft.class_2338(4, 5, 6), ride.preshow_door_triggers.get(1).toBlockPos());
        BarrierTrigger barrier = ride.preshow_barrier_triggers.get(0);
        assertEquals("walk_activate", barrier.type);
        assertEquals(new net.minecraft.class_2338(7, 8, 9), barrier.toBlockPos());
        assertEquals(13, ride.end_barrier_triggers.get(0).z);
        ZoneTrigger zone = ride.preshow_zones.get(0).trigger;
        assertEquals("door_close", zone.type);
        assertEquals(65, zone.y);
    }
}
