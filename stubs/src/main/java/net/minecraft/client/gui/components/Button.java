// Stand-in for Minecraft's net.minecraft.client.gui.components.Button (not served): only the members this mod uses.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A push button: a left click inside it, or Enter/Space while focused, calls its {@link OnPress}. */
public class Button extends AbstractWidget {
	public static final int DEFAULT_WIDTH = 150;
	public static final int DEFAULT_HEIGHT = 20;
	public static final CreateNarration DEFAULT_NARRATION = Supplier::get;

	protected final OnPress onPress;
	protected final CreateNarration createNarration;

	protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
		super(x, y, width, height, message);
		this.onPress = onPress;
		this.createNarration = createNarration;
	}

	public static Builder builder(Component message, OnPress onPress) {
		return new Builder(message, onPress);
	}

	public void onPress() {
		onPress.onPress(this);
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		onPress();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!isActive() || !isFocused()) return false;
		// Enter, Space and keypad Enter press the button.
		if (event.key() == 257 || event.key() == 32 || event.key() == 335) {
			onPress();
			return true;
		}
		return false;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		extractContents(guiGraphics, mouseX, mouseY, partialTick);
	}

	/** Draws the button face and label (inert here). */
	protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		extractDefaultSprite(guiGraphics);
	}

	/** Draws the standard button background for the current state (inert here). */
	protected void extractDefaultSprite(GuiGraphicsExtractor guiGraphics) {
	}

	/** What a press does; receives the pressed button. */
	@FunctionalInterface
	public interface OnPress {
		void onPress(Button button);
	}

	/** Builds the narration text from the default one. */
	@FunctionalInterface
	public interface CreateNarration {
		MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
	}

	public static class Builder {
		private final Component message;
		private final OnPress onPress;
		private Tooltip tooltip;
		private int x;
		private int y;
		private int width = DEFAULT_WIDTH;
		private int height = DEFAULT_HEIGHT;
		private CreateNarration createNarration = DEFAULT_NARRATION;

		public Builder(Component message, OnPress onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public Builder pos(int x, int y) {
			this.x = x;
			this.y = y;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder size(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder bounds(int x, int y, int width, int height) {
			return pos(x, y).size(width, height);
		}

		public Builder tooltip(Tooltip tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public Builder createNarration(CreateNarration createNarration) {
			this.createNarration = createNarration;
			return this;
		}

		public Button build() {
			Button button = new Button(x, y, width, height, message, onPress, createNarration);
			button.setTooltip(tooltip);
			return button;
		}
	}
}
