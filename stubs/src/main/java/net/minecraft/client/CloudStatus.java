// Stand-in for Minecraft's net.minecraft.client.CloudStatus (not served): only the members this mod uses.
package net.minecraft.client;

public enum CloudStatus {
	OFF, FAST, FANCY;
}
