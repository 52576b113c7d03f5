/*
 * Edits psychedelic refraction settings either for the global default or for one biome at a time,
 * using a mutable ExperimentalConfig copy and a read-only defaults config. The left area holds
 * toggle buttons and three columns of sliders, and the right panel is a searchable, scrollable
 * biome list. The selection state (selectedIndex and selectedBiomeId, where an empty id means
 * global) decides whether sliders and toggles read and write the global fields of editing or a
 * per-biome profile in editing.psychedelicRefractionBiomes. Such a profile is created on the first
 * write. Every change is pushed live through applyPreview, and closing pushes once more before
 * returning to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;

public final class ExperimentalPsychedelicRefractionConfigScreen extends FixedScaleScreen {

    /**
     * Outer gap between the screen edges and both panels, in fixed-scale pixels.
     */
    private static final int PANEL_MARGIN = 18;

    /**
     * Full width of the right-hand biome panel; the list inside it is 10 pixels narrower, 5 on
     * each side.
     */
    private static final int BIOME_WIDTH = 218;

    /**
     * Height of one list row; row hit-testing, drawing and the visible-row count all divide or
     * multiply by it.
     */
    private static final int BIOME_ROW_HEIGHT = 18;

    private static final int BIOME_SCROLLBAR_WIDTH = 8;

    /**
     * Vertical pitch between stacked controls: 20-pixel widgets plus a 4-pixel gap.
     */
    private static final int ROW_GAP = 24;

    private final Screen parent;

    /**
     * Config being edited in place; every toggle, slider and reset writes into it and then
     * previews it.
     */
    private final ExperimentalConfig editing;

    /**
     * Reference values that are only read, used by the reset buttons and as an extra source of
     * biome ids.
     */
    private final ExperimentalConfig defaults;

    /**
     * Every known biome id, sorted, with the global pseudo-entry always at index 0.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();

    /**
     * Subset of allBiomes matching the search text, kept in the same order; selectedIndex and
     * biomeScroll index into this list.
     */
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();

    /**
     * Widgets paired with hover help text; cleared in init because clearWidgets removes the
     * widgets they point to.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();



    /**
     * Widget references stay null until init runs, which is why refreshLabels checks each one
     * before use.
     */
    private EditBox searchBox;

    private Button enabledButton;

    private Button overrideButton;

    private Button resetSelectedButton;

    private Button afterimageButton;

    private Button afterimageSoundButton;

    /**
     * Survives re-init so a resize keeps the current query.
     */
    private String searchText = "";

    /**
     * Empty string means the global default is selected; otherwise a biome id that keys the
     * profile map and the enabled-id list.
     */
    private String selectedBiomeId = "";

    /**
     * Position in filteredBiomes, or -1 when the filter matches nothing.
     */
    private int selectedIndex;

    /**
     * Index of the first visible row in filteredBiomes, kept in range by clampBiomeScroll.
     */
    private int biomeScroll;

    /**
     * Layout values computed in init and read by rendering and label code.
     */
    private int contentX;

    private int contentWidth;

    private int biomePanelX;



    /**
     * Starts on the biome the player is standing in. rebuildBiomeEntries also adds that id to the
     * list, so the first applyFilter call finds it and selects it instead of falling back to the
     * first entry. This runs before init, so refreshLabels sees null buttons here.
     */
    private ExperimentalPsychedelicRefractionConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Psychedelic Refraction"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        this.selectedBiomeId = resolveCurrentBiomeId();
        rebuildBiomeEntries();
        applyFilter("");
    }

    /**
     * Factory used by callers; the constructor stays private.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalPsychedelicRefractionConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Rebuilds everything from scratch on each init (for example after a resize), keeping
        // searchText, selectedBiomeId and biomeScroll from the previous layout.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        // Rebuilt again so registry biomes and config keys added since construction appear.
        rebuildBiomeEntries();

        // Example with a fixed-scale width of 640: biomePanelX = 640 - 18 - 218 = 404, contentX =
        // 18, and contentWidth = 404 - 18 - 12 = 374.
        biomePanelX = width - PANEL_MARGIN - BIOME_WIDTH;
        contentX = PANEL_MARGIN;
        contentWidth = biomePanelX - contentX - 12;

        int top = 54;
        int gap = 10;
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedEffect())
                .bounds(contentX, top, contentWidth, 20)
                .build(), "Enable or disable the complete psychedelic effect for the selected biome. "
                + "Default / Global controls the master switch.");
        // Two buttons share a row with a 10-pixel gap; for contentWidth 374 each is (374 - 10) / 2
        // = 182 wide.
        int halfWidth = (contentWidth - gap) / 2;
        overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride())
                .bounds(contentX, top + ROW_GAP, halfWidth, 20)
                .build(), "Switch this biome between the global values and its own complete custom profile.");
        resetSelectedButton = addDescribedWidget(Button.builder(Component.literal("Reset Selected Biome"), button -> resetSelected())
                .bounds(contentX + halfWidth + gap, top + ROW_GAP, halfWidth, 20)
                .build(), "Restore the selected biome and all of its psychedelic settings to the bundled defaults.");
        afterimageButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedAfterimage())
                .bounds(contentX, top + ROW_GAP * 2, halfWidth, 20)
                .build(), "Enable or disable afterimage pulses only for the selected biome.");
        afterimageSoundButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedAfterimageSound())
                .bounds(contentX + halfWidth + gap, top + ROW_GAP * 2, halfWidth, 20)
                .build(), "Enable or disable the listener-local hallucination cue only for the selected biome.");

        int columnGap = 9;
        // Three slider columns with two 9-pixel gaps; for contentWidth 374, (374 - 18) / 3 = 118,
        // so the columns start at x 18, 145 and 272.
        int columnWidth = (contentWidth - columnGap * 2) / 3;
        int leftX = contentX;
        int middleX = leftX + columnWidth + columnGap;
        int rightX = middleX + columnWidth + columnGap;
        // Sliders begin below the three button rows: 54 + 3 * 24 + 4 = 130.
        int sliderTop = top + ROW_GAP * 3 + 4;

        // The left column holds 10 sliders, so its last one sits 9 * 24 = 216 pixels below
        // sliderTop. The flag before the format string marks afterimage settings, which follow the
        // profile only when its afterimage override is on.
        int leftY = sliderTop;
        addScopedSlider(leftX, leftY, columnWidth, "Strength", 0.0, 10.0, 0.01D,
                () -> editing.psychedelicRefractionStrength, value -> editing.psychedelicRefractionStrength = value,
                profile -> profile.strength, (profile, value) -> profile.strength = value, false, "%.2f",
                "Overall pixel displacement strength.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Speed", 0.0, 4.0, 0.01D,
                () -> editing.psychedelicRefractionSpeed, value -> editing.psychedelicRefractionSpeed = value,
                profile -> profile.speed, (profile, value) -> profile.speed = value, false, "%.2f",
                "Animated crawl speed.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Wave Scale", 4.0, 160.0, 1.0D,
                () -> editing.psychedelicRefractionScale, value -> editing.psychedelicRefractionScale = value,
                profile -> profile.scale, (profile, value) -> profile.scale = value, false, "%.0f",
                "Wave density. Higher values create smaller, tighter ripples.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Scene Blend", 0.0, 1.0, 0.01D,
                () -> editing.psychedelicRefractionBlend, value -> editing.psychedelicRefractionBlend = value,
                profile -> profile.blend, (profile, value) -> profile.blend = value, false, "%.2f",
                "How strongly the distorted sample replaces the original scene.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Afterimage Strength", 0.0, 1.0, 0.01D,
                () -> editing.psychedelicAfterimageStrength, value -> editing.psychedelicAfterimageStrength = value,
                profile -> profile.afterimageStrength, (profile, value) -> profile.afterimageStrength = value, true, "%.2f",
                "Opacity of accumulated visual echoes.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Afterimage Chance", 0.0, 1.0, 0.01D,
                () -> editing.psychedelicAfterimageChance, value -> editing.psychedelicAfterimageChance = value,
                profile -> profile.afterimageChance, (profile, value) -> profile.afterimageChance = value, true, "%.2f",
                "Chance that an interval triggers an afterimage pulse.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Echo Capacity", 1.0, 12.0, 1.0D,
                () -> editing.psychedelicAfterimageEchoCount, value -> editing.psychedelicAfterimageEchoCount = value,
                profile -> profile.afterimageEchoCount, (profile, value) -> profile.afterimageEchoCount = value, true, "%.0f",
                "Maximum stored echoes for this biome.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Sound Volume", 0.0, 2.0, 0.01D,
                () -> editing.psychedelicAfterimageSoundVolume, value -> editing.psychedelicAfterimageSoundVolume = value,
                profile -> profile.afterimageSoundVolume, (profile, value) -> profile.afterimageSoundVolume = value, true, "%.2f",
                "Hallucination cue volume.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Sound Pan Width", 0.0, 1.0, 0.01D,
                () -> editing.psychedelicAfterimageSoundPan, value -> editing.psychedelicAfterimageSoundPan = value,
                profile -> profile.afterimageSoundPan, (profile, value) -> profile.afterimageSoundPan = value, true, "%.2f",
                "Random left/right spread of the hallucination cue.");
        leftY += ROW_GAP;
        addScopedSlider(leftX, leftY, columnWidth, "Sound Pitch Random", 0.0, 0.5, 0.01D,
                () -> editing.psychedelicAfterimageSoundPitchRandom, value -> editing.psychedelicAfterimageSoundPitchRandom = value,
                profile -> profile.afterimageSoundPitchRandom, (profile, value) -> profile.afterimageSoundPitchRandom = value, true, "%.2f",
                "Small random pitch variation for each cue.");

        // Middle column: distance, movement and afterimage timing settings, all stacked from the
        // same sliderTop.
        int middleY = sliderTop;
        addScopedSlider(middleX, middleY, columnWidth, "Start Distance", 0.0, 256.0, 1.0D,
                () -> editing.psychedelicRefractionStartDistance, value -> editing.psychedelicRefractionStartDistance = value,
                profile -> profile.startDistance, (profile, value) -> profile.startDistance = value, false, "%.0f",
                "Distance where the effect begins fading in.");
        middleY += ROW_GAP;
        addScopedSlider(middleX, middleY, columnWidth, "Max Distance", 0.0, 256.0, 1.0D,
                () -> editing.psychedelicRefractionMaxDistance, value -> editing.psychedelicRefractionMaxDistance = value,
                profile -> profile.maxDistance, (profile, value) -> profile.maxDistance = value, false, "%.0f",
                "Distance where the effect fades out.");
        middleY += ROW_GAP;
        addScopedSlider(middleX, middleY, columnWidth, "Side Movement", 0.0, 1.5, 0.01D,
                () -> editing.psychedelicRefractionHorizontal, value -> editing.psychedelicRefractionHorizontal = value,
                profile -> profile.horizontal, (profile, value) -> profile.horizontal = value, false, "%.2f",
                "Horizontal share of refractive movement.");
        middleY += ROW_GAP;
        addScopedSlider(middleX, middleY, columnWidth, "Fine Detail", 0.0, 1.5, 0.01D,
                () -> editing.psychedelicRefractionDetail, value -> editing.psychedelicRefractionDetail = value,
                profile -> profile.detail, (profile, value) -> profile.detail = value, false, "%.2f",
                "Secondary crawl layered into the main wave.");
        middleY += ROW_GAP;
        addScopedSlider(middleX, middleY, columnWidth, "Afterimage Interval", 1.0, 60.0, 0.25D,
                () -> editing.psychedelicAfterimageIntervalSeconds, value -> editing.psychedelicAfterimageIntervalSeconds = value,
                profile -> profile.afterimageIntervalSeconds, (profile, value) -> profile.afterimageIntervalSeconds = value, true, "%.2fs",
                "Seconds between possible pulse checks.");
        middleY += ROW_GAP;
        addScopedSlider(middleX, middleY, columnWidth, "Pulse Length", 0.1, 10.0, 0.05D,
                () -> editing.psychedelicAfterimageDurationSeconds, value -> editing.psychedelicAfterimageDurationSeconds = value,
                profile -> profile.afterimageDurationSeconds, (profile, value) -> profile.afterimageDurationSeconds = value, true, "%.2fs",
                "How long each afterimage episode remains active.");
        middleY += ROW_GAP;
        addScopedSlider(middleX, middleY, columnWidth, "Capture Interval", 0.05, 2.0, 0.01D,
                () -> editing.psychedelicAfterimageCaptureIntervalSeconds, value -> editing.psychedelicAfterimageCaptureIntervalSeconds = value,
                profile -> profile.afterimageCaptureIntervalSeconds, (profile, value) -> profile.afterimageCaptureIntervalSeconds = value, true, "%.2fs",
                "Seconds between captured echoes.");

        // Right column: screen-space bias, camera anchoring and afterimage look settings.
        int rightY = sliderTop;
        addScopedSlider(rightX, rightY, columnWidth, "Peripheral Bias", 0.0, 1.0, 0.01D,
                () -> editing.psychedelicRefractionPeripheral, value -> editing.psychedelicRefractionPeripheral = value,
                profile -> profile.peripheral, (profile, value) -> profile.peripheral = value, false, "%.2f",
                "Pushes distortion toward the screen edges.");
        rightY += ROW_GAP;
        addScopedSlider(rightX, rightY, columnWidth, "Camera Anchor X", 0.0, 1.5, 0.01D,
                () -> editing.psychedelicRefractionCameraAnchor, value -> editing.psychedelicRefractionCameraAnchor = value,
                profile -> profile.cameraAnchor, (profile, value) -> profile.cameraAnchor = value, false, "%.2f",
                "Horizontal camera stabilization.");
        rightY += ROW_GAP;
        addScopedSlider(rightX, rightY, columnWidth, "Camera Anchor Y", 0.0, 1.5, 0.01D,
                () -> editing.psychedelicRefractionCameraAnchorY, value -> editing.psychedelicRefractionCameraAnchorY = value,
                profile -> profile.cameraAnchorY, (profile, value) -> profile.cameraAnchorY = value, false, "%.2f",
                "Vertical camera stabilization.");
        rightY += ROW_GAP;
        addScopedSlider(rightX, rightY, columnWidth, "Afterimage Offset", 0.0, 24.0, 0.25D,
                () -> editing.psychedelicAfterimageOffsetPixels, value -> editing.psychedelicAfterimageOffsetPixels = value,
                profile -> profile.afterimageOffsetPixels, (profile, value) -> profile.afterimageOffsetPixels = value, true, "%.2fpx",
                "Pixel offset used for RGB split.");
        rightY += ROW_GAP;
        addScopedSlider(rightX, rightY, columnWidth, "Color Split", 0.0, 1.0, 0.01D,
                () -> editing.psychedelicAfterimageColorSplit, value -> editing.psychedelicAfterimageColorSplit = value,
                profile -> profile.afterimageColorSplit, (profile, value) -> profile.afterimageColorSplit = value, true, "%.2f",
                "RGB split amount inside afterimage trails.");
        rightY += ROW_GAP;
        addScopedSlider(rightX, rightY, columnWidth, "Fade In", 0.0, 5.0, 0.05D,
                () -> editing.psychedelicAfterimageFadeInSeconds, value -> editing.psychedelicAfterimageFadeInSeconds = value,
                profile -> profile.afterimageFadeInSeconds, (profile, value) -> profile.afterimageFadeInSeconds = value, true, "%.2fs",
                "How slowly each echo fades in.");
        rightY += ROW_GAP;
        addScopedSlider(rightX, rightY, columnWidth, "Fade Out", 0.0, 5.0, 0.05D,
                () -> editing.psychedelicAfterimageFadeOutSeconds, value -> editing.psychedelicAfterimageFadeOutSeconds = value,
                profile -> profile.afterimageFadeOutSeconds, (profile, value) -> profile.afterimageFadeOutSeconds = value, true, "%.2fs",
                "How long each echo remains visible while fading.");

        // The search box sits at y 80 in the biome panel, above the list, which starts at y 106.
        searchBox = addRenderableWidget(new EditBox(font, biomeListX(), 80, biomeListWidth(), 20,
                Component.literal("Search biomes")));
        searchBox.setMaxLength(160);
        searchBox.setValue(searchText);
        // Each keystroke refilters; a null value is treated as an empty query, which shows every
        // entry.
        searchBox.setResponder(value -> {
            searchText = value == null ? "" : value;
            applyFilter(searchText);
        });

        // Footer buttons reuse halfWidth and gap so they line up with the paired buttons above.
        int footerY = height - 29;
        addRenderableWidget(Button.builder(Component.literal("Reset All Psychedelic Settings"), button -> resetAll())
                .bounds(contentX, footerY, halfWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(contentX + halfWidth + gap, footerY, halfWidth, 20)
                .build());
        // Filtered again now that the buttons exist, so refreshLabels can fill their captions;
        // then the list is scrolled so the restored selection is on screen.
        applyFilter(searchText);
        keepSelectedBiomeVisible();
        refreshLabels();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        // Two translucent backdrops: a lighter one behind the controls and a darker one behind the
        // biome panel, both from y 48 to 36 pixels above the bottom.
        guiGraphics.fill(contentX - 5, 48, contentX + contentWidth + 5, height - 36, 0x44000000);
        guiGraphics.fill(biomePanelX - 5, 48, width - PANEL_MARGIN + 5, height - 36, 0x66000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        // The selection header says "Default / Global" whenever no real biome is selected,
        // including when the filter matched nothing.
        String selected = selectedBiomeIsGlobal() ? "Default / Global" : selectedBiomeId;
        guiGraphics.centeredText(font, "Editing: " + selected, contentX + contentWidth / 2, 31, 0xFFB8F7FF);
        guiGraphics.text(font, "Biome Profiles", biomePanelX + 4, 57, 0xFFFFFFFF);
        renderBiomeList(guiGraphics);

        // Hover help goes in the strip at y 42, trimmed to the content width minus 20 so it stays
        // inside the left panel.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, contentWidth - 20),
                    contentX + contentWidth / 2, 42, 0xFFBDBDBD);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Event coordinates are converted to the fixed-scale space that all layout values use
        // before hit-testing.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // Only the primary button (0) selects list rows; any other click, or a click that misses a
        // row, falls through to the normal widget handling.
        if (event.button() == 0 && clickBiomeList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedX = fixedMouseX(mouseX);
        double fixedY = fixedMouseY(mouseY);
        // Scrolling is captured anywhere over the list, scrollbar included, and moves exactly one
        // row per event whatever the wheel magnitude. Scrolling up (positive verticalAmount)
        // lowers biomeScroll.
        if (fixedX >= biomeListX() && fixedX <= biomeListX() + biomeListWidth()
                && fixedY >= biomeListTop() && fixedY <= biomeListBottom()) {
            biomeScroll = clampBiomeScroll(biomeScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Pushes the edited config once more before returning to the parent screen.
        applyPreview();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Collects ids from five sources into a LinkedHashSet so duplicates collapse: the list from
     * ExperimentalBiomeTintConfigScreen.vanillaBiomeIds(), the loaded level's biome registry when
     * a level exists, both id lists and profile maps of defaults and editing, and the current
     * biome. Null and blank ids are then dropped, and the rest are sorted as plain strings, so
     * namespaces group together. The global entry, with an empty id, is always inserted first.
     */
    private void rebuildBiomeEntries() {
        Set<String> ids = new LinkedHashSet<>(ExperimentalBiomeTintConfigScreen.vanillaBiomeIds());
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet()
                    .forEach(biomeId -> ids.add(biomeId.toString()));
        }
        if (defaults.psychedelicRefractionBiomeIds != null) {
            ids.addAll(defaults.psychedelicRefractionBiomeIds);
        }
        if (defaults.psychedelicRefractionBiomes != null) {
            ids.addAll(defaults.psychedelicRefractionBiomes.keySet());
        }
        if (editing.psychedelicRefractionBiomeIds != null) {
            ids.addAll(editing.psychedelicRefractionBiomeIds);
        }
        if (editing.psychedelicRefractionBiomes != null) {
            ids.addAll(editing.psychedelicRefractionBiomes.keySet());
        }
        String current = resolveCurrentBiomeId();
        if (!current.isBlank()) {
            ids.add(current);
        }
        List<String> sorted = new ArrayList<>(ids);
        sorted.removeIf(biomeId -> biomeId == null || biomeId.isBlank());
        sorted.sort(Comparator.naturalOrder());
        allBiomes.clear();
        allBiomes.add(new BiomeEntry("", true));
        for (String id : sorted) {
            allBiomes.add(new BiomeEntry(id, false));
        }
    }

    /**
     * Matches by a case-insensitive substring on the trimmed query. The global entry is matched
     * against the text "default global", so typing "glob" keeps it visible.
     */
    private void applyFilter(String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = selectedBiomeId;
        boolean previousGlobal = selectedBiomeIsGlobal();
        filteredBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            String label = entry.global ? "default global" : entry.id.toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !label.contains(query)) {
                continue;
            }
            filteredBiomes.add(entry);
        }
        // Keeps the previous selection if it survived the filter. Otherwise the first filtered
        // entry becomes selected. Example: with minecraft:desert selected, typing "ocean" selects
        // the first ocean id. With no matches, selectedIndex is -1 and selectedBiomeId becomes "",
        // so edits then go to the global values.
        selectedIndex = filteredBiomes.isEmpty() ? -1 : 0;
        for (int i = 0; i < filteredBiomes.size(); i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            if ((previousGlobal && entry.global)
                    || (!entry.global && entry.id.equals(previous))) {
                selectedIndex = i;
                break;
            }
        }
        BiomeEntry selected = selectedBiome();
        selectedBiomeId = selected == null || selected.global ? "" : selected.id;
        // The list may have shrunk, so the scroll position is pulled back into range.
        biomeScroll = clampBiomeScroll(biomeScroll);
        refreshLabels();
    }

    private void renderBiomeList(GuiGraphicsExtractor guiGraphics) {
        int x = biomeListX();
        int top = biomeListTop();
        int bottom = biomeListBottom();
        int width = biomeListWidth();
        // Rows stop 2 pixels short of the scrollbar so highlights and text never overlap it.
        int contentRight = x + width - BIOME_SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x99000000);
        // Only rows from biomeScroll up to one screenful are drawn; the end is capped by the list
        // size.
        int end = Math.min(filteredBiomes.size(), biomeScroll + visibleBiomeRows());
        for (int index = biomeScroll; index < end; index++) {
            BiomeEntry entry = filteredBiomes.get(index);
            int rowY = top + 4 + (index - biomeScroll) * BIOME_ROW_HEIGHT;
            if (index == selectedIndex) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight,
                        rowY + BIOME_ROW_HEIGHT - 2, 0x88666666);
            }
            boolean enabled = entry.global ? editing.psychedelicRefractionEnabled : biomeEffectEnabled(entry.id);
            // A trailing "*" marks biomes whose profile entry in editing differs according to
            // ShineDefaultComparison.experimentalMapEntryDiffers.
            boolean custom = !entry.global && ShineDefaultComparison.experimentalMapEntryDiffers(
                    "psychedelicRefractionBiomes", entry.id, editing.psychedelicRefractionBiomes);
            // "ON  " and "OFF " are padded to the same character count so the ids line up in a
            // column.
            String label = entry.global ? "Default / Global"
                    : (enabled ? "ON  " : "OFF ") + entry.id + (custom ? " *" : "");
            int color = entry.global ? 0xFFFFFFAA : (enabled ? 0xFF9FF2B5 : 0xFF999999);
            // The scissor clips long ids to the row and to the area left of the scrollbar.
            guiGraphics.enableScissor(x + 3, rowY - 2, contentRight - 1, rowY + BIOME_ROW_HEIGHT);
            guiGraphics.text(font, label, x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }
        renderBiomeScrollbar(guiGraphics, x, top, bottom, width);
    }

    /**
     * Scales the thumb to the visible fraction, with a floor of 12 pixels. Example: height 360
     * gives bottom 318, 11 visible rows and trackHeight 208. With 50 entries the thumb is
     * round(208 * 11 / 50) = 46 pixels, travel is 162 and maxScroll is 39. At biomeScroll 20 the
     * thumb starts at 106 + 2 + round(162 * 20 / 39) = 191.
     */
    private void renderBiomeScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - BIOME_SCROLLBAR_WIDTH;
        guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleBiomeRows();
        int maxScroll = Math.max(0, filteredBiomes.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // Math.max(rows, size) keeps the ratio at 1 or below when everything fits, so the thumb
        // then fills the whole track.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, filteredBiomes.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) biomeScroll / maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    /**
     * Hit-tests only the row area left of the scrollbar. A hit selects the row by setting both
     * selectedIndex and selectedBiomeId, then relabels the buttons.
     */
    private boolean clickBiomeList(double mouseX, double mouseY) {
        int x = biomeListX();
        int top = biomeListTop();
        int right = x + biomeListWidth() - BIOME_SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > biomeListBottom()) {
            return false;
        }
        // Rows start 4 pixels below the list top. Integer division truncates toward zero, so
        // clicks in those first 4 pixels still give row 0. Example: mouseY 150 gives (150 - 106 -
        // 4) / 18 = 2.
        int row = ((int) mouseY - top - 4) / BIOME_ROW_HEIGHT;
        if (row < 0 || row >= visibleBiomeRows()) {
            return false;
        }
        int index = biomeScroll + row;
        // Rejects clicks on empty rows below the last filtered entry.
        if (index < 0 || index >= filteredBiomes.size()) {
            return false;
        }
        selectedIndex = index;
        BiomeEntry selected = filteredBiomes.get(index);
        selectedBiomeId = selected.global ? "" : selected.id;
        refreshLabels();
        return true;
    }

    private int biomeListX() {
        return biomePanelX + 5;
    }

    private int biomeListWidth() {
        return BIOME_WIDTH - 10;
    }

    private int biomeListTop() {
        // Fixed at y 106, just below the search box, which ends at y 100.
        return 106;
    }

    private int biomeListBottom() {
        return height - 42;
    }

    /**
     * Usable height minus 6 pixels of padding, in whole rows, and never below 1. Example: height
     * 360 gives (318 - 106 - 6) / 18 = 11.
     */
    private int visibleBiomeRows() {
        return Math.max(1, (biomeListBottom() - biomeListTop() - 6) / BIOME_ROW_HEIGHT);
    }

    /**
     * Keeps the scroll position in 0 to (size - rows). Example: 50 entries and 11 rows allow 0 to
     * 39, while 5 entries allow only 0.
     */
    private int clampBiomeScroll(int value) {
        return Math.max(0, Math.min(value, Math.max(0, filteredBiomes.size() - visibleBiomeRows())));
    }

    /**
     * Scrolls just enough to show the selected row, either at the top or at the bottom edge. When
     * selectedIndex is -1, the scroll becomes -1 and the clamp resets it to 0.
     */
    private void keepSelectedBiomeVisible() {
        if (selectedIndex < biomeScroll) {
            biomeScroll = selectedIndex;
        } else if (selectedIndex >= biomeScroll + visibleBiomeRows()) {
            biomeScroll = selectedIndex - visibleBiomeRows() + 1;
        }
        biomeScroll = clampBiomeScroll(biomeScroll);
    }

    private BiomeEntry selectedBiome() {
        return selectedIndex >= 0 && selectedIndex < filteredBiomes.size()
                ? filteredBiomes.get(selectedIndex) : null;
    }

    /**
     * With no entry selected, falls back to the stored id, so an empty id still counts as global.
     */
    private boolean selectedBiomeIsGlobal() {
        BiomeEntry selected = selectedBiome();
        return selected == null ? selectedBiomeId.isBlank() : selected.global;
    }

    /**
     * Whether the effect is on for a biome depends only on membership in the enabled-id list,
     * separately from whether the biome has a custom profile.
     */
    private boolean biomeEffectEnabled(String biomeId) {
        return biomeId != null
                && editing.psychedelicRefractionBiomeIds != null
                && editing.psychedelicRefractionBiomeIds.contains(biomeId);
    }

    private boolean hasSelectedProfile(String biomeId) {
        return biomeId != null
                && editing.psychedelicRefractionBiomes != null
                && editing.psychedelicRefractionBiomes.containsKey(biomeId);
    }

    /**
     * Returns null for the global selection or when the biome has no custom profile. Callers then
     * use the global fields.
     */
    private ExperimentalConfig.PsychedelicRefractionProfile selectedProfile() {
        return selectedBiomeIsGlobal() || editing.psychedelicRefractionBiomes == null
                ? null : editing.psychedelicRefractionBiomes.get(selectedBiomeId);
    }

    /**
     * Creates the map lazily and seeds a missing profile with
     * PsychedelicRefractionProfile.fromGlobal(editing). For afterimage settings on a profile
     * without afterimageOverride, it first calls copyAfterimageFromGlobal, so the edit starts from
     * the global afterimage values that the getters were showing for that biome.
     */
    private ExperimentalConfig.PsychedelicRefractionProfile ensureSelectedProfile(boolean afterimageSetting) {
        if (editing.psychedelicRefractionBiomes == null) {
            editing.psychedelicRefractionBiomes = new LinkedHashMap<>();
        }
        ExperimentalConfig.PsychedelicRefractionProfile profile =
                editing.psychedelicRefractionBiomes.computeIfAbsent(selectedBiomeId,
                        ignored -> ExperimentalConfig.PsychedelicRefractionProfile.fromGlobal(editing));
        if (afterimageSetting && !profile.afterimageOverride) {
            profile.copyAfterimageFromGlobal(editing);
        }
        return profile;
    }

    /**
     * In global mode this flips the master switch. For a biome it adds or removes the id in the
     * enabled list, which is created on first use. The list is only modified through contains
     * checks, so it gains no duplicates here.
     */
    private void toggleSelectedEffect() {
        if (selectedBiomeIsGlobal()) {
            editing.psychedelicRefractionEnabled = !editing.psychedelicRefractionEnabled;
        } else {
            if (editing.psychedelicRefractionBiomeIds == null) {
                editing.psychedelicRefractionBiomeIds = new ArrayList<>();
            }
            if (editing.psychedelicRefractionBiomeIds.contains(selectedBiomeId)) {
                editing.psychedelicRefractionBiomeIds.remove(selectedBiomeId);
            } else {
                editing.psychedelicRefractionBiomeIds.add(selectedBiomeId);
            }
        }
        refreshLabels();
        applyPreview();
    }

    /**
     * Does nothing for the global selection; the button is also made inactive there. Removing a
     * profile discards all of that biome's custom values, and the sliders revert to showing the
     * global ones.
     */
    private void toggleSelectedOverride() {
        if (selectedBiomeIsGlobal()) {
            return;
        }
        if (hasSelectedProfile(selectedBiomeId)) {
            editing.psychedelicRefractionBiomes.remove(selectedBiomeId);
        } else {
            ensureSelectedProfile(false);
        }
        refreshLabels();
        applyPreview();
    }

    /**
     * A profile's own afterimage switch counts only when its afterimageOverride is set; otherwise
     * the global switch is reported.
     */
    private boolean selectedAfterimageEnabled() {
        ExperimentalConfig.PsychedelicRefractionProfile profile = selectedProfile();
        return profile != null && profile.afterimageOverride
                ? profile.afterimageEnabled : editing.psychedelicAfterimageEnabled;
    }

    private boolean selectedAfterimageSoundEnabled() {
        ExperimentalConfig.PsychedelicRefractionProfile profile = selectedProfile();
        return profile != null && profile.afterimageOverride
                ? profile.afterimageSoundEnabled : editing.psychedelicAfterimageSoundEnabled;
    }

    /**
     * For a biome, the profile is ensured with the afterimage flag first, which calls
     * copyAfterimageFromGlobal on a profile without afterimageOverride before its switch is
     * flipped.
     */
    private void toggleSelectedAfterimage() {
        if (selectedBiomeIsGlobal()) {
            editing.psychedelicAfterimageEnabled = !editing.psychedelicAfterimageEnabled;
        } else {
            ExperimentalConfig.PsychedelicRefractionProfile profile = ensureSelectedProfile(true);
            profile.afterimageEnabled = !profile.afterimageEnabled;
        }
        refreshLabels();
        applyPreview();
    }

    private void toggleSelectedAfterimageSound() {
        if (selectedBiomeIsGlobal()) {
            editing.psychedelicAfterimageSoundEnabled = !editing.psychedelicAfterimageSoundEnabled;
        } else {
            ExperimentalConfig.PsychedelicRefractionProfile profile = ensureSelectedProfile(true);
            profile.afterimageSoundEnabled = !profile.afterimageSoundEnabled;
        }
        refreshLabels();
        applyPreview();
    }

    /**
     * Refreshes every button caption from the current selection. Each widget is null-checked
     * because applyFilter calls this from the constructor, before init has built any widgets.
     */
    private void refreshLabels() {
        boolean global = selectedBiomeIsGlobal();
        boolean selectedEnabled = global ? editing.psychedelicRefractionEnabled : biomeEffectEnabled(selectedBiomeId);
        if (enabledButton != null) {
            // Biome captions append "(Master OFF)" while the global master switch is off, because
            // the biome's own ON state is shown either way.
            String label = global
                    ? "Psychedelic Refraction Master: " + onOff(selectedEnabled)
                    : "Selected Biome Effect: " + onOff(selectedEnabled)
                    + (editing.psychedelicRefractionEnabled ? "" : "  (Master OFF)");
            enabledButton.setMessage(Component.literal(label));
        }
        if (overrideButton != null) {
            overrideButton.active = !global;
            overrideButton.setMessage(Component.literal(global
                    ? "Editing Global Default Values"
                    : hasSelectedProfile(selectedBiomeId)
                    ? "Values: CUSTOM — Click to Use Global"
                    : "Values: GLOBAL — Click to Customize"));
        }
        if (resetSelectedButton != null) {
            resetSelectedButton.setMessage(Component.literal(global ? "Reset Global Defaults" : "Reset Selected Biome"));
        }
        if (afterimageButton != null) {
            afterimageButton.setMessage(Component.literal("Afterimage Pulses: "
                    + onOff(selectedAfterimageEnabled())));
        }
        if (afterimageSoundButton != null) {
            afterimageSoundButton.setMessage(Component.literal("Hallucination Sound: "
                    + onOff(selectedAfterimageSoundEnabled())));
        }
    }

    /**
     * In global mode this restores only the global fields, and leaves biome profiles and the
     * enabled-id list as they are. For a biome it takes the defaults' profile (a copy) or removes
     * the custom profile when the defaults have none, then restores the biome's membership in the
     * enabled list.
     */
    private void resetSelected() {
        if (selectedBiomeIsGlobal()) {
            copyGlobalDefaults();
        } else {
            if (editing.psychedelicRefractionBiomes == null) {
                editing.psychedelicRefractionBiomes = new LinkedHashMap<>();
            }
            ExperimentalConfig.PsychedelicRefractionProfile defaultProfile =
                    defaults.psychedelicRefractionBiomes == null ? null
                            : defaults.psychedelicRefractionBiomes.get(selectedBiomeId);
            if (defaultProfile == null) {
                editing.psychedelicRefractionBiomes.remove(selectedBiomeId);
            } else {
                editing.psychedelicRefractionBiomes.put(selectedBiomeId, defaultProfile.copy());
            }
            boolean enabledByDefault = defaults.psychedelicRefractionBiomeIds != null
                    && defaults.psychedelicRefractionBiomeIds.contains(selectedBiomeId);
            if (editing.psychedelicRefractionBiomeIds == null) {
                editing.psychedelicRefractionBiomeIds = new ArrayList<>();
            }
            // Removes the id first, then re-adds it only when enabled by default, so the list ends
            // with at most one copy either way.
            editing.psychedelicRefractionBiomeIds.remove(selectedBiomeId);
            if (enabledByDefault) {
                editing.psychedelicRefractionBiomeIds.add(selectedBiomeId);
            }
        }
        refreshLabels();
        applyPreview();
    }

    /**
     * Restores the global fields, then replaces both biome collections with new ones built from
     * defaults. Profile map entries with a null key or value are skipped.
     */
    private void resetAll() {
        copyGlobalDefaults();
        editing.psychedelicRefractionBiomeIds = defaults.psychedelicRefractionBiomeIds == null
                ? new ArrayList<>() : new ArrayList<>(defaults.psychedelicRefractionBiomeIds);
        editing.psychedelicRefractionBiomes = new LinkedHashMap<>();
        if (defaults.psychedelicRefractionBiomes != null) {
            for (Map.Entry<String, ExperimentalConfig.PsychedelicRefractionProfile> entry
                    : defaults.psychedelicRefractionBiomes.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    editing.psychedelicRefractionBiomes.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        refreshLabels();
        applyPreview();
    }

    /**
     * Covers the three global switches and all 24 fields the sliders edit; the biome id list and
     * profile map are not touched here.
     */
    private void copyGlobalDefaults() {
        editing.psychedelicRefractionEnabled = defaults.psychedelicRefractionEnabled;
        editing.psychedelicRefractionStrength = defaults.psychedelicRefractionStrength;
        editing.psychedelicRefractionScale = defaults.psychedelicRefractionScale;
        editing.psychedelicRefractionSpeed = defaults.psychedelicRefractionSpeed;
        editing.psychedelicRefractionStartDistance = defaults.psychedelicRefractionStartDistance;
        editing.psychedelicRefractionMaxDistance = defaults.psychedelicRefractionMaxDistance;
        editing.psychedelicRefractionHorizontal = defaults.psychedelicRefractionHorizontal;
        editing.psychedelicRefractionDetail = defaults.psychedelicRefractionDetail;
        editing.psychedelicRefractionBlend = defaults.psychedelicRefractionBlend;
        editing.psychedelicRefractionPeripheral = defaults.psychedelicRefractionPeripheral;
        editing.psychedelicRefractionCameraAnchor = defaults.psychedelicRefractionCameraAnchor;
        editing.psychedelicRefractionCameraAnchorY = defaults.psychedelicRefractionCameraAnchorY;
        editing.psychedelicAfterimageEnabled = defaults.psychedelicAfterimageEnabled;
        editing.psychedelicAfterimageStrength = defaults.psychedelicAfterimageStrength;
        editing.psychedelicAfterimageIntervalSeconds = defaults.psychedelicAfterimageIntervalSeconds;
        editing.psychedelicAfterimageDurationSeconds = defaults.psychedelicAfterimageDurationSeconds;
        editing.psychedelicAfterimageChance = defaults.psychedelicAfterimageChance;
        editing.psychedelicAfterimageOffsetPixels = defaults.psychedelicAfterimageOffsetPixels;
        editing.psychedelicAfterimageColorSplit = defaults.psychedelicAfterimageColorSplit;
        editing.psychedelicAfterimageEchoCount = defaults.psychedelicAfterimageEchoCount;
        editing.psychedelicAfterimageCaptureIntervalSeconds = defaults.psychedelicAfterimageCaptureIntervalSeconds;
        editing.psychedelicAfterimageFadeInSeconds = defaults.psychedelicAfterimageFadeInSeconds;
        editing.psychedelicAfterimageFadeOutSeconds = defaults.psychedelicAfterimageFadeOutSeconds;
        editing.psychedelicAfterimageSoundEnabled = defaults.psychedelicAfterimageSoundEnabled;
        editing.psychedelicAfterimageSoundVolume = defaults.psychedelicAfterimageSoundVolume;
        editing.psychedelicAfterimageSoundPan = defaults.psychedelicAfterimageSoundPan;
        editing.psychedelicAfterimageSoundPitchRandom = defaults.psychedelicAfterimageSoundPitchRandom;
    }

    /**
     * Builds one slider whose getter and setter follow the current selection, so a single set of
     * sliders serves both global and per-biome editing. Reading falls back to the global value
     * when no profile exists, or for afterimage settings when the profile lacks
     * afterimageOverride. Writing for a biome creates its profile if needed, so dragging any
     * slider on a biome that uses global values switches it to CUSTOM.
     */
    private void addScopedSlider(int x, int y, int width, String label, double min, double max,
            double step, DoubleSupplier globalGetter, DoubleConsumer globalSetter,
            ProfileGetter profileGetter, ProfileSetter profileSetter, boolean afterimageSetting,
            String format, String description) {
        DoubleSupplier getter = () -> {
            ExperimentalConfig.PsychedelicRefractionProfile profile = selectedProfile();
            if (profile == null || (afterimageSetting && !profile.afterimageOverride)) {
                return globalGetter.getAsDouble();
            }
            return profileGetter.get(profile);
        };
        DoubleConsumer setter = value -> {
            if (selectedBiomeIsGlobal()) {
                globalSetter.accept(value);
            } else {
                profileSetter.set(ensureSelectedProfile(afterimageSetting), value);
            }
            refreshLabels();
        };
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label),
                min, max, step, getter, setter, value -> String.format(Locale.ROOT, format, value)), description);
    }

    /**
     * Records the hover text and registers the widget for rendering and input; the cast returns
     * the caller's exact widget type.
     */
    @SuppressWarnings("unchecked")
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return (T) addRenderableWidget(widget);
    }

    /**
     * Checks widgets in the order they were added and returns the first visible one under the
     * cursor. Bounds include the left and top edges but exclude the right and bottom edges.
     * Returns an empty string when the cursor is over none of them, and the caller then draws
     * nothing.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible
                    && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Cuts the text to the space left after the width of "...", then appends the ellipsis, so the
     * result fits in the given width.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Sends the edited config to ExperimentalConfigManager.preview and notifies
     * ExperimentalPostProcessor; every toggle, reset, slider change and close goes through here.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
        ExperimentalPostProcessor.onConfigSaved();
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * Uses the player's block position, or BlockPos.ZERO when there is no player. Returns
     * "minecraft:plains" when no level is loaded or the biome holder has no key.
     */
    private static String resolveCurrentBiomeId() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            return minecraft.level.getBiome(minecraft.player == null
                    ? BlockPos.ZERO : minecraft.player.blockPosition())
                    .unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("minecraft:plains");
        }
        return "minecraft:plains";
    }

    /**
     * Slider that stores a 0 to 1 position but shows and writes values snapped to its step and
     * clamped to min and max. Because the getter is re-read on every render, the slider follows
     * selection changes without the widgets being rebuilt.
     */
    private final class LabeledSlider extends AbstractSliderButton {

        private final Component label;

        private final double min;

        private final double max;

        private final double step;

        private final DoubleSupplier getter;

        private final DoubleConsumer setter;

        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max,
                double step, DoubleSupplier getter, DoubleConsumer setter,
                DoubleFunction<String> formatter) {
            super(x, y, width, 20, Component.empty(), 0.0D);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            // Sets the initial knob position and caption from the live value, because the
            // superclass starts at 0.
            syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
                float partialTick) {
            // Re-reads the live value before each draw, so selecting another biome or pressing a
            // reset button moves the knob.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        /**
         * Maps the clamped value onto 0 to 1. Example: Strength spans 0 to 10, so a stored 2.5
         * gives a position of 0.25.
         */
        private void syncFromValue() {
            double current = clamp(getter.getAsDouble());
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // One step expressed as a fraction of the range. Example: Wave Scale has step 1
                // over 4 to 160, so the knob moves 1 / 156 of the track.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Converts the position back to a value and snaps it to the step. Example: Afterimage
            // Interval (1 to 60, step 0.25) at position 0.3 gives 18.7, then 18.7 / 0.25 = 74.8,
            // which rounds to 75, so the caption shows 18.75s.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
            applyPreview();
        }
    }

    /**
     * Reads one numeric field from a biome profile, so addScopedSlider can treat every field the
     * same way.
     */
    @FunctionalInterface
    private interface ProfileGetter {
        double get(ExperimentalConfig.PsychedelicRefractionProfile profile);
    }

    @FunctionalInterface
    private interface ProfileSetter {
        void set(ExperimentalConfig.PsychedelicRefractionProfile profile, double value);
    }

    /**
     * A list row; global entries carry an empty id and are labelled "Default / Global".
     */
    private record BiomeEntry(String id, boolean global) {}

    /**
     * Pairs a widget with the help text shown while the cursor is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {}
}
