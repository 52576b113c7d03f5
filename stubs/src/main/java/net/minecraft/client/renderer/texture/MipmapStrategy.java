// Stand-in for Minecraft's net.minecraft.client.renderer.texture.MipmapStrategy (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

public enum MipmapStrategy {
	AUTO, MEAN, CUTOUT;
}
