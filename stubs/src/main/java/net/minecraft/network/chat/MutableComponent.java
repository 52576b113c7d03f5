// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (not served): only the members this mod uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import net.minecraft.ChatFormatting;

/** A component that can be appended to and styled. */
public class MutableComponent implements Component {
	private final String text;
	private final String translationKey;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();
	private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

	private MutableComponent(String text, String translationKey, Object[] args) {
		this.text = text;
		this.translationKey = translationKey;
		this.args = args;
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(String.valueOf(text), null, new Object[0]);
	}

	static MutableComponent translatable(String key, Object[] args) {
		return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
	}

	public MutableComponent append(String text) {
		return append(Component.literal(text));
	}

	public MutableComponent append(Component component) {
		siblings.add(Objects.requireNonNull(component, "component"));
		return this;
	}

	public MutableComponent withStyle(ChatFormatting... formatting) {
		for (ChatFormatting format : formatting) formats.add(format);
		return this;
	}

	@Override
	public String getString() {
		StringBuilder out = new StringBuilder();
		if (translationKey == null) {
			out.append(text);
		} else {
			// Translation keys are not looked up here: the text is the key, then any arguments in
			// brackets (key[a, b]), whereas Minecraft shows the key's text in the current language
			// with arguments put into its slots.
			out.append(translationKey);
			if (args.length > 0) {
				out.append('[');
				for (int i = 0; i < args.length; i++) {
					if (i > 0) out.append(", ");
					out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
				}
				out.append(']');
			}
		}
		for (Component sibling : siblings) out.append(sibling.getString());
		return out.toString();
	}

	@Override
	public MutableComponent copy() {
		MutableComponent copy = new MutableComponent(text, translationKey, args.clone());
		copy.siblings.addAll(siblings);
		copy.formats.addAll(formats);
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MutableComponent other && Objects.equals(text, other.text) && Objects.equals(translationKey, other.translationKey)
				&& java.util.Arrays.equals(args, other.args) && siblings.equals(other.siblings) && formats.equals(other.formats);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, translationKey, siblings);
	}

	@Override
	public String toString() {
		return getString();
	}
}
