// Stand-in for Minecraft's net.minecraft.tags.BiomeTags (not served): only the members this mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

/** Biome tag keys. Biomes are per level: the level's biome registry binds membership. */
public final class BiomeTags {
	public static final TagKey<Biome> IS_OCEAN = create("is_ocean");
	public static final TagKey<Biome> IS_SAVANNA = create("is_savanna");
	public static final TagKey<Biome> IS_OVERWORLD = create("is_overworld");
	public static final TagKey<Biome> IS_NETHER = create("is_nether");
	public static final TagKey<Biome> IS_END = create("is_end");

	private BiomeTags() {
	}

	private static TagKey<Biome> create(String name) {
		return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
	}
}
