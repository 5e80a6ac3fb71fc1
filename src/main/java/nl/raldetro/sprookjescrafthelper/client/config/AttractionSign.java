package nl.raldetro.sprookjescrafthelper.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

/**
 * Een bord bij een attractie, met positie, tekstregels en optionele trigger-teksten.
 */
@Environment(EnvType.CLIENT)
public class AttractionSign {

    /** Wereldcoördinaten van het bord. */
    public int x, y, z;

    /** Opgeslagen tekstregels van het bord. */
    public String line0 = "", line1 = "", line2 = "", line3 = "";

    /** Weergavenaam; leeg betekent dat de coördinaten getoond worden. */
    public String label = "";

    /** Regel van het bord die als trigger dient. */
    public int trigger_line = 0;

    /** Tekst voor de aan-toestand. */
    public String on_text = "";

    /** Tekst voor de uit-toestand. */
    public String off_text = "";

    // ── Constructors ──────────────────────────────────────────────────────────

    /** Voor Gson-deserialisatie. */
    public AttractionSign() {}

    /**
     * Only the position is set, and the text fields keep their empty defaults.
     */
    public AttractionSign(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Geeft true als zowel {@code on_text} als {@code off_text} ingevuld zijn. */
    public boolean isRideTrigger() {
        // Both texts must be non-empty. trigger_line is not checked here.
        return !on_text.isEmpty() && !off_text.isEmpty();
    }

    /**
 * Korte samenvatting van de niet-lege regels, of "(leeg)".
      */
    public String snapshotSummary() {
        StringBuilder sb = new StringBuilder();
        for (String l : new String[]{line0, line1, line2, line3}) {
            if (!l.isEmpty()) {
                // The separator goes only between non-empty lines, so lines "A", "", "C" give "A /
                // C".
                if (sb.length() > 0) sb.append(" / ");
                sb.append(l);
            }
        }
        return sb.length() > 0 ? sb.toString() : "(leeg)";
    }

    /**
 * Converteert x/y/z naar een Minecraft BlockPos.
          */
    public class_2338 toBlockPos() {
        return new class_2338(x, y, z);
    }

    @Override
    public String toString() {
        // An empty label falls back to the coordinates, e.g. "10,64,-3 [(leeg)]".
        String id = label.isEmpty() ? x + "," + y + "," + z : label;
        return id + " [" + snapshotSummary() + "]";
    }
}
