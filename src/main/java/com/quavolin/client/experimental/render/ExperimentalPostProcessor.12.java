package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.util.Mth;

public final class ExperimentalPostProcessor {
    private static final byte[] EMPTY_BYTES = new byte[0];

    private static ProjectionMatrixBuffer projectionBuffer;
    /**
     * -1 never equals a real width or height, so the first size check after startup or shutdown
     * always sees a change.
     */
    private static int runtimeChainWidth = -1;
    private static int runtimeChainHeight = -1;
    private static int lastWorldIdentity;
    private static boolean forceRecreate = true;
    private static boolean warnedChainLoadFailure;
    private static boolean warnedAfterimagePrewarmFailure;
    private static boolean inactiveResourcesReleased = true;
    private static int psychedelicAfterimageSlotCapacity;

    /**
     * Closes GPU-side resources first, then puts every flag back to its field initial value, with
     * forceRecreate set, so a later start behaves like the first.
     */
    private static void shutdown() {
        closeRuntimeChain();
        closePrewarmedAfterimageChain();
        closeAdaptivePaletteReadbackBuffer();
        SkyLightOcclusionRenderer.shutdown();
        if (projectionBuffer != null) {
            projectionBuffer.close();
            projectionBuffer = null;
        }
        runtimeChainWidth = -1;
        runtimeChainHeight = -1;
        lastWorldIdentity = 0;
        forceRecreate = true;
        warnedChainLoadFailure = false;
        warnedAfterimagePrewarmFailure = false;
        inactiveResourcesReleased = true;
        resetHeatShimmerRuntimeState();
        resetHeatAnimationClock();
        resetHeatCameraAnchor();
        resetBiomeTransitionState();
        resetGodRaysRuntimeState();
        resetDepthOfFieldRuntimeState();
        resetGroundFogHeightRuntimeState();
        resetMotionBlurRuntimeState();
        resetPsychedelicAfterimageRuntimeState();
        resetPsychedelicAfterimagePrewarmDetection();
        resetSkyVolumetricRuntimeState();
        resetAdaptivePaletteRuntimeState();
        resetVignetteRuntimeState();
    }

    @FunctionalInterface
    private interface UniformWriter {
        void write(Std140Builder builder);
    }

    private record AdaptivePaletteRuntime(boolean ready, int colorCount, float[][] colors) {}

    private record AdaptivePaletteReadbackRequest(int slotIndex, long requestNanos) {}

    private record AdaptivePaletteAnalysisResult(float[][] colors, int colorCount, float stability, int generation) {}

    private static final class AdaptivePaletteWorkspace {
        /**
         * The four arrays are read in parallel: one index holds a count and a red, green and blue
         * value.
         */
        private final int[] counts = new int[32768];
        private final int[] red = new int[32768];
        private final int[] green = new int[32768];
        private final int[] blue = new int[32768];
    }

    private static final class AdaptivePaletteReadbackSlot {
        private GpuBuffer buffer;
        /**
         * The volatile flags and token are visible across threads without locking; buffer, width,
         * height and cpuPixels are plain fields and get no such guarantee.
         */
        private volatile boolean pending;
        private volatile boolean ready;
        private volatile long requestToken;
        private int width;
        private int height;
        /**
         * Starts as the shared empty array so it is never null before the first readback.
         */
        private byte[] cpuPixels = EMPTY_BYTES;
    }

    private record VignetteRuntime(float darkness, float worldBorder) {
        private static VignetteRuntime inactive() {
            return new VignetteRuntime(0.0F, 0.0F);
        }
    }

    private record AdaptivePalettePoint(float red, float green, float blue, int weight) {
        // 0 = red, 1 = green, anything else = blue.
        private float channel(int channel) {
            switch (channel) {
                case 0:
                    return red;
                case 1:
                    return green;
                default:
                    return blue;
            }
        }
    }

    private static final class AdaptivePaletteBox {
        private final ArrayList<AdaptivePalettePoint> points;
        private int totalWeight;
        private final float[] minimum = new float[3];
        private final float[] maximum = new float[3];

        private AdaptivePaletteBox(List<AdaptivePalettePoint> points) {
            this.points = new ArrayList<>(points);
            recomputeBounds();
        }

        private void recomputeBounds() {
            // An empty box keeps infinite bounds; splitScore and split reject boxes under two
            // points before those bounds are used.
            Arrays.fill(minimum, Float.POSITIVE_INFINITY);
            Arrays.fill(maximum, Float.NEGATIVE_INFINITY);
            totalWeight = 0;
            for (AdaptivePalettePoint point : points) {
                totalWeight += point.weight();
                for (int channel = 0; channel < 3; channel++) {
                    float value = point.channel(channel);
                    minimum[channel] = Math.min(minimum[channel], value);
                    maximum[channel] = Math.max(maximum[channel], value);
                }
            }
        }

        // Widest weighted channel range, scaled by the square root of the box weight; -1 when the box can't split.
        private float splitScore() {
            if (points.size() < 2) {
                return -1.0F;
            }
            float redRange = maximum[0] - minimum[0];
            // These channel weights must stay equal to the ones in splitChannel, otherwise a box
            // would be ranked on one channel and then cut along another.
            float greenRange = (maximum[1] - minimum[1]) * 1.15F;
            float blueRange = (maximum[2] - minimum[2]) * 0.85F;
            float range = Math.max(redRange, Math.max(greenRange, blueRange));
            // The square root favours heavier boxes without letting weight swamp range: a range of
            // 0.5 at weight 100 scores 5.0, the same as a range of 1.0 at weight 25.
            return range * (float) Math.sqrt(Math.max(totalWeight, 1));
        }

        // Splits at the weighted median along the widest channel.
        private AdaptivePaletteBox[] split() {
            if (points.size() < 2) {
                return null;
            }
            int channel = splitChannel();
            // Sorting reorders this box's own list; the children copy their sublists in the
            // constructor, so they do not share storage with it.
            points.sort((left, right) -> Float.compare(left.channel(channel), right.channel(channel)));
            // The max with 1 means all-zero weights never reach the half, which leaves the cut at
            // index 1.
            int halfWeight = Math.max(1, totalWeight / 2);
            int cumulativeWeight = 0;
            // splitIndex starts at 1 and is clamped to 1..size-1, so both halves always keep at
            // least one point. With weights 1, 1, 6 the half weight is 4, the loop ends before the
            // last point without reaching it, and the cut falls after the first point.
            int splitIndex = 1;
            for (int index = 0; index < points.size() - 1; index++) {
                cumulativeWeight += points.get(index).weight();
                if (cumulativeWeight >= halfWeight) {
                    splitIndex = index + 1;
                    break;
                }
            }
            splitIndex = clampInt(splitIndex, 1, points.size() - 1);
            return new AdaptivePaletteBox[]{new AdaptivePaletteBox(points.subList(0, splitIndex)),
                    new AdaptivePaletteBox(points.subList(splitIndex, points.size()))};
        }

        private int splitChannel() {
            float redRange = maximum[0] - minimum[0];
            float greenRange = (maximum[1] - minimum[1]) * 1.15F;
            float blueRange = (maximum[2] - minimum[2]) * 0.85F;
            // Ties go to green first, and blue only wins over red when it is strictly wider.
            if (greenRange >= redRange && greenRange >= blueRange) {
                return 1;
            }
            return blueRange > redRange ? 2 : 0;
        }

        private float[] mean() {
            double red = 0.0;
            double green = 0.0;
            double blue = 0.0;
            for (AdaptivePalettePoint point : points) {
                red += point.red() * point.weight();
                green += point.green() * point.weight();
                blue += point.blue() * point.weight();
            }
            // The max with 1 keeps an empty or all-zero-weight box from dividing by zero; such a
            // box averages to black.
            double divisor = Math.max(1, totalWeight);
            return new float[]{(float) (red / divisor), (float) (green / divisor), (float) (blue / divisor)};
        }
    }

    private record DimensionParams(float saturationMultiplier, float warmthOffset, float heatMultiplier,
            float dimensionId) {}

    private record PostTopology(boolean skyVolumetric, boolean adaptivePalette, boolean afterimage, int afterimageSlots,
            boolean history) {
        private static PostTopology from(ExperimentalConfig config, boolean afterimageEligible) {
            // An eligible afterimage always gets at least one slot and an ineligible one gets
            // none, so afterimageSlots is above zero exactly when afterimage is true.
            int slots = afterimageEligible ? Math.max(1, psychedelicAfterimageSlotCapacity(config)) : 0;
            boolean skyVolumetric = SkyLightOcclusionRenderer.isSupported()
                    && config.skyVolumetricRaysEnabled;
            boolean adaptivePalette = config.adaptivePaletteEnabled;
            boolean history = config.motionBlurEnabled;
            return new PostTopology(skyVolumetric, adaptivePalette, afterimageEligible, slots, history);
        }

        /**
         * Every field shows up in the suffix (afterimage through its slot count), so differing
         * topologies get differing ids; sky on, palette off, three slots and history on give
         * "_s1_p0_a3_h1".
         */
        private String idSuffix() {
            return "_s" + bit(skyVolumetric)
                    + "_p" + bit(adaptivePalette)
                    + "_a" + afterimageSlots
                    + "_h" + bit(history);
        }

        /**
         * For that same topology this is 1 + 1 + 0 + 10 + 3 = 15.
         */
        private int internalTargetCount() {
            // base main input(1) + history snapshot(1) + adaptive palette(1) + sky volumetric targets(10) + afterimage slots
            return 1
                    + (history ? 1 : 0)
                    + (adaptivePalette ? 1 : 0)
                    + (skyVolumetric ? 10 : 0)
                    + afterimageSlots;
        }

        private static int bit(boolean value) {
            return value ? 1 : 0;
        }
    }

    private record HeatShimmerRuntime(float intensity, float speed, float minDistance, float maxDistance) {}

    private record RefractionBiomeBlend(float heat, float layeredAtmosphere, float cold, float chromatic, float psychedelic) {}

    private record DepthOfFieldRuntime(float focusDistance, float fade) {
        private static DepthOfFieldRuntime inactive() {
            return new DepthOfFieldRuntime(0.0F, 0.0F);
        }
    }

    private record MotionBlurRuntime(float vectorX, float vectorY) {
        private static MotionBlurRuntime inactive() {
            return new MotionBlurRuntime(0.0F, 0.0F);
        }
    }

    private record AfterimageEchoRuntime(float enabled, float[] captures, float[] weights) {
        private static AfterimageEchoRuntime inactive() {
            return new AfterimageEchoRuntime(0.0F, new float[12], new float[12]);
        }

        private float capture(int index) {
            // Out-of-range indices read as 0 instead of throwing; inactive() supplies twelve
            // entries.
            return index >= 0 && index < captures.length ? captures[index] : 0.0F;
        }

        private float weight(int index) {
            return index >= 0 && index < weights.length ? weights[index] : 0.0F;
        }
    }

    private record LightScreenData(float uvX, float uvY, float fade, float visible) {}

    private record BlendedBiomeProfile(String biomeId, ExperimentalConfig.BiomeVisualProfile profile) {}

    private static final class ColorGradeRuntimeProfile {
        /**
         * The indices written in fromSanitized and read by the accessors run 0 to 36, and
         * ColorGradeAccumulator sizes its sums to the same 37, so all three change together.
         */
        private static final int VALUE_COUNT = 37;

        private final float[] values;

        private ColorGradeRuntimeProfile() {
            values = new float[VALUE_COUNT];
        }

        /**
         * Keeps the given array itself, not a copy.
         */
        private ColorGradeRuntimeProfile(float[] values) {
            this.values = values;
        }

        private static ColorGradeRuntimeProfile fromSanitized(ExperimentalConfig.ColorGradeProfile rawProfile) {
            // A null profile falls back to the sanitized defaults.
            ExperimentalConfig.ColorGradeProfile profile = rawProfile == null
                    ? ExperimentalConfig.ColorGradeProfile.defaults().sanitized()
                    : rawProfile;
            float[] values = new float[VALUE_COUNT];
            values[0] = profile.enabled ? 1.0F : 0.0F;
            values[1] = (float) profile.exposure;
            values[2] = (float) profile.contrast;
            values[3] = (float) profile.highlights;
            values[4] = (float) profile.shadows;
            values[5] = (float) profile.whites;
            values[6] = (float) profile.blacks;
            values[7] = (float) profile.temperature;
            values[8] = (float) profile.tint;
            values[9] = (float) profile.vibrance;
            values[10] = (float) profile.saturation;
            values[11] = (float) profile.gamma;
            values[12] = (float) profile.fade;
            values[13] = (float) profile.lift;
            values[14] = (float) profile.gain;
            values[15] = (float) profile.hueShift;
            putColor(values, 16, profile.shadowColor);
            values[19] = (float) profile.shadowStrength;
            values[20] = (float) profile.shadowLuminance;
            putColor(values, 21, profile.midtoneColor);
            values[24] = (float) profile.midtoneStrength;
            values[25] = (float) profile.midtoneLuminance;
            putColor(values, 26, profile.highlightColor);
            values[29] = (float) profile.highlightStrength;
            values[30] = (float) profile.highlightLuminance;
            values[31] = (float) profile.balance;
            values[32] = (float) profile.blend;
            values[33] = (float) profile.blackPoint;
            values[34] = (float) profile.whitePoint;
            values[35] = (float) profile.shadowRolloff;
            values[36] = (float) profile.highlightRolloff;
            return new ColorGradeRuntimeProfile(values);
        }

        private static void putColor(float[] values, int offset, int color) {
            // Unpacks 0xRRGGBB into 0..1 per channel and ignores bits above 24; 0xFF8000 gives
            // 1.0, about 0.502 and 0.0.
            values[offset] = ((color >> 16) & 0xFF) / 255.0F;
            values[offset + 1] = ((color >> 8) & 0xFF) / 255.0F;
            values[offset + 2] = (color & 0xFF) / 255.0F;
        }

        private void setFrom(ColorGradeRuntimeProfile other) {
            // Copies the values, so the two profiles never share one array.
            System.arraycopy(other.values, 0, this.values, 0, VALUE_COUNT);
        }

        private void lerpInPlace(ColorGradeRuntimeProfile target, float alpha) {
            for (int i = 0; i < VALUE_COUNT; i++) {
                // An alpha of 0 leaves this profile unchanged and an alpha of 1 makes it equal to
                // the target.
                values[i] = Mth.lerp(alpha, values[i], target.values[i]);
            }
        }

        private boolean closeTo(ColorGradeRuntimeProfile target) {
            for (int i = 0; i < VALUE_COUNT; i++) {
                // Any single slot differing by more than 0.0001 makes the whole profile count as
                // not close.
                if (Math.abs(values[i] - target.values[i]) > 0.0001F) {
                    return false;
                }
            }
            return true;
        }

        // Typed accessors (read back from `values` by named slot, matching the layout `fromSanitized` wrote) so call sites
        // keep readable names while all field storage lives in the one array.
        private float enabled() { return values[0]; }
        private float exposure() { return values[1]; }
        private float contrast() { return values[2]; }
        private float highlights() { return values[3]; }
        private float shadows() { return values[4]; }
        private float whites() { return values[5]; }
        private float blacks() { return values[6]; }
        private float temperature() { return values[7]; }
        private float tint() { return values[8]; }
        private float vibrance() { return values[9]; }
        private float saturation() { return values[10]; }
        private float gamma() { return values[11]; }
        private float fade() { return values[12]; }
        private float lift() { return values[13]; }
        private float gain() { return values[14]; }
        private float hueShift() { return values[15]; }
        private float shadowR() { return values[16]; }
        private float shadowG() { return values[17]; }
        private float shadowB() { return values[18]; }
        private float shadowStrength() { return values[19]; }
        private float shadowLuminance() { return values[20]; }
        private float midtoneR() { return values[21]; }
        private float midtoneG() { return values[22]; }
        private float midtoneB() { return values[23]; }
        private float midtoneStrength() { return values[24]; }
        private float midtoneLuminance() { return values[25]; }
        private float highlightR() { return values[26]; }
        private float highlightG() { return values[27]; }
        private float highlightB() { return values[28]; }
        private float highlightStrength() { return values[29]; }
        private float highlightLuminance() { return values[30]; }
        private float balance() { return values[31]; }
        private float blend() { return values[32]; }
        private float blackPoint() { return values[33]; }
        private float whitePoint() { return values[34]; }
        private float shadowRolloff() { return values[35]; }
        private float highlightRolloff() { return values[36]; }
    }

    private static final class ColorGradeAccumulator {
        private final float[] sums = new float[37];
        private float weight;

        /**
         * add keeps summing onto earlier samples, so reset must run before each new accumulation.
         */
        private void reset() {
            Arrays.fill(sums, 0.0F);
            weight = 0.0F;
        }

        private void add(ColorGradeRuntimeProfile profile, float sampleWeight) {
            for (int i = 0; i < sums.length; i++) {
                sums[i] += profile.values[i] * sampleWeight;
            }
            weight += sampleWeight;
        }

        // Leaves the target untouched when almost nothing was accumulated.
        private void finishInto(ColorGradeRuntimeProfile target) {
            if (weight <= 0.00001F) {
                return;
            }
            // The result is the weighted mean: an exposure of 0 at weight 1 and 1 at weight 3
            // gives 0.75.
            float inv = 1.0F / weight;
            for (int i = 0; i < sums.length; i++) {
                target.values[i] = sums[i] * inv;
            }
        }
    }

}
