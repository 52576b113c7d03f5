package com.quavolin.client.experimental.worldambience;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.shinepack.ShinePackManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Holds the config-driven size, speed and lifetime helpers for the ambience particles, plus one
 * provider per particle type.
 */
public final class WorldAmbienceParticle {
    /**
     * One multiplier per flare piece, indexed 0..6 by lensFlarePiece. Adding an entry needs that
     * clamp's upper bound raised too.
     */
    private static final float[] LENS_FLARE_SIZE_MULTIPLIERS = {1.20F, 0.78F, 0.30F, 0.56F, 0.42F, 1.05F, 0.62F};

    private enum FallingLeafSource {
        GENERIC("generic", 1.0D),
        /**
         * The 0.0 chance here is used only when no config is loaded.
         */
        CHERRY("cherry", 0.0D),
        CHORUS("chorus", 0.0D),
        PALE_OAK("pale_oak", 1.0D),
        TINTED("tinted", 1.0D);

        private final String key;
        private final double defaultWorldStyleChance;

        FallingLeafSource(String key, double defaultWorldStyleChance) {
            this.key = key;
            this.defaultWorldStyleChance = defaultWorldStyleChance;
        }
    }

    private static int lightRayLifetimeTicks() {
        // fastConfig may return null, and every helper in this class then uses built-in defaults.
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double seconds = cfg == null ? 3.5D : cfg.worldAmbienceLightRayLifetimeSeconds;
        seconds = Mth.clamp(seconds, 0.5D, 30.0D);
        // Seconds become ticks at 20 per second, rounded up. The default 3.5 s gives 70 ticks, and
        // the clamp keeps the result at 10..600.
        return Math.max(1, Mth.ceil(seconds * 20.0D));
    }

    private static float distantLightRaySize() {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double size = cfg == null ? 16.0D : cfg.worldAmbienceDistantLightRaySize;
        return (float) Mth.clamp(size, 1.0D, 128.0D);
    }

    private static int distantLightRayLifetimeTicks() {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double seconds = cfg == null ? 12.8D : cfg.worldAmbienceDistantLightRayLifetimeSeconds;
        seconds = Mth.clamp(seconds, 1.0D, 60.0D);
        // The default 12.8 s gives 256 ticks, and the clamp keeps the result at 20..1200.
        return Math.max(1, Mth.ceil(seconds * 20.0D));
    }

    private static float lensFlareSize(double pieceCode) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float strength = cfg == null ? 0.35F : (float) cfg.worldAmbienceLensFlareStrength;
        int piece = lensFlarePiece(pieceCode);
        // Piece 0 at the default strength 0.35 gives (0.95 + 0.35 * 0.85) * 1.20 = 1.2475 * 1.20,
        // about 1.50.
        return (0.95F + strength * 0.85F) * LENS_FLARE_SIZE_MULTIPLIERS[piece];
    }

    private static float windSize(RandomSource random, double velocityX, double velocityY, double velocityZ) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float directionLength = velocityLength(velocityX, velocityY, velocityZ);
        // With no config the gust check is skipped and 2.00 is used for both kinds of wind.
        float base = cfg == null ? 2.00F : isLeafGustWind(directionLength)
                ? (float) cfg.leafGustBurstWindStreakSize
                : (float) cfg.worldAmbienceWindSize;
        // At the default 2.00 the base is 0.52, which sits inside 0.20..0.75. The random
        // 0.85..1.15 factor then gives about 0.44..0.60.
        return Mth.clamp(base * 0.26F, 0.20F, 0.75F) * (0.85F + random.nextFloat() * 0.30F);
    }

    private static float velocityLength(double velocityX, double velocityY, double velocityZ) {
        return (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
    }

    private static boolean isLeafGustWind(float velocityLength) {
        // The velocity length also acts as a marker. Anything longer than 1.25 is treated as leaf
        // gust wind and gets the gust size and speed.
        return velocityLength > 1.25F;
    }

    private static float windMovementSpeed(ExperimentalConfig cfg, float directionLength) {
        if (isLeafGustWind(directionLength)) {
            // Gust speed scales with the vector length: a length of 2 gives 0.10, and the 18 cap
            // limits it to 0.90.
            return 0.05F * Mth.clamp(directionLength, 0.20F, 18.0F);
        }
        // The density floor of 0.20 keeps normal wind at 0.01 or faster.
        float speedScale = cfg == null ? 1.0F : Math.max(0.20F, (float) cfg.worldAmbienceWindDensity);
        return 0.05F * speedScale;
    }

    private static float windAspect(float quadSize, RandomSource random) {
        // Quad width is quadSize*2; stretch the streak toward a random target width.
        float targetWidth = (5.3333335F + random.nextFloat() * 30.0F) * 0.5F;
        // The 0.05 floor avoids dividing by zero for a zero-size quad. A quad size of 0.5 (width
        // 1) yields an aspect of 2.67..16 after the clamp.
        return Mth.clamp(targetWidth / Math.max(0.05F, quadSize * 2.0F), 2.0F, 16.0F);
    }

    private static float fireflySize(RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float base = cfg == null ? 0.35F : (float) cfg.worldAmbienceFireflySize;
        // The default 0.35 gives sizes of about 0.245..0.47.
        return base * (0.70F + random.nextFloat() * 0.65F);
    }

    private static float pollenSize(ClientLevel level, double x, double y, double z, RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        ExperimentalConfig.WorldAmbiencePollenProfile profile = pollenProfile(cfg, level, x, y, z);
        float base = (float) profile.size;
        // The profile size is clamped before a 0.78..1.22 jitter is applied.
        return Mth.clamp(base, 0.01F, 1.0F) * (0.78F + random.nextFloat() * 0.44F);
    }

    private static float butterflySize(ClientLevel level, double x, double y, double z, RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        ExperimentalConfig.WorldAmbienceButterflyProfile profile = butterflyProfile(cfg, level, x, y, z);
        float base = (float) profile.size;
        return Mth.clamp(base, 0.05F, 3.0F) * (0.82F + random.nextFloat() * 0.36F);
    }

    private static float gooseSize(RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float base = cfg == null ? 1.10F : (float) Mth.clamp(cfg.worldAmbienceGooseFlockSize, 0.20D, 5.0D);
        // Flock members vary by only ±4% so the formation stays even.
        return base * (0.96F + random.nextFloat() * 0.08F);
    }

    private static int gooseLifetime() {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double flightSeconds = cfg == null ? 20.0D : Mth.clamp(cfg.worldAmbienceGooseFlockFlightSeconds, 2.0D, 120.0D);
        double fadeTicks = gooseFadeTicks(cfg);
        // Flight time plus one fade at each end. With the defaults that is 20 s * 20 + 24 * 2 =
        // 448 ticks, and never fewer than 20.
        return Math.max(20, Mth.ceil(flightSeconds * 20.0D + fadeTicks * 2.0D));
    }

    private static int butterflyLifetime(RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double seconds = cfg == null ? 4.0D : Mth.clamp(cfg.worldAmbienceButterflyLifetimeSeconds, 1.0D, 20.0D);
        // Lifetime is jittered by ±15% and floored. The default 4 s gives 68..92 ticks, with a
        // minimum of 20.
        return Math.max(20, Mth.floor(seconds * 20.0D * (0.85D + random.nextDouble() * 0.30D)));
    }

    private static float birdSize(ClientLevel level, double x, double y, double z) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        ExperimentalConfig.WorldAmbienceBirdProfile profile = birdProfile(cfg, level, x, y, z);
        return Mth.clamp((float) profile.size, 0.10F, 3.0F);
    }

    private static ExperimentalConfig.WorldAmbiencePollenProfile pollenProfile(ExperimentalConfig cfg, ClientLevel level, double x, double y, double z) {
        if (cfg == null) return ExperimentalConfig.WorldAmbiencePollenProfile.defaults();
        // The particle position is snapped to its containing block before the biome lookup.
        return cfg.resolvedWorldAmbiencePollenProfile(biomeId(level, BlockPos.containing(x, y, z)));
    }

    private static ExperimentalConfig.WorldAmbienceBirdProfile birdProfile(ExperimentalConfig cfg, ClientLevel level, double x, double y, double z) {
        if (cfg == null) return ExperimentalConfig.WorldAmbienceBirdProfile.defaults();
        return cfg.resolvedWorldAmbienceBirdProfile(biomeId(level, BlockPos.containing(x, y, z)));
    }

    private static ExperimentalConfig.WorldAmbienceButterflyProfile butterflyProfile(ExperimentalConfig cfg, ClientLevel level, double x, double y, double z) {
        if (cfg == null) return ExperimentalConfig.WorldAmbienceButterflyProfile.defaults();
        return cfg.resolvedWorldAmbienceButterflyProfile(biomeId(level, BlockPos.containing(x, y, z)));
    }

    /**
     * These butterfly and goose getters clamp each setting to a fixed range and fall back to
     * constants when no config is loaded.
     */
    private static float butterflySpeed(ExperimentalConfig cfg) {
        return (float) (cfg == null ? 0.045D : Mth.clamp(cfg.worldAmbienceButterflySpeed, 0.005D, 0.80D));
    }

    private static float butterflyWander(ExperimentalConfig cfg) {
        return (float) (cfg == null ? 0.85D : Mth.clamp(cfg.worldAmbienceButterflyWander, 0.0D, 2.0D));
    }

    private static float butterflyFlightHeight(ExperimentalConfig cfg) {
        return (float) (cfg == null ? 2.20D : Mth.clamp(cfg.worldAmbienceButterflyFlightHeight, 0.25D, 16.0D));
    }

    private static float butterflyFlapSpeed(ExperimentalConfig cfg) {
        return (float) (cfg == null ? 1.0D : Mth.clamp(cfg.worldAmbienceButterflyFlapSpeed, 0.10D, 8.0D));
    }

    private static float butterflySquishAmplitude(ExperimentalConfig cfg) {
        return (float) (cfg == null ? 0.18D : Mth.clamp(cfg.worldAmbienceButterflySquishAmplitude, 0.0D, 0.95D));
    }

    private static float butterflySquishFrequency(ExperimentalConfig cfg) {
        return (float) (cfg == null ? 2.4D : Mth.clamp(cfg.worldAmbienceButterflySquishFrequency, 0.0D, 12.0D));
    }

    private static float gooseSpeed(ExperimentalConfig cfg) {
        return (float) (cfg == null ? 0.34D : Mth.clamp(cfg.worldAmbienceGooseFlockSpeed, 0.02D, 1.40D));
    }

    private static float gooseFlapSpeed(ExperimentalConfig cfg) {
        return (float) (cfg == null ? 1.0D : Mth.clamp(cfg.worldAmbienceGooseFlockFlapSpeed, 0.10D, 8.0D));
    }

    private static float gooseFadeTicks(ExperimentalConfig cfg) {
        // Fade length is converted from seconds to ticks, so the default 1.20 s becomes 24 ticks.
        return (float) ((cfg == null ? 1.20D : Mth.clamp(cfg.worldAmbienceGooseFlockFadeSeconds, 0.10D, 8.0D)) * 20.0D);
    }

    private static String biomeId(ClientLevel level, BlockPos pos) {
        // Returns an empty id when the level or position is null or the biome has no registry key.
        if (level == null || pos == null) return "";
        return level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    private static float leafSize(RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float base = cfg == null ? 0.32F : (float) cfg.passiveLeavesSize;
        return Mth.clamp(base, 0.08F, 1.30F) * (0.76F + random.nextFloat() * 0.42F);
    }

    private static float fallingLeafSize(RandomSource random, FallingLeafSource source) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        // A null source falls back to GENERIC.
        FallingLeafSource resolvedSource = source == null ? FallingLeafSource.GENERIC : source;
        // With no config loaded, the source's defaultWorldStyleChance builds the profile. With a
        // config, the profile is looked up by the source key.
        ExperimentalConfig.FallingLeafSourceProfile profile = cfg == null
                ? ExperimentalConfig.FallingLeafSourceProfile.fromGlobal(null, resolvedSource.defaultWorldStyleChance)
                : cfg.fallingLeafSourceProfile(resolvedSource.key);
        // The clamp caps every size at 0.30, this fallback included. A missing profile therefore
        // gives 0.30 * 0.78..1.16.
        float base = profile == null ? 0.34F : (float) profile.size;
        return Mth.clamp(base, 0.00F, 0.30F) * (0.78F + random.nextFloat() * 0.38F);
    }

    private static float randomCentered(RandomSource random, float scale) {
        // Uniform in [-scale/2, scale/2).
        return (random.nextFloat() - 0.5F) * scale;
    }

    private static int lensFlarePiece(double pieceCode) {
        // Rounding then clamping keeps any code, NaN included, a valid index into the seven size
        // multipliers. For example, 2.6 gives 3, -1 gives 0 and 9 gives 6.
        return Mth.clamp((int) Math.round(pieceCode), 0, 6);
    }

    private static float lensFlareRoll(int piece, double screenAngle) {
        // Flare pieces 5 and 6 are rolled a quarter turn back from the screen angle. Every other
        // piece stays unrotated.
        if (piece == 5) {
            return (float) (screenAngle - Math.PI / 2.0D);
        }
        if (piece == 6) {
            return (float) (screenAngle - Math.PI / 2.0D);
        }
        return 0.0F;
    }

    private static float smooth(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        // Smoothstep, 3t² - 2t³ on input clamped to 0..1. For example, 0.25 gives 0.15625 and 0.5
        // gives 0.5.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private record LightRayProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LightRayParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record DistantLightRayProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new DistantLightRayParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record LensFlareProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LensFlareParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record WindGustProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new WindGustParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record FireflyProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new FireflyParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record PollenProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new PollenParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record WaterPollenProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new WaterPollenParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record BirdProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            // The bird family is carried in the vertical velocity. A missing species returns null,
            // so no particle is created.
            int family = BirdParticle.birdFamilyFromVelocity(velocityY);
            ShinePackManager.BirdSpecies species = ShinePackManager.birdSpecies(family);
            return species == null ? null : new BirdParticle(level, x, y, z, velocityX, velocityY, velocityZ, family, species, random);
        }
    }

    private record ButterflyProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new ButterflyParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record GooseProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new GooseParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    /**
     * The colour flag and last variant index are passed through unchanged to each leaf particle.
     */
    private record LeafProvider(SpriteSet sprites, boolean preserveTextureColor, int variantLastIndex) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LeafParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, preserveTextureColor, variantLastIndex);
        }
    }

    private record LeafGustProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LeafGustParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    private record FallingLeafProvider(SpriteSet sprites, boolean preserveTextureColor, int variantLastIndex, FallingLeafSource source) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new FallingLeafParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, preserveTextureColor, variantLastIndex, source);
        }
    }

    private record LeafWaterSplashProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LeafWaterSplashParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

}
