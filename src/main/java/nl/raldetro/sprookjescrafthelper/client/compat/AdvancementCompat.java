package nl.raldetro.sprookjescrafthelper.client.compat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_161;
import net.minecraft.class_167;
import net.minecraft.class_170;
import net.minecraft.class_175;
import net.minecraft.class_1799;
import net.minecraft.class_185;
import net.minecraft.class_189;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_367;
import net.minecraft.class_454;
import net.minecraft.class_457;

/**
 * Compat: advancement-vensters.
 *
 * {@link #build} accepteert een optionele {@code parent}; die wordt als ouder gezet
 * en krijgt de nieuwe advancement als kind.
 */
@Environment(EnvType.CLIENT)
public class AdvancementCompat {

    // ─── Wrapper ──────────────────────────────────────────────────────────────

    /** Wrapper rond een {@link class_161}. Gebruik {@link #build} om er een te maken. */
    @Environment(EnvType.CLIENT)
    public static final class Node {
        /**
         * Kept package-private behind Node so callers only get advancements through build.
         */
        final class_161 advancement;
        private Node(class_161 advancement) { this.advancement = advancement; }
    }

    // ─── API ──────────────────────────────────────────────────────────────────

    /**
     * Bouw een advancement. Als {@code parent} niet-null is
     * wordt het als ouder gezet (verbindingslijn in het boom-scherm).
     */
    public static Node build(class_2960 id, Node parent, class_1799 icon,
                             String title, String description,
                             class_2960 background, class_189 frame,
                             float x, float y, int threshold) {
        // The three false flags are fixed for every advancement built here.
        class_185 display = new class_185(icon,
            class_2561.method_43470(title),
            class_2561.method_43470(description),
            background, frame, false, false, false);
        display.method_816(x, y);

        // There is always at least one criterion, because buildCriteria raises a threshold of 0 or
        // less to 1.
        Criteria criteria = buildCriteria(threshold);

        class_161 adv = new class_161(id, parent == null ? null : parent.advancement,
            display, class_170.field_1167, criteria.criteria(), criteria.requirements(), false);
        // The link is made in both directions: the constructor receives the parent, and the parent
        // registers the child.
        if (parent != null) parent.advancement.method_690(adv);
        return new Node(adv);
    }

    /** Maak een nieuw tab-scherm rond een root-advancement. */
    public static class_454 createTab(class_310 client, class_457 screen, int index, Node root) {
        return class_454.method_2317(client, screen, index, root.advancement);
    }

    /** Registreer een tab onder zijn root-advancement. */
    public static void registerTab(Map tabs, Node root, class_454 tab) {
        // This is a raw Map keyed by the wrapped advancement, so a second tab for the same root
        // replaces the first.
        tabs.put(root.advancement, tab);
    }

    /** Voeg een advancement toe aan zijn tab. */
    public static void addAdvancement(class_454 tab, Node node) {
        tab.method_2318(node.advancement);
    }

    /** Toon de 'advancement behaald'-toast. */
    public static void showToast(class_310 client, Node node) {
        client.method_1566().method_1999(new class_367(node.advancement));
    }

    /**
     * Werk de voortgang zichtbaar bij: voltooi de eerste {@code currentValue} criteria
     * van de {@code threshold} criteria, of allemaal als {@code obtained} waar is.
     */
    public static void setProgress(class_457 screen, Node node, int currentValue, int threshold, boolean obtained) {
        // The criteria are rebuilt with the same keys c0..cN-1, so they match the ones made in
        // build only when the same threshold is passed.
        Criteria criteria = buildCriteria(threshold);
        class_167 progress = new class_167();
        progress.method_727(criteria.criteria(), criteria.requirements());
        // The count is clamped to 0..threshold. For example, -3 gives 0, and 10 with threshold 4
        // gives 4. If obtained is true, every criterion is completed.
        int toObtain = obtained ? criteria.keys().length : Math.min(Math.max(currentValue, 0), criteria.keys().length);
        for (int i = 0; i < toObtain; i++) {
            progress.method_743(criteria.keys()[i]);
        }
        screen.method_2865(node.advancement, progress);
    }

    private static Criteria buildCriteria(int total) {
        // Each key forms its own requirement group, so every criterion must be done. Threshold 3
        // gives c0, c1, c2 with groups [[c0],[c1],[c2]].
        total = Math.max(total, 1);
        // Insertion order is kept so the keys line up with the keys array.
        Map<String, class_175> criteria = new LinkedHashMap<>();
        String[][] requirements = new String[total][];
        String[] keys = new String[total];
        for (int i = 0; i < total; i++) {
            String key = "c" + i;
            criteria.put(key, new class_175());
            requirements[i] = new String[] {key};
            keys[i] = key;
        }
        return new Criteria(criteria, requirements, keys);
    }

    @Environment(EnvType.CLIENT)
    private record Criteria(Map<String, class_175> criteria, String[][] requirements, String[] keys) {}
}
