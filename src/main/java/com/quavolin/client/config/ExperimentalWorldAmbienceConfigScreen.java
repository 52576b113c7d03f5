/*
 * Shows a landing menu of four cards, each opening a focused editor for one group of ambient
 * nature settings, plus a Back button. The caller's editing and defaults configs are passed
 * unchanged to every section screen. Each card's ON/OFF badge is recomputed from live flags on
 * that shared editing object every frame, so edits made in a section show up here. init lays out a
 * two-by-two grid from the current screen size. Both custom button types draw through the outer
 * screen's renderCardShell, wrap and trimToWidth helpers. Closing only switches back to the parent
 * screen; nothing is saved here.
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

public final class ExperimentalWorldAmbienceConfigScreen extends FixedScaleScreen {
    private final Screen parent;

    /**
     * Caller-owned config that the section screens edit; this screen only reads its flags to
     * choose badge states.
     */
    private final ExperimentalConfig editing;

    /**
     * Never read here, only handed on to each section screen.
     */
    private final ExperimentalConfig defaults;

    private ExperimentalWorldAmbienceConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Ambient Nature Effects"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalWorldAmbienceConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // Clears existing widgets first so that running init again, for example after a resize,
        // does not stack a second set of cards.
        clearWidgets();
        int margin = 26;
        int gap = 12;
        int top = 70;
        int totalWidth = this.width - margin * 2;
        int cardWidth = (totalWidth - gap) / 2;
        // Half the space left below the header and above the Back area, clamped to 76..104; with a
        // height of 270, (270 - 70 - 58 - 12) / 2 = 65 is raised to 76, and the second row then
        // starts at 70 + 76 + 12 = 158.
        int cardHeight = Math.min(104, Math.max(76, (this.height - top - 58 - gap) / 2));
        int secondRowY = top + cardHeight + gap;
        // Each card pairs a BooleanSupplier, read on every draw, with an action that opens its
        // section screen with this screen as the parent.
        addLandingCard("General Ambience", "Master intensity, particle budget, and shared spawn distance.", margin, top, cardWidth, cardHeight, -4655105, () -> this.editing.worldAmbienceImportEnabled, () -> open(ExperimentalAmbientNatureSectionScreen.createGeneral(this, this.editing, this.defaults)));
        addLandingCard("Light & Optics", "Leaf light rays, distant rays, underwater rays, and lens flare.", margin + cardWidth + gap, top, cardWidth, cardHeight, -10645, () -> (this.editing.worldAmbienceLightRaysEnabled || this.editing.worldAmbienceDistantLightRaysEnabled || this.editing.worldAmbienceLensFlareEnabled), () -> open(ExperimentalAmbientNatureSectionScreen.createLightAndOptics(this, this.editing, this.defaults)));
        addLandingCard("Foliage & Motes", "Passive and falling leaves, gust bursts, pollen, and fireflies.", margin, secondRowY, cardWidth, cardHeight, -6294859, () -> (this.editing.passiveLeavesEnabled || this.editing.fallingLeavesEnabled || this.editing.leafGustBurstsEnabled || this.editing.worldAmbiencePollenEnabled || this.editing.worldAmbienceFirefliesEnabled), () -> open(ExperimentalAmbientNatureSectionScreen.createFoliageAndMotes(this, this.editing, this.defaults)));
        addLandingCard("Ambient Wildlife", "Birds, butterflies, vultures, geese, jellyfish, and tumbleweeds.", margin + cardWidth + gap, secondRowY, cardWidth, cardHeight, -28713, () -> (this.editing.worldAmbienceBirdsEnabled || this.editing.worldAmbienceButterfliesEnabled || this.editing.worldAmbienceVulturesEnabled || this.editing.worldAmbienceGooseFlocksEnabled || this.editing.jellyfishEnabled || this.editing.worldAmbienceTumbleweedsEnabled), () -> open(ExperimentalAmbientNatureSectionScreen.createWildlife(this, this.editing, this.defaults)));
        // A third of the usable width, clamped to 140..200; with a usable width of 428 this gives
        // 142.
        int backWidth = Math.min(200, Math.max(140, totalWidth / 3));
        addRenderableWidget(new ActionButton((this.width - backWidth) / 2, this.height - 29, backWidth, 20, Component.literal("Back"), -7362116, button -> onClose()));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        // A band 52 pixels tall behind the header, with a 1-pixel line on its last row drawn by
        // the next fill.
        guiGraphics.fill(0, 0, this.width, 52, -1207562214);
        guiGraphics.fill(0, 51, this.width, 52, 1157599191);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 13, -1);
        guiGraphics.centeredText(this.font, "Choose a focused ambient nature editor", this.width / 2, 28, -4602673);
        guiGraphics.fill(this.width / 2 - 38, 43, this.width / 2 + 38, 44, -1426092073);
    }

    @Override
    public void onClose() {
        // Switches straight back to the parent; any changes already sit in the shared editing
        // object.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    private void open(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    private void addLandingCard(String title, String description, int x, int y, int width, int height, int accent, BooleanSupplier enabled, Runnable action) {
        addRenderableWidget(new LandingCardButton(x, y, width, height, title, description, accent, enabled, action));
    }

    /**
     * Draws the shared frame used by both button types: a body fill that changes on hover, a
     * 4-pixel accent strip on the left, and 1-pixel edges on the top, bottom and right.
     */
    private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent, boolean enabled, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        guiGraphics.fill(x, y, right, bottom, hovered ? -266722256 : -535750878);
        // The strip keeps the accent's own alpha scaled to 0.9 when enabled and 0.38 when
        // disabled, so disabled cards show a fainter strip.
        guiGraphics.fill(x, y, x + 4, bottom, alphaColor(accent, enabled ? 0.9F : 0.38F));
        guiGraphics.fill(x, y, right, y + 1, hovered ? -1427837185 : 1430079574);
        guiGraphics.fill(x, bottom - 1, right, bottom, 1714502472);
        guiGraphics.fill(right - 1, y, right, bottom, 1144077128);
        if (hovered)
            guiGraphics.fill(x + 4, y + 1, right - 1, y + 2, alphaColor(accent, 0.28F));
    }

    /**
     * Greedy word wrap with at most maxLines lines. Each pass takes the longest prefix that fits
     * the width and, when text is left over, cuts back to the last space. Example: if "aa bb cc"
     * fits only as far as "aa bb c", the line becomes "aa bb" and "cc" carries over.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = this.font.plainSubstrByWidth(remaining, width);
            // Stops when not even one character fits the width; without this the loop would keep
            // adding empty lines without consuming any text.
            if (line.isBlank())
                break;
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                if (split > 0)
                    line = line.substring(0, split);
            }
            lines.add(line.strip());
            // Advances by the length of the line before strip() and then drops the leading spaces,
            // so the space at the break is never carried into the next line.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).stripLeading();
        }
        // If text remains after maxLines, the last line gets "..." appended and is then trimmed so
        // the ellipsis still fits.
        if (!remaining.isBlank() && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, trimToWidth(lines.get(last) + "...", width));
        }
        return lines;
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it keeps the widest prefix that leaves room
     * for "..." and appends it. Math.max stops the budget from going negative when the width is
     * narrower than the ellipsis itself.
     */
    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width)
            return text;
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("...")))
                + "...";
    }

    /**
     * Scales the colour's existing top-byte alpha instead of replacing it, and keeps the low 24
     * bits. Example: 0xFF112233 at 0.22 gives round(255 * 0.22) = 56, so the result is 0x38112233.
     * A colour whose alpha is 0 stays fully transparent.
     */
    private static int alphaColor(int color, float alpha) { int sourceAlpha = color >>> 24;
        int resolvedAlpha = Mth.clamp(Math.round(sourceAlpha * Mth.clamp(alpha, 0.0F, 1.0F)), 0, 255);
        return resolvedAlpha << 24 | color & 0xFFFFFF; }

    /**
     * A button that draws a card with a title, a wrapped description and a status badge; a click
     * runs the supplied action.
     */
    private final class LandingCardButton extends Button {
        private final String cardTitle;

        private final String description;

        private final int accent;

        private final BooleanSupplier enabled;

        private LandingCardButton(int x, int y, int width, int height, String title, String description, int accent, BooleanSupplier enabled, Runnable action) {
            super(x, y, width, height, Component.literal(title), button -> action.run(), Button.DEFAULT_NARRATION);
            this.cardTitle = title;
            this.description = description;
            this.accent = accent;
            this.enabled = enabled;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Read on every draw, not cached, so the badge follows the flags as they change.
            boolean active = this.enabled.getAsBoolean();
            boolean hovered = isHoveredOrFocused();
            ExperimentalWorldAmbienceConfigScreen.this.renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), this.accent, active, hovered);
            int badgeWidth = 31;
            // A badge 31 pixels wide, 10 pixels in from the card's top-right corner.
            int badgeX = getX() + getWidth() - badgeWidth - 10;
            int badgeY = getY() + 10;
            int statusColor = active ? this.accent : -9866370;
            guiGraphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + 14, ExperimentalWorldAmbienceConfigScreen.alphaColor(statusColor, 0.22F));
            guiGraphics.fill(badgeX, badgeY, badgeX + 2, badgeY + 14, ExperimentalWorldAmbienceConfigScreen.alphaColor(statusColor, 0.85F));
            guiGraphics.centeredText(ExperimentalWorldAmbienceConfigScreen.this.font, active ? "ON" : "OFF", badgeX + badgeWidth / 2, badgeY + 3, active ? -1 : -5392963);
            int textX = getX() + 15;
            // The title is trimmed to the space between the text start and the badge, less an
            // 8-pixel gap, so a long title never runs under the badge.
            guiGraphics.text(ExperimentalWorldAmbienceConfigScreen.this.font, ExperimentalWorldAmbienceConfigScreen.this.trimToWidth(this.cardTitle, badgeX - textX - 8), textX, getY() + 13, hovered ? -1 : -1511947, false);
            int descriptionY = getY() + 37;
            for (String line : ExperimentalWorldAmbienceConfigScreen.this.wrap(this.description, getWidth() - 30, 3)) {
                // Stops before a line would reach within 7 pixels of the card's bottom. Example:
                // at a card height of 76 and a line height of 9, lines at offsets 37 and 49 fit,
                // but the third, at 61, would end at 70 and is skipped.
                if (descriptionY + ExperimentalWorldAmbienceConfigScreen.this.font.lineHeight > getY() + getHeight() - 7)
                    break;
                guiGraphics.text(ExperimentalWorldAmbienceConfigScreen.this.font, line, textX, descriptionY, -6313291, false);
                descriptionY += 12;
            }
        }
    }

    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(int x, int y, int width, int height, Component label, int accent, Button.OnPress onPress) {
            super(x, y, width, height, label, onPress, Button.DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = isHoveredOrFocused();
            // Always passes enabled = true, so the accent strip is drawn at the stronger alpha.
            ExperimentalWorldAmbienceConfigScreen.this.renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), this.accent, true, hovered);
            guiGraphics.centeredText(ExperimentalWorldAmbienceConfigScreen.this.font, getMessage(), getX() + getWidth() / 2, getY() + 6, hovered ? -1 : -1511947);
        }
    }
}
