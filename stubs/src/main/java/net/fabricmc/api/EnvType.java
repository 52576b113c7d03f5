// Stand-in for Fabric Loader's net.fabricmc.api.EnvType (not served): only the members this mod uses.
package net.fabricmc.api;

public enum EnvType {
	CLIENT,
	SERVER
}
