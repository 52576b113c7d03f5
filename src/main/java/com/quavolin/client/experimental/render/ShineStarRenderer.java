/*
 * Draws and tunes the sky's star layers. Some methods take a vanilla value (brightness, index
 * count, star size) and return an adjusted one, renderExtraVanillaLayers adds up to fourteen
 * rotated copies of the vanilla field once the amount passes 100 percent, renderDayStars draws a
 * daylight copy, and two cached GPU catalogs supply star glow and generated solid, textured and
 * planet stars. The flags renderingSupplementalLayer and renderingDayLayer, with layerOrdinal and
 * layerWeight, are set around each StarLayerDraw callback so the adjusting methods called inside
 * it read the right settings. Only beginSkyPass resets the glow budget shared by every layer of a
 * pass, so it must run before each sky pass. Every feature is also gated by a biome profile
 * resolved at the camera.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.weather.LightRainController;
import com.quavolin.client.experimental.weather.NetherStormController;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Experimental stars sky renderer module.
 *
 * This class centralizes all star related effects, including:
 * - Star amount and brightness control
 * - Star brightness flashing
 * - The star glow layer
 * - Custom generated stars
 * - Planet and logo stars
 * - Custom star colors
 * - Display star size control
 * - Biome star profiles
 */
public final class ShineStarRenderer implements AutoCloseable {
    /**
     * Texture of textured group 1. renderTexturedStars labels draws of this variant as logo stars.
     */
    private static final Identifier LOGO_STAR_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_bare.png");
    /**
     * The array order fixes group numbers: entry k is drawn as group GROUP_TEXTURE_START + k. Its
     * length also sets where the planet groups start.
     */
    private static final Identifier[] TEXTURED_STAR_TEXTURES = new Identifier[] {
            LOGO_STAR_TEXTURE,
            Identifier.fromNamespaceAndPath("shine", "textures/environment/stars/star_01.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/environment/stars/star_02.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/environment/stars/star_03.png")
    };
    /**
     * Texture drawn on every quad of the glow catalog.
     */
    private static final Identifier STAR_GLOW_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/effects/glow_star.png");
    /**
     * Generated stars are split into this many buckets. Each bucket gets its own flicker phase
     * from customFlicker, so neighbouring stars do not pulse together.
     */
    private static final int TWINKLE_BUCKETS = 3;
    private static final int GROUP_CLASSIC = 0;
    private static final int GROUP_TEXTURE_START = 1;
    /**
     * With four textures this is 5, so group 0 is classic, groups 1 to 4 are textured and groups 5
     * to 7 are planets.
     */
    private static final int GROUP_PLANET_START = GROUP_TEXTURE_START + TEXTURED_STAR_TEXTURES.length;
    /**
     * Three planet groups, one per planet colour, so there are 8 groups in all.
     */
    private static final int CUSTOM_GROUPS = GROUP_PLANET_START + 3;
    /**
     * One vertex buffer per group and bucket: 8 * 3 = 24. bufferIndex maps a pair into this range.
     */
    private static final int CUSTOM_BUFFER_COUNT = CUSTOM_GROUPS * TWINKLE_BUCKETS;
    /**
     * Number of glow quads built, and the upper clamp for the configured glow cap.
     */
    private static final int GLOW_CATALOG_SIZE = 1500;
    /**
     * Radius of the sphere that catalogPoint places every star center on.
     */
    private static final float SKY_RADIUS = 100.0f;
    /**
     * Fixed seed, so random01 and twinkleBucket give the same catalog on every rebuild and every
     * run.
     */
    private static final long CATALOG_SEED = 22984127419357113L;

    /**
     * True while renderExtraVanillaLayers is running its callbacks. It stops nested supplemental
     * rendering and stops shouldSkipVanillaStars from skipping those draws.
     */
    private boolean renderingSupplementalLayer;
    /**
     * True while renderDayStars runs its callback. The active* helpers and configuredStarSize then
     * read the day settings instead of the night ones.
     */
    private boolean renderingDayLayer;
    /**
     * Zero for the main or day layer, whose star count comes from the amount percent. One and up
     * numbers the supplemental layers, whose count comes from layerWeight. It also shifts the
     * twinkle phase in layerBrightness.
     */
    private int layerOrdinal;
    /**
     * Fraction from 0 to 1 of a supplemental layer to draw. It is used only when layerOrdinal is
     * not zero.
     */
    private float layerWeight = 1.0f;
    /**
     * Size last handed to the vanilla rebuild. The starting value of -1 lies outside the clamped
     * range 0.5 to 3, so the first updateVanillaStarGeometry call always rebuilds.
     */
    private float appliedVanillaStarSize = -1.0f;
    private GpuBuffer starGlowVertexBuffer;
    /**
     * Index count of the glow mesh, six per quad. visibleGlowCount turns it back into a star
     * count.
     */
    private int starGlowIndexCount;
    /**
     * Hash of star size and glow size that the glow buffer was built for. Integer.MIN_VALUE is the
     * starting key before any build.
     */
    private int starGlowConfigHash = Integer.MIN_VALUE;
    /**
     * Glow stars drawn so far in this sky pass, summed over main, supplemental and day layers. It
     * is checked against starGlowCap.
     */
    private int starGlowRenderedThisPass;
    /**
     * Indexed by bufferIndex(group, bucket). A slot stays null when no star of the catalog landed
     * in it.
     */
    private final GpuBuffer[] customStarVertexBuffers = new GpuBuffer[CUSTOM_BUFFER_COUNT];
    private final int[] customStarIndexCounts = new int[CUSTOM_BUFFER_COUNT];
    /**
     * Packed RGB per group, filled by updateCustomStarColors when the catalog is rebuilt.
     */
    private final int[] customStarColors = new int[CUSTOM_GROUPS];
    /**
     * Hash of the settings that shape the generated catalog. ensureCustomStarBuffers rebuilds only
     * when it changes.
     */
    private int customStarConfigHash = Integer.MIN_VALUE;

    public void beginSkyPass() {
        // Resetting here gives each sky pass the full glow budget. Without this call the count
        // only grows, and glow stops once it reaches the cap.
        starGlowRenderedThisPass = 0;
    }

    /**
     * Decides whether vanilla stars should be skipped for the current sky state.
     */
    public boolean shouldSkipVanillaStars(ExperimentalConfig config) {
        // Layers drawn on purpose through a callback must never be suppressed, or supplemental and
        // day stars would vanish along with the main field.
        if (renderingSupplementalLayer || renderingDayLayer) {
            return false;
        }
        // With the module off, vanilla behaviour is left alone.
        if (config == null || !config.enabled) {
            return false;
        }
        // Vanilla stars are skipped when the module is on and either stars or vanilla stars are
        // off in the profile at the camera.
        if (starsEnabledAtCamera(config) && vanillaStarsEnabledAtCamera(config)) {
            return false;
        }
        // Clears any layer state left behind, so later adjustments in this pass treat the draw as
        // the main layer.
        layerOrdinal = 0;
        layerWeight = 1.0f;
        return true;
    }

    /**
     * Rebuilds vanilla star geometry only when the configured star size changes.
     */
    public void updateVanillaStarGeometry(Runnable rebuildVanillaStars) {
        float targetSize = configuredStarSize();
        // The tolerance absorbs float noise, so a rebuild happens only on a real size change.
        if (Math.abs(targetSize - appliedVanillaStarSize) < 0.0001f) {
            return;
        }

        try {
            // The caller supplies the code that rebuilds the vanilla star mesh.
            rebuildVanillaStars.run();
        } catch (Throwable ignored) {
            // Keep the previous vanilla star layer rather than risking the sky render.
        } finally {
            // The size is recorded even if the rebuild threw, so a failing rebuild is not retried
            // every frame. It runs again only when the configured size changes.
            appliedVanillaStarSize = targetSize;
        }
    }

    /**
     * Returns the configured visible star size multiplier.
     */
    public float configuredStarSize() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // With the module or stars off this returns the neutral multiplier 1.0.
        if (config == null || !config.enabled || !starsEnabledAtCamera(config)) {
            return 1.0f;
        }
        // During the day layer the day size applies, so the same call gives different results
        // inside and outside renderDayStars.
        double configured = renderingDayLayer ? config.dayStarSize : config.starSize;
        return Mth.clamp((float)configured, 0.5f, 3.0f);
    }

    /**
     * Applies brightness and flashing to the current star color.
     */
    public float modifyBrightness(ExperimentalConfig config, float original) {
        if (config == null || !config.enabled || !starsEnabledAtCamera(config)) {
            return original;
        }
        // Multiplies by the active brightness setting, then applies twinkle. The result is kept
        // between 0 and 1.
        return layerBrightness(config, original);
    }

    /**
     * Scales vanilla star geometry so lower star counts render fewer stars.
     */
    public int modifyIndexCount(ExperimentalConfig config, int original) {
        if (config == null || !config.enabled || !starsEnabledAtCamera(config)) {
            return original;
        }
        // Takes the active amount, clamped to 0..1500 percent, which is the day amount inside the
        // day layer.
        float percent = activeAmount(config);
        // The main layer uses the percent capped at 100, since extra layers cover anything above
        // that. Supplemental layers use their own weight instead.
        float amountFactor = layerOrdinal == 0 ? Mth.clamp(percent / 100.0f, 0.0f, 1.0f) : Mth.clamp(layerWeight, 0.0f, 1.0f);
        int scaled = Math.max(0, (int)(original * amountFactor));
        // Rounds down to a multiple of six, the index count of one quad, so no partial quad is
        // drawn. For example, 1000 indices at 47 percent gives 470, which rounds down to 468.
        return scaled - (scaled % 6);
    }

    /**
     * Renders the star glow effect on top of vanilla and custom star layers.
     */
    public void renderStarGlow(float starBrightness, PoseStack poseStack, RenderSystem.AutoStorageIndexBuffer sequentialBuffer) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Glow needs stars enabled, the glow switch on and a pose to draw with.
        if (config == null || !config.enabled || !starsEnabledAtCamera(config) || !config.starGlowEnabled || poseStack == null) {
            return;
        }
        // Keep custom glow active during empty-vanilla supplemental layers.
        if (!renderingSupplementalLayer && !renderingDayLayer && !vanillaStarsEnabledAtCamera(config)) {
            return;
        }

        // The cap is a star count, rounded and clamped to 0..1500. It limits one whole sky pass,
        // not each layer.
        int maxGlow = Mth.clamp((int)Math.round(config.starGlowCap), 0, GLOW_CATALOG_SIZE);
        // Example: with a cap of 1000 and 800 glow stars already drawn by the main layer, a
        // supplemental layer may add at most 200.
        int remainingBudget = maxGlow - starGlowRenderedThisPass;
        if (remainingBudget <= 0) {
            return;
        }

        // Returns the cached glow mesh, rebuilding it first if star size or glow size changed.
        GpuBuffer vertexBuffer = starGlowBuffer(config);
        if (vertexBuffer == null || starGlowIndexCount <= 0) {
            return;
        }

        // Visible glow follows the same amount rules as the vanilla index scaling, then is cut to
        // the remaining budget.
        int visibleStars = Math.min(visibleGlowCount(config), remainingBudget);
        if (visibleStars <= 0) {
            return;
        }

        // Intensity up to 3 lets the RGB exceed 1, while alpha below is clamped to 1.
        float glowIntensity = Mth.clamp((float)config.starGlowIntensity, 0.0f, 3.0f);
        float brightness = layerBrightness(config, starBrightness) * glowIntensity;
        if (brightness <= 0.001f) {
            return;
        }

        // Despite its name this holds an index count, six per glow quad. It is capped by the
        // mesh's own count.
        int trianglesToDraw = Math.min(visibleStars * 6, starGlowIndexCount);
        renderTexturedQuads(
                vertexBuffer,
                trianglesToDraw,
                poseStack,
                sequentialBuffer,
                STAR_GLOW_TEXTURE,
                new Vector4f(brightness, brightness, brightness, Mth.clamp(brightness, 0.0f, 1.0f)),
                "Shine star glow"
        );
        // Dividing by six turns the drawn index count back into stars for the budget.
        starGlowRenderedThisPass += trianglesToDraw / 6;
    }

    /**
     * Renders additional rotated star layers when the configured amount exceeds one hundred percent.
     */
    public void renderExtraVanillaLayers(float starBrightness, PoseStack poseStack, StarLayerDraw draw) {
        // The callback draws may call back into this class. Returning here stops supplemental
        // layers from spawning more layers.
        if (renderingSupplementalLayer) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !starsEnabledAtCamera(config) || poseStack == null) {
            // Clears leftover ordinal and weight so the next main draw is not scaled as a
            // supplemental layer.
            resetLayerState();
            return;
        }

        float percent = activeAmount(config);
        // Only the part of the amount above 100 percent is drawn as extra layers. Excess of 1
        // percent or less draws nothing.
        float supplementalPercent = Math.max(0.0f, percent - 100.0f);
        if (supplementalPercent <= 1.0f) {
            resetLayerState();
            return;
        }

        renderingSupplementalLayer = true;
        try {
            int layerCount = 0;
            float remaining = supplementalPercent;
            // Each pass takes up to 100 percent of the excess. Example: an amount of 350 gives an
            // excess of 250, drawn as layers weighted 1.0, 1.0 and 0.5. activeAmount caps the
            // amount at 1500, so at most 14 layers are ever needed, matching the loop bound.
            while (layerCount < 14 && remaining > 1.0f) {
                float layerFactor = Mth.clamp(remaining / 100.0f, 0.0f, 1.0f);
                // Ordinals start at 1 so modifyIndexCount and visibleGlowCount use layerWeight for
                // these draws and not the percent.
                drawSupplementalLayer(poseStack, starBrightness, layerCount + 1, layerFactor, layerCount, draw);
                remaining -= 100.0f;
                layerCount++;
            }
        } finally {
            // Cleared in finally so an exception inside a callback does not leave later draws
            // marked as supplemental.
            renderingSupplementalLayer = false;
            resetLayerState();
        }
    }

    /**
     * Renders the star layer in daylight when day stars are enabled.
     */
    public void renderDayStars(float starBrightness, PoseStack poseStack, StarLayerDraw draw) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !starsEnabledAtCamera(config) || !dayStarsEnabledAtCamera(config) || poseStack == null) {
            return;
        }
        // Day stars are drawn only while the normal star brightness is at or below 0.05, the same
        // threshold renderCustomStars uses for its daylight style.
        if (starBrightness > 0.05f) {
            return;
        }

        // The flag routes activeAmount, activeBrightness, activeTwinkle and configuredStarSize to
        // the day settings while the callback runs.
        renderingDayLayer = true;
        layerOrdinal = 0;
        layerWeight = 1.0f;
        try {
            // The clamped day brightness replaces the passed star brightness as the callback's
            // brightness.
            float dayBrightness = Mth.clamp((float)config.dayStarBrightness, 0.0f, 2.0f);
            draw.draw(dayBrightness, poseStack);
        } finally {
            renderingDayLayer = false;
            resetLayerState();
        }
    }

    /**
     * Draws the experimental generated star, planet, and textured star layer.
     */
    public void renderCustomStars(float celestialAngle, float starBrightness, PoseStack poseStack, RenderSystem.AutoStorageIndexBuffer sequentialBuffer) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !starsEnabledAtCamera(config) || !customStarsEnabledAtCamera(config) || poseStack == null) {
            return;
        }

        // Faint night brightness switches to the day brightness setting, but only if day stars are
        // enabled at the camera.
        boolean daylightStyle = starBrightness <= 0.05f;
        if (daylightStyle && !dayStarsEnabledAtCamera(config)) {
            return;
        }

        float baseBrightness = daylightStyle
                ? Mth.clamp((float)config.dayStarBrightness, 0.0f, 2.0f)
                : Mth.clamp(starBrightness, 0.0f, 1.0f);
        // Example: a day brightness of 0.8 times a custom brightness of 1.5 gives 1.2.
        float brightness = baseBrightness * Mth.clamp((float)config.customStarBrightness, 0.0f, 3.0f);
        // ensureCustomStarBuffers is false when no buffer holds any star, for example when the
        // amount is zero.
        if (brightness <= 0.001f || !ensureCustomStarBuffers(config)) {
            return;
        }

        poseStack.pushPose();
        // The fixed turn followed by the celestial angle rotates the catalog with the sky. The
        // push/pop pair keeps this from affecting the caller's pose.
        poseStack.mulPose(Axis.YP.rotationDegrees(-90.0f));
        poseStack.mulPose(Axis.XP.rotation(celestialAngle));
        for (int group = 0; group < CUSTOM_GROUPS; group++) {
            // Textured groups need the textured pipeline and a texture bound, so
            // renderTexturedStars draws them after this loop.
            if (isTexturedStarGroup(group)) {
                continue;
            }
            for (int bucket = 0; bucket < TWINKLE_BUCKETS; bucket++) {
                int bufferIndex = bufferIndex(group, bucket);
                // Each bucket flickers on its own phase. The product is kept between 0 and 3.
                float bucketBrightness = Mth.clamp(brightness * customFlicker(config, bucket), 0.0f, 3.0f);
                renderSolidQuads(
                        customStarVertexBuffers[bufferIndex],
                        customStarIndexCounts[bufferIndex],
                        customStarColors[group],
                        bucketBrightness,
                        poseStack,
                        sequentialBuffer,
                        "Shine generated stars"
                );
            }
        }
        // Drawn after the solid groups, with the same rotated pose.
        renderTexturedStars(config, brightness, poseStack, sequentialBuffer);
        poseStack.popPose();
    }

    @Override
    public void close() {
        // Resetting the count and hash along with the buffer makes the next glow draw rebuild from
        // scratch.
        if (starGlowVertexBuffer != null) {
            starGlowVertexBuffer.close();
            starGlowVertexBuffer = null;
            starGlowIndexCount = 0;
            starGlowConfigHash = Integer.MIN_VALUE;
        }
        for (int i = 0; i < customStarVertexBuffers.length; i++) {
            if (customStarVertexBuffers[i] != null) {
                customStarVertexBuffers[i].close();
                customStarVertexBuffers[i] = null;
            }
            customStarIndexCounts[i] = 0;
        }
        // The sentinel makes the next ensureCustomStarBuffers call miss its cache and rebuild.
        customStarConfigHash = Integer.MIN_VALUE;
    }

    private void drawSupplementalLayer(PoseStack poseStack, float starBrightness, int ordinal, float layerWeight, int layerIndex, StarLayerDraw draw) {
        poseStack.pushPose();
        // Each layer gets a different fixed orientation so copies of the same vanilla field do not
        // overlap. Index 0 gives yaw 19 and pitch 7, and index 1 gives yaw 69 and pitch 43.
        float yaw = 19.0f + (layerIndex * 37.0f) + ((layerIndex & 1) * 13.0f);
        float pitch = 7.0f + (layerIndex * 31.0f) + ((layerIndex % 3) * 5.0f);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        // The ordinal and weight must be set before the callback, because the adjusting methods
        // called during it read them.
        layerOrdinal = ordinal;
        // Writes the field of the same name, which the parameter shadows.
        this.layerWeight = layerWeight;
        draw.draw(starBrightness, poseStack);
        poseStack.popPose();
    }

    private void resetLayerState() {
        layerOrdinal = 0;
        layerWeight = 1.0f;
    }

    private float activeAmount(ExperimentalConfig config) {
        double configured = renderingDayLayer ? config.dayStarAmount : config.starAmount;
        // The upper bound of 1500 percent is what limits supplemental layers to fourteen.
        return Mth.clamp((float)configured, 0.0f, 1500.0f);
    }

    private float layerBrightness(ExperimentalConfig config, float original) {
        float brightness = original * activeBrightness(config);
        float twinkle = activeTwinkle(config);
        // With twinkle off, brightness is scaled and clamped only, with no time lookup.
        if (twinkle <= 0.001f) {
            return Mth.clamp(brightness, 0.0f, 1.0f);
        }

        double time = worldTime();
        // The seed and speed shift with the ordinal so supplemental layers twinkle out of step
        // with the main layer.
        float seed = layerOrdinal * 2.11f;
        float speed = 0.145f + ((layerOrdinal % 4) * 0.037f);
        // Two sine waves with amplitudes 0.18 and 0.08 give a wave within ±0.26. Full twinkle
        // therefore scales brightness between 0.74 and 1.26 before the clamp to 1.
        float wave = (float)((Math.sin(time * speed + seed) * 0.18) + (Math.sin(time * (speed * 0.47f + 0.031f) + seed * 0.73f + 0.90f) * 0.08));
        return Mth.clamp(brightness * (1.0f + wave * twinkle), 0.0f, 1.0f);
    }

    private float activeBrightness(ExperimentalConfig config) {
        double configured = renderingDayLayer ? config.dayStarBrightness : config.starBrightness;
        return Mth.clamp((float)configured, 0.0f, 2.0f);
    }

    private float activeTwinkle(ExperimentalConfig config) {
        double configured = renderingDayLayer ? config.dayStarTwinkle : config.starTwinkle;
        return Mth.clamp((float)configured, 0.0f, 1.0f);
    }

    private int visibleGlowCount(ExperimentalConfig config) {
        float percent = activeAmount(config);
        // The same factor rule as modifyIndexCount, so glow follows the visible star count.
        float amountFactor = layerOrdinal == 0 ? Mth.clamp(percent / 100.0f, 0.0f, 1.0f) : Mth.clamp(layerWeight, 0.0f, 1.0f);
        // Six indices per quad, so this is the number of glow quads built, normally 1500.
        int maximum = starGlowIndexCount / 6;
        // Example: 1500 quads at 40 percent requests 600 glow stars.
        int requested = (int)(maximum * amountFactor);
        return Mth.clamp(requested, 0, maximum);
    }

    private GpuBuffer starGlowBuffer(ExperimentalConfig config) {
        // Star size depends on whether the day layer is active, so the key changes between day and
        // night draws when their sizes differ.
        float starSize = configuredStarSize();
        float glowSize = Mth.clamp((float)config.starGlowSize, 0.5f, 12.0f);
        int configHash = 37 * Float.hashCode(starSize) + Float.hashCode(glowSize);
        // A null buffer always falls through, so a build that produced nothing is tried again on
        // the next call.
        if (starGlowVertexBuffer != null && starGlowConfigHash == configHash) {
            return starGlowVertexBuffer;
        }
        if (starGlowVertexBuffer != null) {
            starGlowVertexBuffer.close();
            starGlowVertexBuffer = null;
            starGlowIndexCount = 0;
        }
        // Stored before building, so the key matches the geometry about to be made.
        starGlowConfigHash = configHash;

        VertexFormat format = DefaultVertexFormat.POSITION_TEX;
        // Sized exactly for 1500 quads of four vertices each.
        ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized(GLOW_CATALOG_SIZE * 4 * format.getVertexSize());
        BufferBuilder builder = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);
        MeshData mesh = null;
        try {
            int quadCount = buildGlowCatalog(builder, starSize, glowSize);
            mesh = builder.build();
            // Returning here leaves the buffer null and the index count zero, which renderStarGlow
            // checks.
            if (mesh == null || quadCount <= 0) {
                return null;
            }
            starGlowIndexCount = mesh.drawState().indexCount();
            starGlowVertexBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "Shine star glow catalog",
                    40,
                    mesh.vertexBuffer()
            );
        } finally {
            // Mesh and allocator are released whether the upload succeeds or throws. The GPU
            // buffer keeps its own copy of the vertices.
            if (mesh != null) {
                mesh.close();
            }
            allocator.close();
        }
        return starGlowVertexBuffer;
    }

    private static int buildGlowCatalog(BufferBuilder builder, float starSize, float glowSize) {
        int quadCount = 0;
        for (int i = 0; i < GLOW_CATALOG_SIZE; i++) {
            // A pole limit of 0.96 keeps glow quads out of the tightest polar band.
            CatalogPoint point = catalogPoint(i, GLOW_CATALOG_SIZE, 0.96f);
            float variation = random01(i, 31);
            // Base half-size runs from 0.13 to 0.25 before both size multipliers. Example:
            // variation 0.5 at star size 1 and glow size 4 gives 0.19 * 4 = 0.76.
            float size = (0.13f + variation * 0.12f) * starSize * glowSize;
            appendTexturedQuad(builder, point.center(), point.tangent(), point.bitangent(), size);
            quadCount++;
        }
        return quadCount;
    }

    private boolean ensureCustomStarBuffers(ExperimentalConfig config) {
        int configHash = customStarConfigHash(config);
        // Nothing changed since the last build, so the cached buffers are reused. The result
        // depends only on whether any slot holds a buffer.
        if (configHash == customStarConfigHash) {
            return hasAnyCustomStarBuffer();
        }

        // Old buffers are dropped before the new build, so a failed build leaves no stale
        // geometry.
        closeCustomStarBuffers();
        customStarConfigHash = configHash;
        // Despite the name, this is the total number of stars in the catalog, spread over all 24
        // buffers.
        int starsPerBuffer = Mth.clamp((int)Math.round(config.customStarAmount), 0, 1000);
        if (starsPerBuffer <= 0) {
            return false;
        }

        VertexFormat baseFormat = DefaultVertexFormat.POSITION;
        ByteBufferBuilder[] allocators = new ByteBufferBuilder[CUSTOM_BUFFER_COUNT];
        BufferBuilder[] builders = new BufferBuilder[CUSTOM_BUFFER_COUNT];
        int[] quadCounts = new int[CUSTOM_BUFFER_COUNT];
        try {
            for (int group = 0; group < CUSTOM_GROUPS; group++) {
                VertexFormat format = isTexturedStarGroup(group) ? DefaultVertexFormat.POSITION_TEX : baseFormat;
                for (int bucket = 0; bucket < TWINKLE_BUCKETS; bucket++) {
                    int bufferIndex = bufferIndex(group, bucket);
                    // Each buffer is sized for every star to land in it as a planet, which takes
                    // four quads of four vertices. No distribution of stars can overflow a buffer.
                    allocators[bufferIndex] = ByteBufferBuilder.exactlySized(Math.max(1, starsPerBuffer * 16 * format.getVertexSize()));
                    builders[bufferIndex] = new BufferBuilder(allocators[bufferIndex], PrimitiveTopology.QUADS, format);
                }
            }

            buildCustomCatalog(config, builders, quadCounts, starsPerBuffer);

            for (int i = 0; i < CUSTOM_BUFFER_COUNT; i++) {
                // Empty slots are skipped, so their buffer stays null and their index count stays
                // 0.
                if (quadCounts[i] <= 0) {
                    continue;
                }
                MeshData mesh = null;
                try {
                    mesh = builders[i].build();
                    if (mesh != null) {
                        // Copied to a local that is effectively final, so the label lambda can
                        // capture it.
                        int bufferIndex = i;
                        customStarIndexCounts[i] = mesh.drawState().indexCount();
                        customStarVertexBuffers[i] = RenderSystem.getDevice().createBuffer(
                                () -> "Shine generated star catalog " + bufferIndex,
                                40,
                                mesh.vertexBuffer()
                        );
                    }
                } finally {
                    // Each mesh is closed right after upload. The outer finally then frees every
                    // allocator, including those of skipped slots.
                    if (mesh != null) {
                        mesh.close();
                    }
                }
            }
        } finally {
            for (ByteBufferBuilder allocator : allocators) {
                if (allocator != null) {
                    allocator.close();
                }
            }
        }

        // Colours come from hue and spread, both in the hash, so refreshing them only on rebuild
        // keeps them current.
        updateCustomStarColors(config);
        return hasAnyCustomStarBuffer();
    }

    private static void buildCustomCatalog(ExperimentalConfig config, BufferBuilder[] builders, int[] quadCounts, int stars) {
        float minSize = Mth.clamp((float)config.customStarMinSize, 0.25f, 12.0f);
        // Each maximum is clamped to at least the size below it, so the size ranges can never
        // invert.
        float maxSize = Mth.clamp((float)config.customStarMaxSize, minSize, 12.0f);
        float maxPlanetSize = Mth.clamp((float)config.customPlanetMaxSize, maxSize, 12.0f);
        float logoMix = Mth.clamp((float)config.customLogoStarMix, 0.0f, 1.0f);
        float planetMix = Mth.clamp((float)config.customPlanetMix, 0.0f, 1.0f);

        for (int i = 0; i < stars; i++) {
            CatalogPoint point = catalogPoint(i, stars, 0.98f);
            float typeRoll = random01(i, 9);
            int group;
            // Thresholds are stacked. Example: with planet mix 0.1 and logo mix 0.2, a roll of
            // 0.05 gives a planet, 0.25 a textured star and 0.5 a classic star. If the two mixes
            // sum past 1, classic stars stop appearing.
            if (typeRoll < planetMix) {
                // Math.min guards the edge where the roll times three rounds to exactly 3.
                group = GROUP_PLANET_START + Math.min(2, (int)(random01(i, 10) * 3.0f));
            } else if (typeRoll < planetMix + logoMix) {
                group = GROUP_TEXTURE_START + Math.min(TEXTURED_STAR_TEXTURES.length - 1, (int)(random01(i, 11) * TEXTURED_STAR_TEXTURES.length));
            } else {
                group = GROUP_CLASSIC;
            }
            // The bucket is hashed from star index and group, so stars of one group spread across
            // all three flicker phases.
            int bucket = twinkleBucket(i, group);
            int bufferIndex = bufferIndex(group, bucket);
            float sizeRoll = random01(i, 12);
            // Since 1 - cos(roll * π/2) stays small for most rolls, most stars end up near the
            // minimum size. A roll of 0.5 gives about 0.29 of the range.
            float brightSkew = 1.0f - (float)Math.cos(sizeRoll * Mth.PI * 0.5f);
            float size = Mth.lerp(brightSkew, minSize, maxSize);
            if (group >= GROUP_PLANET_START) {
                // The square root pushes planets toward the larger end, and max keeps every planet
                // at least as large as the largest plain star.
                size = Math.max(maxSize, Mth.lerp((float)Math.sqrt(random01(i, 13)), minSize, maxPlanetSize));
                appendPlanet(builders[bufferIndex], point, size);
                // A planet adds four quads: a square, a diamond and two crossed rectangles, all in
                // the same buffer.
                quadCounts[bufferIndex] += 4;
            } else if (isTexturedStarGroup(group)) {
                // Textured quads are drawn larger than solid ones of the same roll, at 1.65 times
                // the size.
                appendTexturedQuad(builders[bufferIndex], point.center(), point.tangent(), point.bitangent(), size * 1.65f);
                quadCounts[bufferIndex]++;
            } else {
                appendSolidQuad(builders[bufferIndex], point.center(), point.tangent(), point.bitangent(), size);
                quadCounts[bufferIndex]++;
            }
        }
    }

    private void renderSolidQuads(GpuBuffer vertexBuffer, int indexCount, int rgb, float brightness, PoseStack poseStack, RenderSystem.AutoStorageIndexBuffer sequentialBuffer, String label) {
        if (vertexBuffer == null || indexCount <= 0 || poseStack == null || brightness <= 0.001f) {
            return;
        }
        // Unpacks 0xRRGGBB. The classic colour 0xEAF4FF gives about 0.92, 0.96 and 1.0.
        float red = ((rgb >> 16) & 0xFF) / 255.0f;
        float green = ((rgb >> 8) & 0xFF) / 255.0f;
        float blue = (rgb & 0xFF) / 255.0f;
        // A null texture means no sampler is bound, which is what the solid star pipeline draws
        // with.
        renderPass(vertexBuffer, indexCount, poseStack, sequentialBuffer, RenderPipelines.STARS, null,
                new Vector4f(red * brightness, green * brightness, blue * brightness, Mth.clamp(brightness, 0.0f, 1.0f)), label);
    }

    private void renderTexturedStars(ExperimentalConfig config, float brightness, PoseStack poseStack, RenderSystem.AutoStorageIndexBuffer sequentialBuffer) {
        for (int textureVariant = 0; textureVariant < TEXTURED_STAR_TEXTURES.length; textureVariant++) {
            int group = GROUP_TEXTURE_START + textureVariant;
            for (int bucket = 0; bucket < TWINKLE_BUCKETS; bucket++) {
                int bufferIndex = bufferIndex(group, bucket);
                // The same bucket flicker as the solid groups, clamped to 0..3.
                float bucketBrightness = Mth.clamp(brightness * customFlicker(config, bucket), 0.0f, 3.0f);
                renderTexturedQuads(customStarVertexBuffers[bufferIndex], customStarIndexCounts[bufferIndex], poseStack, sequentialBuffer,
                        TEXTURED_STAR_TEXTURES[textureVariant],
                        new Vector4f(bucketBrightness, bucketBrightness, bucketBrightness, Mth.clamp(bucketBrightness, 0.0f, 1.0f)),
                        textureVariant == 0 ? "Shine logo stars" : "Shine custom textured stars");
            }
        }
    }

    private void renderTexturedQuads(GpuBuffer vertexBuffer, int indexCount, PoseStack poseStack, RenderSystem.AutoStorageIndexBuffer sequentialBuffer, Identifier texture, Vector4f color, String label) {
        renderPass(vertexBuffer, indexCount, poseStack, sequentialBuffer, RenderPipelines.CELESTIAL, texture, color, label);
    }

    private void renderPass(GpuBuffer vertexBuffer, int indexCount, PoseStack poseStack, RenderSystem.AutoStorageIndexBuffer sequentialBuffer, RenderPipeline pipeline, Identifier texture, Vector4f color, String label) {
        // Alpha at or near zero would draw nothing visible, so the pass is skipped.
        if (vertexBuffer == null || indexCount <= 0 || poseStack == null || color.w() <= 0.001f) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        AbstractTexture abstractTexture = null;
        if (texture != null) {
            if (minecraft.getTextureManager() == null) {
                return;
            }
            abstractTexture = minecraft.getTextureManager().getTexture(texture);
            // A texture that is not loaded, or has no view or sampler, skips the draw silently
            // instead of binding an incomplete texture.
            if (abstractTexture == null || abstractTexture.getTextureView() == null || abstractTexture.getSampler() == null) {
                return;
            }
        }

        // The pose is multiplied onto the shared model-view stack only long enough to write the
        // transform uniform. The finally pops it so later rendering sees the stack unchanged.
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.mul(poseStack.last().pose());
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                modelViewStack,
                color,
                new Vector3f(),
                new Matrix4f()
        );
        RenderTarget framebuffer = minecraft.gameRenderer.mainRenderTarget();
        GpuTextureView colorTexture = framebuffer.getColorTextureView();
        GpuTextureView depthTexture = framebuffer.getDepthTextureView();
        // Supplies a shared sequential index buffer long enough for indexCount. The quad vertex
        // buffers carry no indices of their own.
        GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);

        CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
        // Draws straight into the main color and depth targets. The empty optionals leave both
        // targets without any clear.
        try (RenderPass renderPass = commandEncoder.createRenderPass(() -> label, colorTexture, Optional.empty(), depthTexture, OptionalDouble.empty())) {
            renderPass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            if (abstractTexture != null) {
                renderPass.bindTexture("Sampler0", abstractTexture.getTextureView(), abstractTexture.getSampler());
            }
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            // One instance starting at index 0 and vertex 0, drawing exactly the requested
            // indices.
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        } finally {
            modelViewStack.popMatrix();
        }
    }

    private boolean hasAnyCustomStarBuffer() {
        for (GpuBuffer buffer : customStarVertexBuffers) {
            if (buffer != null) {
                return true;
            }
        }
        return false;
    }

    private void closeCustomStarBuffers() {
        for (int i = 0; i < customStarVertexBuffers.length; i++) {
            if (customStarVertexBuffers[i] != null) {
                customStarVertexBuffers[i].close();
                customStarVertexBuffers[i] = null;
            }
            customStarIndexCounts[i] = 0;
        }
    }

    private void updateCustomStarColors(ExperimentalConfig config) {
        customStarColors[GROUP_CLASSIC] = 0x00EAF4FF;
        // Textured groups use white so their textures keep their own colours, tinted only by
        // brightness.
        for (int group = GROUP_TEXTURE_START; group < GROUP_PLANET_START; group++) {
            customStarColors[group] = 0x00FFFFFF;
        }

        float baseHue = (float)config.customPlanetHue;
        float spread = (float)config.customPlanetHueSpread;
        for (int i = 0; i < 3; i++) {
            // The three planet hues are centered on the base hue and offset by half the spread
            // each way. Base 200 with spread 60 gives 170, 200 and 230 degrees.
            float hue = wrapHue(baseHue + (i - 1) * spread * 0.5f) / 360.0f;
            // Saturation climbs (0.50, 0.65, 0.80) while brightness falls (1.00, 0.92, 0.84)
            // across the three planet groups.
            float saturation = 0.50f + i * 0.15f;
            float brightness = 1.0f - i * 0.08f;
            // HSBtoRGB sets the alpha byte, and the mask strips it to match the 0xRRGGBB form
            // renderSolidQuads unpacks.
            customStarColors[GROUP_PLANET_START + i] = Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF;
        }
    }

    private float customFlicker(ExperimentalConfig config, int bucket) {
        float twinkle = Mth.clamp((float)config.customStarTwinkle, 0.0f, 1.0f);
        if (twinkle <= 0.001f) {
            return 1.0f;
        }
        double time = worldTime();
        // Each bucket has its own phase offset and frequencies, which is what separates the three
        // flicker groups.
        float offset = (bucket + 1) * 1.41f;
        float wave = (float)((Math.sin(time * (0.122f + bucket * 0.026f) + offset) * 0.16)
                + (Math.sin(time * (0.071f + bucket * 0.011f) + offset * 2.4f) * 0.08));
        // The wave stays within ±0.24, so full twinkle scales between 0.76 and 1.24. This method
        // does not clamp, so callers clamp the product.
        return 1.0f + wave * twinkle;
    }

    private static CatalogPoint catalogPoint(int index, int count, float yLimit) {
        float total = Math.max(1.0f, count);
        // Indices are spread evenly in height, then jittered by up to half a band.
        float band = (index + 0.5f) / total;
        float jitter = (random01(index, 1) - 0.5f) / total;
        // Example: index 0 of 1500 maps to a height near -0.999, which the clamp raises to -0.96
        // at a limit of 0.96. The limit keeps points away from the exact poles.
        float y = Mth.clamp((band + jitter) * 2.0f - 1.0f, -yLimit, yLimit);
        // The floor of 0.001 keeps the square root off zero or a rounding-negative value.
        float ring = Mth.sqrt(Math.max(0.001f, 1.0f - (y * y)));
        // Each index turns by a fixed step plus up to 0.72 radians of jitter, so neighbouring
        // heights fall at different longitudes.
        float angle = index * 2.3999631f + random01(index, 2) * 0.72f;
        Vector3f center = new Vector3f(Mth.cos(angle) * ring, y, Mth.sin(angle) * ring)
                .normalize(SKY_RADIUS);
        Vector3f normal = new Vector3f(center).normalize();
        // Near the poles the normal almost lines up with the up axis and their cross product would
        // shrink toward zero, so the X axis is used instead.
        Vector3f tangent = Math.abs(normal.y()) < 0.88f
                ? new Vector3f(0.0f, 1.0f, 0.0f).cross(normal, new Vector3f()).normalize()
                : new Vector3f(1.0f, 0.0f, 0.0f).cross(normal, new Vector3f()).normalize();
        Vector3f bitangent = normal.cross(tangent, new Vector3f()).normalize();
        // A random in-plane rotation varies each quad's orientation, which shows on textured and
        // planet shapes.
        float rotation = random01(index, 3) * Mth.TWO_PI;
        float cos = Mth.cos(rotation);
        float sin = Mth.sin(rotation);
        Vector3f rotatedTangent = new Vector3f(tangent).mul(cos).add(new Vector3f(bitangent).mul(sin));
        Vector3f rotatedBitangent = new Vector3f(tangent).mul(-sin).add(new Vector3f(bitangent).mul(cos));
        return new CatalogPoint(center, rotatedTangent, rotatedBitangent);
    }

    private static void appendPlanet(BufferBuilder builder, CatalogPoint point, float size) {
        appendSolidQuad(builder, point.center(), point.tangent(), point.bitangent(), size);
        // The diamond's points lie on the axes at 1.18 times the size, reaching past the square's
        // edges.
        appendDiamond(builder, point.center(), point.tangent(), point.bitangent(), size * 1.18f, size * 1.18f);
        appendSolidQuad(builder, point.center(), point.tangent(), point.bitangent(), size * 0.76f, size * 1.05f);
        appendSolidQuad(builder, point.center(), point.tangent(), point.bitangent(), size * 1.05f, size * 0.76f);
    }

    private static void appendSolidQuad(BufferBuilder builder, Vector3f center, Vector3f tangent, Vector3f bitangent, float size) {
        appendSolidQuad(builder, center, tangent, bitangent, size, size);
    }

    private static void appendSolidQuad(BufferBuilder builder, Vector3f center, Vector3f tangent, Vector3f bitangent, float width, float height) {
        appendVertex(builder, center, tangent, bitangent, -width, -height);
        appendVertex(builder, center, tangent, bitangent, width, -height);
        appendVertex(builder, center, tangent, bitangent, width, height);
        appendVertex(builder, center, tangent, bitangent, -width, height);
    }

    private static void appendDiamond(BufferBuilder builder, Vector3f center, Vector3f tangent, Vector3f bitangent, float width, float height) {
        appendVertex(builder, center, tangent, bitangent, 0.0f, height);
        appendVertex(builder, center, tangent, bitangent, width, 0.0f);
        appendVertex(builder, center, tangent, bitangent, 0.0f, -height);
        appendVertex(builder, center, tangent, bitangent, -width, 0.0f);
    }

    private static void appendTexturedQuad(BufferBuilder builder, Vector3f center, Vector3f tangent, Vector3f bitangent, float size) {
        appendTexturedVertex(builder, center, tangent, bitangent, -size, -size, 0.0f, 1.0f);
        // UV (0,0) sits at the positive-bitangent corner, so the texture's top edge lies along
        // +bitangent.
        appendTexturedVertex(builder, center, tangent, bitangent, -size, size, 0.0f, 0.0f);
        appendTexturedVertex(builder, center, tangent, bitangent, size, size, 1.0f, 0.0f);
        appendTexturedVertex(builder, center, tangent, bitangent, size, -size, 1.0f, 1.0f);
    }

    private static void appendVertex(BufferBuilder builder, Vector3f center, Vector3f tangent, Vector3f bitangent, float x, float y) {
        builder.addVertex(offset(center, tangent, bitangent, x, y));
    }

    private static void appendTexturedVertex(BufferBuilder builder, Vector3f center, Vector3f tangent, Vector3f bitangent, float x, float y, float u, float v) {
        builder.addVertex(offset(center, tangent, bitangent, x, y)).setUv(u, v);
    }

    private static Vector3f offset(Vector3f center, Vector3f tangent, Vector3f bitangent, float x, float y) {
        // Vertex position is center + tangent * x + bitangent * y, so the size arguments are
        // half-extents.
        return new Vector3f(center).add(new Vector3f(tangent).mul(x)).add(new Vector3f(bitangent).mul(y));
    }

    private static int bufferIndex(int group, int bucket) {
        // Example: group 5, bucket 2 gives 17. Clamping the bucket keeps a bad bucket inside its
        // group's three slots.
        return group * TWINKLE_BUCKETS + Mth.clamp(bucket, 0, TWINKLE_BUCKETS - 1);
    }

    private static boolean isTexturedStarGroup(int group) {
        return group >= GROUP_TEXTURE_START && group < GROUP_PLANET_START;
    }

    private static int twinkleBucket(int starIndex, int group) {
        // floorMod keeps the result in 0..2 even when the scrambled value is negative.
        return Math.floorMod(scramble(CATALOG_SEED + (starIndex * -7046029254386353131L) + (group * -3335678366873096957L)), TWINKLE_BUCKETS);
    }

    /**
     * Covers every setting that changes catalog geometry or planet colour. Brightness and twinkle
     * are applied per draw, so they are left out and do not force a rebuild.
     */
    private static int customStarConfigHash(ExperimentalConfig config) {
        int result = Boolean.hashCode(config.customStarsEnabled);
        result = 37 * result + Double.hashCode(config.customStarAmount);
        result = 37 * result + Double.hashCode(config.customStarMinSize);
        result = 37 * result + Double.hashCode(config.customStarMaxSize);
        result = 37 * result + Double.hashCode(config.customLogoStarMix);
        result = 37 * result + Double.hashCode(config.customPlanetMix);
        result = 37 * result + Double.hashCode(config.customPlanetMaxSize);
        result = 37 * result + Double.hashCode(config.customPlanetHue);
        result = 37 * result + Double.hashCode(config.customPlanetHueSpread);
        return result;
    }

    private static float random01(int index, int salt) {
        // The same index and salt always give the same number. Different salts give separate
        // streams for jitter, angle, rotation, type, variant and size.
        long seed = CATALOG_SEED + ((long) index * 7146057691288625177L) + ((long) salt * 2232777461L);
        long value = scramble(seed);
        // Keeps the top 24 bits and divides by 2^24, giving a value in [0, 1) that never reaches
        // 1.
        return ((value >>> 40) & 0xFFFFFFL) / 16_777_216.0f;
    }

    private static long scramble(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 29;
        value *= -4265267296055464877L;
        value ^= value >>> 32;
        return value;
    }

    private static double worldTime() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level the time is 0, so twinkle and flicker hold a fixed phase.
        if (minecraft == null || minecraft.level == null) {
            return 0.0;
        }
        float partial = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0f, 1.0f);
        // Adding the partial tick makes twinkle move smoothly between game ticks.
        return minecraft.level.getGameTime() + partial;
    }

    /**
     * Resolves whether the experimental Stars module should affect the current sky.
     */
    public static boolean starsEnabledAtCamera(ExperimentalConfig config) {
        // Each call resolves the camera's biome profile again, so this reflects the biome and
        // weather at the moment of the call.
        return config != null
                && config.enabled
                && config.starsEnabled
                && currentStarProfile(config).starsEnabled;
    }

    /**
     * Resolves whether vanilla starfield generation should remain active for the current profile.
     */
    private static boolean vanillaStarsEnabledAtCamera(ExperimentalConfig config) {
        return config.vanillaStarsEnabled && currentStarProfile(config).vanillaStarsEnabled;
    }

    /**
     * Resolves whether daylight stars are enabled for the current profile.
     */
    private static boolean dayStarsEnabledAtCamera(ExperimentalConfig config) {
        return config.dayStars && currentStarProfile(config).dayStarsEnabled;
    }

    /**
     * Resolves whether generated custom stars are enabled for the current profile.
     */
    private static boolean customStarsEnabledAtCamera(ExperimentalConfig config) {
        return config.customStarsEnabled && currentStarProfile(config).customStarsEnabled;
    }

    /**
     * Resolves whether shooting stars are enabled for the current profile.
     */
    public static boolean shootingStarsEnabledAtCamera(ExperimentalConfig config) {
        return config != null
                && config.shootingStarsEnabled
                && currentStarProfile(config).shootingStarsEnabled;
    }

    /**
     * Builds the currently effective star profile from the world context at the camera position.
     */
    private static ExperimentalConfig.BiomeVisualProfile currentStarProfile(ExperimentalConfig config) {
        if (config == null) {
            // With no config, profile defaults are used.
            return ExperimentalConfig.BiomeVisualProfile.defaults();
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            // Without a loaded level, the plains profile stands in for the camera biome.
            return config.resolvedBiomeProfile("minecraft:plains").sanitized();
        }
        ClientLevel level = minecraft.level;
        // Uses the camera position, then the player's, then the origin, whichever is first
        // available.
        Vec3 cameraPosition = minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null
                ? minecraft.gameRenderer.mainCamera().position()
                : minecraft.player != null ? minecraft.player.position() : Vec3.ZERO;
        // Only the sampled biome id feeds the lookup. Rain, light rain, thunder and nether storm
        // levels are passed alongside it.
        WorldSkyRules.EnvironmentSample sample = WorldSkyRules.sample(level, BlockPos.containing(cameraPosition));
        float rainLevel = Mth.clamp(level.getRainLevel(1.0f), 0.0f, 1.0f);
        float lightRainLevel = LightRainController.intensity(level);
        float thunderLevel = Mth.clamp(level.getThunderLevel(1.0f), 0.0f, 1.0f);
        float netherStormLevel = NetherStormController.intensity(level);
        return config.resolvedBiomeProfile(sample.biomeId(), rainLevel, lightRainLevel, thunderLevel, netherStormLevel).sanitized();
    }

    /**
     * Wraps a hue value into the normal zero to three hundred sixty degree range.
     */
    private static float wrapHue(float hue) {
        float wrapped = hue % 360.0f;
        // Java's % keeps the dividend's sign, so -30 gives -30 and is shifted to 330, while 400
        // gives 40.
        return wrapped < 0.0f ? wrapped + 360.0f : wrapped;
    }

    /**
     * Callback that draws one star layer with the brightness and pose given. Adjusting methods
     * called during it read this class's layer state.
     */
    @FunctionalInterface
    public interface StarLayerDraw {
        void draw(float brightness, PoseStack poseStack);
    }

    /**
     * A star center on the sky sphere, plus two unit axes spanning the quad's plane, already
     * rotated by the star's random angle.
     */
    private record CatalogPoint(Vector3f center, Vector3f tangent, Vector3f bitangent) {
    }
}
