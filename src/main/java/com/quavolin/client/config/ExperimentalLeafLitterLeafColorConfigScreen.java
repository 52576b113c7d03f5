/*
 * Builds an editing screen for per-leaf-block litter appearance profiles kept in the
 * leafLitterLeaves map of an ExperimentalConfig. A searchable, scrollable list of leaf block ids
 * on the left sets the selection, and the right panel holds an override toggle, hue, saturation
 * and brightness sliders, a match-source toggle, a texture cycler and a row of swatches tinted by
 * the selected profile. Reads go through profileView, which falls back to the config's default
 * profile when the leaf has no enabled entry. Writes go through profileForEdit. Toggle and reset
 * actions save at once through persist, while slider, match-source and texture edits only call
 * preview and set dirty, and onClose saves those before returning to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

public final class ExperimentalLeafLitterLeafColorConfigScreen extends FixedScaleScreen {
    /**
     * Layout constants in screen units: MARGIN is the list's left edge and the panel's right gap,
     * ROW_HEIGHT is the pitch of each list row, and SCROLLBAR_WIDTH is the strip taken from the
     * list's right side.
     */
    private static final int MARGIN = 16;
    private static final int ROW_HEIGHT = 18;
    private static final int SCROLLBAR_WIDTH = 8;

    /**
     * Base RGB colors, without alpha, that renderPreview passes through tinted to draw one swatch
     * each.
     */
    private static final int[] PALETTE = {
            0x735028, 0x8E642C, 0xA57634, 0xB0863A, 0x684423
    };

    /**
     * Texture choices in cycle order; key is matched against the sanitized profile texture and
     * label is what the texture button shows, so reordering entries changes both the cycle and
     * where cycleTexture restarts, which is index 0.
     */
    private static final List<TextureOption> TEXTURE_OPTIONS = List.of(
            new TextureOption("default", "Default"),
            new TextureOption("oak", "Oak"),
            new TextureOption("spruce", "Spruce"),
            new TextureOption("birch", "Birch"),
            new TextureOption("jungle", "Jungle"),
            new TextureOption("acacia", "Acacia"),
            new TextureOption("dark_oak", "Dark Oak"),
            new TextureOption("mangrove", "Mangrove"),
            new TextureOption("cherry", "Cherry"),
            new TextureOption("azalea", "Azalea"),
            new TextureOption("flowering_azalea", "Flowering Azalea"),
            new TextureOption("pale_oak", "Pale Oak")
    );

    /**
     * Seed ids added before the registry scan so they are listed even if the scan finds none of
     * them; the scan skips any it finds again.
     */
    private static final List<String> VANILLA_LEAF_IDS = List.of(
            "minecraft:acacia_leaves",
            "minecraft:azalea_leaves",
            "minecraft:birch_leaves",
            "minecraft:cherry_leaves",
            "minecraft:dark_oak_leaves",
            "minecraft:flowering_azalea_leaves",
            "minecraft:jungle_leaves",
            "minecraft:mangrove_leaves",
            "minecraft:oak_leaves",
            "minecraft:pale_oak_leaves",
            "minecraft:spruce_leaves"
    );

    private final Screen parent;
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;

    /**
     * allLeaves holds every known id, sorted; filteredLeaves is the subset matching the query and
     * is what the list, the scroll range and selectedIndex refer to.
     */
    private final List<String> allLeaves = new ArrayList<>();
    private final List<String> filteredLeaves = new ArrayList<>();

    private EditBox searchBox;
    private Button overrideButton;
    private Button matchSourceColorButton;
    private Button textureButton;
    private Button resetButton;

    private String query = "";
    /**
     * selectedId remembers the choice by name so filter can find it again after the query changes;
     * selectedIndex points into filteredLeaves and is -1 when nothing matches.
     */
    private String selectedId = "minecraft:oak_leaves";
    private int selectedIndex;
    /**
     * Index of the first visible row in filteredLeaves, kept between 0 and size minus visibleRows
     * by clampScroll.
     */
    private int scroll;
    private boolean draggingScrollbar;
    private int panelX;
    private int panelWidth;
    /**
     * Set by preview when edits are applied but not saved; persist clears it, and onClose saves
     * only while it is set.
     */
    private boolean dirty;

    private ExperimentalLeafLitterLeafColorConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        super(Component.literal("Leaf Litter Per-Leaf Appearance"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        // Built and filtered here so a selection exists before init; the buttons are still null
        // then, which is why updateButtons checks each one for null.
        rebuildLeaves();
        filter();
    }

    public static Screen create(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        return new ExperimentalLeafLitterLeafColorConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // Clearing first keeps repeated init calls, such as after a resize, from stacking
        // duplicate widgets.
        clearWidgets();
        // Rebuilt on every init so registry ids and config keys added since the last build are
        // picked up.
        rebuildLeaves();

        int listWidth = listWidth();
        // The panel starts 18 units right of the list: at width 900, listWidth is 300, so panelX
        // is 16 + 300 + 18 = 334 and panelWidth is max(300, 900 - 334 - 16) = 550.
        int rightX = MARGIN + listWidth + 18;
        panelX = rightX;
        panelWidth = Math.max(300, width - rightX - MARGIN);

        searchBox = addRenderableWidget(new EditBox(font, MARGIN, 58, listWidth, 20, Component.literal("Search leaf blocks")));
        searchBox.setMaxLength(160);
        // The query is restored before the responder is attached, so re-init does not run filter
        // through the responder; the filter call at the end of init covers it.
        searchBox.setValue(query);
        searchBox.setResponder(value -> {
            // A null value counts as an empty query, which shows every id.
            query = value == null ? "" : value;
            filter();
        });

        overrideButton = addRenderableWidget(Button.builder(Component.empty(), button -> toggleOverride())
                .bounds(panelX, 58, panelWidth, 20)
                .build());

        // Each slider reads through profileView, so it shows the default profile's values until
        // the selected leaf has an enabled entry; the setters write through profileForEdit.
        addSlider(106, "Hue Shift", -180, 180, 1, () -> profileView().hue,
                value -> profileForEdit().hue = value, "%.0f");
        addSlider(132, "Saturation", 0, 2, 0.01, () -> profileView().saturation,
                value -> profileForEdit().saturation = value, "%.2f");
        addSlider(158, "Brightness", 0, 2, 0.01, () -> profileView().brightness,
                value -> profileForEdit().brightness = value, "%.2f");

        // Flips matchSourceColor on the edit profile, then refreshes labels and pushes a preview
        // without saving.
        matchSourceColorButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
                    ExperimentalConfig.LeafLitterColorProfile profile = profileForEdit();
                    profile.matchSourceColor = !profile.matchSourceColor;
                    updateButtons();
                    preview();
                })
                .bounds(panelX, 184, panelWidth, 20)
                .build());

        textureButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
                    cycleTexture();
                    updateButtons();
                    preview();
                })
                .bounds(panelX, 210, panelWidth, 20)
                .build());

        int gap = 8;
        // Three equal bottom buttons share the panel width with two 8-unit gaps; panelWidth 550
        // gives (550 - 16) / 3 = 178 each.
        int buttonWidth = (panelWidth - gap * 2) / 3;
        int buttonY = height - 30;
        resetButton = addRenderableWidget(Button.builder(Component.literal("Reset Selected"), button -> resetSelected())
                .bounds(panelX, buttonY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(panelX + buttonWidth + gap, buttonY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Reset All Leaves"), button -> resetAll())
                .bounds(panelX + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .build());

        // Run again now that the widgets exist, so the selection is resolved against the rebuilt
        // list and the new buttons get their labels and active states.
        filter();
        updateButtons();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The superclass draws the widgets first; the title, subtitle, list, summary and swatches
        // are drawn after them in that order.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        graphics.centeredText(font, "Each source leaf block can control its litter color and texture", width / 2, 32, 0xFFBDBDBD);
        renderList(graphics);
        renderSummary(graphics);
        renderPreview(graphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        // Hit tests compare against layout values, so event coordinates go through fixedMouseX and
        // fixedMouseY first.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // The scrollbar is tested first and only for the left button; its strip begins where
        // clickList's range ends, so a left click on that shared edge goes to the scrollbar.
        if (event.button() == 0 && clickScrollbar(mouseX, mouseY)) return true;
        if (clickList(mouseX, mouseY)) return true;
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double horizontalAmount, double verticalAmount) {
        // While a scrollbar drag is active, each drag event moves the scroll to follow the
        // pointer's y, whatever its x.
        if (draggingScrollbar) {
            setScrollFromMouse(fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The drag flag is cleared on any button release, before the superclass handles the event.
        draggingScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        // Only scroll events over the list rectangle move the list; others go to the superclass.
        if (fixedMouseX >= MARGIN && fixedMouseX <= MARGIN + listWidth() && fixedMouseY >= listTop() && fixedMouseY <= listBottom()) {
            // Math.signum makes each event move exactly one row whatever its magnitude; a positive
            // amount, scrolling up, lowers the index.
            scroll = clampScroll(scroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Toggle and reset actions have already saved, so this writes only slider, match-source
        // and texture edits, which set dirty through preview.
        if (dirty) persist();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void rebuildLeaves() {
        allLeaves.clear();
        // Ids come from three places: the seed list, registry blocks whose default state carries
        // the leaves tag, and keys already in the edited map; the contains checks skip duplicates.
        allLeaves.addAll(VANILLA_LEAF_IDS);

        for (Block block : BuiltInRegistries.BLOCK) {
            if (block == null) continue;
            if (!block.defaultBlockState().is(BlockTags.LEAVES)) continue;
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            if (!allLeaves.contains(id)) allLeaves.add(id);
        }
        // Config keys are added so profiles for ids missing from the registry can still be
        // selected; null and blank keys are ignored.
        if (editing.leafLitterLeaves != null) {
            for (String id : editing.leafLitterLeaves.keySet()) {
                if (id != null && !id.isBlank() && !allLeaves.contains(id)) allLeaves.add(id);
            }
        }
        // Plain string order sorts by namespace first, so the seed ids end up among the other
        // minecraft ids rather than at the top.
        allLeaves.sort(Comparator.naturalOrder());
    }

    private void filter() {
        String previousSelected = selectedId;
        // Matching is a case-insensitive substring test on the trimmed query; an empty needle
        // keeps every id.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        filteredLeaves.clear();

        for (String id : allLeaves) {
            if (!needle.isEmpty() && !id.toLowerCase(Locale.ROOT).contains(needle)) continue;
            filteredLeaves.add(id);
        }
        // Selection falls back to the first row, or to -1 on an empty result, unless the previous
        // id is still present: typing birch while oak_leaves is selected, with only
        // minecraft:birch_leaves matching, selects index 0.
        selectedIndex = filteredLeaves.isEmpty() ? -1 : 0;
        for (int i = 0; i < filteredLeaves.size(); i++) {
            if (filteredLeaves.get(i).equals(previousSelected)) {
                selectedIndex = i;
                break;
            }
        }
        // selectedId is rewritten from the resolved index, so after a filter that matches nothing
        // it becomes empty and a later filter no longer looks for the old id.
        selectedId = selected();
        // Scroll is clamped to the new list length before keepSelectedVisible moves it onto the
        // selection.
        scroll = clampScroll(scroll);
        keepSelectedVisible();
        updateButtons();
    }

    private void renderList(GuiGraphicsExtractor graphics) {
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        // Row highlight and text stop 2 units short of the scrollbar strip.
        int contentRight = MARGIN + width - SCROLLBAR_WIDTH - 2;
        graphics.fill(MARGIN, top, MARGIN + width, bottom, 0x77000000);
        // Only rows from scroll to scroll + visibleRows are drawn, capped by the list size.
        int end = Math.min(filteredLeaves.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            String id = filteredLeaves.get(i);
            // Rows start 4 units below the list top; with scroll 3, index 5 is drawn at top + 4 +
            // 2 * 18 = top + 40.
            int y = top + 4 + (i - scroll) * ROW_HEIGHT;
            if (i == selectedIndex) {
                graphics.fill(MARGIN + 2, y - 1, contentRight, y + ROW_HEIGHT - 2, 0x88666666);
            }
            boolean enabled = hasOverride(id);
            // modified comes from ShineDefaultComparison for this id and adds an asterisk to the
            // row text; it is computed apart from enabled, which only picks white or grey text.
            boolean modified = ShineDefaultComparison.experimentalMapEntryDiffers(
                    "leafLitterLeaves",
                    id,
                    editing.leafLitterLeaves
            );
            // The scissor clips long ids to the row's content area so they do not run under the
            // scrollbar.
            graphics.enableScissor(MARGIN + 4, y - 2, contentRight - 2, y + ROW_HEIGHT);
            graphics.text(font, id + (modified ? " *" : ""), MARGIN + 6, y + 3, enabled ? 0xFFFFFFFF : 0xFFBDBDBD);
            graphics.disableScissor();
        }
        renderScrollbar(graphics, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphicsExtractor graphics, int top, int bottom, int listWidth) {
        int x = MARGIN + listWidth - SCROLLBAR_WIDTH;
        graphics.fill(x, top, MARGIN + listWidth, bottom, 0xCC000000);
        int visible = visibleRows();
        int max = Math.max(0, filteredLeaves.size() - visible);
        int trackHeight = Math.max(1, bottom - top - 4);
        // The thumb is sized by the visible share of rows with a 12-unit floor; on a 346-unit
        // track with 19 of 50 rows visible it is round(346 * 19 / 50) = 131 tall.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) visible / Math.max(visible, filteredLeaves.size()))));
        // The thumb travels over the track minus its own height; with max 31 and scroll 31 it sits
        // at top + 2 + 215. When every row fits, max is 0 and the ternary keeps scroll / max from
        // dividing by zero.
        int thumbY = top + 2 + (max == 0 ? 0 : Math.round((trackHeight - thumbHeight) * ((float) scroll / max)));
        graphics.fill(x + 1, thumbY, MARGIN + listWidth - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    private void renderSummary(GuiGraphicsExtractor graphics) {
        String id = selected();
        // Nothing is drawn when there is no selection, such as when the search matches nothing.
        if (id.isBlank()) return;
        graphics.text(font, trim(id, panelWidth), panelX, 42, 0xFFFFFFFF);
        boolean enabled = hasOverride(id);
        boolean modified = ShineDefaultComparison.experimentalMapEntryDiffers(
                "leafLitterLeaves",
                id,
                editing.leafLitterLeaves
        );
        // Differing from the comparison default wins; otherwise an enabled entry reads as the
        // default profile, and a missing or disabled one as inheriting.
        String status = modified
                ? "Custom leaf override"
                : enabled ? "Shine Default leaf profile" : "Inheriting default or legacy biome appearance";
        graphics.text(font, status, panelX, 84, enabled ? 0xFFFFFFAA : 0xFFBDBDBD);
    }

    private void renderPreview(GuiGraphicsExtractor graphics) {
        ExperimentalConfig.LeafLitterColorProfile profile = profileView();
        int y = 250;
        graphics.text(font, "Interactive litter preview", panelX, y, 0xFFFFFFFF);
        // Swatch width is the panel's share per palette entry, held between 20 and 44; panelWidth
        // 300 gives (300 - 32) / 5 = 53, capped to 44.
        int swatchWidth = Math.max(20, Math.min(44, (panelWidth - 32) / PALETTE.length));
        for (int i = 0; i < PALETTE.length; i++) {
            int x = panelX + i * (swatchWidth + 6);
            int tinted = tinted(PALETTE[i], profile);
            // A dark frame one unit larger on each side is drawn under every swatch.
            graphics.fill(x - 1, y + 17, x + swatchWidth + 1, y + 37, 0xFF1E1E1E);
            // tinted returns RGB only, so full alpha is ORed back in for the fill.
            graphics.fill(x, y + 18, x + swatchWidth, y + 36, 0xFF000000 | tinted);
        }
    }

    private boolean clickList(double mouseX, double mouseY) {
        // The click area stops at the scrollbar strip and spans the list's full height, edges
        // included.
        if (mouseX < MARGIN || mouseX > MARGIN + listWidth() - SCROLLBAR_WIDTH || mouseY < listTop() || mouseY > listBottom()) return false;
        // mouseY 130 gives row (130 - 86 - 4) / 18 = 2; integer division truncates toward zero, so
        // the 4-unit band above the first row, giving -4 to -1, still maps to row 0.
        int row = ((int) mouseY - listTop() - 4) / ROW_HEIGHT;
        int index = scroll + row;
        // Clicks in the empty space below the last id fall through to the superclass.
        if (row < 0 || row >= visibleRows() || index < 0 || index >= filteredLeaves.size()) return false;
        // Selecting a row only refreshes the buttons; the sliders pick up the new leaf on their
        // next render through sync.
        selectedIndex = index;
        selectedId = filteredLeaves.get(index);
        updateButtons();
        return true;
    }

    private boolean clickScrollbar(double mouseX, double mouseY) {
        int x = MARGIN + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > MARGIN + listWidth() || mouseY < listTop() || mouseY > listBottom()) return false;
        draggingScrollbar = true;
        // The thumb jumps to the pointer on press, and draggingScrollbar lets mouseDragged keep
        // following it.
        setScrollFromMouse(mouseY);
        return true;
    }

    private void setScrollFromMouse(double mouseY) {
        int visible = visibleRows();
        int max = Math.max(0, filteredLeaves.size() - visible);
        // The pointer's place along the track becomes a 0 to 1 ratio scaled to the scroll range:
        // with the list top at 86, a 346-unit track and max 31, mouseY 261 gives 173 / 346 = 0.5,
        // so scroll is round(15.5) = 16.
        double ratio = Mth.clamp((mouseY - listTop() - 2.0) / Math.max(1.0, listBottom() - listTop() - 4), 0.0, 1.0);
        scroll = clampScroll((int) Math.round(ratio * max));
    }

    private void toggleOverride() {
        String id = selected();
        if (id.isBlank()) return;
        // A missing entry counts as off, so the first toggle creates an entry from the default
        // profile and enables it.
        boolean enable = !hasOverride(id);
        ensureMap();
        ExperimentalConfig.LeafLitterColorProfile profile = editing.leafLitterLeaves.computeIfAbsent(
                id,
                ignored -> editing.defaultLeafLitterColorProfile()
        );
        // Turning the override off keeps the entry and its values, so turning it back on restores
        // them.
        profile.enabled = enable;
        updateButtons();
        // Saved at once rather than through preview, so dirty is not set.
        persist();
    }

    private void resetSelected() {
        String id = selected();
        // With no selection only the button refresh and the save run.
        if (!id.isBlank()) {
            ensureMap();
            ExperimentalConfig.LeafLitterColorProfile profile = editing.leafLitterLeaves.computeIfAbsent(
                    id,
                    ignored -> editing.defaultLeafLitterColorProfile()
            );
            // Reset only disables the entry; its stored hue, saturation, brightness and texture
            // stay, and profileView returns the default profile for this leaf from then on.
            profile.enabled = false;
        }
        updateButtons();
        persist();
    }

    private void resetAll() {
        // A fresh map is built and every kept or default entry goes in as a copy, so the edited
        // config shares no profile objects with defaults.
        Map<String, ExperimentalConfig.LeafLitterColorProfile> reset = new LinkedHashMap<>();
        if (editing.leafLitterLeaves != null) {
            for (Map.Entry<String, ExperimentalConfig.LeafLitterColorProfile> entry : editing.leafLitterLeaves.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) continue;
                // Existing entries with usable keys and values are kept as disabled copies, so
                // their stored values survive.
                ExperimentalConfig.LeafLitterColorProfile disabled = entry.getValue().copy();
                disabled.enabled = false;
                reset.put(entry.getKey(), disabled);
            }
        }
        if (defaults.leafLitterLeaves != null) {
            for (Map.Entry<String, ExperimentalConfig.LeafLitterColorProfile> entry : defaults.leafLitterLeaves.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                // Defaults are applied second, so for an id in both maps the default entry
                // replaces the disabled copy and keeps its own enabled state.
                reset.put(entry.getKey(), entry.getValue().copy());
            }
        }
        editing.leafLitterLeaves = reset;
        updateButtons();
        persist();
    }

    private void updateButtons() {
        String id = selected();
        // Buttons are inactive without a selection, and Reset Selected is active only while the
        // selected leaf has an enabled override.
        boolean valid = !id.isBlank();
        boolean enabled = valid && hasOverride(id);
        // Labels read from profileView, so with the override off they show the default profile's
        // match-source and texture values.
        ExperimentalConfig.LeafLitterColorProfile profile = profileView();
        if (overrideButton != null) {
            overrideButton.active = valid;
            overrideButton.setMessage(Component.literal(enabled ? "Leaf Override: ON" : "Leaf Override: OFF"));
        }
        if (matchSourceColorButton != null) {
            matchSourceColorButton.active = valid;
            matchSourceColorButton.setMessage(Component.literal(
                    profile.matchSourceColor ? "Match Source Leaf Block Color: ON" : "Match Source Leaf Block Color: OFF"
            ));
        }
        if (textureButton != null) {
            textureButton.active = valid;
            textureButton.setMessage(Component.literal("Leaf Texture: " + textureLabel(profile.texture)));
        }
        if (resetButton != null) resetButton.active = enabled;
    }

    private void cycleTexture() {
        ExperimentalConfig.LeafLitterColorProfile profile = profileForEdit();
        // The stored texture is sanitized before lookup; if it matches no key the index stays 0
        // and the next choice is oak, while from pale_oak (11 + 1) % 12 wraps to default.
        String current = ExperimentalConfig.LeafLitterColorProfile.sanitizeTexture(profile.texture);
        int index = 0;
        for (int i = 0; i < TEXTURE_OPTIONS.size(); i++) {
            if (TEXTURE_OPTIONS.get(i).key.equals(current)) {
                index = i;
                break;
            }
        }
        profile.texture = TEXTURE_OPTIONS.get((index + 1) % TEXTURE_OPTIONS.size()).key;
    }

    private static String textureLabel(String texture) {
        String key = ExperimentalConfig.LeafLitterColorProfile.sanitizeTexture(texture);
        for (TextureOption option : TEXTURE_OPTIONS) {
            if (option.key.equals(key)) return option.label;
        }
        // Keys not in TEXTURE_OPTIONS are labelled Default.
        return "Default";
    }

    private ExperimentalConfig.LeafLitterColorProfile profileView() {
        String id = selected();
        if (!id.isBlank() && editing.leafLitterLeaves != null) {
            ExperimentalConfig.LeafLitterColorProfile profile = editing.leafLitterLeaves.get(id);
            // A disabled entry is treated like a missing one, so its stored values are not shown.
            if (profile != null && profile.enabled) return profile;
        }
        // Used when there is no selection, the map is null, or the leaf has no enabled entry.
        return editing.defaultLeafLitterColorProfile();
    }

    /**
     * Every edit path comes through here. With a leaf selected, it creates the entry from the
     * default profile if the id has none and forces enabled to true, so moving a slider, toggling
     * match-source or cycling the texture turns the leaf's override on.
     */
    private ExperimentalConfig.LeafLitterColorProfile profileForEdit() {
        String id = selected();
        // With no selection the edit goes to a profile from defaultLeafLitterColorProfile that
        // this method does not put into the map.
        if (id.isBlank()) return editing.defaultLeafLitterColorProfile();
        ensureMap();
        ExperimentalConfig.LeafLitterColorProfile profile = editing.leafLitterLeaves.computeIfAbsent(
                id,
                ignored -> editing.defaultLeafLitterColorProfile()
        );
        profile.enabled = true;
        // Labels are refreshed here because the override may have just turned on.
        updateButtons();
        return profile;
    }

    private void ensureMap() {
        if (editing.leafLitterLeaves == null) editing.leafLitterLeaves = new LinkedHashMap<>();
    }

    private boolean hasOverride(String id) {
        if (editing.leafLitterLeaves == null) return false;
        ExperimentalConfig.LeafLitterColorProfile profile = editing.leafLitterLeaves.get(id);
        return profile != null && profile.enabled;
    }

    private String selected() {
        // Returns an empty string rather than null when the index is -1 or past the list; callers
        // test it with isBlank.
        return selectedIndex >= 0 && selectedIndex < filteredLeaves.size() ? filteredLeaves.get(selectedIndex) : "";
    }

    private void keepSelectedVisible() {
        // Moves scroll the least needed to show the selection: with 19 visible rows, selectedIndex
        // 25 and scroll 0 give scroll 25 - 19 + 1 = 7. An index of -1 sets scroll to -1, which the
        // clamp turns into 0.
        if (selectedIndex < scroll) scroll = selectedIndex;
        if (selectedIndex >= scroll + visibleRows()) scroll = selectedIndex - visibleRows() + 1;
        scroll = clampScroll(scroll);
    }

    private int listWidth() {
        // A third of the screen width held between 240 and 390: width 600 gives 240, width 900
        // gives 300, width 1500 gives 390.
        return Math.min(390, Math.max(240, width / 3));
    }

    private int listTop() {
        return 86;
    }

    private int listBottom() {
        // The list ends 44 units above the bottom but keeps room for one row plus padding; height
        // 480 gives 436.
        return Math.max(listTop() + ROW_HEIGHT + 4, height - 44);
    }

    private int visibleRows() {
        // Rows that fit after 6 units of padding, at least 1; height 480 gives (436 - 86 - 6) / 18
        // = 19.
        return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
    }

    private int clampScroll(int value) {
        // Limits scroll to 0 through size minus visibleRows: 50 ids with 19 visible rows allow 0
        // to 31, and a list that fits allows only 0.
        return Math.max(0, Math.min(value, Math.max(0, filteredLeaves.size() - visibleRows())));
    }

    private String trim(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        // Cuts by rendered font width, not characters, leaving room for the trailing ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    private void addSlider(int y, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format) {
        // The slider takes the current panelX and panelWidth, so addSlider must run after init
        // sets them.
        addRenderableWidget(new LabeledSlider(
                panelX, y, panelWidth, Component.literal(label), min, max, step, getter, setter,
                value -> String.format(Locale.ROOT, format, value)
        ));
    }

    private void preview() {
        // Marks unsaved changes before handing the edited config to the manager for a live
        // preview.
        dirty = true;
        ExperimentalConfigManager.preview(editing);
    }

    private void persist() {
        // dirty is cleared only after setAndSave returns.
        ExperimentalConfigManager.setAndSave(editing);
        dirty = false;
    }

    private static int tinted(int value, ExperimentalConfig.LeafLitterColorProfile profile) {
        // A null profile falls back to LeafLitterColorProfile.defaults(); otherwise the sanitized
        // form feeds the math.
        ExperimentalConfig.LeafLitterColorProfile safe = profile == null
                ? ExperimentalConfig.LeafLitterColorProfile.defaults()
                : profile.sanitized();
        float[] hsb = Color.RGBtoHSB((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF, null);
        // The hue shift in degrees becomes a fraction of the color wheel and wraps: 0.9 plus 90 /
        // 360 gives 1.15, then 0.15. Java's % keeps the sign, so 0.1 minus 180 / 360 gives -0.4,
        // which the next line lifts to 0.6.
        float hue = (hsb[0] + (float) safe.hue / 360.0F) % 1.0F;
        if (hue < 0.0F) hue += 1.0F;
        // Saturation and brightness scale by multiplication and are clamped to 0 through 1; the
        // mask drops the alpha byte HSBtoRGB sets.
        return Color.HSBtoRGB(
                hue,
                (float) Mth.clamp(hsb[1] * safe.saturation, 0.0, 1.0),
                (float) Mth.clamp(hsb[2] * safe.brightness, 0.0, 1.0)
        ) & 0xFFFFFF;
    }

    private record TextureOption(String key, String label) {
    }

    /**
     * Slider over [min, max] that snaps to multiples of step; the superclass keeps its position as
     * a 0 to 1 fraction in value, and getter and setter tie it to the selected profile.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
                              DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            // Starts at 0 and is synced from the getter straight away, so the first position
            // reflects the current profile.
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
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Syncing on every render makes the slider follow selection changes and resets made
            // elsewhere.
            sync();
            super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        }

        private void sync() {
            double value = Mth.clamp(getter.getAsDouble(), min, max);
            // Assigns the field directly instead of calling setValue, so reading the profile never
            // triggers applyValue and its preview; hue 90 maps to (90 + 180) / 360 = 0.75.
            this.value = (value - min) / (max - min);
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // before lets a key press that left the stored value unchanged be detected; on the hue
            // slider a whole step is 1 / 360 of the track.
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
            // Snaps to the nearest multiple of step: on Saturation, value 0.3337 gives 0.6674,
            // then round(66.74) * 0.01 = 0.67; on Hue, value 0.7514 gives 90.5, which rounds to
            // 91.
            double resolved = Math.round((min + this.value * (max - min)) / step) * step;
            // The clamp keeps rounding from pushing the result past either end.
            resolved = Mth.clamp(resolved, min, max);
            setMessage(label.copy().append(": ").append(formatter.apply(resolved)));
        }

        @Override
        protected void applyValue() {
            double resolved = Math.round((min + this.value * (max - min)) / step) * step;
            setter.accept(Mth.clamp(resolved, min, max));
            // Every setter in this screen goes through profileForEdit and may switch the override
            // on, so labels are refreshed before the preview.
            updateButtons();
            // Slider changes are only previewed and marked dirty, and are saved in onClose.
            preview();
        }
    }
}
