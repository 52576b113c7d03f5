/*
 * Draws a dismissible notice panel in the bottom-right corner of a screen and handles left clicks
 * on it. render and mouseClicked each rebuild the same layout from the screen size through
 * panelBounds, okBounds and settingsBounds, so the drawn buttons and their hit areas line up
 * without any stored state. Both do nothing while
 * ShineUpgradeMigration.shouldShowClassicModeNotice() is false. Settings dismisses the notice and
 * opens Shine's config screen with the current screen as its parent, while OK and the "x" only
 * dismiss it.
 */
package com.quavolin.client.migration;

import com.quavolin.client.config.ShineConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Dismissible classic-mode upgrade notice with a shortcut to Shine's settings. */
public final class ShineUpgradeNotice {
    /**
     * Layout sizes in GUI pixels; the panel width here is only the upper limit, and panelBounds
     * may narrow it.
     */
    private static final int PANEL_WIDTH = 262;
    private static final int PANEL_HEIGHT = 86;
    private static final int MARGIN = 12;
    private static final int BUTTON_HEIGHT = 18;
    private static final int SETTINGS_WIDTH = 96;
    private static final int OK_WIDTH = 42;

    private ShineUpgradeNotice() {
    }

    public static void render(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (!ShineUpgradeMigration.shouldShowClassicModeNotice()) return;
        Bounds panel = panelBounds(screen.width, screen.height);
        Font font = Minecraft.getInstance().font;

        // Dark translucent background, then a one-pixel border whose top and left edges are light
        // and bottom and right edges dark, giving a raised look.
        guiGraphics.fill(panel.left(), panel.top(), panel.right(), panel.bottom(), 0xD8000000);
        guiGraphics.fill(panel.left(), panel.top(), panel.right(), panel.top() + 1, 0xAAFFFFFF);
        guiGraphics.fill(panel.left(), panel.bottom() - 1, panel.right(), panel.bottom(), 0x66000000);
        guiGraphics.fill(panel.left(), panel.top(), panel.left() + 1, panel.bottom(), 0x66FFFFFF);
        guiGraphics.fill(panel.right() - 1, panel.top(), panel.right(), panel.bottom(), 0x66000000);

        // The close box is 12x12, inset 17 from the right edge and 5 from the top; mouseClicked
        // builds the same box, so both places must change together.
        int closeLeft = panel.right() - 17;
        int closeTop = panel.top() + 5;
        boolean closeHovered = mouseX >= closeLeft && mouseX < closeLeft + 12 && mouseY >= closeTop && mouseY < closeTop + 12;
        guiGraphics.text(font, "x", closeLeft + 4, closeTop + 2, closeHovered ? 0xFFFFFFFF : 0xFFBDBDBD);

        guiGraphics.text(font, Component.translatable("shine.upgrade_notice.title"), panel.left() + 10, panel.top() + 8, 0xFFFFF3C4);
        guiGraphics.text(font, Component.translatable("shine.upgrade_notice.line1"), panel.left() + 10, panel.top() + 24, 0xFFE6E6E6);
        guiGraphics.text(font, Component.translatable("shine.upgrade_notice.line2"), panel.left() + 10, panel.top() + 36, 0xFFE6E6E6);
        guiGraphics.text(font, Component.translatable("shine.upgrade_notice.line3"), panel.left() + 10, panel.top() + 48, 0xFFBDBDBD);

        Bounds ok = okBounds(panel);
        Bounds settings = settingsBounds(panel);
        drawButton(guiGraphics, font, settings, Component.translatable("shine.upgrade_notice.settings"), settings.contains(mouseX, mouseY));
        drawButton(guiGraphics, font, ok, Component.translatable("shine.upgrade_notice.ok"), ok.contains(mouseX, mouseY));
    }

    public static boolean mouseClicked(Screen screen, MouseButtonEvent event) {
        if (!ShineUpgradeMigration.shouldShowClassicModeNotice()) return false;
        // Only button 0 (the primary button) is handled; any other button returns false.
        if (event.button() != 0) return false;
        // Event coordinates are doubles and are truncated toward zero to match the integer layout.
        int mouseX = (int) event.x();
        int mouseY = (int) event.y();
        Bounds panel = panelBounds(screen.width, screen.height);
        Bounds ok = okBounds(panel);
        Bounds settings = settingsBounds(panel);
        Bounds close = new Bounds(panel.right() - 17, panel.top() + 5, 12, 12);
        // Settings is tested first; it also dismisses the notice before switching screens.
        if (settings.contains(mouseX, mouseY)) {
            ShineUpgradeMigration.dismissClassicModeNotice();
            Minecraft.getInstance().gui.setScreen(ShineConfigScreen.create(screen));
            return true;
        }
        if (ok.contains(mouseX, mouseY) || close.contains(mouseX, mouseY)) {
            ShineUpgradeMigration.dismissClassicModeNotice();
            return true;
        }
        // A click on empty panel space counts as handled, and a click outside the panel returns
        // false.
        return panel.contains(mouseX, mouseY);
    }

    private static void drawButton(GuiGraphicsExtractor guiGraphics, Font font, Bounds bounds, Component label, boolean hovered) {
        int fill = hovered ? 0xFF4B4B4B : 0xFF303030;
        int border = hovered ? 0xFFFFFFFF : 0xFF777777;
        guiGraphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), fill);
        guiGraphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.top() + 1, border);
        guiGraphics.fill(bounds.left(), bounds.bottom() - 1, bounds.right(), bounds.bottom(), border);
        guiGraphics.fill(bounds.left(), bounds.top(), bounds.left() + 1, bounds.bottom(), border);
        guiGraphics.fill(bounds.right() - 1, bounds.top(), bounds.right(), bounds.bottom(), border);
        // Centres the label horizontally: an OK button 42 wide with a label 12 wide draws it at
        // left + 15; the top offset of 5 roughly centres the text in the 18-pixel height.
        guiGraphics.text(font, label, bounds.left() + (bounds.width() - font.width(label)) / 2, bounds.top() + 5, 0xFFFFFFFF);
    }

    private static Bounds panelBounds(int screenWidth, int screenHeight) {
        // Width is min(262, max(190, screenWidth - 24)), so a 320-wide screen gets 262 and a
        // 200-wide screen gets 190.
        int width = Math.min(PANEL_WIDTH, Math.max(190, screenWidth - MARGIN * 2));
        int height = PANEL_HEIGHT;
        // Right- and bottom-aligned with a 12-pixel margin, never above or left of 12: a 320x240
        // screen gives left 46 and top 142.
        int left = Math.max(MARGIN, screenWidth - width - MARGIN);
        int top = Math.max(MARGIN, screenHeight - height - MARGIN);
        return new Bounds(left, top, width, height);
    }

    private static Bounds okBounds(Bounds panel) {
        // The button sits 8 above the panel bottom and 10 in from its right edge; for the 320x240
        // panel (right 308, bottom 228) OK is at (256, 202).
        int top = panel.bottom() - BUTTON_HEIGHT - 8;
        return new Bounds(panel.right() - OK_WIDTH - 10, top, OK_WIDTH, BUTTON_HEIGHT);
    }

    private static Bounds settingsBounds(Bounds panel) {
        Bounds ok = okBounds(panel);
        // Placed 6 pixels left of OK on the same row: with OK at left 256, Settings starts at 154.
        return new Bounds(ok.left() - SETTINGS_WIDTH - 6, ok.top(), SETTINGS_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * Rectangle with half-open edges: right() and bottom() are exclusive, so contains accepts left
     * to right - 1 and top to bottom - 1.
     */
    private record Bounds(int left, int top, int width, int height) {
        private int right() {
            return left + width;
        }

        private int bottom() {
            return top + height;
        }

        private boolean contains(int x, int y) {
            return x >= left && x < right() && y >= top && y < bottom();
        }
    }
}
