// Stand-in for Minecraft's com.mojang.blaze3d.vertex.QuadInstance (not served): only the members this mod uses.
package com.mojang.blaze3d.vertex;

/** Per-vertex values of one quad being emitted (colour and packed light). */
public class QuadInstance {
	private final int[] colors = {-1, -1, -1, -1};
	private final int[] lightCoords = new int[4];

	public int getColor(int vertex) {
		return this.colors[vertex];
	}

	public void setColor(int vertex, int color) {
		this.colors[vertex] = color;
	}

	public int getLightCoords(int vertex) {
		return this.lightCoords[vertex];
	}

	public void setLightCoords(int vertex, int lightCoords) {
		this.lightCoords[vertex] = lightCoords;
	}
}
