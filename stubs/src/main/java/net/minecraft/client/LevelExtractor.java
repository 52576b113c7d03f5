// Stand-in for the type of Minecraft's levelExtractor field (not served; the mod never names the type): only the members this mod uses.
package net.minecraft.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the sections marked dirty until a host takes them. */
public class LevelExtractor {
	private final Set<Section> dirtySections = ConcurrentHashMap.newKeySet();

	public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
		dirtySections.add(new Section(sectionX, sectionY, sectionZ));
	}

	public Set<Section> dirtySections() {
		return dirtySections;
	}

	public record Section(int x, int y, int z) {
	}
}
