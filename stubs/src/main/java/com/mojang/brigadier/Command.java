// Stand-in for Mojang's com.mojang.brigadier.Command (not served): a small working replacement.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs; returns a result (1 = success by convention). */
@FunctionalInterface
public interface Command<S> {
	int SINGLE_SUCCESS = 1;

	int run(CommandContext<S> context) throws CommandSyntaxException;
}
