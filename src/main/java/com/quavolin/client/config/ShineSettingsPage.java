/*
 * Builds the plain Shine settings pages from a list of rows that a subclass declares in addRows()
 * through section, toggle, slider, color and link. init() rebuilds that list and then calls
 * layout(), which turns each visible row into a widget bound to the row's getter and setter
 * lambdas on editing. layout() runs again after every scroll step and after Reset, so the rows
 * persist while the widgets are rebuilt each time. Every edit goes through changed(), which
 * previews only an ExperimentalConfig draft. Back only switches to the parent screen, and the
 * edits stay in the editing object.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Shared layout of the plain settings pages: a two-column scrolling list of toggles, sliders,
 * color boxes and links, each with a hover description, plus Reset and Back. Widgets write straight
 * into editing; Reset copies every listed setting back from defaults. An ExperimentalConfig draft
 * is previewed after every change.
 */
abstract class ShineSettingsPage<T> extends FixedScaleScreen {
    /**
     * All layout numbers are in fixed-scale units: MARGIN on both sides, COLUMN_GAP between the
     * two columns, ROW_GAP per row, and TOP where the scrolling list starts, below the title and
     * the description line.
     */
    private static final int MARGIN = 26;
    private static final int COLUMN_GAP = 10;
    private static final int ROW_GAP = 24;
    private static final int TOP = 52;

    protected final Screen parent;
    protected final T editing;
    protected final T defaults;
    /**
     * Rows persist from one layout to the next; describedWidgets and labels are cleared and
     * refilled by every layout() call.
     */
    private final List<Row<T>> rows = new ArrayList<>();
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    /**
     * Scroll offset in fixed-scale units, kept between 0 and maxScroll. contentHeight is the list
     * height measured by the last layout and is what bounds the offset.
     */
    private int scroll;
    private int contentHeight;

    protected ShineSettingsPage(String title, Screen parent, T editing, T defaults) {
        super(Component.literal(title));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /** Adds the rows of this page, in display order. */
    protected abstract void addRows();

    @Override
    protected void init() {
        // Runs first so that width and height are already in fixed-scale units when layout() does
        // its arithmetic.
        applyFixedScaleDimensions();
        // init() can run more than once, so the old rows are cleared before addRows() adds them
        // again; otherwise every row would appear twice.
        rows.clear();
        addRows();
        layout();
    }

    private void layout() {
        // Widgets are rebuilt from scratch on each call, which is how scrolling and Reset refresh
        // what is shown.
        clearWidgets();
        describedWidgets.clear();
        labels.clear();
        // Example: a width of 480 gives (480 - 52 - 10) / 2 = 209 per column. Column 0 then starts
        // at x 26 and column 1 at 26 + 219 = 245.
        int columnWidth = (width - MARGIN * 2 - COLUMN_GAP) / 2;
        // Reserves the bottom 36 units for the Reset and Back buttons, which sit at height - 30.
        int bottom = height - 36;
        int y = 0;
        int column = 0;
        for (Row<T> row : rows) {
            if (row.kind == Kind.SECTION) {
                // A section always starts a fresh line. If the previous row filled only the left
                // column, y first moves past that half-filled line.
                y += column == 0 ? 0 : ROW_GAP;
                column = 0;
                int screenY = TOP + y - scroll + 6;
                // A section label is drawn only if it fits fully inside the list area; labels
                // outside it are skipped but still take up their space.
                if (screenY >= TOP && screenY + 10 <= bottom) {
                    labels.add(new Label(MARGIN, screenY, row.label, 0xFFFFD37A));
                }
                y += ROW_GAP;
                continue;
            }
            int x = MARGIN + column * (columnWidth + COLUMN_GAP);
            int screenY = TOP + y - scroll;
            // A row is built only when its full 20-unit height fits between TOP and bottom. A row
            // that is partly scrolled out has no widget at all and cannot be clicked.
            if (screenY >= TOP && screenY + 20 <= bottom) {
                addRowWidget(row, x, screenY, columnWidth);
            }
            column++;
            if (column == 2) {
                column = 0;
                y += ROW_GAP;
            }
        }
        // A half-filled last line still counts as a full row of height.
        contentHeight = y + (column == 0 ? 0 : ROW_GAP);
        // The two buttons split the width of both columns with an 8-unit gap between them. With a
        // column width of 209, each button is (418 + 10 - 8) / 2 = 210 wide.
        int buttonWidth = (columnWidth * 2 + COLUMN_GAP - 8) / 2;
        addRenderableWidget(Button.builder(Component.literal("Reset Defaults"), button -> resetDefaults())
                .bounds(MARGIN, height - 30, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(MARGIN + buttonWidth + 8, height - 30, buttonWidth, 20).build());
    }

    private void addRowWidget(Row<T> row, int x, int y, int width) {
        switch (row.kind) {
            case TOGGLE -> {
                Button button = Button.builder(toggleLabel(row), pressed -> {
                    // Flips the value currently read from editing, then relabels the button from
                    // the new value.
                    row.booleanSetter.accept(editing, !row.booleanGetter.test(editing));
                    pressed.setMessage(toggleLabel(row));
                    changed();
                }).bounds(x, y, width, 20).build();
                addDescribed(button, row.description);
            }
            case SLIDER -> addDescribed(new RowSlider(row, x, y, width), row.description);
            case COLOR -> {
                // The box is at most 70 units wide, or half the column if the column is narrower;
                // the row label sits to its left.
                int boxWidth = Math.min(70, width / 2);
                labels.add(new Label(x, y + 6, row.label, 0xFFE6E6E6));
                EditBox box = new EditBox(font, x + width - boxWidth, y, boxWidth, 20, Component.literal(row.label));
                box.setMaxLength(7);
                // Shown as #RRGGBB with any bits above the low 24 masked off for display; for
                // example, -1 shows as #FFFFFF.
                box.setValue(String.format(Locale.ROOT, "#%06X", row.intGetter.applyAsInt(editing) & 0xFFFFFF));
                // The responder is attached after setValue, so filling the box here does not count
                // as an edit.
                box.setResponder(text -> {
                    String hex = text.startsWith("#") ? text.substring(1) : text;
                    // Only exactly six hex digits commit a value. Shorter or invalid text stays in
                    // the box, and editing keeps its last colour.
                    if (hex.length() == 6) {
                        try {
                            row.intSetter.accept(editing, Integer.parseInt(hex, 16));
                            changed();
                        } catch (NumberFormatException ignored) {
                            // Ignored until the text is a valid RRGGBB value.
                        }
                    }
                });
                addDescribed(box, row.description);
            }
            // The label gets "..." to mark it as a link that opens another screen.
            case LINK -> addDescribed(Button.builder(Component.literal(row.label + "..."), button -> {
                // A null target means the action has already switched screens itself.
                Screen target = row.target.get();
                if (target != null) {
                    Minecraft.getInstance().gui.setScreen(target);
                }
            }).bounds(x, y, width, 20).build(), row.description);
            default -> {
            }
        }
    }

    private Component toggleLabel(Row<T> row) {
        return Component.literal(row.label + ": " + (row.booleanGetter.test(editing) ? "ON" : "OFF"));
    }

    protected final void section(String title) {
        rows.add(new Row<>(Kind.SECTION, title, ""));
    }

    protected final void toggle(String label, Predicate<T> getter, BiConsumer<T, Boolean> setter, String description) {
        Row<T> row = new Row<>(Kind.TOGGLE, label, description);
        row.booleanGetter = getter;
        row.booleanSetter = setter;
        rows.add(row);
    }

    protected final void slider(String label, double min, double max, double step, ToDoubleFunction<T> getter,
            ObjDoubleConsumer<T> setter, String description) {
        Row<T> row = new Row<>(Kind.SLIDER, label, description);
        row.min = min;
        row.max = max;
        row.step = step;
        row.doubleGetter = getter;
        row.doubleSetter = setter;
        rows.add(row);
    }

    protected final void color(String label, ToIntFunction<T> getter, ObjIntConsumer<T> setter, String description) {
        Row<T> row = new Row<>(Kind.COLOR, label, description);
        row.intGetter = getter;
        row.intSetter = setter;
        rows.add(row);
    }

    protected final void link(String label, Supplier<Screen> target, String description) {
        Row<T> row = new Row<>(Kind.LINK, label, description);
        row.target = target;
        rows.add(row);
    }

    /** Called after every edit. An experimental draft is pushed to the live preview. */
    protected void changed() {
        if (editing instanceof ExperimentalConfig config) {
            ExperimentalConfigManager.preview(config);
        }
    }

    /**
     * Copies the defaults into editing row by row. Sections and links have nothing to reset, and
     * settings that are not rows on this page are left untouched.
     */
    protected void resetDefaults() {
        for (Row<T> row : rows) {
            switch (row.kind) {
                case TOGGLE -> row.booleanSetter.accept(editing, row.booleanGetter.test(defaults));
                case SLIDER -> row.doubleSetter.accept(editing, row.doubleGetter.applyAsDouble(defaults));
                case COLOR -> row.intSetter.accept(editing, row.intGetter.applyAsInt(defaults));
                default -> {
                }
            }
        }
        changed();
        // Rebuilding the widgets refreshes the toggle labels and colour boxes, which keep their
        // own text; sliders re-read the value every frame anyway.
        layout();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Height of the visible list, from TOP down to the button area.
        int viewport = height - 36 - TOP;
        int maxScroll = Math.max(0, contentHeight - viewport);
        // Each wheel event moves exactly one row, whatever its amount; scrolling down (a negative
        // amount) increases scroll. Example: height 300 gives a viewport of 212, and with
        // contentHeight 480 maxScroll is 268, so one more step from 264 stops at 268.
        int next = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(verticalAmount) * ROW_GAP));
        // When scroll is already at an end and does not change, the event falls through to the
        // default handling.
        if (next != scroll) {
            scroll = next;
            layout();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // The title at y 18 and the hovered row's description at y 32 both sit above TOP.
        guiGraphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        for (Label label : labels) {
            guiGraphics.text(font, label.text(), label.x(), label.y(), label.color());
        }
        // An empty string when no described widget is under the mouse.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 32, 0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private <W extends AbstractWidget> void addDescribed(W widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        addRenderableWidget(widget);
    }

    /**
     * The first widget whose bounds contain the point wins; invisible widgets are ignored.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Cuts the text so that it plus "..." fits within maxWidth; a negative budget is treated as 0.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    private enum Kind {
        SECTION, TOGGLE, SLIDER, COLOR, LINK
    }

    private static final class Row<T> {
        private final Kind kind;
        private final String label;
        private final String description;
        private Predicate<T> booleanGetter;
        private BiConsumer<T, Boolean> booleanSetter;
        private ToDoubleFunction<T> doubleGetter;
        private ObjDoubleConsumer<T> doubleSetter;
        private ToIntFunction<T> intGetter;
        private ObjIntConsumer<T> intSetter;
        private Supplier<Screen> target;
        private double min;
        private double max;
        private double step;

        private Row(Kind kind, String label, String description) {
            this.kind = kind;
            this.label = label;
            this.description = description;
        }
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    private record Label(int x, int y, String text, int color) {
    }

    /** Maps the 0..1 knob position onto [min, max] in steps of step; needs max > min and step > 0. */
    private final class RowSlider extends AbstractSliderButton {
        /**
         * The row supplies the range, step, label, getter and setter.
         */
        private final Row<T> row;

        private RowSlider(Row<T> row, int x, int y, int width) {
            super(x, y, width, 20, Component.empty(), 0.0D);
            this.row = row;
            // Places the knob from the stored value before the first frame is drawn.
            sync();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-read every frame so Reset shows on the knob.
            sync();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void sync() {
            // Maps the stored value to 0..1 after clamping it to the range. Example: min 0, max 2
            // and a stored 0.5 give a knob at 0.25. A stored value outside the range pins the knob
            // to an end without changing editing.
            value = (clamp(row.doubleGetter.applyAsDouble(editing)) - row.min) / (row.max - row.min);
            updateMessage();
        }

        private double clamp(double v) {
            return Math.max(row.min, Math.min(row.max, v));
        }

        private double resolved() {
            double v = row.min + value * (row.max - row.min);
            // Snaps to the nearest step, then clamps. Example: a knob at 0.3 on 0..2 with step
            // 0.25 gives 0.6, which is 2.4 steps, rounded to 2, so 0.5.
            return clamp(Math.round(v / row.step) * row.step);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value before the key is handled, used to detect a nudge that snapped back
            // to the same step.
            double before = row.doubleGetter.applyAsDouble(editing);
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && row.doubleGetter.applyAsDouble(editing) == before) {
                // Moves the knob by one step expressed as a fraction of the range: step 0.25 on
                // 0..2 moves it by 0.125.
                setValue(value + (event.isLeft() ? -row.step : row.step) / (row.max - row.min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Picks the decimal places for the label: the fewest, up to 4, that make the step a
            // whole number once scaled. Step 0.25 needs 2 and shows 0.50; step 1 needs 0.
            int digits = 0;
            while (digits < 4 && Math.abs(row.step * Math.pow(10, digits) - Math.rint(row.step * Math.pow(10, digits))) > 1.0E-9) {
                digits++;
            }
            setMessage(Component.literal(row.label + ": " + String.format(Locale.ROOT, "%." + digits + "f", resolved())));
        }

        @Override
        protected void applyValue() {
            // Writes the snapped value, not the raw knob position, and then triggers the preview.
            row.doubleSetter.accept(editing, resolved());
            changed();
        }
    }
}
