/*
 * Drives the compatibility rules through one booted example host whose temporary game directory is
 * shared by every test in the class. Config rules change by rewriting the rules array of the
 * existing file and asking the manager to reload. A host tick then runs before the interop and
 * compatibility APIs are asked about allowed, claimed and blocked features and about diagnostics.
 * Resource-pack rules come instead from JSON files placed under a pack folder and are picked up by
 * reloading the host's resources. Because this state is static, tests that add config rules save
 * an empty list before they finish.
 */
package com.quavolin.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.ShineSystem;
import com.quavolin.api.v2.ShineContentDecision;
import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.api.v2.ShineRuleStatus;
import com.quavolin.client.config.ShineAtomicFiles;
import com.quavolin.example.ExampleHost;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules file shine_compatibility.json (created, edited, reloaded) and resource-pack rules reloaded with the resources. */
class ShineCompatibilityRulesFileTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		// Set before booting so that ShineCompatibilityManager.configPath resolves under the
		// temporary directory, as the path check in the first test expects.
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
	}

	/**
	 * Reads the file fresh from disk on each call, so it shows whatever the manager or the last
	 * save wrote.
	 */
	private static JsonObject readRulesFile() throws IOException {
		return JsonParser.parseString(Files.readString(ShineCompatibilityManager.configPath())).getAsJsonObject();
	}

	/** Writes the rules as the rules screen does (atomically, keeping a backup), then reloads them as it does. */
	private static void saveRules(String rulesJson) throws IOException {
		// Keeps the other top-level keys (schema, featureIds, examples) and replaces only the
		// rules array, so the file keeps the shape the manager created.
		JsonObject root = readRulesFile();
		root.add("rules", JsonParser.parseString(rulesJson));
		// Goes through ShineAtomicFiles so the previous content becomes the backup; the
		// damaged-file test depends on that backup holding the second-to-last save.
		ShineAtomicFiles.writeUtf8(ShineCompatibilityManager.configPath(), writer -> writer.write(root.toString()));
		ShineCompatibilityManager.reloadConfigRules();
	}

	/**
	 * Rules from the config file carry the source 'Config rule'; rules from resource packs and the
	 * API are filtered out.
	 */
	private static List<ShineRuleStatus> configRules() {
		return ShineInteropApi.rules().stream().filter(rule -> rule.source().equals("Config rule")).toList();
	}

	/**
	 * Substring match on messages from config rules only, so resource-pack diagnostics with
	 * similar text do not count.
	 */
	private static boolean diagnosed(String text) {
		return ShineInteropApi.diagnostics().stream().anyMatch(d -> d.source().equals("Config rule") && d.message().contains(text));
	}

	@Test
	void theRulesFileIsCreatedWithHelpAndDisabledExamplesAndEditedRulesApplyAfterAReload() throws IOException {
		Path file = ShineCompatibilityManager.configPath();
		assertEquals(gameDir.resolve("config/shine_compatibility.json").toAbsolutePath(), file.toAbsolutePath());
		JsonObject root = readRulesFile();
		assertEquals("shine-compatibility-v2", root.get("schema").getAsString());
		assertEquals("Bloom", root.getAsJsonObject("featureIds").get("shine:bloom").getAsString());
		// A freshly created file ships two examples but an empty rules array, so nothing applies
		// until the player adds rules.
		assertEquals(2, root.getAsJsonArray("examples").size());
		assertEquals(new JsonArray(), root.getAsJsonArray("rules"));
		assertEquals(List.of(), configRules());

		// The six rules cover a claim gated on a loaded mod, a rule gated on mods that are not
		// loaded, a legacy rule using systems and targets, an invalid mode, a rule with no known
		// feature, and a disabled rule.
		saveRules("""
			[{"id": "caller_owns_rain", "modId": "shine_example_caller", "mode": "Ownership", "features": ["custom_rain"]},
			 {"id": "absent_renderer", "mods": "no_such_mod, other_missing_mod", "features": "shine:bloom"},
			 {"id": "legacy", "systems": ["Rim-Light"], "targets": "sky, clouds_of_doom", "reason": "Legacy rule"},
			 {"id": "bad_mode", "features": "bloom", "mode": "include"},
			 {"id": "nothing_known", "features": ["not_a_feature"]},
			 {"id": "switched_off", "enabled": false, "features": "bloom"}]""");
		// Queries follow a host tick, as after every reload in this class.
		host.tick();

		// The claim rule makes CUSTOM_RAIN not allowed, CLEARING_RAIN claimed and the content
		// decision CLAIMED, so a mode spelled 'Ownership' is taken as a claim.
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.CUSTOM_RAIN));
		assertTrue(ShineInteropApi.featureState(ShineFeatures.CLEARING_RAIN).claimed());
		assertEquals(ShineContentDecision.CLAIMED, ShineInteropApi.contentDecision(ShineFeatures.CUSTOM_RAIN, ShineContext.EMPTY));
		// absent_renderer lists only mods that are not loaded, so its bloom rule stays inactive.
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.BLOOM));
		// The legacy keys still work: 'Rim-Light' under systems and 'sky' under targets both block
		// their systems, and the blocker's owner id is the rule id prefixed with 'config:'.
		assertTrue(ShineCompatibilityApi.isSystemBlocked(ShineSystem.RIM_LIGHT));
		assertTrue(ShineCompatibilityApi.isSystemBlocked(ShineSystem.SKY));
		assertEquals(List.of(new ShineCompatibilityApi.BlockerStatus("config:legacy", "Config rule", "Legacy rule")),
			ShineCompatibilityApi.activeBlockers(ShineSystem.RIM_LIGHT));
		// An active rule gated on a mod records why it applies, naming the loaded mod.
		assertTrue(configRules().stream().anyMatch(rule -> rule.ownerId().equals("config:caller_owns_rain")
			&& rule.reason().equals("mod 'shine_example_caller' is loaded")));
		// An unknown target is only reported; the rule keeps its known targets, as the sky block
		// above shows.
		assertTrue(diagnosed("Ignored unknown feature target 'clouds_of_doom' in rule 'legacy'"));
		assertTrue(diagnosed("Ignored rule 'bad_mode': mode must be 'suppress' or 'claim'"));
		assertTrue(diagnosed("Rule 'nothing_known' does not list any known feature targets"));
		// A rule with enabled false and a rule with an invalid mode produce no rule status at all.
		assertTrue(configRules().stream().noneMatch(rule -> rule.ownerId().contains("switched_off") || rule.ownerId().contains("bad_mode")));

		// Saving an empty list and reloading drops the rules and their diagnostics again.
		saveRules("[]");
		// After the empty save the blocks, the claims and the unknown-target diagnostic are all
		// gone, so diagnostics are rebuilt on each reload rather than piled up.
		host.tick();
		assertEquals(List.of(), configRules());
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.RIM_LIGHT));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.CUSTOM_RAIN));
		assertFalse(diagnosed("clouds_of_doom"));
	}

	@Test
	void aDamagedRulesFileFallsBackToItsBackupAndAFileMissingKeysIsCompleted() throws IOException {
		Path file = ShineCompatibilityManager.configPath();
		// Two saves leave the 'keep' rules as the backup generation and the 'backup_rule' rules as
		// the current file.
		saveRules("[{\"id\": \"keep\", \"features\": \"aurora\"}]");
		saveRules("[{\"id\": \"backup_rule\", \"features\": \"rainbow\"}]");
		// With the file damaged, the reload falls back to the backup, so aurora is suppressed and
		// rainbow is allowed again.
		Files.writeString(file, "{ not json", StandardCharsets.UTF_8);
		ShineCompatibilityManager.reloadConfigRules();
		host.tick();
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.AURORA));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.RAINBOW));

		// A file holding only rules still loads; the reload adds the missing keys and keeps its
		// single rule.
		Files.writeString(file, "{\"rules\": [{\"id\": \"bare\", \"features\": \"lightning_flash\"}]}", StandardCharsets.UTF_8);
		ShineCompatibilityManager.reloadConfigRules();
		host.tick();
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.LIGHTNING_FLASH));
		// Aurora is allowed again because the current file is read now, not the backup.
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.AURORA));
		JsonObject completed = readRulesFile();
		assertEquals("shine-compatibility-v2", completed.get("schema").getAsString());
		assertEquals(1, completed.getAsJsonArray("rules").size());
		// Clears the rules so the other tests in the class start without them.
		saveRules("[]");
	}

	@Test
	void resourcePackRulesLoadOnResourceReloadAndBadOnesAreReported() throws IOException {
		// Rules are read from assets/<namespace>/shine/compatibility inside a pack folder under
		// resourcepacks; here both the pack and the namespace are compat_pack.
		Path rules = gameDir.resolve("resourcepacks/compat_pack/assets/compat_pack/shine/compatibility");
		Files.createDirectories(rules);
		Files.writeString(rules.resolve("rules.json"), """
			{"schema": "shine-compat-v2",
			 "featureRules": [{"id": "no_mist_in_swamps", "feature": "mist", "selector": {"biomes": ["minecraft:swamp"]}},
			                  {"id": "wrong_family", "feature": "mist", "mode": "include"}],
			 "contentRules": [{"id": "glowing_sculk", "feature": "bloom", "mode": "include", "selector": {"block": "minecraft:sculk"}},
			                  {"id": "bad_selector", "feature": "bloom", "selector": {"blocks": [1, 2]}}]}""");
		// A root that is an array is reported as an error for the whole file.
		Files.writeString(rules.resolve("broken.json"), "[1, 2]");
		// requiredMods names a mod that is not loaded, so the file is skipped with an INFO
		// diagnostic and its bloom rule never applies.
		Files.writeString(rules.resolve("needs_mod.json"), "{\"requiredMods\": \"no_such_mod\", \"featureRules\": [{\"feature\": \"bloom\"}]}");
		host.reloadResources();

		// The biome selector narrows the suppression: in the same dimension mist is off in swamp
		// and stays on in plains.
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.MIST, "minecraft:overworld", "minecraft:swamp", null));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.MIST, "minecraft:overworld", "minecraft:plains", null));
		// A content rule may use mode include and matches on the block in the context; the same
		// mode is rejected in featureRules.
		assertEquals(ShineContentDecision.INCLUDE,
			ShineInteropApi.contentDecision(ShineFeatures.BLOOM, ShineContext.builder().block("minecraft:sculk").build()));
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.BLOOM));
		// Pack rules take the pack id as owner and an id made of namespace, file path and rule id,
		// joined by ':' and '#'.
		assertTrue(ShineInteropApi.rules().stream().anyMatch(rule -> rule.ownerId().equals("compat_pack")
			&& rule.ruleId().equals("compat_pack:shine/compatibility/rules.json#no_mist_in_swamps")));
		List<String> problems = ShineInteropApi.diagnostics().stream().filter(d -> d.ownerId().equals("compat_pack"))
			.map(d -> d.severity() + " " + d.message()).toList();
		assertTrue(problems.contains("ERROR Ignored rule 'wrong_family': mode 'include' is not valid in featureRules"), problems.toString());
		assertTrue(problems.contains("ERROR Ignored rule 'bad_selector': selector field 'blocks' must be a string or string array"));
		assertTrue(problems.contains("ERROR Root must be a JSON object"));
		assertTrue(problems.contains("INFO Skipped because required mods are not loaded"));

		// A later reload reads the packs again: removed files take their rules and diagnostics with them.
		Files.delete(rules.resolve("rules.json"));
		// Deleting rules.json and reloading lifts the swamp suppression and drops that file's
		// diagnostics.
		host.reloadResources();
		assertTrue(ShineInteropApi.isFeatureAllowed(ShineFeatures.MIST, "minecraft:overworld", "minecraft:swamp", null));
		assertTrue(ShineInteropApi.diagnostics().stream().noneMatch(d -> d.message().contains("wrong_family")));
	}
}
