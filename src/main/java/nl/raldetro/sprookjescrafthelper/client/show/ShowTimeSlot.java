package nl.raldetro.sprookjescrafthelper.client.show;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Enkelvoudig tijdslot voor een show op een dag van de week.
 * Dagcodes: "ma" (maandag) t/m "zo" (zondag).
 * Tijden in 24-uursformaat, bijv. "9:00" of "17:45".
 */
@Environment(EnvType.CLIENT)
public class ShowTimeSlot {
    /** ma / di / wo / do / vr / za / zo */
    public String day;
    /** Begintijd in 24-uursformaat bijv. "9:00" */
    public String start;
    /** Eindtijd in 24-uursformaat bijv. "9:30" */
    public String end;

    public ShowTimeSlot() {}

    public ShowTimeSlot(String day, String start, String end) {
        this.day   = day;
        this.start = start;
        this.end   = end;
    }

    /** Duur van de show in minuten. */
    public int durationMinutes() {
        // Can be negative when the end time is earlier than the start time, for example a slot
        // that passes midnight.
        return toMinutes(end) - toMinutes(start);
    }

    /** Zet "9:00" of "17:45" om naar minuten sinds middernacht. */
    public static int toMinutes(String time) {
        // Invalid input gives 0, the same as "0:00", so callers cannot tell the two apart.
        if (time == null || !time.contains(":")) return 0;
        String[] p = time.split(":");
        // Extra fields are ignored. Example: "17:45" gives 17*60+45 = 1065.
        try { return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Geeft true als {@code time} geldig is en tussen 00:00 en 23:59 ligt. */
    public static boolean isValid(String time) {
        // Only the format is checked here; the range check follows, so "24:00" and "9:60" are
        // rejected.
        if (time == null || !time.matches("\\d{1,2}:\\d{2}")) return false;
        String[] p = time.split(":");
        int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
        return h >= 0 && h <= 23 && m >= 0 && m <= 59;
    }

    /** Normaliseert Nederlandse dagnamen naar dagcodes. */
    public static String normalizeDay(String input) {
        // A null input throws; any unknown name gives null.
        return switch (input.toLowerCase().strip()) {
            case "ma", "maandag" -> "ma";
            case "di", "dinsdag" -> "di";
            case "wo", "woensdag" -> "wo";
            case "do", "donderdag" -> "do";
            case "vr", "vrijdag" -> "vr";
            case "za", "zaterdag" -> "za";
            case "zo", "zondag" -> "zo";
            default -> null;
        };
    }

    /** Geeft de Nederlandse naam van een dagcode terug. */
    public static String dayLabel(String day) {
        // A null day throws, because a switch on a null String is not allowed; unknown codes are
        // returned unchanged.
        return switch (day) {
            case "ma" -> "Maandag";
            case "di" -> "Dinsdag";
            case "wo" -> "Woensdag";
            case "do" -> "Donderdag";
            case "vr" -> "Vrijdag";
            case "za" -> "Zaterdag";
            case "zo" -> "Zondag";
            default -> day;
        };
    }
}
