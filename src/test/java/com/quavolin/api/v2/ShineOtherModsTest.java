/*
 * Checks how the example host treats other mods found in a mods folder under a temporary game
 * directory. boot() writes that folder before startup: the bundled example caller, one mod whose
 * compat entrypoint throws, one whose entrypoint class does not exist, and an empty mod with the
 * id iris. It also writes an Iris settings file with shaders on. The host then starts once, and
 * both tests read the state that startup left behind. The second test rewrites the Iris settings
 * and ticks the host, so it changes state that the first test also reads.
 */
package com.quavolin.api.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.ShineSystem;
import com.quavolin.example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Other mods on the class path (a mods folder of its own): every shine:compat entrypoint is called once at start and one that
 * throws, or whose class is missing, is reported, not fatal; with Iris loaded, its active shader pack blocks bloom, post and rim light (built-in blocker).
 */
class ShineOtherModsTest {
	/**
	 * Static, so that one temporary game directory serves the single boot shared by both tests.
	 */
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	/** The entrypoint of the broken mod. */
	public static final class BrokenPlugin implements ShineCompatEntrypoint {
		/**
		 * Throws on every call, so its own registration never finishes and only the isolation of
		 * its failure can be checked.
		 */
		@Override
		public void register(ShineCompatRegistrar registrar) {
			throw new IllegalStateException("plugin broke");
		}
	}

	/**
	 * Writes the smallest fabric.mod.json the loader accepts, with the raw entrypoints JSON placed
	 * inside the object. An empty string gives a mod with no entrypoints, as used for iris.
	 */
	private static void mod(Path mods, String id, String entrypoints) throws IOException {
		Files.createDirectories(mods.resolve(id));
		Files.writeString(mods.resolve(id + "/fabric.mod.json"),
			"{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1.0.0\", \"entrypoints\": {" + entrypoints + "}}");
	}

	@BeforeAll
	static void boot() throws IOException {
		Path mods = gameDir.resolve("mods");
		Files.createDirectories(mods.resolve("shine_example_caller"));
		// Copies the real example caller from the project directory, so the test depends on being
		// run from the project root.
		Files.copy(Path.of("example/mods/shine_example_caller/fabric.mod.json"), mods.resolve("shine_example_caller/fabric.mod.json"));
		mod(mods, "broken_caller", "\"shine:compat\": [\"com.quavolin.api.v2.ShineOtherModsTest$BrokenPlugin\"]");
		mod(mods, "missing_caller", "\"shine:compat\": [\"com.example.MissingPlugin\"]");
		// A mod with the id iris and no entrypoints is enough to count as Iris being loaded; the
		// shader state comes from the properties file written next.
		mod(mods, "iris", "");
		Files.createDirectories(gameDir.resolve("config"));
		Files.writeString(gameDir.resolve("config/iris.properties"), "enableShaders=true\nshaderPack=Sunny.zip\n");
		// Both properties are set before ExampleHost.boot, because boot is the step that reads the
		// mods folder and the game directory.
		System.setProperty("shine.exampleMods", mods.toString());
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		host.tick();
	}

	@Test
	void aThrowingEntrypointIsReportedWhileTheOtherPluginsStillRegister() {
		// The expected message carries the exception text "plugin broke", so the failure is
		// reported with its cause instead of being thrown out of startup.
		assertTrue(ShineInteropApi.diagnostics().contains(new ShineInteropDiagnostic(ShineInteropDiagnostic.Severity.ERROR, "broken_caller",
			"entrypoint", "Compatibility entrypoint failed and was isolated: plugin broke")), ShineInteropApi.diagnostics().toString());
		// An entrypoint whose class is missing fails alone, too.
		assertTrue(ShineInteropApi.diagnostics().stream().anyMatch(d -> d.severity() == ShineInteropDiagnostic.Severity.ERROR
			&& d.ownerId().equals("missing_caller") && d.source().equals("entrypoint")), ShineInteropApi.diagnostics().toString());
		assertTrue(ShineInteropApi.diagnostics().contains(new ShineInteropDiagnostic(ShineInteropDiagnostic.Severity.INFO,
			"shine_example_caller", "entrypoint", "Registered Shine compatibility entrypoint")));
		// Fireflies being refused in mushroom fields shows that the example caller's rules still
		// apply after the two broken entrypoints failed.
		assertFalse(ShineInteropApi.isFeatureAllowed(ShineFeatures.FIREFLIES, ShineContext.builder().biome("minecraft:mushroom_fields").build()));
	}

	@Test
	void anActiveIrisShaderPackBlocksBloomPostAndRimLightUntilShadersAreSwitchedOff() throws Exception {
		// Each of the three systems must report exactly one blocker, the built-in Iris one,
		// quoting the pack name from the properties file.
		for (ShineSystem system : List.of(ShineSystem.BLOOM, ShineSystem.EXPERIMENTAL_POST, ShineSystem.RIM_LIGHT)) {
			assertEquals(List.of(new ShineCompatibilityApi.BlockerStatus("shine:iris_shader_pack", "Built-in", "Iris shader pack 'Sunny.zip' is active")),
				ShineCompatibilityApi.activeBlockers(system), system.name());
		}
		// Colored lighting is not among the systems the shader pack blocks.
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.COLORED_LIGHTING));

		Path settings = gameDir.resolve("config/iris.properties");
		Files.writeString(settings, "enableShaders=false\nshaderPack=Sunny.zip\n");
		// The file time is pushed 5000 ms forward so that it differs from the first write even
		// where the file system records coarse timestamps. The sleep then waits just over a second
		// before the tick that re-reads the state.
		Files.setLastModifiedTime(settings, FileTime.fromMillis(Files.getLastModifiedTime(settings).toMillis() + 5000));
		Thread.sleep(1100);
		host.tick();
		assertFalse(ShineCompatibilityApi.isSystemBlocked(ShineSystem.BLOOM));
		assertTrue(ShineCompatibilityApi.isSystemActive(ShineSystem.BLOOM));
	}
}
