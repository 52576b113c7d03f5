// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher (not served): a small working replacement.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds a command tree and runs typed commands: words are matched against literal children first,
 * then argument children (first that parses wins); the command of the last matched node runs.
 */
public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public RootCommandNode<S> getRoot() {
		return this.root;
	}

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		this.root.addChild(node);
		@SuppressWarnings("unchecked")
		LiteralCommandNode<S> merged = (LiteralCommandNode<S>) this.root.getChild(node.getName());
		return merged;
	}

	/** Parses and runs the command (no leading slash). Throws for unknown or incomplete commands. */
	public int execute(String input, S source) throws CommandSyntaxException {
		StringReader reader = new StringReader(input);
		Map<String, Object> arguments = new LinkedHashMap<>();
		CommandNode<S> node = this.root;
		while (true) {
			reader.skipWhitespace();
			if (!reader.canRead()) {
				break;
			}
			CommandNode<S> next = matchChild(node, reader, source, arguments);
			if (next == null) {
				throw new CommandSyntaxException(node == this.root ? "Unknown command" : "Incorrect argument for command",
					input, reader.getCursor());
			}
			node = next;
		}
		if (node == this.root || node.getCommand() == null) {
			throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
		}
		return node.getCommand().run(new CommandContext<>(source, input, arguments));
	}

	private CommandNode<S> matchChild(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
		int start = reader.getCursor();
		String word = reader.readUnquotedString();
		for (CommandNode<S> child : node.getChildren()) {
			if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word) && child.canUse(source)) {
				return child;
			}
		}
		for (CommandNode<S> child : node.getChildren()) {
			if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
				reader.setCursor(start);
				try {
					Object value = argument.getType().parse(reader);
					if (!reader.canRead() || reader.peek() == ' ') {
						arguments.put(argument.getName(), value);
						return child;
					}
				} catch (CommandSyntaxException ignored) {
					// try the next argument child
				}
			}
		}
		reader.setCursor(start);
		return null;
	}
}
