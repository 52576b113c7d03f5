/*
 * Calls the mod's colour resolvers directly on one booted overworld level. It covers biome grass
 * and lava fog colours from the per-biome table, the entity flame colour pushed and popped around
 * a burning entity, per-block leaf colours through LeafBlockTintSource, and grass and lava noise.
 * Every change goes through configure, which edits and saves the object get returns, so settings
 * carry into later tests; several tests switch their features back off at the end for that reason.
 * Each feature is also checked while off, when the input colour must come back unchanged.
 */
package com.quavolin.client.experimental.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalBiomeColorResolver.Target;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.function.Consumer;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The values the tint mixins hand on (BiomeColorsMixin, BlockColorsLeafMixin's LeafBlockTintSource,
 * LavaFogEnvironmentColorMixin, FlameFeatureRendererFireTintMixin) go through the mod's resolvers: a configured
 * color or noise changes them, and with the feature off the vanilla color comes back.
 */
class WorldTintTest {
	@TempDir
	static Path gameDir;
	static ClientLevel level;
	/**
	 * The plains-profile checks rely on this position lying in minecraft:plains.
	 */
	static final BlockPos POS = new BlockPos(2, 64, 3);
	static final int VANILLA_GRASS = 0x91BD59;
	static final int VANILLA_LEAVES = 0x80A755;
	static final int VANILLA_LAVA_FOG = 0xFF991A00;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		host.setDimension(Level.OVERWORLD);
		level = host.client.level;
	}

	static void configure(Consumer<ExperimentalConfig> change) {
		ExperimentalConfig config = ExperimentalConfigManager.get();
		change.accept(config);
		ExperimentalConfigManager.setAndSave(config);
	}

	/** Plains get their own grass and lava colors in the per-biome table. */
	static void plainsProfile(ExperimentalConfig config) {
		// Starting from defaults leaves the profile's other fields at their default values; only
		// grass and lava are switched on here.
		ExperimentalConfig.BiomeColorProfile plains = ExperimentalConfig.BiomeColorProfile.defaults();
		plains.grassEnabled = true;
		plains.grassColor = 0x3366CC;
		plains.lavaEnabled = true;
		plains.lavaColor = 0x22AAFF;
		// put replaces any entry from an earlier call, so repeated calls leave one plains profile.
		config.biomeColors.put("minecraft:plains", plains);
	}

	@Test
	void aConfiguredBiomeColorReplacesTheVanillaGrassAndLavaColorsAndTheToggleRestoresThem() {
		configure(config -> {
			plainsProfile(config);
			config.biomeColorsEnabled = true;
		});
		assertEquals(0x3366CC, ExperimentalBiomeColorResolver.resolve(level, POS, VANILLA_GRASS, Target.GRASS));
		// Lava fog keeps its alpha and takes the biome's lava color.
		BlockState lava = Blocks.LAVA.defaultBlockState();
		assertEquals(0xFF22AAFF, ExperimentalLavaNoiseTint.applyArgb(level, POS, lava.getFluidState(), VANILLA_LAVA_FOG));
		// A burning entity standing there is drawn with the biome's lava color, and only while its flame is pushed.
		EntityRenderState burning = new EntityRenderState();
		// These coordinates fall inside block POS at (2, 64, 3), where the plains profile applies.
		burning.x = 2.5;
		burning.y = 64.0;
		burning.z = 3.5;
		burning.eyeHeight = 1.62F;
		// push returns the colour it replaced, and that value must go back to pop. After the pop,
		// the passed-in default 0xFFFFFFFF is returned again.
		int previous = ExperimentalFireTint.pushEntityFlameColor(burning);
		assertEquals(0xFF22AAFF, ExperimentalFireTint.currentEntityFlameArgb(0xFFFFFFFF));
		ExperimentalFireTint.popEntityFlameColor(previous);
		assertEquals(0xFFFFFFFF, ExperimentalFireTint.currentEntityFlameArgb(0xFFFFFFFF));

		configure(config -> config.biomeColorsEnabled = false);
		assertEquals(VANILLA_GRASS, ExperimentalBiomeColorResolver.resolve(level, POS, VANILLA_GRASS, Target.GRASS));
		assertEquals(VANILLA_LAVA_FOG, ExperimentalLavaNoiseTint.applyArgb(level, POS, lava.getFluidState(), VANILLA_LAVA_FOG));
		// With biome colours off, pushing the same entity leaves the flame colour at the default.
		previous = ExperimentalFireTint.pushEntityFlameColor(burning);
		assertEquals(0xFFFFFFFF, ExperimentalFireTint.currentEntityFlameArgb(0xFFFFFFFF));
		ExperimentalFireTint.popEntityFlameColor(previous);
	}

	@Test
	void aConfiguredLeafColorRecolorsThatLeafBlockOnly() {
		// Returns the same leaves colour for every state, so any other result must come from the
		// wrapper.
		BlockTintSource vanilla = state -> VANILLA_LEAVES;
		LeafBlockTintSource wrapped = new LeafBlockTintSource(vanilla);
		BlockState birch = Blocks.BIRCH_LEAVES.defaultBlockState();
		configure(config -> {
			ExperimentalConfig.LeafBlockColorProfile profile = ExperimentalConfig.LeafBlockColorProfile.defaults();
			profile.enabled = true;
			profile.color = 0xCC7722;
			// Only birch leaves get a profile, keyed by block id.
			config.leafBlockColors.put("minecraft:birch_leaves", profile);
			config.leafBlockColorsEnabled = true;
		});
		assertEquals(0xCC7722, wrapped.colorInWorld(birch, level, POS));
		// The state-only colour takes the profile colour as well as the in-world one.
		assertEquals(0xCC7722, wrapped.color(birch));
		// Not a leaves block: the source's own color passes through.
		assertEquals(VANILLA_LEAVES, wrapped.colorInWorld(Blocks.STONE.defaultBlockState(), level, POS));

		configure(config -> config.leafBlockColorsEnabled = false);
		assertEquals(VANILLA_LEAVES, wrapped.colorInWorld(birch, level, POS));
	}

	@Test
	void biomeNoiseShadesNeighbouringBlocksAlike() {
		configure(config -> {
			config.biomeColorsEnabled = false;
			config.biomeColorNoiseEnabled = true;
			config.biomeColorNoiseStrength = 1.0;
			// Patch strength 0 leaves only the wide layers that the neighbour comparison relies
			// on; it is reset to the default at the end.
			config.biomeColorNoisePatchStrength = 0.0;
		});
		// The default noise layers are 129 blocks wide, so one block along barely changes the shade.
		for (int x = 0; x < 16; x++) {
			int here = ExperimentalBiomeColorResolver.resolve(level, new BlockPos(x, 64, 3), VANILLA_GRASS, Target.GRASS);
			int next = ExperimentalBiomeColorResolver.resolve(level, new BlockPos(x + 1, 64, 3), VANILLA_GRASS, Target.GRASS);
			// Only the green byte (bits 8 to 15) is compared: each block and its +x neighbour,
			// from x 0 to 16, may differ by at most 4.
			assertTrue(Math.abs((here >> 8 & 0xFF) - (next >> 8 & 0xFF)) <= 4, "x " + x + ": " + Integer.toHexString(here) + " then " + Integer.toHexString(next));
		}
		configure(config -> {
			config.biomeColorNoiseEnabled = false;
			config.biomeColorNoisePatchStrength = ExperimentalConfig.defaults().biomeColorNoisePatchStrength;
		});
	}

	@Test
	void biomeNoiseVariesGrassFromPlaceToPlaceAndOffLeavesItVanilla() {
		configure(config -> {
			config.biomeColorsEnabled = false;
			config.biomeColorNoiseEnabled = true;
			config.biomeColorNoiseStrength = 1.0;
		});
		int here = ExperimentalBiomeColorResolver.resolve(level, POS, VANILLA_GRASS, Target.GRASS);
		// A far position must shade differently, while asking again at POS must return the same
		// value, so the noise is repeatable per position.
		int there = ExperimentalBiomeColorResolver.resolve(level, new BlockPos(-90, 64, 170), VANILLA_GRASS, Target.GRASS);
		assertNotEquals(here, there);
		assertEquals(here, ExperimentalBiomeColorResolver.resolve(level, POS, VANILLA_GRASS, Target.GRASS));

		configure(config -> config.biomeColorNoiseEnabled = false);
		assertEquals(VANILLA_GRASS, ExperimentalBiomeColorResolver.resolve(level, POS, VANILLA_GRASS, Target.GRASS));
	}

	@Test
	void lavaNoiseShadesLavaWithItsTwoColorsAndOffLeavesItVanilla() {
		BlockState lava = Blocks.LAVA.defaultBlockState();
		configure(config -> {
			config.biomeColorsEnabled = false;
			config.lavaNoiseEnabled = true;
			config.lavaNoiseStrength = 1.0;
			// Black and blue noise colours leave only blue in any blend, so masking out the blue
			// byte must leave just the 0xFF alpha.
			config.lavaNoiseColorA = 0x000000;
			config.lavaNoiseColorB = 0x0000FF;
		});
		int shaded = ExperimentalLavaNoiseTint.applyArgb(level, POS, lava.getFluidState(), VANILLA_LAVA_FOG);
		// Full strength: only the blend of the two noise colors is left (no red, no green), alpha kept.
		assertEquals(0xFF000000, shaded & 0xFFFFFF00);

		configure(config -> config.lavaNoiseEnabled = false);
		assertEquals(VANILLA_LAVA_FOG, ExperimentalLavaNoiseTint.applyArgb(level, POS, lava.getFluidState(), VANILLA_LAVA_FOG));
	}

	@Test
	void lavaNoiseInTheNormalLavaColorKeepsTheBiomeLavaBrightness() {
		BlockState lava = Blocks.LAVA.defaultBlockState();
		configure(config -> {
			plainsProfile(config);
			config.biomeColorsEnabled = true;
			config.lavaNoiseEnabled = true;
			config.lavaNoiseStrength = 1.0;
			// Both noise colours are the same value, so the blend is that value everywhere; the
			// result must still equal the plains lava colour with full alpha.
			config.lavaNoiseColorA = 0xFF6600;
			config.lavaNoiseColorB = 0xFF6600;
		});
		assertEquals(0xFF22AAFF, ExperimentalLavaNoiseTint.applyArgb(level, POS, lava.getFluidState(), VANILLA_LAVA_FOG));
		// Both features are switched back off so later tests start from vanilla lava.
		configure(config -> {
			config.biomeColorsEnabled = false;
			config.lavaNoiseEnabled = false;
		});
	}
}
