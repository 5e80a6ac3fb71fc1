package nl.raldetro.sprookjescrafthelper.client.config;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/**
 * Axis-aligned box voor een attractie.
 * Opgeslagen als twee hoekpunten (x1/y1/z1 en x2/y2/z2).
 */
@Environment(EnvType.CLIENT)
public class RideBox {

    public double x1, y1, z1;
    public double x2, y2, z2;

    /**
     * Optionele 2D-veelhoekcontour voor nauwkeurige bezoekersdetectie.
     * Elk element is een [x, z]-hoekpunt (blokcoördinaten). Wanneer aanwezig en niet leeg,
     * wordt lidmaatschap getest met een ray-casting (even-odd) test in plaats van de eenvoudige
     * as-aligned min/max-grenzen. De Y-grenzen blijven van toepassing.
     */
    public List<int[]> polygon = null;

    public RideBox() {}

    public RideBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Corners are normalised so that x1≤x2, y1≤y2 and z1≤z2. The no-argument constructor and
        // Gson skip this, so file data with swapped corners makes contains always false on that
        // axis.
        this.x1 = Math.min(x1, x2);
        this.y1 = Math.min(y1, y2);
        this.z1 = Math.min(z1, z2);
        this.x2 = Math.max(x1, x2);
        this.y2 = Math.max(y1, y2);
        this.z2 = Math.max(z1, z2);
    }

    /**
     * An all-zero box with no polygon counts as "not configured", so a real box exactly at the
     * origin with zero size also counts as empty.
     */
    public boolean isEmpty() {
        return x1 == 0 && y1 == 0 && z1 == 0 && x2 == 0 && y2 == 0 && z2 == 0
            && (polygon == null || polygon.isEmpty());
    }

    /**
     * Berekent de kortste euclidische afstand van {@code pos} tot de
     * grenzen van deze box (0 als de positie binnen de box valt).
     */
    public double distanceTo(class_243 pos) {
        // The position is clamped onto the box to get the nearest point, and the distance is
        // measured from there. The polygon is ignored, so this uses only the bounding corners.
        double cx = Math.max(x1, Math.min(x2, pos.field_1352));
        double cy = Math.max(y1, Math.min(y2, pos.field_1351));
        double cz = Math.max(z1, Math.min(z2, pos.field_1350));
        double dx = pos.field_1352 - cx, dy = pos.field_1351 - cy, dz = pos.field_1350 - cz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Geeft true als {@code pos} binnen deze box en Y-band valt.
     * Wanneer {@link #polygon} gezet is, test deze de 2D-veelhoekcontour voor XZ;
     * anders geldt de eenvoudige as-aligned min/max-controle.
     */
    public boolean contains(class_243 pos) {
        if (pos.field_1351 < y1 || pos.field_1351 > y2) return false;
        if (polygon != null && !polygon.isEmpty()) {
            return containsPolygon(pos.field_1352, pos.field_1350);
        }
        return pos.field_1352 >= x1 && pos.field_1352 <= x2
            && pos.field_1350 >= z1 && pos.field_1350 <= z2;
    }

    private boolean containsPolygon(double x, double z) {
        int n = polygon.size();
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // The +0.5 moves each vertex to the centre of its block, so block coordinates align
            // with entity positions.
            double xi = polygon.get(i)[0] + 0.5, zi = polygon.get(i)[1] + 0.5;
            double xj = polygon.get(j)[0] + 0.5, zj = polygon.get(j)[1] + 0.5;
            // Even-odd rule: the ray toggles at every edge it crosses. The z-straddle check
            // ensures zj≠zi, so the division never divides by zero.
            if (((zi > z) != (zj > z)) && (x < (xj - xi) * (z - zi) / (zj - zi) + xi))
                inside = !inside;
        }
        return inside;
    }
}
