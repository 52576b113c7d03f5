// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (not served): only the members this mod uses.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * The vanilla blocks the mod refers to, registered under minecraft: ids, with plain behaviour
 * settings (collision, occlusion, light, replaceable, shape), their vanilla block tags and block items.
 */
public final class Blocks {
	public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollision().replaceable()));
	public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));
	/**
	 * This is a plain Block with no states in this stub. In Minecraft the grass block has a snowy
	 * property, true when snow lies on top, and so do podzol and mycelium.
	 */
	public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of()));
	public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of()));
	public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of()));
	public static final Block PODZOL = register("podzol", new Block(BlockBehaviour.Properties.of()));
	public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(BlockBehaviour.Properties.of()));
	public static final Block MYCELIUM = register("mycelium", new Block(BlockBehaviour.Properties.of()));
	public static final Block MUD = register("mud", new Block(BlockBehaviour.Properties.of()));
	public static final Block CLAY = register("clay", new Block(BlockBehaviour.Properties.of()));
	public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of()));
	public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of()));
	public static final Block RED_SAND = register("red_sand", new Block(BlockBehaviour.Properties.of()));
	public static final Block SANDSTONE = register("sandstone", new Block(BlockBehaviour.Properties.of()));
	public static final Block CUT_SANDSTONE = register("cut_sandstone", new Block(BlockBehaviour.Properties.of()));
	public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(BlockBehaviour.Properties.of()));
	public static final Block RED_SANDSTONE = register("red_sandstone", new Block(BlockBehaviour.Properties.of()));
	public static final Block CUT_RED_SANDSTONE = register("cut_red_sandstone", new Block(BlockBehaviour.Properties.of()));
	public static final Block SMOOTH_RED_SANDSTONE = register("smooth_red_sandstone", new Block(BlockBehaviour.Properties.of()));
	public static final Block TERRACOTTA = register("terracotta", new Block(BlockBehaviour.Properties.of()));
	/**
	 * Deepslate here has no states. In Minecraft it is a pillar block with an axis property, and
	 * so are basalt and polished basalt.
	 */
	public static final Block DEEPSLATE = register("deepslate", new Block(BlockBehaviour.Properties.of()));
	public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(BlockBehaviour.Properties.of()));
	public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", new Block(BlockBehaviour.Properties.of()));
	public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(BlockBehaviour.Properties.of()));
	public static final Block TUFF = register("tuff", new Block(BlockBehaviour.Properties.of()));
	public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(BlockBehaviour.Properties.of()));
	public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of()));
	public static final Block PALE_MOSS_BLOCK = register("pale_moss_block", new Block(BlockBehaviour.Properties.of()));
	public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of()));
	public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of()));
	public static final Block CRIMSON_NYLIUM = register("crimson_nylium", new Block(BlockBehaviour.Properties.of()));
	public static final Block WARPED_NYLIUM = register("warped_nylium", new Block(BlockBehaviour.Properties.of()));
	public static final Block SOUL_SAND = register("soul_sand", new Block(BlockBehaviour.Properties.of()));
	public static final Block SOUL_SOIL = register("soul_soil", new Block(BlockBehaviour.Properties.of()));
	public static final Block BASALT = register("basalt", new Block(BlockBehaviour.Properties.of()));
	public static final Block POLISHED_BASALT = register("polished_basalt", new Block(BlockBehaviour.Properties.of()));
	public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of()));
	public static final Block END_STONE = register("end_stone", new Block(BlockBehaviour.Properties.of()));
	public static final Block SCULK = register("sculk", new Block(BlockBehaviour.Properties.of()));
	public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(BlockBehaviour.Properties.of()));
	public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().lightLevel(3)));
	/**
	 * Farmland here is a plain Block with no moisture property. Minecraft's farmland carries a
	 * moisture level from 0 to 7.
	 */
	public static final Block FARMLAND = register("farmland", new Block(BlockBehaviour.Properties.of().noOcclusion().shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 0.9375, 1.0))));
	public static final Block WATER = register("water", new LiquidBlock(BlockBehaviour.Properties.of().noCollision().replaceable().liquid(() -> Fluids.WATER)));
	public static final Block LAVA = register("lava", new LiquidBlock(BlockBehaviour.Properties.of().noCollision().replaceable().lightLevel(15).liquid(() -> Fluids.LAVA)));
	public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block CHERRY_LEAVES = register("cherry_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block PALE_OAK_LEAVES = register("pale_oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block MANGROVE_LEAVES = register("mangrove_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block AZALEA_LEAVES = register("azalea_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new LeavesBlock(BlockBehaviour.Properties.of().noOcclusion().randomTicks()));
	public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().offsetType().shape(Shapes.box(0.125, 0.0, 0.125, 0.875, 0.8125, 0.875))));
	public static final Block FERN = register("fern", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().offsetType().shape(Shapes.box(0.125, 0.0, 0.125, 0.875, 0.8125, 0.875))));
	public static final Block SHORT_DRY_GRASS = register("short_dry_grass", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().offsetType().shape(Shapes.box(0.125, 0.0, 0.125, 0.875, 0.8125, 0.875))));
	public static final Block DEAD_BUSH = register("dead_bush", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().offsetType().shape(Shapes.box(0.125, 0.0, 0.125, 0.875, 0.8125, 0.875))));
	public static final Block BUSH = register("bush", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().offsetType().shape(Shapes.box(0.125, 0.0, 0.125, 0.875, 0.8125, 0.875))));
	public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(BlockBehaviour.Properties.of().noCollision().replaceable().offsetType()));
	public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(BlockBehaviour.Properties.of().noCollision().replaceable().offsetType()));
	public static final Block TALL_DRY_GRASS = register("tall_dry_grass", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().offsetType()));
	public static final Block FIREFLY_BUSH = register("firefly_bush", new Block(BlockBehaviour.Properties.of().noCollision().lightLevel(2).shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0))));
	public static final Block LEAF_LITTER = register("leaf_litter", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 0.0625, 1.0))));
	public static final Block PINK_PETALS = register("pink_petals", new Block(BlockBehaviour.Properties.of().noCollision().shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 0.0625, 1.0))));
	public static final Block WILDFLOWERS = register("wildflowers", new Block(BlockBehaviour.Properties.of().noCollision().shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 0.0625, 1.0))));
	public static final Block MOSS_CARPET = register("moss_carpet", new Block(BlockBehaviour.Properties.of().noOcclusion().shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 0.0625, 1.0))));
	public static final Block PALE_MOSS_CARPET = register("pale_moss_carpet", new Block(BlockBehaviour.Properties.of().noOcclusion().shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 0.0625, 1.0))));
	/**
	 * Snow has one fixed one-layer shape in this stub. Minecraft's snow has a layers property from
	 * 1 to 8, and its shape grows with the layer count.
	 */
	public static final Block SNOW = register("snow", new Block(BlockBehaviour.Properties.of().noOcclusion().replaceable().shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 0.125, 1.0))));
	public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of().noCollision().replaceable()));
	public static final Block GLOW_LICHEN = register("glow_lichen", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().lightLevel(7)));
	public static final Block HANGING_ROOTS = register("hanging_roots", new Block(BlockBehaviour.Properties.of().noCollision().replaceable()));
	public static final Block LILY_PAD = register("lily_pad", new Block(BlockBehaviour.Properties.of().noOcclusion().shape(Shapes.box(0.0625, 0.0, 0.0625, 0.9375, 0.09375, 0.9375))));
	public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().lightLevel(15)));
	public static final Block SOUL_FIRE = register("soul_fire", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().lightLevel(10)));
	public static final Block END_PORTAL = register("end_portal", new Block(BlockBehaviour.Properties.of().noCollision().lightLevel(15).shape(Shapes.box(0.0, 0.375, 0.0, 1.0, 0.75, 1.0))));
	public static final Block END_PORTAL_FRAME = register("end_portal_frame", new EndPortalFrameBlock(BlockBehaviour.Properties.of().lightLevel(1).shape(Shapes.box(0.0, 0.0, 0.0, 1.0, 0.8125, 1.0))));
	public static final Block CHORUS_FLOWER = register("chorus_flower", new ChorusFlowerBlock(BlockBehaviour.Properties.of().noOcclusion()));
	/**
	 * Each bud and the cluster here has one upward shape and no states. In Minecraft they carry a
	 * facing property, and their shape turns with it.
	 */
	public static final Block SMALL_AMETHYST_BUD = register("small_amethyst_bud", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(1).shape(Shapes.box(0.25, 0.0, 0.25, 0.75, 0.1875, 0.75))));
	public static final Block MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(2).shape(Shapes.box(0.1875, 0.0, 0.1875, 0.8125, 0.25, 0.8125))));
	public static final Block LARGE_AMETHYST_BUD = register("large_amethyst_bud", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(4).shape(Shapes.box(0.1875, 0.0, 0.1875, 0.8125, 0.3125, 0.8125))));
	public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(5).shape(Shapes.box(0.1875, 0.0, 0.1875, 0.8125, 0.4375, 0.8125))));
	/**
	 * Minecraft declares each dyed terracotta as its own constant, such as WHITE_TERRACOTTA. This
	 * stub instead groups the sixteen in a ColorSet, in dye order.
	 */
	public static final ColorSet DYED_TERRACOTTA = new ColorSet(
		register("white_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("orange_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("magenta_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("light_blue_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("yellow_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("lime_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("pink_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("gray_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("light_gray_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("cyan_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("purple_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("blue_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("brown_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("green_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("red_terracotta", new Block(BlockBehaviour.Properties.of())),
		register("black_terracotta", new Block(BlockBehaviour.Properties.of())));

	static {
		tag(BlockTags.LEAVES, OAK_LEAVES);
		tag(BlockTags.LEAVES, SPRUCE_LEAVES);
		tag(BlockTags.LEAVES, BIRCH_LEAVES);
		tag(BlockTags.LEAVES, JUNGLE_LEAVES);
		tag(BlockTags.LEAVES, ACACIA_LEAVES);
		tag(BlockTags.LEAVES, CHERRY_LEAVES);
		tag(BlockTags.LEAVES, DARK_OAK_LEAVES);
		tag(BlockTags.LEAVES, PALE_OAK_LEAVES);
		tag(BlockTags.LEAVES, MANGROVE_LEAVES);
		tag(BlockTags.LEAVES, AZALEA_LEAVES);
		tag(BlockTags.LEAVES, FLOWERING_AZALEA_LEAVES);
		tag(BlockTags.DIRT, DIRT);
		tag(BlockTags.DIRT, GRASS_BLOCK);
		tag(BlockTags.DIRT, PODZOL);
		tag(BlockTags.DIRT, COARSE_DIRT);
		tag(BlockTags.DIRT, MYCELIUM);
		tag(BlockTags.DIRT, ROOTED_DIRT);
		tag(BlockTags.DIRT, MOSS_BLOCK);
		tag(BlockTags.DIRT, PALE_MOSS_BLOCK);
		tag(BlockTags.DIRT, MUD);
		tag(BlockTags.DIRT, MUDDY_MANGROVE_ROOTS);
		tag(BlockTags.SAND, SAND);
		tag(BlockTags.SAND, RED_SAND);
		tag(BlockTags.FLOWERS, FLOWERING_AZALEA_LEAVES);
		tag(BlockTags.FLOWERS, PINK_PETALS);
		tag(BlockTags.FLOWERS, WILDFLOWERS);
		tag(BlockTags.FLOWERS, CHERRY_LEAVES);
		tag(BlockTags.TERRACOTTA, TERRACOTTA);
		tag(BlockTags.BASE_STONE_OVERWORLD, STONE);
		tag(BlockTags.BASE_STONE_OVERWORLD, DEEPSLATE);
		tag(BlockTags.BASE_STONE_OVERWORLD, TUFF);
		tag(BlockTags.BASE_STONE_NETHER, NETHERRACK);
		tag(BlockTags.BASE_STONE_NETHER, BASALT);
		tag(BlockTags.BASE_STONE_NETHER, BLACKSTONE);
		tag(BlockTags.REPLACEABLE_BY_TREES, SHORT_GRASS);
		tag(BlockTags.REPLACEABLE_BY_TREES, FERN);
		tag(BlockTags.REPLACEABLE_BY_TREES, TALL_GRASS);
		tag(BlockTags.REPLACEABLE_BY_TREES, LARGE_FERN);
		tag(BlockTags.REPLACEABLE_BY_TREES, DEAD_BUSH);
		tag(BlockTags.REPLACEABLE_BY_TREES, BUSH);
		tag(BlockTags.REPLACEABLE_BY_TREES, SHORT_DRY_GRASS);
		tag(BlockTags.REPLACEABLE_BY_TREES, TALL_DRY_GRASS);
		tag(BlockTags.REPLACEABLE_BY_TREES, VINE);
		tag(BlockTags.REPLACEABLE_BY_TREES, GLOW_LICHEN);
		tag(BlockTags.REPLACEABLE_BY_TREES, HANGING_ROOTS);
		tag(BlockTags.REPLACEABLE_BY_TREES, LEAF_LITTER);
		tag(BlockTags.REPLACEABLE_BY_TREES, PINK_PETALS);
		tag(BlockTags.REPLACEABLE_BY_TREES, WILDFLOWERS);
		tag(BlockTags.REPLACEABLE_BY_TREES, WATER);
		tag(BlockTags.REPLACEABLE_BY_TREES, FIREFLY_BUSH);
		tag(BlockTags.REPLACEABLE_BY_TREES, OAK_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, SPRUCE_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, BIRCH_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, JUNGLE_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, ACACIA_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, CHERRY_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, DARK_OAK_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, PALE_OAK_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, MANGROVE_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, AZALEA_LEAVES);
		tag(BlockTags.REPLACEABLE_BY_TREES, FLOWERING_AZALEA_LEAVES);
		for (Block block : DYED_TERRACOTTA.all()) {
			tag(BlockTags.TERRACOTTA, block);
		}
		// Every block except air, liquids, fire and the portal has a block item of the same id.
		Set<String> noItem = Set.of("air", "water", "lava", "fire", "soul_fire", "end_portal");
		// Only blocks already in the registry when this class initialises get an item here, so
		// blocks registered later by other classes get none. Minecraft registers block items in
		// its item class, and unlike this stub it gives air an item.
		for (Block block : BuiltInRegistries.BLOCK) {
			Identifier id = BuiltInRegistries.BLOCK.getKey(block);
			if (!noItem.contains(id.getPath()) && !BuiltInRegistries.ITEM.containsKey(id)) {
				Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block));
			}
		}
	}

	private Blocks() {
	}

	/** Loads this class (its constants register themselves). */
	public static void bootstrap() {
	}

	private static Block register(String name, Block block) {
		return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
	}

	/**
	 * Tags are bound in code at class initialisation in this stub. In Minecraft, block tags are
	 * loaded from data pack tag files, so they can change on reload.
	 */
	private static void tag(TagKey<Block> tag, Block block) {
		((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(tag, block);
	}

	/** One block per dye colour, in dye order (white first). */
	public static final class ColorSet {
		private final List<Block> blocks;

		ColorSet(Block... blocks) {
			this.blocks = List.of(blocks);
		}

		public List<Block> all() {
			return this.blocks;
		}

		public Block white() {
			return this.blocks.get(0);
		}

		public Block orange() {
			return this.blocks.get(1);
		}

		public Block magenta() {
			return this.blocks.get(2);
		}

		public Block yellow() {
			return this.blocks.get(4);
		}

		public Block pink() {
			return this.blocks.get(6);
		}

		public Block gray() {
			return this.blocks.get(7);
		}

		public Block cyan() {
			return this.blocks.get(9);
		}

		public Block purple() {
			return this.blocks.get(10);
		}

		public Block blue() {
			return this.blocks.get(11);
		}

		public Block brown() {
			return this.blocks.get(12);
		}

		public Block green() {
			return this.blocks.get(13);
		}

		public Block red() {
			return this.blocks.get(14);
		}

		public Block black() {
			return this.blocks.get(15);
		}
	}
}
