package com.quavolin.client.config;

import com.quavolin.BloomMod;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

/**
 * Configuration screen with a preset panel, animated feature buttons and toggles, and three
 * hoverable footer links. presetStudioMode changes some button labels and hides the edit-layer
 * buttons when no edit layer is selected.
 */
public final class ShineConfigScreen extends FixedScaleScreen {
    private static final Identifier LOGO_PARTICLE_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_33x33_02.png");
    private static final Identifier DISCORD_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/discord_logo.png");
    private static final Identifier KOFI_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/kofi_icon.png");
    private static final Path PRESET_DIR = FabricLoader.getInstance().getConfigDir().resolve("shine_presets");
    private final boolean presetStudioMode;
    private final List<AnimatedButton> animatedButtons = new ArrayList<>();
    private final List<FeatureButton> featureButtons = new ArrayList<>();
    private final List<FeatureToggle> featureToggles = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetEntries = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
    private final RandomSource logoRandom = RandomSource.create();
    private float ticks;
    private float creditHoverProgress;
    private float discordHoverProgress;
    private float kofiHoverProgress;
    private float nextCreditParticleTick;
    private float nextDiscordParticleTick;
    private float nextKofiParticleTick;
    private boolean creditWasHovered;
    private boolean discordWasHovered;
    private boolean kofiWasHovered;
    private int selectedPreset;
    private int previousPreset;
    private int presetTransitionTicks;
    private int presetSelectionPulseTicks;
    private int presetTransitionDirection = 1;
    private int presetX;
    private int presetY;
    private int presetWidth;
    private int presetHeight;
    private int applyMessageTicks;
    private String applyMessage = "Applied";
    private Button applyPresetButton;
    private Button undoPresetApplyButton;
    private Button clearPresetStackButton;
    private Button presetExclusionsButton;
    private Button renameEditLayerButton;
    private Button deleteEditLayerButton;
    private Button toggleAllFeaturesButton;

    /**
     * Draws the preset panel title, the selected preset's details and any pending apply message.
     * During a preset change it draws the old and new entries sliding and cross-fading.
     */
    private void renderPresetText(GuiGraphicsExtractor guiGraphics) {
        float panelAlpha = presetEntranceProgress();
        guiGraphics.centeredText(this.font, "Presets", this.width / 2, this.presetY + 6, alphaColor(0xFFFFFFFF, panelAlpha));
        // The clip box starts 17 px down so sliding text stays below the "Presets" title at +6. It
        // is inset 2 px on the other edges so it stays inside the panel border.
        guiGraphics.enableScissor(this.presetX + 2, this.presetY + 17, this.presetX + this.presetWidth - 2, this.presetY + this.presetHeight - 2);
        if (this.presetTransitionTicks > 0) {
            // The 12 here must match the presetTransitionTicks value set in cyclePreset, or the
            // slide ends early or jumps. Example: 6 ticks left gives progress 0.5.
            float progress = 1.0F - this.presetTransitionTicks / 12.0F;
            float eased = easeOutCubic(Mth.clamp(progress, 0.0F, 1.0F));
            // Slide distance is a quarter of the panel width, capped at 80 px. A 200 px panel
            // slides 50 px, a 400 px panel 80 px.
            int travel = Math.min(80, this.presetWidth / 4);
            // The new entry starts one travel distance away on the side of the cycle direction and
            // ends at 0. The old entry starts at 0 and leaves by the same distance in the opposite
            // direction. With direction +1 the new entry comes in from the right.
            int currentOffset = Math.round((1.0F - eased) * travel * this.presetTransitionDirection);
            int previousOffset = Math.round(-eased * travel * this.presetTransitionDirection);
            // The old and new alphas always add up to panelAlpha, so the cross-fade never flashes
            // brighter than the panel.
            drawPresetDetails(guiGraphics, previousPresetEntry(), previousOffset, panelAlpha * (1.0F - eased));
            drawPresetDetails(guiGraphics, selectedPresetEntry(), currentOffset, panelAlpha * eased);
        } else {
            drawPresetDetails(guiGraphics, selectedPresetEntry(), 0, panelAlpha);
        }
        guiGraphics.disableScissor();
        if (this.applyMessageTicks > 0) {
            guiGraphics.centeredText(this.font, this.applyMessage, this.width / 2, this.presetY + this.presetHeight + 28, 0xFFAAFFAA);
        }
    }

    private void drawPresetDetails(GuiGraphicsExtractor guiGraphics, ShinePresetLibrary.Entry preset, int xOffset, float alpha) {
        // A null entry draws nothing. This covers an empty preset list and a missing previous
        // entry.
        if (preset == null) {
            return;
        }
        boolean valid = preset.valid();
        // Invalid presets use red tones, and their description line shows the validation summary
        // instead.
        guiGraphics.centeredText(this.font, preset.name(), this.width / 2 + xOffset, this.presetY + 19, alphaColor(valid ? 0xFFFFF3C4 : 0xFFFFB3B3, alpha));
        String description = valid ? trimToWidth(preset.description(), this.presetWidth - 18) : trimToWidth(preset.validationSummary(), this.presetWidth - 18);
        guiGraphics.centeredText(this.font, description, this.width / 2 + xOffset, this.presetY + 33, alphaColor(valid ? 0xFFBDBDBD : 0xFFFF8F8F, alpha));

        String authorLine = presetAuthorLine(preset);
        if (!authorLine.isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(authorLine, this.presetWidth - 18), this.width / 2 + xOffset, this.presetY + 47, alphaColor(0xFF9FAAB5, alpha));
        }
        // The yellow detail line appears only for invalid presets that have a non-blank detail.
        if (!valid && !preset.validationDetail().isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(preset.validationDetail(), this.presetWidth - 18), this.width / 2 + xOffset, this.presetY + 61, alphaColor(0xFFFFD66B, alpha));
        }
    }

    /**
     * Built-in and local presets show only "By author", or nothing without an author. Other
     * sources and every invalid preset also show the source line. A null or blank author leaves
     * just the source.
     */
    private String presetAuthorLine(ShinePresetLibrary.Entry preset) {
        if (preset == null) {
            return "";
        }
        String source = presetSourceLine(preset);
        String author = preset.author() == null ? "" : preset.author().trim();
        if (!preset.valid()) {
            return author.isBlank() ? source : "By " + author + " | " + source;
        }
        if (preset.sourceKind() == ShinePresetLibrary.SourceKind.BUILT_IN || preset.sourceKind() == ShinePresetLibrary.SourceKind.LOCAL) {
            return author.isBlank() ? "" : "By " + author;
        }
        return author.isBlank() ? source : "By " + author + " | " + source;
    }

    private void renderCredit(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = creditX();
        int y = creditY();
        boolean hovered = isCreditHovered(mouseX, mouseY);
        creditHoverProgress = updateHoverProgress(creditHoverProgress, hovered);

        // Sends a burst of 6 particles on the first frame of a hover.
        if (hovered && !creditWasHovered) {
            spawnCreditParticles(6, 0.9F, false);
        }
        // While the hover lasts, 1–2 more particles are spawned every 4–8 ticks, timed by
        // nextCreditParticleTick.
        if (hovered && this.ticks >= nextCreditParticleTick) {
            spawnCreditParticles(1 + logoRandom.nextInt(2), 0.62F, false);
            nextCreditParticleTick = this.ticks + 4.0F + logoRandom.nextFloat() * 4.0F;
        }
        // This must be updated after the entry check above, or the entry burst would fire every
        // frame.
        creditWasHovered = hovered;

        int baseColor = hovered ? 0xFFFFF3C4 : 0xFFAAAAAA;
        float scale = footerHoverScale(creditHoverProgress);
        float centerX = x + this.font.width("Made by Quillfern") * 0.5F;
        float centerY = y + 5.0F;
        // Translate to the centre, scale, then translate back, so the text grows about its own
        // centre. Changing this order moves the text instead of scaling it in place.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(centerX, centerY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.pose().translate(-centerX, -centerY);
        drawFancyText(guiGraphics, "Made by Quillfern", x, y, mouseX, mouseY, baseColor);
        guiGraphics.pose().popMatrix();
        // The tooltip is drawn after popMatrix so it is not affected by the hover scale.
        if (hovered) {
            drawTooltipPanel(guiGraphics, "Quillfern's website", mouseX + 8, mouseY - 20);
        }
    }

    private void renderDiscordInvite(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = discordX();
        int y = discordY();
        boolean hovered = isDiscordHovered(mouseX, mouseY);
        discordHoverProgress = updateHoverProgress(discordHoverProgress, hovered);

        // The invite uses a 7-particle entry burst, then the same 4–8 tick trickle as the credit.
        if (hovered && !discordWasHovered) {
            spawnDiscordParticles(7, 0.9F, false);
        }
        if (hovered && this.ticks >= nextDiscordParticleTick) {
            spawnDiscordParticles(1 + logoRandom.nextInt(2), 0.62F, false);
            nextDiscordParticleTick = this.ticks + 4.0F + logoRandom.nextFloat() * 4.0F;
        }
        discordWasHovered = hovered;

        int textWidth = discordTextWidth();
        // The icon sits 8 px right of the text and 5 px higher. This matches discordWidth(): text
        // + 8 + 18.
        int logoX = x + textWidth + 8;
        int logoY = y - 5;
        int color = hovered ? 0xFFBFC8FF : 0xFFAAAAAA;
        float scale = footerHoverScale(discordHoverProgress);
        float centerX = x + discordWidth() * 0.5F;
        float centerY = y + 4.0F;
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(centerX, centerY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.pose().translate(-centerX, -centerY);
        drawFancyText(guiGraphics, "Join the discord!", x, y, mouseX, mouseY, color);
        drawDiscordIcon(guiGraphics, logoX, logoY, hovered);
        guiGraphics.pose().popMatrix();
    }

    private void renderKofiSupport(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = kofiX();
        int y = kofiY();
        boolean hovered = isKofiHovered(mouseX, mouseY);
        kofiHoverProgress = updateHoverProgress(kofiHoverProgress, hovered);

        if (hovered && !kofiWasHovered) {
            spawnKofiParticles(7, 0.9F, false);
        }
        if (hovered && this.ticks >= nextKofiParticleTick) {
            spawnKofiParticles(1 + logoRandom.nextInt(2), 0.62F, false);
            nextKofiParticleTick = this.ticks + 4.0F + logoRandom.nextFloat() * 4.0F;
        }
        kofiWasHovered = hovered;

        // The text starts after the 18 px icon and an 8 px gap. This matches kofiWidth().
        int textX = x + 18 + 8;
        int logoY = y - 5;
        int color = hovered ? 0xFFFFC4CF : 0xFFAAAAAA;
        float scale = footerHoverScale(kofiHoverProgress);
        float centerX = x + kofiWidth() * 0.5F;
        float centerY = y + 4.0F;
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(centerX, centerY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.pose().translate(-centerX, -centerY);
        drawKofiIcon(guiGraphics, x, logoY, hovered);
        drawFancyText(guiGraphics, "Support me on Ko-fi", textX, y, mouseX, mouseY, color);
        guiGraphics.pose().popMatrix();
    }

    /**
     * The scale is 1 plus 0.08 times the eased progress. An eased value of 0.5 gives 1.04.
     */
    private float footerHoverScale(float progress) {
        return 1.0F + easeOutCubic(progress) * 0.08F;
    }

    /**
     * The particle area covers the credit text, from 4 px above it, 16 px tall. A click burst uses
     * larger spread values than a hover.
     */
    private void spawnCreditParticles(int count, float force, boolean clickBurst) {
        int x = creditX();
        int y = creditY();
        spawnIconParticles(
                x,
                y - 4,
                this.font.width("Made by Quillfern"),
                16.0F,
                LOGO_PARTICLE_TEXTURE,
                33,
                count,
                force,
                clickBurst,
                clickBurst ? 6.0F : 4.5F,
                clickBurst ? 6.0F : 3.8F
        );
    }

    private void spawnDiscordParticles(int count, float force, boolean clickBurst) {
        int x = discordX();
        int y = discordY();
        spawnIconParticles(
                x,
                y - 7,
                discordWidth(),
                20.0F,
                DISCORD_TEXTURE,
                16,
                count,
                force,
                clickBurst,
                clickBurst ? 5.0F : 3.8F,
                clickBurst ? 5.5F : 3.2F
        );
    }

    private void spawnKofiParticles(int count, float force, boolean clickBurst) {
        int x = kofiX();
        int y = kofiY();
        spawnIconParticles(
                x,
                y - 7,
                kofiWidth(),
                20.0F,
                KOFI_TEXTURE,
                16,
                count,
                force,
                clickBurst,
                clickBurst ? 5.0F : 3.8F,
                clickBurst ? 5.5F : 3.2F
        );
    }

    private void drawDiscordIcon(GuiGraphicsExtractor guiGraphics, int x, int y, boolean hovered) {
        if (hovered) {
            // The glow alpha oscillates over 0.22 ± 0.08, so between 0.14 and 0.30.
            float pulse = 0.22F + Mth.sin(this.ticks * 0.22F) * 0.08F;
            guiGraphics.fill(x - 3, y - 3, x + 18 + 3, y + 18 + 3, alphaColor(0xFF5865F2, pulse));
        }
        // The 16×16 texture is stretched to 18×18 to fill the icon slot.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DISCORD_TEXTURE, x, y, 0.0F, 0.0F, 18, 18, 16, 16, 16, 16);
    }

    private void drawKofiIcon(GuiGraphicsExtractor guiGraphics, int x, int y, boolean hovered) {
        if (hovered) {
            float pulse = 0.22F + Mth.sin(this.ticks * 0.22F) * 0.08F;
            guiGraphics.fill(x - 3, y - 3, x + 18 + 3, y + 18 + 3, alphaColor(0xFFFF5E5B, pulse));
        }
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, KOFI_TEXTURE, x, y, 0.0F, 0.0F, 18, 18, 16, 16, 16, 16);
    }

    private int creditX() {
        return (this.width - this.font.width("Made by Quillfern")) / 2;
    }

    private int creditY() {
        // Keeps the footer at least 8 px from the top on very short windows.
        return Math.max(8, this.height - 18);
    }

    private boolean isCreditHovered(int mouseX, int mouseY) {
        int x = creditX();
        int y = creditY();
        return isInside(mouseX, mouseY, x - 3, y - 3, this.font.width("Made by Quillfern") + 6, 16);
    }

    private int kofiX() {
        // Fixed 42 px from the left edge, mirroring the invite's 42 px from the right edge.
        return 42;
    }

    private int kofiY() {
        int y = Math.max(8, this.height - 18);
        // When the window is narrower than this link plus the credit text plus 48 px margin, the
        // link is lifted 12 px so it does not collide with the centred credit.
        if (this.width < kofiWidth() + this.font.width("Made by Quillfern") + 48) {
            y -= 12;
        }
        return y;
    }

    private int kofiWidth() {
        return 18 + 8 + this.font.width("Support me on Ko-fi");
    }

    private boolean isKofiHovered(int mouseX, int mouseY) {
        int x = kofiX();
        int y = kofiY();
        // The hit box is padded 4 px on each side and starts 7 px above the text. At 20 px tall it
        // covers the 18 px icon drawn 5 px higher.
        return isInside(mouseX, mouseY, x - 4, y - 7, kofiWidth() + 8, 20);
    }

    private int discordX() {
        // Clamped to 8 so a very narrow window does not push the link off the left edge.
        return Math.max(8, this.width - discordWidth() - 42);
    }

    private int discordY() {
        int y = Math.max(8, this.height - 18);
        if (this.width < discordWidth() + this.font.width("Made by Quillfern") + 48) {
            y -= 12;
        }
        return y;
    }

    private int discordWidth() {
        return discordTextWidth() + 8 + 18;
    }

    private int discordTextWidth() {
        return this.font.width("Join the discord!");
    }

    private boolean isDiscordHovered(int mouseX, int mouseY) {
        int x = discordX();
        int y = discordY();
        return isInside(mouseX, mouseY, x - 4, y - 7, discordWidth() + 8, 20);
    }

    private void drawFancyText(GuiGraphicsExtractor guiGraphics, String text, int x, int y, int mouseX, int mouseY, int baseColor) {
        // The glint sweeps from 30 px before the text to 30 px past its end at 2 px per tick, then
        // wraps. For 100 px of text that is a 160 px cycle, or 80 ticks.
        float glint = (this.ticks * 2.0F) % (this.font.width(text) + 60.0F) - 30.0F;
        // Mouse highlighting fades out linearly and is gone once the cursor is 22 px or more above
        // or below the text line.
        float mouseStrength = 1.0F - Mth.clamp(Math.abs(mouseY - y) / 22.0F, 0.0F, 1.0F);
        int currentX = x;
        // Walks by code point so a surrogate pair is measured and drawn as one glyph.
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            String glyph = Character.toString(codePoint);
            int glyphWidth = this.font.width(glyph);
            float center = currentX + glyphWidth * 0.5F;
            // Brightness never drops below 0.62. It reaches 1.0 at the glint centre and falls off
            // over 22 px; the mouse falloff is 26 px.
            float moving = 0.62F + Mth.clamp(1.0F - Math.abs(center - glint) / 22.0F, 0.0F, 1.0F) * 0.38F;
            float hovered = 0.62F + Mth.clamp(1.0F - Math.abs(center - mouseX) / 26.0F, 0.0F, 1.0F) * 0.38F * mouseStrength;
            float brightness = Math.max(moving, hovered);
            guiGraphics.text(this.font, glyph, currentX, y, scaleRgb(baseColor, brightness));
            currentX += glyphWidth;
            offset += Character.charCount(codePoint);
        }
    }

    private Button addAnimatedButton(Component label, Button.OnPress onPress, int x, int y, int width, int height, int delayTicks) {
        Button button = addRenderableWidget(Button.builder(label, onPress).bounds(x, y, width, height).build());
        this.animatedButtons.add(new AnimatedButton(button, x, y, delayTicks));
        return button;
    }

    private Button addFeatureButton(Component label, Button.OnPress onPress, int x, int y, int width, int height, IconKind icon, int accentColor, int delayTicks) {
        Button button = addAnimatedButton(label, onPress, x, y, width, height, delayTicks);
        this.featureButtons.add(new FeatureButton(button, icon, accentColor));
        return button;
    }

    private void addFeatureToggle(Button featureButton, ToggleKind kind, boolean leftSide, int accentColor, int delayTicks) {
        // Toggles are 42 px wide and sit 8 px from the feature button, on the left or the right.
        // They share its row and height.
        int x = leftSide ? featureButton.getX() - 42 - 8 : featureButton.getX() + featureButton.getWidth() + 8;
        Button button = addAnimatedButton(Component.literal(toggleLabel(kind)), toggle -> toggleFeature(kind), x, featureButton.getY(), 42, featureButton.getHeight(), delayTicks);
        this.featureToggles.add(new FeatureToggle(button, kind, accentColor));
    }

    private void updateAnimatedButtons() {
        for (AnimatedButton animated : this.animatedButtons) {
            float progress = widgetEntranceProgress(animated.delayTicks());
            Button button = animated.button();
            button.setX(animated.targetX());
            // Buttons rise from 16 px below their stored target and fade in. Position is reset
            // from the target every update, so moving a button elsewhere is overwritten.
            button.setY(animated.targetY() + Math.round((1.0F - progress) * 16.0F));
            button.setAlpha(progress);
        }
    }

    /**
     * Re-derives enabled state, labels and visibility from the current stack and selection. Every
     * button is null-checked because only the ones that were created are touched.
     */
    private void refreshLandingControls() {
        boolean hasStack = hasValidPresetStack();
        if (this.applyPresetButton != null) {
            this.applyPresetButton.active = hasStack;
            this.applyPresetButton.setMessage(Component.literal("Apply Stack"));
        }
        if (this.undoPresetApplyButton != null) {
            this.undoPresetApplyButton.active = ShinePresetStateManager.canUndoLastApply();
            this.undoPresetApplyButton.setMessage(Component.literal(this.presetStudioMode ? "Undo" : "Undo Apply"));
        }
        if (this.clearPresetStackButton != null) {
            this.clearPresetStackButton.active = hasRemovablePresetStack();
            this.clearPresetStackButton.setMessage(Component.literal(this.presetStudioMode ? "Clear" : "Clear Added"));
        }
        if (this.presetExclusionsButton != null) {
            ShinePresetLibrary.Entry selected = selectedPresetEntry();
            int excludedCount = ShinePresetStateManager.excludedFeatureCount(selected);
            this.presetExclusionsButton.active = ShinePresetStateManager.canExcludeFeatures(selected);
            this.presetExclusionsButton.setMessage(Component.literal(excludedCount <= 0 ? "Imported Features: All" : "Excluded Features: " + excludedCount));
        }
        boolean editLayerSelected = ShinePresetStateManager.isEditLayer(selectedPresetEntry());
        if (this.renameEditLayerButton != null) {
            this.renameEditLayerButton.active = editLayerSelected;
            if (this.presetStudioMode) {
                // Outside studio mode the edit-layer buttons stay visible and are only disabled.
                this.renameEditLayerButton.visible = editLayerSelected;
            }
        }
        if (this.deleteEditLayerButton != null) {
            this.deleteEditLayerButton.active = editLayerSelected;
            if (this.presetStudioMode) {
                this.deleteEditLayerButton.visible = editLayerSelected;
            }
        }
        for (FeatureToggle toggle : this.featureToggles) {
            toggle.button().setMessage(Component.literal(toggleLabel(toggle.kind())));
        }
        if (this.toggleAllFeaturesButton != null) {
            this.toggleAllFeaturesButton.setMessage(Component.literal(bulkToggleButtonLabel()));
        }
    }

    private void cyclePreset(int direction) {
        if (direction == 0 || this.presetEntries.isEmpty()) {
            return;
        }
        this.previousPreset = this.selectedPreset;
        // floorMod wraps both ways. With 5 entries, stepping -1 from index 0 lands on 4.
        this.selectedPreset = Math.floorMod(this.selectedPreset + direction, this.presetEntries.size());
        this.presetTransitionDirection = direction > 0 ? 1 : -1;
        this.presetTransitionTicks = 12;
        this.presetSelectionPulseTicks = 10;
    }

    private void applySelectedPreset() {
        if (!hasValidPresetStack()) {
            return;
        }
        // Passes an immutable snapshot, so later changes to presetStack do not reach the state
        // manager.
        ShinePresetStateManager.saveAndApplyStack(List.copyOf(presetStack));
        // Order matters. Chunks are rebuilt for the new settings, then entries and the stack are
        // reread from the manager, then the controls are refreshed from that fresh stack.
        rebuildChunks();
        reloadPresetEntries();
        refreshLandingControls();
        showLandingMessage("Applied Stack");
    }

    private void undoLastPresetApply() {
        if (!ShinePresetStateManager.undoLastApply()) {
            showLandingMessage("Nothing to undo");
            refreshLandingControls();
            return;
        }
        rebuildChunks();
        reloadPresetEntries();
        refreshLandingControls();
        showLandingMessage("Restored previous settings");
    }

    /**
     * Locally the base preset stays as the only stack entry, while an empty list is persisted
     * without applying anything.
     */
    private void clearPresetStack() {
        presetStack.clear();
        presetStack.add(ShinePresetLibrary.basePreset());
        ShinePresetStateManager.persistStackWithoutApplying(List.of());
        refreshLandingControls();
    }

    private void openRenameEditLayerScreen() {
        ShinePresetLibrary.Entry entry = selectedPresetEntry();
        if (!ShinePresetStateManager.isEditLayer(entry)) {
            showLandingMessage("Select an edit layer first");
            return;
        }
        Minecraft.getInstance().gui.setScreen(new RenameEditLayerScreen(this, entry.id(), entry.name()));
    }

    private void openDeleteEditLayerScreen() {
        ShinePresetLibrary.Entry entry = selectedPresetEntry();
        if (!ShinePresetStateManager.isEditLayer(entry)) {
            showLandingMessage("Select an edit layer first");
            return;
        }
        // Tells the delete dialog whether this layer is currently part of the stack.
        boolean applied = presetStack.stream().anyMatch(stackEntry -> entry.id().equals(stackEntry.id()));
        Minecraft.getInstance().gui.setScreen(new DeleteEditLayerScreen(this, entry.id(), entry.name(), applied));
    }

    private void openPresetFeatureExclusions() {
        ShinePresetLibrary.Entry entry = selectedPresetEntry();
        if (!ShinePresetStateManager.canExcludeFeatures(entry)) {
            showLandingMessage("This preset has no selectable features");
            return;
        }
        Minecraft.getInstance().gui.setScreen(new PresetFeatureExclusionsScreen(this, entry));
    }

    private void openPresetFolder() {
        try {
            // Creates the folder first so the opened URI points at an existing directory. This
            // call succeeds if the folder already exists.
            Files.createDirectories(PRESET_DIR);
            Util.getPlatform().openUri(PRESET_DIR.toAbsolutePath().normalize().toUri().toString());
        } catch (IOException exception) {
            BloomMod.LOGGER.warn("Could not open the Shine preset folder", exception);
            showLandingMessage("Could not open preset folder");
        }
    }

    private void reloadPresetEntries() {
        // The selection is remembered by id because reloading can reorder or remove entries. The
        // old index, clamped into the new range, is passed along with it.
        ShinePresetLibrary.Entry selectedEntry = selectedPresetEntry();
        String selectedId = selectedEntry == null ? "" : selectedEntry.id();
        clearPresetPreviewTextures();
        this.presetEntries.clear();
        this.presetEntries.addAll(ShinePresetStateManager.availableEntries(PRESET_DIR));
        this.presetStack.clear();
        this.presetStack.addAll(ShinePresetStateManager.currentStack(this.presetEntries));

        // With no entries both indices reset to 0. The details drawing then relies on
        // selectedPresetEntry() handling an empty list.
        if (this.presetEntries.isEmpty()) {
            this.selectedPreset = 0;
            this.previousPreset = 0;
            return;
        }

        this.selectedPreset = presetEntryIndex(selectedId, Mth.clamp(this.selectedPreset, 0, this.presetEntries.size() - 1));
        this.previousPreset = Mth.clamp(this.previousPreset, 0, this.presetEntries.size() - 1);
    }

    /**
     * True only when the stack holds at least one non-null, valid entry that is not the base
     * preset. Clearing a stack holding just the base preset has nothing to remove.
     */
    private boolean hasRemovablePresetStack() {
        for (ShinePresetLibrary.Entry entry : this.presetStack) {
            if (entry == null || !entry.valid() || ShinePresetLibrary.isBasePreset(entry)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * targetX and targetY are the resting position that updateAnimatedButtons animates toward.
     * delayTicks staggers the entrance.
     */
    private record AnimatedButton(Button button, int targetX, int targetY, int delayTicks) {
    }

    private record FeatureButton(Button button, IconKind icon, int accentColor) {
    }

    private record FeatureToggle(Button button, ToggleKind kind, int accentColor) {
    }
}
