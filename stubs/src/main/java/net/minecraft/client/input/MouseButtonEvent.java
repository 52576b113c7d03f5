// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent (not served): only the members this mod uses.
package net.minecraft.client.input;

/** A mouse button press or release at GUI coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
	/** A press of {@code button} (0 left, 1 right, 2 middle) with no modifier keys. */
	public MouseButtonEvent(double x, double y, int button) {
		this(x, y, new MouseButtonInfo(button, 0));
	}

	public int button() {
		return buttonInfo.button();
	}

	public int modifiers() {
		return buttonInfo.modifiers();
	}
}
