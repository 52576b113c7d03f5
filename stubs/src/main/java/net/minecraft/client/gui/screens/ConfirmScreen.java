// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen (not served): only the members this mod uses.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A yes/no question: two buttons labelled with the given texts; each calls back with its answer. */
public class ConfirmScreen extends Screen {
	protected final BooleanConsumer callback;
	private final Component message;
	private final Component yesButton;
	private final Component noButton;

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
		super(title);
		this.callback = callback;
		this.message = message;
		this.yesButton = yesButton;
		this.noButton = noButton;
	}

	public Component getMessage() {
		return message;
	}

	@Override
	protected void init() {
		addRenderableWidget(Button.builder(yesButton, button -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
		addRenderableWidget(Button.builder(noButton, button -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
		// The game wraps a long message over several lines to fit the screen; this stub draws it
		// as one centred line.
		guiGraphics.centeredText(font, message, width / 2, 90, 0xFFFFFFFF);
	}

	/** Escape answers no. */
	@Override
	public void onClose() {
		callback.accept(false);
	}
}
