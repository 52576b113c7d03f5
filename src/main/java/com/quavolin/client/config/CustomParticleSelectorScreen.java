/*
 * A searchable, scrollable checklist that lets the user tick string ids, for biomes or blocks, and
 * hands the chosen ids back through a callback. Static factories build the entry list and keep
 * previously selected ids listed even when the game does not know them. The constructor sorts the
 * entries by id and filters once. Typing re-filters and re-clamps the scroll offset. Mouse events
 * are mapped to fixed-scale coordinates before hit-testing rows and the scrollbar, and Apply
 * passes a copy of the selection to the callback before returning to the parent screen.
 */
package com.quavolin.client.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

final class CustomParticleSelectorScreen extends FixedScaleScreen {
    /**
     * Horizontal inset of the list from both screen edges; listWidth subtracts it twice.
     */
    private static final int MARGIN = 34;
    /**
     * Pixel height of one row. Drawing, click hit-testing and visibleRows all use it, so they stay
     * in step.
     */
    private static final int ROW_HEIGHT = 19;
    /**
     * Right-hand strip of the list that belongs to the scrollbar; row hover and row clicks stop
     * short of it.
     */
    private static final int SCROLLBAR_WIDTH = 8;
    private static final int ACCENT = 0xFF73D7FF;

    private final Screen parent;
    private final List<Entry> allEntries;
    /**
     * The visible subset of allEntries for the current query; scroll indexes into this list, not
     * into allEntries.
     */
    private final List<Entry> filteredEntries = new ArrayList<>();
    /**
     * Insertion-ordered set, so Apply returns ids in the order they were ticked and duplicate
     * incoming ids collapse to one.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private final Consumer<List<String>> applyAction;
    private final String selectionHint;

    private EditBox searchBox;
    /**
     * Kept outside the widget so init, which rebuilds widgets, can restore the typed text.
     */
    private String search = "";
    /**
     * Index of the first shown row in filteredEntries, kept within 0 to size minus visibleRows by
     * clampScroll.
     */
    private int scroll;
    private boolean draggingScrollbar;

    private CustomParticleSelectorScreen(Screen parent, Component title, List<Entry> entries, List<String> selected, Consumer<List<String>> applyAction, String selectionHint) {
        super(title);
        this.parent = parent;
        // Copied before sorting because factories may pass an unmodifiable list from
        // Stream.toList, which would throw on sort.
        this.allEntries = new ArrayList<>(entries);
        this.allEntries.sort(Comparator.comparing(Entry::id));
        if (selected != null) {
            this.selected.addAll(selected);
        }
        this.applyAction = applyAction;
        this.selectionHint = selectionHint;
        // Fills filteredEntries with every entry, so the list is populated before the user types
        // anything.
        applyFilter("");
    }

    /**
     * Builds the list the same way as the titled overload below, but with a fixed title and hint.
     */
    static Screen biomes(Screen parent, List<String> selected, Consumer<List<String>> applyAction) {
        Set<String> ids = new LinkedHashSet<>();
        // Always list the vanilla biome ids, whatever the current world provides.
        ids.addAll(ExperimentalBiomeTintConfigScreen.vanillaBiomeIds());
        Minecraft client = Minecraft.getInstance();
        if (client.level != null) {
            try {
                // If the registry lookup throws, fall back to the single biome at the player's
                // position, or at the origin when there is no player.
                client.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().forEach(id -> ids.add(id.toString()));
            } catch (RuntimeException ignored) {
                client.level.getBiome(client.player == null ? BlockPos.ZERO : client.player.blockPosition())
                        .unwrapKey().ifPresent(key -> ids.add(key.identifier().toString()));
            }
        }
        // Selected ids are added so unknown or custom biomes in a saved list still appear and can
        // be unticked; the set drops ids already present.
        if (selected != null) {
            ids.addAll(selected);
        }
        List<Entry> entries = ids.stream().map(id -> new Entry(id, friendlyName(id))).toList();
        return new CustomParticleSelectorScreen(parent, Component.literal("Select Biomes"), entries, selected, applyAction, "Empty means every biome.");
    }

    static Screen biomes(Screen parent, Component title, List<String> selected, Consumer<List<String>> applyAction, String selectionHint) {
        Set<String> ids = new LinkedHashSet<>();
        ids.addAll(ExperimentalBiomeTintConfigScreen.vanillaBiomeIds());
        Minecraft client = Minecraft.getInstance();
        if (client.level != null) {
            try {
                client.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().forEach(id -> ids.add(id.toString()));
            } catch (RuntimeException ignored) {
                client.level.getBiome(client.player == null ? BlockPos.ZERO : client.player.blockPosition())
                        .unwrapKey().ifPresent(key -> ids.add(key.identifier().toString()));
            }
        }
        if (selected != null) {
            ids.addAll(selected);
        }
        List<Entry> entries = ids.stream().map(id -> new Entry(id, friendlyName(id))).toList();
        return new CustomParticleSelectorScreen(parent, title, entries, selected, applyAction, selectionHint);
    }

    static Screen blocks(Screen parent, List<String> selected, Consumer<List<String>> applyAction) {
        return blocks(parent, Component.literal("Select Blocks"), selected, applyAction, "Empty means every block.");
    }

    static Screen blocks(Screen parent, Component title, List<String> selected, Consumer<List<String>> applyAction, String selectionHint) {
        List<Entry> entries = new ArrayList<>();
        Set<String> known = new LinkedHashSet<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier key = BuiltInRegistries.BLOCK.getKey(block);
            // Skips only ids whose path is exactly air. For example, minecraft:air is skipped, but
            // minecraft:cave_air does not end with ":air" and stays.
            if (key == null || key.toString().endsWith(":air")) {
                continue;
            }
            entries.add(new Entry(key.toString(), block.getName().getString()));
            known.add(key.toString());
        }
        if (selected != null) {
            for (String id : selected) {
                // Selected ids absent from the registry are still listed with a marker. For
                // example, mod:glow_rock shows as "Glow Rock (missing)".
                if (!known.contains(id)) {
                    entries.add(new Entry(id, friendlyName(id) + " (missing)"));
                }
            }
        }
        return new CustomParticleSelectorScreen(parent, title, entries, selected, applyAction, selectionHint);
    }

    @Override
    protected void init() {
        // Runs before any layout math, since every position below reads width and height.
        applyFixedScaleDimensions();
        // init runs again when the screen is resized, so old widgets are removed to avoid
        // duplicates.
        clearWidgets();
        searchBox = addRenderableWidget(new EditBox(font, listX(), 52, listWidth(), 20, Component.literal("Search")));
        searchBox.setMaxLength(160);
        searchBox.setValue(search);
        // The responder is attached after the value is restored, so each later edit re-filters the
        // list.
        searchBox.setResponder(this::applyFilter);

        int y = height - 31;
        // Four buttons share the list width with three 8-pixel gaps. For a width of 400, each
        // button is (400 - 24) / 4 = 94 pixels.
        int buttonWidth = (listWidth() - 24) / 4;
        addRenderableWidget(Button.builder(Component.literal("All"), button -> {
            // Adds only the currently filtered entries, so a search narrows what All selects.
            for (Entry entry : filteredEntries) {
                selected.add(entry.id);
            }
        }).bounds(listX(), y, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("None"), button -> selected.clear())
                .bounds(listX() + buttonWidth + 8, y, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(listX() + (buttonWidth + 8) * 2, y, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Apply"), button -> {
            // Passes a copy, so the callback never holds the screen's live set.
            applyAction.accept(new ArrayList<>(selected));
            onClose();
        }).bounds(listX() + (buttonWidth + 8) * 3, y, buttonWidth, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        guiGraphics.centeredText(font, selected.size() + " selected. " + selectionHint, width / 2, 34, 0xFFB8C6D6);
        renderList(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Raw event coordinates are mapped into the fixed-scale space that all layout values use.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // The scrollbar is tested first. At the boundary pixel, where both hit areas touch, the
        // scrollbar wins.
        if (event.button() == 0 && handleScrollbar(mouseX, mouseY)) {
            return true;
        }
        if (event.button() == 0 && clickList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Once a drag starts on the bar, it follows the pointer even outside the bar until the
        // button is released.
        if (draggingScrollbar) {
            setScrollFromMouse(fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double localMouseX = fixedMouseX(mouseX);
        double localMouseY = fixedMouseY(mouseY);
        if (localMouseX >= listX() && localMouseX <= listX() + listWidth() && localMouseY >= listTop() && localMouseY <= listBottom()) {
            // Each wheel step moves three rows whatever its magnitude. A positive scrollY lowers
            // the index, moving toward the top.
            scroll = clampScroll(scroll - (int) Math.signum(scrollY) * 3);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void applyFilter(String value) {
        // A null value is treated as an empty search. The query is trimmed and lower-cased, so an
        // empty query keeps every entry.
        search = value == null ? "" : value;
        String query = search.trim().toLowerCase(Locale.ROOT);
        filteredEntries.clear();
        for (Entry entry : allEntries) {
            if (!query.isEmpty() && !entry.matches(query)) {
                continue;
            }
            filteredEntries.add(entry);
        }
        // Re-clamped because a shorter filtered list can leave the old offset past its end.
        scroll = clampScroll(scroll);
    }

    private void renderList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = listX();
        int y0 = listTop();
        int y1 = listBottom();
        graphics.fill(x, y0, x + listWidth(), y1, 0xCC0E141E);
        drawOutline(graphics, x, y0, x + listWidth(), y1, 0x778FA9BC);

        int visible = visibleRows();
        // Stops early when fewer entries remain than rows fit.
        int end = Math.min(filteredEntries.size(), scroll + visible);
        for (int index = scroll; index < end; index++) {
            Entry entry = filteredEntries.get(index);
            // Rows start 4 pixels below the list top. For example, the third shown row sits at y0
            // + 4 + 2 * 19 = y0 + 42.
            int y = y0 + 4 + (index - scroll) * ROW_HEIGHT;
            boolean isSelected = selected.contains(entry.id);
            boolean hovered = mouseX >= x + 2 && mouseX < x + listWidth() - SCROLLBAR_WIDTH
                    && mouseY >= y - 1 && mouseY < y + ROW_HEIGHT - 1;
            if (isSelected || hovered) {
                graphics.fill(x + 2, y - 1, x + listWidth() - SCROLLBAR_WIDTH - 1, y + ROW_HEIGHT - 2, isSelected ? 0x99304A5B : 0x55222F3D);
            }
            graphics.fill(x + 3, y, x + 6, y + ROW_HEIGHT - 3, isSelected ? ACCENT : 0x445A7185);
            String label = (isSelected ? "[x] " : "[ ] ") + entry.name + "  " + entry.id;
            // The label is cut to leave room for the marker bar on the left and the scrollbar on
            // the right.
            graphics.text(font, trim(label, listWidth() - 26), x + 10, y + 4, isSelected ? 0xFFFFFFFF : 0xFFB8C6D6);
        }

        renderScrollbar(graphics);
    }

    private boolean clickList(double mouseX, double mouseY) {
        if (mouseX < listX() || mouseX > listX() + listWidth() - SCROLLBAR_WIDTH || mouseY < listTop() || mouseY > listBottom()) {
            return false;
        }
        // Maps the pointer to a shown row. For example, with mouseY 120 and top 82, (120 - 82 - 4)
        // / 19 = 1, the second shown row. Integer division truncates toward zero, so the 4-pixel
        // padding above the first row also maps to row 0.
        int row = ((int) mouseY - listTop() - 4) / ROW_HEIGHT;
        int index = scroll + row;
        if (row < 0 || row >= visibleRows() || index < 0 || index >= filteredEntries.size()) {
            return false;
        }
        Entry entry = filteredEntries.get(index);
        // Toggles the entry: remove reports false when the id was absent, and only then is it
        // added.
        if (!selected.remove(entry.id)) {
            selected.add(entry.id);
        }
        return true;
    }

    private void renderScrollbar(GuiGraphicsExtractor graphics) {
        int barX = listX() + listWidth() - SCROLLBAR_WIDTH;
        int top = listTop();
        int bottom = listBottom();
        graphics.fill(barX, top, barX + SCROLLBAR_WIDTH, bottom, 0xCC080C12);
        int visible = visibleRows();
        int maxScroll = Math.max(0, filteredEntries.size() - visible);
        int trackHeight = bottom - top - 4;
        // The thumb is proportional to the visible share, with a minimum of 12 pixels. For a
        // 200-pixel track, 10 visible rows and 40 entries, it is 200 * 10 / 40 = 50. When
        // everything fits, the divisor is visible, so the thumb fills the track.
        int thumbHeight = Math.max(12, Math.round(trackHeight * (float) visible / Math.max(visible, filteredEntries.size())));
        int thumbTravel = trackHeight - thumbHeight;
        // When nothing can scroll, the thumb stays at the top, which also avoids dividing by a
        // zero maxScroll.
        int thumbTop = top + 2 + (maxScroll == 0 ? 0 : Math.round(thumbTravel * (float) scroll / maxScroll));
        graphics.fill(barX + 1, thumbTop, barX + SCROLLBAR_WIDTH - 1, thumbTop + thumbHeight, 0xFF8FA9BC);
    }

    private boolean handleScrollbar(double mouseX, double mouseY) {
        int barX = listX() + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < barX || mouseX > listX() + listWidth() || mouseY < listTop() || mouseY > listBottom()) {
            return false;
        }
        // A click on the bar jumps to that position and starts a drag in one step.
        draggingScrollbar = true;
        setScrollFromMouse(mouseY);
        return true;
    }

    private void setScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, filteredEntries.size() - visibleRows());
        // Maps the pointer across the whole list height to a ratio from 0 to 1; the Math.max guard
        // avoids dividing by zero. For example, with the list from 82 to 282, mouseY 182 gives
        // 0.5, which with maxScroll 30 sets scroll to 15.
        double ratio = Mth.clamp((mouseY - listTop()) / Math.max(1.0, listBottom() - listTop()), 0.0, 1.0);
        scroll = clampScroll((int) Math.round(ratio * maxScroll));
    }

    private int listX() {
        return MARGIN;
    }

    private int listWidth() {
        return width - MARGIN * 2;
    }

    private int listTop() {
        return 82;
    }

    private int listBottom() {
        return height - 42;
    }

    private int visibleRows() {
        // Subtracts the 4 pixels of padding at top and bottom and never returns less than one row.
        // For a height of 324, (282 - 82 - 8) / 19 = 10.
        return Math.max(1, (listBottom() - listTop() - 8) / ROW_HEIGHT);
    }

    private int clampScroll(int value) {
        // The upper bound is 0 when all entries fit, so the list cannot scroll.
        return Mth.clamp(value, 0, Math.max(0, filteredEntries.size() - visibleRows()));
    }

    private String trim(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Leaves room for the ellipsis so the cut text plus "..." still fits within maxWidth.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /**
     * Drops the namespace and capitalises each underscore-separated word. For example,
     * minecraft:dark_forest becomes "Dark Forest". A double underscore leaves two spaces, because
     * the empty part still adds a separator.
     */
    private static String friendlyName(String id) {
        int colon = id.indexOf(':');
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        StringBuilder result = new StringBuilder();
        for (String part : path.split("_")) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            if (!part.isEmpty()) {
                result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return result.toString();
    }

    /**
     * Draws the four 1-pixel edges inside the rectangle, so the outline does not grow its bounds.
     */
    private static void drawOutline(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0, y0, x1, y0 + 1, color);
        graphics.fill(x0, y1 - 1, x1, y1, color);
        graphics.fill(x0, y0, x0 + 1, y1, color);
        graphics.fill(x1 - 1, y0, x1, y1, color);
    }

    private record Entry(String id, String name) {
        /**
         * Case-insensitive match on either the id or the display name; the caller has already
         * lower-cased the query.
         */
        private boolean matches(String query) {
            return this.id.toLowerCase(Locale.ROOT).contains(query)
                    || this.name.toLowerCase(Locale.ROOT).contains(query);
        }
    }
}
