/*
 * Adds an extra tab to the advancements screen, filled from ModAchievementCache. install builds a
 * root node, creates a tab at index tabs.size(), registers it, marks the root complete and then
 * adds the entries. installEntries builds entries in rounds so a parent node always exists before
 * its child is attached. showToast builds a standalone node for one entry and shows it as a toast;
 * all node building goes through AdvancementCompat.
 */
package nl.raldetro.sprookjescrafthelper.client.achievement;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_189;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_454;
import net.minecraft.class_457;

import nl.raldetro.sprookjescrafthelper.client.compat.AdvancementCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;

/**
 * Voegt mod-interne achievements toe als een eigen tab in het Advancements-scherm.
 */
@Environment(EnvType.CLIENT)
public class ModAchievementTab {

    private static final class_2960 BACKGROUND =
            IdentifierCompat.of("minecraft", "textures/gui/advancements/backgrounds/stone.png");

    private static final String NAMESPACE = "sprookjescrafthelper";

    /**
     * The tab index is the current number of tabs, so the new tab comes after the existing ones.
     */
    public static void install(class_310 client, class_457 screen, Map tabs) {
        AdvancementCompat.Node root = AdvancementCompat.build(
                IdentifierCompat.of(NAMESPACE, "mod/root"),
                null,
                new class_1799(class_1802.field_8137),
                "SprookjesCraft Helper",
                "Achievements die de mod zelf bijhoudt",
                BACKGROUND,
                class_189.field_1254,
                0.0F, 0.0F,
                1);

        class_454 tab = AdvancementCompat.createTab(client, screen, tabs.size(), root);
        // When no tab could be created nothing is registered and no entries are added.
        if (tab == null) return;
        AdvancementCompat.registerTab(tabs, root, tab);

        // Root als voltooid markeren.
        AdvancementCompat.setProgress(screen, root, 1, 1, true);

        installEntries(tab, screen, root);
    }

    private static void installEntries(class_454 tab, class_457 screen, AdvancementCompat.Node root) {
        List<ModAchievementCache.Entry> entries = ModAchievementCache.getAll();
        // With an empty cache the tab shows only the root.
        if (entries.isEmpty()) return;

        // Bouw id→Entry lookup
        Map<String, ModAchievementCache.Entry> byId = new LinkedHashMap<>();
        // For a duplicate id the later entry replaces the earlier one but keeps the first one's
        // place in iteration order.
        for (ModAchievementCache.Entry e : entries) byId.put(e.id, e);

        // Topologische sortering: herhaal rondes totdat alles geplaatst is
        Map<String, AdvancementCompat.Node> built = new LinkedHashMap<>();
        Set<String> remaining = new LinkedHashSet<>(byId.keySet());

        boolean progressMade = true;
        // Each round builds every entry whose parent is null (root) or already built; rounds stop
        // when all are placed or a round builds nothing. Listed as C→B, B→A, A with no parent,
        // round one builds A, round two B, round three C.
        while (!remaining.isEmpty() && progressMade) {
            progressMade = false;
            Iterator<String> it = remaining.iterator();
            while (it.hasNext()) {
                String id = it.next();
                ModAchievementCache.Entry e = byId.get(id);

                // Parent is root (null) of al gebouwd
                AdvancementCompat.Node parentNode = (e.parent == null) ? root : built.get(e.parent);
                // A parent id that is absent from the cache, or part of a cycle, is never built,
                // so such entries stay in remaining.
                if (e.parent != null && parentNode == null) continue; // parent nog niet klaar

                // Node ids get the mod namespace prefix; child nodes get no background, and the
                // threshold is passed as their requirement count.
                AdvancementCompat.Node node = AdvancementCompat.build(
                        IdentifierCompat.of(NAMESPACE + ":" + e.id),
                        parentNode,
                        ModAchievementCache.resolveIcon(e),
                        e.title,
                        e.description,
                        null,
                        resolveFrame(e.frame),
                        e.displayX,
                        e.displayY,
                        e.threshold
                );

                AdvancementCompat.addAdvancement(tab, node);
                // Progress comes straight from the cached currentValue, threshold and obtained
                // flag.
                AdvancementCompat.setProgress(screen, node, e.currentValue, e.threshold, e.obtained);
                built.put(id, node);
                // Removing through the iterator keeps the in-progress scan of remaining valid.
                it.remove();
                progressMade = true;
            }
        }

        // Whatever is left could not be attached and is only logged.
        if (!remaining.isEmpty()) {
            System.err.println("[SCH] Mod-achievements: " + remaining.size()
                    + " entries met onbekende parent overgeslagen: " + remaining);
        }
    }

    /** Speelt een toast voor het opgegeven entry af. */
    public static void showToast(class_310 client, ModAchievementCache.Entry e) {
        // Built with no parent, so the node stands alone and is not attached to the tab.
        AdvancementCompat.Node node = AdvancementCompat.build(
                IdentifierCompat.of(NAMESPACE + ":" + e.id),
                null,
                ModAchievementCache.resolveIcon(e),
                e.title,
                e.description,
                null,
                resolveFrame(e.frame),
                e.displayX, e.displayY,
                e.threshold
        );
        AdvancementCompat.showToast(client, node);
    }

    private static class_189 resolveFrame(String frame) {
        if (frame != null) {
            // Frame names are matched case-insensitively against the known frame names; null or
            // an unknown name gives the default frame.
            switch (frame.toLowerCase(Locale.ROOT)) {
                case "challenge": return class_189.field_1250;
                case "goal": return class_189.field_1249;
                case "task": return class_189.field_1254;
                default: break;
            }
        }
        return class_189.field_1254;
    }
}
