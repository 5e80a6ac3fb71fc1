/*
 * Registers as the mod's common entry point but performs no setup at initialization.
 */
package nl.raldetro.sprookjescrafthelper;

import net.fabricmc.api.ModInitializer;

public class Sprookjescrafthelper implements ModInitializer {

    @Override
    public void onInitialize() {
    }
}
