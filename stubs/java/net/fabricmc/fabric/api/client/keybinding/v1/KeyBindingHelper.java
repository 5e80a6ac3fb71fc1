// Stand-in for the Fabric API key binding helper; keeps the registered bindings for the host.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    /** Every binding the mod registered, in order. */
    public static final List<class_304> BINDINGS = new ArrayList<>();

    public static class_304 registerKeyBinding(class_304 binding) {
        // There is no duplicate check here, unlike Fabric, which throws on a second registration.
        BINDINGS.add(binding);
        return binding;
    }
}
