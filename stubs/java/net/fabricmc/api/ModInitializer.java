// Stand-in for the Fabric loader API type ModInitializer.
package net.fabricmc.api;

public interface ModInitializer { void onInitialize(); }
