// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent (not served): a typed character, for hosts typing into screens.
package net.minecraft.client.input;

/** A typed character (a Unicode code point) and the modifier bits held. */
public record CharacterEvent(int codepoint, int modifiers) {
	public String codepointAsString() {
		return Character.toString(codepoint);
	}
}
