// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderManager (not served): only the members this mod uses.
package net.minecraft.client.renderer;

public class ShaderManager {
	/** A shader program or post chain could not be built. */
	public static class CompilationException extends Exception {
		public CompilationException(String message) {
			super(message);
		}
	}
}
