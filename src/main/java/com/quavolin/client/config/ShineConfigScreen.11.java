package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.shading.ShadingConfigManager;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

/**
 * Shine config screen.
 */
public final class ShineConfigScreen extends FixedScaleScreen {
    // ─────────────────────────────────────────────────────────────────────────
    // Textures
    // ─────────────────────────────────────────────────────────────────────────
    private static final Identifier LOGO_TEXTURE                    = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_bare.png");
    private static final Identifier IMPORT_BUTTON_TEXTURE           = Identifier.fromNamespaceAndPath("shine", "textures/gui/import_button.png");
    private static final Identifier EXPORT_BUTTON_TEXTURE           = Identifier.fromNamespaceAndPath("shine", "textures/gui/export_button.png");

    // Preview textures loaded from preset folders, keyed by normalized file path.
    private static final Map<String, PresetPreviewTexture> PRESET_PREVIEW_TEXTURES = new HashMap<>();
    // Pixel sizes of preview images, keyed by identifier string.
    private static final Map<String, PresetImageSize> PRESET_PREVIEW_IMAGE_SIZES = new HashMap<>();
    /**
     * This reflection state is static, so it is shared by every instance of this screen.
     */
    private static Method presetInnerBlitMethod;
    private static boolean presetInnerBlitLookupDone;
    private static boolean presetInnerBlitFailureLogged;

    private record PresetPreviewTexture(Identifier identifier, DynamicTexture texture) {}
    private record PresetImageSize(int width, int height) {}

    private void renderPresetImageFrame(GuiGraphicsExtractor guiGraphics, Identifier image, int x, int y, int width, int height, float pan, float alpha) {
        if (alpha <= 0.01F) return;
        PresetImageSize imageSize = presetImageSize(image);
        float sourceWidth = imageSize == null ? width : imageSize.width(); float sourceHeight = imageSize == null ? height : imageSize.height();
        // The image covers the frame, like CSS "cover": the larger ratio wins, so one axis fits
        // exactly and the other overflows. For example, a 200×100 image in a 100×80 frame gives
        // scale max(0.5, 0.8) = 0.8, a 160×80 draw and 60 px of horizontal overflow. A zero source
        // size is floored to 1 to avoid dividing by zero.
        float scale = Math.max(width / Math.max(1.0F, sourceWidth), height / Math.max(1.0F, sourceHeight));
        float drawWidth = Math.max(width, sourceWidth * scale); float drawHeight = Math.max(height, sourceHeight * scale);
        float overflowX = Math.max(0.0F, drawWidth - width); float overflowY = Math.max(0.0F, drawHeight - height);
        // The pan is clamped to 0..1 and picks the visible slice of horizontal overflow: 0 shows
        // the left edge, 1 the right. With 60 px overflow and pan 0.5 the image starts 30 px left
        // of x. Vertical overflow is always centered.
        float drawX = x - overflowX * Mth.clamp(pan, 0.0F, 1.0F); float drawY = y - overflowY * 0.5F;
        int drawWidthInt = Math.max(1, Math.round(drawWidth)); int drawHeightInt = Math.max(1, Math.round(drawHeight));
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(drawX, drawY);
        // Without the tinting blit, a plain blit is drawn only from half alpha upward. Faded
        // previews then disappear instead of popping in at full opacity.
        if (!renderPresetImageBlit(guiGraphics, image, drawWidthInt, drawHeightInt, alpha) && alpha >= 0.5F) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, image, 0, 0, 0.0F, 0.0F, drawWidthInt, drawHeightInt, drawWidthInt, drawHeightInt, drawWidthInt, drawHeightInt);
        }
        guiGraphics.pose().popMatrix();
    }

    private static boolean renderPresetImageBlit(GuiGraphicsExtractor guiGraphics, Identifier image, int width, int height, float alpha) {
        Method method = presetInnerBlitMethod();
        if (method == null) return false;
        try {
            // Coordinates start at 0,0 because the pose was already translated to the draw origin.
            // The UV range 0..1 spans the whole texture, and the alpha is carried in the tint
            // color.
            method.invoke(guiGraphics, RenderPipelines.GUI_TEXTURED, image, 0, width, 0, height, 0.0F, 1.0F, 0.0F, 1.0F, alphaColor(0xFFFFFFFF, alpha));
            return true;
        } catch (Exception exception) {
            // The first failure is logged once. The method is then dropped and the lookup is
            // marked done, so every later frame goes straight to the fallback without retrying
            // reflection.
            if (!presetInnerBlitFailureLogged) { BloomMod.LOGGER.warn("Failed to use alpha-capable Shine preset preview blit.", exception); presetInnerBlitFailureLogged = true; }
            presetInnerBlitMethod = null; presetInnerBlitLookupDone = true; return false;
        }
    }

    /** Looks up, once, the inner blit overload that takes a tint color, so previews can fade. */
    private static Method presetInnerBlitMethod() {
        // The lookup runs at most once per process. The flag is set before the search, so a failed
        // or empty search is never repeated.
        if (presetInnerBlitLookupDone) return presetInnerBlitMethod;
        presetInnerBlitLookupDone = true;
        for (Method method : GuiGraphicsExtractor.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The overload is matched by its parameter shape only, not by name. The first declared
            // method with these eleven types wins.
            if (types.length != 11 || types[0] != RenderPipeline.class || types[1] != Identifier.class || types[2] != int.class || types[3] != int.class || types[4] != int.class || types[5] != int.class || types[6] != float.class || types[7] != float.class || types[8] != float.class || types[9] != float.class || types[10] != int.class) continue;
            // If access cannot be granted, the method stays null and callers fall back.
            try { method.setAccessible(true); presetInnerBlitMethod = method; } catch (Exception ignored) { presetInnerBlitMethod = null; }
            break;
        }
        return presetInnerBlitMethod;
    }

    // ─── Feature buttons ────────────────────────────────────────────────────
    private final List<FeatureButton> featureButtons = new ArrayList<>();

    // ─── Preset stack ───────────────────────────────────────────────────────
    private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
    private float ticks;
    private float entranceTicks;
    private int presetX;
    private int presetY;
    private int presetWidth;
    private int presetHeight;

    private void renderPresetChangeTags(GuiGraphicsExtractor guiGraphics, ShinePresetLibrary.Entry preset, int x, int y, int maxWidth) {
        // A preset with no listed changes still shows one placeholder tag.
        List<String> changes = preset.changes(); if (changes.isEmpty()) changes = List.of("Custom preset");
        int cursorX = x;
        for (String change : changes) {
            // Each tag gets 6 px of padding on both sides. The first tag is always drawn even if
            // it is too wide. Drawing stops at the first later tag that would overflow maxWidth.
            int tagWidth = font.width(change) + 12; if (cursorX > x && cursorX + tagWidth > x + maxWidth) break;
            drawPresetTag(guiGraphics, change, cursorX, y, tagWidth); cursorX += tagWidth + 5;
        }
    }

    private void drawPresetTag(GuiGraphicsExtractor guiGraphics, String text, int x, int y, int width) {
        // The tag is 13 px tall, with a highlight row on top and a fainter line on the bottom row.
        guiGraphics.fill(x, y, x + width, y + 13, 0x332DD8A0); guiGraphics.fill(x, y, x + width, y + 1, 0x6673D7FF); guiGraphics.fill(x, y + 12, x + width, y + 13, 0x2273D7FF); guiGraphics.text(font, text, x + 6, y + 3, 0xFFDDEFFF, false);
    }

    private List<Identifier> presetImageIdentifiers(ShinePresetLibrary.Entry preset) {
        if (preset == null || preset.imageIds().isEmpty()) return List.of();
        List<Identifier> identifiers = new ArrayList<>();
        // Ids that fail to resolve are dropped, and the remaining ids keep their order.
        for (String raw : preset.imageIds()) { Identifier identifier = resolvePresetImageId(preset, raw); if (identifier != null) identifiers.add(identifier); }
        return identifiers;
    }

    /** A selected layer without images borrows the preview of the first lower stack layer that has one. */
    private ShinePresetLibrary.Entry presetPreviewSource(ShinePresetLibrary.Entry selected) {
        // The selected entry is returned unchanged when it is null, invalid or has its own images.
        // Lower layers sit at higher indices in presetStack.
        if (selected == null || !selected.valid() || !presetImageIdentifiers(selected).isEmpty()) return selected;
        for (int selectedIndex = 0; selectedIndex < presetStack.size(); selectedIndex++) {
            if (!samePresetEntry(presetStack.get(selectedIndex), selected)) continue;
            // The first lower layer that is valid and has at least one image is used. The search
            // stops after the first stack entry that matches the selection.
            for (int lowerIndex = selectedIndex + 1; lowerIndex < presetStack.size(); lowerIndex++) { ShinePresetLibrary.Entry lowerLayer = presetStack.get(lowerIndex); if (lowerLayer.valid() && !presetImageIdentifiers(lowerLayer).isEmpty()) return lowerLayer; }
            break;
        }
        return selected;
    }

    private Identifier resolvePresetImageId(ShinePresetLibrary.Entry preset, String raw) {
        // A file next to the preset takes priority. If none is found or it fails to load, the raw
        // string is tried as a resource id.
        Path imagePath = resolvePresetImagePath(preset, raw); if (imagePath != null) { Identifier identifier = registerPresetPreviewTexture(imagePath); if (identifier != null) return identifier; }
        return parsePresetImageId(raw);
    }

    /** Resolves a relative image path next to a user preset file, refusing anything outside its folder. */
    private Path resolvePresetImagePath(ShinePresetLibrary.Entry preset, String raw) {
        // Built-in presets never read images from disk. Backslashes are turned into forward
        // slashes so the checks below see one separator.
        if (preset == null || raw == null || raw.isBlank() || preset.builtIn()) return null; String trimmed = raw.trim().replace('\\', '/');
        // Colons (drive letters or namespaced ids), absolute paths and parent segments are refused
        // here. Such values fall through to parsePresetImageId instead.
        if (trimmed.indexOf(':') >= 0 || trimmed.startsWith("/") || trimmed.startsWith("../") || trimmed.contains("/../")) return null;
        // The preset id is treated as a file path. An id that cannot form a path yields no file
        // image.
        Path presetPath; try { presetPath = Paths.get(preset.id()).toAbsolutePath().normalize(); } catch (Exception ignored) { return null; }
        Path base = presetPath.getParent(); if (base == null) return null; Path resolved = base.resolve(trimmed).toAbsolutePath().normalize();
        // After normalization, the result must still lie under the preset's folder and be an
        // existing regular file. Otherwise null is returned.
        return resolved.startsWith(base.toAbsolutePath().normalize()) && Files.isRegularFile(resolved) ? resolved : null;
    }

    private Identifier registerPresetPreviewTexture(Path imagePath) {
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null || minecraft.getTextureManager() == null || imagePath == null) return null;
        // The cache key is the normalized absolute path, so one file is registered only once. The
        // identifier is derived from that key's hash.
        Path normalizedPath = imagePath.toAbsolutePath().normalize(); String key = normalizedPath.toString(); PresetPreviewTexture cached = PRESET_PREVIEW_TEXTURES.get(key); if (cached != null) return cached.identifier();
        try (InputStream stream = Files.newInputStream(normalizedPath)) {
            NativeImage image = NativeImage.read(stream); Identifier identifier = Identifier.fromNamespaceAndPath("shine", "runtime/preset_preview/" + Integer.toUnsignedString(key.hashCode()));
            // The NativeImage is not closed here. It is handed to the DynamicTexture, which
            // clearPresetPreviewTextures later closes.
            DynamicTexture texture = new DynamicTexture(() -> "Shine preset preview " + normalizedPath.getFileName(), image); minecraft.getTextureManager().register(identifier, texture);
            // The size is recorded at load time, so presetImageSize never has to re-read the file.
            // Each dimension is at least 1.
            PRESET_PREVIEW_TEXTURES.put(key, new PresetPreviewTexture(identifier, texture)); PRESET_PREVIEW_IMAGE_SIZES.put(identifier.toString(), new PresetImageSize(Math.max(1, image.getWidth()), Math.max(1, image.getHeight()))); return identifier;
        } catch (Exception exception) { BloomMod.LOGGER.warn("Failed to load Shine preset preview image {}.", normalizedPath, exception); return null; }
    }

    private PresetImageSize presetImageSize(Identifier image) {
        // The lookup order is cache, then reading the resource, then the registered texture's mip
        // level 0. Failures are not cached, so they are retried on every call. The caller then
        // falls back to the frame size.
        if (image == null) return null; String key = image.toString(); PresetImageSize cached = PRESET_PREVIEW_IMAGE_SIZES.get(key); if (cached != null) return cached;
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null) return null;
        if (minecraft.getResourceManager() != null) {
            try {
                Resource resource = minecraft.getResourceManager().getResource(image).orElse(null);
                // This image is read only for its size and is closed right away.
                if (resource != null) { try (InputStream stream = resource.open(); NativeImage nativeImage = NativeImage.read(stream)) { PresetImageSize size = new PresetImageSize(Math.max(1, nativeImage.getWidth()), Math.max(1, nativeImage.getHeight())); PRESET_PREVIEW_IMAGE_SIZES.put(key, size); return size; } }
            } catch (Exception ignored) {}
        }
        if (minecraft.getTextureManager() == null) return null;
        try {
            AbstractTexture texture = minecraft.getTextureManager().getTexture(image);
            if (texture == null || texture.getTexture() == null) return null;
            PresetImageSize size = new PresetImageSize(Math.max(1, texture.getTexture().getWidth(0)), Math.max(1, texture.getTexture().getHeight(0)));
            PRESET_PREVIEW_IMAGE_SIZES.put(key, size); return size;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Both maps are cleared together, including sizes that were cached for resource images.
     */
    private static void clearPresetPreviewTextures() { for (PresetPreviewTexture texture : PRESET_PREVIEW_TEXTURES.values()) texture.texture().close(); PRESET_PREVIEW_TEXTURES.clear(); PRESET_PREVIEW_IMAGE_SIZES.clear(); }

    private Identifier parsePresetImageId(String raw) {
        if (raw == null || raw.isBlank()) return null; String trimmed = raw.trim();
        // Ids without a namespace default to "shine". Invalid ids are logged and skipped.
        try { return trimmed.indexOf(':') >= 0 ? Identifier.parse(trimmed) : Identifier.fromNamespaceAndPath("shine", trimmed); }
        catch (Exception exception) { BloomMod.LOGGER.warn("Ignoring invalid Shine preset preview image id '{}'.", raw); return null; }
    }

    private void renderStudioStatus(GuiGraphicsExtractor guiGraphics) {
        // The status rows sit 74 px above the preview's bottom, with values right-aligned 12 px
        // from its right edge.
        int x = this.studioPreviewX + 12; int y = this.studioPreviewY + this.studioPreviewHeight - 74;
        guiGraphics.text(this.font, "Workspace", x, y, 0xFFBDBDBD);
        guiGraphics.text(this.font, this.selectedStudioPage.title(), this.studioPreviewX + this.studioPreviewWidth - 12 - this.font.width(this.selectedStudioPage.title()), y, 0xFFFFFFFF);
        y += 16;
        guiGraphics.text(this.font, "Enabled", x, y, 0xFFBDBDBD);
        guiGraphics.text(this.font, enabledSummary(), this.studioPreviewX + this.studioPreviewWidth - 12 - this.font.width(enabledSummary()), y, 0xFFFFFFFF);
    }

    private String enabledSummary() {
        int enabled = 0;
        if (bloomEnabled()) enabled++;
        if (rimLightEnabled()) enabled++;
        if (customShadingEnabled(ShadingConfigManager.get())) enabled++;
        if (coloredLightingEnabled()) enabled++;
        if (experimentalEnabled()) enabled++;
        // The denominator matches the five checks above.
        return enabled + "/5";
    }

    private void renderDecorativePanels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        float presetEase = presetEntranceProgress();
        drawPanel(guiGraphics, this.presetX, this.presetY, this.presetX + this.presetWidth, this.presetY + this.presetHeight, isInside(mouseX, mouseY, this.presetX, this.presetY, this.presetWidth, this.presetHeight), presetEase);
        int titleLeft = titlePanelLeft();
        float ease = titleEntranceProgress();
        // As ease goes from 0 to 1, the panel slides down from 22 px above its resting place.
        int titleTop = titleTop() + Math.round((1.0F - ease) * -22.0F);
        int titleRight = titlePanelRight(); int titleBottom = titleTop + 54;
        guiGraphics.fill(titleLeft, titleTop - 8, titleRight, titleBottom, alphaColor(0x44000000, ease));
        guiGraphics.fill(titleLeft, titleBottom - 1, titleRight, titleBottom, alphaColor(0x33FFFFFF, ease));
    }

    private void renderVignette(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fillGradient(0, 0, this.width, 84, 0x77000000, 0);
        guiGraphics.fillGradient(0, Math.max(0, this.height - 96), this.width, this.height, 0, 0x88000000);
    }

    /** Slowly drifting, twinkling specks that wrap around the screen edges. */
    private void renderBackgroundSpecks(GuiGraphicsExtractor guiGraphics) {
        // The specks fade in over the first 24 entrance ticks.
        float alpha = easeOutCubic(Mth.clamp(this.entranceTicks / 24.0F, 0.0F, 1.0F));
        for (int i = 0; i < 36; i++) {
            // The base position depends only on the index, so each speck keeps its own place from
            // frame to frame.
            float baseX = hash01(i * 31.37F + 2.0F); float baseY = hash01(i * 17.11F + 9.0F);
            float drift = Mth.sin(this.ticks * 0.012F + i * 0.91F) * 7.0F;
            // The fall scales with screen height, so crossing the screen takes the same time at
            // any resolution.
            float fall = this.ticks * (0.004F + hash01(i * 4.7F) * 0.007F) * this.height;
            int x = wrap(Math.round(baseX * this.width + drift), this.width);
            int y = wrap(Math.round(baseY * this.height + fall), this.height);
            // Every ninth speck is 2 px wide; the rest are 1 px.
            int size = i % 9 == 0 ? 2 : 1;
            // The twinkle factor swings between 0.2 and 0.7.
            float twinkle = 0.45F + Mth.sin(this.ticks * 0.06F + i * 1.7F) * 0.25F;
            int color = switch (i % 4) {
                case 0 -> 0xCCFFF2B0;
                case 1 -> 0xCCB8F7FF;
                case 2 -> 0xCCFFFFFF;
                default -> 0xCCFFD4F4;
            };
            guiGraphics.fill(x, y, x + size, y + size, alphaColor(color, alpha * twinkle));
        }
    }

    private void renderFeatureButtonGlows(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        for (FeatureButton feature : this.featureButtons) {
            Button button = feature.button();
            float widgetAlpha = button.getAlpha();
            boolean hovered = isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
            float strength = hovered ? 1.0F : 0.18F;
            float pulse = 0.72F + Mth.sin(this.ticks * 0.12F) * 0.18F;
            int x = button.getX(); int y = button.getY(); int right = x + button.getWidth(); int bottom = y + button.getHeight();
            // The outermost layer is drawn first, and each layer extends 2 px beyond the one
            // inside it. Layer 3 at full strength and pulse gives alpha 0.071.
            for (int layer = 3; layer >= 1; layer--) {
                float layerAlpha = widgetAlpha * strength * pulse * (0.035F + layer * 0.012F);
                guiGraphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2, alphaColor(feature.accentColor(), layerAlpha));
            }
            if (hovered) {
                int border = alphaColor(feature.accentColor(), widgetAlpha * 0.6F);
                guiGraphics.fill(x - 1, y - 1, right + 1, y, border);
                guiGraphics.fill(x - 1, bottom, right + 1, bottom + 1, border);
                guiGraphics.fill(x - 1, y - 1, x, bottom + 1, border);
                guiGraphics.fill(right, y - 1, right + 1, bottom + 1, border);
            }
        }
    }

    // ─── Preset import/export and studio preview ────────────────────────────
    private Button importPresetButton;
    private Button exportPresetButton;
    private StudioPage selectedStudioPage = StudioPage.HOME;
    private int studioPreviewX;
    private int studioPreviewY;
    private int studioPreviewWidth;
    private int studioPreviewHeight;

    private record FeatureButton(Button button, IconKind icon, int accentColor) {}

    /** Draws the "Shine" wordmark, its subtitle and the logo, sliding in with the entrance animation. */
    private void renderTitle(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int left = this.titleLeft();
        float titleEase    = this.titleEntranceProgress();
        float subtitleEase = this.subtitleEntranceProgress();
        int top         = this.titleTop() + 8 + Math.round((1.0F - titleEase) * -22.0F);
        int subtitleY   = 28 + Math.round((1.0F - subtitleEase) * -10.0F);

        // Title at 2.4× scale, then scaled back to roughly 1× for the subtitle.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(left, top);
        guiGraphics.pose().scale(2.4F);
        guiGraphics.text(this.font, "Shine", 0, 0, alphaColor(0xFFFFFFFF, titleEase));
        // 0.41666666 is about 1/2.4, which brings the scale back to roughly 1×. subtitleY and the
        // mouse position are therefore relative to the title origin.
        guiGraphics.pose().scale(0.41666666F);

        this.drawFancyText(guiGraphics,
                "Bloom, rim light, shading, colored light, and experiments",
                0, subtitleY, mouseX - left, mouseY - top,
                alphaColor(0xFFBDBDBD, subtitleEase));

        guiGraphics.pose().popMatrix();

        this.renderLogo(guiGraphics, top, titleEase);
    }

    /**
     * Draws the Shine logo near the title panel's right edge.
     */
    private void renderLogo(GuiGraphicsExtractor guiGraphics, int titleTop, float alpha) {
        final int logoSize = 58;
        int logoX = this.titlePanelRight() - logoSize - 16;
        int logoY = titleTop - 14;
        // The whole 512×512 texture is drawn into a 58-pixel square.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE, logoX, logoY, 0.0F, 0.0F, logoSize, logoSize, 512, 512, 512, 512);
    }

    // ─── Feature icons ──────────────────────────────────────────────────────

    /** Draws each feature button's icon near its left edge. */
    private void renderFeatureIcons(GuiGraphicsExtractor guiGraphics) {
        for (FeatureButton feature : this.featureButtons) {
            Button button = feature.button();
            float alpha = button.getAlpha();
            if (alpha <= 0.01F) continue;
            int centerX = button.getX() + 16;
            int centerY = button.getY() + button.getHeight() / 2;
            this.renderFeatureIcon(guiGraphics, feature.icon(), centerX, centerY, feature.accentColor(), alpha);
        }
    }


    private void renderImportExportIcons(GuiGraphicsExtractor guiGraphics) {
        renderPresetActionIcon(guiGraphics, this.importPresetButton, IMPORT_BUTTON_TEXTURE);
        renderPresetActionIcon(guiGraphics, this.exportPresetButton, EXPORT_BUTTON_TEXTURE);
    }

    private void renderPresetActionIcon(GuiGraphicsExtractor guiGraphics, Button button, Identifier texture) {
        // This uses the same 0.01 alpha cutoff as isHovered, so an icon and its tooltip appear
        // together.
        if (button == null || !button.visible || button.getAlpha() <= 0.01F) return;
        final int iconSize = 15; int iconX = button.getX() + (button.getWidth() - iconSize) / 2; int iconY = button.getY() + (button.getHeight() - iconSize) / 2;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
    }

    private void renderImportExportTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // If both buttons register as hovered, the import tooltip wins.
        if (isHovered(this.importPresetButton, mouseX, mouseY)) drawTooltipPanel(guiGraphics, "Import Preset", mouseX + 8, mouseY + 8);
        else if (isHovered(this.exportPresetButton, mouseX, mouseY)) drawTooltipPanel(guiGraphics, "Export Preset", mouseX + 8, mouseY + 8);
    }

    private boolean isHovered(Button button, int mouseX, int mouseY) {
        return button != null && button.visible && button.getAlpha() > 0.01F && isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
    }
}
