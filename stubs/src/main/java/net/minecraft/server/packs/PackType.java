// Stand-in for Minecraft's net.minecraft.server.packs.PackType (not served): only the members this mod uses.
package net.minecraft.server.packs;

/** Resource pack (assets) or data pack (data). */
public enum PackType {
	CLIENT_RESOURCES("assets"),
	SERVER_DATA("data");

	private final String directory;

	PackType(String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return this.directory;
	}
}
