package com.quavolin.client.config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the Shine screens: lays out and draws a screen at one fixed GUI scale, whatever the
 * player's GUI scale setting is. A subclass calls applyFixedScaleDimensions() first in init(), so
 * width and height are in fixed-scale units. Drawing is scaled from the window's GUI scale to the
 * fixed one, and mouse events are converted before they reach the widgets. Subclasses that hit-test
 * by hand convert raw event coordinates with fixedMouseX/Y and still pass the raw event to super.
 */
public abstract class FixedScaleScreen extends Screen {
    private static final double FIXED_GUI_SCALE = 2.0D;

    /**
     * Fixed-scale units per window GUI unit. Stays 1 until applyFixedScaleDimensions runs, so a
     * subclass that never calls it is drawn and hit-tested as a plain screen.
     */
    private double mouseScale = 1.0D;

    protected FixedScaleScreen(Component title) {
        super(title);
    }

    protected void applyFixedScaleDimensions() {
        var window = Minecraft.getInstance().getWindow();
        double guiScale = window.getGuiScale();
        mouseScale = guiScale > 0.0D ? guiScale / FIXED_GUI_SCALE : 1.0D;
        width = Math.max(1, (int) Math.ceil(window.getWidth() / FIXED_GUI_SCALE));
        height = Math.max(1, (int) Math.ceil(window.getHeight() / FIXED_GUI_SCALE));
    }

    protected double fixedMouseX(double mouseX) {
        return mouseX * mouseScale;
    }

    protected double fixedMouseY(double mouseY) {
        return mouseY * mouseScale;
    }

    @Override
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (mouseScale == 1.0D) {
            super.extractRenderStateWithTooltipAndSubtitles(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }
        // One fixed unit covers FIXED_GUI_SCALE window pixels, one GUI unit covers guiScale pixels.
        float drawScale = (float) (1.0D / mouseScale);
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().scale(drawScale, drawScale);
        super.extractRenderStateWithTooltipAndSubtitles(guiGraphics, (int) fixedMouseX(mouseX), (int) fixedMouseY(mouseY), partialTick);
        guiGraphics.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(toFixed(event), doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(toFixed(event), fixedMouseX(dragX), fixedMouseY(dragY));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toFixed(event));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return super.mouseScrolled(fixedMouseX(mouseX), fixedMouseY(mouseY), horizontalAmount, verticalAmount);
    }

    private MouseButtonEvent toFixed(MouseButtonEvent event) {
        if (mouseScale == 1.0D) {
            return event;
        }
        return new MouseButtonEvent(fixedMouseX(event.x()), fixedMouseY(event.y()), event.buttonInfo());
    }
}
