// Stand-in for Minecraft's net.minecraft.network.chat.Component (not served): only the members this mod uses.
package net.minecraft.network.chat;

/**
 * A chat/text component. Literal text is kept as is; a translatable component has no language here,
 * so its string is its key (followed by its arguments, if any, in brackets).
 */
public interface Component {
	/** The plain text of this component and its appended siblings. */
	String getString();

	/** A mutable copy holding the same text and siblings. */
	MutableComponent copy();

	static MutableComponent literal(String text) {
		return MutableComponent.literal(text);
	}

	static MutableComponent empty() {
		return MutableComponent.literal("");
	}

	static MutableComponent translatable(String key) {
		return MutableComponent.translatable(key, new Object[0]);
	}

	static MutableComponent translatable(String key, Object... args) {
		return MutableComponent.translatable(key, args);
	}
}
