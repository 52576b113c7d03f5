// Stand-in for Mojang's com.mojang.brigadier.tree.CommandNode (not served): a small working replacement.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

/** A node of the command tree: named children, an optional command and a requirement. */
public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private Command<S> command;
	private final Predicate<S> requirement;

	protected CommandNode(Command<S> command, Predicate<S> requirement) {
		this.command = command;
		this.requirement = requirement;
	}

	public abstract String getName();

	public Command<S> getCommand() {
		return this.command;
	}

	public Collection<CommandNode<S>> getChildren() {
		return this.children.values();
	}

	public CommandNode<S> getChild(String name) {
		return this.children.get(name);
	}

	public boolean canUse(S source) {
		return this.requirement.test(source);
	}

	public Predicate<S> getRequirement() {
		return this.requirement;
	}

	/** Adds a child; a child with the same name is merged (its command and children win). */
	public void addChild(CommandNode<S> node) {
		CommandNode<S> existing = this.children.get(node.getName());
		if (existing == null) {
			this.children.put(node.getName(), node);
			return;
		}
		if (node.getCommand() != null) {
			existing.command = node.getCommand();
		}
		for (CommandNode<S> child : node.getChildren()) {
			existing.addChild(child);
		}
	}
}
