// Stand-in for Minecraft's net.minecraft.IdentifierException (not served): only the members this mod uses.
package net.minecraft;

public class IdentifierException extends RuntimeException {
	public IdentifierException(String message) {
		super(message);
	}
}
