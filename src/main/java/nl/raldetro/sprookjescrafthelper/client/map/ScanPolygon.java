package nl.raldetro.sprookjescrafthelper.client.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Beheert een optionele polygoon-grens voor het scannen.
 *
 * <p>Opgeslagen in {@code config/sprookjescrafthelper/scan_polygon.json}.
 * Zonder gesloten polygoon werkt de scan in de hele wereld (geen grens).
 */
@Environment(EnvType.CLIENT)
public class ScanPolygon {

    @Environment(EnvType.CLIENT)
    public record Vertex(double x, double z) {} // wereldcoördinaten (blok XZ)
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir()
                    .resolve("sprookjescrafthelper/scan_polygon.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Werklijst van vertices van de polygoon */
    private static final List<Vertex> vertices = new ArrayList<>();

    private static boolean recording = false;
    private static boolean closed = false;

    // -- Polygon-opname --

    public static boolean isRecording() { return recording; }
    public static boolean isClosed() { return closed; }

    public static boolean hasPolygon() {
        // A polygon is valid only when it is closed and has at least 3 vertices; anything less
        // means no limit.
        return closed && vertices.size() >= 3;
    }
    public static int vertexCount() { return vertices.size(); }
    public static List<Vertex> getVertices() { return Collections.unmodifiableList(vertices); }

    /** Eerste hoekpunt (voor overlayrendering). */
    public static Vertex getStartVertex() { return vertices.isEmpty() ? null : vertices.get(0); }


    public static void start(double x, double z) {
        vertices.clear();
        closed = false;
        recording = true;
        vertices.add(new Vertex(x, z));
        save();
    }

    public static boolean addVertex(double x, double z) {
        if (!recording) return false;
        vertices.add(new Vertex(x, z));
        save();
        return true;
    }

    /**
     * Sluit de polygoon en slaat deze op.
     * Lukt niet als er niet wordt opgenomen of als er minder dan 3 hoekpunten zijn.
     */
    public static boolean close() {
        if (!recording || vertices.size() < 3) return false;
        recording = false;
        closed = true;
        save();
        return true;
    }


    public static boolean removeLastVertex() {
        // The first vertex cannot be removed, so a running recording always keeps its start point.
        if (!recording || vertices.size() <= 1) return false;
        vertices.remove(vertices.size() - 1);
        save();
        return true;
    }

    /** Wis de huidige polygoon en sla de lege toestand op. */
    public static void clear() {
        vertices.clear();
        recording = false;
        closed = false;
        save();
    }


    /**
     * Geeft {@code true} als (wereldX, wereldZ) binnen de gesloten polygoon valt.
     * Als er geen polygoon gedefinieerd is, wordt altijd {@code true} teruggegeven.
     */
    public static boolean contains(double x, double z) {
        if (!hasPolygon()) return true;

        int n = vertices.size();
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = vertices.get(i).x(), zi = vertices.get(i).z();
            double xj = vertices.get(j).x(), zj = vertices.get(j).z();
            // Even-odd ray cast along +x. The strict comparisons on z skip horizontal edges, so zj
            // - zi is never zero in the division.
            if (((zi > z) != (zj > z))
                    && (x < (xj - xi) * (z - zi) / (zj - zi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    // -- Persistence --

    public static void load() {
        vertices.clear();
        recording = false;
        closed = false;
        if (!Files.exists(FILE)) return; // geen bestand → geen grens, dat is prima

        try {
            JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            // Missing keys default to false, so an old or partial file loads as an open,
            // non-recording polygon.
            closed = root.has("closed") && root.get("closed").getAsBoolean();
            recording = root.has("recording") && root.get("recording").getAsBoolean();
            JsonArray arr = root.has("vertices") ? root.getAsJsonArray("vertices") : null;
            if (arr != null) {
                for (JsonElement el : arr) {
                    JsonObject v = el.getAsJsonObject();
                    // A bad vertex stops the loop partway, but the vertices already parsed stay in
                    // the list.
                    vertices.add(new Vertex(v.get("x").getAsDouble(), v.get("z").getAsDouble()));
                }
            }
            System.out.println("[SCH] scan_polygon.json geladen: " + vertices.size() + " hoekpunten, "
                    + (closed ? "gesloten" : "open") + ".");
        } catch (Exception e) {
            System.err.println("[SCH] Fout bij laden scan_polygon.json: " + e.getMessage());
        }
    }

    /** Sla de polygoon en de opnamestatus op disk op. */
    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("recording", recording);
            root.addProperty("closed", closed);

            JsonArray arr = new JsonArray();
            for (Vertex v : vertices) {
                JsonObject vo = new JsonObject();
                vo.addProperty("x", v.x());
                vo.addProperty("z", v.z());
                arr.add(vo);
            }
            root.add("vertices", arr);

            // Runs on every edit; failures are only logged and the in-memory state is kept.
            Files.writeString(FILE, GSON.toJson(root));
        } catch (IOException e) {
            System.err.println("[SCH] Fout bij opslaan scan_polygon.json: " + e.getMessage());
        }
    }
}
