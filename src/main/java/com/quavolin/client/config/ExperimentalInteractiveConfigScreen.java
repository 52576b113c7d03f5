/*
 * Builds a three-column hub screen of feature cards, each opening the config sub-screen for one
 * feature, with `this` passed as that sub-screen's parent. All cards and sub-screens share one
 * `editing` config object, and each card reads its toggle field from it whenever it draws, so a
 * badge shows ON or OFF by the current value, or OPEN when the card has no toggle. `init` works
 * out the column geometry and creates the three group panels. It then adds features one at a time,
 * and each addition rebuilds that group's card buttons. The background pass draws the header and
 * panels, the widgets draw their own cards through `renderCardShell`, and the Back button returns
 * to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ExperimentalInteractiveConfigScreen extends FixedScaleScreen {
	private static final int PAGE_MARGIN = 22;
	private static final int HEADER_HEIGHT = 50;
	private static final int CONTENT_TOP = 62;
	private static final int FOOTER_HEIGHT = 40;
	private static final int COLUMN_GAP = 10;
	private static final int GROUP_HEADER_HEIGHT = 47;
	private static final int CARD_GAP_MIN = 7;
	private static final int CARD_HEIGHT_MAX = 58;
	private static final int GROUND_ACCENT = 0xFF9FD58A;
	private static final int WATER_ACCENT = 0xFF73D7FF;
	private static final int RESPONSE_ACCENT = 0xFFFFB36B;

	private final Screen parent;
	/**
	 * The shared config instance handed on to every sub-screen. The card suppliers read its fields
	 * on every draw, so a toggle changed in a sub-screen shows here on return.
	 */
	private final ExperimentalConfig editing;
	private final ExperimentalConfig defaults;
	/**
	 * Holds this screen's panels and their card buttons. It is filled during `init` and read by
	 * `extractBackground` to draw the panels.
	 */
	private final List<GroupPanel> groups = new ArrayList<>();

	private ExperimentalInteractiveConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("Interactive Hub"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalInteractiveConfigScreen(parent, editing, defaults);
	}

	@Override
	protected void init() {
		applyFixedScaleDimensions();
		// `init` can run more than once on the same screen, as it does on a resize. Clearing the
		// old widgets and panels first stops the cards and panels from being doubled.
		clearWidgets();
		groups.clear();

		int totalWidth = width - PAGE_MARGIN * 2;
		int usableWidth = totalWidth - COLUMN_GAP * 2;
		// For example, a width of 640 gives totalWidth 596, usableWidth 576 and columnWidth 192,
		// so the columns start at x 22, 224 and 426.
		int columnWidth = usableWidth / 3;
		int groupBottom = height - FOOTER_HEIGHT;
		// The panel height never drops below 300. For example, with a screen height of 300 the
		// free space is only 260 - 62 = 198, so the panels run to y 362, past the footer and the
		// screen edge.
		int groupHeight = Math.max(300, groupBottom - CONTENT_TOP);
		int groundX = PAGE_MARGIN;
		int waterX = groundX + columnWidth + COLUMN_GAP;
		int responseX = waterX + columnWidth + COLUMN_GAP;
		// The third column takes whatever width is left rather than columnWidth, so it picks up
		// the remainder of the division by 3. With a width of 641 the first two columns are 192
		// wide and this one is 193.
		int responseWidth = width - PAGE_MARGIN - responseX;

		GroupPanel ground = addGroup("Ground Cover", "Loose details that react underfoot", groundX, CONTENT_TOP, columnWidth, groupHeight, GROUND_ACCENT);
		addFeature(ground, "Leaves", "Leaf piles, sound, tint, and floating behavior.",
				() -> editing.leafLitterEnabled, () -> open(ExperimentalLeafLitterConfigScreen.create(this, editing, defaults)));
		addFeature(ground, "Flowers", "Tiny rooted flowers that wobble when brushed.",
				() -> editing.flowerLitterEnabled, () -> open(ExperimentalFlowerLitterConfigScreen.create(this, editing, defaults)));
		addFeature(ground, "Cherry Petals", "Light petal litter that scatters and floats.",
				() -> editing.petalLitterEnabled, () -> open(ExperimentalGroundLitterConfigScreen.createPetal(this, editing, defaults)));
		addFeature(ground, "Branches", "Branch litter with local movement physics.",
				() -> editing.branchLitterEnabled, () -> open(ExperimentalGroundLitterConfigScreen.createBranch(this, editing, defaults)));
		addFeature(ground, "Pebbles", "Small dimensional stones with contact sounds.",
				() -> editing.pebbleLitterEnabled, () -> open(ExperimentalGroundLitterConfigScreen.createPebble(this, editing, defaults)));
		addFeature(ground, "Surface Imprints", "Temporary marks on snow, sand, and mud.",
				() -> editing.surfaceImprintsEnabled, () -> open(ExperimentalSurfaceImprintsConfigScreen.create(this, editing, defaults)));

		GroupPanel water = addGroup("Water & Shore", "Surface life and shoreline details", waterX, CONTENT_TOP, columnWidth, groupHeight, WATER_ACCENT);
		addFeature(water, "Lily Pads", "Small floating pads with separation behavior.",
				() -> editing.lilyPadLitterEnabled, () -> open(ExperimentalLilyPadLitterConfigScreen.create(this, editing, defaults)));
		addFeature(water, "Duckweed", "Fine floating cover for biome-enabled water.",
				() -> editing.duckweedLitterEnabled, () -> open(ExperimentalDuckweedLitterConfigScreen.create(this, editing, defaults)));
		addFeature(water, "Algae Flecks", "Translucent residue patches across the surface.",
				() -> editing.algaeFlecksEnabled, () -> open(ExperimentalAlgaeFlecksConfigScreen.create(this, editing, defaults)));
		addFeature(water, "Beach Pebbles", "Sand and sandstone details for shore biomes.",
				() -> editing.beachPebbleLitterEnabled, () -> open(ExperimentalGroundLitterConfigScreen.createBeachPebble(this, editing, defaults)));
		addFeature(water, "Beach Shells", "Small colored shells scattered along beaches.",
				() -> editing.shellLitterEnabled, () -> open(ExperimentalGroundLitterConfigScreen.createShell(this, editing, defaults)));
		addFeature(water, "Water Cascades", "Animated spray and sound at falling-water edges.",
				() -> editing.waterCascadesEnabled, () -> open(ExperimentalWaterCascadeConfigScreen.create(this, editing, defaults)));

		GroupPanel response = addGroup("World Response", "Movement, contact, and surface feedback", responseX, CONTENT_TOP, responseWidth, groupHeight, RESPONSE_ACCENT);
		// A null supplier marks a card with no toggle. The card then shows an OPEN badge and is
		// always drawn in its enabled colors.
		addFeature(response, "General Interaction", "Shared disturbance, landing, and wind behavior.",
				null, () -> open(ExperimentalInteractiveGeneralConfigScreen.create(this, editing, defaults)));
		addFeature(response, "Chest Bubbles", "Directional bubbles from submerged chests.",
				() -> editing.underwaterChestBubblesEnabled, () -> open(ExperimentalUnderwaterChestBubblesConfigScreen.create(this, editing, defaults)));
		addFeature(response, "Foliage Sway", "Plants bend around players, mobs, and boats.",
				() -> editing.interactiveFoliageSwayEnabled, () -> open(ExperimentalFoliageSwayConfigScreen.create(this, editing, defaults)));
		addFeature(response, "Lava Plates", "Heavy molten plates with push and slow sway.",
				() -> editing.lavaPlateEnabled, () -> open(ExperimentalLavaPlateConfigScreen.create(this, editing, defaults)));
		addFeature(response, "Reactive Water", "Ripples and foam around moving bodies.",
				() -> editing.reactiveWaterEnabled, () -> open(ExperimentalReactiveWaterConfigScreen.create(this, editing, defaults)));
		addFeature(response, "Water Splash", "Low- and high-impact water-entry splashes.",
				() -> editing.reactiveWaterTrailerSplashEnabled, () -> open(ExperimentalTrailerSplashConfigScreen.create(this, editing, defaults)));

		// The Back button takes a quarter of the content width, clamped to 140..200. For example,
		// totalWidth 596 gives 149.
		int backWidth = Math.min(200, Math.max(140, totalWidth / 4));
		// The button sits 29 pixels above the bottom edge, inside the 40-pixel footer band that
		// the panels leave free.
		addRenderableWidget(new ActionButton((width - backWidth) / 2, height - 29, backWidth, 20,
				Component.literal("Back"), 0xFF8FA9BC, button -> onClose()));
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.fill(0, 0, width, HEADER_HEIGHT, 0xB806101A);
		// A one-pixel accent line along the bottom edge of the header band.
		guiGraphics.fill(0, HEADER_HEIGHT - 1, width, HEADER_HEIGHT, 0x3373D7FF);

		// The panels are drawn in the background pass, so the card widgets, which are drawn
		// afterwards, appear on top of them.
		for (GroupPanel group : groups) {
			renderGroup(guiGraphics, group);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
		guiGraphics.centeredText(font, "Choose an interaction to configure", width / 2, 27, 0xFFB9C4CF);
		int accentWidth = 72;
		guiGraphics.fill(width / 2 - accentWidth / 2, 42, width / 2 + accentWidth / 2, 43, 0xAA73D7FF);
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened the hub. Sub-screens get this screen as their parent,
		// so their own back action leads here.
		Minecraft.getInstance().gui.setScreen(parent);
	}

	private GroupPanel addGroup(String title, String description, int x, int y, int width, int height, int accent) {
		GroupPanel group = new GroupPanel(title, description, x, y, width, height, accent, new ArrayList<>());
		groups.add(group);
		return group;
	}

	private void addFeature(GroupPanel group, String title, String description, BooleanSupplier enabled, Runnable action) {
		group.features().add(new FeatureSpec(title, description, enabled, action));
		// The whole group is laid out again after each addition, so the spacing always matches the
		// current card count. Only the layout after the last addition remains.
		layoutGroupFeatures(group);
	}

	// Rebuilds the group's card buttons so the cards fill the column evenly.
	private void layoutGroupFeatures(GroupPanel group) {
		for (FeatureCardButton button : group.buttons()) {
			removeWidget(button);
		}
		group.buttons().clear();
		// The count is kept at least 1, so the division below never divides by zero, even for a
		// group with no features.
		int count = Math.max(1, group.features().size());
		int cardsTop = group.y() + GROUP_HEADER_HEIGHT;
		// Cards end 12 pixels above the panel bottom, and they start 47 pixels below its top,
		// under the group title, description and divider.
		int cardsBottom = group.y() + group.height() - 12;
		int available = Math.max(1, cardsBottom - cardsTop);
		// Card height is split evenly after reserving minimum gaps, capped at 58. For example, with
		// a group height of 400 the space is 400 - 47 - 12 = 341; six cards give (341 - 35) / 6 =
		// 51 and a gap of (341 - 306) / 5 = 7.
		int cardHeight = Math.min(CARD_HEIGHT_MAX, (available - CARD_GAP_MIN * (count - 1)) / count);
		// A single card gets no gap. When the card height is capped, the gap grows to spread the
		// cards over the column. For example, with 500 pixels available and six cards, (500 - 35)
		// / 6 = 77 is capped to 58, and the gap becomes (500 - 348) / 5 = 30.
		int gap = count <= 1 ? 0 : Math.max(CARD_GAP_MIN, (available - cardHeight * count) / (count - 1));
		for (int i = 0; i < group.features().size(); i++) {
			FeatureSpec feature = group.features().get(i);
			int cardY = cardsTop + i * (cardHeight + gap);
			FeatureCardButton button = addRenderableWidget(new FeatureCardButton(
					group.x() + 9, cardY, group.width() - 18, cardHeight, feature, group.accent()));
			group.buttons().add(button);
		}
	}

	private void open(Screen screen) {
		Minecraft.getInstance().gui.setScreen(screen);
	}

	private void renderGroup(GuiGraphicsExtractor guiGraphics, GroupPanel group) {
		int right = group.x() + group.width();
		int bottom = group.y() + group.height();
		drawPanel(guiGraphics, group.x(), group.y(), right, bottom, 0xDF0B111A, 0x667B8795);
		guiGraphics.fill(group.x(), group.y(), right, group.y() + 2, alphaColor(group.accent(), 0.80F));
		// A faint divider at y + 38 separates the title and description from the cards, which
		// begin at y + 47.
		guiGraphics.fill(group.x() + 9, group.y() + 38, right - 9, group.y() + 39, alphaColor(group.accent(), 0.22F));
		guiGraphics.text(font, group.title(), group.x() + 11, group.y() + 11, 0xFFFFFFFF, false);
		guiGraphics.text(font, trimToWidth(group.description(), group.width() - 22), group.x() + 11, group.y() + 25, 0xFF9FAAB5, false);
	}

	/**
	 * Both button types share this shell. Its left accent stripe is drawn at 88% of the accent's
	 * alpha when enabled and at 38% when disabled, and hovering brightens the fill and border and
	 * adds a thin accent line along the top.
	 */
	private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent, boolean enabled, boolean hovered) {
		int right = x + width;
		int bottom = y + height;
		int fill = hovered ? 0xF01A2430 : 0xE0111722;
		int border = hovered ? 0xAAE4EEFF : 0x553D4856;
		guiGraphics.fill(x, y, right, bottom, fill);
		guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, enabled ? 0.88F : 0.38F));
		guiGraphics.fill(x, y, right, y + 1, border);
		guiGraphics.fill(x, bottom - 1, right, bottom, 0x66313B48);
		guiGraphics.fill(right - 1, y, right, bottom, 0x44313B48);
		if (hovered) {
			guiGraphics.fill(x + 3, y + 1, right - 1, y + 2, alphaColor(accent, 0.25F));
		}
	}

	private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, int fill, int border) {
		guiGraphics.fill(left, top, right, bottom, fill);
		guiGraphics.fill(left, top, right, top + 1, border);
		guiGraphics.fill(left, bottom - 1, right, bottom, border);
		guiGraphics.fill(left, top, left + 1, bottom, border);
		guiGraphics.fill(right - 1, top, right, bottom, border);
	}

	// Word-wraps text into at most maxLines lines, ending with "..." when text remains.
	private List<String> wrap(String text, int width, int maxLines) {
		List<String> lines = new ArrayList<>();
		String remaining = text;
		while (!remaining.isBlank() && lines.size() < maxLines) {
			String line = font.plainSubstrByWidth(remaining, width);
			// Stops when not even one character fits, which would otherwise loop forever without
			// consuming any text.
			if (line.isBlank()) {
				break;
			}
			if (line.length() < remaining.length()) {
				int split = line.lastIndexOf(' ');
				if (split > 0) {
					line = line.substring(0, split);
				}
			}
			lines.add(line.strip());
			// The text advances by the length of the line before it was stripped. That length is
			// exact because the line is a prefix of `remaining`, and `stripLeading` then drops the
			// space at the split.
			remaining = remaining.substring(Math.min(remaining.length(), line.length())).stripLeading();
		}
		if (!remaining.isBlank() && !lines.isEmpty()) {
			int last = lines.size() - 1;
			// The ellipsis is added to the last kept line, and that line is trimmed again because
			// the added "..." may push it past the width.
			lines.set(last, trimToWidth(lines.get(last) + "...", width));
		}
		return lines;
	}

	private String trimToWidth(String text, int width) {
		if (font.width(text) <= width) {
			return text;
		}
		// Room is kept for the width of "...". At widths narrower than the ellipsis the kept
		// prefix is empty, so the result is just "...".
		return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
	}

	// Scales the color's own alpha by the given factor.
	private static int alphaColor(int color, float alpha) {
		// The unsigned shift reads the top byte as an alpha of 0..255 without sign extension.
		int sourceAlpha = color >>> 24;
		int resolvedAlpha = Mth.clamp(Math.round(sourceAlpha * Mth.clamp(alpha, 0.0F, 1.0F)), 0, 255);
		// For example, 0xFF9FD58A at 0.22 gives round(255 * 0.22) = 56 = 0x38, so the result is
		// 0x389FD58A with the RGB unchanged.
		return (resolvedAlpha << 24) | (color & 0x00FFFFFF);
	}

	private record GroupPanel(String title, String description, int x, int y, int width, int height,
			int accent, List<FeatureSpec> features, List<FeatureCardButton> buttons) {
		/**
		 * Starts each panel with its own empty button list. The record's lists stay mutable, and
		 * `layoutGroupFeatures` fills and clears them.
		 */
		private GroupPanel(String title, String description, int x, int y, int width, int height, int accent, List<FeatureSpec> features) {
			this(title, description, x, y, width, height, accent, features, new ArrayList<>());
		}
	}

	private record FeatureSpec(String title, String description, BooleanSupplier enabled, Runnable action) { }

	/**
	 * A card whose click runs the feature's action, which opens that feature's sub-screen.
	 */
	private final class FeatureCardButton extends Button {
		private final FeatureSpec feature;
		private final int accent;

		private FeatureCardButton(int x, int y, int width, int height, FeatureSpec feature, int accent) {
			super(x, y, width, height, Component.literal(feature.title()),
					button -> feature.action().run(), Button.DEFAULT_NARRATION);
			this.feature = feature;
			this.accent = accent;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			boolean hasToggle = feature.enabled() != null;
			// A card with no supplier counts as enabled, so it keeps full accent colors and never
			// shows OFF.
			boolean enabled = !hasToggle || feature.enabled().getAsBoolean();
			boolean hovered = isHoveredOrFocused();
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, enabled, hovered);

			String status = hasToggle ? (enabled ? "ON" : "OFF") : "OPEN";
			// The OPEN badge is wider than the ON/OFF badge to fit its longer text.
			int badgeWidth = hasToggle ? 31 : 43;
			int badgeX = getX() + getWidth() - badgeWidth - 8;
			int badgeY = getY() + 8;
			int statusColor = enabled ? accent : 0xFF69737E;
			guiGraphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + 14, alphaColor(statusColor, 0.22F));
			guiGraphics.fill(badgeX, badgeY, badgeX + 2, badgeY + 14, alphaColor(statusColor, 0.85F));
			guiGraphics.centeredText(font, status, badgeX + badgeWidth / 2, badgeY + 3, enabled ? 0xFFFFFFFF : 0xFFADB5BD);

			int textX = getX() + 12;
			// The title is clipped to stop 7 pixels short of the badge, but it is always given at
			// least 20 pixels, even on very narrow cards.
			int titleWidth = Math.max(20, badgeX - textX - 7);
			guiGraphics.text(font, trimToWidth(feature.title(), titleWidth), textX, getY() + 9,
					hovered ? 0xFFFFFFFF : 0xFFE8EDF5, false);

			int descriptionY = getY() + 26;
			for (String line : wrap(feature.description(), getWidth() - 24, 2)) {
				// A description line is skipped if it would run into the bottom 4 pixels of the
				// card. With the usual 9-pixel line height and a card height of 51, both lines
				// fit, ending at y + 35 and y + 46 against a limit of y + 47.
				if (descriptionY + font.lineHeight > getY() + getHeight() - 4) {
					break;
				}
				guiGraphics.text(font, line, textX, descriptionY, 0xFF9FAAB5, false);
				descriptionY += 11;
			}
		}
	}

	/**
	 * The footer button reuses the card shell, always drawn as enabled and with a centered label.
	 */
	private final class ActionButton extends Button {
		private final int accent;

		private ActionButton(int x, int y, int width, int height, Component label, int accent, OnPress onPress) {
			super(x, y, width, height, label, onPress, Button.DEFAULT_NARRATION);
			this.accent = accent;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			boolean hovered = isHoveredOrFocused();
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, true, hovered);
			guiGraphics.centeredText(font, getMessage(), getX() + getWidth() / 2, getY() + 6,
					hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
		}
	}
}
