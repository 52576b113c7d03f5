/*
 * Adjusts cloud rendering for up to three layers: beginFrame reads the experimental config, clamps
 * one layer's settings and stores them in an immutable Frame. The calls made while that layer's
 * mesh is built (cloudHeight, meshCamera, cell, offset, shouldCancelFrame) read the Frame to lift,
 * rescale, shift and fade the clouds. Static single-entry caches for biome eligibility and styled
 * colour are shared by every instance, so beginRenderFrame must run once before each render
 * frame's queries. Each instance also smooths the cell span and the biome visibility over time.
 * Rim-light settings ride along in the vertex offsets as multiples of 2048.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.weather.LightRainController;
import com.quavolin.client.experimental.weather.NetherStormController;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * Instances keep the per-layer smoothing state across frames, so one instance has to be reused for
 * a layer rather than rebuilt every frame.
 */
public final class ShineCloudController {
    /**
     * Layer ids for beginFrame and cloudColor. An unknown id takes the main-layer branch of each
     * switch, but layerHeight and layerSeed give it the second layer's values.
     */
    public static final int CLOUD_LAYER_MAIN = 0;
    public static final int CLOUD_LAYER_UPPER = 1;
    public static final int CLOUD_LAYER_HIGH = 2;

    /**
     * meshCamera adds a speed-scaled x drift of time times this step, then subtracts the unscaled
     * drift after dividing by scale. The z phase goes through the same add, divide and subtract
     * steps.
     */
    private static final double VANILLA_CLOUD_STEP = 0.03D;
    private static final double VANILLA_CLOUD_Z_PHASE = 3.96F;
    /**
     * Horizontal cell size at scale 1. offset divides the smoothed span by it to get its stretch
     * factor.
     */
    private static final float BASE_CELL_SPAN = 12.0F;
    /**
     * Time constant of the exponential approach in cellSpan. Larger values make scale changes
     * settle more slowly.
     */
    private static final float SCALE_RESPONSE_SECONDS = 0.20F;
    /**
     * Full width of the seed offset range, so each axis lands between -4096 and 4096 blocks.
     */
    private static final float SEED_OFFSET_BLOCKS = 8192.0F;
    /**
     * Added to the story height for style 2, so style 1 and style 2 give different vertical values
     * in cell.
     */
    private static final float WHITE_FADE_STYLE_HEIGHT_OFFSET = 1024.0F;
    /**
     * Rim packing: a bucket of 1..63, plus 64 for style 1, is stored as (bucket + 1) * 2048 added
     * on top of a coordinate.
     */
    private static final float CLOUD_RIM_PACK_BASE = 2048.0F;
    private static final int CLOUD_RIM_PACK_STEPS = 63;

    /**
     * Single-entry cache for one render frame, keyed by level, config object, config version and
     * block position. beginRenderFrame clears it.
     */
    private static ClientLevel cachedFrameLevel;
    private static BlockPos cachedFrameCenter;
    private static ExperimentalConfig cachedFrameConfig;
    private static long cachedFrameConfigVersion = Long.MIN_VALUE;
    private static boolean cachedFrameCloudEligibilityKnown;
    private static boolean cachedFrameCloudEligible;
    private static boolean cachedFrameCloudColorKnown;
    /**
     * Only the RGB part is cached. Alpha is always recomputed from the caller's colour and the
     * current opacity.
     */
    private static int cachedFrameCloudColorInputRgb;
    private static int cachedFrameCloudColorRgb;

    /**
     * Starts disabled, so the query methods return the vanilla inputs until beginFrame enables a
     * layer.
     */
    private Frame frame = Frame.disabled();
    /**
     * A negative span means unset. The next cellSpan call for that layer then snaps straight to
     * its target instead of blending.
     */
    private float displayedCellSpan = -1.0F;
    private float displayedSecondLayerCellSpan = -1.0F;
    private float displayedThirdLayerCellSpan = -1.0F;
    private long lastCellSpanNanos;
    private long lastSecondLayerCellSpanNanos;
    private long lastThirdLayerCellSpanNanos;
    private ClientLevel biomeVisibilityLevel;
    /**
     * -1 means unset. biomeVisibility then uses the raw eligibility, and hasBiomeCloudVisibility
     * reports false.
     */
    private float displayedBiomeVisibility = -1.0F;
    /**
     * Long.MIN_VALUE marks that no sample has been taken, so the first update cannot count as a
     * rewind.
     */
    private long lastBiomeVisibilityTicks = Long.MIN_VALUE;
    private float lastBiomeVisibilityPartial;

    /**
     * The colour cache is keyed only by input RGB, so without this reset a colour styled in an
     * earlier frame would be reused after the surroundings changed. The eligibility cache is keyed
     * on its inputs, but it is cleared here as well.
     */
    public static void beginRenderFrame() {
        cachedFrameLevel = null;
        cachedFrameCenter = null;
        cachedFrameConfig = null;
        cachedFrameConfigVersion = Long.MIN_VALUE;
        cachedFrameCloudEligibilityKnown = false;
        cachedFrameCloudColorKnown = false;
    }

    /**
     * Shorthand for the main layer.
     */
    public void beginFrame(ExperimentalConfig config, long ticks, float tickProgress) {
        beginFrame(config, ticks, tickProgress, CLOUD_LAYER_MAIN);
    }

    /**
     * Legacy boolean form: true selects the upper layer and false the main layer.
     */
    public void beginFrame(ExperimentalConfig config, long ticks, float tickProgress, boolean secondLayer) {
        beginFrame(config, ticks, tickProgress, secondLayer ? CLOUD_LAYER_UPPER : CLOUD_LAYER_MAIN);
    }

    /**
     * Must run before this layer's geometry queries, since those methods read only the Frame it
     * stores.
     */
    public void beginFrame(ExperimentalConfig config, long ticks, float tickProgress, int layer) {
        // With the system off, the smoothing state is dropped as well, so re-enabling snaps
        // straight to fresh targets.
        if (!enabled(config)) {
            this.frame = Frame.disabled();
            this.resetCellSpan();
            this.resetBiomeVisibility();
            return;
        }
        // Only a main-layer call advances the smoothed biome visibility. Upper-layer calls on this
        // instance reuse the value from the last main-layer call.
        final boolean biomeCloudsEnabled = cloudLayerEnabledAtCamera(config);
        if (layer == CLOUD_LAYER_MAIN) {
            this.updateBiomeVisibility(config, ticks, tickProgress, biomeCloudsEnabled);
        }
        if (!layerEnabled(config, layer)) {
            this.frame = Frame.disabled();
            return;
        }
        final float speed = Mth.clamp((float) layerSpeed(config, layer), 0.0F, 3.0F);
        final float scale = Mth.clamp((float) layerScale(config, layer), 0.20F, 3.0F);
        final float storyHeight = Mth.clamp((float) layerThickness(config, layer), 0.5F, 32.0F);
        // The main layer height is always stored as the mesh height, because cloudHeight adds it
        // for every layer and offset adds back only the difference for upper layers.
        final float primaryLayerHeight = Mth.clamp((float) config.cloudLayerHeight, -64.0F, 64.0F);
        final float visualLayerHeight = layer == CLOUD_LAYER_MAIN
                ? primaryLayerHeight
                : Mth.clamp((float) layerHeight(config, layer), -64.0F, 192.0F);
        // The main layer always uses seed 0, which gives it zero offsets. Upper layers use seeds
        // clamped to 0..9999.
        final int seed = layer == CLOUD_LAYER_MAIN ? 0 : Mth.clamp(layerSeed(config, layer), 0, 9999);
        final float seedOffsetX = layer == CLOUD_LAYER_MAIN ? 0.0F : seedOffset(seed, 0);
        final float seedOffsetZ = layer == CLOUD_LAYER_MAIN ? 0.0F : seedOffset(seed, 1);
        // Example: layer opacity 0.8, halfway through a biome fade (0.5) and full daylight (1.0)
        // give 0.4.
        final float opacity = Mth.clamp((float) layerOpacity(config, layer), 0.0F, 1.0F)
                * biomeVisibility(biomeCloudsEnabled)
                * cloudTimeVisibility(config, Minecraft.getInstance());
        // Kept only as a fallback clock for cloudTime when no level is loaded.
        final float renderTime = ticks + Mth.clamp(tickProgress, 0.0F, 1.0F);
        final int cloudStyle = Mth.clamp(layerStyle(config, layer), 0, 2);
        this.frame = new Frame(
                true,
                layer,
                cloudStyle,
                config.cloudRenderNight,
                speed,
                scale,
                storyHeight,
                visualLayerHeight,
                primaryLayerHeight,
                seedOffsetX,
                seedOffsetZ,
                opacity,
                renderTime
        );
    }

    public int cloudColor(int originalColor) {
        return cloudColor(originalColor, false);
    }

    public int cloudColor(int originalColor, boolean secondLayer) {
        return cloudColor(originalColor, secondLayer ? CLOUD_LAYER_UPPER : CLOUD_LAYER_MAIN);
    }

    /**
     * Reads the fast config directly instead of the Frame, so it does not depend on beginFrame
     * having run for this layer.
     */
    public int cloudColor(int originalColor, int layer) {
        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!enabled(config) || rainCloudsSuppressed(config) || !layerEnabled(config, layer)) {
            return originalColor;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return originalColor;
        }
        final float opacity = Mth.clamp((float) layerOpacity(config, layer), 0.0F, 1.0F)
                * biomeVisibility(cloudLayerEnabledAtCamera(config, minecraft))
                * cloudTimeVisibility(config, minecraft);
        // If successive calls alternate between two input colours, the single-entry cache restyles
        // on every call.
        final int originalRgb = originalColor & 0x00FFFFFF;
        if (!cachedFrameCloudColorKnown || cachedFrameCloudColorInputRgb != originalRgb) {
            // Styled at full alpha with factor 1, so the cached RGB depends only on the input
            // colour and the player's surroundings.
            final int styled = ShineEnvironmentVisualModel.cloudColorEnabled(
                    minecraft.level,
                    minecraft.player.position(),
                    0xFF000000 | originalRgb,
                    1.0F
            );
            cachedFrameCloudColorInputRgb = originalRgb;
            cachedFrameCloudColorRgb = styled & 0x00FFFFFF;
            cachedFrameCloudColorKnown = true;
        }
        // An input alpha of 0 counts as opaque. Example: alpha 0 with opacity 0.4 gives round(255
        // * 0.4) = 102.
        int alpha = ARGB.alpha(originalColor);
        if (alpha == 0) {
            alpha = 255;
        }
        alpha = Mth.clamp(Math.round(alpha * opacity), 0, 255);
        return ARGB.color(alpha, cachedFrameCloudColorRgb);
    }

    /**
     * Every enabled layer is lifted by the main layer height. offset then moves upper layers on to
     * their own heights.
     */
    public float cloudHeight(float vanillaHeight) {
        if (!this.frame.enabled()) {
            return vanillaHeight;
        }
        return vanillaHeight + this.frame.meshLayerHeight();
    }

    /**
     * Example: camera x 10, scale 2, speed 2, time 100. The vanilla drift is 3 and the scaled
     * drift is 6, so x = (10 + 6) / 2 - 3 = 5. The seed offsets move upper layers to other parts
     * of the pattern.
     */
    public Vec3 meshCamera(Vec3 vanillaCamera) {
        if (vanillaCamera == null || !this.frame.enabled()) {
            return vanillaCamera;
        }
        // Keeps the division finite even if the scale were zero.
        final float scale = Math.max(this.frame.scale(), 0.001F);
        // Uses the live game time, not the frame's renderTime, whenever a level exists.
        final double time = this.cloudTime();
        final double vanillaDrift = time * VANILLA_CLOUD_STEP;
        final double scaledDrift = vanillaDrift * this.frame.speed();
        final double x = (vanillaCamera.x + scaledDrift + this.frame.seedOffsetX()) / scale - vanillaDrift;
        final double z = (vanillaCamera.z + VANILLA_CLOUD_Z_PHASE + this.frame.seedOffsetZ()) / scale - VANILLA_CLOUD_Z_PHASE;
        return new Vec3(x, vanillaCamera.y, z);
    }

    /**
     * Each call advances this layer's span smoothing, and offset does the same, so both see nearly
     * the same span within a frame.
     */
    public CloudCell cell(float vanillaY) {
        if (!this.frame.enabled()) {
            this.resetCellSpan();
            // Disabled: the vanilla span and a negative vertical value, matching the default
            // style.
            return new CloudCell(BASE_CELL_SPAN, -Math.abs(vanillaY));
        }
        final float span = this.cellSpan(this.frame.scale());
        final float height = switch (this.frame.cloudStyle()) {
            case 1 -> this.frame.storyHeight();
            case 2 -> this.frame.storyHeight() + WHITE_FADE_STYLE_HEIGHT_OFFSET;
            default -> -Math.abs(vanillaY);
        };
        return new CloudCell(span, height);
    }

    /**
     * Example: a settled span of 18 (scale 1.5) stretches x and z by 18 / 12 = 1.5.
     */
    public CloudOffset offset(float vanillaX, float vanillaY, float vanillaZ) {
        if (!this.frame.enabled()) {
            return new CloudOffset(vanillaX, vanillaY, vanillaZ);
        }
        final float spanScale = this.cellSpan(this.frame.scale()) / BASE_CELL_SPAN;
        final float x = vanillaX * spanScale;
        float y = vanillaY;
        final float z = vanillaZ * spanScale;
        // Upper layers need visualLayerHeight - meshLayerHeight here because cloudHeight already
        // added the main height. With 100 and 10 that is +90.
        if (this.frame.layer() != CLOUD_LAYER_MAIN) {
            y += this.frame.visualLayerHeight() - this.frame.meshLayerHeight();
        }
        // With rim lighting off every bucket is 0, and the coordinates pass through unchanged.
        final CloudRimSettings rim = this.cloudRimSettings();
        return new CloudOffset(
                encodeCloudRimStrength(x, rim.strength(), rim.style()),
                encodeCloudRimSetting(y, rim.thickness(), 5.0F),
                encodeCloudRimSetting(z, rim.colorInfluence(), 2.0F)
        );
    }

    /**
     * Cancels when rain suppresses clouds or when the current frame's opacity is effectively zero.
     * A disabled frame never cancels on opacity.
     */
    public boolean shouldCancelFrame() {
        final Minecraft minecraft = Minecraft.getInstance();
        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (rainCloudsSuppressed(config, minecraft)) {
            return true;
        }
        if (this.frame.enabled() && this.frame.opacity() <= 0.0001F) {
            return true;
        }
        return false;
    }

    /**
     * Full visibility unless night rendering is turned off and a level exists. The fade itself
     * comes from WorldSkyRules using the overworld clock.
     */
    private static float cloudTimeVisibility(ExperimentalConfig config, Minecraft minecraft) {
        if (config == null || config.cloudRenderNight || minecraft == null || minecraft.level == null) {
            return 1.0F;
        }
        return WorldSkyRules.cloudDayVisibility(config, minecraft.level.getOverworldClockTime());
    }

    /**
     * Each layer keeps its own span and timestamp. Example at 1/60 s per frame: blend = 1 -
     * exp(-0.0833) ≈ 0.08, so a span going from 12 towards 24 moves to about 12.96. Elapsed time
     * is capped at 0.25 s, which limits one step to about 71% of the gap.
     */
    private float cellSpan(float scale) {
        final float target = BASE_CELL_SPAN * scale;
        final long now = System.nanoTime();
        if (this.frame.layer() == CLOUD_LAYER_UPPER) {
            if (this.displayedSecondLayerCellSpan < 0.0F || this.lastSecondLayerCellSpanNanos == 0L) {
                this.displayedSecondLayerCellSpan = target;
                this.lastSecondLayerCellSpanNanos = now;
                return target;
            }
            final float elapsedSeconds = Mth.clamp((now - this.lastSecondLayerCellSpanNanos) / 1_000_000_000.0F, 0.0F, 0.25F);
            this.lastSecondLayerCellSpanNanos = now;
            final float blend = 1.0F - (float) Math.exp(-elapsedSeconds / SCALE_RESPONSE_SECONDS);
            this.displayedSecondLayerCellSpan += (target - this.displayedSecondLayerCellSpan) * blend;
            return this.displayedSecondLayerCellSpan;
        }
        if (this.frame.layer() == CLOUD_LAYER_HIGH) {
            if (this.displayedThirdLayerCellSpan < 0.0F || this.lastThirdLayerCellSpanNanos == 0L) {
                this.displayedThirdLayerCellSpan = target;
                this.lastThirdLayerCellSpanNanos = now;
                return target;
            }
            final float elapsedSeconds = Mth.clamp((now - this.lastThirdLayerCellSpanNanos) / 1_000_000_000.0F, 0.0F, 0.25F);
            this.lastThirdLayerCellSpanNanos = now;
            final float blend = 1.0F - (float) Math.exp(-elapsedSeconds / SCALE_RESPONSE_SECONDS);
            this.displayedThirdLayerCellSpan += (target - this.displayedThirdLayerCellSpan) * blend;
            return this.displayedThirdLayerCellSpan;
        }
        if (this.displayedCellSpan < 0.0F || this.lastCellSpanNanos == 0L) {
            this.displayedCellSpan = target;
            this.lastCellSpanNanos = now;
            return target;
        }
        final float elapsedSeconds = Mth.clamp((now - this.lastCellSpanNanos) / 1_000_000_000.0F, 0.0F, 0.25F);
        this.lastCellSpanNanos = now;
        final float blend = 1.0F - (float) Math.exp(-elapsedSeconds / SCALE_RESPONSE_SECONDS);
        this.displayedCellSpan += (target - this.displayedCellSpan) * blend;
        return this.displayedCellSpan;
    }

    /**
     * Zeroing the timestamps also forces the snap branch in cellSpan.
     */
    private void resetCellSpan() {
        this.displayedCellSpan = -1.0F;
        this.displayedSecondLayerCellSpan = -1.0F;
        this.displayedThirdLayerCellSpan = -1.0F;
        this.lastCellSpanNanos = 0L;
        this.lastSecondLayerCellSpanNanos = 0L;
        this.lastThirdLayerCellSpanNanos = 0L;
    }

    /**
     * Snaps to the target on the first sample, on a level change, or when game ticks go backwards.
     * Otherwise it eases towards 1 or 0. Example: 1 tick at speed 1 gives factor 0.12, so 0 moves
     * to 0.12. Elapsed time is capped at 5 ticks.
     */
    private void updateBiomeVisibility(ExperimentalConfig config, long ticks, float tickProgress, boolean biomeCloudsEnabled) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft == null ? null : minecraft.level;
        final float target = biomeCloudsEnabled ? 1.0F : 0.0F;
        final float partial = Mth.clamp(tickProgress, 0.0F, 1.0F);
        final boolean worldChanged = level != this.biomeVisibilityLevel;
        final boolean timeRewound = this.lastBiomeVisibilityTicks != Long.MIN_VALUE && ticks < this.lastBiomeVisibilityTicks;
        if (this.displayedBiomeVisibility < 0.0F || worldChanged || timeRewound) {
            this.displayedBiomeVisibility = target;
            this.biomeVisibilityLevel = level;
            this.lastBiomeVisibilityTicks = ticks;
            this.lastBiomeVisibilityPartial = partial;
            return;
        }
        // A repeated call at the same tick and partial tick is skipped, so several calls in one
        // frame do not advance the fade twice.
        if (ticks == this.lastBiomeVisibilityTicks && Math.abs(partial - this.lastBiomeVisibilityPartial) < 1.0E-6F) {
            return;
        }
        final float elapsedTicks = Mth.clamp(
                ticks - this.lastBiomeVisibilityTicks + partial - this.lastBiomeVisibilityPartial,
                0.0F,
                5.0F
        );
        final float speed = Mth.clamp((float) config.biomeTransitionSpeed, 0.02F, 2.0F);
        final float factor = Mth.clamp(elapsedTicks * speed * 0.12F, 0.0F, 1.0F);
        this.displayedBiomeVisibility = Mth.lerp(factor, this.displayedBiomeVisibility, target);
        // Snaps when within 0.0001, so the fade actually reaches exactly 0 or 1.
        if (Math.abs(this.displayedBiomeVisibility - target) < 0.0001F) {
            this.displayedBiomeVisibility = target;
        }
        this.biomeVisibilityLevel = level;
        this.lastBiomeVisibilityTicks = ticks;
        this.lastBiomeVisibilityPartial = partial;
    }

    private float biomeVisibility(boolean biomeCloudsEnabled) {
        return this.displayedBiomeVisibility < 0.0F
                ? (biomeCloudsEnabled ? 1.0F : 0.0F)
                : Mth.clamp(this.displayedBiomeVisibility, 0.0F, 1.0F);
    }

    /**
     * Also false while unset, so upper layers stay hidden until a main-layer beginFrame on this
     * instance has run.
     */
    public boolean hasBiomeCloudVisibility() {
        return this.displayedBiomeVisibility > 0.0001F;
    }

    private void resetBiomeVisibility() {
        this.biomeVisibilityLevel = null;
        this.displayedBiomeVisibility = -1.0F;
        this.lastBiomeVisibilityTicks = Long.MIN_VALUE;
        this.lastBiomeVisibilityPartial = 0.0F;
    }

    private double cloudTime() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            // Adds the partial tick, clamped to 0..1, so the drift moves smoothly between ticks.
            final float partial = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
            return minecraft.level.getGameTime() + partial;
        }
        return this.frame.renderTime();
    }

    /**
     * Deterministic: the same seed and salt always give the same offset. Salt 0 is used for x and
     * 1 for z. Seeds of 0 or less give no offset. The integer multiplies wrap by Java's rules, and
     * the low 16 bits are mapped to 0..1 and then to -4096..4096.
     */
    private static float seedOffset(int seed, int salt) {
        if (seed <= 0) {
            return 0.0F;
        }
        int hash = seed * 0x9E3779B9 + salt * 0x85EBCA6B;
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;
        final float normalized = (hash & 0xFFFF) / 65535.0F;
        return (normalized - 0.5F) * SEED_OFFSET_BLOCKS;
    }

    private static boolean enabled(ExperimentalConfig config) {
        return config != null && config.enabled && config.cloudLayerEnabled;
    }

    public static boolean cloudLayerEnabledAtCamera(ExperimentalConfig config) {
        return cloudLayerEnabledAtCamera(config, Minecraft.getInstance());
    }

    /**
     * With no level or player it answers true, so clouds are not hidden while the world loads.
     */
    private static boolean cloudLayerEnabledAtCamera(ExperimentalConfig config, Minecraft minecraft) {
        if (!enabled(config)) {
            return false;
        }
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return true;
        }
        return cloudLayerEnabledAt(config, minecraft.level, minecraft.player.position());
    }

    /**
     * Resolves the biome profile under the current rain, light rain, thunder and nether storm
     * intensities, then caches the answer for this block position.
     */
    public static boolean cloudLayerEnabledAt(ExperimentalConfig config, ClientLevel level, Vec3 pos) {
        if (!enabled(config)) {
            return false;
        }
        if (level == null || pos == null) {
            return true;
        }
        final BlockPos center = BlockPos.containing(pos);
        final long configVersion = ExperimentalConfigManager.version();
        if (cachedFrameCloudEligibilityKnown
                && cachedFrameLevel == level
                && cachedFrameConfig == config
                && cachedFrameConfigVersion == configVersion
                && center.equals(cachedFrameCenter)) {
            return cachedFrameCloudEligible;
        }
        final Holder<Biome> biomeHolder = level.getBiome(center);
        // A biome without a registry key is treated as "minecraft:plains". Ids are lower-cased
        // with the root locale before the profile lookup.
        final String biomeId = biomeHolder.unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains")
                .toLowerCase(Locale.ROOT);
        final float rain = ShineWeatherInterop.rain(level);
        final float lightRain = LightRainController.intensity(level);
        final float thunder = ShineWeatherInterop.thunder(level);
        final float netherStorm = NetherStormController.intensity(level);
        final boolean enabled = config.resolvedBiomeProfile(biomeId, rain, lightRain, thunder, netherStorm)
                .sanitized()
                .cloudLayerEnabled;
        cachedFrameLevel = level;
        cachedFrameCenter = center;
        cachedFrameConfig = config;
        cachedFrameConfigVersion = configVersion;
        cachedFrameCloudEligible = enabled;
        cachedFrameCloudEligibilityKnown = true;
        // A fresh eligibility result also drops the cached colour, so the next cloudColor call
        // restyles it.
        cachedFrameCloudColorKnown = false;
        return enabled;
    }

    /**
     * Suppresses clouds only when the system is on, rain clouds are turned off and rain is above
     * 0.001.
     */
    private static boolean rainCloudsSuppressed(ExperimentalConfig config, Minecraft minecraft) {
        return config != null
                && config.enabled
                && config.cloudLayerEnabled
                && !config.rainCloudsEnabled
                && minecraft != null
                && minecraft.level != null
                && ShineWeatherInterop.rain(minecraft.level) > 0.001F;
    }

    private static boolean rainCloudsSuppressed(ExperimentalConfig config) {
        final Minecraft minecraft = Minecraft.getInstance();
        return rainCloudsSuppressed(config, minecraft);
    }

    private static boolean cloudsAllowedForWeather(ExperimentalConfig config) {
        return !rainCloudsSuppressed(config);
    }

    /**
     * config must be non-null here, since secondLayerEnabled reads its fields directly.
     */
    public boolean shouldRenderSecondLayer(ExperimentalConfig config) {
        return secondLayerEnabled(config)
                && cloudsAllowedForWeather(config)
                && weatherAllowsUpperClouds(config)
                && this.hasBiomeCloudVisibility();
    }

    public boolean shouldRenderThirdLayer(ExperimentalConfig config) {
        return thirdLayerEnabled(config)
                && cloudsAllowedForWeather(config)
                && weatherAllowsUpperClouds(config)
                && this.hasBiomeCloudVisibility();
    }

    /**
     * The main layer is always enabled at this level. enabled(config) is checked separately.
     */
    private static boolean layerEnabled(ExperimentalConfig config, int layer) {
        return switch (layer) {
            case CLOUD_LAYER_UPPER -> secondLayerEnabled(config);
            case CLOUD_LAYER_HIGH -> thirdLayerEnabled(config);
            default -> true;
        };
    }

    /**
     * An opacity at or below 0.001 counts as off, even with the flag set.
     */
    private static boolean secondLayerEnabled(ExperimentalConfig config) {
        return config.cloudSecondLayerEnabled && config.cloudSecondLayerOpacity > 0.001D;
    }

    private static boolean thirdLayerEnabled(ExperimentalConfig config) {
        return config.cloudThirdLayerEnabled && config.cloudThirdLayerOpacity > 0.001D;
    }

    private static double layerSpeed(ExperimentalConfig config, int layer) {
        return switch (layer) {
            case CLOUD_LAYER_UPPER -> config.cloudSecondLayerSpeed;
            case CLOUD_LAYER_HIGH -> config.cloudThirdLayerSpeed;
            default -> config.cloudSpeed;
        };
    }

    private static double layerScale(ExperimentalConfig config, int layer) {
        return switch (layer) {
            case CLOUD_LAYER_UPPER -> config.cloudSecondLayerScale;
            case CLOUD_LAYER_HIGH -> config.cloudThirdLayerScale;
            default -> config.cloudScale;
        };
    }

    private static double layerThickness(ExperimentalConfig config, int layer) {
        return switch (layer) {
            case CLOUD_LAYER_UPPER -> config.cloudSecondLayerThickness;
            case CLOUD_LAYER_HIGH -> config.cloudThirdLayerThickness;
            default -> config.cloudHeight;
        };
    }

    /**
     * Any layer other than HIGH gets the second layer's value. beginFrame never calls this for the
     * main layer.
     */
    private static double layerHeight(ExperimentalConfig config, int layer) {
        return layer == CLOUD_LAYER_HIGH ? config.cloudThirdLayerHeight : config.cloudSecondLayerHeight;
    }

    private static int layerSeed(ExperimentalConfig config, int layer) {
        return layer == CLOUD_LAYER_HIGH ? config.cloudThirdLayerSeed : config.cloudSecondLayerSeed;
    }

    private static double layerOpacity(ExperimentalConfig config, int layer) {
        return switch (layer) {
            case CLOUD_LAYER_UPPER -> config.cloudSecondLayerOpacity;
            case CLOUD_LAYER_HIGH -> config.cloudThirdLayerOpacity;
            default -> config.cloudOpacity;
        };
    }

    private static int layerStyle(ExperimentalConfig config, int layer) {
        return switch (layer) {
            case CLOUD_LAYER_UPPER -> config.cloudSecondLayerStyle;
            case CLOUD_LAYER_HIGH -> config.cloudThirdLayerStyle;
            default -> config.cloudStyle;
        };
    }

    /**
     * Only styles 1 and 2 carry rim data. The clamp ranges match the maxima passed to the encoders
     * in offset (2, 5 and 2).
     */
    private CloudRimSettings cloudRimSettings() {
        if (!this.frame.enabled() || (this.frame.cloudStyle() != 1 && this.frame.cloudStyle() != 2)) {
            return CloudRimSettings.disabled();
        }
        final RimLightConfig config = RimLightConfigManager.fastConfig();
        if (config == null || config.ENABLE_CLOUD_RIM_LIGHT <= 0 || config.CLOUD_RIM_STRENGTH <= 0.001F) {
            return CloudRimSettings.disabled();
        }
        return new CloudRimSettings(
                Mth.clamp(config.CLOUD_RIM_STYLE, 0, 1),
                Mth.clamp(config.CLOUD_RIM_STRENGTH, 0.0F, 2.0F),
                Mth.clamp(config.CLOUD_RIM_THICKNESS, 0.0F, 5.0F),
                Mth.clamp(config.CLOUD_RIM_COLOR_INFLUENCE, 0.0F, 2.0F)
        );
    }

    /**
     * Example: strength 1.0 in style 1 gives bucket round(0.5 * 63) = 32, plus 64 = 96, so 97 *
     * 2048 is added to x. A zero strength bucket leaves x as it is, so the style is not sent
     * either.
     */
    private static float encodeCloudRimStrength(float original, float strength, int style) {
        final int strengthBucket = cloudRimBucket(strength, 2.0F);
        if (strengthBucket <= 0) {
            return original;
        }
        final int styleBucket = Mth.clamp(style, 0, 1) * (CLOUD_RIM_PACK_STEPS + 1);
        return encodeCloudRimBucket(original, styleBucket + strengthBucket);
    }

    private static float encodeCloudRimSetting(float original, float value, float maxValue) {
        final int bucket = cloudRimBucket(value, maxValue);
        if (bucket <= 0) {
            return original;
        }
        return encodeCloudRimBucket(original, bucket);
    }

    /**
     * Maps a value to 0..63 against its maximum. 0 means nothing is encoded.
     */
    private static int cloudRimBucket(float value, float maxValue) {
        if (value <= 0.0F || maxValue <= 0.0F) {
            return 0;
        }
        return Mth.clamp(Math.round(Mth.clamp(value / maxValue, 0.0F, 1.0F) * CLOUD_RIM_PACK_STEPS), 0, CLOUD_RIM_PACK_STEPS);
    }

    /**
     * A non-zero bucket therefore always adds at least 4096.
     */
    private static float encodeCloudRimBucket(float original, int bucket) {
        return original + (bucket + 1) * CLOUD_RIM_PACK_BASE;
    }

    /**
     * Unlike rainCloudsSuppressed, this does not check whether the system is enabled. A null
     * config or a missing level allows clouds.
     */
    public static boolean weatherAllowsClouds(ExperimentalConfig config) {
        final Minecraft minecraft = Minecraft.getInstance();
        return config == null
                || minecraft == null
                || minecraft.level == null
                || config.rainCloudsEnabled
                || ShineWeatherInterop.rain(minecraft.level) <= 0.001F;
    }

    /**
     * Same rule as weatherAllowsClouds, but controlled by the separate upper-cloud rain setting.
     */
    public static boolean weatherAllowsUpperClouds(ExperimentalConfig config) {
        final Minecraft minecraft = Minecraft.getInstance();
        return config == null
                || minecraft == null
                || minecraft.level == null
                || config.rainUpperCloudsEnabled
                || ShineWeatherInterop.rain(minecraft.level) <= 0.001F;
    }

    /**
     * Horizontal cell span and a vertical value whose sign and size depend on the layer's style.
     */
    public record CloudCell(float horizontal, float vertical) {
    }

    /**
     * Coordinates that may have rim-light buckets added as multiples of 2048.
     */
    public record CloudOffset(float x, float y, float z) {
    }

    /**
     * All-zero settings give zero buckets, so the encoders leave the coordinates untouched.
     */
    private record CloudRimSettings(int style, float strength, float thickness, float colorInfluence) {
        private static CloudRimSettings disabled() {
            return new CloudRimSettings(0, 0.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Immutable snapshot built by beginFrame. Every other per-layer method reads it instead of the
     * config.
     */
    private record Frame(
            boolean enabled,
            int layer,
            int cloudStyle,
            boolean renderNight,
            float speed,
            float scale,
            float storyHeight,
            float visualLayerHeight,
            float meshLayerHeight,
            float seedOffsetX,
            float seedOffsetZ,
            float opacity,
            float renderTime
    ) {
        /**
         * Neutral values: scale and opacity 1 with zero offsets. enabled false makes the geometry
         * methods return their vanilla inputs.
         */
        private static Frame disabled() {
            return new Frame(false, CLOUD_LAYER_MAIN, 0, true, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        }
    }
}
