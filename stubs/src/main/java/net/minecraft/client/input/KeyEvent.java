// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent (not served): only the members this mod uses.
package net.minecraft.client.input;

/** A key press: GLFW key code, scancode and modifier bits (1 shift, 2 control, 4 alt). */
public record KeyEvent(int key, int scancode, int modifiers) {
	public boolean hasShiftDown() {
		return (modifiers & 1) != 0;
	}

	public boolean hasControlDown() {
		return (modifiers & 2) != 0;
	}

	public boolean isLeft() {
		return key == 263;
	}

	public boolean isRight() {
		return key == 262;
	}
}
