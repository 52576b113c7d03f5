package com.quavolin.client.config;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    private final List<FeatureToggle> featureToggles = new ArrayList<>();
    private final List<TogglePageCard> togglePageCards = new ArrayList<>();
    private final List<StudioSearchEntry> studioSearchResults = new ArrayList<>();

    private Button toggleAllFeaturesButton;
    private EditBox studioSearchBox;
    private String studioSearchQuery = "";
    private int studioSearchScroll;
    private boolean studioSearchFuzzyFallback;
    private int togglePageScroll;
    private int togglePageMaxScroll;

    private int studioContentX;
    private int studioContentY;
    private int studioContentWidth;
    private int studioContentHeight;

    private record FeatureToggle(Button button, ToggleKind kind, int accentColor) {}

    private record TogglePageCard(Button button, ToggleKind kind) {}

    private record StudioSearchEntry(String path, String title, String description,
                                     String keywords, StudioPage page, Runnable action) {}

    private void renderStudioCardPattern(GuiGraphicsExtractor guiGraphics, IconKind icon, int x, int y, int right,
                                         int bottom, float alpha, float hover) {
        // Stroke opacity rises with hover, from 0.055 to 0.09 of alpha at full hover.
        int alphaStroke = alphaColor(0xFFFFFFFF, alpha * (0.055F + hover * 0.035F));

        switch (icon) {
            case BLOOM, EXPERIMENTAL, HOME, WORLD, PARTICLES, WEATHER, CUSTOM, LIGHTING, CAMERA,
                 WORLD_SETTINGS, BIOME_COLORS, INTERACTIVE, HEAT, FOLIAGE_WIND, GRASS_BLADES,
                 SHORE_FOAM, WATER_CAUSTICS, GOD_RAYS, RIM_LIGHT, WATER_REFLECTIONS, ENVIRONMENTAL_SHADOWS,
                 TERRAIN_RENDERING, ATMOSPHERIC_PARTICLES, DUST_PARTICLES, LAVA_PARTICLES, WIND_GUSTS,
                 AMBIENT_NATURE, SOUNDS, ATTACHED_EFFECTS, RAIN, LIGHT_RAIN, BLOCK_SIDE_RAIN, WEATHER_PARTICLES,
                 CLEARING_RAIN, RAIN_PUDDLES, RAINBOW_AURORA, COLOR_GRADING, DEPTH_OF_FIELD, VIGNETTE,
                 MOTION_BLUR, CAMERA_NOISE, LOW_LIGHT_DESATURATION, ADAPTIVE_PALETTE, PERFORMANCE_PRESETS,
                 COMPATIBILITY_DIAGNOSTICS, FPS_DIAGNOSTICS -> {
                // The cross is centered 42 px in from the card's right edge and 24 px below its
                // top.
                int cx = right - 42;
                int cy = y + 24;

                guiGraphics.fill(cx - 1, cy - 9, cx + 1, cy + 9, alphaStroke);
                guiGraphics.fill(cx - 9, cy - 1, cx + 9, cy + 1, alphaStroke);
                guiGraphics.fill(cx - 4, cy - 4, cx + 4, cy + 4, alphaColor(0xFFFFFFFF, alpha * (0.035F + hover * 0.04F)));
            }
            case RIM -> {
                int cx = right - 54;
                int cy = y + 14;

                guiGraphics.fill(cx, cy, cx + 26, cy + 2, alphaStroke);
                guiGraphics.fill(cx, cy + 18, cx + 26, cy + 20, alphaStroke);
                guiGraphics.fill(cx, cy, cx + 2, cy + 20, alphaStroke);
                guiGraphics.fill(cx + 24, cy, cx + 26, cy + 20, alphaStroke);
            }
            case SHADING -> {
                int startX = right - 60;
                for (int i = 0; i < 4; i++) {
                    // Each of the four bars is brighter than the last, 9 px apart and 7 px wide.
                    int color = alphaColor(0xFFFFFFFF, alpha * (0.035F + i * 0.018F + hover * 0.020F));
                    guiGraphics.fill(startX + i * 9, y + 10, startX + i * 9 + 7, bottom - 10, color);
                }
            }
            case COLOR, PRESETS -> {
                guiGraphics.fill(right - 57, y + 16, right - 50, y + 23, alphaColor(0xFFFF5A5A, alpha * (0.25F + hover * 0.12F)));
                guiGraphics.fill(right - 44, y + 10, right - 37, y + 17, alphaColor(0xFF72F5FF, alpha * (0.25F + hover * 0.12F)));
                guiGraphics.fill(right - 31, y + 24, right - 24, y + 31, alphaColor(0xFFFFE06B, alpha * (0.25F + hover * 0.12F)));
            }
            // Other icons draw no pattern.
            default -> {
            }
        }
    }

    private void renderTogglePage(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int listX = studioContentX + 16;
        int listY = studioContentY + 94;
        int listW = Math.max(80, studioContentWidth - 32);
        int summaryH = 34;
        int summaryBottom = listY + summaryH;
        int accent = studioPageAccent(StudioPage.TOGGLES);

        guiGraphics.fill(listX, listY, listX + listW, summaryBottom, 0x77151C27);
        guiGraphics.fill(listX, listY, listX + 4, summaryBottom, alphaColor(accent, 0.92F));
        guiGraphics.fill(listX, listY, listX + listW, listY + 1, 0x669BE8D8);
        guiGraphics.text(font, "Feature switchboard", listX + 14, listY + 7, 0xFFFFFFFF);

        // The unavailable count is every ToggleKind minus the available ones. It is shown only
        // when nonzero, as in "12/18 enabled | 2 unavailable".
        int available = availableFeatureCount();
        int unavailable = ToggleKind.values().length - available;
        String summary = enabledFeatureCount() + "/" + available + " enabled"
                + (unavailable > 0 ? " | " + unavailable + " unavailable" : "");
        guiGraphics.text(font, summary, listX + 14, listY + 20, 0xFF9BE8D8);

        renderToggleAllButton(guiGraphics, mouseX, mouseY);

        int pageTop = summaryBottom + 8;
        int pageBottom = studioContentY + studioContentHeight - 12;
        // The clip is padded 4 px on each side so card borders lying on the page edges are not cut
        // off.
        guiGraphics.enableScissor(listX - 4, pageTop - 4, listX + listW + 4, pageBottom + 4);
        for (TogglePageCard card : togglePageCards) {
            Button button = card.button();
            // Cards without a button, or with a hidden one, are skipped.
            if (button == null || !button.visible) {
                continue;
            }

            renderToggleCard(guiGraphics, card, mouseX, mouseY);
        }
        guiGraphics.disableScissor();
        renderTogglePageScrollbar(guiGraphics, listX, pageTop, listW, pageBottom - pageTop);
    }

    private void renderToggleAllButton(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        Button button = toggleAllFeaturesButton;
        if (button == null || !button.visible) {
            return;
        }

        boolean hovered = isHovered(button, mouseX, mouseY);
        // The accent switches to red while any feature is enabled and to green when none are.
        int accent = anyFeatureTogglesEnabled() ? 0xFFFF8F8F : 0xFF9FF2B5;
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();

        guiGraphics.fill(x, y, right, bottom, hovered ? 0xFF243040 : 0xFF171D27);
        guiGraphics.fill(x, y, x + 3, bottom, accent);
        guiGraphics.fill(x, y, right, y + 1, hovered ? 0xFFE4EEFF : 0x887B8795);
        guiGraphics.fill(x, bottom - 1, right, bottom, 0x663D4654);
        guiGraphics.centeredText(font, button.getMessage(), x + button.getWidth() / 2, y + 6,
                hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
    }

    private void renderToggleCard(GuiGraphicsExtractor guiGraphics, TogglePageCard card, int mouseX, int mouseY) {
        Button button = card.button();
        ToggleKind kind = card.kind();
        // Unavailable kinds are always drawn as off, with no hover state, a grey accent, no knob
        // and an "N/A" label.
        boolean available = featureToggleAvailable(kind);
        boolean enabled = available && featureEnabled(kind);
        boolean hovered = button.active && available && isHovered(button, mouseX, mouseY);
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();
        float alpha = button.getAlpha();
        int top = enabled ? 0xFF243142 : 0xFF191F2A;
        int bottomFill = enabled ? 0xFF1A2432 : 0xFF141923;

        guiGraphics.fillGradient(x, y, right, bottom,
                alphaColor(hovered ? 0xFF2B3544 : top, alpha),
                alphaColor(bottomFill, alpha));

        int accent = available ? kind.accentColor : 0xFF7F8792;
        guiGraphics.fill(x, y, x + 4, bottom, alphaColor(accent, alpha * (enabled ? 0.92F : 0.36F)));
        guiGraphics.fill(x, y, right, y + 1, alphaColor(hovered ? 0xFFE4EEFF : 0xFF7B8795, alpha * (hovered ? 0.78F : 0.42F)));
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF3D4654, alpha * (enabled ? 0.58F : 0.32F)));

        renderFeatureIcon(guiGraphics, kind.icon, x + 18, y + 21, accent,
                alpha * (enabled ? 0.95F : 0.58F));

        int textX = x + 38;
        int switchW = 42;
        // 92 px covers the 38 px text indent, the 42 px switch and its 12 px right margin. Text
        // width is never below 30 px.
        int textWidth = Math.max(30, button.getWidth() - 92);
        guiGraphics.text(font, trimToWidth(kind.title, textWidth),
                textX, y + 7, alphaColor(enabled ? 0xFFFFFFFF : 0xFFBDBDBD, alpha));
        guiGraphics.text(font, trimToWidth(featureToggleDescription(kind), textWidth),
                textX, y + 20, alphaColor(enabled ? accent : 0xFF7F8C96, alpha * (enabled ? 0.92F : 0.80F)));
        guiGraphics.text(font, kind.category, textX, y + 32, alphaColor(0xFF9FAAB5, alpha * 0.72F));

        int switchX = right - switchW - 12;
        int switchY = y + 13;
        guiGraphics.fill(switchX, switchY, switchX + switchW, switchY + 16,
                alphaColor(enabled ? accent : 0xFF343C48, alpha * (enabled ? 0.92F : 0.84F)));
        guiGraphics.fill(switchX + 2, switchY + 2, switchX + switchW - 2, switchY + 14,
                alphaColor(enabled ? 0xFF101820 : 0xFF111722, alpha * 0.52F));

        if (available) {
            // The 9 px knob sits 4 px in from the right edge when on, and 4 px in from the left
            // edge when off.
            int knobX = enabled ? switchX + switchW - 13 : switchX + 4;
            guiGraphics.fill(knobX, switchY + 4, knobX + 9, switchY + 13, alphaColor(0xFFE8EDF5, alpha));
        }

        guiGraphics.centeredText(font, available ? (enabled ? "ON" : "OFF") : "N/A", switchX + switchW / 2, switchY + 4,
                alphaColor(enabled ? 0xFFFFFFFF : 0xFFBDBDBD, alpha));
    }

    private void renderTogglePageScrollbar(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        // Returning here when there is no overflow also keeps the division by togglePageMaxScroll
        // below from dividing by zero.
        if (togglePageMaxScroll <= 0) {
            return;
        }

        int barX = x + width - 5;
        guiGraphics.fill(barX, y, barX + 2, y + height, 0x335B6C7D);
        int viewport = Math.max(1, height);
        // The thumb height is proportional to the visible share, with a minimum of 18 px. For
        // example, a 200 px viewport with maxScroll 300 gives total 500 and a thumb of 200*200/500
        // = 80. With travel 120 and scroll 150, the thumb sits 60 px down.
        int total = viewport + togglePageMaxScroll;
        int thumbHeight = Math.max(18, viewport * viewport / Math.max(1, total));
        int travel = Math.max(1, viewport - thumbHeight);
        int thumbY = y + Math.round(travel * (togglePageScroll / (float) togglePageMaxScroll));
        guiGraphics.fill(barX - 1, thumbY, barX + 3, thumbY + thumbHeight, 0xAA9BE8D8);
    }

    private void renderStudioSearchHint(GuiGraphicsExtractor guiGraphics) {
        // The placeholder is drawn only while the box exists and no search is active.
        if (studioSearchBox == null || isStudioSearchActive()) {
            return;
        }

        guiGraphics.text(font, "Search settings...", studioSearchBox.getX() + 6, studioSearchBox.getY() + 5,
                0xFF7F8C96, false);
    }

    private void renderStudioSearchResults(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = studioSearchPanelX();
        int y = studioSearchPanelY();
        int w = studioSearchPanelWidth();
        int h = studioSearchPanelHeight();
        boolean hovered = isInside(mouseX, mouseY, x, y, w, h);
        drawPanel(guiGraphics, x, y, x + w, y + h, hovered, 1.0F);

        // The query is trimmed for display. The title reads "Close Matches" when the fuzzy
        // fallback supplied the results.
        String query = studioSearchQuery.trim();
        guiGraphics.text(font, studioSearchFuzzyFallback ? "Close Matches" : "Search Results", x + 10, y + 8, 0xFFFFFFFF);
        guiGraphics.text(font, trimToWidth("\"" + query + "\"", w - 130), x + 108, y + 8, 0xFF9BE8D8);

        int rowY = y + 27;
        int rowH = studioSearchRowHeight();
        int visibleRows = studioSearchVisibleRows();
        // The scroll is clamped on every frame because the result list can shrink after the query
        // changes. The range is 0..size-visibleRows, or 0 when all rows fit.
        studioSearchScroll = Mth.clamp(studioSearchScroll, 0, Math.max(0, studioSearchResults.size() - visibleRows));

        // An empty list returns before the scissor is enabled, so no disableScissor is needed on
        // this path.
        if (studioSearchResults.isEmpty()) {
            guiGraphics.text(font, "No settings found.", x + 12, rowY + 10, 0xFFBDBDBD);
            guiGraphics.text(font, "Try a feature name like water, pollen, fog, leaves, birds, or bloom.", x + 12, rowY + 24, 0xFF8E98A5);
            return;
        }

        guiGraphics.enableScissor(x + 2, rowY - 2, x + w - 2, y + h - 18);
        for (int visible = 0; visible < visibleRows && studioSearchScroll + visible < studioSearchResults.size(); visible++) {
            int index = studioSearchScroll + visible;
            StudioSearchEntry entry = studioSearchResults.get(index);
            int ry = rowY + visible * rowH;
            boolean rowHovered = isInside(mouseX, mouseY, x + 8, ry, w - 16, rowH - 4);

            int accent = studioPageAccent(entry.page());
            guiGraphics.fill(x + 8, ry, x + w - 8, ry + rowH - 4, rowHovered ? 0x3373D7FF : 0x22000000);
            guiGraphics.fill(x + 8, ry, x + 12, ry + rowH - 4, alphaColor(accent, rowHovered ? 0.70F : 0.42F));
            guiGraphics.text(font, trimToWidth(entry.path(), w - 42), x + 20, ry + 6, rowHovered ? 0xFFFFFFFF : 0xFFFFF3C4);
            guiGraphics.text(font, trimToWidth(entry.description(), w - 42), x + 20, ry + 19, 0xFFBDBDBD);
        }
        guiGraphics.disableScissor();

        if (studioSearchResults.size() > visibleRows) {
            int last = Math.min(studioSearchResults.size(), studioSearchScroll + visibleRows);
            // The footer shows a 1-based range. With scroll 3, 5 visible rows and 12 results, it
            // reads "4-8 of 12".
            guiGraphics.text(font, (studioSearchScroll + 1) + "-" + last + " of " + studioSearchResults.size(),
                    x + 10, y + h - 13, 0xFF9FAAB5);
            // Track height leaves out the 27 px header and the footer line.
            renderStudioSearchScrollbar(guiGraphics, x, rowY, w, h - 45, visibleRows);
        }
    }

    private void renderStudioSearchScrollbar(GuiGraphicsExtractor guiGraphics,
                                             int x,
                                             int rowY,
                                             int w,
                                             int trackH,
                                             int visibleRows) {
        int total = studioSearchResults.size();
        if (total <= visibleRows) {
            return;
        }

        int barX = x + w - 8;
        int barTop = rowY;
        int barBottom = barTop + Math.max(12, trackH);
        guiGraphics.fill(barX, barTop, barX + 2, barBottom, 0x338FA9BC);

        // The thumb is proportional to visibleRows/total, with a minimum of 12 px. maxScroll is at
        // least 1 so the division is defined. For example, 12 results, 4 visible and a 120 px
        // track give a 40 px thumb. At scroll 4 of 8, it sits 40 px down.
        int thumbH = Math.max(12, Math.round((barBottom - barTop) * (visibleRows / (float) total)));
        int maxScroll = Math.max(1, total - visibleRows);
        int thumbY = barTop + Math.round((barBottom - barTop - thumbH) * (studioSearchScroll / (float) maxScroll));
        guiGraphics.fill(barX - 1, thumbY, barX + 3, thumbY + thumbH, 0xAA73D7FF);
    }

    private boolean clickStudioSearchResult(int mouseX, int mouseY) {
        int x = studioSearchPanelX();
        int y = studioSearchPanelY();
        int w = studioSearchPanelWidth();
        int h = studioSearchPanelHeight();
        if (!isInside(mouseX, mouseY, x, y, w, h)) {
            return false;
        }

        int rowY = y + 27;
        int rowH = studioSearchRowHeight();
        int visibleRows = studioSearchVisibleRows();
        // The row index uses integer division, so the 4 px gap under each row counts as part of
        // that row. The hit area spans every visible slot, so the index is checked against the
        // actual result count.
        if (isInside(mouseX, mouseY, x + 8, rowY, w - 16, visibleRows * rowH)) {
            int visible = (mouseY - rowY) / rowH;
            int index = studioSearchScroll + visible;
            if (index >= 0 && index < studioSearchResults.size()) {
                openStudioSearchResult(studioSearchResults.get(index));
            }
        }
        // Any click inside the panel is consumed, even one that misses a row.
        return true;
    }

    private void openStudioSearchResult(StudioSearchEntry entry) {
        // Search state is reset and visibility refreshed before the action runs, so whatever the
        // action changes is not overwritten by the reset afterwards.
        studioSearchQuery = "";
        studioSearchScroll = 0;
        studioSearchFuzzyFallback = false;
        studioSearchResults.clear();
        if (studioSearchBox != null) {
            studioSearchBox.setValue("");
        }
        refreshStudioSearchVisibility();
        entry.action().run();
    }

    private boolean scrollStudioSearchResults(int mouseX, int mouseY, double amount) {
        if (!isInside(mouseX, mouseY, studioSearchPanelX(), studioSearchPanelY(), studioSearchPanelWidth(), studioSearchPanelHeight())) {
            return false;
        }

        int visibleRows = studioSearchVisibleRows();
        int maxScroll = Math.max(0, studioSearchResults.size() - visibleRows);
        // Still returns true so the wheel event is consumed while over the panel.
        if (maxScroll <= 0) {
            return true;
        }

        // One notch moves one row; a negative amount moves down the list.
        int next = amount < 0.0 ? 1 : -1;
        studioSearchScroll = Mth.clamp(studioSearchScroll + next, 0, maxScroll);
        return true;
    }

    private boolean scrollTogglePage(int mouseX, int mouseY, double amount) {
        int x = studioContentX + 16;
        int y = studioContentY + 94 + 42;
        int w = Math.max(80, studioContentWidth - 32);
        int h = Math.max(1, studioContentY + studioContentHeight - 12 - y);
        // Scroll area starts below the 34 px summary band plus the 8 px gap, the same top as
        // pageTop in renderTogglePage, so the wheel only acts over the card list.
        if (!isInside(mouseX, mouseY, x, y, w, h)) {
            return false;
        }

        // A wheel event over the list is consumed even when there is nothing to scroll.
        if (togglePageMaxScroll <= 0) {
            return true;
        }

        // One wheel notch moves 42 px; a negative amount (wheel down) moves the list down, and the
        // result is clamped to 0..togglePageMaxScroll.
        int step = 42;
        int next = amount < 0.0 ? 1 : -1;
        togglePageScroll = Mth.clamp(togglePageScroll + next * step, 0, togglePageMaxScroll);
        rebuildStudio();
        return true;
    }

    private int studioSearchPanelX() {
        return studioContentX + 16;
    }

    private int studioSearchPanelY() {
        return studioContentY + 94;
    }

    private int studioSearchPanelWidth() {
        return Math.max(80, studioContentWidth - 32);
    }

    private int studioSearchPanelHeight() {
        // The panel starts 94 px into the content area and keeps a 16 px bottom margin. It is
        // never shorter than 90 px.
        return Math.max(90, studioContentHeight - 94 - 16);
    }

    private int studioSearchRowHeight() {
        return 34;
    }

    private int studioSearchVisibleRows() {
        // The 46 px covers the header and footer. For example, a 190 px panel fits (190-46)/34 = 4
        // rows, and the 90 px minimum still yields at least 1 row.
        return Math.max(1, (studioSearchPanelHeight() - 46) / studioSearchRowHeight());
    }

    /**
     * A switch expression over the enum must be exhaustive, so a new StudioPage needs a case here
     * and in iconForStudioPage.
     */
    private int studioPageAccent(StudioPage page) {
        return switch (page) {
            case HOME -> 0xFFFFFFFF;
            case WORLD -> 0xFF9FF2B5;
            case LIGHTING_RENDERING, ENVIRONMENTAL_SHADOWS, TERRAIN_RENDERING -> 0xFFFFD66B;
            case PARTICLES -> 0xFFB8F7FF;
            case WEATHER -> 0xFF73D7FF;
            case SOUNDS -> 0xFF9FF2B5;
            case CAMERA -> 0xFFAA8FFF;
            case CUSTOM -> 0xFF73D7FF;
            case PRESETS -> 0xFFFFB36B;
            case TOGGLES -> 0xFF9BE8D8;
            case PERFORMANCE -> 0xFFCFCFCF;
        };
    }

    private IconKind iconForStudioPage(StudioPage page) {
        return switch (page) {
            case HOME -> IconKind.HOME;
            case WORLD -> IconKind.WORLD;
            case LIGHTING_RENDERING -> IconKind.LIGHTING;
            case ENVIRONMENTAL_SHADOWS, TERRAIN_RENDERING -> IconKind.LIGHTING;
            case PARTICLES -> IconKind.PARTICLES;
            case WEATHER -> IconKind.WEATHER;
            case SOUNDS -> IconKind.SOUNDS;
            case CAMERA -> IconKind.CAMERA;
            case PRESETS -> IconKind.PRESETS;
            case CUSTOM -> IconKind.CUSTOM;
            case PERFORMANCE -> IconKind.RIM;
            case TOGGLES -> IconKind.TOGGLES;
        };
    }

    /**
     * A feature toggle belongs to a card when its center point lies inside the card. The bounds
     * are half-open, so a center on a shared edge matches only one card.
     */
    private boolean hasEmbeddedToggle(Button cardButton) {
        for (FeatureToggle toggle : featureToggles) {
            Button button = toggle.button;
            int centerX = button.getX() + button.getWidth() / 2;
            int centerY = button.getY() + button.getHeight() / 2;
            if (centerX >= cardButton.getX()
                    && centerX < cardButton.getX() + cardButton.getWidth()
                    && centerY >= cardButton.getY()
                    && centerY < cardButton.getY() + cardButton.getHeight()) {
                return true;
            }
        }

        return false;
    }
}
