/*
 * Puts a one-time acknowledgement screen in front of another screen. gate returns the destination
 * directly once ShineUpgradeMigration reports acceptance; otherwise it wraps the supplier in
 * AcknowledgementScreen, so the destination is only built when it is about to be shown. That
 * screen ignores Escape and has a single continue button, which stores acceptance and then
 * switches to the supplied screen. Its layout is a centred Panel recomputed from the current
 * screen size in init and in both extract methods, so a resize keeps everything aligned.
 */
package com.quavolin.client.migration;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ShineMenuAcknowledgement {
    private ShineMenuAcknowledgement() {
    }

    public static Screen gate(Supplier<Screen> destination) {
        // A null supplier fails here even when acceptance is already stored.
        Objects.requireNonNull(destination, "destination");
        if (ShineUpgradeMigration.isShineMenuAcknowledgementAccepted()) {
            return destination.get();
        }

        return new AcknowledgementScreen(destination);
    }

    private static final class AcknowledgementScreen extends Screen {
        private static final int PANEL_MAX_WIDTH = 480;
        private static final int PANEL_HEIGHT = 178;
        private static final int SCREEN_MARGIN = 18;
        private static final int BUTTON_WIDTH = 164;
        private static final int BUTTON_HEIGHT = 22;
        private static final float TITLE_SCALE = 1.32F;
        private static final float MESSAGE_SCALE = 1.18F;
        /**
         * Shared by the wrapped text and the narration so both say the same thing.
         */
        private static final Component MESSAGE = Component.translatable("shine.menu_acknowledgement.message");

        private final Supplier<Screen> destination;

        private AcknowledgementScreen(Supplier<Screen> destination) {
            super(Component.translatable("shine.menu_acknowledgement.title"));
            this.destination = destination;
        }

        @Override
        protected void init() {
            // Centres the button horizontally, 17 pixels above the panel bottom. With a height of
            // 240 the panel spans 31 to 209, so the button's top is 209 - 22 - 17 = 170.
            Panel panel = panel();
            Button continueButton = Button.builder(
                Component.translatable("shine.menu_acknowledgement.continue").withStyle(ChatFormatting.BOLD),
                button -> accept()
            ).bounds(width / 2 - BUTTON_WIDTH / 2, panel.bottom() - BUTTON_HEIGHT - 17, BUTTON_WIDTH, BUTTON_HEIGHT).build();
            addRenderableWidget(continueButton);
            // Focuses the only button so keyboard activation reaches it without navigation.
            setInitialFocus(continueButton);
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractBackground(graphics, mouseX, mouseY, partialTick);
            // Darkens the whole screen over the default background before the panel is drawn on
            // top.
            graphics.fill(0, 0, width, height, 0xA8000000);

            Panel panel = panel();
            graphics.fill(panel.left(), panel.top(), panel.right(), panel.bottom(), 0xF2141820);
            // A 2-pixel accent strip across the top, followed by 1-pixel borders on the bottom,
            // left and right edges.
            graphics.fill(panel.left(), panel.top(), panel.right(), panel.top() + 2, 0xFF73D7FF);
            graphics.fill(panel.left(), panel.bottom() - 1, panel.right(), panel.bottom(), 0xFF27313D);
            graphics.fill(panel.left(), panel.top(), panel.left() + 1, panel.bottom(), 0xFF27313D);
            graphics.fill(panel.right() - 1, panel.top(), panel.right(), panel.bottom(), 0xFF27313D);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);

            Panel panel = panel();
            // The title's centre sits 20 pixels below the panel top, scaled by TITLE_SCALE.
            centeredScaledText(graphics, title, panel.top() + 20, 0xFFFFF3C4, TITLE_SCALE);

            // Wrap width in unscaled units, leaving 54 pixels of side padding and never below 120.
            // For a 480-wide panel this is (480 - 54) / 1.18 = 361.
            int logicalWidth = Math.max(120, (int) ((panel.width() - 54) / MESSAGE_SCALE));
            List<FormattedCharSequence> lines = font.split(MESSAGE, logicalWidth);
            // Positions are divided by the scale because the pushed pose multiplies them back; a
            // width of 854 gives round(427 / 1.18) = 362.
            int logicalCenterX = Math.round(width / 2.0F / MESSAGE_SCALE);
            int logicalY = Math.round((panel.top() + 57) / MESSAGE_SCALE);

            graphics.pose().pushMatrix();
            graphics.pose().scale(MESSAGE_SCALE, MESSAGE_SCALE);
            // 12 units of line spacing become about 14 screen pixels after scaling.
            for (int line = 0; line < lines.size(); line++) {
                graphics.centeredText(font, lines.get(line), logicalCenterX, logicalY + line * 12, 0xFFF0F3F7);
            }
            graphics.pose().popMatrix();
        }

        @Override
        public Component getNarrationMessage() {
            // Narration reads the title, then the message.
            return Component.empty().append(title).append(". ").append(MESSAGE);
        }

        @Override
        public boolean shouldCloseOnEsc() {
            // With Escape disabled, the continue button is the only way past this screen.
            return false;
        }

        /**
         * Acceptance is stored before the destination is built, so any later gate call passes
         * straight through.
         */
        private void accept() {
            ShineUpgradeMigration.markShineMenuAcknowledgementAccepted();
            Minecraft.getInstance().setScreenAndShow(destination.get());
        }

        /**
         * Pushes a scaled pose and divides the centre and Y by the scale, so the text lands at the
         * given screen coordinates.
         */
        private void centeredScaledText(GuiGraphicsExtractor graphics, Component text, int y, int color, float scale) {
            graphics.pose().pushMatrix();
            graphics.pose().scale(scale, scale);
            graphics.centeredText(font, text, Math.round(width / 2.0F / scale), Math.round(y / scale), color);
            graphics.pose().popMatrix();
        }

        private Panel panel() {
            // Width is the screen minus both margins, limited to between 240 and 480, so it stays
            // 240 even on narrower screens; a width of 300 gives 264.
            int panelWidth = Math.min(PANEL_MAX_WIDTH, Math.max(240, width - SCREEN_MARGIN * 2));
            // Height follows the same rule between 150 and PANEL_HEIGHT.
            int panelHeight = Math.min(PANEL_HEIGHT, Math.max(150, height - SCREEN_MARGIN * 2));
            return new Panel((width - panelWidth) / 2, (height - panelHeight) / 2, panelWidth, panelHeight);
        }

        private record Panel(int left, int top, int width, int height) {
            private int right() {
                return left + width;
            }

            private int bottom() {
                return top + height;
            }
        }
    }
}
