/*
 * Boots one example game host into a temporary game folder and drives the mod's config screens
 * through it. Each test first sets a window size, opens a page with setScreen, and then checks its
 * widgets, a drawn frame, clicks, wheel scrolling or Esc navigation. The pages for the main test
 * come from reflection over PAGE_CLASSES plus a hand-written list of factories with other
 * signatures. Every test shares the static host, so the open screen and window left by one test
 * carry into the next.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.example.ExampleHost;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Every effect page opens through the create form its card, hub or search entry uses: the page is
 * set as the open screen (so it is initialised at 427x240) and one frame is drawn. And
 * every studio search entry opens its page through the studio, and Esc leads back to the studio.
 */
class EffectPageOpensTest {
	/**
	 * A static TempDir is created once for the class, before boot runs, so every test works in the
	 * same game folder.
	 */
	@TempDir
	static Path gameDir;
	/**
	 * Assigned once in boot and used by every test and helper; not reset between tests.
	 */
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		// Fabric's game-directory property must be set before the host boots, or the loader's
		// folders would not sit inside the temporary folder.
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
	}

	/** Sets the window size (GUI scale 2); the open screen is laid out again. */
	private static void window(int width, int height) {
		// The real window is created with GUI scale 2.0, which matches the halving on the next
		// line.
		host.client.setWindow(new Window(width, height, 2.0D));
		// The GUI gets the scaled size, for example 854x480 gives 427x240 and 1920x1080 gives
		// 960x540; the open screen is laid out again at that size.
		host.client.gui.resize(width / 2, height / 2);
	}

	/** Every public static X.anything(Screen, ExperimentalConfig, ExperimentalConfig) page factory in the package. */
	static Stream<Arguments> pages() throws Exception {
		// Each entry pairs a display name ("Class.method") with a Supplier, so the page is only
		// built inside the test, after the window has been set.
		List<Arguments> pages = new ArrayList<>();
		Package pkg = EffectPageOpensTest.class.getPackage();
		for (String name : PAGE_CLASSES) {
			// Only methods declared on the named class are scanned, not inherited ones; a name
			// that does not resolve makes Class.forName throw and fails the whole source.
			for (Method method : Class.forName(pkg.getName() + "." + name).getDeclaredMethods()) {
				// The return type must be exactly Screen, not a subclass, and the parameters must
				// be exactly (Screen, ExperimentalConfig, ExperimentalConfig) in that order; any
				// other overload is skipped.
				if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())
					&& method.getReturnType() == Screen.class
					&& List.of(method.getParameterTypes()).equals(List.of(Screen.class, ExperimentalConfig.class, ExperimentalConfig.class))) {
					// Each call of the supplier builds a fresh TitleScreen parent and two fresh
					// default drafts.
					pages.add(Arguments.of(name + "." + method.getName(), (Supplier<Screen>) () -> {
						try {
							return (Screen) method.invoke(null, new TitleScreen(), ExperimentalConfig.defaults(), ExperimentalConfig.defaults());
						} catch (ReflectiveOperationException e) {
							// Supplier cannot throw checked exceptions. An exception thrown inside
							// the factory arrives as InvocationTargetException, a
							// ReflectiveOperationException, so it also surfaces here wrapped.
							throw new IllegalStateException(e);
						}
					}));
				}
			}
		}
		// Unlike the reflected factories, these hand-listed suppliers share this one parent and
		// this one colored-light config.
		Screen parent = new TitleScreen();
		ColoredLightConfig colored = ColoredLightConfig.defaults();
		pages.add(Arguments.of("BloomConfigScreen.create", (Supplier<Screen>) () -> BloomConfigScreen.create(parent, "minecraft:glowstone")));
		pages.add(Arguments.of("ColoredLightConfigScreen.create", (Supplier<Screen>) () -> ColoredLightConfigScreen.create(parent, "minecraft:torch")));
		pages.add(Arguments.of("ColoredLightAnimationConfigScreen.create",
			(Supplier<Screen>) () -> ColoredLightAnimationConfigScreen.create(parent, "minecraft:torch", colored, null)));
		pages.add(Arguments.of("DynamicLightConfigScreen.create", (Supplier<Screen>) () -> DynamicLightConfigScreen.create(parent)));
		pages.add(Arguments.of("RimLightConfigScreen.create", (Supplier<Screen>) () -> RimLightConfigScreen.create(parent, "minecraft:stone")));
		pages.add(Arguments.of("ShadingConfigScreen.create", (Supplier<Screen>) () -> ShadingConfigScreen.create(parent)));
		pages.add(Arguments.of("CustomParticlesConfigScreen.create", (Supplier<Screen>) () -> CustomParticlesConfigScreen.create(parent)));
		// The selector pages get one preselected id and a callback that ignores the chosen ids.
		pages.add(Arguments.of("CustomParticleSelectorScreen.biomes",
			(Supplier<Screen>) () -> CustomParticleSelectorScreen.biomes(parent, List.of("minecraft:plains"), ids -> { })));
		pages.add(Arguments.of("CustomParticleSelectorScreen.blocks",
			(Supplier<Screen>) () -> CustomParticleSelectorScreen.blocks(parent, List.of("minecraft:stone"), ids -> { })));
		// The bulk-apply page gets a button label, a title, two biome ids, empty extra lists and a
		// no-op callback.
		pages.add(Arguments.of("ExperimentalBiomeBulkApplyScreen.create", (Supplier<Screen>) () -> ExperimentalBiomeBulkApplyScreen.create(parent,
			Component.literal("Copy"), "Plains", List.of("minecraft:plains", "minecraft:desert"), List.of(), Set.of(), (ids, options) -> { })));
		return pages.stream();
	}

	/**
	 * "{0}" makes the "Class.method" string the name shown for each case.
	 */
	@ParameterizedTest(name = "{0}")
	@MethodSource("pages")
	void pageOpensAndDraws(String name, Supplier<Screen> factory) {
		// The smallest usual window: 854x480, so the page is laid out at 427x240.
		window(854, 480);
		// The factory runs after the resize, so the page's constructor and init both see the
		// 427x240 GUI.
		Screen page = factory.get();
		host.client.gui.setScreen(page);
		// A page that replaces itself during init fails here, not later.
		assertSame(page, host.client.gui.screen(), name + " did not stay open");
		assertFalse(page.renderables().isEmpty(), name + " has no widgets");
		// Drawing one frame makes any exception thrown while rendering fail the case.
		host.frame();
	}

	/** A page scrolled to its end and then enlarged is laid out at once at its new, smaller offset. */
	@Test
	void enlargingAScrolledPageLaysItOutAtTheClampedOffset() {
		// The small window gives the page the most content below the fold, so it has the largest
		// scroll range.
		window(854, 480);
		Screen page = ExperimentalDesertDustParticlesConfigScreen.create(new TitleScreen(), ExperimentalConfig.defaults(), ExperimentalConfig.defaults());
		host.client.gui.setScreen(page);
		// Forty downward wheel steps from the page centre, each followed by a frame, move the page
		// to its end of scroll.
		for (int i = 0; i < 40; i++) {
			page.mouseScrolled(page.width / 2.0D, page.height / 2.0D, 0.0D, -1.0D);
			host.frame();
		}
		// At 960x540 more content fits, so the largest allowed offset shrinks and the page must
		// clamp its offset while it is laid out again.
		window(1920, 1080);
		// Each widget is recorded as "label@y", so a change in either the text or the vertical
		// position shows up.
		List<String> shown = page.renderables().stream().map(w -> w.getMessage().getString() + "@" + w.getY()).toList();
		// A second layout at the same size and offset places the same widgets.
		window(1920, 1080);
		// If the first resize had laid out at the old, larger offset and only clamped afterwards,
		// the positions would differ between the two lists.
		assertEquals(shown, page.renderables().stream().map(w -> w.getMessage().getString() + "@" + w.getY()).toList());
	}

	/** Every search entry of the studio, run as a click on its result row runs it, opens its page; Esc leads back. */
	@Test
	void everyStudioSearchEntryOpensItsPageAndEscapeReturnsToTheStudio() throws ReflectiveOperationException {
		window(854, 480);
		// Creating the studio may first open an acknowledgement screen; clicking its continue
		// button leads on to the studio.
		host.client.gui.setScreen(ShineConfigScreen.create(new TitleScreen()));
		if (!(host.client.gui.screen() instanceof ShineConfigScreen)) {
			host.click("shine.menu_acknowledgement.continue");
		}
		ShineConfigScreen studio = (ShineConfigScreen) host.client.gui.screen();
		// The private list of search entries is read by reflection; each entry is expected to have
		// path() and action() accessors.
		Field field = ShineConfigScreen.class.getDeclaredField("studioSearchEntries");
		field.setAccessible(true);
		List<String> failures = new ArrayList<>();
		int opened = 0;
		// The field is read again on every pass, so the loop follows whatever list the studio
		// holds at that moment.
		for (int i = 0; i < ((List<?>) field.get(studio)).size(); i++) {
			Object entry = ((List<?>) field.get(studio)).get(i);
			Method path = entry.getClass().getDeclaredMethod("path");
			Method action = entry.getClass().getDeclaredMethod("action");
			path.setAccessible(true);
			action.setAccessible(true);
			// The entry's path names it in any failure message.
			String name = (String) path.invoke(entry);
			try {
				((Runnable) action.invoke(entry)).run();
				if (host.client.gui.screen() != studio) {
					opened++;
					host.frame();
					// Up to three Esc presses, stopping as soon as the studio is back, so a page
					// opened two screens deep can still return.
					for (int presses = 0; presses < 3 && host.client.gui.screen() != studio; presses++) {
						host.key("ESCAPE");
					}
					if (host.client.gui.screen() != studio) {
						failures.add(name + ": Esc left " + host.client.gui.screen());
						// The studio is reopened, so the next entry starts from it whatever went
						// wrong.
						host.client.gui.setScreen(studio);
					}
				}
			} catch (RuntimeException e) {
				// Runtime errors are collected rather than thrown, so one run reports every broken
				// entry.
				failures.add(name + ": " + e);
				host.client.gui.setScreen(studio);
			}
		}
		assertTrue(failures.isEmpty(), String.join("\n", failures));
		// The count guards against a pass in which few entries actually switched screens.
		assertTrue(opened > 90, "only " + opened + " entries opened a page");
	}

	/** On a usual window a hub's feature cards fit above the footer, so a click anywhere on Back leads back. */
	@ParameterizedTest(name = "{0} {1}x{2}")
	@CsvSource({"ExperimentalSpecialAttachedEffectsConfigScreen, 1280, 720", "ExperimentalInteractiveConfigScreen, 1366, 768"})
	void hubBackButtonIsNotCoveredByItsCards(String hub, int width, int height) throws ReflectiveOperationException {
		// For example, 1280x720 lays the hub out at 640x360.
		window(width, height);
		Screen parent = new TitleScreen();
		// getMethod finds only a public create(Screen, ExperimentalConfig, ExperimentalConfig),
		// inherited or declared.
		Screen page = (Screen) Class.forName(EffectPageOpensTest.class.getPackage().getName() + "." + hub)
			.getMethod("create", Screen.class, ExperimentalConfig.class, ExperimentalConfig.class)
			.invoke(null, parent, ExperimentalConfig.defaults(), ExperimentalConfig.defaults());
		host.client.gui.setScreen(page);
		AbstractWidget back = page.findWidget("Back");
		// The click lands 8 px right of and 10 px below Back's top-left corner; if a card
		// overlapped that point, it would take the click and the parent would not come back.
		host.clickAt(back.getX() + 8, back.getY() + 10);
		// Back must restore the exact parent instance that was passed in.
		assertSame(parent, host.client.gui.screen());
	}

	/** On a 1280x720 window the Insects sounds page shows no row over its footer, and the wheel brings up the last row. */
	@Test
	void soundsPageKeepsItsRowsAboveTheFooterAndScrollsToTheLastRow() {
		window(1280, 720);
		Screen page = ExperimentalSoundsConfigScreen.create(new TitleScreen(), ExperimentalConfig.defaults(), ExperimentalConfig.defaults());
		host.client.gui.setScreen(page);
		// The footer's top is taken as the y of the Back button.
		int footer = page.findWidget("Back").getY();
		// Checked as opened, then scrolled to the end; the content panel ends 8 px above the footer.
		for (int i = 0; i < 2; i++) {
			// Widgets starting at or below the footer (the footer's own buttons) are excluded;
			// every other visible one must end at least 8 px above it. The check runs before each
			// of two wheel moves of -2, so the last move is only checked by the assertion after
			// the loop.
			assertTrue(page.renderables().stream().filter(w -> w.visible && w.getY() < footer).allMatch(w -> w.getY() + w.getHeight() <= footer - 8));
			page.mouseScrolled(page.width / 2.0D, page.height / 2.0D, 0.0D, -2.0D);
		}
		// After both moves, the row whose label starts "Particle Cooldown" must be visible.
		assertTrue(page.renderables().stream().anyMatch(w -> w.visible && w.getMessage().getString().startsWith("Particle Cooldown")));
	}

	/**
	 * The pages reached only through a hub or another page open from a click on that page's own
	 * widgets (the page is scrolled down step by step, so rows below the first screen are clicked too).
	 */
	@Test
	void hubOnlyPagesOpenFromTheirHubs() {
		// A 1080p window: at 427x240 some hubs (Weather Particles, Distortion) place their links off screen.
		window(1920, 1080);
		// A TreeSet keeps the names sorted in the failure message.
		Set<String> reached = new java.util.TreeSet<>();
		for (String hub : HUBS) {
			// Per hub: keys are "label#index" within the visible list, so a button seen again at
			// the same index at a later depth is not clicked twice.
			Set<String> clicked = new java.util.HashSet<>();
			List<String> previous = List.of();
			int unchanged = 0;
			// Stops after 40 depths or once three consecutive depths show the same labels
			// (unchanged reaches 2), meaning the scroll has hit its end.
			for (int scrolls = 0; scrolls < 40 && unchanged < 2; scrolls++) {
				// Each depth reopens the hub and scrolls from the top, so the index refers to a
				// freshly laid-out list.
				List<AbstractWidget> shown = openScrolled(hub, scrolls);
				Screen page = host.client.gui.screen();
				List<String> labels = shown.stream().map(w -> w.getMessage().getString()).toList();
				unchanged = labels.equals(previous) ? unchanged + 1 : 0;
				previous = labels;
				for (int i = 0; i < labels.size(); i++) {
					// Sliders and text boxes open nothing; each button is clicked once.
					if (!(shown.get(i) instanceof Button) || !shown.get(i).active || !clicked.add(labels.get(i) + "#" + i)) {
						continue;
					}
					// After an earlier click opened another page, the hub is rebuilt at the same
					// depth before the next button is clicked.
					if (host.client.gui.screen() != page) {
						shown = openScrolled(hub, scrolls);
						page = host.client.gui.screen();
					}
					host.click("#" + i);
					Screen now = host.client.gui.screen();
					// Only a different, non-null screen counts as reached; a TitleScreen means the
					// click went back to the parent and is ignored.
					if (now != page && now != null && !(now instanceof TitleScreen)) {
						// Both the class name and the title are recorded, so HUB_ONLY may list
						// either, as its last entry does.
						reached.add(now.getClass().getSimpleName());
						reached.add(now.getTitle().getString());
						// Drawing the reached page makes a render error fail the test.
						host.frame();
					}
				}
			}
		}
		for (String expected : HUB_ONLY) {
			assertTrue(reached.contains(expected), expected + " not reached from its hub; reached " + reached);
		}
	}

	/** Opens the hub page on a defaults draft, scrolls it down that many steps, and answers its visible widgets. */
	private static List<AbstractWidget> openScrolled(String hub, int scrolls) {
		try {
			// Each call builds a new hub with a fresh TitleScreen parent and fresh default drafts.
			Screen page = (Screen) Class.forName(EffectPageOpensTest.class.getPackage().getName() + "." + hub)
				.getMethod("create", Screen.class, ExperimentalConfig.class, ExperimentalConfig.class)
				.invoke(null, new TitleScreen(), ExperimentalConfig.defaults(), ExperimentalConfig.defaults());
			host.client.gui.setScreen(page);
			// Wheel steps are applied without drawing frames in between.
			for (int i = 0; i < scrolls; i++) {
				page.mouseScrolled(page.width / 2.0D, page.height / 2.0D, 0.0D, -1.0D);
			}
			// Only visible widgets are returned, in renderables order; the caller's indices refer
			// to this filtered list.
			return page.renderables().stream().filter(w -> w.visible).toList();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hub pages whose visible buttons are clicked at every scroll depth.
	 */
	private static final String[] HUBS = {
		"ExperimentalDustParticlesConfigScreen", "ExperimentalHeatDistortionConfigScreen", "ExperimentalWeatherParticlesConfigScreen",
		"ExperimentalChromaticRefractionConfigScreen", "ExperimentalAtmosphericParticlesConfigScreen", "ExperimentalMistWeatherConfigScreen",
		"ExperimentalGodRaysConfigScreen", "ExperimentalLightningFlashConfigScreen", "ExperimentalLeafLitterConfigScreen",
	};

	/**
	 * Names that must appear among the screens reached from HUBS, either as a class name or as a
	 * page title.
	 */
	private static final String[] HUB_ONLY = {
		"ExperimentalCaveDustConfigScreen", "ExperimentalEndDustConfigScreen", "ExperimentalSculkDustConfigScreen",
		"ExperimentalPaleGardenDustConfigScreen", "ExperimentalMistNetherStormConfigScreen", "ExperimentalDesertDustParticlesConfigScreen",
		"ExperimentalNetherLavaDustConfigScreen", "ExperimentalPassiveSnowConfigScreen", "ExperimentalColdRefractionConfigScreen",
		"ExperimentalChromaticRefractionConfigScreen", "ExperimentalPsychedelicRefractionConfigScreen", "ExperimentalLayeredAtmosphereConfigScreen",
		"ExperimentalChromaticRefractionAddonsConfigScreen", "ExperimentalGodRaysBiomeColorConfigScreen", "ExperimentalMistWeatherConfigScreen",
		"ExperimentalLeafLitterLeafColorConfigScreen", "Fog FX Biome Tints",
	};

	/**
	 * Simple class names in this package that pages() scans for factories with the (Screen,
	 * ExperimentalConfig, ExperimentalConfig) signature.
	 */
	private static final String[] PAGE_CLASSES = {
		"ExperimentalAdaptivePaletteConfigScreen", "ExperimentalAlgaeFlecksConfigScreen", "ExperimentalAmbientNatureSectionScreen",
		"ExperimentalAmethystSparkleConfigScreen", "ExperimentalAtmosphericParticlesConfigScreen", "ExperimentalBiomeColorNoiseConfigScreen",
		"ExperimentalBiomeTintConfigScreen", "ExperimentalBirdConfigScreen", "ExperimentalBlockMotionConfigScreen",
		"ExperimentalBlockSideRainConfigScreen", "ExperimentalBoatTrailSplashesConfigScreen", "ExperimentalButterflyConfigScreen",
		"ExperimentalCameraNoiseConfigScreen", "ExperimentalCameraShakeConfigScreen", "ExperimentalCanopyShadeConfigScreen",
		"ExperimentalCaveDustConfigScreen", "ExperimentalChromaticRefractionAddonsConfigScreen", "ExperimentalChromaticRefractionConfigScreen",
		"ExperimentalChunksFadeConfigScreen", "ExperimentalColdRefractionConfigScreen", "ExperimentalDepthOfFieldConfigScreen",
		"ExperimentalDesertDustParticlesConfigScreen", "ExperimentalDistantLightRaysConfigScreen", "ExperimentalDuckweedLitterConfigScreen",
		"ExperimentalDustParticlesConfigScreen", "ExperimentalEndDustConfigScreen", "ExperimentalEndPortalEffectsConfigScreen",
		"ExperimentalFallingLeavesConfigScreen", "ExperimentalFlowerLitterConfigScreen", "ExperimentalFoliagePixelWindConfigScreen",
		"ExperimentalFoliageSwayConfigScreen", "ExperimentalGodRaysBiomeColorConfigScreen", "ExperimentalGodRaysConfigScreen",
		"ExperimentalGooseFlockConfigScreen", "ExperimentalGrassBladesConfigScreen", "ExperimentalGroundLitterConfigScreen",
		"ExperimentalHeatDistortionConfigScreen", "ExperimentalInteractiveConfigScreen", "ExperimentalInteractiveGeneralConfigScreen",
		"ExperimentalJellyfishConfigScreen", "ExperimentalLanternTorchParticlesConfigScreen", "ExperimentalLavaNoiseConfigScreen",
		"ExperimentalLavaPlateConfigScreen", "ExperimentalLavaSteamConfigScreen", "ExperimentalLayeredAtmosphereConfigScreen",
		"ExperimentalLeafBlockColorConfigScreen", "ExperimentalLeafGustBurstConfigScreen", "ExperimentalLeafLitterConfigScreen",
		"ExperimentalLeafLitterLeafColorConfigScreen", "ExperimentalLensFlareConfigScreen", "ExperimentalLightningFlashConfigScreen",
		"ExperimentalLilyPadLitterConfigScreen", "ExperimentalLowLightDesaturationConfigScreen", "ExperimentalMistNetherStormConfigScreen",
		"ExperimentalMistWeatherConfigScreen", "ExperimentalMotionBlurConfigScreen", "ExperimentalNetherLavaDustConfigScreen",
		"ExperimentalNetherStormConfigScreen", "ExperimentalPaleGardenDustConfigScreen", "ExperimentalPaleGardenEyesConfigScreen",
		"ExperimentalPassiveLeavesConfigScreen", "ExperimentalPassiveSnowConfigScreen", "ExperimentalPlantContactShadowsConfigScreen",
		"ExperimentalPollenConfigScreen", "ExperimentalPsychedelicRefractionConfigScreen", "ExperimentalRainPuddlesConfigScreen",
		"ExperimentalRainbowConfigScreen", "ExperimentalReactiveWaterConfigScreen", "ExperimentalSaturationConfigScreen",
		"ExperimentalSculkDustConfigScreen", "ExperimentalShoreFoamConfigScreen", "ExperimentalSkyConfigScreen",
		"ExperimentalSkyVolumetricRaysConfigScreen", "ExperimentalSoundsConfigScreen", "ExperimentalSpecialAttachedEffectsConfigScreen",
		"ExperimentalSurfaceImprintsConfigScreen", "ExperimentalTrailerSplashConfigScreen", "ExperimentalTumbleweedConfigScreen",
		"ExperimentalUnderwaterChestBubblesConfigScreen", "ExperimentalVignetteConfigScreen", "ExperimentalVultureConfigScreen",
		"ExperimentalWaterCascadeConfigScreen", "ExperimentalWaterCausticsConfigScreen", "ExperimentalWaterReflectionConfigScreen",
		"ExperimentalWeatherClearingRainConfigScreen", "ExperimentalWeatherLightRainConfigScreen", "ExperimentalWeatherParticlesConfigScreen",
		"ExperimentalWeatherRainConfigScreen", "ExperimentalWindConfigScreen", "ExperimentalWorldAmbienceConfigScreen",
		"ExperimentalWorldShadowConfigScreen", "ExperimentalXpGroundTrailsConfigScreen",
	};
}
