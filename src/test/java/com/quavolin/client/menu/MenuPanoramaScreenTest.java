/*
 * Boots one host. If the boot stops on a confirm screen, it picks the keep-current choice so the
 * tests start at the title menu. The first test walks from the menu settings button into the
 * interface settings, clicks widgets by their labels, and reads the saved shine_interface.json.
 * The second feeds ShineMenuPanorama.importPanorama sets of generated blank PNG faces and checks
 * which it refuses. The third calls the panorama helpers directly with the vanilla location and a
 * foreign one. Settings saved by one test persist for the others, since the host and game
 * directory are shared.
 */
package com.quavolin.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.quavolin.client.config.ShineInterfaceConfig;
import com.quavolin.client.config.ShineInterfaceSettingsScreen;
import com.quavolin.example.ExampleHost;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Interface settings from the studio, the panorama sources and the six-face import; what the title
 * panorama renderer takes from ShineMenuPanorama (CubeMapMenuPanoramaMixin): the chosen source, the zoom and the mouse lean.
 */
class MenuPanoramaScreenTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		// The confirm screen may or may not appear at boot. Clicking only when it shows keeps
		// later clicks aimed at the title screen.
		if (host.client.gui.screen() instanceof ConfirmScreen) {
			host.click("shine.vulkan_onboarding.keep_current");
		}
	}

	@Test
	void interfaceSettingsCyclePanoramaAndHideTheTitleButton() throws Exception {
		// These two clicks are not asserted, unlike the one that opens the interface settings.
		host.click("shine.menu_button.settings");
		host.click("shine.menu_acknowledgement.continue");
		assertTrue(host.click("shine.interface_button.settings"));
		assertInstanceOf(ShineInterfaceSettingsScreen.class, host.client.gui.screen());
		// The source cycles Shine, Minecraft, Imported, Shine; choosing Shine loads the bundled six
		// faces, stacked into one 16x96 texture. One more click leaves Minecraft's panorama chosen.
		assertTrue(host.click("Panorama: Shine"));
		assertTrue(host.click("Panorama: Minecraft"));
		assertTrue(host.click("Panorama: Imported"));
		assertEquals(96, host.client.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("shine", "textures/gui/title/background/panorama"))
			.getTexture().getHeight(0));
		assertTrue(host.click("Panorama: Shine"));
		// Turning this off is what removes the settings button from the title screen at the end of
		// the test.
		assertTrue(host.click("Shine on the main menu: ON"));
		String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("shine_interface.json"));
		// The labels show the current source, so the four clicks trace Shine to Minecraft,
		// Imported, Shine and back to Minecraft, which is the value saved.
		assertEquals("MINECRAFT", JsonParser.parseString(saved).getAsJsonObject().get("panoramaSource").getAsString());
		// The two done clicks back out of the interface settings and the menu settings to the
		// title screen.
		host.click("gui.done");
		host.click("gui.done");
		assertInstanceOf(TitleScreen.class, host.client.gui.screen());
		assertNull(host.client.gui.screen().findWidget("shine.menu_button.settings"));
	}

	@Test
	void importChecksRejectBadSelectionsAndKeepTheLastGoodImport() throws Exception {
		// Every face is a blank 8x8 ARGB image written under the temporary game directory.
		Path dir = Files.createDirectories(gameDir.resolve("faces"));
		List<Path> faces = new ArrayList<>();
		for (int face = 0; face < 6; face++) {
			faces.add(png(dir.resolve("sky_" + face + ".png"), 8, 8));
		}
		// Five faces are one short of a set, so the import is refused.
		assertFalse(ShineMenuPanorama.importPanorama(faces.subList(0, 5)).success());
		List<Path> renamed = new ArrayList<>(faces);
		// sky_6 falls outside the face numbers 0 to 5, so the set is refused.
		renamed.set(5, png(dir.resolve("sky_6.png"), 8, 8));
		assertFalse(ShineMenuPanorama.importPanorama(renamed).success());
		// Reusing sky_0 as the sixth face gives face number 0 twice, which produces the duplicate
		// message.
		renamed.set(5, faces.get(0));
		assertEquals("Each panorama face number may only appear once.", ShineMenuPanorama.importPanorama(renamed).message());
		List<Path> uneven = new ArrayList<>(faces);
		// One 8x4 face among 8x8 faces is refused because the sizes differ.
		uneven.set(3, png(dir.resolve("wide_3.png"), 8, 4));
		assertFalse(ShineMenuPanorama.importPanorama(uneven).success());
		// None of the refused imports may leave an imported panorama marked complete.
		assertFalse(ShineInterfaceConfig.importedPanoramaComplete());

		ShineMenuPanorama.ImportResult result = ShineMenuPanorama.importPanorama(faces);
		assertTrue(result.success(), result.message());
		assertTrue(Files.isRegularFile(ShineInterfaceConfig.importedPanoramaDirectory().resolve("panorama_5.png")));
		// Six 8x8 faces stack into a runtime texture 6 x 8 = 48 high.
		assertEquals(48, host.client.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("shine", "runtime/menu_panorama"))
			.getTexture().getHeight(0));
		// uneven still holds the 8x4 face, and a 16x16 face at index 0 adds another size mismatch.
		// The refusal must keep the earlier good import complete.
		uneven.set(0, png(dir.resolve("big_0.png"), 16, 16));
		assertFalse(ShineMenuPanorama.importPanorama(uneven).success());
		assertTrue(ShineInterfaceConfig.importedPanoramaComplete());
	}

	@Test
	void titlePanoramaDrawsTheChosenSourceZoomedAndLeaningToTheMouse() {
		ShineInterfaceConfig.Data data = ShineInterfaceConfig.get();
		data.panoramaSource = ShineInterfaceConfig.PanoramaSource.SHINE;
		data.panoramaMouseMovement = true;
		ShineInterfaceConfig.setAndSave(data);
		Identifier vanilla = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
		for (int i = 0; i < 30; i++) {
			// Thirty identical updates let the lean settle toward the mouse position before the
			// pitch and yaw offsets are checked.
			ShineMenuPanorama.updateMouse(320, 240, 320, 240);
		}
		assertEquals(Identifier.fromNamespaceAndPath("shine", "textures/gui/title/background/panorama"), ShineMenuPanorama.selectedLocation(vanilla));
		// For the vanilla location, a field of view of 85 comes back as 79. A foreign location
		// keeps 85 and gets no yaw offset.
		assertEquals(79.0F, ShineMenuPanorama.fov(vanilla, 85.0F));
		assertTrue(ShineMenuPanorama.pitchOffset(vanilla) > 0.03F && ShineMenuPanorama.yawOffset(vanilla) < -0.05F);
		Identifier other = Identifier.fromNamespaceAndPath("example", "panorama");
		assertEquals(other, ShineMenuPanorama.selectedLocation(other));
		assertEquals(85.0F, ShineMenuPanorama.fov(other, 85.0F));
		assertEquals(0.0F, ShineMenuPanorama.yawOffset(other));
		// Clears the panorama state so the mouse lean does not carry into other tests.
		ShineMenuPanorama.reset();
	}

	private static Path png(Path file, int width, int height) throws Exception {
		// Writes a fully transparent image; only its size and its file name matter to the import
		// checks.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
		return file;
	}
}
