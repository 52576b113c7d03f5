package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ExperimentalPostProcessor {
    private static final byte[] EMPTY_BYTES = new byte[0];

    private static float depthOfFieldCurrentFocusDistance;
    private static float depthOfFieldCurrentFade;
    private static boolean depthOfFieldFocusCaptured;

    private static double groundFogLayerTopY;
    private static boolean groundFogHeightCaptured;

    private static final AdaptivePaletteReadbackSlot[] ADAPTIVE_PALETTE_READBACKS = createAdaptivePaletteReadbackSlots();
    private static int adaptivePaletteNextReadbackSlot;
    private static volatile int adaptivePaletteReadbackGeneration;
    private static long adaptivePaletteReadbackRequestSerial;
    private static long adaptivePaletteLastRequestNanos;
    private static boolean adaptivePaletteReady;
    private static int adaptivePaletteColorCount;
    private static final float[][] adaptivePaletteCurrent = new float[32][3];
    private static final float[][] adaptivePaletteTarget = new float[32][3];
    private static final AdaptivePaletteWorkspace ADAPTIVE_PALETTE_WORKSPACE = new AdaptivePaletteWorkspace();
    private static volatile boolean adaptivePaletteAnalysisInFlight;
    private static volatile int adaptivePaletteAnalysisGeneration = -1;
    private static volatile AdaptivePaletteAnalysisResult adaptivePalettePendingAnalysis;

    private static void resetAdaptivePaletteRuntimeState() {
        // Bumping the generation and giving every slot a fresh token from the shared serial marks
        // readbacks requested before the reset as stale. No two slots ever hold the same token.
        adaptivePaletteReadbackGeneration++;
        for (AdaptivePaletteReadbackSlot slot : ADAPTIVE_PALETTE_READBACKS) {
            slot.requestToken = ++adaptivePaletteReadbackRequestSerial;
            slot.pending = false;
            slot.ready = false;
        }
        adaptivePaletteNextReadbackSlot = 0;
        // The analysis generation is reset only while no analysis is in flight; otherwise it is
        // left as it is.
        if (!adaptivePaletteAnalysisInFlight) {
            adaptivePaletteAnalysisGeneration = -1;
        }
        adaptivePalettePendingAnalysis = null;
        adaptivePaletteLastRequestNanos = 0L;
        adaptivePaletteReady = false;
        adaptivePaletteColorCount = 0;

        for (int i = 0; i < 32; i++) {
            Arrays.fill(adaptivePaletteCurrent[i], 0.0F);
            Arrays.fill(adaptivePaletteTarget[i], 0.0F);
        }
    }

    private static void closeAdaptivePaletteReadbackBuffer() {
        adaptivePaletteReadbackGeneration++;
        if (!adaptivePaletteAnalysisInFlight) {
            adaptivePaletteAnalysisGeneration = -1;
        }
        adaptivePalettePendingAnalysis = null;
        // This does the same invalidation as the runtime reset, and also closes each GPU buffer
        // and drops the CPU pixel copy.
        for (AdaptivePaletteReadbackSlot slot : ADAPTIVE_PALETTE_READBACKS) {
            slot.requestToken = ++adaptivePaletteReadbackRequestSerial;
            slot.pending = false;
            slot.ready = false;
            if (slot.buffer != null) {
                slot.buffer.close();
                slot.buffer = null;
            }
            slot.cpuPixels = EMPTY_BYTES;
        }
        adaptivePaletteNextReadbackSlot = 0;
    }

    private static float resolveDepthOfFieldHitFocusDistance(Minecraft client, float farPlaneDistance) {
        if (client == null || client.hitResult == null || client.hitResult.getType() == HitResult.Type.MISS || client.gameRenderer == null) {
            return 0.0F;
        }

        Vec3 hitPoint = client.hitResult.getLocation();
        Vec3 cameraPosition = client.gameRenderer.mainCamera().position();
        double distance = hitPoint.distanceTo(cameraPosition);
        // Hits within 0.05 count as no target. The result is then limited to the far plane.
        if (!Double.isFinite(distance) || distance <= 0.05F) {
            return 0.0F;
        }
        return (float) Math.max(0.05F, Math.min(farPlaneDistance, distance));
    }

    private static float currentCameraFarPlane(Minecraft client) {
        // Fallback of 64 per render-distance unit with a floor of 32. For example, 12 gives 768.
        float fallback = client != null && client.options != null
                ? Math.max(32.0F, client.options.getEffectiveRenderDistance() * 64.0F)
                : 1024.0F;
        GameRenderState renderState = client != null && client.gameRenderer != null
                ? client.gameRenderer.gameRenderState()
                : null;
        if (renderState == null || renderState.levelRenderState == null || renderState.levelRenderState.cameraRenderState == null) {
            return fallback;
        }
        float depthFar = renderState.levelRenderState.cameraRenderState.depthFar;
        // The camera's depthFar is used only when it is finite and above 0.05, and it is also
        // floored at 32.
        return Float.isFinite(depthFar) && depthFar > 0.05F ? Math.max(32.0F, depthFar) : fallback;
    }

    private static float updateGroundFogHeightLag(
            Minecraft client,
            BiomeVisualRuntimeProfile biomeVisualProfile,
            float deltaTicks
    ) {
        if (client == null
                || client.gameRenderer == null
                || biomeVisualProfile == null
                || biomeVisualProfile.groundFogEnabled <= 0.0001F) {
            resetGroundFogHeightRuntimeState();
            return 0.0F;
        }

        double cameraY = client.gameRenderer.mainCamera().position().y;
        if (!Double.isFinite(cameraY)) {
            resetGroundFogHeightRuntimeState();
            return 0.0F;
        }

        float groundFogBelowCamera = Math.max(0.0F, biomeVisualProfile.groundFogVerticalOffset);
        double targetLayerTopY = cameraY - groundFogBelowCamera;
        if (!Double.isFinite(targetLayerTopY)) {
            resetGroundFogHeightRuntimeState();
            return 0.0F;
        }

        float followDelaySeconds = Math.max(0.0F, biomeVisualProfile.groundFogHeightFollowDelay);
        if (followDelaySeconds <= 0.0001F) {
            groundFogLayerTopY = targetLayerTopY;
            groundFogHeightCaptured = true;
            return 0.0F;
        }

        // Snaps the layer on the first frame and on jumps of more than 96 blocks, so a teleport
        // does not make the fog slide in from far away.
        if (!groundFogHeightCaptured
                || !Double.isFinite(groundFogLayerTopY)
                || Math.abs(targetLayerTopY - groundFogLayerTopY) > 96.0D) {
            groundFogLayerTopY = targetLayerTopY;
            groundFogHeightCaptured = true;
            return 0.0F;
        }

        // Clamping to 10 ticks (0.5 s) keeps a frame hitch from moving the layer all the way at
        // once.
        float safeDeltaTicks = Mth.clamp(deltaTicks, 0.0F, 10.0F);
        double deltaSeconds = safeDeltaTicks / 20.0D;
        // Exponential follow. For example, 1 tick with a 0.5 s delay gives 0.05 s and alpha = 1 -
        // e^-0.1, about 0.095.
        double alphaValue = deltaSeconds <= 0.0D
                ? 0.0D
                : 1.0D - Math.exp(-deltaSeconds / Math.max(followDelaySeconds, 0.0001F));
        float alpha = Mth.clamp((float) alphaValue, 0.0F, 1.0F);
        groundFogLayerTopY += (targetLayerTopY - groundFogLayerTopY) * alpha;

        // Returns how far the lagged layer trails the current target, clamped to plus or minus
        // 128. Snapped or disabled paths return 0.
        return Mth.clamp((float) (cameraY - groundFogBelowCamera - groundFogLayerTopY), -128.0F, 128.0F);
    }

    private static void resetGroundFogHeightRuntimeState() {
        groundFogLayerTopY = 0.0D;
        groundFogHeightCaptured = false;
    }

    private static DepthOfFieldRuntime updateDepthOfFieldRuntime(
            ExperimentalConfig config,
            float focusTargetDistance,
            float deltaTicks
    ) {
        boolean hasTarget = focusTargetDistance > 0.05F && Float.isFinite(focusTargetDistance);
        // Blur stays active without autofocus or when blur-without-target is set. Without a hit,
        // the focus keeps its last value.
        boolean active = !config.depthOfFieldAutoFocus || config.depthOfFieldBlurWithoutTarget || hasTarget;

        if (config.depthOfFieldAutoFocus && hasTarget) {
            updateDepthOfFieldFocusDistance(focusTargetDistance, deltaTicks);
        }

        float target = active ? 1.0F : 0.0F;
        depthOfFieldCurrentFade = approachDepthOfFieldFade(depthOfFieldCurrentFade, target, config.depthOfFieldFadeTicks, deltaTicks);

        // State is reset only after the fade has fully reached zero, so the fade-out can finish
        // first.
        if (!active && depthOfFieldCurrentFade <= 0.0F) {
            resetDepthOfFieldRuntimeState();
            return DepthOfFieldRuntime.inactive();
        }

        // Focus 0 is sent when autofocus is off or no focus has been captured yet.
        float focusDistance = config.depthOfFieldAutoFocus && depthOfFieldFocusCaptured
                ? depthOfFieldCurrentFocusDistance
                : 0.0F;
        return new DepthOfFieldRuntime(focusDistance, depthOfFieldCurrentFade);
    }

    private static float updateDepthOfFieldFocusDistance(float targetDistance, float deltaTicks) {
        if (targetDistance <= 0.0F || !Float.isFinite(targetDistance)) {
            return depthOfFieldFocusCaptured ? depthOfFieldCurrentFocusDistance : 0.0F;
        }
        if (!depthOfFieldFocusCaptured) {
            depthOfFieldCurrentFocusDistance = targetDistance;
            depthOfFieldFocusCaptured = true;
            return targetDistance;
        }

        // For example, 1 tick gives 0.18 of the remaining gap. The 0.04 floor keeps focus moving
        // even with a zero delta.
        float alpha = Mth.clamp(Math.max(deltaTicks, 0.0F) * 0.18F, 0.04F, 1.0F);
        depthOfFieldCurrentFocusDistance += (targetDistance - depthOfFieldCurrentFocusDistance) * alpha;
        return depthOfFieldCurrentFocusDistance;
    }

    private static float approachDepthOfFieldFade(float current, float target, float fadeTicks, float deltaTicks) {
        if (fadeTicks <= 0.0F) {
            return target;
        }
        // Linear ramp; for example, fadeTicks 10 and deltaTicks 1 step 0.1 per call. The clamps
        // stop it from overshooting the target.
        float step = Math.max(deltaTicks, 0.0F) / Math.max(fadeTicks, 0.0001F);
        if (current < target) {
            return Mth.clamp(current + step, 0.0F, target);
        }
        if (current > target) {
            return Mth.clamp(current - step, target, 1.0F);
        }
        return current;
    }

    private static void resetDepthOfFieldRuntimeState() {
        depthOfFieldCurrentFocusDistance = 0.0F;
        depthOfFieldCurrentFade = 0.0F;
        depthOfFieldFocusCaptured = false;
    }

    /**
     * Synchronized because every call clears and refills the one shared static workspace; two
     * analyses running at once would mix their histograms.
     */
    private static synchronized float[][] analyzeAdaptivePalette(
            byte[] pixels,
            int pixelCount,
            int sampleW,
            int sampleH,
            int colorCount,
            float saturation,
            float vibrance,
            float contrast,
            float warmth,
            float lift,
            float gain
    ) {
        AdaptivePaletteWorkspace workspace = ADAPTIVE_PALETTE_WORKSPACE;
        final int[] histogramCounts = workspace.counts;
        final int[] histogramRed = workspace.red;
        final int[] histogramGreen = workspace.green;
        final int[] histogramBlue = workspace.blue;
        Arrays.fill(histogramCounts, 0);
        Arrays.fill(histogramRed, 0);
        Arrays.fill(histogramGreen, 0);
        Arrays.fill(histogramBlue, 0);

        // Reads only whole RGBA groups that exist in both the sample size and the smaller of
        // pixels.length and pixelCount. For example, a 64x36 sample with a 9216-byte buffer gives
        // 2304 pixels. A negative size gives zero.
        int usablePixels = Math.min(Math.max(0, sampleW * sampleH), Math.min(pixels.length, pixelCount) / 4);
        for (int pixel = 0; pixel < usablePixels; pixel++) {
            int idx = pixel * 4;
            int a = pixels[idx + 3] & 0xFF;
            // Pixels with alpha below 8 are left out of the histogram.
            if (a < 8) {
                continue;
            }

            float r = (pixels[idx] & 0xFF) / 255.0F;
            float g = (pixels[idx + 1] & 0xFF) / 255.0F;
            float b = (pixels[idx + 2] & 0xFF) / 255.0F;

            r = r * (1.0F + warmth * 0.16F) + warmth * 0.035F;
            g += warmth * 0.010F;
            b = b * (1.0F - warmth * 0.12F) - warmth * 0.02F;

            float sourceMax = Math.max(r, Math.max(g, b));
            float sourceMin = Math.min(r, Math.min(g, b));
            float sourceChroma = sourceMax - sourceMin;
            float sourceLuma = r * 0.2126F + g * 0.7152F + b * 0.0722F;
            // Vibrance fades out as chroma rises and has no effect once chroma reaches 0.5.
            float vibranceAmount = vibrance * (1.0F - clamp(sourceChroma * 2.0F, 0.0F, 1.0F));
            r = sourceLuma + (r - sourceLuma) * (1.0F + vibranceAmount);
            g = sourceLuma + (g - sourceLuma) * (1.0F + vibranceAmount);
            b = sourceLuma + (b - sourceLuma) * (1.0F + vibranceAmount);

            float luma = r * 0.2126F + g * 0.7152F + b * 0.0722F;
            r = luma + (r - luma) * saturation;
            g = luma + (g - luma) * saturation;
            b = luma + (b - luma) * saturation;

            // Contrast pivots on 0.5, then lift is added, then gain scales the result.
            r = ((r - 0.5F) * contrast + 0.5F + lift) * gain;
            g = ((g - 0.5F) * contrast + 0.5F + lift) * gain;
            b = ((b - 0.5F) * contrast + 0.5F + lift) * gain;

            int rr = Math.round(clamp(r, 0.0F, 1.0F) * 255.0F);
            int gg = Math.round(clamp(g, 0.0F, 1.0F) * 255.0F);
            int bb = Math.round(clamp(b, 0.0F, 1.0F) * 255.0F);
            // 5 bits per channel, 32768 buckets
            int bucket = ((rr >> 3) << 10) | ((gg >> 3) << 5) | (bb >> 3);
            // The int sums hold up while a bucket has at most 8,421,504 pixels, because 255 times
            // that count stays just under 2^31.
            histogramCounts[bucket]++;
            histogramRed[bucket] += rr;
            histogramGreen[bucket] += gg;
            histogramBlue[bucket] += bb;
        }

        List<AdaptivePalettePoint> colors = new ArrayList<>();
        for (int bucket = 0; bucket < 32768; bucket++) {
            int count = histogramCounts[bucket];
            if (count <= 0) {
                continue;
            }
            // Turns the byte sums into mean channels from 0 to 1. For example, 3 pixels whose red
            // sums to 600 give 600 / 765, about 0.784.
            float inv = 1.0F / (255.0F * count);
            colors.add(new AdaptivePalettePoint(
                    histogramRed[bucket] * inv,
                    histogramGreen[bucket] * inv,
                    histogramBlue[bucket] * inv,
                    count
            ));
        }

        if (colors.isEmpty()) {
            // An all-transparent or empty sample yields a zero-length palette, not colorCount
            // rows.
            return new float[0][0];
        }

        List<AdaptivePaletteBox> boxes = new ArrayList<>();
        boxes.add(new AdaptivePaletteBox(colors));
        // Median cut: it splits the box with the highest score each round. It can stop with fewer
        // boxes than colorCount when no box scores at least zero or a split returns null.
        while (boxes.size() < colorCount) {
            int bestIndex = -1;
            float bestScore = -1.0F;
            for (int i = 0; i < boxes.size(); i++) {
                float score = boxes.get(i).splitScore();
                if (score > bestScore) {
                    bestScore = score;
                    bestIndex = i;
                }
            }
            if (bestIndex < 0 || bestScore < 0.0F) {
                break;
            }
            AdaptivePaletteBox[] split = boxes.remove(bestIndex).split();
            if (split == null) {
                break;
            }
            boxes.add(split[0]);
            boxes.add(split[1]);
        }

        int actual = Math.min(colorCount, boxes.size());
        float[][] palette = new float[colorCount][3];
        for (int i = 0; i < actual; i++) {
            float[] mean = boxes.get(i).mean();
            System.arraycopy(mean, 0, palette[i], 0, 3);
        }
        // Refinement runs before padding, so the padded rows copy the refined last color rather
        // than the raw box mean.
        refineAdaptivePalette(colors, palette, actual);
        for (int i = actual; i < colorCount; i++) {
            System.arraycopy(palette[Math.max(0, actual - 1)], 0, palette[i], 0, 3);
        }
        // Rows are sorted by ascending luma after padding, so the duplicated rows end up next to
        // their source color.
        Arrays.sort(palette, (a, b) -> Float.compare(adaptivePaletteLuma(a), adaptivePaletteLuma(b)));
        return palette;
    }

    private record AdaptivePalettePoint(float red, float green, float blue, int weight) {
        private float channel(int channel) {
            return switch (channel) {
                case 0 -> red;
                case 1 -> green;
                default -> blue;
            };
        }
    }

    private static void refineAdaptivePalette(List<AdaptivePalettePoint> colors, float[][] palette, int actual) {
        if (actual <= 0) {
            return;
        }
        // Three passes of weighted k-means over the bucket means. A tie keeps the lower palette
        // index. A center that draws no weight keeps its previous value.
        for (int pass = 0; pass < 3; pass++) {
            double[][] sums = new double[actual][3];
            int[] weights = new int[actual];
            for (AdaptivePalettePoint color : colors) {
                int best = 0;
                float bestDistance = Float.POSITIVE_INFINITY;
                for (int i = 0; i < actual; i++) {
                    float distance = adaptivePaletteDistance(color.red(), color.green(), color.blue(), palette[i]);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = i;
                    }
                }
                weights[best] += color.weight();
                sums[best][0] += color.red() * color.weight();
                sums[best][1] += color.green() * color.weight();
                sums[best][2] += color.blue() * color.weight();
            }
            for (int i = 0; i < actual; i++) {
                if (weights[i] <= 0) {
                    continue;
                }
                palette[i][0] = (float) (sums[i][0] / weights[i]);
                palette[i][1] = (float) (sums[i][1] / weights[i]);
                palette[i][2] = (float) (sums[i][2] / weights[i]);
            }
        }
    }

    /**
     * The palette must have no more than 32 rows, because the current and target arrays are fixed
     * at 32.
     */
    private static void applyAdaptivePaletteAnalysis(float[][] palette, int actual, float stability) {
        // With stability 1, a target keeps 72% of its old value and takes 28% of the new color.
        // With stability 0, it jumps straight to the new color.
        float targetMix = clamp(stability, 0.0F, 1.0F) * 0.72F;
        // The first result, or a change in color count, snaps both target and current so there is
        // nothing stale to blend from.
        if (!adaptivePaletteReady || adaptivePaletteColorCount != actual) {
            for (int i = 0; i < actual; i++) {
                System.arraycopy(palette[i], 0, adaptivePaletteTarget[i], 0, 3);
                System.arraycopy(palette[i], 0, adaptivePaletteCurrent[i], 0, 3);
            }
            adaptivePaletteColorCount = actual;
            adaptivePaletteReady = true;
            return;
        }

        boolean[] used = new boolean[actual];
        // Matching is greedy in target order: each target takes the nearest new color that no
        // earlier target has claimed, so every new color is used once.
        for (int target = 0; target < actual; target++) {
            int matchIndex = -1;
            float bestDistance = Float.POSITIVE_INFINITY;
            for (int source = 0; source < actual; source++) {
                if (used[source]) {
                    continue;
                }
                float distance = adaptivePaletteDistance(
                        adaptivePaletteTarget[target][0],
                        adaptivePaletteTarget[target][1],
                        adaptivePaletteTarget[target][2],
                        palette[source]
                );
                if (distance < bestDistance) {
                    bestDistance = distance;
                    matchIndex = source;
                }
            }
            if (matchIndex < 0) {
                matchIndex = target;
            }
            used[matchIndex] = true;
            for (int c = 0; c < 3; c++) {
                adaptivePaletteTarget[target][c] = adaptivePaletteTarget[target][c] * targetMix + palette[matchIndex][c] * (1.0F - targetMix);
            }
        }
    }

    /**
     * This is a weighted squared RGB distance with an extra luma term. Green differences count
     * most and blue least.
     */
    private static float adaptivePaletteDistance(float r, float g, float b, float[] other) {
        float dr = r - other[0];
        float dg = g - other[1];
        float db = b - other[2];
        float luma = dr * 0.299F + dg * 0.587F + db * 0.114F;
        return dr * dr + dg * dg * 1.45F + db * db * 0.72F + luma * luma * 0.85F;
    }

    private static float adaptivePaletteLuma(float[] color) {
        return color[0] * 0.299F + color[1] * 0.587F + color[2] * 0.114F;
    }

    private static final class AdaptivePaletteWorkspace {
        private final int[] counts = new int[32768];
        private final int[] red = new int[32768];
        private final int[] green = new int[32768];
        private final int[] blue = new int[32768];
    }

    private static final class AdaptivePaletteReadbackSlot {
        private GpuBuffer buffer;
        private volatile boolean pending;
        private volatile boolean ready;
        private volatile long requestToken;
        private int width;
        private int height;
        private byte[] cpuPixels = EMPTY_BYTES;
    }

    private record DepthOfFieldRuntime(float focusDistance, float fade) {
        private static DepthOfFieldRuntime inactive() {
            return new DepthOfFieldRuntime(0.0F, 0.0F);
        }
    }

}
