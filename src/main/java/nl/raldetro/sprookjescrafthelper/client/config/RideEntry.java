package nl.raldetro.sprookjescrafthelper.client.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Vertegenwoordigt de informatie voor een enkele attractie.
 * Het veld {@code name} wordt gebruikt als weergavenaam in de HUD.
 */
@Environment(EnvType.CLIENT)
public class RideEntry {

    // ─── Verplicht ──────────────────────────────────────────────────────────────────

    /** Weergavenaam getoond in de HUD. */
    public String name = "Onbekende Attractie";

    // ─── Locatie ─────────────────────────────────────────────────────────────────

    /** Optionele wereldnaam van deze attractie. */
    public String world = null;

    /** Axis-aligned box van deze attractie. */
    public RideBox box = new RideBox();

    // ─── Bezoeker-tracking ────────────────────────────────────────────────────────────

    /** Coördinaten van de ingang van de attractie. */
    public TriggerPos entrance = null;

    /** Verwachte ritduur in ticks (20 ticks = 1 sec). 0 = onbekend. */
    public int duration_ticks = 0;

    /**
     * Of afstappen binnen de box van deze attractie automatisch wordt verwerkt.
     */
    public boolean auto_dismount = false;

    /**
     * Of afstappen binnen de box van deze attractie het einde van de rit betekent.
     */
    public boolean dismount_means_end = true;
    
    /**
     * Coins per bezoeker voor deze attractie.
     */
    public double coins = 0.0;

    /**
     * Schakelt de tijdregistratie in of uit voor deze attractie.
     */
    public boolean track_time = true;

    /** Detectiepunten voor voorprogrammadeuren. */
    public List<TriggerPos> preshow_door_triggers = new ArrayList<>();

    /** Detectiepunten voor voorprogrammabarrières. */
    public List<BarrierTrigger> preshow_barrier_triggers = new ArrayList<>();

    /**
     * Fasen van het voorprogramma.
     * Een lege lijst betekent dat er geen fasen geconfigureerd zijn.
     */
    public List<PreshowPhase> preshow_phases = new ArrayList<>();

    /**
     * @deprecated Vervangen door {@link #preshow_phases}. Nog wel ingelezen voor bestaande
     * configbestanden; gemigreerd door ConfigManager.migratePreshowPhases() bij het laden.
     */
    @Deprecated
    public List<Integer> preshow_followups_ticks = new ArrayList<>();

    // ─── Instroom-tracking ────────────────────────────────────────────────────

    /** Optionele box waarin de timer voor deze attractie start. */
    public RideBox timer_start_box = null;

    /** Wanneer true, start de timer zodra de bezoeker beweegt. */
    public boolean timer_start_on_move = false;

    /** Trigger-punten voor eindbarrières. */
    public List<TriggerPos> end_barrier_triggers = new ArrayList<>();

    /** Optionele eindbox (axis-aligned). */
    public RideBox end_box = null;

    /** Optionele medewerkerszone voor deze attractie. */
    public RideBox medewerker_zone = null;

    // ─── Tellerwerking staat ──────────────────────────────────

    /** Gemiddelde ritcyclustijd in ticks. 0 = onbekend. */
    public int cycle_ticks = 0;

    // ─── Opties ────────────────────────────────────────────────────────────────────

    /** Borden die bij deze attractie horen. */
    public List<AttractionSign> signs = new ArrayList<>();

    /** Optionele voorprogramma-zones voor deze attractie. */
    public List<PreshowZone> preshow_zones = new ArrayList<>();

    /** Formatteert een aantal ticks als M:SS. */
    public static String formatTicks(int ticks) {
        // Integer division drops partial seconds, e.g. 1570 ticks gives 78 s, shown as "1:18".
        // Negative ticks give odd output.
        int totalSec = ticks / 20;
        int min = totalSec / 60;
        int sec = totalSec % 60;
        return min + ":" + String.format("%02d", sec);
    }

    /**
     * Geeft de totale voorprogrammatijd terug voor deze attractie.
     * Gebruikt {@link #preshow_phases} wanneer gevuld,
     * Als die leeg is, terugvallen op de legacy {@link #preshow_followups_ticks}.
     */
    public int totalPreshowTicks() {
        // Once any phase exists, the old ticks list is ignored completely; the two lists are never
        // added together.
        if (preshow_phases != null && !preshow_phases.isEmpty())
            return preshow_phases.stream().mapToInt(p -> p.duration_ticks).sum();
        if (preshow_followups_ticks == null) return 0;
        return preshow_followups_ticks.stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Totale investering (voorprogramma + rit) in ticks.
     */
    public int totalInvestmentTicks() { return totalPreshowTicks() + duration_ticks; }

    // ─── Webkaart-ritroute ─────────────────────────────────────────────────────

    /**
     * Routes voor deze attractie. Elke sublijst is een polylijn
     * van {@link RoutePoint}s (x,z).
     */
    public List<List<RoutePoint>> routes = new ArrayList<>();

    // ─── Aangepaste HUD-tekst ─────────────────────────────────────────────────

    /** Optionele extra tekst voor deze attractie. */
    @SerializedName("extra_text")
    public String extraText = null;
}
