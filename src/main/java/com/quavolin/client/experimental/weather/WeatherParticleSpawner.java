/*
 * Spawns client-side weather particles around the local player each tick: falling snow while it
 * rains in snowy biomes, passive snow in biomes listed in the config, dust in desert and badlands
 * biomes, and storm particles in the Nether. tick gates everything on the config and a global
 * particle cap, then hands each active kind to its own tick method, which adds a per-tick rate to
 * a fractional accumulator and spends whole units by calling a try-spawn method that samples
 * random positions near the player. The four accumulators and the last level identity are static
 * state kept across ticks and cleared when the level changes, when a kind goes inactive, or when
 * the client has no level or player. Every particle uses the same particle type and is told apart
 * by the x-speed argument.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class WeatherParticleSpawner {
   // Passed as the particle's x speed to mark which kind of weather particle it is.
   static final double DUST_MARKER = 2.0D;
   /**
    * trySpawnNetherStorm passes the literal 4.0, equal to this value.
    */
   static final double NETHER_STORM_MARKER = 4.0D;
   /**
    * trySpawnPassiveSnow passes the literal 6.0, equal to this value.
    */
   static final double PASSIVE_SNOW_MARKER = 6.0D;
   /**
    * One random source shared by every sampling step in this class.
    */
   private static final RandomSource RANDOM = RandomSource.create();
   /**
    * Equals the 14 samples that trySpawn, trySpawnNetherStorm and trySpawnPassiveSnow each take
    * per call; those loops use the literal.
    */
   private static final int MAX_SPAWN_ATTEMPTS = 14;
   /**
    * Equals the 48 samples trySpawnDust takes per call, written there as a literal.
    */
   private static final int MAX_DUST_SPAWN_ATTEMPTS = 48;
   /**
    * Each accumulator carries fractional spawns between ticks: at 0.4 per tick it reads 0.4, 0.8,
    * 1.2, spawns one and keeps 0.2, so low rates still produce particles.
    */
   private static double snowAccumulator = 0.0D;
   private static double passiveSnowAccumulator = 0.0D;
   private static double dustAccumulator = 0.0D;
   private static double netherStormAccumulator = 0.0D;
   /**
    * Identity hash of the last ClientLevel seen; 0 after reset.
    */
   private static int lastLevelIdentity = 0;

   private WeatherParticleSpawner() {
   }

   /**
    * Entry point called once per client tick; does nothing while the game is paused, so
    * accumulators hold their values.
    */
   public static void tick(Minecraft minecraft) {
      if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
         // Missing client pieces clear the level identity and the live particle count as well as
         // the accumulators.
         reset();
      } else if (!minecraft.isPaused()) {
         ClientLevel level = minecraft.level;
         // A different ClientLevel object gives a different identity hash, which clears all
         // accumulators and the active count so totals from the old level do not hold back the
         // cap.
         int levelIdentity = System.identityHashCode(level);
         if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            snowAccumulator = 0.0D;
            passiveSnowAccumulator = 0.0D;
            dustAccumulator = 0.0D;
            netherStormAccumulator = 0.0D;
            WeatherParticle.resetActiveCount();
         }

         ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
         if (config != null && config.enabled && config.weatherParticlesEnabled) {
            // A cap of zero turns spawning off; any value is held to 0..6000.
            int cap = Mth.clamp(config.weatherParticleCap, 0, 6000);
            if (cap <= 0 || WeatherParticle.activeCount() >= cap) {
               // At the cap the accumulators are trimmed to at most 1 rather than zeroed, so
               // spawning resumes as soon as room opens without a burst of backlog.
               snowAccumulator = Math.min(snowAccumulator, 1.0D);
               passiveSnowAccumulator = Math.min(passiveSnowAccumulator, 1.0D);
               dustAccumulator = Math.min(dustAccumulator, 1.0D);
               netherStormAccumulator = Math.min(netherStormAccumulator, 1.0D);
               return;
            }

            LocalPlayer player = minecraft.player;
            BlockPos playerPos = player.blockPosition();
            // The biome at the player's block decides which kinds run this tick; the try-spawn
            // methods then recheck the biome at each sampled position.
            String biomeId = biomeId(level, playerPos);
            float rain = ShineWeatherInterop.rain(level);
            // Snow needs rain above 0.02 as well as a snowy biome.
            boolean snowActive = config.weatherSnowParticlesEnabled && rain > 0.02F && isSnowBiome(level, playerPos, biomeId);
            boolean passiveSnowActive = config.weatherPassiveSnowEnabled && isPassiveSnowBiome(config, biomeId);
            boolean dustActive = config.weatherDustParticlesEnabled && isDustBiome(biomeId);
            if (snowActive) {
               tickSnow(level, player, config, rain, cap);
            } else {
               snowAccumulator = 0.0D;
            }

            if (passiveSnowActive) {
               tickPassiveSnow(level, player, config, cap);
            } else {
               passiveSnowAccumulator = 0.0D;
            }

            if (dustActive) {
               tickDust(level, player, config, cap);
            } else {
               dustAccumulator = 0.0D;
            }

            // Nether storm does not depend on biome, only on an intensity above 0.01.
            float netherStorm = NetherStormController.intensity(level);
            if (config.netherStormParticlesEnabled && netherStorm > 0.01F) {
               tickNetherStorm(level, player, config, netherStorm, cap);
            } else {
               netherStormAccumulator = 0.0D;
            }
         } else {
            // With the feature off only the accumulators are cleared; the level identity and
            // active count are kept.
            resetAccumulators();
         }
      }
   }

   /**
    * Rain plus 0.65 of thunder, held to 0..1: rain 0.8 and thunder 0.5 give 1.125, clamped to 1.0;
    * a null level gives 0.
    */
   static float weatherAmount(ClientLevel level) {
      return level == null ? 0.0F : Mth.clamp(ShineWeatherInterop.rain(level) + ShineWeatherInterop.thunder(level) * 0.65F, 0.0F, 1.0F);
   }

   /**
    * Reads the overworld clock even when the level is another dimension.
    */
   static float nightAmount(ClientLevel level) {
      return level == null ? 0.0F : nightFactor(level.getOverworldClockTime());
   }

   /**
    * Rate is 0.75 × density × rain. Density 4 with full rain gives 3 per tick, a per-tick limit of
    * min(42, ceil(2 + 12)) = 14, and an accumulator ceiling of 28.
    */
   private static void tickSnow(ClientLevel level, LocalPlayer player, ExperimentalConfig config, float rain, int cap) {
      double density = Mth.clamp(config.weatherSnowDensity, 0.0D, 40.0D);
      if (density <= 0.0D) {
         snowAccumulator = 0.0D;
      } else {
         double perTick = 0.75D * density * rain;
         int maxThisTick = Math.min(42, Math.max(2, (int)Math.ceil(2.0D + density * 3.0D)));
         // Capping the backlog at twice the per-tick limit stops a long stall from turning into a
         // flood later.
         snowAccumulator = Math.min((double)maxThisTick * 2.0D, snowAccumulator + perTick);

         for(int spawned = 0; snowAccumulator >= 1.0D && spawned < maxThisTick && WeatherParticle.activeCount() < cap; ++spawned) {
            if (!trySpawn(level, player, config, false)) {
               // A failed call means all 14 samples were rejected; it costs 0.35 and ends the
               // tick, so a hopeless area drains the accumulator instead of retrying every tick.
               snowAccumulator = Math.max(0.0D, snowAccumulator - 0.35D);
               return;
            }

            --snowAccumulator;
         }

      }
   }

   /**
    * Runs without rain; limited by the global cap and by its own cap on live passive-snow
    * particles. Density 10 gives 4.5 per tick and a per-tick limit of min(36, ceil(2 + 15)) = 17.
    */
   private static void tickPassiveSnow(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int globalCap) {
      double density = Mth.clamp(config.weatherPassiveSnowDensity, 0.0D, 40.0D);
      int particleCap = Mth.clamp(config.weatherPassiveSnowParticleCap, 0, 6000);
      if (density <= 0.0D || particleCap <= 0) {
         passiveSnowAccumulator = 0.0D;
      } else {
         double perTick = 0.45D * density;
         int maxThisTick = Math.min(36, Math.max(2, (int)Math.ceil(2.0D + density * 1.5D)));
         passiveSnowAccumulator = Math.min((double)maxThisTick * 2.0D, passiveSnowAccumulator + perTick);

         for(int spawned = 0; passiveSnowAccumulator >= 1.0D && spawned < maxThisTick && WeatherParticle.activeCount() < globalCap && WeatherParticle.passiveSnowActiveCount() < particleCap; ++spawned) {
            if (!trySpawnPassiveSnow(level, player, config)) {
               passiveSnowAccumulator = Math.max(0.0D, passiveSnowAccumulator - 0.35D);
               return;
            }

            --passiveSnowAccumulator;
         }

      }
   }

   /**
    * Unlike the other kinds, a miss does not end the tick: up to maxMisses failures are allowed,
    * each costing 0.25. Density 5 gives 12 per tick, a limit of min(128, ceil(38)) = 38 and
    * min(32, max(6, 9)) = 9 allowed misses.
    */
   private static void tickDust(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int cap) {
      double density = dustDensity(config, level);
      if (density <= 0.0D) {
         dustAccumulator = 0.0D;
      } else {
         // Boosted density can pass 40, so the scale stops at 1; density 5 gives 0.125.
         double densityScale = Mth.clamp(density / 40.0D, 0.0D, 1.0D);
         double perTick = 2.4D * density;
         int maxThisTick = Math.min(128, Math.max(2, (int)Math.ceil(3.0D + density * 7.0D)));
         dustAccumulator = Math.min((double)maxThisTick * 2.0D, dustAccumulator + perTick);

         int spawned = 0;
         int misses = 0;
         int maxMisses = Math.min(32, Math.max(6, maxThisTick / 4));
         while (dustAccumulator >= 1.0D && spawned < maxThisTick && misses < maxMisses && WeatherParticle.activeCount() < cap) {
            if (trySpawnDust(level, player, config, densityScale)) {
               ++spawned;
               --dustAccumulator;
               continue;
            }

            ++misses;
            dustAccumulator = Math.max(0.0D, dustAccumulator - 0.25D);
         }

      }
   }

   /**
    * Rate is 2.8 × density × intensity with at least 3 spawns allowed per tick; density 5 at
    * intensity 0.5 gives 7 per tick and a limit of min(128, ceil(39)) = 39.
    */
   private static void tickNetherStorm(ClientLevel level, LocalPlayer player, ExperimentalConfig config, float intensity, int cap) {
      double density = Mth.clamp(config.netherStormParticleDensity, 0.0D, 40.0D);
      if (density <= 0.0D) {
         netherStormAccumulator = 0.0D;
      } else {
         double perTick = 2.8D * density * (double)intensity;
         int maxThisTick = Math.min(128, Math.max(3, (int)Math.ceil(4.0D + density * 7.0D)));
         netherStormAccumulator = Math.min((double)maxThisTick * 2.0D, netherStormAccumulator + perTick);

         for(int spawned = 0; netherStormAccumulator >= 1.0D && spawned < maxThisTick && WeatherParticle.activeCount() < cap; ++spawned) {
            if (!trySpawnNetherStorm(level, player, config)) {
               netherStormAccumulator = Math.max(0.0D, netherStormAccumulator - 0.35D);
               return;
            }

            --netherStormAccumulator;
         }

      }
   }

   /**
    * Samples up to 14 columns in a disc around the player and spawns one particle in the first
    * column that passes every check; tickSnow calls it with dust false.
    */
   private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config, boolean dust) {
      double spawnRange = Mth.clamp(dust ? config.weatherDustSpawnRange : config.weatherSnowSpawnRange, 4.0D, 96.0D);
      double centerX = player.getX();
      double centerZ = player.getZ();
      Vec3 movement = player.getDeltaMovement();
      double horizontalSpeed = movement.horizontalDistance();
      if (horizontalSpeed > 0.05D) {
         // The disc is shifted along the direction of motion so particles appear where the player
         // is heading: range 32 at speed 0.5 gives a lead of 32 × 0.225 = 7.2 blocks; the 0.38
         // limit is reached near speed 0.84.
         double lead = spawnRange * Mth.clamp(horizontalSpeed * 0.45D, 0.0D, 0.38D);
         centerX += movement.x / horizontalSpeed * lead;
         centerZ += movement.z / horizontalSpeed * lead;
      }

      int cameraY = Mth.floor(player.getEyeY());
      double verticalRange = dust ? Mth.clamp(spawnRange * 0.35D, 5.0D, 18.0D) : Mth.clamp(config.weatherSnowSpawnHeight, 2.0D, 64.0D);

      for(int attempt = 0; attempt < 14; ++attempt) {
         // The square root of a uniform value spreads samples evenly over the disc's area; without
         // it they would crowd the centre.
         double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
         double theta = RANDOM.nextDouble() * 3.141592653589793D * 2.0D;
         int x = Mth.floor(centerX + Math.cos(theta) * radius);
         int z = Mth.floor(centerZ + Math.sin(theta) * radius);
         int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
         // Columns whose top sits at the world floor or roof are skipped.
         if (surfaceY <= level.getMinY() + 1 || surfaceY >= level.getMaxY() - 2) {
            continue;
         }
         // Skips surfaces well above the camera and ones more than 1.65 vertical ranges below it,
         // such as a cliff top overhead or a deep valley.
         if (surfaceY > (double)cameraY + verticalRange + 2.0D) {
            continue;
         }
         if (surfaceY < (double)cameraY - verticalRange * 1.65D) {
            continue;
         }

         // Biome and sky are tested at the surface or the camera height, whichever is higher.
         BlockPos weatherPos = new BlockPos(x, Math.max(surfaceY, cameraY), z);
         String biomeId = biomeId(level, weatherPos);
         if (dust ? !isDustBiome(biomeId) : !isSnowBiome(level, weatherPos, biomeId)) {
            continue;
         }

         if (!level.canSeeSky(weatherPos)) {
            continue;
         }

         double spawnY;
         if (dust) {
            spawnY = (double)surfaceY + 0.45D + RANDOM.nextDouble() * Math.max(2.0D, verticalRange * 0.7D);
         } else {
            // Snow starts at least 6 blocks above the surface and 0.45 ranges above the eye.
            // Surface 64, eye 70, height 20 gives lower = max(70, 79) = 79, upper = max(82,
            // max(84, 90)) = 90, so Y falls in 79..90.
            double lower = Math.max((double)surfaceY + 6.0D, player.getEyeY() + verticalRange * 0.45D);
            double upper = Math.max(lower + 3.0D, Math.max((double)surfaceY + verticalRange, player.getEyeY() + verticalRange));
            spawnY = lower + RANDOM.nextDouble() * (upper - lower);
         }

         if (spawnY > (double)level.getMaxY() - 1.0D) {
            continue;
         }

         // Keeping 0.08 from each block edge places the particle inside the chosen column.
         double spawnX = (double)x + 0.08D + RANDOM.nextDouble() * 0.84D;
         double spawnZ = (double)z + 0.08D + RANDOM.nextDouble() * 0.84D;
         BlockState state = level.getBlockState(BlockPos.containing(spawnX, spawnY, spawnZ));
         // Spawns only where the block is air or replaceable, so particles do not start inside
         // solid blocks.
         if (state.isAir() || state.canBeReplaced()) {
            level.addParticle(BloomMod.WEATHER_PARTICLE, spawnX, spawnY, spawnZ, dust ? 2.0D : 0.0D, 0.0D, 0.0D);
            return true;
         }
      }

      return false;
   }

   /**
    * Mixes samples ahead of the view direction with samples in a disc around the moving centre,
    * returning true on the first position that is in a dust biome and open to the sky.
    */
   private static boolean trySpawnDust(ClientLevel level, LocalPlayer player, ExperimentalConfig config, double densityScale) {
      double spawnRange = Mth.clamp(config.weatherDustSpawnRange, 4.0D, 96.0D);
      double centerX = player.getX();
      double centerZ = player.getZ();
      Vec3 movement = player.getDeltaMovement();
      double horizontalSpeed = movement.horizontalDistance();
      if (horizontalSpeed > 0.05D) {
         double lead = spawnRange * Mth.clamp(horizontalSpeed * 0.45D, 0.0D, 0.38D);
         centerX += movement.x / horizontalSpeed * lead;
         centerZ += movement.z / horizontalSpeed * lead;
      }

      Vec3 view = player.getViewVector(1.0F);
      double viewHorizontal = Math.sqrt(view.x * view.x + view.z * view.z);
      // Looking straight up or down leaves no horizontal view direction, so only disc sampling is
      // used.
      double viewX = viewHorizontal > 1.0E-4D ? view.x / viewHorizontal : 0.0D;
      double viewZ = viewHorizontal > 1.0E-4D ? view.z / viewHorizontal : 0.0D;
      // The side vector is the horizontal view turned 90 degrees, for spreading forward samples
      // sideways.
      double sideX = -viewZ;
      double sideZ = viewX;
      // Forward sampling runs from 45% of attempts at scale 0 to 80% at scale 1.
      double forwardSampleChance = 0.45D + densityScale * 0.35D;
      double verticalRange = Mth.clamp(spawnRange * (0.35D + densityScale * 0.08D), 4.5D, 16.0D);
      double centerY = player.getEyeY() + 0.45D;
      for (int attempt = 0; attempt < 48; ++attempt) {
         double spawnX;
         double spawnZ;
         if (viewHorizontal > 1.0E-4D && RANDOM.nextDouble() < forwardSampleChance) {
            // At scale 0.5 a forward sample lands 0.12 to 0.80 of the range ahead and up to 0.33
            // of the range to either side.
            double forward = spawnRange * (0.12D + RANDOM.nextDouble() * (0.58D + densityScale * 0.20D));
            double side = randomCentered(spawnRange * (0.26D + (1.0D - densityScale) * 0.14D));
            spawnX = centerX + viewX * forward + sideX * side;
            spawnZ = centerZ + viewZ * forward + sideZ * side;
         } else {
            // An exponent above 1 draws samples toward the centre, more strongly as density rises:
            // 1.15 at scale 0, 2.5 at scale 1.
            double radius = Math.pow(RANDOM.nextDouble(), 1.15D + densityScale * 1.35D) * spawnRange;
            double theta = RANDOM.nextDouble() * 3.141592653589793D * 2.0D;
            spawnX = centerX + Math.cos(theta) * radius;
            spawnZ = centerZ + Math.sin(theta) * radius;
         }
         double spawnY = centerY + randomCentered(verticalRange * 0.5D);
         // Held inside the build height so position lookups stay in range.
         spawnY = Mth.clamp(spawnY, (double)level.getMinY() + 1.0D, (double)level.getMaxY() - 2.0D);

         BlockPos pos = BlockPos.containing(spawnX, spawnY, spawnZ);
         if (isDustBiome(biomeId(level, pos)) && isDustAir(level, pos)) {
            level.addParticle(BloomMod.WEATHER_PARTICLE, spawnX, spawnY, spawnZ, 2.0D, 0.0D, 0.0D);
            return true;
         }
      }

      return false;
   }

   /**
    * Uniform value in [-scale, scale).
    */
   private static double randomCentered(double scale) {
      return (RANDOM.nextDouble() * 2.0D - 1.0D) * scale;
   }

   /**
    * Samples a disc around the moving centre, from 2 blocks above the eye up to one vertical range
    * higher; outside the Nether the first in-range sample returns false, so nothing spawns.
    */
   private static boolean trySpawnNetherStorm(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
      double spawnRange = Mth.clamp(config.netherStormParticleSpawnRange, 4.0D, 96.0D);
      double centerX = player.getX();
      double centerY = player.getEyeY() + 2.0D;
      double centerZ = player.getZ();
      Vec3 movement = player.getDeltaMovement();
      double horizontalSpeed = movement.horizontalDistance();
      if (horizontalSpeed > 0.05D) {
         // Smaller lead than snow: factor 0.30 capped at 0.28 of the range.
         double lead = spawnRange * Mth.clamp(horizontalSpeed * 0.30D, 0.0D, 0.28D);
         centerX += movement.x / horizontalSpeed * lead;
         centerZ += movement.z / horizontalSpeed * lead;
      }

      double verticalRange = Mth.clamp(spawnRange * 0.45D, 5.0D, 22.0D);
      for (int attempt = 0; attempt < 14; ++attempt) {
         double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
         double theta = RANDOM.nextDouble() * 3.141592653589793D * 2.0D;
         double spawnX = centerX + Math.cos(theta) * radius;
         double spawnZ = centerZ + Math.sin(theta) * radius;
         double spawnY = centerY + RANDOM.nextDouble() * verticalRange;
         if (spawnY > (double)level.getMaxY() - 1.0D || spawnY < (double)level.getMinY() + 1.0D) {
            continue;
         }

         BlockPos pos = BlockPos.containing(spawnX, spawnY, spawnZ);
         if (!level.dimension().equals(Level.NETHER)) {
            return false;
         }

         BlockState state = level.getBlockState(pos);
         if (state.isAir() || state.canBeReplaced()) {
            level.addParticle(BloomMod.WEATHER_PARTICLE, spawnX, spawnY, spawnZ, 4.0D, 0.0D, 0.0D);
            return true;
         }
      }

      return false;
   }

   /**
    * Samples a disc around the moving centre and a height band from 0.18 × height below the eye to
    * one height above it: height 20 gives eye − 3.6 to eye + 20.
    */
   private static boolean trySpawnPassiveSnow(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
      double spawnRange = Mth.clamp(config.weatherPassiveSnowSpawnRange, 4.0D, 96.0D);
      double spawnHeight = Mth.clamp(config.weatherPassiveSnowSpawnHeight, 2.0D, 64.0D);
      double centerX = player.getX();
      double centerZ = player.getZ();
      Vec3 movement = player.getDeltaMovement();
      double horizontalSpeed = movement.horizontalDistance();
      if (horizontalSpeed > 0.05D) {
         double lead = spawnRange * Mth.clamp(horizontalSpeed * 0.35D, 0.0D, 0.30D);
         centerX += movement.x / horizontalSpeed * lead;
         centerZ += movement.z / horizontalSpeed * lead;
      }

      for (int attempt = 0; attempt < 14; ++attempt) {
         double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
         double theta = RANDOM.nextDouble() * 3.141592653589793D * 2.0D;
         double spawnX = centerX + Math.cos(theta) * radius;
         double spawnZ = centerZ + Math.sin(theta) * radius;
         double spawnY = player.getEyeY() - spawnHeight * 0.18D + RANDOM.nextDouble() * spawnHeight * 1.18D;
         spawnY = Mth.clamp(spawnY, (double)level.getMinY() + 1.0D, (double)level.getMaxY() - 2.0D);

         BlockPos pos = BlockPos.containing(spawnX, spawnY, spawnZ);
         if (!isPassiveSnowBiome(config, biomeId(level, pos))) {
            continue;
         }

         BlockState state = level.getBlockState(pos);
         // The cell must be air or replaceable, hold no fluid, and see the sky or have sky light
         // of at least 10.
         if ((state.isAir() || state.canBeReplaced()) && state.getFluidState().isEmpty()) {
            if (level.canSeeSky(pos) || level.getBrightness(LightLayer.SKY, pos) >= 10) {
               level.addParticle(BloomMod.WEATHER_PARTICLE, spawnX, spawnY, spawnZ, 6.0D, 0.0D, 0.0D);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Blends day and night density by nightAmount, then scales by rain and thunder boosts: day 4,
    * night 10 at half night gives 7; rain 1 with boost 2 and no thunder gives 7 × 3 = 21.
    */
   private static double dustDensity(ExperimentalConfig config, ClientLevel level) {
      double dayBase = Mth.clamp(config.weatherDustDensity, 0.0D, 40.0D);
      double nightBase = Mth.clamp(config.weatherDustNightDensity, 0.0D, 40.0D);
      double night = nightAmount(level);
      double base = dayBase + (nightBase - dayBase) * night;
      if (base <= 0.0D) {
         return 0.0D;
      } else {
         double rain = ShineWeatherInterop.rain(level);
         double thunder = ShineWeatherInterop.thunder(level);
         double weatherBoost = Mth.clamp(config.weatherDustWeatherDensityBoost, 0.0D, 120.0D);
         double stormBoost = Mth.clamp(config.weatherDustStormDensityBoost, 0.0D, 120.0D);
         return base * (1.0D + rain * weatherBoost + thunder * stormBoost);
      }
   }

   /**
    * 0 by day, rising from 11500 to 13000, 1 through 23000, then falling to 0 by 24000; floorMod
    * keeps negative times in 0..23999.
    */
   private static float nightFactor(long dayTime) {
      long wrapped = Math.floorMod(dayTime, 24000L);
      if (wrapped >= 13000L && wrapped <= 23000L) {
         return 1.0F;
      } else if (wrapped >= 11500L && wrapped < 13000L) {
         return smoothstep(11500.0F, 13000.0F, (float)wrapped);
      } else {
         return wrapped > 23000L ? 1.0F - smoothstep(23000.0F, 24000.0F, (float)wrapped) : 0.0F;
      }
   }

   /**
    * Smooth 0-to-1 curve: t 0.5 gives 0.5, t 0.25 gives 0.15625; equal or reversed edges become a
    * hard step.
    */
   private static float smoothstep(float edge0, float edge1, float value) {
      if (edge1 <= edge0) {
         return value >= edge1 ? 1.0F : 0.0F;
      } else {
         float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
         return t * t * (3.0F - 2.0F * t);
      }
   }

   /**
    * Cherry grove is always excluded; otherwise snowy precipitation at the given position
    * qualifies, and failing that a biome name match.
    */
   private static boolean isSnowBiome(ClientLevel level, BlockPos pos, String biomeId) {
      if ("minecraft:cherry_grove".equals(biomeId)) {
         return false;
      } else {
         Biome biome = (Biome)level.getBiome(pos).value();
         if (biome.hasPrecipitation() && biome.getPrecipitationAt(pos, level.getSeaLevel()) == Biome.Precipitation.SNOW) {
            return true;
         } else {
            return biomeId.contains("snow") || biomeId.contains("frozen") || biomeId.contains("ice") || "minecraft:grove".equals(biomeId) || biomeId.contains("jagged_peaks") || biomeId.contains("frozen_peaks");
         }
      }
   }

   /**
    * Matches by substring, so any namespace's desert or badlands biome qualifies.
    */
   private static boolean isDustBiome(String biomeId) {
      return biomeId.contains("desert") || biomeId.contains("badlands");
   }

   /**
    * Exact id match against the configured list; a null or empty list matches nothing.
    */
   private static boolean isPassiveSnowBiome(ExperimentalConfig config, String biomeId) {
      return config.weatherPassiveSnowBiomeIds != null && !config.weatherPassiveSnowBiomeIds.isEmpty() && config.weatherPassiveSnowBiomeIds.contains(biomeId);
   }

   private static boolean isDustAir(ClientLevel level, BlockPos pos) {
      BlockState state = level.getBlockState(pos);
      if ((state.isAir() || state.canBeReplaced()) && state.getFluidState().isEmpty()) {
         return level.canSeeSky(pos) || level.getBrightness(LightLayer.SKY, pos) >= 10;
      } else {
         return false;
      }
   }

   /**
    * A biome without a registry key is treated as plains, which no name check here counts as snowy
    * or dusty.
    */
   private static String biomeId(ClientLevel level, BlockPos pos) {
      return level.getBiome(pos).unwrapKey().map((key) -> {
         return key.identifier().toString();
      }).orElse("minecraft:plains");
   }

   private static void resetAccumulators() {
      snowAccumulator = 0.0D;
      passiveSnowAccumulator = 0.0D;
      dustAccumulator = 0.0D;
      netherStormAccumulator = 0.0D;
   }

   /**
    * Full reset for when the client has no level or player: the next level seen is always treated
    * as new.
    */
   private static void reset() {
      lastLevelIdentity = 0;
      resetAccumulators();
      WeatherParticle.resetActiveCount();
   }
}
