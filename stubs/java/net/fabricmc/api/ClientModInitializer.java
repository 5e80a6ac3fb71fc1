// Stand-in for the Fabric loader API type ClientModInitializer.
package net.fabricmc.api;

public interface ClientModInitializer { void onInitializeClient(); }
