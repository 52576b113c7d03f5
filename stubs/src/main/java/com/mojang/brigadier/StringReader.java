// Stand-in for Mojang's com.mojang.brigadier.StringReader (not served): a small working replacement.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over command text. */
public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public String getString() {
		return this.string;
	}

	public int getCursor() {
		return this.cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public boolean canRead() {
		return this.cursor < this.string.length();
	}

	public char peek() {
		return this.string.charAt(this.cursor);
	}

	public char read() {
		return this.string.charAt(this.cursor++);
	}

	public void skip() {
		this.cursor++;
	}

	public String getRemaining() {
		return this.string.substring(this.cursor);
	}

	public void skipWhitespace() {
		while (canRead() && Character.isWhitespace(peek())) {
			skip();
		}
	}

	/** Reads up to the next space. */
	public String readUnquotedString() {
		int start = this.cursor;
		// This stops only at a space; Brigadier's reader stops at any character not allowed
		// unquoted, such as a comma or colon.
		while (canRead() && peek() != ' ') {
			skip();
		}
		return this.string.substring(start, this.cursor);
	}

	/** Reads a "quoted" string (with \ escapes) or an unquoted word. */
	public String readString() throws CommandSyntaxException {
		if (!canRead()) {
			return "";
		}
		char quote = peek();
		if (quote != '"' && quote != '\'') {
			return readUnquotedString();
		}
		skip();
		StringBuilder result = new StringBuilder();
		boolean escaped = false;
		while (canRead()) {
			char c = read();
			// Any escaped character is accepted; Brigadier throws for escapes other than the quote
			// and backslash.
			if (escaped) {
				result.append(c);
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else if (c == quote) {
				return result.toString();
			} else {
				result.append(c);
			}
		}
		throw new CommandSyntaxException("Unclosed quoted string", this.string, this.cursor);
	}

	public int readInt() throws CommandSyntaxException {
		int start = this.cursor;
		String word = readUnquotedString();
		try {
			return Integer.parseInt(word);
		} catch (NumberFormatException exception) {
			this.cursor = start;
			throw new CommandSyntaxException("Invalid integer '" + word + "'", this.string, start);
		}
	}
}
