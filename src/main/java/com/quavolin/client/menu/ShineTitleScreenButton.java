/*
 * Adds a square icon button to the title screen that opens the settings screen, and keeps it
 * beside the row of small icon buttons there. add puts the button into the screen's live widget
 * list and registers a before-extract listener that re-runs placeButton each frame while the
 * button is still in that list. placeButton picks a row Y with findIconRowY and a starting X with
 * findPreferredX. It then steps left, and then right, in strides of BUTTON_SIZE + BUTTON_GAP until
 * isFree finds a spot that overlaps no visible widget. The nested button draws the standard button
 * sprite with the logo centred on it.
 */
package com.quavolin.client.menu;

import com.quavolin.client.config.ShineConfigScreen;
import com.quavolin.client.config.ShineInterfaceConfig;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ShineTitleScreenButton {
    /**
     * The texture is LOGO_TEXTURE_SIZE square and is drawn whole, scaled down to ICON_SIZE.
     */
    private static final Identifier LOGO_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_33x33_02.png");
    private static final int LOGO_TEXTURE_SIZE = 33;
    private static final int BUTTON_SIZE = 20;
    private static final int BUTTON_GAP = 4;
    private static final int SCREEN_MARGIN = 4;
    private static final int ICON_SIZE = 16;
    /**
     * Used only when no icon row is found: for a screen height of 240 the fallback row is 240 / 4
     * + 120 = 180, which stays under the 240 - 4 - 20 = 216 cap.
     */
    private static final int DEFAULT_ICON_ROW_OFFSET = 120;

    private ShineTitleScreenButton() {
    }

    public static void add(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
        // Any other screen, or the option being off, leaves the widget list untouched.
        if (!(screen instanceof TitleScreen) || !ShineInterfaceConfig.showMainMenuButton()) {
            return;
        }

        // Starts at 0,0 because placeButton sets the real position before the button is added, and
        // a click opens the config screen with this title screen passed in.
        ShineIconButton button = new ShineIconButton(0, 0, clicked -> client.gui.setScreen(ShineConfigScreen.createLastVisited(screen)));
        // The live widget list is re-checked before every frame, so the button
        // moves out of the way of widgets added after this point.
        List<AbstractWidget> buttons = Screens.getWidgets(screen);
        placeButton(button, buttons, scaledWidth, scaledHeight);
        buttons.add(button);

        // Uses the active screen's current size, so a resize moves the button. The contains check
        // stops repositioning once the widget list no longer holds this button.
        ScreenEvents.beforeExtract(screen).register((activeScreen, guiGraphics, mouseX, mouseY, tickDelta) -> {
            if (buttons.contains(button)) {
                placeButton(button, buttons, activeScreen.width, activeScreen.height);
            }
        });
    }

    private static void placeButton(ShineIconButton button, List<AbstractWidget> buttons, int screenWidth, int screenHeight) {
        int rowY = findIconRowY(buttons, screenHeight, button);
        int preferredX = findPreferredX(buttons, rowY, screenWidth, button);
        // Rightmost X that keeps the button SCREEN_MARGIN from the right edge, never below
        // SCREEN_MARGIN; for a width of 320 this is 320 - 4 - 20 = 296.
        int maxX = Math.max(SCREEN_MARGIN, screenWidth - SCREEN_MARGIN - BUTTON_SIZE);
        // Clamps the preferred X into [SCREEN_MARGIN, maxX].
        int startX = Math.min(Math.max(preferredX, SCREEN_MARGIN), maxX);

        // Searches leftwards first in 24-pixel strides. From startX 200 the candidates are 200,
        // 176, …, 8, and the next one, -16, ends the loop.
        for (int x = startX; x >= SCREEN_MARGIN; x -= BUTTON_SIZE + BUTTON_GAP) {
            if (isFree(buttons, button, x, rowY)) {
                button.moveTo(x, rowY);
                return;
            }
        }

        // Then searches rightwards, starting one stride past startX because startX itself was
        // already tested.
        for (int x = startX + BUTTON_SIZE + BUTTON_GAP; x <= maxX; x += BUTTON_SIZE + BUTTON_GAP) {
            if (isFree(buttons, button, x, rowY)) {
                button.moveTo(x, rowY);
                return;
            }
        }

        // No free slot on the row: the button is parked at maxX even if it overlaps something.
        button.moveTo(maxX, rowY);
    }

    /**
     * For each likely icon, counts likely icons within 2 pixels of its Y, itself included, and
     * keeps the Y with the highest count. Ties go to the lower row on screen (larger Y). With
     * icons at 180, 181, 180 and 220, the first three each count 3, so the result is 181.
     */
    private static int findIconRowY(List<AbstractWidget> buttons, int screenHeight, AbstractWidget self) {
        int bestY = Integer.MIN_VALUE;
        int bestCount = 0;
        for (AbstractWidget candidate : buttons) {
            if (candidate == self || !isLikelyTitleIcon(candidate, screenHeight)) {
                continue;
            }

            int count = 0;
            for (AbstractWidget other : buttons) {
                if (other == self || !isLikelyTitleIcon(other, screenHeight)) {
                    continue;
                }
                if (Math.abs(other.getY() - candidate.getY()) <= 2) {
                    count++;
                }
            }
            if (count > bestCount || (count == bestCount && candidate.getY() > bestY)) {
                bestY = candidate.getY();
                bestCount = count;
            }
        }

        // MIN_VALUE still set means no widget qualified as an icon.
        if (bestY != Integer.MIN_VALUE) {
            return bestY;
        }

        // Fallback row, clamped between the top margin and the last Y where the button fits above
        // the bottom margin.
        return Math.min(screenHeight - SCREEN_MARGIN - BUTTON_SIZE, Math.max(SCREEN_MARGIN, screenHeight / 4 + DEFAULT_ICON_ROW_OFFSET));
    }

    /**
     * Returns BUTTON_GAP past the right edge of the rightmost small button on the row. With none,
     * it returns 128 right of centre, e.g. 427 / 2 + 128 = 341.
     */
    private static int findPreferredX(List<AbstractWidget> buttons, int rowY, int screenWidth, AbstractWidget self) {
        int rightmost = Integer.MIN_VALUE;
        for (AbstractWidget button : buttons) {
            if (button == self || !isSmallButtonOnRow(button, rowY)) {
                continue;
            }
            rightmost = Math.max(rightmost, button.getRight());
        }

        if (rightmost != Integer.MIN_VALUE) {
            return rightmost + BUTTON_GAP;
        }

        return screenWidth / 2 + 128;
    }

    /**
     * A visible widget no larger than 26 in either dimension and not in the top quarter of the
     * screen counts as an icon.
     */
    private static boolean isLikelyTitleIcon(AbstractWidget widget, int screenHeight) {
        return widget.visible
            && widget.getWidth() <= 26
            && widget.getHeight() <= 26
            && widget.getY() >= screenHeight / 4;
    }

    /**
     * Same size test as isLikelyTitleIcon, but matches widgets within 2 pixels of the given row
     * instead of testing the screen position.
     */
    private static boolean isSmallButtonOnRow(AbstractWidget widget, int rowY) {
        return widget.visible
            && widget.getWidth() <= 26
            && widget.getHeight() <= 26
            && Math.abs(widget.getY() - rowY) <= 2;
    }

    /**
     * Each visible widget is grown by 1 pixel on every side before the test, so a free spot keeps
     * at least a 1-pixel gap. Hidden widgets and the button itself are ignored.
     */
    private static boolean isFree(List<AbstractWidget> buttons, AbstractWidget self, int x, int y) {
        for (AbstractWidget other : buttons) {
            if (other == self || !other.visible) {
                continue;
            }
            if (intersects(x, y, BUTTON_SIZE, BUTTON_SIZE, other.getX() - 1, other.getY() - 1, other.getWidth() + 2, other.getHeight() + 2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not intersect.
     */
    private static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }

    /**
     * The translated label serves as both the narration text and the tooltip.
     */
    private static final class ShineIconButton extends Button {
        private ShineIconButton(int x, int y, OnPress onPress) {
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, Component.translatable("shine.menu_button.settings"), onPress, DEFAULT_NARRATION);
            setTooltip(Tooltip.create(Component.translatable("shine.menu_button.settings")));
        }

        private void moveTo(int x, int y) {
            setX(x);
            setY(y);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            extractDefaultSprite(guiGraphics);
            // Centres the icon: (20 - 16) / 2 = 2 pixels of inset on each side.
            int iconX = getX() + (getWidth() - ICON_SIZE) / 2;
            int iconY = getY() + (getHeight() - ICON_SIZE) / 2;
            RenderPipeline pipeline = RenderPipelines.GUI_TEXTURED;
            guiGraphics.blit(
                pipeline,
                LOGO_TEXTURE,
                iconX,
                iconY,
                0.0F,
                0.0F,
                ICON_SIZE,
                ICON_SIZE,
                LOGO_TEXTURE_SIZE,
                LOGO_TEXTURE_SIZE,
                LOGO_TEXTURE_SIZE,
                LOGO_TEXTURE_SIZE
            );
        }
    }
}
