// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (not served): only the members this mod uses.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. It keeps its text, cursor and selection; typed characters (while focused)
 * replace the selection at the cursor; Backspace, Delete, Left, Right, Home, End and Ctrl+A edit and
 * move as usual. Each change of the text calls the responder.
 */
public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private int cursorPos;
	private int highlightPos;
	private boolean editable = true;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public String getValue() {
		return value;
	}

	/** Sets the text (cut to the max length), puts the cursor at its end and tells the responder. */
	public void setValue(String text) {
		String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
		value = next;
		moveCursorToEnd(false);
		onValueChange();
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) {
			value = value.substring(0, maxLength);
			onValueChange();
		}
		cursorPos = Math.min(cursorPos, value.length());
		highlightPos = Math.min(highlightPos, value.length());
	}

	public void setResponder(Consumer<String> responder) {
		this.responder = responder;
	}

	public void setCursorPosition(int pos) {
		cursorPos = Math.max(0, Math.min(value.length(), pos));
	}

	public void moveCursorTo(int pos, boolean extendSelection) {
		setCursorPosition(pos);
		if (!extendSelection) highlightPos = cursorPos;
	}

	public void moveCursorToStart(boolean extendSelection) {
		moveCursorTo(0, extendSelection);
	}

	public void moveCursorToEnd(boolean extendSelection) {
		moveCursorTo(value.length(), extendSelection);
	}

	public void setHighlightPos(int pos) {
		highlightPos = Math.max(0, Math.min(value.length(), pos));
	}

	/** Replaces the selection with {@code text} (filtered of control characters, cut to fit). */
	public void insertText(String text) {
		int start = Math.min(cursorPos, highlightPos);
		int end = Math.max(cursorPos, highlightPos);
		StringBuilder clean = new StringBuilder();
		text.codePoints().filter(cp -> cp >= 32 && cp != 127).forEach(clean::appendCodePoint);
		int room = maxLength - (value.length() - (end - start));
		String insert = clean.length() > Math.max(0, room) ? clean.substring(0, Math.max(0, room)) : clean.toString();
		value = value.substring(0, start) + insert + value.substring(end);
		cursorPos = highlightPos = start + insert.length();
		onValueChange();
	}

	private void deleteChars(int direction) {
		if (cursorPos != highlightPos) {
			insertText("");
			return;
		}
		int other = Math.max(0, Math.min(value.length(), cursorPos + direction));
		int start = Math.min(cursorPos, other);
		int end = Math.max(cursorPos, other);
		if (start == end) return;
		value = value.substring(0, start) + value.substring(end);
		cursorPos = highlightPos = start;
		onValueChange();
	}

	private void onValueChange() {
		if (responder != null) responder.accept(value);
	}

	public boolean canConsumeInput() {
		return isVisibleAndActive() && isFocused() && editable;
	}

	private boolean isVisibleAndActive() {
		return visible && active;
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		int column = (int) ((event.x() - getX() - 4) / Font.CHAR_WIDTH);
		moveCursorTo(Math.max(0, column), false);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!canConsumeInput()) return false;
		insertText(event.codepointAsString());
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!canConsumeInput()) return false;
		boolean shift = event.hasShiftDown();
		switch (event.key()) {
			case 259 -> deleteChars(-1); // Backspace
			case 261 -> deleteChars(1); // Delete
			case 263 -> moveCursorTo(cursorPos - 1, shift); // Left
			case 262 -> moveCursorTo(cursorPos + 1, shift); // Right
			case 268 -> moveCursorToStart(shift); // Home
			case 269 -> moveCursorToEnd(shift); // End
			case 65 -> {
				if (!event.hasControlDown()) return false;
				moveCursorToEnd(false);
				setHighlightPos(0);
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
	}

	Font font() {
		return font;
	}
}
