// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton (not served): only the members this mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A slider holding a position {@link #value} in 0..1. Clicking or dragging sets it from the mouse x
 * (the handle is 8 px wide, so the track runs from x+4 to x+width-4); Left/Right keys step it by
 * 1/(width-8) while focused. Each change calls {@link #applyValue()} and then {@link #updateMessage()}.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;

	protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	/** Sets the position (clamped to 0..1); when it changes, applies it; then refreshes the label. */
	public void setValue(double newValue) {
		double old = value;
		value = Math.max(0.0D, Math.min(1.0D, newValue));
		if (old != value) applyValue();
		updateMessage();
	}

	protected void setValueFromMouse(double mouseX) {
		setValue((mouseX - (getX() + 4)) / (double) (getWidth() - 8));
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		setValueFromMouse(event.x());
	}

	@Override
	protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
		setValueFromMouse(event.x());
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!isActive() || !isFocused()) return false;
		if (event.isLeft() || event.isRight()) {
			double step = 1.0D / Math.max(1, getWidth() - 8);
			setValue(value + (event.isLeft() ? -step : step));
			return true;
		}
		return false;
	}

	@Override
	public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
	}
}
