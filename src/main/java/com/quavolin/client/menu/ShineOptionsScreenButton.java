/*
 * Adds a Shine settings button to Minecraft's options screen, or reuses one already there, and
 * keeps it placed as a centred row among the screen's existing button grid. add places the button
 * once, then registers a before-extract hook on the screen. That hook resizes the screen when its
 * stored size disagrees with the live GUI size, then runs the placement again. Placement filters
 * the widgets down to button-like ones, groups them into rows by Y and takes the width from the
 * best-centred wide row. It then picks a target Y between or below the first rows and steps
 * through 24-pixel slots until one overlaps no visible widget.
 */
package com.quavolin.client.menu;

import com.quavolin.client.config.ShineConfigScreen;
import com.quavolin.client.config.ShineInterfaceConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** Adds Shine's settings entry to Vanilla's settings screen and keeps it clear of menu widgets. */
public final class ShineOptionsScreenButton {
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 4;
    /**
     * Margin added around every other widget in the overlap test, giving the button at least two
     * pixels of clearance.
     */
    private static final int COLLISION_PADDING = 2;
    /**
     * A row narrower than this is not treated as the options grid.
     */
    private static final int MIN_GRID_WIDTH = 300;
    /**
     * Used for the new button's initial bounds and as the width when no row qualifies as the grid.
     */
    private static final int FALLBACK_WIDTH = 370;
    private static final int SCREEN_MARGIN = 20;

    private ShineOptionsScreenButton() {
    }

    public static void add(Minecraft minecraft, Screen screen, int scaledWidth, int scaledHeight) {
        if (!(screen instanceof OptionsScreen) || !ShineInterfaceConfig.showOptionsMenuButton()) {
            return;
        }

        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        // Looks for a widget already carrying the Shine label, so initialising the screen again
        // does not add a second button.
        AbstractWidget button = findExistingButton(widgets);
        if (button == null) {
            button = Button.builder(
                    Component.translatable("shine.options_button.settings"),
                    action -> minecraft.gui.setScreen(ShineConfigScreen.createLastVisited(screen))
            ).bounds(0, 0, FALLBACK_WIDTH, BUTTON_HEIGHT).build();
            widgets.add(button);
        }

        placeButton(button, widgets, scaledWidth, scaledHeight);
        // Effectively final copy so the lambda can refer to the button.
        AbstractWidget trackedButton = button;
        ScreenEvents.beforeExtract(screen).register((activeScreen, context, mouseX, mouseY, tickDelta) -> {
            int liveWidth = context.guiWidth();
            int liveHeight = context.guiHeight();
            // When the screen's stored size differs from the current GUI size, resize is called so
            // the screen works from the live dimensions before the button is placed again.
            if (activeScreen.width != liveWidth || activeScreen.height != liveHeight) {
                activeScreen.resize(liveWidth, liveHeight);
            }
            List<AbstractWidget> liveWidgets = Screens.getWidgets(activeScreen);
            // The button is only moved while it is still in the screen's widget list; otherwise
            // the hook does nothing further.
            if (liveWidgets.contains(trackedButton)) {
                placeButton(trackedButton, liveWidgets, liveWidth, liveHeight);
            }
        });
    }

    private static AbstractWidget findExistingButton(List<AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            if (isShineSettingsButton(widget)) {
                return widget;
            }
        }
        return null;
    }

    private static boolean isShineSettingsButton(AbstractWidget widget) {
        // Compares translated label text, so any widget whose message equals the Shine label
        // counts as the settings button.
        return Component.translatable("shine.options_button.settings").getString().equals(widget.getMessage().getString());
    }

    private static void placeButton(AbstractWidget button, List<AbstractWidget> screenWidgets, int screenWidth, int screenHeight) {
        List<AbstractWidget> layoutWidgets = collectLayoutWidgets(screenWidgets, button, screenHeight);
        Grid grid = findGrid(layoutWidgets, screenWidth);
        int preferredY = findPreferredY(layoutWidgets, screenHeight);

        int x = grid.x();
        int width = grid.width();
        button.setWidth(width);
        button.setX(x);
        button.setY(findFreeY(screenWidgets, button, x, preferredY, width, screenHeight));
    }

    private static List<AbstractWidget> collectLayoutWidgets(List<AbstractWidget> screenWidgets, AbstractWidget self, int screenHeight) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (AbstractWidget widget : screenWidgets) {
            // Keeps only visible widgets shaped like standard buttons: 16 to 24 pixels tall, at
            // least 120 wide, with a top edge between y 20 and 60 pixels above the bottom. Any
            // Shine-labelled button is left out so it cannot shape the grid it is placed into.
            if (widget == self || isShineSettingsButton(widget) || !widget.visible) continue;
            if (widget.getHeight() < 16 || widget.getHeight() > 24 || widget.getWidth() < 120) continue;
            if (widget.getY() < SCREEN_MARGIN || widget.getY() > screenHeight - 60) continue;
            widgets.add(widget);
        }
        // Sorting by Y lets collectRows see widgets top to bottom, so each row starts at its
        // topmost widget.
        widgets.sort(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX));
        return widgets;
    }

    private static Grid findGrid(List<AbstractWidget> widgets, int screenWidth) {
        Row bestRow = null;
        int bestCenterError = Integer.MAX_VALUE;

        for (Row row : collectRows(widgets)) {
            // A qualifying row needs at least two widgets and a width of 300. The winner is the
            // row whose centre is nearest the screen centre, with ties going to the row with more
            // widgets.
            if (row.count() < 2 || row.width() < MIN_GRID_WIDTH) continue;
            int centerError = Math.abs(row.center() - screenWidth / 2);
            if (bestRow == null || centerError < bestCenterError || (centerError == bestCenterError && row.count() > bestRow.count())) {
                bestRow = row;
                bestCenterError = centerError;
            }
        }

        if (bestRow != null) {
            // The width is capped at the screen width less 20 pixels on each side, then centred. A
            // 310-wide row on an 854-wide screen gives x = 272; with no qualifying row, a 320-wide
            // screen gets a 280-wide button at x = 20.
            int width = Math.min(bestRow.width(), screenWidth - SCREEN_MARGIN * 2);
            return new Grid((screenWidth - width) / 2, width);
        }

        int width = Math.min(FALLBACK_WIDTH, screenWidth - SCREEN_MARGIN * 2);
        return new Grid((screenWidth - width) / 2, width);
    }

    private static int findPreferredY(List<AbstractWidget> widgets, int screenHeight) {
        List<Row> rows = collectRows(widgets);
        if (rows.isEmpty()) {
            // With no button rows, the button starts a sixth of the way down but no higher than y
            // 32; a 240-high screen gives 40.
            return Math.max(SCREEN_MARGIN + 12, screenHeight / 6);
        }

        Row top = rows.get(0);
        if (rows.size() >= 2) {
            Row next = rows.get(1);
            // If the space between the first two rows, less four pixels on each side, fits a
            // 20-pixel button, the button is centred there. A top row ending at 68 and a next row
            // at 120 give a gap from 72 to 116 and y = 84; otherwise the button goes four pixels
            // below the top row.
            int gapTop = top.bottom() + ROW_GAP;
            int gapBottom = next.y() - ROW_GAP;
            if (gapBottom - gapTop >= BUTTON_HEIGHT) {
                return gapTop + (gapBottom - gapTop - BUTTON_HEIGHT) / 2;
            }
        }
        return top.bottom() + ROW_GAP;
    }

    private static List<Row> collectRows(List<AbstractWidget> widgets) {
        List<Row> rows = new ArrayList<>();
        for (AbstractWidget widget : widgets) {
            Row row = null;
            for (Row candidate : rows) {
                // A widget joins the first row whose Y is within two pixels of its own. The row
                // keeps its first widget's Y, so small offsets do not accumulate.
                if (Math.abs(candidate.y() - widget.getY()) <= 2) {
                    row = candidate;
                    break;
                }
            }
            if (row == null) {
                rows.add(new Row(widget));
            } else {
                row.include(widget);
            }
        }
        rows.sort(Comparator.comparingInt(Row::y));
        return rows;
    }

    private static int findFreeY(List<AbstractWidget> widgets, AbstractWidget self, int x, int preferredY, int width, int screenHeight) {
        // Slots run from y 24 down to 76 pixels above the bottom, clamped so the range is never
        // empty; a 240-high screen gives 24 to 164.
        int maxY = Math.max(SCREEN_MARGIN + 4, screenHeight - 56 - BUTTON_HEIGHT);
        int startY = Math.min(Math.max(SCREEN_MARGIN + 4, preferredY), maxY);
        int step = BUTTON_HEIGHT + ROW_GAP;

        // Scans downward from the preferred Y in 24-pixel steps first, then upward. If every slot
        // collides, the preferred Y is used even though it overlaps.
        for (int y = startY; y <= maxY; y += step) {
            if (isFree(widgets, self, x, y, width)) return y;
        }
        for (int y = startY - step; y >= SCREEN_MARGIN + 4; y -= step) {
            if (isFree(widgets, self, x, y, width)) return y;
        }
        return startY;
    }

    private static boolean isFree(List<AbstractWidget> widgets, AbstractWidget self, int x, int y, int width) {
        // Tests against every visible screen widget, not only the filtered layout widgets, so
        // small or off-grid widgets also block a slot.
        for (AbstractWidget widget : widgets) {
            if (widget == self || !widget.visible) continue;
            if (intersects(x, y, width, BUTTON_HEIGHT, widget.getX() - COLLISION_PADDING, widget.getY() - COLLISION_PADDING,
                    widget.getWidth() + COLLISION_PADDING * 2, widget.getHeight() + COLLISION_PADDING * 2)) {
                return false;
            }
        }
        return true;
    }

    private static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Strict comparisons mean rectangles that only share an edge do not intersect: a button
        // spanning y 0 to 20 and a padded widget starting at y 20 give 20 > 20, which is false.
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }

    /**
     * Left edge and width that the button adopts.
     */
    private record Grid(int x, int width) {
    }

    /**
     * Bounding box of the widgets grouped into one row, grown by include, plus the number of
     * widgets it holds.
     */
    private static final class Row {
        private final int y;
        private int bottom;
        private int left;
        private int right;
        private int count;

        private Row(AbstractWidget widget) {
            this.y = widget.getY();
            this.bottom = widget.getY() + widget.getHeight();
            this.left = widget.getX();
            this.right = widget.getRight();
            this.count = 1;
        }

        private int y() {
            return y;
        }

        private int bottom() {
            return bottom;
        }

        private int width() {
            return right - left;
        }

        private int center() {
            return left + width() / 2;
        }

        private int count() {
            return count;
        }

        private void include(AbstractWidget widget) {
            bottom = Math.max(bottom, widget.getY() + widget.getHeight());
            left = Math.min(left, widget.getX());
            right = Math.max(right, widget.getRight());
            count++;
        }
    }
}
