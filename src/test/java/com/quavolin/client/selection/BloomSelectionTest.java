/*
 * Three tests on bloom sources. The first boots the host, installs overrides for a block, an
 * entity texture, a particle and a radius profile, and then reads strengths back. It checks
 * clamps, defaults, a render scope that hides sources while open, and that disabling bloom drops
 * them all. The second and third need no host: they check how BloomSourceEncoding packs strength,
 * mode and flags into packed light. They also check how it packs the material bits and vertex
 * light that Sodium uses, and that these values decode back without touching the light bytes or
 * the base material bits.
 */
package com.quavolin.client.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.api.v2.ShineRenderChannel;
import com.quavolin.api.v2.ShineRenderScope;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Per-block, entity-texture and particle strengths and their bit-packed light and material encoding. */
class BloomSelectionTest {
	@TempDir
	static Path gameDir;

	@Test
	void strengthsFollowOverridesThenDefaultsAndAreDroppedWhenBloomIsOff() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost.boot(System.out);
		BloomConfig.Data config = BloomConfig.copy();
		config.sourceStrengthOverrides.put("minecraft:stone", 250.0D);
		config.entityTextureStrengthOverrides.put("minecraft:textures/entity/creeper/creeper.png", 40.0D);
		config.particleStrengthOverrides.put("shine:firefly", 900.0D);
		config.sourceRadiusProfiles.put("minecraft:magma_block", 7);
		// set installs the edited copy, so every override takes effect for the reads that follow.
		BloomConfig.set(config);

		assertEquals(250.0D, BloomSelection.getBlockSourceStrength(Blocks.STONE.defaultBlockState()));
		assertEquals(100.0D, BloomSelection.getBlockSourceStrength(Blocks.MAGMA_BLOCK.defaultBlockState()), "light source default");
		assertEquals(0.0D, BloomSelection.getBlockSourceStrength(Blocks.DIRT.defaultBlockState()), "non-light default");
		// The magma profile is configured as 7 but reads back as 2, the upper clamp.
		assertEquals(2, BloomSelection.getBlockRadiusProfile(Blocks.MAGMA_BLOCK.defaultBlockState()), "profile clamps to 2");
		assertEquals(0, BloomSelection.getBlockRadiusProfile(Blocks.DIRT.defaultBlockState()), "no source, default radius");
		assertEquals(40.0D, BloomSelection.getEntityTextureSourceStrength("minecraft:textures/entity/creeper/creeper.png"));
		// The configured 900 is capped at 500, the largest strength read back.
		assertEquals(500.0D, BloomSelection.getParticleSourceStrength("shine:firefly"), "capped at 500");
		assertEquals(0.0D, BloomSelection.getParticleSourceStrength(""), "untyped particle");
		// A caller's render scope hides bloom sources only while it is open.
		try (ShineRenderScope scope = ShineInteropApi.openRenderScope("caller", ShineRenderChannel.BLOOM_SOURCE)) {
			assertEquals(0.0D, BloomSelection.getBlockSourceStrength(Blocks.END_PORTAL.defaultBlockState()), "inside a scope");
		}
		assertEquals(100.0D, BloomSelection.getBlockSourceStrength(Blocks.END_PORTAL.defaultBlockState()), "after the scope");

		config = BloomConfig.copy();
		config.enabled = false;
		BloomConfig.set(config);
		// Stone still has its 250 override, but with bloom disabled every strength reads 0.
		assertEquals(0.0D, BloomSelection.getBlockSourceStrength(Blocks.STONE.defaultBlockState()), "cache dropped on save");
	}

	@Test
	void packedLightKeepsLevelsAndCarriesStrengthModeAndRimFlag() {
		// Sky light 0xF0 sits in the high half and block light 0xA0 in the low half. Strength 0
		// leaves the value untouched.
		int light = 0x00F000A0;
		assertEquals(light, BloomSourceEncoding.encodePackedLight(light, 0.0D));
		// 100 = shader strength 1.0: mode 0, value 63 split over the low nibbles, encoded + rim flags.
		assertEquals(0x00F702A7 | 0x100, BloomSourceEncoding.encodePackedLight(light, 100.0D));
		// 500 = shader strength 5.0: code 192, mode 3 (bit 3 of both halves), value 63.
		assertEquals(0x00FF03AF, BloomSourceEncoding.encodePackedLight(light, 500.0D));
		// A tiny strength keeps the lowest step on.
		assertEquals(1, BloomSourceEncoding.encodePackedLight(light, 0.01D) & 0x7);
		// Light encoded without the rim flag keeps it off when encoded again.
		int unrimmed = (light & 0xFFFF0000) | 0x2A0;
		assertEquals(0, BloomSourceEncoding.encodePackedLight(unrimmed, 50.0D) & 0x100);
	}

	@Test
	void sodiumBitsStayInTheirFieldsAndKeepSodiumsOwn() {
		// Base bits 0b101 with strength 50 give source code 10, while strength 500 gives 31, all
		// five low bits set. The code is therefore capped, not simply proportional.
		int material = BloomSourceEncoding.encodeMaterialBits(0b101, 50.0D);
		assertEquals(10, BloomSourceEncoding.materialSourceCode(material));
		assertEquals(0b101, BloomSourceEncoding.baseMaterialBits(material));
		assertEquals(31, BloomSourceEncoding.materialSourceCode(BloomSourceEncoding.encodeMaterialBits(material, 500.0D)));
		// A radius profile of 9 and a shore-foam profile of 3 are written. Encoding the default
		// metadata then strips both and leaves only 0b101.
		material = BloomSourceEncoding.encodeMaterialRadiusProfile(material, 9);
		material = BloomSourceEncoding.encodeMaterialShoreFoamProfile(material, 3);
		assertEquals(0b101, BloomSourceEncoding.encodeMaterialDefaultMetadata(material));

		// 0x00F000F0 is full sky and block light.
		int vertexLight = 0x00F000F0;
		int encoded = BloomSourceEncoding.encodeSodiumPackedLightGrassBladeId(
			BloomSourceEncoding.encodeSodiumPackedLightBlockMotionProfile(
				BloomSourceEncoding.encodeSodiumPackedLightDefaultChunkMetadata(vertexLight), 5), 0x13);
		// The mask 0x00FF00FF keeps both light bytes; the low byte's bit 0 turning F0 into F1 is
		// the rim bit.
		assertEquals(0x00F000F1, encoded & 0x00FF00FF, "light bytes kept, rim bit set");
		// The motion profile 5 occupies bits 24 to 27.
		assertEquals(5, (encoded >>> 24) & 0xF);
		// The blade id 0x13 is 0b10011, and its low four bits, 3, occupy bits 28 to 31.
		assertEquals(0x3, (encoded >>> 28) & 0xF);
		// Bits 14 and 15 hold the blade's presence flag and the fifth id bit, 0x10.
		assertEquals(0xC000, encoded & 0xC000, "blade present and its high bit");
		// Resetting motion to 0, rim to false and the blade to -1 must return the original light
		// exactly. Blade id -1 therefore clears every blade bit.
		assertEquals(0x00F000F0, BloomSourceEncoding.encodeSodiumPackedLightGrassBladeId(
			BloomSourceEncoding.encodeSodiumPackedLightRimLightIncluded(
				BloomSourceEncoding.encodeSodiumPackedLightBlockMotionProfile(encoded, 0), false), -1));
	}
}
