// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException (not served): a small working replacement.
package com.mojang.brigadier.exceptions;

/** A parse or execution failure with the input and cursor where it happened. */
public class CommandSyntaxException extends Exception {
	private final String rawMessage;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(String message) {
		this(message, null, -1);
	}

	public CommandSyntaxException(String message, String input, int cursor) {
		super(message, null, false, false);
		this.rawMessage = message;
		this.input = input;
		this.cursor = cursor;
	}

	public int getCursor() {
		return this.cursor;
	}

	@Override
	public String getMessage() {
		if (this.input == null || this.cursor < 0) {
			return this.rawMessage;
		}
		return this.rawMessage + " at position " + this.cursor + ": " + this.input.substring(0, Math.min(this.cursor, this.input.length())) + "<--[HERE]";
	}
}
