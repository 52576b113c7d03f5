/*
 * Computes replacement fog, underwater fog, sky, sunrise-glow, cloud and cloud-veil colours and
 * fog distances. It samples environment rules at the viewer position and layers day/night,
 * weather, twilight and violet blends onto the values passed in. Each public entry point checks
 * the experimental config and its inputs and returns the original value when the feature is off;
 * otherwise it builds a target through a chain of private helpers. Except for the cloud veil,
 * targets pass through per-output channels held in one static EnvironmentTransitions. Those
 * channels ease from the last returned value toward the new target with exponential smoothing over
 * wall-clock time. A channel is cleared whenever its output is disabled or the level object
 * changes, so the next enabled call snaps straight to the target.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.weather.LightningSkyFlashController;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ShineEnvironmentVisualModel {
    /**
     * ln 2, used in blendStep to turn the smoothing time constant into a half-life.
     */
    private static final float LN_2 = 0.6931472F;
    /**
     * Holds the smoothing state for every output between calls; being static, it is shared by all
     * callers of this class.
     */
    private static final EnvironmentTransitions TRANSITIONS = new EnvironmentTransitions();

    private ShineEnvironmentVisualModel() {}

    public static int fogColor(ClientLevel level, Vec3 pos, int original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Clearing the channel while fog is off means re-enabling it returns the fresh target
        // instead of easing from a stale value.
        if (!fogEnabled(config, level, pos)) {
            TRANSITIONS.fog.reset();
            return original;
        }
        // fogColor, fogStart and fogEnd each advance the same fog channel with a freshly built
        // frame. Every call therefore moves the shared state and restamps its time, so the elapsed
        // time a call sees is measured from whichever of the three ran last.
        FogFrame frame = TRANSITIONS.fog.advance(
                level,
                fogFrame(config, level, pos),
                WorldSkyRules.transitionTau(config),
                ExperimentalConfigManager.version()
        );
        return frame.color().toPackedRgb();
    }

    public static float fogStart(ClientLevel level, Vec3 pos, float original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!fogEnabled(config, level, pos)) {
            TRANSITIONS.fog.reset();
            return original;
        }
        return TRANSITIONS.fog.advance(
                level,
                fogFrame(config, level, pos),
                WorldSkyRules.transitionTau(config),
                ExperimentalConfigManager.version()
        ).start();
    }

    public static float fogEnd(ClientLevel level, Vec3 pos, float original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!fogEnabled(config, level, pos)) {
            TRANSITIONS.fog.reset();
            return original;
        }
        return TRANSITIONS.fog.advance(
                level,
                fogFrame(config, level, pos),
                WorldSkyRules.transitionTau(config),
                ExperimentalConfigManager.version()
        ).end();
    }

    /**
     * Underwater fog has its own range channel but uses the same biome-fog enable check as surface
     * fog.
     */
    public static float underwaterFogStart(ClientLevel level, Vec3 pos, float original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!fogEnabled(config, level, pos)) {
            TRANSITIONS.underwaterFog.reset();
            return original;
        }
        return TRANSITIONS.underwaterFog.advance(
                level,
                underwaterFogRange(config, level, pos),
                WorldSkyRules.transitionTau(config),
                ExperimentalConfigManager.version()
        ).start();
    }

    public static float underwaterFogEnd(ClientLevel level, Vec3 pos, float original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!fogEnabled(config, level, pos)) {
            TRANSITIONS.underwaterFog.reset();
            return original;
        }
        return TRANSITIONS.underwaterFog.advance(
                level,
                underwaterFogRange(config, level, pos),
                WorldSkyRules.transitionTau(config),
                ExperimentalConfigManager.version()
        ).end();
    }

    public static int skyColor(ClientLevel level, Vec3 pos, int original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        int result = original;
        // The diagnostic skip, a missing or disabled config, or missing inputs all keep the
        // original colour and clear the sky channel.
        if (ShineSkyDiagnostics.skipSkyColor() || config == null || !config.enabled || !config.skyEnabled || level == null || pos == null) {
            TRANSITIONS.sky.reset();
        } else {
            ColorFrame color = TRANSITIONS.sky.advance(
                    level,
                    skyFrame(config, level, pos, original),
                    WorldSkyRules.transitionTau(config)
            );
            result = color.toPackedRgb();
        }
        // The lightning blend runs on both paths, including when the original colour is returned
        // unchanged.
        return LightningSkyFlashController.blendRgb(result);
    }

    public static int sunriseSunsetColor(ClientLevel level, Vec3 pos, int original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (ShineSkyDiagnostics.forceTwilightSunrise()) {
            // The diagnostic shows the sunrise glow at full strength in the test colour.
            original = ARGB.color(255, ShineSkyDiagnostics.TWILIGHT_TEST_COLOR);
        }
        int result = original;
        // No diagnostic skip is checked here, so the forced test colour above still goes through
        // the usual enable checks and smoothing.
        if (config == null || !config.enabled || !config.skyEnabled || level == null || pos == null) {
            TRANSITIONS.sunrise.reset();
        } else {
            // The sunrise channel eases with 0.45 times the configured time constant, so it
            // settles faster than the sky; for example, a 2 s constant becomes 0.9 s.
            ColorFrame color = TRANSITIONS.sunrise.advance(
                    level,
                    sunriseFrame(config, level, pos, original),
                    WorldSkyRules.transitionTau(config) * 0.45F
            );
            // The original alpha is put back because ColorFrame carries only RGB and packing it
            // alone would lose the glow's opacity.
            result = ARGB.color(ARGB.alpha(original), color.toPackedRgb());
        }
        return LightningSkyFlashController.blendArgb(result);
    }

    public static int cloudColor(ClientLevel level, Vec3 pos, int original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Without a config the opacity defaults to fully opaque.
        float opacity = config == null ? 1.0F : (float) config.cloudOpacity;
        return cloudColor(level, pos, original, opacity);
    }

    public static int cloudColor(ClientLevel level, Vec3 pos, int original, float opacity) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
                || !config.enabled
                || !config.cloudLayerEnabled
                || level == null
                || pos == null
                || !ShineCloudController.cloudLayerEnabledAt(config, level, pos)) {
            TRANSITIONS.cloud.reset();
            return original;
        }
        return cloudColorEnabled(level, pos, original, opacity);
    }

    /**
     * Skips the enable checks done in cloudColor and reads config fields without a null check, so
     * it needs fastConfig to return a non-null config.
     */
    static int cloudColorEnabled(ClientLevel level, Vec3 pos, int original, float opacity) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        ColorFrame color = TRANSITIONS.cloud.advance(
                level,
                cloudFrame(config, level, pos, original),
                WorldSkyRules.transitionTau(config)
        );
        int alpha = ARGB.alpha(original);
        // An alpha of 0 is treated as fully opaque before the opacity scales it.
        if (alpha == 0) {
            alpha = 255;
        }
        // Opacity is clamped to 0..1 before scaling; for example, alpha 200 with opacity 0.5 gives
        // 100, and the result is kept within the byte range.
        alpha = Mth.clamp(Math.round(alpha * WorldSkyRules.clamp(opacity, 0.0F, 1.0F)), 0, 255);
        return ARGB.color(alpha, color.toPackedRgb());
    }

    public static int cloudVeilColor(ClientLevel level, Vec3 pos, int original) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The veil has no transition channel, so its colour follows the environment at once on
        // every call and there is nothing to clear when it is disabled.
        if (config == null || !config.enabled || !config.cloudVeilEnabled || level == null || pos == null) {
            return original;
        }
        WorldSkyRules.EnvironmentSample sample = WorldSkyRules.styledSample(config, level, pos);
        float weather = WorldSkyRules.weather(level);
        // Weather suppresses both time tints; a weather value of 1 zeroes them.
        float twilight = WorldSkyRules.twilightBlend(level.getOverworldClockTime()) * (1.0F - weather);
        float violet = WorldSkyRules.violetBlend(level.getOverworldClockTime()) * (1.0F - weather);
        float twilightControl = WorldSkyRules.clamp((float) config.cloudTwilightStrength, 0.0F, 1.0F);
        // timeTint is the stronger of the two tints scaled by the user control; twilightCloudColor
        // skips all tinting when it is 0.
        float timeTint = WorldSkyRules.clamp(Math.max(twilight, violet) * twilightControl, 0.0F, 1.0F);
        float night = WorldSkyRules.nightBlend(config, level.getOverworldClockTime());
        // Day and night veil colours are mixed by the night blend, then darkened by the same night
        // rules used for clouds.
        ColorFrame color = ColorFrame.fromPackedRgb(sample.cloudVeilColor())
                .lerpTo(night, ColorFrame.fromPackedRgb(sample.cloudVeilNightColor()));
        color = nightCloudColor(config, level, color);
        color = twilightCloudColor(
                sample.cloudVeilTwilightSunColor(),
                sample.cloudVeilTwilightZenithColor(),
                color,
                twilight,
                violet,
                twilightControl,
                timeTint
        );
        int alpha = ARGB.alpha(original);
        if (alpha == 0) {
            alpha = 255;
        }
        // The colour is clamped before packing, since the darkening and tint steps do not
        // range-check it.
        return LightningSkyFlashController.blendArgb(ARGB.color(alpha, color.clamped().toPackedRgb()));
    }

    private static boolean fogEnabled(ExperimentalConfig config, ClientLevel level, Vec3 pos) {
        return config != null && config.enabled && config.biomeFogEnabled && level != null && pos != null;
    }

    /**
     * Builds the target fog. The colour layers run in a fixed order: the day/night base mix, then
     * rain and thunder tints, then night darkening under weather, then the violet tint. The
     * distance range is computed from the same inputs.
     */
    private static FogFrame fogFrame(ExperimentalConfig config, ClientLevel level, Vec3 pos) {
        WorldSkyRules.EnvironmentSample sample = WorldSkyRules.styledSample(config, level, pos);
        float night = WorldSkyRules.nightBlend(config, level.getOverworldClockTime());
        float weather = WorldSkyRules.weather(level);
        // Rain and thunder levels are read at partial tick 1.0 and clamped to 0..1 for use as
        // blend weights.
        float rain = WorldSkyRules.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = WorldSkyRules.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        // Density is interpolated between its day and night values and clamped to 0.1..5, so the
        // later division by it never reaches zero.
        float density = WorldSkyRules.clamp(Mth.lerp(night, sample.fogDensity(), sample.nightFogDensity()), 0.1F, 5.0F);
        // While the rain biome visual replacement is active, the rain tint and rain distances are
        // skipped; thunder still applies.
        boolean rainReplacementActive = rainVisualReplacementActive(config, rain);

        ColorFrame color = baseFogColor(sample, night);
        color = weatherFogColor(config, color, rain, thunder, rainReplacementActive);
        color = darkenNightWeatherFog(config, color, night, weather);
        color = violetFogColor(level, sample, color, night, weather);

        FogRange range = fogRange(config, sample, night, rain, thunder, density, rainReplacementActive);
        return new FogFrame(color.clamped(), range.start(), range.end());
    }

    private static ColorFrame baseFogColor(WorldSkyRules.EnvironmentSample sample, float night) {
        ColorFrame day = ColorFrame.fromPackedRgb(sample.fogColor());
        ColorFrame nightColor = ColorFrame.fromPackedRgb(sample.nightFogColor());
        // A night value of 0 gives the day fog colour and 1 gives the night colour.
        return day.lerpTo(night, nightColor);
    }

    private static ColorFrame weatherFogColor(
            ExperimentalConfig config,
            ColorFrame color,
            float rain,
            float thunder,
            boolean rainReplacementActive
    ) {
        ColorFrame result = color;
        // The rain weight is the rain level times the configured blend; for example, rain 0.5 with
        // rainFogBlend 0.8 mixes in 40% of the rain fog colour.
        if (rain > 0.0F && !rainReplacementActive) {
            float blend = rain * WorldSkyRules.clamp((float) config.rainFogBlend, 0.0F, 1.0F);
            result = result.lerpTo(blend, ColorFrame.fromPackedRgb(config.rainFogColor));
        }
        if (thunder > 0.0F) {
            float blend = thunder * WorldSkyRules.clamp((float) config.thunderFogBlend, 0.0F, 1.0F);
            result = result.lerpTo(blend, ColorFrame.fromPackedRgb(config.thunderFogColor));
        }
        return result;
    }

    private static ColorFrame darkenNightWeatherFog(
            ExperimentalConfig config,
            ColorFrame color,
            float night,
            float weather
    ) {
        // With no weather the colour is left unchanged. Otherwise it is scaled by 1 minus night
        // times weather times the darkening setting; for example, night 1, weather 0.5 and
        // darkening 0.6 keep 70%.
        if (weather <= 0.0F) {
            return color;
        }
        float darken = night * weather * WorldSkyRules.clamp((float) config.fogNightColorDarkening, 0.0F, 1.0F);
        return color.multiply(1.0F - darken);
    }

    private static ColorFrame violetFogColor(
            ClientLevel level,
            WorldSkyRules.EnvironmentSample sample,
            ColorFrame color,
            float night,
            float weather
    ) {
        // The violet tint fades out with night and with weather and scales with the sample's
        // surface factor; it is then applied at up to 96% toward the twilight zenith colour.
        float violet = WorldSkyRules.violetBlend(level.getOverworldClockTime())
                * (1.0F - night)
                * (1.0F - weather)
                * sample.surface();
        if (violet <= 0.0F) {
            return color;
        }
        float amount = WorldSkyRules.clamp(violet * 0.96F, 0.0F, 1.0F);
        return color.lerpTo(amount, ColorFrame.fromPackedRgb(sample.skyTwilightZenithColor()));
    }

    private static FogRange fogRange(
            ExperimentalConfig config,
            WorldSkyRules.EnvironmentSample sample,
            float night,
            float rain,
            float thunder,
            float density,
            boolean rainReplacementActive
    ) {
        float start = Mth.lerp(night, sample.fogStartDistance(), sample.nightFogStartDistance());
        float end = Mth.lerp(night, sample.fogEndDistance(), sample.nightFogEndDistance());

        if (rain > 0.0F && !rainReplacementActive) {
            start = Mth.lerp(rain, start, (float) config.rainFogStart);
            end = Mth.lerp(rain, end, (float) config.rainFogEnd);
        }
        if (thunder > 0.0F) {
            start = Mth.lerp(thunder, start, (float) config.thunderFogStart);
            end = Mth.lerp(thunder, end, (float) config.thunderFogEnd);
        }

        // Dividing by density pulls fog closer when it is dense; for example, start 20 and end 120
        // at density 2 become 10 and 60.
        start /= density;
        end /= density;
        // The end is kept at least 1 beyond the start, so the range never collapses or inverts.
        return new FogRange(start, Math.max(start + 1.0F, end));
    }

    /**
     * Underwater fog uses only the sample's own distances and density, with no day/night or
     * weather terms.
     */
    private static FogRange underwaterFogRange(ExperimentalConfig config, ClientLevel level, Vec3 pos) {
        WorldSkyRules.EnvironmentSample sample = WorldSkyRules.styledSample(config, level, pos);
        float density = WorldSkyRules.clamp(sample.underwaterFogDensity(), 0.1F, 5.0F);
        float start = sample.underwaterFogStartDistance() / density;
        float end = sample.underwaterFogEndDistance() / density;
        return new FogRange(start, Math.max(start + 1.0F, end));
    }

    /**
     * Builds the target sky colour from the incoming colour. It applies horizon fog, twilight and
     * violet tints and weather tints, and finally night darkening, which reads twilight and violet
     * to soften itself.
     */
    private static ColorFrame skyFrame(ExperimentalConfig config, ClientLevel level, Vec3 pos, int original) {
        WorldSkyRules.EnvironmentSample sample = WorldSkyRules.styledSample(config, level, pos);
        float night = WorldSkyRules.nightBlend(config, level.getOverworldClockTime());
        float weather = WorldSkyRules.weather(level);
        // The diagnostic forces full twilight regardless of time or weather.
        float twilight = ShineSkyDiagnostics.forceTwilightSky() ? 1.0F
                : WorldSkyRules.twilightBlend(level.getOverworldClockTime()) * (1.0F - weather);
        // Here violet is suppressed by night as well as by weather, while the cloud paths use
        // weather only.
        float violet = WorldSkyRules.violetBlend(level.getOverworldClockTime()) * (1.0F - night) * (1.0F - weather);
        float rain = WorldSkyRules.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        boolean rainReplacementActive = rainVisualReplacementActive(config, rain);

        ColorFrame color = baseSkyColor(config, sample, original, rainReplacementActive);
        color = horizonFogSkyColor(config, sample, color, twilight, violet);
        color = twilightSkyColor(config, sample, color, twilight, violet);
        color = weatherSkyColor(config, level, color, rainReplacementActive);
        return nightSkyColor(config, color, night, twilight, violet).clamped();
    }

    private static ColorFrame baseSkyColor(
            ExperimentalConfig config,
            WorldSkyRules.EnvironmentSample sample,
            int original,
            boolean rainReplacementActive
    ) {
        ColorFrame base = ColorFrame.fromPackedRgb(original);
        ColorFrame horizon = ColorFrame.fromPackedRgb(sample.skyHorizonColor());
        ColorFrame zenith = ColorFrame.fromPackedRgb(sample.skyZenithColor());
        // The tint strength combines the user intensity with the sample's scale and surface
        // factor; with a surface of 0, only 35% of it applies.
        float skyTint = WorldSkyRules.clamp((float) config.skyIntensity * sample.skyIntensityScale() * (0.35F + sample.surface() * 0.65F), 0.0F, 1.0F);
        // The zenith colour contributes at most 30% to the horizon/zenith target.
        float zenithWeight = WorldSkyRules.clamp((float) config.skyZenith, 0.0F, 1.0F) * 0.30F;
        // With the rain replacement active, the incoming colour is dropped and the sky comes only
        // from the sample's horizon/zenith mix.
        if (rainReplacementActive) {
            return horizon.lerpTo(zenithWeight, zenith);
        }
        return base.lerpTo(skyTint, horizon.lerpTo(zenithWeight, zenith));
    }

    private static ColorFrame horizonFogSkyColor(
            ExperimentalConfig config,
            WorldSkyRules.EnvironmentSample sample,
            ColorFrame color,
            float twilight,
            float violet
    ) {
        // Horizon fog is capped at 55% and shrinks by up to 65% during twilight, or during violet
        // at 35% weight; for example, twilight 1 leaves 35% of it.
        float horizonFog = WorldSkyRules.clamp((float) config.skyHorizon * 0.18F * sample.surface(), 0.0F, 0.55F);
        float colorMoment = WorldSkyRules.clamp(Math.max(twilight, violet * 0.35F), 0.0F, 1.0F);
        horizonFog *= 1.0F - colorMoment * 0.65F;
        return color.lerpTo(horizonFog, ColorFrame.fromPackedRgb(sample.fogColor()));
    }

    private static ColorFrame twilightSkyColor(
            ExperimentalConfig config,
            WorldSkyRules.EnvironmentSample sample,
            ColorFrame color,
            float twilight,
            float violet
    ) {
        float skyControl = WorldSkyRules.clamp((float) config.skyIntensity, 0.0F, 1.0F);
        // Warmth is offset by 0.40 before clamping, so any warmth of 0.6 or more gives the full
        // 0.10 contribution.
        float warmthControl = WorldSkyRules.clamp((float) config.skyWarmth + 0.40F, 0.0F, 1.0F);
        // At full twilight and full controls the sun weight is 0.52 + 0.28 + 0.10 = 0.90; the 0.95
        // cap bounds it in any case.
        float twilightStrength = WorldSkyRules.clamp(twilight * (0.52F + skyControl * 0.28F + warmthControl * 0.10F), 0.0F, 0.95F);
        float violetStrength = WorldSkyRules.clamp(violet * (0.82F + WorldSkyRules.clamp((float) config.skyZenith, 0.0F, 1.0F) * 0.18F), 0.0F, 1.0F);
        // The sun colour is saturated more strongly than the zenith colour, and both scale with
        // the intensity control.
        ColorFrame sun = ColorFrame.fromPackedRgb(sample.skyTwilightSunColor()).boostChroma(0.45F + skyControl * 0.25F);
        ColorFrame zenith = ColorFrame.fromPackedRgb(sample.skyTwilightZenithColor()).boostChroma(0.20F + skyControl * 0.18F);
        return color
                .lerpTo(twilightStrength, sun)
                .lerpTo(violetStrength, zenith);
    }

    private static ColorFrame weatherSkyColor(
            ExperimentalConfig config,
            ClientLevel level,
            ColorFrame color,
            boolean rainReplacementActive
    ) {
        ColorFrame result = color;
        // Rain and thunder are read from the level here; the rain tint is skipped under the rain
        // replacement, but thunder is not.
        float rain = WorldSkyRules.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = WorldSkyRules.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        if (rain > 0.0F && !rainReplacementActive) {
            float blend = rain * WorldSkyRules.clamp((float) config.rainSkyBlend, 0.0F, 1.0F);
            result = result.lerpTo(blend, ColorFrame.fromPackedRgb(config.rainSkyColor));
        }
        if (thunder > 0.0F) {
            float blend = thunder * WorldSkyRules.clamp((float) config.thunderSkyBlend, 0.0F, 1.0F);
            result = result.lerpTo(blend, ColorFrame.fromPackedRgb(config.thunderSkyColor));
        }
        return result;
    }

    private static boolean rainVisualReplacementActive(ExperimentalConfig config, float rain) {
        // The replacement counts as active only when the feature is on, rain is above 0 and the
        // blend setting is positive.
        return config.rainBiomeVisualsEnabled && rain > 0.0F && config.rainBiomeVisualBlend > 0.0D;
    }

    private static ColorFrame nightSkyColor(
            ExperimentalConfig config,
            ColorFrame color,
            float night,
            float twilight,
            float violet
    ) {
        // Twilight or violet light lifts the night darkening, and at full strength the night
        // weight falls to 38%. For example, night 1 and twilight 1 give litTransition 0.55 and a
        // night weight of 0.659, so with skyNight 0.8 the colour keeps about 47%.
        float litTransition = WorldSkyRules.clamp(Math.max(violet, twilight * 0.55F), 0.0F, 1.0F);
        float nightWeight = night * Mth.lerp(litTransition, 1.0F, 0.38F);
        float keep = 1.0F - nightWeight * WorldSkyRules.clamp((float) config.skyNight, 0.0F, 1.0F);
        return color.multiply(keep);
    }

    /**
     * Mixes the incoming glow toward a sun colour by day or a moon colour by night, at most 82% of
     * the way, then dims it under weather; a weather value of 1 leaves 30% brightness.
     */
    private static ColorFrame sunriseFrame(ExperimentalConfig config, ClientLevel level, Vec3 pos, int original) {
        WorldSkyRules.EnvironmentSample sample = WorldSkyRules.styledSample(config, level, pos);
        ColorFrame base = ColorFrame.fromPackedRgb(original);
        ColorFrame daySide = ColorFrame.fromPackedRgb(sample.skyTwilightSunColor()).boostChroma(0.55F);
        ColorFrame nightSide = ColorFrame.fromPackedRgb(sample.skyTwilightMoonColor()).boostChroma(0.20F);
        float night = WorldSkyRules.nightBlend(config, level.getOverworldClockTime());
        float tint = WorldSkyRules.clamp((float) config.skyIntensity * 0.55F, 0.0F, 0.82F);
        float keep = 1.0F - WorldSkyRules.weather(level) * 0.70F;
        return base
                .lerpTo(tint, daySide.lerpTo(night, nightSide))
                .multiply(keep);
    }

    /**
     * Builds the target cloud colour in order: the tinted base, the fog mix, weather tints, night
     * darkening, and the twilight tints; the result is clamped at the end.
     */
    private static ColorFrame cloudFrame(ExperimentalConfig config, ClientLevel level, Vec3 pos, int original) {
        WorldSkyRules.EnvironmentSample sample = WorldSkyRules.styledSample(config, level, pos);
        float weather = WorldSkyRules.weather(level);
        float twilight = WorldSkyRules.twilightBlend(level.getOverworldClockTime()) * (1.0F - weather);
        float violet = WorldSkyRules.violetBlend(level.getOverworldClockTime()) * (1.0F - weather);
        float twilightControl = WorldSkyRules.clamp((float) config.cloudTwilightStrength, 0.0F, 1.0F);
        float timeTint = WorldSkyRules.clamp(Math.max(twilight, violet) * twilightControl, 0.0F, 1.0F);

        ColorFrame color = baseCloudColor(sample, original);
        color = fogCloudColor(config, sample, color, timeTint);
        color = weatherCloudColor(config, level, color);
        color = nightCloudColor(config, level, color);
        return twilightCloudColor(sample, color, twilight, violet, twilightControl, timeTint).clamped();
    }

    private static ColorFrame baseCloudColor(WorldSkyRules.EnvironmentSample sample, int original) {
        return baseCloudColor(sample.cloudColor(), original);
    }

    /**
     * Each channel's multiplier is 0.45 plus 0.55 times the tint channel, so a tint of 0 darkens
     * that channel to 45% and a tint of 1 leaves it unchanged.
     */
    private static ColorFrame baseCloudColor(int tintColor, int original) {
        ColorFrame base = ColorFrame.fromPackedRgb(original);
        ColorFrame cloud = ColorFrame.fromPackedRgb(tintColor);
        return new ColorFrame(
                base.red() * Mth.lerp(0.55F, 1.0F, cloud.red()),
                base.green() * Mth.lerp(0.55F, 1.0F, cloud.green()),
                base.blue() * Mth.lerp(0.55F, 1.0F, cloud.blue())
        );
    }

    private static ColorFrame fogCloudColor(
            ExperimentalConfig config,
            WorldSkyRules.EnvironmentSample sample,
            ColorFrame color,
            float timeTint
    ) {
        // The fog mix is cut by up to 86% while the twilight or violet tints apply, leaving room
        // for the twilight colours added later.
        float fogMix = WorldSkyRules.clamp((float) config.cloudFogMix * (1.0F - timeTint * 0.86F), 0.0F, 1.0F);
        return color.lerpTo(fogMix, ColorFrame.fromPackedRgb(sample.fogColor()));
    }

    private static ColorFrame weatherCloudColor(ExperimentalConfig config, ClientLevel level, ColorFrame color) {
        ColorFrame result = color;
        float rain = WorldSkyRules.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = WorldSkyRules.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        // The cloud rain tint has no replacement check, unlike the fog and sky tints.
        if (rain > 0.0F) {
            float blend = rain * WorldSkyRules.clamp((float) config.rainCloudBlend, 0.0F, 1.0F);
            result = result.lerpTo(blend, ColorFrame.fromPackedRgb(config.rainCloudColor));
        }
        if (thunder > 0.0F) {
            float blend = thunder * WorldSkyRules.clamp((float) config.thunderCloudBlend, 0.0F, 1.0F);
            result = result.lerpTo(blend, ColorFrame.fromPackedRgb(config.thunderCloudColor));
        }
        return result;
    }

    private static ColorFrame nightCloudColor(ExperimentalConfig config, ClientLevel level, ColorFrame color) {
        float night = WorldSkyRules.nightBlend(config, level.getOverworldClockTime());
        float keep = 1.0F - night * WorldSkyRules.clamp((float) config.cloudNightDarkening, 0.0F, 1.0F);
        // Two factors multiply: plain night darkening, and an extra one that needs both night and
        // weather. For example, night 1, cloudNightDarkening 0.5, weather 1 and colour darkening
        // 0.4 give 0.5 × 0.6 = 0.3.
        float weatherDarken = night * WorldSkyRules.weather(level)
                * WorldSkyRules.clamp((float) config.cloudNightColorDarkening, 0.0F, 1.0F);
        return color.multiply(keep * (1.0F - weatherDarken));
    }

    private static ColorFrame twilightCloudColor(
            WorldSkyRules.EnvironmentSample sample,
            ColorFrame color,
            float twilight,
            float violet,
            float twilightControl,
            float timeTint
    ) {
        return twilightCloudColor(
                sample.cloudTwilightSunColor(),
                sample.cloudTwilightZenithColor(),
                color,
                twilight,
                violet,
                twilightControl,
                timeTint
        );
    }

    private static ColorFrame twilightCloudColor(
            int sunColor,
            int zenithColor,
            ColorFrame color,
            float twilight,
            float violet,
            float twilightControl,
            float timeTint
    ) {
        // No tint is applied when timeTint is 0, which covers a zero control as well as the
        // absence of twilight and violet.
        if (timeTint <= 0.0F) {
            return color;
        }
        // The sun weight is boosted by 1.2 and can reach 1; the zenith weight is capped at 0.85
        // and applied afterwards, over the sun tint.
        float sunAmount = WorldSkyRules.clamp(twilight * twilightControl * 1.20F, 0.0F, 1.0F);
        float zenithAmount = WorldSkyRules.clamp(violet * twilightControl * 0.68F, 0.0F, 0.85F);
        return color
                .lerpTo(sunAmount, ColorFrame.fromPackedRgb(sunColor))
                .lerpTo(zenithAmount, ColorFrame.fromPackedRgb(zenithColor));
    }

    private static float elapsedSeconds(long now, long previous) {
        // Frame time in seconds, clamped to 0..0.5, so a long pause moves a blend by at most half
        // a second's worth and a backwards difference never produces a negative step.
        return Math.max(0.0F, Math.min(0.5F, (now - previous) / 1_000_000_000.0F));
    }

    // Exponential smoothing factor for the elapsed frame time, with responseSeconds as the time constant.
    private static float blendStep(long now, long previous, float responseSeconds) {
        // A non-positive time constant turns smoothing off and snaps to the target.
        if (responseSeconds <= 0.0F) {
            return 1.0F;
        }
        // With halfLife = tau × ln2, 0.5^(dt/halfLife) equals e^(-dt/tau). For tau = 1 s and a 16
        // ms frame the step is about 0.016, and the 0.5 s cap limits one step to about 0.39; the
        // 0.0001 floor keeps the divisor above zero.
        float halfLife = Math.max(responseSeconds * LN_2, 0.0001F);
        return 1.0F - (float) Math.pow(0.5D, elapsedSeconds(now, previous) / halfLife);
    }

    /**
     * A start/end fog distance pair; every builder keeps the end at least 1 beyond the start.
     */
    private record FogRange(float start, float end) {
    }

    private record FogFrame(ColorFrame color, float start, float end) {
        /**
         * Blends the colour and both distances by the same amount, then restores the rule that the
         * end is at least start + 1.
         */
        private FogFrame lerpTo(float amount, FogFrame target) {
            float blendedStart = Mth.lerp(amount, start, target.start);
            float blendedEnd = Mth.lerp(amount, end, target.end);
            return new FogFrame(
                    color.lerpTo(amount, target.color),
                    blendedStart,
                    Math.max(blendedStart + 1.0F, blendedEnd)
            );
        }
    }

    /**
     * RGB channels as floats; construction does not check their range, so the builders call
     * clamped() before packing.
     */
    private record ColorFrame(float red, float green, float blue) {
        private static ColorFrame fromPackedRgb(int color) {
            // The alpha byte is dropped; for example, 0x80FF8000 gives (1.0, about 0.502, 0.0).
            int rgb = color & 0x00FFFFFF;
            return new ColorFrame(
                    ((rgb >> 16) & 0xFF) / 255.0F,
                    ((rgb >> 8) & 0xFF) / 255.0F,
                    (rgb & 0xFF) / 255.0F
            );
        }

        private ColorFrame lerpTo(float amount, ColorFrame target) {
            return new ColorFrame(
                    Mth.lerp(amount, red, target.red),
                    Mth.lerp(amount, green, target.green),
                    Mth.lerp(amount, blue, target.blue)
            );
        }

        private ColorFrame multiply(float value) {
            return new ColorFrame(red * value, green * value, blue * value);
        }

        private ColorFrame boostChroma(float amount) {
            float t = WorldSkyRules.clamp(amount, 0.0F, 1.0F);
            if (t <= 0.0F) {
                return this;
            }
            // Luma uses the Rec. 709 weights; each channel's distance from it is stretched by up
            // to 1.75 at amount 1, which raises saturation, and the result is clamped.
            float luma = red * 0.2126F + green * 0.7152F + blue * 0.0722F;
            float boost = 1.0F + t * 0.75F;
            return new ColorFrame(
                    luma + (red - luma) * boost,
                    luma + (green - luma) * boost,
                    luma + (blue - luma) * boost
            ).clamped();
        }

        private ColorFrame clamped() {
            return new ColorFrame(
                    WorldSkyRules.clamp(red, 0.0F, 1.0F),
                    WorldSkyRules.clamp(green, 0.0F, 1.0F),
                    WorldSkyRules.clamp(blue, 0.0F, 1.0F)
            );
        }

        private int toPackedRgb() {
            return WorldSkyRules.packRgb(red, green, blue);
        }
    }

    /**
     * One channel per smoothed output; fog colour and fog distances share the fog channel, and the
     * cloud veil has none.
     */
    private static final class EnvironmentTransitions {
        private final FogChannel fog = new FogChannel();
        private final FogRangeChannel underwaterFog = new FogRangeChannel();
        private final ColorChannel sky = new ColorChannel();
        private final ColorChannel cloud = new ColorChannel();
        private final ColorChannel sunrise = new ColorChannel();
    }

    /**
     * Smooths an underwater fog range over time for one level; a different level object, compared
     * by reference, or a new config version makes it snap to the target.
     */
    private static final class FogRangeChannel {
        private ClientLevel level;
        private FogRange range;
        private long lastNanos;
        /**
         * MIN_VALUE marks that no config version has been seen yet.
         */
        private long configVersion = Long.MIN_VALUE;

        private FogRange advance(ClientLevel nextLevel, FogRange target, float responseSeconds, long nextConfigVersion) {
            if (nextLevel != this.level) {
                reset();
                this.level = nextLevel;
            }

            long now = System.nanoTime();
            // The first call after a reset, or after a config change, returns the target unchanged
            // and starts timing from now.
            if (this.range == null || this.configVersion != nextConfigVersion) {
                this.range = target;
                this.lastNanos = now;
                this.configVersion = nextConfigVersion;
                return target;
            }

            float amount = ShineEnvironmentVisualModel.blendStep(now, this.lastNanos, responseSeconds);
            // Start and end ease independently; then the end is pushed to at least start + 1.
            float start = Mth.lerp(amount, this.range.start(), target.start());
            float end = Mth.lerp(amount, this.range.end(), target.end());
            this.range = new FogRange(start, Math.max(start + 1.0F, end));
            this.lastNanos = now;
            return this.range;
        }

        private void reset() {
            this.level = null;
            this.range = null;
            this.lastNanos = 0L;
            this.configVersion = Long.MIN_VALUE;
        }
    }

    /**
     * Uses the same smoothing as the fog channels but tracks no config version, so a config change
     * eases in rather than snapping.
     */
    private static final class ColorChannel {
        private ClientLevel level;
        private ColorFrame color;
        private long lastNanos;

        private ColorFrame advance(ClientLevel nextLevel, ColorFrame target, float responseSeconds) {
            if (nextLevel != this.level) {
                reset();
                this.level = nextLevel;
            }

            long now = System.nanoTime();
            if (this.color == null) {
                this.color = target;
                this.lastNanos = now;
                return target;
            }

            this.color = this.color.lerpTo(ShineEnvironmentVisualModel.blendStep(now, this.lastNanos, responseSeconds), target);
            this.lastNanos = now;
            return this.color;
        }

        private void reset() {
            this.level = null;
            this.color = null;
            this.lastNanos = 0L;
        }
    }

    /**
     * Smooths the whole fog frame; it works like FogRangeChannel except that the colour is blended
     * too.
     */
    private static final class FogChannel {
        private ClientLevel level;
        private FogFrame frame;
        private long lastNanos;
        private long configVersion = Long.MIN_VALUE;

        private FogFrame advance(ClientLevel nextLevel, FogFrame target, float responseSeconds, long nextConfigVersion) {
            if (nextLevel != this.level) {
                reset();
                this.level = nextLevel;
            }

            long now = System.nanoTime();
            if (this.frame == null || this.configVersion != nextConfigVersion) {
                this.frame = target;
                this.lastNanos = now;
                this.configVersion = nextConfigVersion;
                return target;
            }

            float amount = ShineEnvironmentVisualModel.blendStep(now, this.lastNanos, responseSeconds);
            this.frame = this.frame.lerpTo(amount, target);
            this.lastNanos = now;
            return this.frame;
        }

        private void reset() {
            this.level = null;
            this.frame = null;
            this.lastNanos = 0L;
            this.configVersion = Long.MIN_VALUE;
        }
    }
}
