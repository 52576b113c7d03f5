/*
 * Boots one static host for the class in a temporary game directory and drives the v2 interop API
 * end to end: feature lookup, suppress, include, exclude and claim rules, render scopes, colored
 * and dynamic lights, weather providers and post passes. Rules and providers are evaluated on
 * host.tick() and post passes run on host.frame(), so each test registers, ticks or frames, then
 * asserts. host.handle commands move the client between dimensions and biomes or place blocks. The
 * host's state outlives each test, so several tests switch their conditions off or return to the
 * overworld before ending.
 */
package com.quavolin.api.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The v2 API as other mods use it, with the example caller mod loaded beside the host. */
class ShineInteropApiTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
	}

	/**
	 * A context carrying only a block id, for lookups keyed by block.
	 */
	private static ShineContext block(String id) {
		return ShineContext.builder().block(id).build();
	}

	/**
	 * True when any diagnostic from that owner contains the text; the whole list is searched, so
	 * messages recorded in earlier tests count too.
	 */
	private static boolean diagnosed(String owner, String text) {
		return ShineInteropApi.diagnostics().stream().anyMatch(d -> d.ownerId().equals(owner) && d.message().contains(text));
	}

	@Test
	void theExampleCallersEntrypointRegistersARuleAColoredLightAndAWeatherProvider() {
		// The example caller mod loads with the host, so its entrypoint has already run once boot
		// returns.
		assertTrue(diagnosed("shine_example_caller", "Registered Shine compatibility entrypoint"));
		ShineContext spores = ShineContext.builder().biome("minecraft:mushroom_fields").build();
		// The example rule suppresses fireflies by biome: mushroom fields are refused, plains are
		// not.
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.FIREFLIES, spores));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.FIREFLIES, ShineContext.builder().biome("minecraft:plains").build()));
		// coloredLights returns a list; the example's glow lichen light is the first entry.
		assertEquals(0x4FE0C0, ShineInteropApi.coloredLights(block("minecraft:glow_lichen")).getFirst().light().color());
		// A block named by a colored light also becomes a colored-light candidate.
		assertTrue(ShineInteropManager.coloredLightCandidateBlocks().contains(Blocks.GLOW_LICHEN));

		// In mushroom fields the spore_storm provider reports rain 0.7 after the next tick; back
		// in plains it reports 0.0.
		host.handle("biome minecraft:mushroom_fields");
		host.tick();
		assertEquals(0.7F, ShineWeatherInterop.rain(host.client.level), 1e-6F);
		// Report lines give owner, rule id, mode and feature; weather lines add the priority and
		// the rain with two decimals.
		String report = host.apiReport();
		assertTrue(report.contains("shine_example_caller spores_replace_fireflies: SUPPRESS shine:fireflies"), report);
		assertTrue(report.contains("shine_example_caller glow_lichen: blocks [minecraft:glow_lichen] color #4FE0C0"), report);
		assertTrue(report.contains("shine_example_caller spore_storm (priority 10): spore_storm rain 0.70"), report);
		assertTrue(report.contains("Shine compatibility diagnostics"), report);
		host.handle("biome minecraft:plains");
		host.tick();
		assertEquals(0.0F, ShineWeatherInterop.rain(host.client.level));
	}

	@Test
	void theFeatureCatalogAnswersByIdAndAlias() {
		List<ShineFeatureDescriptor> features = ShineInteropApi.features();
		// ALL leads the catalog and no key occurs twice.
		assertEquals(ShineFeatures.ALL, features.getFirst().key());
		assertEquals(features.size(), features.stream().map(ShineFeatureDescriptor::key).distinct().count());
		ShineFeatureDescriptor rim = ShineInteropApi.feature(ShineFeatures.RIM_LIGHT).orElseThrow();
		assertEquals("Rim Light", rim.displayName());
		// Rim light's only parent is post processing, so a rule on post processing reaches it.
		assertEquals(List.of(ShineFeatures.POST_PROCESSING), rim.parents());
		// The bare alias "rimlight" and the namespaced "shine:rimlight" both land on the same
		// descriptor.
		assertEquals(Optional.of(ShineFeatures.RIM_LIGHT), ShineInteropApi.resolveFeature("rimlight"));
		assertEquals(rim, ShineInteropApi.feature(ShineFeatureKey.of("shine:rimlight")).orElseThrow());
		assertEquals(Optional.of(ShineFeatures.ALL), ShineInteropApi.resolveFeature("master"));
		// Whitespace is trimmed and case is ignored.
		assertEquals(Optional.of(ShineFeatures.BLOOM), ShineInteropApi.resolveFeature(" Shine:Bloom "));
		assertEquals(Optional.empty(), ShineInteropApi.resolveFeature("shine:no_such_feature"));
		// An id with two colons is refused rather than split.
		assertEquals(Optional.empty(), ShineInteropApi.resolveFeature("a:b:c"));
		assertEquals(features.size(), ShineInteropApi.featureStates().size());
		// A key outside the catalog still gets a state, with the single reason "Unknown Shine
		// feature".
		assertEquals(List.of("Unknown Shine feature"), ShineInteropApi.featureState(ShineFeatureKey.of("other:thing")).reasons());
	}

	@Test
	void aSuppressRuleBlocksTheFeatureAndItsChildrenWhileActive() {
		AtomicBoolean active = new AtomicBoolean(true);
		// The owner id is normalized: " Busy Mod " becomes "busy_mod" (trimmed, lower-cased, space
		// to underscore).
		ShineCompatRegistrar registrar = ShineInteropApi.registrar(" Busy Mod ");
		assertEquals("busy_mod", registrar.ownerId());
		registrar.suppress("own_particles", ShineFeatures.LAVA_PARTICLES, active::get, "Busy Mod draws lava");
		registrar.suppress("own_camera", ShineFeatures.CAMERA, active::get, "Busy Mod moves the camera");
		host.tick();
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.LAVA_PARTICLES));
		// Embers are a child of lava particles, so the parent's rule blocks them; fog effects sit
		// under neither rule.
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.LAVA_EMBERS));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.FOG_FX));
		// Experimental post has two parents, post processing and camera: a rule on either reaches it.
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.EXPERIMENTAL_POST));
		// Bloom stays allowed: the camera rule reaches experimental post but not post processing,
		// its shared parent with bloom.
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.BLOOM));
		ShineFeatureState state = ShineInteropApi.featureState(ShineFeatures.LAVA_EMBERS);
		assertTrue(state.suppressed());
		assertFalse(state.active());
		// Only the lava rule reaches embers, so only its reason is listed.
		assertEquals(List.of("Busy Mod draws lava"), state.reasons());
		assertTrue(ShineInteropApi.rules().stream().anyMatch(rule -> rule.ownerId().equals("busy_mod") && rule.ruleId().equals("own_particles")));

		active.set(false);
		host.tick();
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.LAVA_EMBERS));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.EXPERIMENTAL_POST));
		// Once the supplier returns false, neither busy_mod rule is listed by rules().
		assertTrue(ShineInteropApi.rules().stream().noneMatch(rule -> rule.ownerId().equals("busy_mod")));
	}

	@Test
	void aSuppressedFeatureIsSwitchedOffInTheEffectiveConfigOnlyAndOnlyWhereItsRuleMatches() {
		ExperimentalConfig config = ExperimentalConfigManager.get();
		// Fog effects are switched on and saved first, so the checks below see the rule turn them
		// off rather than a default.
		config.fogFxEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		AtomicBoolean active = new AtomicBoolean(true);
		ShineCompatRegistrar registrar = ShineInteropApi.registrar("fog_mod");
		registrar.suppress("own_fog", ShineFeatures.FOG_FX, active::get, "Fog Mod draws fog");
		registrar.suppress("no_fog_in_nether", ShineFeatures.FOG_FX, ShineSelector.builder().dimensions(List.of("minecraft:the_nether")).build(),
			() -> true, "Fog Mod owns nether fog");
		host.tick();
		// fastConfig is the effective copy the rule edits; get() and configuredEnabled keep the
		// saved value true.
		assertFalse(ExperimentalConfigManager.fastConfig().fogFxEnabled);
		assertTrue(ExperimentalConfigManager.get().fogFxEnabled);
		assertTrue(ShineInteropApi.featureState(ShineFeatures.FOG_FX).configuredEnabled());

		// With own_fog inactive only the nether rule is left, and the overworld does not match it.
		active.set(false);
		host.tick();
		assertTrue(ExperimentalConfigManager.fastConfig().fogFxEnabled);
		host.handle("dimension minecraft:the_nether");
		host.tick();
		// The nether rule's condition is always true, so its dimension selector alone decides: off
		// in the nether, on again after the move back.
		assertFalse(ExperimentalConfigManager.fastConfig().fogFxEnabled);
		host.handle("dimension minecraft:overworld");
		host.tick();
		assertTrue(ExperimentalConfigManager.fastConfig().fogFxEnabled);
	}

	@Test
	void contextualRulesDecideSpawnsAndContentClaimBeforeExcludeBeforeInclude() {
		ShineCompatRegistrar registrar = ShineInteropApi.registrar("content_mod");
		ShineSelector amethyst = ShineSelector.builder().blocks(List.of("minecraft:amethyst_cluster")).build();
		ShineSelector logs = ShineSelector.builder().blocks(List.of("#minecraft:logs")).build();
		ShineSelector nether = ShineSelector.builder().dimensions(List.of("minecraft:the_nether")).build();
		// Logs get both an include and an exclude rule, to show which of the two wins.
		registrar.include("glow_amethyst", ShineFeatures.BLOOM, amethyst, "amethyst glows");
		registrar.include("glow_logs", ShineFeatures.BLOOM, logs, "logs glow");
		registrar.exclude("no_glow_logs", ShineFeatures.BLOOM, logs, "but not logs");
		registrar.claim("own_nether_rays", ShineFeatures.NETHER_RAYS, nether, () -> true, "Content Mod draws nether rays");
		host.tick();

		// Amethyst matches the include rule only.
		assertEquals(ShineContentDecision.INCLUDE, ShineInteropApi.contentDecision(ShineFeatures.BLOOM, block("minecraft:amethyst_cluster")));
		// The tag is supplied on the context, where the selector's "#minecraft:logs" matches it.
		ShineContext oakLog = ShineContext.builder().block("minecraft:oak_log").blockTags(List.of("#minecraft:logs")).build();
		// Both log rules match oak log and the exclude wins over the include.
		assertEquals(ShineContentDecision.EXCLUDE, ShineInteropApi.contentDecision(ShineFeatures.BLOOM, oakLog));
		// No rule matches stone, so the decision is DEFAULT.
		assertEquals(ShineContentDecision.DEFAULT, ShineInteropApi.contentDecision(ShineFeatures.BLOOM, block("minecraft:stone")));
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.BLOOM, oakLog));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.BLOOM, block("minecraft:amethyst_cluster")));
		// Without a block in the context the log rules do not match and bloom stays allowed.
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.BLOOM));

		ShineContext inNether = ShineContext.builder().dimension("minecraft:the_nether").build();
		// The claim's selector matches the nether, so the decision is CLAIMED and spawning there
		// is refused.
		assertEquals(ShineContentDecision.CLAIMED, ShineInteropApi.contentDecision(ShineFeatures.NETHER_RAYS, inNether));
		assertFalse(ShineInteropApi.canSpawn(ShineFeatures.NETHER_RAYS, inNether));
		// The string overload takes dimension, biome and a third argument, here null; the nether
		// dimension is enough to match.
		assertFalse(ShineInteropApi.canSpawn(ShineFeatures.NETHER_RAYS, "minecraft:the_nether", "minecraft:basalt_deltas", null));
		assertTrue(ShineInteropApi.canSpawn(ShineFeatures.NETHER_RAYS, "minecraft:overworld", "minecraft:plains", null));
		// The context-free state is not claimed, because the claim is bound to the nether
		// selector.
		assertFalse(ShineInteropApi.featureState(ShineFeatures.NETHER_RAYS).claimed());
		// The claim is the single rule active for nether rays in the nether context.
		assertEquals(1, ShineInteropApi.activeRules(ShineFeatures.NETHER_RAYS, inNether).size());
	}

	@Test
	void theModsOwnSpawnersAndSoundsAskTheSameGatesWithTheBlockAndBiomeAtTheSource() {
		ShineCompatRegistrar registrar = ShineInteropApi.registrar("emitter_mod");
		registrar.suppress("no_steam_on_magma", ShineFeatures.LAVA_STEAM,
			ShineSelector.builder().blocks(List.of("minecraft:magma_block")).build(), () -> true, "Emitter Mod steams magma");
		registrar.suppress("no_nether_ash", ShineFeatures.GLOWING_ASH,
			ShineSelector.builder().biomes(List.of("#minecraft:is_nether")).build(), () -> true, "Emitter Mod owns nether ash");
		registrar.suppress("quiet_cicadas", ShineFeatures.SOUND,
			ShineSelector.builder().sounds(List.of("shine:cicada_ambient")).build(), () -> true, "Emitter Mod plays cicadas");
		host.tick();
		// The host places magma at (2, 63, 2); the block selector is checked at the queried
		// position, so one step east is allowed.
		BlockPos magma = new BlockPos(2, 63, 2);
		host.handle("block 2 63 2 minecraft:magma_block");
		var level = host.client.level;
		assertFalse(ShineSpawnInterop.allowsAt(ShineFeatures.LAVA_STEAM, level, magma));
		assertTrue(ShineSpawnInterop.allowsAt(ShineFeatures.LAVA_STEAM, level, magma.east()));
		// allowsAny stays true: the only steam rule is bound to magma, so the feature is not
		// blocked everywhere.
		assertTrue(ShineSpawnInterop.allowsAny(ShineFeatures.LAVA_STEAM));
		// Glowing ash is allowed in the overworld, whose biome is not in #minecraft:is_nether.
		assertTrue(ShineSpawnInterop.allowsAt(ShineFeatures.GLOWING_ASH, level, magma));
		// The rule is set on the SOUND feature with a cicada sound selector: cicada playback is
		// refused, while deep dark playback, a different sound, passes.
		assertFalse(ShineSoundInterop.allowsPlayback(ShineFeatures.CICADA_SOUNDS, level, magma, BloomMod.CICADA_AMBIENT_SOUND));
		assertTrue(ShineSoundInterop.allowsPlayback(ShineFeatures.DEEP_DARK_SOUNDS, level, magma, BloomMod.DEEP_DARK_AMBIENT_SOUND));

		host.handle("dimension minecraft:the_nether");
		host.tick();
		// After the move to the nether the same position fails the nether-biome rule.
		assertFalse(ShineSpawnInterop.allowsAt(ShineFeatures.GLOWING_ASH, host.client.level, magma));
		// Back to the overworld for the tests that follow.
		host.handle("dimension minecraft:overworld");
		host.tick();
	}

	@Test
	void badRegistrationsAreReportedAndDropped() {
		ShineCompatRegistrar registrar = ShineInteropApi.registrar("sloppy_mod");
		// The second "twice" is the one dropped: the kept rule is the inactive aurora one, so
		// rainbow stays allowed although the dropped condition was always true.
		registrar.suppress("twice", ShineFeatures.AURORA, () -> false, "first");
		registrar.suppress("twice", ShineFeatures.RAINBOW, () -> true, "second");
		// An unknown feature key and a null condition each give a diagnostic and no rule, so
		// aurora stays allowed.
		registrar.suppress("unknown", ShineFeatureKey.of("shine:no_such_feature"), () -> true, "x");
		registrar.registerRule("no_condition", ShineRuleMode.SUPPRESS, ShineFeatures.AURORA, ShineSelector.GLOBAL, null, () -> "x");
		host.tick();
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.RAINBOW));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.AURORA));
		assertTrue(diagnosed("sloppy_mod", "Ignored duplicate compatibility rule ID 'twice'"));
		assertTrue(diagnosed("sloppy_mod", "unknown feature shine:no_such_feature"));
		assertTrue(diagnosed("sloppy_mod", "active callback is null"));
	}

	@Test
	void renderScopesSuppressTheirChannelsOnTheirThreadUntilTheOutermostCloses() throws Exception {
		assertTrue(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE));
		// outer covers bloom source and particles and is opened through the API directly; inner is
		// opened through a registrar for the same owner.
		ShineRenderScope outer = ShineInteropApi.openRenderScope("scope_mod", List.of(ShineRenderChannel.BLOOM_SOURCE, ShineRenderChannel.PARTICLES));
		try (ShineRenderScope inner = ShineInteropApi.registrar("scope_mod").openRenderScope(List.of(ShineRenderChannel.BLOOM_SOURCE))) {
			// Inside both scopes bloom source is blocked on this thread.
			assertFalse(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE));
			AtomicBoolean otherThread = new AtomicBoolean();
			// A new thread sees the channel allowed: a scope applies only on the thread that
			// opened it.
			Thread thread = new Thread(() -> otherThread.set(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE)));
			thread.start();
			thread.join();
			assertTrue(otherThread.get());
		}
		// Closing inner leaves outer open, so bloom source stays blocked; rim mask was never in a
		// scope.
		assertFalse(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE));
		assertTrue(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.RIM_MASK));
		// Closing from another thread is refused: particles stay blocked and a diagnostic is
		// recorded.
		Thread closer = new Thread(outer::close);
		closer.start();
		closer.join();
		assertFalse(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.PARTICLES));
		assertTrue(diagnosed("scope_mod", "must be closed on the thread that opened them"));
		// The first close on the opening thread releases both channels; the second close changes
		// nothing and does not throw.
		outer.close();
		outer.close();
		assertTrue(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE));
		assertTrue(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.PARTICLES));
	}

	@Test
	void coloredLightBloomRimAndTerrainContributionsReachTheirQueries() {
		ShineCompatRegistrar registrar = ShineInteropApi.registrar("light_mod");
		ShineSelector lantern = ShineSelector.builder().blocks(List.of("light_mod:lantern")).build();
		registrar.registerColoredLight("red", lantern, new ShineColoredLight(0xFF0000, 4.0F, 3.0F));
		registrar.registerColoredLight("blue", lantern, new ShineColoredLight(0x0000FF, 8.0F, 1.0F));
		registrar.registerColoredLight("everywhere", ShineSelector.GLOBAL, new ShineColoredLight(0xFFFFFF, 8.0F, 1.0F));
		// Two lights match the lantern; "everywhere" is refused because a static light needs a
		// block or block-tag selector, so it neither lights stone nor adds a third.
		assertEquals(2, ShineInteropApi.coloredLights(block("light_mod:lantern")).size());
		assertEquals(List.of(), ShineInteropApi.coloredLights(block("minecraft:stone")));
		// The expected value fits a blend weighted by the third argument, 3 for red and 1 for
		// blue: red 0xFF·3/4 ≈ 0xBF, blue 0xFF·1/4 ≈ 0x40, the larger second argument 8 and the
		// summed third 4.
		assertEquals(new ShineColoredLight(0xBF0040, 8.0F, 4.0F), ShineInteropManager.combinedColoredLight(block("light_mod:lantern")));
		// With no light matching, the combined light is null.
		assertNull(ShineInteropManager.combinedColoredLight(block("minecraft:stone")));
		assertTrue(diagnosed("light_mod", "static definitions require a block or block-tag selector"));

		registrar.registerBloomSource("flames", ShineSelector.builder().particleTypes(List.of("minecraft:flame")).build(), 12.0F);
		registrar.registerRimMaskSource("zombies", ShineSelector.builder().entityTypes(List.of("minecraft:zombie")).build());
		ShineContext flame = ShineContext.builder().particleType("minecraft:flame").build();
		// A flame particle gets the registered strength 12 from base 1.0; smoke keeps the base.
		assertEquals(12.0, ShineInteropApi.bloomSourceStrength(1.0, flame));
		assertEquals(1.0, ShineInteropApi.bloomSourceStrength(1.0, ShineContext.builder().particleType("minecraft:smoke").build()));
		// The zombie is included in the rim mask despite the default of false; the cow keeps the
		// default.
		assertTrue(ShineInteropApi.rimMaskIncluded(false, ShineContext.builder().entityType("minecraft:zombie").build()));
		assertFalse(ShineInteropApi.rimMaskIncluded(false, ShineContext.builder().entityType("minecraft:cow").build()));
		try (ShineRenderScope ignored = ShineInteropApi.openRenderScope("light_mod", ShineRenderChannel.BLOOM_SOURCE)) {
			// While a bloom source scope is open the strength is 0, whatever the sources say.
			assertEquals(0.0, ShineInteropApi.bloomSourceStrength(1.0, flame));
		}

		registrar.registerTerrainVisibility("glow_mask", ShineRenderChannel.BLOOM_SOURCE_VISIBILITY, "lightMask.rg", "LIGHT_MOD_MASK");
		// "pos.xg" mixes the xyzw and rgba swizzle sets and is refused; "wrong_channel" names a
		// channel that is not a visibility one; only glow_mask is kept.
		registrar.registerTerrainVisibility("mixed_swizzle", ShineRenderChannel.SCENE_VISIBILITY, "pos.xg", "");
		registrar.registerTerrainVisibility("wrong_channel", ShineRenderChannel.BLOOM_SOURCE, "mask", "");
		assertEquals(List.of(new ShineTerrainVisibilityContribution("light_mod", "glow_mask", ShineRenderChannel.BLOOM_SOURCE_VISIBILITY,
			"lightMask.rg", "LIGHT_MOD_MASK")), ShineInteropApi.terrainVisibilityContributions().stream()
			.filter(contribution -> contribution.ownerId().equals("light_mod")).toList());
		assertTrue(diagnosed("light_mod", "invalid GLSL symbol/swizzle"));
		assertTrue(diagnosed("light_mod", "channel is not a visibility channel"));
	}

	@Test
	void dynamicLightAndWeatherProvidersAreSampledOncePerTickAndAFailingOneIsDisabled() {
		ShineCompatRegistrar registrar = ShineInteropApi.registrar("sky_mod");
		AtomicInteger lightSamples = new AtomicInteger();
		// The supplier counts its calls; its second light has a NaN first coordinate and a null
		// light, and is dropped with a "non-finite position" diagnostic.
		registrar.registerDynamicLights("torches", () -> {
			lightSamples.incrementAndGet();
			return List.of(new ShineDynamicLight(1.0, 65.0, 2.0, new ShineColoredLight(0xFFAA00, 7.0F, 1.0F)),
				new ShineDynamicLight(Double.NaN, 65.0, 2.0, null));
		});
		// ShineWeatherState here carries id, rain, thunder and wind, as the assertions below read
		// them back.
		AtomicReference<ShineWeatherState> storm = new AtomicReference<>(new ShineWeatherState("storm", 0.9F, 0.5F, 2.0F));
		// Priorities are 20, 15 and 30; the higher wins, so broken would rank first, but it fails
		// on its first call and is then skipped.
		registrar.registerWeatherProvider("storm", 20, storm::get);
		AtomicReference<ShineWeatherState> drizzle = new AtomicReference<>(new ShineWeatherState("drizzle", 0.2F, 0.0F, 0.0F));
		registrar.registerWeatherProvider("drizzle", 15, drizzle::get);
		AtomicInteger brokenCalls = new AtomicInteger();
		registrar.registerWeatherProvider("broken", 30, () -> {
			brokenCalls.incrementAndGet();
			throw new IllegalStateException("no sky");
		});
		int before = lightSamples.get();
		host.tick();
		host.tick();
		// Two ticks, two samples: the supplier is called once per tick.
		assertEquals(before + 2, lightSamples.get());
		// The failing provider was called only once over both ticks.
		assertEquals(1, brokenCalls.get());
		assertTrue(diagnosed("sky_mod", "Provider 'broken' failed and was disabled for this session: no sky"));
		assertTrue(diagnosed("sky_mod", "non-finite position"));
		List<ShineDynamicLightSample> lights = ShineInteropApi.dynamicLights().stream().filter(s -> s.ownerId().equals("sky_mod")).toList();
		assertEquals(1, lights.size());
		assertEquals(0xFFAA00, lights.getFirst().light().light().color());
		// Storm at priority 20 wins over drizzle at 15.
		assertEquals(0.9F, ShineWeatherInterop.rain(host.client.level));
		assertEquals(0.5F, ShineWeatherInterop.thunder(host.client.level));
		assertEquals(2.0F, ShineWeatherInterop.wind());
		// Looking up "Drizzle" finds the "drizzle" state despite the different case.
		assertEquals(0.2F, ShineInteropManager.externalWeatherIntensity("Drizzle"));

		// With storm returning null it drops out and drizzle's 0.2 rain takes over, while
		// drizzle's state stays listed.
		storm.set(null);
		host.tick();
		assertEquals(0.2F, ShineWeatherInterop.rain(host.client.level));
		assertNotNull(ShineInteropApi.weatherStates().stream().filter(w -> w.providerId().equals("drizzle")).findFirst().orElse(null));
		// Clearing drizzle as well leaves no provider weather for later tests.
		drizzle.set(null);
		host.tick();
	}

	@Test
	void postPassesRunInPhaseAndPriorityOrderInsideTheirScopeAndAFailingPassIsDisabled() {
		ShineCompatRegistrar registrar = ShineInteropApi.registrar("post_mod");
		List<String> ran = new ArrayList<>();
		// Phases run BEFORE_SCENE_POST, AFTER_SHINE, FINAL; within a phase the lower priority runs
		// first (-5, 0, 10), and -100 in FINAL still runs last.
		registrar.registerPostPass("late", ShinePostPhase.AFTER_SHINE, 10, List.of(), context -> ran.add("late"));
		registrar.registerPostPass("early", ShinePostPhase.AFTER_SHINE, -5, List.of(ShineRenderChannel.BLOOM_SOURCE),
			context -> ran.add("early " + ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE) + " " + context.width()));
		registrar.registerPostPass("final", ShinePostPhase.FINAL, -100, List.of(), context -> ran.add("final"));
		registrar.registerPostPass("first", ShinePostPhase.BEFORE_SCENE_POST, 100, List.of(), context -> ran.add("first"));
		AtomicInteger brokenRuns = new AtomicInteger();
		registrar.registerPostPass("broken", ShinePostPhase.AFTER_SHINE, 0, List.of(ShineRenderChannel.PARTICLES), context -> {
			brokenRuns.incrementAndGet();
			throw new IllegalStateException("bad shader");
		});
		// postPasses() lists the passes already in that run order.
		assertEquals(List.of("first", "early", "broken", "late", "final"), ShineInteropApi.postPasses().stream()
			.filter(pass -> pass.ownerId().equals("post_mod")).map(ShinePostPass::passId).toList());

		// Each frame runs the phases in order around Shine's own passes.
		host.frame();
		// "broken" never appears in the list, because its action only counts and throws.
		host.frame();
		int width = host.client.getWindow().getWidth();
		// Inside "early" bloom source reads false because the pass runs within a scope over its
		// own channel list; the context width equals the window's.
		assertEquals(List.of("first", "early false " + width, "late", "final", "first", "early false " + width, "late", "final"), ran);
		// Broken ran once, in the first frame, and was skipped in the second.
		assertEquals(1, brokenRuns.get());
		assertTrue(diagnosed("post_mod", "Pass 'broken' failed and was disabled for this session: bad shader"));
		// The throwing pass's particles scope was closed despite the exception, and early's bloom
		// source scope closed after it ran.
		assertTrue(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.PARTICLES));
		assertTrue(ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE));
	}
}
