// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource (not served): only the members this mod uses.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One file of one pack. */
public class Resource {
	private final String sourcePackId;
	private final IoSupplier streamSupplier;

	public Resource(String sourcePackId, IoSupplier streamSupplier) {
		this.sourcePackId = sourcePackId;
		this.streamSupplier = streamSupplier;
	}

	public String sourcePackId() {
		return this.sourcePackId;
	}

	public InputStream open() throws IOException {
		return this.streamSupplier.get();
	}

	public BufferedReader openAsReader() throws IOException {
		return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
	}

	/** Opens the file's bytes. */
	@FunctionalInterface
	public interface IoSupplier {
		InputStream get() throws IOException;
	}
}
