package nl.raldetro.sprookjescrafthelper.client.bosrijk;

import java.text.Normalizer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;

/**
 * Haalt het type-specifieke icoon op voor een Bosrijk-huisje.
 * De bestandsnaam is afgeleid van {@link BosrijkEntry#type} na verwijdering van
 * diakritische tekens en naar kleine letters.
 */
@Environment(EnvType.CLIENT)
public class BosrijkIcons {

    /**
     * This path sits under the "minecraft" namespace, so the textures are expected to come from a
     * resource pack.
     */
    private static final String SRV_BASE =
            "textures/block/custom/gui/other/bosrijk/";

    /**
     * Geeft de identifier van de textuur voor {@code type} terug, of null als {@code type}
     * null of leeg is.
     */
    public static class_2960 getIconTexture(String type) {
        if (type == null || type.isBlank()) return null;
        // Accents are removed by NFD decomposition and then dropping the combining marks; for
        // example "Hoeve É" becomes "hoeve_e". Spaces inside the name become underscores in the file name.
        String key = Normalizer.normalize(type, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase()
                .trim()
                .replaceAll("\\s+", "_");
        return IdentifierCompat.of("minecraft", SRV_BASE + key + ".png");
    }
}
