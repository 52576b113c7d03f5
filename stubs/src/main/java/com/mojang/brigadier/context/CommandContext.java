// Stand-in for Mojang's com.mojang.brigadier.context.CommandContext (not served): a small working replacement.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source, full input and parsed arguments of one command run. */
public class CommandContext<S> {
	private final S source;
	private final String input;
	private final Map<String, Object> arguments;

	public CommandContext(S source, String input, Map<String, Object> arguments) {
		this.source = source;
		this.input = input;
		this.arguments = Map.copyOf(arguments);
	}

	public S getSource() {
		return this.source;
	}

	public <V> V getArgument(String name, Class<V> type) {
		Object value = this.arguments.get(name);
		if (value == null) {
			throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		}
		if (!type.isInstance(value)) {
			throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
		}
		return type.cast(value);
	}
}
