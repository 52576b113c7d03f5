/*
 * Pins down the matching rules that ShineSelector applies against ShineContext, and the
 * normalisation of ShineFeatureKey ids. The tests cover several cases: each non-empty category
 * must match while any one entry inside a category suffices, tags are compared with or without a
 * leading '#', and ids are trimmed, lower-cased and have spaces turned into underscores. They also
 * cover blank or null entries being dropped, the "*" wildcard, and the overloads that take
 * dimension, biome and tags as arguments.
 */
package com.quavolin.api.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The rule matching every rule, contribution and gate rests on: selectors against contexts, and feature ids. */
class ShineSelectorTest {
	/**
	 * The blocks and biomes categories are both set, so a context must match one entry from each
	 * list. " Minecraft:Oak Log " is stored as "minecraft:oak_log", as checked on the next line.
	 */
	private static final ShineSelector LOGS_IN_FORESTS = ShineSelector.builder()
		.blocks(List.of(" Minecraft:Oak Log ", "#minecraft:logs"))
		.biomes(List.of("minecraft:forest", "#minecraft:is_forest"))
		.build();

	@Test
	void everyCategoryMustMatchAndAnyEntryOfACategoryIsEnough() {
		assertEquals(Set.of("minecraft:oak_log", "#minecraft:logs"), LOGS_IN_FORESTS.blocks());
		assertFalse(LOGS_IN_FORESTS.global());
		assertTrue(LOGS_IN_FORESTS.matches(ShineContext.builder().block("minecraft:oak_log").biome("minecraft:forest").build()));
		// The block id is normalised on the context side as well. birch_forest is not listed, but
		// its tag "#minecraft:is_forest" satisfies the biome category.
		assertTrue(LOGS_IN_FORESTS.matches(ShineContext.builder().block("MINECRAFT:OAK LOG ").biome("minecraft:birch_forest")
			.biomeTags(List.of("#minecraft:is_forest")).build()));
		// The context tag "minecraft:logs" has no '#' and still matches the selector entry
		// "#minecraft:logs".
		assertTrue(LOGS_IN_FORESTS.matches(ShineContext.builder().block("minecraft:birch_log").blockTags(List.of("minecraft:logs"))
			.biome("minecraft:forest").build()));
		assertFalse(LOGS_IN_FORESTS.matches(ShineContext.builder().block("minecraft:oak_log").biome("minecraft:plains").build()));
		// A context without a block fails, because the blocks category is set and nothing can
		// match it.
		assertFalse(LOGS_IN_FORESTS.matches(ShineContext.builder().biome("minecraft:forest").build()));
		// A null context fails any selector with a category set, while GLOBAL matches even null.
		assertFalse(LOGS_IN_FORESTS.matches(null));
		assertTrue(ShineSelector.GLOBAL.matches(null));
	}

	@Test
	void aWildcardMatchesEvenMissingContentAndBlankEntriesLeaveASelectorGlobal() {
		// "*" accepts a context with no particle type at all, but the dimension category must
		// still match, which is why the overworld case fails.
		ShineSelector anyParticle = ShineSelector.builder().particleTypes(List.of("*")).dimensions(List.of("minecraft:the_end")).build();
		assertTrue(anyParticle.matches(ShineContext.builder().dimension("minecraft:the_end").build()));
		assertFalse(anyParticle.matches(ShineContext.builder().dimension("minecraft:overworld").particleType("minecraft:flame").build()));
		// A blank string and a null are both dropped, leaving no categories, so the selector is
		// global.
		ShineSelector blanks = ShineSelector.builder().blocks(java.util.Arrays.asList(" ", null)).build();
		assertTrue(blanks.global());
	}

	@Test
	void theWorldFormTakesDimensionAndBiomeFromItsArgumentsAndTheContentFromTheContext() {
		ShineContext log = ShineContext.builder().block("minecraft:oak_log").biome("minecraft:plains").dimension("minecraft:the_nether").build();
		// The dimension and biome arguments replace the context's own values: the context's biome
		// is plains and its dimension is the_nether, yet "minecraft:forest" from the arguments
		// matches. The block still comes from the context.
		assertTrue(LOGS_IN_FORESTS.matches("minecraft:overworld", "minecraft:forest", log));
		assertFalse(LOGS_IN_FORESTS.matches("minecraft:overworld", "minecraft:plains", log));
		assertTrue(LOGS_IN_FORESTS.matches("minecraft:overworld", "minecraft:dark_forest", Set.of("minecraft:is_forest"), log));
		assertTrue(LOGS_IN_FORESTS.matchesBlock(" Minecraft:Oak Log", Set.of()));
		assertTrue(LOGS_IN_FORESTS.matchesBlock("minecraft:spruce_log", Set.of("minecraft:logs")));
		// A null tag set is accepted and only the id is compared.
		assertFalse(LOGS_IN_FORESTS.matchesBlock("minecraft:stone", null));
	}

	@Test
	void featureIdsTakeTheShineNamespaceAndOnlyIncludeLetsShineRun() {
		// " Bloom " is trimmed and lower-cased, and receives the shine namespace because it has
		// none.
		assertEquals("shine:bloom", ShineFeatureKey.of(" Bloom ").id());
		assertEquals(ShineFeatureKey.of("shine:rim_light"), ShineFeatureKey.of("Rim Light"));
		// More than one colon, or a slash in the namespace, is rejected.
		assertThrows(IllegalArgumentException.class, () -> ShineFeatureKey.of("a:b:c"));
		assertThrows(IllegalArgumentException.class, () -> ShineFeatureKey.of("a/b:c"));
		// canonical maps the alias colored_lights to COLORED_LIGHTING, and maps null to ALL.
		assertEquals(ShineFeatures.COLORED_LIGHTING, ShineFeatures.canonical(ShineFeatureKey.of("colored_lights")));
		assertEquals(ShineFeatures.ALL, ShineFeatures.canonical(null));
		assertFalse(ShineRuleMode.INCLUDE.blocksShine());
		// Of the four modes shown, only INCLUDE lets Shine run.
		assertTrue(ShineRuleMode.SUPPRESS.blocksShine() && ShineRuleMode.CLAIM.blocksShine() && ShineRuleMode.EXCLUDE.blocksShine());
	}
}
