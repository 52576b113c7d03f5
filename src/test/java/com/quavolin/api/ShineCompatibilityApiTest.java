/*
 * Boots one static example host for the class in a temporary game directory and drives it with
 * host.tick() between registering a blocker and reading its effect, because blocker suppliers are
 * sampled on ticks, not at query time. The host outlives each test, so a blocker registered in one
 * test is still there in the next; the first two tests switch their suppliers off at the end to
 * leave their systems free.
 */
package com.quavolin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The v1 API: blockers registered by other mods, the system states and the diagnostic report. */
class ShineCompatibilityApiTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		// Set before boot so the host writes its files under the JUnit temporary directory.
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
	}

	@Test
	void aBlockerStopsItsSystemWhileActiveAndShowsInTheStatesAndReport() {
		assertTrue(ShineCompatibilityApi.isAvailable());
		assertEquals(FabricLoader.getInstance().getModContainer("shine").orElseThrow().getMetadata().getVersion().getFriendlyString(),
			ShineCompatibilityApi.shineVersion());
		assertTrue(ShineCompatibilityApi.isShineEnabled());
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.ALL));
		AtomicBoolean active = new AtomicBoolean(true);
		// The reason here is given as a supplier; the shortcut below takes a plain string.
		ShineCompatibilityApi.registerBlocker("other_renderer", ShineSystem.COLORED_LIGHTING, active::get, () -> "Other Renderer owns the lights");
		host.tick();
		assertTrue(ShineCompatibilityApi.isSystemBlocked(ShineSystem.COLORED_LIGHTING));
		assertFalse(ShineCompatibilityApi.isSystemActive(ShineSystem.COLORED_LIGHTING));
		// A v1 blocker is also seen by the v2 feature API.
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.COLORED_LIGHTING));
		assertEquals(Optional.of("Other Renderer owns the lights"), ShineCompatibilityApi.firstBlockReason(ShineSystem.COLORED_LIGHTING));
		// activeBlockers reports the owner, the source tag "Java API" for blockers registered
		// through this class, and the reason text.
		assertEquals(List.of(new ShineCompatibilityApi.BlockerStatus("other_renderer", "Java API", "Other Renderer owns the lights")),
			ShineCompatibilityApi.activeBlockers(ShineSystem.COLORED_LIGHTING));
		ShineCompatibilityApi.SystemState all = ShineCompatibilityApi.systemState(ShineSystem.ALL);
		// ALL reads as blocked while any one system, here colored lighting, is blocked, although
		// bloom itself stays free.
		assertTrue(all.blocked());
		assertTrue(ShineCompatibilityApi.systemStates().stream()
			.anyMatch(state -> state.system() == ShineSystem.COLORED_LIGHTING && state.blocked() && !state.active()));
		// The report is passed as the failure message so a mismatch prints the whole text.
		assertTrue(ShineCompatibilityApi.diagnosticReport().contains("Colored Lighting: BLOCKED"), ShineCompatibilityApi.diagnosticReport());
		assertTrue(ShineCompatibilityApi.diagnosticReport().contains("  - Java API | other_renderer | Other Renderer owns the lights"));
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.BLOOM));

		// The supplier is sampled once per client tick: switching it off frees the system at the next tick.
		active.set(false);
		host.tick();
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.COLORED_LIGHTING));
		assertTrue(ShineCompatibilityApi.isSystemActive(ShineSystem.COLORED_LIGHTING));
		assertTrue(ShineCompatibilityApi.diagnosticReport().contains("Colored Lighting: ACTIVE"));
	}

	@Test
	void thePostProcessingShortcutBlocksBloomPostAndRimLightButNothingElse() {
		AtomicBoolean active = new AtomicBoolean(true);
		// The shortcut reaches exactly these three systems, each with the same reason "Recording".
		ShineCompatibilityApi.registerPostProcessingBlocker("capture_mod", active::get, "Recording");
		host.tick();
		for (ShineSystem system : List.of(ShineSystem.BLOOM, ShineSystem.EXPERIMENTAL_POST, ShineSystem.RIM_LIGHT)) {
			assertEquals(List.of("Recording"), ShineCompatibilityApi.blockReasons(system), system.name());
		}
		// Sky and the master switch lie outside the shortcut's reach.
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.SKY));
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.MASTER));
		active.set(false);
		host.tick();
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.BLOOM));
	}

	@Test
	void aBlockerWithoutOwnerOrSystemsIsRefused() {
		// Unlike v2 registrations, which are diagnosed and dropped, bad v1 arguments throw at
		// once: a blank owner, an empty system list, or a null supplier.
		assertThrows(IllegalArgumentException.class, () -> ShineCompatibilityApi.registerBlocker(" ", ShineSystem.BLOOM, () -> true, "x"));
		assertThrows(IllegalArgumentException.class, () -> ShineCompatibilityApi.registerBlocker("mod", List.of(), () -> true, "x"));
		assertThrows(IllegalArgumentException.class,
			() -> ShineCompatibilityApi.registerBlocker("mod", ShineSystem.BLOOM, null, "x"));
	}

	@Test
	void aThrowingBlockerIsReportedAndStopsBlocking() {
		// The supplier throws on the first tick; the failure appears in the v2 diagnostics under
		// its owner and shading stays unblocked.
		ShineCompatibilityApi.registerBlocker("flaky_mod", ShineSystem.SHADING, () -> {
			throw new IllegalStateException("boom");
		}, "never");
		host.tick();
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.SHADING));
		assertTrue(ShineInteropApi.diagnostics().stream().anyMatch(diagnostic -> diagnostic.ownerId().equals("flaky_mod")
			&& diagnostic.message().contains("boom")));
	}

	@Test
	void systemIdsFromRuleFilesAreNormalized() {
		// fromId trims, ignores case and treats '-' and ' ' like '_'; "rimlight" finds nothing
		// here, whereas the v2 feature lookup accepts it as an alias.
		assertEquals(Optional.of(ShineSystem.RIM_LIGHT), ShineSystem.fromId(" Rim-Light "));
		assertEquals(Optional.of(ShineSystem.EXPERIMENTAL_POST), ShineSystem.fromId("experimental post"));
		assertEquals(Optional.empty(), ShineSystem.fromId("rimlight"));
		assertEquals(Optional.empty(), ShineSystem.fromId(""));
		assertEquals(Optional.empty(), ShineSystem.fromId(null));
	}
}
