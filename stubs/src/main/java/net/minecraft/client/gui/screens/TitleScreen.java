// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen (not served): only the members this mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The title screen. Of the game's own widgets it has only the "Options..." button (which opens the
 * Options screen); mods add theirs through screen events.
 */
public class TitleScreen extends Screen {
	public TitleScreen() {
		super(Component.translatable("narrator.screen.title"));
	}

	@Override
	protected void init() {
		// The game's place for it: left half of the row 132 below a quarter of the height.
		addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.translatable("menu.options"),
			button -> minecraft.gui.setScreen(new net.minecraft.client.gui.screens.options.OptionsScreen(this, minecraft.options)))
			.bounds(width / 2 - 100, height / 4 + 132, 98, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
	}

	@Override
	public void removed() {
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}
}
