// Stand-in for Mojang's com.mojang.brigadier.arguments.IntegerArgumentType (not served): a small working replacement.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An int within min..max. */
public final class IntegerArgumentType implements ArgumentType<Integer> {
	private final int minimum;
	private final int maximum;

	private IntegerArgumentType(int minimum, int maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static IntegerArgumentType integer() {
		return integer(Integer.MIN_VALUE);
	}

	public static IntegerArgumentType integer(int min) {
		return integer(min, Integer.MAX_VALUE);
	}

	public static IntegerArgumentType integer(int min, int max) {
		return new IntegerArgumentType(min, max);
	}

	@Override
	public Integer parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		int value = reader.readInt();
		// Brigadier reports a value out of range as "must not be less than" or "must not be more
		// than", not as this between message.
		if (value < this.minimum || value > this.maximum) {
			reader.setCursor(start);
			throw new CommandSyntaxException("Integer must be between " + this.minimum + " and " + this.maximum + ", found " + value,
				reader.getString(), start);
		}
		return value;
	}
}
