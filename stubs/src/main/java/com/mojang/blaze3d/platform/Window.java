// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window (not served): only the members this mod uses.
package com.mojang.blaze3d.platform;

/** The game window's framebuffer size and GUI scale (no real window). */
public class Window {
	private int width;
	private int height;
	private double guiScale;

	public Window(int width, int height, double guiScale) {
		this.width = width;
		this.height = height;
		this.guiScale = guiScale;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public double getGuiScale() {
		return this.guiScale;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
