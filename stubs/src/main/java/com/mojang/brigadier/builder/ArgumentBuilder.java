// Stand-in for Mojang's com.mojang.brigadier.builder.ArgumentBuilder (not served): a small working replacement.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

/** Builds a node with children, a command and a requirement. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	/**
	 * Children go into a plain list, so same-named children both stay here; Brigadier's builder
	 * keeps them in a root node that merges them.
	 */
	private final List<CommandNode<S>> arguments = new ArrayList<>();
	private Command<S> command;
	private Predicate<S> requirement = source -> true;

	protected abstract T getThis();

	public T then(ArgumentBuilder<S, ?> argument) {
		this.arguments.add(argument.build());
		return getThis();
	}

	public T then(CommandNode<S> argument) {
		this.arguments.add(argument);
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public Command<S> getCommand() {
		return this.command;
	}

	public Predicate<S> getRequirement() {
		return this.requirement;
	}

	protected <N extends CommandNode<S>> N withChildren(N node) {
		for (CommandNode<S> child : this.arguments) {
			node.addChild(child);
		}
		return node;
	}

	public abstract CommandNode<S> build();
}
