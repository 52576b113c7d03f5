// Stand-in for Minecraft's net.minecraft.client.PreferredGraphicsApi (not served): only the members this mod uses.
package net.minecraft.client;

public enum PreferredGraphicsApi {
	DEFAULT, OPENGL, VULKAN;
}
