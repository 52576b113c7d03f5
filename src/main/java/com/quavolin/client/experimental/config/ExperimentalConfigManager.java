/*
 * Loads, migrates, holds and publishes the experimental effects configuration, and lets render
 * code read it without taking a lock. The committed config lives in current; an editor preview can
 * stand in for it, and a runtime transform can overlay whichever of the two is active. Every
 * mutator is synchronized on the class and ends in refreshFastState, which rebuilds the enabled
 * and disabled fast configs and their snapshots and then bumps version. Readers get these through
 * volatile fields, and ShineMasterToggle decides which variant they see. On load, a chain of
 * fingerprint checks replaces recognisably stale stored values with bundled defaults, and each
 * change is written back through save.
 */
package com.quavolin.client.experimental.config;

import com.quavolin.BloomMod;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.config.ShinePresetStateManager;
import com.quavolin.client.experimental.config.ExperimentalConfig.BiomeVisualProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.fabricmc.loader.api.FabricLoader;

public final class ExperimentalConfigManager {
    /**
     * Backing store rooted at the Fabric config directory; load reads or migrates through it and
     * save writes sanitized configs to it.
     */
    private static final ExperimentalConfigDomainStore DOMAIN_STORE = new ExperimentalConfigDomainStore(FabricLoader.getInstance().getConfigDir());

    /**
     * Committed config, read and replaced only under the class lock, and never handed out
     * directly: get returns a copy.
     */
    private static ExperimentalConfig current = ExperimentalConfig.defaults();
    /**
     * Editor preview; when non-null it replaces current as the source of the fast state, but never
     * of configuredSnapshot or what is saved.
     */
    private static ExperimentalConfig previewSource;
    /**
     * Effective config for lock-free readers; replaced wholesale by refreshFastState and never
     * mutated here after publication.
     */
    private static volatile ExperimentalConfig fastConfig = current.copy();
    /**
     * Same as fastConfig with enabled forced to false, precomputed so fastConfig() can switch on
     * the master toggle without allocating.
     */
    private static volatile ExperimentalConfig disabledFastConfig = disabledCopy(fastConfig);
    /**
     * Overlay applied to the active source before publishing; not volatile because it is only read
     * or written under the class lock.
     */
    private static UnaryOperator<ExperimentalConfig> fastSnapshotTransform = UnaryOperator.identity();
    /**
     * Incremented once per refreshFastState and written last there, so a reader who sees a new
     * value also sees the snapshots published before it.
     */
    private static volatile long version;
    /**
     * Initial snapshots use version 0 so they match the starting value of version before any
     * refresh.
     */
    private static volatile ExperimentalConfigSnapshot configuredSnapshot = ExperimentalConfigSnapshot.capture(current, 0L);
    /**
     * Captured from the fast config built at class initialisation, which is the defaults with no
     * transform applied.
     */
    private static volatile ExperimentalConfigSnapshot effectiveSnapshot = ExperimentalConfigSnapshot.capture(fastConfig, 0L);
    private static volatile ExperimentalConfigSnapshot disabledEffectiveSnapshot = ExperimentalConfigSnapshot.capture(disabledFastConfig, 0L);

    private ExperimentalConfigManager() {
    }

    /**
     * Just delegates to load; call it once at startup, before readers depend on persisted values.
     */
    public static void init() {
        load();
    }

    /**
     * Returns a fresh copy of the committed config, so callers may edit it and pass it back to
     * setAndSave without affecting live state.
     */
    public static synchronized ExperimentalConfig get() {
        return current.copy();
    }

    /**
     * Returns the shared published instance, not a copy, so callers must treat it as read-only;
     * each call re-reads the master toggle.
     */
    public static ExperimentalConfig fastConfig() {
        return ShineMasterToggle.enabled() ? fastConfig : disabledFastConfig;
    }

    /**
     * Picks between two snapshots that were both captured in the same refresh, so they always
     * carry the same version number.
     */
    public static ExperimentalConfigSnapshot snapshot() {
        return ShineMasterToggle.enabled() ? effectiveSnapshot : disabledEffectiveSnapshot;
    }

    /** Persisted config before transient compatibility overlays or the global toggle are applied. */
    public static ExperimentalConfigSnapshot configuredSnapshot() {
        // Only load and setAndSave refresh this, so previews and overlay changes leave it
        // untouched.
        return configuredSnapshot;
    }

    /**
     * A null argument previews a copy of the committed config, which makes the effective state
     * match current while previewSource stays non-null.
     */
    public static synchronized void preview(ExperimentalConfig previewConfig) {
        // The preview is sanitized here and copied again in refreshFastState, so later edits by
        // the caller to previewConfig are not picked up without another preview call.
        previewSource = previewConfig == null ? current.copy() : previewConfig.sanitized();
        refreshFastState(false);
    }

    /**
     * Drops the preview so the fast state is rebuilt from current again; configuredSnapshot is
     * unchanged because the committed config did not change.
     */
    public static synchronized void resetPreview() {
        previewSource = null;
        refreshFastState(false);
    }

    /**
     * Installs a non-destructive runtime overlay for the effective/fast configuration.
     * The persisted configuration and editor preview remain untouched.
     */
    public static synchronized void setFastSnapshotTransform(UnaryOperator<ExperimentalConfig> transform) {
        // A null transform is stored as identity, so applyFastSnapshotTransform can call it
        // without a null check.
        fastSnapshotTransform = transform == null ? UnaryOperator.identity() : transform;
        refreshFastState(false);
    }

    public static synchronized void clearFastSnapshotTransform() {
        fastSnapshotTransform = UnaryOperator.identity();
        refreshFastState(false);
    }

    /** Re-applies the installed fast snapshot transform to the current source config. */
    public static synchronized void refreshFastSnapshotTransform() {
        // Useful when the transform reads outside state that has changed; the source config is
        // unchanged, but a new version is still issued.
        refreshFastState(false);
    }

    /**
     * Combines the local counter with the toggle's own version, so readers keyed on this value
     * notice either change; for example, version 3 with toggle version 5 gives 3 * 31 + 5 = 98.
     */
    public static long version() {
        return version * 31L + ShineMasterToggle.version();
    }

    /**
     * newConfig must be non-null, since sanitized() is called on it directly; any open preview is
     * discarded so the saved values take effect at once.
     */
    public static synchronized void setAndSave(ExperimentalConfig newConfig) {
        current = newConfig.sanitized();
        previewSource = null;
        refreshFastState(true);
        // Saved after the in-memory state is published, so an IOException in save is only logged
        // and the new config still stays live.
        save(current);
    }

    /**
     * Each migration step below tests a fingerprint of older stored values and writes the config
     * back as soon as it changes it, so a later failure still leaves the earlier fixes on disk.
     * The order matters: the biome map is restored before checks that need 40 or more entries, and
     * the world-preset copy sets cloudTwilightStrength before the twilight check reads it.
     */
    public static synchronized void load() {
        try {
            // The store receives a defaults instance as the fallback or migration base; the result
            // is sanitized before any check runs.
            ExperimentalConfigDomainStore.LoadResult loadResult = DOMAIN_STORE.loadOrMigrate(ExperimentalConfig.defaults());
            ExperimentalConfig loaded = loadResult.config().sanitized();
            ExperimentalConfig bundledDefaults = ExperimentalConfig.defaults();
            // An empty or missing biome map is refilled from the bundled defaults, together with
            // the default profile, but only when the bundled map has entries; null keys or values
            // are skipped while copying.
            if ((loaded.biomeVisuals == null || loaded.biomeVisuals.isEmpty())
                    && bundledDefaults.biomeVisuals != null && !bundledDefaults.biomeVisuals.isEmpty()) {
                loaded.defaultBiomeVisuals = bundledDefaults.defaultBiomeVisuals.copy();
                loaded.biomeVisuals = new LinkedHashMap<>();
                for (Map.Entry<String, BiomeVisualProfile> entry : bundledDefaults.biomeVisuals.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        loaded.biomeVisuals.put(entry.getKey(), entry.getValue().copy());
                    }
                }
                // Persisting here means later steps see, and save, the restored biome map.
                save(loaded);
            }
            // Catches a map that is large but nearly uniform, for example 60 biomes sharing 2
            // distinct profiles while the bundle has dozens, and replaces it as a whole.
            if (hasSparseWorldSkyProfiles(loaded, bundledDefaults)) {
                loaded.defaultBiomeVisuals = bundledDefaults.defaultBiomeVisuals.copy();
                loaded.biomeVisuals = new LinkedHashMap<>();
                for (Map.Entry<String, BiomeVisualProfile> entry : bundledDefaults.biomeVisuals.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        loaded.biomeVisuals.put(entry.getKey(), entry.getValue().copy());
                    }
                }
                save(loaded);
            }
            // The old schema is told apart by too few distinct cloud colours, fog starts or night
            // fog colours; both the global cloud fields and the whole biome map are reset.
            if (hasOldWorldSkySchema(loaded, bundledDefaults)) {
                loaded.cloudRenderNight = bundledDefaults.cloudRenderNight;
                loaded.cloudVanillaShading = bundledDefaults.cloudVanillaShading;
                loaded.cloudHeight = bundledDefaults.cloudHeight;
                loaded.cloudLayerHeight = bundledDefaults.cloudLayerHeight;
                loaded.cloudFade = bundledDefaults.cloudFade;
                loaded.cloudTopFade = bundledDefaults.cloudTopFade;
                loaded.cloudRenderDistanceScale = bundledDefaults.cloudRenderDistanceScale;
                loaded.defaultBiomeVisuals = bundledDefaults.defaultBiomeVisuals.copy();
                loaded.biomeVisuals = new LinkedHashMap<>();
                for (Map.Entry<String, BiomeVisualProfile> entry : bundledDefaults.biomeVisuals.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        loaded.biomeVisuals.put(entry.getKey(), entry.getValue().copy());
                    }
                }
                save(loaded);
            }
            // Only cloud style, height, fades and render-distance scale are restored here;
            // cloudVanillaShading and the layer height are kept.
            if (hasMissingStoryCloudDefaults(loaded, bundledDefaults)) {
                loaded.cloudStyle = bundledDefaults.cloudStyle;
                loaded.cloudHeight = bundledDefaults.cloudHeight;
                loaded.cloudFade = bundledDefaults.cloudFade;
                loaded.cloudTopFade = bundledDefaults.cloudTopFade;
                loaded.cloudRenderDistanceScale = bundledDefaults.cloudRenderDistanceScale;
                save(loaded);
            }
            // Most values are capped, but skyZenith is raised to a floor instead: skyIntensity 1.0
            // becomes 0.45, while skyZenith 0.5 becomes 0.72 and 0.9 stays 0.9.
            if (looksLikeOverdrivenWorldSky(loaded)) {
                loaded.skyIntensity = Math.min(loaded.skyIntensity, 0.45D);
                loaded.skyHorizon = Math.min(loaded.skyHorizon, 0.80D);
                loaded.skyZenith = Math.max(loaded.skyZenith, 0.72D);
                loaded.skyNight = Math.min(loaded.skyNight, 0.45D);
                loaded.gradientIntensity = Math.min(loaded.gradientIntensity, 0.35D);
                loaded.biomeFogBlend = Math.min(loaded.biomeFogBlend, 0.45D);
                save(loaded);
            }
            // With any cloud style active, a scale below 0.95 is pushed up to exactly 1.0; for
            // example 0.8 becomes 1.0, while 0.96 is left alone.
            if (loaded.cloudStyle > 0 && loaded.cloudRenderDistanceScale < 0.95D) {
                loaded.cloudRenderDistanceScale = 1.0D;
                save(loaded);
            }
            // This copy also overwrites cloudTwilightStrength and the thunder biome visuals with
            // bundled values.
            if (hasMissingWorldPresetGlobals(loaded, bundledDefaults)) {
                copyWorldPresetGlobals(bundledDefaults, loaded);
                save(loaded);
            }
            // Only raises the value: a stored 0.35 moves up to a bundled value above it, while a
            // stored 0.5, or a bundled value at or below the stored one, leaves it unchanged.
            if (loaded.cloudTwilightStrength <= 0.3501D && bundledDefaults.cloudTwilightStrength > loaded.cloudTwilightStrength) {
                loaded.cloudTwilightStrength = bundledDefaults.cloudTwilightStrength;
                save(loaded);
            }
            // Only the listed god-ray fields decide the match, but the copy also replaces moon
            // strength, sun colour and the per-biome sun colours.
            if (hasOldGodRaysDefaults(loaded)) {
                copyGodRaysDefaults(bundledDefaults, loaded);
                save(loaded);
            }
            if (hasMissingFogFxDefaults(loaded)) {
                copyFogFxDefaults(bundledDefaults, loaded);
                save(loaded);
            }
            // The fingerprint checks eight fog fields, but only opacity and view distance are
            // replaced, so the user's density, size and flags stay.
            if (hasOldFogFxVisualDefaults(loaded)) {
                loaded.fogFxOpacity = bundledDefaults.fogFxOpacity;
                loaded.fogFxViewDistance = bundledDefaults.fogFxViewDistance;
                save(loaded);
            }
            if (hasOldLeafLitterPushRadiusDefault(loaded, bundledDefaults)) {
                loaded.leafLitterReactionRadius = bundledDefaults.leafLitterReactionRadius;
                save(loaded);
            }
            if (hasOldLeafLitterDensityDefaults(loaded)) {
                copyLeafLitterDensityDefaults(bundledDefaults, loaded);
                save(loaded);
            }
            // Updates each field on its own to a fixed new value rather than a bundled default,
            // and saves if at least one changed.
            if (upgradeOldLeafLitterMaximums(loaded)) {
                save(loaded);
            }
            if (hasOldFallingLeavesSplashSizeDefault(loaded, bundledDefaults)) {
                loaded.fallingLeavesSplashSize = bundledDefaults.fallingLeavesSplashSize;
                save(loaded);
            }
            if (hasFirstPassFoliagePixelWindDefaults(loaded)) {
                copyFoliagePixelWindDefaults(bundledDefaults, loaded);
                save(loaded);
            }
            if (hasFirstPassWorldShadowDefaults(loaded)) {
                copyWorldShadowFieldDefaults(bundledDefaults, loaded);
                save(loaded);
            }
            // Each of the two band fields is lowered on its own; one may change while the other
            // stays.
            if (upgradeOldTrailerSplashBandDefaults(loaded, bundledDefaults)) {
                save(loaded);
            }
            if (upgradeFirstPassGrassBladeProportions(loaded, bundledDefaults)) {
                save(loaded);
            }
            // Published with configuredChanged true, so configuredSnapshot is recaptured, and any
            // preview from before the reload is dropped.
            current = loaded;
            previewSource = null;
            refreshFastState(true);
        } catch (Exception e) {
            // Fall back to in-memory defaults without writing them to disk.
            BloomMod.LOGGER.error("Failed to read the committed Shine effects configuration; using in-memory defaults without overwriting recoverable files.", e);
            // Any exception in the try, including an unchecked one thrown while a migration saves,
            // lands here; nothing is written, so the files on disk stay as they were.
            current = ExperimentalConfig.defaults();
            previewSource = null;
            refreshFastState(true);
        }
    }

    /**
     * Uses the same class monitor as the public mutators, so calling it from load, which already
     * holds that lock, simply re-enters it.
     */
    private static synchronized void save(ExperimentalConfig config) {
        try {
            DOMAIN_STORE.save(config.sanitized());
            // Runs only after a successful store write; an IOException skips it and is logged,
            // while any other exception propagates to the caller.
            ShinePresetStateManager.captureLocalOverridesAfterUserSave();
        } catch (IOException e) {
            BloomMod.LOGGER.error("Failed to save experimental config", e);
        }
    }

    /**
     * Callers must hold the class lock; every caller here is a static synchronized method, so
     * reads of current, previewSource and the transform are consistent.
     */
    private static void refreshFastState(boolean configuredChanged) {
        // Copying first keeps the transform and the disabled variant from mutating current or the
        // preview.
        ExperimentalConfig source = previewSource == null ? current.copy() : previewSource.copy();
        ExperimentalConfig nextFastConfig = applyFastSnapshotTransform(source);
        ExperimentalConfig nextDisabledFastConfig = disabledCopy(nextFastConfig);
        // The new version is computed up front so all snapshots from this refresh share it, and it
        // is written to the field only at the very end.
        long nextVersion = version + 1L;
        if (configuredChanged) {
            // configuredSnapshot is taken from current, not from the preview or overlay, matching
            // what is persisted.
            configuredSnapshot = ExperimentalConfigSnapshot.capture(current, nextVersion);
        }
        // Snapshots are published before fastConfig and version, so a reader who sees the new
        // version through the volatile field also sees these snapshots.
        effectiveSnapshot = ExperimentalConfigSnapshot.capture(nextFastConfig, nextVersion);
        disabledEffectiveSnapshot = ExperimentalConfigSnapshot.capture(nextDisabledFastConfig, nextVersion);
        fastConfig = nextFastConfig;
        disabledFastConfig = nextDisabledFastConfig;
        version = nextVersion;
    }

    /**
     * Never throws and never returns null: a null source becomes defaults, a null transform result
     * falls back to the unchanged source, and an exception is logged and also falls back.
     */
    private static ExperimentalConfig applyFastSnapshotTransform(ExperimentalConfig source) {
        ExperimentalConfig safeSource = source == null ? ExperimentalConfig.defaults() : source.sanitized();
        try {
            // The transform receives its own copy, so even a transform that mutates its argument
            // cannot alter safeSource, which is needed intact for the fallbacks.
            ExperimentalConfig transformed = fastSnapshotTransform.apply(safeSource.copy());
            // A transform result is sanitized again, because an overlay may set values outside the
            // ranges sanitized() enforces.
            return transformed == null ? safeSource.copy() : transformed.sanitized().copy();
        } catch (Exception e) {
            BloomMod.LOGGER.error("Failed to apply the Shine compatibility config overlay; using user settings unchanged.", e);
            return safeSource.copy();
        }
    }

    /**
     * A null source yields defaults with enabled false; otherwise only the enabled flag differs
     * from the source.
     */
    private static ExperimentalConfig disabledCopy(ExperimentalConfig source) {
        ExperimentalConfig copy = source == null ? ExperimentalConfig.defaults() : source.copy();
        copy.enabled = false;
        return copy;
    }

    /**
     * Matches only when all eleven listed fields equal the old values, within the close tolerance
     * for doubles and exactly for the sample count.
     */
    private static boolean hasOldGodRaysDefaults(ExperimentalConfig config) {
        if (config == null) {
            return false;
        }
        return close(config.godRaysStrength, 0.25D)
                && close(config.godRaysDecay, 0.55D)
                && config.godRaysSamples == 30
                && close(config.godRaysExposure, 0.25D)
                && close(config.godRaysDensity, 0.92D)
                && close(config.godRaysWeight, 0.25D)
                && close(config.godRaysSunSize, 0.06D)
                && close(config.godRaysSunGlow, 0.40D)
                && close(config.godRaysTransitionDegrees, 12.0D)
                && close(config.godRaysRainCutoff, 0.10D)
                && close(config.godRaysSourceYOffset, 0.0D);
    }

    /**
     * Replaces the whole god-ray block, including fields the fingerprint does not check; the biome
     * colour map is rebuilt, never shared.
     */
    private static void copyGodRaysDefaults(ExperimentalConfig from, ExperimentalConfig to) {
        to.godRaysStrength = from.godRaysStrength;
        to.godRaysMoonStrength = from.godRaysMoonStrength;
        to.godRaysDecay = from.godRaysDecay;
        to.godRaysSamples = from.godRaysSamples;
        to.godRaysExposure = from.godRaysExposure;
        to.godRaysDensity = from.godRaysDensity;
        to.godRaysWeight = from.godRaysWeight;
        to.godRaysSunSize = from.godRaysSunSize;
        to.godRaysSunGlow = from.godRaysSunGlow;
        to.godRaysTransitionDegrees = from.godRaysTransitionDegrees;
        to.godRaysRainCutoff = from.godRaysRainCutoff;
        to.godRaysSourceYOffset = from.godRaysSourceYOffset;
        to.godRaysSunColor = from.godRaysSunColor;
        to.godRaysSunBiomeColors = new LinkedHashMap<>();
        if (from.godRaysSunBiomeColors != null) {
            for (Map.Entry<String, Integer> entry : from.godRaysSunBiomeColors.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // The alpha byte is cleared, so a stored 0xFF336699 becomes 0x00336699; null
                    // keys or values are skipped.
                    to.godRaysSunBiomeColors.put(entry.getKey(), entry.getValue() & 0x00FFFFFF);
                }
            }
        }
    }

    /**
     * Treats a fog block whose flags are all false and whose five checked numbers are all zero as
     * never filled in.
     */
    private static boolean hasMissingFogFxDefaults(ExperimentalConfig config) {
        if (config == null) {
            return false;
        }
        return !config.fogFxEnabled
                && !config.fogFxSurfaceEnabled
                && !config.fogFxCaveEnabled
                && close(config.fogFxDensity, 0.0D)
                && close(config.fogFxNightBoost, 0.0D)
                && close(config.fogFxOpacity, 0.0D)
                && close(config.fogFxSize, 0.0D)
                && close(config.fogFxViewDistance, 0.0D);
    }

    /**
     * Copies every fog field, builds a new biome map with copied profiles, and makes a fresh list
     * of specific cave biomes.
     */
    private static void copyFogFxDefaults(ExperimentalConfig from, ExperimentalConfig to) {
        to.fogFxEnabled = from.fogFxEnabled;
        to.fogFxSurfaceEnabled = from.fogFxSurfaceEnabled;
        to.fogFxSurfaceAirEnabled = from.fogFxSurfaceAirEnabled;
        to.fogFxCaveEnabled = from.fogFxCaveEnabled;
        to.fogFxDensity = from.fogFxDensity;
        to.fogFxNightBoost = from.fogFxNightBoost;
        to.fogFxGlobalOpacityMultiplier = from.fogFxGlobalOpacityMultiplier;
        to.fogFxOpacity = from.fogFxOpacity;
        to.fogFxDayOpacity = from.fogFxDayOpacity;
        to.fogFxNightOpacity = from.fogFxNightOpacity;
        to.fogFxRainAlphaBoost = from.fogFxRainAlphaBoost;
        to.fogFxSize = from.fogFxSize;
        to.fogFxSizeVariation = from.fogFxSizeVariation;
        to.fogFxAnimationSpeed = from.fogFxAnimationSpeed;
        to.fogFxFillTimeSeconds = from.fogFxFillTimeSeconds;
        to.fogFxMovementLookaheadSeconds = from.fogFxMovementLookaheadSeconds;
        to.fogFxFadeInSeconds = from.fogFxFadeInSeconds;
        to.fogFxSharpDustTexture = from.fogFxSharpDustTexture;
        to.fogFxSpreadMistSizeMultiplier = from.fogFxSpreadMistSizeMultiplier;
        to.fogFxRoundMistASizeMultiplier = from.fogFxRoundMistASizeMultiplier;
        to.fogFxRoundMistBSizeMultiplier = from.fogFxRoundMistBSizeMultiplier;
        to.fogFxRoundMistCSizeMultiplier = from.fogFxRoundMistCSizeMultiplier;
        to.fogFxViewDistance = from.fogFxViewDistance;
        to.fogFxDepthDistance = from.fogFxDepthDistance;
        to.fogFxFarBias = from.fogFxFarBias;
        to.fogFxFarFadeRange = from.fogFxFarFadeRange;
        to.fogFxNearFadeDistance = from.fogFxNearFadeDistance;
        to.fogFxParticleCap = from.fogFxParticleCap;
        to.fogFxBlendMode = from.fogFxBlendMode;
        to.fogFxAdditiveOverlapStabilizer = from.fogFxAdditiveOverlapStabilizer;
        to.fogFxCaveAirEnabled = from.fogFxCaveAirEnabled;
        to.fogFxCaveAirAmount = from.fogFxCaveAirAmount;
        to.fogFxCaveAirSpread = from.fogFxCaveAirSpread;
        to.fogFxCaveAirHeight = from.fogFxCaveAirHeight;
        to.fogFxBiomes = new LinkedHashMap<>();
        if (from.fogFxBiomes != null) {
            for (Map.Entry<String, ExperimentalConfig.FogFxBiomeProfile> entry : from.fogFxBiomes.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    to.fogFxBiomes.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        // A null source list falls back to the class's default cave biome list, so the target
        // never ends up with a null list.
        to.fogFxSpecificCaveBiomes = from.fogFxSpecificCaveBiomes == null
                ? new ArrayList<>(ExperimentalConfig.DEFAULT_FOG_FX_SPECIFIC_CAVE_BIOMES)
                : new ArrayList<>(from.fogFxSpecificCaveBiomes);
    }

    /**
     * Requires all three enable flags on plus exact old values for density, night boost, opacity,
     * size and view distance.
     */
    private static boolean hasOldFogFxVisualDefaults(ExperimentalConfig config) {
        if (config == null) {
            return false;
        }
        return config.fogFxEnabled
                && config.fogFxSurfaceEnabled
                && config.fogFxCaveEnabled
                && close(config.fogFxDensity, 1.0D)
                && close(config.fogFxNightBoost, 2.5D)
                && close(config.fogFxOpacity, 0.45D)
                && close(config.fogFxSize, 4.0D)
                && close(config.fogFxViewDistance, 25.0D);
    }

    /**
     * Fires only when the stored radius is 1.25 and the bundled default is strictly smaller, so
     * this step can only lower the radius.
     */
    private static boolean hasOldLeafLitterPushRadiusDefault(ExperimentalConfig config, ExperimentalConfig bundledDefaults) {
        return config != null
                && bundledDefaults != null
                && close(config.leafLitterReactionRadius, 1.25D)
                && bundledDefaults.leafLitterReactionRadius < config.leafLitterReactionRadius;
    }

    /**
     * All seven density-related values must match together; changing any one of them alone keeps
     * the user's block.
     */
    private static boolean hasOldLeafLitterDensityDefaults(ExperimentalConfig config) {
        if (config == null) {
            return false;
        }
        return close(config.leafLitterDensity, 1.0D)
                && config.leafLitterParticleCap == 180
                && config.leafLitterScanAttempts == 24
                && close(config.leafLitterPileChance, 0.35D)
                && config.leafLitterPileLeafCount == 8
                && close(config.leafLitterPileRadius, 1.15D)
                && close(config.leafLitterPileHeight, 0.14D);
    }

    /**
     * Copies the seven fields that the matching check reads, and no other leaf-litter fields.
     */
    private static void copyLeafLitterDensityDefaults(ExperimentalConfig from, ExperimentalConfig to) {
        to.leafLitterDensity = from.leafLitterDensity;
        to.leafLitterParticleCap = from.leafLitterParticleCap;
        to.leafLitterScanAttempts = from.leafLitterScanAttempts;
        to.leafLitterPileChance = from.leafLitterPileChance;
        to.leafLitterPileLeafCount = from.leafLitterPileLeafCount;
        to.leafLitterPileRadius = from.leafLitterPileRadius;
        to.leafLitterPileHeight = from.leafLitterPileHeight;
    }

    /**
     * Each old maximum is swapped independently: for example, a density of 8.0 becomes 30.0 even
     * when the particle cap is not 640 and so stays as it is.
     */
    private static boolean upgradeOldLeafLitterMaximums(ExperimentalConfig config) {
        if (config == null) {
            return false;
        }
        boolean changed = false;
        if (close(config.leafLitterDensity, 8.0D)) { config.leafLitterDensity = 30.0D; changed = true; }
        if (config.leafLitterParticleCap == 640) { config.leafLitterParticleCap = 4096; changed = true; }
        if (close(config.leafLitterSpawnRange, 64.0D)) { config.leafLitterSpawnRange = 96.0D; changed = true; }
        if (config.leafLitterScanAttempts == 96) { config.leafLitterScanAttempts = 256; changed = true; }
        if (config.leafLitterPileLeafCount == 36) { config.leafLitterPileLeafCount = 192; changed = true; }
        if (close(config.leafLitterPileRadius, 3.5D)) { config.leafLitterPileRadius = 5.0D; changed = true; }
        if (close(config.leafLitterPileHeight, 0.50D)) { config.leafLitterPileHeight = 1.00D; changed = true; }
        return changed;
    }

    /**
     * Like the push radius step, it acts only on the exact old value 0.55 and only to lower it
     * toward a smaller bundled default.
     */
    private static boolean hasOldFallingLeavesSplashSizeDefault(ExperimentalConfig config, ExperimentalConfig bundledDefaults) {
        return config != null
                && bundledDefaults != null
                && close(config.fallingLeavesSplashSize, 0.55D)
                && bundledDefaults.fallingLeavesSplashSize < config.fallingLeavesSplashSize;
    }

    /**
     * Requires the wind to be enabled; a disabled block with the same numbers is left alone.
     */
    private static boolean hasFirstPassFoliagePixelWindDefaults(ExperimentalConfig config) {
        return config != null
                && config.foliagePixelWindEnabled
                && close(config.foliagePixelWindStrength, 1.0D)
                && close(config.foliagePixelWindSpeed, 4.0D)
                && close(config.foliagePixelWindMaxOffset, 1.0D)
                && close(config.foliagePixelWindDirection, 35.0D);
    }

    /**
     * Besides the numbers, replaces the enable flags, mode and enabled-block list; a null source
     * list becomes an empty list, not a shared reference.
     */
    private static void copyFoliagePixelWindDefaults(ExperimentalConfig from, ExperimentalConfig to) {
        to.foliagePixelWindEnabled = from.foliagePixelWindEnabled;
        to.foliagePixelWindGroundEnabled = from.foliagePixelWindGroundEnabled;
        to.foliagePixelWindLeavesEnabled = from.foliagePixelWindLeavesEnabled;
        to.foliagePixelWindMode = from.foliagePixelWindMode;
        to.foliagePixelWindStrength = from.foliagePixelWindStrength;
        to.foliagePixelWindSpeed = from.foliagePixelWindSpeed;
        to.foliagePixelWindFrameRate = from.foliagePixelWindFrameRate;
        to.foliagePixelWindMaxOffset = from.foliagePixelWindMaxOffset;
        to.foliagePixelWindWeatherStrengthBoost = from.foliagePixelWindWeatherStrengthBoost;
        to.foliagePixelWindWeatherSpeedBoost = from.foliagePixelWindWeatherSpeedBoost;
        to.foliagePixelWindWeatherMaxOffsetBoost = from.foliagePixelWindWeatherMaxOffsetBoost;
        to.foliagePixelWindDirection = from.foliagePixelWindDirection;
        to.foliagePixelWindLeafWave = from.foliagePixelWindLeafWave;
        to.foliagePixelWindLeafDrift = from.foliagePixelWindLeafDrift;
        to.foliagePixelWindGrassSlice = from.foliagePixelWindGrassSlice;
        to.foliagePixelWindGrassDrift = from.foliagePixelWindGrassDrift;
        to.foliagePixelWindTopBias = from.foliagePixelWindTopBias;
        to.foliagePixelWindGust = from.foliagePixelWindGust;
        to.foliagePixelWindLeafStrength = from.foliagePixelWindLeafStrength;
        to.foliagePixelWindLeafSpeedMultiplier = from.foliagePixelWindLeafSpeedMultiplier;
        to.foliagePixelWindLeafMaxOffset = from.foliagePixelWindLeafMaxOffset;
        to.foliagePixelWindLeafFlutter = from.foliagePixelWindLeafFlutter;
        to.foliagePixelWindLeafWeatherResponse = from.foliagePixelWindLeafWeatherResponse;
        // Uses an empty list as the fallback, unlike the fog copy, which falls back to a default
        // list.
        to.foliagePixelWindEnabledBlocks = from.foliagePixelWindEnabledBlocks == null
                ? new ArrayList<>()
                : new ArrayList<>(from.foliagePixelWindEnabledBlocks);
    }

    /**
     * All thirteen shadow values must match; motion speed, direction and the two flags are not
     * checked but are overwritten by the copy.
     */
    private static boolean hasFirstPassWorldShadowDefaults(ExperimentalConfig config) {
        return config != null
                && close(config.worldShadowStrength, 0.28D)
                && close(config.worldShadowBrightStrength, 0.08D)
                && close(config.worldShadowFineScale, 20.0D)
                && close(config.worldShadowFineAmount, 0.22D)
                && close(config.worldShadowMediumScale, 58.0D)
                && close(config.worldShadowMediumAmount, 0.58D)
                && close(config.worldShadowCloudScale, 190.0D)
                && close(config.worldShadowCloudAmount, 1.0D)
                && close(config.worldShadowRegionalScale, 900.0D)
                && close(config.worldShadowRegionalAmount, 0.34D)
                && close(config.worldShadowSmoothness, 0.78D)
                && close(config.worldShadowContrast, 1.15D)
                && close(config.worldShadowCoverage, 0.55D);
    }

    /**
     * Copies every world shadow field, including motion settings and the animation and brightening
     * flags.
     */
    private static void copyWorldShadowFieldDefaults(ExperimentalConfig from, ExperimentalConfig to) {
        to.worldShadowAnimated = from.worldShadowAnimated;
        to.worldShadowBrighteningEnabled = from.worldShadowBrighteningEnabled;
        to.worldShadowStrength = from.worldShadowStrength;
        to.worldShadowBrightStrength = from.worldShadowBrightStrength;
        to.worldShadowFineScale = from.worldShadowFineScale;
        to.worldShadowFineAmount = from.worldShadowFineAmount;
        to.worldShadowMediumScale = from.worldShadowMediumScale;
        to.worldShadowMediumAmount = from.worldShadowMediumAmount;
        to.worldShadowCloudScale = from.worldShadowCloudScale;
        to.worldShadowCloudAmount = from.worldShadowCloudAmount;
        to.worldShadowRegionalScale = from.worldShadowRegionalScale;
        to.worldShadowRegionalAmount = from.worldShadowRegionalAmount;
        to.worldShadowSmoothness = from.worldShadowSmoothness;
        to.worldShadowContrast = from.worldShadowContrast;
        to.worldShadowCoverage = from.worldShadowCoverage;
        to.worldShadowMotionSpeed = from.worldShadowMotionSpeed;
        to.worldShadowMotionDirection = from.worldShadowMotionDirection;
    }

    /**
     * Returns true if either band field changed, which is what makes load save.
     */
    private static boolean upgradeOldTrailerSplashBandDefaults(ExperimentalConfig config, ExperimentalConfig bundledDefaults) {
        if (config == null || bundledDefaults == null) {
            return false;
        }
        boolean changed = false;
        // Applies only when the stored size is 1.0 and the bundled size is strictly lower.
        if (close(config.reactiveWaterTrailerSplashBandSize, 1.0D)
                && bundledDefaults.reactiveWaterTrailerSplashBandSize < config.reactiveWaterTrailerSplashBandSize) {
            config.reactiveWaterTrailerSplashBandSize = bundledDefaults.reactiveWaterTrailerSplashBandSize;
            changed = true;
        }
        if (close(config.reactiveWaterTrailerSplashBandDriftSpeed, 0.25D)
                && bundledDefaults.reactiveWaterTrailerSplashBandDriftSpeed < config.reactiveWaterTrailerSplashBandDriftSpeed) {
            config.reactiveWaterTrailerSplashBandDriftSpeed = bundledDefaults.reactiveWaterTrailerSplashBandDriftSpeed;
            changed = true;
        }
        return changed;
    }

    /**
     * Height and width must both match the first-pass values; if they do, the method returns true
     * even when density was not touched.
     */
    private static boolean upgradeFirstPassGrassBladeProportions(ExperimentalConfig config, ExperimentalConfig bundledDefaults) {
        if (config == null || bundledDefaults == null) {
            return false;
        }
        if (!close(config.grassBladesHeight, 0.72D) || !close(config.grassBladesWidth, 0.08D)) {
            return false;
        }
        config.grassBladesHeight = bundledDefaults.grassBladesHeight;
        config.grassBladesWidth = bundledDefaults.grassBladesWidth;
        // Density is reset only from the exact old value 16, so a user-tuned density survives the
        // height and width upgrade.
        if (config.grassBladesDensity == 16) {
            config.grassBladesDensity = bundledDefaults.grassBladesDensity;
        }
        return true;
    }

    /**
     * Absolute tolerance of 0.0001: 0.25003 counts as 0.25, while 0.2502 does not.
     */
    private static boolean close(double value, double expected) {
        return Math.abs(value - expected) < 0.0001D;
    }

    /**
     * Needs a map with at least 40 entries and both gradient and sky on at 0.95 or more; this test
     * uses >= rather than close.
     */
    private static boolean looksLikeOverdrivenWorldSky(ExperimentalConfig config) {
        if (config == null || config.biomeVisuals == null) {
            return false;
        }
        return config.biomeVisuals.size() >= 40
                && config.gradientEnabled
                && config.skyEnabled
                && config.gradientIntensity >= 0.95D
                && config.skyIntensity >= 0.95D;
    }

    /**
     * Uses a looser tolerance of 0.001: starAmount must be about 100 and rainFogStart about 1.0,
     * and the bundled value of each must differ from the stored one by more than 0.001.
     */
    private static boolean hasMissingWorldPresetGlobals(ExperimentalConfig loaded, ExperimentalConfig bundledDefaults) {
        if (loaded == null || bundledDefaults == null) {
            return false;
        }
        return Math.abs(loaded.starAmount - 100.0D) < 0.001D
                && Math.abs(bundledDefaults.starAmount - loaded.starAmount) > 0.001D
                && Math.abs(loaded.rainFogStart - 1.0D) < 0.001D
                && Math.abs(bundledDefaults.rainFogStart - loaded.rainFogStart) > 0.001D;
    }

    /**
     * Matches a config with clouds turned off and a low, unfaded layer while the bundle ships a
     * cloud style greater than zero.
     */
    private static boolean hasMissingStoryCloudDefaults(ExperimentalConfig loaded, ExperimentalConfig bundledDefaults) {
        if (loaded == null || bundledDefaults == null) {
            return false;
        }
        return bundledDefaults.cloudStyle > 0
                && loaded.cloudStyle == 0
                && loaded.cloudHeight <= 0.501D
                && loaded.cloudTopFade <= 0.001D;
    }

    /**
     * Replaces the weather, star, aurora, sun and moon, sky-direction, gradient and haze globals
     * with bundled values; thunder biome profiles are deep-copied into a new map.
     */
    private static void copyWorldPresetGlobals(ExperimentalConfig from, ExperimentalConfig to) {
        to.rainCloudsEnabled = from.rainCloudsEnabled;
        to.rainUpperCloudsEnabled = from.rainUpperCloudsEnabled;
        to.rainBiomeVisualsEnabled = from.rainBiomeVisualsEnabled;
        to.rainBiomeVisualBlend = from.rainBiomeVisualBlend;
        to.thunderBiomeVisualsEnabled = from.thunderBiomeVisualsEnabled;
        to.thunderBiomeVisualBlend = from.thunderBiomeVisualBlend;
        // A null default thunder profile in the source is kept as null in the target rather than
        // replaced.
        to.defaultThunderBiomeVisuals = from.defaultThunderBiomeVisuals == null ? null : from.defaultThunderBiomeVisuals.copy();
        to.thunderBiomeVisuals = new LinkedHashMap<>();
        if (from.thunderBiomeVisuals != null) {
            for (Map.Entry<String, BiomeVisualProfile> entry : from.thunderBiomeVisuals.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    to.thunderBiomeVisuals.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        to.rainFogColor = from.rainFogColor;
        to.rainSkyColor = from.rainSkyColor;
        to.rainCloudColor = from.rainCloudColor;
        to.rainHazeColor = from.rainHazeColor;
        to.thunderFogColor = from.thunderFogColor;
        to.thunderSkyColor = from.thunderSkyColor;
        to.thunderCloudColor = from.thunderCloudColor;
        to.thunderHazeColor = from.thunderHazeColor;
        to.fogNightColorDarkening = from.fogNightColorDarkening;
        to.hazeNightColorDarkening = from.hazeNightColorDarkening;
        to.cloudNightColorDarkening = from.cloudNightColorDarkening;
        to.cloudTwilightStrength = from.cloudTwilightStrength;
        to.rainFogBlend = from.rainFogBlend;
        to.rainSkyBlend = from.rainSkyBlend;
        to.rainCloudBlend = from.rainCloudBlend;
        to.rainHazeBlend = from.rainHazeBlend;
        to.rainFogStart = from.rainFogStart;
        to.rainFogEnd = from.rainFogEnd;
        to.thunderFogBlend = from.thunderFogBlend;
        to.thunderSkyBlend = from.thunderSkyBlend;
        to.thunderCloudBlend = from.thunderCloudBlend;
        to.thunderHazeBlend = from.thunderHazeBlend;
        to.thunderFogStart = from.thunderFogStart;
        to.thunderFogEnd = from.thunderFogEnd;

        to.starsEnabled = from.starsEnabled;
        to.vanillaStarsEnabled = from.vanillaStarsEnabled;
        to.starAmount = from.starAmount;
        to.starBrightness = from.starBrightness;
        to.starTwinkle = from.starTwinkle;
        to.starSize = from.starSize;
        to.starGlowEnabled = from.starGlowEnabled;
        to.starGlowIntensity = from.starGlowIntensity;
        to.starGlowSize = from.starGlowSize;
        to.starGlowCap = from.starGlowCap;
        to.dayStars = from.dayStars;
        to.dayStarAmount = from.dayStarAmount;
        to.dayStarBrightness = from.dayStarBrightness;
        to.dayStarTwinkle = from.dayStarTwinkle;
        to.dayStarSize = from.dayStarSize;
        to.shootingStarsEnabled = from.shootingStarsEnabled;
        to.shootingStarFrequency = from.shootingStarFrequency;
        to.shootingStarMinSeconds = from.shootingStarMinSeconds;
        to.shootingStarMaxSeconds = from.shootingStarMaxSeconds;
        to.shootingStarTravelSpeed = from.shootingStarTravelSpeed;
        to.shootingStarMaxTravelSpeed = from.shootingStarMaxTravelSpeed;
        to.shootingStarCurve = from.shootingStarCurve;
        to.shootingStarAnimationSpeed = from.shootingStarAnimationSpeed;
        to.shootingStarSize = from.shootingStarSize;
        to.shootingStarHue = from.shootingStarHue;
        to.shootingStarHue2 = from.shootingStarHue2;
        to.shootingStarHue3 = from.shootingStarHue3;
        to.shootingStarSaturation = from.shootingStarSaturation;
        to.shootingStarBrightness = from.shootingStarBrightness;
        to.shootingStarDirectionMode = from.shootingStarDirectionMode;
        to.shootingStarFixedAngleDegrees = from.shootingStarFixedAngleDegrees;
        to.shootingStarFixedAngleSpread = from.shootingStarFixedAngleSpread;
        to.shootingStarFixedX = from.shootingStarFixedX;
        to.shootingStarFixedY = from.shootingStarFixedY;
        to.shootingStarDustHoldSeconds = from.shootingStarDustHoldSeconds;
        to.shootingStarTrailEnabled = from.shootingStarTrailEnabled;
        to.shootingStarTrailDurationSeconds = from.shootingStarTrailDurationSeconds;
        to.shootingStarTrailOpacity = from.shootingStarTrailOpacity;
        to.shootingStarTrailWidth = from.shootingStarTrailWidth;
        to.shootingStarTrailLength = from.shootingStarTrailLength;
        to.shootingStarTrailHue = from.shootingStarTrailHue;
        to.shootingStarTrailSaturation = from.shootingStarTrailSaturation;
        to.shootingStarTrailBrightness = from.shootingStarTrailBrightness;
        to.auroraEnabled = from.auroraEnabled;
        to.auroraColdBiomesOnly = from.auroraColdBiomesOnly;
        to.auroraIntensity = from.auroraIntensity;
        to.auroraFrequency = from.auroraFrequency;
        to.auroraDetail = from.auroraDetail;
        to.auroraBands = from.auroraBands;
        to.auroraDirection = from.auroraDirection;
        to.auroraElevation = from.auroraElevation;
        to.auroraSpread = from.auroraSpread;
        to.auroraWidth = from.auroraWidth;
        to.auroraCurtainHeight = from.auroraCurtainHeight;
        to.auroraWaveAmplitude = from.auroraWaveAmplitude;
        to.auroraWaveFrequency = from.auroraWaveFrequency;
        to.auroraWaveSpeed = from.auroraWaveSpeed;
        to.auroraDriftSpeed = from.auroraDriftSpeed;
        to.auroraTopHue = from.auroraTopHue;
        to.auroraTopSaturation = from.auroraTopSaturation;
        to.auroraTopBrightness = from.auroraTopBrightness;
        to.auroraMiddleHue = from.auroraMiddleHue;
        to.auroraMiddleSaturation = from.auroraMiddleSaturation;
        to.auroraMiddleBrightness = from.auroraMiddleBrightness;
        to.auroraBottomHue = from.auroraBottomHue;
        to.auroraBottomSaturation = from.auroraBottomSaturation;
        to.auroraBottomBrightness = from.auroraBottomBrightness;
        to.customStarsEnabled = from.customStarsEnabled;
        to.customStarAmount = from.customStarAmount;
        to.customStarBrightness = from.customStarBrightness;
        to.customStarTwinkle = from.customStarTwinkle;
        to.customStarMinSize = from.customStarMinSize;
        to.customStarMaxSize = from.customStarMaxSize;
        to.customLogoStarMix = from.customLogoStarMix;
        to.customPlanetMix = from.customPlanetMix;
        to.customPlanetMaxSize = from.customPlanetMaxSize;
        to.customPlanetHue = from.customPlanetHue;
        to.customPlanetHueSpread = from.customPlanetHueSpread;
        to.sunTextureScale = from.sunTextureScale;
        to.sunRotationDegrees = from.sunRotationDegrees;
        to.moonTextureScale = from.moonTextureScale;
        to.sunBloomScale = from.sunBloomScale;
        to.sunBloomBrightness = from.sunBloomBrightness;
        to.moonBloomScale = from.moonBloomScale;
        to.moonBloomBrightness = from.moonBloomBrightness;
        to.skyNightFallStart = from.skyNightFallStart;
        to.skyNightFallEnd = from.skyNightFallEnd;
        to.skyDirectionalStrength = from.skyDirectionalStrength;
        to.skyDirectionalHorizonRadius = from.skyDirectionalHorizonRadius;
        to.skyDirectionalHorizonGradient = from.skyDirectionalHorizonGradient;
        to.skyDirectionalHorizonShift = from.skyDirectionalHorizonShift;
        to.gradientSkyReach = from.gradientSkyReach;
        to.gradientNightSkyReach = from.gradientNightSkyReach;
        to.gradientSoftness = from.gradientSoftness;
        to.hazeStrength = from.hazeStrength;
        to.hazeBottomHeight = from.hazeBottomHeight;
        to.hazeMiddleHeight = from.hazeMiddleHeight;
        to.hazeTopHeight = from.hazeTopHeight;
        to.hazeRadius = from.hazeRadius;
        to.nightHazeStrength = from.nightHazeStrength;
        to.nightHazeBottomHeight = from.nightHazeBottomHeight;
        to.nightHazeMiddleHeight = from.nightHazeMiddleHeight;
        to.nightHazeTopHeight = from.nightHazeTopHeight;
        to.nightHazeRadius = from.nightHazeRadius;
    }

    /**
     * Both maps need at least 40 entries; the loaded map counts as sparse at 3 or fewer unique
     * fingerprints, and only while the bundle has more.
     */
    private static boolean hasSparseWorldSkyProfiles(ExperimentalConfig loaded, ExperimentalConfig bundledDefaults) {
        if (loaded == null || bundledDefaults == null || loaded.biomeVisuals == null || bundledDefaults.biomeVisuals == null) {
            return false;
        }
        if (loaded.biomeVisuals.size() < 40 || bundledDefaults.biomeVisuals.size() < 40) {
            return false;
        }
        int loadedUnique = countUniqueProfiles(loaded.biomeVisuals);
        int bundledUnique = countUniqueProfiles(bundledDefaults.biomeVisuals);
        // For example, 2 loaded fingerprints against 45 bundled ones returns true, while 2 against
        // 2 returns false, so a bundle that is itself uniform never triggers the reset.
        return loadedUnique <= 3 && bundledUnique > loadedUnique;
    }

    /**
     * Any one of the three low-variety tests is enough, and each applies only when the bundle
     * itself exceeds the same threshold.
     */
    private static boolean hasOldWorldSkySchema(ExperimentalConfig loaded, ExperimentalConfig bundledDefaults) {
        if (loaded == null || bundledDefaults == null || loaded.biomeVisuals == null || bundledDefaults.biomeVisuals == null) {
            return false;
        }
        if (loaded.biomeVisuals.size() < 40 || bundledDefaults.biomeVisuals.size() < 40) {
            return false;
        }
        return (countUniqueCloudColors(loaded.biomeVisuals) <= 2 && countUniqueCloudColors(bundledDefaults.biomeVisuals) > 2)
                || (countUniqueFogStarts(loaded.biomeVisuals) <= 2 && countUniqueFogStarts(bundledDefaults.biomeVisuals) > 2)
                || (countUniqueNightFogColors(loaded.biomeVisuals) <= 3 && countUniqueNightFogColors(bundledDefaults.biomeVisuals) > 3);
    }

    /**
     * Null profiles are skipped, so a map of only nulls counts zero unique profiles.
     */
    private static int countUniqueProfiles(Map<String, BiomeVisualProfile> profiles) {
        HashSet<String> unique = new HashSet<>();
        for (BiomeVisualProfile profile : profiles.values()) {
            if (profile == null) {
                continue;
            }
            BiomeVisualProfile safe = profile.sanitized();
            // Colours are masked to RGB and doubles are rounded to hundredths, so fogDensity 0.504
            // and 0.496 both give 50; moonColor only counts when enabled, so disabled moons never
            // split otherwise equal profiles.
            unique.add((safe.fogColor & 0x00FFFFFF)
                    + ":" + (safe.skyHorizonColor & 0x00FFFFFF)
                    + ":" + (safe.skyZenithColor & 0x00FFFFFF)
                    + ":" + safe.cloudLayerEnabled
                    + ":" + (safe.cloudColor & 0x00FFFFFF)
                    + ":" + (safe.cloudTwilightSunColor & 0x00FFFFFF)
                    + ":" + (safe.cloudTwilightZenithColor & 0x00FFFFFF)
                    + ":" + safe.starsEnabled
                    + ":" + safe.vanillaStarsEnabled
                    + ":" + safe.dayStarsEnabled
                    + ":" + safe.customStarsEnabled
                    + ":" + safe.shootingStarsEnabled
                    + ":" + (safe.nightFogColor & 0x00FFFFFF)
                    + ":" + (safe.skyTwilightSunColor & 0x00FFFFFF)
                    + ":" + (safe.skyTwilightZenithColor & 0x00FFFFFF)
                    + ":" + (safe.skyTwilightMoonColor & 0x00FFFFFF)
                    + ":" + safe.moonColorEnabled
                    + ":" + (safe.moonColorEnabled ? (safe.moonColor & 0x00FFFFFF) : 0x00FFFFFF)
                    + ":" + (safe.nightSkyNoiseBaseColor & 0x00FFFFFF)
                    + ":" + (safe.nightSkyNoiseAccentColor & 0x00FFFFFF)
                    + ":" + (safe.gradientTopColor & 0x00FFFFFF)
                    + ":" + (safe.gradientBottomColor & 0x00FFFFFF)
                    + ":" + Math.round(safe.fogDensity * 100.0D)
                    + ":" + Math.round(safe.fogStartDistance * 100.0D)
                    + ":" + Math.round(safe.fogEndDistance * 100.0D)
                    + ":" + Math.round(safe.nightFogStartDistance * 100.0D)
                    + ":" + Math.round(safe.nightFogEndDistance * 100.0D)
                    + ":" + Math.round(safe.nightFogDensity * 100.0D)
                    + ":" + Math.round(safe.skyIntensityScale * 100.0D)
                    + ":" + Math.round(safe.gradientIntensityScale * 100.0D));
        }
        // The count is of distinct keys, so several biomes sharing identical settings add only
        // one.
        return unique.size();
    }

    /**
     * Compares only the RGB part of each sanitized cloud colour, ignoring alpha.
     */
    private static int countUniqueCloudColors(Map<String, BiomeVisualProfile> profiles) {
        HashSet<Integer> unique = new HashSet<>();
        for (BiomeVisualProfile profile : profiles.values()) {
            if (profile != null) {
                unique.add(profile.sanitized().cloudColor & 0x00FFFFFF);
            }
        }
        return unique.size();
    }

    /**
     * Same approach as the cloud colour count, applied to night fog colour.
     */
    private static int countUniqueNightFogColors(Map<String, BiomeVisualProfile> profiles) {
        HashSet<Integer> unique = new HashSet<>();
        for (BiomeVisualProfile profile : profiles.values()) {
            if (profile != null) {
                unique.add(profile.sanitized().nightFogColor & 0x00FFFFFF);
            }
        }
        return unique.size();
    }

    /**
     * Rounds to hundredths before comparing: 12.341 and 12.338 both give 1234, so they count as
     * one.
     */
    private static int countUniqueFogStarts(Map<String, BiomeVisualProfile> profiles) {
        HashSet<Long> unique = new HashSet<>();
        for (BiomeVisualProfile profile : profiles.values()) {
            if (profile != null) {
                unique.add(Math.round(profile.sanitized().fogStartDistance * 100.0D));
            }
        }
        return unique.size();
    }
}
