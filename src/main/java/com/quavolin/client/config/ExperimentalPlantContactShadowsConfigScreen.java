/*
 * Builds a screen that edits the plant contact shadow fields of an ExperimentalConfig in place and
 * sends every change to ExperimentalConfigManager.preview. The left panel lists registry blocks.
 * With an empty search it shows only the enabled ids; with a query of at least SEARCH_MIN
 * characters it shows matches from all blocks. Clicking a row toggles that id in
 * plantContactShadowBlocks. The right panel holds an on/off button and four stepped sliders that
 * read and write config fields through getter and setter lambdas. init sets the list geometry that
 * rendering, clicking and scrolling rely on, and resetDefaults copies the defaults and then runs
 * init again so every widget shows the restored values.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

public final class ExperimentalPlantContactShadowsConfigScreen extends FixedScaleScreen {

    private static final int MARGIN = 26;
    private static final int PANEL_TOP = 72;
    private static final int ROW_HEIGHT = 20;
    /**
     * A non-empty query shorter than this shows a hint instead of rows, and clicks on the list are
     * ignored until it is long enough.
     */
    private static final int SEARCH_MIN = 2;
    /**
     * Same RGB as the panel border colour in drawPanel, but fully opaque.
     */
    private static final int ACCENT = 0xFF77D89A;

    private final Screen parent;
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Filled once per screen instance and sorted by id; init reuses it, so rebuilding the layout
     * does not walk the registry again.
     */
    private final List<BlockEntry> allBlocks = collectBlocks();
    private final List<BlockEntry> visibleBlocks = new ArrayList<>();
    /**
     * Cleared at the start of each init so hover text never points at widgets from an earlier
     * layout.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private Button enabledButton;
    private EditBox searchBox;
    /**
     * Kept outside the EditBox so the query survives init rebuilding the widgets.
     */
    private String searchText = "";
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int settingsX;
    private int settingsWidth;
    /**
     * Row index of the first visible entry in visibleBlocks, not a pixel offset; kept between 0
     * and maxScroll().
     */
    private int scroll;

    private ExperimentalPlantContactShadowsConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        super(Component.literal("Plant Contact Shadows"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalPlantContactShadowsConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();

        listX = MARGIN;
        listY = PANEL_TOP;
        // Width is a quarter of the screen, limited to 220..270; for example, a width of 960 gives
        // 240 and a width of 1400 gives 270. listHeight leaves 42 pixels under the panels for the
        // bottom button row.
        listWidth = Math.min(270, Math.max(220, width / 4));
        listHeight = height - PANEL_TOP - 42;
        settingsX = listX + listWidth + 14;
        settingsWidth = width - settingsX - MARGIN;

        searchBox = addRenderableWidget(new EditBox(
                font,
                listX + 10,
                listY + 29,
                listWidth - 20,
                20,
                Component.literal("Search blocks")
        ));
        searchBox.setMaxLength(120);
        searchBox.setValue(searchText);
        // The responder is attached after setValue, so restoring the saved query during init does
        // not reset scroll. Each later edit returns the list to the top and rebuilds it.
        searchBox.setResponder(value -> {
            searchText = value == null ? "" : value;
            scroll = 0;
            refreshBlocks();
        });

        int x = settingsX + 12;
        int y;
        int columns = 2;
        // This local shadows the screen's width field, so from here on width means the inner width
        // of the settings panel, including in buttonWidth below.
        int width = settingsWidth - 24;
        int buttonGap = 10;
        // Two columns with a 10-pixel gap; for example, settingsWidth 600 gives an inner width of
        // 576, columnWidth 283 and rightX at x + 293.
        int columnWidth = (width - buttonGap) / columns;
        int rightX = x + columnWidth + buttonGap;
        y = listY + 38;

        // addDescribed also registers the hover text. The label is filled by refreshEnabledLabel
        // at the end of init because the button starts with an empty message.
        enabledButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.plantContactShadowsEnabled = !editing.plantContactShadowsEnabled;
            refreshEnabledLabel();
            applyPreview();
        }).bounds(x, y, width, ROW_HEIGHT).build(), "Enables circular world-flat contact shadows beneath the selected block types.");
        y += 34;

        addSlider(x, y, columnWidth, "Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.plantContactShadowOpacity,
                value -> editing.plantContactShadowOpacity = value,
                "%.2f", "Maximum darkness at the center of each contact shadow.");
        addSlider(rightX, y, columnWidth, "Diameter", 0.05D, 2.0D, 0.01D,
                () -> editing.plantContactShadowSize,
                value -> editing.plantContactShadowSize = value,
                "%.2f", "World-space diameter of the circular shadow beneath each plant.");
        y += 25;

        addSlider(x, y, columnWidth, "Edge Softness", 0.05D, 1.0D, 0.01D,
                () -> editing.plantContactShadowSoftness,
                value -> editing.plantContactShadowSoftness = value,
                "%.2f", "Width of the radial fade between the dark center and transparent circular edge.");
        addSlider(rightX, y, columnWidth, "Y Offset", 0.001D, 0.08D, 0.001D,
                () -> editing.plantContactShadowYOffset,
                value -> editing.plantContactShadowYOffset = value,
                "%.3f", "Small lift above the supporting surface used to prevent z-fighting.");

        // bottomY uses the screen height, while buttonWidth uses the local panel width, so both
        // buttons split the settings column.
        int bottomY = height - 30;
        int buttonWidth = (width - 8) / 2;
        addRenderableWidget(Button.builder(Component.literal("Reset Plant Shadows"), button -> resetDefaults())
                .bounds(x, bottomY, buttonWidth, ROW_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(x + buttonWidth + 8, bottomY, buttonWidth, ROW_HEIGHT).build());

        refreshEnabledLabel();
        // Filled only after the search box exists, because refreshBlocks reads searchText and
        // clamps scroll against the rows that fit.
        refreshBlocks();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // The panels are drawn in the background pass so widgets and list text render on top of
        // them.
        drawPanel(graphics, listX, listY, listX + listWidth, listY + listHeight);
        drawPanel(graphics, settingsX, listY, settingsX + settingsWidth, listY + listHeight);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        graphics.centeredText(font, "Soft procedural circles beneath selected ground plants", width / 2, 31, ACCENT);

        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            graphics.centeredText(font, trim(description, width - 40), width / 2, 48, 0xFFBDBDBD);
        }

        graphics.text(font, "Enabled Blocks", listX + 10, listY + 8, 0xFFFFFFFF);
        // The count is recomputed each frame from the normalized id set, so duplicates or
        // differently cased entries are counted once.
        graphics.text(font, enabledIds().size() + " selected", listX + 10, listY + 19, 0xFF9FAAB4);
        graphics.text(font, "Contact Shadow", settingsX + 12, listY + 9, 0xFFFFFFFF);
        graphics.text(font, "Distance: loaded chunks / Minecraft render distance", settingsX + 12, listY + 132, 0xFF9FAAB4);
        renderBlockList(graphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean inBounds) {
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // Only the left button toggles rows; other buttons and clicks outside the list fall
        // through to the normal widget handling.
        if (event.button() == 0 && clickBlock(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, inBounds);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedX = fixedMouseX(mouseX);
        double fixedY = fixedMouseY(mouseY);
        if (fixedX >= listX && fixedX <= listX + listWidth && fixedY >= listTop() && fixedY <= listBottom()) {
            // Each wheel event moves exactly one row whatever its magnitude; a positive vertical
            // amount scrolls toward the top.
            scroll = Mth.clamp(scroll - (int) Math.signum(verticalAmount), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void renderBlockList(GuiGraphicsExtractor graphics) {
        String query = normalizedQuery();
        // The same short-query rule as refreshBlocks, shown as a hint so the empty list is not
        // mistaken for no matches.
        if (!query.isEmpty() && query.length() < SEARCH_MIN) {
            graphics.text(font, "Type at least " + SEARCH_MIN + " letters.", listX + 10, listTop() + 8, 0xFFBDBDBD);
            return;
        }
        if (visibleBlocks.isEmpty()) {
            graphics.text(font, query.isEmpty() ? "No blocks enabled" : "No matching blocks", listX + 10, listTop() + 8, 0xFFAAAAAA);
            return;
        }

        int rows = visibleRows();
        // end stops at the list size, so a short final page draws only the remaining rows.
        int end = Math.min(visibleBlocks.size(), scroll + rows);
        for (int index = scroll; index < end; index++) {
            BlockEntry entry = visibleBlocks.get(index);
            int y = listTop() + (index - scroll) * ROW_HEIGHT;
            boolean enabled = enabledIds().contains(entry.id());
            graphics.fill(listX + 4, y, listX + listWidth - 5, y + ROW_HEIGHT - 2, enabled ? 0x553A887B : 0x22000000);
            graphics.text(font, enabled ? "ON" : "OFF", listX + 8, y + 6, enabled ? 0xFF7FE8A5 : 0xFF74808A);
            // The scissor starts after the ON/OFF column and clips long ids and names to the row
            // so they do not spill over the panel border.
            graphics.enableScissor(listX + 39, y, listX + listWidth - 7, y + ROW_HEIGHT - 1);
            graphics.text(font, entry.id(), listX + 41, y + 3, 0xFFFFFFFF);
            graphics.text(font, entry.name(), listX + 41, y + 12, 0xFF9FAAB4);
            graphics.disableScissor();
        }
    }

    private boolean clickBlock(double mouseX, double mouseY) {
        if (mouseX < listX || mouseX > listX + listWidth || mouseY < listTop() || mouseY > listBottom()) {
            return false;
        }
        if (!normalizedQuery().isEmpty() && normalizedQuery().length() < SEARCH_MIN) {
            return false;
        }

        // For example, with listTop() at 128 and a mouse y of 175, the row is (175 - 128) / 20 =
        // 2, and the block is the one at index scroll + 2.
        int row = ((int) mouseY - listTop()) / ROW_HEIGHT;
        int index = scroll + row;
        // Rejects clicks in the leftover strip below the last full row and past the end of a short
        // list.
        if (row < 0 || row >= visibleRows() || index < 0 || index >= visibleBlocks.size()) {
            return false;
        }

        String id = visibleBlocks.get(index).id();
        // The copy starts from the normalized set, so the first toggle also rewrites any
        // mixed-case or duplicate entries, and a null list becomes an explicit copy of the
        // defaults.
        List<String> blocks = new ArrayList<>(enabledIds());
        if (!blocks.remove(id)) {
            blocks.add(id);
        }
        blocks.sort(String::compareTo);
        editing.plantContactShadowBlocks = blocks;
        // With an empty search, disabling a block removes its row at once, and refreshBlocks
        // clamps scroll again for the shorter list.
        refreshBlocks();
        applyPreview();
        return true;
    }

    /**
     * An empty query lists the enabled blocks, a long enough query lists every block that matches
     * by id or name, and a short query leaves the list empty.
     */
    private void refreshBlocks() {
        visibleBlocks.clear();
        String query = normalizedQuery();
        if (!query.isEmpty()) {
            if (query.length() >= SEARCH_MIN) {
                for (BlockEntry entry : allBlocks) {
                    if (entry.matches(query)) {
                        visibleBlocks.add(entry);
                    }
                }
            }
        } else {
            Set<String> enabled = enabledIds();
            for (BlockEntry entry : allBlocks) {
                if (enabled.contains(entry.id())) {
                    visibleBlocks.add(entry);
                }
            }
        }
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private Set<String> enabledIds() {
        // A null list falls back to the shared default constant for reading only; nothing is
        // written back here.
        List<String> source = editing.plantContactShadowBlocks == null
                ? ExperimentalConfig.DEFAULT_PLANT_CONTACT_SHADOW_BLOCKS
                : editing.plantContactShadowBlocks;
        // Insertion order follows the source list, and normalization merges duplicates; for
        // example, " Minecraft:Fern " and "minecraft:fern" become one entry.
        Set<String> ids = new LinkedHashSet<>();
        for (String id : source) {
            if (id != null && !id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        return ids;
    }

    private int listTop() {
        // The list starts 56 pixels below the panel top, which leaves room for the heading, the
        // count and the search box.
        return listY + 56;
    }

    private int listBottom() {
        return listY + listHeight - 7;
    }

    private int visibleRows() {
        // For example, with a screen height of 540, listHeight is 426, listBottom() is 491 and
        // listTop() is 128, so 363 / 20 gives 18 rows. The result is never less than one.
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }

    private int maxScroll() {
        return Math.max(0, visibleBlocks.size() - visibleRows());
    }

    private String normalizedQuery() {
        return searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
    }

    private void refreshEnabledLabel() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(
                    editing.plantContactShadowsEnabled
                            ? "Plant Contact Shadows: ON"
                            : "Plant Contact Shadows: OFF"
            ));
        }
    }

    /**
     * Range, vertical range, cap and refresh ticks have no widget on this screen but are reset
     * along with the visible settings.
     */
    private void resetDefaults() {
        editing.plantContactShadowsEnabled = defaults.plantContactShadowsEnabled;
        editing.plantContactShadowOpacity = defaults.plantContactShadowOpacity;
        editing.plantContactShadowSize = defaults.plantContactShadowSize;
        editing.plantContactShadowSoftness = defaults.plantContactShadowSoftness;
        editing.plantContactShadowYOffset = defaults.plantContactShadowYOffset;
        editing.plantContactShadowRange = defaults.plantContactShadowRange;
        editing.plantContactShadowVerticalRange = defaults.plantContactShadowVerticalRange;
        editing.plantContactShadowCap = defaults.plantContactShadowCap;
        editing.plantContactShadowRefreshTicks = defaults.plantContactShadowRefreshTicks;
        // The list is copied so editing never shares a list object with defaults.
        editing.plantContactShadowBlocks = defaults.plantContactShadowBlocks == null
                ? new ArrayList<>(ExperimentalConfig.DEFAULT_PLANT_CONTACT_SHADOW_BLOCKS)
                : new ArrayList<>(defaults.plantContactShadowBlocks);
        // Rebuilding the widgets moves every slider handle and label to the restored values.
        init();
        // Preview runs after init so the restored config is pushed once the widgets reflect it.
        applyPreview();
    }

    private void addSlider(
            int x,
            int y,
            int width,
            String label,
            double min,
            double max,
            double step,
            DoubleSupplier getter,
            DoubleConsumer setter,
            String format,
            String description
    ) {
        // The format string is wrapped into a formatter so the slider can relabel itself without
        // knowing about formatValue.
        addDescribed(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> formatValue(format, value)), description);
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Returns the widget with its own type so callers such as the enabled button can keep a typed
     * reference.
     */
    private <T extends AbstractWidget> T addDescribed(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Checks widgets in the order they were added and returns the first visible one under the
     * cursor. Right and bottom edges are exclusive, and an empty string means there is nothing to
     * show.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible
                    && mouseX >= widget.getX()
                    && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY()
                    && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private String trim(String text, int width) {
        // Text is cut to leave room for the "..." suffix; a width narrower than the suffix cuts
        // the text to nothing.
        return font.width(text) <= width ? text : font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Fills the translucent body first, then draws four one-pixel border strips over its edges.
     */
    private static void drawPanel(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1) {
        graphics.fill(x0, y0, x1, y1, 0xDD0B111A);
        graphics.fill(x0, y0, x1, y0 + 1, 0x6677D89A);
        graphics.fill(x0, y1 - 1, x1, y1, 0x6677D89A);
        graphics.fill(x0, y0, x0 + 1, y1, 0x6677D89A);
        graphics.fill(x1 - 1, y0, x1, y1, 0x6677D89A);
    }

    private static List<BlockEntry> collectBlocks() {
        List<BlockEntry> blocks = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            // Skips only ids whose path is exactly air, such as minecraft:air; minecraft:cave_air
            // ends in _air and stays in the list.
            if (id == null || id.toString().endsWith(":air")) {
                continue;
            }
            // The display name is resolved once here, in the client language active when the
            // screen was built.
            blocks.add(new BlockEntry(id.toString(), block.getName().getString()));
        }
        blocks.sort(Comparator.comparing(BlockEntry::id));
        return blocks;
    }

    private static String formatValue(String format, double value) {
        // "%d" is special-cased because formatting a double with %d throws, so the value is
        // rounded first; for example, 2.6 becomes "3". Every other format receives the double
        // directly.
        return "%d".equals(format) ? String.format(Locale.ROOT, "%d", (int) Math.round(value)) : String.format(Locale.ROOT, format, value);
    }

    private record BlockEntry(String id, String name) {
        private boolean matches(String query) {
            // The query arrives already trimmed and lower-cased from normalizedQuery, so only the
            // entry side is lower-cased here.
            return id.toLowerCase(Locale.ROOT).contains(query) || name.toLowerCase(Locale.ROOT).contains(query);
        }
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * The base class keeps value as a 0..1 position, while the config holds real units. Each
     * change goes from position to stepped value, then into the setter, and the position is read
     * back from the getter.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(
                int x,
                int y,
                int width,
                Component label,
                double min,
                double max,
                double step,
                DoubleSupplier getter,
                DoubleConsumer setter,
                DoubleFunction<String> formatter
        ) {
            // The starting position comes from the current config value, so an out-of-range stored
            // value shows as an end position rather than failing.
            super(x, y, width, ROW_HEIGHT, Component.empty(), ExperimentalPlantContactShadowsConfigScreen.normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            // Called again here because the label and formatter fields are only assigned after the
            // super constructor has run.
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // The nudge is one step as a fraction of the range; for example, Opacity moves
                // 0.01 of the track, and Y Offset moves 0.001 / 0.079, about 0.0127.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // The label shows the stepped value, so it matches exactly what applyValue stores.
            double current = ExperimentalPlantContactShadowsConfigScreen.steppedValue(value, min, max, step);
            setMessage(Component.literal(label.getString() + ": " + formatter.apply(current)));
        }

        @Override
        protected void applyValue() {
            setter.accept(ExperimentalPlantContactShadowsConfigScreen.steppedValue(value, min, max, step));
            // Re-read the stored value so the slider snaps to the stepped position
            value = ExperimentalPlantContactShadowsConfigScreen.normalized(getter.getAsDouble(), min, max);
            updateMessage();
            ExperimentalPlantContactShadowsConfigScreen.this.applyPreview();
        }
    }

    /**
     * A zero or inverted range maps to 0; for example, a diameter of 1.0 in 0.05..2.0 gives 0.95 /
     * 1.95, about 0.487.
     */
    private static double normalized(double value, double min, double max) {
        return max <= min ? 0.0D : Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * The value is snapped to a multiple of step counted from min; for example, an opacity
     * position of 0.347 gives 34.7 steps, rounded to 35, which stores 0.35. The final clamp keeps
     * rounding from stepping past max when the range is not a whole number of steps.
     */
    private static double steppedValue(double normalized, double min, double max, double step) {
        double raw = min + Mth.clamp(normalized, 0.0D, 1.0D) * (max - min);
        if (step > 0.0D) {
            raw = min + Math.round((raw - min) / step) * step;
        }
        return Mth.clamp(raw, min, max);
    }
}
