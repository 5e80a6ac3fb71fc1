// Stand-in for the Fabric loader API type EnvType.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
