/*
 * A fixed-scale menu screen that sorts visual-effect features into two side-by-side panels of
 * clickable cards, each opening a sub-screen that edits the same shared ExperimentalConfig. init
 * throws away and rebuilds all panels and card widgets from the current screen size.
 * extractBackground then paints the panels behind the widgets. Each card reads its feature's
 * enabled supplier while drawing to show an ON/OFF badge. Sub-screens get this screen as their
 * parent, and Back returns to whichever screen opened this one.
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

public final class ExperimentalSpecialAttachedEffectsConfigScreen extends FixedScaleScreen {
    private static final int PAGE_MARGIN = 26;
    private static final int HEADER_HEIGHT = 50;
    /**
     * Panels start 18px below the 50px header band, and the 42px footer leaves room for the Back
     * button at height - 29.
     */
    private static final int CONTENT_TOP = 68;
    private static final int FOOTER_HEIGHT = 42;
    private static final int COLUMN_GAP = 12;

    private final Screen parent;
    /**
     * The instance whose flags the cards display; it and defaults are handed unchanged to every
     * sub-screen.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Filled during init and read by extractBackground to paint panels in insertion order.
     */
    private final List<GroupPanel> groups = new ArrayList<>();

    private ExperimentalSpecialAttachedEffectsConfigScreen(
        Screen parent,
        ExperimentalConfig editing,
        ExperimentalConfig defaults
    ) {
        super(Component.literal("Special & Attached Effects"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * The only way to construct the screen, since the constructor is private.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalSpecialAttachedEffectsConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Sizing runs before any layout below reads width and height, and both lists are cleared
        // because init runs again on resize, where leftovers would duplicate panels and buttons.
        applyFixedScaleDimensions();
        clearWidgets();
        groups.clear();

        // Example at width 480: contentWidth 428 and halfWidth (428 - 12) / 2 = 208; at height
        // 300, height - 110 = 190 is raised to the 230 floor, so panels can run past the footer on
        // short screens.
        int contentWidth = width - PAGE_MARGIN * 2;
        int halfWidth = (contentWidth - COLUMN_GAP) / 2;
        int groupHeight = Math.max(230, height - CONTENT_TOP - FOOTER_HEIGHT);

        GroupPanel worldEffects = addGroup(
            "World Triggers",
            "Effects tied to blocks, biomes, and events",
            PAGE_MARGIN,
            CONTENT_TOP,
            halfWidth,
            groupHeight,
            0xFFAA8FFF
        );
        addFeature(
            worldEffects,
            "End Portal Effects",
            "Eye placement boxes, rays, bursts, and glow dust.",
            () -> editing.endPortalEffectsEnabled,
            () -> open(ExperimentalEndPortalEffectsConfigScreen.create(this, editing, defaults))
        );
        addFeature(
            worldEffects,
            "Pale Garden Eyes",
            "Short emissive eye billboards at the edge of view.",
            () -> editing.paleGardenEyesEnabled,
            () -> open(ExperimentalPaleGardenEyesConfigScreen.create(this, editing, defaults))
        );
        addFeature(
            worldEffects,
            "Amethyst Sparkles",
            "Fixed animated sparkles on buds and clusters.",
            () -> editing.amethystSparkleEnabled,
            () -> open(ExperimentalAmethystSparkleConfigScreen.create(this, editing, defaults))
        );
        addFeature(
            worldEffects,
            "Lantern & Torch Particles",
            "Floating lantern motes, rising torch sparks, and soft smoke.",
            () -> editing.lanternTorchParticlesEnabled,
            () -> open(ExperimentalLanternTorchParticlesConfigScreen.create(this, editing, defaults))
        );

        // At width 480, rightX = 26 + 208 + 12 = 246 and the right panel is 480 - 26 - 246 = 208
        // wide; at width 481 the integer halving leaves it 209, so the right column absorbs the
        // odd pixel.
        int rightX = PAGE_MARGIN + halfWidth + COLUMN_GAP;
        GroupPanel attachedEffects = addGroup(
            "Attached Trails",
            "Motion effects attached to entities and vehicles",
            rightX,
            CONTENT_TOP,
            width - PAGE_MARGIN - rightX,
            groupHeight,
            0xFF73D7FF
        );
        addFeature(
            attachedEffects,
            "XP Orb Trails",
            "Glowing 3D gradient trails attached to experience orbs.",
            () -> editing.xpGroundTrailsEnabled,
            () -> open(ExperimentalXpGroundTrailsConfigScreen.create(this, editing, defaults))
        );
        addFeature(
            attachedEffects,
            "Boat Trails & Splashes",
            "Hull foam, wake puffs, and reactive side ribbons.",
            () -> editing.boatTrailSplashesEnabled || editing.boatSideWaveTrailsEnabled,
            () -> open(ExperimentalBoatTrailSplashesConfigScreen.create(this, editing, defaults))
        );

        // contentWidth / 3 clamped to 150..220; at width 480, 428 / 3 = 142 is raised to 150.
        int backWidth = Math.min(220, Math.max(150, contentWidth / 3));
        addRenderableWidget(new ActionButton(
            (width - backWidth) / 2,
            height - 29,
            backWidth,
            20,
            Component.literal("Back"),
            0xFF8FA9BC,
            button -> onClose()
        ));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float deltaTicks) {
        super.extractBackground(guiGraphics, mouseX, mouseY, deltaTicks);
        // Header band plus a one-pixel accent line on its bottom row; panels are painted here so
        // the card widgets draw over them.
        guiGraphics.fill(0, 0, width, HEADER_HEIGHT, 0xB806101A);
        guiGraphics.fill(0, HEADER_HEIGHT - 1, width, HEADER_HEIGHT, 0x4473D7FF);
        for (GroupPanel group : groups) {
            renderGroup(guiGraphics, group);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, deltaTicks);
        guiGraphics.centeredText(font, this.title, width / 2, 12, 0xFFFFFFFF);
        guiGraphics.centeredText(
            font,
            "Choose a triggered or attached effect to configure",
            width / 2,
            27,
            0xFFB9C4CF
        );
        // An 84px rule centred under the subtitle.
        guiGraphics.fill(width / 2 - 42, 42, width / 2 + 42, 43, 0xAA73D7FF);
    }

    @Override
    public void onClose() {
        // Both the Back button and closing the screen go through here.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * The new screen replaces this one; because sub-screens receive this as parent, coming back
     * runs init again and rebuilds the cards.
     */
    private void open(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    private GroupPanel addGroup(
        String title,
        String description,
        int x,
        int y,
        int groupWidth,
        int groupHeight,
        int accent
    ) {
        // Each group owns two fresh mutable lists, filled by addFeature and layoutFeatures.
        GroupPanel group = new GroupPanel(
            title,
            description,
            x,
            y,
            groupWidth,
            groupHeight,
            accent,
            new ArrayList<>(),
            new ArrayList<>()
        );
        groups.add(group);
        return group;
    }

    private void addFeature(
        GroupPanel group,
        String title,
        String description,
        BooleanSupplier enabled,
        Runnable action
    ) {
        group.features().add(new FeatureSpec(title, description, enabled, action));
        // Layout is redone after every addition, removing the previous buttons first, so only the
        // layout for the final feature count remains.
        layoutFeatures(group);
    }

    // Rebuilds the group's card buttons, spreading them evenly over the panel's content area.
    private void layoutFeatures(GroupPanel group) {
        for (FeatureCardButton button : group.buttons()) {
            removeWidget(button);
        }
        group.buttons().clear();

        int count = group.features().size();
        // The top 50px of a panel hold its title and description, and 14px are kept free at the
        // bottom; available is at least 1 even for tiny panels.
        int contentTop = group.y() + 50;
        int contentBottom = group.y() + group.height() - 14;
        int available = Math.max(1, contentBottom - contentTop);
        // Cards are 54..74 tall, assuming a 10px gap between them, but shrink below 54 when that
        // many cards with 8px gaps would not fit the area. With the minimum group height
        // the area is 166. Two cards give min(74, 156/2 = 78) = 74 with a gap of 18. Zero features
        // yield 74 but the loop adds nothing.
        int cardHeight = Math.min(
            74,
            Math.max(
                Math.min(54, (available - 8 * Math.max(0, count - 1)) / Math.max(1, count)),
                (available - 10 * Math.max(0, count - 1)) / Math.max(1, count)
            )
        );
        // One card gets no gap; otherwise the leftover height is spread evenly with an 8px floor.
        // Four features in the 166px area give cardHeight max(min(54, 142 / 4 = 35), 136 / 4 = 34)
        // = 35 and gap max(8, 26 / 3 = 8) = 8, using 164px.
        int gap = count <= 1 ? 0 : Math.max(8, (available - cardHeight * count) / (count - 1));

        for (int i = 0; i < count; i++) {
            FeatureSpec feature = group.features().get(i);
            // Cards are inset 10px on each side of the panel and stacked by cardHeight + gap.
            FeatureCardButton button = addRenderableWidget(new FeatureCardButton(
                group.x() + 10,
                contentTop + i * (cardHeight + gap),
                group.width() - 20,
                cardHeight,
                feature,
                group.accent()
            ));
            group.buttons().add(button);
        }
    }

    private void renderGroup(GuiGraphicsExtractor guiGraphics, GroupPanel group) {
        int right = group.x() + group.width();
        int bottom = group.y() + group.height();
        // Panel fill, one-pixel top and bottom lines, and a 2px left bar at 82% of the accent's
        // alpha.
        guiGraphics.fill(group.x(), group.y(), right, bottom, 0xDF0B111A);
        guiGraphics.fill(group.x(), group.y(), right, group.y() + 1, 0x667B8795);
        guiGraphics.fill(group.x(), bottom - 1, right, bottom, 0x667B8795);
        guiGraphics.fill(group.x(), group.y(), group.x() + 2, bottom, alphaColor(group.accent(), 0.82F));

        guiGraphics.text(font, group.title(), group.x() + 13, group.y() + 12, 0xFFFFFFFF, false);
        guiGraphics.text(
            font,
            trimToWidth(group.description(), group.width() - 26),
            group.x() + 13,
            group.y() + 28,
            0xFF9FAAB5,
            false
        );
    }

    private void renderCardShell(
        GuiGraphicsExtractor guiGraphics,
        int x,
        int y,
        int width,
        int height,
        int accent,
        boolean enabled,
        boolean hovered
    ) {
        int right = x + width;
        int bottom = y + height;
        guiGraphics.fill(x, y, right, bottom, hovered ? 0xF01A2430 : 0xE0111722);
        // The accent bar keeps 88% of the accent alpha when the feature is on and 38% when off.
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, enabled ? 0.88F : 0.38F));
        guiGraphics.fill(x, y, right, y + 1, hovered ? 0xAAE4EEFF : 0x553D4856);
        guiGraphics.fill(x, bottom - 1, right, bottom, 0x66313B48);
    }

    /**
     * Greedy word wrap: take the longest prefix that fits, then back up to its last space unless
     * that space is at index 0, so a single word wider than maxWidth is cut mid-word. The
     * remainder advances by the kept prefix's length before stripping. The loop stops on blank
     * remainder, on reaching maxLines (further text is dropped without an ellipsis), or when not
     * even one character fits, which would otherwise loop forever.
     */
    private List<String> wrap(String text, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = font.plainSubstrByWidth(remaining, maxWidth);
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
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).stripLeading();
        }
        return lines;
    }

    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // The ellipsis width is reserved before cutting; if maxWidth is narrower than the
        // ellipsis, the result is just "...".
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /**
     * Scales the colour's existing alpha rather than replacing it: 0xFFAA8FFF at 0.82 gives
     * round(255 * 0.82) = 209, so 0xD1AA8FFF.
     */
    private static int alphaColor(int color, float opacity) {
        int sourceAlpha = color >>> 24;
        int alpha = Mth.clamp(Math.round(sourceAlpha * Mth.clamp(opacity, 0.0F, 1.0F)), 0, 255);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * After layoutFeatures, buttons holds one card per entry of features, in the same order.
     */
    private record GroupPanel(
        String title,
        String description,
        int x,
        int y,
        int width,
        int height,
        int accent,
        List<FeatureSpec> features,
        List<FeatureCardButton> buttons
    ) {
    }

    /**
     * enabled is polled on every frame a card is drawn, and action runs when its card is pressed.
     */
    private record FeatureSpec(
        String title,
        String description,
        BooleanSupplier enabled,
        Runnable action
    ) {
    }

    /**
     * A non-static inner class so it can use the screen's font and its renderCardShell, wrap and
     * trimToWidth helpers.
     */
    private final class FeatureCardButton extends Button {
        private final FeatureSpec feature;
        private final int accent;

        private FeatureCardButton(int x, int y, int width, int height, FeatureSpec feature, int accent) {
            super(
                x,
                y,
                width,
                height,
                Component.literal(feature.title()),
                button -> feature.action().run(),
                DEFAULT_NARRATION
            );
            this.feature = feature;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float deltaTicks) {
            // Read on every draw rather than cached at construction.
            boolean enabled = feature.enabled().getAsBoolean();
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, enabled, hovered);

            int badgeWidth = 31;
            int badgeHeight = 14;
            // A 31x14 badge set 8px in from the card's top-right corner.
            int badgeX = getX() + getWidth() - badgeWidth - 8;
            int badgeY = getY() + 8;
            // Off features get a fixed grey badge instead of the panel accent.
            int badgeAccent = enabled ? accent : 0xFF69737E;
            guiGraphics.fill(
                badgeX,
                badgeY,
                badgeX + badgeWidth,
                badgeY + badgeHeight,
                alphaColor(badgeAccent, 0.22F)
            );
            guiGraphics.centeredText(
                font,
                enabled ? "ON" : "OFF",
                badgeX + badgeWidth / 2,
                badgeY + 3,
                enabled ? 0xFFFFFFFF : 0xFFADB5BD
            );

            int textX = getX() + 12;
            // The title stops 7px before the badge; a 188px card gives badgeX = x + 149 and
            // titleWidth = 149 - 12 - 7 = 130.
            int titleWidth = badgeX - textX - 7;
            guiGraphics.text(
                font,
                trimToWidth(feature.title(), titleWidth),
                textX,
                getY() + 9,
                hovered ? 0xFFFFFFFF : 0xFFE8EDF5,
                false
            );

            int descriptionY = getY() + 27;
            int maxLines = 2;
            // The wrap width leaves 12px padding on each side. In the 35px cards of a four-feature
            // panel at minimum height, 27 + 9 exceeds 35 - 4 = 31, so no description line is drawn
            // there.
            for (String line : wrap(feature.description(), getWidth() - 24, maxLines)) {
                // A description line is skipped if it would reach within 4px of the card bottom.
                // With the 9px vanilla line height, both lines fit in a card of 54px or more
                // (27+11+9 = 47 ≤ 50).
                if (descriptionY + font.lineHeight > getY() + getHeight() - 4) {
                    break;
                }
                guiGraphics.text(font, line, textX, descriptionY, 0xFF9FAAB5, false);
                descriptionY += 11;
            }
        }
    }

    /**
     * Back-button style that reuses the card shell without a badge or description.
     */
    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(int x, int y, int width, int height, Component message, int accent, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float deltaTicks) {
            boolean hovered = isHoveredOrFocused();
            // Passes true so the accent bar always shows at the brighter 88% level.
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, true, hovered);
            guiGraphics.centeredText(
                font,
                getMessage(),
                getX() + getWidth() / 2,
                getY() + 6,
                hovered ? 0xFFFFFFFF : 0xFFE8EDF5
            );
        }
    }
}
