// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.model;

/** Sodium's editable quad; the stand-in holds its four vertex colours (ARGB). */
public class MutableQuadViewImpl {
	private final int[] colors = new int[4];

	public int baseColor(int vertex) {
		return colors[vertex];
	}

	public void setColor(int vertex, int color) {
		colors[vertex] = color;
	}
}
