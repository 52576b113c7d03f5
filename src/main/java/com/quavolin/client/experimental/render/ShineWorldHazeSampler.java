/*
 * Builds the target haze profile for the current frame from world state. An environment sample at
 * the viewer's position supplies the base colors. The time of day gives night, twilight and violet
 * weights, rain and thunder levels come from the level, and the camera's look direction gives a
 * sun-facing factor. The lower color is layered through successive mixes, the middle is derived
 * from it, and the upper from the middle. Heights, radius and strength are interpolated between
 * the day and night config values by the night weight.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class ShineWorldHazeSampler {
    private ShineWorldHazeSampler() {
    }

    public static ShineWorldHazeProfile sample(Minecraft client, ExperimentalConfig config) {
        if (
                client == null
                        || client.level == null
                        || client.player == null
                        || config == null
                        || !config.enabled
                        || !config.skyEnabled
                        || !config.gradientEnabled
        ) {
            return ShineWorldHazeProfile.disabled();
        }

        ClientLevel level = client.level;
        // The camera entity is used when present, otherwise the player.
        Entity viewEntity = client.getCameraEntity() == null ? client.player : client.getCameraEntity();
        WorldSkyRules.EnvironmentSample env = WorldSkyRules.styledSample(config, level, viewEntity.position());

        long dayTime = level.getOverworldClockTime();
        float rain = WorldSkyRules.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = WorldSkyRules.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        // The weather factor is the stronger of rain and thunder.
        float weather = Math.max(rain, thunder);
        // When the rain biome visuals apply, the generic rain tint below is skipped; thunder
        // tinting still runs.
        boolean rainReplacementActive = config.rainBiomeVisualsEnabled
                && rain > 0.0F
                && config.rainBiomeVisualBlend > 0.0;
        float night = WorldSkyRules.nightBlend(config, dayTime);

        // The forced value of 1 replaces the whole damped product, because the conditional
        // operator binds looser than the multiplications. Unforced, full twilight under full
        // weather at day gives 1 × 0.08 = 0.08.
        float twilight = ShineSkyDiagnostics.forceTwilightHaze() ? 1.0F : WorldSkyRules.twilightBlend(dayTime)
                * (1.0F - weather * 0.92F)
                * (1.0F - night * 0.38F);
        // Violet disappears completely at full night.
        float violet = WorldSkyRules.violetBlend(dayTime)
                * (1.0F - weather * 0.85F)
                * (1.0F - night);

        Color3 dayHaze = Color3.fromRgb(env.gradientTopColor());
        Color3 nightHaze = Color3.fromRgb(env.gradientBottomColor());
        // The lower color starts from the gradient top color and moves to the gradient bottom
        // color as night rises.
        Color3 lower = dayHaze.mix(nightHaze, night);

        Color3 skyHorizon = Color3.fromRgb(env.skyHorizonColor());
        Color3 skyZenith = Color3.fromRgb(env.skyZenithColor());
        // At night the upper target is the night haze pulled 18% toward the zenith.
        Color3 nightHazeTop = nightHaze.mix(skyZenith, 0.18F);
        Color3 upperTarget = skyZenith.mix(nightHazeTop, night);
        Color3 twilightSun = null;
        Color3 twilightZenithColor = null;

        float twilightAmount = WorldSkyRules.clamp(twilight, 0.0F, 1.0F);
        float directionalStrength = WorldSkyRules.clamp((float) config.skyDirectionalStrength, 0.0F, 2.0F);
        float sunSide = directionalTwilight(client, dayTime, weather, night);
        // Directional strength above 1 amplifies the sun-side factor, but below 1 it does not
        // weaken it here; sunSide 0.4 with strength 2 gives 0.8.
        float sunSideAmount = WorldSkyRules.clamp(sunSide * Math.max(1.0F, directionalStrength), 0.0F, 1.0F);
        if (twilight > 0.0F) {
            twilightSun = Color3.fromRgb(env.skyTwilightSunColor()).boostChroma(0.30F);
            twilightZenithColor = Color3.fromRgb(env.skyTwilightZenithColor()).boostChroma(0.12F);
            // The tint on the side away from the sun peaks at 0.62 when twilight is full and the
            // view faces away from the sun.
            float awayTint = WorldSkyRules.clamp(twilightAmount * (1.0F - sunSideAmount) * 0.62F, 0.0F, 0.72F);
            // The sun tint runs from 0.18 when facing away to 1.18, clamped to 1, when facing the
            // sun. It is mixed after the zenith tint so it lands on top.
            float lowerTint = WorldSkyRules.clamp(twilightAmount * Mth.lerp(sunSideAmount, 0.18F, 1.18F), 0.0F, 1.0F);
            lower = lower.mix(twilightZenithColor, awayTint);
            lower = lower.mix(twilightSun, lowerTint);
            upperTarget = upperTarget.mix(twilightZenithColor, WorldSkyRules.clamp(twilightAmount * 0.38F, 0.0F, 0.58F));
        }
        if (violet > 0.0F) {
            Color3 zenith = Color3.fromRgb(env.skyTwilightZenithColor()).boostChroma(0.20F);
            float violetTint = WorldSkyRules.clamp(violet * 0.86F, 0.0F, 0.96F);
            // Violet's share of the lower color shrinks from 0.38 with no twilight to 0.12 at full
            // twilight.
            float lowerViolet = violetTint * Mth.lerp(twilightAmount, 0.38F, 0.12F);
            lower = lower.mix(zenith, lowerViolet);
            upperTarget = upperTarget.mix(zenith, violetTint * 0.20F);
        }
        if (rain > 0.0F && !rainReplacementActive) {
            // Each weather mix weight is the weather level times its configured blend, clamped to
            // [0,1].
            lower = lower.mix(Color3.fromRgb(config.rainHazeColor), rain * WorldSkyRules.clamp((float) config.rainHazeBlend, 0.0F, 1.0F));
            upperTarget = upperTarget.mix(Color3.fromRgb(config.rainSkyColor), rain * WorldSkyRules.clamp((float) config.rainSkyBlend, 0.0F, 1.0F));
        }
        if (thunder > 0.0F) {
            lower = lower.mix(Color3.fromRgb(config.thunderHazeColor), thunder * WorldSkyRules.clamp((float) config.thunderHazeBlend, 0.0F, 1.0F));
            upperTarget = upperTarget.mix(Color3.fromRgb(config.thunderSkyColor), thunder * WorldSkyRules.clamp((float) config.thunderSkyBlend, 0.0F, 1.0F));
        }

        // Darkening happens only when weather and night are both present; weather 1, night 1 and
        // darkening 0.5 give 0.5.
        float weatherDarken = 1.0F - weather * night * WorldSkyRules.clamp((float) config.hazeNightColorDarkening, 0.0F, 1.0F);
        lower = lower.scale(weatherDarken);
        // The upper color darkens less at partial night: night 0.5 gives weatherDarken 0.75 and an
        // upper scale of lerp(0.5, 1, 0.75) = 0.875.
        upperTarget = upperTarget.scale(Mth.lerp(night, 1.0F, weatherDarken));

        // The middle moves 24% by day and up to 34% at night from the lower color toward the
        // average of the horizon color and the upper target.
        Color3 middle = lower.mix(skyHorizon.mix(upperTarget, 0.5F), WorldSkyRules.clamp(0.24F + night * 0.10F, 0.0F, 0.42F));
        if (twilightAmount > 0.0F && twilightSun != null && twilightZenithColor != null) {
            // The twilight middle leans toward the sun color as the view turns to face the sun.
            Color3 twilightMiddle = twilightZenithColor.mix(twilightSun, Mth.lerp(sunSideAmount, 0.10F, 0.82F));
            middle = middle.mix(
                    twilightMiddle,
                    WorldSkyRules.clamp(twilightAmount * Mth.lerp(sunSideAmount, 0.34F, 0.78F), 0.0F, 0.88F)
            );
        }
        // The upper color takes 74% of the upper target by day and 86% at night.
        Color3 upper = middle.mix(upperTarget, WorldSkyRules.clamp(0.74F + night * 0.12F, 0.0F, 0.92F));

        float strength = Mth.lerp(night, (float) config.hazeStrength, (float) config.nightHazeStrength);
        float bottomY = Mth.lerp(night, (float) config.hazeBottomHeight, (float) config.nightHazeBottomHeight);
        float middleY = Mth.lerp(night, (float) config.hazeMiddleHeight, (float) config.nightHazeMiddleHeight);
        float topY = Mth.lerp(night, (float) config.hazeTopHeight, (float) config.nightHazeTopHeight);
        float radius = Mth.lerp(night, (float) config.hazeRadius, (float) config.nightHazeRadius);
        // Forces at least two blocks between bottom and middle and between middle and top; bottom
        // 60, middle 61 and top 62 become 60, 62 and 64.
        middleY = Math.max(middleY, bottomY + 2.0F);
        topY = Math.max(topY, middleY + 2.0F);
        // The bottom is stored as an offset from the viewer's Y and kept no higher than middleY −
        // 2. For example, bottom 60, viewer Y 70 and middle 80 give -10.
        float renderBottomY = Math.min(bottomY - (float) viewEntity.getY(), middleY - 2.0F);
        radius = WorldSkyRules.clamp(radius, 30.0F, 512.0F);

        // A strength of 3 or more means full density; 1.5 gives 0.5.
        float density = WorldSkyRules.clamp(strength / 3.0F, 0.0F, 1.0F);
        // The accent uses the raw directional strength (0–2), not the capped sunSideAmount.
        // Density 0.5, sunSide 0.5 and strength 1 give 0.43 × 0.5 = 0.215.
        float accent = sunSide * directionalStrength;
        Color3 accentColor = Color3.fromRgb(env.skyTwilightSunColor()).boostChroma(0.45F);
        float accentDensity = density * WorldSkyRules.clamp(accent * 0.86F, 0.0F, 0.82F);
        // A falloff of 1 gives alphaAt an exponent of exactly 1.
        return new ShineWorldHazeProfile(
                lower.r, lower.g, lower.b,
                middle.r, middle.g, middle.b,
                upper.r, upper.g, upper.b,
                density,
                renderBottomY,
                middleY,
                topY,
                radius,
                1.0F,
                accentColor.r, accentColor.g, accentColor.b,
                accentDensity
        );
    }

    // How strongly the camera looks towards the sun near the horizon during twilight
    private static float directionalTwilight(Minecraft client, long dayTime, float weather, float night) {
        // Without a camera there is no look direction, so no directional effect.
        if (client == null || client.gameRenderer == null || client.gameRenderer.mainCamera() == null) {
            return 0.0F;
        }
        float timeWeight = WorldSkyRules.twilightBlend(dayTime);
        if (timeWeight <= 0.0F) {
            return 0.0F;
        }

        Vector3fc forward = client.gameRenderer.mainCamera().forwardVector();
        Vec3 look = new Vec3(forward.x(), forward.y(), forward.z());
        // A near-zero look vector returns 0 before normalize could divide by its length.
        if (look.lengthSqr() < 1.0E-6) {
            return 0.0F;
        }
        look = look.normalize();

        // floorMod keeps negative day times in [0,1). Time 0 gives angle −π/2 and a sun at (1,0,0)
        // on the horizon, while 6000 gives (0,1,0) overhead.
        float cycle = Math.floorMod(dayTime, 24000L) / 24000.0F;
        float angle = cycle * (float) (Math.PI * 2.0) - (float) (Math.PI / 2.0);
        Vec3 sun = new Vec3(-Mth.sin(angle), Mth.cos(angle), 0.0).normalize();

        // Only directions within 90° of the sun count; facing away gives 0.
        float facingSun = smooth01(WorldSkyRules.clamp((float) look.dot(sun), 0.0F, 1.0F));
        // A level view gives 1, and looking straight up or down gives 0.
        float lookingNearHorizon = smooth01(WorldSkyRules.clamp(1.0F - Math.abs((float) look.y), 0.0F, 1.0F));
        // Full weather removes the effect, and full night cuts it by 55%.
        float clearSky = (1.0F - WorldSkyRules.clamp(weather, 0.0F, 1.0F)) * (1.0F - WorldSkyRules.clamp(night, 0.0F, 1.0F) * 0.55F);
        return WorldSkyRules.clamp(timeWeight * facingSun * lookingNearHorizon * clearSky, 0.0F, 1.0F);
    }

    private static float smooth01(float value) {
        float t = WorldSkyRules.clamp(value, 0.0F, 1.0F);
        // This is smoothstep 3t² − 2t³, the same curve as the profile's helper.
        return t * t * (3.0F - 2.0F * t);
    }

    private record Color3(float r, float g, float b) {
        private static Color3 fromRgb(int color) {
            float[] rgb = WorldSkyRules.rgb(color);
            return new Color3(rgb[0], rgb[1], rgb[2]);
        }

        private Color3 mix(Color3 other, float amount) {
            // Amounts outside [0,1] are clamped, so a mix never extrapolates.
            float t = WorldSkyRules.clamp(amount, 0.0F, 1.0F);
            return new Color3(
                    Mth.lerp(t, this.r, other.r),
                    Mth.lerp(t, this.g, other.g),
                    Mth.lerp(t, this.b, other.b)
            );
        }

        private Color3 scale(float amount) {
            // Negative factors clamp to 0, but factors above 1 are not capped, and the profile's
            // pack clamps the channels later.
            float t = Math.max(0.0F, amount);
            return new Color3(this.r * t, this.g * t, this.b * t);
        }

        // Pushes each channel away from the luminance to saturate the color
        private Color3 boostChroma(float amount) {
            float t = WorldSkyRules.clamp(amount, 0.0F, 1.0F);
            if (t <= 0.0F) {
                // An amount of 0 or less returns this same instance.
                return this;
            }
            // Luminance uses the Rec. 709 weights; at amount 0.30 each channel's distance from it
            // grows by a factor of 1.225, with the result clamped to [0,1].
            float luma = this.r * 0.2126F + this.g * 0.7152F + this.b * 0.0722F;
            float boost = 1.0F + t * 0.75F;
            return new Color3(
                    WorldSkyRules.clamp(luma + (this.r - luma) * boost, 0.0F, 1.0F),
                    WorldSkyRules.clamp(luma + (this.g - luma) * boost, 0.0F, 1.0F),
                    WorldSkyRules.clamp(luma + (this.b - luma) * boost, 0.0F, 1.0F)
            );
        }
    }
}
