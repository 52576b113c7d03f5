// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.util.FogParameters (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.util;

/** Fog colour and distances of a terrain draw; {@link #NONE} draws without fog. */
public record FogParameters(float red, float green, float blue, float alpha, float start, float end) {
	public static final FogParameters NONE = new FogParameters(0.0F, 0.0F, 0.0F, 0.0F, Float.MAX_VALUE, Float.MAX_VALUE);
}
