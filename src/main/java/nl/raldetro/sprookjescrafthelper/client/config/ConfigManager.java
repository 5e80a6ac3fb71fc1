/*
 * Loads, caches and saves the client's attraction configuration, kept on disk as two JSON files:
 * ride definitions in rides.json and runtime statistics in ride_stats.json. load() reads
 * rides.json, overlays statistics from ride_stats.json by lower-cased ride name, converts legacy
 * preshow timings and replaces the definitions when the bundled default has a higher
 * configVersion. Every public method works on the one static cached config, which getConfig()
 * loads on first use. save() writes both files, while counters such as the daily ride count and
 * TPS average write only the statistics file. After a failed read of rides.json, every save is
 * skipped.
 */
package nl.raldetro.sprookjescrafthelper.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Beheert het laden en opslaan van sprookjescrafthelper-config naar/van disk.
 *
 * Standaard locatie: .minecraft/config/sprookjescrafthelper/rides.json
 */
@Environment(EnvType.CLIENT)
public class ConfigManager {

    private static final String MOD_ID = "sprookjescrafthelper";

    /**
     * Pretty printing keeps both files readable for hand editing; the directory is the mod id
     * under the Fabric config directory.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path  CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
    private static final Path  RIDES_FILE = CONFIG_DIR.resolve("rides.json");
    private static final Path  STATS_FILE = CONFIG_DIR.resolve("ride_stats.json");

    /**
     * Shared by all methods below and null until the first load; because every branch of load()
     * assigns a non-null object, getConfig() never returns null.
     */
    private static RidesConfig config = null;

    /** True while the in-memory config stands in for a rides.json that could not be read. */
    private static boolean loadFailed = false;

    // ─── Openbare API ──────────────────────────────────────────────────────────

    /**
     * Geeft de gecachede config terug. Laadt van disk als er nog niet
     * geladen is.
     */
    public static RidesConfig getConfig() {
        // Lazy load on first access, so callers need no separate initialisation step.
        if (config == null) load();
        return config;
    }

    /**
     * Leest de config van disk. Maakt een standaardbestand aan als het niet bestaat,
     * waarbij de gebundelde standaard uit de mod-resources wordt gebruikt.
     */
    public static void load() {
        // Cleared on each load so that a later successful read lets saves happen again.
        loadFailed = false;
        try {
            // A failure here is ignored; any later read or write in this directory then fails on
            // its own and is logged there.
            Files.createDirectories(CONFIG_DIR);
        } catch (IOException ignored) {}

        // First start: the bundled default is written out as both files straight away.
        if (!Files.exists(RIDES_FILE)) {
            config = loadBundledDefault();
            save();
            System.out.println("[SCH] Standaard config aangemaakt: " + RIDES_FILE);
            return;
        }

        try {
            String json = Files.readString(RIDES_FILE, StandardCharsets.UTF_8);
            config = GSON.fromJson(json, RidesConfig.class);
        } catch (IOException | JsonParseException e) {
            System.err.println("[SCH] Fout bij laden config: " + e.getMessage());
            // With this flag set, saveDefinitions and saveStats return early, so the unreadable
            // rides.json is left untouched while an empty config is used in memory.
            loadFailed = true;
            config = new RidesConfig();
            return;
        }
        // Gson returns null for empty input; the empty config used then is not written here, but
        // later saves will write it.
        if (config == null || config.rides == null) {
            config = new RidesConfig();
            System.err.println("[SCH] Config was leeg, standaard geladen.");
        } else {
            // With no stats file, Gson has just read the statistics fields from rides.json into
            // memory; writing ride_stats.json first puts them on disk before the rewrite of
            // rides.json removes them.
            if (!Files.exists(STATS_FILE)) {
                // Eerste start na opsplitsing: statistieken zitten nog in rides.json
                saveStats();
                // Strip statistieken uit rides.json
                saveDefinitions();
                System.out.println("[SCH] ride_stats.json aangemaakt (gemigreerd van rides.json).");
            } else {
                // Otherwise rides.json holds no statistics, so they are taken from
                // ride_stats.json.
                loadAndApplyStats();
            }
            migratePreshowPhases(config);
            System.out.println("[SCH] Config geladen: " + config.rides.size() + " attractie(s).");
            // Runs last because a version bump replaces the whole rides list and then reapplies
            // statistics from file.
            mergeIfNewer(config);
        }
    }

    /**
     * Schrijft de huidige gecachede config naar disk als twee bestanden:
     * - rides.json        (attractie-definities)
     * - ride_stats.json   (statistieken)
     */
    public static void save() {
        saveDefinitions();
        saveStats();
    }

    private static void saveDefinitions() {
        if (config == null || loadFailed) return;
        try {
            Files.createDirectories(CONFIG_DIR);

            // Working on a JSON tree lets keys be removed from the output without touching the
            // in-memory config, which keeps its statistics.
            JsonObject rootObj = GSON.toJsonTree(config).getAsJsonObject();
            // Verwijder globale statistieken
            rootObj.remove("averageTps");
            rootObj.remove("tpsMeasurementCount");
            rootObj.remove("dailyRideCountPerRide");
            rootObj.remove("dailyResetDate");

            // Verwijder per-ride statistieken
            JsonArray ridesArr = rootObj.getAsJsonArray("rides");
            if (ridesArr != null) {
                for (JsonElement el : ridesArr) {
                    if (el.isJsonObject()) {
                        JsonObject rideObj = el.getAsJsonObject();
                        rideObj.remove("coins");
                        // duration_ticks is stored only in ride_stats.json, not among the
                        // definitions.
                        rideObj.remove("duration_ticks");
                        rideObj.remove("cycle_ticks");
                    }
                }
            }

            Files.writeString(RIDES_FILE, GSON.toJson(rootObj), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan rides.json: " + e.getMessage());
        }
    }

    private static void saveStats() {
        if (config == null || loadFailed) return;
        try {
            Files.createDirectories(CONFIG_DIR);
            Files.writeString(STATS_FILE, GSON.toJson(extractStats()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan ride_stats.json: " + e.getMessage());
        }
    }

    private static void loadAndApplyStats() {
        // No stats file leaves the in-memory statistics as they are.
        if (!Files.exists(STATS_FILE)) return;
        try {
            String json = Files.readString(STATS_FILE, StandardCharsets.UTF_8);
            RideStatsConfig stats = GSON.fromJson(json, RideStatsConfig.class);
            // A null result, as from an empty file, is ignored.
            if (stats != null) applyStats(stats);
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij laden ride_stats.json: " + e.getMessage());
        }
    }

    private static void applyStats(RideStatsConfig stats) {
        if (stats == null || config == null) return;
        config.averageTps          = stats.averageTps;
        config.tpsMeasurementCount = stats.tpsMeasurementCount;
        // Null map and date are replaced by an empty map and an empty string so the config never
        // carries nulls for them.
        config.dailyRideCountPerRide = stats.dailyRideCountPerRide != null
            ? stats.dailyRideCountPerRide : new HashMap<>();
        config.dailyResetDate      = stats.dailyResetDate != null ? stats.dailyResetDate : "";

        if (stats.rideStats == null) return;
        // Lookup uses the lower-cased name, the same key extractStats writes; rides without an
        // entry keep their current values.
        for (RideEntry ride : config.rides) {
            if (ride.name == null) continue;
            RideStatsConfig.PerRideStats rs = stats.rideStats.get(ride.name.toLowerCase());
            if (rs == null) continue;
            ride.coins              = rs.coins;
            ride.duration_ticks     = rs.duration_ticks;
            ride.cycle_ticks        = rs.cycle_ticks;
        }
    }

    /**
     * Needs config and config.rides to be non-null. The daily map goes in by reference, not as a
     * copy, and rides whose names differ only in case share one key, with the later ride in the
     * list winning.
     */
    private static RideStatsConfig extractStats() {
        RideStatsConfig stats = new RideStatsConfig();
        stats.averageTps          = config.averageTps;
        stats.tpsMeasurementCount = config.tpsMeasurementCount;
        stats.dailyRideCountPerRide = config.dailyRideCountPerRide != null
            ? config.dailyRideCountPerRide : new HashMap<>();
        stats.dailyResetDate      = config.dailyResetDate != null ? config.dailyResetDate : "";

        for (RideEntry ride : config.rides) {
            if (ride.name == null) continue;
            RideStatsConfig.PerRideStats rs = new RideStatsConfig.PerRideStats();
            rs.coins              = ride.coins;
            rs.duration_ticks     = ride.duration_ticks;
            rs.cycle_ticks        = ride.cycle_ticks;
            stats.rideStats.put(ride.name.toLowerCase(), rs);
        }
        return stats;
    }

    /**
     * Als de gebundelde default een hoger configVersion heeft dan de on-disk config,
     * worden alleen de attractie-definities (rides) ververst. Statistieken (coins,
     * duration_ticks, cycle_ticks, etc.) worden behouden via loadAndApplyStats().
     */
    private static void mergeIfNewer(RidesConfig local) {
        RidesConfig bundled = loadBundledDefault();
        // Local version 3 against bundled 4 replaces the definitions; an equal or lower bundled
        // version keeps the local ones.
        if (bundled.configVersion <= local.configVersion) return;

        System.out.println("[SCH] Config-versie bijgewerkt: " + local.configVersion
            + " → " + bundled.configVersion + " — attractiedefinities vernieuwd, stats behouden.");
        // The whole list is swapped, so local definition changes such as boxes or routes are
        // replaced by the bundled ones.
        local.rides         = bundled.rides;
        local.configVersion = bundled.configVersion;

        loadAndApplyStats(); // Statistieken terugplaatsen nadat rides zijn vervangen
        save();
    }

    /**
     * Vervangt de bekende attracties met nieuwe data ontvangen van de server.
     * Lokaal opgeslagen routes blijven behouden voor attracties zonder eigen routes,
     * en de statistieken worden opnieuw toegepast vanuit ride_stats.json.
     */
    public static void applyApiRides(List<RideEntry> newRides) {
        if (config == null) config = new RidesConfig();
        RidesConfig bundled = loadBundledDefault();
        // Raising the local version to the bundled one means the next load's mergeIfNewer finds
        // bundled <= local and keeps these server rides.
        if (bundled != null) config.configVersion = bundled.configVersion;

        // Keyed by lower-cased name so a server ride matches its local counterpart regardless of
        // case.
        Map<String, List<List<RoutePoint>>> localRoutes =
                new HashMap<>();
        if (config.rides != null) {
            for (RideEntry r : config.rides) {
                if (r.name != null && r.routes != null && !r.routes.isEmpty())
                    localRoutes.put(r.name.toLowerCase(), r.routes);
            }
        }

        config.rides = newRides != null ? newRides : new ArrayList<>();

        for (RideEntry r : config.rides) {
            if (r.name == null) continue;
            // Routes sent by the server win; local routes fill in only where the server gave none.
            if (r.routes != null && !r.routes.isEmpty()) continue;
            List<List<RoutePoint>> saved = localRoutes.get(r.name.toLowerCase());
            if (saved != null) r.routes = saved;
        }

        // Fresh RideEntry objects carry default statistics, so the saved per-ride values are read
        // back from ride_stats.json before saving.
        loadAndApplyStats();
        save();
        System.out.println("[SCH] Attracties bijgewerkt via API: "
                + config.rides.size() + " attractie(s).");
    }

    /**
     * Vervangt de huidige config met de standaard die gebundeld is met de mod,
     * en bewaart de statistieken van de huidige config.
     */
    public static void resetToBundled() {
        // Statistics are captured before the config is replaced, since the bundled default carries
        // only default values.
        RideStatsConfig currentStats = config != null ? extractStats() : null;
        config = loadBundledDefault();
        if (currentStats != null) applyStats(currentStats);
        save();
        System.out.println("[SCH] Config teruggezet naar bundled default.");
    }

    // ─── Voorprogramma-migratie ───────────────────────────────────────────────

    private static void migratePreshowPhases(RidesConfig cfg) {
        boolean migrated = false;
        for (RideEntry ride : cfg.rides) {
            if (ride.preshow_phases == null) ride.preshow_phases = new ArrayList<>();
            // Rides that already have phases are skipped, so running this on every load is
            // harmless.
            if (!ride.preshow_phases.isEmpty()) continue;
            if (ride.preshow_followups_ticks == null || ride.preshow_followups_ticks.isEmpty()) continue;
            for (int ticks : ride.preshow_followups_ticks) {
                // Each legacy tick value becomes one phase that is not staff-activated and has an
                // empty label; for example [200, 400] gives two phases of 200 and 400 ticks, and
                // the legacy list itself is kept.
                ride.preshow_phases.add(new PreshowPhase(ticks, false, ""));
            }
            migrated = true;
            System.out.println("[SCH] Gemigreerd: " + ride.name
                + " — " + ride.preshow_followups_ticks.size() + " fase(s) naar preshow_phases.");
        }
        // Only definitions changed, so only rides.json is rewritten.
        if (migrated) saveDefinitions();
    }

    // ─── Hulpprogramma's ──────────────────────────────────────────────────────

    /**
     * Voegt een attractie toe aan de gedeelde lijst en slaat
     * direct op.
     */
    public static void addRide(RideEntry entry) {
        // getConfig() guarantees a loaded config before the add; both files are saved afterwards.
        getConfig().rides.add(entry);
        save();
    }

    /**
     * Verhoogt de dagelijkse rit-teller voor de opgegeven attractie.
     * Reset alle tellers als de operationele dag is veranderd.
     * De operationele dag wisselt om 01:00.
     */
    public static void incrementDailyRideCount(String rideName) {
        RidesConfig cfg = getConfig();

        // Ritten vóór 01:00 tellen nog mee voor de vorige dag.
        LocalDateTime now = LocalDateTime.now();
        // Hours 00:00–00:59 count toward the previous date, so a ride at 00:30 is added to
        // yesterday's counts.
        String today = now.getHour() < 1
            ? now.toLocalDate().minusDays(1).toString()
            : now.toLocalDate().toString();

        // A fresh config's empty date never matches, so the first call always starts a new day and
        // records today.
        if (!today.equals(cfg.dailyResetDate)) {
            if (cfg.dailyRideCountPerRide == null) {
                cfg.dailyRideCountPerRide = new HashMap<>();
            } else {
                cfg.dailyRideCountPerRide.clear();
            }
            cfg.dailyResetDate = today;
        }

        // Covers a stored date that matches today while the map itself is null.
        if (cfg.dailyRideCountPerRide == null) cfg.dailyRideCountPerRide = new HashMap<>();
        // The key is the name exactly as given, case included: an absent key becomes 1, a count of
        // 4 becomes 5.
        cfg.dailyRideCountPerRide.merge(rideName, 1, Integer::sum);
        // Only the statistics file changes, so rides.json is not rewritten.
        saveStats();
    }

    /**
     * Werkt de lopende gemiddeldeschatting van TPS bij met een nieuwe meting.
     * Gebruikt een voortschrijdend gemiddelde met een gewicht van maximaal 30 metingen,
     * zodat recente veranderingen de schatting geleidelijk beïnvloeden.
     */
    public static void recordTpsMeasurement(double tps) {
        RidesConfig cfg = getConfig();
        cfg.tpsMeasurementCount++;
        // The weight grows with the count up to 30, so early measurements move the average
        // strongly and later ones gently.
        double weight = Math.min(cfg.tpsMeasurementCount, 30);
        // First measurement: weight 1 gives (0 × avg + tps) / 1, replacing the starting 20.0
        // outright; at weight 30 with average 20 and a reading of 14 the result is (29 × 20 + 14)
        // / 30 = 19.8.
        cfg.averageTps = ((weight - 1) * cfg.averageTps + tps) / weight;
        saveStats();
    }

    private static RidesConfig loadBundledDefault() {
        // Read from the mod's classpath resources; a missing resource gives a null stream and
        // falls through to createDefault().
        try (InputStream is = ConfigManager.class.getResourceAsStream("/default_rides.json")) {
            if (is != null) {
                try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    RidesConfig loaded = GSON.fromJson(reader, RidesConfig.class);
                    // A file that parses to null or has no rides list also falls back, so this
                    // method never returns null.
                    if (loaded != null && loaded.rides != null) {
                        System.out.println("[SCH] Gebundelde config geladen: "
                            + loaded.rides.size() + " attractie(s).");
                        return loaded;
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("[SCH] Kon gebundelde config niet laden: " + e.getMessage());
        }
        System.out.println("[SCH] Geen gebundelde config gevonden, gebruik lege standaard.");
        return createDefault();
    }

    /** Creëert een minimale standaard config met enkele voorbeeld-attracties. */
    private static RidesConfig createDefault() {
        // Fallback when no usable bundled file exists; the RideBox constructor puts the smaller
        // coordinate of each axis in x1/y1/z1.
        RidesConfig cfg = new RidesConfig();

        RideEntry python = new RideEntry();
        python.name          = "Python";
        python.box           = new RideBox(190, 65, 290, 210, 75, 310);
        python.duration_ticks = 2400; // 2 min
        cfg.rides.add(python);

        RideEntry joris = new RideEntry();
        joris.name          = "Joris en de Draak";
        joris.box           = new RideBox(140, 75, 240, 160, 85, 260);
        joris.duration_ticks = 1800; // 1:30
        cfg.rides.add(joris);

        RideEntry baron = new RideEntry();
        baron.name          = "Baron 1898";
        baron.box           = new RideBox(0, 64, 0, 20, 74, 20);
        baron.duration_ticks = 1560; // 1:18
        cfg.rides.add(baron);

        RideEntry vogelRok = new RideEntry();
        vogelRok.name          = "Vogel Rok";
        vogelRok.box           = new RideBox(0, 64, 0, 20, 74, 20);
        vogelRok.duration_ticks = 1700; // 1:25
        cfg.rides.add(vogelRok);

        return cfg;
    }
}
