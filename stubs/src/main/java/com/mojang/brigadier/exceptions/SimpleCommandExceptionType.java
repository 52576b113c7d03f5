// Stand-in for Mojang's com.mojang.brigadier.exceptions.SimpleCommandExceptionType (not served): a small working replacement.
package com.mojang.brigadier.exceptions;


/** A fixed-message error. */
public class SimpleCommandExceptionType {
	private final String message;

	public SimpleCommandExceptionType(String message) {
		this.message = message;
	}

	public CommandSyntaxException create() {
		return new CommandSyntaxException(this.message);
	}
}
