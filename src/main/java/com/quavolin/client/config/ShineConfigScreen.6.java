package com.quavolin.client.config;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    private static final Identifier IMPORT_BUTTON_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/import_button.png");
    private static final Identifier EXPORT_BUTTON_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/export_button.png");

    private final List<StudioCard> studioCards = new ArrayList<>();
    private final List<StudioNavButton> studioNavButtons = new ArrayList<>();
    private final java.util.List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
    private float lastFrameDeltaTicks;
    private float hoveredStudioCardDescriptionTicks;
    private String hoveredStudioCardDescriptionKey = "";
    private int applyMessageTicks;
    private String applyMessage = "Applied";

    private Button importPresetButton;
    private Button exportPresetButton;
    private Button togglePageButton;
    private StudioPage selectedStudioPage = StudioPage.HOME;

    private int studioNavX;
    private int studioNavY;
    private int studioNavWidth;
    private int studioContentX;
    private int studioContentY;
    private int studioContentHeight;
    private int studioPreviewX;
    private int studioPreviewY;
    private int studioPreviewWidth;
    private int studioPreviewHeight;
    private record StudioCard(Button button, String title, String description, int accentColor, IconKind icon) {
    }
    private record StudioNavButton(Button button, StudioPage page) {
    }

    private void renderStudioPreview(GuiGraphicsExtractor guiGraphics) {
        int x = studioPreviewX + 10;
        int y = studioPreviewY + 12;
        int width = studioPreviewWidth - 20;
        // The preview is at least 160 px tall even when the preview area is smaller, so it may
        // extend past that area.
        int height = Math.max(160, studioPreviewHeight - 100);

        var activePreset = topPresetEntry();
        var imageSource = previewPresetEntry();
        if (activePreset != null) {
            // The image may come from a lower preset in the stack, but the name, author and
            // changes below always describe the top preset.
            renderPresetCinematicPreview(guiGraphics, imageSource == null ? activePreset : imageSource, x, y, width, height);
            guiGraphics.fillGradient(x, y + height - 44, x + width, y + height, 0x00000000, 0xAA05070B);
            guiGraphics.text(this.font, trimToWidth(activePreset.name(), width - 16), x + 8, y + height - 34, 0xFFFFF3C4);
            var author = presetAuthorLine(activePreset);
            int changesY = y + height - 18;
            // The author line takes the slot at height minus 22. When it is present, the changes
            // line moves from height minus 18 down to height minus 10.
            if (!author.isBlank()) {
                guiGraphics.text(this.font, trimToWidth(author, width - 16), x + 8, y + height - 22, 0xFF9FAAB5);
                changesY = y + height - 10;
            }
            if (!activePreset.changes().isEmpty()) {
                guiGraphics.text(this.font, trimToWidth(String.join(", ", activePreset.changes()), width - 16), x + 8, changesY, 0xFF9BE8D8);
            }
            // With a preset applied, the placeholder night scene below is never drawn.
            return;
        }

        guiGraphics.fillGradient(x, y, x + width, y + height, 0xFF0D1430, 0xFF315FD0);
        guiGraphics.fillGradient(x, y + height - 44, x + width, y + height - 12, 0x00000000, 0xAA2A55D8);
        guiGraphics.fill(x, y + height - 12, x + width, y + height, 0xFF193322);

        int moonX = x + width - 42;
        guiGraphics.fill(moonX, y + 22, moonX + 22, y + 44, 0xAAFFFFFF);
        guiGraphics.fill(moonX + 5, y + 25, moonX + 17, y + 38, 0xCCEFF7FF);

        for (int i = 0; i < 48; i++) {
            // hash01 on a fixed seed per index keeps each star in the same place on every frame.
            // Height minus 70 keeps stars above the horizon and ground bands.
            int sx = x + 8 + Math.round(hash01(i * 13.7F) * (width - 16));
            int sy = y + 8 + Math.round(hash01(i * 29.3F) * (height - 70));
            // Indexes 0, 13, 26 and 39 give four 2 px stars among 48.
            int size = i % 13 == 0 ? 2 : 1;
            guiGraphics.fill(sx, sy, sx + size, sy + size, 0xCCFFFFFF);
        }
        renderPreviewCloud(guiGraphics, x + 26, y + 92, 76, 0xCCFFD8C7);
        renderPreviewCloud(guiGraphics, x + 90, y + 145, 68, 0xAAAFC5D0);
    }

    /**
     * Picks the first non-edit entry that has images. If none has images, it falls back to the
     * first non-edit entry, and it returns null when only nulls or edit layers remain.
     */
    private ShinePresetLibrary.Entry previewPresetEntry() {
        ShinePresetLibrary.Entry fallback = null;
        for (var entry : this.presetStack) {
            if (entry == null || ShinePresetStateManager.isEditLayer(entry)) {
                continue;
            }
            if (fallback == null) {
                fallback = entry;
            }
            if (!entry.imageIds().isEmpty()) {
                return entry;
            }
        }
        return fallback;
    }

    /**
     * Index 0 is the top of the stack. Null entries and edit layers are skipped, so the result is
     * the first real preset or null.
     */
    private ShinePresetLibrary.Entry topPresetEntry() {
        for (var entry : this.presetStack) {
            if (entry != null && !ShinePresetStateManager.isEditLayer(entry)) {
                return entry;
            }
        }
        return null;
    }

    private void renderPreviewCloud(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int color) {
        guiGraphics.fill(x, y + 8, x + width, y + 20, color);
        guiGraphics.fill(x + 14, y, x + width - 26, y + 28, color);
        guiGraphics.fill(x + width - 18, y + 7, x + width, y + 20, color);
    }

    private void renderStudioText(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        float titleEase = titleEntranceProgress();
        float subtitleEase = subtitleEntranceProgress();
        // Slides the title down 18 px as the ease goes from 0 to 1. At ease 0, titleY is 2; at
        // ease 1, it is 20.
        int titleY = 20 + Math.round((1.0F - titleEase) * -18.0F);
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(18.0F, titleY);
        guiGraphics.pose().scale(1.72F);
        // The mouse is mapped into the translated and scaled space (subtract the offset, divide by
        // 1.72) so hover checks inside drawFancyText line up with the enlarged title.
        drawFancyText(guiGraphics, "Shine Studio", 0, 0, Math.round((mouseX - 18) / 1.72F), Math.round((mouseY - titleY) / 1.72F), alphaColor(0xFFFFFFFF, titleEase));
        // The scale is undone before the subtitle, but the translation stays, so its mouse
        // coordinates are only offset, not divided.
        guiGraphics.pose().scale(1.0F / 1.72F);
        drawFancyText(guiGraphics, "Make Minecraft come alive.", 0, 22, mouseX - 18, mouseY - titleY, alphaColor(0xFFBDBDBD, subtitleEase));
        guiGraphics.pose().popMatrix();
        renderStudioTitleImage(guiGraphics, titleEase, mouseX, mouseY);
        renderStudioLogo(guiGraphics, titleY, titleEase);
        renderStudioPresetStatus(guiGraphics, mouseX, mouseY, titleEase);
        renderStudioSidebarControls(guiGraphics, mouseX, mouseY, titleEase);

        drawFancyText(guiGraphics, selectedStudioPage.title(), studioContentX + 16, studioContentY + 16, mouseX, mouseY, 0xFFFFFFFF);
        guiGraphics.text(this.font, selectedStudioPage.description(), studioContentX + 16, studioContentY + 32, 0xFFBDBDBD);
        renderStudioSearchHint(guiGraphics);
        // While search is active, card hover state is cleared, so the marquee starts from its
        // delay again once search closes.
        if (isStudioSearchActive()) {
            this.hoveredStudioCardDescriptionKey = "";
            this.hoveredStudioCardDescriptionTicks = 0.0F;
            resetPresetDescriptionHover();
            renderStudioSearchResults(guiGraphics, mouseX, mouseY);
        } else {
            updateStudioCardDescriptionHover(mouseX, mouseY);
            for (StudioCard card : this.studioCards) {
                Button button = card.button();
                if (!button.visible) {
                    continue;
                }
                float alpha = button.getAlpha();
                // Nearly transparent cards are skipped entirely, matching the hover test that
                // ignores them.
                if (alpha <= 0.01F) {
                    continue;
                }
                boolean hovered = isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
                renderStudioCardShell(guiGraphics, card, button, hovered, alpha);
                renderFeatureIcon(guiGraphics, card.icon(), button.getX() + 20, button.getY() + button.getHeight() / 2, card.accentColor(), alpha);
                int textX = button.getX() + 40;
                // Leaves room on the right: 96 px when the card has an embedded toggle, 52 px
                // otherwise. The width never drops below 24 px.
                int textWidth = Math.max(24, button.getWidth() - (hasEmbeddedToggle(button) ? 96 : 52));
                guiGraphics.text(this.font, trimToWidth(card.title(), textWidth), textX, button.getY() + 10, alphaColor(0xFFFFFFFF, alpha));
                renderStudioCardDescription(guiGraphics, card, textX, button.getY() + 28, textWidth, alpha);
            }
            // Leaving the presets page clears the preset description hover, so it starts over when
            // the page is shown again.
            if (selectedStudioPage == StudioPage.PRESETS) {
                renderStudioPresetCard(guiGraphics, mouseX, mouseY);
            } else {
                resetPresetDescriptionHover();
            }
        }
        renderStudioStatus(guiGraphics);
        // The apply message is shown only while its tick counter is above zero.
        if (this.applyMessageTicks > 0) {
            guiGraphics.text(this.font, this.applyMessage, studioContentX + 16, studioContentY + studioContentHeight - 22, 0xFFAAFFAA);
        }
    }

    private void renderStudioPresetStatus(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float alpha) {
        int x = studioNavX + 12;
        int y = studioNavY + 14;

        drawFancyText(guiGraphics, "Active preset", x, y, mouseX, mouseY, alphaColor(0xFFFFFFFF, alpha));
        guiGraphics.text(this.font, trimToWidth(activePresetPackName(), Math.max(24, studioNavWidth - 24)), x, y + 16, alphaColor(0xFFBDBDBD, alpha));
    }

    private String activePresetPackName() {
        var active = topPresetEntry();
        // With no real preset on the stack, this placeholder text is shown instead of a name.
        return active == null ? "No preset pack applied" : active.name();
    }

    private void renderStudioSidebarControls(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float alpha) {
        for (StudioNavButton nav : this.studioNavButtons) {
            renderStudioNavRow(guiGraphics, nav, mouseX, mouseY, alpha);
        }
        renderSidebarTogglePageButton(guiGraphics, mouseX, mouseY, alpha);
        renderSidebarActionButton(guiGraphics, this.importPresetButton, "Import", IMPORT_BUTTON_TEXTURE, 0xFF73D7FF, mouseX, mouseY, alpha);
        renderSidebarActionButton(guiGraphics, this.exportPresetButton, "Export", EXPORT_BUTTON_TEXTURE, 0xFFFFB36B, mouseX, mouseY, alpha);
    }

    private void renderStudioNavRow(GuiGraphicsExtractor guiGraphics, StudioNavButton nav, int mouseX, int mouseY, float alpha) {
        Button button = nav.button();
        // Rows whose button is missing or hidden are not drawn.
        if (button == null || !button.visible) {
            return;
        }

        StudioPage page = nav.page();
        boolean selected = page == this.selectedStudioPage;
        boolean hovered = isHovered(button, mouseX, mouseY);
        int accent = studioPageAccent(page);
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();

        float rowAlpha = alpha * (selected ? 0.98F : hovered ? 0.90F : 0.76F);
        int fill = selected ? 0xFF243040 : hovered ? 0xFF202835 : 0xFF171D27;
        guiGraphics.fill(x, y, right, bottom, alphaColor(fill, rowAlpha));

        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, alpha * (selected ? 0.92F : hovered ? 0.58F : 0.28F)));
        guiGraphics.fill(x + 3, y, x + 4, bottom, alphaColor(accent, alpha * (selected ? 0.32F : 0.12F)));

        int border = alphaColor(selected ? 0xFFE4EEFF : 0xFF7B8795, alpha * (selected ? 0.78F : hovered ? 0.36F : 0.20F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, alpha * (selected ? 0.62F : 0.24F)));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * 0.28F));

        renderFeatureIcon(guiGraphics, iconForStudioPage(page), x + 13, y + button.getHeight() / 2, accent, alpha * (selected ? 0.95F : 0.72F));
        // The selected page is marked with a "> " prefix, and its label is trimmed to leave 32 px
        // for the icon and padding.
        String label = (selected ? "> " : "") + page.title();
        guiGraphics.text(this.font, trimToWidth(label, button.getWidth() - 32), x + 28, y + 5, alphaColor(selected ? 0xFFFFFFFF : hovered ? 0xFFE8EDF5 : 0xFFBDBDBD, alpha));
    }

    private void renderSidebarActionButton(GuiGraphicsExtractor guiGraphics, Button button, String label, Identifier iconTexture, int accent, int mouseX, int mouseY, float alpha) {
        if (button == null || !button.visible) {
            return;
        }
        boolean hovered = isHovered(button, mouseX, mouseY);
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();
        guiGraphics.fill(x, y, right, bottom, alphaColor(hovered ? 0xFF243040 : 0xFF171D27, alpha * (hovered ? 0.94F : 0.84F)));
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, alpha * (hovered ? 0.82F : 0.48F)));
        int border = alphaColor(hovered ? 0xFFE4EEFF : 0xFF7B8795, alpha * (hovered ? 0.62F : 0.32F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, alpha * 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * 0.42F));
        // Centers the 15x15 icon vertically. The whole texture is drawn at 1:1, so the file is
        // expected to be 15x15.
        int iconY = y + (button.getHeight() - 15) / 2;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, iconTexture, x + 7, iconY, 0.0F, 0.0F, 15, 15, 15, 15);
        guiGraphics.text(this.font, label, x + 26, y + 6, alphaColor(hovered ? 0xFFFFFFFF : 0xFFBDBDBD, alpha));
    }

    private void renderSidebarTogglePageButton(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float alpha) {
        Button button = this.togglePageButton;
        if (button == null || !button.visible) {
            return;
        }
        boolean selected = this.selectedStudioPage == StudioPage.TOGGLES;
        boolean hovered = isHovered(button, mouseX, mouseY);
        int accent = studioPageAccent(StudioPage.TOGGLES);
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();

        guiGraphics.fill(x, y, right, bottom, alphaColor(selected ? 0xFF243040 : hovered ? 0xFF202835 : 0xFF171D27, alpha * (selected ? 0.98F : hovered ? 0.90F : 0.80F)));
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, alpha * (selected ? 0.92F : hovered ? 0.68F : 0.44F)));

        int border = alphaColor(selected ? 0xFFE4EEFF : hovered ? 0xFFB8F7FF : 0xFF7B8795, alpha * (selected ? 0.78F : hovered ? 0.50F : 0.28F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, alpha * 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * 0.42F));

        renderFeatureIcon(guiGraphics, IconKind.TOGGLES, x + 14, y + button.getHeight() / 2, accent, alpha * (selected ? 0.95F : 0.78F));
        guiGraphics.text(this.font, (selected ? "> " : "") + "Toggles", x + 28, y + 6, alphaColor(selected || hovered ? 0xFFFFFFFF : 0xFFBDBDBD, alpha));
    }

    /**
     * Only the first visible card under the mouse counts. The timer resets when nothing is hovered
     * or the key changes, and grows only while the same key stays hovered. Negative frame deltas
     * are ignored so it never runs backwards.
     */
    private void updateStudioCardDescriptionHover(int mouseX, int mouseY) {
        String hoveredKey = "";
        for (StudioCard card : this.studioCards) {
            Button button = card.button();
            if (button.visible
                    && button.getAlpha() > 0.01F
                    && isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight())) {
                hoveredKey = studioCardDescriptionKey(card);
                break;
            }
        }

        if (hoveredKey.isEmpty()) {
            this.hoveredStudioCardDescriptionKey = "";
            this.hoveredStudioCardDescriptionTicks = 0.0F;
            return;
        }

        if (hoveredKey.equals(this.hoveredStudioCardDescriptionKey)) {
            this.hoveredStudioCardDescriptionTicks += Math.max(0.0F, this.lastFrameDeltaTicks);
        } else {
            this.hoveredStudioCardDescriptionKey = hoveredKey;
            this.hoveredStudioCardDescriptionTicks = 0.0F;
        }
    }

    private void renderStudioCardDescription(GuiGraphicsExtractor guiGraphics, StudioCard card, int x, int y, int width, float alpha) {
        String description = card.description();
        int fullWidth = this.font.width(description);
        if (fullWidth <= width) {
            guiGraphics.text(this.font, description, x, y, alphaColor(0xFFBDBDBD, alpha));
            return;
        }

        String key = studioCardDescriptionKey(card);
        // The description scrolls only for the hovered card, and only after it has been hovered
        // for 11 ticks. Until then it is shown trimmed, like every other card.
        if (!key.equals(this.hoveredStudioCardDescriptionKey) || this.hoveredStudioCardDescriptionTicks < 11.0F) {
            guiGraphics.text(this.font, trimToWidth(description, width), x, y, alphaColor(0xFFBDBDBD, alpha));
            return;
        }

        // Marquee cycle: scroll left, hold, fade out, fade back in at the start.
        int scrollDistance = Math.max(0, fullWidth - width + 14);
        float scrollTicks = scrollDistance / 0.52F;
        float holdScrolledTicks = 26.0F;
        float fadeTicks = 8.0F;
        float cycleTicks = scrollTicks + holdScrolledTicks + fadeTicks * 2.0F;
        // The clock starts after the 11-tick hover delay. The cycle is always at least 42 ticks
        // (hold plus two fades), so the modulo never divides by zero.
        float localTicks = (this.hoveredStudioCardDescriptionTicks - 11.0F) % Math.max(1.0F, cycleTicks);
        int offset;
        float textAlpha = alpha;

        if (localTicks < scrollTicks) {
            offset = Math.round(localTicks * 0.52F);
        } else if (localTicks < scrollTicks + holdScrolledTicks) {
            offset = scrollDistance;
        } else if (localTicks < scrollTicks + holdScrolledTicks + fadeTicks) {
            float fadeProgress = (localTicks - scrollTicks - holdScrolledTicks) / fadeTicks;
            offset = scrollDistance;
            textAlpha *= 1.0F - easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
        } else {
            float fadeProgress = (localTicks - scrollTicks - holdScrolledTicks - fadeTicks) / fadeTicks;
            offset = 0;
            textAlpha *= easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
        }

        // At the low point of the fade the text is invisible, so neither the scissor nor the text
        // is drawn.
        if (textAlpha <= 0.01F) {
            return;
        }
        // The text is drawn shifted left by the offset, so the scissor clips it to the column. It
        // adds one pixel above and below so glyphs are not cut.
        guiGraphics.enableScissor(x, y - 1, x + width, y + this.font.lineHeight + 1);
        guiGraphics.text(this.font, description, x - offset, y, alphaColor(0xFFBDBDBD, textAlpha));
        guiGraphics.disableScissor();
    }

    /**
     * The key includes the page name, so a card with the same title and text on another page
     * restarts the hover delay.
     */
    private String studioCardDescriptionKey(StudioCard card) {
        return this.selectedStudioPage.name() + "|" + card.title() + "|" + card.description();
    }

    private void renderStudioCardShell(GuiGraphicsExtractor guiGraphics, StudioCard card, Button button, boolean hovered, float alpha) {
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();
        int accent = card.accentColor();
        float hover = hovered ? 1.0F : 0.0F;

        int fillTop = alphaColor(hovered ? 0xFF29313C : 0xFF202632, alpha * (hovered ? 0.94F : 0.86F));
        int fillBottom = alphaColor(hovered ? 0xFF1A202B : 0xFF171C27, alpha * (hovered ? 0.96F : 0.88F));
        guiGraphics.fillGradient(x, y, right, bottom, fillTop, fillBottom);
        // The pattern is drawn after the gradient and before the borders, so the edges stay on
        // top.
        renderStudioCardPattern(guiGraphics, card.icon(), x, y, right, bottom, alpha, hover);

        int border = alphaColor(hovered ? 0xFFE4EEFF : 0xFF7B8795, alpha * (hovered ? 0.88F : 0.48F));
        int shadow = alphaColor(0xFF05070B, alpha * 0.88F);
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF3D4654, alpha * (hovered ? 0.74F : 0.42F)));
        guiGraphics.fill(x, y, x + 1, bottom, border);
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * (hovered ? 0.78F : 0.46F)));
        // The 2 px shadow lies outside the button bounds, below and to the right.
        guiGraphics.fill(x + 2, bottom, right + 2, bottom + 2, shadow);
        guiGraphics.fill(right, y + 2, right + 2, bottom + 2, shadow);

        int railAlpha = hovered ? 0xEE : 0xA5;
        // The accent's own alpha byte is replaced with 0xEE when hovered or 0xA5 otherwise, then
        // scaled by the card alpha.
        int rail = (railAlpha << 24) | (accent & 0x00FFFFFF);
        guiGraphics.fill(x, y, x + 4, bottom, alphaColor(rail, alpha));
        guiGraphics.fill(x + 4, y, x + 5, bottom, alphaColor(accent, alpha * (hovered ? 0.35F : 0.18F)));

        int iconX = x + 20;
        int iconY = y + button.getHeight() / 2;
        guiGraphics.fill(iconX - 12, iconY - 12, iconX + 12, iconY + 12, alphaColor(0xFF0B1018, alpha * (hovered ? 0.44F : 0.28F)));
        guiGraphics.fill(iconX - 12, iconY - 12, iconX + 12, iconY - 11, alphaColor(accent, alpha * (hovered ? 0.70F : 0.36F)));
        guiGraphics.fill(iconX - 12, iconY + 11, iconX + 12, iconY + 12, alphaColor(0xFFFFFFFF, alpha * (hovered ? 0.18F : 0.09F)));
    }

}
