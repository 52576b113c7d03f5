// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen (not served): the game menu a host opens on Escape in game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** The game menu. Of the game's own buttons it has Back to Game and Options... (which opens the Options screen). */
public class PauseScreen extends Screen {
	private final boolean showPauseMenu;

	public PauseScreen(boolean showPauseMenu) {
		super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
		this.showPauseMenu = showPauseMenu;
	}

	@Override
	protected void init() {
		if (!showPauseMenu) {
			return;
		}
		// The game's places for them: the first row, and the left half of the fourth row.
		addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> minecraft.gui.setScreen(null))
			.bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("menu.options"),
			button -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options)))
			.bounds(width / 2 - 102, height / 4 + 80, 98, 20).build());
	}
}
