/*
 * Simulates and draws client-side fallen leaves that rest on solid blocks or float on water, react
 * to player contact, landings and wind, and can be handed to a separate falling-leaf system and
 * respawned from it as resting leaves. Resting leaves are indexed in a static grid of one-block
 * cells keyed by packed column coordinates; neighbourhood queries, pile-height estimates and
 * wake-up marking scan this grid and prune stale entries as they meet them. Each tick, the first
 * leaf of a level builds a shared tick state and marks leaves near contacts as awake. Awake leaves
 * then apply pushes, integrate motion against surfaces found by a short downward block scan, and
 * refresh size, fade and tint, while undisturbed leaves sleep. Short-lived kickup leaves are
 * spawned from contacts and receive their source ids through static fields set around the spawn
 * call. Rendering swaps in canopy-shaded color, crop or squish data and a flat rotation only for
 * the duration of extract.
 */
package com.quavolin.client.experimental.leaflitter;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import com.quavolin.client.experimental.render.ExperimentalCanopyShadeTint;
import com.quavolin.client.experimental.render.ExperimentalLeafBlockColorResolver;
import com.quavolin.client.experimental.weather.CustomRainSpawner;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import com.quavolin.client.experimental.worldambience.WorldAmbienceEffectsSpawner;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Single-quad particle with two modes fixed at construction: resting litter, which has maximal
 * lifetime and is tracked in the grid and activeCount, and airborne kickup, which has a short
 * lifetime and is tracked only in activeKickupCount.
 */
public final class LeafLitterParticle extends SingleQuadParticle {
   /**
    * Biome source codes carried in the x velocity of a new resting leaf; sourceBiomeId rounds the
    * value, and only code 1 selects the cherry grove id, otherwise the biome is looked up at the
    * spawn position.
    */
   static final int SOURCE_BIOME_NONE = 0;
   static final int SOURCE_BIOME_CHERRY_GROVE = 1;
   /**
    * Leaf source code meaning none: the z velocity carries a block registry id plus one, so zero
    * or below yields an empty leaf id.
    */
   static final int SOURCE_LEAF_NONE = 0;
   private static final String CHERRY_GROVE_BIOME_ID = "minecraft:cherry_grove";
   /**
    * Straight alpha blending shared by both litter render pipelines.
    */
   private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
   /**
    * Pipeline for airborne kickups and falling leaves, with depth writes on.
    */
   private static final Layer LITTER_LAYER = createLitterLayer("leaf_litter_particle", true);
   /**
    * Pipeline for leaves lying still, with depth writes off; isGroundedRenderLayer lets outside
    * render code recognise it.
    */
   private static final Layer GROUNDED_LITTER_LAYER = createLitterLayer("grounded_leaf_litter_particle", false);
   /**
    * Height a resting leaf sits above the top face of its support; surfaceBelow adds the same
    * 0.026 and leafSurfaceY subtracts it again to find the contact plane.
    */
   private static final float GROUND_OFFSET = 0.026F;
   private static final float WATER_FLOAT_OFFSET = 0.03F;
   private static final float WATER_UNDERSIDE_RENDER_DEPTH = 0.018F;
   private static final float WATER_UNDERSIDE_CAMERA_MARGIN = 0.02F;
   /**
    * How far below the leaf surfaceBelow starts probing, so a leaf lying on a top face still finds
    * the block beneath it: a leaf at 64.026 over a block at 63 probes from floor(63.951) = 63.
    */
   private static final float SUPPORT_PROBE_DEPTH = 0.075F;
   /**
    * Vertical window for landing: a falling leaf within 0.08 of the next surface is snapped onto
    * it, and a resting leaf more than 0.08 above its surface starts falling.
    */
   private static final float LANDING_SNAP_DISTANCE = 0.08F;
   /**
    * A resting leaf sliding onto a column whose surface is more than 0.16 lower treats it as a
    * ledge and falls instead of stepping down.
    */
   private static final float LEDGE_DROP_THRESHOLD = 0.16F;
   /**
    * Fall tuning in applyGravity: configured speed times 1.55 is the base, terminal speed is 2.4
    * times that capped at 0.45, and acceleration is 0.18 times it with a floor of 0.006.
    */
   private static final double FALL_SPEED_MULTIPLIER = 1.55D;
   private static final double FALL_ACCELERATION_MULTIPLIER = 0.18D;
   private static final double LONG_FALL_TERMINAL_MULTIPLIER = 2.4D;
   private static final double MAX_LONG_FALL_TERMINAL_SPEED = 0.45D;
   private static final double GROUND_FRICTION_OFFSET = 0.07D;
   private static final double WATER_PUSH_MULTIPLIER = 1.45D;
   private static final double WATER_REACTION_RADIUS_MULTIPLIER = 1.25D;
   private static final double PLAYER_LEVEL_TOLERANCE = 0.45D;
   private static final double LOCAL_HEIGHT_WEIGHT_RADIUS_MIN = 0.2D;
   /**
    * Per-channel multipliers that darken the tint while wet weather is active or the leaf floats
    * on water.
    */
   private static final float WET_RED_MULTIPLIER = 0.68F;
   private static final float WET_GREEN_MULTIPLIER = 0.7F;
   private static final float WET_BLUE_MULTIPLIER = 0.76F;
   /**
    * Minimum kickup cooldown; spawnKickupLeaves adds 0 to 4 random ticks, giving 7 to 11.
    */
   private static final int KICKUP_COOLDOWN_TICKS = 7;
   /**
    * Highest sprite index in the sprite set; texture family ranges and the clamp in updateTexture
    * stay within 0 to 38.
    */
   private static final int LITTER_SPRITE_LAST_INDEX = 38;
   private static final double KICKUP_MIN_MOVE_SPEED = 0.006D;
   /**
    * Full width of the cone around the horizontal throw direction, so each kickup deviates at most
    * 35 degrees to either side.
    */
   private static final double KICKUP_FORWARD_CONE_RADIANS = Math.toRadians(70.0D);
   /**
    * Grid cells are one block wide, so spatialCell is a floor and each cell is one block column.
    */
   private static final int SPATIAL_CELL_SIZE = 1;
   private static final double LANDING_WAKE_BASE_RADIUS = 1.55D;
   private static final double LANDING_WAKE_LEVEL_TOLERANCE = 0.7D;
   /**
    * Base colors; each particle picks one at random, and tintedPaletteColor shifts it by the
    * resolved profile unless the profile asks for the source leaf color.
    */
   private static final int[] LITTER_COLORS = {7557160, 9331756, 10843700, 11568698, 6833187};
   /**
    * Resting leaves bucketed by packed cell key. Each registered particle stores its cell key and
    * index in the bucket so it can be removed in constant time; entries that no longer match are
    * pruned by whichever query meets them.
    */
   private static final Long2ObjectOpenHashMap<ArrayList<LeafLitterParticle>> SPATIAL_GRID = new Long2ObjectOpenHashMap();
   // Crop metadata depends only on immutable sprite contents.  Weak keys let atlas sprites be collected normally.
   private static final Map<TextureAtlasSprite, SpriteCrop> SPRITE_CROPS = new WeakHashMap();
   /**
    * Number of resting leaves, including leaves currently handed off to the falling-leaf system,
    * whose count is kept until they return or releaseFallingHandoffReservation is called.
    */
   private static int activeCount;
   /**
    * Number of live kickups, checked against the configured kickup cap before more are spawned.
    */
   private static int activeKickupCount;
   /**
    * Source ids a kickup inherits from the leaf that spawned it; spawnKickupLeaves sets them
    * around addParticle and the kickup constructor reads them.
    */
   private static String pendingKickupLeafBlockId = "";
   private static String pendingKickupBiomeId = "";
   /**
    * Data of a leaf returning from the falling-leaf system; set by spawnReturnedFromFalling and
    * cleared by the constructor that consumes it, which tells the caller whether a particle was
    * built.
    */
   private static ReturnedLitterData pendingReturnedLitter;
   /**
    * Per-tick values shared by all resting leaves of one level, game time and config version;
    * rebuilt by the first leaf to tick after any of the three changes.
    */
   private static TickState sharedTickState;
   private final RandomSource litterRandom;
   private final SpriteSet sprites;
   private final float baseSize;
   private final float baseAlpha;
   /**
    * Extra height above the support block, from 0 to 1, taken from the y velocity at spawn; it is
    * added to y, so surface calculations subtract it to reach the block top.
    */
   private final double restOffset;
   private final int paletteColor;
   private final String biomeId;
   private final String leafBlockId;
   private final boolean airborneKickup;
   /**
    * Random int kept across falling-leaf handoffs so a returning leaf picks the same texture
    * variant.
    */
   private final int variantSelector;
   /**
    * -1 never equals a computed variant, so the first updateTexture always sets the sprite.
    */
   private int variantIndex = -1;
   private float textureSizeScale = 1.0F;
   private SpriteCrop groundedSpriteCrop = SpriteCrop.FULL;
   private final Quaternionf groundedRotation = new Quaternionf();
   private final BlockPos.MutableBlockPos cachedLightPos = new BlockPos.MutableBlockPos();
   private float baseRed;
   private float baseGreen;
   private float baseBlue;
   /**
    * Config version the color and texture were last resolved for; the minimum value forces the
    * first refreshBiomeTint to resolve.
    */
   private long colorConfigVersion = Long.MIN_VALUE;
   /**
    * True while this is a resting leaf counted in activeCount and eligible for the grid; kickups
    * start false, and a handoff clears it so remove does not decrement the count.
    */
   private boolean countedActive = true;
   private boolean countedKickup;
   private boolean falling;
   private boolean onWaterSurface;
   private boolean waterImpactPlayed;
   /**
    * Added to roll each tick and decayed by rotation retention; pushes and wind add random amounts
    * scaled by their strength.
    */
   private float spinMomentum;
   private float kickupXScale = 1.0F;
   private int kickupCooldownTicks;
   /**
    * Cell key and bucket index of this leaf's grid entry; Long.MIN_VALUE and -1 mean not
    * registered.
    */
   private long spatialCellKey = Long.MIN_VALUE;
   private int spatialBucketIndex = -1;
   /**
    * Game tick in which a contact body or landing marked this leaf; the leaf cannot sleep during
    * that tick.
    */
   private long interactionWakeTick = Long.MIN_VALUE;
   /**
    * Last game tick through which a block or chunk change keeps this leaf awake so it rechecks its
    * support.
    */
   private long supportWakeUntilTick = Long.MIN_VALUE;
   /**
    * Config version and wet state of the last awake tick; a change to either forces an awake tick
    * so visuals are refreshed.
    */
   private long lastProcessedConfigVersion = Long.MIN_VALUE;
   private boolean lastProcessedWetWeather;
   /**
    * Render roll the cached grounded rotation was built for; NaN forces a rebuild.
    */
   private float cachedGroundedRenderRoll = Float.NaN;
   /**
    * Game tick and block of the cached packed light for resting leaves, so repeated lookups within
    * one tick reuse it.
    */
   private long cachedLightGameTime = Long.MIN_VALUE;
   private int cachedPackedLight;
   /**
    * Light set only during extract so calls back into getLightCoords return the same value used
    * for canopy shading; -1 outside extract.
    */
   private int renderPackedLight = -1;

   /**
    * Resting-leaf constructor used by the litter provider.
    */
   private LeafLitterParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
      this(level, x, y, z, xd, yd, zd, sprites, random, false);
   }

   /**
    * Builds either a kickup or a resting leaf. For a new resting leaf the spawn velocity carries
    * data, not motion: xd is a biome code, yd the rest offset and zd a leaf block code, and the
    * real velocity starts at zero. A resting leaf built while pendingReturnedLitter is set takes
    * its size, alpha, color, variant, roll, spin and ids from that data instead.
    */
   private LeafLitterParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random, boolean airborneKickup) {
      super(level, x, y, z, xd, yd, zd, sprites.first());
      // Kickups never consume a returning leaf's data; a resting leaf takes it and clears the
      // field so spawnReturnedFromFalling can see it was used.
      ReturnedLitterData returnedLitter = airborneKickup ? null : pendingReturnedLitter;
      if (returnedLitter != null) {
         pendingReturnedLitter = null;
      }
      ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
      this.litterRandom = random;
      this.sprites = sprites;
      this.variantSelector = returnedLitter == null ? random.nextInt() : returnedLitter.variantSelector();
      this.hasPhysics = false;
      this.friction = 1.0F;
      this.airborneKickup = airborneKickup;
      // Kickups get a finite lifetime and real velocity, count only toward activeKickupCount and
      // stay out of the grid.
      if (airborneKickup) {
         this.lifetime = randomKickupLifetime(config, random);
         this.baseSize = randomKickupSize(config, random);
         this.baseAlpha = 0.74F + random.nextFloat() * 0.2F;
         this.restOffset = 0.0D;
         this.quadSize = this.baseSize * 0.45F;
         this.roll = random.nextFloat() * 6.2831855F;
         this.oRoll = this.roll;
         this.spinMomentum = randomCentered(random, 0.18F);
         this.xd = xd;
         this.yd = yd;
         this.zd = zd;
         this.paletteColor = LITTER_COLORS[random.nextInt(LITTER_COLORS.length)];
         // Uses the biome id of the leaf that kicked this one up when set, otherwise the biome at
         // the spawn position.
         this.biomeId = pendingKickupBiomeId.isBlank() ? biomeId(level, BlockPos.containing(x, y, z)) : pendingKickupBiomeId;
         this.leafBlockId = pendingKickupLeafBlockId;
         this.refreshBiomeTint(config);
         this.countedActive = false;
         this.countedKickup = true;
         ++activeKickupCount;
         // Starts invisible; updateKickupVisuals fades it in over the first four ticks.
         this.setAlpha(0.0F);
      } else {
         // Resting leaves do not age out; they are removed by distance, config, a missing player
         // or handoff.
         this.lifetime = Integer.MAX_VALUE;
         this.baseSize = returnedLitter == null ? randomSize(config, random) : returnedLitter.baseSize();
         this.baseAlpha = returnedLitter == null ? 0.82F + random.nextFloat() * 0.16F : returnedLitter.baseAlpha();
         this.restOffset = Mth.clamp(returnedLitter == null ? yd : returnedLitter.restOffset(), 0.0D, 1.0D);
         // Raise the leaf by its rest offset; surfaceBelow adds the same offset, so later snaps
         // agree with this height.
         this.y += this.restOffset;
         this.quadSize = this.baseSize * 0.55F;
         this.roll = returnedLitter == null ? random.nextFloat() * 6.2831855F : returnedLitter.roll();
         this.oRoll = this.roll;
         this.spinMomentum = returnedLitter == null ? randomCentered(random, 0.018F) : returnedLitter.spinMomentum();
         this.xd = 0.0D;
         this.yd = 0.0D;
         this.zd = 0.0D;
         this.paletteColor = returnedLitter == null ? LITTER_COLORS[random.nextInt(LITTER_COLORS.length)] : returnedLitter.paletteColor();
         String sourceBiomeId = returnedLitter == null ? sourceBiomeId(xd) : returnedLitter.biomeId();
         this.biomeId = sourceBiomeId.isBlank() ? biomeId(level, BlockPos.containing(x, y, z)) : sourceBiomeId;
         this.leafBlockId = returnedLitter == null ? sourceLeafId(zd) : returnedLitter.leafBlockId();
         this.refreshBiomeTint(config);
         Surface initialSurface = this.surfaceBelow(this.x, this.y, this.z);
         // Start floating when a water surface is found below and either the leaf is returning or
         // its spawn y is within 0.08 of that surface; waterImpactPlayed is set so no splash plays
         // for it.
         if (initialSurface != null && initialSurface.water() && (returnedLitter != null || Math.abs(this.y - initialSurface.y()) <= 0.08F)) {
            this.y = initialSurface.y();
            this.onWaterSurface = true;
            this.waterImpactPlayed = true;
         }

         // A new leaf fades in from zero alpha. A returning leaf starts at age 18, where the
         // fade-in smoothstep is complete, so it reappears at full size and alpha and can sleep at
         // once.
         if (returnedLitter == null) {
            this.setAlpha(0.0F);
         } else {
            this.age = 18;
            this.quadSize = this.baseSize;
            this.setAlpha(this.baseAlpha);
         }

         // A returning leaf's count was kept during the handoff, so only new leaves increment
         // activeCount.
         if (returnedLitter == null) {
            ++activeCount;
         }

         registerSpatial(this);
      }
   }

   /**
    * Registers the resting and kickup providers; each particle type gets its own sprite set.
    */
   public static void registerFactory() {
      ((ParticleProviderRegistry)ParticleProviderRegistry.getInstance()).register(BloomMod.LEAF_LITTER_PARTICLE, Provider::new);
      ((ParticleProviderRegistry)ParticleProviderRegistry.getInstance()).register(BloomMod.LEAF_LITTER_KICKUP_PARTICLE, KickupProvider::new);
   }

   public static int activeCount() {
      return activeCount;
   }

   /**
    * Drops one count held for a leaf in the falling-leaf system, clamped at zero.
    */
   public static void releaseFallingHandoffReservation() {
      activeCount = Math.max(0, activeCount - 1);
   }

   /**
    * Respawns a leaf coming back from the falling-leaf system as a resting leaf. The data is
    * published through pendingReturnedLitter for the constructor; if it is still there after
    * addParticle, no constructor consumed it, so the kept count is released. The previous value is
    * restored in finally, so nested calls and exceptions leave the field as it was. Returns false
    * only for a null level or null data.
    */
   public static boolean spawnReturnedFromFalling(ClientLevel level, double x, double surfaceY, double z, ReturnedLitterData returnedLitter) {
      if (level != null && returnedLitter != null) {
         ReturnedLitterData previous = pendingReturnedLitter;
         pendingReturnedLitter = returnedLitter;
         try {
            // yd carries the rest offset just as for a new leaf; the constructor reads the
            // returned data's offset anyway.
            level.addParticle(BloomMod.LEAF_LITTER_PARTICLE, x, surfaceY, z, 0.0D, returnedLitter.restOffset(), 0.0D);
            if (pendingReturnedLitter == returnedLitter) {
               releaseFallingHandoffReservation();
            }
         } finally {
            pendingReturnedLitter = previous;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears every static counter, pending handoff value, grid bucket, cached crop and the shared
    * tick state.
    */
   public static void resetActiveCount() {
      activeCount = 0;
      activeKickupCount = 0;
      pendingKickupLeafBlockId = "";
      pendingKickupBiomeId = "";
      pendingReturnedLitter = null;
      SPATIAL_GRID.clear();
      SPRITE_CROPS.clear();
      sharedTickState = null;
   }

   /**
    * Reports whether any resting leaf lies within radius horizontally and within 1.25 blocks of y,
    * using the leaf's drawn y. It scans every cell the bounding square touches; radius 0.5 at x
    * 10.2 covers cells 9 and 10.
    */
   public static boolean hasNearby(double x, double y, double z, double radius) {
      double radiusSqr = radius * radius;
      int minCellX = spatialCell(x - radius);
      int maxCellX = spatialCell(x + radius);
      int minCellZ = spatialCell(z - radius);
      int maxCellZ = spatialCell(z + radius);

      for(int cellX = minCellX; cellX <= maxCellX; ++cellX) {
         for(int cellZ = minCellZ; cellZ <= maxCellZ; ++cellZ) {
            long key = spatialKey(cellX, cellZ);
            ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.get(key);
            if (bucket != null) {
               // Buckets are walked from the end because removeSpatialEntry moves the last entry
               // into the removed slot; that entry was already visited, so nothing is skipped.
               for(int i = bucket.size() - 1; i >= 0; --i) {
                  LeafLitterParticle particle = (LeafLitterParticle)bucket.get(i);
                  // Dead, uncounted or moved entries are pruned as they are met.
                  if (!validSpatialEntry(particle, key, i)) {
                     removeSpatialEntry(key, bucket, i);
                  } else if (!(Math.abs(particle.y - y) > 1.25D)) {
                     double dx = particle.x - x;
                     double dz = particle.z - z;
                     if (dx * dx + dz * dz <= radiusSqr) {
                        return true;
                     }
                  }
               }

               // Drops buckets emptied by pruning so the map keeps no empty lists.
               if (bucket.isEmpty()) {
                  SPATIAL_GRID.remove(key);
               }
            }
         }
      }

      return false;
   }

   /**
    * Counts resting leaves whose block column is exactly blockX, blockZ and whose height minus
    * rest offset is within 1.25 of y. With one-block cells the column maps to a single bucket.
    */
   public static int countInColumn(int blockX, int blockZ, double y) {
      long key = spatialKey(spatialCell((double)blockX + 0.5D), spatialCell((double)blockZ + 0.5D));
      ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.get(key);
      if (bucket == null) {
         return 0;
      } else {
         int count = 0;

         for(int i = bucket.size() - 1; i >= 0; --i) {
            LeafLitterParticle particle = (LeafLitterParticle)bucket.get(i);
            if (!validSpatialEntry(particle, key, i)) {
               removeSpatialEntry(key, bucket, i);
            } else if (Mth.floor(particle.x) == blockX && Mth.floor(particle.z) == blockZ && Math.abs(particle.y - particle.restOffset - y) <= 1.25D) {
               ++count;
            }
         }

         if (bucket.isEmpty()) {
            SPATIAL_GRID.remove(key);
         }

         return count;
      }
   }

   /**
    * Estimates pile height from nearby resting leaves: each within radius adds 1 minus distance
    * over radius, and that sum over 8 scales maxHeight, capped at maxHeight. Four leaves at 0.25
    * with radius 0.5 add 0.5 each, so maxHeight 0.1 gives 0.1 times 2 over 8, 0.025. Radius is
    * raised to at least 0.2; a non-positive maxHeight returns 0.
    */
   public static double localPileHeight(double x, double y, double z, double radius, double maxHeight) {
      if (maxHeight <= 0.0D) {
         return 0.0D;
      } else {
         double safeRadius = Math.max(0.2D, radius);
         double radiusSqr = safeRadius * safeRadius;
         double weightedCount = 0.0D;
         int minCellX = spatialCell(x - safeRadius);
         int maxCellX = spatialCell(x + safeRadius);
         int minCellZ = spatialCell(z - safeRadius);
         int maxCellZ = spatialCell(z + safeRadius);

         for(int cellX = minCellX; cellX <= maxCellX; ++cellX) {
            for(int cellZ = minCellZ; cellZ <= maxCellZ; ++cellZ) {
               long key = spatialKey(cellX, cellZ);
               ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.get(key);
               if (bucket != null) {
                  for(int i = bucket.size() - 1; i >= 0; --i) {
                     LeafLitterParticle particle = (LeafLitterParticle)bucket.get(i);
                     if (!validSpatialEntry(particle, key, i)) {
                        removeSpatialEntry(key, bucket, i);
                     } else if (!(Math.abs(particle.y - particle.restOffset - y) > 1.25D)) {
                        double dx = particle.x - x;
                        double dz = particle.z - z;
                        double distanceSqr = dx * dx + dz * dz;
                        if (!(distanceSqr > radiusSqr)) {
                           double distance = Math.sqrt(distanceSqr);
                           weightedCount += 1.0D - Mth.clamp(distance / safeRadius, 0.0D, 1.0D);
                        }
                     }
                  }

                  if (bucket.isEmpty()) {
                     SPATIAL_GRID.remove(key);
                  }
               }
            }
         }

         return Mth.clamp(maxHeight * weightedCount / 8.0D, 0.0D, maxHeight);
      }
   }

   /**
    * Keeps leaves in the changed block's column, within 6 blocks vertically, awake through the
    * next two game ticks so they recheck their support. Only that one bucket is read, without
    * pruning.
    */
   public static void onBlockUpdated(ClientLevel level, BlockPos pos) {
      if (level != null && pos != null && !SPATIAL_GRID.isEmpty()) {
         long wakeUntil = level.getGameTime() + 2L;
         int cellX = spatialCell((double)pos.getX() + 0.5D);
         int cellZ = spatialCell((double)pos.getZ() + 0.5D);
         ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.get(spatialKey(cellX, cellZ));
         if (bucket == null) {
            return;
         }

         for(LeafLitterParticle particle : bucket) {
            if (particle != null && particle.level == level && particle.countedActive && Mth.floor(particle.x) == pos.getX() && Mth.floor(particle.z) == pos.getZ() && Math.abs(particle.y - (double)pos.getY()) <= 6.0D) {
               particle.supportWakeUntilTick = Math.max(particle.supportWakeUntilTick, wakeUntil);
            }
         }
      }

   }

   /**
    * Wakes every counted leaf of this level in the 16 by 16 cells of a changed chunk for two
    * ticks; with one-block cells this is 256 bucket lookups.
    */
   public static void onChunkChanged(ClientLevel level, int chunkX, int chunkZ) {
      if (level != null && !SPATIAL_GRID.isEmpty()) {
         long wakeUntil = level.getGameTime() + 2L;
         // Chunk block range is chunk times 16 through that plus 15; dividing by the cell size of
         // 1 leaves these as block coordinates.
         int minCellX = Math.floorDiv(chunkX << 4, 1);
         int maxCellX = Math.floorDiv((chunkX << 4) + 15, 1);
         int minCellZ = Math.floorDiv(chunkZ << 4, 1);
         int maxCellZ = Math.floorDiv((chunkZ << 4) + 15, 1);

         for(int cellX = minCellX; cellX <= maxCellX; ++cellX) {
            for(int cellZ = minCellZ; cellZ <= maxCellZ; ++cellZ) {
               ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.get(spatialKey(cellX, cellZ));
               if (bucket != null) {
                  for(LeafLitterParticle particle : bucket) {
                     if (particle != null && particle.level == level && particle.countedActive) {
                        particle.supportWakeUntilTick = Math.max(particle.supportWakeUntilTick, wakeUntil);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Returns the shared per-tick state, rebuilding it when the level, game time or config version
    * differs from the cached one. The first leaf to tick in a new game tick pays for the player
    * lookup, weather check, wind check and wake marking, and later leaves reuse the result. The
    * player is null when the client's current level is a different level, which makes each leaf of
    * that level remove itself.
    */
   private static TickState prepareTickState(ClientLevel level, ExperimentalConfig config) {
      long gameTime = level.getGameTime();
      long configVersion = ExperimentalConfigManager.version();
      int levelIdentity = System.identityHashCode(level);
      TickState cached = sharedTickState;
      if (cached != null && cached.gameTime() == gameTime && cached.levelIdentity() == levelIdentity && cached.configVersion() == configVersion) {
         return cached;
      } else {
         Minecraft minecraft = Minecraft.getInstance();
         LocalPlayer player = minecraft != null && minecraft.level == level ? minecraft.player : null;
         // Leaves farther than the spawn range plus 8 blocks, and at least 8, are removed; a range
         // of 24 gives 32 blocks, stored squared as 1024.
         double maxDistance = Math.max(8.0D, (double)config.leafLitterSpawnRange + 8.0D);
         boolean wetWeather = computeWetWeather(config, level);
         boolean windMotionPossible = player != null && InteractiveWindWaveController.hasPotentialMotion(player, config);
         // Rotation friction is clamped to 0..0.75, so at least a quarter of the spin survives
         // each tick.
         double rotationRetention = 1.0D - Mth.clamp(config.leafLitterRotationFriction, 0.0D, 0.75D);
         TickState state = new TickState(levelIdentity, gameTime, configVersion, player, maxDistance * maxDistance, wetWeather, windMotionPossible, rotationRetention);
         sharedTickState = state;
         // Wake marking runs when the state is rebuilt, before the leaf that triggered the rebuild
         // decides whether to sleep.
         if (player != null) {
            markInteractionWakeups(level, player, config, gameTime);
         }

         return state;
      }
   }

   /**
    * Marks leaves near each active contact body and around a landing impulse so they skip sleeping
    * this tick. The landing radius is 1.55 times base radius over 0.75 (at least 0.25) times the
    * configured puff radius; base 0.75 and puff radius 1 give 1.55 blocks.
    */
   private static void markInteractionWakeups(ClientLevel level, LocalPlayer player, ExperimentalConfig config, long gameTime) {
      double baseRadius = Mth.clamp(config.leafLitterReactionRadius, 0.2D, 4.0D);

      for(InteractiveContactBody body : InteractiveContactBody.activeBodies(player, config)) {
         markBodyWakeups(level, body, baseRadius, gameTime);
      }

      InteractiveContactBody.LandingImpulse landing = InteractiveContactBody.landingImpulse(player, config);
      if (landing != null) {
         double configuredRadius = Mth.clamp(config.interactiveLandingPuffRadius, 0.25D, 3.0D);
         double landingRadius = 1.55D * Math.max(0.25D, baseRadius / 0.75D) * configuredRadius;
         markLandingWakeups(level, landing.x(), landing.y(), landing.z(), landingRadius, gameTime);
      }

   }

   /**
    * Scans cells out to the larger water radius, 1.25 times, so both cases are covered, then tests
    * each leaf against its own radius: 1.25 times for a floating leaf touched by a
    * water-interacting body, otherwise 1 times with the body within 0.45 of the leaf's contact
    * plane.
    */
   private static void markBodyWakeups(ClientLevel level, InteractiveContactBody body, double baseRadius, long gameTime) {
      double maxRadius = baseRadius * body.radiusMultiplier() * 1.25D;
      int minCellX = spatialCell(body.x() - maxRadius);
      int maxCellX = spatialCell(body.x() + maxRadius);
      int minCellZ = spatialCell(body.z() - maxRadius);
      int maxCellZ = spatialCell(body.z() + maxRadius);

      for(int cellX = minCellX; cellX <= maxCellX; ++cellX) {
         for(int cellZ = minCellZ; cellZ <= maxCellZ; ++cellZ) {
            long key = spatialKey(cellX, cellZ);
            ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.get(key);
            if (bucket != null) {
               for(int i = bucket.size() - 1; i >= 0; --i) {
                  LeafLitterParticle particle = (LeafLitterParticle)bucket.get(i);
                  if (!validSpatialEntry(particle, key, i)) {
                     removeSpatialEntry(key, bucket, i);
                  } else if (particle.level == level) {
                     boolean waterInteraction = particle.onWaterSurface && body.isWaterInteraction();
                     double surfaceY = particle.leafSurfaceY();
                     if (waterInteraction || body.isNearLevel(surfaceY, 0.45D)) {
                        double radius = baseRadius * body.radiusMultiplier() * (waterInteraction ? 1.25D : 1.0D);
                        double dx = particle.x - body.x();
                        double dz = particle.z - body.z();
                        if (dx * dx + dz * dz <= radius * radius) {
                           particle.interactionWakeTick = gameTime;
                        }
                     }
                  }
               }

               if (bucket.isEmpty()) {
                  SPATIAL_GRID.remove(key);
               }
            }
         }
      }

   }

   /**
    * Marks land leaves whose contact plane is within 0.7 vertically and within radius horizontally
    * of a landing point; floating leaves are skipped, as in applyLandingPuff.
    */
   private static void markLandingWakeups(ClientLevel level, double x, double y, double z, double radius, long gameTime) {
      double radiusSqr = radius * radius;
      int minCellX = spatialCell(x - radius);
      int maxCellX = spatialCell(x + radius);
      int minCellZ = spatialCell(z - radius);
      int maxCellZ = spatialCell(z + radius);

      for(int cellX = minCellX; cellX <= maxCellX; ++cellX) {
         for(int cellZ = minCellZ; cellZ <= maxCellZ; ++cellZ) {
            long key = spatialKey(cellX, cellZ);
            ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.get(key);
            if (bucket != null) {
               for(int i = bucket.size() - 1; i >= 0; --i) {
                  LeafLitterParticle particle = (LeafLitterParticle)bucket.get(i);
                  if (!validSpatialEntry(particle, key, i)) {
                     removeSpatialEntry(key, bucket, i);
                  } else if (particle.level == level && !particle.onWaterSurface && !(Math.abs(particle.leafSurfaceY() - y) > 0.7D)) {
                     double dx = particle.x - x;
                     double dz = particle.z - z;
                     if (dx * dx + dz * dz <= radiusSqr) {
                        particle.interactionWakeTick = gameTime;
                     }
                  }
               }

               if (bucket.isEmpty()) {
                  SPATIAL_GRID.remove(key);
               }
            }
         }
      }

   }

   /**
    * Adds a counted resting leaf to its current cell's bucket and stores its key and index;
    * kickups and handed-off leaves are ignored.
    */
   private static void registerSpatial(LeafLitterParticle particle) {
      if (particle != null && particle.countedActive) {
         long key = spatialKey(spatialCell(particle.x), spatialCell(particle.z));
         ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.computeIfAbsent(key, (ignored) -> {
            return new ArrayList();
         });
         particle.spatialBucketIndex = bucket.size();
         bucket.add(particle);
         particle.spatialCellKey = key;
      }
   }

   /**
    * Removes the leaf's grid entry, using the stored index when it still points at the leaf and
    * otherwise searching the bucket, then clears the key and index even if no entry was found.
    */
   private static void unregisterSpatial(LeafLitterParticle particle) {
      if (particle != null && particle.spatialCellKey != Long.MIN_VALUE) {
         long key = particle.spatialCellKey;
         ArrayList<LeafLitterParticle> bucket = (ArrayList)SPATIAL_GRID.get(key);
         if (bucket != null) {
            int index = particle.spatialBucketIndex;
            if (index < 0 || index >= bucket.size() || bucket.get(index) != particle) {
               index = -1;

               for(int i = bucket.size() - 1; i >= 0; --i) {
                  if (bucket.get(i) == particle) {
                     index = i;
                     break;
                  }
               }
            }

            if (index >= 0) {
               removeSpatialEntry(key, bucket, index);
            }

            if (bucket.isEmpty()) {
               SPATIAL_GRID.remove(key);
            }
         }

         particle.spatialCellKey = Long.MIN_VALUE;
         particle.spatialBucketIndex = -1;
      }
   }

   /**
    * Re-buckets the leaf only when its cell changed, so most moves cost one key computation.
    */
   private void updateSpatialCell() {
      if (this.countedActive) {
         long key = spatialKey(spatialCell(this.x), spatialCell(this.z));
         if (key != this.spatialCellKey) {
            unregisterSpatial(this);
            registerSpatial(this);
         }
      }
   }

   /**
    * An entry is valid only if the particle is alive, counted, and its own key and index point
    * back at this exact slot; anything else is a leftover from a move, removal or handoff.
    */
   private static boolean validSpatialEntry(LeafLitterParticle particle, long expectedKey, int expectedIndex) {
      return particle != null && particle.isAlive() && particle.countedActive && particle.spatialCellKey == expectedKey && particle.spatialBucketIndex == expectedIndex;
   }

   /**
    * Swap-removes: the last entry fills the removed slot and the list shrinks by one, updating the
    * moved particle's index only if it belongs to this bucket. The removed particle's key and
    * index are cleared only if they still name this slot, so a particle already registered
    * elsewhere keeps its newer entry.
    */
   private static void removeSpatialEntry(long key, ArrayList<LeafLitterParticle> bucket, int index) {
      int lastIndex = bucket.size() - 1;
      if (index >= 0 && index <= lastIndex) {
         LeafLitterParticle removed = (LeafLitterParticle)bucket.get(index);
         if (index != lastIndex) {
            LeafLitterParticle moved = (LeafLitterParticle)bucket.get(lastIndex);
            bucket.set(index, moved);
            if (moved != null && moved.spatialCellKey == key) {
               moved.spatialBucketIndex = index;
            }
         }

         bucket.remove(lastIndex);
         if (removed != null && removed.spatialCellKey == key && removed.spatialBucketIndex == index) {
            removed.spatialCellKey = Long.MIN_VALUE;
            removed.spatialBucketIndex = -1;
         }

      }
   }

   /**
    * Cell index of a coordinate; floor keeps negatives right, so -0.3 maps to cell -1.
    */
   private static int spatialCell(double coordinate) {
      return Mth.floor(coordinate / 1.0D);
   }

   /**
    * Packs cell x into the low 32 bits and cell z into the high 32 bits. Masking x stops a
    * negative x from sign-extending over z: x -1 and z 2 give all ones in the low half and 2 in
    * the high half.
    */
   private static long spatialKey(int cellX, int cellZ) {
      return (long)cellX & 4294967295L | ((long)cellZ & 4294967295L) << 32;
   }

   /**
    * Advances one tick. Previous position and roll are saved first for render interpolation.
    * Kickups follow their own short flight. A resting leaf is removed when no player is in its
    * level, when it is out of range, or when litter is disabled; otherwise it either sleeps,
    * advancing only its spin, or applies contact, landing and wind forces before integrating
    * motion and refreshing visuals.
    */
   public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      this.oRoll = this.roll;
      // Resting leaves have a lifetime of Integer.MAX_VALUE, so in practice only kickups expire
      // here.
      if (this.age++ >= this.lifetime) {
         this.remove();
      } else {
         ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
         if (config != null && config.enabled && config.leafLitterEnabled) {
            if (this.airborneKickup) {
               if (!config.leafLitterKickupEnabled) {
                  this.remove();
                  return;
               }

               this.tickAirborneKickup(config);
            } else {
               if (this.kickupCooldownTicks > 0) {
                  --this.kickupCooldownTicks;
               }

               TickState tickState = prepareTickState(this.level, config);
               LocalPlayer player = tickState.player();
               if (player == null) {
                  this.remove();
                  return;
               }

               double playerDx = player.getX() - this.x;
               double playerDy = player.getY() - this.y;
               double playerDz = player.getZ() - this.z;
               if (playerDx * playerDx + playerDy * playerDy + playerDz * playerDz > tickState.maxDistanceSqr()) {
                  this.remove();
                  return;
               }

               // A leaf may sleep once fully faded in, at rest, with no config or weather change
               // since its last awake tick, not marked this tick, past any support wake window,
               // and out of reach of wind waves.
               boolean stable = !this.falling && this.xd == 0.0D && this.yd == 0.0D && this.zd == 0.0D;
               boolean unchangedEnvironment = this.lastProcessedConfigVersion == tickState.configVersion() && this.lastProcessedWetWeather == tickState.wetWeather();
               boolean sleepCandidate = this.age >= 18 && stable && unchangedEnvironment && this.interactionWakeTick != tickState.gameTime() && this.supportWakeUntilTick < tickState.gameTime();
               boolean sleeping = sleepCandidate && (!tickState.windMotionPossible() || !InteractiveWindWaveController.canAffect(player, config, this.x, this.y, this.z));
               if (sleeping) {
                  // While asleep the spin keeps decaying; momentum is zeroed once adding it no
                  // longer changes the float roll, so later sleeping ticks change nothing.
                  float nextRoll = this.roll + this.spinMomentum;
                  if (nextRoll == this.roll) {
                     this.spinMomentum = 0.0F;
                  } else {
                     this.roll = nextRoll;
                     this.spinMomentum *= (float)tickState.rotationRetention();
                  }

                  return;
               }

               // Forces are accumulated into velocity first so stepMotion integrates all of this
               // tick's impulses together.
               this.applyPlayerPush(player, config);
               this.applyLandingPuff(player, config);
               this.applyWindWave(player, config);
               this.stepMotion(config, tickState.wetWeather());
               // stepMotion can remove the leaf by handing it to the falling-leaf system; visuals
               // and bookkeeping are skipped then.
               if (!this.isAlive()) {
                  return;
               }

               this.updateVisuals(config, tickState.wetWeather());
               // Recorded only after a full awake tick, so a config or weather change keeps the
               // leaf awake until its visuals are refreshed.
               this.lastProcessedConfigVersion = tickState.configVersion();
               this.lastProcessedWetWeather = tickState.wetWeather();
            }

            return;
         }

         this.remove();
      }

   }

   /**
    * Still resting leaves use the grounded layer without depth writes; kickups and falling leaves
    * use the depth-writing layer.
    */
   public Layer getLayer() {
      return !this.airborneKickup && !this.falling ? GROUNDED_LITTER_LAYER : LITTER_LAYER;
   }

   public static boolean isGroundedRenderLayer(Layer layer) {
      return layer == GROUNDED_LITTER_LAYER;
   }

   /**
    * Builds render data for one frame. Color, size and light are changed only for the call and
    * restored in finally, so canopy shade is not compounded across frames and ticking sees the
    * unshaded values. Kickups pass squish through the encoded quad size to the standard billboard
    * path. Resting leaves encode their crop when cropped and are drawn as a flat quad at the
    * interpolated position relative to the camera. A resting leaf whose sprite has no opaque pixel
    * draws nothing.
    */
   public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
      if (this.airborneKickup || this.groundedSpriteCrop.visible()) {
         int packedLight = this.getLightCoords(partialTick);
         double canopyShadeMultiplier = ExperimentalCanopyShadeTint.multiplier(packedLight);
         float oldRed = this.rCol;
         float oldGreen = this.gCol;
         float oldBlue = this.bCol;
         float oldQuadSize = this.quadSize;
         this.quadSize = oldQuadSize * this.textureSizeScale;
         // Makes getLightCoords return this value during the super call and the rotated quad
         // extraction.
         this.renderPackedLight = packedLight;
         this.rCol *= (float)canopyShadeMultiplier;
         this.gCol *= (float)canopyShadeMultiplier;
         this.bCol *= (float)canopyShadeMultiplier;

         try {
            if (this.airborneKickup) {
               this.quadSize = WindParticleSquishEncoding.encode(this.quadSize, this.kickupXScale);
               super.extract(renderState, camera, partialTick);
            } else {
               if (this.groundedSpriteCrop.cropped()) {
                  this.quadSize = LeafLitterCropEncoding.encode(this.quadSize, this.groundedSpriteCrop.minX(), this.groundedSpriteCrop.maxX(), this.groundedSpriteCrop.minY(), this.groundedSpriteCrop.maxY());
               }

               Quaternionf rotation = this.groundedRotation(partialTick);
               Vec3 cameraPos = camera.position();
               double renderWorldX = Mth.lerp(partialTick, this.xo, this.x);
               double renderWorldY = Mth.lerp(partialTick, this.yo, this.y);
               double renderWorldZ = Mth.lerp(partialTick, this.zo, this.z);
               float renderX = (float)(renderWorldX - cameraPos.x());
               float renderY = (float)(renderWorldY - cameraPos.y());
               float renderZ = (float)(renderWorldZ - cameraPos.z());
               this.extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);
               // For a floating leaf seen from more than 0.02 below its water surface, a second
               // copy is drawn 0.018 under the surface so it shows from below the water.
               if (this.onWaterSurface) {
                  double waterSurfaceY = renderWorldY - 0.029999999329447746D;
                  if (cameraPos.y() < waterSurfaceY - 0.019999999552965164D) {
                     float undersideY = (float)(waterSurfaceY - 0.017999999225139618D - cameraPos.y());
                     this.extractRotatedQuad(renderState, rotation, renderX, undersideY, renderZ, partialTick);
                  }
               }
            }
         } finally {
            this.rCol = oldRed;
            this.gCol = oldGreen;
            this.bCol = oldBlue;
            this.quadSize = oldQuadSize;
            this.renderPackedLight = -1;
         }

      }
   }

   /**
    * Builds the flat orientation: a quarter turn about X lays the quad on the ground, then the
    * interpolated roll turns it about the new normal. Raw-bit comparison lets the NaN start value
    * fail the match and force the first build; the quaternion is reused across frames.
    */
   private Quaternionf groundedRotation(float partialTick) {
      float renderRoll = Mth.lerp(partialTick, this.oRoll, this.roll);
      if (Float.floatToRawIntBits(renderRoll) != Float.floatToRawIntBits(this.cachedGroundedRenderRoll)) {
         this.groundedRotation.rotationX(1.5707964F);
         this.groundedRotation.rotateZ(renderRoll);
         this.cachedGroundedRenderRoll = renderRoll;
      }

      return this.groundedRotation;
   }

   /**
    * Registers a pipeline on the particle atlas with the standard particle vertex shader, the
    * litter fragment shader, culling off so the flat quad shows from both sides, and alpha
    * blending; depthWrite sets whether the pass writes depth.
    */
   private static Layer createLitterLayer(String name, boolean depthWrite) {
      return new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.register(RenderPipeline.builder(new RenderPipeline.Snippet[]{RenderPipelines.MATRICES_FOG_SNIPPET}).withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/" + name)).withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2).withVertexShader(Identifier.withDefaultNamespace("core/particle")).withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_leaf_litter_particle")).withVertexBinding(0, DefaultVertexFormat.PARTICLE).withPrimitiveTopology(PrimitiveTopology.QUADS).withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite)).withCull(false).withColorTargetState(new ColorTargetState(ALPHA_BLEND)).build()));
   }

   /**
    * Returns the cached crop for a sprite, computing it on first use; the lock is held because a
    * WeakHashMap is not safe for concurrent access.
    */
   private static SpriteCrop spriteCrop(TextureAtlasSprite sprite) {
      synchronized(SPRITE_CROPS) {
         return (SpriteCrop)SPRITE_CROPS.computeIfAbsent(sprite, LeafLitterParticle::computeSpriteCrop);
      }
   }

   /**
    * Finds the bounding box of non-transparent pixels across every unique animation frame and
    * converts it to quad corners in -1..1, with Y flipped because pixel rows grow downward. For a
    * 16-wide sprite with opaque columns 4 to 11, X corners are -1 + 2*4/16 = -0.5 and -1 + 2*12/16
    * = 0.5. No opaque pixel gives EMPTY, a box covering the whole sprite gives FULL, and missing
    * contents or zero size also give FULL.
    */
   private static SpriteCrop computeSpriteCrop(TextureAtlasSprite sprite) {
      if (sprite != null && sprite.contents() != null) {
         SpriteContents contents = sprite.contents();
         int width = contents.width();
         int height = contents.height();
         if (width > 0 && height > 0) {
            int minX = width;
            int minY = height;
            int maxX = -1;
            int maxY = -1;
            int[] frames = contents.getUniqueFrames().toIntArray();
            // A sprite reporting no unique frames is scanned as frame 0.
            if (frames.length == 0) {
               frames = new int[]{0};
            }

            for(int frame : frames) {
               for(int y = 0; y < height; ++y) {
                  for(int x = 0; x < width; ++x) {
                     if (!contents.isTransparent(frame, x, y)) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                     }
                  }
               }
            }

            if (maxX >= minX && maxY >= minY) {
               if (minX == 0 && minY == 0 && maxX == width - 1 && maxY == height - 1) {
                  return SpriteCrop.FULL;
               } else {
                  float minXCorner = -1.0F + 2.0F * (float)minX / (float)width;
                  float maxXCorner = -1.0F + 2.0F * (float)(maxX + 1) / (float)width;
                  float minYCorner = 1.0F - 2.0F * (float)(maxY + 1) / (float)height;
                  float maxYCorner = 1.0F - 2.0F * (float)minY / (float)height;
                  return new SpriteCrop(true, true, minXCorner, maxXCorner, minYCorner, maxYCorner);
               }
            } else {
               return SpriteCrop.EMPTY;
            }
         } else {
            return SpriteCrop.FULL;
         }
      } else {
         return SpriteCrop.FULL;
      }
   }

   /**
    * During extract, the value set there is returned. Kickups look up light at their position on
    * each call; resting leaves cache the result per game tick and block. Both sample 0.15 above
    * the leaf's y.
    */
   public int getLightCoords(float partialTick) {
      if (this.renderPackedLight >= 0) {
         return this.renderPackedLight;
      } else if (this.airborneKickup) {
         return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.15D, this.z));
      } else {
         long gameTime = this.level.getGameTime();
         int lightX = Mth.floor(this.x);
         int lightY = Mth.floor(this.y + 0.15D);
         int lightZ = Mth.floor(this.z);
         if (this.cachedLightGameTime != gameTime || this.cachedLightPos.getX() != lightX || this.cachedLightPos.getY() != lightY || this.cachedLightPos.getZ() != lightZ) {
            this.cachedLightPos.set(lightX, lightY, lightZ);
            this.cachedPackedLight = LightCoordsUtil.getLightCoords(this.level, this.cachedLightPos);
            this.cachedLightGameTime = gameTime;
         }

         return this.cachedPackedLight;
      }
   }

   /**
    * Decrements each counter at most once, guarded by its flag, and unregisters a counted leaf
    * from the grid before the base removal.
    */
   public void remove() {
      if (this.countedKickup) {
         this.countedKickup = false;
         activeKickupCount = Math.max(0, activeKickupCount - 1);
      }

      if (this.countedActive) {
         unregisterSpatial(this);
         this.countedActive = false;
         activeCount = Math.max(0, activeCount - 1);
      }

      super.remove();
   }

   /**
    * Pushes the leaf away from the closest player contact body. Direction blends the normalized
    * away vector at weight 0.62 with the body's normalized movement, then renormalizes, so a
    * moving body drags leaves along its path. Strength is the configured push (0..0.22) times
    * proximity, a speed factor from 0.55 to 1.95, 1.45 on water and the contact's own multiplier.
    * Push 0.1, proximity 0.5 and speed 0.1 give 0.1*0.5*1.25 = 0.0625 before the contact
    * multiplier.
    */
   private void applyPlayerPush(LocalPlayer player, ExperimentalConfig config) {
      double radius = Mth.clamp(config.leafLitterReactionRadius, 0.2D, 4.0D);
      // Contact plane: 0.03 below y on water, otherwise the block top under the rest offset and
      // ground offset.
      double leafSurfaceY = this.onWaterSurface ? this.y - 0.029999999329447746D : this.y - this.restOffset - 0.026000000536441803D;
      InteractiveContactBody.Contact contact = InteractiveContactBody.closestContact(player, config, this.x, this.z, leafSurfaceY, 0.45D, radius, 1.25D, this.onWaterSurface, 0.62D);
      if (contact != null) {
         double dx = contact.dx();
         double dz = contact.dz();
         double distance = contact.distance();
         Vec3 movement = contact.movement();
         double moveX = movement.x();
         double moveZ = movement.z();
         double moveSpeed = contact.moveSpeed();
         double awayX = dx / distance;
         double awayZ = dz / distance;
         double directionX = awayX;
         double directionZ = awayZ;
         if (moveSpeed > 1.0E-4D) {
            directionX = awayX * 0.62D + moveX / moveSpeed;
            directionZ = awayZ * 0.62D + moveZ / moveSpeed;
            double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            if (directionLength > 1.0E-4D) {
               directionX /= directionLength;
               directionZ /= directionLength;
            }
         }

         double proximity = contact.proximity();
         double pushMultiplier = contact.waterInteraction() ? 1.45D : 1.0D;
         double strength = Mth.clamp((double)config.leafLitterPushStrength, 0.0D, 0.22D) * proximity * (0.55D + Math.min(1.4D, moveSpeed * 7.0D)) * pushMultiplier * contact.pushMultiplier();
         // Only land contacts record a rustle and may throw kickups.
         if (!contact.waterInteraction()) {
            LeafLitterSoundController.recordContact(this.x, this.y, this.z, proximity * (0.65D + Math.min(1.6D, moveSpeed * 6.0D)), moveSpeed);
            this.spawnKickupLeaves(config, player, contact, directionX, directionZ, leafSurfaceY, moveSpeed, proximity);
         }

         this.xd += directionX * strength;
         this.zd += directionZ * strength;
         this.spinMomentum += randomCentered(this.litterRandom, (float)(strength * 7.5D));
         this.capHorizontalVelocity();
      }
   }

   /**
    * Adds wind-wave push at 0.52 of the configured push strength times wave strength, and 0.64 of
    * that on water; spin is nudged in proportion.
    */
   private void applyWindWave(LocalPlayer player, ExperimentalConfig config) {
      InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, this.x, this.y, this.z);
      if (wave != null) {
         double materialScale = this.onWaterSurface ? 0.64D : 1.0D;
         double strength = Mth.clamp((double)config.leafLitterPushStrength, 0.0D, 0.22D) * wave.strength() * 0.52D * materialScale;
         this.xd += wave.directionX() * strength;
         this.zd += wave.directionZ() * strength;
         if (!this.falling && !this.onWaterSurface) {
            this.yd = Math.max(this.yd, 0.0035D * wave.strength());
         }

         this.spinMomentum += randomCentered(this.litterRandom, (float)(strength * 5.5D));
         this.capHorizontalVelocity();
      }

   }

   /**
    * Throws airborne leaves from this leaf when a body moves through it. Requires kickups enabled,
    * no cooldown, body speed of at least 0.006 and room under the cap; a random draw must then not
    * exceed chance times proximity times a speed factor (speed times 9, capped at 1) times the
    * contact multiplier. Count is maxCount when that is 0 or 1, otherwise 1 to maxCount, limited
    * to the cap's remaining room.
    */
   private void spawnKickupLeaves(ExperimentalConfig config, LocalPlayer player, InteractiveContactBody.Contact contact, double directionX, double directionZ, double leafSurfaceY, double moveSpeed, double proximity) {
      if (config.leafLitterKickupEnabled && this.kickupCooldownTicks <= 0) {
         if (!(moveSpeed < 0.006D)) {
            int cap = Mth.clamp(config.leafLitterKickupParticleCap, 0, 2048);
            if (activeKickupCount < cap) {
               double chance = Mth.clamp((double)config.leafLitterKickupChance, 0.0D, 1.0D);
               double movementChance = Mth.clamp(moveSpeed * 9.0D, 0.0D, 1.0D);
               if (this.litterRandom.nextDouble() > chance * proximity * movementChance * contact.pushMultiplier()) {
                  return;
               }

               int maxCount = Mth.clamp(config.leafLitterKickupCount, 0, 16);
               int count = Math.min(maxCount <= 1 ? maxCount : 1 + this.litterRandom.nextInt(maxCount), Math.max(0, cap - activeKickupCount));
               if (count <= 0) {
                  return;
               }

               double spread = Mth.clamp((double)config.leafLitterKickupSpread, 0.0D, 0.2D);
               double lift = Mth.clamp((double)config.leafLitterKickupLift, 0.0D, 0.2D);
               // Throws follow the player's horizontal look direction; when looking straight up or
               // down the push direction is used, and with neither available nothing spawns.
               Vec3 look = player.getLookAngle();
               double forwardX = look.x();
               double forwardZ = look.z();
               double forwardLength = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
               if (forwardLength <= 1.0E-4D) {
                  forwardX = directionX;
                  forwardZ = directionZ;
                  forwardLength = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
               }

               if (forwardLength <= 1.0E-4D) {
                  return;
               }

               forwardX /= forwardLength;
               forwardZ /= forwardLength;
               double rightX = -forwardZ;
               double rightZ = forwardX;
               double baseAngle = Math.atan2(forwardZ, forwardX);
               double speedScale = 0.72D + Mth.clamp(moveSpeed * 7.5D, 0.0D, 1.35D);

               // Each kickup gets an angle within the cone, a horizontal speed of spread times
               // 0.45..1.4 times the speed factor, and a lift that grows with proximity; it starts
               // up to 0.18 ahead, up to 0.045 to either side, and 0.075 to 0.13 above the contact
               // plane.
               for(int i = 0; i < count && activeKickupCount < cap; ++i) {
                  double angle = baseAngle + (this.litterRandom.nextDouble() - 0.5D) * KICKUP_FORWARD_CONE_RADIANS;
                  double speed = spread * (0.45D + this.litterRandom.nextDouble() * 0.95D) * speedScale;
                  double velocityX = Math.cos(angle) * speed;
                  double velocityZ = Math.sin(angle) * speed;
                  double velocityY = lift * (0.55D + this.litterRandom.nextDouble() * 1.1D) * (0.68D + proximity * 0.62D);
                  double spawnForward = this.litterRandom.nextDouble() * 0.18D;
                  double spawnSide = (double)randomCentered(this.litterRandom, 0.09F);
                  double spawnX = this.x + forwardX * spawnForward + rightX * spawnSide;
                  double spawnY = leafSurfaceY + 0.075D + this.litterRandom.nextDouble() * 0.055D;
                  double spawnZ = this.z + forwardZ * spawnForward + rightZ * spawnSide;
                  // Publish this leaf's source ids for the kickup constructor and restore the
                  // previous values afterwards, even if spawning throws.
                  String previousLeafBlockId = pendingKickupLeafBlockId;
                  String previousBiomeId = pendingKickupBiomeId;
                  pendingKickupLeafBlockId = this.leafBlockId;
                  pendingKickupBiomeId = this.biomeId;

                  try {
                     this.level.addParticle(BloomMod.LEAF_LITTER_KICKUP_PARTICLE, spawnX, spawnY, spawnZ, velocityX, velocityY, velocityZ);
                  } finally {
                     pendingKickupLeafBlockId = previousLeafBlockId;
                     pendingKickupBiomeId = previousBiomeId;
                  }
               }

               // Cooldown applies only after at least one spawn attempt passed the chance and
               // count checks.
               this.kickupCooldownTicks = 7 + this.litterRandom.nextInt(5);
            }
         }
      }
   }

   /**
    * Reacts to the player landing nearby: pushes a land leaf away from the landing point at 2.8
    * times the scaled push, raises its upward speed to at least 0.02 times proximity, strength and
    * lift setting, marks it falling so stepMotion runs gravity and the landing check, and records
    * a landing sound. A landing under 0.025 away uses a random direction, since the away vector is
    * unreliable there.
    */
   private void applyLandingPuff(LocalPlayer player, ExperimentalConfig config) {
      if (!this.onWaterSurface) {
         double radius = Mth.clamp(config.leafLitterReactionRadius, 0.2D, 4.0D);
         double leafSurfaceY = this.y - this.restOffset - 0.026000000536441803D;
         InteractiveContactBody.LandingContact contact = InteractiveContactBody.landingContact(player, config, this.x, this.z, leafSurfaceY, radius / 0.75D);
         if (contact != null) {
            double directionX = contact.dx() / contact.distance();
            double directionZ = contact.dz() / contact.distance();
            if (contact.distance() < 0.025D) {
               float angle = this.litterRandom.nextFloat() * 6.2831855F;
               directionX = Math.cos(angle);
               directionZ = Math.sin(angle);
            }

            double strength = Mth.clamp((double)config.leafLitterPushStrength, 0.0D, 0.22D) * contact.proximity() * contact.strength() * 2.8D;
            this.xd += directionX * strength;
            this.zd += directionZ * strength;
            double liftScale = Mth.clamp(config.interactiveLandingPuffLift, 0.0D, 3.0D);
            this.yd = Math.max(this.yd, 0.02D * contact.proximity() * contact.strength() * liftScale);
            this.falling = true;
            this.spinMomentum += randomCentered(this.litterRandom, (float)(strength * 10.0D));
            LeafLitterSoundController.recordLanding(this.x, this.y, this.z, contact.proximity() * contact.strength() * 1.15D);
            this.capHorizontalVelocity();
         }
      }
   }

   /**
    * True when the body is within 0.45 vertically of this leaf's contact plane.
    */
   private boolean isBodyOnSameLevel(InteractiveContactBody body) {
      return body.isNearLevel(this.leafSurfaceY(), 0.45D);
   }

   /**
    * Contact plane used for body and landing checks: 0.03 below y on water, otherwise y minus rest
    * offset minus the 0.026 ground offset.
    */
   private double leafSurfaceY() {
      return this.onWaterSurface ? this.y - 0.029999999329447746D : this.y - this.restOffset - 0.026000000536441803D;
   }

   /**
    * Flies a kickup: horizontal drag of 0.935 per tick, configured gravity (0..0.04) then vertical
    * damping of 0.988, with fall speed capped at 0.12. A kickup that would enter a block that is
    * neither water nor pass-through is removed instead of bouncing.
    */
   private void tickAirborneKickup(ExperimentalConfig config) {
      double gravity = Mth.clamp(config.leafLitterKickupGravity, 0.0D, 0.04D);
      this.xd *= 0.935D;
      this.zd *= 0.935D;
      this.yd = Math.max(-0.12D, (this.yd - gravity) * 0.988D);
      double nextX = this.x + this.xd;
      double nextY = this.y + this.yd;
      double nextZ = this.z + this.zd;
      if (!this.canOccupy(nextX, nextY, nextZ)) {
         this.remove();
      } else {
         this.setPos(nextX, nextY, nextZ);
         this.roll += this.spinMomentum;
         this.spinMomentum *= 0.982F;
         this.updateKickupVisuals(config);
      }
   }

   /**
    * Integrates one tick of resting or falling motion. It first decides from the surface under the
    * current position whether the leaf falls, handing it to the falling-leaf system where allowed,
    * and snaps a resting leaf to its surface. It then tries the move, bounces back horizontally if
    * blocked, checks the destination surface for landing, ledges or water entry, and finally
    * applies surface friction and spin.
    */
   private void stepMotion(ExperimentalConfig config, boolean wetWeather) {
      Surface currentSurface = this.surfaceBelow(this.x, this.y, this.z);
      boolean wasOnWaterSurface = this.onWaterSurface;
      // No surface within probe range: hand off or start falling.
      if (currentSurface == null) {
         if (this.handOffToFallingLeaf(config, this.x, this.y, this.z)) {
            return;
         }

         this.falling = true;
      } else if (this.y > currentSurface.y() + 0.07999999821186066D) {
         if (!this.falling && this.yd <= 0.0D && this.handOffToFallingLeaf(config, this.x, this.y, this.z)) {
            return;
         }

         this.falling = true;
      }

      if (this.falling) {
         this.applyGravity(config);
      } else {
         this.yd = 0.0D;
         if (currentSurface != null) {
            this.y = currentSurface.y();
            this.onWaterSurface = currentSurface.water();
         }
      }

      double nextX = this.x + this.xd;
      double nextY = this.y + this.yd;
      double nextZ = this.z + this.zd;
      // Blocked destination, tested 0.02 above the target: reverse and damp horizontal speed to 12
      // percent and stay in place horizontally this tick.
      if (!this.canOccupy(nextX, nextY + 0.02D, nextZ)) {
         this.xd *= -0.12D;
         this.zd *= -0.12D;
         nextX = this.x;
         nextZ = this.z;
      }

      Surface nextSurface = this.surfaceBelow(nextX, nextY, nextZ);
      // Destination has no surface: a resting leaf has walked off into open air.
      if (nextSurface == null) {
         if (!this.falling) {
            if (this.handOffToFallingLeaf(config, nextX, this.y, nextZ)) {
               return;
            }

            this.falling = true;
            this.applyGravity(config);
         }

         nextY = this.y + this.yd;
         this.onWaterSurface = false;
      } else if (this.falling && nextY <= nextSurface.y() + 0.07999999821186066D) {
         double impactVerticalSpeed = this.yd;
         nextY = nextSurface.y();
         this.yd = 0.0D;
         this.falling = false;
         this.onWaterSurface = nextSurface.water();
         this.xd *= 0.62D;
         this.zd *= 0.62D;
         if (nextSurface.water()) {
            this.spawnWaterImpactOnce(nextX, nextY, nextZ);
         } else {
            LeafLitterSoundController.recordLanding(nextX, nextY, nextZ, Math.abs(impactVerticalSpeed) * 8.0D + horizontalSpeed(this.xd, this.zd) * 4.0D);
         }
      } else if (!this.falling) {
         // A destination surface more than 0.16 lower is a ledge, so the leaf falls instead of
         // stepping down; smaller steps are followed directly.
         if (nextSurface.y() < this.y - 0.1599999964237213D) {
            if (this.handOffToFallingLeaf(config, nextX, this.y, nextZ)) {
               return;
            }

            this.falling = true;
            this.onWaterSurface = false;
            this.applyGravity(config);
            nextY = this.y + this.yd;
         } else {
            nextY = nextSurface.y();
            this.onWaterSurface = nextSurface.water();
            // Sliding from land onto water plays the splash once.
            if (!wasOnWaterSurface && nextSurface.water()) {
               this.spawnWaterImpactOnce(nextX, nextY, nextZ);
            }
         }
      }

      this.setPos(nextX, nextY, nextZ);
      // Re-bucket after the move so grid queries see the new column.
      this.updateSpatialCell();
      double slideSpeed = horizontalSpeed(this.xd, this.zd);
      if (!this.falling && slideSpeed > 0.0015D) {
         LeafLitterSoundController.recordSlide(this.x, this.y, this.z, slideSpeed, this.onWaterSurface || wetWeather);
      }

      double friction = surfaceFriction(config, this.onWaterSurface, wetWeather);
      this.xd *= friction;
      this.zd *= friction;
      // Tiny velocities are zeroed so the leaf becomes stable and can sleep.
      if (Math.abs(this.xd) < 8.0E-4D) {
         this.xd = 0.0D;
      }

      if (Math.abs(this.zd) < 8.0E-4D) {
         this.zd = 0.0D;
      }

      double rotationFriction = Mth.clamp(config.leafLitterRotationFriction, 0.0D, 0.75D);
      double rotationRetention = 1.0D - rotationFriction;
      // Motion adds spin proportional to x minus z velocity, weakened by high rotation friction;
      // friction 0.1 gives retention 0.9 and a factor of 1.
      float movementSpin = (float)((this.xd - this.zd) * 0.25D * Mth.clamp(rotationRetention / 0.9D, 0.0D, 1.0D));
      this.roll += this.spinMomentum + movementSpin;
      this.spinMomentum *= (float)rotationRetention;
   }

   /**
    * Converts this leaf into a falling leaf when the config enables it and the falling-leaf
    * spawner accepts it. The current tint and the leaf's appearance and spin go along as
    * ReturnedLitterData for the trip back. On success the leaf leaves the grid and countedActive
    * is cleared before remove, so activeCount keeps counting it; on refusal the caller uses this
    * class's own falling.
    */
   private boolean handOffToFallingLeaf(ExperimentalConfig config, double x, double y, double z) {
      if (config != null && config.leafLitterUseFallingLeafSystem) {
         // Packs the current RGB floats, wet darkening included, into a 24-bit color with each
         // channel rounded and clamped to 0..255.
         int litterColor = Mth.clamp(Math.round(this.rCol * 255.0F), 0, 255) << 16 | Mth.clamp(Math.round(this.gCol * 255.0F), 0, 255) << 8 | Mth.clamp(Math.round(this.bCol * 255.0F), 0, 255);
         ReturnedLitterData returnedLitter = new ReturnedLitterData(this.biomeId, this.leafBlockId, this.restOffset, this.baseSize, this.baseAlpha, this.paletteColor, this.variantSelector, this.roll, this.spinMomentum);
         if (!WorldAmbienceEffectsSpawner.spawnFallingLeafFromLitter(this.level, x, y, z, this.leafBlockId, litterColor, returnedLitter)) {
            return false;
         } else {
            unregisterSpatial(this);
            this.countedActive = false;
            this.remove();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * For fall speed 0.05 the base is 0.0775, terminal speed min(0.45, 0.186) = 0.186 and
    * acceleration max(0.006, 0.01395) = 0.01395, reaching terminal speed in about 14 ticks. A fall
    * speed of 0 zeroes vertical motion.
    */
   private void applyGravity(ExperimentalConfig config) {
      double baseFallSpeed = Mth.clamp((double)config.leafLitterFallSpeed, 0.0D, 0.24D) * 1.55D;
      if (baseFallSpeed <= 0.0D) {
         this.yd = 0.0D;
      } else {
         double terminalSpeed = Math.min(0.45D, baseFallSpeed * 2.4D);
         double acceleration = Math.max(0.006D, baseFallSpeed * 0.18D);
         this.yd = Math.max(-terminalSpeed, this.yd - acceleration);
      }
   }

   /**
    * Per-tick velocity multiplier. Water uses its own setting clamped to 0.8..0.999. On land the
    * rain or dry setting is lowered by 0.07 and clamped; dry 0.9 gives 0.83, wet 0.6 gives 0.53,
    * so wet ground can stop leaves much sooner.
    */
   private static double surfaceFriction(ExperimentalConfig config, boolean waterSurface, boolean wetWeather) {
      if (waterSurface) {
         return Mth.clamp((double)config.leafLitterWaterFriction, 0.8D, 0.999D);
      } else {
         double configured;
         if (wetWeather) {
            configured = Mth.clamp((double)config.leafLitterRainFriction, 0.05D, 0.98D);
            return Mth.clamp(configured - 0.07D, 0.05D, 0.92D);
         } else {
            configured = Mth.clamp((double)config.leafLitterFriction, 0.7D, 0.98D);
            return Mth.clamp(configured - 0.07D, 0.62D, 0.92D);
         }
      }
   }

   /**
    * Scans down the leaf's block column for the first block with pass-through space above it that
    * is either solid support or water. The scan starts 0.075 below y for water, where the leaf
    * sits on the surface, and below the rest offset for solid ground, running from the higher
    * start to two blocks below the lower. Returns the resting y, block top plus 0.026 plus rest
    * offset or fluid height plus 0.03, or null when nothing is found.
    */
   private Surface surfaceBelow(double x, double y, double z) {
      int blockX = Mth.floor(x);
      int blockZ = Mth.floor(z);
      int waterStartY = Mth.floor(y - 0.07500000298023224D);
      int solidStartY = Mth.floor(y - this.restOffset - 0.07500000298023224D);
      int maxY = Math.max(waterStartY, solidStartY);
      int minY = Math.min(waterStartY, solidStartY) - 2;
      BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, maxY, blockZ);

      for(int supportY = maxY; supportY >= minY; --supportY) {
         mutable.set(blockX, supportY, blockZ);
         BlockState support = this.level.getBlockState(mutable);
         if (isOpenSpace(this.level.getBlockState(mutable.above()))) {
            if (isSolidSupportBlock(support)) {
               return new Surface((double)mutable.getY() + 1.0D + 0.026000000536441803D + this.restOffset, false);
            }

            if (isWater(support)) {
               return new Surface(mutable.getY() + support.getFluidState().getHeight(this.level, mutable) + 0.03F, true);
            }
         }
      }

      return null;
   }

   /**
    * A point is free for litter if its block is water or pass-through.
    */
   private boolean canOccupy(double x, double y, double z) {
      BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
      return isWater(state) || isLeafLitterPassThrough(state);
   }

   /**
    * Solid support has no fluid, is not pass-through and can occlude; leaves, plants and carpets
    * are pass-through, so litter falls through them to the ground.
    */
   private static boolean isSolidSupportBlock(BlockState state) {
      return state.getFluidState().isEmpty() && !isLeafLitterPassThrough(state) && state.canOcclude();
   }

   private static boolean isOpenSpace(BlockState state) {
      return isLeafLitterPassThrough(state);
   }

   /**
    * Blocks litter can move through: any block without fluid that is air, leaves, flowers,
    * replaceable, or one of the listed low plants, carpets, vines and roots. Waterlogged states
    * fail the fluid check.
    */
   private static boolean isLeafLitterPassThrough(BlockState state) {
      if (!state.getFluidState().isEmpty()) {
         return false;
      } else {
         return state.isAir() || state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS) || state.canBeReplaced() || state.is(Blocks.LEAF_LITTER) || state.is(Blocks.WILDFLOWERS) || state.is(Blocks.PINK_PETALS) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN) || state.is(Blocks.DEAD_BUSH) || state.is(Blocks.FIREFLY_BUSH) || state.is(Blocks.MOSS_CARPET) || state.is(Blocks.PALE_MOSS_CARPET) || state.is(Blocks.VINE) || state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.HANGING_ROOTS);
      }
   }

   private static boolean isWater(BlockState state) {
      return state.getFluidState().is(FluidTags.WATER);
   }

   private void spawnWaterImpact(double x, double y, double z) {
      this.playWaterImpactSound(x, y, z);
   }

   /**
    * Plays the splash once per leaf; the flag is also set when a leaf starts on water.
    */
   private void spawnWaterImpactOnce(double x, double y, double z) {
      if (!this.waterImpactPlayed) {
         this.waterImpactPlayed = true;
         this.spawnWaterImpact(x, y, z);
      }
   }

   /**
    * Volume is 0.14..0.22 times the configured scale (0..2) and pitch 0.92..1.08; a zero scale or
    * a refusal from the sound interop plays nothing.
    */
   private void playWaterImpactSound(double x, double y, double z) {
      ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
      if (config != null && config.fallingLeavesWaterSoundEnabled) {
         float volumeScale = (float)Mth.clamp(config.fallingLeavesWaterSoundVolume, 0.0D, 2.0D);
         if (volumeScale <= 0.0F) {
            return;
         }

         float volume = (0.14F + this.litterRandom.nextFloat() * 0.08F) * volumeScale;
         float pitch = 0.92F + this.litterRandom.nextFloat() * 0.16F;
         if (!ShineSoundInterop.allowsPlayback(ShineFeatures.LEAF_LITTER, this.level, x, y, z, BloomMod.FALLING_LEAF_WATER_SOUND)) {
            return;
         }

         this.level.playLocalSound(x, y, z, BloomMod.FALLING_LEAF_WATER_SOUND, SoundSource.BLOCKS, volume, pitch, false);
      }
   }

   /**
    * Overload that works out wet weather itself.
    */
   private void updateVisuals(ExperimentalConfig config) {
      this.updateVisuals(config, this.wetWeatherActive(config));
   }

   /**
    * Fades a resting leaf in over its first 18 ticks, scaling size from 0.55 to 1 of base and
    * alpha from 0 to base; with maximal lifetime the fade-out term stays at 1. Tint is reapplied
    * each awake tick so wet and water darkening follow the current state.
    */
   private void updateVisuals(ExperimentalConfig config, boolean wetWeather) {
      this.refreshBiomeTint(config);
      float fadeIn = smoothstep(0.0F, 18.0F, (float)this.age);
      float fadeOut = smoothstep(0.0F, 60.0F, (float)(this.lifetime - this.age));
      float fade = Math.min(fadeIn, fadeOut);
      this.quadSize = this.baseSize * Mth.lerp(fade, 0.55F, 1.0F);
      this.updateTint(wetWeather);
      this.setAlpha(this.baseAlpha * fade);
   }

   /**
    * For a 16-tick lifetime the fade-out window is max(3, 5.76) = 5.76 ticks. From 58 percent of
    * the lifetime the squish ramps up: at full strength width falls to 0.08, size to 0.74 and
    * alpha to 0.82 of normal. Size also grows from 0.45 to 1 over the first five ticks.
    */
   private void updateKickupVisuals(ExperimentalConfig config) {
      this.refreshBiomeTint(config);
      float progress = Mth.clamp((float)this.age / (float)Math.max(1, this.lifetime), 0.0F, 1.0F);
      // Fade in over the first ticks and out over the tail of the lifetime; near the end the leaf flattens sideways.
      float fadeIn = smoothstep(0.0F, 4.0F, (float)this.age);
      float fadeOutWindow = Math.max(3.0F, (float)this.lifetime * 0.36F);
      float fadeOut = smoothstep(0.0F, fadeOutWindow, (float)(this.lifetime - this.age));
      float fade = Math.min(fadeIn, fadeOut);
      float squishStrength = config == null ? 0.85F : (float)Mth.clamp(config.leafLitterKickupSquish, 0.0D, 1.0D);
      float squish = smoothstep(0.58F, 1.0F, progress) * squishStrength;
      float grow = smoothstep(0.0F, 5.0F, (float)this.age);
      this.quadSize = this.baseSize * Mth.lerp(grow, 0.45F, 1.0F) * Mth.lerp(squish, 1.0F, 0.74F);
      this.kickupXScale = Mth.lerp(squish, 1.0F, 0.08F);
      this.setAlpha(this.baseAlpha * fade * Mth.lerp(squish, 1.0F, 0.82F));
   }

   /**
    * Resolves texture and color for this leaf's biome and source leaf once per config version, so
    * per-tick calls are cheap. The profile either asks for the source leaf's world color or for a
    * tinted palette color; without a config the default profile is used.
    */
   private void refreshBiomeTint(ExperimentalConfig config) {
      long version = ExperimentalConfigManager.version();
      if (version != this.colorConfigVersion) {
         ExperimentalConfig.LeafLitterColorProfile profile = config == null ? ExperimentalConfig.LeafLitterColorProfile.defaults() : config.resolvedLeafLitterColorProfile(this.biomeId, this.leafBlockId);
         this.updateTexture(profile.texture);
         int color = profile.matchSourceColor ? this.sourceLeafColor() : tintedPaletteColor(this.paletteColor, profile);
         this.applyColor(color);
         this.colorConfigVersion = version;
      }
   }

   /**
    * Uses the world tint a leaf block of the source type would have at this position, passed
    * through any leaf color override. Falls back to the palette color for an unparseable or
    * unregistered id, a block not tagged as leaves, missing client color data, or a result of 0.
    */
   private int sourceLeafColor() {
      Identifier id = Identifier.tryParse(this.leafBlockId);
      if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
         BlockState state = ((Block)BuiltInRegistries.BLOCK.getValue(id)).defaultBlockState();
         if (!state.is(BlockTags.LEAVES)) {
            return this.paletteColor;
         } else {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.getBlockColors() != null && this.level != null) {
               BlockPos pos = BlockPos.containing(this.x, this.y, this.z);
               BlockTintSource tintSource = minecraft.getBlockColors().getTintSource(state, 0);
               int color = (tintSource == null ? this.paletteColor : tintSource.colorInWorld(state, this.level, pos)) & 16777215;
               if (ExperimentalLeafBlockColorResolver.hasOverride(state)) {
                  color = ExperimentalLeafBlockColorResolver.resolve(this.level, pos, state, color) & 16777215;
               }

               return color == 0 ? this.paletteColor : color;
            } else {
               return this.paletteColor;
            }
         }
      } else {
         return this.paletteColor;
      }
   }

   /**
    * Variant is the family's first index plus the selector modulo its count; floorMod keeps
    * negative selectors in range. For cherry, first 27 and count 12, variants span 27 to 38.
    * Sprite, size scale and crop change only when the variant does, and the cached rotation is
    * reset.
    */
   private void updateTexture(String texture) {
      TextureFamily family = TextureFamily.forKey(texture);
      int nextVariant = family.firstIndex() + Math.floorMod(this.variantSelector, family.variantCount());
      if (nextVariant != this.variantIndex) {
         this.variantIndex = Mth.clamp(nextVariant, 0, 38);
         this.setSprite(this.sprites.get(this.variantIndex, 38));
         this.textureSizeScale = family.sizeScale();
         // Kickups render as billboards and never use the crop.
         this.groundedSpriteCrop = this.airborneKickup ? SpriteCrop.FULL : spriteCrop(this.sprite);
         this.cachedGroundedRenderRoll = Float.NaN;
      }
   }

   /**
    * Shifts the palette color in HSB: hue by the profile's degrees over 360 with wraparound,
    * saturation and brightness multiplied and clamped to 0..1. The alpha bits HSBtoRGB sets are
    * masked off.
    */
   private static int tintedPaletteColor(int color, ExperimentalConfig.LeafLitterColorProfile profile) {
      ExperimentalConfig.LeafLitterColorProfile safe = profile == null ? ExperimentalConfig.LeafLitterColorProfile.defaults() : profile.sanitized();
      float[] hsb = Color.RGBtoHSB(color >> 16 & 255, color >> 8 & 255, color & 255, (float[])null);
      float hue = wrapHue(hsb[0] + (float)safe.hue / 360.0F);
      float saturation = (float)Mth.clamp((double)(hsb[1] * safe.saturation), 0.0D, 1.0D);
      float brightness = (float)Mth.clamp((double)(hsb[2] * safe.brightness), 0.0D, 1.0D);
      return Color.HSBtoRGB(hue, saturation, brightness) & 16777215;
   }

   /**
    * Wraps hue into 0..1: -0.1 becomes 0.9 and 1.25 becomes 0.25.
    */
   private static float wrapHue(float hue) {
      float wrapped = hue % 1.0F;
      return wrapped < 0.0F ? wrapped + 1.0F : wrapped;
   }

   /**
    * Registry id of the biome at pos, or an empty string when level or pos is null or the biome
    * has no key.
    */
   private static String biomeId(ClientLevel level, BlockPos pos) {
      if (level != null && pos != null) {
         return (String)level.getBiome(pos).unwrapKey().map((key) -> {
            return key.identifier().toString();
         }).orElse("");
      } else {
         return "";
      }
   }

   /**
    * Rounds the code to the nearest int; 1.0 gives floor(1.5) = 1 and the cherry grove id,
    * anything else an empty id.
    */
   private static String sourceBiomeId(double sourceCode) {
      int code = Mth.floor(sourceCode + 0.5D);
      return code == 1 ? "minecraft:cherry_grove" : "";
   }

   /**
    * Rounds the code and subtracts one to get a raw block registry id; a code of 5 looks up id 4.
    * A code of 0 or below, or an unresolved block, gives an empty id.
    */
   private static String sourceLeafId(double sourceCode) {
      int encoded = Mth.floor(sourceCode + 0.5D);
      if (encoded <= 0) {
         return "";
      } else {
         Block block = (Block)BuiltInRegistries.BLOCK.byId(encoded - 1);
         Identifier id = block == null ? null : BuiltInRegistries.BLOCK.getKey(block);
         return id == null ? "" : id.toString();
      }
   }

   /**
    * Scales horizontal velocity down to at most 0.2 without changing direction; 0.3 and 0.4 (speed
    * 0.5) become 0.12 and 0.16.
    */
   private void capHorizontalVelocity() {
      double speed = horizontalSpeed(this.xd, this.zd);
      double cap = 0.2D;
      if (speed > cap) {
         double scale = cap / speed;
         this.xd *= scale;
         this.zd *= scale;
      }

   }

   /**
    * Stores the base color as floats and reapplies tint so wet darkening is kept.
    */
   private void applyColor(int color) {
      this.baseRed = (float)(color >> 16 & 255) / 255.0F;
      this.baseGreen = (float)(color >> 8 & 255) / 255.0F;
      this.baseBlue = (float)(color & 255) / 255.0F;
      this.updateTint(ExperimentalConfigManager.fastConfig());
   }

   private void updateTint(ExperimentalConfig config) {
      this.updateTint(this.wetWeatherActive(config));
   }

   /**
    * Darkens by the wet multipliers on water or in wet weather; otherwise shows the base color.
    */
   private void updateTint(boolean wetWeather) {
      if (!this.onWaterSurface && !wetWeather) {
         this.setColor(this.baseRed, this.baseGreen, this.baseBlue);
      } else {
         this.setColor(this.baseRed * 0.68F, this.baseGreen * 0.7F, this.baseBlue * 0.76F);
      }

   }

   /**
    * Reuses the shared tick state's weather when it belongs to this level and game tick, avoiding
    * a second weather query; otherwise computes it.
    */
   private boolean wetWeatherActive(ExperimentalConfig config) {
      if (this.level == null) {
         return false;
      } else {
         TickState cached = sharedTickState;
         return cached != null && cached.levelIdentity() == System.identityHashCode(this.level) && cached.gameTime() == this.level.getGameTime() ? cached.wetWeather() : computeWetWeather(config, this.level);
      }
   }

   /**
    * Wet when rain or thunder is above zero, or when the custom rain spawner still reports
    * clearing rain.
    */
   private static boolean computeWetWeather(ExperimentalConfig config, ClientLevel level) {
      if (level == null) {
         return false;
      } else {
         float rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
         float thunder = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
         if (!(rain > 0.0F) && !(thunder > 0.0F)) {
            return CustomRainSpawner.clearingRainAmount(config, level) > 0.0D;
         } else {
            return true;
         }
      }
   }

   /**
    * Configured size clamped to 0.06..1.5 times a random 0.72..1.28; 0.26 is used without a
    * config.
    */
   private static float randomSize(ExperimentalConfig config, RandomSource random) {
      float base = config == null ? 0.26F : (float)config.leafLitterSize;
      return Mth.clamp(base, 0.06F, 1.5F) * (0.72F + random.nextFloat() * 0.56F);
   }

   /**
    * Configured kickup size clamped to 0.04..1.5 times a random 0.72..1.24; 0.22 is used without a
    * config.
    */
   private static float randomKickupSize(ExperimentalConfig config, RandomSource random) {
      float base = config == null ? 0.22F : (float)config.leafLitterKickupSize;
      return Mth.clamp(base, 0.04F, 1.5F) * (0.72F + random.nextFloat() * 0.52F);
   }

   /**
    * Seconds clamped to 0.1..4 become ticks with a jitter of a fifth either way; 0.8 seconds gives
    * 16 ticks, jitter 3, so 13 to 19 ticks. Never below 2.
    */
   private static int randomKickupLifetime(ExperimentalConfig config, RandomSource random) {
      double seconds = config == null ? 0.8D : Mth.clamp(config.leafLitterKickupLifetimeSeconds, 0.1D, 4.0D);
      int baseTicks = Math.max(2, Mth.floor(seconds * 20.0D));
      int jitter = Math.max(1, baseTicks / 5);
      return Math.max(2, baseTicks - jitter + random.nextInt(jitter * 2 + 1));
   }

   /**
    * Uniform value in -amount/2..amount/2.
    */
   private static float randomCentered(RandomSource random, float amount) {
      return (random.nextFloat() - 0.5F) * amount;
   }

   private static double horizontalSpeed(double x, double z) {
      return Math.sqrt(x * x + z * z);
   }

   /**
    * Hermite ease from 0 at edge0 to 1 at edge1, clamped outside that range; the midpoint gives
    * 0.5.
    */
   private static float smoothstep(float edge0, float edge1, float value) {
      float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
      return t * t * (3.0F - 2.0F * t);
   }

   /**
    * Resting y a leaf would take on a surface, and whether that surface is water.
    */
   private static record Surface(double y, boolean water) {
   }

   /**
    * A run of variantCount sprites starting at firstIndex in the sprite set, plus a render size
    * scale. The runs sit back to back from 0 to 38, and the twelve cherry sprites are drawn at 3/7
    * size.
    */
   private static record TextureFamily(int firstIndex, int variantCount, float sizeScale) {
      private static final TextureFamily DEFAULT = new TextureFamily(0, 5, 1.0F);
      private static final TextureFamily OAK = new TextureFamily(5, 7, 1.0F);
      private static final TextureFamily SPRUCE = new TextureFamily(12, 3, 1.0F);
      private static final TextureFamily BIRCH = new TextureFamily(15, 2, 1.0F);
      private static final TextureFamily JUNGLE = new TextureFamily(17, 2, 1.0F);
      private static final TextureFamily ACACIA = new TextureFamily(19, 2, 1.0F);
      private static final TextureFamily MANGROVE = new TextureFamily(21, 3, 1.0F);
      private static final TextureFamily AZALEA = new TextureFamily(24, 3, 1.0F);
      private static final TextureFamily CHERRY = new TextureFamily(27, 12, 3.0F / 7.0F);

      /**
       * Maps a sanitized texture key to its family; the oak and azalea variants share families,
       * and unknown keys use the default run of five.
       */
      private static TextureFamily forKey(String texture) {
         TextureFamily family;
         switch(ExperimentalConfig.LeafLitterColorProfile.sanitizeTexture(texture)) {
         case "oak":
         case "dark_oak":
         case "pale_oak":
            family = OAK;
            break;
         case "spruce":
            family = SPRUCE;
            break;
         case "birch":
            family = BIRCH;
            break;
         case "jungle":
            family = JUNGLE;
            break;
         case "acacia":
            family = ACACIA;
            break;
         case "mangrove":
            family = MANGROVE;
            break;
         case "azalea":
         case "flowering_azalea":
            family = AZALEA;
            break;
         case "cherry":
            family = CHERRY;
            break;
         default:
            family = DEFAULT;
         }

         return family;
      }
   }

   /**
    * Opaque bounds of a sprite as quad corners in -1..1; visible false means nothing is drawn, and
    * cropped false means the full quad is used unchanged.
    */
   private static record SpriteCrop(boolean visible, boolean cropped, float minX, float maxX, float minY, float maxY) {
      private static final SpriteCrop FULL = new SpriteCrop(true, false, -1.0F, 1.0F, -1.0F, 1.0F);
      private static final SpriteCrop EMPTY = new SpriteCrop(false, false, 0.0F, 0.0F, 0.0F, 0.0F);
   }

   /**
    * Values computed once per level, game tick and config version and shared by every resting leaf
    * ticking in it.
    */
   private static record TickState(int levelIdentity, long gameTime, long configVersion, LocalPlayer player, double maxDistanceSqr, boolean wetWeather, boolean windMotionPossible, double rotationRetention) {
   }

   /**
    * Appearance and motion state a resting leaf passes to the falling-leaf system and gets back
    * when it lands, so the respawned leaf looks the same.
    */
   public static record ReturnedLitterData(String biomeId, String leafBlockId, double restOffset, float baseSize, float baseAlpha, int paletteColor, int variantSelector, float roll, float spinMomentum) {
   }

   /**
    * Builds resting leaves for the litter particle type.
    */
   private static record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
      public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
         return new LeafLitterParticle(level, x, y, z, xd, yd, zd, this.sprites, random);
      }
   }

   /**
    * Builds airborne kickups for the kickup particle type.
    */
   private static record KickupProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
      public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
         return new LeafLitterParticle(level, x, y, z, xd, yd, zd, this.sprites, random, true);
      }
   }
}
