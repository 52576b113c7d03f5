/*
 * Adds extra particles around vanilla lanterns and torches when given a block's animate-tick
 * arguments. onAnimateTick filters by config toggles, distance to the player, the minecraft
 * namespace and the palette variant toggles, then sends lanterns to spawnLantern and torches to
 * spawnTorch. Each spawner turns a clamped density into a whole number of events with
 * sampledEvents and emits a fixed count of particles per event. Emission stops early once
 * LanternTorchParticle.activeCount() reaches the configured cap. Both spawners read every tuning
 * value from the same config snapshot and clamp it before use.
 */
package com.quavolin.client.experimental.lanterntorch;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class LanternTorchParticleSpawner {
    private LanternTorchParticleSpawner() {
    }

    public static void onAnimateTick(ClientLevel world, BlockState state, BlockPos pos, RandomSource random) {
        var cfg = ExperimentalConfigManager.fastConfig();
        // Any null argument, a missing config, or the master or lantern/torch toggle being off
        // ends the call before anything else is read.
        if (world == null || state == null || pos == null || random == null || cfg == null || !cfg.enabled || !cfg.lanternTorchParticlesEnabled) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }

        // The range is clamped to 4..48 blocks and compared squared against the squared distance
        // to the block centre, so no square root is taken; range 16 allows up to 256.
        double range = Mth.clamp(cfg.lanternTorchParticleRange, 4.0D, 48.0D);
        if (client.player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > range * range) {
            return;
        }

        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Only blocks in the minecraft namespace qualify, so modded blocks with matching paths are
        // ignored.
        if (id == null || !"minecraft".equals(id.getNamespace())) {
            return;
        }

        String path = id.getPath();
        // The palette is worked out before the shape checks, so the soul and copper toggles
        // suppress lanterns and torches alike.
        LanternTorchParticle.Palette palette = palette(path);
        if (palette == LanternTorchParticle.Palette.SOUL && !cfg.lanternTorchSoulVariantsEnabled) {
            return;
        }
        if (palette == LanternTorchParticle.Palette.COPPER && !cfg.lanternTorchCopperVariantsEnabled) {
            return;
        }

        // Lanterns are handled first and always return, so a lantern path never falls through to
        // the torch checks.
        if (isLantern(path)) {
            if (cfg.lanternParticlesEnabled) {
                spawnLantern(world, pos, palette, cfg, random);
            }
            return;
        }

        boolean wall = isWallTorch(path);
        // A wall torch needs both the torch toggle and the wall-torch toggle; a standing torch
        // needs only the first.
        if (isTorch(path) && cfg.torchParticlesEnabled && (!wall || cfg.wallTorchParticlesEnabled)) {
            spawnTorch(world, state, pos, wall, palette, cfg, random);
        }
    }

    private static void spawnLantern(ClientLevel world, BlockPos pos, LanternTorchParticle.Palette palette, ExperimentalConfig cfg, RandomSource random) {
        double density = Mth.clamp(cfg.lanternParticleDensity, 0.0D, 4.0D);
        int events = sampledEvents(density, random);
        if (events <= 0) {
            return;
        }

        int count = Mth.clamp(cfg.lanternParticlesPerEvent, 1, 12);
        double radius = Mth.clamp(cfg.lanternParticleSpawnRadius, 0.0D, 0.75D);
        double height = Mth.clamp(cfg.lanternParticleSpawnHeight, 0.0D, 1.0D);
        double drift = Mth.clamp(cfg.lanternParticleDriftSpeed, 0.0D, 0.15D);
        double rise = Mth.clamp(cfg.lanternParticleRiseSpeed, 0.0D, 0.15D);
        var type = particleType(LanternTorchParticle.Kind.LANTERN, palette);
        int limit = Mth.clamp(cfg.lanternTorchParticleCap, 0, 1000);

        // The bound is events times count, at most 4 × 12 = 48. The cap is checked before every
        // particle, so a cap of 0 spawns nothing and a burst can stop partway.
        for (int event = 0; event < events * count && LanternTorchParticle.activeCount() < limit; event++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Taking the square root of the random value spreads points evenly over the disc's
            // area instead of bunching them at the centre.
            double dist = Math.sqrt(random.nextDouble()) * radius;
            double x = pos.getX() + 0.5D + Math.cos(angle) * dist;
            // Particles start between 0.10 and 0.10 + height above the block's floor.
            double y = pos.getY() + 0.10D + random.nextDouble() * height;
            double z = pos.getZ() + 0.5D + Math.sin(angle) * dist;
            double va = random.nextDouble() * Math.PI * 2.0D;
            double speed = random.nextDouble() * drift;
            double vx = Math.cos(va) * speed;
            // Vertical speed varies between 75% and 125% of the configured rise.
            double vy = rise * (0.75D + random.nextDouble() * 0.5D);
            double vz = Math.sin(va) * speed;
            world.addParticle(type, x, y, z, vx, vy, vz);
        }
    }

    private static void spawnTorch(ClientLevel world, BlockState state, BlockPos pos, boolean wall, LanternTorchParticle.Palette palette, ExperimentalConfig cfg, RandomSource random) {
        double density = Mth.clamp(cfg.torchParticleDensity, 0.0D, 4.0D);
        // Torch density is scaled by 0.52: density 1.0 gives one event 52% of the time, and the
        // maximum 4.0 gives 2.08, so 2 or 3 events.
        int events = sampledEvents(density * 0.52D, random);
        if (events <= 0) {
            return;
        }

        int count = Mth.clamp(cfg.torchParticlesPerEvent, 1, 12);
        double radius = Mth.clamp(cfg.torchParticleSpawnRadius, 0.0D, 0.75D);
        double rise = Mth.clamp(cfg.torchParticleRiseSpeed, 0.0D, 0.15D);
        double spread = Mth.clamp(cfg.torchParticleSpreadSpeed, 0.0D, 0.15D);
        double baseX = pos.getX() + 0.5D;
        // Wall torches use a slightly lower base height (0.70) than standing torches (0.72).
        double baseY = pos.getY() + (wall ? 0.70D : 0.72D);
        double baseZ = pos.getZ() + 0.5D;
        // The origin moves 0.27 toward the supporting wall, opposite the facing; a north-facing
        // torch gets back = south, so baseZ grows by 0.27.
        if (wall && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction back = state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
            baseX += back.getStepX() * 0.27D;
            baseZ += back.getStepZ() * 0.27D;
        }

        var type = particleType(LanternTorchParticle.Kind.TORCH, palette);
        int limit = Mth.clamp(cfg.lanternTorchParticleCap, 0, 1000);
        for (int event = 0; event < events * count && LanternTorchParticle.activeCount() < limit; event++) {
            // Torch particles spawn in a square of half-width radius and only above the base, up
            // to 0.75 × radius.
            double x = baseX + (random.nextDouble() * 2.0D - 1.0D) * radius;
            double y = baseY + random.nextDouble() * radius * 0.75D;
            double z = baseZ + (random.nextDouble() * 2.0D - 1.0D) * radius;
            double vx = (random.nextDouble() * 2.0D - 1.0D) * spread;
            double vy = rise * (0.75D + random.nextDouble() * 0.5D);
            double vz = (random.nextDouble() * 2.0D - 1.0D) * spread;
            world.addParticle(type, x, y, z, vx, vy, vz);
        }
    }

    /**
     * Gives the integer part of density plus one more with probability equal to the fraction, so
     * the average matches density; 1.3 yields 1, or 2 with 30% chance.
     */
    private static int sampledEvents(double density, RandomSource random) {
        if (density <= 0.0D) {
            return 0;
        }
        int base = Mth.floor(density);
        double fraction = density - base;
        return base + (random.nextDouble() < fraction ? 1 : 0);
    }

    private static boolean isLantern(String path) {
        // Any path ending in copper_lantern counts, alongside the plain and soul lanterns.
        return "lantern".equals(path) || "soul_lantern".equals(path) || path.endsWith("copper_lantern");
    }

    private static boolean isWallTorch(String path) {
        return path.endsWith("wall_torch") && !path.contains("redstone");
    }

    private static boolean isTorch(String path) {
        // Matches paths ending in torch, wall variants included, except those containing redstone
        // or torchflower.
        return (path.endsWith("torch") || path.endsWith("wall_torch")) && !path.contains("redstone") && !path.contains("torchflower");
    }

    /**
     * Soul is checked before copper; any other path, plain lantern and torch included, gets WARM.
     */
    private static LanternTorchParticle.Palette palette(String path) {
        if (path.contains("soul_")) {
            return LanternTorchParticle.Palette.SOUL;
        }
        if (path.contains("copper_")) {
            return LanternTorchParticle.Palette.COPPER;
        }
        return LanternTorchParticle.Palette.WARM;
    }

    /**
     * Maps each of the two kinds and three palettes to one of six particle types held on BloomMod.
     */
    private static SimpleParticleType particleType(LanternTorchParticle.Kind kind, LanternTorchParticle.Palette palette) {
        return switch (kind) {
            case LANTERN -> switch (palette) {
                case WARM -> BloomMod.LANTERN_MOTE_PARTICLE;
                case SOUL -> BloomMod.SOUL_LANTERN_MOTE_PARTICLE;
                case COPPER -> BloomMod.COPPER_LANTERN_MOTE_PARTICLE;
            };
            case TORCH -> switch (palette) {
                case WARM -> BloomMod.TORCH_SPARK_PARTICLE;
                case SOUL -> BloomMod.SOUL_TORCH_SPARK_PARTICLE;
                case COPPER -> BloomMod.COPPER_TORCH_SPARK_PARTICLE;
            };
        };
    }
}
