/*
 * Edits color settings on the shared `editing` config in one of three modes: per-biome god-ray sun
 * colors, per-biome Fog FX tints, or the single lightning flash color. In the two biome modes, a
 * searchable list chooses the entry being edited. The pair `selectedIndex` (into `filteredBiomes`)
 * and `selectedBiomeId` keeps that choice across list rebuilds and refiltering. A
 * saturation/brightness square, a hue bar and saved-color swatches write colors through
 * `setSelectedColor`, which mutates `editing` in place and pushes it to
 * `ExperimentalConfigManager.preview` after every change. `init` computes the layout fields that
 * both drawing and mouse hit tests read, and the square's `DynamicTexture` is repainted only when
 * its size or hue changes, then closed when the screen closes or is removed.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * One instance serves a single mode for its whole life; the factory methods below pick it, and
 * every color read or write branches on that mode.
 */
public final class ExperimentalGodRaysBiomeColorConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 16;
    private static final int ROW_HEIGHT = 18;
    private static final int ROW_GAP = 22;
    private static final int SCROLLBAR_WIDTH = 8;
    /**
     * Caps both the stored saved-color list (trimmed in `rememberCurrentColor`) and the number of
     * swatches drawn or clickable.
     */
    private static final int MAX_SAVED_WORLD_COLORS = 10;

    /**
     * Chooses which config fields `selectedColor`, `setSelectedColor` and the reset methods touch,
     * and whether the biome list exists at all.
     */
    private enum Mode {
        GOD_RAYS,
        FOG_FX,
        LIGHTNING_FLASH
    }

    private final Screen parent;
    /**
     * Mutated directly by every color edit; the screen writes nothing to disk itself and only
     * previews this object.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only: reset values and extra biome ids come from here.
     */
    private final ExperimentalConfig defaults;
    private final Mode mode;
    /**
     * Complete list rebuilt from config maps, the biome registry and the player's biome;
     * `filteredBiomes` is the subset matching the search, and `selectedIndex` indexes that subset,
     * not this one.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();
    /**
     * Pairs each widget with the hover text shown under the title; cleared in `init` because the
     * widgets are recreated there.
     */
    private final ArrayList<DescribedWidget> describedWidgets = new ArrayList<>();

    private EditBox searchBox;
    private Button overrideButton;
    private Button resetSelectedButton;

    private String searchText = "";
    private int listScroll;
    private int selectedIndex;
    /**
     * Keeps the chosen biome id while filtering changes `selectedIndex`; empty means the global
     * row or no selection.
     */
    private String selectedBiomeId = "";
    private boolean draggingColorSquare;
    private boolean draggingColorHue;
    /**
     * Set when a press lands in the square or hue bar and cleared on any release; while true, only
     * the picker is drawn.
     */
    private boolean colorEditFocusMode;

    /**
     * Layout fields written by `init`/`layoutWorldColorPicker` and read by both rendering and hit
     * testing; a zero size means the picker is not laid out yet, and every picker method checks
     * for that.
     */
    private int rightPanelX;
    private int rightPanelWidth;
    private int wheelX;
    private int wheelY;
    private int wheelSize;
    private int hueBarX;
    private int hueBarY;
    private int hueBarWidth;
    private int hueBarHeight;
    private int colorInfoX;
    private int colorInfoY;
    private int colorInfoWidth;
    private int savedColorsX;
    private int savedColorsY;
    private int savedColorSize;
    private int savedColorGap;
    private DynamicTexture colorWheelTexture;
    private Identifier colorWheelTextureId;
    /**
     * Cache keys for the square texture; the -1 values never match a real size or hue, so the next
     * render repaints.
     */
    private int cachedWheelSize = -1;
    private float cachedWheelHue = -1.0F;
    /**
     * Last hue the user picked, valid only while the stored color still equals `pickerHueRgb`; the
     * initial -1 can never equal a masked 24-bit color, so the stored color's own hue is used
     * until a pick happens.
     */
    private float pickerHue;
    private int pickerHueRgb = -1;

    private ExperimentalGodRaysBiomeColorConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults, Mode mode) {
        super(Component.literal(titleFor(mode)));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        this.mode = mode;
        // The initial selection is the biome the player stands in (or the Fog FX profile id
        // resolved there); lightning mode has no list selection, so it starts empty.
        this.selectedBiomeId = mode == Mode.FOG_FX
                ? resolveCurrentFogFxProfileId(Minecraft.getInstance(), editing)
                : mode == Mode.GOD_RAYS
                ? resolveCurrentBiomeId(Minecraft.getInstance())
                : "";
        // The list is built and filtered here so `selectedColor` works before `init`;
        // `applyFilter` finds `selectedBiomeId` in the list or falls back to the first row.
        rebuildBiomeEntries();
        applyFilter("");
    }

    private static String titleFor(Mode mode) {
        return switch (mode) {
            case FOG_FX -> "Fog FX Biome Tints";
            case LIGHTNING_FLASH -> "Lightning Flash Color";
            default -> "God Ray Biome Colors";
        };
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGodRaysBiomeColorConfigScreen(parent, editing, defaults, Mode.GOD_RAYS);
    }

    public static Screen createFogFxTints(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGodRaysBiomeColorConfigScreen(parent, editing, defaults, Mode.FOG_FX);
    }

    public static Screen createLightningFlashColor(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGodRaysBiomeColorConfigScreen(parent, editing, defaults, Mode.LIGHTNING_FLASH);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // `init` can run more than once on the same instance (for example after a resize), so
        // widget references, picker sizes and focus mode are reset before rebuilding, and the
        // entry list is rebuilt in case the world changed.
        this.clearWidgets();
        describedWidgets.clear();
        overrideButton = null;
        resetSelectedButton = null;
        searchBox = null;
        wheelSize = 0;
        hueBarHeight = 0;
        savedColorSize = 0;
        colorEditFocusMode = false;
        rebuildBiomeEntries();

        if (mode == Mode.LIGHTNING_FLASH) {
            // Panel is centered and clamped to 300..560; for example, width 400 gives 400 - 32 =
            // 368 wide at x = 16.
            rightPanelWidth = Math.min(560, Math.max(300, width - PANEL_MARGIN * 2));
            rightPanelX = (width - rightPanelWidth) / 2;
            layoutWorldColorPicker(rightPanelX, rightPanelWidth, 64);
            // Sits 10 px below the square but never lower than `height - 58`, which keeps it above
            // the bottom button row at `height - 30`.
            resetSelectedButton = addDescribedWidget(Button.builder(Component.literal("Reset Flash Color"), button -> resetSelectedColor())
                            .bounds(rightPanelX, Math.min(height - 58, wheelY + wheelSize + 10), rightPanelWidth, 20)
                            .build(),
                    "Reset the lightning flash tint to its bundled default."
            );
            int buttonY = height - 30;
            int buttonGap = 8;
            // Two buttons share the panel width with an 8 px gap; a 368 px panel gives two 180 px
            // buttons.
            int buttonWidth = (rightPanelWidth - buttonGap) / 2;
            addRenderableWidget(Button.builder(Component.literal("Reset Flash Color"), button -> resetAll())
                    .bounds(rightPanelX, buttonY, buttonWidth, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                    .bounds(rightPanelX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
                    .build());
            // Leaves `filteredBiomes` holding only the single global entry, and `refreshLabels`
            // enables the reset button.
            applyFilter("");
            refreshLabels();
            return;
        }

        int listWidth = listWidth();
        // The right panel starts 18 px past the list and is at least 300 wide, even if that runs
        // past the screen edge on narrow windows.
        rightPanelX = PANEL_MARGIN + listWidth + 18;
        rightPanelWidth = Math.max(300, width - rightPanelX - PANEL_MARGIN);

        // Row 58 is shared by the search box and the override button; the list itself starts
        // lower, at `listTop()`.
        int row = 58;
        searchBox = addRenderableWidget(new EditBox(font, PANEL_MARGIN, row, listWidth, 20, Component.literal("Search biomes")));
        searchBox.setMaxLength(160);
        // The value is set before the responder is attached, so restoring the old search text does
        // not trigger a filter here; `applyFilter(searchText)` further down does that explicitly.
        searchBox.setValue(searchText);
        searchBox.setResponder(value -> {
            // A null value is treated as empty; each keystroke refilters, which can move or drop
            // the current selection.
            searchText = value == null ? "" : value;
            applyFilter(searchText);
        });

        overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride())
                        .bounds(rightPanelX, row, rightPanelWidth, 20)
                        .build(),
                mode == Mode.FOG_FX
                        ? "Enable or disable the custom Fog FX tint for the selected biome."
                        : "Create or remove a sun-ray color override for the selected biome. Default / Global controls the fallback color."
        );

        // Moves to row 88, the top of the picker square and hue bar.
        row += ROW_GAP + 8;
        layoutWorldColorPicker(rightPanelX, rightPanelWidth, row);
        resetSelectedButton = addDescribedWidget(Button.builder(Component.literal(mode == Mode.FOG_FX ? "Reset Selected Tint" : "Reset Selected Color"), button -> resetSelectedColor())
                        .bounds(rightPanelX, Math.min(height - 58, wheelY + wheelSize + 10), rightPanelWidth, 20)
                        .build(),
                mode == Mode.FOG_FX
                        ? "Disable and reset the Fog FX tint for the selected biome without changing its other Fog FX settings."
                        : "Reset the selected biome color to its bundled default, or reset the global fallback color."
        );

        int buttonY = height - 30;
        int buttonGap = 8;
        int buttonWidth = (rightPanelWidth - buttonGap) / 2;
        addRenderableWidget(Button.builder(Component.literal(mode == Mode.FOG_FX ? "Reset All Tints" : "Reset All Colors"), button -> resetAll())
                .bounds(rightPanelX, buttonY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(rightPanelX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
                .build());
        applyFilter(searchText);
        // Scrolls the list so a preselected biome far down the sorted list (such as the current
        // biome) is on screen when the screen opens.
        keepSelectedBiomeVisible();
        refreshLabels();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // While dragging, the normal background is skipped so the picker is the only thing
        // covering the view.
        if (colorEditFocusMode) {
            return;
        }
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // While dragging in the picker, only the picker itself is drawn.
        if (colorEditFocusMode) {
            renderWorldColorPicker(guiGraphics);
            return;
        }
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after the widgets at y 18; the hover description uses y 32 and the list starts at
        // `listTop()`, so they do not overlap.
        guiGraphics.centeredText(this.font, this.title, width / 2, 18, 0xFFFFFFFF);
        if (mode == Mode.LIGHTNING_FLASH) {
            guiGraphics.centeredText(
                    this.font,
                    "Choose the color mixed into the sky when lightning strikes.",
                    width / 2,
                    34,
                    0xFFBDBDBD
            );
            renderWorldColorPickerPanelBackground(guiGraphics);
            renderWorldColorPicker(guiGraphics);
            return;
        }

        // Only widgets registered through `addDescribedWidget` produce text; the string is cut to
        // `width - 40` with an ellipsis.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(
                    this.font,
                    trimToWidth(description, width - 40),
                    width / 2,
                    32,
                    0xFFBDBDBD
            );
        }

        // Order matters: the panel background must come before the picker, or it would cover the
        // square and hue bar.
        renderBiomeList(guiGraphics);
        renderSelectedColorSummary(guiGraphics);
        renderWorldColorPickerPanelBackground(guiGraphics);
        renderWorldColorPicker(guiGraphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Event coordinates are converted before hit testing because every layout field is stored
        // in those converted coordinates.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        if (event.button() == 0) {
            // Only the left button picks colors; swatches are tested first, then the square, then
            // the hue bar. A press in either color area starts a drag and switches to focus mode.
            if (trySavedColorClick(mouseX, mouseY)) {
                return true;
            }
            if (tryColorSquarePick(mouseX, mouseY)) {
                draggingColorSquare = true;
                colorEditFocusMode = true;
                return true;
            }
            if (tryHueBarPick(mouseX, mouseY)) {
                draggingColorHue = true;
                colorEditFocusMode = true;
                return true;
            }
        }
        // List clicks are only meaningful outside lightning mode, which has no list.
        if (mode != Mode.LIGHTNING_FLASH && event.button() == 0 && clickBiomeList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // The drag stays consumed even after the pointer leaves the square, but
        // `tryColorSquarePick` rejects positions outside it, so the color stops updating until the
        // pointer returns.
        if (draggingColorSquare) {
            tryColorSquarePick(fixedMouseX(event.x()), fixedMouseY(event.y()));
            return true;
        }
        if (draggingColorHue) {
            tryHueBarPick(fixedMouseX(event.x()), fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends both drags and restores the full screen, regardless of where the
        // pointer is.
        draggingColorSquare = false;
        draggingColorHue = false;
        colorEditFocusMode = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mode == Mode.LIGHTNING_FLASH) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        double fx = fixedMouseX(mouseX);
        double fy = fixedMouseY(mouseY);
        // Hit test uses converted coordinates against the list rectangle; each event scrolls
        // exactly one row, using only the sign of `verticalAmount`, so scrolling up (positive)
        // moves toward the top.
        if (fx >= PANEL_MARGIN && fx <= PANEL_MARGIN + listWidth() && fy >= listTop() && fy <= listBottom()) {
            listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Pushes the edited config to preview once more and frees the square texture before
        // returning to the parent; nothing is saved here.
        ExperimentalConfigManager.preview(editing);
        releaseColorWheelTexture();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void removed() {
        super.removed();
        // Also frees the texture when the screen is removed without `onClose`; calling release
        // twice is harmless because it nulls the texture.
        releaseColorWheelTexture();
    }

    private void layoutWorldColorPicker(int x, int width, int y) {
        // Square side is `width - 130` clamped to 112..150; a 368 px panel gives 150, and a 230 px
        // panel would give 112.
        wheelSize = Math.min(150, Math.max(112, width - 130));
        wheelX = x;
        wheelY = y;
        hueBarWidth = 16;
        hueBarHeight = wheelSize;
        hueBarX = wheelX + wheelSize + 8;
        hueBarY = wheelY;
        colorInfoX = hueBarX + hueBarWidth + 12;
        colorInfoY = y;
        // Info column is at least 92 px wide even if that extends past the panel edge; its width
        // also decides the saved-swatch column count.
        colorInfoWidth = Math.max(92, x + width - colorInfoX);
        savedColorSize = 16;
        savedColorGap = 5;
        savedColorsX = colorInfoX;
        // Saved swatches start 84 px below the info top, below the label, hex, RGB lines and the
        // preview bar (at +40..+58), leaving room for the "Saved Colors" caption at -12.
        savedColorsY = colorInfoY + 84;
    }

    private void renderBiomeList(GuiGraphicsExtractor guiGraphics) {
        int x = PANEL_MARGIN;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        // Row highlight and text stop 2 px short of the scrollbar strip.
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        // Re-clamped every frame because filtering or a reset can shrink the list below the stored
        // scroll offset.
        listScroll = clampListScroll(listScroll);
        int maxRows = visibleRows();
        int end = Math.min(filteredBiomes.size(), listScroll + maxRows);
        if (filteredBiomes.isEmpty()) {
            guiGraphics.text(this.font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }
        for (int i = listScroll; i < end; i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            // Rows start 4 px below the list top, one `ROW_HEIGHT` apart, counted from the first
            // visible index.
            int rowY = top + 4 + (i - listScroll) * ROW_HEIGHT;
            boolean selected = i == selectedIndex;
            if (selected) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            // Non-global rows whose stored value differs from the default get a trailing " *" and
            // brighter text; the global row is always drawn in its own color.
            boolean modified = colorDiffersFromDefault(entry);
            int color = entry.global ? 0xFFFFFFAA : modified ? 0xFFFFFFFF : 0xFFBDBDBD;
            String label = entry.global
                    ? "Default / Global"
                    : isGenericCavesEntry(entry)
                    ? "Caves (Generic)" + (modified ? " *" : "")
                    : entry.id + (modified ? " *" : "");
            // Clips long biome ids to the row so they do not run under the scrollbar.
            guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            guiGraphics.text(this.font, label, x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }

        renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        // Example: 50 entries, 10 visible rows, track 200 px. The thumb is round(200 * 10 / 50) =
        // 40 px, travel 160, maxScroll 40, so at scroll 20 the thumb sits 80 px down. With no more
        // entries than rows, the thumb fills the track.
        int maxScroll = Math.max(0, filteredBiomes.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, filteredBiomes.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) listScroll / maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    private void renderSelectedColorSummary(GuiGraphicsExtractor guiGraphics) {
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        int x = rightPanelX;
        int y = 40;
        // For god rays, true means an override exists; for Fog FX, it means the profile's tint is
        // enabled.
        boolean hasOverride = colorEnabled(selected);
        String title = selected.global ? "Default / Global" : (isGenericCavesEntry(selected) ? "Caves (Generic)" : selected.id);
        guiGraphics.text(this.font, trimToWidth(title, rightPanelWidth - 64), x, y, 0xFFFFFFFF);
        String state = mode == Mode.FOG_FX
                ? (hasOverride ? "Tint: On" : "Tint: Off, using normal Fog FX color")
                : selected.global ? "Fallback color" : (hasOverride ? "Override: Yes" : "Override: No, using global");
        guiGraphics.text(this.font, state, x, y + 12, hasOverride || selected.global ? 0xFFFFFFAA : 0xFFBDBDBD);

        // Alpha is forced opaque because stored colors carry only 24-bit RGB.
        int swatch = 0xFF000000 | selectedColor();
        int swatchX = rightPanelX + rightPanelWidth - 28;
        int swatchY = y + 2;
        guiGraphics.fill(swatchX, swatchY, swatchX + 20, swatchY + 20, swatch);
        // Four 1 px fills form a white frame around the 20 px swatch.
        guiGraphics.fill(swatchX - 1, swatchY - 1, swatchX + 21, swatchY, 0xFFFFFFFF);
        guiGraphics.fill(swatchX - 1, swatchY + 20, swatchX + 21, swatchY + 21, 0xFFFFFFFF);
        guiGraphics.fill(swatchX - 1, swatchY, swatchX, swatchY + 20, 0xFFFFFFFF);
        guiGraphics.fill(swatchX + 20, swatchY, swatchX + 21, swatchY + 20, 0xFFFFFFFF);
    }

    private void renderWorldColorPickerPanelBackground(GuiGraphicsExtractor guiGraphics) {
        if (colorEditFocusMode || wheelSize <= 0) {
            return;
        }
        int left = wheelX - 6;
        int top = wheelY - 6;
        // The frame spans from the square to whichever reaches further right, the info column or
        // the hue bar, and down to whichever ends lower, the square or the saved swatches.
        int right = Math.max(colorInfoX + colorInfoWidth, hueBarX + hueBarWidth) + 6;
        int bottom = Math.max(wheelY + wheelSize, savedColorsBottom()) + 6;
        guiGraphics.fill(left, top, right, bottom, 0xAA070A12);
        guiGraphics.fill(left, top, right, top + 1, 0x88DEDEDE);
        guiGraphics.fill(left, bottom - 1, right, bottom, 0x665A6574);
        guiGraphics.fill(left, top, left + 1, bottom, 0x88DEDEDE);
        guiGraphics.fill(right - 1, top, right, bottom, 0x665A6574);
    }

    private void renderWorldColorPicker(GuiGraphicsExtractor guiGraphics) {
        if (wheelSize <= 0) {
            return;
        }

        // The hue goes through `selectedHue`, so grays and black keep the hue the user last picked
        // instead of snapping to hue 0.
        float[] hsb = selectedHsb();
        float hue = selectedHue(hsb);
        float saturation = hsb[1];
        float brightness = hsb[2];
        int rgb = selectedColor() & 0x00FFFFFF;

        guiGraphics.fill(wheelX - 2, wheelY - 2, wheelX + wheelSize + 2, wheelY + wheelSize + 2, 0xAA141414);
        if (ensureColorWheelTexture(hue)) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, colorWheelTextureId, wheelX, wheelY, 0.0F, 0.0F, wheelSize, wheelSize, wheelSize, wheelSize, wheelSize, wheelSize);
        }
        // Saturation maps left to right and brightness top (1) to bottom (0), matching how the
        // texture is painted and how clicks are read; with a 150 px square, saturation 0.5 gives x
        // offset round(74.5) = 75.
        int markerX = wheelX + Math.round(saturation * (wheelSize - 1));
        int markerY = wheelY + Math.round((1.0F - brightness) * (wheelSize - 1));
        guiGraphics.fill(markerX - 4, markerY, markerX - 1, markerY + 1, 0xFFFFFFFF);
        guiGraphics.fill(markerX + 2, markerY, markerX + 5, markerY + 1, 0xFFFFFFFF);
        guiGraphics.fill(markerX, markerY - 4, markerX + 1, markerY - 1, 0xFFFFFFFF);
        guiGraphics.fill(markerX, markerY + 2, markerX + 1, markerY + 5, 0xFFFFFFFF);
        // The black center dot is drawn last so it sits over the inner ends of the white arms.
        guiGraphics.fill(markerX - 1, markerY - 1, markerX + 2, markerY + 2, 0xFF000000);

        renderWorldHueBar(guiGraphics, hue);
        renderSelectedColorPanel(guiGraphics, rgb);
        if (!colorEditFocusMode) {
            // Swatches are hidden during a drag so only the square, hue bar and color info remain.
            renderSavedColorSwatches(guiGraphics);
        }
    }

    private void renderWorldHueBar(GuiGraphicsExtractor guiGraphics, float hue) {
        guiGraphics.fill(hueBarX - 1, hueBarY - 1, hueBarX + hueBarWidth + 1, hueBarY + hueBarHeight + 1, 0xFF808080);
        for (int py = 0; py < hueBarHeight; py++) {
            // Hue runs 0 at the top to 1 at the bottom, one fill per pixel row; the first and last
            // rows match because `Color.HSBtoRGB` uses only the fractional part of the hue.
            float rowHue = (float) py / Math.max(1, hueBarHeight - 1);
            int color = 0xFF000000 | (Color.HSBtoRGB(rowHue, 1.0F, 1.0F) & 0x00FFFFFF);
            guiGraphics.fill(hueBarX, hueBarY + py, hueBarX + hueBarWidth, hueBarY + py + 1, color);
        }
        // Marker row uses the same hue-to-row mapping as `tryHueBarPick`, so a click lands exactly
        // under the marker.
        int markerY = hueBarY + Math.round(hue * (hueBarHeight - 1));
        guiGraphics.fill(hueBarX - 3, markerY - 1, hueBarX + hueBarWidth + 3, markerY + 2, 0xFFFFFFFF);
        guiGraphics.fill(hueBarX - 2, markerY, hueBarX + hueBarWidth + 2, markerY + 1, 0xFF000000);
    }

    private void renderSelectedColorPanel(GuiGraphicsExtractor guiGraphics, int rgb) {
        // Formats the 24-bit value as six uppercase hex digits, so 0x1A2B3C shows as "#1A2B3C" and
        // "RGB 26, 43, 60".
        String hex = String.format(Locale.ROOT, "#%06X", rgb & 0x00FFFFFF);
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        guiGraphics.text(this.font, switch (mode) {
            case FOG_FX -> "Fog FX Tint";
            case LIGHTNING_FLASH -> "Flash Color";
            default -> "God Ray Color";
        }, colorInfoX, colorInfoY, 0xFFFFFFFF);
        guiGraphics.text(this.font, hex, colorInfoX, colorInfoY + 12, 0xFFDDDDDD);
        guiGraphics.text(this.font, "RGB " + red + ", " + green + ", " + blue, colorInfoX, colorInfoY + 24, 0xFFBDBDBD);

        int previewY = colorInfoY + 40;
        // In focus mode the preview bar is capped at 128 px.
        int previewWidth = colorEditFocusMode ? Math.min(colorInfoWidth, 128) : colorInfoWidth;
        guiGraphics.fill(colorInfoX - 1, previewY - 1, colorInfoX + previewWidth + 1, previewY + 19, 0xFF000000);
        guiGraphics.fill(colorInfoX, previewY, colorInfoX + previewWidth, previewY + 18, 0xFF000000 | rgb);
    }

    private void renderSavedColorSwatches(GuiGraphicsExtractor guiGraphics) {
        List<Integer> colors = savedWorldColors();
        guiGraphics.text(this.font, "Saved Colors", savedColorsX, savedColorsY - 12, 0xFFBDBDBD);
        int visible = visibleSavedColorCount(colors.size());
        for (int i = 0; i < visible; i++) {
            int swatchX = savedColorCellX(i);
            int swatchY = savedColorCellY(i);
            // A null entry in the saved list is drawn as a white swatch; clicking it changes
            // nothing.
            int color = 0xFF000000 | (colors.get(i) == null ? 0xFFFFFF : colors.get(i) & 0x00FFFFFF);
            guiGraphics.fill(swatchX - 1, swatchY - 1, swatchX + savedColorSize + 1, swatchY + savedColorSize + 1, 0xFF000000);
            guiGraphics.fill(swatchX, swatchY, swatchX + savedColorSize, swatchY + savedColorSize, color);
        }

        // The cell after the last swatch is the "+" button that saves the current color.
        int addX = savedColorCellX(visible);
        int addY = savedColorCellY(visible);
        guiGraphics.fill(addX - 1, addY - 1, addX + savedColorSize + 1, addY + savedColorSize + 1, 0xFF000000);
        guiGraphics.fill(addX, addY, addX + savedColorSize, addY + savedColorSize, 0xFF303030);
        int cx = addX + savedColorSize / 2;
        int cy = addY + savedColorSize / 2;
        guiGraphics.fill(cx - 4, cy, cx + 5, cy + 1, 0xFFFFFFFF);
        guiGraphics.fill(cx, cy - 4, cx + 1, cy + 5, 0xFFFFFFFF);
    }

    private int savedColorColumns() {
        // Columns fit in the info width, each cell taking size plus gap: 92 px gives (92 + 5) / 21
        // = 4 columns, 150 px gives 7.
        int cell = Math.max(1, savedColorSize + savedColorGap);
        return Math.max(1, (colorInfoWidth + savedColorGap) / cell);
    }

    private int visibleSavedColorCount(int savedCount) {
        // At most two rows of cells are used and one cell is kept for the "+" button; with 4
        // columns that allows 7 swatches, further capped by `MAX_SAVED_WORLD_COLORS` and the list
        // size.
        int cells = Math.max(1, savedColorColumns() * 2);
        return Math.min(Math.min(MAX_SAVED_WORLD_COLORS, savedCount), Math.max(0, cells - 1));
    }

    private int savedColorsBottom() {
        // Counts the "+" cell too; with 3 saved colors and 4 columns that is 4 cells in 1 row, so
        // the bottom is `savedColorsY + 16`.
        int usedCells = visibleSavedColorCount(savedWorldColors().size()) + 1;
        int rows = Math.max(1, (usedCells + savedColorColumns() - 1) / savedColorColumns());
        return savedColorsY + rows * savedColorSize + (rows - 1) * savedColorGap;
    }

    private int savedColorCellX(int index) {
        // Cells fill row by row, left to right.
        int column = index % savedColorColumns();
        return savedColorsX + column * (savedColorSize + savedColorGap);
    }

    private int savedColorCellY(int index) {
        int row = index / savedColorColumns();
        return savedColorsY + row * (savedColorSize + savedColorGap);
    }

    private boolean tryColorSquarePick(double mouseX, double mouseY) {
        if (wheelSize <= 0 || !inside(mouseX, mouseY, wheelX, wheelY, wheelSize, wheelSize)) {
            return false;
        }
        float[] hsb = selectedHsb();
        // Dividing by `wheelSize - 1` maps the last pixel column to exactly 1.0; the `Math.max`
        // guard keeps the divisor at least 1 for tiny sizes.
        float saturation = (float) ((mouseX - wheelX) / Math.max(1.0F, wheelSize - 1));
        float brightness = 1.0F - (float) ((mouseY - wheelY) / Math.max(1.0F, wheelSize - 1));
        // The last picked hue is kept while the stored color still matches it, since
        // Color.RGBtoHSB reports hue 0 for grays and black.
        setSelectedHsb(selectedHue(hsb), Mth.clamp(saturation, 0.0F, 1.0F), Mth.clamp(brightness, 0.0F, 1.0F));
        return true;
    }

    private boolean tryHueBarPick(double mouseX, double mouseY) {
        if (hueBarHeight <= 0 || !inside(mouseX, mouseY, hueBarX, hueBarY, hueBarWidth, hueBarHeight)) {
            return false;
        }
        float[] hsb = selectedHsb();
        // Only the hue changes; saturation and brightness come from the stored color. For a gray
        // the stored RGB does not change, but `pickerHue` still records the new hue, so the square
        // repaints in it.
        float hue = (float) ((mouseY - hueBarY) / Math.max(1.0F, hueBarHeight - 1));
        setSelectedHsb(Mth.clamp(hue, 0.0F, 1.0F), hsb[1], hsb[2]);
        return true;
    }

    private boolean trySavedColorClick(double mouseX, double mouseY) {
        // Returns early before `init` has laid out the swatches.
        if (savedColorSize <= 0) {
            return false;
        }
        List<Integer> colors = savedWorldColors();
        int visible = visibleSavedColorCount(colors.size());
        for (int i = 0; i < visible; i++) {
            int swatchX = savedColorCellX(i);
            int swatchY = savedColorCellY(i);
            if (inside(mouseX, mouseY, swatchX, swatchY, savedColorSize, savedColorSize)) {
                // A click on any visible swatch is consumed, even when its entry is null and
                // nothing is applied.
                Integer color = colors.get(i);
                if (color != null) {
                    setSelectedColor(color & 0x00FFFFFF);
                }
                return true;
            }
        }
        // The "+" cell sits right after the last visible swatch, using the same index-to-cell math
        // as drawing.
        int addX = savedColorCellX(visible);
        int addY = savedColorCellY(visible);
        if (inside(mouseX, mouseY, addX, addY, savedColorSize, savedColorSize)) {
            rememberCurrentColor();
            return true;
        }
        return false;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private List<Integer> savedWorldColors() {
        // Created lazily on the edited config, so saved colors belong to that config object and
        // are shared by all three modes.
        if (editing.worldColorPickerSavedColors == null) {
            editing.worldColorPickerSavedColors = new ArrayList<>();
        }
        return editing.worldColorPickerSavedColors;
    }

    private void rememberCurrentColor() {
        int rgb = selectedColor() & 0x00FFFFFF;
        List<Integer> colors = savedWorldColors();
        // Any existing copy of the color is removed first, so saving moves it to the front instead
        // of duplicating it. With 10 saved colors, a new one pushes the oldest off the end.
        colors.removeIf(saved -> saved != null && (saved & 0x00FFFFFF) == rgb);
        colors.add(0, rgb);
        while (colors.size() > MAX_SAVED_WORLD_COLORS) {
            colors.remove(colors.size() - 1);
        }
    }

    private void rebuildBiomeEntries() {
        if (mode == Mode.LIGHTNING_FLASH) {
            // Lightning mode has a single global entry so selection-based helpers still find an
            // entry.
            allBiomes.clear();
            allBiomes.add(new BiomeEntry("", true));
            return;
        }
        // Insertion-ordered set, so ids gathered from several sources appear once.
        LinkedHashSet<String> ids = new LinkedHashSet<>(ExperimentalBiomeTintConfigScreen.vanillaBiomeIds());
        if (mode == Mode.FOG_FX) {
            var minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
                // A failing registry lookup is ignored so the list can still be built from the
                // config ids.
                try {
                    minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().forEach(id -> ids.add(id.toString()));
                } catch (RuntimeException ignored) {
                }
            }
            if (defaults.fogFxBiomes != null) {
                ids.addAll(defaults.fogFxBiomes.keySet());
            }
            if (editing.fogFxBiomes != null) {
                ids.addAll(editing.fogFxBiomes.keySet());
            }
            if (editing.fogFxSpecificCaveBiomes != null) {
                ids.addAll(editing.fogFxSpecificCaveBiomes);
            }
        } else {
            if (defaults.godRaysSunBiomeColors != null) {
                ids.addAll(defaults.godRaysSunBiomeColors.keySet());
            }
            if (editing.godRaysSunBiomeColors != null) {
                ids.addAll(editing.godRaysSunBiomeColors.keySet());
            }
        }
        // Adds the player's biome so the initial selection from the constructor can be found in
        // the list.
        String currentBiome = resolveCurrentBiomeId(Minecraft.getInstance());
        if (!currentBiome.isBlank()) {
            ids.add(currentBiome);
        }

        allBiomes.clear();
        // God rays gets a global fallback row with an empty id. Fog FX has no global row; its
        // generic caves id is pulled out of the set and always placed first instead.
        if (mode == Mode.GOD_RAYS) {
            allBiomes.add(new BiomeEntry("", true));
        } else {
            // The generic caves entry is always listed first.
            ids.remove("shine:caves");
            allBiomes.add(new BiomeEntry("shine:caves", false));
        }
        List<String> sorted = new ArrayList<>(ids);
        // Ids are sorted as plain strings; null or blank ids are skipped, so the empty global id
        // never shows up as a second row.
        sorted.sort(Comparator.naturalOrder());
        for (String id : sorted) {
            if (id != null && !id.isBlank()) {
                allBiomes.add(new BiomeEntry(id, false));
            }
        }
    }

    private void applyFilter(String rawQuery) {
        // Matching is case-insensitive on trimmed text. The global and caves rows match fixed
        // search words rather than their ids, so typing "under" finds the caves row.
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = selectedBiomeId;
        filteredBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            String label = entry.global ? "default global fallback" : isGenericCavesEntry(entry) ? "caves generic underground" : entry.id.toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !label.contains(query)) {
                continue;
            }
            filteredBiomes.add(entry);
        }
        // Defaults to the first row, then looks for the previous biome id; if the query hides it,
        // the first row becomes selected and `selectedBiomeId` is overwritten, so clearing the
        // search does not bring the old choice back.
        selectedIndex = filteredBiomes.isEmpty() ? -1 : 0;
        if (!previous.isEmpty()) {
            for (int i = 0; i < filteredBiomes.size(); i++) {
                BiomeEntry entry = filteredBiomes.get(i);
                if (!entry.global && previous.equals(entry.id)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        BiomeEntry selected = selectedBiome();
        selectedBiomeId = selected == null || selected.global ? "" : selected.id;
        listScroll = clampListScroll(listScroll);
        refreshLabels();
    }

    private void keepSelectedBiomeVisible() {
        if (selectedIndex < 0) {
            return;
        }
        int maxRows = visibleRows();
        // Scrolls only as far as needed: with 10 visible rows, selected index 25 and scroll 0, the
        // scroll becomes 16, putting the selection on the last visible row.
        if (selectedIndex < listScroll) {
            listScroll = selectedIndex;
        } else if (selectedIndex >= listScroll + maxRows) {
            listScroll = selectedIndex - maxRows + 1;
        }
        listScroll = clampListScroll(listScroll);
    }

    private boolean clickBiomeList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = listTop();
        int right = x + listWidth() - SCROLLBAR_WIDTH;
        // The scrollbar strip on the right is excluded from row clicks.
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
            return false;
        }
        // Example: top 86 and mouseY 110 give (110 - 90) / 18 = 1, the second visible row. The 4
        // px band above the first row divides to 0 and so also selects row 0.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) {
            return false;
        }
        int index = listScroll + row;
        if (index < 0 || index >= filteredBiomes.size()) {
            return false;
        }
        selectedIndex = index;
        BiomeEntry selected = filteredBiomes.get(index);
        selectedBiomeId = selected.global ? "" : selected.id;
        refreshLabels();
        return true;
    }

    private float[] selectedHsb() {
        int color = selectedColor();
        // Converts the stored 24-bit color to hue, saturation and brightness in 0..1.
        return Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null);
    }

    private void setSelectedHsb(float hue, float saturation, float brightness) {
        // The alpha byte from `HSBtoRGB` is masked off, and the exact RGB is recorded next to the
        // hue so `selectedHue` can tell whether the stored color still came from this pick.
        int rgb = Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF;
        pickerHue = hue;
        pickerHueRgb = rgb;
        setSelectedColor(rgb);
    }

    private float selectedHue(float[] hsb) {
        // Any other change to the stored color (selecting a different biome, a swatch, a reset)
        // breaks the match, so the stored color's own hue is used again.
        return (selectedColor() & 0x00FFFFFF) == pickerHueRgb ? pickerHue : hsb[0];
    }

    private int selectedColor() {
        if (mode == Mode.LIGHTNING_FLASH) {
            return editing.lightningFlashColor & 0x00FFFFFF;
        }
        BiomeEntry selected = selectedBiome();
        if (mode == Mode.FOG_FX) {
            // Without a stored profile, Fog FX shows the same fixed fallback tint that the reset
            // methods write.
            if (selected == null || selected.global || editing.fogFxBiomes == null) {
                return 0x78B6D8;
            }
            ExperimentalConfig.FogFxBiomeProfile profile = editing.fogFxBiomes.get(selected.id);
            return profile == null ? 0x78B6D8 : profile.tintColor & 0x00FFFFFF;
        }
        // Global row, a missing map or a missing override all show the global sun color, matching
        // what the list calls "using global".
        if (selected == null || selected.global || editing.godRaysSunBiomeColors == null) {
            return editing.godRaysSunColor & 0x00FFFFFF;
        }
        Integer override = editing.godRaysSunBiomeColors.get(selected.id);
        return override == null ? editing.godRaysSunColor & 0x00FFFFFF : override & 0x00FFFFFF;
    }

    private void setSelectedColor(int color) {
        if (mode == Mode.LIGHTNING_FLASH) {
            editing.lightningFlashColor = color & 0x00FFFFFF;
            refreshLabels();
            applyPreview();
            return;
        }
        BiomeEntry selected = selectedBiome();
        if (mode == Mode.FOG_FX) {
            // Fog FX has no global tint to edit, so an edit without a biome selected is dropped.
            if (selected == null || selected.global) {
                return;
            }
            // The first edit creates the profile; it also turns the tint on at full strength so
            // the chosen color is visible in the preview at once.
            ExperimentalConfig.FogFxBiomeProfile profile = ensureSelectedFogFxProfile(selected.id);
            profile.tintColor = color & 0x00FFFFFF;
            profile.tintEnabled = true;
            profile.tintStrength = 1.0;
            refreshLabels();
            applyPreview();
            return;
        }
        // Editing the global row changes the fallback; any other row stores or replaces that
        // biome's override, creating the map if needed.
        if (selected == null || selected.global) {
            editing.godRaysSunColor = color & 0x00FFFFFF;
        } else {
            if (editing.godRaysSunBiomeColors == null) {
                editing.godRaysSunBiomeColors = new LinkedHashMap<>();
            }
            editing.godRaysSunBiomeColors.put(selected.id, color & 0x00FFFFFF);
        }
        refreshLabels();
        applyPreview();
    }

    private void toggleSelectedOverride() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            return;
        }
        if (mode == Mode.FOG_FX) {
            ExperimentalConfig.FogFxBiomeProfile profile = ensureSelectedFogFxProfile(selected.id);
            // Turning the tint on resets strength to 1.0; turning it off keeps the color and
            // strength for later.
            profile.tintEnabled = !profile.tintEnabled;
            if (profile.tintEnabled) {
                profile.tintStrength = 1.0;
            }
            refreshLabels();
            applyPreview();
            return;
        }
        if (editing.godRaysSunBiomeColors == null) {
            editing.godRaysSunBiomeColors = new LinkedHashMap<>();
        }
        // Removing an override makes the biome fall back to the global color. Adding one copies
        // the color currently shown (the global color), so the preview does not jump.
        if (editing.godRaysSunBiomeColors.containsKey(selected.id)) {
            editing.godRaysSunBiomeColors.remove(selected.id);
        } else {
            editing.godRaysSunBiomeColors.put(selected.id, selectedColor());
        }
        refreshLabels();
        applyPreview();
    }

    private void resetSelectedColor() {
        if (mode == Mode.LIGHTNING_FLASH) {
            editing.lightningFlashColor = defaults.lightningFlashColor & 0x00FFFFFF;
            refreshLabels();
            applyPreview();
            return;
        }
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        if (mode == Mode.FOG_FX) {
            // Only the three tint fields are restored, from the bundled profile or fixed values; a
            // biome with no stored profile is left alone, and the default strength is clamped to
            // 0..1.
            if (!selected.global && editing.fogFxBiomes != null) {
                ExperimentalConfig.FogFxBiomeProfile profile = editing.fogFxBiomes.get(selected.id);
                if (profile != null) {
                    ExperimentalConfig.FogFxBiomeProfile defaultProfile = defaults.fogFxBiomes == null ? null : defaults.fogFxBiomes.get(selected.id);
                    profile.tintEnabled = defaultProfile != null && defaultProfile.tintEnabled;
                    profile.tintColor = defaultProfile == null ? 0x78B6D8 : defaultProfile.tintColor & 0x00FFFFFF;
                    profile.tintStrength = defaultProfile == null ? 1.0 : Mth.clamp(defaultProfile.tintStrength, 0.0, 1.0);
                }
            }
            refreshLabels();
            applyPreview();
            return;
        }
        if (selected.global) {
            // The global fallback is copied from the defaults as is.
            editing.godRaysSunColor = defaults.godRaysSunColor;
        } else {
            if (editing.godRaysSunBiomeColors == null) {
                editing.godRaysSunBiomeColors = new LinkedHashMap<>();
            }
            Integer defaultColor = defaults.godRaysSunBiomeColors == null ? null : defaults.godRaysSunBiomeColors.get(selected.id);
            // A biome with no bundled color loses its override entirely instead of getting a copy
            // of the global color.
            if (defaultColor == null) {
                editing.godRaysSunBiomeColors.remove(selected.id);
            } else {
                editing.godRaysSunBiomeColors.put(selected.id, defaultColor & 0x00FFFFFF);
            }
        }
        refreshLabels();
        applyPreview();
    }

    private void resetAll() {
        if (mode == Mode.LIGHTNING_FLASH) {
            editing.lightningFlashColor = defaults.lightningFlashColor & 0x00FFFFFF;
            refreshLabels();
            applyPreview();
            return;
        }
        if (mode == Mode.FOG_FX) {
            // Resets only the tint fields of each stored profile; the profiles stay in the map,
            // and null profiles are skipped.
            if (editing.fogFxBiomes != null) {
                for (var entry : editing.fogFxBiomes.entrySet()) {
                    ExperimentalConfig.FogFxBiomeProfile profile = entry.getValue();
                    if (profile == null) {
                        continue;
                    }
                    ExperimentalConfig.FogFxBiomeProfile defaultProfile = defaults.fogFxBiomes == null ? null : defaults.fogFxBiomes.get(entry.getKey());
                    profile.tintEnabled = defaultProfile != null && defaultProfile.tintEnabled;
                    profile.tintColor = defaultProfile == null ? 0x78B6D8 : defaultProfile.tintColor & 0x00FFFFFF;
                    profile.tintStrength = defaultProfile == null ? 1.0 : Mth.clamp(defaultProfile.tintStrength, 0.0, 1.0);
                }
            }
            // Rebuilds and refilters so the list and selection match the changed config, then
            // scrolls the selection into view.
            rebuildBiomeEntries();
            applyFilter(searchText);
            keepSelectedBiomeVisible();
            refreshLabels();
            applyPreview();
            return;
        }
        editing.godRaysSunColor = defaults.godRaysSunColor;
        // A fresh map is filled with masked copies of the default entries, skipping null keys or
        // values, so later edits never write into the defaults' map.
        editing.godRaysSunBiomeColors = new LinkedHashMap<>();
        if (defaults.godRaysSunBiomeColors != null) {
            for (var entry : defaults.godRaysSunBiomeColors.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    editing.godRaysSunBiomeColors.put(entry.getKey(), entry.getValue() & 0x00FFFFFF);
                }
            }
        }
        // Biomes that were listed only because of removed overrides drop out of the list here.
        rebuildBiomeEntries();
        applyFilter(searchText);
        keepSelectedBiomeVisible();
        refreshLabels();
        applyPreview();
    }

    private void refreshLabels() {
        if (mode == Mode.LIGHTNING_FLASH) {
            if (resetSelectedButton != null) {
                // Lightning mode has no override button; its reset button always stays enabled.
                resetSelectedButton.active = true;
            }
            return;
        }
        BiomeEntry selected = selectedBiome();
        boolean global = selected == null || selected.global;
        boolean hasOverride = selected != null && colorEnabled(selected);
        if (overrideButton != null) {
            // The override toggle is disabled for the global row, since the fallback cannot be
            // overridden.
            overrideButton.active = !global;
            overrideButton.setMessage(Component.literal(mode == Mode.FOG_FX
                    ? (global ? "Select a Biome" : hasOverride ? "Fog FX Biome Tint: ON" : "Fog FX Biome Tint: OFF")
                    : (global ? "Global Fallback Color" : hasOverride ? "Biome Color Override: ON" : "Biome Color Override: OFF")));
        }
        if (resetSelectedButton != null) {
            resetSelectedButton.active = selected != null;
        }
    }

    private boolean colorEnabled(BiomeEntry entry) {
        if (entry == null) {
            return false;
        }
        if (mode == Mode.LIGHTNING_FLASH) {
            return true;
        }
        if (mode == Mode.FOG_FX) {
            if (entry.global || editing.fogFxBiomes == null) {
                return false;
            }
            ExperimentalConfig.FogFxBiomeProfile profile = editing.fogFxBiomes.get(entry.id);
            return profile != null && profile.tintEnabled;
        }
        // In god-ray mode the global row always counts as enabled because it is the fallback every
        // biome uses.
        return entry.global || (editing.godRaysSunBiomeColors != null && editing.godRaysSunBiomeColors.containsKey(entry.id));
    }

    private boolean colorDiffersFromDefault(BiomeEntry entry) {
        if (entry == null || entry.global || mode == Mode.LIGHTNING_FLASH) {
            return false;
        }
        if (mode == Mode.FOG_FX) {
            // Only the entry for this id in the named config map is compared; the global row and
            // lightning mode never show as modified.
            return ShineDefaultComparison.experimentalMapEntryDiffers("fogFxBiomes", entry.id, editing.fogFxBiomes);
        }
        return ShineDefaultComparison.experimentalMapEntryDiffers("godRaysSunBiomeColors", entry.id, editing.godRaysSunBiomeColors);
    }

    private ExperimentalConfig.FogFxBiomeProfile ensureSelectedFogFxProfile(String biomeId) {
        if (editing.fogFxBiomes == null) {
            editing.fogFxBiomes = new LinkedHashMap<>();
        }
        // An existing profile is returned untouched; a missing one is built from the generic cave
        // profile for the caves id, or from the config's default profile otherwise.
        return editing.fogFxBiomes.computeIfAbsent(biomeId, ignored -> "shine:caves".equals(biomeId)
                ? editing.resolvedGenericCaveFogFxProfile()
                : editing.defaultFogFxProfile());
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    private BiomeEntry selectedBiome() {
        if (selectedIndex < 0 || selectedIndex >= filteredBiomes.size()) {
            return null;
        }
        return filteredBiomes.get(selectedIndex);
    }

    private int listWidth() {
        // One third of the width, clamped to 240..390; a width of 900 gives 300.
        return Math.min(390, Math.max(240, width / 3));
    }

    private int listTop() {
        return 86;
    }

    private int listBottom() {
        // Keeps at least one row plus padding even on very short windows; otherwise the list ends
        // 44 px above the bottom.
        return Math.max(listTop() + ROW_HEIGHT + 4, height - 44);
    }

    private int visibleRows() {
        // Example: height 400 gives bottom 356 and (356 - 86 - 6) / 18 = 14 rows; never fewer than
        // 1.
        return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int scroll) {
        // Limits the scroll to 0..(entries - visible rows), and to 0 when everything fits.
        return Math.max(0, Math.min(scroll, Math.max(0, filteredBiomes.size() - visibleRows())));
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        // The widget is both tracked for hover text and added to the screen, and returned so
        // callers can keep a reference.
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            // Compares the render pass's mouse position with each widget's bounds; the first
            // visible match wins.
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        // Space for the "..." is reserved first, so the result including the ellipsis fits the
        // width.
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    private boolean ensureColorWheelTexture(float colorComponent) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null || wheelSize <= 0) {
            return false;
        }
        boolean sizeChanged = cachedWheelSize != wheelSize;
        // A small tolerance absorbs float noise so the same hue does not trigger a full repaint
        // every frame.
        boolean colorChanged = Math.abs(cachedWheelHue - colorComponent) > 0.0001F;
        // A size change closes the old texture and registers a new one under a fixed per-mode
        // identifier, so re-registering replaces the previous entry instead of adding a new id.
        if (colorWheelTexture == null || colorWheelTextureId == null || sizeChanged) {
            releaseColorWheelTexture();
            NativeImage image = new NativeImage(wheelSize, wheelSize, false);
            colorWheelTexture = new DynamicTexture(() -> switch (mode) {
                case FOG_FX -> "Shine Fog FX biome tint color picker";
                case LIGHTNING_FLASH -> "Shine lightning flash color picker";
                default -> "Shine god ray biome color picker";
            }, image);
            String path = switch (mode) {
                case FOG_FX -> "ui/fog_fx_biome_tint_color_picker";
                case LIGHTNING_FLASH -> "ui/lightning_flash_color_picker";
                default -> "ui/god_rays_biome_color_picker";
            };
            colorWheelTextureId = Identifier.fromNamespaceAndPath("shine", path);
            minecraft.getTextureManager().register(colorWheelTextureId, colorWheelTexture);
            // Forces a paint of the freshly created, still-empty image.
            sizeChanged = true;
        }
        // Redraw the saturation/brightness square only when its size or hue changed.
        if (sizeChanged || colorChanged) {
            NativeImage image = colorWheelTexture.getPixels();
            if (image == null) {
                return false;
            }
            // Paints the square with the same mapping used by the marker and `tryColorSquarePick`:
            // saturation across, brightness down from 1 to 0, at the given hue.
            for (int py = 0; py < wheelSize; py++) {
                for (int px = 0; px < wheelSize; px++) {
                    float saturation = (float) px / Math.max(1, wheelSize - 1);
                    float brightness = 1.0F - (float) py / Math.max(1, wheelSize - 1);
                    int argb = 0xFF000000 | (Color.HSBtoRGB(colorComponent, saturation, brightness) & 0x00FFFFFF);
                    image.setPixel(px, py, argb);
                }
            }
            // Uploads the painted pixels; the cache keys are updated only after a successful
            // paint, so a null image is retried next frame.
            colorWheelTexture.upload();
            cachedWheelSize = wheelSize;
            cachedWheelHue = colorComponent;
        }
        return true;
    }

    private void releaseColorWheelTexture() {
        // Resetting the cache keys guarantees the next render recreates and repaints the texture.
        if (colorWheelTexture != null) {
            colorWheelTexture.close();
            colorWheelTexture = null;
        }
        colorWheelTextureId = null;
        cachedWheelSize = -1;
        cachedWheelHue = -1.0F;
    }

    private static String resolveCurrentBiomeId(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            // Falls back to plains when no world is loaded, and to the origin position when there
            // is no player.
            return "minecraft:plains";
        }
        var pos = minecraft.player == null ? BlockPos.ZERO : minecraft.player.blockPosition();
        return minecraft.level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
    }

    private static String resolveCurrentFogFxProfileId(Minecraft minecraft, ExperimentalConfig config) {
        if (minecraft == null || minecraft.level == null) {
            return "minecraft:plains";
        }
        var pos = minecraft.player == null ? BlockPos.ZERO : minecraft.player.blockPosition();
        // Fog FX selection starts from the profile id the resolver picks for the player's
        // position, which can be a different id from the raw biome.
        return FogFxProfileResolver.profileId(minecraft.level, pos, config);
    }

    private static boolean isGenericCavesEntry(BiomeEntry entry) {
        // The caves id only counts as the generic entry on a non-global row.
        return entry != null && !entry.global && "shine:caves".equals(entry.id);
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * A row in the biome list; `global` marks the fallback row, whose id is empty.
     */
    private record BiomeEntry(String id, boolean global) {
    }
}
