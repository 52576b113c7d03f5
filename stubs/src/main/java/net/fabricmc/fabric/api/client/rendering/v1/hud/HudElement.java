// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One element drawn on the HUD each frame. */
@FunctionalInterface
public interface HudElement {
	void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
