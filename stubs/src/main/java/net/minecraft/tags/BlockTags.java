// Stand-in for Minecraft's net.minecraft.tags.BlockTags (not served): only the members this mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Block tag keys. Membership is bound by Blocks for the stand-in's vanilla blocks. */
public final class BlockTags {
	public static final TagKey<Block> LEAVES = create("leaves");
	public static final TagKey<Block> DIRT = create("dirt");
	public static final TagKey<Block> SAND = create("sand");
	public static final TagKey<Block> FLOWERS = create("flowers");
	public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
	public static final TagKey<Block> CROPS = create("crops");
	public static final TagKey<Block> TERRACOTTA = create("terracotta");
	public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
	public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
	public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");

	private BlockTags() {
	}

	public static TagKey<Block> create(String name) {
		return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
	}
}
