/*
 * Runs the preset stack manager against one booted example host. The tests run in a fixed order
 * because each one starts from the config files and the shine_preset_state.json file that the
 * previous test left. The tests check that bundled presets are listed and that a first start
 * records no edits. They check that applying a stack sets a bloom override, which can be undone or
 * cleared. They check that saving a changed config creates a renamable edit layer, and that
 * excluded features of a preset are skipped on apply. They check that presets and bloom defaults
 * from a resource pack apply on reload and are rolled back when removed.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preset stack, undo and clear, edit layers, feature exclusions, bundled and
 * resource-pack presets (with the pack's bloom defaults).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PresetStackTest {
	@TempDir
	static Path gameDir;
	/**
	 * The host is kept so that the resource-pack test can reload resources; config and presetDir
	 * are resolved once, after boot.
	 */
	static ExampleHost host;
	static Path config;
	static Path presetDir;

	@BeforeAll
	static void boot() {
		// This must be set before boot so that the host's config folder falls inside the temporary
		// game folder.
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		config = FabricLoader.getInstance().getConfigDir();
		presetDir = config.resolve("shine_presets");
	}

	/**
	 * Looks up the id among everything availableEntries lists for the preset folder, and returns
	 * null when no entry has that id.
	 */
	private static ShinePresetLibrary.Entry entry(String id) {
		return ShinePresetStateManager.availableEntries(presetDir).stream()
			.filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
	}

	private static List<ShinePresetLibrary.Entry> editLayers() {
		return ShinePresetStateManager.availableEntries(presetDir).stream()
			.filter(ShinePresetStateManager::isEditLayer).toList();
	}

	/**
	 * Picks the first feature of the entry whose section matches the given name, and throws if the
	 * entry has none.
	 */
	private static ShinePresetFeatureCatalog.Feature featureOf(ShinePresetLibrary.Entry entry, String section) {
		return ShinePresetFeatureCatalog.presentFeatures(entry).stream()
			.filter(feature -> section.equals(feature.section())).findFirst().orElseThrow();
	}

	/**
	 * The method returns null when no override exists for diamond ore, which the tests read as
	 * "the preset's bloom is not applied".
	 */
	private static Double diamondOreBloom() {
		return BloomConfig.get().sourceStrengthOverrides.get("minecraft:diamond_ore");
	}

	@Test
	@Order(1)
	void bundledPresetsAreListedAndAFreshStartHasNoEdits() {
		assertTrue(entry(ShinePresetLibrary.BASE_PRESET_ID).valid());
		assertTrue(entry("builtin:shining_ores").valid());
		// The config defaults are the base preset, so a first start records no edit layer.
		assertEquals(List.of(), editLayers());
		// A first start writes no state file, because nothing differs from the base preset.
		assertFalse(Files.exists(config.resolve("shine_preset_state.json")));
	}

	@Test
	@Order(2)
	void stackIsAppliedUndoneAndCleared() throws IOException {
		ShinePresetLibrary.Entry ores = entry("builtin:shining_ores");
		// The stack goes in with the base first and comes back from currentStack top first: [base,
		// ores] is reported as [ores, base].
		ShinePresetStateManager.saveAndApplyStack(List.of(ShinePresetLibrary.basePreset(), ores));
		// 100.0 is the diamond-ore strength that Shining Ores applies.
		assertEquals(100.0D, diamondOreBloom());
		assertTrue(Files.readString(config.resolve("shine_preset_state.json")).contains("builtin:shining_ores"));
		List<ShinePresetLibrary.Entry> stack = ShinePresetStateManager.currentStack(ShinePresetStateManager.availableEntries(presetDir));
		assertEquals(List.of("builtin:shining_ores", ShinePresetLibrary.BASE_PRESET_ID), stack.stream().map(ShinePresetLibrary.Entry::id).toList());

		// Undo restores the settings from before the last apply, and only one step can be undone.
		assertTrue(ShinePresetStateManager.undoLastApply());
		assertNull(diamondOreBloom());
		assertFalse(ShinePresetStateManager.canUndoLastApply());

		ShinePresetStateManager.saveAndApplyStack(List.of(ores));
		// Only the state file changes here, so currentStack reports the base preset alone; the
		// configs keep the ore override until the empty stack is applied below.
		ShinePresetStateManager.persistStackWithoutApplying(List.of());
		stack = ShinePresetStateManager.currentStack(ShinePresetStateManager.availableEntries(presetDir));
		assertEquals(List.of(ShinePresetLibrary.BASE_PRESET_ID), stack.stream().map(ShinePresetLibrary.Entry::id).toList());
		ShinePresetStateManager.saveAndApplyStack(List.of());
		assertNull(diamondOreBloom());
	}

	@Test
	@Order(3)
	void ownEditsBecomeALayerThatCanBeRenamedAndDeleted() {
		// The copy is changed, set, and then saved; the save records the difference from the base
		// as an edit layer.
		BloomConfig.Data bloom = BloomConfig.copy();
		bloom.threshold = 1.5D;
		BloomConfig.set(bloom);
		BloomConfig.save();
		List<ShinePresetLibrary.Entry> layers = editLayers();
		assertEquals(1, layers.size());
		ShinePresetLibrary.Entry layer = layers.get(0);
		assertTrue(layer.id().startsWith("local:edits:"));
		assertEquals("Your Edits 1", layer.name());
		// The layer holds only the changed threshold, not unchanged fields such as radius.
		assertEquals(1.5D, layer.root().getAsJsonObject("bloom").get("threshold").getAsDouble());
		assertFalse(layer.root().getAsJsonObject("bloom").has("radius"));

		// Names are trimmed and inner runs of spaces are collapsed, so "  Night   look " becomes
		// "Night look"; a blank name is refused with false.
		assertTrue(ShinePresetStateManager.renameEditLayer(layer.id(), "  Night   look "));
		assertEquals("Night look", editLayers().get(0).name());
		assertFalse(ShinePresetStateManager.renameEditLayer(layer.id(), "   "));

		assertTrue(ShinePresetStateManager.deleteEditLayer(layer.id()));
		assertEquals(List.of(), editLayers());
		// Deleting only works on edit layers; a built-in id returns false.
		assertFalse(ShinePresetStateManager.deleteEditLayer("builtin:shining_ores"));
		// After the layer is deleted, applying an empty stack returns the threshold to its
		// default.
		ShinePresetStateManager.saveAndApplyStack(List.of());
		assertEquals(BloomConfig.defaults().threshold, BloomConfig.get().threshold);
	}

	@Test
	@Order(4)
	void excludedFeaturesOfAPresetAreNotApplied() throws IOException {
		ShinePresetLibrary.Entry ores = entry("builtin:shining_ores");
		assertTrue(ShinePresetStateManager.canExcludeFeatures(ores));
		// The base preset cannot exclude features, while a bundled preset such as Shining Ores
		// can.
		assertFalse(ShinePresetStateManager.canExcludeFeatures(ShinePresetLibrary.basePreset()));
		ShinePresetFeatureCatalog.Feature bloomFeature = featureOf(ores, "bloom");
		ShinePresetFeatureCatalog.Feature coloredLightFeature = featureOf(ores, "coloredLight");
		// Unknown feature ids are dropped, so only the bloom feature is kept and written to the
		// state file.
		ShinePresetStateManager.setExcludedFeatures(ores, Set.of(bloomFeature.id(), "no_such_feature"));
		assertEquals(Set.of(bloomFeature.id()), ShinePresetStateManager.excludedFeatures(ores));
		assertTrue(Files.readString(config.resolve("shine_preset_state.json")).contains(bloomFeature.id()));
		ShinePresetStateManager.saveAndApplyStack(List.of(ores));
		// With bloom excluded, applying the preset leaves diamond ore without an override.
		assertNull(diamondOreBloom());

		// Excluding another feature leaves the preset's bloom in.
		ShinePresetStateManager.setExcludedFeatures(ores, Set.of(coloredLightFeature.id()));
		ShinePresetStateManager.saveAndApplyStack(List.of(ores));
		assertEquals(100.0D, diamondOreBloom());

		ShinePresetStateManager.setExcludedFeatures(ores, Set.of());
		ShinePresetStateManager.saveAndApplyStack(List.of(ores));
		assertEquals(100.0D, diamondOreBloom());
		ShinePresetStateManager.saveAndApplyStack(List.of());
	}

	@Test
	@Order(5)
	void resourcePackPresetsAreListedAndStackedAutomatically() throws IOException {
		// Pack presets are read from assets/<namespace>/shine/presets, and the pack's bloom
		// defaults are read from the sibling shine/bloom folder.
		Path presets = gameDir.resolve("resourcepacks/glowpack/assets/glowpack/shine/presets");
		Files.createDirectories(presets);
		Files.writeString(presets.resolve("soft_glow.json"), """
			{"schema": "shine-preset-v2", "name": "Soft Glow", "bloom": {"defaultNonLightStrength": 50.0}}
			""");
		Path bloom = Files.createDirectories(presets.resolveSibling("bloom"));
		// The torch strength is given as a bare number and the lantern strength as an object
		// holding strength; both forms are read.
		Files.writeString(bloom.resolve("torches.json"), "{\"sourceStrengthOverrides\": {\"minecraft:torch\": 750, \"minecraft:lantern\": {\"strength\": 80}}}");
		host.reloadResources();
		// Resource-pack bloom strengths share the config scale: 0..500, 100 being shader strength 1.
		assertEquals(500.0D, com.quavolin.client.resource.ShineResourceDefaults.bloomSourceStrength("minecraft:torch"));
		assertEquals(80.0D, com.quavolin.client.resource.ShineResourceDefaults.bloomSourceStrength("minecraft:lantern"));
		ShinePresetLibrary.Entry glow = ShinePresetLibrary.automaticResourcePackEntries().stream()
			.filter(entry -> entry.name().equals("Soft Glow")).findFirst().orElse(null);
		assertNotNull(glow);
		assertEquals(ShinePresetLibrary.SourceKind.RESOURCE_PRESET, glow.sourceKind());
		// The pack preset is stacked and applied on reload alone, with no call to
		// saveAndApplyStack.
		assertEquals(50.0D, BloomConfig.get().defaultNonLightStrength);

		// Removing the pack restores the settings from before it applied.
		Files.delete(presets.resolve("soft_glow.json"));
		host.reloadResources();
		assertEquals(List.of(), ShinePresetLibrary.automaticResourcePackEntries());
		// 0.0 is the default non-light strength that was in force before the pack applied.
		assertEquals(0.0D, BloomConfig.get().defaultNonLightStrength);
	}
}
