/*
 * Builds the sky, fog, cloud and climate values that rendering uses around the camera. `sample`
 * derives a natural sample for one block from its biome, dimension, temperature, sky light and
 * height. `blendedSample` and `styledSample` average nine such samples over a 3x3 grid spaced six
 * blocks apart; the styled path swaps in configured biome profiles, lerps weather profiles over
 * them and fades a generic cave fog profile in and out. Static fields hold a per-frame result:
 * `beginFrame` clears it, `styledSample` fills it, and `biomeBlend` and `sanitizedBiomeProfile`
 * read it, so they should come after `styledSample` in the same frame. Day-time helpers turn a
 * tick count into night, twilight, violet and cloud-visibility factors.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;
import com.quavolin.client.experimental.weather.LightRainController;
import com.quavolin.client.experimental.weather.NetherStormController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * Biome sky/fog sampling and profile blending.
 *
 * <p>The local biome contribution samples nine horizontal positions around the camera and weights
 * the centre sample most strongly.
 */
public final class WorldSkyRules {
    /**
     * The night blend at which clouds are fully faded out: a night blend of 0.125 gives a fade of
     * 0.5 and a cloud visibility of 0.5, and any night blend of 0.25 or more gives visibility 0.
     */
    private static final float CLOUD_DUSK_FADE_COMPLETE_NIGHT_BLEND = 0.25f;
    /**
     * Grid spacing in blocks, so the nine sample points sit at offsets -6, 0 and +6 on the x and z
     * axes.
     */
    private static final float SAMPLE_STEP = 6.0f;
    /**
     * Ticks in one day cycle; every day time is wrapped into [0, 24000) before use.
     */
    private static final int DAY_LENGTH = 24000;
    /**
     * Each sampling path has its own accumulator, reused and reset at the start of every call, so
     * a blended call never mixes its sums into a styled one.
     */
    private static final SampleAccumulator BLENDED_ACCUMULATOR = new SampleAccumulator();
    private static final SampleAccumulator STYLED_ACCUMULATOR = new SampleAccumulator();
    /**
     * Biome ids and weights of the nine grid points from the last uncached styledSample call;
     * cleared by beginFrame and again before each rebuild.
     */
    private static final BiomeBlend FRAME_BIOME_BLEND = new BiomeBlend();
    /**
     * Profile sets keyed by normalized biome id; valid only for the config instance and version
     * held in profileCacheConfig and profileCacheVersion.
     */
    private static final Map<String, BiomeProfileSet> BIOME_PROFILE_CACHE = new HashMap<>();
    /**
     * frameLevel, frameCenter, frameConfig and frameConfigVersion together form the key of
     * frameStyledSample; a cached hit needs all four to match.
     */
    private static ClientLevel frameLevel;
    private static BlockPos frameCenter;
    private static ExperimentalConfig frameConfig;
    private static long frameConfigVersion = Long.MIN_VALUE;
    private static EnvironmentSample frameStyledSample;
    /**
     * The config instance and manager version that BIOME_PROFILE_CACHE was built for; either one
     * changing empties the cache.
     */
    private static ExperimentalConfig profileCacheConfig;
    private static long profileCacheVersion = Long.MIN_VALUE;
    /**
     * The cave-blend smoothing state below lasts across frames, since beginFrame leaves it alone,
     * and is reset only when the level changes.
     */
    private static net.minecraft.client.multiplayer.ClientLevel caveBlendLevel;
    private static float smoothedGenericCaveBlend;
    /**
     * Time of the last cave-blend update; a value of zero or less makes the next update snap
     * straight to its target.
     */
    private static long caveBlendTimeNanos;
    /**
     * Cave values published by styledSample for the current frame so that sanitizedBiomeProfile
     * can blend ground fog with the same amount.
     */
    private static float frameGenericCaveBlend;
    private static ExperimentalConfig.BiomeVisualProfile frameGenericCaveProfile;
    /**
     * Built lazily by sanitizedBiomeProfile and kept until beginFrame clears it.
     */
    private static ExperimentalConfig.BiomeVisualProfile frameCaveGroundFogProfile;

    /**
     * Only static members, so no instances are made.
     */
    private WorldSkyRules() {
    }

    /**
     * Drops the per-frame styled sample, biome blend and cave values so the next styledSample
     * recomputes them; the profile cache and cave smoothing state are kept.
     */
    public static void beginFrame() {
        frameLevel = null;
        frameCenter = null;
        frameConfig = null;
        frameConfigVersion = Long.MIN_VALUE;
        frameStyledSample = null;
        frameGenericCaveBlend = 0.0f;
        frameGenericCaveProfile = null;
        frameCaveGroundFogProfile = null;
        FRAME_BIOME_BLEND.clear();
    }

    /**
     * The position is floored to its block; a null position goes through to the one-block
     * overload, which returns the shared fallback.
     */
    public static EnvironmentSample sample(ClientLevel level, Vec3 pos) {
        return sample(level, pos == null ? null : BlockPos.containing(pos));
    }

    /**
     * Natural local biome sample with horizontal averaging. Configured visuals are not applied here;
     * use {@link #styledSample(ExperimentalConfig,ClientLevel,Vec3)} when configured visuals should override it.
     */
    public static EnvironmentSample blendedSample(ClientLevel level, Vec3 pos) {
        // Without a level or position there is nothing to sample, so the shared fallback sample is
        // returned.
        if (level == null || pos == null) {
            return fallback();
        }

        SampleAccumulator accumulator = BLENDED_ACCUMULATOR;
        accumulator.reset();
        EnvironmentSample centerSample = null;
        // Weights: the centre gets 2, the four edge neighbours 1/(1+1) = 0.5 and the four corners
        // 1/(1+2) ≈ 0.333, a total of about 5.333, so the centre alone supplies about 37.5% of
        // each value.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Only x and z are offset; y stays at the camera height, so every grid point is
                // sampled at the same level.
                BlockPos samplePos = BlockPos.containing(pos.x + x * SAMPLE_STEP, pos.y, pos.z + z * SAMPLE_STEP);
                float weight = x == 0 && z == 0 ? 2.0f : 1.0f / (1.0f + x * x + z * z);
                EnvironmentSample natural = sample(level, samplePos);
                if (x == 0 && z == 0) {
                    centerSample = natural;
                }
                accumulator.add(natural, weight);
            }
        }
        // The centre sample is the result if no weight was added, and it supplies the sun and moon
        // colours when no sample has a tint.
        return accumulator.toSample(centerSample);
    }

    /**
     * Final biome/weather sample used by rendering, with configured visuals applied over the natural
     * biome sample. Blended over nine horizontal positions and cached for the current frame.
     */
    public static EnvironmentSample styledSample(ExperimentalConfig config, ClientLevel level, Vec3 pos) {
        // With no config there are no styled visuals, so the natural blend is returned and nothing
        // is cached.
        if (config == null) {
            return blendedSample(level, pos);
        }
        // Without a level the fallback's plains id picks the configured base profile; no weather
        // layer and no cave fade apply.
        if (level == null || pos == null) {
            EnvironmentSample natural = fallback();
            return applyProfile(natural, biomeProfiles(config, natural.biomeId()).base());
        }

        // The cache is keyed by block, so camera movement inside one block reuses the stored
        // result.
        BlockPos center = BlockPos.containing(pos);
        // Read from the manager so that a config edit that bumps the version invalidates the cache
        // even when the config instance stays the same.
        long configVersion = ExperimentalConfigManager.version();
        if (frameStyledSample != null && frameLevel == level && frameConfig == config
                && frameConfigVersion == configVersion && center.equals(frameCenter)) {
            return frameStyledSample;
        }

        SampleAccumulator accumulator = STYLED_ACCUMULATOR;
        accumulator.reset();
        // Cleared here so the blend holds only the nine entries of this rebuild.
        FRAME_BIOME_BLEND.clear();
        // Weather levels are read once with partial tick 1.0 and shared by all nine points; the
        // controller intensities are clamped later, inside each layer.
        float rainLevel = Mth.clamp(level.getRainLevel(1.0f), 0.0f, 1.0f);
        float lightRainLevel = LightRainController.intensity(level);
        float thunderLevel = Mth.clamp(level.getThunderLevel(1.0f), 0.0f, 1.0f);
        float netherStormLevel = NetherStormController.intensity(level);
        // Null unless the config has a "shine:caves" entry, and then the cave blend stays 0 and
        // the smoothing state is not touched.
        ExperimentalConfig.BiomeVisualProfile genericCaveProfile = configuredGenericCaveFogProfile(config);
        // The smoothing advances only on uncached calls, so its elapsed time is the time between
        // rebuilds.
        float genericCaveBlend = genericCaveProfile == null ? 0.0f : updateGenericCaveBlend(level, center, config);
        frameGenericCaveBlend = genericCaveBlend;
        frameGenericCaveProfile = genericCaveProfile;
        EnvironmentSample centerSample = null;

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos samplePos = BlockPos.containing(pos.x + x * SAMPLE_STEP, pos.y, pos.z + z * SAMPLE_STEP);
                float weight = x == 0 && z == 0 ? 2.0f : 1.0f / (1.0f + x * x + z * z);
                // Each grid point uses its own biome's profiles but shares the weather levels and
                // the cave amount computed above.
                EnvironmentSample styled = styledSingleSample(
                        config,
                        level,
                        samplePos,
                        rainLevel,
                        lightRainLevel,
                        thunderLevel,
                        netherStormLevel,
                        genericCaveProfile,
                        genericCaveBlend);
                if (x == 0 && z == 0) {
                    centerSample = styled;
                }
                // Entries go in grid order, x outer and z inner, so index 4 is the centre with
                // weight 2.
                FRAME_BIOME_BLEND.add(styled.biomeId(), weight);
                accumulator.add(styled, weight);
            }
        }

        // Stored only after a full rebuild, so a cache hit always returns a sample built from all
        // nine points.
        frameLevel = level;
        frameCenter = center;
        frameConfig = config;
        frameConfigVersion = configVersion;
        frameStyledSample = accumulator.toSample(centerSample);
        return frameStyledSample;
    }

    /**
     * The natural sample supplies the biome id and the climate fields; every visual field comes
     * from the configured profile chain below.
     */
    private static EnvironmentSample styledSingleSample(
            ExperimentalConfig config,
            ClientLevel level,
            BlockPos pos,
            float rainLevel,
            float lightRainLevel,
            float thunderLevel,
            float netherStormLevel,
            ExperimentalConfig.BiomeVisualProfile genericCaveProfile,
            float genericCaveBlend) {
        EnvironmentSample natural = sample(level, pos);
        BiomeProfileSet profiles = biomeProfiles(config, natural.biomeId());
        ExperimentalConfig.BiomeVisualProfile profile = profiles.base();

        // Weather layers lerp in a fixed order: rain, light rain, thunder, nether storm. Each
        // starts from the previous result, so later layers win where they overlap. Each layer
        // scales its configured blend by its intensity.
        if (config.rainBiomeVisualsEnabled && rainLevel > 0.0f && profiles.rain() != null) {
            // The configured blend is clamped to [0, 1] and then scaled by intensity: a blend of
            // 0.8 with rain at 0.5 gives 0.4, moving the profile 40% toward the rain profile.
            double amount = clamp((float) config.rainBiomeVisualBlend, 0.0f, 1.0f)
                    * clamp(rainLevel, 0.0f, 1.0f);
            if (amount > 0.0) {
                profile = ExperimentalConfig.BiomeVisualProfile.lerp(profile, profiles.rain(), amount);
            }
        }

        // This layer is gated by the biome's light-rain flag instead of a non-null profile; with
        // no light-rain profile configured, defaults are built from the current profile, which may
        // already hold the rain blend.
        if (config.lightRainBiomeVisualsEnabled && lightRainLevel > 0.0f && profiles.lightRainEnabled()) {
            double amount = clamp((float) config.lightRainBiomeVisualBlend, 0.0f, 1.0f)
                    * clamp(lightRainLevel, 0.0f, 1.0f);
            if (amount > 0.0) {
                ExperimentalConfig.BiomeVisualProfile lightRain = profiles.lightRain() == null
                        ? ExperimentalConfig.BiomeVisualProfile.lightRainDefaults(profile)
                        : profiles.lightRain();
                profile = ExperimentalConfig.BiomeVisualProfile.lerp(profile, lightRain, amount);
            }
        }


        if (config.thunderBiomeVisualsEnabled && thunderLevel > 0.0f && profiles.thunder() != null) {
            double amount = clamp((float) config.thunderBiomeVisualBlend, 0.0f, 1.0f)
                    * clamp(thunderLevel, 0.0f, 1.0f);
            if (amount > 0.0) {
                profile = ExperimentalConfig.BiomeVisualProfile.lerp(profile, profiles.thunder(), amount);
            }
        }

        // Same rule as the other layers; the intensity comes from the nether storm controller
        // rather than vanilla weather.
        if (config.netherStormBiomeVisualsEnabled && netherStormLevel > 0.0f && profiles.netherStorm() != null) {
            double amount = clamp((float) config.netherStormBiomeVisualBlend, 0.0f, 1.0f)
                    * clamp(netherStormLevel, 0.0f, 1.0f);
            if (amount > 0.0) {
                profile = ExperimentalConfig.BiomeVisualProfile.lerp(profile, profiles.netherStorm(), amount);
            }
        }

        // Biomes that FogFxProfileResolver counts as specific cave biomes get no generic cave fog,
        // so their own profile stays in force.
        float caveAmount = genericCaveBlend;
        if (caveAmount > 0.0f && FogFxProfileResolver.isSpecificCaveBiome(level.getBiome(pos), natural.biomeId(), config)) {
            caveAmount = 0.0f;
        }
        // The base profile was sanitized when its set was built, so only a profile changed by a
        // weather lerp, which is a different object, is sanitized again.
        return applyProfile(natural, profile == profiles.base() ? profile : profile.sanitized(), genericCaveProfile, caveAmount);
    }

    /**
     * The two-argument form adds no cave overlay.
     */
    private static EnvironmentSample applyProfile(EnvironmentSample natural, ExperimentalConfig.BiomeVisualProfile profile) {
        return applyProfile(natural, profile, null, 0.0f);
    }

    /**
     * Only the fog colours, densities and distances move toward the cave profile; sky, cloud, sun
     * and moon colours come from the profile alone, and the biome id and climate fields are taken
     * from the natural sample.
     */
    private static EnvironmentSample applyProfile(EnvironmentSample natural, ExperimentalConfig.BiomeVisualProfile profile, ExperimentalConfig.BiomeVisualProfile genericCaveProfile, float genericCaveBlend) {
        // Clamped so the amount is a fraction: 0.3 moves each fog value 30% of the way toward the
        // cave profile.
        float caveAmount = Mth.clamp(genericCaveBlend, 0.0f, 1.0f);
        int fogColor = profile.fogColor;
        int nightFogColor = profile.nightFogColor;
        float fogDensity = (float) profile.fogDensity;
        float fogStart = (float) profile.fogStartDistance;
        float fogEnd = (float) profile.fogEndDistance;
        float nightFogStart = (float) profile.nightFogStartDistance;
        float nightFogEnd = (float) profile.nightFogEndDistance;
        float nightFogDensity = (float) profile.nightFogDensity;
        float underwaterFogDensity = (float) profile.underwaterFogDensity;
        float underwaterFogStart = (float) profile.underwaterFogStartDistance;
        float underwaterFogEnd = (float) profile.underwaterFogEndDistance;
        if (genericCaveProfile != null && caveAmount > 0.0f) {
            fogColor = mixRgb(fogColor, genericCaveProfile.fogColor, caveAmount);
            nightFogColor = mixRgb(nightFogColor, genericCaveProfile.nightFogColor, caveAmount);
            fogDensity = Mth.lerp(caveAmount, fogDensity, (float) genericCaveProfile.fogDensity);
            fogStart = Mth.lerp(caveAmount, fogStart, (float) genericCaveProfile.fogStartDistance);
            fogEnd = Mth.lerp(caveAmount, fogEnd, (float) genericCaveProfile.fogEndDistance);
            nightFogStart = Mth.lerp(caveAmount, nightFogStart, (float) genericCaveProfile.nightFogStartDistance);
            nightFogEnd = Mth.lerp(caveAmount, nightFogEnd, (float) genericCaveProfile.nightFogEndDistance);
            nightFogDensity = Mth.lerp(caveAmount, nightFogDensity, (float) genericCaveProfile.nightFogDensity);
            underwaterFogDensity = Mth.lerp(caveAmount, underwaterFogDensity, (float) genericCaveProfile.underwaterFogDensity);
            underwaterFogStart = Mth.lerp(caveAmount, underwaterFogStart, (float) genericCaveProfile.underwaterFogStartDistance);
            underwaterFogEnd = Mth.lerp(caveAmount, underwaterFogEnd, (float) genericCaveProfile.underwaterFogEndDistance);
        }
        // The sun and moon strengths are 1 or 0, set from the profile's enabled flags.
        return new EnvironmentSample(
                natural.biomeId(),
                fogColor,
                profile.skyHorizonColor,
                profile.skyZenithColor,
                profile.cloudColor,
                profile.cloudVeilColor,
                profile.cloudVeilNightColor,
                profile.cloudVeilTwilightSunColor,
                profile.cloudVeilTwilightZenithColor,
                profile.cloudTwilightSunColor,
                profile.cloudTwilightZenithColor,
                nightFogColor,
                profile.skyTwilightSunColor,
                profile.skyTwilightZenithColor,
                profile.skyTwilightMoonColor,
                profile.sunColor,
                profile.sunColorEnabled ? 1.0f : 0.0f,
                profile.moonColor,
                profile.moonColorEnabled ? 1.0f : 0.0f,
                profile.nightSkyNoiseBaseColor,
                profile.nightSkyNoiseAccentColor,
                profile.gradientTopColor,
                profile.gradientBottomColor,
                fogDensity,
                fogStart,
                fogEnd,
                nightFogStart,
                nightFogEnd,
                nightFogDensity,
                underwaterFogDensity,
                underwaterFogStart,
                underwaterFogEnd,
                (float) profile.skyIntensityScale,
                (float) profile.gradientIntensityScale,
                natural.temperature(),
                natural.wet(),
                natural.dry(),
                natural.cold(),
                natural.surface(),
                natural.altitude(),
                natural.skyLight());
    }

    /**
     * The styledSample call makes sure the blend matches this frame and position; a cache hit
     * keeps the entries from the rebuild that stored it. With a null config, level or position,
     * styledSample does not touch the blend. The shared instance is returned and changes on the
     * next rebuild or beginFrame.
     */
    public static BiomeBlend biomeBlend(ExperimentalConfig config, ClientLevel level, Vec3 pos) {
        styledSample(config, level, pos);
        return FRAME_BIOME_BLEND;
    }

    /**
     * Config must not be null. A null level counts as no weather. The profile is resolved with the
     * current weather levels; if this frame's styled sample used the same config with a positive
     * cave blend, a ground-fog blend toward the cave profile is returned instead.
     */
    public static ExperimentalConfig.BiomeVisualProfile sanitizedBiomeProfile(ExperimentalConfig config, ClientLevel level, String biomeId) {
        float rainLevel = level == null ? 0.0f : Mth.clamp(level.getRainLevel(1.0f), 0.0f, 1.0f);
        float lightRainLevel = level == null ? 0.0f : LightRainController.intensity(level);
        float thunderLevel = level == null ? 0.0f : Mth.clamp(level.getThunderLevel(1.0f), 0.0f, 1.0f);
        float netherStormLevel = level == null ? 0.0f : NetherStormController.intensity(level);
        ExperimentalConfig.BiomeVisualProfile base = config.resolvedBiomeProfile(biomeId, rainLevel, lightRainLevel, thunderLevel, netherStormLevel).sanitized();
        // frameConfig is set only when styledSample stores a result, so a match means the cave
        // values came from this config in this frame.
        if (frameConfig == config && frameGenericCaveProfile != null && frameGenericCaveBlend > 0.0f) {
            if (frameCaveGroundFogProfile == null) {
                frameCaveGroundFogProfile = blendGroundFogProfile(base, frameGenericCaveProfile, frameGenericCaveBlend);
            }
            return frameCaveGroundFogProfile;
        }
        return base;
    }

    /**
     * The cave profile goes through the same cached, sanitized base path as any biome, under the
     * key "shine:caves".
     */
    private static ExperimentalConfig.BiomeVisualProfile configuredGenericCaveFogProfile(ExperimentalConfig config) {
        if (config == null || config.biomeVisuals == null || !config.biomeVisuals.containsKey("shine:caves")) {
            return null;
        }
        return biomeProfiles(config, "shine:caves").base();
    }

    /**
     * Moves the blend toward 1 in a generic cave context and toward 0 outside it, by exponential
     * smoothing with a 0.42 s time constant. Elapsed time is capped at 0.25 s, so one step moves
     * at most about 45% of the gap: 0.1 s gives alpha = 1 - e^(-0.238) ≈ 0.212, so from 0 toward 1
     * the blend becomes 0.212.
     */
    private static float updateGenericCaveBlend(ClientLevel level, BlockPos center, ExperimentalConfig config) {
        float target = FogFxProfileResolver.isGenericCaveContext(level, center, config) ? 1.0f : 0.0f;
        long now = System.nanoTime();
        // On the first call, or after a level change, the blend snaps to its target so no fade
        // plays on entering a level.
        if (caveBlendLevel != level || caveBlendTimeNanos <= 0L) {
            caveBlendLevel = level;
            caveBlendTimeNanos = now;
            smoothedGenericCaveBlend = target;
            return smoothedGenericCaveBlend;
        }
        float elapsedSeconds = Mth.clamp((now - caveBlendTimeNanos) / 1.0E9f, 0.0f, 0.25f);
        caveBlendTimeNanos = now;
        float alpha = 1.0f - (float) Math.exp(-elapsedSeconds / 0.42f);
        smoothedGenericCaveBlend = Mth.lerp(alpha, smoothedGenericCaveBlend, target);
        // Snapping within 0.001 lets the blend reach exactly 0 or 1, so callers' `> 0` checks turn
        // off fully once it has settled.
        if (Math.abs(smoothedGenericCaveBlend - target) < 0.001f) {
            smoothedGenericCaveBlend = target;
        }
        return Mth.clamp(smoothedGenericCaveBlend, 0.0f, 1.0f);
    }

    /**
     * Works on a copy of base and changes only the ground fog fields. The enabled flag flips to
     * the cave's value at t = 0.5, and the numbers and colours lerp by t.
     */
    private static ExperimentalConfig.BiomeVisualProfile blendGroundFogProfile(ExperimentalConfig.BiomeVisualProfile base, ExperimentalConfig.BiomeVisualProfile cave, float amount) {
        float t = Mth.clamp(amount, 0.0f, 1.0f);
        ExperimentalConfig.BiomeVisualProfile blended = base.copy();
        blended.groundFogEnabled = t >= 0.5f ? cave.groundFogEnabled : base.groundFogEnabled;
        blended.groundFogDayColor = mixRgb(base.groundFogDayColor, cave.groundFogDayColor, t);
        blended.groundFogNightColor = mixRgb(base.groundFogNightColor, cave.groundFogNightColor, t);
        blended.groundFogOpacity = Mth.lerp(t, (float) base.groundFogOpacity, (float) cave.groundFogOpacity);
        blended.groundFogDensity = Mth.lerp(t, (float) base.groundFogDensity, (float) cave.groundFogDensity);
        blended.groundFogStartDistance = Mth.lerp(t, (float) base.groundFogStartDistance, (float) cave.groundFogStartDistance);
        blended.groundFogEndDistance = Mth.lerp(t, (float) base.groundFogEndDistance, (float) cave.groundFogEndDistance);
        blended.groundFogVerticalOffset = Mth.lerp(t, (float) base.groundFogVerticalOffset, (float) cave.groundFogVerticalOffset);
        blended.groundFogThickness = Mth.lerp(t, (float) base.groundFogThickness, (float) cave.groundFogThickness);
        blended.groundFogEdgeSoftness = Mth.lerp(t, (float) base.groundFogEdgeSoftness, (float) cave.groundFogEdgeSoftness);
        blended.groundFogHeightFollowDelay = Mth.lerp(t, (float) base.groundFogHeightFollowDelay, (float) cave.groundFogHeightFollowDelay);
        blended.groundFogHeightLagStrength = Mth.lerp(t, (float) base.groundFogHeightLagStrength, (float) cave.groundFogHeightLagStrength);
        return blended;
    }

    /**
     * Keys are normalized before lookup, so padded or upper-case ids share one entry with their
     * lowercase form.
     */
    private static BiomeProfileSet biomeProfiles(ExperimentalConfig config, String biomeId) {
        long configVersion = ExperimentalConfigManager.version();
        if (profileCacheConfig != config || profileCacheVersion != configVersion) {
            BIOME_PROFILE_CACHE.clear();
            profileCacheConfig = config;
            profileCacheVersion = configVersion;
        }
        String key = normalizeBiomeId(biomeId);
        // Each key is built once per config version; createBiomeProfiles does not write to the
        // cache, as computeIfAbsent needs.
        return BIOME_PROFILE_CACHE.computeIfAbsent(key, ignored -> createBiomeProfiles(config, key));
    }

    /**
     * The base profile always exists and is sanitized. Each weather profile is the biome's own
     * entry, else the config's default; if both are null the layer is null and is skipped, except
     * light rain, which falls back to derived defaults.
     */
    private static BiomeProfileSet createBiomeProfiles(ExperimentalConfig config, String biomeId) {
        ExperimentalConfig.BiomeVisualProfile base = config.resolvedBiomeProfile(biomeId).sanitized();
        ExperimentalConfig.BiomeVisualProfile rain = configuredProfile(config.rainBiomeVisuals, biomeId, config.defaultRainBiomeVisuals);
        ExperimentalConfig.BiomeVisualProfile lightRain = configuredProfile(config.lightRainBiomeVisuals, biomeId, config.defaultLightRainBiomeVisuals);
        ExperimentalConfig.BiomeVisualProfile thunder = configuredProfile(config.thunderBiomeVisuals, biomeId, config.defaultThunderBiomeVisuals);
        ExperimentalConfig.BiomeVisualProfile netherStorm = configuredProfile(config.netherStormBiomeVisuals, biomeId, config.defaultNetherStormBiomeVisuals);
        return new BiomeProfileSet(base, rain, lightRain, thunder, netherStorm, config.lightRainEnabledInBiome(biomeId));
    }

    private static ExperimentalConfig.BiomeVisualProfile configuredProfile(
            Map<String, ExperimentalConfig.BiomeVisualProfile> profiles,
            String biomeId,
            ExperimentalConfig.BiomeVisualProfile fallback) {
        // A null map counts as having no entry for the biome.
        ExperimentalConfig.BiomeVisualProfile profile = profiles == null ? null : profiles.get(biomeId);
        if (profile == null) {
            profile = fallback;
        }
        return profile == null ? null : profile.sanitized();
    }

    private static String normalizeBiomeId(String biomeId) {
        // Null or blank ids become plains. Locale.ROOT keeps lowercasing free of locale-specific
        // case rules.
        return biomeId == null || biomeId.isBlank() ? "minecraft:plains" : biomeId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Derives every value from the biome, the dimension and the block's light and height; a null
     * level or position returns the shared fallback.
     */
    public static EnvironmentSample sample(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return fallback();
        }

        Holder<Biome> biomeHolder = level.getBiome(pos);
        Biome biome = biomeHolder.value();
        // Biomes without a registry key are treated as plains, and the id is lowercased so the
        // keyword checks below match.
        String biomeId = biomeHolder.unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains")
                .toLowerCase(Locale.ROOT);

        // Maps base temperature -0.2..1.6 onto 0..1: a base temperature of 0.8 gives 1.0 / 1.8 ≈
        // 0.556.
        float temperature = clamp((biome.getBaseTemperature() + 0.2f) / 1.8f, 0.0f, 1.0f);
        // Sky light 0..15 is scaled to 0..1.
        float skyLight = clamp(level.getBrightness(LightLayer.SKY, pos) / 15.0f, 0.0f, 1.0f);
        // Full surface when the block sees the sky; otherwise it follows sky light, so a sky light
        // of 0.5 gives t ≈ 0.556 and a surface of about 0.583.
        float surface = level.canSeeSky(pos) ? 1.0f : smoothstep(0.10f, 0.82f, skyLight);
        // Signed height relative to sea level, saturating 96 blocks away: with sea level 63, y =
        // 111 gives 0.5.
        float altitude = clamp((pos.getY() - level.getSeaLevel()) / 96.0f, -1.0f, 1.0f);

        // Cold is 1 on a matching id substring; otherwise it rises from 0 at temperature 0.42 to 1
        // at 0.18 and below.
        float cold = Math.max(keyword(biomeId, "snow", "frozen", "ice", "cold", "jagged", "grove"),
                1.0f - smoothstep(0.18f, 0.42f, temperature));
        // Wet is strictly 0 or 1, from id substrings alone.
        float wet = keyword(biomeId, "swamp", "mangrove", "jungle", "river", "ocean", "beach", "lush");
        // Heat-based dryness is damped by 45% in wet biomes: a wet biome at temperature 1 gets
        // 0.55 unless a dry keyword sets it to 1.
        float dry = Math.max(keyword(biomeId, "desert", "badlands", "savanna", "mesa"),
                smoothstep(0.62f, 0.96f, temperature) * (1.0f - wet * 0.45f));
        // Dark is 1 for cave-like ids or for blocks with no sky view and no sky light.
        float dark = Math.max(keyword(biomeId, "deep_dark", "dripstone", "cave"), 1.0f - surface);

        boolean nether = level.dimension().equals(Level.NETHER);
        boolean end = level.dimension().equals(Level.END);

        // Grass colour can vary with x and z; the foliage and water colours here do not take the
        // position.
        int grass = biome.getGrassColor(pos.getX(), pos.getZ());
        int foliage = biome.getFoliageColor();
        int water = biome.getWaterColor();

        int ground = mixRgb(grass, foliage, 0.45f);
        ground = mixRgb(ground, water, wet * 0.28f);

        // Each colour is built by a chain of mixes, and mixRgb clamps every amount to [0, 1], so
        // heavy factor sums saturate instead of overshooting.
        int horizon = mixRgb(0x8BB8EA, 0xE5C18B, dry * 0.42f + temperature * 0.08f);
        horizon = mixRgb(horizon, 0xBDD5EA, wet * 0.28f);
        horizon = mixRgb(horizon, 0xA8C8EC, cold * 0.34f);
        horizon = mixRgb(horizon, ground, 0.10f + wet * 0.08f + dry * 0.05f);

        int zenith = mixRgb(0x5E91D7, 0x6EA4E3, wet * 0.20f);
        zenith = mixRgb(zenith, 0x80AEE5, cold * 0.18f);
        zenith = mixRgb(zenith, 0x78A1D7, dry * 0.14f);

        // Fog leans from the horizon toward the ground colour, more so in wet, dry or dark places.
        int fog = mixRgb(horizon, ground, 0.22f + wet * 0.18f + dry * 0.10f + dark * 0.22f);
        fog = mixRgb(fog, water, wet * 0.20f);
        int nightFog = mixRgb(fog, 0x172236, 0.68f + dark * 0.16f);
        int cloud = mixRgb(0xF8FBFF, horizon, 0.16f + wet * 0.08f + dry * 0.08f);
        cloud = mixRgb(cloud, 0xFFF0D2, dry * 0.14f);
        int twilightSun = mixRgb(0xFF9A42, 0xFFD08A, cold * 0.14f + dry * 0.10f);
        int twilightZenith = mixRgb(0x7450A0, 0xA75E88, temperature * 0.20f + dry * 0.12f);
        twilightZenith = mixRgb(twilightZenith, 0x5673B4, cold * 0.20f + wet * 0.10f);
        int twilightMoon = mixRgb(0x33487E, zenith, 0.18f);

        int hazeDay = mixRgb(horizon, fog, 0.55f);
        int hazeNight = mixRgb(nightFog, 0x202C48, 0.36f);

        // Density stays within 0.2..5; a plain surface biome with no wet, dry, cold or dark factor
        // gets 0.86.
        float density = clamp(0.86f + wet * 0.24f + dry * 0.10f + cold * 0.06f + dark * 0.42f, 0.20f, 5.00f);
        // For that surface case at sea level the start is 14 + 9 = 23 and the end 150, before the
        // clamps below.
        float start = 14.0f + surface * 9.0f + altitude * 7.0f - wet * 3.0f + dry * 4.0f;
        float endDistance = 150.0f + altitude * 34.0f + dry * 28.0f - wet * 42.0f - dark * 70.0f;

        // Nether and End replace most colours and distances set above; the twilight colours stay
        // as computed, and the cave darkening below still applies afterwards.
        if (nether) {
            fog = mixRgb(0x68423A, ground, 0.18f);
            horizon = mixRgb(0x7B4D40, fog, 0.28f);
            zenith = 0x251919;
            cloud = 0x8A7065;
            nightFog = 0x241716;
            hazeDay = 0x764A3F;
            hazeNight = 0x211313;
            density = 1.38f;
            start = 5.0f;
            endDistance = 92.0f;
        } else if (end) {
            fog = 0x3C354E;
            horizon = 0x4B4563;
            zenith = 0x211B32;
            cloud = 0xB8B0CC;
            nightFog = 0x171323;
            hazeDay = 0x564D72;
            hazeNight = 0x211B35;
            density = 1.05f;
            start = 12.0f;
            endDistance = 126.0f;
        }

        // At most 0.55, since dark never exceeds 1.
        float caveBlend = clamp(dark * 0.55f, 0.0f, 1.0f);
        fog = mixRgb(fog, mixRgb(ground, 0x111820, 0.62f), caveBlend);
        horizon = mixRgb(horizon, fog, caveBlend * 0.42f);
        zenith = mixRgb(zenith, 0x0D1320, caveBlend * 0.55f);
        cloud = mixRgb(cloud, fog, caveBlend * 0.30f);
        hazeDay = mixRgb(hazeDay, fog, caveBlend * 0.45f);
        hazeNight = mixRgb(hazeNight, nightFog, caveBlend * 0.42f);

        // The end stays at least 20 past the start, and night distances are 62% of the day ones:
        // start 23 and end 150 give a night start of 14.26 and a night end of max(26.26, 93) = 93.
        start = clamp(start, 1.0f, 512.0f);
        endDistance = Math.max(start + 20.0f, clamp(endDistance, 24.0f, 1024.0f));
        float nightStart = clamp(start * 0.62f, 1.0f, 512.0f);
        float nightEnd = Math.max(nightStart + 12.0f, endDistance * 0.62f);

        // The cloud colour also fills both veil slots and the twilight colours fill the cloud and
        // sky twilight slots. Sun and moon strengths are 0, so no tint applies. Night density is
        // the day density plus 0.18 plus 0.35 times dark, capped at 5.
        return new EnvironmentSample(
                biomeId,
                fog,
                horizon,
                zenith,
                cloud,
                cloud,
                cloud,
                twilightSun,
                twilightZenith,
                twilightSun,
                twilightZenith,
                nightFog,
                twilightSun,
                twilightZenith,
                twilightMoon,
                0xFFFFFF,
                0.0f,
                0xFFFFFF,
                0.0f,
                0x071A4C,
                0x1F55FF,
                hazeDay,
                hazeNight,
                density,
                start,
                endDistance,
                nightStart,
                nightEnd,
                Math.min(5.00f, density + 0.18f + dark * 0.35f),
                1.00f,
                -8.0f,
                96.0f,
                clamp(0.88f + surface * 0.18f + cold * 0.08f, 0.0f, 2.0f),
                clamp(0.82f + wet * 0.18f + dry * 0.08f + dark * 0.20f, 0.0f, 2.0f),
                temperature,
                wet,
                dry,
                cold,
                surface,
                altitude,
                skyLight);
    }

    /**
     * Copies each visual field of a sample into a new profile, with a null sample read as the
     * fallback. Tint strengths above 0.001 become enabled flags; the biome id and climate fields
     * are dropped, and any field not set here keeps its value from the new profile.
     */
    public static ExperimentalConfig.BiomeVisualProfile toProfile(EnvironmentSample sample) {
        EnvironmentSample safe = sample == null ? fallback() : sample;
        ExperimentalConfig.BiomeVisualProfile profile = new ExperimentalConfig.BiomeVisualProfile();
        profile.fogColor = safe.fogColor();
        profile.skyHorizonColor = safe.skyHorizonColor();
        profile.skyZenithColor = safe.skyZenithColor();
        profile.cloudColor = safe.cloudColor();
        profile.cloudVeilColor = safe.cloudVeilColor();
        profile.cloudVeilNightColor = safe.cloudVeilNightColor();
        profile.cloudVeilTwilightSunColor = safe.cloudVeilTwilightSunColor();
        profile.cloudVeilTwilightZenithColor = safe.cloudVeilTwilightZenithColor();
        profile.cloudTwilightSunColor = safe.cloudTwilightSunColor();
        profile.cloudTwilightZenithColor = safe.cloudTwilightZenithColor();
        profile.nightFogColor = safe.nightFogColor();
        profile.skyTwilightSunColor = safe.skyTwilightSunColor();
        profile.skyTwilightZenithColor = safe.skyTwilightZenithColor();
        profile.skyTwilightMoonColor = safe.skyTwilightMoonColor();
        profile.sunColorEnabled = safe.sunColorStrength() > 0.001f;
        profile.sunColor = safe.sunColor();
        profile.moonColorEnabled = safe.moonColorStrength() > 0.001f;
        profile.moonColor = safe.moonColor();
        profile.nightSkyNoiseBaseColor = safe.nightSkyNoiseBaseColor();
        profile.nightSkyNoiseAccentColor = safe.nightSkyNoiseAccentColor();
        profile.gradientTopColor = safe.gradientTopColor();
        profile.gradientBottomColor = safe.gradientBottomColor();
        profile.fogDensity = safe.fogDensity();
        profile.fogStartDistance = safe.fogStartDistance();
        profile.fogEndDistance = safe.fogEndDistance();
        profile.nightFogStartDistance = safe.nightFogStartDistance();
        profile.nightFogEndDistance = safe.nightFogEndDistance();
        profile.nightFogDensity = safe.nightFogDensity();
        profile.underwaterFogDensity = safe.underwaterFogDensity();
        profile.underwaterFogStartDistance = safe.underwaterFogStartDistance();
        profile.underwaterFogEndDistance = safe.underwaterFogEndDistance();
        profile.skyIntensityScale = safe.skyIntensityScale();
        profile.gradientIntensityScale = safe.gradientIntensityScale();
        return profile;
    }

    /**
     * Rises smoothly from the configured fall start to the fall end, holds at 1 until tick 21800,
     * then falls to 0 by 23950. The end is kept at least 100 ticks after the start: with 12000 and
     * 13000, tick 12500 gives 0.5.
     */
    public static float nightBlend(ExperimentalConfig config, long dayTimeRaw) {
        if (config == null) {
            return 0.0f;
        }
        float time = normalizeDayTime(dayTimeRaw);
        float start = clamp((float) config.skyNightFallStart, 0.0f, 23900.0f);
        float full = clamp((float) config.skyNightFallEnd, start + 100.0f, 24000.0f);

        if (time < start) {
            return 0.0f;
        }
        if (time < full) {
            return smoothstep(start, full, time);
        }
        if (time < 21800.0f) {
            return 1.0f;
        }
        if (time < 24000.0f) {
            return 1.0f - smoothstep(21800.0f, 23950.0f, time);
        }
        return 0.0f;
    }


    public static float cloudDayVisibility(ExperimentalConfig config, long dayTimeRaw) {
        return cloudDayVisibility(nightBlend(config, dayTimeRaw));
    }

    /**
     * Clouds fade out over the first quarter of the night blend through a smoothstep: 0.125 gives
     * 0.5 and 0.25 or more gives 0.
     */
    public static float cloudDayVisibility(float nightBlend) {
        float fade = clamp(nightBlend / CLOUD_DUSK_FADE_COMPLETE_NIGHT_BLEND, 0.0f, 1.0f);
        return 1.0f - smoothstep(0.0f, 1.0f, fade);
    }

    /**
     * Two pulses: dusk from 11150 to 13350, peaking at 12250, and dawn from 22600 across midnight
     * to 1250, a span of 2650 that peaks at 23925.
     */
    public static float twilightBlend(long dayTimeRaw) {
        float time = normalizeDayTime(dayTimeRaw);
        return Math.max(
                pulse(time, 11150.0f, 13350.0f),
                pulse(time, 22600.0f, 1250.0f));
    }

    /**
     * Wider pulses than twilight: 10800 to 15100, peaking at 12950, and 21900 across midnight to
     * 1250, peaking at 23575.
     */
    public static float violetBlend(long dayTimeRaw) {
        float time = normalizeDayTime(dayTimeRaw);
        return Math.max(
                pulse(time, 10800.0f, 15100.0f),
                pulse(time, 21900.0f, 1250.0f));
    }

    /**
     * Speed is clamped to 0.02..2 and inverted: speed 1 gives 0.9, speed 2 gives 0.45, and speed
     * 0.02 gives 45, which is clamped to 10.
     */
    public static float transitionTau(ExperimentalConfig config) {
        float speed = config == null ? 1.0f : clamp((float) config.biomeTransitionSpeed, 0.02f, 2.0f);
        return clamp(0.90f / Math.max(speed, 0.01f), 0.06f, 10.0f);
    }

    /**
     * The stronger of rain and thunder, read with partial tick 1.0; no level means clear weather.
     */
    public static float weather(ClientLevel level) {
        return level == null
                ? 0.0f
                : Math.max(clamp(level.getRainLevel(1.0f), 0.0f, 1.0f),
                clamp(level.getThunderLevel(1.0f), 0.0f, 1.0f));
    }

    /**
     * Alpha bits are ignored; each channel is scaled to 0..1.
     */
    public static float[] rgb(int color) {
        int rgb = color & 0xFFFFFF;
        return new float[]{((rgb >> 16) & 255) / 255.0f, ((rgb >> 8) & 255) / 255.0f, (rgb & 255) / 255.0f};
    }

    /**
     * Channels are clamped to 0..1 and rounded, so 0.5 becomes 128; the result has no alpha bits.
     */
    public static int packRgb(float r, float g, float b) {
        int red = Mth.clamp(Math.round(clamp(r, 0.0f, 1.0f) * 255.0f), 0, 255);
        int green = Mth.clamp(Math.round(clamp(g, 0.0f, 1.0f) * 255.0f), 0, 255);
        int blue = Mth.clamp(Math.round(clamp(b, 0.0f, 1.0f) * 255.0f), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Mixes the stored 8-bit channels linearly: 0x000000 and 0xFFFFFF at 0.5 give 0x808080. Alpha
     * bits of the inputs are dropped.
     */
    public static int mixRgb(int first, int second, float amount) {
        float t = clamp(amount, 0.0f, 1.0f);
        float firstRed = ((first >> 16) & 255) / 255.0f;
        float firstGreen = ((first >> 8) & 255) / 255.0f;
        float firstBlue = (first & 255) / 255.0f;
        float secondRed = ((second >> 16) & 255) / 255.0f;
        float secondGreen = ((second >> 8) & 255) / 255.0f;
        float secondBlue = (second & 255) / 255.0f;
        return packRgb(Mth.lerp(t, firstRed, secondRed),
                Mth.lerp(t, firstGreen, secondGreen),
                Mth.lerp(t, firstBlue, secondBlue));
    }

    /**
     * If min is greater than max the result is min; a NaN value passes through as NaN.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * One shared instance, built when FallbackHolder is first initialised.
     */
    private static EnvironmentSample fallback() {
        return FallbackHolder.SAMPLE;
    }

    /**
     * Fixed plains-like values: temperature 0.5, full surface and full sky light, with no wet,
     * dry, cold or altitude factor and no sun or moon tint.
     */
    private static EnvironmentSample createFallback() {
        return new EnvironmentSample(
                "minecraft:plains",
                0x9FBBD2,
                0x8FB8E8,
                0x6595D7,
                0xF8FBFF,
                0xF8FBFF,
                0xF8FBFF,
                0xFF9A42,
                0x7450A0,
                0xFF9A42,
                0x7450A0,
                0x26364F,
                0xFF9A42,
                0x7450A0,
                0x33487E,
                0xFFFFFF,
                0.0f,
                0xFFFFFF,
                0.0f,
                0x071A4C,
                0x1F55FF,
                0x9DB9D8,
                0x202C48,
                1.00f,
                18.0f,
                150.0f,
                10.0f,
                96.0f,
                1.16f,
                1.00f,
                -8.0f,
                96.0f,
                1.00f,
                1.00f,
                0.50f,
                0.0f,
                0.0f,
                0.0f,
                1.0f,
                0.0f,
                1.0f);
    }

    /**
     * Case-sensitive substring match, so callers pass lowercase ids; any needle found gives 1.
     */
    private static float keyword(String id, String... needles) {
        for (String needle : needles) {
            if (id.contains(needle)) {
                return 1.0f;
            }
        }
        return 0.0f;
    }

    /**
     * floorMod keeps negative times in range: -1 becomes 23999.
     */
    private static float normalizeDayTime(long dayTimeRaw) {
        long mod = Math.floorMod(dayTimeRaw, (long) DAY_LENGTH);
        return mod;
    }

    /**
     * A smoothed triangle that is 0 at start, 1 halfway and 0 at end, wrapping across midnight
     * when end is before start. For 11150 to 13350, tick 12250 gives 1 and tick 11700 gives a
     * triangle of 0.5 and so 0.5; equal start and end give 0.
     */
    private static float pulse(float normalizedTime, float start, float end) {
        float span = end >= start ? end - start : DAY_LENGTH - start + end;
        if (span <= 0.0f) {
            return 0.0f;
        }
        float position = normalizedTime - start;
        if (position < 0.0f) {
            position += DAY_LENGTH;
        }
        if (position > span) {
            return 0.0f;
        }
        float middle = span * 0.5f;
        if (middle <= 0.0f) {
            return 0.0f;
        }
        float triangle = position <= middle ? position / middle : 1.0f - (position - middle) / middle;
        return smoothstep(0.0f, 1.0f, triangle);
    }

    /**
     * Equal or reversed edges become a hard step at edge0 instead of dividing by zero.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        if (edge1 <= edge0) {
            return value < edge0 ? 0.0f : 1.0f;
        }
        float t = clamp((value - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Colours are packed 0xRRGGBB ints. The climate factors run 0..1 except altitude, which runs
     * -1..1; sun and moon strengths say how much of the tint colour applies.
     */
    public record EnvironmentSample(
            String biomeId,
            int fogColor,
            int skyHorizonColor,
            int skyZenithColor,
            int cloudColor,
            int cloudVeilColor,
            int cloudVeilNightColor,
            int cloudVeilTwilightSunColor,
            int cloudVeilTwilightZenithColor,
            int cloudTwilightSunColor,
            int cloudTwilightZenithColor,
            int nightFogColor,
            int skyTwilightSunColor,
            int skyTwilightZenithColor,
            int skyTwilightMoonColor,
            int sunColor,
            float sunColorStrength,
            int moonColor,
            float moonColorStrength,
            int nightSkyNoiseBaseColor,
            int nightSkyNoiseAccentColor,
            int gradientTopColor,
            int gradientBottomColor,
            float fogDensity,
            float fogStartDistance,
            float fogEndDistance,
            float nightFogStartDistance,
            float nightFogEndDistance,
            float nightFogDensity,
            float underwaterFogDensity,
            float underwaterFogStartDistance,
            float underwaterFogEndDistance,
            float skyIntensityScale,
            float gradientIntensityScale,
            float temperature,
            float wet,
            float dry,
            float cold,
            float surface,
            float altitude,
            float skyLight) {
    }

    /**
     * Any weather profile may be null, which skips that layer; light rain is gated by its own flag
     * instead.
     */
    private record BiomeProfileSet(
            ExperimentalConfig.BiomeVisualProfile base,
            ExperimentalConfig.BiomeVisualProfile rain,
            ExperimentalConfig.BiomeVisualProfile lightRain,
            ExperimentalConfig.BiomeVisualProfile thunder,
            ExperimentalConfig.BiomeVisualProfile netherStorm,
            boolean lightRainEnabled) {
    }

    private static final class FallbackHolder {
        private static final EnvironmentSample SAMPLE = createFallback();
    }

    /**
     * Holds up to nine biome-weight pairs; extra adds are ignored, and an out-of-range read
     * returns plains with weight 0.
     */
    public static final class BiomeBlend {
        private static final int SAMPLE_COUNT = 9;
        private final String[] biomeIds = new String[SAMPLE_COUNT];
        private final float[] weights = new float[SAMPLE_COUNT];
        private int size;

        private void add(String biomeId, float weight) {
            if (size >= SAMPLE_COUNT) {
                return;
            }
            biomeIds[size] = biomeId;
            weights[size] = weight;
            size++;
        }

        /**
         * Only the used slots need wiping, since slots past size are already empty.
         */
        private void clear() {
            for (int index = 0; index < size; index++) {
                biomeIds[index] = null;
                weights[index] = 0.0f;
            }
            size = 0;
        }

        public int size() {
            return size;
        }

        public String biomeId(int index) {
            return index >= 0 && index < size ? biomeIds[index] : "minecraft:plains";
        }

        public float weight(int index) {
            return index >= 0 && index < size ? weights[index] : 0.0f;
        }
    }

    /**
     * Keeps running weighted sums, with colours as 0..1 channel triples, and divides them by the
     * total weight at the end.
     */
    private static final class SampleAccumulator {
        private float totalWeight;
        /**
         * The id of the heaviest sample wins, and because the test is strict the first sample of a
         * tied weight keeps it; in the grid that is the centre, with weight 2.
         */
        private float strongestWeight = -1.0f;
        private String biomeId = "minecraft:plains";
        private final float[] fog = new float[3];
        private final float[] horizon = new float[3];
        private final float[] zenith = new float[3];
        private final float[] cloud = new float[3];
        private final float[] cloudVeil = new float[3];
        private final float[] cloudVeilNight = new float[3];
        private final float[] cloudVeilSun = new float[3];
        private final float[] cloudVeilZenith = new float[3];
        private final float[] cloudSun = new float[3];
        private final float[] cloudZenith = new float[3];
        private final float[] nightFog = new float[3];
        private final float[] skySun = new float[3];
        private final float[] skyZenith = new float[3];
        private final float[] skyMoon = new float[3];
        private final float[] sunColor = new float[3];
        private final float[] moonColor = new float[3];
        private final float[] nightNoiseBase = new float[3];
        private final float[] nightNoiseAccent = new float[3];
        private final float[] hazeTop = new float[3];
        private final float[] hazeBottom = new float[3];
        private float sunColorStrength;
        private float moonColorStrength;
        private float fogDensity;
        private float fogStart;
        private float fogEnd;
        private float nightStart;
        private float nightEnd;
        private float nightDensity;
        private float underwaterDensity;
        private float underwaterStart;
        private float underwaterEnd;
        private float skyIntensityScale;
        private float gradientIntensityScale;
        private float temperature;
        private float wet;
        private float dry;
        private float cold;
        private float surface;
        private float altitude;
        private float skyLight;

        /**
         * Must run before each series of adds, since the accumulators are shared and reused.
         */
        private void reset() {
            totalWeight = 0.0f;
            strongestWeight = -1.0f;
            biomeId = "minecraft:plains";
            clearColor(fog);
            clearColor(horizon);
            clearColor(zenith);
            clearColor(cloud);
            clearColor(cloudVeil);
            clearColor(cloudVeilNight);
            clearColor(cloudVeilSun);
            clearColor(cloudVeilZenith);
            clearColor(cloudSun);
            clearColor(cloudZenith);
            clearColor(nightFog);
            clearColor(skySun);
            clearColor(skyZenith);
            clearColor(skyMoon);
            clearColor(sunColor);
            clearColor(moonColor);
            clearColor(nightNoiseBase);
            clearColor(nightNoiseAccent);
            clearColor(hazeTop);
            clearColor(hazeBottom);
            sunColorStrength = 0.0f;
            moonColorStrength = 0.0f;
            fogDensity = 0.0f;
            fogStart = 0.0f;
            fogEnd = 0.0f;
            nightStart = 0.0f;
            nightEnd = 0.0f;
            nightDensity = 0.0f;
            underwaterDensity = 0.0f;
            underwaterStart = 0.0f;
            underwaterEnd = 0.0f;
            skyIntensityScale = 0.0f;
            gradientIntensityScale = 0.0f;
            temperature = 0.0f;
            wet = 0.0f;
            dry = 0.0f;
            cold = 0.0f;
            surface = 0.0f;
            altitude = 0.0f;
            skyLight = 0.0f;
        }

        /**
         * Null samples and weights of zero or less add nothing. Sun and moon colours are weighted
         * by weight times strength, so samples with no tint add nothing to the tint colour.
         */
        private void add(EnvironmentSample sample, float weight) {
            if (sample == null || weight <= 0.0f) {
                return;
            }
            if (weight > strongestWeight) {
                strongestWeight = weight;
                biomeId = sample.biomeId();
            }
            totalWeight += weight;

            addColor(fog, sample.fogColor(), weight);
            addColor(horizon, sample.skyHorizonColor(), weight);
            addColor(zenith, sample.skyZenithColor(), weight);
            addColor(cloud, sample.cloudColor(), weight);
            addColor(cloudVeil, sample.cloudVeilColor(), weight);
            addColor(cloudVeilNight, sample.cloudVeilNightColor(), weight);
            addColor(cloudVeilSun, sample.cloudVeilTwilightSunColor(), weight);
            addColor(cloudVeilZenith, sample.cloudVeilTwilightZenithColor(), weight);
            addColor(cloudSun, sample.cloudTwilightSunColor(), weight);
            addColor(cloudZenith, sample.cloudTwilightZenithColor(), weight);
            addColor(nightFog, sample.nightFogColor(), weight);
            addColor(skySun, sample.skyTwilightSunColor(), weight);
            addColor(skyZenith, sample.skyTwilightZenithColor(), weight);
            addColor(skyMoon, sample.skyTwilightMoonColor(), weight);
            float sunTintWeight = weight * clamp(sample.sunColorStrength(), 0.0f, 1.0f);
            if (sunTintWeight > 0.0f) {
                addColor(sunColor, sample.sunColor(), sunTintWeight);
                sunColorStrength += sunTintWeight;
            }
            float moonTintWeight = weight * clamp(sample.moonColorStrength(), 0.0f, 1.0f);
            if (moonTintWeight > 0.0f) {
                addColor(moonColor, sample.moonColor(), moonTintWeight);
                moonColorStrength += moonTintWeight;
            }
            addColor(nightNoiseBase, sample.nightSkyNoiseBaseColor(), weight);
            addColor(nightNoiseAccent, sample.nightSkyNoiseAccentColor(), weight);
            addColor(hazeTop, sample.gradientTopColor(), weight);
            addColor(hazeBottom, sample.gradientBottomColor(), weight);

            fogDensity += sample.fogDensity() * weight;
            fogStart += sample.fogStartDistance() * weight;
            fogEnd += sample.fogEndDistance() * weight;
            nightStart += sample.nightFogStartDistance() * weight;
            nightEnd += sample.nightFogEndDistance() * weight;
            nightDensity += sample.nightFogDensity() * weight;
            underwaterDensity += sample.underwaterFogDensity() * weight;
            underwaterStart += sample.underwaterFogStartDistance() * weight;
            underwaterEnd += sample.underwaterFogEndDistance() * weight;
            skyIntensityScale += sample.skyIntensityScale() * weight;
            gradientIntensityScale += sample.gradientIntensityScale() * weight;
            temperature += sample.temperature() * weight;
            wet += sample.wet() * weight;
            dry += sample.dry() * weight;
            cold += sample.cold() * weight;
            surface += sample.surface() * weight;
            altitude += sample.altitude() * weight;
            skyLight += sample.skyLight() * weight;
        }

        /**
         * Zero total weight returns the given sample or, when that is null, the shared fallback.
         */
        private EnvironmentSample toSample(EnvironmentSample fallback) {
            if (totalWeight <= 0.0f) {
                return fallback == null ? WorldSkyRules.fallback() : fallback;
            }
            float inv = 1.0f / totalWeight;
            // Tint colours are averaged over tint weight only, while their strength is averaged
            // over all weight: if only the centre (2 of about 5.333) has full sun strength, the
            // colour is the centre's and the strength is 0.375. With no tint the given sample
            // supplies the colour, and both callers pass their always-set centre sample.
            int blendedSunColor = sunColorStrength > 0.0f
                    ? pack(sunColor, 1.0f / sunColorStrength)
                    : fallback.sunColor();
            int blendedMoonColor = moonColorStrength > 0.0f
                    ? pack(moonColor, 1.0f / moonColorStrength)
                    : fallback.moonColor();
            return new EnvironmentSample(
                    biomeId,
                    pack(fog, inv),
                    pack(horizon, inv),
                    pack(zenith, inv),
                    pack(cloud, inv),
                    pack(cloudVeil, inv),
                    pack(cloudVeilNight, inv),
                    pack(cloudVeilSun, inv),
                    pack(cloudVeilZenith, inv),
                    pack(cloudSun, inv),
                    pack(cloudZenith, inv),
                    pack(nightFog, inv),
                    pack(skySun, inv),
                    pack(skyZenith, inv),
                    pack(skyMoon, inv),
                    blendedSunColor,
                    clamp(sunColorStrength * inv, 0.0f, 1.0f),
                    blendedMoonColor,
                    clamp(moonColorStrength * inv, 0.0f, 1.0f),
                    pack(nightNoiseBase, inv),
                    pack(nightNoiseAccent, inv),
                    pack(hazeTop, inv),
                    pack(hazeBottom, inv),
                    fogDensity * inv,
                    fogStart * inv,
                    fogEnd * inv,
                    nightStart * inv,
                    nightEnd * inv,
                    nightDensity * inv,
                    underwaterDensity * inv,
                    underwaterStart * inv,
                    underwaterEnd * inv,
                    skyIntensityScale * inv,
                    gradientIntensityScale * inv,
                    temperature * inv,
                    wet * inv,
                    dry * inv,
                    cold * inv,
                    surface * inv,
                    altitude * inv,
                    skyLight * inv);
        }

        /**
         * Adds the colour's 0..1 channels scaled by the weight.
         */
        private static void addColor(float[] target, int color, float weight) {
            target[0] += (((color >> 16) & 255) / 255.0f) * weight;
            target[1] += (((color >> 8) & 255) / 255.0f) * weight;
            target[2] += ((color & 255) / 255.0f) * weight;
        }

        private static void clearColor(float[] color) {
            color[0] = 0.0f;
            color[1] = 0.0f;
            color[2] = 0.0f;
        }

        /**
         * Divides the sums by the total weight, then clamps, rounds and packs them through
         * packRgb.
         */
        private static int pack(float[] value, float invWeight) {
            return packRgb(value[0] * invWeight, value[1] * invWeight, value[2] * invWeight);
        }
    }
}
