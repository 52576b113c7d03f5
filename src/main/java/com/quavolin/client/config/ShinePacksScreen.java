/*
 * Shows a two-column browser of active Shine Packs and their load messages, read fresh from
 * ShinePackManager on every render pass, with buttons to open the resource pack folder, reload
 * resources and return to the parent screen. One scroll offset moves both columns together, and
 * its limit is recomputed in init from the taller column. Reloading disables the reload button,
 * then on completion hops back to the main thread, records a status line and calls init again so
 * the widgets and scroll limit match the new pack list.
 */
package com.quavolin.client.config;

import com.quavolin.client.shinepack.ShinePackManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** Shine Pack browser and manual reload screen. */
public final class ShinePacksScreen extends FixedScaleScreen {
	private static final int MARGIN = 24;
	private static final int TOP = 66;
	private static final int BOTTOM = 42;
	private static final int GAP = 12;
	private static final int ROW_HEIGHT = 70;
	private static final int ISSUE_HEIGHT = 42;
	private static final int PANEL_COLOR = 0xC20A1018;
	private static final int PANEL_BORDER = 0x668FA9BC;

	private final Screen parent;
	/**
	 * Single vertical offset in pixels applied to both columns, kept within 0..maxScroll.
	 */
	private int scroll;
	private int maxScroll;
	private boolean reloading;
	private String status = "";
	/**
	 * Counts render passes, not game ticks, during which the status text replaces the default
	 * subtitle.
	 */
	private int statusTicks;
	private Button reloadButton;

	private ShinePacksScreen(Screen parent) {
		super(Component.literal("Shine Packs"));
		this.parent = parent;
	}

	public static Screen create(Screen parent) {
		return new ShinePacksScreen(parent);
	}

	@Override
	protected void init() {
		// Runs before width and height are read below, so the button rows and scroll limit use the
		// dimensions it sets.
		applyFixedScaleDimensions();
		clearWidgets();
		int y = height - 29;
		addRenderableWidget(Button.builder(Component.literal("Open Resource Pack Folder"), button -> {
			Minecraft minecraft = Minecraft.getInstance();
			Util.getPlatform().openPath(minecraft.getResourcePackDirectory());
		}).bounds(MARGIN, y, 176, 20).build());

		// The label and the active flag come from the reloading flag, so a rebuild of widgets
		// while a reload is running keeps the button disabled.
		reloadButton = addRenderableWidget(Button.builder(Component.literal(reloading ? "Reloading..." : "Reload Packs"),
				button -> reloadPacks()).bounds(208, y, 112, 20).build());
		reloadButton.active = !reloading;
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
				.bounds(width - MARGIN - 104, y, 104, 20).build());
		// Widgets are rebuilt on every init, including after a reload, so the scroll limit is
		// refreshed here against the current pack and issue counts.
		recalculateScroll();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		graphics.fill(0, 0, width, height, 0xE006090E);
		// Packs take two thirds of the inner width after the gap; with width 640 that is (640 - 48
		// - 12) * 2 / 3 = 386, leaving 194 for the messages panel.
		int packWidth = ((width - MARGIN * 2 - GAP) * 2) / 3;
		drawPanel(graphics, MARGIN, TOP, packWidth, height - TOP - BOTTOM);
		drawPanel(graphics, MARGIN + packWidth + GAP, TOP, width - MARGIN * 2 - GAP - packWidth,
				height - TOP - BOTTOM);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Decremented before drawing, so a status set to 100 is shown for the next 99 render
		// passes.
		if (statusTicks > 0) {
			statusTicks--;
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		List<ShinePackManager.PackInfo> packs = ShinePackManager.activePacks();
		List<ShinePackManager.LoadIssue> issues = ShinePackManager.issues();
		int center = width / 2;

		graphics.centeredText(font, title, center, 12, 0xFFFFFFFF);
		String summary = packs.size() + " active Shine Pack" + (packs.size() == 1 ? "" : "s") + " | "
				+ ShinePackManager.customBirdCount() + " added bird species | "
				+ ShinePackManager.customFlowerCount() + " added flower variants";
		graphics.centeredText(font, summary, center, 28, 0xFF9BE8D8);
		String subtitle = statusTicks > 0 ? status
				: "Enable an ordinary resource pack with assets/<namespace>/shine/pack.json and Shine detects it automatically.";
		graphics.centeredText(font, trim(subtitle, width - MARGIN * 2), center, 43,
				statusTicks > 0 ? 0xFFAAFFAA : 0xFF9FAAB5);

		int packWidth = ((width - MARGIN * 2 - GAP) * 2) / 3;
		int left = MARGIN;
		int right = MARGIN + packWidth + GAP;
		int bottom = height - BOTTOM;
		graphics.text(font, "Detected Shine Packs", left + 12, TOP + 11, 0xFFFFFFFF, false);
		graphics.text(font, "Load messages", right + 12, TOP + 11, 0xFFFFFFFF, false);

		// Clips rows to the panel interior below the header, so scrolled content never draws over
		// the column title or outside the border.
		graphics.enableScissor(left + 1, TOP + 30, left + packWidth - 1, bottom - 1);
		// Both columns start 35 pixels below the panel top and shift up by the same scroll value.
		renderPacks(graphics, packs, left, packWidth, TOP + 35 - scroll);
		graphics.disableScissor();

		graphics.enableScissor(right + 1, TOP + 30, width - MARGIN - 1, bottom - 1);
		renderIssues(graphics, issues, right, width - MARGIN - right, TOP + 35 - scroll);
		graphics.disableScissor();
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Only the sign of the wheel delta is used, so each event moves exactly 24 pixels; a
		// positive (upward) delta lowers the offset. Returning true consumes the event.
		scroll = Mth.clamp(scroll - (int) Math.signum(verticalAmount) * 24, 0, maxScroll);
		return true;
	}

	@Override
	public void onClose() {
		Minecraft.getInstance().gui.setScreen(parent);
	}

	private void renderPacks(GuiGraphicsExtractor graphics, List<ShinePackManager.PackInfo> packs, int x, int width,
			int y) {
		if (packs.isEmpty()) {
			graphics.text(font, "No enabled Shine Packs were found.", x + 12, y + 5, 0xFFFFD66B,
					false);
			// Writes at most three wrapped lines of the hint; the loop stops early when the text
			// wraps to fewer lines.
			for (int i = 0; i < 3; i++) {
				List<FormattedCharSequence> lines = font.split(Component.literal(
						"Install a Shine Pack like any resource pack, enable it in Minecraft, then reload resources."),
						width - 24);
				if (i >= lines.size()) {
					break;
				}
				graphics.text(font, lines.get(i), x + 12, y + 23 + i * 11, 0xFF9FAAB5,
						false);
			}
			return;
		}

		for (ShinePackManager.PackInfo pack : packs) {
			// Each card is ROW_HEIGHT - 6 = 64 pixels tall, leaving a 6 pixel gap before the next
			// row, with a 3 pixel accent strip on its left edge.
			graphics.fill(x + 8, y, x + width - 8, y + ROW_HEIGHT - 6, 0x66182330);
			graphics.fill(x + 8, y, x + 11, y + ROW_HEIGHT - 6, 0xFF73D7FF);
			String version = pack.version().isBlank() ? "" : "  v" + pack.version();
			graphics.text(font, trim(pack.name() + version, width - 38), x + 18, y + 8, 0xFFFFF3C4, false);
			String identity = pack.author().isBlank() ? pack.namespace()
					: "by " + pack.author() + "  |  " + pack.namespace();
			graphics.text(font, trim(identity, width - 38), x + 18, y + 22, 0xFF9BE8D8, false);
			graphics.text(font, pack.birdCount() + " bird species  |  " + pack.flowerCount() + " flower variants",
					x + 18, y + 36, 0xFFB8F7FF, false);
			if (!pack.description().isBlank()) {
				graphics.text(font, trim(pack.description(), width - 38), x + 18, y + 50, 0xFF9FAAB5,
						false);
			}
			y += ROW_HEIGHT;
		}
	}

	private void renderIssues(GuiGraphicsExtractor graphics, List<ShinePackManager.LoadIssue> issues, int x, int width,
			int y) {
		if (issues.isEmpty()) {
			graphics.text(font, "All definitions loaded cleanly.", x + 12, y + 5, 0xFFAAFFAA,
					false);
			return;
		}
		for (ShinePackManager.LoadIssue issue : issues) {
			int accent = issue.severity() == ShinePackManager.Severity.ERROR ? 0xFFFF8E8E : 0xFFFFD66B;
			graphics.fill(x + 8, y, x + width - 8, y + ISSUE_HEIGHT - 5, 0x55182330);
			graphics.fill(x + 8, y, x + 11, y + ISSUE_HEIGHT - 5, accent);
			String label = issue.packId() + " | " + issue.source();
			graphics.text(font, trim(label, width - 34), x + 17, y + 7, accent, false);
			List<FormattedCharSequence> lines = font.split(Component.literal(issue.message()), width - 34);
			// A message shows at most two wrapped lines so it fits in the 37 pixel card; any
			// further text is not drawn.
			for (int line = 0; line < Math.min(2, lines.size()); line++) {
				graphics.text(font, lines.get(line), x + 17, y + 20 + line * 10, 0xFFBDBDBD, false);
			}
			y += ISSUE_HEIGHT;
		}
	}

	private void reloadPacks() {
		// Ignores clicks that arrive while a reload is already in progress.
		if (reloading) {
			return;
		}
		reloading = true;
		reloadButton.active = false;
		reloadButton.setMessage(Component.literal("Reloading..."));
		Minecraft minecraft = Minecraft.getInstance();
		// The completion may arrive off the render thread, so state changes and the widget rebuild
		// are handed to the client thread via execute; a failed reload still clears the flag and
		// re-enables the button.
		minecraft.reloadResourcePacks().whenComplete((ignored, error) -> minecraft.execute(() -> {
			reloading = false;
			status = error == null ? "Shine Packs reloaded" : "Resource reload failed; see the log";
			statusTicks = 100;
			init();
		}));
	}

	private void recalculateScroll() {
		// Visible height of the scrolled area; with height 360 it is 360 - 66 - 42 - 35 = 217, so
		// five packs (350 pixels) give maxScroll 133.
		int viewport = height - TOP - BOTTOM - 35;
		// Minimums match the space taken by the empty-state text, so an empty column still counts
		// as having some height.
		int packHeight = Math.max(56, ShinePackManager.activePacks().size() * ROW_HEIGHT);
		int issueHeight = Math.max(32, ShinePackManager.issues().size() * ISSUE_HEIGHT);
		maxScroll = Math.max(0, Math.max(packHeight, issueHeight) - viewport);
		scroll = Mth.clamp(scroll, 0, maxScroll);
	}

	private static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		graphics.fill(x, y, x + width, y + height, PANEL_COLOR);
		graphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
		graphics.fill(x, y + height - 1, x + width, y + height, PANEL_BORDER);
		graphics.fill(x, y, x + 1, y + height, PANEL_BORDER);
		graphics.fill(x + width - 1, y, x + width, y + height, PANEL_BORDER);
	}

	private String trim(String value, int width) {
		if (font.width(value) <= width) {
			return value;
		}
		// Reserves room for the ellipsis; Math.max keeps the width from going negative when the
		// column is narrower than the ellipsis itself.
		return font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "...";
	}
}
