/*
 * Edits the three vanilla directional-shading flags on a copy of the current shading config. Each
 * toggle flips a flag on that copy and relabels its own button. Done saves the copy and applies
 * the difference from the snapshot taken at construction. Cancel returns to the parent and never
 * touches ShadingConfigManager. Button labels are inverted relative to the stored fields: "Remove
 * ... ON" means the matching shading-enabled field is false.
 */
package com.quavolin.client.config;

import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// Configuration screen for removing vanilla block, cloud, and entity shading.
public final class ShadingConfigScreen extends FixedScaleScreen {
    private final Screen parent;

    /**
     * Snapshot taken when the screen is built; saveAndClose compares against it, so the applied
     * changes cover every edit made during this screen's lifetime.
     */
    private final ShadingConfig original;

    private final ShadingConfig editing;

    /**
     * Kept as fields only so reset can relabel all three buttons after rewriting the flags.
     */
    private Button blockButton;

    private Button cloudButton;

    private Button entityButton;

    private ShadingConfigScreen(Screen parent) {
        super(Component.literal("Vanilla Shading Removal"));
        this.parent = parent;
        this.original = ShadingConfigManager.get();
        this.editing = this.original.copy();
    }

    public static Screen create(Screen parent) {
        return new ShadingConfigScreen(parent);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        int buttonWidth = Math.min(300, Math.max(190, this.width / 3));
        int x = (this.width - buttonWidth) / 2;
        // Kept at 58 or below it so the buttons stay under the header text at y = 22 to 50.
        // Example: with a height of 240, 240 / 2 - 64 = 56 becomes 58, the toggles land at 58, 82
        // and 106, Reset at 138, and Done/Cancel at 170.
        int y = Math.max(58, this.height / 2 - 64);
        int gap = 24;
        this.blockButton = addRenderableWidget(Button.builder(blockLabel(), button -> {
            this.editing.blockShadingEnabled = !this.editing.blockShadingEnabled;
            button.setMessage(blockLabel());
        }).bounds(x, y, buttonWidth, 20).build());
        this.cloudButton = addRenderableWidget(Button.builder(cloudLabel(), button -> {
            this.editing.cloudShadingEnabled = !this.editing.cloudShadingEnabled;
            button.setMessage(cloudLabel());
        }).bounds(x, y + gap, buttonWidth, 20).build());
        this.entityButton = addRenderableWidget(
                Button.builder(entityLabel(), button -> {
                    this.editing.entityShadingEnabled = !this.editing.entityShadingEnabled;
                    button.setMessage(entityLabel());
                }).bounds(x, y + gap * 2, buttonWidth, 20).build()
        );
        addRenderableWidget(Button.builder(Component.literal("Reset"), button -> reset())
                .bounds(x, y + gap * 3 + 8, buttonWidth, 20)
                .build());
        // Done and Cancel split the button width around an 8-pixel gap; with a width of 190, each
        // is (190 - 8) / 2 = 91.
        int half = (buttonWidth - 8) / 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(x, y + gap * 4 + 16, half, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(x + half + 8, y + gap * 4 + 16, half, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 22, -1);
        guiGraphics.centeredText(
                this.font,
                "Removes Minecraft's built-in directional shading.",
                this.width / 2,
                38,
                -4342339
        );
        guiGraphics.centeredText(
                this.font,
                "ON means Shine removes it; this is not a shader-pack effect.",
                this.width / 2,
                50,
                -6313291
        );
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    private void saveAndClose() {
        // Saves first, then applies the changes between the construction snapshot and the edited
        // copy, then leaves the screen.
        ShadingConfigManager.setAndSave(this.editing);
        ShadingConfigManager.applyChangesBetween(this.original, this.editing);
        onClose();
    }

    /**
     * Copies only the three flags from a fresh defaults object into the edited copy and relabels
     * the buttons; nothing is saved until Done.
     */
    private void reset() {
        ShadingConfig defaults = ShadingConfig.defaults();
        this.editing.blockShadingEnabled = defaults.blockShadingEnabled;
        this.editing.cloudShadingEnabled = defaults.cloudShadingEnabled;
        this.editing.entityShadingEnabled = defaults.entityShadingEnabled;
        this.blockButton.setMessage(blockLabel());
        this.cloudButton.setMessage(cloudLabel());
        this.entityButton.setMessage(entityLabel());
    }

    private Component blockLabel() {
        // Passes the negated field, so the label reads ON when block shading is disabled.
        return Component.literal("Remove Block Shading: " + onOff(!this.editing.blockShadingEnabled));
    }

    private Component cloudLabel() {
        return Component.literal("Remove Cloud Shading: " + onOff(!this.editing.cloudShadingEnabled));
    }

    private Component entityLabel() {
        return Component.literal("Remove Entity Shading: " + onOff(!this.editing.entityShadingEnabled));
    }

    private static String onOff(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }
}
