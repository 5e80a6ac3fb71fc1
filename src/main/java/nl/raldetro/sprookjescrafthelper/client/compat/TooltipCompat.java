/*
 * Lets callers append tooltip lines to item stacks by registering a two-argument adder on Fabric's
 * ItemTooltipCallback event. The event's context argument is dropped before the adder runs.
 */
package nl.raldetro.sprookjescrafthelper.client.compat;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

/**
 * Compat: extra tooltip-regels toevoegen aan een itemstapel.
 *
 * ── Gebruik ─────────────────────────────────────────────────────────────────────
 * {@code TooltipCompat.register((itemStack, lines) -> {
 *     lines.add(class_2561.method_43470("§aBestuurd"));
 * });}
 */
@Environment(EnvType.CLIENT)
public class TooltipCompat {

    /**
     * Single-method interface, so a lambda that takes the stack and the mutable line list can be
     * passed to register.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface TooltipAdder {
        void addTooltip(class_1799 stack, List<class_2561> lines);
    }

    public static void register(TooltipAdder adder) {
        // Each call registers a separate listener, so the adders run in turn on the same line
        // list.
        ItemTooltipCallback.EVENT.register((stack, context, lines) -> adder.addTooltip(stack, lines));
    }
}
