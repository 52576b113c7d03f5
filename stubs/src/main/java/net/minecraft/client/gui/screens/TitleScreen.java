// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen (not served): only the members this mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The title screen. It has no widgets of its own here; mods add theirs through screen events. */
public class TitleScreen extends Screen {
	public TitleScreen() {
		super(Component.translatable("narrator.screen.title"));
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
