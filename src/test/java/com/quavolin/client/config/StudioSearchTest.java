package com.quavolin.client.config;

import static com.quavolin.client.config.StudioHostSupport.click;
import static com.quavolin.client.config.StudioHostSupport.frames;
import static com.quavolin.client.config.StudioHostSupport.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.util.Util;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Studio pages, the search box with its typo-tolerant fallback, search results, and the landing links. */
class StudioSearchTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		host = StudioHostSupport.boot(gameDir);
	}

	@BeforeEach
	void openStudio() {
		host.client.gui.setScreen(new TitleScreen());
		StudioHostSupport.openStudio(host);
	}

	@Test
	void navButtonsSelectTheirPagesAndCardsOpenTheirScreens() {
		for (String page : List.of("World", "Lighting & Rendering", "Particles", "Weather", "Camera", "Custom", "Performance", "Home")) {
			click(host, page);
			// The selected nav entry is drawn with a "> " mark (trimmed with "..." when long).
			assertTrue(drawn().stream().anyMatch(text -> text.text().startsWith("> ") && page.startsWith(text.text().substring(2).replace("...", ""))), page);
		}
		// Sounds has no card page: its entry opens the sounds settings themselves.
		click(host, "Sounds");
		assertEquals("Sounds", screen(host).getTitle().getString());
		host.client.gui.setScreen(new TitleScreen());
		StudioHostSupport.openStudio(host);
		click(host, "Performance");
		frames(host, 60);
		click(host, "Compatibility Diagnostics");
		assertInstanceOf(ShineCompatibilityDiagnosticsScreen.class, screen(host));
		host.key("ESCAPE");
		assertInstanceOf(ShineConfigScreen.class, screen(host));
	}

	@Test
	void searchMatchesEveryTermExactlyFirstThenWithinOneOrTwoEdits() {
		assertEquals(List.of("Lighting & Rendering > Bloom", "Particles > Special & Attached Effects > Lantern & Torch Particles"),
			search("bloom"));
		assertFalse(host.screenText().contains("Close Matches"));
		// Terms are ANDed: only the Bloom entry also mentions lava.
		assertEquals(List.of("Lighting & Rendering > Bloom"), search("bloom lava"));
		// No exact hit: one edit is allowed for terms under 7 letters, two from 7 on.
		assertEquals(search("bloom"), search("blom"));
		assertTrue(host.screenText().contains("Close Matches"));
		assertFalse(search("lightnig").isEmpty());
		assertTrue(search("bluum").isEmpty());
		assertTrue(host.screenText().contains("No settings found."));
		assertTrue(search("xq").isEmpty());

		// Clicking a result opens its page; leaving it comes back to the studio.
		search("bloom");
		GuiGraphicsExtractor.DrawnText row = drawn().stream().filter(text -> text.text().equals("Lighting & Rendering > Bloom")).findFirst().orElseThrow();
		host.clickAt(row.x() + 4, row.y() + 4);
		assertNotEquals(ShineConfigScreen.class, screen(host).getClass());
		host.key("ESCAPE");
		assertInstanceOf(ShineConfigScreen.class, screen(host));
	}

	@Test
	void landingLinksOpenTheirPagesAndTheTitleClickPlaysSounds() {
		frames(host, 60);
		Map<String, GuiGraphicsExtractor.DrawnText> runs = letterRuns();
		int opened = Util.OS.OPENED.size();
		for (String link : List.of("Support me on Ko-fi", "Made by Quillfern", "Join the discord!")) {
			GuiGraphicsExtractor.DrawnText start = runs.get(link);
			host.clickAt(start.x() + 6, start.y() + 4);
		}
		assertEquals(List.of("https://ko-fi.com/example-creator", "https://creator.example/", "https://discord.com/invite/exampleinvite"),
			Util.OS.OPENED.subList(opened, Util.OS.OPENED.size()));
		int played = host.client.getSoundManager().played.size();
		host.clickAt(screen(host).width / 2.0, 40);
		assertEquals(2, host.client.getSoundManager().played.size() - played);
	}

	/** Types the query into a fresh search box and answers the result paths the studio lists. */
	private static List<String> search(String query) {
		click(host, "Search settings");
		for (int i = 0; i < 40; i++) {
			host.key("BACKSPACE");
		}
		host.type(query);
		return drawn().stream().map(GuiGraphicsExtractor.DrawnText::text).filter(text -> text.contains(" > ")).toList();
	}

	private static List<GuiGraphicsExtractor.DrawnText> drawn() {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen(host).width, screen(host).height);
		screen(host).extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, 0.0F);
		return graphics.drawnTextAt();
	}

	/** Text the landing draws letter by letter, joined back into words (a run ends at a jump on its line). */
	private static Map<String, GuiGraphicsExtractor.DrawnText> letterRuns() {
		Map<String, GuiGraphicsExtractor.DrawnText> runs = new LinkedHashMap<>();
		StringBuilder run = new StringBuilder();
		GuiGraphicsExtractor.DrawnText start = null;
		float lastX = Float.MAX_VALUE;
		for (GuiGraphicsExtractor.DrawnText text : drawn()) {
			boolean continues = text.text().length() == 1 && start != null && text.x() > lastX && text.x() - lastX < 12 && Math.abs(text.y() - start.y()) < 3;
			if (!continues) {
				if (start != null) {
					runs.put(run.toString(), start);
				}
				run.setLength(0);
				start = text.text().length() == 1 ? text : null;
			}
			if (start != null) {
				run.append(text.text());
			}
			lastX = text.x();
		}
		if (start != null) {
			runs.put(run.toString(), start);
		}
		return runs;
	}
}
