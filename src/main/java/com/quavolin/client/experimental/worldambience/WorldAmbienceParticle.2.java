package com.quavolin.client.experimental.worldambience;

import com.quavolin.BloomMod;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.desertdust.DesertDustParticle;
import com.quavolin.client.experimental.fogfx.FogFxParticle;
import com.quavolin.client.shinepack.ShinePackManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * All counters, tracking lists and the weather cache are static and shared by every level until
 * resetActiveCount clears them.
 */
public final class WorldAmbienceParticle {
    private static int activeCount;
    private static int activeLeafCount;
    private static int activeFallingLeafCount;
    private static int activeWaterPollenCount;
    private static int activeBirdCount;
    private static int activeButterflyCount;

    /**
     * Each source pairs a string key with a default chance between 0.0 and 1.0; cherry and chorus
     * default to 0.0, and the rest to 1.0.
     */
    private enum FallingLeafSource {
        GENERIC("generic", 1.0),
        CHERRY("cherry", 0.0),
        CHORUS("chorus", 0.0),
        PALE_OAK("pale_oak", 1.0),
        TINTED("tinted", 1.0);

        private final String key;
        private final double defaultWorldStyleChance;

        FallingLeafSource(String key, double defaultWorldStyleChance) {
            this.key = key;
            this.defaultWorldStyleChance = defaultWorldStyleChance;
        }
    }

    private record LightRayProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new LightRayParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    private record DistantLightRayProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new DistantLightRayParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    private record LensFlareProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new LensFlareParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    private record WindGustProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new WindGustParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    private record FireflyProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new FireflyParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    private record PollenProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new PollenParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    private record WaterPollenProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new WaterPollenParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    private record BirdProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            // The bird family is carried in the vertical velocity argument.
            int birdFamily = BirdParticle.birdFamilyFromVelocity(vy);
            ShinePackManager.BirdSpecies species = ShinePackManager.birdSpecies(birdFamily);
            // When the shine pack defines no species for this family, the provider returns null
            // and no particle is spawned.
            if (species == null) {
                return null;
            }
            return new BirdParticle(level, x, y, z, vx, vy, vz, birdFamily, species, random);
        }
    }

    private record ButterflyProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new ButterflyParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    private record GooseProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new GooseParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * Registers one provider per particle type; each type must be registered here before it can be
     * spawned on the client.
     */
    public static void registerFactories() {
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_LIGHT_RAY_PARTICLE, LightRayProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_DISTANT_LIGHT_RAY_PARTICLE, DistantLightRayProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_LENS_FLARE_PARTICLE, LensFlareProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_WIND_GUST_PARTICLE, WindGustProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FIREFLY_PARTICLE, FireflyProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_POLLEN_PARTICLE, PollenProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_WATER_POLLEN_PARTICLE, WaterPollenProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_BIRD_PARTICLE, BirdProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_BUTTERFLY_PARTICLE, ButterflyProvider::new);
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_GOOSE_PARTICLE, GooseProvider::new);
        // Each passive leaf type and its falling counterpart pass the same boolean and int pair,
        // for example cherry uses true and 15 for both. Change them together to keep the pair
        // matched.
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, false, 6));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_PASSIVE_CHERRY_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, true, 15));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_PASSIVE_PALE_OAK_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, false, 6));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_PASSIVE_SPRUCE_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, false, 2));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_PASSIVE_BIRCH_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, false, 1));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_PASSIVE_JUNGLE_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, false, 1));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_PASSIVE_ACACIA_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, false, 1));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_PASSIVE_MANGROVE_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, false, 2));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_PASSIVE_AZALEA_LEAF_PARTICLE,
                sprites -> new LeafProvider(sprites, false, 2));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_LEAF_GUST_PARTICLE, LeafGustProvider::new);
        // The generic leaf and the spruce, birch, jungle, acacia, mangrove and azalea leaves all
        // share FallingLeafSource.GENERIC. Only cherry, chorus, pale oak and tinted have their own
        // source.
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 6, FallingLeafSource.GENERIC));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, true, 15, FallingLeafSource.CHERRY));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_CHORUS_PETAL_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, true, 2, FallingLeafSource.CHORUS));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 6, FallingLeafSource.PALE_OAK));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_TINTED_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 11, FallingLeafSource.TINTED));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_SPRUCE_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 2, FallingLeafSource.GENERIC));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_BIRCH_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 1, FallingLeafSource.GENERIC));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_JUNGLE_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 1, FallingLeafSource.GENERIC));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_ACACIA_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 1, FallingLeafSource.GENERIC));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_MANGROVE_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 2, FallingLeafSource.GENERIC));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_FALLING_AZALEA_LEAF_PARTICLE,
                sprites -> new FallingLeafProvider(sprites, false, 2, FallingLeafSource.GENERIC));
        ParticleProviderRegistry.getInstance()
                .register(BloomMod.WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE, LeafWaterSplashProvider::new);
    }

    public static int activeCount() {
        return activeCount;
    }

    public static int activeLeafCount() {
        return activeLeafCount;
    }

    public static int activeFallingLeafCount() {
        return activeFallingLeafCount;
    }

    public static int activeWaterPollenCount() {
        return activeWaterPollenCount;
    }

    public static int activeBirdCount() {
        return activeBirdCount;
    }

    public static int activeButterflyCount() {
        return activeButterflyCount;
    }

    public static int activeGooseCount() {
        return activeGooseCount;
    }

    public static int activeLightRayCount() {
        return activeLightRayCount;
    }

    public static int activeDistantLightRayCount() {
        return activeDistantLightRayCount;
    }

    public static int birdFamilyCount() {
        return ShinePackManager.birdSpeciesCount();
    }

    /**
     * Compares squared distances, so no square root is needed; a range of 16 compares against 256.
     * Skips null entries, dead particles and birds not counted as active. Returns -1 when no bird
     * is within range.
     */
    public static int nearestBirdFamily(double x, double y, double z, double range) {
        double rangeSquared = range * range;
        int nearestFamily = -1;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = ACTIVE_BIRDS.size() - 1; i >= 0; i--) {
            BirdParticle particle = ACTIVE_BIRDS.get(i);
            if (particle == null || !particle.countedBirdActive || !particle.isAlive()) {
                continue;
            }
            double dx = particle.birdX() - x;
            double dy = particle.birdY() - y;
            double dz = particle.birdZ() - z;
            double distance = dx * dx + dy * dy + dz * dz;
            // The range bound is inclusive. The strict less-than keeps the first bird found on a
            // tie, and since the scan runs backwards, that is the one latest in the list.
            if (distance <= rangeSquared && distance < nearestDistance) {
                nearestDistance = distance;
                nearestFamily = particle.birdFamily;
            }
        }
        return nearestFamily;
    }

    /**
     * Stops at the first bird in range whose family differs from familyToIgnore. Null, dead and
     * uncounted birds never match.
     */
    public static boolean hasOtherBirdFamilyNearby(double x, double y, double z, double range, int familyToIgnore) {
        double rangeSquared = range * range;
        for (int i = ACTIVE_BIRDS.size() - 1; i >= 0; i--) {
            BirdParticle particle = ACTIVE_BIRDS.get(i);
            if (particle == null || !particle.countedBirdActive || !particle.isAlive()
                    || particle.birdFamily == familyToIgnore) {
                continue;
            }
            double dx = particle.birdX() - x;
            double dy = particle.birdY() - y;
            double dz = particle.birdZ() - z;
            if (dx * dx + dy * dy + dz * dz <= rangeSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * This only forgets tracked particles and zeroes the counters; it does not remove anything
     * from the world. It also clears the wing renderers and the weather cache, so no state carries
     * over.
     */
    public static void resetActiveCount() {
        activeCount = 0;
        activeLeafCount = 0;
        activeFallingLeafCount = 0;
        activeWaterPollenCount = 0;
        activeBirdCount = 0;
        activeButterflyCount = 0;
        activeGooseCount = 0;
        activeLightRayCount = 0;
        BirdHingedWingRenderer.reset();
        GooseHingedWingRenderer.reset();
        ButterflyHingedWingRenderer.reset();
        activeDistantLightRayCount = 0;
        ACTIVE_BIRDS.clear();
        ACTIVE_LATE_BUTTERFLIES.clear();
        ACTIVE_GEESE.clear();
        ACTIVE_LATE_LEAVES.clear();
        ACTIVE_LATE_LIGHT_RAYS.clear();
        fallingLeafWeatherLevelIdentity = 0;
        // Long.MIN_VALUE matches no tick a level reports, so the next weather query recomputes
        // instead of reusing the old level's amount.
        fallingLeafWeatherGameTime = Long.MIN_VALUE;
        fallingLeafWeatherAmount = 0.0;
    }

    public static void requestResourceReloadReset() {
        resourceReloadResetPending = true;
    }

    /**
     * Repeated reload requests collapse into one reset here. The flag is cleared before any work,
     * so a request made during the reset is kept for the next call.
     */
    public static void applyPendingResourceReloadReset() {
        if (!resourceReloadResetPending) {
            return;
        }
        resourceReloadResetPending = false;
        // Removal must run before resetActiveCount, because that call empties the lists that name
        // the particles to remove.
        removeTrackedParticles(ACTIVE_BIRDS);
        removeTrackedParticles(ACTIVE_LATE_BUTTERFLIES);
        removeTrackedParticles(ACTIVE_GEESE);
        removeTrackedParticles(ACTIVE_LATE_LEAVES);
        removeTrackedParticles(ACTIVE_LATE_LIGHT_RAYS);
        resetActiveCount();
    }

    /**
     * Null entries in the tracked list are skipped.
     */
    private static void removeTrackedParticles(List<? extends Particle> particles) {
        // Iterate over a copy since removal may modify the tracked list.
        for (Particle particle : new ArrayList<>(particles)) {
            if (particle != null) {
                particle.remove();
            }
        }
    }

    /**
     * Returns the stronger of rain and thunder for this level, each clamped to 0..1, so the result
     * always lies in 0..1. A null level gives 0. For example, rain 0.6 and thunder 0.2 give 0.6.
     * The value is cached, so the weather is read at most once per level per game tick.
     */
    private static double fallingLeafWeatherAmount(ClientLevel level) {
        if (level == null) {
            return 0.0;
        }
        // The identity hash stands in for the level itself, so the cache holds no reference to an
        // old level.
        int levelIdentity = System.identityHashCode(level);
        long gameTime = level.getGameTime();
        // The cached value is reused only when both the level identity and the game tick match. A
        // new level or a new tick recomputes it.
        if (fallingLeafWeatherLevelIdentity == levelIdentity
                && fallingLeafWeatherGameTime == gameTime) {
            return fallingLeafWeatherAmount;
        }
        fallingLeafWeatherLevelIdentity = levelIdentity;
        fallingLeafWeatherGameTime = gameTime;
        fallingLeafWeatherAmount = Math.max(
                Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F),
                Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F));
        return fallingLeafWeatherAmount;
    }

    /**
     * Draw order is fixed: geese, then birds, then the bird depth pass, dust, butterflies, leaves,
     * fog and light rays. Anything drawn later lands over what came before.
     */
    public static void renderLateParticlesAfterClouds(RenderTarget target) {
        // The label passed to beginCpu must match the one passed to endCpu, along with the start
        // time it returned, so the timing is recorded under the right name.
        long gooseStartedAt = ShineFpsDiagnostics.beginCpu("Hinged-wing geese render");
        GooseHingedWingRenderer.renderAfterClouds(target);
        ShineFpsDiagnostics.endCpu("Hinged-wing geese render", gooseStartedAt);
        long birdStartedAt = ShineFpsDiagnostics.beginCpu("Hinged-wing birds render");
        BirdHingedWingRenderer.renderAfterClouds(target);
        ShineFpsDiagnostics.endCpu("Hinged-wing birds render", birdStartedAt);
        renderBirdsAfterClouds(target);
        // The bird depth pass runs only while desert dust or fog particles are active. It comes
        // after both bird renderers and before the dust is drawn.
        if (DesertDustParticle.hasActiveParticles() || FogFxParticle.hasActiveParticles()) {
            BirdHingedWingRenderer.renderDepthAfterClouds(target);
        }
        if (DesertDustParticle.hasActiveParticles()) {
            DesertDustParticle.renderAfterClouds(target);
        }
        renderButterfliesAfterClouds(target);
        renderLeavesAfterClouds(target);
        FogFxParticle.renderAfterClouds(target);
        renderLightRaysAfterClouds(target);
    }

}
