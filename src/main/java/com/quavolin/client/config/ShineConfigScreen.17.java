package com.quavolin.client.config;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.render.LevelRendererRebuilds;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.render.RimLightRenderer;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    /**
     * Static, so it outlives each screen instance. It holds the last non-zero rim light mode, so
     * switching rim light off and on again restores that mode instead of resetting it to 1.
     */
    private static int rememberedRimLightMode = 1;

    private float entranceTicks;
    private int presetX;
    private int presetWidth;

    /**
     * While this is true, the drafts below hold unsaved edits and must not be reloaded from the
     * config managers.
     */
    private boolean toggleDraftDirty;
    private BloomConfig.Data toggleBloomDraft;
    private RimLightConfig toggleRimLightDraft;
    private ShadingConfig toggleShadingDraft;
    private ColoredLightConfig toggleColoredLightDraft;
    private ExperimentalConfig toggleExperimentalDraft;

    private int studioContentX;
    private int studioContentY;
    private int studioContentWidth;
    private int studioContentHeight;

    private record PresetImageSize(int width, int height) {
    }

    private static final class ExportPresetOptions {
        private final boolean includeBloom;
        private final boolean includeBloomMasks;
        private final boolean includeRimLight;
        private final boolean includeShading;
        private final boolean includeColoredLight;
        private final boolean includeWorldSettings;
        private final boolean includeFogFx;
        private final boolean includeMist;
        private final boolean includeLavaParticles;
        private final boolean includeWeather;
        private final boolean includePassiveParticles;
        private final boolean includeInteractive;
        private final boolean includeBiomeOverrides;
        private final boolean includeCameraEffects;
        private final List<Path> imageFiles;

        /**
         * Every flag is a boolean, so swapping two arguments still compiles. Keep the order the
         * same as the field list.
         */
        private ExportPresetOptions(boolean includeBloom, boolean includeBloomMasks, boolean includeRimLight, boolean includeShading,
                                   boolean includeColoredLight, boolean includeWorldSettings, boolean includeFogFx,
                                   boolean includeMist, boolean includeLavaParticles, boolean includeWeather, boolean includePassiveParticles,
                                   boolean includeInteractive, boolean includeBiomeOverrides, boolean includeCameraEffects, List<Path> imageFiles) {
            this.includeBloom = includeBloom;
            this.includeBloomMasks = includeBloomMasks;
            this.includeRimLight = includeRimLight;
            this.includeShading = includeShading;
            this.includeColoredLight = includeColoredLight;
            this.includeWorldSettings = includeWorldSettings;
            this.includeFogFx = includeFogFx;
            this.includeMist = includeMist;
            this.includeLavaParticles = includeLavaParticles;
            this.includeWeather = includeWeather;
            this.includePassiveParticles = includePassiveParticles;
            this.includeInteractive = includeInteractive;
            this.includeBiomeOverrides = includeBiomeOverrides;
            this.includeCameraEffects = includeCameraEffects;
            // A null list becomes empty. The list is copied, so later changes to the caller's list
            // do not reach the export.
            this.imageFiles = imageFiles == null ? List.of() : List.copyOf(imageFiles);
        }

        private static ExportPresetOptions defaults(List<Path> imageFiles) {
            return new ExportPresetOptions(true, true, true, true, true, true, true, true, true, true, true, true, true, true, imageFiles);
        }

        private boolean includeBloom() {
            return includeBloom;
        }

        private boolean includeBloomMasks() {
            return includeBloomMasks;
        }

        private boolean includeRimLight() {
            return includeRimLight;
        }

        private boolean includeShading() {
            return includeShading;
        }

        private boolean includeColoredLight() {
            return includeColoredLight;
        }

        private boolean includeWorldSettings() {
            return includeWorldSettings;
        }

        private boolean includeFogFx() {
            return includeFogFx;
        }

        private boolean includeMist() {
            return includeMist;
        }

        private boolean includeLavaParticles() {
            return includeLavaParticles;
        }

        private boolean includeWeather() {
            return includeWeather;
        }

        private boolean includePassiveParticles() {
            return includePassiveParticles;
        }

        private boolean includeInteractive() {
            return includeInteractive;
        }

        private boolean includeBiomeOverrides() {
            return includeBiomeOverrides;
        }

        private boolean includeCameraEffects() {
            return includeCameraEffects;
        }

        private List<Path> imageFiles() {
            return imageFiles;
        }

        /**
         * Only world settings through camera effects count as experimental groups. Bloom, masks,
         * rim light, shading and colored light are left out of this check and the next one.
         */
        private boolean includesAnyExperimental() {
            return includeWorldSettings || includeFogFx || includeMist || includeLavaParticles || includeWeather ||
                    includePassiveParticles || includeInteractive || includeBiomeOverrides || includeCameraEffects;
        }

        private boolean includesAllExperimentalGroups() {
            return includeWorldSettings && includeFogFx && includeMist && includeLavaParticles && includeWeather &&
                    includePassiveParticles && includeInteractive && includeBiomeOverrides && includeCameraEffects;
        }
    }

    private final class StudioPresetActionButton extends Button {
        private final int accentColor;
        private final int hoverAccentColor;
        private final boolean compact;

        /**
         * The shorter constructors default the hover accent to the normal accent and compact to
         * false.
         */
        private StudioPresetActionButton(int x, int y, int width, int height, Component label, int accentColor, OnPress onPress) {
            this(x, y, width, height, label, accentColor, accentColor, false, onPress);
        }

        private StudioPresetActionButton(int x, int y, int width, int height, Component label, int accentColor, int hoverAccentColor, OnPress onPress) {
            this(x, y, width, height, label, accentColor, hoverAccentColor, false, onPress);
        }

        private StudioPresetActionButton(int x, int y, int width, int height, Component label, int accentColor, boolean compact, OnPress onPress) {
            this(x, y, width, height, label, accentColor, accentColor, compact, onPress);
        }

        private StudioPresetActionButton(int x, int y, int width, int height, Component label, int accentColor, int hoverAccentColor,
                boolean compact, OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accentColor = accentColor;
            this.hoverAccentColor = hoverAccentColor;
            this.compact = compact;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // An inactive button never draws as hovered, even under the mouse or with focus.
            boolean hovered = active && isHoveredOrFocused();
            float alpha = getAlpha();
            float enabledAlpha = active ? 1.0F : 0.46F;
            int x = getX();
            int y = getY();
            int right = x + getWidth();
            int bottom = y + getHeight();
            int fillTop = active ? (hovered ? 0xFF29313C : 0xFF202632) : 0xFF171C27;
            int fillBottom = active ? (hovered ? 0xFF1A202B : 0xFF171C27) : 0xFF111722;
            guiGraphics.fillGradient(x, y, right, bottom, alphaColor(fillTop, alpha * enabledAlpha), alphaColor(fillBottom, alpha * enabledAlpha));
            // The shadow strips sit 2px below and 2px to the right, outside the button bounds.
            guiGraphics.fill(x + 2, bottom, right + 2, bottom + 2, alphaColor(0xFF05070B, alpha * enabledAlpha * 0.72F));
            guiGraphics.fill(right, y + 2, right + 2, bottom + 2, alphaColor(0xFF05070B, alpha * enabledAlpha * 0.48F));
            int renderedAccent = hovered ? hoverAccentColor : accentColor;
            // Only non-compact buttons get the 4px accent bar and its 1px faded edge. Compact
            // buttons show the accent only in the top border while hovered.
            if (!compact) {
                guiGraphics.fill(x, y, x + 4, bottom, alphaColor(renderedAccent, alpha * (active ? (hovered ? 0.84F : 0.52F) : 0.24F)));
                guiGraphics.fill(x + 4, y, x + 5, bottom, alphaColor(renderedAccent, alpha * (active ? (hovered ? 0.34F : 0.16F) : 0.08F)));
            }
            int topBorder = compact && hovered ? renderedAccent : hovered ? 0xFFE4EEFF : 0xFF7B8795;
            guiGraphics.fill(x, y, right, y + 1, alphaColor(topBorder, alpha * (active ? (hovered ? 0.72F : 0.38F) : 0.18F)));
            guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF3D4654, alpha * (active ? (hovered ? 0.72F : 0.42F) : 0.22F)));
            guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * (active ? (hovered ? 0.78F : 0.46F) : 0.22F)));
            int textColor = active ? (hovered ? 0xFFFFFFFF : 0xFFE8EDF5) : 0xFF7F8C96;
            // The label padding is 18px when the accent bar is present and 8px in compact mode.
            String label = trimToWidth(getMessage().getString(), getWidth() - (compact ? 8 : 18));
            // Drop shadow first, then the label itself
            guiGraphics.centeredText(ShineConfigScreen.this.font, label, x + getWidth() / 2 + 1, y + 7, alphaColor(0xAA071019, alpha * enabledAlpha));
            guiGraphics.centeredText(ShineConfigScreen.this.font, label, x + getWidth() / 2, y + 6, alphaColor(textColor, alpha));
        }
    }

    /**
     * Drafts are reloaded from the live config whenever nothing is pending, or whenever any draft
     * is missing. So a dirty state with a null draft still falls back to the saved values.
     */
    private void ensureToggleDrafts() {
        if (!toggleDraftDirty || toggleBloomDraft == null || toggleRimLightDraft == null || toggleShadingDraft == null || toggleColoredLightDraft == null || toggleExperimentalDraft == null) {
            toggleBloomDraft = BloomConfig.copy();
            toggleRimLightDraft = RimLightConfigManager.get();
            toggleShadingDraft = ShadingConfigManager.get();
            toggleColoredLightDraft = ColoredLightConfigManager.get();
            toggleExperimentalDraft = ExperimentalConfigManager.get();
            // A draft with rim light switched on also updates the remembered mode, so a later
            // toggle-off can restore it.
            if (toggleRimLightDraft.ENABLE_RIM_LIGHT > 0) {
                rememberedRimLightMode = toggleRimLightDraft.ENABLE_RIM_LIGHT;
            }
        }
    }

    private void saveToggleDrafts() {
        if (!toggleDraftDirty) {
            return;
        }
        ensureToggleDrafts();
        // This is read before the shading draft is saved, so applyChangesBetween can compare the
        // old and new values.
        ShadingConfig oldShading = ShadingConfigManager.get();
        // Each subsystem is saved first and then its renderer is notified. A chunk rebuild runs
        // once at the end, covering every change.
        BloomConfig.set(toggleBloomDraft);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();
        RimLightConfigManager.setAndSave(toggleRimLightDraft);
        RimLightRenderer.onConfigSaved();
        ShadingConfigManager.setAndSave(toggleShadingDraft);
        ShadingConfigManager.applyChangesBetween(oldShading, toggleShadingDraft);
        ColoredLightConfigManager.setAndSave(toggleColoredLightDraft);
        ExperimentalConfigManager.setAndSave(toggleExperimentalDraft);
        ExperimentalPostProcessor.onConfigSaved();
        rebuildChunks();
        toggleDraftDirty = false;
        // The drafts are reloaded after the save, so the next edit starts from what was just
        // persisted.
        toggleBloomDraft = BloomConfig.copy();
        toggleRimLightDraft = RimLightConfigManager.get();
        toggleShadingDraft = ShadingConfigManager.get();
        toggleColoredLightDraft = ColoredLightConfigManager.get();
        toggleExperimentalDraft = ExperimentalConfigManager.get();
    }

    private void toggleBloom() {
        BloomConfig.Data bloom = BloomConfig.copy();
        bloom.enabled = !bloom.enabled;
        BloomConfig.set(bloom);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();
    }

    private void toggleRimLight() {
        RimLightConfig rimLight = RimLightConfigManager.get();
        // Any positive value counts as on. The fallback of 1 covers a remembered mode that is not
        // positive.
        if (rimLight.ENABLE_RIM_LIGHT > 0) {
            rememberedRimLightMode = rimLight.ENABLE_RIM_LIGHT;
            rimLight.ENABLE_RIM_LIGHT = 0;
        } else {
            rimLight.ENABLE_RIM_LIGHT = rememberedRimLightMode > 0 ? rememberedRimLightMode : 1;
        }
        RimLightConfigManager.setAndSave(rimLight);
        RimLightRenderer.onConfigSaved();
        rebuildChunks();
    }

    private void toggleCustomShading() {
        ShadingConfig oldShading = ShadingConfigManager.get();
        // The old config is copied rather than edited in place, so the diff below still sees the
        // previous values.
        ShadingConfig newShading = oldShading.copy();
        boolean enableCustomShading = !customShadingEnabled(oldShading);
        // All three flags are set to the opposite of the new custom shading state, so they end up
        // matching even if they differed before.
        newShading.blockShadingEnabled = !enableCustomShading;
        newShading.cloudShadingEnabled = !enableCustomShading;
        newShading.entityShadingEnabled = !enableCustomShading;
        ShadingConfigManager.setAndSave(newShading);
        ShadingConfigManager.applyChangesBetween(oldShading, newShading);
        rebuildChunks();
    }

    private void toggleColoredLighting() {
        ColoredLightConfig coloredLight = ColoredLightConfigManager.get();
        coloredLight.enabled = !coloredLight.enabled;
        ColoredLightConfigManager.setAndSave(coloredLight);
    }

    private void toggleExperimental() {
        ExperimentalConfig experimental = ExperimentalConfigManager.get();
        experimental.enabled = !experimental.enabled;
        ExperimentalConfigManager.setAndSave(experimental);
        ExperimentalPostProcessor.onConfigSaved();
    }

    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        // Skipped when no level or level renderer exists, for example when the screen is opened
        // outside a world.
        if (minecraft.level != null && minecraft.levelRenderer != null) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, boolean hovered, float alpha) {
        // The border is drawn inside the rectangle, on top of the fill, so the panel keeps its
        // given bounds.
        guiGraphics.fill(left, top, right, bottom, alphaColor(0x88000000, alpha));
        int border = hovered ? 0x99FFFFFF : 0x66888888;
        guiGraphics.fill(left, top, right, top + 1, alphaColor(border, alpha));
        guiGraphics.fill(left, bottom - 1, right, bottom, alphaColor(border, alpha));
        guiGraphics.fill(left, top, left + 1, bottom, alphaColor(border, alpha));
        guiGraphics.fill(right - 1, top, right, bottom, alphaColor(border, alpha));
    }

    private void renderStudioContentCornerCaps(GuiGraphicsExtractor guiGraphics, float alpha) {
        int left = studioContentX;
        int top = studioContentY;
        int right = studioContentX + studioContentWidth;
        int bottom = studioContentY + studioContentHeight;
        drawStudioCornerCap(guiGraphics, left, top, 1, 1, alpha);
        drawStudioCornerCap(guiGraphics, right, top, -1, 1, alpha);
        drawStudioCornerCap(guiGraphics, left, bottom, 1, -1, alpha);
        drawStudioCornerCap(guiGraphics, right, bottom, -1, -1, alpha);
    }

    // xDir/yDir (+1 or -1) point from the corner into the content area
    private void drawStudioCornerCap(GuiGraphicsExtractor guiGraphics, int cornerX, int cornerY, int xDir, int yDir, float alpha) {
        int cap = 8;
        int arm = 24;
        int thick = 2;
        int glow = alphaColor(0xFF73D7FF, alpha * 0.12F);
        int edge = alphaColor(0xFFE4EEFF, alpha * 0.58F);
        int body = alphaColor(0xFF253140, alpha * 0.82F);
        int shadow = alphaColor(0xFF05070B, alpha * 0.62F);

        int capX = xDir > 0 ? cornerX - 3 : cornerX - cap + 3;
        int capY = yDir > 0 ? cornerY - 3 : cornerY - cap + 3;

        guiGraphics.fill(capX - 2, capY - 2, capX + cap + 2, capY + cap + 2, glow);
        guiGraphics.fill(capX, capY, capX + cap, capY + cap, body);
        // The bright edge goes on the outer sides of the cap and the 1px shadow on the inner
        // sides, which face the content.
        int edgeY = yDir > 0 ? capY : capY + cap - thick;
        int edgeX = xDir > 0 ? capX : capX + cap - thick;
        int shadowY = yDir > 0 ? capY + cap - 1 : capY;
        int shadowX = xDir > 0 ? capX + cap - 1 : capX;
        guiGraphics.fill(capX, edgeY, capX + cap, edgeY + thick, edge);
        guiGraphics.fill(edgeX, capY, edgeX + thick, capY + cap, edge);
        guiGraphics.fill(shadowX, capY, shadowX + 1, capY + cap, shadow);
        guiGraphics.fill(capX, shadowY, capX + cap, shadowY + 1, shadow);

        int hStart = xDir > 0 ? cornerX : cornerX - arm;
        int hEnd = xDir > 0 ? cornerX + arm : cornerX;
        int hY = yDir > 0 ? cornerY : cornerY - thick;
        guiGraphics.fill(hStart, hY, hEnd, hY + thick, edge);
        guiGraphics.fill(hStart, hY + yDir * thick, hEnd, hY + yDir * thick + thick, alphaColor(0xFF73D7FF, alpha * 0.14F));

        int vX = xDir > 0 ? cornerX : cornerX - thick;
        int vStart = yDir > 0 ? cornerY : cornerY - arm;
        int vEnd = yDir > 0 ? cornerY + arm : cornerY;
        guiGraphics.fill(vX, vStart, vX + thick, vEnd, edge);
        guiGraphics.fill(vX + xDir * thick, vStart, vX + xDir * thick + thick, vEnd, alphaColor(0xFF73D7FF, alpha * 0.14F));
    }

    private void drawTooltipPanel(GuiGraphicsExtractor guiGraphics, String text, int x, int y) {
        int width = font.width(text) + 8;
        int height = 16;
        // Only the right and bottom edges are pulled back, keeping a 2px margin. The left and top
        // positions are used as given.
        if (x + width > this.width - 2) {
            x = this.width - width - 2;
        }
        if (y + height > this.height - 2) {
            y = this.height - height - 2;
        }
        guiGraphics.fill(x, y, x + width, y + height, 0xDE000000);
        guiGraphics.fill(x, y, x + width, y + 1, 0xDEDEDEE0);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, 0xDEDEDEE0);
        guiGraphics.fill(x, y, x + 1, y + height, 0xDEDEDEE0);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, 0xDEDEDEE0);
        guiGraphics.text(font, text, x + 4, y + 4, 0xFFFFFFFF);
    }

    private boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        // The right and bottom edges are exclusive, so a point at x + width is outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private int titleLeft() {
        return titlePanelLeft() + 14;
    }

    private int titlePanelLeft() {
        return presetX;
    }

    private int titlePanelRight() {
        return presetX + presetWidth;
    }

    private int titleTop() {
        // The title top never goes above 20. For example, a height of 240 gives 240/4 - 28 = 32.
        return Math.max(20, height / 4 - 28);
    }

    private float titleEntranceProgress() {
        // Full progress arrives at 24 ticks. The subtitle starts 4 ticks later and finishes at 28,
        // the presets finish at 22, and each widget takes 8 ticks after its own delay.
        return easeOutCubic(Mth.clamp(entranceTicks / 24.0F, 0.0F, 1.0F));
    }

    private float subtitleEntranceProgress() {
        return easeOutCubic(Mth.clamp((entranceTicks - 4.0F) / 24.0F, 0.0F, 1.0F));
    }

    private float presetEntranceProgress() {
        return easeOutCubic(Mth.clamp(entranceTicks / 22.0F, 0.0F, 1.0F));
    }

    private float widgetEntranceProgress(int delayTicks) {
        return easeOutCubic(Mth.clamp((entranceTicks - delayTicks) / 8.0F, 0.0F, 1.0F));
    }

    /**
     * Example: 0.5 gives 1 - 0.125 = 0.875, so motion is fast at the start and slows toward the
     * end. Callers clamp the input first.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - value;
        return 1.0F - inverse * inverse * inverse;
    }

    private static float easeInOut(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        // This is a smoothstep curve with its input clamped to 0..1. For example, 0.25 gives
        // 0.0625 * 2.5 = 0.15625, and 0.5 stays 0.5.
        return value * value * (3.0F - 2.0F * value);
    }

    // Cheap deterministic pseudo-random value in [0, 1)
    private static float hash01(float value) {
        double raw = Math.sin(value * 12.9898) * 43758.5453;
        // Math.floor keeps the fraction non-negative even when the sine is negative.
        return (float) (raw - Math.floor(raw));
    }

    private static int wrap(int value, int size) {
        // A size of zero or less returns 0 instead of dividing by zero.
        if (size <= 0) {
            return 0;
        }
        // Java's % keeps the sign of the dividend, so negatives are shifted up. For example,
        // wrap(-1, 5) = 4.
        int wrapped = value % size;
        return wrapped < 0 ? wrapped + size : wrapped;
    }

    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        // The limit is clamped at 0, so a very small maxWidth still gives "...". That result can
        // be wider than maxWidth.
        int limit = Math.max(0, maxWidth - font.width(ellipsis));
        String trimmed = font.plainSubstrByWidth(text, limit);
        return trimmed + ellipsis;
    }

    /**
     * Alpha is left unchanged and each color channel is clamped. For example, a red of 200 at
     * scale 1.5 becomes 255.
     */
    private static int scaleRgb(int color, float scale) {
        int alpha = ARGB.alpha(color);
        int red = Mth.clamp(Math.round(ARGB.red(color) * scale), 0, 255);
        int green = Mth.clamp(Math.round(ARGB.green(color) * scale), 0, 255);
        int blue = Mth.clamp(Math.round(ARGB.blue(color) * scale), 0, 255);
        return ARGB.color(alpha, red, green, blue);
    }

    /**
     * This multiplies the color's existing alpha rather than replacing it. For example, 0x88 (136)
     * at 0.5 gives 68.
     */
    private static int alphaColor(int color, float alphaScale) {
        int alpha = Mth.clamp(Math.round(ARGB.alpha(color) * alphaScale), 0, 255);
        return ARGB.color(alpha, ARGB.red(color), ARGB.green(color), ARGB.blue(color));
    }

    private record AnimatedButton(Button button, int targetX, int targetY, int delayTicks) {
    }

    private record FeatureButton(Button button, IconKind icon, int accentColor) {
    }

    private record FeatureToggle(Button button, ToggleKind kind, int accentColor) {
    }

    private record PresetPreviewTexture(Identifier identifier, DynamicTexture texture) {
    }

    private record PresetExportResult(Path jsonPath, Path packagePath) {
    }

    private record ZipPayload(String name, byte[] data) {
    }
}
