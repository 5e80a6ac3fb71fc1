package nl.raldetro.sprookjescrafthelper.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * API-configuratie.
 * Opgeslagen in {@code config/sprookjescrafthelper/api.json}.
 */
@Environment(EnvType.CLIENT)
public class ApiConfig {

    // ── Deel-modus ────────────────────────────────────────────────────────────

    /** Hoofdschakelaar voor het delen van data. Zonder deze wordt ook geen locatie gedeeld. */
    public boolean shareData = false;

    /**
 * Hoe deelt u uw locatie.
      *   0 - Uit
      *   1 - Met iedereen
      *   2 - Alleen met vrienden (standaard)
      */
    public int locationSharingMode = 2;

    /** Schakelt ontwikkelaarsfuncties in. */
    public boolean devMode = false;

    /** Toont de hint voor de inspectie-functie. */
    public boolean showInspectHint = true;

    /** Toont de navigatie-HUD. */
    public boolean showNavHud = true;

    /** Schakelt de inspectie-functie in. */
    public boolean enableInspect = true;

    /** Verbergt items op het lichaam in first-person. */
    public boolean hideBodyItemsInFP = true;

    /** Meldt wanneer een rit eindigt. */
    public boolean rideEndNotify = false;

    public boolean bestuurdNotify = false;

    /** Toont een aftelling tot het begin van een show. */
    public boolean showBeginShowTimer = true;

    /** Toont de show-timer. */
    public boolean showShowTimer = true;

    /** Toont de rit-timer. */
    public boolean showRideTimer = true;

    /** Ontwikkelaarsmodus: schrijft API-data weg. */
    public boolean devModeWriteApiData = false;

    /** Ontwikkelaarsmodus: logt het WebSocket-verkeer. */
    public boolean devModeLogWs = false;

    /** Ontwikkelaarsmodus: logt heartbeats. */
    public boolean devModeLogHeartbeat = false;

    /** Ontwikkelaarsmodus: logt het WebSocket-verkeer van de minigames. */
    public boolean devModeLogMinigamesWs = false;

    /** Ontwikkelaarsmodus: verbergt chatberichten van spelers. */
    public boolean devModeHidePlayerChat = false;

    /** Ontwikkelaarsmodus: logt de camerastatus. */
    public boolean devModeLogCameraState = false;

    /** Ontwikkelaarsmodus: logt het verkopersfilter. */
    public boolean devModeLogVendorFilter = false;

    /** Toont het saldo in de HUD. */
    public boolean showBalanceHud = true;

    /** Toont de minimap. */
    public boolean showMinimap = true;

    /** Toont spelers op de minimap. */
    public boolean showMinimapPlayers = true;

    /** Start de navigatie automatisch na een warp. */
    public boolean autoNavAfterWarp = true;

    /** Meldt wanneer een attractie opengaat. */
    public boolean showRideOpenNotif = true;

    /** Staat warpen naar een geopende attractie toe. */
    public boolean allowRideOpenWarp = false;

    /** Toont het bedankscherm voor medewerkers. */
    public boolean medewerkerThankScreen = true;

    /** Zet automatisch vliegen aan in het park. */
    public boolean autoFlyInPark = false;

    /** Toont iconen in het tovermenu. */
    public boolean showTovermenuIcons = true;

    public boolean showAdvancementGhosts = false;
    public boolean showModAchievementsTab = true;

    /** Hologrammen per categorie. */
    public boolean hologramRides = true;
    public boolean hologramShows = true;
    public boolean hologramPlaygrounds = true;
    public boolean hologramSprookjesbos = true;

    // ── Laden / opslaan ───────────────────────────────────────────────────────

    private static final Path FILE = FabricLoader.getInstance()
        .getConfigDir().resolve("sprookjescrafthelper/api.json");
    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ApiConfig instance;

    public static ApiConfig get() {
        // The config is loaded lazily on first access. There is no synchronization, so concurrent
        // first calls may each load it.
        if (instance == null) load();
        return instance;
    }

    public static void load() {
        if (Files.exists(FILE)) {
            try {
                // Gson yields null for empty content, hence the fallback. Fields absent from the
                // file keep their initializer defaults.
                ApiConfig parsed = GSON.fromJson(Files.readString(FILE), ApiConfig.class);
                instance = parsed != null ? parsed : new ApiConfig();
            } catch (Exception e) {
                System.err.println("[SCH] Fout bij laden api.json: " + e.getMessage());
                instance = new ApiConfig();
            }
        } else {
            instance = new ApiConfig();
        }
    }

    public static void save() {
        try {
            // Creates the sprookjescrafthelper folder if it is missing, so the first save does not
            // fail.
            Files.createDirectories(FILE.getParent());
            // A JSON round trip gives a separate copy, so the instance in memory is not changed by
            // serializing.
            ApiConfig copy = GSON.fromJson(GSON.toJson(instance), ApiConfig.class);
            Files.writeString(FILE, GSON.toJson(copy));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan api.json: " + e.getMessage());
        }
    }

    // ── Hulpmiddelen ──────────────────────────────────────────────────────────

    public static final int LOCATION_OFF      = 0;
    /**
     * These values match locationSharingMode: 0 off, 1 everyone, 2 friends.
     */
    public static final int LOCATION_EVERYONE = 1;
    public static final int LOCATION_FRIENDS  = 2;

    /**
 * Geeft true als er data gedeeld wordt.
 */
public boolean isSharing() { return shareData; }

    /**
 * Geeft true als locatie-gegevens gedeeld worden.
          */
    public boolean isSharingLocation() {
        // Any value above 0 counts, including unknown ones such as 5, and it is always gated by
        // shareData.
        return shareData && locationSharingMode > LOCATION_OFF;
    }

    /**
 * Geeft true als de locatie alleen met vrienden gedeeld wordt.
 */
public boolean isSharingLocationFriendsOnly() {
        // Sharing only with friends still requires the master switch shareData.
        return shareData && locationSharingMode == LOCATION_FRIENDS;
    }
}
