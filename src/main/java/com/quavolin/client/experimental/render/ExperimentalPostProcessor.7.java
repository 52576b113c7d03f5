package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.render.PostProcessingSupport;
import com.quavolin.mixin.client.accessor.PostChainAccessor;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;

public final class ExperimentalPostProcessor {
    private static final Identifier ADAPTIVE_PALETTE_SAMPLE_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "adaptive_palette_sample");
    private static ProjectionMatrixBuffer projectionBuffer;
    private static float vignetteCurrentDarkness;
    private static boolean vignetteDarknessCaptured;
    // Two readback slots so one can be copied on the GPU while the other is analyzed.
    private static final AdaptivePaletteReadbackSlot[] ADAPTIVE_PALETTE_READBACKS = createAdaptivePaletteReadbackSlots();
    private static int adaptivePaletteNextReadbackSlot;
    private static volatile int adaptivePaletteReadbackGeneration;
    private static long adaptivePaletteReadbackRequestSerial;
    private static long adaptivePaletteLastRequestNanos;
    private static volatile boolean warnedAdaptivePaletteReadbackFailure;
    private static boolean adaptivePaletteReady;
    private static int adaptivePaletteColorCount;
    /**
     * Up to 32 colours, each stored as RGB.
     */
    private static final float[][] adaptivePaletteCurrent = new float[32][3];
    private static final float[][] adaptivePaletteTarget = new float[32][3];
    private static volatile boolean adaptivePaletteAnalysisInFlight;
    /**
     * Starts at -1 so no completion matches before the first analysis begins.
     */
    private static volatile int adaptivePaletteAnalysisGeneration = -1;
    private static volatile AdaptivePaletteAnalysisResult adaptivePalettePendingAnalysis;

    @FunctionalInterface
    private interface UniformWriter {
        void write(Std140Builder builder);
    }

    private record AdaptivePaletteRuntime(boolean ready, int colorCount, float[][] colors) {}
    private record AdaptivePaletteReadbackRequest(int slotIndex, long requestNanos) {}
    private record AdaptivePaletteAnalysisResult(float[][] colors, int colorCount, float stability, int generation) {}

    /**
     * Slot states: pending while the GPU copy is outstanding, ready once copied and not yet
     * consumed, and free when both are false.
     */
    private static final class AdaptivePaletteReadbackSlot {
        private GpuBuffer buffer;
        private volatile boolean pending;
        private volatile boolean ready;
        private volatile long requestToken;
        private int width;
        private int height;
        private byte[] cpuPixels = EMPTY_BYTES;
    }

    private record VignetteRuntime(float darkness, float worldBorder) {
        private static VignetteRuntime inactive() {
            return new VignetteRuntime(0.0F, 0.0F);
        }
    }

    private record DimensionParams(
            float saturationMultiplier,
            float warmthOffset,
            float heatMultiplier,
            float dimensionId) {
    }

    /**
     * Forty floats at 4 bytes each fill exactly 160 bytes, the size reserved for LensFlareConfig.
     * Entries are positional, so order matters.
     */
    private static List<UniformValue> lensFlareConfigDefaults() {
        return List.of(
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(6.0F),
                new UniformValue.FloatUniform(3.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F));
    }

    private static void writeUniform(PostPass pass, String uniformName, UniformWriter writer) {
        // A fallback of 0 means only the names listed in requiredUniformBufferSize get a minimum
        // size.
        PostProcessingSupport.writeUniform(pass, uniformName, requiredUniformBufferSize(uniformName, 0L), writer::write);
    }

    /**
     * Sizes are in bytes, written as rows × row size; for example, LensFlareConfig is 10 × 16 =
     * 160. A larger fallback always wins, and unknown names get the fallback.
     */
    private static long requiredUniformBufferSize(String uniformName, long fallbackSize) {
        if ("ExperimentalConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 35L * 48L);
        }
        if ("GodRayGlobals".equals(uniformName)) {
            return Math.max(fallbackSize, 4L * 16L);
        }
        if ("LensFlareConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 10L * 16L);
        }
        if ("GroundFogConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 5L * 16L);
        }
        if ("AfterimageCompositeConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 5L * 16L);
        }
        if ("SkyVolumetricConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 7L * 16L);
        }
        if ("SkyVolumetricCamera".equals(uniformName)) {
            return Math.max(fallbackSize, 18L * 16L + 4L * 16L);
        }
        if ("SkyVolumetricFarShadow".equals(uniformName)) {
            return Math.max(fallbackSize, 6L * 16L);
        }
        return fallbackSize;
    }

    private static ProjectionMatrixBuffer projectionBuffer() {
        if (projectionBuffer == null) {
            projectionBuffer = new ProjectionMatrixBuffer("shine_experimental_post");
        }
        return projectionBuffer;
    }

    /**
     * Each colour packs as 0xRRGGBB after clamping to 0–1. For example, (1.0, 0.5, 0.0) gives 255,
     * 128, 0, which is 0xFF8000. The result is empty until a palette is ready.
     */
    public static int[] adaptivePalettePreview() {
        if (!adaptivePaletteReady || adaptivePaletteColorCount <= 0) {
            return new int[0];
        }

        int[] preview = new int[adaptivePaletteColorCount];
        for (int i = 0; i < adaptivePaletteColorCount; i++) {
            int r = Math.round(clamp(adaptivePaletteCurrent[i][0], 0.0F, 1.0F) * 255.0F);
            int g = Math.round(clamp(adaptivePaletteCurrent[i][1], 0.0F, 1.0F) * 255.0F);
            int b = Math.round(clamp(adaptivePaletteCurrent[i][2], 0.0F, 1.0F) * 255.0F);
            preview[i] = (r << 16) | (g << 8) | b;
        }
        return preview;
    }

    private static VignetteRuntime updateVignetteRuntime(Minecraft minecraft, ExperimentalConfig config, float delta) {
        if (!config.vignetteEnabled || minecraft.level == null) {
            // Resetting here makes re-enabling snap to the current light level.
            resetVignetteRuntimeState();
            return VignetteRuntime.inactive();
        }

        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }

        // With no camera the last darkness is kept and the border term is dropped.
        if (camera == null) {
            return new VignetteRuntime(vignetteCurrentDarkness, 0.0F);
        }

        BlockPos eyePos = BlockPos.containing(camera.getX(), camera.getEyeY(), camera.getZ());
        int rawLight = camera.level().getMaxLocalRawBrightness(eyePos);
        float lightLevel = Lightmap.getBrightness(camera.level().dimensionType(), rawLight);
        float targetDarkness = 1.0F - lightLevel;
        targetDarkness = Mth.clamp(targetDarkness, 0.0F, 1.0F);

        // The first frame snaps to the target instead of fading in from zero.
        if (!vignetteDarknessCaptured) {
            vignetteCurrentDarkness = targetDarkness;
            vignetteDarknessCaptured = true;
        }
        else {
            // Exponential smoothing towards the target darkness, scaled by elapsed ticks.
            float shift = 1.0F;
            // One tick gives 0.01; twenty ticks give 1 − 0.99^20 ≈ 0.18. A negative delta gives 0,
            // leaving darkness unchanged.
            shift -= (float) Math.pow(0.99D, Math.max(delta, 0.0F));
            vignetteCurrentDarkness += (targetDarkness - vignetteCurrentDarkness) * shift;
        }

        float worldBorder = config.vignettePreserveWorldBorder ? computeWorldBorderVignette(minecraft.level.getWorldBorder(), camera) : 0.0F;
        return new VignetteRuntime(Mth.clamp(vignetteCurrentDarkness, 0.0F, 1.0F), worldBorder);
    }

    private static float computeWorldBorderVignette(WorldBorder border, Entity camera) {
        double distance = border.getDistanceToBorder(camera);
        // The warning distance is the larger of the configured warning blocks and the distance the
        // border still moves within the warning time, capped by the size change left. For example,
        // 5 warning blocks at distance 2 gives 1 − 2/5 = 0.6.
        double warning = Math.max(border.getWarningBlocks(), Math.min(border.getLerpSpeed() * border.getWarningTime(), Math.abs(border.getLerpTarget() - border.getSize())));
        // A near-zero warning distance would divide by zero below.
        if (warning <= 1.0E-4D || distance >= warning) {
            return 0.0F;
        }

        return Mth.clamp((float) (1.0D - distance / warning), 0.0F, 1.0F);
    }

    private static void resetVignetteRuntimeState() {
        vignetteCurrentDarkness = 0.0F;
        vignetteDarknessCaptured = false;
    }

    private static AdaptivePaletteRuntime updateAdaptivePaletteRuntime(ExperimentalConfig config, DimensionParams dimensionParams, float deltaSeconds) {
        AdaptivePaletteAnalysisResult result = adaptivePalettePendingAnalysis;
        if (result != null) {
            // Cleared before applying, so each result is applied at most once.
            adaptivePalettePendingAnalysis = null;
            // Results from an older readback generation are discarded.
            if (result.generation() == adaptivePaletteReadbackGeneration && result.colors().length > 0) {
                applyAdaptivePaletteAnalysis(result.colors(), result.colorCount(), result.stability());
            }
        }

        // Clamped to 2–32, the row count of the palette arrays.
        int colorCount = clampInt(config.adaptivePaletteColors, 2, Math.min(32, 32));
        // A change in colour count drops the current palette until a new analysis arrives.
        if (adaptivePaletteReady && adaptivePaletteColorCount != colorCount) {
            adaptivePaletteReady = false;
            adaptivePaletteColorCount = 0;
        }

        if (config.adaptivePaletteEnabled && !adaptivePaletteAnalysisInFlight && hasReadyAdaptivePaletteReadback()) {
            float saturation = (float) config.saturation;
            float warmth = (float) config.warmth;
            if (config.useDimensionTweaks) {
                saturation *= dimensionParams.saturationMultiplier;
                warmth += dimensionParams.warmthOffset;
            }
            consumeAdaptivePaletteReadback(colorCount, (float) config.adaptivePaletteStability, saturation,
                    (float) config.vibrance, (float) config.contrast, warmth, (float) config.lift, (float) config.gain);
        }

        if (adaptivePaletteReady) {
            float speed = clamp((float) config.adaptivePaletteAdaptSpeed, 0.25F, 10.0F);
            // Frame-rate independent blend, with speed clamped to 0.25–10. For example, speed 2 at
            // 0.05 s gives 1 − e^−0.1 ≈ 0.095.
            float blend = clamp(1.0F - (float) Math.exp(-speed * Math.max(0.0F, deltaSeconds)), 0.0F, 1.0F);
            for (int i = 0; i < adaptivePaletteColorCount; i++) {
                for (int c = 0; c < 3; c++) {
                    adaptivePaletteCurrent[i][c] += (adaptivePaletteTarget[i][c] - adaptivePaletteCurrent[i][c]) * blend;
                }
            }
        }

        // This is the live adaptivePaletteCurrent array, not a copy; its contents change on the
        // next update.
        return new AdaptivePaletteRuntime(config.adaptivePaletteEnabled && adaptivePaletteReady, colorCount, adaptivePaletteCurrent);
    }

    private static AdaptivePaletteReadbackSlot[] createAdaptivePaletteReadbackSlots() {
        AdaptivePaletteReadbackSlot[] slots = new AdaptivePaletteReadbackSlot[2];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new AdaptivePaletteReadbackSlot();
        }
        return slots;
    }

    private static boolean hasReadyAdaptivePaletteReadback() {
        return findReadyAdaptivePaletteReadbackSlot() >= 0;
    }

    private static int findReadyAdaptivePaletteReadbackSlot() {
        // The search starts at the next-slot index, so rotation order decides ties.
        for (int offset = 0; offset < 2; offset++) {
            int index = (adaptivePaletteNextReadbackSlot + offset) % 2;
            if (ADAPTIVE_PALETTE_READBACKS[index].ready) {
                return index;
            }
        }
        return -1;
    }

    private static int findAvailableAdaptivePaletteReadbackSlot() {
        for (int offset = 0; offset < 2; offset++) {
            int index = (adaptivePaletteNextReadbackSlot + offset) % 2;
            AdaptivePaletteReadbackSlot slot = ADAPTIVE_PALETTE_READBACKS[index];
            // A slot is free only when it is neither waiting on the GPU nor holding unconsumed
            // data.
            if (!slot.pending && !slot.ready) {
                return index;
            }
        }
        return -1;
    }

    private static AdaptivePaletteReadbackRequest prepareAdaptivePaletteReadback(ExperimentalConfig config) {
        // A locked palette stops sampling once it has been built, but still samples until then.
        if (!config.adaptivePaletteEnabled || (config.adaptivePaletteLocked && adaptivePaletteReady)) {
            return null;
        }

        long now = System.nanoTime();
        double updateRate = Mth.clamp(config.adaptivePaletteUpdateRate, 1.0D, 20.0D);
        long intervalNanos = Math.max(1L, Math.round(1.0E9D / updateRate));
        // Zero means no request has been made yet. The rate is clamped to 1–20 per second, so the
        // interval is 50 ms to 1 s; a rate of 4 gives 250,000,000 ns.
        if (adaptivePaletteLastRequestNanos != 0L && now - adaptivePaletteLastRequestNanos < intervalNanos) {
            return null;
        }

        int slotIndex = findAvailableAdaptivePaletteReadbackSlot();
        if (slotIndex < 0) {
            return null;
        }
        return new AdaptivePaletteReadbackRequest(slotIndex, now);
    }

    private static void submitAdaptivePaletteReadback(PostChain chain, AdaptivePaletteReadbackRequest request) {
        if (request == null) {
            return;
        }

        RenderTarget target = (RenderTarget) ((PostChainAccessor) chain).bloom$getPersistentTargets().get(ADAPTIVE_PALETTE_SAMPLE_TARGET_ID);
        // Nothing is sampled while the persistent target is absent or has no size or texture.
        if (target == null || target.width <= 0 || target.height <= 0 || target.getColorTexture() == null) {
            return;
        }

        int slotIndex = request.slotIndex();
        if (slotIndex < 0 || slotIndex >= ADAPTIVE_PALETTE_READBACKS.length) {
            return;
        }

        AdaptivePaletteReadbackSlot slot = ADAPTIVE_PALETTE_READBACKS[slotIndex];
        // A busy slot is left alone, because the request may be stale by the time it is submitted.
        if (slot.pending || slot.ready) {
            return;
        }

        // Four bytes per pixel, computed in long. For example, a 64 × 36 target needs 9216 bytes.
        long requiredBytes = (long) target.width * target.height * 4L;
        try {
            // The buffer is reused and only replaced when closed or too small, so it only ever
            // grows.
            if (slot.buffer == null || slot.buffer.isClosed() || slot.buffer.size() < requiredBytes) {
                if (slot.buffer != null && !slot.buffer.isClosed()) {
                    slot.buffer.close();
                }
                slot.buffer = RenderSystem.getDevice().createBuffer(() -> "Shine adaptive palette readback " + slotIndex, 13, requiredBytes);
            }

            long token = ++adaptivePaletteReadbackRequestSerial;
            slot.requestToken = token;
            slot.width = target.width;
            slot.height = target.height;
            slot.pending = true;
            slot.ready = false;
            int generation = adaptivePaletteReadbackGeneration;
            RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(target.getColorTexture(), slot.buffer, 0L, () -> {
                // A newer request on this slot supersedes this callback.
                if (slot.requestToken != token) {
                    return;
                }
                slot.pending = false;
                // If the generation changed during the copy, the slot ends neither pending nor
                // ready, which frees it without its stale pixels ever being analyzed.
                if (generation == adaptivePaletteReadbackGeneration) {
                    slot.ready = true;
                }
            }, 0);

            adaptivePaletteLastRequestNanos = request.requestNanos();
            // The other slot is tried first next time, so the two slots alternate.
            adaptivePaletteNextReadbackSlot = (slotIndex + 1) % 2;
            warnedAdaptivePaletteReadbackFailure = false;
        }
        catch (RuntimeException e) {
            // Bumping the token turns any callback already registered for this slot into a no-op,
            // so a failed request cannot later mark the slot ready.
            slot.requestToken = ++adaptivePaletteReadbackRequestSerial;
            slot.pending = false;
            slot.ready = false;
            if (!warnedAdaptivePaletteReadbackFailure) {
                BloomMod.LOGGER.warn("Shine could not sample the scene for its adaptive palette.", e);
                warnedAdaptivePaletteReadbackFailure = true;
            }
        }
    }

    private static void consumeAdaptivePaletteReadback(int colorCount, float stability, float saturation,
            float vibrance, float contrast, float warmth, float lift, float gain) {
        int slotIndex = findReadyAdaptivePaletteReadbackSlot();
        if (slotIndex < 0) {
            return;
        }

        AdaptivePaletteReadbackSlot slot = ADAPTIVE_PALETTE_READBACKS[slotIndex];
        // Cleared before mapping, so a failed map frees the slot instead of retrying the same data
        // every frame.
        slot.ready = false;
        if (slot.buffer == null || slot.buffer.isClosed()) {
            return;
        }

        try (GpuBufferSlice.MappedView view = slot.buffer.slice().map(true, false)) {
            ByteBuffer data = view.data();
            data.rewind();
            // Bounded by what the mapping actually holds, and never negative.
            int byteCount = Math.min(data.remaining(), Math.max(0, slot.width * slot.height * 4));
            if (slot.cpuPixels.length < byteCount) {
                slot.cpuPixels = new byte[byteCount];
            }
            data.get(slot.cpuPixels, 0, byteCount);

            // The worker gets this same array, not a copy. It stays untouched only because line
            // 246 blocks any new consume while an analysis is in flight.
            byte[] pixels = slot.cpuPixels;
            int width = slot.width;
            int height = slot.height;
            int generation = adaptivePaletteReadbackGeneration;
            adaptivePaletteAnalysisInFlight = true;
            adaptivePaletteAnalysisGeneration = generation;
            // The palette is analyzed off the render thread; the result is picked up on a later frame.
            CompletableFuture.supplyAsync(() -> analyzeAdaptivePalette(pixels, byteCount, width, height, colorCount,
                    saturation, vibrance, contrast, warmth, lift, gain)).whenComplete((analyzed, error) -> {
                // A newer analysis has started, so this completion is stale. It leaves
                // adaptivePaletteAnalysisInFlight alone because that flag now belongs to the newer
                // run.
                if (adaptivePaletteAnalysisGeneration != generation) {
                    return;
                }
                adaptivePaletteAnalysisInFlight = false;
                if (error != null) {
                    if (!warnedAdaptivePaletteReadbackFailure) {
                        BloomMod.LOGGER.warn("Shine could not analyze its adaptive palette scene sample.", error);
                        warnedAdaptivePaletteReadbackFailure = true;
                    }
                    return;
                }
                // Only published if no new readback generation began while analysis ran; the
                // render thread picks it up at line 231.
                if (generation == adaptivePaletteReadbackGeneration) {
                    adaptivePalettePendingAnalysis = new AdaptivePaletteAnalysisResult(analyzed, colorCount, stability, generation);
                }
            });
            // A successful submission re-arms the one-time warning, so a later failure is logged
            // again.
            warnedAdaptivePaletteReadbackFailure = false;
        }
        catch (RuntimeException e) {
            adaptivePaletteAnalysisInFlight = false;
            if (!warnedAdaptivePaletteReadbackFailure) {
                BloomMod.LOGGER.warn("Shine could not read its adaptive palette scene sample.", e);
                warnedAdaptivePaletteReadbackFailure = true;
            }
        }
    }

}
