/*
 * Provides a fixed-scale settings screen that edits color-grade profiles held in an
 * ExperimentalConfig: one default profile plus optional per-biome overrides keyed by biome id.
 * Every slider reads through selectedProfileView, which resolves inherited values without storing
 * anything. Every slider writes through ensureSelectedProfile, which creates the selected profile
 * on first change, and updateLabels then refreshes button text. init rebuilds all widgets for the
 * active page and runs again on each tab switch, so widget references and the tonal layout fields
 * describe only the page last built. A biome drawer, drawn last and given first claim on clicks
 * and scrolls, picks which profile is edited. The tonal page adds a saturation/brightness square
 * and a hue strip that edit one of three tint colors chosen by wheelTarget.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class ExperimentalSaturationConfigScreen extends FixedScaleScreen {
    private static final int MARGIN = 26;
    private static final int ROW_GAP = 24;
    private static final int BIOME_ROW_HEIGHT = 18;
    private static final int DRAWER_WIDTH = 390;
    private static final int SCROLLBAR_WIDTH = 8;
    /**
     * Caps both the number of swatches drawn and the saved list's length after an add; the "+"
     * cell sits right after the last visible swatch.
     */
    private static final int MAX_SAVED_COLORS = 10;
    /**
     * Sentinel stored in selectedBiomeId to mean the default/global profile rather than a biome;
     * it is always the first entry of allBiomes and is excluded from bulk-copy targets and from
     * the modified markers.
     */
    private static final String DEFAULT_PROFILE_ID = "@default";

    private final Screen parent;
    /**
     * Mutated in place by every control; defaults is only read, for resets and to contribute biome
     * ids to the list.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    private final Map<Page, Button> pageButtons = new EnumMap<>(Page.class);
    private final Map<WheelTarget, Button> wheelTargetButtons =
            new EnumMap<>(WheelTarget.class);
    /**
     * allBiomes holds every known id with the default entry first; filteredBiomes is the subset
     * matching the search, and selectedBiomeIndex and biomeScroll both index into filteredBiomes.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();

    private Page activePage = Page.BASIC;
    private WheelTarget wheelTarget = WheelTarget.SHADOWS;
    /**
     * Either DEFAULT_PROFILE_ID or a biome id; it decides which profile every slider, toggle and
     * reset acts on.
     */
    private String selectedBiomeId;
    private String searchText = "";
    private int selectedBiomeIndex;
    /**
     * Index of the first drawer row shown, kept within 0 to filteredBiomes.size() minus the
     * visible row count by clampBiomeScroll.
     */
    private int biomeScroll;
    private boolean biomeDrawerOpen;
    private boolean draggingBiomeScrollbar;
    private boolean draggingColorSquare;
    private boolean draggingHue;

    private EditBox biomeSearch;
    private Button enabledButton;
    private Button profileEnabledButton;
    private Button changeBiomeButton;
    private Button resetBiomeButton;

    private int contentX;
    private int contentWidth;
    /**
     * Assigned only by addTonalControls, so these stay zero until the tonal page is first built;
     * the render and click paths that use them run only while activePage is TONAL_COLOR.
     */
    private int wheelX;
    private int wheelY;
    private int wheelSize;
    private int hueX;
    private int hueWidth;
    private int savedX;
    private int savedY;

    private DynamicTexture colorWheelTexture;
    private Identifier colorWheelTextureId;
    /**
     * -1 lies outside the 0..1 hue range, so the first texture paint always runs.
     */
    private float cachedHue = -1.0f;
    private float pickerHue;
    /**
     * -1 is 0xFFFFFFFF, which never equals a color masked to 24 bits, so until the first pick the
     * hue always comes from the stored RGB.
     */
    private int pickerHueRgb = -1;

    private ExperimentalSaturationConfigScreen(
            final Screen parent,
            final ExperimentalConfig editing,
            final ExperimentalConfig defaults) {
        super(Component.literal("Color Grading"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        // Outside a world currentBiomeId returns "", so the screen opens on the default profile;
        // inside one it opens on the camera's biome.
        final String currentBiome = currentBiomeId();
        this.selectedBiomeId = currentBiome.isBlank() ? DEFAULT_PROFILE_ID : currentBiome;
        rebuildBiomeEntries();
        applyBiomeFilter("");
    }

    public static Screen create(
            final Screen parent,
            final ExperimentalConfig editing,
            final ExperimentalConfig defaults) {
        return new ExperimentalSaturationConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init runs again on every tab click, so previous widgets, hover descriptions and button
        // maps are cleared before being re-added, and stale button references are nulled.
        clearWidgets();
        describedWidgets.clear();
        pageButtons.clear();
        wheelTargetButtons.clear();
        enabledButton = null;
        profileEnabledButton = null;
        changeBiomeButton = null;
        resetBiomeButton = null;

        contentX = MARGIN;
        contentWidth = width - MARGIN * 2;
        // Rebuilt on each init so ids gained since the last build (a new current biome,
        // bulk-copied entries) appear; this also re-applies the current search text.
        rebuildBiomeEntries();

        final int headerY = 44;
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), b -> {
            editing.colorGradingEnabled = !editing.colorGradingEnabled;
            updateLabels();
        }).bounds(contentX, headerY, 130, 22).build(),
                "Master switch for the final per-biome color grade.");

        // Toggling a profile's enabled flag creates that profile first, so flipping it on a biome
        // that only inherits creates a biome override.
        profileEnabledButton = addDescribedWidget(Button.builder(Component.empty(), b -> {
            final ExperimentalConfig.ColorGradeProfile profile = ensureSelectedProfile();
            profile.enabled = !profile.enabled;
            updateLabels();
        }).bounds(contentX + 138, headerY, 138, 22).build(),
                "Enable or bypass only the selected global or biome profile.");

        changeBiomeButton = addDescribedWidget(Button.builder(Component.literal("Change Biome..."),
                b -> openBiomeDrawer()).bounds(contentX + contentWidth - 144, headerY, 144, 22).build(),
                "Open the searchable biome selector.");

        // The search box is recreated on every init and restored from searchText, so the filter
        // survives page switches.
        biomeSearch = addRenderableWidget(new EditBox(font,
                drawerX() + 10, drawerTop() + 10, 370, 20,
                Component.literal("Search biomes")));
        biomeSearch.setMaxLength(160);
        biomeSearch.setValue(searchText);
        // A null value is treated as empty; each edit re-filters, which can change the selected
        // profile (see applyBiomeFilter).
        biomeSearch.setResponder(value -> {
            searchText = value == null ? "" : value;
            applyBiomeFilter(searchText);
        });
        // Hides and disables the box unless the drawer is open, so it neither draws nor takes
        // input on the plain page.
        updateDrawerVisibility();

        final int tabY = 76;
        final int tabGap = 6;
        // Three tabs share the width minus two gaps; for a contentWidth of 428 each tab is (428 -
        // 12) / 3 = 138 pixels wide.
        final int tabWidth = (contentWidth - tabGap * 2) / Page.values().length;
        int tabX = contentX;
        for (final Page page : Page.values()) {
            final Button button = addDescribedWidget(Button.builder(Component.empty(), b -> {
                activePage = page;
                // Switching tabs also closes the drawer, and init rebuilds the page so only that
                // page's sliders exist.
                biomeDrawerOpen = false;
                init();
            }).bounds(tabX, tabY, tabWidth, 22).build(), page.description);
            pageButtons.put(page, button);
            tabX += tabWidth + tabGap;
        }

        final int controlsY = 112;
        switch (activePage) {
            case BASIC -> addBasicControls(controlsY);
            case TONAL_COLOR -> addTonalControls(controlsY);
            case ADVANCED -> addAdvancedControls(controlsY);
        }

        final int buttonY = height - 30;
        final int buttonGap = 8;
        // Four equal buttons with three gaps; for a contentWidth of 428 each is (428 - 24) / 4 =
        // 101 pixels.
        final int buttonWidth = (contentWidth - buttonGap * 3) / 4;
        resetBiomeButton = addDescribedWidget(Button.builder(Component.literal("Reset Profile"),
                b -> resetSelectedProfile()).bounds(contentX, buttonY, buttonWidth, 20).build(),
                "Reset the selected profile without touching other biomes.");
        addRenderableWidget(Button.builder(Component.literal("Copy To..."), b -> openBulkApply())
                .bounds(contentX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(contentX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset All"), b -> resetAll())
                .bounds(contentX + (buttonWidth + buttonGap) * 3, buttonY, buttonWidth, 20).build());

        // After a rebuild the drawer list is scrolled so the selected entry lies inside the
        // visible rows.
        keepSelectedBiomeVisible();
        updateLabels();
    }

    private void addBasicControls(final int y) {
        final int gap = 14;
        // Two columns split by a 14-pixel gap; each column's sliders stack ROW_GAP apart from the
        // same top y.
        final int columnWidth = (contentWidth - gap) / 2;
        final int leftX = contentX;
        final int rightX = leftX + columnWidth + gap;
        int leftY = y;
        int rightY = y;

        addProfileSlider(leftX, leftY, columnWidth, "Exposure", -3.0, 3.0, 0.05,
                p -> p.exposure, (p, v) -> p.exposure = v, "%.2f stops",
                "Overall scene exposure measured in stops.");
        leftY += ROW_GAP;
        addProfileSlider(leftX, leftY, columnWidth, "Contrast", 0.5, 1.5, 0.01,
                p -> p.contrast, (p, v) -> p.contrast = v, "%.2f",
                "Expands or flattens separation around the midtones.");
        leftY += ROW_GAP;
        addProfileSlider(leftX, leftY, columnWidth, "Highlights", -1.0, 1.0, 0.01,
                p -> p.highlights, (p, v) -> p.highlights = v, "%.2f",
                "Bright-region recovery or lift.");
        leftY += ROW_GAP;
        addProfileSlider(leftX, leftY, columnWidth, "Shadows", -1.0, 1.0, 0.01,
                p -> p.shadows, (p, v) -> p.shadows = v, "%.2f",
                "Dark-region recovery or deepening.");
        leftY += ROW_GAP;
        addProfileSlider(leftX, leftY, columnWidth, "Whites", -1.0, 1.0, 0.01,
                p -> p.whites, (p, v) -> p.whites = v, "%.2f",
                "Adjusts the brightest endpoint without moving the whole image.");
        leftY += ROW_GAP;
        addProfileSlider(leftX, leftY, columnWidth, "Blacks", -1.0, 1.0, 0.01,
                p -> p.blacks, (p, v) -> p.blacks = v, "%.2f",
                "Adjusts the deepest endpoint without moving the whole image.");

        addProfileSlider(rightX, rightY, columnWidth, "Temperature", -1.0, 1.0, 0.01,
                p -> p.temperature, (p, v) -> p.temperature = v, "%.2f",
                "Moves the image between cool blue and warm amber.");
        rightY += ROW_GAP;
        addProfileSlider(rightX, rightY, columnWidth, "Tint", -1.0, 1.0, 0.01,
                p -> p.tint, (p, v) -> p.tint = v, "%.2f",
                "Moves the image between green and magenta.");
        rightY += ROW_GAP;
        addProfileSlider(rightX, rightY, columnWidth, "Vibrance", -1.0, 1.0, 0.01,
                p -> p.vibrance, (p, v) -> p.vibrance = v, "%.2f",
                "Changes muted colors more strongly than colors already near full saturation.");
        rightY += ROW_GAP;
        addProfileSlider(rightX, rightY, columnWidth, "Saturation", 0.0, 2.0, 0.01,
                p -> p.saturation, (p, v) -> p.saturation = v, "%.2f",
                "Uniform saturation multiplier for the selected profile.");
        rightY += ROW_GAP;
        addProfileSlider(rightX, rightY, columnWidth, "Gamma", 0.5, 2.0, 0.01,
                p -> p.gamma, (p, v) -> p.gamma = v, "%.2f",
                "Redistributes midtone brightness while preserving endpoints.");
        rightY += ROW_GAP;
        addProfileSlider(rightX, rightY, columnWidth, "Fade", 0.0, 0.75, 0.01,
                p -> p.fade, (p, v) -> p.fade = v, "%.2f",
                "Softens the grade toward a lifted, low-contrast photographic finish.");
    }

    private void addTonalControls(final int y) {
        final int targetGap = 6;
        // One toggle per WheelTarget across the row; the chosen target decides which color,
        // strength and luminance fields the controls below edit.
        final int targetWidth = (contentWidth - targetGap * 2) / WheelTarget.values().length;
        int x = contentX;
        for (final WheelTarget target : WheelTarget.values()) {
            final Button button = addDescribedWidget(Button.builder(Component.empty(), b -> {
                wheelTarget = target;
                updateLabels();
            }).bounds(x, y, targetWidth, 20).build(), target.description);
            wheelTargetButtons.put(target, button);
            x += targetWidth + targetGap;
        }

        // The saturation/brightness square is 180 pixels at contentX + 14, the hue strip sits 10
        // pixels to its right and is 18 wide, and swatches and sliders start 16 pixels past the
        // strip; for contentX 26 that gives wheelX 40, hueX 230 and savedX 264.
        wheelX = contentX + 14;
        wheelY = y + 38;
        wheelSize = 180;
        hueX = wheelX + wheelSize + 10;
        hueWidth = 18;
        savedX = hueX + hueWidth + 16;
        savedY = wheelY + 132;

        final int sliderX = savedX;
        // These sliders stretch from savedX to the right edge of the content area.
        final int sliderWidth = contentX + contentWidth - sliderX;
        int sliderY = wheelY;
        // Strength and luminance read and write the current wheelTarget's fields; because
        // ProfileSlider re-reads its getter each frame, switching target shows the other range's
        // values without a rebuild.
        addDescribedWidget(new ProfileSlider(sliderX, sliderY, sliderWidth,
                Component.literal("Tint Strength"), 0.0, 1.0, 0.01,
                this::wheelStrength, this::setWheelStrength,
                v -> String.format(Locale.ROOT, "%.2f", v)), "Strength of the selected tonal tint.");
        sliderY += ROW_GAP;
        addDescribedWidget(new ProfileSlider(sliderX, sliderY, sliderWidth,
                Component.literal("Tonal Luminance"), -1.0, 1.0, 0.01,
                this::wheelLuminance, this::setWheelLuminance,
                v -> String.format(Locale.ROOT, "%.2f", v)),
                "Raises or lowers brightness only inside the selected tonal range.");
        sliderY += ROW_GAP;
        // Balance and Blend belong to the whole profile, not to one tonal range, so they go
        // through addProfileSlider.
        addProfileSlider(sliderX, sliderY, sliderWidth, "Balance", -1.0, 1.0, 0.01,
                p -> p.balance, (p, v) -> p.balance = v, "%.2f",
                "Moves the tonal split toward shadows or highlights.");
        sliderY += ROW_GAP;
        addProfileSlider(sliderX, sliderY, sliderWidth, "Blend", 0.1, 1.0, 0.01,
                p -> p.blend, (p, v) -> p.blend = v, "%.2f",
                "Controls overlap and softness between the three tonal ranges.");
    }

    private void addAdvancedControls(final int y) {
        final int gap = 14;
        final int columnWidth = (contentWidth - gap) / 2;
        final int leftX = contentX;
        final int rightX = leftX + columnWidth + gap;
        int leftY = y;
        int rightY = y;

        addProfileSlider(leftX, leftY, columnWidth, "Hue Shift", -180.0, 180.0, 1.0,
                p -> p.hueShift, (p, v) -> p.hueShift = v, "%.0f deg",
                "Rotates all scene hues while retaining luminance.");
        leftY += ROW_GAP;
        addProfileSlider(leftX, leftY, columnWidth, "Lift", -0.25, 0.25, 0.005,
                p -> p.lift, (p, v) -> p.lift = v, "%.3f",
                "Moves the black floor before gain.");
        leftY += ROW_GAP;
        addProfileSlider(leftX, leftY, columnWidth, "Gain", 0.5, 1.5, 0.01,
                p -> p.gain, (p, v) -> p.gain = v, "%.2f",
                "Scales the graded output brightness.");
        leftY += ROW_GAP;
        // The setter keeps black point at least 0.01 under white point: with white point 0.50,
        // dragging black point to 0.70 stores 0.49.
        addProfileSlider(leftX, leftY, columnWidth, "Black Point", 0.0, 0.99, 0.005,
                p -> p.blackPoint, (p, v) -> p.blackPoint = Math.min(v, p.whitePoint - 0.01),
                "%.3f", "Remaps this input level to black.");
        // Mirrors the black-point rule from the other side, so the two endpoints can never cross
        // or meet.
        addProfileSlider(rightX, rightY, columnWidth, "White Point", 0.01, 1.0, 0.005,
                p -> p.whitePoint, (p, v) -> p.whitePoint = Math.max(v, p.blackPoint + 0.01),
                "%.3f", "Remaps this input level to white.");

        rightY += ROW_GAP;
        addProfileSlider(rightX, rightY, columnWidth, "Shadow Rolloff", 0.0, 1.0, 0.01,
                p -> p.shadowRolloff, (p, v) -> p.shadowRolloff = v, "%.2f",
                "Rounds the toe of the tonal response in dark areas.");
        rightY += ROW_GAP;
        addProfileSlider(rightX, rightY, columnWidth, "Highlight Rolloff", 0.0, 1.0, 0.01,
                p -> p.highlightRolloff, (p, v) -> p.highlightRolloff = v, "%.2f",
                "Compresses bright values into a softer highlight shoulder.");
    }

    private void addProfileSlider(
            final int x,
            final int y,
            final int width,
            final String label,
            final double min,
            final double max,
            final double step,
            final ProfileGetter getter,
            final ProfileSetter setter,
            final String format,
            final String description) {
        // Reads go through selectedProfileView, so an inheriting biome shows the default's values
        // without creating an entry; only an actual change creates the profile via
        // ensureSelectedProfile.
        addDescribedWidget(new ProfileSlider(x, y, width, Component.literal(label),
                min, max, step,
                () -> getter.get(selectedProfileView()),
                value -> {
                    final ExperimentalConfig.ColorGradeProfile profile =
                            ensureSelectedProfile();
                    setter.set(profile, value);
                    // After each write the default profile's values are mirrored into the config's
                    // flat fields, then button labels are refreshed.
                    syncLegacyBase();
                    updateLabels();
                },
                value -> String.format(Locale.ROOT, format, value)), description);
    }

    @Override
    public void extractRenderState(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        // Widgets are drawn first, then text, the picker and finally the drawer, so the open
        // drawer covers every widget beneath it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 16, 0xFFFFFFFF);
        // The description comes from the first described, visible widget under the cursor; an
        // empty result draws nothing.
        final String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            graphics.centeredText(font, trimToWidth(description, width - 60),
                    width / 2, 29, 0xFFBDBDBD);
        }
        renderProfileSummary(graphics);
        if (activePage == Page.TONAL_COLOR) {
            renderColorPicker(graphics);
        }
        renderBiomeDrawer(graphics, mouseX, mouseY, partialTick);
    }

    private void renderProfileSummary(final GuiGraphicsExtractor graphics) {
        final String label = isDefaultSelected() ? "Default / Global" : selectedBiomeId;
        // A biome counts as modified when a comparison helper finds its biomeColorGrades entry
        // differs; the default selection is never marked modified.
        final boolean modified = !isDefaultSelected() && ShineDefaultComparison
                .experimentalMapEntryDiffers("biomeColorGrades", selectedBiomeId,
                        editing.biomeColorGrades);
        final int x = contentX + 286;
        // The text gets the space up to the Change Biome button less 8 pixels, but never less than
        // 80.
        final int maxWidth = Math.max(80, changeBiomeButton.getX() - x - 8);
        graphics.text(font, trimToWidth("Profile: " + label, maxWidth), x, 48, 0xFFFFFFFF);
        graphics.text(font, isDefaultSelected() ? "Base grade"
                        : modified ? "Biome override" : "Inheriting default",
                x, 58, modified ? 0xFFFFFF99 : 0xFFBDBDBD);
    }

    private void renderColorPicker(final GuiGraphicsExtractor graphics) {
        // selectedHsb is used instead of a plain conversion so a gray or black tint keeps the hue
        // the user last picked.
        final float[] hsb = selectedHsb();
        final float hue = hsb[0];

        graphics.fill(wheelX - 5, wheelY - 5, hueX + hueWidth + 5,
                wheelY + wheelSize + 5, 0xAA070A12);
        // If the texture has no pixel buffer the square is simply not drawn, while the marker and
        // strip still are.
        if (ensureColorWheelTexture(hue)) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, colorWheelTextureId,
                    wheelX, wheelY, 0.0f, 0.0f, wheelSize, wheelSize,
                    wheelSize, wheelSize, wheelSize, wheelSize);
        }
        // Saturation runs left to right and brightness bottom to top; saturation 0.5 at brightness
        // 1.0 puts the marker round(0.5 × 179) = 90 pixels right of wheelX on the top row.
        final int markerX = wheelX + Math.round(hsb[1] * (wheelSize - 1));
        final int markerY = wheelY + Math.round((1.0f - hsb[2]) * (wheelSize - 1));
        graphics.fill(markerX - 3, markerY, markerX + 4, markerY + 1, 0xFFFFFFFF);
        graphics.fill(markerX, markerY - 3, markerX + 1, markerY + 4, 0xFFFFFFFF);

        for (int py = 0; py < wheelSize; py++) {
            // Each strip row py gets hue py / 179, so the top and bottom rows are both red; &
            // binds tighter than |, so the alpha byte is forced opaque after masking the RGB.
            final int color = 0xFF000000 | Color.HSBtoRGB(
                    py / (float) Math.max(1, wheelSize - 1), 1.0f, 1.0f) & 0x00FFFFFF;
            graphics.fill(hueX, wheelY + py, hueX + hueWidth, wheelY + py + 1, color);
        }
        // Uses the same top-to-bottom mapping as pickHue, so the marker sits where a click would
        // have set that hue.
        final int hueMarker = wheelY + Math.round(hue * (wheelSize - 1));
        graphics.fill(hueX - 2, hueMarker - 1, hueX + hueWidth + 2, hueMarker + 2,
                0xFFFFFFFF);

        final int rgb = wheelColor();
        graphics.text(font, wheelTarget.label + " Tint", savedX, wheelY + 104, 0xFFFFFFFF);
        // Shows the stored tint as six uppercase hex digits.
        graphics.text(font, String.format(Locale.ROOT, "#%06X", rgb),
                savedX, wheelY + 116, 0xFFBDBDBD);
        renderSavedColors(graphics);
    }

    private void renderSavedColors(final GuiGraphicsExtractor graphics) {
        final List<Integer> colors = savedColors();
        graphics.text(font, "Saved Colors", savedX, savedY - 12, 0xFFBDBDBD);
        final int cell = 20;
        // Swatches are 16 pixels with a one-pixel black border on a 20-pixel pitch;
        // clickSavedColor uses the same geometry, so the two must change together.
        final int visible = Math.min(colors.size(), MAX_SAVED_COLORS);
        for (int i = 0; i < visible; i++) {
            final int x = savedX + i * cell;
            graphics.fill(x - 1, savedY - 1, x + 17, savedY + 17, 0xFF000000);
            graphics.fill(x, savedY, x + 16, savedY + 16,
                    0xFF000000 | colors.get(i) & 0x00FFFFFF);
        }
        // The "+" cell always follows the visible swatches and is drawn even when ten colors are
        // already saved.
        final int addX = savedX + visible * cell;
        graphics.fill(addX - 1, savedY - 1, addX + 17, savedY + 17, 0xFF000000);
        graphics.fill(addX, savedY, addX + 16, savedY + 16, 0xFF303030);
        graphics.fill(addX + 4, savedY + 8, addX + 12, savedY + 9, 0xFFFFFFFF);
        graphics.fill(addX + 8, savedY + 4, addX + 9, savedY + 12, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(
            final MouseButtonEvent event,
            final boolean playSound) {
        final double mouseX = fixedMouseX(event.x());
        // Every hit test below, and the drag handling in mouseDragged, uses these converted
        // coordinates rather than the raw event values.
        final double mouseY = fixedMouseY(event.y());
        // While the drawer is open it takes every left click first: the scrollbar, then an entry
        // (which selects it and closes the drawer). A click outside the drawer closes it and is
        // consumed, so it never reaches widgets underneath. A click on the search box goes on to
        // the widgets, which lets it take focus; other clicks inside the drawer are consumed.
        if (event.button() == 0 && biomeDrawerOpen) {
            if (handleBiomeScrollbar(mouseX, mouseY)) {
                return true;
            }
            if (clickBiomeEntry(mouseX, mouseY)) {
                closeBiomeDrawer();
                return true;
            }
            if (!inside(mouseX, mouseY, drawerX(), drawerTop(),
                    DRAWER_WIDTH, drawerBottom() - drawerTop())) {
                closeBiomeDrawer();
                return true;
            }
            if (inside(mouseX, mouseY, biomeSearch.getX(), biomeSearch.getY(),
                    biomeSearch.getWidth(), biomeSearch.getHeight())) {
                return super.mouseClicked(event, playSound);
            }
            return true;
        }
        // On the tonal page, swatches are tried first, then the square, then the hue strip; a hit
        // on the square or strip sets a drag flag so mouseDragged keeps updating until the button
        // is released.
        if (event.button() == 0 && activePage == Page.TONAL_COLOR) {
            if (clickSavedColor(mouseX, mouseY)) {
                return true;
            }
            if (pickColorSquare(mouseX, mouseY)) {
                draggingColorSquare = true;
                return true;
            }
            if (pickHue(mouseX, mouseY)) {
                draggingHue = true;
                return true;
            }
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(
            final MouseButtonEvent event,
            final double dragX,
            final double dragY) {
        // At most one drag flag is set at a time, because each is set only by a click that
        // returned immediately; mouseReleased clears all of them.
        if (draggingBiomeScrollbar) {
            setBiomeScroll(fixedMouseY(event.y()));
            return true;
        }
        if (draggingColorSquare) {
            pickColorSquare(fixedMouseX(event.x()), fixedMouseY(event.y()));
            return true;
        }
        if (draggingHue) {
            pickHue(fixedMouseX(event.x()), fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        draggingBiomeScrollbar = false;
        draggingColorSquare = false;
        draggingHue = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double horizontalAmount,
            final double verticalAmount) {
        if (biomeDrawerOpen) {
            // Each scroll event moves exactly one row whatever its magnitude, because only the
            // sign is used; scrolling up (a positive amount) lowers biomeScroll, and the event is
            // consumed even when the cursor is outside the drawer.
            biomeScroll = clampBiomeScroll(biomeScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // The flat fields are refreshed one last time and the picker texture freed before control
        // returns to the parent screen.
        syncLegacyBase();
        releaseColorWheelTexture();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void removed() {
        super.removed();
        // Releasing twice is harmless because releaseColorWheelTexture checks for null and then
        // clears its fields.
        releaseColorWheelTexture();
    }

    /**
     * Opening shows the search box, scrolls the selection into view and focuses the search so
     * typing filters immediately.
     */
    private void openBiomeDrawer() {
        biomeDrawerOpen = true;
        updateDrawerVisibility();
        keepSelectedBiomeVisible();
        biomeSearch.setFocused(true);
        setFocused(biomeSearch);
    }

    private void closeBiomeDrawer() {
        biomeDrawerOpen = false;
        draggingBiomeScrollbar = false;
        biomeSearch.setFocused(false);
        updateDrawerVisibility();
    }

    private void updateDrawerVisibility() {
        if (biomeSearch != null) {
            biomeSearch.visible = biomeDrawerOpen;
            biomeSearch.active = biomeDrawerOpen;
        }
    }

    private void renderBiomeDrawer(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        if (!biomeDrawerOpen) {
            return;
        }
        final int x = drawerX();
        final int top = drawerTop();
        final int bottom = drawerBottom();
        graphics.fill(x, top, x + DRAWER_WIDTH, bottom, 0xF20A0D14);
        graphics.fill(x, top, x + DRAWER_WIDTH, top + 1, 0xFFE6E6E6);
        graphics.fill(x, bottom - 1, x + DRAWER_WIDTH, bottom, 0xFF596473);

        final int listTop = drawerListTop();
        final int listRight = x + DRAWER_WIDTH - SCROLLBAR_WIDTH;
        // Draws only the rows from biomeScroll onward that fit, stopping early when the filtered
        // list is shorter.
        final int end = Math.min(filteredBiomes.size(), biomeScroll + visibleBiomeRows());
        for (int i = biomeScroll; i < end; i++) {
            final BiomeEntry entry = filteredBiomes.get(i);
            // Rows start 4 pixels below the list top on an 18-pixel pitch; clickBiomeEntry
            // reverses this mapping.
            final int rowY = listTop + 4 + (i - biomeScroll) * BIOME_ROW_HEIGHT;
            if (i == selectedBiomeIndex) {
                graphics.fill(x + 3, rowY - 1, listRight - 2,
                        rowY + BIOME_ROW_HEIGHT - 2, 0x88616F82);
            }
            // A trailing " *" and brighter text mark biomes whose stored entry differs, using the
            // same comparison as the profile summary.
            final boolean modified = !entry.id.equals(DEFAULT_PROFILE_ID)
                    && ShineDefaultComparison.experimentalMapEntryDiffers(
                            "biomeColorGrades", entry.id, editing.biomeColorGrades);
            graphics.text(font, entry.label + (modified ? " *" : ""),
                    x + 8, rowY + 3, modified ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
        renderBiomeScrollbar(graphics);
        // The search box is drawn again after the drawer background, which otherwise covers the
        // copy already drawn by the widget pass.
        biomeSearch.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderBiomeScrollbar(final GuiGraphicsExtractor graphics) {
        final int x = drawerX() + DRAWER_WIDTH - SCROLLBAR_WIDTH;
        final int top = drawerListTop();
        final int bottom = drawerBottom() - 8;
        graphics.fill(x, top, x + SCROLLBAR_WIDTH, bottom, 0xCC000000);
        final int rows = visibleBiomeRows();
        final int maxScroll = Math.max(0, filteredBiomes.size() - rows);
        final int track = Math.max(1, bottom - top - 4);
        // The thumb's share of the track equals the share of rows visible, with a 14-pixel
        // minimum: 10 rows of 40 entries on a 200-pixel track gives a 50-pixel thumb, and scroll
        // 15 of 30 places it round(150 × 0.5) = 75 pixels down. When everything fits, the thumb
        // fills the track and stays at the top.
        final int thumb = Math.max(14, Math.round(track
                * (rows / (float) Math.max(rows, filteredBiomes.size()))));
        final int y = top + 2 + (maxScroll == 0 ? 0
                : Math.round((track - thumb) * (biomeScroll / (float) maxScroll)));
        graphics.fill(x + 1, y, x + SCROLLBAR_WIDTH - 1, y + thumb, 0xFFBBBBBB);
    }

    private boolean clickBiomeEntry(final double mouseX, final double mouseY) {
        // The hit area excludes the scrollbar column and the 8 pixels above the drawer's bottom
        // edge.
        if (!inside(mouseX, mouseY, drawerX(), drawerListTop(),
                DRAWER_WIDTH - SCROLLBAR_WIDTH, drawerBottom() - 8 - drawerListTop())) {
            return false;
        }
        // Java integer division truncates toward zero, so a click in the 4-pixel padding above the
        // first row still maps to row 0.
        final int row = ((int) mouseY - drawerListTop() - 4) / BIOME_ROW_HEIGHT;
        final int index = biomeScroll + row;
        // Rows below the last visible one and indexes past the end of the filtered list are
        // rejected, so the click falls through to the outside and search checks.
        if (row >= visibleBiomeRows() || index < 0 || index >= filteredBiomes.size()) {
            return false;
        }
        selectedBiomeIndex = index;
        // Only the selection changes here; the caller closes the drawer.
        selectedBiomeId = filteredBiomes.get(index).id;
        updateLabels();
        return true;
    }

    private boolean handleBiomeScrollbar(final double mouseX, final double mouseY) {
        final int x = drawerX() + DRAWER_WIDTH - SCROLLBAR_WIDTH;
        if (!inside(mouseX, mouseY, x, drawerListTop(), SCROLLBAR_WIDTH,
                drawerBottom() - 8 - drawerListTop())) {
            return false;
        }
        // A click on the scrollbar both jumps there and starts a drag that continues through
        // mouseDragged.
        draggingBiomeScrollbar = true;
        setBiomeScroll(mouseY);
        return true;
    }

    private void setBiomeScroll(final double mouseY) {
        final int rows = visibleBiomeRows();
        // With no more entries than visible rows there is nothing to scroll, so the position is
        // pinned at zero.
        final int max = Math.max(0, filteredBiomes.size() - rows);
        if (max == 0) {
            biomeScroll = 0;
            return;
        }
        // The cursor's fraction down the list area maps linearly onto 0..max: with 40 entries and
        // 10 rows, max is 30 and a cursor halfway down gives scroll 15.
        final double progress =
                (mouseY - drawerListTop()) / Math.max(1.0, drawerBottom() - 8.0
                        - drawerListTop());
        biomeScroll = clampBiomeScroll(Math.round(Mth.clamp((float) progress,
                0.0f, 1.0f) * max));
    }

    private void rebuildBiomeEntries() {
        // The LinkedHashSet merges known biome ids, keys from both configs and the current biome
        // without duplicates.
        final Set<String> ids = new LinkedHashSet<>(
                ExperimentalBiomeTintConfigScreen.knownBiomeIds());
        if (defaults.biomeColorGrades != null) {
            ids.addAll(defaults.biomeColorGrades.keySet());
        }
        if (editing.biomeColorGrades != null) {
            ids.addAll(editing.biomeColorGrades.keySet());
        }
        final String current = currentBiomeId();
        if (!current.isBlank()) {
            ids.add(current);
        }
        final List<String> sorted = new ArrayList<>(ids);
        // Null keys from the maps and a blank current biome are dropped before sorting, so every
        // entry has a usable id.
        sorted.removeIf(id -> id == null || id.isBlank());
        sorted.sort(Comparator.naturalOrder());
        allBiomes.clear();
        // The default entry is added before the sorted ids so it always stays first, outside the
        // alphabetical order.
        allBiomes.add(new BiomeEntry(DEFAULT_PROFILE_ID, "Default / Global"));
        for (final String id : sorted) {
            allBiomes.add(new BiomeEntry(id, id));
        }
        applyBiomeFilter(searchText);
    }

    private void applyBiomeFilter(final String raw) {
        // Matching is a case-insensitive substring test on the label after trimming; a blank query
        // keeps every entry.
        final String query = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        final String previous = selectedBiomeId;
        filteredBiomes.clear();
        for (final BiomeEntry entry : allBiomes) {
            if (query.isBlank() || entry.label.toLowerCase(Locale.ROOT).contains(query)) {
                filteredBiomes.add(entry);
            }
        }
        // If the previous selection survives the filter it stays selected; otherwise the first
        // match becomes selected, so narrowing the search changes which profile the controls edit.
        selectedBiomeIndex = 0;
        for (int i = 0; i < filteredBiomes.size(); i++) {
            if (filteredBiomes.get(i).id.equals(previous)) {
                selectedBiomeIndex = i;
                break;
            }
        }
        // When nothing matches, the index is 0 and selectedBiomeId keeps its old value.
        if (!filteredBiomes.isEmpty()) {
            selectedBiomeId = filteredBiomes.get(selectedBiomeIndex).id;
        }
        biomeScroll = clampBiomeScroll(biomeScroll);
    }

    private ExperimentalConfig.ColorGradeProfile selectedProfileView() {
        // Resolution only reads the config; nothing here stores a profile, which keeps inheriting
        // biomes out of the override map.
        return isDefaultSelected()
                ? editing.resolvedDefaultColorGrade()
                : editing.resolvedColorGradeProfile(selectedBiomeId);
    }

    private ExperimentalConfig.ColorGradeProfile ensureSelectedProfile() {
        if (isDefaultSelected()) {
            // The first write to the default profile builds it from the config's flat fields and
            // turns off useDimensionTweaks.
            if (editing.defaultColorGrade == null) {
                editing.defaultColorGrade =
                        ExperimentalConfig.ColorGradeProfile.fromLegacy(editing);
                editing.useDimensionTweaks = false;
            }
            return editing.defaultColorGrade;
        }
        if (editing.biomeColorGrades == null) {
            editing.biomeColorGrades = new LinkedHashMap<>();
        }
        // A new biome override starts as a copy of the resolved default, so the first edit changes
        // only the touched value relative to what was inherited.
        return editing.biomeColorGrades.computeIfAbsent(selectedBiomeId,
                id -> editing.resolvedDefaultColorGrade().copy());
    }

    private void syncLegacyBase() {
        // Nothing is mirrored until a default profile has been stored.
        if (editing.defaultColorGrade == null) {
            return;
        }
        // Values are taken from the sanitized profile; negative vibrance is stored as 0, and
        // temperature goes into warmth.
        final ExperimentalConfig.ColorGradeProfile profile =
                editing.defaultColorGrade.sanitized();
        editing.saturation = profile.saturation;
        editing.vibrance = Math.max(0.0, profile.vibrance);
        editing.contrast = profile.contrast;
        editing.warmth = profile.temperature;
        editing.lift = profile.lift;
        editing.gain = profile.gain;
    }

    private void resetSelectedProfile() {
        if (isDefaultSelected()) {
            // Resetting the default replaces it with a copy of the defaults config's resolved
            // default and mirrors it at once into the flat fields.
            editing.defaultColorGrade = defaults.resolvedDefaultColorGrade().copy();
            editing.useDimensionTweaks = false;
            syncLegacyBase();
        } else if (editing.biomeColorGrades != null) {
            // Resetting a biome removes its override, so it inherits the default again;
            // updateLabels then disables the reset button for it.
            editing.biomeColorGrades.remove(selectedBiomeId);
        }
        updateLabels();
    }

    private void resetAll() {
        editing.colorGradingEnabled = defaults.colorGradingEnabled;
        editing.defaultColorGrade = defaults.resolvedDefaultColorGrade().copy();
        // Every override is discarded and the defaults config's biome map is copied entry by
        // entry, skipping null keys or values, so the two configs share no profile instances.
        editing.biomeColorGrades = new LinkedHashMap<>();
        if (defaults.biomeColorGrades != null) {
            for (final Map.Entry<String, ExperimentalConfig.ColorGradeProfile> entry
                    : defaults.biomeColorGrades.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    editing.biomeColorGrades.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        editing.useDimensionTweaks = false;
        syncLegacyBase();
        updateLabels();
    }

    private void openBulkApply() {
        // The source is copied when the dialog opens, so edits made later do not change what gets
        // applied.
        final ExperimentalConfig.ColorGradeProfile source = selectedProfileView().copy();
        final List<String> ids = new ArrayList<>();
        for (final BiomeEntry entry : allBiomes) {
            // Every biome in the list can be a target, but never the default entry.
            if (!entry.id.equals(DEFAULT_PROFILE_ID)) {
                ids.add(entry.id);
            }
        }
        Minecraft.getInstance().gui.setScreen(ExperimentalBiomeBulkApplyScreen.create(this,
                Component.literal("Copy Color Grade To Biomes"),
                isDefaultSelected() ? "Default / Global" : selectedBiomeId,
                ids,
                selectedIds -> {
                    if (editing.biomeColorGrades == null) {
                        editing.biomeColorGrades = new LinkedHashMap<>();
                    }
                    for (final String id : selectedIds) {
                        // Each target receives its own copy, so later edits to one biome do not
                        // leak into another.
                        editing.biomeColorGrades.put(id, source.copy());
                    }
                    // The list is rebuilt so newly created overrides show up with their modified
                    // marker.
                    rebuildBiomeEntries();
                    updateLabels();
                }));
    }

    private void updateLabels() {
        // The null checks cover calls made before init has created the buttons.
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(editing.colorGradingEnabled
                    ? "Color Grading: ON" : "Color Grading: OFF"));
        }
        if (profileEnabledButton != null) {
            profileEnabledButton.setMessage(Component.literal(
                    selectedProfileView().enabled
                            ? "Selected Profile: ON"
                            : "Selected Profile: OFF"));
        }
        for (final Map.Entry<Page, Button> entry : pageButtons.entrySet()) {
            // The active tab and, below, the active tonal target are marked with a "> " prefix.
            entry.getValue().setMessage(Component.literal(
                    entry.getKey() == activePage
                            ? "> " + entry.getKey().label
                            : entry.getKey().label));
        }
        for (final Map.Entry<WheelTarget, Button> entry : wheelTargetButtons.entrySet()) {
            entry.getValue().setMessage(Component.literal(
                    entry.getKey() == wheelTarget
                            ? "> " + entry.getKey().label
                            : entry.getKey().label));
        }
        if (resetBiomeButton != null) {
            // Reset is enabled for the default profile, or for a biome only when it has a stored
            // override.
            resetBiomeButton.active = isDefaultSelected()
                    || (editing.biomeColorGrades != null
                    && editing.biomeColorGrades.containsKey(selectedBiomeId));
        }
    }

    private int wheelColor() {
        final ExperimentalConfig.ColorGradeProfile p = selectedProfileView();
        // The mask applies to the whole switch result, so only the 24-bit RGB is ever returned.
        return switch (wheelTarget) {
            case SHADOWS -> p.shadowColor;
            case MIDTONES -> p.midtoneColor;
            case HIGHLIGHTS -> p.highlightColor;
        } & 0x00FFFFFF;
    }

    private void setWheelColor(final int rgb) {
        // Writing a tint creates the selected profile if needed and stores only the low 24 bits.
        final ExperimentalConfig.ColorGradeProfile p = ensureSelectedProfile();
        switch (wheelTarget) {
            case SHADOWS -> p.shadowColor = rgb & 0x00FFFFFF;
            case MIDTONES -> p.midtoneColor = rgb & 0x00FFFFFF;
            case HIGHLIGHTS -> p.highlightColor = rgb & 0x00FFFFFF;
        }
        updateLabels();
    }

    private double wheelStrength() {
        final ExperimentalConfig.ColorGradeProfile p = selectedProfileView();
        return switch (wheelTarget) {
            case SHADOWS -> p.shadowStrength;
            case MIDTONES -> p.midtoneStrength;
            case HIGHLIGHTS -> p.highlightStrength;
        };
    }

    private void setWheelStrength(final double value) {
        // As with the color, the strength write lands in the current wheelTarget's field of a
        // profile created on demand.
        final ExperimentalConfig.ColorGradeProfile p = ensureSelectedProfile();
        switch (wheelTarget) {
            case SHADOWS -> p.shadowStrength = value;
            case MIDTONES -> p.midtoneStrength = value;
            case HIGHLIGHTS -> p.highlightStrength = value;
        }
        updateLabels();
    }

    private double wheelLuminance() {
        final ExperimentalConfig.ColorGradeProfile p = selectedProfileView();
        return switch (wheelTarget) {
            case SHADOWS -> p.shadowLuminance;
            case MIDTONES -> p.midtoneLuminance;
            case HIGHLIGHTS -> p.highlightLuminance;
        };
    }

    private void setWheelLuminance(final double value) {
        // Same routing as setWheelStrength, for the luminance field of the current tonal range.
        final ExperimentalConfig.ColorGradeProfile p = ensureSelectedProfile();
        switch (wheelTarget) {
            case SHADOWS -> p.shadowLuminance = value;
            case MIDTONES -> p.midtoneLuminance = value;
            case HIGHLIGHTS -> p.highlightLuminance = value;
        }
        updateLabels();
    }

    /**
     * The hue is recomputed from the stored RGB, except that the last hue picked here is kept
     * while the stored RGB still matches the color it produced. A gray or black color has
     * saturation 0, for which RGBtoHSB reports hue 0, so the kept hue stops it reading as red.
     */
    private float[] selectedHsb() {
        // RGBtoHSB returns hue, saturation and brightness, each in 0..1.
        final int rgb = wheelColor();
        final float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        if (rgb == pickerHueRgb) {
            hsb[0] = pickerHue;
        }
        return hsb;
    }

    private void setWheelHsb(final float hue, final float saturation, final float brightness) {
        // The color is produced and stored first, then the hue and resulting RGB are remembered so
        // selectedHsb can restore the hue. Picking hue 0.6 at brightness 0 stores black, yet the
        // strip marker stays at 0.6.
        final int rgb = Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF;
        setWheelColor(rgb);
        pickerHue = hue;
        pickerHueRgb = rgb;
    }

    private boolean pickColorSquare(final double mouseX, final double mouseY) {
        // Because the bounds check comes first, drag positions outside the square are ignored
        // rather than pinned to its edge; the clamps only tidy the outermost pixel.
        if (!inside(mouseX, mouseY, wheelX, wheelY, wheelSize, wheelSize)) {
            return false;
        }
        final float[] hsb = selectedHsb();
        // x maps to saturation and inverted y to brightness over 179 steps, while the current hue
        // is kept.
        final float saturation = Mth.clamp((float) (
                (mouseX - wheelX) / Math.max(1.0, wheelSize - 1)), 0.0f, 1.0f);
        final float brightness = Mth.clamp(1.0f - (float) (
                (mouseY - wheelY) / Math.max(1.0, wheelSize - 1)), 0.0f, 1.0f);
        setWheelHsb(hsb[0], saturation, brightness);
        return true;
    }

    private boolean pickHue(final double mouseX, final double mouseY) {
        if (!inside(mouseX, mouseY, hueX, wheelY, hueWidth, wheelSize)) {
            return false;
        }
        final float[] hsb = selectedHsb();
        // Hue increases top to bottom, matching the strip drawn in renderColorPicker; saturation
        // and brightness are kept.
        final float hue = Mth.clamp((float) (
                (mouseY - wheelY) / Math.max(1.0, wheelSize - 1)), 0.0f, 1.0f);
        setWheelHsb(hue, hsb[1], hsb[2]);
        return true;
    }

    private boolean clickSavedColor(final double mouseX, final double mouseY) {
        final List<Integer> colors = savedColors();
        final int visible = Math.min(colors.size(), MAX_SAVED_COLORS);
        for (int i = 0; i < visible; i++) {
            if (inside(mouseX, mouseY, savedX + i * 20, savedY, 16, 16)) {
                // Applying a swatch goes through setWheelColor without updating pickerHue, so the
                // hue is then read from the swatch's RGB.
                setWheelColor(colors.get(i));
                return true;
            }
        }
        if (inside(mouseX, mouseY, savedX + visible * 20, savedY, 16, 16)) {
            // Saving moves the current color to the front: any entry with the same 24-bit RGB is
            // removed first, and the list is trimmed to MAX_SAVED_COLORS from the end.
            final int color = wheelColor();
            colors.removeIf(saved -> saved != null
                    && (saved & 0x00FFFFFF) == color);
            colors.add(0, color);
            while (colors.size() > MAX_SAVED_COLORS) {
                colors.remove(colors.size() - 1);
            }
            return true;
        }
        return false;
    }

    private List<Integer> savedColors() {
        // The list lives on the edited config and is created there on first use, so saved colors
        // are kept along with the rest of the settings.
        if (editing.worldColorPickerSavedColors == null) {
            editing.worldColorPickerSavedColors = new ArrayList<>();
        }
        return editing.worldColorPickerSavedColors;
    }

    private boolean ensureColorWheelTexture(final float hue) {
        final Minecraft minecraft = Minecraft.getInstance();
        // The texture is created and registered once, at the current wheelSize, and reused until
        // releaseColorWheelTexture clears it.
        if (colorWheelTexture == null || colorWheelTextureId == null) {
            releaseColorWheelTexture();
            colorWheelTexture = new DynamicTexture(() -> "Shine color grading picker",
                    new NativeImage(wheelSize, wheelSize, false));
            colorWheelTextureId = Identifier.fromNamespaceAndPath("shine", "ui/color_grading_picker");
            minecraft.getTextureManager().register(colorWheelTextureId, colorWheelTexture);
        }
        // The 180 × 180 square (32,400 pixels) is repainted and uploaded only when the hue moves
        // by more than 0.0001.
        if (Math.abs(cachedHue - hue) > 0.0001f) {
            final NativeImage image = colorWheelTexture.getPixels();
            if (image == null) {
                return false;
            }
            for (int y = 0; y < wheelSize; y++) {
                for (int x = 0; x < wheelSize; x++) {
                    // Pixel colors use the same mapping as pickColorSquare, so a clicked pixel
                    // yields the color shown under the cursor.
                    final float saturation = x / (float) Math.max(1, wheelSize - 1);
                    final float brightness = 1.0f - y / (float) Math.max(1, wheelSize - 1);
                    image.setPixel(x, y, 0xFF000000 | Color.HSBtoRGB(
                            hue, saturation, brightness) & 0x00FFFFFF);
                }
            }
            colorWheelTexture.upload();
            cachedHue = hue;
        }
        return true;
    }

    private void releaseColorWheelTexture() {
        if (colorWheelTexture != null) {
            colorWheelTexture.close();
        }
        colorWheelTexture = null;
        colorWheelTextureId = null;
        // Resetting cachedHue ensures a recreated texture is painted before its first use.
        cachedHue = -1.0f;
    }

    private boolean isDefaultSelected() {
        return DEFAULT_PROFILE_ID.equals(selectedBiomeId);
    }

    private int drawerX() {
        // The drawer is right-aligned with the content area and DRAWER_WIDTH wide.
        return contentX + contentWidth - DRAWER_WIDTH;
    }

    private int drawerTop() {
        return 40;
    }

    private int drawerBottom() {
        return height - 38;
    }

    private int drawerListTop() {
        // The list starts 38 pixels below the drawer top, below the search box placed at top + 10
        // with height 20.
        return drawerTop() + 38;
    }

    private int visibleBiomeRows() {
        // Works out to (height - 130) / 18 with a minimum of 1: a height of 310 shows 10 rows.
        return Math.max(1, (drawerBottom() - 8 - drawerListTop() - 6) / BIOME_ROW_HEIGHT);
    }

    private int clampBiomeScroll(final int value) {
        // Clamps to 0..size - rows, with 0 as the upper limit when everything fits.
        return Math.max(0, Math.min(value, Math.max(0, filteredBiomes.size()
                - visibleBiomeRows())));
    }

    private void keepSelectedBiomeVisible() {
        // Scrolls the minimum needed: with 10 visible rows, selection 25 and scroll 0, the scroll
        // becomes 16 so the selection is the last visible row.
        if (selectedBiomeIndex < biomeScroll) {
            biomeScroll = selectedBiomeIndex;
        }
        if (selectedBiomeIndex >= biomeScroll + visibleBiomeRows()) {
            biomeScroll = selectedBiomeIndex - visibleBiomeRows() + 1;
        }
        biomeScroll = clampBiomeScroll(biomeScroll);
    }

    private static boolean inside(
            final double x,
            final double y,
            final int left,
            final int top,
            final int width,
            final int height) {
        // Half-open bounds: the left and top edges count as inside, the right and bottom edges do
        // not.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private static String currentBiomeId() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return "";
        }
        // Prefers the camera entity, falling back to the player; with no level, no entity or an
        // unkeyed biome the result is "".
        final Entity entity = minecraft.getCameraEntity() != null
                ? minecraft.getCameraEntity() : minecraft.player;
        if (entity == null) {
            return "";
        }
        return minecraft.level.getBiome(entity.blockPosition()).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("");
    }

    private <T extends AbstractWidget> T addDescribedWidget(
            final T widget,
            final String description) {
        // Registration order matters: hoverDescription returns the first matching widget, so
        // earlier widgets win where bounds overlap.
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    private String hoverDescription(final int mouseX, final int mouseY) {
        for (final DescribedWidget described : describedWidgets) {
            final AbstractWidget widget = described.widget();
            // Hidden widgets are skipped, so the hidden search box never yields a description.
            if (widget.visible && inside(mouseX, mouseY, widget.getX(),
                    widget.getY(), widget.getWidth(), widget.getHeight())) {
                return described.description();
            }
        }
        return "";
    }

    private String trimToWidth(final String text, final int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Room for "..." is reserved before cutting, and the width never goes negative.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private enum Page {
        /**
         * The label becomes the tab text and the description the tab's hover text.
         */
        BASIC("Basic", "Exposure, tonal recovery, temperature, vibrance, and saturation."),
        TONAL_COLOR("Tonal Color", "Photoshop-style shadow, midtone, and highlight tint wheels."),
        ADVANCED("Advanced", "Hue rotation, lift, gain, endpoints, and tonal rolloff.");

        private final String label;
        private final String description;

        Page(final String label, final String description) {
            this.label = label;
            this.description = description;
        }
    }

    private enum WheelTarget {
        /**
         * Each constant selects which color, strength and luminance fields the tonal controls
         * edit.
         */
        SHADOWS("Shadows", "Tint dark parts of the image."),
        MIDTONES("Midtones", "Tint the center of the tonal range."),
        HIGHLIGHTS("Highlights", "Tint bright parts of the image.");

        private final String label;
        private final String description;

        WheelTarget(final String label, final String description) {
            this.label = label;
            this.description = description;
        }
    }

    @FunctionalInterface
    private interface ProfileGetter {
        /**
         * The profile is passed in at call time, so one lambda serves whichever profile is
         * selected when the slider reads or writes.
         */
        double get(ExperimentalConfig.ColorGradeProfile profile);
    }

    @FunctionalInterface
    private interface ProfileSetter {
        void set(ExperimentalConfig.ColorGradeProfile profile, double value);
    }

    /**
     * For biomes the label equals the id; only the default entry has a readable label distinct
     * from its sentinel id, and filtering matches on the label.
     */
    private record BiomeEntry(String id, String label) {
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Maps the inherited normalized value (0..1) onto min..max and re-reads its getter every
     * frame, so profile switches and resets appear without rebuilding the widget.
     */
    private static final class ProfileSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private ProfileSlider(
                final int x,
                final int y,
                final int width,
                final Component label,
                final double min,
                final double max,
                final double step,
                final DoubleSupplier getter,
                final DoubleConsumer setter,
                final DoubleFunction<String> formatter) {
            // The starting value is a placeholder; sync replaces it from the getter before the
            // constructor returns.
            super(x, y, width, 20, Component.empty(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            sync();
        }

        @Override
        public void extractWidgetRenderState(
                final GuiGraphicsExtractor graphics,
                final int mouseX,
                final int mouseY,
                final float partialTick) {
            sync();
            super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        }

        private void sync() {
            // Out-of-range stored values are clamped for display only; for Exposure (-3..3), a
            // stored 1.5 gives a normalized value of 0.75.
            final double current = Mth.clamp(getter.getAsDouble(), min, max);
            value = (current - min) / (max - min);
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value is read before and after the default handling, and the two are
            // compared exactly to detect that nothing changed.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // The label shows the snapped value, so it always matches what applyValue would store.
            final double resolved = snapped();
            setMessage(label.copy().append(": ").append(formatter.apply(resolved)));
        }

        @Override
        protected void applyValue() {
            // The setter receives the snapped value, never the raw slider position.
            setter.accept(snapped());
        }

        private double snapped() {
            // Rounds to the nearest step, then clamps so rounding cannot leave the range: for Gain
            // (0.5..1.5, step 0.01), value 0.2537 gives 0.7537, rounds to 75 steps and stores
            // 0.75.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            return Mth.clamp(resolved, min, max);
        }
    }
}
