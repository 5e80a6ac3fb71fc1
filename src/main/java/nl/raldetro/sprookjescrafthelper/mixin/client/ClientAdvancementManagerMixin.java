/*
 * After method_2861 handles a class_2779 packet, collects advancements from
 * method_2863().method_712() and then from the keys of field_3681, keyed by id string. Each one
 * becomes an AdvancementSnapshot with per-criterion completion and display data. The list goes to
 * AdvancementTracker.onUpdate with packet.method_11924() and the player position. Any exception
 * skips the whole update for that packet.
 */
package nl.raldetro.sprookjescrafthelper.mixin.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_161;
import net.minecraft.class_167;
import net.minecraft.class_1799;
import net.minecraft.class_185;
import net.minecraft.class_243;
import net.minecraft.class_2779;
import net.minecraft.class_310;
import net.minecraft.class_632;

import nl.raldetro.sprookjescrafthelper.client.achievement.AdvancementSnapshot;
import nl.raldetro.sprookjescrafthelper.client.achievement.AdvancementTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Na elk advancement-update-pakket: bouwt snapshots van alle bekende advancements
 * (definities plus voortgang) en geeft ze door aan de {@link AdvancementTracker}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_632.class)
public class ClientAdvancementManagerMixin {

    /**
     * Maps each class_161 to its progress. It is used both as an extra source of definitions and
     * for progress lookups.
     */
    @Shadow private Map<class_161, class_167> field_3681;

    @Inject(method = "method_2861", at = @At("TAIL"))
    private void afterAdvancementsUpdate(class_2779 packet, CallbackInfo ci) {
        try {
            class_310 client = class_310.method_1551();
            // pos stays null when client.field_1724 is null, and is passed on that way.
            class_243 pos = client.field_1724 != null
                ? client.field_1724.method_19538() : null;

            // Insertion order is kept, so snapshots list method_712 entries first, then ids found
            // only in field_3681.
            Map<String, class_161> definitions = new LinkedHashMap<>();
            for (class_161 adv : ((class_632)(Object) this).method_2863().method_712()) {
                if (adv.method_688() != null) {
                    definitions.put(adv.method_688().toString(), adv);
                }
            }
            for (class_161 adv : field_3681.keySet()) {
                if (adv.method_688() != null) {
                    // On a duplicate id, the object from method_712 is kept.
                    definitions.putIfAbsent(adv.method_688().toString(), adv);
                }
            }

            List<AdvancementSnapshot> snapshots = new ArrayList<>();
            for (var de : definitions.entrySet()) {
                class_161 adv = de.getValue();
                if (adv.method_688() == null) continue;
                class_185 display = adv.method_686();
                // Looked up by the class_161 object. With no entry, progress is null, every
                // criterion counts as not done, and isDone is false.
                class_167 progress = field_3681.get(adv);

                List<String> criteriaKeys = List.copyOf(adv.method_682().keySet());
                Map<String, Boolean> obtained = new HashMap<>();
                int obtainedCount = 0;
                for (String key : criteriaKeys) {
                    // A criterion with no progress entry counts as not done.
                    boolean done = progress != null && progress.method_737(key) != null
                        && progress.method_737(key).method_784();
                    obtained.put(key, done);
                    if (done) obtainedCount++;
                }

                String id = adv.method_688().toString();
                String parentId = adv.method_687() != null && adv.method_687().method_688() != null
                    ? adv.method_687().method_688().toString() : null;
                String title = display != null ? display.method_811().getString() : null;
                String desc = display != null ? display.method_817().getString() : null;
                String frame = display != null ? display.method_815().name() : null;
                boolean hidden = display != null && display.method_824();
                class_1799 icon = display != null ? display.method_821() : null;
                int reqCount = adv.method_683();
                boolean isDone = progress != null && progress.method_740();
                // Counts every criterion, not reqCount. Example: 2 of 3 done gives 0.667; no
                // criteria gives 0 even when isDone is true.
                float fraction = criteriaKeys.isEmpty() ? 0f : (float) obtainedCount / criteriaKeys.size();

                // With no display, the title, description, frame and icon are null, hidden is
                // false, and both trailing floats are 0f.
                snapshots.add(new AdvancementSnapshot(id, parentId, title, desc, frame, hidden, icon,
                    criteriaKeys, reqCount, obtained, isDone, fraction,
                    display != null ? display.method_818() : 0f,
                    display != null ? display.method_819() : 0f));
            }

            // Reached only if nothing above threw; otherwise the catch below logs the error and
            // the tracker gets no update for this packet.
            AdvancementTracker.onUpdate(packet.method_11924(), snapshots, pos);
        } catch (Exception e) {
            // Fouten in de advancement-verwerking worden gelogd en overgeslagen.
            System.err.println("[SCH] Advancement-verwerking overgeslagen: " + e);
        }
    }
}
