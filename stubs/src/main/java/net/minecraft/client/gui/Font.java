// Stand-in for Minecraft's net.minecraft.client.gui.Font (not served): only the members this mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring without glyphs: every character is {@link #CHAR_WIDTH} pixels wide
 * (a fixed-width stand-in for the game's font), a line is {@link #lineHeight} high.
 */
public class Font {
	public static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;

	public int width(String text) {
		return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
	}

	public int width(Component text) {
		return text == null ? 0 : width(text.getString());
	}

	public int width(FormattedCharSequence text) {
		return width(plainText(text));
	}

	/** The longest start of {@code text} that fits in {@code maxWidth} pixels. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		if (text == null) return "";
		int fit = Math.max(0, maxWidth) / CHAR_WIDTH;
		int count = text.codePointCount(0, text.length());
		if (count <= fit) return text;
		return text.substring(0, text.offsetByCodePoints(0, fit));
	}

	/** Word-wraps the text to lines no wider than {@code maxWidth} (a word longer than a line is cut). */
	public List<FormattedCharSequence> split(Component text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
		for (String paragraph : text.getString().split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ", -1)) {
				while (word.length() > perLine) {
					if (!line.isEmpty()) {
						lines.add(FormattedCharSequence.forward(line.toString()));
						line.setLength(0);
					}
					lines.add(FormattedCharSequence.forward(word.substring(0, perLine)));
					word = word.substring(perLine);
				}
				if (line.isEmpty()) {
					line.append(word);
				} else if (line.length() + 1 + word.length() <= perLine) {
					line.append(' ').append(word);
				} else {
					lines.add(FormattedCharSequence.forward(line.toString()));
					line.setLength(0);
					line.append(word);
				}
			}
			lines.add(FormattedCharSequence.forward(line.toString()));
		}
		return lines;
	}

	/** The plain text of a laid-out line. */
	static String plainText(FormattedCharSequence sequence) {
		return sequence == null ? "" : sequence.getString();
	}
}
