// Stand-in for the type of Minecraft's gui field (not served; the mod never names the type): only the members this mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Holds the open screen and the in-game {@link Hud}. {@link #setScreen(Screen)} closes the old screen
 * ({@code removed()}) and initialises the new one at the current GUI size through {@link #lifecycle},
 * which a host may replace (e.g. to fire Fabric's screen events around the init).
 */
public class GuiManager {
	/** How screens are initialised and closed; the default calls the screen directly. */
	public interface ScreenLifecycle {
		default void init(Minecraft minecraft, Screen screen, int width, int height) {
			screen.init(minecraft, width, height);
		}

		default void removed(Screen screen) {
			screen.removed();
		}
	}

	public final Hud hud = new Hud();
	public ScreenLifecycle lifecycle = new ScreenLifecycle() {
	};
	private final Minecraft minecraft;
	private Screen screen;
	private int guiWidth = 427;
	private int guiHeight = 240;

	public GuiManager(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public Screen screen() {
		return screen;
	}

	public void setScreen(Screen screen) {
		Screen old = this.screen;
		this.screen = screen;
		if (old != null && old != screen) lifecycle.removed(old);
		if (screen != null) lifecycle.init(minecraft, screen, guiWidth, guiHeight);
	}

	public int guiWidth() {
		return guiWidth;
	}

	public int guiHeight() {
		return guiHeight;
	}

	/** Sets the scaled GUI size and re-initialises the open screen at it. */
	public void resize(int guiWidth, int guiHeight) {
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
		if (screen != null) lifecycle.init(minecraft, screen, guiWidth, guiHeight);
	}
}
