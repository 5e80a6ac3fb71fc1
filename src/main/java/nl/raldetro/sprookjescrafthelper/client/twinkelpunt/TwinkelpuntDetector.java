package nl.raldetro.sprookjescrafthelper.client.twinkelpunt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1531;

/**
 * Detecteert rechtsklikken op een Armor Stand die overeenkomt
 * met een bekend Twinkelpunt in de registry.
 *
 * De positie wordt uit de entity zelf gehaald en vergeleken met de
 * bekende punten. De interactie wordt altijd doorgelaten.
 */
@Environment(EnvType.CLIENT)
public class TwinkelpuntDetector {

    /** Tolerantie in blokken voor positie-matching */
    private static final double MATCH_RADIUS = 3.0;

    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Alleen client-side verwerken
            if (!world.field_9236) return class_1269.field_5811;

            // Alleen Armor Stands interesseren ons
            if (!(entity instanceof class_1531)) return class_1269.field_5811;

            // Controleer of de speler een twinkeltoorts vasthoudt
            String itemName = player.method_5998(hand).method_7964().getString();
            // The check is a substring match on the displayed name, so any item whose name
            // contains this text qualifies, including renamed or decorated variants.
            if (!itemName.contains("Twinkeltoorts")) return class_1269.field_5811;

            // The entity's own coordinates are used, not the hit position, so the match is on
            // where the stand stands.
            double ax = entity.method_23317();
            double ay = entity.method_23318();
            double az = entity.method_23321();

            // Zoek het bijbehorende Twinkelpunt; het resultaat wordt hier niet gebruikt
            TwinkelpuntRegistry.findNearest(ax, ay, az, MATCH_RADIUS);

            // Every path returns the same pass-through result, so this listener never blocks or
            // takes over the interaction.
            return class_1269.field_5811;
        });
    }
}
