// Stand-in for Mojang's com.mojang.brigadier.tree.RootCommandNode (not served): a small working replacement.
package com.mojang.brigadier.tree;

/** The unnamed root of a dispatcher's tree. */
public class RootCommandNode<S> extends CommandNode<S> {
	public RootCommandNode() {
		super(null, source -> true);
	}

	@Override
	public String getName() {
		return "";
	}
}
