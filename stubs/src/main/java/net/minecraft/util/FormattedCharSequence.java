// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence (not served): only the members this mod uses.
package net.minecraft.util;

/** A line of laid-out text (the stand-in keeps the plain string). */
@FunctionalInterface
public interface FormattedCharSequence {
	FormattedCharSequence EMPTY = () -> "";

	String getString();

	static FormattedCharSequence forward(String text) {
		return () -> text;
	}
}
