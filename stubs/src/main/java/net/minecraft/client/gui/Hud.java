// Stand-in for Minecraft's net.minecraft.client.gui.Hud (not served): only the members this mod uses.
package net.minecraft.client.gui;

import net.minecraft.world.entity.Entity;

/** The in-game overlay. Its draws are inert; it counts the calls a host makes. */
public class Hud {
	private int vignetteDraws;
	private int subtitleDraws;

	/** Draws the screen-edge vignette for the given camera entity (mixin hook point). */
	protected void extractVignette(GuiGraphicsExtractor graphics, Entity entity) {
		vignetteDraws++;
	}

	public void extractDeferredSubtitles() {
		subtitleDraws++;
	}

	public int vignetteDraws() {
		return vignetteDraws;
	}

	public int subtitleDraws() {
		return subtitleDraws;
	}
}
