/*
 * Creates and runs the client-side ambience particles: sun shafts, distant ray fields, lens flare
 * pieces, wind streaks, fireflies, pollen in the air and on water, butterflies, geese, birds,
 * passive, gust and falling leaves, and leaf water splashes. registerFactories gives one provider
 * record per particle type to the Fabric registry. Most constructors read tuning from
 * ExperimentalConfigManager.fastConfig and use fixed defaults when it returns null. Birds,
 * butterflies, geese, leaves and light rays add themselves to static lists and counters when built
 * and take themselves out in remove. renderLateParticlesAfterClouds walks those lists in a fixed
 * order, raises a per-kind flag so each extract emits quads only inside its own pass, and draws
 * the result through one reusable LateParticleBuffer per kind. Several spawn velocity components
 * carry data instead of motion, such as a packed leaf colour, a bird family or a lens flare piece
 * index.
 */
package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.shinepack.ShinePackManager;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.desertdust.DesertDustParticle;
import com.quavolin.client.experimental.fogfx.FogFxParticle;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import com.quavolin.client.experimental.leaflitter.LeafLitterParticle;
import com.quavolin.client.experimental.leaflitter.LeafLitterSoundController;
import com.quavolin.client.experimental.render.ExperimentalCanopyShadeTint;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import com.quavolin.client.selection.BloomParticleInfo;
import com.quavolin.client.selection.BloomSelection;
import com.quavolin.client.selection.BloomSourceEncoding;
import java.util.ArrayList;
import java.util.List;
import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * All counters, tracking lists and the weather cache are static and shared by every level until
 * resetActiveCount clears them.
 *
 * Holds the static state for world ambience particles that are drawn in their own pass after
 * clouds, not in the normal particle pass. It keeps one list, one vertex buffer, one gating flag
 * and one log-once flag per kind.
 *
 * Counters and the bird list are static, so they are shared by every particle instance.
 *
 * Holds the bird particle type. ACTIVE_BIRDS is one static list shared by every bird; flockSteer
 * reads it to find neighbours.
 *
 * Holds the config-driven size, speed and lifetime helpers for the ambience particles, plus one
 * provider per particle type.
 */
public final class WorldAmbienceParticle {
    /**
     * Multiplies the source colour by its alpha and adds it onto the target without dimming what
     * is already there. Overlapping quads therefore only brighten, and a fully transparent quad
     * changes nothing.
     */
    private static final BlendFunction ADDITIVE_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE
    );
    /**
     * Standard over blending: the source is weighted by its alpha and the destination by one minus
     * that alpha. This lets butterflies, pollen, birds and leaves cover what lies behind them
     * instead of glowing.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    /**
     * Default layer for any ImportedParticle that does not override getLayer, such as the wind
     * streaks and fireflies. It samples the vanilla particle atlas. The depth test is
     * GREATER_THAN_OR_EQUAL with depth writes off, so the quads can be hidden by scene geometry
     * but never hide one another, and additive blending makes their draw order irrelevant.
     */
    private static final SingleQuadParticle.Layer ADDITIVE_LAYER = new SingleQuadParticle.Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_import_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ADDITIVE_BLEND))
                .build()
        )
    );
    /**
     * Uses the same settings as ADDITIVE_LAYER under its own pipeline location. Both the short and
     * the distant light rays return this layer, so LateParticleBuffer packs them into one draw
     * inside the light ray pass.
     */
    private static final SingleQuadParticle.Layer LIGHT_RAY_LAYER = new SingleQuadParticle.Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_light_ray_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ADDITIVE_BLEND))
                .build()
        )
    );
    /**
     * Alpha-blended layer without depth writes, used by butterflies, air pollen and water pollen.
     * Because depth is not written, overlapping translucent quads of this layer blend in the order
     * they were extracted.
     */
    private static final SingleQuadParticle.Layer ALPHA_LAYER = new SingleQuadParticle.Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_alpha_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build()
        )
    );
    /**
     * Samples ShinePackManager.ATLAS_TEXTURE rather than the vanilla particle atlas, because
     * BirdParticle takes its sprites from ShinePackManager.sprites(). It writes depth, so layers
     * drawn later in the late passes are tested against the birds' quads. It uses the bird
     * depth-alpha fragment shader.
     */
    private static final SingleQuadParticle.Layer BIRD_LAYER = new SingleQuadParticle.Layer(
        false,
        ShinePackManager.ATLAS_TEXTURE,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_bird_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_bird_depth_alpha"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build()
        )
    );
    /**
     * Depth-writing alpha layer on the vanilla particle atlas, with the same fragment shader as
     * the bird layer. Passive leaves, gust leaves, falling leaves and leaf water splashes return
     * it. Once written, their depth is seen by the fog and light ray passes that
     * renderLateParticlesAfterClouds runs afterwards.
     */
    private static final SingleQuadParticle.Layer LEAF_DEPTH_LAYER = new SingleQuadParticle.Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_leaf_depth_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_bird_depth_alpha"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build()
        )
    );
    /**
     * Depth test ALWAYS_PASS with no depth writes, so flare pieces are drawn on top of any
     * geometry and never block anything, as a screen-space effect needs.
     */
    private static final SingleQuadParticle.Layer LENS_FLARE_LAYER = new SingleQuadParticle.Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_lens_flare_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ADDITIVE_BLEND))
                .build()
        )
    );
    /**
     * 15 << 20 is 15728640 and 15 << 4 is 240, giving 15728880, the same value the getLightCoords
     * overrides below return as a literal.
     */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;
    private static final int WIND_FRAME_COUNT = 36;
    private static final int FIREFLY_FRAME_COUNT = 2;
    private static final int BUTTERFLY_FRAME_COUNT = 3;
    private static final int BUTTERFLY_COLOR_FAMILY_COUNT = 5;
    /**
     * Five colour families of three frames each give 15 sprites, so the last index is 5 * 3 - 1 =
     * 14. ButterflyParticle.setSpriteFrame uses the same bound.
     */
    private static final int BUTTERFLY_FRAME_LAST_INDEX = BUTTERFLY_COLOR_FAMILY_COUNT * BUTTERFLY_FRAME_COUNT - 1;
    private static final int FALLING_VANILLA_LEAF_VARIANT_LAST_INDEX = 11;
    private static final int FALLING_CHERRY_LEAF_VARIANT_LAST_INDEX = 15;
    private static final int FALLING_CHORUS_PETAL_VARIANT_LAST_INDEX = 2;
    private static final int FALLING_OAK_LEAF_VARIANT_LAST_INDEX = 6;
    private static final int FALLING_SPRUCE_LEAF_VARIANT_LAST_INDEX = 2;
    private static final int FALLING_BIRCH_LEAF_VARIANT_LAST_INDEX = 1;
    private static final int FALLING_JUNGLE_LEAF_VARIANT_LAST_INDEX = 1;
    private static final int FALLING_ACACIA_LEAF_VARIANT_LAST_INDEX = 1;
    private static final int FALLING_MANGROVE_LEAF_VARIANT_LAST_INDEX = 2;
    private static final int FALLING_AZALEA_LEAF_VARIANT_LAST_INDEX = 2;
    /**
     * 16777216 is 0x01000000, bit 24, and LEAF_LITTER_HANDOFF_FLAG below is 0x2000000, bit 25.
     * These are the bits the leaf colour decoders test inside the packed colour carried by the
     * vertical spawn velocity.
     */
    private static final int EXPLICIT_LEAF_COLOR_FLAG = 16777216;
    private static final int LEAF_LITTER_HANDOFF_FLAG = 33554432;
    private static final int BIRD_FAMILY_COUNT = 2;
    private static final int BIRD_BROWN_FAMILY = 0;
    private static final int BIRD_BLACK_FAMILY = 1;
    private static final int BIRD_STATIC_FRAME_COUNT = 4;
    private static final int BIRD_BROWN_FLIGHT_FRAME_COUNT = 2;
    private static final int BIRD_BLACK_FLIGHT_FRAME_COUNT = 5;
    private static final int BIRD_BROWN_FAMILY_FRAME_COUNT = 8;
    private static final int BIRD_BLACK_FAMILY_FRAME_COUNT = 14;
    /**
     * The black family's frames start in the bird atlas right after the eight brown frames.
     */
    private static final int BIRD_BLACK_FAMILY_ATLAS_OFFSET = BIRD_BROWN_FAMILY_FRAME_COUNT;
    private static final int LEAF_WATER_SPLASH_FRAME_COUNT = 16;
    private static final int LEAF_WATER_SPLASH_FRAME_LAST_INDEX = LEAF_WATER_SPLASH_FRAME_COUNT - 1;
    private static final int BIRD_IDLE_LEFT = 0;
    private static final int BIRD_IDLE_RIGHT = 1;
    private static final int BIRD_CHECKING_LEFT = 2;
    private static final int BIRD_CHECKING_RIGHT = 3;
    private static final int BIRD_FLYING_LEFT_0 = BIRD_STATIC_FRAME_COUNT;
    /**
     * 8 brown plus 14 black frames give indices 0 to 21.
     */
    private static final int BIRD_FRAME_LAST_INDEX = BIRD_BROWN_FAMILY_FRAME_COUNT + BIRD_BLACK_FAMILY_FRAME_COUNT - 1;
    private static final int LENS_FLARE_PIECE_COUNT = 7;
    private static final int LENS_FLARE_REFRESH_LIFETIME = 3;
    private static final float LIGHT_RAY_ASPECT = 5.53F;
    /**
     * The three lens flare arrays are indexed by piece number and each has seven entries, matching
     * the 0 to 6 clamp in lensFlarePiece.
     */
    private static final float[] LENS_FLARE_ASPECTS = {4.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.25F, 0.25F};
    private static final float[] LENS_FLARE_SIZE_MULTIPLIERS = {1.2F, 0.78F, 0.3F, 0.56F, 0.42F, 1.05F, 0.62F};
    private static final float[] LENS_FLARE_ALPHA_MULTIPLIERS = {0.48F, 0.34F, 0.3F, 0.24F, 0.2F, 0.36F, 0.22F};

    /**
     * Counts only particles built through the ImportedParticle constructor that counts against the
     * import cap: lens flares, wind streaks, fireflies, air pollen, passive leaves and gust
     * leaves. Each is decremented once in ImportedParticle.remove.
     */
    private static int activeCount;
    private static int activeLeafCount;
	/// Number of falling leaf particles currently alive.
	private static int activeFallingLeafCount;
    /**
     * The per-kind counters below are raised in each constructor and lowered once, guarded by a
     * per-instance flag, in the matching remove. resetActiveCount zeroes them directly.
     */
    private static int activeWaterPollenCount;
    private static int activeBirdCount;
    private static int activeButterflyCount;
    private static int activeGooseCount;
    private static int activeLightRayCount;
    private static int activeDistantLightRayCount;
    /**
     * Live birds in creation order. nearestBirdFamily, hasOtherBirdFamilyNearby, flockSteer and
     * the bird late pass all iterate it, and BirdParticle.remove takes entries out.
     */
    private static final List<BirdParticle> ACTIVE_BIRDS = new ArrayList<>();
    /**
     * Butterflies and geese keep their own lists. The butterfly list drives the butterfly late
     * pass; the goose list is only filled, emptied and used for removal on a reload reset.
     */
    private static final List<ButterflyParticle> ACTIVE_LATE_BUTTERFLIES = new ArrayList<>();
    private static final List<GooseParticle> ACTIVE_GEESE = new ArrayList<>();
	/// Falling leaves currently alive, rendered by the late leaf pass.
	private static final List<ImportedParticle> ACTIVE_LATE_LEAVES = new ArrayList<>();
    /**
     * Both LightRayParticle and DistantLightRayParticle add themselves here, so one late pass
     * extracts both kinds.
     */
    private static final List<ImportedParticle> ACTIVE_LATE_LIGHT_RAYS = new ArrayList<>();
    /**
     * One buffer per late pass, created once and reused every frame. prepare refills it and
     * endFrame closes it.
     */
    private static final LateParticleBuffer BIRD_BUFFER = new LateParticleBuffer("world ambience birds");
    private static final LateParticleBuffer BUTTERFLY_BUFFER = new LateParticleBuffer("world ambience butterflies");
    private static final LateParticleBuffer LEAF_BUFFER = new LateParticleBuffer("world ambience leaves");
    private static final LateParticleBuffer LIGHT_RAY_BUFFER = new LateParticleBuffer("world ambience light rays");
    /**
     * Each flag is true only while the matching late pass runs its extract loop, and is cleared in
     * a finally block. The gated extract methods return early when it is false, so the normal
     * particle pass emits nothing for these particles.
     */
    private static boolean renderingBirdsLate;
    private static boolean renderingButterfliesLate;
	/// Set while the late leaf pass renders; leaf extraction is skipped otherwise.
	private static boolean renderingLeavesLate;
    private static boolean renderingLightRaysLate;
    /**
     * Each flag makes its late pass log a failure once; later failures of that pass only skip the
     * frame without logging.
     */
    private static boolean loggedBirdLateRenderFailure;
    private static boolean loggedButterflyLateRenderFailure;
    private static boolean loggedLeafLateRenderFailure;
    private static boolean loggedLightRayLateRenderFailure;
    /**
     * Volatile so that a request set by requestResourceReloadReset on one thread is seen by
     * whichever thread later calls applyPendingResourceReloadReset.
     */
    private static volatile boolean resourceReloadResetPending;
    /**
     * Cache key for fallingLeafWeatherAmount: the identity hash of the level and the game time of
     * the last computation. Long.MIN_VALUE makes the first call miss the cache.
     */
    private static int fallingLeafWeatherLevelIdentity;
    private static long fallingLeafWeatherGameTime = Long.MIN_VALUE;
    private static double fallingLeafWeatherAmount;

    /**
     * Groups falling leaf types for config lookup. key names the per-source profile, and
     * defaultWorldStyleChance is used only when no config exists. GENERIC, PALE_OAK and TINTED
     * default to the world rotation style; CHERRY and CHORUS default to the billboard style.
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

    /**
     * Static holder only; no instances are created.
     */
    private WorldAmbienceParticle() {}

    /**
     * The spawn velocity gives both the ray axis and its half-length; LightRayParticle zeroes its
     * own motion afterwards.
     */
    private record LightRayProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new LightRayParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * The velocity only sets the ray direction, and the anchor stays still.
     */
    private record DistantLightRayProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new DistantLightRayParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * Used as data: x velocity selects the piece, y velocity is visibility from 0 to 1, and z
     * velocity is the screen angle used to roll the streak pieces.
     */
    private record LensFlareProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new LensFlareParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * A velocity longer than 1.25 switches the streak to leaf gust mode, with its own size, speed
     * and intensity.
     */
    private record WindGustProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new WindGustParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * The spawn velocity is passed on, but the constructor replaces it with a small random drift.
     */
    private record FireflyProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new FireflyParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * Horizontal velocity gives drift direction and speed; vertical velocity is read as a 0 to 2
     * randomness amount.
     */
    private record PollenProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new PollenParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * Only the horizontal velocity is used, and only as the drift direction on the water surface.
     */
    private record WaterPollenProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new WaterPollenParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * The vertical velocity is rounded to a bird family index. When the pack defines no species
     * for that family, null is returned instead of a particle.
     */
    private record BirdProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            int birdFamily = BirdParticle.birdFamilyFromVelocity(vy);
            ShinePackManager.BirdSpecies species = ShinePackManager.birdSpecies(birdFamily);
            if (species == null) {
                return null;
            }
            return new BirdParticle(level, x, y, z, vx, vy, vz, birdFamily, species, random);
        }
    }

    /**
     * Spawn velocity sets the first flight direction; its length is replaced by the configured
     * speed.
     */
    private record ButterflyProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new ButterflyParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * x and z velocity give the flight heading; y velocity is not motion but a rotation value that
     * GooseParticle turns into a wing animation offset.
     */
    private record GooseProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new GooseParticle(level, x, y, z, vx, vy, vz, sprites, random);
        }
    }

    /**
     * Registers one provider per particle type. For the leaf kinds, the provider also fixes
     * whether the sprite colour is kept as-is, the highest sprite variant index and, for falling
     * leaves, the FallingLeafSource whose config profile drives the motion. Only the cherry and
     * chorus providers keep texture colour.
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

    /**
     * Returns the number of species in the loaded pack, not the fixed BIRD_FAMILY_COUNT, so it
     * follows whatever pack is active.
     */
    public static int birdFamilyCount() {
        return ShinePackManager.birdSpeciesCount();
    }

    /**
     * Returns the family of the closest live, counted bird within range, or -1 when none
     * qualifies. Squared distances are compared so no square root is taken. A range of 10 gives a
     * limit of 100, so a bird at offset (6, 0, 7) has a squared distance of 85 and qualifies.
     * Because the comparison is strict and the loop runs backwards, a tie is won by the more
     * recently added bird.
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
            if (distance <= rangeSquared && distance < nearestDistance) {
                nearestDistance = distance;
                nearestFamily = particle.birdFamily;
            }
        }
        return nearestFamily;
    }

    /**
     * True as soon as any live, counted bird of a different family lies within range; birds of
     * familyToIgnore are skipped before the distance check.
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
     * Zeroes every counter, clears every tracking list, resets the three hinged-wing renderers and
     * drops the weather cache. Particles that are still alive are not removed here; that is why
     * every remove override clamps its counter at zero, so a later remove cannot push a counter
     * below zero.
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
        fallingLeafWeatherGameTime = Long.MIN_VALUE;
        fallingLeafWeatherAmount = 0.0;
    }

    /**
     * Only sets the pending flag; the removal happens later in applyPendingResourceReloadReset.
     */
    public static void requestResourceReloadReset() {
        resourceReloadResetPending = true;
    }

    /**
     * Consumes the flag before any work, so one request produces one reset. Tracked particles are
     * removed first, letting each remove override run its own cleanup, and resetActiveCount then
     * clears whatever state is left.
     */
    public static void applyPendingResourceReloadReset() {
        if (!resourceReloadResetPending) {
            return;
        }
        resourceReloadResetPending = false;
        removeTrackedParticles(ACTIVE_BIRDS);
        removeTrackedParticles(ACTIVE_LATE_BUTTERFLIES);
        removeTrackedParticles(ACTIVE_GEESE);
        removeTrackedParticles(ACTIVE_LATE_LEAVES);
        removeTrackedParticles(ACTIVE_LATE_LIGHT_RAYS);
        resetActiveCount();
    }

    /**
     * Each remove override takes its particle out of the list being iterated, so walking the live
     * list directly would skip entries or fail. The loop walks a snapshot instead.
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
     * Returns the stronger of rain and thunder, each clamped to 0..1; rain 0.6 with thunder 0.2
     * gives 0.6. The value is cached per level and game time, so the many falling leaves that ask
     * during one tick share a single computation. A null level returns 0, which leaves the weather
     * multipliers at 1.
     */
    private static double fallingLeafWeatherAmount(ClientLevel level) {
        if (level == null) {
            return 0.0;
        }
        int levelIdentity = System.identityHashCode(level);
        long gameTime = level.getGameTime();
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
     * Draws every late pass into the given target in a fixed order: hinged geese, hinged birds,
     * bird billboards, bird depth when dust or fog is present, desert dust, butterflies, leaves,
     * fog and light rays. Later passes blend over earlier ones and are depth-tested against
     * whatever the depth-writing bird and leaf layers have written. The two hinged-wing passes are
     * timed through ShineFpsDiagnostics.
     */
    public static void renderLateParticlesAfterClouds(RenderTarget target) {
        long gooseStartedAt = ShineFpsDiagnostics.beginCpu("Hinged-wing geese render");
        GooseHingedWingRenderer.renderAfterClouds(target);
        ShineFpsDiagnostics.endCpu("Hinged-wing geese render", gooseStartedAt);
        long birdStartedAt = ShineFpsDiagnostics.beginCpu("Hinged-wing birds render");
        BirdHingedWingRenderer.renderAfterClouds(target);
        ShineFpsDiagnostics.endCpu("Hinged-wing birds render", birdStartedAt);
        renderBirdsAfterClouds(target);
        // The hinged bird depth is drawn only when dust or fog particles will follow and test
        // against it.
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

    /**
     * Extracts every live, counted bird into a fresh render state and draws it through
     * BIRD_BUFFER. It returns early when the target is missing, no birds exist or the client,
     * level, game renderer or texture manager is unavailable.
     */
    private static void renderBirdsAfterClouds(RenderTarget target) {
        if (target == null || ACTIVE_BIRDS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        QuadParticleRenderState renderState = new QuadParticleRenderState();
        Camera camera = minecraft.gameRenderer.mainCamera();
        // The partial tick is clamped to 0..1 so interpolated positions never run past the current
        // or previous tick.
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);

        // The flag opens BirdParticle.extract for this loop only. The finally block clears it even
        // if an extract throws, so the normal particle pass never draws birds.
        renderingBirdsLate = true;
        try {
            for (int i = 0; i < ACTIVE_BIRDS.size(); i++) {
                BirdParticle bird = ACTIVE_BIRDS.get(i);
                if (bird != null && bird.countedBirdActive && bird.isAlive()) {
                    bird.extract(renderState, camera, partialTick);
                }
            }
        } finally {
            renderingBirdsLate = false;
        }

        // A failing draw is caught so the remaining late passes still run; the warning is logged
        // once, and the birds are simply missing for that frame.
        try {
            renderLateState(renderState, BIRD_BUFFER, target, "shine_late_birds", minecraft);
        } catch (RuntimeException e) {
            if (!loggedBirdLateRenderFailure) {
                loggedBirdLateRenderFailure = true;
                BloomMod.LOGGER.warn("Shine bird late render failed; birds are skipped for this frame.", e);
            }
        }
    }

    /**
     * Works like the bird pass on the butterfly list. Butterflies whose hinged wings are enabled
     * emit no quad here, because ButterflyParticle.extract returns early for them.
     */
    private static void renderButterfliesAfterClouds(RenderTarget target) {
        if (target == null || ACTIVE_LATE_BUTTERFLIES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        QuadParticleRenderState renderState = new QuadParticleRenderState();
        Camera camera = minecraft.gameRenderer.mainCamera();
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);

        renderingButterfliesLate = true;
        try {
            for (int i = 0; i < ACTIVE_LATE_BUTTERFLIES.size(); i++) {
                ButterflyParticle butterfly = ACTIVE_LATE_BUTTERFLIES.get(i);
                if (butterfly != null && butterfly.countedButterflyActive && butterfly.isAlive()) {
                    butterfly.extract(renderState, camera, partialTick);
                }
            }
        } finally {
            renderingButterfliesLate = false;
        }

        try {
            renderLateState(renderState, BUTTERFLY_BUFFER, target, "shine_late_butterflies", minecraft);
        } catch (RuntimeException e) {
            if (!loggedButterflyLateRenderFailure) {
                loggedButterflyLateRenderFailure = true;
                BloomMod.LOGGER.warn("Shine butterfly late render failed; butterflies are skipped for this frame.", e);
            }
        }
    }

    /**
     * Same flow for leaves. The list also holds leaf water splashes, which are not counted as
     * leaves, so every entry is only checked for being alive.
     */
    private static void renderLeavesAfterClouds(RenderTarget target) {
        if (target == null || ACTIVE_LATE_LEAVES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        QuadParticleRenderState renderState = new QuadParticleRenderState();
        Camera camera = minecraft.gameRenderer.mainCamera();
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);

        renderingLeavesLate = true;
        try {
            for (int i = 0; i < ACTIVE_LATE_LEAVES.size(); i++) {
                ImportedParticle leaf = ACTIVE_LATE_LEAVES.get(i);
                if (leaf != null && leaf.isAlive()) {
                    leaf.extract(renderState, camera, partialTick);
                }
            }
        } finally {
            renderingLeavesLate = false;
        }

        try {
            renderLateState(renderState, LEAF_BUFFER, target, "shine_late_leaves", minecraft);
        } catch (RuntimeException e) {
            if (!loggedLeafLateRenderFailure) {
                loggedLeafLateRenderFailure = true;
                BloomMod.LOGGER.warn("Shine leaf late render failed; leaves are skipped for this frame.", e);
            }
        }
    }

    /**
     * Same flow for light rays. The list holds both ray kinds, and both extract methods check
     * renderingLightRaysLate.
     */
    private static void renderLightRaysAfterClouds(RenderTarget target) {
        if (target == null || ACTIVE_LATE_LIGHT_RAYS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        QuadParticleRenderState renderState = new QuadParticleRenderState();
        Camera camera = minecraft.gameRenderer.mainCamera();
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);

        renderingLightRaysLate = true;
        try {
            for (int i = 0; i < ACTIVE_LATE_LIGHT_RAYS.size(); i++) {
                ImportedParticle lightRay = ACTIVE_LATE_LIGHT_RAYS.get(i);
                if (lightRay != null && lightRay.isAlive()) {
                    lightRay.extract(renderState, camera, partialTick);
                }
            }
        } finally {
            renderingLightRaysLate = false;
        }

        try {
            renderLateState(renderState, LIGHT_RAY_BUFFER, target, "shine_late_light_rays", minecraft);
        } catch (RuntimeException e) {
            if (!loggedLightRayLateRenderFailure) {
                loggedLightRayLateRenderFailure = true;
                BloomMod.LOGGER.warn("Shine light ray late render failed; light rays are skipped for this frame.", e);
            }
        }
    }

    /**
     * Uploads the collected quads, then opens a pass, binds default uniforms, the model-view
     * transform and the level lightmap as Sampler2 with linear clamp-to-edge sampling, and draws
     * each layer. When prepare finds nothing to draw, no pass is opened. endFrame runs in a
     * finally block, so the buffer is closed for the frame even when encoding or drawing throws.
     */
    private static void renderLateState(QuadParticleRenderState renderState, LateParticleBuffer buffer, RenderTarget target, String passName, Minecraft minecraft) {
        if (!buffer.prepare(renderState)) {
            return;
        }

        try {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            try (RenderPass renderPass = createLateRenderPass(encoder, target, passName)) {
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.setUniform(
                    "DynamicTransforms",
                    RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy())
                );
                renderPass.bindTexture(
                    "Sampler2",
                    minecraft.gameRenderer.levelLightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)
                );
                buffer.draw(renderPass, minecraft.getTextureManager());
            }
        } finally {
            buffer.endFrame();
        }
    }

    /**
     * When the target has a depth texture, the pass attaches it so particles are tested against
     * the scene. The empty clear values keep the existing colour and depth contents, so the
     * particles are drawn over the already-rendered frame. Without depth, only the colour texture
     * is attached.
     */
    private static RenderPass createLateRenderPass(CommandEncoder encoder, RenderTarget target, String name) {
        if (target.useDepth && target.getDepthTextureView() != null) {
            return encoder.createRenderPass(
                () -> name,
                target.getColorTextureView(),
                Optional.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty()
            );
        }
        return encoder.createRenderPass(() -> name, target.getColorTextureView(), Optional.empty());
    }

    /**
     * Staging vertex buffer plus the draw records of the current frame, one per layer.
     * INITIAL_BUFFER_SIZE is 2^20 and is passed as the initial size of the StagedVertexBuffer.
     */
    private static final class LateParticleBuffer {
        private static final int INITIAL_BUFFER_SIZE = 1048576;

        private final StagedVertexBuffer buffer;
        private final Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> draws = new LinkedHashMap<>();

        private LateParticleBuffer(String name) {
            this.buffer = new StagedVertexBuffer(() -> "Shine " + name, INITIAL_BUFFER_SIZE);
        }

        /**
         * Ends any draw still open and forgets last frame's draws before building new ones. Each
         * layer in the render state gets its own draw, built straight into the staging buffer, and
         * everything is uploaded once. The LinkedHashMap keeps layer order, so draw order follows
         * the order of the render state. Returns false for a null or empty state so the caller
         * opens no render pass.
         */
        private boolean prepare(QuadParticleRenderState renderState) {
            this.buffer.endDraw();
            this.draws.clear();
            if (renderState == null || renderState.isEmpty()) {
                return false;
            }

            for (SingleQuadParticle.Layer layer : renderState.layers()) {
                StagedVertexBuffer.Draw draw = this.buffer.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                renderState.buildLayer(layer, this.buffer.getVertexBuilder(draw));
                this.draws.put(layer, draw);
            }
            this.buffer.upload();
            return !this.draws.isEmpty();
        }

        /**
         * For each layer it sets the layer's pipeline, binds the vertex slice and index buffer of
         * that draw and the layer's atlas as Sampler0, then issues one indexed draw. Draws without
         * execute info are skipped.
         */
        private void draw(RenderPass renderPass, TextureManager textureManager) {
            for (Map.Entry<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> entry : this.draws.entrySet()) {
                StagedVertexBuffer.ExecuteInfo executeInfo = this.buffer.getExecuteInfo(entry.getValue());
                if (executeInfo == null) {
                    continue;
                }

                SingleQuadParticle.Layer layer = entry.getKey();
                AbstractTexture texture = textureManager.getTexture(layer.textureAtlasLocation());
                renderPass.setPipeline(layer.pipeline());
                renderPass.setVertexBuffer(0, executeInfo.vertexBuffer().slice());
                renderPass.setIndexBuffer(executeInfo.indexBuffer(), executeInfo.indexType());
                renderPass.bindTexture("Sampler0", texture.getTextureView(), texture.getSampler());
                renderPass.drawIndexed(executeInfo.indexCount(), 1, executeInfo.firstIndex(), executeInfo.baseVertex(), 0);
            }
        }

        /**
         * Closes the buffer's frame and clears the draw map, so a stale map cannot be drawn on the
         * next frame.
         */
        private void endFrame() {
            this.buffer.endFrame();
            this.draws.clear();
        }
    }

    /**
     * Common base for every particle in this file. It turns off physics, sets friction to 1,
     * forces a lifetime of at least one tick and starts fully transparent, so nothing shows until
     * a tick or constructor sets alpha. Subclasses call tickAge at the start of tick and use
     * lifetimeFade and extractWithAspect for fading and stretching.
     */
    private abstract static class ImportedParticle extends SingleQuadParticle {
        protected final SpriteSet sprites;
        private boolean countedActive = true;

        ImportedParticle(ClientLevel level, double x, double y, double z,
                         double velocityX, double velocityY, double velocityZ,
                         SpriteSet sprites, float size, int lifetime) {
            this(level, x, y, z, velocityX, velocityY, velocityZ, sprites, size, lifetime, true);
        }

        ImportedParticle(ClientLevel level, double x, double y, double z,
                         double velocityX, double velocityY, double velocityZ,
                         SpriteSet sprites, float size, int lifetime,
                         boolean countAgainstImportCap) {
            super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
            this.sprites = sprites;
            this.hasPhysics = false;
            this.friction = 1.0F;
            // A zero or negative lifetime is raised to one tick, so tickAge removes the particle
            // on its second call instead of never fading it in.
            this.lifetime = Math.max(1, lifetime);
            this.quadSize = size;
            this.setAlpha(0.0F);

            // Particles built with false stay out of activeCount; their own counters track them
            // instead.
            this.countedActive = countAgainstImportCap;
            if (this.countedActive) {
                activeCount++;
            }
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return ADDITIVE_LAYER;
        }

        /**
         * Returns 15728880, the same value as FULL_BRIGHT, so particles that keep this override
         * ignore world light. Subclasses that should be shaded override it with a lookup at their
         * position.
         */
        @Override
        public int getLightCoords(float partialTick) {
            return 15728880;
        }

        /**
         * The countedActive guard makes repeated remove calls decrement only once. The clamp keeps
         * the count at zero or above after resetActiveCount has zeroed it while particles were
         * still alive.
         */
        @Override
        public void remove() {
            if (this.countedActive) {
                this.countedActive = false;
                activeCount = Math.max(0, activeCount - 1);
            }
            super.remove();
        }

        /**
         * Copies the current position and roll into the previous-frame fields, then ages the
         * particle. Because the check uses the value before the increment, a lifetime of 3
         * survives ticks at ages 0, 1 and 2 and is removed on the fourth call. Returns false after
         * removing, and callers must return at once.
         */
        protected boolean tickAge() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;

            if (this.age++ >= this.lifetime) {
                this.remove();
                return false;
            }

            return true;
        }

        /**
         * Product of a fade-in over the first fadeTicks ticks and a fade-out over the last
         * fadeTicks ticks, each clamped to 0..1. With fadeTicks 14, lifetime 70 and age 7: fade-in
         * is 0.5 and fade-out is 63 / 14 clamped to 1, giving 0.5. A fadeTicks below 1 is raised
         * to 1 to avoid dividing by zero.
         */
        protected float lifetimeFade(float fadeTicks) {
            float fade = Math.max(1.0F, fadeTicks);
            float fadeIn = Mth.clamp((float) this.age / fade, 0.0F, 1.0F);
            float fadeOut = Mth.clamp((float) (this.lifetime - this.age) / fade, 0.0F, 1.0F);
            return fadeIn * fadeOut;
        }

        /**
         * Temporarily encodes the aspect ratio into quadSize through WindParticleSquishEncoding,
         * extracts, and restores the real size. tick code therefore keeps seeing the unencoded
         * size.
         */
        protected void extractWithAspect(QuadParticleRenderState renderState, Camera camera, float partialTick, float aspect) {
            float oldQuadSize = this.quadSize;
            this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize, aspect);
            super.extract(renderState, camera, partialTick);
            this.quadSize = oldQuadSize;
        }

    }

    /**
     * A still sun shaft drawn as one long quad along a fixed axis taken from the spawn velocity.
     * It pulses its alpha and, each frame, turns its flat side toward the camera around that axis,
     * remembering the last normal so the turn stays smooth. It is tracked in
     * ACTIVE_LATE_LIGHT_RAYS and draws only inside the light ray late pass.
     */
    private static final class LightRayParticle extends ImportedParticle {
        /**
         * Below a camera-perpendicular component of 0.015 the stored normal is kept as-is; the
         * blend toward the camera ramps up over the next 0.165 and reaches full strength at 0.18.
         */
        private static final float LIGHT_RAY_CAMERA_FALLBACK_DISTANCE = 0.015F;
        private static final float LIGHT_RAY_CAMERA_BLEND_DISTANCE = 0.165F;

        private final float baseAlpha;
        private final float phase;
        private final float directionX;
        private final float directionY;
        private final float directionZ;
        private final float rayXScale;
        private final float rayYScale;
        /**
         * Stored between frames so lightRayRotation can ease from the previous normal instead of
         * snapping.
         */
        private float billboardNormalX;
        private float billboardNormalY;
        private float billboardNormalZ;
        private boolean countedLightRay = true;

        LightRayParticle(ClientLevel level, double x, double y, double z,
                         double velocityX, double velocityY, double velocityZ,
                         SpriteSet sprites, RandomSource random) {
            // The final false keeps light rays out of activeCount; activeLightRayCount counts them
            // instead.
            super(level, x, y, z, velocityX, velocityY, velocityZ, sprites,
                lightRayThickness(random), lightRayLifetimeTicks(), false);
            activeLightRayCount++;
            ACTIVE_LATE_LIGHT_RAYS.add(this);
            // The velocity length is the ray's half-length. Below 0.0001 the direction falls back
            // to straight down and the half-length comes from the quad size further on.
            float length = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
            if (length > 0.0001F) {
                this.directionX = (float) velocityX / length;
                this.directionY = (float) velocityY / length;
                this.directionZ = (float) velocityZ / length;
            } else {
                this.directionX = 0.0F;
                this.directionY = -1.0F;
                this.directionZ = 0.0F;
            }
            Vector3f axis = new Vector3f(this.directionX, this.directionY, this.directionZ).normalize();
            // Projects a reference vector onto the plane perpendicular to the axis to get a
            // starting normal. World up is used unless the axis is within about 23 degrees of
            // vertical (|y| at least 0.92), where the projection would be too short, and then
            // world X is used instead.
            Vector3f initialReference = Math.abs(axis.y) < 0.92F
                ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(1.0F, 0.0F, 0.0F);
            Vector3f initialNormal = initialReference
                .sub(new Vector3f(axis).mul(initialReference.dot(axis))).normalize();
            this.billboardNormalX = initialNormal.x;
            this.billboardNormalY = initialNormal.y;
            this.billboardNormalZ = initialNormal.z;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // Both stretch settings are clamped to 0.25..8 and default to 1 without a config.
            float xStretch = config == null ? 1.0F : (float) Mth.clamp(config.worldAmbienceLightRayXStretch, 0.25D, 8.0D);
            this.rayYScale = config == null ? 1.0F : (float) Mth.clamp(config.worldAmbienceLightRayYStretch, 0.25D, 8.0D);
            // Without a usable velocity the half-length is quadSize * 5.53, the LIGHT_RAY_ASPECT
            // value.
            float halfLength = length > 0.0001F ? length : this.quadSize * 5.53F;
            float encodedHalfHeight = Math.max(0.01F, this.quadSize * this.rayYScale);
            // Length-to-thickness ratio used as the quad aspect. A half-length of 6 with xStretch
            // 1, quadSize 1.2 and rayYScale 1 gives 6 / 1.2 = 5. The result is clamped to
            // 0.25..64.
            this.rayXScale = Mth.clamp((halfLength * xStretch) / encodedHalfHeight, 0.25F, 64.0F);
            float intensity = config == null ? 1.0F : (float) config.worldAmbienceImportIntensity;
            // 0.34 times intensity times a random factor from 0.65 to 1.10, so with intensity 1
            // the peak alpha ranges from about 0.22 to 0.37 before the pulse.
            this.baseAlpha = 0.34F * intensity * (0.65F + random.nextFloat() * 0.45F);
            this.phase = random.nextFloat() * 6.2831855F;
            this.roll = 0.0F;
            this.oRoll = this.roll;
            // The velocity was only data; zeroing it keeps the ray fixed in place.
            this.xd = 0.0D;
            this.yd = 0.0D;
            this.zd = 0.0D;
            this.setColor(1.0F, 0.88F, 0.58F);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return LIGHT_RAY_LAYER;
        }

        @Override
        public void tick() {
            if (!this.tickAge()) {
                return;
            }

            // The pulse swings between 0.76 and 1.0 at about 0.08 radians per tick, offset by the
            // random phase so neighbouring rays do not pulse together. Alpha fades in and out over
            // 14 ticks and is capped at 0.55.
            float pulse = 0.88F + 0.12F * Mth.sin(this.age * 0.08F + this.phase);
            this.setAlpha(Mth.clamp(this.baseAlpha * pulse * this.lifetimeFade(14.0F), 0.0F, 0.55F));
        }

        /**
         * The thickness is scaled by rayYScale and the length ratio rayXScale is encoded into
         * quadSize for this call only. Outside the late light ray pass nothing is emitted.
         */
        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            if (!renderingLightRaysLate) {
                return;
            }
            float oldQuadSize = this.quadSize;
            this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize * this.rayYScale, this.rayXScale);
            this.extractRotatedQuad(renderState, camera, this.lightRayRotation(camera, partialTick), partialTick);
            this.quadSize = oldQuadSize;
        }

        /**
         * Leaves the ray counter and list exactly once, then runs the base removal, which also
         * handles activeCount when counted.
         */
        @Override
        public void remove() {
            if (this.countedLightRay) {
                this.countedLightRay = false;
                activeLightRayCount = Math.max(0, activeLightRayCount - 1);
                ACTIVE_LATE_LIGHT_RAYS.remove(this);
            }
            super.remove();
        }

        /**
         * Builds a rotation whose local X runs along the ray, local Z is the flat side's normal
         * and local Y is the thickness direction. The normal is the camera direction with its
         * along-axis part removed, so the quad turns about its own axis to face the camera.
         */
        private Quaternionf lightRayRotation(Camera camera, float partialTick) {
            Vector3f axis = new Vector3f(this.directionX, this.directionY, this.directionZ).normalize();
            double worldX = Mth.lerp(partialTick, this.xo, this.x);
            double worldY = Mth.lerp(partialTick, this.yo, this.y);
            double worldZ = Mth.lerp(partialTick, this.zo, this.z);
            Vec3 cameraPos = camera.position();
            Vector3f toCamera = new Vector3f(
                (float) (cameraPos.x() - worldX),
                (float) (cameraPos.y() - worldY),
                (float) (cameraPos.z() - worldZ)
            );
            // When the camera sits on the ray's position, a fixed direction stands in to avoid
            // normalising a zero vector.
            if (toCamera.lengthSquared() < 1.0e-6F) {
                toCamera.set(0.0F, 0.0F, 1.0F);
            } else {
                toCamera.normalize();
            }

            Vector3f previousNormal = new Vector3f(this.billboardNormalX, this.billboardNormalY, this.billboardNormalZ);
            Vector3f cameraNormal = new Vector3f(toCamera)
                .sub(new Vector3f(axis).mul(toCamera.dot(axis)));
            float cameraNormalLength = cameraNormal.length();
            Vector3f normal = previousNormal;
            // When the camera lies almost exactly along the axis, the projected direction has no
            // usable length and the previous normal is reused unchanged.
            if (cameraNormalLength > 0.00001F) {
                cameraNormal.div(cameraNormalLength);
                // Flipping the candidate onto the same side as the stored normal avoids a
                // half-turn jump when the camera crosses the ray's plane.
                if (cameraNormal.dot(previousNormal) < 0.0F) {
                    cameraNormal.negate();
                }

                // Maps the perpendicular component's length onto 0..1. A length of 0.0975 gives
                // (0.0975 - 0.015) / 0.165 = 0.5, which the smoothstep on the next line leaves at
                // 0.5.
                float cameraFacing = Mth.clamp(
                    (cameraNormalLength - LIGHT_RAY_CAMERA_FALLBACK_DISTANCE)
                        / LIGHT_RAY_CAMERA_BLEND_DISTANCE,
                    0.0F,
                    1.0F
                );
                cameraFacing = cameraFacing * cameraFacing * (3.0F - 2.0F * cameraFacing);

                // Ease the flat side toward the camera and keep the result for the next frame.
                normal = previousNormal.lerp(cameraNormal, cameraFacing).normalize();
                this.billboardNormalX = normal.x;
                this.billboardNormalY = normal.y;
                this.billboardNormalZ = normal.z;
            }

            // The cross product rebuilds an orthogonal frame from the eased normal;
            // getNormalizedRotation then removes any remaining skew.
            Vector3f thicknessAxis = new Vector3f(normal).cross(axis).normalize();
            Matrix3f basis = new Matrix3f(axis, thicknessAxis, normal);
            return basis.getNormalizedRotation(new Quaternionf());
        }
    }

    /**
     * A field of several ray quads around one anchor far from the player and above eye level. Each
     * layer has its own offset, size, alpha and pulse phase. Each tick checks the config, the
     * weather and the distance band, and removes the ray when any of them no longer holds. It is
     * drawn only in the light ray late pass.
     */
    private static final class DistantLightRayParticle extends ImportedParticle {
        /**
         * Aspect encoded for every layer's quad; this class does not read LIGHT_RAY_ASPECT.
         */
        private static final float TEXTURE_ASPECT = 5.53125F;
        private final float alphaVariation;
        private final float directionX;
        private final float directionY;
        private final float directionZ;
        /**
         * Parallel arrays indexed by layer, all of the length chosen from config in the
         * constructor.
         */
        private final float[] fieldOffsetX;
        private final float[] fieldOffsetY;
        private final float[] fieldOffsetZ;
        private final float[] fieldSizeScale;
        private final float[] fieldAlphaScale;
        private final float[] fieldPhase;
        private boolean countedDistant = true;

        DistantLightRayParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            // Zero velocity is passed to the base so the anchor never moves; the spawn velocity is
            // read below only as a direction.
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, distantLightRaySize(), distantLightRayLifetimeTicks(), false);
            activeDistantLightRayCount++;
            ACTIVE_LATE_LIGHT_RAYS.add(this);
            Vector3f direction = new Vector3f((float) xd, (float) yd, (float) zd);
            // A near-zero direction falls back to (1, -0.25, 0), which is normalised on the next
            // line.
            if (direction.lengthSquared() < 0.00001F) {
                direction.set(1.0F, -0.25F, 0.0F);
            }
            direction.normalize();
            this.directionX = direction.x;
            this.directionY = direction.y;
            this.directionZ = direction.z;
            this.alphaVariation = 0.78F + random.nextFloat() * 0.32F;

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // Without a config: 8 layers, a 72-block spread and 0.35 size variation. The clamps
            // bound the layers to 1..16, the spread to 0..256 and the variation to 0..1.
            int fieldLayers = config == null ? 8 : Mth.clamp(config.worldAmbienceDistantLightRayFieldLayers, 1, 16);
            float fieldSpread = config == null ? 72.0F : (float) Mth.clamp(config.worldAmbienceDistantLightRayFieldSpread, 0.0, 256.0);
            float sizeVariation = config == null ? 0.35F : (float) Mth.clamp(config.worldAmbienceDistantLightRaySizeVariation, 0.0, 1.0);
            this.fieldOffsetX = new float[fieldLayers];
            this.fieldOffsetY = new float[fieldLayers];
            this.fieldOffsetZ = new float[fieldLayers];
            this.fieldSizeScale = new float[fieldLayers];
            this.fieldAlphaScale = new float[fieldLayers];
            this.fieldPhase = new float[fieldLayers];
            for (int i = 0; i < fieldLayers; i++) {
                // Layer 0 sits on the anchor. The others take a radius of sqrt(random) times the
                // spread, which places them uniformly over the disc's area instead of bunching
                // near the centre.
                float radius = i == 0 ? 0.0F : Mth.sqrt(random.nextFloat()) * fieldSpread;
                float angle = random.nextFloat() * (float) Math.PI * 2.0F;
                this.fieldOffsetX[i] = Mth.cos(angle) * radius;
                this.fieldOffsetZ[i] = Mth.sin(angle) * radius;
                // randomCentered returns values within plus or minus half its scale, so vertical
                // offsets stay within plus or minus 10 percent of the spread, 7.2 blocks by
                // default.
                this.fieldOffsetY[i] = i == 0 ? 0.0F : randomCentered(random, fieldSpread * 0.20F);
                // Size factor of 1 plus or minus half the variation, clamped to 0.25..2; with
                // variation 0.35 the range is 0.825 to 1.175.
                this.fieldSizeScale[i] = Mth.clamp(1.0F + randomCentered(random, 1.0F) * sizeVariation, 0.25F, 2.0F);
                this.fieldAlphaScale[i] = 0.72F + random.nextFloat() * 0.38F;
                this.fieldPhase[i] = random.nextFloat() * (float) Math.PI * 2.0F;
            }
            this.xd = 0.0;
            this.yd = 0.0;
            this.zd = 0.0;
            this.roll = 0.0F;
            this.oRoll = 0.0F;
            setColor(1.0F, 0.88F, 0.58F);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return WorldAmbienceParticle.LIGHT_RAY_LAYER;
        }

        @Override
        public void tick() {
            if (!tickAge()) {
                return;
            }

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer player = minecraft == null ? null : minecraft.player;
            // The field is removed when any required toggle is off, there is no player, any rain
            // or thunder is present, or the player's eye is within two blocks below the anchor or
            // above it.
            if (config == null
                    || !config.enabled
                    || !config.worldAmbienceImportEnabled
                    || !config.worldAmbienceLightRaysEnabled
                    || !config.worldAmbienceDistantLightRaysEnabled
                    || player == null
                    || level.getRainLevel(1.0F) > 0.0F
                    || level.getThunderLevel(1.0F) > 0.0F
                    || player.getEyeY() >= y - 2.0) {
                remove();
                return;
            }

            // The allowed horizontal band around the player. With min 128 and max 256, nearWidth
            // is 32 and farWidth is 51.2, so the ray is removed inside 80 blocks or beyond 332.8
            // blocks. nearFade climbs from 0 at 128 to 1 at 160, and farFade is 1 up to 204.8 and
            // 0 at 256.
            double minDistance = Mth.clamp(config.worldAmbienceDistantLightRayMinDistance, 32.0, 768.0);
            double maxDistance = Math.max(minDistance, Mth.clamp(config.worldAmbienceDistantLightRayMaxDistance, 32.0, 768.0));
            double dx = x - player.getX();
            double dz = z - player.getZ();
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            double nearWidth = Math.max(16.0, minDistance * 0.25);
            double farWidth = Math.max(24.0, maxDistance * 0.20);
            if (horizontalDistance < Math.max(1.0, minDistance - nearWidth * 1.5)
                    || horizontalDistance > maxDistance + farWidth * 1.5) {
                remove();
                return;
            }

            float nearFade = smooth((float) ((horizontalDistance - minDistance) / nearWidth));
            float farFade = smooth((float) ((maxDistance - horizontalDistance) / farWidth));
            // Zero when the anchor is at eye height and full once it is 32 blocks above it.
            float heightFade = smooth((float) ((y - player.getEyeY()) / 32.0));
            // Sky light is sampled two blocks above the player, not at the ray, so the whole field
            // dims when the player stands under cover.
            float skyVisibility = Mth.clamp(level.getBrightness(LightLayer.SKY, player.blockPosition().above(2)) / 15.0F, 0.0F, 1.0F);
            // Seconds become ticks and are clamped to 1..200 before being used as the lifetime
            // fade length.
            float fadeTicks = (float) Mth.clamp(config.worldAmbienceDistantLightRayFadeSeconds * 20.0, 1.0, 200.0);
            float opacity = (float) Mth.clamp(config.worldAmbienceDistantLightRayOpacity, 0.0, 2.0);
            float intensity = (float) Mth.clamp(config.worldAmbienceImportIntensity, 0.0, 2.0);
            // Every factor is multiplied together, so any one of them at zero hides the field
            // while it stays alive.
            setAlpha(Mth.clamp(opacity * intensity * alphaVariation * lifetimeFade(fadeTicks) * nearFade * farFade * heightFade * skyVisibility, 0.0F, 1.0F));
        }

        /**
         * Emits one quad per layer at anchor plus offset. alpha and quadSize are overwritten for
         * each layer and restored after the loop, so tick never sees the per-layer values. Outside
         * the light ray late pass nothing is emitted.
         */
        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            if (!WorldAmbienceParticle.renderingLightRaysLate) {
                return;
            }

            float baseQuadSize = quadSize;
            float baseAlpha = alpha;
            // Dividing alpha by the square root of the layer count keeps a dense field from
            // brightening without bound under additive blending: 8 layers scale each quad by about
            // 0.354.
            float opacityNormalization = 1.0F / Mth.sqrt(Math.max(1, fieldOffsetX.length));
            double baseWorldX = Mth.lerp(partialTick, xo, x);
            double baseWorldY = Mth.lerp(partialTick, yo, y);
            double baseWorldZ = Mth.lerp(partialTick, zo, z);
            Vec3 cameraPos = camera.position();
            for (int i = 0; i < fieldOffsetX.length; i++) {
                double renderWorldX = baseWorldX + fieldOffsetX[i];
                double renderWorldY = baseWorldY + fieldOffsetY[i];
                double renderWorldZ = baseWorldZ + fieldOffsetZ[i];
                float renderX = (float) (renderWorldX - cameraPos.x());
                float renderY = (float) (renderWorldY - cameraPos.y());
                float renderZ = (float) (renderWorldZ - cameraPos.z());
                // The pulse uses age plus partialTick, so it changes smoothly between ticks rather
                // than in steps.
                float layerPulse = 0.88F + 0.12F * Mth.sin((age + partialTick) * 0.07F + fieldPhase[i]);
                setAlpha(Mth.clamp(baseAlpha * fieldAlphaScale[i] * layerPulse * opacityNormalization, 0.0F, 1.0F));
                quadSize = WindParticleSquishEncoding.encode(baseQuadSize * fieldSizeScale[i], TEXTURE_ASPECT);
                // Each layer passes its own camera-relative position, because the base extract
                // would place every quad at the anchor.
                extractRotatedQuad(renderState, distantRayRotation(cameraPos, renderWorldX, renderWorldY, renderWorldZ), renderX, renderY, renderZ, partialTick);
            }
            quadSize = baseQuadSize;
            setAlpha(baseAlpha);
        }

        @Override
        public void remove() {
            if (countedDistant) {
                countedDistant = false;
                activeDistantLightRayCount = Math.max(0, activeDistantLightRayCount - 1);
                ACTIVE_LATE_LIGHT_RAYS.remove(this);
            }
            super.remove();
        }

        /**
         * Unlike LightRayParticle there is no stored normal; each layer faces the camera directly.
         * When the camera lies along the axis, a projected world up or world X stands in for the
         * normal, and the normal is then flipped to point toward the camera.
         */
        private Quaternionf distantRayRotation(Vec3 cameraPos, double renderX, double renderY, double renderZ) {
            Vector3f axis = new Vector3f(directionX, directionY, directionZ).normalize();
            Vector3f toCamera = new Vector3f((float) (cameraPos.x() - renderX), (float) (cameraPos.y() - renderY), (float) (cameraPos.z() - renderZ));
            if (toCamera.lengthSquared() < 0.00001F) {
                toCamera.set(0.0F, 0.0F, 1.0F);
            } else {
                toCamera.normalize();
            }

            Vector3f normal = new Vector3f(toCamera).sub(new Vector3f(axis).mul(toCamera.dot(axis)));
            if (normal.lengthSquared() < 0.00001F) {
                Vector3f fallback = Math.abs(axis.y) < 0.92F ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F);
                normal.set(fallback).sub(new Vector3f(axis).mul(fallback.dot(axis)));
            }
            normal.normalize();
            if (normal.dot(toCamera) < 0.0F) {
                normal.negate();
            }

            Vector3f thickness = new Vector3f(normal).cross(axis).normalize();
            return new Matrix3f(axis, thickness, normal).getNormalizedRotation(new Quaternionf());
        }

    }

    /**
     * One piece of a sun lens flare. Seven pieces differ in aspect, size, alpha and colour. A
     * piece does not move, keeps the alpha set at spawn and lives three ticks, so a flare stays on
     * screen only while new pieces keep being spawned.
     */
    private static final class LensFlareParticle extends ImportedParticle {
        private final int piece;
        private final float baseAlpha;
        private final float aspect;

        LensFlareParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            // The x velocity selects both the size and the piece, y and z are read below as
            // visibility and screen angle, and the three-tick lifetime uses the constructor that
            // counts against the import cap.
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, lensFlareSize(xd), 3);
            this.piece = lensFlarePiece(xd);
            this.aspect = LENS_FLARE_ASPECTS[piece];

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            float intensity = config == null ? 1.0F : (float) config.worldAmbienceImportIntensity;
            float strength = config == null ? 0.35F : (float) config.worldAmbienceLensFlareStrength;
            float visibility = Mth.clamp((float) yd, 0.0F, 1.0F);
            // With intensity 1, the default strength 0.35, full visibility and piece 0 (multiplier
            // 0.48), the alpha is 0.72 * 0.35 * 0.48 / 3, about 0.040.
            this.baseAlpha = 0.72F * intensity * strength * visibility * LENS_FLARE_ALPHA_MULTIPLIERS[piece] / 3.0F;
            // Only pieces 5 and 6 use the screen angle, rolled back by a quarter turn; the others
            // keep zero roll.
            this.roll = lensFlareRoll(piece, zd);
            this.oRoll = roll;
            setSprite(this.sprites.get(piece, 7));
            // Pieces 5 and 6 get a lighter tint than pieces 0 to 4.
            if (piece >= 5) {
                setColor(1.0F, 0.86F, 0.46F);
            } else {
                setColor(1.0F, 0.78F, 0.36F);
            }
            // Alpha is set here and again on every tick, capped at 0.35.
            setAlpha(Mth.clamp(baseAlpha, 0.0F, 0.35F));
        }

        @Override
        public void tick() {
            if (!tickAge()) {
                return;
            }
            setAlpha(Mth.clamp(baseAlpha, 0.0F, 0.35F));
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return WorldAmbienceParticle.LENS_FLARE_LAYER;
        }

        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            // Stretches the quad by the piece's aspect: 4 for piece 0, 1 for pieces 1 to 4 and
            // 0.25 for pieces 5 and 6.
            extractWithAspect(renderState, camera, partialTick, aspect);
        }
    }

    /**
     * A stretched, animated wind streak moving in a straight line at constant speed. When its
     * spawn velocity is longer than 1.25 it becomes a leaf gust streak, with its own size, speed
     * and intensity settings. It is drawn on the default additive layer in the normal particle
     * pass.
     */
    private static final class WindGustParticle extends ImportedParticle {
        private final float baseAlpha;
        private final float directionX;
        private final float directionY;
        private final float directionZ;
        private final float movementSpeed;
        private final float aspect;

        WindGustParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            // Lifetime of 30 to 40 ticks, counted against the import cap.
            super(level, x, y, z, xd, yd, zd, sprites, windSize(random, xd, yd, zd), 30 + random.nextInt(11));
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            float velocityLength = velocityLength(xd, yd, zd);
            boolean leafBurstWind = isLeafGustWind(velocityLength);
            // Gust streaks derive intensity from burst density as 0.45 + density * 0.22, clamped
            // to 0.25..1.35, so a density of 2 gives 0.89. Ordinary streaks use the wind intensity
            // setting directly.
            float intensity = config == null ? 1.0F : leafBurstWind
                    ? Mth.clamp(0.45F + (float) config.leafGustBurstDensity * 0.22F, 0.25F, 1.35F)
                    : (float) config.worldAmbienceWindIntensity;
            // Gust streaks start from 0.20 instead of 0.32, and the random factor from 0.65 to
            // 1.15 varies each streak.
            this.baseAlpha = (leafBurstWind ? 0.20F : 0.32F) * intensity * (0.65F + random.nextFloat() * 0.50F);
            // A near-zero velocity falls back to the +X direction.
            if (velocityLength > 0.0001F) {
                this.directionX = (float) xd / velocityLength;
                this.directionY = (float) yd / velocityLength;
                this.directionZ = (float) zd / velocityLength;
            } else {
                this.directionX = 1.0F;
                this.directionY = 0.0F;
                this.directionZ = 0.0F;
            }
            this.movementSpeed = windMovementSpeed(config, velocityLength);
            this.aspect = windAspect(quadSize, random);
            this.roll = 0.0F;
            this.oRoll = roll;
            // Frame 0 of the 36-frame wind strip; tick advances it by age.
            setSprite(this.sprites.get(0, 36));
            setColor(0.82F, 0.90F, 1.00F);
        }

        @Override
        public void tick() {
            if (!tickAge()) {
                return;
            }
            // Velocity is recomputed every tick from the fixed direction and speed, and the
            // position is set directly, so nothing slows the streak.
            xd = directionX * movementSpeed;
            yd = directionY * movementSpeed;
            zd = directionZ * movementSpeed;
            setPos(x + xd, y + yd, z + zd);
            roll = 0.0F;
            // Advances one frame per tick and wraps at 36, so a 30 to 40 tick life plays the strip
            // about once.
            setSprite(sprites.get(Math.floorMod(age, 36), 36));
            // Fades in and out over 8 ticks, capped at 0.65.
            setAlpha(Mth.clamp(baseAlpha * lifetimeFade(8.0F), 0.0F, 0.65F));
        }

        /**
         * The aspect is encoded only for this extraction, and the quad is oriented along the wind
         * instead of facing the camera.
         */
        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            float oldQuadSize = quadSize;
            quadSize = WindParticleSquishEncoding.encode(oldQuadSize, aspect);
            extractRotatedQuad(renderState, camera, windDirectionRotation(), partialTick);
            quadSize = oldQuadSize;
        }

        /**
         * Builds a frame with X along the wind and Y as world up made perpendicular to it, so the
         * quad, spanning local X and Y, stands as a vertical sheet along the wind. For nearly
         * vertical wind (|y| above 0.96), world Z replaces up as the second axis.
         */
        private Quaternionf windDirectionRotation() {
            Vector3f xAxis = new Vector3f(directionX, directionY, directionZ);
            if (xAxis.lengthSquared() < 0.0001F) {
                xAxis.set(1.0F, 0.0F, 0.0F);
            } else {
                xAxis.normalize();
            }

            Vector3f yAxis = Math.abs(xAxis.y) > 0.96F ? new Vector3f(0.0F, 0.0F, 1.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
            yAxis.sub(new Vector3f(xAxis).mul(yAxis.dot(xAxis)));
            if (yAxis.lengthSquared() < 0.0001F) {
                // Second fallback, used only if the perpendicular part of the chosen up vector is
                // still too short.
                yAxis.set(0.0F, 0.0F, 1.0F).sub(new Vector3f(xAxis).mul(xAxis.z));
            }
            yAxis.normalize();
            Vector3f zAxis = new Vector3f(xAxis).cross(yAxis).normalize();
            return new Matrix3f(xAxis, yAxis, zAxis).getNormalizedRotation(new Quaternionf());
        }
    }

	/**
	 * A drifting glow whose light is drawn twice: a soft glow quad under a glow particle id, then
	 * a tiny full-bright core quad cut from the centre of the same sprite under the vanilla
	 * firefly id. It uses the default additive layer and draws in the normal particle pass.
	 */
	private static final class FireflyParticle extends ImportedParticle {
		private static final String FIREFLY_GLOW_PARTICLE_SOURCE_ID = "shine:world_ambience_firefly_glow";
		private static final String FIREFLY_CORE_PARTICLE_SOURCE_ID = "minecraft:firefly";
		/**
		 * The core quad's size is scaled by this fraction. 1 - 2 * 0.4921875 equals 0.015625, so
		 * the core uses the same fraction of the sprite's UV span as of its size.
		 */
		private static final float FIREFLY_CORE_PIXEL_FRACTION = 0.015625F;
		private final float baseAlpha;
		private final float baseSize;
		private final float phase;
		private boolean renderingEmissiveCore;

		FireflyParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
			// Lifetime of 100 to 199 ticks, counted against the import cap.
			super(level, x, y, z, velocityX, velocityY, velocityZ, sprites, fireflySize(random), 100 + random.nextInt(100));
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			float intensity = config == null ? 1.0F : (float)config.worldAmbienceImportIntensity;
			float alphaScale = config == null ? 1.0F : Mth.clamp((float)config.worldAmbienceFireflyAlpha, 0.0F, 2.0F);
			// 0.88 times intensity times the alpha setting (clamped to 0..2) times a random factor
			// from 0.70 to 1.15.
			this.baseAlpha = 0.88F * intensity * alphaScale * (0.7F + random.nextFloat() * 0.45F);
			this.baseSize = this.quadSize;
			this.phase = random.nextFloat() * 6.2831855F;
			// Random starting drift of at most 0.006 blocks per tick horizontally and 0.003
			// vertically.
			this.xd = (random.nextDouble() - 0.5) * 0.012;
			this.yd = (random.nextDouble() - 0.5) * 0.006;
			this.zd = (random.nextDouble() - 0.5) * 0.012;
			this.setSprite(this.sprites.get(random.nextInt(2), 2));
			this.applyFireflyColor(config);
		}

		/**
		 * Converts the configured hue and saturation to RGB at full brightness, then multiplies
		 * every channel by the brightness setting. Because that setting may reach 4, the channels
		 * can exceed 1, and under additive blending this brightens the glow beyond the sprite's
		 * own colour.
		 */
		private void applyFireflyColor(ExperimentalConfig config) {
			float hue = config == null ? 46.0F : Mth.clamp((float)config.worldAmbienceFireflyHue, 0.0F, 360.0F);
			float saturation = config == null ? 0.62F : Mth.clamp((float)config.worldAmbienceFireflySaturation, 0.0F, 1.0F);
			float brightness = config == null ? 1.0F : Mth.clamp((float)config.worldAmbienceFireflyBrightness, 0.0F, 4.0F);
			int rgb = Color.HSBtoRGB(hue / 360.0F, saturation, 1.0F);
			float red = ((rgb >> 16) & 0xFF) / 255.0F;
			float green = ((rgb >> 8) & 0xFF) / 255.0F;
			float blue = (rgb & 0xFF) / 255.0F;
			this.setColor(red * brightness, green * brightness, blue * brightness);
		}

		/**
		 * Moves, flickers and scales the firefly every tick.
		 */
		public void tick() {
			if (!this.tickAge()) {
				return;
			}
			// xd and zd keep accumulating small sine nudges instead of being reset, so the
			// horizontal drift wanders. yd is replaced each tick, so vertical motion stays a
			// bounded bob.
			this.xd += Math.sin(this.age * 0.07F + this.phase) * 0.0007;
			this.zd += Math.cos(this.age * 0.06F + this.phase) * 0.0007;
			this.yd = Math.sin(this.age * 0.045F + this.phase) * 0.006;
			this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
			// The product of two sines keeps flicker between 0.10 and 1.0; the alpha formula below
			// maps that to 0.505..1.0.
			float flicker = 0.55F + 0.45F * Mth.sin(this.age * 0.18F + this.phase) * Mth.sin(this.age * 0.07F + this.phase);
			// Size fades over the first and last 30 percent of the lifetime: a 150-tick firefly
			// grows for 45 ticks and shrinks for 45.
			float fadeIn = Mth.clamp((float)this.age / (this.lifetime * 0.3F), 0.0F, 1.0F);
			float fadeOut = Mth.clamp((float)(this.lifetime - this.age) / (this.lifetime * 0.3F), 0.0F, 1.0F);
			float sizeFade = smooth(Math.min(fadeIn, fadeOut));
			// The size never drops below 8 percent, so the glow shrinks toward a point rather than
			// vanishing abruptly.
			this.quadSize = this.baseSize * (0.08F + sizeFade * 0.92F);
			this.setAlpha(Mth.clamp(this.baseAlpha * (0.45F + flicker * 0.55F) * this.lifetimeFade(18.0F), 0.0F, 0.95F));
		}

		/**
		 * Returns full-bright light only while the core quad is being extracted; the glow quad
		 * uses the block light at the firefly's position.
		 */
		public int getLightCoords(float partialTick) {
			if (this.renderingEmissiveCore) {
				return 15728880;
			}
			return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
		}

		public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			// Draws the glow quad under the glow source id, then a small full-bright core quad on top.
			if ((Object)this instanceof BloomParticleInfo particleInfo) {
				String previousParticleId = particleInfo.shine$getParticleTypeId();
				this.renderingEmissiveCore = false;
				try {
					particleInfo.shine$setParticleTypeId(FIREFLY_GLOW_PARTICLE_SOURCE_ID);
					super.extract(renderState, camera, partialTick);
					// Set just before the core is extracted, so getLightCoords returns full-bright
					// light for the core only. The finally block clears it and restores the
					// previous particle id even if an extraction throws.
					this.renderingEmissiveCore = true;
					this.extractEmissiveCore(renderState, camera, partialTick);
				} finally {
					this.renderingEmissiveCore = false;
					particleInfo.shine$setParticleTypeId(previousParticleId);
				}
				return;
			}

			super.extract(renderState, camera, partialTick);
		}

		/**
		 * Adds a camera-facing quad at the interpolated position, on the same layer, using only
		 * the central part of the sprite and full-bright light tagged with the core id's bloom
		 * source strength. Nothing is added once alpha or size has reached zero.
		 */
		private void extractEmissiveCore(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			if (this.alpha <= 0.0F || this.quadSize <= 0.0F) {
				return;
			}

			Vec3 cameraPos = camera.position();
			double renderWorldX = (double)Mth.lerp(partialTick, this.xo, this.x);
			double renderWorldY = (double)Mth.lerp(partialTick, this.yo, this.y);
			double renderWorldZ = (double)Mth.lerp(partialTick, this.zo, this.z);
			float renderX = (float)(renderWorldX - cameraPos.x());
			float renderY = (float)(renderWorldY - cameraPos.y());
			float renderZ = (float)(renderWorldZ - cameraPos.z());
			float u0 = this.getU0();
			float u1 = this.getU1();
			float v0 = this.getV0();
			float v1 = this.getV1();
			float uvInset = 0.4921875F;
			float coreU0 = Mth.lerp(uvInset, u0, u1);
			float coreU1 = Mth.lerp(1.0F - uvInset, u0, u1);
			float coreV0 = Mth.lerp(uvInset, v0, v1);
			float coreV1 = Mth.lerp(1.0F - uvInset, v0, v1);
			float coreSize = this.getQuadSize(partialTick) * FIREFLY_CORE_PIXEL_FRACTION;
			int color = ARGB.colorFromFloat(this.alpha, this.rCol, this.gCol, this.bCol);
			// Packs full-bright light together with the bloom strength configured for the vanilla
			// firefly id, so bloom processing can treat the core like that source.
			int light = BloomSourceEncoding.encodePackedLight(15728880, BloomSelection.getParticleSourceStrength(FIREFLY_CORE_PARTICLE_SOURCE_ID));
			Quaternionf rotation = new Quaternionf(camera.rotation());
			renderState.add(
				this.getLayer(),
				renderX,
				renderY,
				renderZ,
				rotation.x,
				rotation.y,
				rotation.z,
				rotation.w,
				coreSize,
				coreU0,
				coreU1,
				coreV0,
				coreV1,
				color,
				light
			);
		}

	}

	/**
	 * A butterfly that flies at constant speed toward randomly chosen targets near the ground,
	 * sometimes climbing in an arc, and flaps either as a three-frame billboard sprite or as a
	 * hinged-wing model. It fades and is removed when it comes very close to the camera. It is
	 * tracked in ACTIVE_LATE_BUTTERFLIES, and the billboard draws only in the butterfly late pass.
	 */
	private static final class ButterflyParticle extends ImportedParticle {
		private static final float CLOSE_FADE_START = 1.45F;
		private static final float CLOSE_FADE_END = 0.38F;
		private static final float TOP_BILLBOARD_STRENGTH = 0.3F;
		/**
		 * Scales the extra sideways weave added while the butterfly is climbing.
		 */
		private static final double UPWARD_WEAVE_STRENGTH = 0.36;
		private final RandomSource butterflyRandom;
		private final float baseAlpha;
		private final float baseSize;
		private final float phase;
		private final float speed;
		private final float wander;
		private final float flapSpeed;
		/**
		 * Per-butterfly flap rate factor from 0.88 to 1.12, so hinged butterflies do not flap in
		 * step.
		 */
		private final float hingedFlapRateScale;
		private final int butterflyFamily;
		/**
		 * Hinged-wing model created for this butterfly's family, updated every tick and removed
		 * together with the butterfly.
		 */
		private final ButterflyHingedWingRenderer.Visual hingedVisual;
		private boolean countedButterflyActive = true;
		private double targetX;
		private double targetY;
		private double targetZ;
		/**
		 * Ticks until the next routine retarget; it is counted down inside tick.
		 */
		private int nextDecisionTicks;
		/**
		 * Climb arc state: remaining ticks, total length (never zero, used as a divisor) and
		 * whether the descent part has begun.
		 */
		private int climbArcTicks;
		private int climbArcDuration = 1;
		private boolean climbArcReturning;
		/**
		 * flight is the unit velocity direction, while heading is a separately smoothed horizontal
		 * direction used for targeting, weaving and the wing plane.
		 */
		private float flightX = 1.0F;
		private float flightY = 0.0F;
		private float flightZ = 0.0F;
		private float headingX = 1.0F;
		private float headingZ = 0.0F;
		private float pitch;
		private float oPitch;
		/**
		 * Wing spring state: a cycle counter, the current and previous angle in degrees, and the
		 * angular velocity.
		 */
		private float flapCycle;
		private float wingAngle;
		private float previousWingAngle;
		private float wingVelocity;
		/**
		 * Roll of the hinged model, previous and current values for interpolation.
		 */
		private float visualBank;
		private float previousVisualBank;

		ButterflyParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
			// The final false keeps butterflies out of activeCount; activeButterflyCount counts
			// them instead.
			super(level, x, y, z, velocityX, velocityY, velocityZ, sprites, butterflySize(level, x, y, z, random), butterflyLifetime(random), false);
			activeButterflyCount++;
			ACTIVE_LATE_BUTTERFLIES.add(this);
			this.butterflyRandom = random;
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			// 0.92 times a factor from 0.82 to 1.02 gives a peak alpha from about 0.754 to 0.938.
			this.baseAlpha = Mth.clamp(0.92F * (0.82F + random.nextFloat() * 0.2F), 0.0F, 1.0F);
			this.baseSize = this.quadSize;
			this.phase = random.nextFloat() * 6.2831855F;
			// Speed, wander and flap speed each take their config value times a per-butterfly
			// random factor.
			this.speed = butterflySpeed(config) * (0.75F + random.nextFloat() * 0.55F);
			this.wander = butterflyWander(config) * (0.7F + random.nextFloat() * 0.6F);
			this.flapSpeed = butterflyFlapSpeed(config) * (0.85F + random.nextFloat() * 0.35F);
			this.hingedFlapRateScale = 0.88F + random.nextFloat() * 0.24F;
			// One of the five colour families, selecting a three-frame block of the sprite set and
			// the hinged model.
			this.butterflyFamily = random.nextInt(5);
			// Starting roll within plus or minus 0.175 radians.
			this.roll = randomCentered(random, 0.35F);
			this.oRoll = this.roll;
			this.setColor(1.0F, 1.0F, 1.0F);
			this.setSpriteFrame(0);
			// Keeps the spawn direction but replaces its length with the configured speed, with
			// vertical motion cut to 35 percent. Without a direction, a random horizontal angle
			// with a small vertical part is used.
			float initialLength = (float)Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
			if (initialLength > 0.0001F) {
				this.xd = velocityX / initialLength * this.speed;
				this.yd = velocityY / initialLength * this.speed * 0.35F;
				this.zd = velocityZ / initialLength * this.speed;
			} else {
				float angle = random.nextFloat() * 6.2831855F;
				this.xd = Mth.cos(angle) * this.speed;
				this.yd = randomCentered(random, this.speed * 0.3F);
				this.zd = Mth.sin(angle) * this.speed;
			}
			// Runs before chooseTarget because targeting starts from the heading, which this call
			// eases toward the new velocity.
			this.updateFlightVector();
			this.chooseTarget(config, true);
			this.flapCycle = random.nextFloat();
			// Starting at the current wing target means the spring does not swing in from zero on
			// the first ticks.
			this.wingAngle = hingedWingTarget(config);
			this.previousWingAngle = this.wingAngle;
			this.visualBank = Mth.sin(this.phase) * 0.08F;
			this.previousVisualBank = this.visualBank;
			this.hingedVisual = ButterflyHingedWingRenderer.create(this.butterflyFamily);
			this.syncHingedVisual();
		}

		/**
		 * Each tick checks the config and the camera distance, stores the previous values,
		 * retargets and steers, moves unless blocked, then updates the flight vectors, wings,
		 * size, alpha, sprite frame and hinged model.
		 */
		public void tick() {
			if (!this.tickAge()) {
				return;
			}
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			if (config == null || !config.enabled || !config.worldAmbienceButterfliesEnabled) {
				this.remove();
				return;
			}
			float proximityFade = this.proximityFade();
			// A butterfly almost inside the camera is removed, but only after its first three
			// ticks.
			if (proximityFade <= 0.001F && this.age > 3) {
				this.remove();
				return;
			}
			// Previous roll, pitch, bank and wing angle are stored before anything changes, so the
			// hinged model can interpolate between the two ticks.
			this.oRoll = this.roll;
			this.oPitch = this.pitch;
			this.previousVisualBank = this.visualBank;
			this.previousWingAngle = this.wingAngle;
			// The decision timer is decremented inside this check. A new target is chosen when the
			// timer runs out or the butterfly is within about 1.18 blocks, the square root of 1.4,
			// of its target.
			if (this.nextDecisionTicks-- <= 0 || this.distanceToTargetSqr() < 1.4) {
				this.chooseTarget(config, false);
			}
			this.tickClimbArc(config);
			this.steerAtConstantSpeed(config);

			double nextX = this.x + this.xd;
			double nextY = this.y + this.yd;
			double nextZ = this.z + this.zd;
			// When the next cell holds fluid or a solid, non-replaceable block, the butterfly
			// stays put this tick, picks an urgent target and turns 65 percent of the way toward
			// it.
			if (this.isBlocked(nextX, nextY, nextZ)) {
				this.chooseTarget(config, true);
				this.setVelocityTowardTarget(config, 0.65);
			} else {
				this.setPos(nextX, nextY, nextZ);
			}
			this.updateFlightVector();
			this.updatePitch();
			// Roll accumulates a small sine wobble every tick.
			this.roll += Mth.sin(this.age * 0.18F + this.phase) * 0.035F;
			// Bank sways at most 0.10 radians, scaled by wander clamped to 0..1.
			this.visualBank = Mth.sin(this.age * 0.13F + this.phase) * 0.10F * Mth.clamp(this.wander, 0.0F, 1.0F);
			this.tickHingedWings(config);
			// Size follows lifecycleScale, growing over 8 ticks and shrinking over the last 18.
			this.quadSize = this.baseSize * this.lifecycleScale();
			// Alpha uses an eased fade of 9 ticks in and 18 out, times the camera proximity fade.
			this.setAlpha(Mth.clamp(this.baseAlpha * this.easedLifetimeFade(9.0F, 18.0F) * proximityFade, 0.0F, 1.0F));
			this.setSpriteFrame(this.flapFrame());
			this.syncHingedVisual();
		}

		public SingleQuadParticle.Layer getLayer() {
			return ALPHA_LAYER;
		}

		public int getLightCoords(float partialTick) {
			return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
		}

		/**
		 * Draws the billboard only in the butterfly late pass, and only when hinged wings are off.
		 * The quad is placed at the interpolated position with a wing-plane rotation and an
		 * optional horizontal squish.
		 */
		public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			if (!renderingButterfliesLate) {
				return;
			}

			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			if (this.usesHingedWings(config)) {
				return;
			}
			Vec3 cameraPos = camera.position();
			double renderWorldX = (double)Mth.lerp(partialTick, this.xo, this.x);
			double renderWorldY = (double)Mth.lerp(partialTick, this.yo, this.y);
			double renderWorldZ = (double)Mth.lerp(partialTick, this.zo, this.z);
			float renderX = (float)(renderWorldX - cameraPos.x());
			float renderY = (float)(renderWorldY - cameraPos.y());
			float renderZ = (float)(renderWorldZ - cameraPos.z());
			float oldQuadSize = this.quadSize;
			float xScale = this.butterflySquishXScale(config, partialTick);
			// The squish is encoded only when it differs from 1 by more than 0.001, so the plain
			// size is used when squish is effectively off.
			if (Math.abs(xScale - 1.0F) > 1.0E-3F) {
				this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize, xScale);
			}
			this.extractRotatedQuad(renderState, this.butterflyPlaneRotation(partialTick, cameraPos, renderWorldX, renderWorldY, renderWorldZ), renderX, renderY, renderZ, partialTick);
			this.quadSize = oldQuadSize;
		}

		/**
		 * The count guard keeps the counter, the list and the hinged model cleanup to a single
		 * run.
		 */
		public void remove() {
			if (this.countedButterflyActive) {
				this.countedButterflyActive = false;
				activeButterflyCount = Math.max(0, activeButterflyCount - 1);
				ACTIVE_LATE_BUTTERFLIES.remove(this);
				this.hingedVisual.remove();
			}
			super.remove();
		}

		/**
		 * Picks a point ahead of the current heading: 3 to 8.5 blocks with up to about 83 degrees
		 * of spread when urgent, otherwise 4 to 11 blocks with up to about 36 degrees. The target
		 * height is mostly placed near the top of the flight band above the ground at the target
		 * column.
		 */
		private void chooseTarget(ExperimentalConfig config, boolean urgent) {
			double radius = urgent ? 3.0 + this.butterflyRandom.nextDouble() * 5.5 : 4.0 + this.butterflyRandom.nextDouble() * 7.0;
			double angle = Math.atan2(this.headingZ, this.headingX) + this.butterflyRandom.triangle(0.0, urgent ? 1.45 : 0.62);
			this.targetX = this.x + Math.cos(angle) * radius;
			this.targetZ = this.z + Math.sin(angle) * radius;
			// The MOTION_BLOCKING heightmap gives the first free block above the highest
			// motion-blocking block at the target column, used as ground level.
			double groundY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(this.targetX), Mth.floor(this.targetZ));
			double flightHeight = butterflyFlightHeight(config);
			double minY = groundY + 0.55;
			double maxY = groundY + Math.max(0.85, flightHeight);
			double yJitter;
			// 92 percent of the time the target rises toward 82 to 100 percent of the flight
			// height, but always by at least 0.45 blocks. Otherwise it moves only a small
			// triangular amount up or down.
			if (this.butterflyRandom.nextFloat() < 0.92F) {
				double topTarget = groundY + Math.max(0.95, flightHeight * (0.82 + this.butterflyRandom.nextDouble() * 0.18));
				yJitter = Math.max(0.45, topTarget - this.y);
			} else {
				yJitter = this.butterflyRandom.triangle(0.0, Math.max(0.18, flightHeight * 0.16));
			}
			// The first clamp keeps the target inside the world, the second inside the band from
			// ground + 0.55 up to ground + max(0.85, flight height). The band clamp runs last, so
			// it has the final say.
			this.targetY = Mth.clamp(this.y + yJitter, (double)this.level.getMinY() + 1.0, (double)this.level.getMaxY() - 2.0);
			this.targetY = Mth.clamp(this.targetY, minY, maxY);
			// An urgent decision lasts 20 to 37 ticks, a routine one 55 to 109.
			this.nextDecisionTicks = urgent ? 20 + this.butterflyRandom.nextInt(18) : 55 + this.butterflyRandom.nextInt(55);
		}

		/**
		 * During an arc it counts down and, once past 48 percent, retargets to a point low above
		 * the ground beneath the butterfly, so the arc goes up and then back down. Outside an arc
		 * it may start a new one after age 8.
		 */
		private void tickClimbArc(ExperimentalConfig config) {
			if (this.climbArcTicks > 0) {
				float progress = this.climbArcProgress();
				if (!this.climbArcReturning && progress > 0.48F) {
					this.climbArcReturning = true;
					double groundY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(this.x), Mth.floor(this.z));
					double flightHeight = butterflyFlightHeight(config);
					this.targetY = Mth.clamp(groundY + 0.55 + this.butterflyRandom.nextDouble() * Math.max(0.35, flightHeight * 0.45), (double)this.level.getMinY() + 1.0, (double)this.level.getMaxY() - 2.0);
				}
				this.climbArcTicks--;
				return;
			}

			// The per-tick chance grows with wander: 0.01 + wander * 0.0028, so the default wander
			// of 0.85 gives about 0.0124, roughly one arc every 80 ticks.
			float chance = 0.0100F + Mth.clamp(this.wander, 0.0F, 2.0F) * 0.0028F;
			if (this.age > 8 && this.butterflyRandom.nextFloat() < chance) {
				this.startClimbArc(config);
			}
		}

		/**
		 * An arc lasts 46 to 83 ticks and aims 3 to 8 blocks ahead at a height gained of at least
		 * 1.35 blocks. The decision timer is pushed to at least the arc length, so routine
		 * retargeting does not cut the arc short.
		 */
		private void startClimbArc(ExperimentalConfig config) {
			this.climbArcDuration = 46 + this.butterflyRandom.nextInt(38);
			this.climbArcTicks = this.climbArcDuration;
			this.climbArcReturning = false;
			double lift = 1.35 + this.butterflyRandom.nextDouble() * Math.max(1.4, butterflyFlightHeight(config) * 1.1);
			double angle = Math.atan2(this.headingZ, this.headingX) + this.butterflyRandom.triangle(0.0, 0.42);
			double distance = 3.0 + this.butterflyRandom.nextDouble() * 5.0;
			this.targetX = this.x + Math.cos(angle) * distance;
			this.targetZ = this.z + Math.sin(angle) * distance;
			this.targetY = Mth.clamp(this.y + lift, (double)this.level.getMinY() + 1.0, (double)this.level.getMaxY() - 2.0);
			this.nextDecisionTicks = Math.max(this.nextDecisionTicks, this.climbArcDuration);
		}

		/**
		 * Uses the same 0.38 and 1.45 bounds as CLOSE_FADE_END and CLOSE_FADE_START: zero at 0.38
		 * blocks, one at 1.45. At 0.915 blocks the progress is 0.5 and the smoothstep returns 0.5.
		 * Without a camera it returns 1.
		 */
		private float proximityFade() {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
				return 1.0F;
			}

			Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
			double dx = this.x - cameraPos.x();
			double dy = this.y - cameraPos.y();
			double dz = this.z - cameraPos.z();
			float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
			float progress = (distance - 0.38F) / Math.max(0.1F, 1.45F - 0.38F);
			return smooth(progress);
		}

		/**
		 * Progress from 0 at the start of the arc to 1 at its end.
		 */
		private float climbArcProgress() {
			return 1.0F - Mth.clamp((float)this.climbArcTicks / (float)Math.max(1, this.climbArcDuration), 0.0F, 1.0F);
		}

		/**
		 * Turns the flight direction toward the target and keeps the speed fixed. The desired
		 * direction gets a sideways weave, boosted while climbing, and is pitch-clamped. The
		 * current direction is then blended toward it by a response factor and scaled back to the
		 * fixed speed.
		 */
		private void steerAtConstantSpeed(ExperimentalConfig config) {
			Vec3 toTarget = new Vec3(this.targetX - this.x, this.targetY - this.y, this.targetZ - this.z);
			if (toTarget.lengthSqr() < 1.0E-4) {
				this.chooseTarget(config, false);
				toTarget = new Vec3(this.targetX - this.x, this.targetY - this.y, this.targetZ - this.z);
			}

			Vec3 desired = toTarget.lengthSqr() < 1.0E-4 ? new Vec3(this.flightX, this.flightY, this.flightZ) : toTarget.normalize();
			// Zero when the desired direction rises by 0.08 or less, full at 0.62, and scales the
			// climb weave and response.
			double upwardFactor = Mth.clamp((desired.y - 0.08) / 0.54, 0.0, 1.0);
			double sideWeave = Math.sin(this.age * 0.055F + this.phase) * 0.10 * Mth.clamp(this.wander, 0.0F, 2.0F);
			if (upwardFactor > 0.0) {
				double climbWeave = this.climbArcTicks > 0 && !this.climbArcReturning
					? Math.sin(this.climbArcProgress() * Math.PI * 2.0)
					: Math.sin(this.age * 0.17F + this.phase);
				double climbBoost = this.climbArcTicks > 0 && !this.climbArcReturning ? 1.28 : 1.0;
				sideWeave += climbWeave * UPWARD_WEAVE_STRENGTH * climbBoost * upwardFactor * (0.75 + Mth.clamp(this.wander, 0.0F, 2.0F) * 0.25);
			}
			// Adds the weave along the horizontal perpendicular of the heading, so the butterfly
			// swings side to side across its path.
			desired = desired.add(-this.headingZ * sideWeave, 0.0, this.headingX * sideWeave);
			desired = this.clampFlightPitch(desired);

			// Response from 0.055 upward, plus 0.012 per unit of wander and up to 0.035 more while
			// climbing: wander 1 while climbing fully gives 0.102.
			double response = 0.055 + Mth.clamp(this.wander, 0.0F, 2.0F) * 0.012;
			response += upwardFactor * 0.035;
			Vec3 current = new Vec3(this.flightX, this.flightY, this.flightZ);
			Vec3 blended = current.scale(1.0 - response).add(desired.scale(response));
			this.setVelocityFromDirection(blended);
		}

		/**
		 * Like steerAtConstantSpeed without the weave, with a caller-supplied response. It is used
		 * with 0.65 after a blocked move, for a fast turn.
		 */
		private void setVelocityTowardTarget(ExperimentalConfig config, double response) {
			Vec3 toTarget = new Vec3(this.targetX - this.x, this.targetY - this.y, this.targetZ - this.z);
			if (toTarget.lengthSqr() < 1.0E-4) {
				this.chooseTarget(config, true);
				toTarget = new Vec3(this.targetX - this.x, this.targetY - this.y, this.targetZ - this.z);
			}
			Vec3 current = new Vec3(this.flightX, this.flightY, this.flightZ);
			Vec3 desired = this.clampFlightPitch(toTarget);
			this.setVelocityFromDirection(current.scale(1.0 - response).add(desired.scale(response)));
		}

		/**
		 * Keeps the horizontal bearing but clamps the pitch: normally between -0.22 and 0.82
		 * radians, up to 1.12 while rising in an arc and down to -0.52 while returning. A
		 * straight-up or straight-down direction is replaced by a fixed climb or dive along the
		 * heading.
		 */
		private Vec3 clampFlightPitch(Vec3 direction) {
			if (direction.lengthSqr() < 1.0E-4) {
				return new Vec3(this.flightX, this.flightY, this.flightZ);
			}
			Vec3 normalized = direction.normalize();
			double horizontal = Math.sqrt(normalized.x * normalized.x + normalized.z * normalized.z);
			if (horizontal < 1.0E-4) {
				return normalized.y >= 0.0 ? new Vec3(this.headingX * 0.72, 0.28, this.headingZ * 0.72).normalize() : new Vec3(this.headingX * 0.82, -0.18, this.headingZ * 0.82).normalize();
			}
			double pitchAngle = Math.atan2(normalized.y, horizontal);
			double maxRise = this.climbArcTicks > 0 && !this.climbArcReturning ? 1.12 : 0.82;
			double maxFall = this.climbArcTicks > 0 && this.climbArcReturning ? -0.52 : -0.22;
			pitchAngle = Mth.clamp(pitchAngle, maxFall, maxRise);
			double cos = Math.cos(pitchAngle);
			double sin = Math.sin(pitchAngle);
			return new Vec3(normalized.x / horizontal * cos, sin, normalized.z / horizontal * cos);
		}

        private void setVelocityFromDirection(Vec3 direction) {
            // A near-zero direction falls back to the current horizontal heading.
            Vec3 normalized = direction.lengthSqr() < 0.0001D
                    ? new Vec3(this.headingX, 0.0D, this.headingZ)
                    : direction.normalize();
            // The direction is normalised first, so speed stays exactly at this butterfly's speed
            // whatever the input length.
            this.xd = normalized.x * this.speed;
            this.yd = normalized.y * this.speed;
            this.zd = normalized.z * this.speed;
        }

        private void updateFlightVector() {
            float length = (float) Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
            if (length > 0.0001F) {
                this.flightX = (float) this.xd / length;
                this.flightY = (float) this.yd / length;
                this.flightZ = (float) this.zd / length;
            }

            // The heading eases towards the horizontal velocity so turns stay smooth.
            float horizontalLength = (float) Math.sqrt(this.xd * this.xd + this.zd * this.zd);
            if (horizontalLength > 0.0001F) {
                float targetX = (float) this.xd / horizontalLength;
                float targetZ = (float) this.zd / horizontalLength;
                this.headingX += (targetX - this.headingX) * 0.22F;
                this.headingZ += (targetZ - this.headingZ) * 0.22F;
                float headingLength = (float) Math.sqrt(this.headingX * this.headingX + this.headingZ * this.headingZ);
                if (headingLength > 0.0001F) {
                    this.headingX /= headingLength;
                    this.headingZ /= headingLength;
                }
            }
        }

        /**
         * Eases the body pitch 32 percent of the way toward the flight pitch each tick, clamped to
         * -0.52..1.12 radians.
         */
        private void updatePitch() {
            float horizontal = (float) Math.sqrt(this.flightX * this.flightX + this.flightZ * this.flightZ);
            float targetPitch = Mth.clamp(
                    (float) Math.atan2(this.flightY, Math.max(0.0001F, horizontal)),
                    -0.52F,
                    1.12F
            );
            this.pitch += (targetPitch - this.pitch) * 0.32F;
        }

        /**
         * Builds the billboard's wing plane: local X is the wing span, local Y the forward
         * direction and local Z the plane's normal. The plane is pitched by the interpolated
         * pitch, banked by a wander-scaled sway and, when it already faces the camera, turned 30
         * percent further toward it.
         */
        private Quaternionf butterflyPlaneRotation(
                float partialTick,
                Vec3 cameraPos,
                double renderWorldX,
                double renderWorldY,
                double renderWorldZ
        ) {
            Vector3f forward = new Vector3f(this.headingX, 0.0F, this.headingZ);
            if (forward.lengthSquared() < 0.0001F) {
                forward.set(1.0F, 0.0F, 0.0F);
            } else {
                forward.normalize();
            }
            Vector3f wing = new Vector3f(-forward.z, 0.0F, forward.x).normalize();
            Vector3f normal = new Vector3f(0.0F, 1.0F, 0.0F);

            float renderPitch = Mth.lerp(partialTick, this.oPitch, this.pitch);
            float pitchCos = Mth.cos(renderPitch);
            float pitchSin = Mth.sin(renderPitch);
            Vector3f pitchedForward = new Vector3f(forward).mul(pitchCos)
                    .add(new Vector3f(normal).mul(pitchSin))
                    .normalize();
            Vector3f pitchedNormal = new Vector3f(normal).mul(pitchCos)
                    .sub(new Vector3f(forward).mul(pitchSin))
                    .normalize();
            forward = pitchedForward;
            normal = pitchedNormal;

            // The bank is recomputed from age here instead of read from visualBank, so this
            // billboard does not use the interpolated bank.
            float bank = Mth.sin(this.age * 0.13F + this.phase) * 0.08F * Mth.clamp(this.wander, 0.0F, 1.0F);
            normal.add(new Vector3f(wing).mul(bank)).normalize();

            // Tilt the wing plane partly towards the camera when it already faces it.
            Vector3f cameraFacingNormal = new Vector3f(
                    (float) (cameraPos.x() - renderWorldX),
                    (float) (cameraPos.y() - renderWorldY),
                    (float) (cameraPos.z() - renderWorldZ)
            );
            // The camera direction, with its forward part removed, pulls the normal only when it
            // lies on the same side, so the plane never flips to show its back.
            if (cameraFacingNormal.lengthSquared() > 0.0001F) {
                cameraFacingNormal.normalize();
                cameraFacingNormal.sub(new Vector3f(forward).mul(cameraFacingNormal.dot(forward)));
                if (cameraFacingNormal.lengthSquared() > 0.0001F && cameraFacingNormal.dot(normal) > 0.0F) {
                    normal.lerp(cameraFacingNormal.normalize(), 0.3F).normalize();
                }
            }

            // Two cross products rebuild an exactly orthogonal frame after the bank and camera
            // blends.
            wing = new Vector3f(forward).cross(normal).normalize();
            normal = new Vector3f(wing).cross(forward).normalize();
            return new Matrix3f(wing, forward, normal).getNormalizedRotation(new Quaternionf());
        }

        private double distanceToTargetSqr() {
            double dx = this.targetX - this.x;
            double dy = this.targetY - this.y;
            double dz = this.targetZ - this.z;
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Fluid of any kind, or a solid block that cannot be replaced, counts as blocked; air and
         * replaceable blocks such as grass do not.
         */
        private boolean isBlocked(double x, double y, double z) {
            BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
            return !state.getFluidState().isEmpty() || !state.isAir() && !state.canBeReplaced();
        }

        /**
         * The smaller of two ramps, 8 ticks in and 18 ticks out, with a 0.001 floor so the encoded
         * size never reaches zero.
         */
        private float lifecycleScale() {
            float fadeIn = smooth(this.age / 8.0F);
            float fadeOut = smooth((this.lifetime - this.age) / 18.0F);
            return Math.max(0.001F, Math.min(fadeIn, fadeOut));
        }

        /**
         * Unlike the lifecycle scale, the two smoothstep ramps are multiplied rather than taking
         * the minimum.
         */
        private float easedLifetimeFade(float fadeInTicks, float fadeOutTicks) {
            float fadeIn = smooth(this.age / Math.max(1.0F, fadeInTicks));
            float fadeOut = smooth((this.lifetime - this.age) / Math.max(1.0F, fadeOutTicks));
            return fadeIn * fadeOut;
        }

        private int flapFrame() {
            // Four-step cycle 0, 1, 2, 1 over the three sprite frames.
            int cycle = Math.floorMod((int) Math.floor((this.age + this.phase * 2.0F) * this.flapSpeed / 3.0F), 4);
            return cycle == 3 ? 1 : cycle;
        }

        /**
         * The frame is clamped to 0..2 and offset by family * 3, then clamped to the 0..14 range
         * of the sprite set.
         */
        private void setSpriteFrame(int frame) {
            int clampedFrame = Mth.clamp(frame, 0, 2);
            int atlasFrame = this.butterflyFamily * 3 + clampedFrame;
            this.setSprite(this.sprites.get(Mth.clamp(atlasFrame, 0, 14), 14));
        }

        /**
         * A triangle wave in cycles per second (hence the division by 20 ticks), smoothed and
         * mapped to 1 plus or minus amplitude. The default amplitude 0.18 swings the width between
         * 0.82 and 1.18. Amplitude or frequency at or below 0.001 returns 1.
         */
        private float butterflySquishXScale(ExperimentalConfig config, float partialTick) {
            float amplitude = butterflySquishAmplitude(config);
            float frequency = butterflySquishFrequency(config);
            if (!(amplitude <= 0.001F) && !(frequency <= 0.001F)) {
                float cycle = (this.age + partialTick) / 20.0F * frequency + this.phase / 6.2831855F;
                float progress = cycle - (float) Math.floor(cycle);
                float triangle = progress < 0.5F ? progress * 2.0F : (1.0F - progress) * 2.0F;
                float eased = smooth(triangle);
                return Mth.clamp(1.0F + (eased * 2.0F - 1.0F) * amplitude, 0.05F, 16.0F);
            }
            return 1.0F;
        }

        /**
         * Advances the flap cycle by rate / 20, so the rate is in cycles per second: the default
         * 4.2 adds 0.21 per tick. The wing angle then follows the cycle's target through a damped
         * spring.
         */
        private void tickHingedWings(ExperimentalConfig config) {
            float rate = (float) butterflyHingedFlapSpeed(config) * this.hingedFlapRateScale;
            this.flapCycle += rate / 20.0F;
            // Keep only the fractional part once the cycle grows large, to preserve float precision.
            if (this.flapCycle > 4096.0F) {
                this.flapCycle -= (float) Math.floor(this.flapCycle);
            }
            float target = this.hingedWingTarget(config);
            float smoothness = (float) butterflyHingedSmoothness(config);
            // Smoothness 0 gives a stiff, lightly damped spring (response 0.46, damping 0.5);
            // smoothness 1 a soft, heavily damped one (0.2, 0.72). The default 0.25 gives 0.395
            // and 0.555.
            float response = Mth.lerp(smoothness, 0.46F, 0.2F);
            float damping = Mth.lerp(smoothness, 0.5F, 0.72F);
            this.wingVelocity += (target - this.wingAngle) * response;
            this.wingVelocity *= damping;
            this.wingAngle += this.wingVelocity;
        }

        /**
         * The target angle in degrees moves from the raised angle to the lowered one over the
         * first 38 percent of the cycle and back over the rest. With the default 75 up and 75
         * down, the wing sweeps 150 degrees per cycle.
         */
        private float hingedWingTarget(ExperimentalConfig config) {
            float progress = this.flapCycle - (float) Math.floor(this.flapCycle);
            float raised = (float) butterflyHingedUpstrokeDegrees(config);
            float lowered = (float) -butterflyHingedDownstrokeDegrees(config);
            // Downstroke takes the first 38% of the cycle, upstroke the rest.
            if (progress < 0.38F) {
                return Mth.lerp(smooth(progress / 0.38F), raised, lowered);
            }
            return Mth.lerp(smooth((progress - 0.38F) / 0.62F), lowered, raised);
        }

        /**
         * True only when the config exists, the mod and butterflies are enabled, and hinged wings
         * are on. extract then skips the billboard.
         */
        private boolean usesHingedWings(ExperimentalConfig config) {
            return config != null
                    && config.enabled
                    && config.worldAmbienceButterfliesEnabled
                    && config.worldAmbienceButterflyHingedWings;
        }

        /**
         * Sends previous and current values to the hinged model, which interpolates between them
         * when it draws.
         */
        private void syncHingedVisual() {
            this.hingedVisual.update(
                    this.xo,
                    this.yo,
                    this.zo,
                    this.x,
                    this.y,
                    this.z,
                    this.headingX,
                    this.headingZ,
                    this.quadSize,
                    this.alpha,
                    this.oPitch,
                    this.pitch,
                    this.previousVisualBank,
                    this.visualBank,
                    this.previousWingAngle,
                    this.wingAngle
            );
        }

        /**
         * Defaults apply only without a config; every config value is clamped to the range shown
         * here.
         */
        private static double butterflyHingedFlapSpeed(ExperimentalConfig config) {
            return config == null ? 4.2D : Mth.clamp(config.worldAmbienceButterflyHingedFlapSpeed, 0.5D, 9.0D);
        }

        private static double butterflyHingedUpstrokeDegrees(ExperimentalConfig config) {
            return config == null ? 75.0D : Mth.clamp(config.worldAmbienceButterflyHingedUpstrokeDegrees, 5.0D, 120.0D);
        }

        private static double butterflyHingedDownstrokeDegrees(ExperimentalConfig config) {
            return config == null ? 75.0D : Mth.clamp(config.worldAmbienceButterflyHingedDownstrokeDegrees, 5.0D, 120.0D);
        }

        private static double butterflyHingedSmoothness(ExperimentalConfig config) {
            return config == null ? 0.25D : Mth.clamp(config.worldAmbienceButterflyHingedSmoothness, 0.0D, 1.0D);
        }

	}

    /**
     * One goose of a flock flying a straight path at constant speed, with side-to-side and
     * vertical sway layered on top. It emits no billboard; its appearance comes from the
     * hinged-wing model that tick feeds, which GooseHingedWingRenderer draws in the first late
     * pass.
     */
    private static final class GooseParticle extends ImportedParticle {
        private final float baseAlpha;
        private final float baseSize;
        private final float phase;
        private final float speed;
        private final float flapSpeed;
        private final float fadeTicks;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final int animationOffsetTicks;
        private final GooseHingedWingRenderer.Visual hingedVisual;
        private boolean countedGooseActive = true;
        private float previousVisualRoll;
        private float previousWingAngle;
        private float wingAngle;
        private float wingVelocity;
        private double pathX;
        private double pathY;
        private double pathZ;

        /**
         * The middle velocity argument is a rotation value, not vertical motion, and only offsets
         * the wing animation.
         */
        GooseParticle(
                ClientLevel level,
                double x,
                double y,
                double z,
                double directionX,
                double yRotationDegrees,
                double directionZ,
                SpriteSet sprites,
                RandomSource random
        ) {
            // Vertical velocity is forced to zero and the goose stays out of activeCount. The
            // lifetime covers the flight plus two fades.
            super(level, x, y, z, directionX, 0.0D, directionZ, sprites, gooseSize(random), gooseLifetime(), false);
            activeGooseCount++;
            ACTIVE_GEESE.add(this);
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            this.baseAlpha = 0.88F + random.nextFloat() * 0.10F;
            // Visual size is 1.55 to 1.73 times the configured size.
            this.baseSize = this.quadSize * (1.55F + random.nextFloat() * 0.18F);
            this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.speed = gooseSpeed(config);
            this.flapSpeed = gooseFlapSpeed(config) * (0.88F + random.nextFloat() * 0.24F);
            this.fadeTicks = gooseFadeTicks(config);
            // The rotation value spreads the flap phases across the flock: 2.5 gives floor(77.5) =
            // 77, plus a random 0..30.
            this.animationOffsetTicks = Math.max(0, Mth.floor(Math.abs(yRotationDegrees) * 31.0D)) + random.nextInt(31);

            // With no horizontal direction, a random one is chosen.
            float horizontalLength = (float) Math.sqrt(directionX * directionX + directionZ * directionZ);
            if (horizontalLength > 0.0001F) {
                this.directionX = (float) directionX / horizontalLength;
                this.directionZ = (float) directionZ / horizontalLength;
            } else {
                float angle = random.nextFloat() * (float) (Math.PI * 2.0D);
                this.directionX = Mth.cos(angle);
                this.directionZ = Mth.sin(angle);
            }
            // A horizontal perpendicular to the heading, used to offset the sway sideways.
            this.sideX = -this.directionZ;
            this.sideZ = this.directionX;
            // The path point advances in a straight line; the displayed position is this point
            // plus the sway, so the sway never accumulates drift.
            this.pathX = x;
            this.pathY = y;
            this.pathZ = z;

            this.xd = this.directionX * this.speed;
            this.yd = 0.0D;
            this.zd = this.directionZ * this.speed;
            this.quadSize = this.baseSize;
            this.setColor(1.0F, 1.0F, 1.0F);
            this.wingAngle = hingedWingTarget();
            this.previousWingAngle = this.wingAngle;
            this.hingedVisual = GooseHingedWingRenderer.create();
            this.syncHingedVisual();
        }

        @Override
        public void tick() {
            if (!this.tickAge()) {
                return;
            }

            // Removed as soon as the config is missing or the mod or goose flocks are disabled.
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (config == null || !config.enabled || !config.worldAmbienceGooseFlocksEnabled) {
                this.remove();
                return;
            }

            this.pathX += this.directionX * this.speed;
            this.pathZ += this.directionZ * this.speed;
            this.xd = this.directionX * this.speed;
            this.zd = this.directionZ * this.speed;
            // Two sine waves of different speed make the sideways sway; its amplitude grows with
            // the goose's size, and a 1.6 size gives about 0.19 and 0.12 blocks.
            float sideWave = Mth.sin(this.age * 0.035F + this.phase)
                    * (0.10F + this.baseSize * 0.055F)
                    + Mth.sin(this.age * 0.010F + this.phase * 1.7F)
                    * (0.06F + this.baseSize * 0.035F);
            // The vertical bob also mixes a fast wave scaled by size with a slow fixed one of 0.08
            // blocks.
            float verticalBob = Mth.sin(this.age * 0.043F + this.phase) * (0.10F + this.baseSize * 0.035F)
                    + Mth.sin(this.age * 0.017F + this.phase * 1.3F) * 0.08F;
            // Roll is replaced each tick by a small sine of at most 0.04 radians; the previous
            // value is kept for interpolation.
            this.previousVisualRoll = this.roll;
            this.roll = Mth.sin(this.age * 0.030F + this.phase) * 0.04F;
            this.setPos(
                    this.pathX + this.sideX * sideWave,
                    this.pathY + verticalBob,
                    this.pathZ + this.sideZ * sideWave
            );
            this.quadSize = this.baseSize;
            // Alpha follows the smoothstep fade in and out, times a per-goose factor from 0.88 to
            // 0.98.
            this.setAlpha(Mth.clamp(this.baseAlpha * this.lifecycleFade(), 0.0F, 1.0F));
            this.tickHingedWings();
            this.syncHingedVisual();
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return BIRD_LAYER;
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
        }

        /**
         * Deliberately adds no quad; the hinged model is the only visual.
         */
        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        }

        @Override
        public void remove() {
            // The model is removed before the count guard, so every remove call reaches it.
            this.hingedVisual.remove();
            if (this.countedGooseActive) {
                this.countedGooseActive = false;
                activeGooseCount = Math.max(0, activeGooseCount - 1);
                ACTIVE_GEESE.remove(this);
            }
            super.remove();
        }

        /**
         * Product of smoothstep ramps over fadeTicks at both ends of the lifetime; the divisor is
         * at least 1.
         */
        private float lifecycleFade() {
            float in = smooth(this.age / Math.max(1.0F, this.fadeTicks));
            float out = smooth((this.lifetime - this.age) / Math.max(1.0F, this.fadeTicks));
            return in * out;
        }

        /**
         * A damped spring with fixed response 0.28 and damping 0.68 follows the flap target.
         */
        private void tickHingedWings() {
            this.previousWingAngle = this.wingAngle;
            final float target = this.hingedWingTarget();
            final float response = 0.28F;
            final float damping = 0.68F;
            this.wingVelocity += (target - this.wingAngle) * response;
            this.wingVelocity *= damping;
            this.wingAngle += this.wingVelocity;
        }

        /**
         * One flap cycle takes 16 / flapSpeed ticks; a flapSpeed of 1 means 16 ticks. The quarters
         * go from -48 to 0, 0 to 48, 48 to 0 and 0 to -48 degrees, each eased with smoothstep.
         */
        private float hingedWingTarget() {
            final float cycle = (this.age + this.animationOffsetTicks) * this.flapSpeed / 16.0F;
            final float phase = cycle - (float) Math.floor(cycle);
            final float range = 48.0F;
            if (phase < 0.25F) {
                return Mth.lerp(smooth(phase * 4.0F), -range, 0.0F);
            }
            if (phase < 0.50F) {
                return Mth.lerp(smooth((phase - 0.25F) * 4.0F), 0.0F, range);
            }
            if (phase < 0.75F) {
                return Mth.lerp(smooth((phase - 0.50F) * 4.0F), range, 0.0F);
            }
            return Mth.lerp(smooth((phase - 0.75F) * 4.0F), 0.0F, -range);
        }

        private void syncHingedVisual() {
            this.hingedVisual.update(
                    this.xo,
                    this.yo,
                    this.zo,
                    this.x,
                    this.y,
                    this.z,
                    this.directionX,
                    this.directionZ,
                    this.quadSize,
                    this.alpha,
                    this.previousVisualRoll,
                    this.roll,
                    this.previousWingAngle,
                    this.wingAngle
            );
        }
    }

    /**
     * A pollen speck carried along a fixed direction at a speed set by the pollen flow, with
     * sideways and vertical wobble and a push from the interactive wind wave. It uses the
     * biome-resolved pollen profile, grows in and shrinks out, and is drawn on the alpha layer in
     * the normal particle pass.
     */
    private static final class PollenParticle extends ImportedParticle {
        /**
         * Growth takes the first 22 percent of the lifetime and shrinking the last 34 percent.
         */
        private static final float APPEAR_FRACTION = 0.22F;
        private static final float DISAPPEAR_FRACTION = 0.34F;

        private final float baseAlpha;
        private final float baseSize;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final float movementSpeed;
        private final float randomness;
        private final float verticalDrift;
        private final float phase;

        PollenParticle(
                ClientLevel level,
                double x,
                double y,
                double z,
                double xa,
                double ya,
                double za,
                SpriteSet sprites,
                RandomSource random
        ) {
            // Vertical velocity is not passed on, because it carries the randomness value. The
            // lifetime is 62 to 119 ticks, counted against the import cap.
            super(
                    level,
                    x,
                    y,
                    z,
                    xa,
                    0.0D,
                    za,
                    sprites,
                    pollenSize(level, x, y, z, random),
                    62 + random.nextInt(58)
            );
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // The profile is resolved from the biome at the spawn point for the starting alpha and
            // drift; tick resolves it again at the current position.
            ExperimentalConfig.WorldAmbiencePollenProfile audioProfile = pollenProfile(config, level, x, y, z);
            float importIntensity = config == null ? 1.0F : (float) config.worldAmbienceImportIntensity;
            this.baseAlpha = (float) audioProfile.alpha * importIntensity * (0.72F + random.nextFloat() * 0.28F);
            this.baseSize = this.quadSize;

            float horizontalLength = (float) Math.sqrt(xa * xa + za * za);
            if (horizontalLength > 0.0001F) {
                this.directionX = (float) xa / horizontalLength;
                this.directionZ = (float) za / horizontalLength;
            } else {
                this.directionX = 1.0F;
                this.directionZ = 0.0F;
            }
            this.sideX = -this.directionZ;
            this.sideZ = this.directionX;
            // Horizontal spawn speed maps to movement: a length of 0.5 gives 0.006 + 0.5 * 0.020 =
            // 0.016 blocks per tick. The clamp at 20 caps it at 0.406.
            this.movementSpeed = 0.006F + Mth.clamp(horizontalLength, 0.0F, 20.0F) * 0.020F;
            // The spawn y velocity, clamped to 0..2, scales every random wobble below.
            this.randomness = Mth.clamp((float) ya, 0.0F, 2.0F);
            // A fixed vertical drift from the profile's height spread: a spread of 4 gives at most
            // plus or minus 0.007 blocks per tick.
            this.verticalDrift = randomCentered(random, Mth.clamp((float) audioProfile.heightSpread, 0.0F, 32.0F)) * 0.0035F;
            this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
            // Starting velocity is the forward motion plus a small random sideways and vertical
            // jitter scaled by randomness.
            this.xd = this.directionX * this.movementSpeed + this.sideX * randomCentered(random, 0.0028F * this.randomness);
            this.yd = this.verticalDrift * 0.5F + randomCentered(random, 0.0022F * this.randomness);
            this.zd = this.directionZ * this.movementSpeed + this.sideZ * randomCentered(random, 0.0028F * this.randomness);
            this.setSprite(this.sprites.first());
            this.setColor(1.0F, 1.0F, 1.0F);
        }

        /**
         * Every tick velocity is eased toward the forward motion scaled by the current flow, with
         * sine wobble added. Then the wind wave acts, the position is updated and size and alpha
         * follow the lifecycle.
         */
        @Override
        public void tick() {
            if (!this.tickAge()) {
                return;
            }

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            ExperimentalConfig.WorldAmbiencePollenProfile audioProfile = pollenProfile(config, this.level, this.x, this.y, this.z);
            // The flow factor comes from WorldAmbienceEffectsSpawner for the profile at the
            // current position, so speed follows the local flow while the particle moves.
            float pollenFlow = (float) WorldAmbienceEffectsSpawner.currentPollenFlow(audioProfile);
            float speed = this.movementSpeed * pollenFlow;
            float motionStrength = Mth.clamp(this.randomness / 2.0F, 0.0F, 1.0F);
            float lateralWave = Mth.sin(this.age * 0.08F + this.phase) * 0.0014F * this.randomness;
            float verticalWave = this.verticalDrift + Mth.cos(this.age * 0.07F + this.phase) * 0.0011F * this.randomness;
            // Calmer pollen (low randomness) snaps faster to its target velocity: randomness 0
            // gives 0.34, randomness 2 gives 0.18.
            float velocityResponse = 0.18F + (1.0F - motionStrength) * 0.16F;
            this.xd += (this.directionX * speed - this.xd) * velocityResponse + this.sideX * lateralWave;
            this.zd += (this.directionZ * speed - this.zd) * velocityResponse + this.sideZ * lateralWave;
            // Vertical speed eases 12 percent per tick toward the drift plus a small cosine wave.
            this.yd += (verticalWave - this.yd) * 0.12F;
            this.applyWindWave(config, motionStrength);
            this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
            this.quadSize = this.baseSize * this.pollenLifecycleScale();
            this.setAlpha(Mth.clamp(this.baseAlpha * this.easedLifetimeFade(18.0F), 0.0F, 1.0F));
        }

        /**
         * Adds a push from the interactive wind wave near the local player, scaled by this speck's
         * own movement speed so faster pollen is pushed harder. Nothing happens when the feature
         * is off, there is no player or no wave is sampled here.
         */
        private void applyWindWave(ExperimentalConfig config, float motionStrength) {
            if (config == null || !config.interactiveWindWaveAirPollenEnabled) {
                return;
            }

            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return;
            }

            InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, this.x, this.y, this.z);
            if (wave == null) {
                return;
            }

            // With movementSpeed 0.016, motion strength 0.5 and wave strength 1, the push is 0.016
            // * 0.57, about 0.0091 blocks per tick.
            double strength = this.movementSpeed * (0.48D + motionStrength * 0.18D) * wave.strength();
            this.xd += wave.directionX() * strength;
            this.zd += wave.directionZ() * strength;
            this.yd += randomCentered(this.random, (float) (strength * 0.10D));
        }

        /**
         * The product of the appear and disappear ramps, floored at 0.001 so the size never
         * reaches zero.
         */
        private float pollenLifecycleScale() {
            return Math.max(0.001F, this.pollenAppearScale() * this.pollenDisappearScale());
        }

        private float pollenAppearScale() {
            float progress = Mth.clamp(this.age / (this.lifetime * APPEAR_FRACTION), 0.0F, 1.0F);
            return easeInOut(progress);
        }

        private float pollenDisappearScale() {
            float progress = Mth.clamp((this.lifetime - this.age) / (this.lifetime * DISAPPEAR_FRACTION), 0.0F, 1.0F);
            return easeInOut(progress);
        }

        /**
         * Uses the same smoothstep as easeInOut on both ramps, unlike the linear ramps of
         * lifetimeFade.
         */
        private float easedLifetimeFade(float fadeTicks) {
            float fade = Math.max(1.0F, fadeTicks);
            float fadeIn = easeInOut(this.age / fade);
            float fadeOut = easeInOut((this.lifetime - this.age) / fade);
            return fadeIn * fadeOut;
        }

        private float easeInOut(float value) {
            float clamped = Mth.clamp(value, 0.0F, 1.0F);
            return clamped * clamped * (3.0F - 2.0F * clamped);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return ALPHA_LAYER;
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
        }
    }

    /**
     * A pollen speck lying flat on a still water surface, drifting slowly, bobbing and spinning.
     * It follows the surface height, is removed when it drifts off source water, and fades out
     * once a swimming player, boat or mob touches it. It is not tracked in a late list, so it
     * draws on the alpha layer in the normal particle pass.
     */
    private static final class WaterPollenParticle extends ImportedParticle {
        /**
         * The quad floats 0.03 above the fluid top. Seen from below, a second quad is drawn 0.018
         * under that height once the camera is more than 0.02 below it.
         */
        private static final float WATER_FLOAT_OFFSET = 0.03F;
        private static final float WATER_UNDERSIDE_RENDER_DEPTH = 0.018F;
        private static final float WATER_UNDERSIDE_CAMERA_MARGIN = 0.02F;
        /**
         * The surface search reaches this far below the probe height, plus one extra block.
         */
        private static final float SUPPORT_PROBE_DEPTH = 0.08F;
        private final float baseAlpha;
        private final float baseSize;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final float phase;
        private final int fadeTicks;
        /**
         * Smoothed surface height the speck rests on, separate from y, which also includes the
         * bob.
         */
        private double surfaceY;
        private float swimFade = 1.0F;
        /**
         * Latches once any contact is detected; the fade then continues every tick until removal
         * even if the contact moves away.
         */
        private boolean disturbedBySwim;
        private boolean countedWaterPollen = true;

        WaterPollenParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY,
                double velocityZ, SpriteSet sprites, RandomSource random) {
            // Spawn velocity is not passed to the base and the speck stays out of activeCount;
            // activeWaterPollenCount counts it. The lifetime covers the float time plus a 32-tick
            // fade.
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, pollenSize(level, x, y, z, random), waterPollenLifetime(), false);
            activeWaterPollenCount++;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            ExperimentalConfig.WorldAmbiencePollenProfile profile = pollenProfile(config, level, x, y, z);
            float intensity = config == null ? 1.0F : (float) config.worldAmbienceImportIntensity;
            // The profile's water alpha times intensity times a factor from 0.72 to 1.0.
            this.baseAlpha = (float) profile.waterAlpha
                    * intensity
                    * (0.72F + random.nextFloat() * 0.28F);
            this.baseSize = quadSize;
            this.fadeTicks = waterPollenFadeTicks();
            this.surfaceY = y;
            float directionLength = (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
            if (directionLength > 0.0001F) {
                this.directionX = (float) velocityX / directionLength;
                this.directionZ = (float) velocityZ / directionLength;
            } else {
                float angle = random.nextFloat() * 6.2831855F;
                this.directionX = Mth.cos(angle);
                this.directionZ = Mth.sin(angle);
            }
            this.sideX = -this.directionZ;
            this.sideZ = this.directionX;
            this.phase = random.nextFloat() * 6.2831855F;
            // Starting drift of 0.0015 along the direction plus random jitter within plus or minus
            // 0.0006.
            this.xd = this.directionX * 0.0015F + randomCentered(random, 0.0012F);
            this.zd = this.directionZ * 0.0015F + randomCentered(random, 0.0012F);
            this.roll = random.nextFloat() * 6.2831855F;
            this.oRoll = this.roll;
            setSprite(this.sprites.first());
            setColor(1.0F, 1.0F, 1.0F);
        }

        @Override
        public void remove() {
            if (countedWaterPollen) {
                countedWaterPollen = false;
                activeWaterPollenCount = Math.max(0, activeWaterPollenCount - 1);
            }
            super.remove();
        }

        @Override
        public void tick() {
            // After ageing it checks the toggles and the profile, steers the drift, applies the
            // wind wave, moves only while source water remains below, follows the surface, bobs,
            // spins, applies the swim fade and sets alpha.
            if (!tickAge()) return;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (config == null || !config.enabled || !config.worldAmbiencePollenEnabled) {
                remove();
                return;
            }
            // The profile is checked at the surface height, and the speck is removed when water
            // pollen is disabled or set to zero density or alpha there.
            ExperimentalConfig.WorldAmbiencePollenProfile profile = pollenProfile(config, this.level, x, surfaceY, z);
            if (!profile.enabled || profile.waterDensity <= 0.0 || profile.waterAlpha <= 0.0) {
                remove();
                return;
            }
            // Drift is clamped to 0..0.08. The target motion sways sideways with a sine and moves
            // forward at 25 to 43 percent of the drift.
            double drift = Mth.clamp(config.worldAmbienceWaterPollenDrift, 0.0, 0.08);
            double lateral = Mth.sin(age * 0.075F + phase) * drift;
            double forward = drift * (0.25 + 0.18 * Mth.cos(age * 0.051F + phase));
            // Velocity moves 6 percent of the way toward the target each tick and then loses 0.8
            // percent to damping.
            xd += (directionX * forward + sideX * lateral - xd) * 0.06;
            zd += (directionZ * forward + sideZ * lateral - zd) * 0.06;
            applyWindWave(config, drift);
            xd *= 0.992;
            zd *= 0.992;
            double nextX = x + xd;
            double nextZ = z + zd;
            // Probes from just above the smoothed surface at the next position; a speck that would
            // leave source water is removed instead of moved.
            Surface surface = waterSurfaceBelow(nextX, surfaceY + 0.08, nextZ);
            if (surface == null || !surface.water()) {
                remove();
                return;
            }
            // The surface height eases 18 percent per tick toward the probed one, so waves in
            // water level do not make the speck jump.
            surfaceY += (surface.y() - surfaceY) * 0.18;
            double bob = Mth.clamp(config.worldAmbienceWaterPollenBob, 0.0, 0.08);
            // bobWave runs from 0 to 1, so the speck only rises above the surface by up to the bob
            // setting and never sinks below it.
            double bobWave = (Math.sin(age * 0.12F + phase) + 1.0) * 0.5;
            setPos(nextX, surfaceY + bobWave * bob, nextZ);
            this.roll += Mth.sin(age * 0.09F + phase) * 0.004F;
            tickSwimFade();
            // tickSwimFade may remove the particle; the alpha update is skipped then.
            if (!isAlive()) return;
            this.quadSize = baseSize;
            setAlpha(Mth.clamp(baseAlpha * easedLifetimeFade(fadeTicks) * swimFade, 0.0F, 1.0F));
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return ALPHA_LAYER;
        }

        /**
         * Draws a horizontal quad (a quarter turn about X) rolled by the interpolated roll, so it
         * lies flat on the water instead of facing the camera.
         */
        @Override
        public void extract(
                QuadParticleRenderState renderState,
                Camera camera,
                float partialTick
        ) {
            Quaternionf render = new Quaternionf().rotationX(1.5707964F);
            render.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            Vec3 cameraPos = camera.position();
            double renderWorldX = Mth.lerp(partialTick, this.xo, this.x);
            double renderWorldY = Mth.lerp(partialTick, this.yo, this.y);
            double renderWorldZ = Mth.lerp(partialTick, this.zo, this.z);
            float renderX = (float) (renderWorldX - cameraPos.x());
            float renderY = (float) (renderWorldY - cameraPos.y());
            float renderZ = (float) (renderWorldZ - cameraPos.z());
            extractRotatedQuad(renderState, render, renderX, renderY, renderZ, partialTick);
            double waterSurfaceY = this.surfaceY - WATER_FLOAT_OFFSET;
            // Seen from below the water, draw a second quad just under the surface
            if (cameraPos.y() < waterSurfaceY - WATER_UNDERSIDE_CAMERA_MARGIN) {
                float undersideY = (float) (waterSurfaceY
                        - WATER_UNDERSIDE_RENDER_DEPTH
                        - cameraPos.y());
                extractRotatedQuad(renderState, new Quaternionf(render), renderX, undersideY, renderZ, partialTick);
            }
        }

        /**
         * Light is sampled just above the smoothed surface rather than at the bobbing position.
         */
        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(
                    level,
                    BlockPos.containing(x, surfaceY + 0.1, z)
            );
        }

        /**
         * The push is at least 0.0015 and otherwise 30 percent of the drift, times the wave
         * strength. The wave also adds spin.
         */
        private void applyWindWave(ExperimentalConfig config, double drift) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, x, surfaceY, z);
            if (wave == null) return;
            double push = Math.max(0.0015, drift * 0.30) * wave.strength();
            xd += wave.directionX() * push;
            zd += wave.directionZ() * push;
            roll = (float) (roll + wave.strength() * 0.01F);
        }

        /**
         * Checks every active contact body that interacts with water. A hit needs horizontal
         * distance within a speed-dependent radius plus a vertical match, and latches
         * disturbedBySwim. Once latched, the swim fade drops by 0.11 per tick and the speck is
         * removed at 0.01, about nine ticks later.
         */
        private void tickSwimFade() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            for (InteractiveContactBody body : InteractiveContactBody.activeBodies(player, ExperimentalConfigManager.fastConfig())) {
                if (!body.isWaterInteraction()) continue;
                double dx = x - body.x();
                double dz = z - body.z();
                double speed = body.horizontalSpeed();
                // Radius grows with speed up to a 0.55 bonus: a body moving 0.1 blocks per tick
                // reaches 0.55 + 0.35 = 0.9, times its own multiplier.
                double radius = (0.55 + Math.min(0.55, speed * 3.5)) * body.radiusMultiplier();
                double contactDistance = Math.abs(body.y() - surfaceY);
                double eyeDistance = Math.abs(player.getEyeY() - surfaceY);
                // Boats and mobs must be within 1.35 blocks of the surface; other bodies within
                // 1.25, or the player's eye within 1.55.
                boolean verticalHit = body.isBoat() || body.isMob() ? contactDistance <= 1.35 : contactDistance <= 1.25 || eyeDistance <= 1.55;
                if (dx * dx + dz * dz <= radius * radius && verticalHit) {
                    disturbedBySwim = true;
                    break;
                }
            }
            if (!disturbedBySwim) return;
            swimFade = Math.max(0.0F, swimFade - 0.11F);
            if (swimFade <= 0.01F) {
                remove();
            }
        }

        /**
         * Scans one column downward from about 0.18 above the given height to a block below the
         * probe depth. It returns the first source water found at that block's fluid top plus the
         * float offset, or null; a returned Surface therefore always has water set.
         */
        private Surface waterSurfaceBelow(double x, double y, double z) {
            int blockX = Mth.floor(x);
            int blockZ = Mth.floor(z);
            int startY = Mth.floor(y + 0.18);
            int endY = Mth.floor(y - SUPPORT_PROBE_DEPTH) - 1;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY, blockZ);
            for (int supportY = startY; supportY >= endY; supportY--) {
                mutable.set(blockX, supportY, blockZ);
                BlockState support = this.level.getBlockState(mutable);
                if (support.getFluidState().is(FluidTags.WATER) && support.getFluidState().isSource()) {
                    return new Surface(mutable.getY() + support.getFluidState().getHeight(this.level, mutable) + WATER_FLOAT_OFFSET, true);
                }
            }
            return null;
        }

        private record Surface(double y, boolean water) {
        }

        private float easedLifetimeFade(float fadeTicks) {
            float fade = Math.max(1.0F, fadeTicks);
            return easeInOut(age / fade) * easeInOut((lifetime - age) / fade);
        }

        private float easeInOut(float value) {
            float clamped = Mth.clamp(value, 0.0F, 1.0F);
            return clamped * clamped * (3.0F - 2.0F * clamped);
        }

        /**
         * With the default 16 seconds: 320 ticks plus the 32-tick fade gives 352. The config value
         * is clamped to 1..120 seconds.
         */
        private static int waterPollenLifetime() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            double seconds = config == null ? 16.0 : Mth.clamp(config.worldAmbienceWaterPollenFloatSeconds, 1.0, 120.0);
            return Math.max(1, Mth.floor(seconds * 20.0)) + waterPollenFadeTicks();
        }

        private static int waterPollenFadeTicks() {
            return 32;
        }
    }

    /**
     * A bird that flies in flocks, avoids the camera and nearby entities, lands on blocks and
     * takes off again, calls and plays fly-away sounds. Its state decides each tick's movement,
     * and blended visual values feed either a hinged-wing model or the billboard sprite. It is
     * tracked in ACTIVE_BIRDS and its billboard draws only in the bird late pass.
     */
    private static final class BirdParticle extends ImportedParticle {
        /**
         * tick dispatches on these state values; perched and checking share one handler and differ
         * only in the sprite.
         */
        private static final int FLYING = 0;
        private static final int LANDING = 1;
        private static final int PERCHED = 2;
        private static final int CHECKING = 3;
        private static final int SPOOKED = 4;
        /**
         * A landing first flies to an approach point above and before the perch, then flares onto
         * it.
         */
        private static final int LANDING_APPROACH = 0;
        private static final int LANDING_FLARE = 1;
        /**
         * Takeoff ramps the airborne blend up in 8 ticks, touchdown down in 6.
         */
        private static final float TAKEOFF_BLEND_STEP = 0.125F;
        private static final float TOUCHDOWN_BLEND_STEP = 0.16666667F;
        private static final float SIZE_BLEND_STEP = 0.18F;
        /**
         * Appears over 18 ticks, fades over the last 24 of its life and over the last 24 blocks
         * before the despawn distance.
         */
        private static final float APPEAR_FADE_TICKS = 18.0F;
        private static final float LIFETIME_FADE_TICKS = 24.0F;
        private static final double DISTANCE_FADE_BLOCKS = 24.0;
        private static final double CEILING_PROBE_HEIGHT = 0.82;
        private static final double CEILING_CLEARANCE_HEIGHT = 1.35;
        private static final double SIDE_ESCAPE_TARGET_DISTANCE = 12.0;
        /**
         * Kept from the constructor and used for every later random choice of this bird.
         */
        private final RandomSource birdRandom;
        private final float baseSize;
        private final float phase;
        private final float wanderX;
        private final float wanderZ;
        /**
         * Offsets the billboard flap animation by 0 to 47 ticks so a flock's sprites do not flap
         * together.
         */
        private final int flapOffset;
        private final int birdFamily;
        private final ShinePackManager.BirdSpecies birdSpecies;
        private final BirdHingedWingRenderer.Visual hingedVisual;
        /**
         * Size while perched, taken from the biome at the perch, so a bird can look different on
         * the ground than in the air.
         */
        private float groundedSize;
        private float previousVisualSize;
        private float visualSize;
        private float previousVisibilityAlpha;
        private float visibilityAlpha;
        /**
         * The flap rate factor moves smoothly from a start value to a random target over a
         * scheduled number of ticks, then picks a new target.
         */
        private float hingedFlapRateScale;
        private float hingedFlapRateStartScale;
        private float hingedFlapRateTargetScale;
        private int hingedFlapRateTransitionTick;
        private int hingedFlapRateTransitionTicks;
        // 0 flying, 1 landing, 2 and 3 perched, 4 spooked
        private int state = FLYING;
        /**
         * stateTicks counts ticks in the current state; nextDecisionTicks counts down toward the
         * next retarget or perch decision.
         */
        private int stateTicks;
        private int nextDecisionTicks;
        private int reactionCooldownTicks;
        private int nextCallTicks;
        private int flyAwaySoundCooldownTicks;
        private boolean countedBirdActive = true;
        private boolean facingRight;
        private double targetX;
        private double targetY;
        private double targetZ;
        /**
         * Horizontal unit facing, used for the sprite's side and as a fallback direction.
         */
        private double facingX = 1.0;
        private double facingZ = 0.0;
        /**
         * The block being landed on or perched on; null while flying or fleeing.
         */
        private BlockPos perchPos;
        private int landingPhase = LANDING_APPROACH;
        private double landingX;
        private double landingY;
        private double landingZ;
        private double approachX;
        private double approachY;
        private double approachZ;
        private float landingProgress;
        /**
         * 0 when grounded, 1 when airborne; it eases between those values and fades the billboard
         * against the hinged model.
         */
        private float previousAirborneBlend;
        private float airborneBlend = 1.0F;
        /**
         * The displayed direction turns toward the facing at a limited rate, so the hinged model
         * never snaps round.
         */
        private float previousVisualDirectionX = 1.0F;
        private float previousVisualDirectionZ;
        private float visualDirectionX = 1.0F;
        private float visualDirectionZ;
        private float previousVisualBank;
        private float visualBank;
        private float visualBankVelocity;
        private float previousVisualPitch;
        private float visualPitch;
        private float visualPitchVelocity;
        private float flapCycle;
        private float previousWingAngle;
        private float wingAngle;
        private float wingVelocity;
        /**
         * While the glide counter is positive the wings hold still; the cooldown spaces glides
         * apart.
         */
        private int hingedGlideTicks;
        private int hingedGlideCooldownTicks;

        BirdParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, int birdFamily, ShinePackManager.BirdSpecies birdSpecies, RandomSource random) {
            // Sprites come from ShinePackManager, the size from the biome profile times the
            // species size multiplier, and the lifetime is 6000 ticks. The bird stays out of
            // activeCount.
            super(
                    level,
                    x,
                    y,
                    z,
                    velocityX,
                    velocityY,
                    velocityZ,
                    ShinePackManager.sprites(),
                    birdSize(level, x, y, z) * (float) birdSpecies.sizeMultiplier(),
                    6000,
                    false
            );
            activeBirdCount++;
            ACTIVE_BIRDS.add(this);
            this.birdRandom = random;
            this.birdFamily = birdFamily;
            this.birdSpecies = birdSpecies;
            // A species with no hinged style has no model and always draws as a billboard.
            this.hingedVisual = switch (birdSpecies.hingedStyle()) {
                case NONE -> null;
                case BROWN -> BirdHingedWingRenderer.create(false);
                case BLACK -> BirdHingedWingRenderer.create(true);
            };
            this.hasPhysics = false;
            this.friction = 1.0F;
            this.baseSize = quadSize;
            this.groundedSize = baseSize;
            this.visualSize = baseSize;
            this.previousVisualSize = visualSize;
            this.phase = random.nextFloat() * 6.2831855F;
            this.flapOffset = random.nextInt(48);
            this.flapCycle = random.nextFloat();
            this.hingedGlideCooldownTicks = random.nextInt(40);
            float angle = random.nextFloat() * 6.2831855F;
            this.wanderX = Mth.cos(angle);
            this.wanderZ = Mth.sin(angle);
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // Starts with a random flap rate and schedules its first transition.
            this.hingedFlapRateScale = nextHingedFlapRateScale(config);
            this.hingedFlapRateStartScale = this.hingedFlapRateScale;
            scheduleHingedFlapRateTransition(config);
            this.nextCallTicks = BirdCallSoundController.nextIntervalTicks(config, random);
            setFacingFromVector(velocityX, velocityZ);
            // Spawned above a non-air, non-fluid block, the bird starts perched 60 percent of the
            // time; otherwise it picks a cruise target and starts flying toward it.
            if (hasPerchBelow() && random.nextFloat() < 0.60F) {
                setPerched(this.x, this.y, this.z);
            } else {
                chooseCruiseTarget(config, false);
                // Starting speed is the minimum plus up to 40 percent of the speed range: the
                // defaults 0.08 and 0.42 give 0.08 to 0.216 blocks per tick.
                double speed = birdMinSpeed(config) + random.nextDouble() * Math.max(0.01, birdMaxSpeed(config) - birdMinSpeed(config)) * 0.40;
                setVelocityTowardTarget(speed);
            }
            // The blends start at their end values so a bird spawned perched does not animate a
            // landing.
            this.airborneBlend = isGroundedState() ? 0.0F : 1.0F;
            this.previousAirborneBlend = this.airborneBlend;
            this.visualDirectionX = (float) facingX;
            this.visualDirectionZ = (float) facingZ;
            this.previousVisualDirectionX = visualDirectionX;
            this.previousVisualDirectionZ = visualDirectionZ;
            updateBirdSprite();
            setColor(1.0F, 1.0F, 1.0F);
            // Alpha stays zero until the first tick computes visibility.
            setAlpha(0.0F);
            syncHingedVisual();
        }

        @Override
        public void tick() {
            // Each tick stores the previous visual values, advances the timers, despawns the bird
            // when far from the camera, runs the handler for its state, updates the blends,
            // visibility and hinged model, and handles sounds.
            if (!tickAge()) return;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (config == null || !config.enabled || !config.worldAmbienceBirdsEnabled) {
                remove();
                return;
            }
            this.previousVisualSize = visualSize;
            this.previousVisibilityAlpha = visibilityAlpha;
            this.previousAirborneBlend = airborneBlend;
            this.previousVisualDirectionX = visualDirectionX;
            this.previousVisualDirectionZ = visualDirectionZ;
            this.previousVisualBank = visualBank;
            this.previousVisualPitch = visualPitch;
            this.previousWingAngle = wingAngle;
            this.stateTicks++;
            this.nextDecisionTicks--;
            if (reactionCooldownTicks > 0) {
                reactionCooldownTicks--;
            }
            if (flyAwaySoundCooldownTicks > 0) {
                flyAwaySoundCooldownTicks--;
            }
            if (isTooFarFromCamera()) {
                remove();
                return;
            }
            // Recorded before the state handler runs, so a bird that leaves a perch or landing
            // during this tick still counts as grounded for the fly-away check.
            boolean wasGroundedForFlyAway = isGroundedState() || state == LANDING || isNearFlyAwaySurface();
            if (state == PERCHED || state == CHECKING) {
                tickPerched();
            } else if (state == SPOOKED) {
                tickSpooked();
            } else if (state == LANDING) {
                tickLanding();
            } else {
                tickFlying();
            }
            tickAirborneBlend();
            tickVisualSize();
            this.visibilityAlpha = birdVisibilityAlpha(config);
            tickHingedVisual(config);
            syncHingedVisual();
            maybePlayFlyAwayFromTransition(config, wasGroundedForFlyAway);
            tickBirdCall(config);
            // quadSize and alpha are set from the visual values only at the end, after every
            // handler has run.
            this.quadSize = visualSize;
            setAlpha(visibilityAlpha);
        }

        /**
         * Moves the blend toward 1 by 0.125 per tick when airborne and toward 0 by about 0.167
         * when grounded, never overshooting.
         */
        private void tickAirborneBlend() {
            float target = isGroundedState() ? 0.0F : 1.0F;
            if (airborneBlend < target) {
                airborneBlend = Math.min(target, airborneBlend + TAKEOFF_BLEND_STEP);
            } else if (airborneBlend > target) {
                airborneBlend = Math.max(target, airborneBlend - TOUCHDOWN_BLEND_STEP);
            }
        }

        /**
         * Size eases 18 percent per tick toward the grounded or flying size and snaps once within
         * 0.001.
         */
        private void tickVisualSize() {
            float target = isGroundedState() ? groundedSize : baseSize;
            this.visualSize += (target - visualSize) * SIZE_BLEND_STEP;
            if (Math.abs(target - visualSize) < 0.001F) {
                this.visualSize = target;
            }
        }

        /**
         * The product of the appear fade, the lifetime fade and a distance fade. With the default
         * spawn range of 112, the despawn distance is 136 and the distance fade runs from 1 at 112
         * blocks to 0 at 136, so a bird at 124 blocks is at 0.5. Without a camera, only the time
         * fades apply.
         */
        private float birdVisibilityAlpha(ExperimentalConfig config) {
            float appear = smooth(age / APPEAR_FADE_TICKS);
            float lifetime = smooth((this.lifetime - age) / LIFETIME_FADE_TICKS);
            Vec3 camera = cameraPosition();
            if (camera == null) return appear * lifetime;
            double despawnDistance = birdDespawnDistance(config);
            double fadeStart = Math.max(0.0, despawnDistance - DISTANCE_FADE_BLOCKS);
            double distance = Math.sqrt(camera.distanceToSqr(x, y, z));
            float distanceFade = distance <= fadeStart
                    ? 1.0F
                    : smooth((float) ((despawnDistance - distance) / Math.max(1.0, despawnDistance - fadeStart)));
            return Mth.clamp(appear * lifetime * distanceFade, 0.0F, 1.0F);
        }

        /**
         * Runs only for birds with a hinged model. It turns the displayed direction, derives a
         * spring-driven bank from the turn, a spring-driven pitch from the velocity and the wing
         * angle from a flap cycle, with the flap suppressed while grounded or gliding.
         */
        private void tickHingedVisual(ExperimentalConfig config) {
            if (hingedVisual == null) {
                return;
            }
            boolean airborne = !isGroundedState();
            tickVisualDirection();
            double newDirectionX = visualDirectionX;
            double newDirectionZ = visualDirectionZ;
            double oldLength = Math.sqrt(previousVisualDirectionX * previousVisualDirectionX
                    + previousVisualDirectionZ * previousVisualDirectionZ);
            double newLength = Math.sqrt(newDirectionX * newDirectionX + newDirectionZ * newDirectionZ);
            float targetBank = 0.0F;
            if (airborne && oldLength > 0.0001 && newLength > 0.0001) {
                double oldX = previousVisualDirectionX / oldLength;
                double oldZ = previousVisualDirectionZ / oldLength;
                double newX = newDirectionX / newLength;
                double newZ = newDirectionZ / newLength;
                // Signed turn angle between the previous and the current heading
                double turn = Math.atan2(oldX * newZ - oldZ * newX, oldX * newX + oldZ * newZ);
                // The bank limit is 16 degrees during the landing flare, 35 when spooked and 30
                // otherwise. A turn of 0.05 radians in one tick gives a bank of -0.24 radians,
                // about 13.8 degrees.
                double limitDegrees = state == 1 && landingPhase == 1 ? 16.0
                        : state == 4 ? 35.0 : 30.0;
                double limit = Math.toRadians(limitDegrees);
                targetBank = (float) Mth.clamp(-turn * 4.8, -limit, limit);
            }
            // The bank follows its target through a spring with response 0.22 and damping 0.64.
            visualBankVelocity += (targetBank - visualBank) * 0.22F;
            visualBankVelocity *= 0.64F;
            visualBank += visualBankVelocity;

            double horizontalSpeed = Math.sqrt(xd * xd + zd * zd);
            // Airborne pitch follows the climb angle, clamped to -24..32 degrees. The 0.025 floor
            // on horizontal speed keeps a nearly vertical move from turning into a 90-degree
            // pitch.
            float targetPitch = airborne
                    ? (float) Mth.clamp(Math.atan2(yd, Math.max(0.025, horizontalSpeed)), Math.toRadians(-24.0),
                    Math.toRadians(32.0))
                    : 0.0F;
            visualPitchVelocity += (targetPitch - visualPitch) * 0.20F;
            visualPitchVelocity *= 0.66F;
            visualPitch += visualPitchVelocity;

            float targetWingAngle = 0.0F;
            boolean gliding = tickHingedGlide(config, airborne, horizontalSpeed);
            tickHingedFlapRate(config);
            if (airborne && !gliding) {
                // Spooked birds flap 1.28 times faster. During a landing, the approach phase flaps
                // 1.1 times faster and the flare up to the landing boost plus 0.35, more when
                // slower and closer.
                double rate = birdHingedFlapSpeed(config) * hingedFlapRateScale;
                if (state == 4) {
                    rate *= 1.28;
                } else if (state == 1) {
                    double speedRatio = Mth.clamp(horizontalSpeed / Math.max(0.04, birdMaxSpeed(config)), 0.0, 1.0);
                    double landingBoost = birdHingedLandingBoost(config);
                    // With the default boost 1.85, progress 0.5 and speed ratio 0.4: 1 + 0.5 *
                    // 0.85 + 0.6 * 0.4 = 1.665.
                    double flareBoost = landingPhase == 1
                            ? 1.0 + landingProgress * (landingBoost - 1.0) + (1.0 - speedRatio) * 0.4
                            : 1.1;
                    rate *= Mth.clamp(flareBoost, 1.0, landingBoost + 0.35);
                }
                // The cycle advances by rate * 2.15 / 20 per tick, so a rate of 1 gives 0.1075, a
                // wingbeat about every 9.3 ticks. Past 4096 only the fraction is kept, which
                // preserves float precision.
                flapCycle += (float) (rate * 2.15 / 20.0);
                if (flapCycle > 4096.0F) {
                    flapCycle -= (float) Math.floor(flapCycle);
                }
                targetWingAngle = hingedWingTarget(config);
            }
            float smoothness = (float) birdHingedSmoothness(config);
            float response = Mth.lerp(smoothness, 0.42F, 0.18F);
            // Grounded wings settle with more damping, 0.60 to 0.80, than airborne wings, 0.54 to
            // 0.74.
            float damping = airborne ? Mth.lerp(smoothness, 0.54F, 0.74F) : Mth.lerp(smoothness, 0.60F, 0.80F);
            wingVelocity += (targetWingAngle - wingAngle) * response;
            wingVelocity *= damping;
            wingAngle += wingVelocity;
        }

        /**
         * Moves the flap rate factor along a smoothstep from its start to its target value. When
         * the current transition is finished, unset, or its target lies outside a config range
         * that has changed, a new one is scheduled.
         */
        private void tickHingedFlapRate(ExperimentalConfig config) {
            double minimum = birdHingedFlapMinScale(config);
            double maximum = Math.max(minimum, birdHingedFlapMaxScale(config));
            if (hingedFlapRateTransitionTicks <= 0
                    || hingedFlapRateTargetScale < minimum
                    || hingedFlapRateTargetScale > maximum) {
                scheduleHingedFlapRateTransition(config);
            }
            hingedFlapRateTransitionTick = Math.min(hingedFlapRateTransitionTicks, hingedFlapRateTransitionTick + 1);
            // The tick is clamped to the transition length and that length is at least 1, so
            // progress stays within 0..1.
            float progress = (float) hingedFlapRateTransitionTick / hingedFlapRateTransitionTicks;
            float smoothProgress = progress * progress * (3.0F - 2.0F * progress);
            hingedFlapRateScale = Mth.lerp(smoothProgress, hingedFlapRateStartScale, hingedFlapRateTargetScale);
            if (hingedFlapRateTransitionTick >= hingedFlapRateTransitionTicks) {
                scheduleHingedFlapRateTransition(config);
            }
        }

        private void scheduleHingedFlapRateTransition(ExperimentalConfig config) {
            hingedFlapRateStartScale = hingedFlapRateScale;
            hingedFlapRateTargetScale = nextHingedFlapRateScale(config);
            // The configured variation time is randomised to 75..125 percent: the default 2.5
            // seconds gives 37 to 62 ticks.
            double seconds = birdHingedFlapVariationSeconds(config) * (0.75 + birdRandom.nextDouble() * 0.5);
            hingedFlapRateTransitionTicks = Math.max(1, Mth.floor(seconds * 20.0));
            hingedFlapRateTransitionTick = 0;
        }

        /**
         * Uniform between the configured minimum and maximum factors; the maximum is raised to the
         * minimum when set lower.
         */
        private float nextHingedFlapRateScale(ExperimentalConfig config) {
            double minimum = birdHingedFlapMinScale(config);
            double maximum = Math.max(minimum, birdHingedFlapMaxScale(config));
            return (float) (minimum + birdRandom.nextDouble() * (maximum - minimum));
        }

        /**
         * Turns the displayed direction toward the facing by a fraction of the remaining angle,
         * capped per tick: 8 degrees while flying or perched, 10 while landing and 14 when
         * spooked. The atan2 of sine and cosine wraps the difference into plus or minus pi, so the
         * shorter way round is taken.
         */
        private void tickVisualDirection() {
            double targetLength = Math.sqrt(facingX * facingX + facingZ * facingZ);
            if (targetLength <= 0.0001) {
                return;
            }
            double currentLength = Math.sqrt(visualDirectionX * visualDirectionX + visualDirectionZ * visualDirectionZ);
            if (currentLength <= 0.0001) {
                visualDirectionX = (float) (facingX / targetLength);
                visualDirectionZ = (float) (facingZ / targetLength);
                return;
            }
            double currentAngle = Math.atan2(visualDirectionZ / currentLength, visualDirectionX / currentLength);
            double targetAngle = Math.atan2(facingZ / targetLength, facingX / targetLength);
            double difference = Math.atan2(Math.sin(targetAngle - currentAngle), Math.cos(targetAngle - currentAngle));
            double response = state == 4 ? 0.40 : state == 1 ? 0.34 : 0.30;
            double maximumDegrees = state == 4 ? 14.0 : state == 1 ? 10.0 : 8.0;
            double maximumTurn = Math.toRadians(maximumDegrees);
            double step = Mth.clamp(difference * response, -maximumTurn, maximumTurn);
            double resolved = currentAngle + step;
            visualDirectionX = (float) Math.cos(resolved);
            visualDirectionZ = (float) Math.sin(resolved);
        }

        /**
         * The downstroke takes the first 42 percent of each cycle, from the raised to the lowered
         * angle, and the upstroke the rest. The defaults sweep from 32 up to 48 down.
         */
        private float hingedWingTarget(ExperimentalConfig config) {
            float progress = flapCycle - (float) Math.floor(flapCycle);
            float raised = (float) birdHingedUpstrokeDegrees(config);
            float lowered = (float) -birdHingedDownstrokeDegrees(config);
            // Downstroke takes the first 42% of the cycle, upstroke the rest
            if (progress < 0.42F) {
                return Mth.lerp(smooth(progress / 0.42F), raised, lowered);
            }
            return Mth.lerp(smooth((progress - 0.42F) / 0.58F), lowered, raised);
        }

        /**
         * Returns true on ticks the bird glides with its wings still. A glide can only start or
         * continue while flying (not landing or spooked), descending faster than 0.006 per tick
         * and moving at least the glide minimum speed. Leaving those conditions ends the glide and
         * starts a cooldown. Without hinged flight, glide state is cleared.
         */
        private boolean tickHingedGlide(ExperimentalConfig config, boolean airborne, double horizontalSpeed) {
            if (!usesHingedFlight(config)) {
                hingedGlideTicks = 0;
                hingedGlideCooldownTicks = 0;
                return false;
            }
            if (hingedGlideCooldownTicks > 0) {
                hingedGlideCooldownTicks--;
            }
            boolean eligible = airborne
                    && state == 0
                    && yd < -0.006
                    && horizontalSpeed >= birdHingedGlideMinimumSpeed(config);
            if (hingedGlideTicks > 0) {
                if (!eligible) {
                    hingedGlideTicks = 0;
                    scheduleHingedGlideCooldown();
                    return false;
                }
                hingedGlideTicks--;
                if (hingedGlideTicks <= 0) {
                    scheduleHingedGlideCooldown();
                }
                return true;
            }
            if (eligible && hingedGlideCooldownTicks <= 0) {
                double frequency = birdHingedGlideFrequency(config);
                if (frequency <= 0.0) {
                    return false;
                }
                // Per-second frequency turned into a per-tick probability
                double chanceThisTick = 1.0 - Math.exp(-frequency / 20.0);
                if (birdRandom.nextDouble() >= chanceThisTick) {
                    return false;
                }
                // One is subtracted because the current tick already glides, so a 15-tick glide
                // returns true on 15 ticks.
                hingedGlideTicks = Math.max(0, nextHingedGlideTicks(config) - 1);
                if (hingedGlideTicks <= 0) {
                    scheduleHingedGlideCooldown();
                }
                return true;
            }
            return false;
        }

        /**
         * The glide minimum is 20 percent of the way from minimum to maximum speed, but at least
         * 0.10: the defaults give 0.148.
         */
        private double birdHingedGlideMinimumSpeed(ExperimentalConfig config) {
            double minimum = birdMinSpeed(config);
            double maximum = birdMaxSpeed(config);
            return Math.max(0.10, Mth.lerp(0.20, minimum, maximum));
        }

        private int nextHingedGlideTicks(ExperimentalConfig config) {
            double minimum = birdHingedGlideMinSeconds(config);
            double maximum = Math.max(minimum, birdHingedGlideMaxSeconds(config));
            return Math.max(1, Mth.floor((minimum + birdRandom.nextDouble() * (maximum - minimum)) * 20.0));
        }

        /**
         * Cooldown of 12 to 28 ticks; it never shortens a cooldown already running.
         */
        private void scheduleHingedGlideCooldown() {
            hingedGlideCooldownTicks = Math.max(hingedGlideCooldownTicks, 12 + birdRandom.nextInt(17));
        }

        /**
         * True only for a bird with a model while the mod, birds and hinged wings are all enabled.
         */
        private boolean usesHingedFlight(ExperimentalConfig config) {
            return hingedVisual != null
                    && config != null
                    && config.enabled
                    && config.worldAmbienceBirdsEnabled
                    && config.worldAmbienceBirdHingedWings;
        }

        private void syncHingedVisual() {
            if (hingedVisual == null) {
                return;
            }
            hingedVisual.update(xo, yo, zo, x, y, z,
                    previousVisualDirectionX, previousVisualDirectionZ,
                    visualDirectionX, visualDirectionZ,
                    previousVisualSize, visualSize,
                    previousVisibilityAlpha, visibilityAlpha,
                    previousAirborneBlend, airborneBlend,
                    previousVisualBank, visualBank,
                    previousVisualPitch, visualPitch,
                    previousWingAngle, wingAngle);
        }

        /**
         * Counts down to the next call; when due, schedules the next interval before asking the
         * controller to maybe play.
         */
        private void tickBirdCall(ExperimentalConfig config) {
            if (config == null || !config.enabled || !config.worldAmbienceBirdsEnabled) {
                return;
            }
            if (nextCallTicks > 0) {
                nextCallTicks--;
                return;
            }
            nextCallTicks = BirdCallSoundController.nextIntervalTicks(config, birdRandom);
            BirdCallSoundController.maybePlay(config, x, y, z, birdRandom);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return BIRD_LAYER;
        }

        /**
         * Draws the billboard only in the bird late pass, with size and visibility interpolated.
         * Under hinged flight the billboard alpha is visibility times one minus the smoothed
         * airborne blend, so it shows only on or near the ground while the model takes over in the
         * air. The real size and alpha are restored in a finally block.
         */
        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            if (!renderingBirdsLate) {
                return;
            }
            float originalSize = this.quadSize;
            float originalAlpha = this.alpha;
            this.quadSize = Mth.lerp(partialTick, previousVisualSize, visualSize);
            float visibility = Mth.lerp(partialTick, previousVisibilityAlpha, visibilityAlpha);
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            try {
                if (usesHingedFlight(config)) {
                    // The billboard fades out while the hinged wing model takes over in flight
                    float blend = smooth(Mth.lerp(partialTick, previousAirborneBlend, airborneBlend));
                    float billboardAlpha = visibility * (1.0F - blend);
                    // A blend near 1 leaves at most 0.002 alpha, and then no quad is emitted.
                    if (billboardAlpha <= 0.002F) {
                        return;
                    }
                    this.setAlpha(billboardAlpha);
                    super.extract(renderState, camera, partialTick);
                    return;
                }
                this.setAlpha(visibility);
                super.extract(renderState, camera, partialTick);
            } finally {
                this.quadSize = originalSize;
                this.setAlpha(originalAlpha);
            }
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
        }

        /**
         * The model is removed on every call; the count guard keeps the counter and list to a
         * single update.
         */
        @Override
        public void remove() {
            if (hingedVisual != null) {
                hingedVisual.remove();
            }
            if (countedBirdActive) {
                countedBirdActive = false;
                activeBirdCount = Math.max(0, activeBirdCount - 1);
                ACTIVE_BIRDS.remove(this);
            }
            super.remove();
        }

        /**
         * A spook check comes first. When the decision timer runs out or the target is within 5
         * blocks, a bird that has flown more than 80 ticks may try to land, and otherwise picks a
         * new cruise target. Steering, flocking, height limits, obstacle avoidance and speed
         * clamping then follow before the move.
         */
        private void tickFlying() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (tryBeginSpooked(config)) {
                updateFacingFromVelocity();
                updateBirdSprite();
                return;
            }
            if (nextDecisionTicks <= 0 || distanceToTargetSqr() < 25.0D) {
                if (stateTicks > 80 && birdRandom.nextDouble() < birdPerchChance(config) && chooseLandingTarget(config)) {
                    updateBirdSprite();
                    return;
                }
                chooseCruiseTarget(config, false);
            }
            // Horizontal velocity moves 6 percent and vertical 4 percent toward the target per
            // tick.
            steerTowardTarget(config, 0.06, 0.04);
            Vec3 flock = flockSteer(config);
            this.xd += flock.x;
            this.yd += flock.y;
            this.zd += flock.z;
            constrainCruiseHeight(config);
            avoidSolidAhead(config);
            clampSpeed(birdMinSpeed(config), birdMaxSpeed(config));
            // A failed move picks a new target and forces the bird upward at least 0.06 per tick.
            if (!moveBird(config)) {
                chooseCruiseTarget(config, false);
                this.yd = Math.max(0.06, Math.abs(this.yd));
            }
            updateFacingFromVelocity();
            updateBirdSprite();
        }

        /**
         * Spooking still wins. The landing is abandoned after 240 ticks, when the perch can no
         * longer be landed on or when the landing point is blocked. In the approach phase the bird
         * flies to the approach point with stronger steering and a capped speed, and starts the
         * flare within 1.45 blocks of it or 5.5 blocks of the landing point.
         */
        private void tickLanding() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (tryBeginSpooked(config)) {
                updateFacingFromVelocity();
                updateBirdSprite();
                return;
            }
            if (stateTicks > 240 || !canLandOn(this.perchPos) || isBlocked(this.landingX, this.landingY, this.landingZ)) {
                takeOff();
                return;
            }
            if (landingPhase == 0) {
                this.targetX = approachX;
                this.targetY = approachY;
                this.targetZ = approachZ;
                landingProgress = 0.0F;
                steerTowardTarget(config, 0.105, 0.075);
                avoidSolidAhead(config);
                clampSpeed(Math.min(birdMinSpeed(config), 0.085), Math.min(birdMaxSpeed(config), 0.30));
                double landingHorizontalDistance = horizontalDistance(x, z, landingX, landingZ);
                // 2.1025 is 1.45 squared.
                if (distanceToTargetSqr() < 2.1025D || landingHorizontalDistance < 5.5) {
                    beginLandingFlare();
                } else if (!moveBird(config)) {
                    takeOff();
                    return;
                }
            } else {
                if (!tickLandingFlare(config)) {
                    return;
                }
            }
            updateFacingFromVelocity();
            updateBirdSprite();
        }

        /**
         * Points the target at the landing point itself and resets the flare progress.
         */
        private void beginLandingFlare() {
            landingPhase = 1;
            targetX = landingX;
            targetY = landingY;
            targetZ = landingZ;
            landingProgress = 0.0F;
        }

        /**
         * Slows and lowers the bird toward the landing point. Progress runs from 0 at 6 blocks
         * horizontally to 1 at the point: 3 blocks gives 0.5, which the smoothstep keeps at 0.5.
         * Returns false when the bird has perched, taken off, or must skip the rest of the tick.
         */
        private boolean tickLandingFlare(ExperimentalConfig config) {
            double dx = landingX - x;
            double dz = landingZ - z;
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            double heightDifference = landingY - this.y;
            float progress = smooth((float) (1.0 - Mth.clamp(horizontalDistance / 6.0, 0.0, 1.0)));
            landingProgress = progress;
            double cruiseSpeed = Math.min(birdMaxSpeed(config), 0.24);
            // Horizontal speed eases from the cruise speed, at most 0.24, down to 0.035; at
            // progress 0.5 with cruise 0.24 it targets 0.1375.
            double desiredHorizontalSpeed = Mth.lerp(progress, cruiseSpeed, 0.035);
            double directionX = horizontalDistance > 0.0001 ? dx / horizontalDistance : facingX;
            double directionZ = horizontalDistance > 0.0001 ? dz / horizontalDistance : facingZ;
            double desiredX = directionX * desiredHorizontalSpeed;
            double desiredZ = directionZ * desiredHorizontalSpeed;
            double horizontalResponse = Mth.lerp(progress, 0.14, 0.28);
            xd += (desiredX - xd) * horizontalResponse;
            zd += (desiredZ - zd) * horizontalResponse;

            // The vertical target is 15 percent of the height gap, clamped to -0.105..0.022.
            // Further than 2 blocks out, the descent is capped at 0.075 per tick.
            double desiredY = Mth.clamp(heightDifference * 0.15, -0.105, 0.022);
            if (horizontalDistance > 2.0) {
                desiredY = Math.max(desiredY, -0.075);
            }
            double verticalResponse = Mth.lerp(progress, 0.12, 0.24);
            yd += (desiredY - yd) * verticalResponse;
            clampHorizontalSpeed(Math.max(0.045, desiredHorizontalSpeed * 1.18));
            if (horizontalDistance > 1.4) {
                avoidSolidAhead(config);
            }

            // Perches immediately within 0.42 blocks horizontally and 0.30 vertically. After a
            // blocked move, it perches within 0.78 blocks and at most 0.45 above, and otherwise
            // takes off. After a normal move, it perches within 0.72 blocks and at most 0.13
            // above.
            if (horizontalDistance < 0.42 && Math.abs(heightDifference) < 0.30) {
                setPerched(landingX, landingY, landingZ);
                return false;
            }
            if (!moveBird(config)) {
                if (horizontalDistance < 0.78 && y <= landingY + 0.45) {
                    setPerched(landingX, landingY, landingZ);
                } else {
                    takeOff();
                }
                return false;
            }
            if (horizontalDistance < 0.72 && y <= landingY + 0.13) {
                setPerched(landingX, landingY, landingZ);
                return false;
            }
            return true;
        }

        /**
         * Holds still. The bird takes off when its support disappears, may be spooked, and leaves
         * after a random time. Decisions switch between idle and checking and sometimes turn the
         * facing.
         */
        private void tickPerched() {
            this.xd = 0.0;
            this.yd = 0.0;
            this.zd = 0.0;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (!hasPerchBelow()) {
                takeOff();
                return;
            }
            if (tryBeginSpooked(config)) {
                updateFacingFromVelocity();
                updateBirdSprite();
                return;
            }
            // The limit is drawn again every tick from 170 to 389, so takeoff can happen from tick
            // 171 and is certain after tick 389.
            if (stateTicks > 170 + birdRandom.nextInt(220)) {
                takeOff();
                return;
            }
            if (nextDecisionTicks <= 0) {
                // From idle there is a one in four chance of checking; from checking the bird
                // always returns to idle.
                state = state == 2 && birdRandom.nextInt(4) == 0 ? 3 : 2;
                if (birdRandom.nextBoolean()) {
                    turnPerchedFacing();
                }
                nextDecisionTicks = 22 + birdRandom.nextInt(58);
            }
            updateBirdSprite();
        }

        /**
         * While a threat is within the avoid radius, the flee target is refreshed every tick for
         * the first 18 ticks and whenever the timer expires or the target is too close to the
         * threat. A flee impulse is added during the first 38 ticks. With no threat left, the bird
         * flocks again at reduced strength and calms down to flying after 55 ticks.
         */
        private void tickSpooked() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            Vec3 threat = nearestEntityPosition(birdAvoidRadius(config));
            if (threat != null) {
                if (stateTicks < 18 || nextDecisionTicks <= 0 || targetTooCloseToThreat(config, threat)) {
                    chooseFleeTarget(config, threat);
                    nextDecisionTicks = 24 + birdRandom.nextInt(34);
                }
                if (stateTicks < 38) {
                    applyFleeImpulse(config, threat, 0.22);
                }
            }
            if (nextDecisionTicks <= 0 || distanceToTargetSqr() < 16.0D) {
                if (threat == null) {
                    chooseCruiseTarget(config, false);
                } else {
                    chooseFleeTarget(config, threat);
                }
            }
            // Steering is stronger while fleeing (0.11 horizontal, 0.06 vertical) than when calm
            // (0.05, 0.035).
            steerTowardTarget(config, threat == null ? 0.05 : 0.11, threat == null ? 0.035 : 0.06);
            if (threat == null) {
                Vec3 flock = flockSteer(config);
                this.xd += flock.x * 0.65;
                this.yd += flock.y * 0.65;
                this.zd += flock.z * 0.65;
            }
            constrainCruiseHeight(config);
            avoidSolidAhead(config);
            // While a threat remains, minimum speed rises to 55 percent of the maximum.
            double minSpeed = threat == null
                    ? birdMinSpeed(config)
                    : Math.max(birdMinSpeed(config), birdMaxSpeed(config) * 0.55);
            clampSpeed(minSpeed, birdMaxSpeed(config));
            if (!moveBird(config)) {
                if (threat == null) {
                    chooseCruiseTarget(config, false);
                } else {
                    chooseFleeTarget(config, threat);
                }
                this.yd = Math.max(0.06, Math.abs(this.yd));
            }
            if (threat == null && stateTicks > 55) {
                state = 0;
                stateTicks = 0;
                nextDecisionTicks = 35 + birdRandom.nextInt(65);
                chooseCruiseTarget(config, false);
            }
            updateFacingFromVelocity();
            updateBirdSprite();
        }

        /**
         * A threat within the reaction distance always spooks the bird. A threat within the larger
         * avoid radius spooks it only when the reaction cooldown has run out.
         */
        private boolean tryBeginSpooked(ExperimentalConfig config) {
            Vec3 closeThreat = nearestEntityPosition(birdReactionDistance(config));
            if (closeThreat != null) {
                beginSpooked(config, closeThreat);
                return true;
            }
            if (reactionCooldownTicks > 0) {
                return false;
            }
            Vec3 threat = nearestEntityPosition(birdAvoidRadius(config));
            if (threat == null) {
                return false;
            }
            beginSpooked(config, threat);
            return true;
        }

        /**
         * Switches to spooked with a fresh decision time of 24 to 65 ticks and a reaction cooldown
         * of 55 to 99 ticks, drops any perch, picks a flee target and adds a strong impulse. A
         * bird that was grounded plays the fly-away sound.
         */
        private void beginSpooked(ExperimentalConfig config, Vec3 threat) {
            boolean wasGrounded = this.isGroundedState();
            if (wasGrounded) {
                this.airborneBlend = 0.0F;
                this.previousAirborneBlend = 0.0F;
            }

            this.state = 4;
            this.stateTicks = 0;
            this.nextDecisionTicks = 24 + this.birdRandom.nextInt(42);
            this.reactionCooldownTicks = 55 + this.birdRandom.nextInt(45);
            this.perchPos = null;
            this.landingProgress = 0.0F;
            this.chooseFleeTarget(config, threat);
            this.applyFleeImpulse(config, threat, 0.70);
            if (wasGrounded) {
                this.playFlyAwaySound(config);
            }
        }

        /**
         * Pushes the bird horizontally away from the threat by 55 percent of the burst speed and
         * makes it climb at least 0.085 to 0.16 per tick. A threat exactly above or below gives a
         * random away direction.
         */
        private void applyFleeImpulse(ExperimentalConfig config, Vec3 threat, double speedMultiplier) {
            double dx = this.x - threat.x;
            double dz = this.z - threat.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < 0.0001) {
                double angle = this.birdRandom.nextDouble() * Math.PI * 2.0;
                dx = Math.cos(angle);
                dz = Math.sin(angle);
                dist = 1.0;
            }

            double awayX = dx / dist;
            double awayZ = dz / dist;
            double burstSpeed = Math.max(birdMinSpeed(config), birdMaxSpeed(config) * speedMultiplier);
            this.xd += awayX * burstSpeed * 0.55;
            this.zd += awayZ * burstSpeed * 0.55;
            this.yd = Math.max(this.yd, 0.085 + this.birdRandom.nextDouble() * 0.075);
        }

        /**
         * Places the target beyond the threat along the away direction, shifted sideways by up to
         * 6 blocks. The default travel distance is max(14.8 + 10, 64 * 0.85) = 54.4 blocks plus up
         * to 20 more. Height is 65 to 115 percent of the flight height above the terrain there.
         */
        private void chooseFleeTarget(ExperimentalConfig config, Vec3 threat) {
            double dx = this.x - threat.x;
            double dz = this.z - threat.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < 0.0001) {
                double angle = this.birdRandom.nextDouble() * Math.PI * 2.0;
                dx = Math.cos(angle);
                dz = Math.sin(angle);
                dist = 1.0;
            }

            double awayX = dx / dist;
            double awayZ = dz / dist;
            double sideX = -awayZ;
            double sideZ = awayX;
            double side = this.birdRandom.triangle(0.0, 6.0);
            double travel = Math.max(birdAvoidRadius(config) + 10.0, birdPreferredDistance(config) * 0.85)
                    + this.birdRandom.nextDouble() * 20.0;
            this.targetX = threat.x + awayX * travel + sideX * side;
            this.targetZ = threat.z + awayZ * travel + sideZ * side;
            double terrainY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(this.targetX), Mth.floor(this.targetZ));
            double height = birdFlightHeight(config) * (0.65 + this.birdRandom.nextDouble() * 0.50);
            this.targetY = Mth.clamp(terrainY + height, this.level.getMinY() + 3.0, this.level.getMaxY() - 4.0);
        }

        /**
         * A target is too close when it lies within max(avoid radius + 6, 65 percent of the
         * preferred distance) of the threat horizontally; the defaults give 41.6.
         */
        private boolean targetTooCloseToThreat(ExperimentalConfig config, Vec3 threat) {
            double dx = this.targetX - threat.x;
            double dz = this.targetZ - threat.z;
            double minDist = Math.max(birdAvoidRadius(config) + 6.0, birdPreferredDistance(config) * 0.65);
            return dx * dx + dz * dz < minDist * minDist;
        }

        /**
         * Classic flocking over ACTIVE_BIRDS within the flock range: alignment with the average
         * velocity and cohesion toward the centre of same-family neighbours, plus separation from
         * every close neighbour, weighted by inverse squared distance. Birds of other families
         * only push apart, and from a larger distance. Everything is scaled by the flock strength;
         * zero range or strength returns no steering.
         */
        private Vec3 flockSteer(ExperimentalConfig config) {
            double range = birdFlockRange(config);
            double strength = birdFlockStrength(config);
            if (range <= 0.0 || strength <= 0.0) {
                return Vec3.ZERO;
            }

            double separationDistance = birdSeparationDistance(config);
            double alignX = 0.0;
            double alignY = 0.0;
            double alignZ = 0.0;
            double centerX = 0.0;
            double centerY = 0.0;
            double centerZ = 0.0;
            double separateX = 0.0;
            double separateY = 0.0;
            double separateZ = 0.0;
            int count = 0;
            for (int i = 0; i < ACTIVE_BIRDS.size(); i++) {
                BirdParticle other = ACTIVE_BIRDS.get(i);
                if (other == this || !other.countedBirdActive) {
                    continue;
                }
                double dx = this.x - other.x;
                double dy = this.y - other.y;
                double dz = this.z - other.z;
                double distSq = dx * dx + dy * dy + dz * dz;
                // Pairs closer than about 0.03 blocks are ignored, keeping the inverse-distance
                // weights finite.
                if (!(distSq > 0.001 && distSq < range * range)) {
                    continue;
                }

                boolean sameFamily = other.birdFamily == this.birdFamily;
                // Other families keep at least 5 blocks apart, or 1.65 times the separation
                // distance if larger.
                double localSeparation = sameFamily
                        ? separationDistance
                        : Math.max(separationDistance * 1.65, 5.0);
                if (sameFamily) {
                    alignX += other.xd;
                    alignY += other.yd;
                    alignZ += other.zd;
                    centerX += other.x;
                    centerY += other.y;
                    centerZ += other.z;
                    count++;
                }
                if (localSeparation > 0.0 && distSq < localSeparation * localSeparation) {
                    // The squared distance is floored at 0.35, so a very close neighbour pushes
                    // with at most about 2.9 times its offset.
                    double invDistSq = 1.0 / Math.max(0.35, distSq);
                    separateX += (this.x - other.x) * invDistSq;
                    separateY += (this.y - other.y) * invDistSq;
                    separateZ += (this.z - other.z) * invDistSq;
                }
            }

            // With no same-family neighbours, only separation applies.
            if (count == 0) {
                if (separateX * separateX + separateY * separateY + separateZ * separateZ <= 0.000001) {
                    return Vec3.ZERO;
                }
                return new Vec3(separateX * 0.018 * strength, separateY * 0.014 * strength, separateZ * 0.018 * strength);
            }

            double invCount = 1.0 / count;
            // Alignment is weighted 0.030 horizontally and 0.018 vertically; cohesion 0.0008 and
            // 0.0005; separation 0.018 and 0.014.
            return new Vec3(((alignX * invCount - this.xd) * 0.030 + (centerX * invCount - this.x) * 0.0008 + separateX * 0.018) * strength,
                    ((alignY * invCount - this.yd) * 0.018 + (centerY * invCount - this.y) * 0.0005 + separateY * 0.014) * strength,
                    ((alignZ * invCount - this.zd) * 0.030 + (centerZ * invCount - this.z) * 0.0008 + separateZ * 0.018) * strength);
        }

        private void avoidSolidAhead() {
            this.avoidSolidAhead(ExperimentalConfigManager.fastConfig());
        }

        /**
         * Escaping a low ceiling takes priority. Otherwise the bird probes one point along its
         * motion, at least 2 blocks ahead; when that point is blocked, it swerves to the best side
         * direction, or climbs and slows when no side is open.
         */
        private void avoidSolidAhead(ExperimentalConfig config) {
            if (this.tryEscapeCeiling(config)) {
                return;
            }

            Vec3 motion = new Vec3(this.xd, this.yd, this.zd);
            if (motion.lengthSqr() < 0.0001) {
                return;
            }
            Vec3 ahead = new Vec3(this.x, this.y, this.z).add(motion.normalize().scale(Math.max(2.0, birdBlockAvoidDistance(config))));
            if (!this.isBlocked(ahead.x, ahead.y, ahead.z)) {
                return;
            }

            Vec3 side = this.sideEscapeVector();
            if (side != null) {
                this.applySideEscape(config, side, 0.62);
            } else {
                this.yd += 0.075;
                this.xd *= 0.6;
                this.zd *= 0.6;
            }
        }

        /**
         * Returns true only when a side escape was applied. A blocked ceiling with no open side
         * caps upward motion at zero and slows horizontally, but returns false so the forward
         * check still runs.
         */
        private boolean tryEscapeCeiling(ExperimentalConfig config) {
            if (!this.hasBlockedCeiling()) {
                return false;
            }

            Vec3 escape = this.sideEscapeVector();
            if (escape == null) {
                this.yd = Math.min(this.yd, 0.0);
                this.xd *= 0.78;
                this.zd *= 0.78;
                return false;
            }

            this.applySideEscape(config, escape, 1.0);
            return true;
        }

        /**
         * Probes 0.82 and 1.35 blocks above the bird, the CEILING_PROBE_HEIGHT and
         * CEILING_CLEARANCE_HEIGHT values.
         */
        private boolean hasBlockedCeiling() {
            return this.isBlocked(this.x, this.y + 0.82, this.z)
                    || this.isBlocked(this.x, this.y + 1.35, this.z);
        }

        /**
         * Adds escape speed, at least the minimum speed or 55 percent of the maximum, along the
         * side direction. Under a ceiling it allows almost no climb; otherwise it forces a small
         * climb. The target moves at least 12 blocks out along the escape, and the decision timer
         * is held for at least 28 ticks so the bird does not turn straight back.
         */
        private void applySideEscape(ExperimentalConfig config, Vec3 escape, double speedMultiplier) {
            double escapeSpeed = Math.max(birdMinSpeed(config), birdMaxSpeed(config) * 0.55);
            this.xd += escape.x * escapeSpeed * speedMultiplier;
            this.zd += escape.z * escapeSpeed * speedMultiplier;
            boolean ceiling = this.hasBlockedCeiling();
            if (ceiling) {
                this.yd = Math.min(this.yd, 0.012);
            } else {
                this.yd = Math.max(this.yd, 0.025);
            }

            double lookAhead = Math.max(12.0, birdBlockAvoidDistance(config) * 2.5);
            this.targetX = this.x + escape.x * lookAhead;
            this.targetZ = this.z + escape.z * lookAhead;
            this.targetY = Mth.clamp(this.y + (ceiling ? 0.15 : 0.9),
                    this.level.getMinY() + 3.0,
                    this.level.getMaxY() - 4.0);
            this.nextDecisionTicks = Math.max(this.nextDecisionTicks, 28);
        }

        /**
         * Tries seven directions relative to the facing: left and right first, then diagonals, the
         * rear diagonals and straight back. Because the comparison is strict, the first of equally
         * scored directions wins, favouring sideways moves. Returns null unless some direction
         * scores above zero.
         */
        private Vec3 sideEscapeVector() {
            double angle = Math.atan2(this.facingZ, this.facingX);
            double[] offsets = {Math.PI / 2.0, -Math.PI / 2.0, Math.PI / 4.0, -Math.PI / 4.0,
                    Math.PI * 0.75, -Math.PI * 0.75, Math.PI};
            Vec3 best = null;
            double bestScore = -1.0;
            for (double offset : offsets) {
                double test = angle + offset;
                double tx = Math.cos(test);
                double tz = Math.sin(test);
                double score = this.sideEscapeScore(tx, tz);
                if (score > bestScore) {
                    bestScore = score;
                    best = new Vec3(tx, 0.0, tz);
                }
            }
            return bestScore > 0.0 ? best : null;
        }

        /**
         * Steps 0.9, 1.6 and 2.4 blocks out. Each clear step earns 1 plus 2 for each clear
         * headroom probe, so a fully open direction scores 15. A blocked step ends the walk with 2
         * taken off: blocked at the first step scores -2 and is rejected, blocked at the second
         * scores 3.
         */
        private double sideEscapeScore(double dx, double dz) {
            double score = 0.0;
            double[] distances = {0.9, 1.6, 2.4};
            for (double dist : distances) {
                double tx = this.x + dx * dist;
                double tz = this.z + dz * dist;
                if (this.isBlocked(tx, this.y, tz)) {
                    return score - 2.0;
                }
                score += 1.0;
                if (!this.isBlocked(tx, this.y + 0.82, tz)) {
                    score += 2.0;
                }
                if (!this.isBlocked(tx, this.y + 1.35, tz)) {
                    score += 2.0;
                }
            }
            return score;
        }

        /**
         * Rescales the velocity so its length lies between min and max, keeping its direction. A
         * velocity of practically zero is replaced by horizontal motion at the minimum speed along
         * the bird's fixed wander direction.
         */
        private void clampSpeed(double min, double max) {
            double speed = Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
            if (speed < 0.0001) {
                this.xd = this.wanderX * min;
                this.zd = this.wanderZ * min;
                return;
            }
            double next = Mth.clamp(speed, min, max);
            double scale = next / speed;
            this.xd *= scale;
            this.yd *= scale;
            this.zd *= scale;
        }

        /**
         * Caps only horizontal speed, leaving vertical motion alone.
         */
        private void clampHorizontalSpeed(double maxHorizontal) {
            double horizontal = Math.sqrt(this.xd * this.xd + this.zd * this.zd);
            if (horizontal <= maxHorizontal || horizontal < 0.00001) {
                return;
            }
            double scale = maxHorizontal / horizontal;
            this.xd *= scale;
            this.zd *= scale;
        }

        /**
         * Snaps the bird onto the perch point and stops it. The perch block is taken 0.55 below
         * the point, and the grounded size is sampled from the biome there.
         */
        private void setPerched(double perchX, double perchY, double perchZ) {
            this.setPos(perchX, perchY, perchZ);
            this.xd = 0.0;
            this.yd = 0.0;
            this.zd = 0.0;
            this.state = 2;
            this.stateTicks = 0;
            this.nextDecisionTicks = 20 + this.birdRandom.nextInt(45);
            this.perchPos = BlockPos.containing(perchX, perchY - 0.55, perchZ);
            this.groundedSize = birdSize(this.level, perchX, perchY - 0.55, perchZ) * (float) this.birdSpecies.sizeMultiplier();
            this.landingProgress = 1.0F;
            this.updateBirdSprite();
        }

        /**
         * Leaves the ground or an unfinished landing: back to flying, with a new cruise target, a
         * start speed of up to 45 percent of the speed range above the minimum, and a climb of at
         * least 0.10 to 0.18 per tick. Grounded or landing birds play the fly-away sound.
         */
        private void takeOff() {
            boolean startingFromGround = this.isGroundedState();
            // A bird still approaching its perch also counts as leaving the ground.
            boolean countsAsGround = startingFromGround || this.state == 1;
            if (startingFromGround) {
                this.airborneBlend = 0.0F;
                this.previousAirborneBlend = 0.0F;
            }

            this.state = 0;
            this.stateTicks = 0;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            this.perchPos = null;
            this.landingProgress = 0.0F;
            this.chooseCruiseTarget(config, false);
            this.setVelocityTowardTarget(birdMinSpeed(config)
                    + this.birdRandom.nextDouble() * Math.max(0.01, birdMaxSpeed(config) - birdMinSpeed(config)) * 0.45);
            this.yd = Math.max(this.yd, 0.10 + this.birdRandom.nextDouble() * 0.08);
            this.updateFacingFromVelocity();
            this.updateBirdSprite();
            if (countsAsGround) {
                this.playFlyAwaySound(config);
            }
        }

        private boolean isGroundedState() {
            return this.state == 2 || this.state == 3;
        }

        /**
         * True when the stored perch can still be landed on, or when the block 0.78 below the bird
         * has a collision shape and no fluid.
         */
        private boolean isNearFlyAwaySurface() {
            if (this.perchPos != null && this.canLandOn(this.perchPos)) {
                return true;
            }
            BlockPos below = BlockPos.containing(this.x, this.y - 0.78, this.z);
            return this.canLandOn(below);
        }

        /**
         * Catches fly-aways that tick's handlers did not sound themselves: a bird that started the
         * tick grounded or landing and is now flying or spooked and climbing faster than 0.015 per
         * tick. The sound cooldown prevents a second play after takeOff or beginSpooked.
         */
        private void maybePlayFlyAwayFromTransition(ExperimentalConfig config, boolean wasGroundedForFlyAway) {
            if (!wasGroundedForFlyAway || this.flyAwaySoundCooldownTicks > 0) {
                return;
            }
            if (this.state == 0 || this.state == 4) {
                if (this.yd > 0.015) {
                    this.playFlyAwaySound(config);
                }
            }
        }

        /**
         * After playing, further fly-away sounds from this bird are blocked for 30 ticks.
         */
        private void playFlyAwaySound(ExperimentalConfig config) {
            if (this.flyAwaySoundCooldownTicks > 0) {
                return;
            }
            BirdCallSoundController.playFlyAway(config, this.x, this.y, this.z);
            this.flyAwaySoundCooldownTicks = 30;
        }

        /**
         * Requires the bird to be descending faster than 0.01 per tick, and the block 0.65 below
         * the point to have no fluid and a collision shape reaching above 0.45 of its height.
         */
        private boolean canPerchAt(double perchX, double perchY, double perchZ) {
            if (this.yd > -0.01) {
                return false;
            }
            BlockPos floor = BlockPos.containing(perchX, perchY - 0.65, perchZ);
            BlockState state = this.level.getBlockState(floor);
            VoxelShape shape = state.getCollisionShape(this.level, floor);
            return state.getFluidState().isEmpty() && !shape.isEmpty() && shape.max(Direction.Axis.Y) > 0.45;
        }

        /**
         * Only requires a non-air, non-fluid block 0.65 below the bird, so blocks without
         * collision also count.
         */
        private boolean hasPerchBelow() {
            BlockPos floor = BlockPos.containing(this.x, this.y - 0.65, this.z);
            BlockState state = this.level.getBlockState(floor);
            return !state.isAir() && state.getFluidState().isEmpty();
        }

        private boolean hasLandingSurfaceBelow() {
            BlockPos floor = BlockPos.containing(this.x, this.y - 0.65, this.z);
            return this.canLandOn(floor);
        }

        /**
         * A position counts as landable when it has no fluid and a non-empty collision shape; null
         * is never landable.
         */
        private boolean canLandOn(BlockPos pos) {
            if (pos == null) {
                return false;
            }
            BlockState state = this.level.getBlockState(pos);
            return state.getFluidState().isEmpty()
                    && !state.getCollisionShape(this.level, pos).isEmpty();
        }

        private boolean isBlocked(double x, double y, double z) {
            BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
            return !state.getFluidState().isEmpty() || !state.isAir() && !state.canBeReplaced();
        }

        private boolean nearbyEntity(double radius) {
            return this.nearestEntityPosition(radius) != null;
        }

        /**
         * Looks for living entities of any kind in a cube whose full width is radius, centred on
         * the bird, and returns the position of the nearest. Returns null for a radius of zero or
         * less, or when nothing is found.
         */
        private Vec3 nearestEntityPosition(double radius) {
            if (radius <= 0.0) {
                return null;
            }
            AABB box = AABB.ofSize(new Vec3(this.x, this.y, this.z), radius, radius, radius);
            List<Entity> entities = this.level.getEntitiesOfClass(Entity.class, box);
            if (entities.isEmpty()) {
                return null;
            }

            Vec3 nearest = null;
            double nearestDist = Double.MAX_VALUE;
            for (Entity entity : entities) {
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                double entityDist = entity.distanceToSqr(this.x, this.y, this.z);
                if (entityDist < nearestDist) {
                    nearestDist = entityDist;
                    nearest = entity.position();
                }
            }
            return nearest;
        }

        /**
         * Compares squared camera distance with the despawn distance, at least 128 blocks.
         */
        private boolean isTooFarFromCamera() {
            Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            double max = birdDespawnDistance(config);
            return camera.distanceToSqr(this.x, this.y, this.z) > max * max;
        }

        private static double birdDespawnDistance(ExperimentalConfig config) {
            return Math.max(128.0, birdSpawnRange(config) + 24.0);
        }

        /**
         * Picks a horizontal target at cruise distance, ahead of the bird and turned away from the
         * camera when the bird is closer than the preferred distance. Up to 12 attempts try to
         * land outside that distance. If all fail, the target is forced onto a point just beyond
         * it, away from the camera. A bird that is too close, under 28.8 blocks with the defaults,
         * flees from the camera instead.
         */
        private void chooseCruiseTarget(ExperimentalConfig config, boolean fleeing) {
            Vec3 camera = cameraPosition();
            double preferred = birdPreferredDistance(config);
            double currentDistance = camera == null
                    ? Double.MAX_VALUE
                    : Math.sqrt(horizontalDistanceSqr(this.x, this.z, camera.x, camera.z));
            if (!fleeing && camera != null && currentDistance < Math.max(birdAvoidRadius(config), preferred * 0.45)) {
                this.chooseFleeTarget(config, camera);
                this.nextDecisionTicks = 70 + this.birdRandom.nextInt(90);
                return;
            }

            double bestX = this.x;
            double bestZ = this.z;
            double routeDistance = birdCruiseRouteDistance(config);
            for (int attempt = 0; attempt < 12; attempt++) {
                double baseAngle = Math.atan2(this.facingZ, this.facingX);
                if (camera != null) {
                    double awayAngle = Math.atan2(this.z - camera.z, this.x - camera.x);
                    if (fleeing || currentDistance < preferred) {
                        // Blends the heading 85 percent toward the away direction within 70
                        // percent of the preferred distance and 65 percent otherwise. Slightly
                        // beyond the preferred distance, a 45 percent blend happens seven times in
                        // ten.
                        baseAngle = blendAngles(baseAngle, awayAngle, currentDistance < preferred * 0.70 ? 0.85 : 0.65);
                    } else if (currentDistance < preferred * 1.35 && this.birdRandom.nextFloat() < 0.70F) {
                        baseAngle = blendAngles(baseAngle, awayAngle, 0.45);
                    }
                }
                double spread = fleeing || currentDistance < preferred ? Math.toRadians(58.0) : Math.toRadians(38.0);
                double turnAngle = baseAngle + this.birdRandom.triangle(0.0, spread);
                double distance = routeDistance * (0.70 + this.birdRandom.nextDouble() * 0.80);
                if (fleeing && camera != null) {
                    distance = Math.max(distance, preferred - currentDistance + 18.0);
                }
                bestX = this.x + Math.cos(turnAngle) * distance;
                bestZ = this.z + Math.sin(turnAngle) * distance;

                // The first candidate at or beyond the preferred distance ends the search; without
                // a camera the first candidate is kept.
                if (camera == null || horizontalDistanceSqr(bestX, bestZ, camera.x, camera.z) >= preferred * preferred) {
                    break;
                }
            }

            if (camera != null && horizontalDistanceSqr(bestX, bestZ, camera.x, camera.z) < preferred * preferred) {
                double awayAngle = Math.atan2(this.z - camera.z, this.x - camera.x);
                double side = this.birdRandom.triangle(0.0, 10.0);
                double awayDistance = preferred + 12.0 + this.birdRandom.nextDouble() * Math.max(12.0, routeDistance * 0.55);
                bestX = camera.x + Math.cos(awayAngle) * awayDistance + Math.cos(awayAngle + Math.PI / 2.0) * side;
                bestZ = camera.z + Math.sin(awayAngle) * awayDistance + Math.sin(awayAngle + Math.PI / 2.0) * side;
            }

            this.targetX = bestX;
            this.targetZ = bestZ;
            double terrainY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(this.targetX), Mth.floor(this.targetZ));
            double height = birdFlightHeight(config) * (0.55 + this.birdRandom.nextDouble() * 0.55);
            // The target height is 55 to 110 percent of the flight height above the terrain, kept
            // between 3 blocks above the world bottom and 4 below its top.
            this.targetY = Mth.clamp(terrainY + height, this.level.getMinY() + 3.0, this.level.getMaxY() - 4.0);
            this.nextDecisionTicks = 135 + this.birdRandom.nextInt(180);
        }

        /**
         * Samples up to eight points 6 to about 37 blocks away with the defaults. It accepts the
         * top block of the first column whose top is landable with air above, inside the world's
         * limits and outside the camera avoidance radius. The bird then enters the landing state
         * toward an approach point before and above the perch.
         */
        private boolean chooseLandingTarget(ExperimentalConfig config) {
            double searchRadius = Math.max(10.0, Math.min(34.0, birdSpawnRange(config) * 0.28));
            for (int attempt = 0; attempt < 8; attempt++) {
                double angle = this.birdRandom.nextDouble() * Math.PI * 2.0;
                double distance = 6.0 + this.birdRandom.nextDouble() * searchRadius;
                int blockX = Mth.floor(this.x + Math.cos(angle) * distance);
                int blockZ = Mth.floor(this.z + Math.sin(angle) * distance);
                int surfaceY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
                BlockPos perch = new BlockPos(blockX, surfaceY - 1, blockZ);
                BlockPos above = perch.above();
                if (surfaceY <= this.level.getMinY() + 1 || surfaceY >= this.level.getMaxY() - 2) {
                    continue;
                }
                if (!this.canLandOn(perch)) {
                    continue;
                }
                if (!this.level.getBlockState(above).isAir()) {
                    continue;
                }
                if (this.isInsidePlayerAvoidance(blockX + 0.5, blockZ + 0.5, config)) {
                    continue;
                }

                this.landingX = blockX + 0.5;
                // The heightmap gives the first free block above the column's top, so the landing
                // point sits 0.52 above the perch block's top face.
                this.landingY = surfaceY + 0.52;
                this.landingZ = blockZ + 0.5;
                double dx = this.landingX - this.x;
                double dz = this.landingZ - this.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                double facingX = dist > 0.0001 ? dx / dist : this.facingX;
                double facingZ = dist > 0.0001 ? dz / dist : this.facingZ;
                // The approach point is set back along the flight line and raised. From 20 blocks
                // away it lies 6.8 blocks back and 4.4 up; the clamps bound it to 4.5..8 back and
                // 2.6..5.2 up.
                double approachDistance = Mth.clamp(dist * 0.34, 4.5, 8.0);
                this.approachX = this.landingX - facingX * approachDistance;
                this.approachZ = this.landingZ - facingZ * approachDistance;
                this.approachY = this.landingY + Mth.clamp(dist * 0.22, 2.6, 5.2);
                if (!this.isBlocked(this.approachX, this.approachY, this.approachZ)) {
                    this.targetX = this.approachX;
                    this.targetY = this.approachY;
                    this.targetZ = this.approachZ;
                    this.perchPos = perch;
                    this.state = 1;
                    this.landingPhase = 0;
                    this.landingProgress = 0.0F;
                    this.stateTicks = 0;
                    this.nextDecisionTicks = 80;
                    return true;
                }
            }
            return false;
        }

        /**
         * The avoid radius plus 6 or 55 percent of the preferred distance, capped at 40, whichever
         * is larger: the defaults give max(20.8, 35.2) = 35.2 blocks.
         */
        private boolean isInsidePlayerAvoidance(double x, double z, ExperimentalConfig config) {
            Vec3 camera = cameraPosition();
            if (camera == null) {
                return false;
            }

            double radius = birdAvoidRadius(config) + 6.0D;
            radius = Math.max(radius, Math.min(40.0D, birdPreferredDistance(config) * 0.55D));
            return horizontalDistanceSqr(x, z, camera.x, camera.z) < radius * radius;
        }

        private double horizontalDistanceSqr(double x, double z, double otherX, double otherZ) {
            double dx = x - otherX;
            double dz = z - otherZ;
            return dx * dx + dz * dz;
        }

        private double horizontalDistance(double x, double z, double otherX, double otherZ) {
            return Math.sqrt(horizontalDistanceSqr(x, z, otherX, otherZ));
        }

        /**
         * Blends two angles through their unit vectors, which handles wrap-around correctly. Exact
         * opposites that cancel out return the target angle.
         */
        private double blendAngles(double current, double target, double alpha) {
            double clampedAlpha = Mth.clamp(alpha, 0.0D, 1.0D);
            double x = Math.cos(current) * (1.0D - clampedAlpha) + Math.cos(target) * clampedAlpha;
            double z = Math.sin(current) * (1.0D - clampedAlpha) + Math.sin(target) * clampedAlpha;
            if (x * x + z * z < 0.0001D) {
                return target;
            }
            return Math.atan2(z, x);
        }

        /**
         * Eases velocity toward 78 percent of the maximum speed pointed at the target, with
         * separate horizontal and vertical rates; nothing changes at the target itself.
         */
        private void steerTowardTarget(ExperimentalConfig config, double horizontalBlend, double verticalBlend) {
            Vec3 toTarget = new Vec3(targetX - x, targetY - y, targetZ - z);
            if (toTarget.lengthSqr() < 0.0001D) {
                return;
            }

            Vec3 desired = toTarget.normalize().scale(birdMaxSpeed(config) * 0.78D);
            xd += (desired.x - xd) * horizontalBlend;
            yd += (desired.y - yd) * verticalBlend;
            zd += (desired.z - zd) * horizontalBlend;
        }

        /**
         * Nudges the bird up by 0.028 per tick when lower than 2.2 blocks above the ground, and
         * down by 0.020 when higher than the flight height.
         */
        private void constrainCruiseHeight(ExperimentalConfig config) {
            int blockX = Mth.floor(x);
            int blockZ = Mth.floor(z);
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
            double minimum = ground + 2.2D;
            double maximum = ground + birdFlightHeight(config);
            if (y < minimum) {
                yd += 0.028D;
            } else if (y > maximum) {
                yd -= 0.020D;
            }
        }

        /**
         * Moves when the next cell is free. When it is blocked and the bird is under a ceiling or
         * climbing, a side escape counts as success without moving. Otherwise the horizontal
         * motion reverses at 22 percent, the bird climbs at least 0.055 per tick (or stops rising
         * under a ceiling) and false is returned.
         */
        private boolean moveBird(ExperimentalConfig config) {
            double nextX = x + xd;
            double nextY = y + yd;
            double nextZ = z + zd;

            if (isBlocked(nextX, nextY, nextZ)) {
                if (hasBlockedCeiling() || yd > 0.0D) {
                    Vec3 sideEscape = sideEscapeVector();
                    if (sideEscape != null) {
                        applySideEscape(config, sideEscape, 1.15D);
                        return true;
                    }
                }

                xd *= -0.22D;
                yd = hasBlockedCeiling() ? Math.min(0.0D, yd) : Math.max(0.055D, Math.abs(yd) * 0.45D);
                zd *= -0.22D;
                return false;
            }

            setPos(nextX, nextY, nextZ);
            return true;
        }

        /**
         * Sets velocity straight at the target with the given speed; at the target itself the bird
         * moves horizontally along its facing.
         */
        private void setVelocityTowardTarget(double speed) {
            Vec3 toTarget = new Vec3(targetX - x, targetY - y, targetZ - z);
            if (toTarget.lengthSqr() < 0.0001D) {
                xd = facingX * speed;
                yd = 0.0D;
                zd = facingZ * speed;
                return;
            }

            Vec3 desired = toTarget.normalize().scale(speed);
            xd = desired.x;
            yd = desired.y;
            zd = desired.z;
        }

        private double distanceToTargetSqr() {
            double dx = targetX - x;
            double dy = targetY - y;
            double dz = targetZ - z;
            return dx * dx + dy * dy + dz * dz;
        }

        private void updateFacingFromVelocity() {
            setFacingFromVector(xd, zd);
        }

        /**
         * Normalises the horizontal part of the given vector; when it is too short, the fixed
         * wander direction is used. The sprite side is updated from the new facing.
         */
        private void setFacingFromVector(double x, double z) {
            double length = Math.sqrt(x * x + z * z);
            if (length > 0.0001D) {
                facingX = x / length;
                facingZ = z / length;
            } else {
                facingX = wanderX;
                facingZ = wanderZ;
            }

            facingRight = spriteFacesRight(facingX, facingZ);
        }

        /**
         * Turns 0.65 to 1.5 radians to a random side while perched.
         */
        private void turnPerchedFacing() {
            double angle = Math.atan2(facingZ, facingX) + (birdRandom.nextBoolean() ? 1.0D : -1.0D) * (0.65D + birdRandom.nextDouble() * 0.85D);
            facingX = Math.cos(angle);
            facingZ = Math.sin(angle);
            facingRight = spriteFacesRight(facingX, facingZ);
        }

        /**
         * Projects the facing onto the camera's left vector: facing away from the camera's left
         * means the right-facing sprite. When the facing is edge-on to the screen the previous
         * side is kept, so the sprite does not flicker; without a camera, world X decides.
         */
        private boolean spriteFacesRight(double facingX, double facingZ) {
            double faceLength = Math.sqrt(facingX * facingX + facingZ * facingZ);
            if (faceLength < 0.0001D) {
                return facingX >= 0.0D;
            }

            Vector3fc cameraLeft = cameraLeftVector();
            if (cameraLeft == null) {
                return facingX >= 0.0D;
            }

            double screenLeft = facingX * cameraLeft.x() + facingZ * cameraLeft.z();
            if (Math.abs(screenLeft) < 0.0001D) {
                return facingRight;
            }

            return screenLeft < 0.0D;
        }

        private Vec3 cameraPosition() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
                return null;
            }
            return minecraft.gameRenderer.mainCamera().position();
        }

        private Vector3fc cameraLeftVector() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
                return null;
            }
            return minecraft.gameRenderer.mainCamera().leftVector();
        }

        /**
         * Flying, landing and spooked birds use the flying frames, advanced every 4 / flapSpeed
         * ticks and offset per bird. Perched birds use the idle or checking frame for their side.
         */
        private void updateBirdSprite() {
            facingRight = spriteFacesRight(facingX, facingZ);
            if (state != 2 && state != 3) {
                double flapSpeed = birdFlapSpeed(ExperimentalConfigManager.fastConfig());
                int animationStep = (int) Math.floor((age + flapOffset) * flapSpeed / 4.0D);
                setSprite(birdSpecies.flying(facingRight, animationStep));
            } else {
                setSprite(state == 3 ? birdSpecies.checking(facingRight) : birdSpecies.idle(facingRight));
            }
        }

        private double birdX() {
            return x;
        }

        private double birdY() {
            return y;
        }

        private double birdZ() {
            return z;
        }

        /**
         * Rounds the spawn value and clamps it to the available species; with three species, 2.6
         * gives 2 and 7 gives 2.
         */
        private static int birdFamilyFromVelocity(double velocityY) {
            return Mth.clamp((int) Math.round(velocityY), 0, Math.max(0, ShinePackManager.birdSpeciesCount() - 1));
        }

        /**
         * Defaults here apply only without a config; every config value is clamped to the range
         * shown.
         */
        private static double birdFlightHeight(ExperimentalConfig config) {
            return config == null ? 14.0D : Mth.clamp(config.worldAmbienceBirdFlightHeight, 2.0D, 64.0D);
        }

        private static double birdFlapSpeed(ExperimentalConfig config) {
            return config == null ? 1.0D : Mth.clamp(config.worldAmbienceBirdFlapSpeed, 0.1D, 6.0D);
        }

        private static double birdHingedFlapSpeed(ExperimentalConfig config) {
            return config == null ? 1.0D : Mth.clamp(config.worldAmbienceBirdHingedFlapSpeed, 0.2D, 4.0D);
        }

        private static double birdHingedFlapMinScale(ExperimentalConfig config) {
            return config == null ? 0.80D : Mth.clamp(config.worldAmbienceBirdHingedFlapMinScale, 0.25D, 1.0D);
        }

        private static double birdHingedFlapMaxScale(ExperimentalConfig config) {
            return config == null ? 1.20D : Mth.clamp(config.worldAmbienceBirdHingedFlapMaxScale, 1.0D, 2.0D);
        }

        private static double birdHingedFlapVariationSeconds(ExperimentalConfig config) {
            return config == null ? 2.5D : Mth.clamp(config.worldAmbienceBirdHingedFlapVariationSeconds, 0.25D, 8.0D);
        }

        private static double birdHingedUpstrokeDegrees(ExperimentalConfig config) {
            return config == null ? 32.0D : Mth.clamp(config.worldAmbienceBirdHingedUpstrokeDegrees, 5.0D, 120.0D);
        }

        private static double birdHingedDownstrokeDegrees(ExperimentalConfig config) {
            return config == null ? 48.0D : Mth.clamp(config.worldAmbienceBirdHingedDownstrokeDegrees, 5.0D, 120.0D);
        }

        private static double birdHingedLandingBoost(ExperimentalConfig config) {
            return config == null ? 1.85D : Mth.clamp(config.worldAmbienceBirdHingedLandingBoost, 1.0D, 3.0D);
        }

        private static double birdHingedSmoothness(ExperimentalConfig config) {
            return config == null ? 0.50D : Mth.clamp(config.worldAmbienceBirdHingedSmoothness, 0.0D, 1.0D);
        }

        private static double birdHingedGlideFrequency(ExperimentalConfig config) {
            return config == null ? 0.45D : Mth.clamp(config.worldAmbienceBirdHingedGlideFrequency, 0.0D, 2.0D);
        }

        private static double birdHingedGlideMinSeconds(ExperimentalConfig config) {
            return config == null ? 0.75D : Mth.clamp(config.worldAmbienceBirdHingedGlideMinSeconds, 0.25D, 10.0D);
        }

        private static double birdHingedGlideMaxSeconds(ExperimentalConfig config) {
            return config == null ? 1.75D : Mth.clamp(config.worldAmbienceBirdHingedGlideMaxSeconds, 0.25D, 10.0D);
        }

        private static double birdPreferredDistance(ExperimentalConfig config) {
            return config == null ? 64.0D : Mth.clamp(config.worldAmbienceBirdPreferredDistance, 8.0D, 160.0D);
        }

        private static double birdMinSpeed(ExperimentalConfig config) {
            return config == null ? 0.08D : Mth.clamp(config.worldAmbienceBirdMinSpeed, 0.01D, 1.50D);
        }

        /**
         * The maximum speed is raised to the minimum when configured lower, so clamps that use
         * both never invert.
         */
        private static double birdMaxSpeed(ExperimentalConfig config) {
            double min = birdMinSpeed(config);
            double max = config == null ? 0.42D : Mth.clamp(config.worldAmbienceBirdMaxSpeed, 0.02D, 2.00D);
            return Math.max(min, max);
        }

        private static double birdReactionDistance(ExperimentalConfig config) {
            return config == null ? 8.0D : Mth.clamp(config.worldAmbienceBirdReactionDistance, 0.0D, 64.0D);
        }

        /**
         * Never below 14 blocks; the default reaction distance of 8 gives 14.8.
         */
        private static double birdAvoidRadius(ExperimentalConfig config) {
            return Math.max(14.0D, birdReactionDistance(config) * 1.85D);
        }

        private static double birdFlockRange(ExperimentalConfig config) {
            return config == null ? 22.0D : Mth.clamp(config.worldAmbienceBirdFlockRange, 0.0D, 80.0D);
        }

        private static double birdSeparationDistance(ExperimentalConfig config) {
            return config == null ? 2.40D : Mth.clamp(config.worldAmbienceBirdSeparationDistance, 0.0D, 16.0D);
        }

        private static double birdFlockStrength(ExperimentalConfig config) {
            return config == null ? 1.00D : Mth.clamp(config.worldAmbienceBirdFlockStrength, 0.0D, 3.0D);
        }

        private static double birdPerchChance(ExperimentalConfig config) {
            return config == null ? 0.18D : Mth.clamp(config.worldAmbienceBirdPerchChance, 0.0D, 1.0D);
        }

        private static double birdSpawnRange(ExperimentalConfig config) {
            return config == null ? 112.0D : Mth.clamp(config.worldAmbienceBirdSpawnRange, 8.0D, 192.0D);
        }

        /**
         * The route distance for cruise targets. The defaults give a cap of max(24, min(96, 112 *
         * 0.58)) = 64.96 and a wish of max(22 * 1.4, 64 * 0.72) = 46.08, which lies inside
         * 22..64.96 and is used.
         */
        private static double birdCruiseRouteDistance(ExperimentalConfig config) {
            double visualRange = birdSpawnRange(config);
            double maxRoute = Math.max(24.0D, Math.min(96.0D, visualRange * 0.58D));
            double targetRoute = Math.max(birdFlockRange(config) * 1.4D, birdPreferredDistance(config) * 0.72D);
            return Mth.clamp(targetRoute, 22.0D, maxRoute);
        }

        /**
         * A quarter of the flight height, kept within 2..8 blocks; the default 14 gives 3.5.
         */
        private static double birdBlockAvoidDistance(ExperimentalConfig config) {
            return Math.max(2.0D, Math.min(8.0D, birdFlightHeight(config) * 0.25D));
        }

    }

    /**
     * A passive leaf blown along a direction, falling softly, fluttering, spinning and bouncing
     * off blocks. It shrinks away over its last 12 ticks, or earlier after running into a block
     * side. It is tracked in ACTIVE_LATE_LEAVES and draws only in the leaf late pass.
     */
    private static final class LeafParticle extends ImportedParticle {
        private static final int DESPAWN_TICKS = 12;

        private final RandomSource leafRandom;
        private final boolean preserveTextureColor;
        private final float baseSize;
        private final float phase;
        private final float directionX;
        private final float directionZ;
        private boolean countedLeafActive = true;
        private float spinMomentum;
        private int despawnTicks = -1;

        LeafParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                     SpriteSet sprites, RandomSource random, boolean preserveTextureColor, int variantLastIndex) {
            // The spawn velocity is not passed to the base because its vertical part is a packed
            // colour. The lifetime is 92 to 159 ticks, counted against the import cap.
            super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites, WorldAmbienceParticle.leafSize(random), 92 + random.nextInt(68));
            activeLeafCount++;
            ACTIVE_LATE_LEAVES.add(this);
            leafRandom = random;
            this.preserveTextureColor = preserveTextureColor;
            baseSize = quadSize;
            // A positive last variant index picks a random sprite from the set, otherwise the
            // first sprite from the base constructor stays.
            int safeVariantLastIndex = Math.max(0, variantLastIndex);
            if (safeVariantLastIndex > 0) {
                setSprite(sprites.get(random.nextInt(safeVariantLastIndex + 1), safeVariantLastIndex));
            }
            hasPhysics = false;
            friction = 1.0F;
            phase = random.nextFloat() * Mth.TWO_PI;

            // Only the horizontal part sets the direction; without one, the leaf blows toward +X.
            float length = (float) Math.sqrt(xd * xd + zd * zd);
            if (length > 0.0001F) {
                directionX = (float) xd / length;
                directionZ = (float) zd / length;
            } else {
                directionX = 1.0F;
                directionZ = 0.0F;
            }

            // Starts with a small push along the direction plus jitter within plus or minus 0.009,
            // and a fall of 0.004 to 0.018 per tick.
            this.xd = directionX * 0.012F + WorldAmbienceParticle.randomCentered(random, 0.018F);
            this.yd = -0.004F - random.nextFloat() * 0.014F;
            this.zd = directionZ * 0.012F + WorldAmbienceParticle.randomCentered(random, 0.018F);
            roll = random.nextFloat() * Mth.TWO_PI;
            oRoll = roll;
            // Spin speed of 0.10 to 0.32 radians per tick, which decays later.
            spinMomentum = 0.10F + random.nextFloat() * 0.22F;
            // The vertical velocity argument carries a packed leaf colour.
            applyColor((int) Math.round(yd));
            setAlpha(1.0F);
        }

        /**
         * Once despawning has started, only tickDespawn runs. Otherwise velocity is steered by the
         * current leaf wind and straightness, the leaf moves, bounces or despawns on contact, and
         * spin decays.
         */
        @Override
        public void tick() {
            if (!tickAge()) {
                return;
            }
            if (despawnTicks >= 0) {
                tickDespawn();
                return;
            }
            // Shrinking starts with 12 ticks of lifetime left, so it finishes as the lifetime
            // ends.
            if (lifetime - age <= DESPAWN_TICKS) {
                beginDespawn();
                return;
            }

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            float windSpeed = WorldAmbienceEffectsSpawner.currentLeafWindSpeed(config);
            float straightness = Mth.clamp(WorldAmbienceEffectsSpawner.currentLeafStraightness(config), 0.0F, 1.0F);
            // A wind speed of 1 targets 0.038 blocks per tick along the direction. Higher
            // straightness means less flutter and faster correction toward that target, from 0.035
            // to 0.175.
            double targetSpeed = 0.038D * windSpeed;
            double flutterScale = 0.0035D * (1.0F - straightness);
            double flutterX = Math.sin(age * 0.19F + phase) * flutterScale;
            double flutterZ = Math.cos(age * 0.17F + phase) * flutterScale;
            double correction = 0.035D + straightness * 0.14D;
            xd += (directionX * targetSpeed - xd) * correction + flutterX;
            zd += (directionZ * targetSpeed - zd) * correction + flutterZ;

            double softFall = 0.0011D * (1.0F - straightness);
            double sway = Math.sin(age * 0.11F + phase) * 0.0009D * (1.0F - straightness);
            // The fall speed is capped at 0.06 per tick for fully loose leaves and 0.006 for fully
            // straight ones.
            double terminalFall = -0.06D * (1.0F - straightness) - 0.006D * straightness;
            yd = Math.max(terminalFall, yd - softFall + sway);

            // Above 0.70 straightness, vertical speed is also damped toward zero, so straight
            // gusts carry leaves level.
            if (straightness > 0.70F) {
                yd += (0.0D - yd) * (straightness - 0.70F) * 0.22D;
            }

            double nextX = x + xd;
            double nextY = y + yd;
            double nextZ = z + zd;
            // Moving into another column whose block is solid or fluid makes the leaf appear at
            // the contact point and then shrink away.
            if (entersOccupiedBlockSide(nextX, nextY, nextZ)) {
                setPos(nextX, nextY, nextZ);
                beginDespawn();
                return;
            }

            // Blocked from below, a falling leaf older than 6 ticks bounces up with a one in eight
            // chance; otherwise it slows and reflects at 12 percent. Past 55 percent of its life,
            // each blocked tick has a one in twelve chance of starting the despawn.
            if (isBlocked(nextX, nextY, nextZ)) {
                if (yd < 0.0D && age > 6 && leafRandom.nextInt(8) == 0) {
                    yd = 0.012D + leafRandom.nextDouble() * 0.022D;
                    xd *= 0.54D;
                    zd *= 0.54D;
                    spinMomentum = Math.max(spinMomentum, 0.45F);
                } else {
                    xd *= 0.45D;
                    zd *= 0.45D;
                    yd *= -0.12D;
                }
                if (age > lifetime * 0.55F && leafRandom.nextInt(12) == 0) {
                    beginDespawn();
                }
            } else {
                setPos(nextX, nextY, nextZ);
            }

            // Spin keeps decaying by 2.5 percent per tick, but never below 0.025 radians per tick.
            roll += spinMomentum + Mth.sin(age * 0.13F + phase) * 0.055F;
            spinMomentum = Math.max(0.025F, spinMomentum * 0.975F);
            setAlpha(1.0F);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return WorldAmbienceParticle.LEAF_DEPTH_LAYER;
        }

        /**
         * Draws only in the leaf late pass. While despawning, the size shrinks cubically and alpha
         * quadratically over 12 ticks, interpolated by partialTick: halfway, the size is 0.875 and
         * alpha 0.75. The stored values are restored afterwards.
         */
        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            if (!WorldAmbienceParticle.renderingLeavesLate) {
                return;
            }

            float oldSize = quadSize;
            float oldAlpha = alpha;
            if (despawnTicks >= 0) {
                float progress = Mth.clamp((despawnTicks + partialTick) / (float) DESPAWN_TICKS, 0.0F, 1.0F);
                quadSize = baseSize * Math.max(0.001F, 1.0F - progress * progress * progress);
                setAlpha(Math.max(0.0F, 1.0F - progress * progress));
            }
            super.extract(renderState, camera, partialTick);
            quadSize = oldSize;
            setAlpha(oldAlpha);
        }

        @Override
        public int getLightCoords(float partialTicks) {
            return LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y, z));
        }

        @Override
        public void remove() {
            if (countedLeafActive) {
                countedLeafActive = false;
                activeLeafCount = Math.max(0, activeLeafCount - 1);
                ACTIVE_LATE_LEAVES.remove(this);
            }
            super.remove();
        }

        /**
         * Bit 24 marks an explicit colour. Without it, texture-preserving leaves are left
         * untinted, and a packed black or white is replaced by a fixed fallback colour.
         */
        private void applyColor(int packedColor) {
            boolean explicitColor = (packedColor & 0x01000000) != 0;
            if (preserveTextureColor && !explicitColor) {
                setColor(1.0F, 1.0F, 1.0F);
                return;
            }

            int color = packedColor & 0xFFFFFF;
            if (!explicitColor && (color == 0 || color == 0xFFFFFF)) {
                color = 0x58AD45;
            }
            float r = ((color >> 16) & 0xFF) / 255.0F;
            float g = ((color >> 8) & 0xFF) / 255.0F;
            float b = (color & 0xFF) / 255.0F;
            setColor(r, g, b);
        }

        /**
         * Leaf blocks never block, so leaves pass through foliage; any fluid and solid,
         * non-replaceable blocks do.
         */
        private boolean isBlocked(double x, double y, double z) {
            BlockState state = level.getBlockState(BlockPos.containing(x, y, z));
            if (state.is(BlockTags.LEAVES)) {
                return false;
            }
            return !state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced());
        }

        /**
         * True only when the move crosses into another horizontal cell, so falling within one
         * column is handled by isBlocked instead.
         */
        private boolean entersOccupiedBlockSide(double nextX, double nextY, double nextZ) {
            BlockPos currentPos = BlockPos.containing(x, y, z);
            BlockPos nextPos = BlockPos.containing(nextX, nextY, nextZ);
            if (currentPos.getX() == nextPos.getX() && currentPos.getZ() == nextPos.getZ()) {
                return false;
            }

            BlockState state = level.getBlockState(nextPos);
            return !state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced());
        }

        /**
         * Starts the 12-tick shrink at most once, and extends the lifetime if needed so tickAge
         * does not remove the leaf before the shrink finishes.
         */
        private void beginDespawn() {
            if (despawnTicks >= 0) {
                return;
            }
            despawnTicks = 0;
            lifetime = Math.max(lifetime, age + DESPAWN_TICKS + 1);
        }

        /**
         * Keeps moving and spinning on the current velocity without collision checks, and removes
         * the leaf after 12 despawn ticks.
         */
        private void tickDespawn() {
            setPos(x + xd, y + yd, z + zd);
            roll += spinMomentum + Mth.sin(age * 0.13F + phase) * 0.055F;
            spinMomentum = Math.max(0.025F, spinMomentum * 0.975F);
            despawnTicks++;
            if (despawnTicks >= DESPAWN_TICKS) {
                remove();
            }
        }
    }

    /**
     * A falling leaf with four states: falling, settled on ground, floating on water and fading
     * after a side hit. While falling it either orbits in world space with a tilted plane or flies
     * as a camera-facing billboard, chosen once at spawn. Its motion comes from a per-source
     * config profile scaled by the weather, with optional storm swirl, push from the player's
     * movement and flattening before landing. It draws only in the leaf late pass, and can hand
     * its landing over to the leaf litter system.
     */
    private static final class FallingLeafParticle extends ImportedParticle {
        /**
         * Matches the values stored in state.
         */
        private static final int FALLING = 0;
        private static final int GROUNDED = 1;
        private static final int FLOATING = 2;
        private static final int SIDE_FADE = 3;

        private static final float GROUND_OFFSET = 0.026F;
        private static final float WATER_FLOAT_OFFSET = 0.030F;
        private static final float WATER_UNDERSIDE_RENDER_DEPTH = 0.018F;
        private static final float WATER_UNDERSIDE_CAMERA_MARGIN = 0.020F;
        private static final float SUPPORT_PROBE_DEPTH = 0.08F;
        private static final float LANDING_SNAP_DISTANCE = 0.08F;
        private static final float LEDGE_DROP_THRESHOLD = 0.16F;
        private static final double LOW_DECORATION_COLLISION_HEIGHT = 0.16D;
        private static final double PLAYER_LEVEL_TOLERANCE = 0.45D;
        private static final double GROUND_FRICTION_OFFSET = 0.07D;
        private static final double WATER_PUSH_MULTIPLIER = 1.45D;
        private static final double WATER_REACTION_RADIUS_MULTIPLIER = 1.25D;
		private static final double SETTLED_STOP_SPEED = 0.0008D;
		private static final double WORLD_FALLING_CIRCLE_RATE = 0.07D;
		private static final float WORLD_FALLING_TOP_BILLBOARD_STRENGTH = 0.18F;
		/// Horizontal spawn velocity above which a leaf uses the storm swirl style.
		private static final float STORM_SWIRL_MARKER_THRESHOLD = 4.0F;
		/// Horizontal spawn velocity above which a storm leaf uses the loose style.
		private static final float STORM_LOOSE_MARKER_THRESHOLD = 12.0F;
		/// Fade duration after hitting a side surface.
		private static final int SIDE_COLLISION_FADE_TICKS = 14;

		/**
		 * Kept for the random choices made after construction, such as push spin and splash sound
		 * pitch.
		 */
		private final RandomSource leafRandom;
		private final float baseSize;
		private final float phase;
		/**
		 * Random phases and signs, fixed at spawn, so each leaf's sway, orbit and tilt stay
		 * desynchronised.
		 */
		private final float worldSwayPhase;
		/// Per-leaf direction for the world orbit.
		private final float worldOrbitDirection;
		private final float worldTiltPhase;
		private final float worldEdgePhase;
		private final float worldEdgeDirection;
		/**
		 * Horizontal travel direction and its perpendicular, used to build every offset and target
		 * velocity.
		 */
		private final float directionX;
		private final float directionZ;
		private final float sideX;
		private final float sideZ;
		/**
		 * Ground rest, fade and water rest times in ticks, fixed at spawn from the config.
		 */
		private final int groundRestTicks;
		private final int groundFadeTicks;
		private final int waterRestTicks;
		private final boolean preserveTextureColor;
		private final FallingLeafSource source;
		/**
		 * True when the packed colour carries the handoff bit and the spawner had pending leaf
		 * litter data at spawn.
		 */
		private final boolean leafLitterHandoff;
		/// Returned-litter data for a handed-off leaf, null otherwise.
		private final LeafLitterParticle.ReturnedLitterData leafLitterReturnData;
		/// Landing offset for a handed-off leaf, clamped to [0, 1].
		private final double leafLitterLandingOffset;
		/// Rolled once at spawn: true renders with the world rotation, false with the
		/// camera-facing billboard.
		private final boolean worldFallingStyle;
		/**
		 * Storm styles are chosen from the horizontal spawn speed, and stormSwirlFallTicks limits
		 * how long a swirl leaf may fall.
		 */
		private final boolean stormSwirlStyle;
		private final boolean stormLooseStyle;
		private final int stormSwirlFallTicks;
		/// Ensures the active falling-leaf count is decremented only once.
		private boolean countedFallingLeafActive = true;
		/// Ensures the returned-litter reservation is released only once.
		private boolean leafLitterReservationActive;

		/// Movement state for this falling leaf. 0 = falling, 1 = settled/grounded,
		/// 2 = floating on water, 3 = pressed against a vertical surface and fading out.
		private int state = 0;
		/**
		 * Ticks spent grounded or floating; compared against the rest and fade times.
		 */
		private int settledTicks;
		private int sideCollisionFadeTicks;
		private float spinMomentum;
		/**
		 * Which side of the leaf faces up once grounded: 1 or -1, or 0 while not yet chosen.
		 */
		private int landingFace;
		/// Water surface height used while floating.
		private double surfaceY;
		/// Whole-body orbit offset, seeded at spawn for the world falling style.
		private double worldOrbitOffsetX;
		private double worldOrbitOffsetZ;
		/// Extra airborne velocity.
		private double airbornePushX;
		private double airbornePushY;
		private double airbornePushZ;
		/// Light sampled for the current extract call, or -1 outside of it.
		private int renderPackedLight = -1;

		/**
		 * Convenience constructors fill in defaults: no texture colour preservation, no variant
		 * choice and the GENERIC source.
		 */
		FallingLeafParticle(
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				SpriteSet sprites,
				RandomSource random) {
			this(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, false, 0,
					FallingLeafSource.GENERIC);
		}

		FallingLeafParticle(
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				SpriteSet sprites,
				RandomSource random,
				boolean preserveTextureColor) {
			this(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, preserveTextureColor, 0,
					FallingLeafSource.GENERIC);
		}

		FallingLeafParticle(
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				SpriteSet sprites,
				RandomSource random,
				boolean preserveTextureColor,
				int variantLastIndex) {
			this(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, preserveTextureColor,
					variantLastIndex, FallingLeafSource.GENERIC);
		}

		FallingLeafParticle(
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				SpriteSet sprites,
				RandomSource random,
				boolean preserveTextureColor,
				int variantLastIndex,
				FallingLeafSource source) {
			// Motion is not passed to the base because the velocity carries direction, style
			// markers and colour. The size comes from the source profile, the lifetime is 3600
			// ticks as a backstop, and the leaf stays out of activeCount.
			super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites,
					WorldAmbienceParticle.fallingLeafSize(random, source), 3600, false);
			WorldAmbienceParticle.activeFallingLeafCount++;
			WorldAmbienceParticle.ACTIVE_LATE_LEAVES.add(this);
			int safeVariantLastIndex = Math.max(0, variantLastIndex);
			if (safeVariantLastIndex > 0) {
				this.setSprite(sprites.get(random.nextInt(safeVariantLastIndex + 1), safeVariantLastIndex));
			}
			this.leafRandom = random;
			this.hasPhysics = false;
			this.friction = 1.0F;
			this.baseSize = this.quadSize;
			this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.worldSwayPhase = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.worldOrbitDirection = random.nextBoolean() ? 1.0F : -1.0F;
			this.worldTiltPhase = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.worldEdgePhase = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.worldEdgeDirection = random.nextBoolean() ? 1.0F : -1.0F;

			float length = (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
			if (length > 0.0001F) {
				this.directionX = (float) velocityX / length;
				this.directionZ = (float) velocityZ / length;
			} else {
				this.directionX = 1.0F;
				this.directionZ = 0.0F;
			}
			this.sideX = -this.directionZ;
			this.sideZ = this.directionX;
			// A horizontal length of 8 selects the swirl style but not the loose one; above 12
			// both are set, because the loose threshold lies above the swirl one.
			this.stormLooseStyle = length > STORM_LOOSE_MARKER_THRESHOLD;
			this.stormSwirlStyle = length > STORM_SWIRL_MARKER_THRESHOLD;
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			this.groundRestTicks = randomRestTicks(config, random);
			this.groundFadeTicks = fadeTicks(config);
			this.waterRestTicks = waterRestTicks(config);
			// Swirl leaves get a fall time of their own; other leaves keep 0, which is never
			// checked for them.
			this.stormSwirlFallTicks = this.stormSwirlStyle ? stormSwirlLifetimeTicks(config,
					random) : 0;
			this.preserveTextureColor = preserveTextureColor;
			// A null source falls back to GENERIC, so sourceProfile always has a key to look up.
			this.source = source == null ? FallingLeafSource.GENERIC : source;
			ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
			// Storm swirl leaves never use the world falling style.
			this.worldFallingStyle = !this.stormSwirlStyle
					&& chooseWorldFallingStyle(config, profile, random);
			// Seed the orbit offset from the sway phase, stretched less along the travel direction.
			if (this.worldFallingStyle) {
				double radius = fallingWorldOrbitRadius(profile);
				double u = Math.sin(this.worldSwayPhase) * radius;
				double v = Math.cos(this.worldSwayPhase) * radius * 0.65D;
				this.worldOrbitOffsetX = this.directionX * v + this.sideX * u;
				this.worldOrbitOffsetZ = this.directionZ * v + this.sideZ * u;
			}
			// Starts with a drift of 0.004 along the direction plus jitter within plus or minus
			// 0.005, and a fall of 0.006 to 0.020 per tick.
			this.xd = this.directionX * 0.004F + WorldAmbienceParticle.randomCentered(random, 0.01F);
			this.yd = -0.006F - random.nextFloat() * 0.014F;
			this.zd = this.directionZ * 0.004F + WorldAmbienceParticle.randomCentered(random, 0.01F);
			this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.oRoll = this.roll;
			// Spin of 0.055 to 0.185 radians per tick with a random sign; swirl leaves spin 1.45
			// times faster.
			this.spinMomentum = (0.055F + random.nextFloat() * 0.13F) * (random.nextBoolean() ? 1.0F : -1.0F);
			if (this.stormSwirlStyle) {
				this.spinMomentum *= 1.45F;
			}

			// velocityY carries the packed colour plus flag bits.
			int packedColor = (int) Math.round(velocityY);
			LeafLitterParticle.ReturnedLitterData pendingLeafLitterHandoff =
					WorldAmbienceEffectsSpawner.pendingLeafLitterHandoff();
			// Handoff requires both the bit in the packed colour and pending data from the spawner
			// at this moment.
			this.leafLitterHandoff = (packedColor & 0x2000000) != 0
					&& pendingLeafLitterHandoff != null;
			this.leafLitterReturnData = this.leafLitterHandoff ? pendingLeafLitterHandoff : null;
			this.leafLitterLandingOffset = this.leafLitterHandoff
					? Mth.clamp(this.leafLitterReturnData == null
					? length - 1.0F
					: this.leafLitterReturnData.restOffset(), 0.0D, 1.0D)
					: 0.0D;
			// A handed-off leaf holds a leaf litter reservation until it lands or is removed.
			this.leafLitterReservationActive = this.leafLitterReturnData != null;
			this.applyColor(packedColor);
			this.setAlpha(1.0F);
		}

		@Override
		public void tick() {
			if (!this.tickAge()) {
				return;
			}
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			boolean handoffStillSupportedByConfig = config != null
					&& config.leafLitterEnabled
					&& config.leafLitterUseFallingLeafSystem;
			if (config == null
					|| !config.enabled
					|| (!config.fallingLeavesEnabled
					&& !(this.leafLitterHandoff && handoffStillSupportedByConfig))) {
				this.remove();
				return;
			}

			if (this.state == 0) {
				this.tickFalling(config);
				return;
			}
			if (this.state == 3) {
				this.tickSideCollisionFade();
				return;
			}
			if (this.state == 2) {
				this.tickFloating(config);
				return;
			}
			this.tickGrounded(config);
		}

		@Override
		public SingleQuadParticle.Layer getLayer() {
			return WorldAmbienceParticle.LEAF_DEPTH_LAYER;
		}

		@Override
		public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			if (!WorldAmbienceParticle.renderingLeavesLate) {
				// Leaves render only during the late leaf pass.
				return;
			}

			// Darken the colour by the canopy shade for this extract only; the sampled
			// light is also reused by getLightCoords until the call ends.
			int packedLight = this.getLightCoords(partialTick);
			// The shade multiplier is derived from the packed light at the leaf.
			double shade = ExperimentalCanopyShadeTint.multiplier(packedLight);
			float r0 = this.rCol;
			float g0 = this.gCol;
			float b0 = this.bCol;
			this.renderPackedLight = packedLight;
			this.rCol *= (float) shade;
			this.gCol *= (float) shade;
			this.bCol *= (float) shade;
			try {
				this.extractCanopyShaded(renderState, camera, partialTick);
			} finally {
				this.rCol = r0;
				this.gCol = g0;
				this.bCol = b0;
				this.renderPackedLight = -1;
			}
		}

		/**
		 * Falling and side-fading leaves draw with the airborne stretch, using either the world
		 * rotation or the billboard with optional motion tilt and landing flatten. Grounded and
		 * floating leaves draw flat with the chosen face up, plus an underside copy for floating
		 * leaves when seen from below.
		 */
		private void extractCanopyShaded(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			if (this.state == 0 || this.state == 3) {
				// Airborne stretch is encoded into quadSize for this extract only.
				float oldQuadSize = this.quadSize;
				float stretchScale = this.fallingLeafStretchXScale(
						ExperimentalConfigManager.fastConfig(), partialTick);
				if (Math.abs(stretchScale - 1.0F) > 0.001F) {
					this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize, stretchScale);
				}
				if (this.worldFallingStyle) {
					Vec3 camera3d = camera.position();
					double worldX = Mth.lerp(partialTick, this.xo, this.x);
					double worldY = Mth.lerp(partialTick, this.yo, this.y);
					double worldZ = Mth.lerp(partialTick, this.zo, this.z);
					float renderX = (float) (worldX - camera3d.x());
					float renderY = (float) (worldY - camera3d.y());
					float renderZ = (float) (worldZ - camera3d.z());
					extractRotatedQuad(renderState, this.fallingWorldRotation(
							ExperimentalConfigManager.fastConfig(),
							partialTick,
							camera3d,
							worldX,
							worldY,
							worldZ), renderX, renderY, renderZ, partialTick);
				} else {
					// Billboard with optional motion tilt and pre-landing flatten; with
					// neither, the plain billboard is used.
					ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
					ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
					// Motion tilt blends the billboard normal toward the plane containing the
					// motion, by the clamped align amount.
					float align = profile.billboardMotionTiltEnabled
							? (float) Mth.clamp(profile.billboardAlign, 0.0D, 1.0D) : 0.0F;
					if (align > 0.001F) {
						Vec3 camera3d = camera.position();
						double worldX = Mth.lerp(partialTick, this.xo, this.x);
						double worldY = Mth.lerp(partialTick, this.yo, this.y);
						double worldZ = Mth.lerp(partialTick, this.zo, this.z);
						float flatten = this.preLandingFlattenProgress(profile, worldX, worldY, worldZ);
						float renderX = (float) (worldX - camera3d.x());
						float renderY = (float) (worldY - camera3d.y());
						float renderZ = (float) (worldZ - camera3d.z());
						extractRotatedQuad(renderState, this.fallingBillboardRotation(
								partialTick, camera3d, worldX, worldY, worldZ, align, flatten),
								renderX, renderY, renderZ, partialTick);
					} else {
						Vec3 camera3d = camera.position();
						double worldX = Mth.lerp(partialTick, this.xo, this.x);
						double worldY = Mth.lerp(partialTick, this.yo, this.y);
						double worldZ = Mth.lerp(partialTick, this.zo, this.z);
						float flatten = this.preLandingFlattenProgress(profile, worldX, worldY, worldZ);
						if (flatten > 0.001F) {
							float renderX = (float) (worldX - camera3d.x());
							float renderY = (float) (worldY - camera3d.y());
							float renderZ = (float) (worldZ - camera3d.z());
							extractRotatedQuad(renderState, this.fallingBillboardRotation(
									partialTick, camera3d, worldX, worldY, worldZ, align, flatten),
									renderX, renderY, renderZ, partialTick);
						} else {
							// With neither tilt nor flatten, the vanilla camera-facing billboard
							// is used.
							super.extract(renderState, camera, partialTick);
						}
					}
				}
				this.quadSize = oldQuadSize;
				return;
			}

			// The grounded rotation keeps the face chosen during the landing blend, so the leaf
			// does not flip when it touches down.
			Quaternionf rotation = this.groundedRotation(partialTick);
			Vec3 camera3d = camera.position();
			double worldX = Mth.lerp(partialTick, this.xo, this.x);
			double worldY = Mth.lerp(partialTick, this.yo, this.y);
			double worldZ = Mth.lerp(partialTick, this.zo, this.z);
			float renderX = (float) (worldX - camera3d.x());
			float renderY = (float) (worldY - camera3d.y());
			float renderZ = (float) (worldZ - camera3d.z());
			extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);

			if (this.state == 2) {
				// Seen from below the water surface, draw a second quad just under it.
				double drawSurfaceY = this.surfaceY - 0.03F;
				if (camera3d.y() < drawSurfaceY - 0.02F) {
					float submergedRenderY = (float) (drawSurfaceY - 0.018F - camera3d.y());
					extractRotatedQuad(renderState, new Quaternionf(rotation), renderX, submergedRenderY, renderZ,
							partialTick);
				}
			}
		}

		@Override
		public int getLightCoords(float partialTick) {
			// Reuse the light sampled for the current extract call when set.
			if (this.renderPackedLight >= 0) {
				return this.renderPackedLight;
			}
			return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.15D, this.z));
		}

		/**
		 * The reservation and the count are each released at most once, whatever the order of
		 * later remove calls.
		 */
		@Override
		public void remove() {
			if (this.leafLitterReservationActive) {
				this.leafLitterReservationActive = false;
				LeafLitterParticle.releaseFallingHandoffReservation();
			}
			if (this.countedFallingLeafActive) {
				this.countedFallingLeafActive = false;
				WorldAmbienceParticle.activeFallingLeafCount =
						Math.max(0, WorldAmbienceParticle.activeFallingLeafCount - 1);
				WorldAmbienceParticle.ACTIVE_LATE_LEAVES.remove(this);
			}
			super.remove();
		}

        private record Surface(double y, boolean water) {
        }

        /**
         * Computes the target drift from the source profile and weather, applies the storm swirl
         * or loose storm motion, steers velocity, adds the world orbit step and any push from the
         * player, then checks for a surface to settle on. It slides along walls or starts the side
         * fade, moves, and updates spin with landing damping.
         */
        private void tickFalling(ExperimentalConfig config) {
            // A swirl leaf that has outlived its fall time shrinks away where it is instead of
            // landing.
            if (stormSwirlStyle && age > stormSwirlFallTicks) {
                startSideCollisionFade();
                return;
            }
            ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
            // Each weather scale blends from 1 in clear weather toward its multiplier at full rain
            // or thunder.
            double fallScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherFallSpeedMultiplier);
            double driftScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherDriftMultiplier);
            double flutterScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherFlutterMultiplier);
            float flutter = (float) (Mth.clamp((float) profile.flutter, 0.0F, 1.0F) * flutterScale);
            double drift = Mth.clamp(profile.windDrift, 0.0, 0.12) * driftScale;
            // The profile's fall speed, clamped to 0.010..0.220 and scaled by the weather, becomes
            // the fall speed cap.
            double terminalFall = -Mth.clamp(profile.fallSpeed, 0.010, 0.220) * fallScale;
            double sideFlutter = Mth.sin((age * 0.16F) + phase) * 0.018 * flutter;
            double forwardFlutter = Mth.cos((age * 0.11F) + phase) * 0.006 * flutter;
            // Billboard leaves add a slower, wider sway on top of the flutter, because they lack
            // the world orbit.
            if (!worldFallingStyle) {
                double billboardSway = Mth.clamp(profile.billboardSway, 0.0, 0.30);
                sideFlutter += Mth.sin((age * 0.083F) + worldSwayPhase) * billboardSway * (0.45 + flutter * 0.35);
                forwardFlutter += Mth.cos((age * 0.071F) + worldTiltPhase) * billboardSway * 0.32;
            }

            double targetX = directionX * (drift + forwardFlutter) + sideX * sideFlutter;
            double targetZ = directionZ * (drift + forwardFlutter) + sideZ * sideFlutter;
            double stormStrength = stormSwirlStyle ? fallingStormSwirlStrength(config) : 0.0;
            double looseVertical = 0.0;
            double looseFrequency = 1.0;
            // Loose storm leaves replace the target with sweeping curves at the loose frequency
            // and use the loose fall speed. Plain swirl leaves add a cross sweep and a forward
            // push, and fall 12 percent faster plus 26 percent per unit of storm strength.
            if (stormStrength > 0.0 && stormLooseStyle) {
                looseFrequency = fallingStormLooseFrequency(config);
                double looseHorizontal = fallingStormLooseHorizontal(config) * stormStrength;
                looseVertical = fallingStormLooseVertical(config) * stormStrength;
                double time = age * looseFrequency;
                double sideSweep = Math.sin((time * 0.113) + phase) * looseHorizontal;
                double forwardSweep = Math.cos((time * 0.151) + worldSwayPhase) * looseHorizontal * 0.72;
                double slowBend = Math.sin((time * 0.047) + worldEdgePhase) * looseHorizontal * 0.38;
                double driftPush = drift * (0.16 + stormStrength * 0.08);
                targetX = directionX * (driftPush + forwardSweep) + sideX * (sideSweep + slowBend);
                targetZ = directionZ * (driftPush + forwardSweep) + sideZ * (sideSweep + slowBend);
                terminalFall = -fallingStormLooseFall(config) * (0.55 + stormStrength * 0.45);
            } else if (stormStrength > 0.0) {
                double sweep = Math.sin((age * (0.22 + stormStrength * 0.035)) + phase);
                double loose = Math.cos((age * 0.067) + worldEdgePhase);
                double cross = (0.070 + stormStrength * 0.025) * stormStrength;
                double push = (0.028 + loose * 0.012) * stormStrength;
                targetX += directionX * push + sideX * sweep * cross;
                targetZ += directionZ * push + sideZ * sweep * cross;
                terminalFall *= 1.12 + stormStrength * 0.26;
            }
            // Steering response: 0.078 for world-style leaves or 0.055 for billboards, raised by
            // flutter, storm strength and the loose style. A world leaf with flutter 1 and no
            // storm uses 0.113.
            double response = (worldFallingStyle ? 0.078 : 0.055) + flutter * 0.035 + stormStrength * 0.070 + (stormLooseStyle ? 0.045 : 0.0);
            xd += (targetX - xd) * response;
            zd += (targetZ - zd) * response;
            // Gravity adds 0.0018 per tick plus a flutter term, but the fall never exceeds the
            // terminal speed.
            yd = Math.max(
                    terminalFall,
                    yd - 0.0018 - flutter * 0.0006 + Math.sin((age * 0.19F) + phase) * 0.0009 * flutter
            );
            // Loose storm leaves chase a wavy vertical target and may briefly rise; plain swirl
            // leaves get a small sine lift capped at 0.025 times storm strength.
            if (stormStrength > 0.0 && stormLooseStyle) {
                double time = age * looseFrequency;
                double verticalTarget = terminalFall
                        + Math.sin((time * 0.097) + worldTiltPhase) * looseVertical
                        + Math.sin((time * 0.061) + worldEdgePhase) * looseVertical * 0.36;
                yd += (verticalTarget - yd) * (0.14 + stormStrength * 0.055);
                yd = Mth.clamp(yd, -fallingStormLooseFall(config) * 1.85, Math.max(0.01, looseVertical * 0.95));
            } else if (stormStrength > 0.0) {
                yd += Math.sin((age * 0.135) + worldTiltPhase) * 0.0045 * stormStrength;
                yd = Mth.clamp(yd, terminalFall, 0.025 * stormStrength);
            }

            // The leaf moves by the change in its orbit offset, so its path is the drift path plus
            // an ellipse, the full radius sideways and 65 percent along the travel. At sway speed
            // 1 one loop takes about 90 ticks.
            double orbitDeltaX = 0.0;
            double orbitDeltaZ = 0.0;
            if (worldFallingStyle) {
                double worldSwaySpeed = Mth.clamp(profile.worldSwaySpeed, 0.10, 4.0) * flutterScale;
                double radiusScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherCircleRadiusMultiplier);
                double orbitRadius = fallingWorldOrbitRadius(profile) * radiusScale;
                double circlePhase = (age * 0.07 * worldSwaySpeed * worldOrbitDirection) + worldSwayPhase;
                double sideOffset = Math.sin(circlePhase) * orbitRadius;
                double forwardOffset = Math.cos(circlePhase) * orbitRadius * 0.65;
                double desiredOffsetX = directionX * forwardOffset + sideX * sideOffset;
                double desiredOffsetZ = directionZ * forwardOffset + sideZ * sideOffset;
                orbitDeltaX = desiredOffsetX - worldOrbitOffsetX;
                orbitDeltaZ = desiredOffsetZ - worldOrbitOffsetZ;
                worldOrbitOffsetX = desiredOffsetX;
                worldOrbitOffsetZ = desiredOffsetZ;
            }

            applyAirbornePlayerDisturbance(config);

            // The next position sums drift, the orbit step and the decaying push from the player.
            double nextX = x + xd + orbitDeltaX + airbornePushX;
            double nextY = y + yd + airbornePushY;
            double nextZ = z + zd + orbitDeltaZ + airbornePushZ;
            double landingSearchDistance = landingSurfaceSearchDistance(profile);
            double surfaceProbeX = nextX;
            double surfaceProbeZ = nextZ;
            Surface surface = surfaceBelow(nextX, nextY, nextZ, landingSearchDistance);
            // Settling is checked before collisions, so a leaf that reaches a surface lands
            // instead of sliding.
            if (canSettleOnFallingSurface(surface, nextY)) {
                settle(nextX, nextZ, surface, config);
                return;
            }
            // When blocked, it first tries falling straight down, then keeping the old x, then
            // keeping the old z. Sliding slows horizontal motion to 12 percent and takes back the
            // orbit step, so the stored offset matches where the leaf actually went.
            if (!canOccupy(nextX, nextY, nextZ)) {
                boolean slidAlongWall = false;
                if (canOccupy(x, nextY, z)) {
                    nextX = x;
                    nextZ = z;
                    slidAlongWall = true;
                } else if (canOccupy(x, nextY, nextZ)) {
                    nextX = x;
                    slidAlongWall = true;
                } else if (canOccupy(nextX, nextY, z)) {
                    nextZ = z;
                    slidAlongWall = true;
                }
                if (slidAlongWall) {
                    xd *= 0.12;
                    zd *= 0.12;
                    worldOrbitOffsetX -= orbitDeltaX;
                    worldOrbitOffsetZ -= orbitDeltaZ;
                }
                if (!slidAlongWall) {
                    startSideCollisionFade();
                    return;
                }
            }
            // If sliding changed the position, the surface under it is probed again, so the
            // flatten progress uses the real spot.
            if (nextX != surfaceProbeX || nextZ != surfaceProbeZ) {
                surface = surfaceBelow(nextX, nextY, nextZ, landingSearchDistance);
            }
            setPos(nextX, nextY, nextZ);
            // As the leaf nears a surface, spin slows: at full flatten the roll speed falls to 8
            // percent and the minimum spin to 0.004.
            float landingPrep = preLandingFlattenProgress(profile, nextX, nextY, nextZ, surface);
            float landingRollScale = 1.0F - (landingPrep * 0.92F);
            if (worldFallingStyle) {
                // World leaves spin by the profile's world spin; billboards by the roll speed and
                // wobble settings, with a storm boost for swirl leaves.
                float spinScale = (float) Mth.clamp(profile.worldSpin, 0.0, 2.0);
                spinScale *= (float) flutterScale;
                roll += (spinMomentum + (Mth.sin((age * 0.21F) + phase) * 0.045F * flutter)) * spinScale * landingRollScale;
            } else {
                float rollSpeed = (float) Mth.clamp(profile.billboardRollSpeed, 0.0, 6.0);
                float rollWobble = (float) Mth.clamp(profile.billboardRollWobble, 0.0, 1.5);
                float stormRollScale = stormSwirlStyle ? (stormLooseStyle ? (1.15F + (float) stormStrength * 0.55F) : (1.35F + (float) stormStrength * 0.45F)) : 1.0F;
                roll += ((spinMomentum * (0.20F + rollSpeed * 0.45F)) + (Mth.sin((age * 0.23F) + phase) * 0.055F * flutter * rollWobble)) * (float) flutterScale * stormRollScale * landingRollScale;
            }
            // Spin decays slightly each tick and faster near landing, but its magnitude never
            // drops below the minimum, keeping its sign.
            spinMomentum *= 0.992F;
            if (landingPrep > 0.001F) {
                spinMomentum *= (1.0F - (landingPrep * 0.22F));
            }
            float minimumSpin = Mth.lerp(landingPrep, 0.03F, 0.004F);
            if (Math.abs(spinMomentum) < minimumSpin) {
                spinMomentum = Math.copySign(minimumSpin, spinMomentum);
            }
            quadSize = baseSize;
            setAlpha(1.0F);
        }

        /**
         * Lets the local player's motion blow falling leaves. The stored push first decays by the
         * recovery rate. A moving, non-spectating player outside any vehicle affects leaves inside
         * an ellipsoid around the body, pushing them along the player's movement and lifting them
         * on jumps, with the strength falling off smoothly toward the edge.
         */
        private void applyAirbornePlayerDisturbance(ExperimentalConfig config) {
            double recovery = Mth.clamp(config.fallingLeavesAirRecovery, 0.005, 0.50);
            double retention = 1.0 - recovery;
            airbornePushX *= retention;
            airbornePushY *= retention;
            airbornePushZ *= retention;
            if (!config.fallingLeavesAirInteractionEnabled) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer player = minecraft == null ? null : minecraft.player;
            if (player == null || !player.isAlive() || player.isSpectator() || player.getVehicle() != null) {
                return;
            }

            Vec3 movement = player.getDeltaMovement();
            double horizontalSpeed = Math.sqrt((movement.x() * movement.x())
                    + (movement.z() * movement.z()));
            double upwardSpeed = Math.max(0.0, movement.y());
            if (horizontalSpeed < 0.003 && upwardSpeed < 0.015) {
                return;
            }

            double radius = Mth.clamp(config.fallingLeavesAirInteractionRadius, 0.25, 3.0);
            AABB bounds = player.getBoundingBox();
            double centerX = (bounds.minX + bounds.maxX) * 0.5;
            double centerZ = (bounds.minZ + bounds.maxZ) * 0.5;
            // Horizontal reach is 1.25 times the radius plus half the body width, and vertical
            // reach 0.45 plus 1.35 times the radius, measured from the nearest point of the body's
            // height span. Radius 1 and a 0.6-wide body give 1.55 and 1.8.
            double horizontalRadius = radius * 1.25 + Math.max(bounds.maxX - bounds.minX, bounds.maxZ - bounds.minZ) * 0.5;
            double verticalReach = 0.45 + radius * 1.35;
            double dx = x - centerX;
            double dz = z - centerZ;
            double nearestBodyY = Mth.clamp(y, bounds.minY, bounds.maxY);
            double dy = y - nearestBodyY;

            double normalizedX = dx / horizontalRadius;
            double normalizedY = dy / verticalReach;
            double normalizedZ = dz / horizontalRadius;
            double normalizedDistanceSqr = normalizedX * normalizedX + normalizedY * normalizedY + normalizedZ * normalizedZ;
            if (normalizedDistanceSqr >= 1.0) {
                return;
            }

            // Proximity is 1 at the body and falls to 0 at the ellipsoid edge, smoothstepped.
            double proximity = 1.0 - Math.sqrt(Math.max(0.0, normalizedDistanceSqr));
            proximity = proximity * proximity * (3.0 - 2.0 * proximity);

            double horizontalDistance = Math.sqrt((dx * dx) + (dz * dz));
            double awayX = horizontalDistance > 0.0001 ? dx / horizontalDistance : Math.cos(phase);
            double awayZ = horizontalDistance > 0.0001 ? dz / horizontalDistance : Math.sin(phase);
            double flowX = awayX;
            double flowZ = awayZ;
            // The push follows the player's horizontal movement; without horizontal movement it
            // points away from the player.
            if (horizontalSpeed > 0.0001) {
                flowX = movement.x() / horizontalSpeed;
                flowZ = movement.z() / horizontalSpeed;
            }

            double pushStrength = Mth.clamp(config.fallingLeavesAirPushStrength, 0.0, 3.0);
            double liftStrength = Mth.clamp(config.fallingLeavesAirLiftStrength, 0.0, 3.0);
            // The push grows with player speed up to 0.18. The lift cancels part of the fall and
            // adds jump lift of up to 0.24, both scaled by proximity.
            double desiredPush = Math.min(0.18, horizontalSpeed * 0.70 + upwardSpeed * 0.10) * pushStrength * proximity;
            double fallCancellation = Math.max(0.0, -yd) * Math.min(1.0, liftStrength) * proximity;
            double jumpLift = Math.min(0.24, upwardSpeed * 0.48) * liftStrength * proximity;
            double desiredLift = fallCancellation + jumpLift;
            double response = 0.45 + proximity * 0.35;

            airbornePushX += flowX * desiredPush * response;
            airbornePushZ += flowZ * desiredPush * response;
            // While the player rises, the lift eases upward; otherwise the lift is held no higher
            // than what cancels the current fall.
            if (upwardSpeed >= 0.015 && desiredLift > airbornePushY) {
                airbornePushY += (desiredLift - airbornePushY) * response;
            } else {
                airbornePushY = Math.min(Math.max(airbornePushY, desiredLift), Math.max(0.0, -yd));
            }

            // Caps the horizontal push at 0.18 times push strength and the lift at the current
            // fall speed plus 0.24 times lift strength.
            double horizontalCap = 0.18 * pushStrength;
            double horizontalImpulse = Math.sqrt((airbornePushX * airbornePushX) + (airbornePushZ * airbornePushZ));
            if (horizontalImpulse > horizontalCap && horizontalImpulse > 0.000001) {
                double scale = horizontalCap / horizontalImpulse;
                airbornePushX *= scale;
                airbornePushZ *= scale;
            }
            airbornePushY = Mth.clamp(airbornePushY, 0.0, Math.max(0.0, -yd) + 0.24 * liftStrength);

            // A push also kicks the spin by a phase-dependent amount; spin is then capped at 0.65
            // radians per tick either way.
            float spinKick = (float) ((desiredPush * 0.55 + desiredLift * 0.35) * Math.sin(phase + age * 0.41) * response);
            spinMomentum = Mth.clamp(spinMomentum + spinKick, -0.65F, 0.65F);
        }

        /**
         * Settles when the leaf is not rising, the next position is no more than 0.12 above the
         * resting height, and the current position is no more than 0.08 below it.
         */
        private boolean canSettleOnFallingSurface(Surface surface, double nextY) {
            if (surface == null) {
                return false;
            }
            double targetSurfaceY = settledSurfaceY(surface);
            return !(yd > 0.0) && !(nextY > targetSurfaceY + 0.12) && y >= targetSurfaceY - 0.08F;
        }

        /**
         * Slows the leaf sharply, lets it fall only slowly and starts the 14-tick side fade.
         */
        private void startSideCollisionFade() {
            // state 3: shrinking away after hitting a wall
            state = 3;
            sideCollisionFadeTicks = 0;
            xd *= 0.12;
            yd = Math.min(0.0, yd) * 0.30;
            zd *= 0.12;
            setAlpha(1.0F);
        }

        /**
         * Sinks by at most 0.012 per tick where room allows, slows its spin by 10 percent per tick
         * and shrinks with a smoothstep over 14 ticks before removal.
         */
        private void tickSideCollisionFade() {
            sideCollisionFadeTicks++;
            yd = Math.max(-0.012, yd - 0.0007);
            double nextY = y + yd;
            if (canOccupy(x, nextY, z)) {
                setPos(x, nextY, z);
            }
            roll += spinMomentum * 0.25F;
            spinMomentum *= 0.90F;
            float progress = Mth.clamp(sideCollisionFadeTicks / 14.0F, 0.0F, 1.0F);
            float eased = progress * progress * (3.0F - 2.0F * progress);
            quadSize = baseSize * (1.0F - eased);
            setAlpha(1.0F);
            if (sideCollisionFadeTicks >= 14) {
                remove();
            }
        }

        /**
         * The same triangle-wave squish as the butterflies, with amount and frequency from the
         * source profile. An amount of 0.3 swings the width between 0.7 and 1.3.
         */
        private float fallingLeafStretchXScale(ExperimentalConfig config, float partialTick) {
            ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
            float amount = (float) Mth.clamp(profile.stretchAmount, 0.0, 0.95);
            float frequency = (float) Mth.clamp(profile.stretchFrequency, 0.0, 12.0);
            if (amount <= 0.001F || frequency <= 0.001F) {
                return 1.0F;
            }
            float cycle = ((age + partialTick) / 20.0F * frequency) + (phase / 6.2831855F);
            float progress = cycle - (float) Math.floor(cycle);
            float triangle = progress < 0.5F ? progress * 2.0F : (1.0F - progress) * 2.0F;
            float eased = smooth(triangle);
            return Mth.clamp(1.0F + ((eased * 2.0F - 1.0F) * amount), 0.05F, 16.0F);
        }

        /**
         * Builds the world-style orientation. Forward is the horizontal velocity plus the orbit's
         * own velocity. The normal starts upward and tilts forward, sideways and onto an edge with
         * pulsing amounts, turns 18 percent toward the camera when already facing it, flattens
         * near landing and is blended toward the grounded face.
         */
        private Quaternionf fallingWorldRotation(ExperimentalConfig config, float partialTick, Vec3 cameraPos,
                                                 double renderWorldX, double renderWorldY, double renderWorldZ) {
            ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
            float swaySpeed = (float) (Mth.clamp(profile.worldSwaySpeed, 0.10, 4.0) * fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherFlutterMultiplier));
            float t = (float) (((age + partialTick) * 0.07 * swaySpeed * worldOrbitDirection) + worldSwayPhase);
            Vector3f forward = new Vector3f((float) xd, 0.0F, (float) zd);
            if (worldFallingStyle) {
                double radiusScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherCircleRadiusMultiplier);
                double orbitRadius = fallingWorldOrbitRadius(profile) * radiusScale;
                double angularSpeed = 0.07 * swaySpeed * worldOrbitDirection;
                // These are the derivatives of the orbit offsets used in tickFalling, so forward
                // follows the ellipse's tangent.
                float orbitForwardVelocity = (float) (-Math.sin(t) * orbitRadius * 0.65 * angularSpeed);
                float orbitSideVelocity = (float) (Math.cos(t) * orbitRadius * angularSpeed);
                forward.add(
                        directionX * orbitForwardVelocity + sideX * orbitSideVelocity,
                        0.0F,
                        directionZ * orbitForwardVelocity + sideZ * orbitSideVelocity
                );
            }
            if (forward.lengthSquared() < 0.00001F) {
                forward.set(directionX, 0.0F, directionZ);
            }
            if (forward.lengthSquared() < 0.00001F) {
                forward.set(1.0F, 0.0F, 0.0F);
            } else {
                forward.normalize();
            }

            Vector3f wing = new Vector3f(-forward.z, 0.0F, forward.x).normalize();
            float tilt = (float) Mth.clamp(profile.worldTilt, 0.0, 1.20);
            // The edge pulse mostly stays near 0 and spikes toward 1 once per slow sway, briefly
            // standing the leaf on an edge.
            float edgePulse = Mth.clamp((Mth.sin((t * 0.58F) + worldEdgePhase) + 0.22F) * 0.82F, 0.0F, 1.0F);
            edgePulse = edgePulse * edgePulse * (3.0F - 2.0F * edgePulse);
            float edgeLiftReduction = Math.min(0.62F, tilt * 1.10F) * edgePulse;
            Vector3f normal = new Vector3f(0.0F, 1.0F - edgeLiftReduction, 0.0F);
            Vector3f edgeAxis = new Vector3f(wing).mul(worldEdgeDirection);
            edgeAxis.add(new Vector3f(forward).mul(Mth.sin(worldEdgePhase * 1.73F) * 0.28F)).normalize();
            float forwardTilt = -Mth.cos(t) * tilt * 0.72F;
            float sideTilt = Mth.sin(t + worldTiltPhase * 0.23F) * tilt;
            float edgeTilt = edgePulse * tilt * 3.20F;
            normal.add(new Vector3f(forward).mul(forwardTilt))
                    .add(new Vector3f(wing).mul(sideTilt))
                    .add(edgeAxis.mul(edgeTilt))
                    .normalize();

            // Only the part of the camera direction perpendicular to forward is used, and only on
            // the side the normal already faces.
            Vector3f cameraFacingNormal = new Vector3f(
                    (float) (cameraPos.x() - renderWorldX),
                    (float) (cameraPos.y() - renderWorldY),
                    (float) (cameraPos.z() - renderWorldZ)
            );
            if (cameraFacingNormal.lengthSquared() > 0.0001F) {
                cameraFacingNormal.normalize();
                cameraFacingNormal.sub(new Vector3f(forward).mul(cameraFacingNormal.dot(forward)));
                if (cameraFacingNormal.lengthSquared() > 0.0001F && cameraFacingNormal.dot(normal) > 0.0F) {
                    normal.lerp(cameraFacingNormal.normalize(), 0.18F).normalize();
                }
            }

            float landingFlatten = preLandingFlattenProgress(profile, renderWorldX, renderWorldY, renderWorldZ);
            if (landingFlatten > 0.001F) {
                normal.lerp(new Vector3f(0.0F, 1.0F, 0.0F), landingFlatten).normalize();
            }

            wing = new Vector3f(forward).cross(normal).normalize();
            normal = new Vector3f(wing).cross(forward).normalize();
            Quaternionf rotation = new Matrix3f(wing, forward, normal).getNormalizedRotation(new Quaternionf());
            rotation.rotateZ(Mth.lerp(partialTick, oRoll, roll));
            // Roll is applied before the grounded blend so the landing face is chosen including
            // the spin.
            return blendTowardGroundedRotation(rotation, partialTick, landingFlatten);
        }

        /**
         * Builds the billboard orientation. The normal starts toward the camera, blends by align
         * toward the plane containing the leaf's motion, then toward up by the landing flatten.
         * Forward is the motion projected into that plane, with fallbacks when it degenerates.
         */
        private Quaternionf fallingBillboardRotation(
            float partialTick,
            Vec3 cameraPos,
            double renderWorldX,
            double renderWorldY,
            double renderWorldZ,
            float align,
            float landingFlatten
        ) {
            Vector3f cameraNormal = new Vector3f((float)(cameraPos.x() - renderWorldX), (float)(cameraPos.y() - renderWorldY), (float)(cameraPos.z() - renderWorldZ));
            if (cameraNormal.lengthSquared() < 1.0E-4F) {
                cameraNormal.set(0.0F, 0.0F, 1.0F);
            } else {
                cameraNormal.normalize();
            }

            Vector3f movement = new Vector3f((float)(this.xd + this.airbornePushX), (float)(this.yd + this.airbornePushY), (float)(this.zd + this.airbornePushZ));
            if (movement.lengthSquared() < 1.0E-6F) {
                movement.set(this.directionX, -0.2F, this.directionZ);
            }
            movement.normalize();

            // The camera direction with its motion part removed; when the two are parallel, world
            // up or a horizontal perpendicular stands in.
            Vector3f motionNormal = new Vector3f(cameraNormal).sub(new Vector3f(movement).mul(cameraNormal.dot(movement)));
            if (motionNormal.lengthSquared() < 1.0E-4F) {
                motionNormal.set(0.0F, 1.0F, 0.0F).sub(new Vector3f(movement).mul(movement.y));
            }
            if (motionNormal.lengthSquared() < 1.0E-4F) {
                motionNormal.set(-movement.z, 0.0F, movement.x);
            }
            motionNormal.normalize();

            Vector3f normal = new Vector3f(cameraNormal)
                .lerp(motionNormal, align)
                .lerp(new Vector3f(0.0F, 1.0F, 0.0F), landingFlatten)
                .normalize();
            Vector3f forward = new Vector3f(movement).sub(new Vector3f(normal).mul(movement.dot(normal)));
            if (forward.lengthSquared() < 1.0E-4F) {
                forward.set(this.directionX, 0.0F, this.directionZ);
                forward.sub(new Vector3f(normal).mul(forward.dot(normal)));
            }
            if (forward.lengthSquared() < 1.0E-4F) {
                forward.set(0.0F, 1.0F, 0.0F).sub(new Vector3f(normal).mul(normal.y));
            }
            if (forward.lengthSquared() < 1.0E-4F) {
                forward.set(1.0F, 0.0F, 0.0F);
            } else {
                forward.normalize();
            }

            Vector3f wing = new Vector3f(forward).cross(normal);
            if (wing.lengthSquared() < 1.0E-4F) {
                wing.set(1.0F, 0.0F, 0.0F);
            } else {
                wing.normalize();
            }
            normal = new Vector3f(wing).cross(forward).normalize();

            Quaternionf rotation = new Matrix3f(wing, forward, normal).getNormalizedRotation(new Quaternionf());
            rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            return blendTowardGroundedRotation(rotation, partialTick, landingFlatten);
        }

        /**
         * Returns 0 when flattening is disabled or the leaf is rising, otherwise probes for a
         * surface within the prep distance plus margins and rates how close it is.
         */
        private float preLandingFlattenProgress(ExperimentalConfig.FallingLeafSourceProfile profile, double x, double y, double z) {
            double prepDistance = landingPrepDistance(profile);
            if (prepDistance <= 0.001D) {
                return 0.0F;
            }

            if (this.yd + this.airbornePushY > 0.002D) {
                return 0.0F;
            }

            Surface surface = surfaceBelow(x, y, z, prepDistance + 0.08F + 0.35D);
            return preLandingFlattenProgress(profile, x, y, z, surface);
        }

        private float preLandingFlattenProgress(
            ExperimentalConfig.FallingLeafSourceProfile profile,
            double x,
            double y,
            double z,
            Surface surface
        ) {
            double prepDistance = landingPrepDistance(profile);
            if (prepDistance <= 0.001D || this.yd + this.airbornePushY > 0.002D) {
                return 0.0F;
            }
            if (surface == null) {
                return 0.0F;
            }

            // With the default prep distance 0.85, the span is 0.77. A leaf 0.465 above its
            // resting height gives (0.85 - 0.465) / 0.77 = 0.5, which the smoothstep keeps at 0.5.
            // Within 0.08 above or below it is fully flat, and beyond the prep distance or well
            // below the surface it is not flattened.
            double distance = y - settledSurfaceY(surface);
            if (distance < -0.08F) {
                return 0.0F;
            }
            if (distance <= 0.08F) {
                return 1.0F;
            }

            if (distance >= prepDistance) {
                return 0.0F;
            }

            double span = Math.max(0.001D, prepDistance - 0.08F);
            float progress = Mth.clamp((float)((prepDistance - distance) / span), 0.0F, 1.0F);
            return progress * progress * (3.0F - 2.0F * progress);
        }

        private static double landingPrepDistance(ExperimentalConfig.FallingLeafSourceProfile profile) {
            return profile == null ? 0.85D : Mth.clamp(profile.landingPrepDistance, 0.0D, 4.0D);
        }

        /**
         * Without flattening only 0.08 is searched; otherwise the prep distance plus 0.43, so the
         * flatten probe can see the surface in time.
         */
        private static double landingSurfaceSearchDistance(ExperimentalConfig.FallingLeafSourceProfile profile) {
            double prepDistance = landingPrepDistance(profile);
            return prepDistance <= 0.001D ? 0.08F : prepDistance + 0.08F + 0.35D;
        }

        /**
         * Lies flat by a quarter turn about X, face up or face down, then applies the interpolated
         * roll.
         */
        private Quaternionf groundedRotation(float partialTick) {
            return groundedRotation(partialTick, this.landingFace < 0 ? -1 : 1);
        }

        private Quaternionf groundedRotation(float partialTick, int face) {
            float flatPitch = face < 0 ? (-Mth.HALF_PI) : Mth.HALF_PI;
            Quaternionf rotation = new Quaternionf().rotationX(flatPitch);
            rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            return rotation;
        }

        /**
         * Once flattening begins, picks the grounded face closest to the current rotation and
         * keeps it until flattening falls back to zero. It then slerps toward that face by a
         * smoothstep of the flatten amount, so the leaf lands on the side it was already showing.
         */
        private Quaternionf blendTowardGroundedRotation(Quaternionf airborneRotation, float partialTick, float landingFlatten) {
            if (landingFlatten <= 0.001F) {
                this.landingFace = 0;
                return airborneRotation;
            }

            if (this.landingFace == 0) {
                Quaternionf firstFace = groundedRotation(partialTick, 1);
                Quaternionf secondFace = groundedRotation(partialTick, -1);
                this.landingFace = quaternionCloseness(airborneRotation, secondFace) > quaternionCloseness(airborneRotation, firstFace)
                    ? -1
                    : 1;
            }

            float blend = landingFlatten * landingFlatten * (3.0F - 2.0F * landingFlatten);
            return airborneRotation.slerp(groundedRotation(partialTick), blend);
        }

        /**
         * The absolute dot product of two quaternions, which is the same for both signs of the
         * same rotation.
         */
        private static float quaternionCloseness(Quaternionf left, Quaternionf right) {
            return Math.abs(left.x * right.x + left.y * right.y + left.z * right.z + left.w * right.w);
        }

        /**
         * With interaction on, player pushes, landing puffs and wind waves move the leaf, which
         * follows the surface height. It starts falling again over a drop of more than 0.16 or
         * where support disappears, and turns floating on water. Without interaction, the leaf
         * slides to a stop. Either way it shrinks and is removed after rest plus fade ticks.
         */
        private void tickGrounded(ExperimentalConfig config) {
            this.settledTicks++;
            this.yd = 0.0D;

            if (config.fallingLeavesInteractiveEnabled) {
                applySettledPlayerPush(config);
                applySettledLandingPuff(config);
                applySettledWindWave(config);
                double nextX = this.x + this.xd;
                double nextZ = this.z + this.zd;
                Surface surface = surfaceBelow(nextX, this.surfaceY + 0.08D, nextZ);
                if (surface == null) {
                    resumeFallingFromLedge(nextX, nextZ, config);
                    return;
                }
                double targetSurfaceY = settledSurfaceY(surface);
                // 0.16 is the LEDGE_DROP_THRESHOLD value: a surface that far below counts as a
                // ledge to fall from.
                if (targetSurfaceY < this.surfaceY - 0.16F) {
                    resumeFallingFromLedge(nextX, nextZ, config);
                    return;
                }
                // The resting height eases 35 percent per tick toward the probed surface,
                // smoothing small steps.
                this.surfaceY += (targetSurfaceY - this.surfaceY) * 0.35D;
                if (surface.water()) {
                    this.state = 2;
                }
                setPos(nextX, this.surfaceY, nextZ);
                applySettledFriction(config, this.state == 2);
            } else {
                this.xd *= 0.35D;
                this.zd *= 0.35D;
                setPos(this.x + this.xd, this.surfaceY, this.z + this.zd);
            }
            this.roll += this.spinMomentum;
            this.spinMomentum *= config.fallingLeavesInteractiveEnabled ? settledRotationRetention(config) : 0.88F;

            // Floating leaves use the water rest time, grounded ones the ground rest time.
            int rest = this.state == 2 ? Math.max(0, this.waterRestTicks) : this.groundRestTicks;
            if (this.settledTicks >= rest + this.groundFadeTicks) {
                remove();
                return;
            }
            this.quadSize = this.baseSize * settledFade(this.settledTicks, rest, this.groundFadeTicks);
            setAlpha(1.0F);
        }

        /**
         * Pushes a settled or floating leaf away from the closest contact body near the player,
         * blended with that body's movement. Water contacts push 1.45 times harder, and faster
         * bodies push harder up to a limit. The push also adds random spin, and the speed is then
         * capped.
         */
        private void applySettledPlayerPush(ExperimentalConfig config) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.player == null) {
                return;
            }

            LocalPlayer player = minecraft.player;
            double radius = Mth.clamp(config.leafLitterReactionRadius, 0.2D, 4.0D);
            double leafSurfaceY = this.state == 2 ? this.surfaceY - 0.03F : this.surfaceY - 0.026F;
            InteractiveContactBody.Contact contact = InteractiveContactBody.closestContact(
                player,
                config,
                this.x,
                this.z,
                leafSurfaceY,
                0.45D,
                radius,
                1.25D,
                this.state == 2,
                0.62D
            );
            if (contact == null) {
                return;
            }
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
            if (moveSpeed > 0.0001D) {
                // The away direction, weighted 0.62, is added to the movement direction and the
                // sum normalised, so the leaf is swept ahead of the moving body rather than
                // straight away.
                directionX = directionX * 0.62D + moveX / moveSpeed;
                directionZ = directionZ * 0.62D + moveZ / moveSpeed;
                double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
                if (directionLength > 0.0001D) {
                    directionX /= directionLength;
                    directionZ /= directionLength;
                }
            }
            double proximity = contact.proximity();
            double pushMultiplier = contact.waterInteraction() ? 1.45D : 1.0D;
            // Push strength is clamped to 0..0.22 and scaled by proximity and by 0.55 plus
            // movement (up to 1.4 more).
            double strength = Mth.clamp(config.leafLitterPushStrength, 0.0D, 0.22D)
                    * proximity
                    * (0.55D + Math.min(1.4D, moveSpeed * 7.0D))
                    * pushMultiplier
                    * contact.pushMultiplier();
            this.xd += directionX * strength;
            this.zd += directionZ * strength;
            this.spinMomentum += randomCentered(this.leafRandom, (float)(strength * 7.5D));
            capSettledVelocity();
        }

        /**
         * The wind wave pushes at 42 percent of the litter push strength, and only 62 percent of
         * that on water.
         */
        private void applySettledWindWave(ExperimentalConfig config) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.player == null) {
                return;
            }

            InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(minecraft.player, config, this.x, this.surfaceY, this.z);
            if (wave == null) {
                return;
            }

            double waterScale = this.state == 2 ? 0.62D : 1.0D;
            double strength = Mth.clamp(config.leafLitterPushStrength, 0.0D, 0.22D) * wave.strength() * 0.42D * waterScale;
            this.xd += wave.directionX() * strength;
            this.zd += wave.directionZ() * strength;
            this.spinMomentum += randomCentered(this.leafRandom, (float)(strength * 5.5D));
            capSettledVelocity();
        }

        /**
         * Only for handoff leaves settled on the ground: a player landing nearby kicks the leaf
         * outward with a strong push and records a landing sound. A contact almost exactly on the
         * leaf gives a random direction.
         */
        private void applySettledLandingPuff(ExperimentalConfig config) {
            Minecraft minecraft = Minecraft.getInstance();
            if (!this.leafLitterHandoff || minecraft == null || minecraft.player == null || this.state != 1) {
                return;
            }

            double radius = Mth.clamp(config.leafLitterReactionRadius, 0.2D, 4.0D);
            double leafSurfaceY = this.surfaceY - 0.026F;
            InteractiveContactBody.LandingContact contact = InteractiveContactBody.landingContact(
                minecraft.player,
                config,
                this.x,
                this.z,
                leafSurfaceY,
                radius / 0.75D
            );
            if (contact == null) {
                return;
            }

            double directionX = contact.dx() / contact.distance();
            double directionZ = contact.dz() / contact.distance();
            if (contact.distance() < 0.025D) {
                float angle = this.leafRandom.nextFloat() * (float)(Math.PI * 2.0D);
                directionX = Math.cos(angle);
                directionZ = Math.sin(angle);
            }

            double strength = Mth.clamp(config.leafLitterPushStrength, 0.0D, 0.22D)
                    * contact.proximity()
                    * contact.strength()
                    * 2.45D;
            this.xd += directionX * strength;
            this.zd += directionZ * strength;
            this.spinMomentum += randomCentered(this.leafRandom, (float)(strength * 8.5D));
            LeafLitterSoundController.recordLanding(
                this.x,
                this.surfaceY,
                this.z,
                contact.proximity() * contact.strength() * 0.85D
            );
            capSettledVelocity();
        }

        /**
         * Floating leaves drift, bob and spin on the water surface. When the next position leaves
         * water, they stay put and slow down. They are removed after the water rest plus fade
         * ticks.
         */
        private void tickFloating(ExperimentalConfig config) {
            this.settledTicks++;
            if (config.fallingLeavesInteractiveEnabled) {
                applySettledPlayerPush(config);
                applySettledWindWave(config);
            }

            double waterDrift = Mth.clamp(config.fallingLeavesWaterDrift, 0.0D, 0.1D);
            double sideDrift = Mth.sin(this.age * 0.075F + this.phase) * waterDrift;
            double forwardDrift = waterDrift * (0.25D + 0.18D * Mth.cos(this.age * 0.051F + this.phase));
            this.xd += (this.directionX * forwardDrift + this.sideX * sideDrift - this.xd) * 0.06D;
            this.zd += (this.directionZ * forwardDrift + this.sideZ * sideDrift - this.zd) * 0.06D;
            if (config.fallingLeavesInteractiveEnabled) {
                applySettledFriction(config, true);
            } else {
                this.xd *= 0.992D;
                this.zd *= 0.992D;
            }

            double nextX = this.x + this.xd;
            double nextZ = this.z + this.zd;
            Surface surface = surfaceBelow(nextX, this.surfaceY + 0.08D, nextZ);
            if (surface != null && surface.water()) {
                this.surfaceY += (surface.y() - this.surfaceY) * 0.18D;
            } else {
                this.xd *= 0.45D;
                this.zd *= 0.45D;
                nextX = this.x;
                nextZ = this.z;
            }

            double bob = Mth.clamp(config.fallingLeavesWaterBob, 0.0D, 0.2D);
            double bobWave = (Math.sin(this.age * 0.12F + this.phase) + 1.0D) * 0.5D;
            setPos(nextX, this.surfaceY + bobWave * bob, nextZ);
            this.roll += this.spinMomentum + Mth.sin(this.age * 0.09F + this.phase) * 0.007F;
            // With interaction on, spin keeps at least 92 percent per tick even if rotation
            // friction is set higher.
            this.spinMomentum *= config.fallingLeavesInteractiveEnabled ? Math.max(0.92F, settledRotationRetention(config)) : 0.94F;

            int rest = Math.max(0, this.waterRestTicks);
            if (this.settledTicks >= rest + this.groundFadeTicks) {
                remove();
                return;
            }
            this.quadSize = this.baseSize * settledFade(this.settledTicks, rest, this.groundFadeTicks);
            setAlpha(1.0F);
        }

        /**
         * Returns a settled leaf to falling, clearing any push and landing face, with a downward
         * speed of at least 55 percent of the fall speed (and 0.01) so it leaves the surface at
         * once. The default profile clamp gives at least 0.018 * 0.55 = 0.0099, raised to 0.01.
         */
        private void resumeFallingFromLedge(double nextX, double nextZ, ExperimentalConfig config) {
            this.state = 0;
            this.landingFace = 0;
            this.settledTicks = 0;
            this.airbornePushX = 0.0D;
            this.airbornePushY = 0.0D;
            this.airbornePushZ = 0.0D;
            ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
            double fallScale = fallingWeatherMovementScale(
                config,
                config == null ? 1.0D : config.fallingLeavesWeatherFallSpeedMultiplier
            );
            double fallSpeed = Math.max(0.018D, Mth.clamp(profile.fallSpeed, 0.01D, 0.22D) * fallScale);
            this.yd = Math.min(this.yd, -Math.max(0.01D, fallSpeed * 0.55D));
            setPos(nextX, this.surfaceY + this.yd, nextZ);
            this.spinMomentum += randomCentered(this.leafRandom, 0.025F);
            syncWorldFallingOrbit(config, profile);
            this.quadSize = this.baseSize;
            setAlpha(1.0F);
        }

        /**
         * Resets the orbit offset to where the orbit currently is, so the first falling tick after
         * a ledge does not jump by a whole offset.
         */
        private void syncWorldFallingOrbit(ExperimentalConfig config, ExperimentalConfig.FallingLeafSourceProfile profile) {
            if (!this.worldFallingStyle) {
                return;
            }

            double flutterScale = fallingWeatherMovementScale(
                config,
                config == null ? 1.0D : config.fallingLeavesWeatherFlutterMultiplier
            );
            double worldSwaySpeed = Mth.clamp(profile.worldSwaySpeed, 0.1D, 4.0D) * flutterScale;
            double radiusScale = fallingWeatherMovementScale(
                config,
                config == null ? 1.0D : config.fallingLeavesWeatherCircleRadiusMultiplier
            );
            double orbitRadius = fallingWorldOrbitRadius(profile) * radiusScale;
            double circlePhase = this.age * 0.07D * worldSwaySpeed * this.worldOrbitDirection + this.worldSwayPhase;
            double sideOffset = Math.sin(circlePhase) * orbitRadius;
            double forwardOffset = Math.cos(circlePhase) * orbitRadius * 0.65D;
            this.worldOrbitOffsetX = this.directionX * forwardOffset + this.sideX * sideOffset;
            this.worldOrbitOffsetZ = this.directionZ * forwardOffset + this.sideZ * sideOffset;
        }

        private boolean isBodyOnSameLevel(InteractiveContactBody body) {
            double leafSurfaceY = this.state == 2 ? this.surfaceY - 0.03F : this.surfaceY - 0.026F;
            return body.isNearLevel(leafSurfaceY, 0.45D);
        }

        /**
         * Ground friction is the litter friction minus 0.07, clamped to 0.62..0.92; water friction
         * is clamped to 0.80..0.999. Components below 0.0008 stop completely.
         */
        private void applySettledFriction(ExperimentalConfig config, boolean waterSurface) {
            double friction = waterSurface
                ? Mth.clamp(config.leafLitterWaterFriction, 0.80D, 0.999D)
                : Mth.clamp(config.leafLitterFriction - 0.07D, 0.62D, 0.92D);
            this.xd *= friction;
            this.zd *= friction;
            if (Math.abs(this.xd) < 0.0008D) {
                this.xd = 0.0D;
            }
            if (Math.abs(this.zd) < 0.0008D) {
                this.zd = 0.0D;
            }
        }

        private float settledRotationRetention(ExperimentalConfig config) {
            return (float)(1.0D - Mth.clamp(config.leafLitterRotationFriction, 0.0D, 0.75D));
        }

        /**
         * Caps the settled speed at 0.16 on ground and 0.18 on water.
         */
        private void capSettledVelocity() {
            double speed = horizontalSpeed(this.xd, this.zd);
            double cap = this.state == 2 ? 0.18D : 0.16D;
            if (speed > cap) {
                double scale = cap / speed;
                this.xd *= scale;
                this.zd *= scale;
            }
        }

        /**
         * A handoff leaf with litter data first tries to become a leaf litter particle. On success
         * it splashes or records the landing, clears its reservation flag so remove does not
         * release the reservation now held by the litter particle, and removes itself. Otherwise
         * it settles as ground or water, keeping 8 or 30 percent of its horizontal speed and some
         * spin, and splashes on water.
         */
        private void settle(double x, double z, Surface surface, ExperimentalConfig config) {
            double impactVerticalSpeed = this.yd;
            double impactHorizontalSpeed = horizontalSpeed(this.xd, this.zd);
            if (this.leafLitterReturnData != null) {
                this.surfaceY = settledSurfaceY(surface);
                if (LeafLitterParticle.spawnReturnedFromFalling(this.level, x, surface.y(), z, this.leafLitterReturnData)) {
                    if (surface.water()) {
                        this.level.addParticle(BloomMod.WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE, x, this.surfaceY + 0.006D, z, 0.0D, 0.0D, 0.0D);
                        playWaterImpactSound();
                    } else {
                        LeafLitterSoundController.recordLanding(
                            x,
                            this.surfaceY,
                            z,
                            Math.abs(impactVerticalSpeed) * 8.0D + impactHorizontalSpeed * 4.0D
                        );
                    }
                    this.leafLitterReservationActive = false;
                    remove();
                    return;
                }
            }

            this.state = surface.water() ? 2 : 1;
            this.settledTicks = 0;
            this.surfaceY = settledSurfaceY(surface);
            this.xd *= surface.water() ? 0.30D : 0.08D;
            this.zd *= surface.water() ? 0.30D : 0.08D;
            this.yd = 0.0D;
            this.spinMomentum *= surface.water() ? 0.45F : 0.18F;
            setPos(x, this.surfaceY, z);
            if (surface.water()) {
                this.level.addParticle(BloomMod.WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE, this.x, this.surfaceY + 0.006D, this.z, 0.0D, 0.0D, 0.0D);
                playWaterImpactSound();
            } else if (this.leafLitterHandoff) {
                LeafLitterSoundController.recordLanding(
                    this.x,
                    this.surfaceY,
                    this.z,
                    Math.abs(impactVerticalSpeed) * 8.0D + impactHorizontalSpeed * 4.0D
                );
            }
            this.quadSize = this.baseSize * settledFade(0, surface.water() ? this.waterRestTicks : this.groundRestTicks, this.groundFadeTicks);
            setAlpha(1.0F);
        }

        /**
         * Handoff leaves on solid ground rest the landing offset above the surface; every other
         * case uses the surface height, or the current y without a surface.
         */
        private double settledSurfaceY(Surface surface) {
            if (surface != null && !surface.water() && this.leafLitterHandoff) {
                return surface.y() + this.leafLitterLandingOffset;
            }
            return surface == null ? this.y : surface.y();
        }

        /**
         * Volume 0.14 to 0.22 times the scale, pitch 0.92 to 1.08. Nothing plays when the sound is
         * off, scaled to zero, or refused by ShineSoundInterop for the leaf litter or falling leaf
         * feature.
         */
        private void playWaterImpactSound() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (config == null || !config.fallingLeavesWaterSoundEnabled) {
                return;
            }
            float volumeScale = (float)Mth.clamp(config.fallingLeavesWaterSoundVolume, 0.0D, 2.0D);
            if (volumeScale <= 0.0F) {
                return;
            }

            float volume = (0.14F + this.leafRandom.nextFloat() * 0.08F) * volumeScale;
            float pitch = 0.92F + this.leafRandom.nextFloat() * 0.16F;
            if (!ShineSoundInterop.allowsPlayback(
                this.leafLitterHandoff ? ShineFeatures.LEAF_LITTER : ShineFeatures.FALLING_LEAVES,
                this.level,
                this.x,
                this.surfaceY,
                this.z,
                BloomMod.FALLING_LEAF_WATER_SOUND
            )) {
                return;
            }
            this.level.playLocalSound(this.x, this.surfaceY, this.z, BloomMod.FALLING_LEAF_WATER_SOUND, SoundSource.BLOCKS, volume, pitch, false);
        }

        private Surface surfaceBelow(double x, double y, double z) {
            return surfaceBelow(x, y, z, 0.08F);
        }

        /**
         * Scans one column downward from about 0.18 above y to at least 0.08, or the search
         * distance, below it, plus one block. Water of any kind returns the fluid top plus 0.03 as
         * water. The first solid support returns the top of its collision shape plus 0.026, with
         * mud using a full block height. Air and leaves are passed through.
         */
        private Surface surfaceBelow(double x, double y, double z, double searchDistance) {
            int blockX = Mth.floor(x);
            int blockZ = Mth.floor(z);
            int startY = Mth.floor(y + 0.18D);
            int endY = Mth.floor(y - Math.max(0.08F, searchDistance)) - 1;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY, blockZ);
            for (int supportY = startY; supportY >= endY; supportY--) {
                mutable.set(blockX, supportY, blockZ);
                BlockState support = this.level.getBlockState(mutable);
                if (isWater(support)) {
                    return new Surface(mutable.getY() + support.getFluidState().getHeight(this.level, mutable) + 0.03F, true);
                }
                if (this.isSolidSupportBlock(support, mutable)) {
                    VoxelShape shape = support.getCollisionShape(this.level, mutable);
                    // Mud has a lowered collision box, so leaves rest on its visual top instead.
                    double supportHeight = support.is(Blocks.MUD) ? 1.0D : shape.max(Direction.Axis.Y);
                    return new Surface(mutable.getY() + supportHeight + 0.026F, false);
                }
            }
            return null;
        }

        /**
         * Water, air, leaves and replaceable blocks can be occupied. Any other fluid cannot. A
         * solid block can only when its collision shape is empty or no higher than 0.16, the
         * LOW_DECORATION_COLLISION_HEIGHT value.
         */
        private boolean canOccupy(double x, double y, double z) {
            BlockPos pos = BlockPos.containing(x, y, z);
            BlockState state = this.level.getBlockState(pos);
            if (!isWater(state) && !state.isAir() && !state.is(BlockTags.LEAVES) && !state.canBeReplaced()) {
                if (!state.getFluidState().isEmpty()) {
                    return false;
                }
                VoxelShape shape = state.getCollisionShape(this.level, pos);
                return shape.isEmpty() || shape.max(Direction.Axis.Y) <= 0.16D;
            }
            return true;
        }

        /**
         * Support must be a non-air, non-leaf block without fluid whose collision shape reaches
         * above 0.01.
         */
        private boolean isSolidSupportBlock(BlockState state, BlockPos pos) {
            if (!state.isAir() && !state.is(BlockTags.LEAVES) && state.getFluidState().isEmpty()) {
                VoxelShape shape = state.getCollisionShape(this.level, pos);
                return !shape.isEmpty() && shape.max(Direction.Axis.Y) > 0.01D;
            }
            return false;
        }

        private static boolean isWater(BlockState state) {
            return state.getFluidState().is(FluidTags.WATER);
        }

        private static double horizontalSpeed(double x, double z) {
            return Math.sqrt(x * x + z * z);
        }

        private void applyColor(int packedColor) {
            // Bit 24 marks a color that was chosen explicitly and must not be replaced.
            boolean explicitColor = (packedColor & 0x01000000) != 0;
            int rgb = packedColor & 0x00FFFFFF;
            // Texture-preserving leaves stay untinted unless the colour is explicit, including
            // negative packed values from a negative velocity.
            if (this.preserveTextureColor && !explicitColor && (packedColor < 0 || rgb == 0 || rgb == 0x00FFFFFF)) {
                this.setColor(1.0F, 1.0F, 1.0F);
                return;
            }
            if (!explicitColor && (rgb == 0 || rgb == 0x00FFFFFF)) {
                rgb = 0x58AD45;
            }
            float red = ((rgb >> 16) & 0xFF) / 255.0F;
            float green = ((rgb >> 8) & 0xFF) / 255.0F;
            float blue = (rgb & 0xFF) / 255.0F;
            this.setColor(red, green, blue);
        }

        /**
         * Uniform whole tick count between the configured seconds. The defaults of 5 and 10
         * seconds give 100 to 200 ticks inclusive; the maximum is never below the minimum.
         */
        private static int randomRestTicks(ExperimentalConfig config, RandomSource random) {
            double minSeconds = config == null ? 5.0D : Mth.clamp(config.fallingLeavesGroundMinSeconds, 0.0D, 30.0D);
            double maxSeconds = config == null ? 10.0D
                    : Mth.clamp(config.fallingLeavesGroundMaxSeconds, minSeconds, 30.0D);
            int minTicks = Math.max(0, Mth.floor(minSeconds * 20.0D));
            int maxTicks = Math.max(minTicks, Mth.floor(maxSeconds * 20.0D));
            return minTicks + (maxTicks == minTicks ? 0 : random.nextInt(maxTicks - minTicks + 1));
        }

        /**
         * Default 2 seconds, 40 ticks, and never less than one tick, since it divides in
         * settledFade.
         */
        private static int fadeTicks(ExperimentalConfig config) {
            double seconds = config == null ? 2.0D : Mth.clamp(config.fallingLeavesFadeSeconds, 0.25D, 10.0D);
            return Math.max(1, Mth.floor(seconds * 20.0D));
        }

        private static int waterRestTicks(ExperimentalConfig config) {
            double seconds = config == null ? 12.0D : Mth.clamp(config.fallingLeavesWaterFloatSeconds, 0.0D, 60.0D);
            return Math.max(0, Mth.floor(seconds * 20.0D));
        }

        /**
         * A base time with plus or minus 20 percent jitter: the default 4 seconds is 80 ticks,
         * jitter 16, so 64 to 96 ticks.
         */
        private static int stormSwirlLifetimeTicks(ExperimentalConfig config, RandomSource random) {
            double seconds = config == null ? 4.0D : Mth.clamp(config.fallingLeavesStormSwirlLifetimeSeconds, 1.0D, 12.0D);
            int baseTicks = Math.max(1, Mth.floor(seconds * 20.0D));
            int jitter = Math.max(1, baseTicks / 5);
            return Math.max(1, baseTicks - jitter + random.nextInt(jitter * 2 + 1));
        }

        /**
         * Blends from 1 toward the clamped multiplier by the weather amount: at half rain with a
         * multiplier of 2 the scale is 1.5. Without a config it returns 1.
         */
        private double fallingWeatherMovementScale(ExperimentalConfig config, double multiplier) {
            if (config == null) {
                return 1.0D;
            }
            double weather = WorldAmbienceParticle.fallingLeafWeatherAmount(this.level);
            double clamped = Mth.clamp(multiplier, 0.0D, 8.0D);
            return Mth.lerp(weather, 1.0D, clamped);
        }

        /**
         * Without a config, a profile is built from global defaults and this source's default
         * world style chance.
         */
        private ExperimentalConfig.FallingLeafSourceProfile sourceProfile(ExperimentalConfig config) {
            return config == null
                    ? ExperimentalConfig.FallingLeafSourceProfile.fromGlobal(null, source.defaultWorldStyleChance)
                    : config.fallingLeafSourceProfile(source.key);
        }

        private static double worldStyleChance(ExperimentalConfig.FallingLeafSourceProfile profile) {
            return profile == null ? 0.50D : Mth.clamp(profile.worldStyleChance, 0.0D, 1.0D);
        }

        /**
         * Mode 0 forces the world style, mode 1 the billboard, and mode 2 (the default) rolls
         * against the profile's chance.
         */
        private static boolean chooseWorldFallingStyle(ExperimentalConfig config, ExperimentalConfig.FallingLeafSourceProfile profile, RandomSource random) {
            int mode = config == null ? 2 : Mth.clamp(config.fallingLeavesRenderStyle, 0, 2);
            if (mode == 0) {
                return true;
            }
            if (mode == 1) {
                return false;
            }
            return random.nextDouble() < worldStyleChance(profile);
        }

        private static double fallingStormSwirlStrength(ExperimentalConfig config) {
            if (config != null && config.fallingLeavesStormSwirlEnabled) {
                return Mth.clamp(config.fallingLeavesStormSwirlStrength, 0.0D, 2.0D);
            }
            return 0.0D;
        }

        private static double fallingStormLooseHorizontal(ExperimentalConfig config) {
            return config == null ? 0.14D : Mth.clamp(config.fallingLeavesStormLooseHorizontal, 0.0D, 0.3D);
        }

        private static double fallingStormLooseVertical(ExperimentalConfig config) {
            return config == null ? 0.13D : Mth.clamp(config.fallingLeavesStormLooseVertical, 0.0D, 0.3D);
        }

        private static double fallingStormLooseFrequency(ExperimentalConfig config) {
            return config == null ? 1.0D : Mth.clamp(config.fallingLeavesStormLooseFrequency, 0.1D, 3.0D);
        }

        private static double fallingStormLooseFall(ExperimentalConfig config) {
            return config == null ? 0.035D : Mth.clamp(config.fallingLeavesStormLooseFall, 0.0D, 0.2D);
        }

        /**
         * The orbit radius, clamped to 0..8, or 2.25 without a profile.
         */
        private static double fallingWorldOrbitRadius(ExperimentalConfig.FallingLeafSourceProfile profile) {
            return profile == null ? 2.25D : Mth.clamp(profile.circleSize, 0.0D, 8.0D);
        }

        /**
         * 1 during the rest time, then a smoothstep shrink to 0 over the fade ticks.
         */
        private static float settledFade(int ticks, int restTicks, int fadeTicks) {
            if (ticks <= restTicks) {
                return 1.0F;
            }
            float progress = Mth.clamp((float) (ticks - restTicks) / Math.max(1, fadeTicks), 0.0F, 1.0F);
            float eased = progress * progress * (3.0F - 2.0F * progress);
            return 1.0F - eased;
        }
    }

    /**
     * A short flat ripple animation played on the water surface when a falling leaf lands there.
     * It is listed in ACTIVE_LATE_LEAVES so it draws in the leaf late pass, but it does not count
     * as a leaf.
     */
    private static final class LeafWaterSplashParticle extends ImportedParticle {
        private final float baseSize;
        private final float playbackSpeed;

        LeafWaterSplashParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, RandomSource random) {
            // Size and playback speed come from the config; the particle stays out of activeCount.
            super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites, splashSize(), splashLifetime(), false);
            ACTIVE_LATE_LEAVES.add(this);
            this.hasPhysics = false;
            this.friction = 1.0F;
            // Size varies from 92 to 108 percent of the configured size.
            this.baseSize = quadSize * (0.92F + random.nextFloat() * 0.16F);
            this.quadSize = this.baseSize;
            this.playbackSpeed = splashSpeed();
            this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.oRoll = this.roll;
            this.setAlpha(1.0F);
            this.setColor(0.92F, 0.98F, 1.0F);
            this.setSprite(this.sprites.get(0, 15));
        }

        @Override
        public void tick() {
            if (!super.tickAge()) {
                return;
            }
            // The 16 frames are stepped by age times playback speed and held on the last frame. At
            // speed 1 the lifetime is 17 ticks, so frame 15 shows for two ticks.
            int frame = Mth.clamp(Mth.floor((float) this.age * this.playbackSpeed), 0, 15);
            this.setSprite(this.sprites.get(frame, 15));
            // Fades out over the last four ticks.
            float fade = Mth.clamp((float) (this.lifetime - this.age) / 4.0F, 0.0F, 1.0F);
            this.setAlpha(fade);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return LEAF_DEPTH_LAYER;
        }

        /**
         * Drawn flat on the water, a quarter turn about X plus the interpolated roll, and only in
         * the leaf late pass.
         */
        @Override
        public void extract(QuadParticleRenderState quadParticleRenderState, Camera camera, float partialTick) {
            if (!renderingLeavesLate) {
                return;
            }
            Quaternionf rotation = new Quaternionf().rotationX((float) (Math.PI / 2.0D));
            rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            Vec3 camPos = camera.position();
            float lerpX = (float)(Mth.lerp((double)partialTick, this.xo, this.x) - camPos.x());
            float lerpY = (float)(Mth.lerp((double)partialTick, this.yo, this.y) - camPos.y());
            float lerpZ = (float)(Mth.lerp((double)partialTick, this.zo, this.z) - camPos.z());
            this.extractRotatedQuad(quadParticleRenderState, rotation, lerpX, lerpY, lerpZ, partialTick);
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.1D, this.z));
        }

        /**
         * Takes itself out of the late list on every call, since splashes have no count guard.
         */
        @Override
        public void remove() {
            ACTIVE_LATE_LEAVES.remove(this);
            super.remove();
        }

        private static float splashSize() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            double value = config == null ? 0.30D : Mth.clamp(config.fallingLeavesSplashSize, 0.05D, 2.00D);
            return (float) value;
        }

        private static float splashSpeed() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            double value = config == null ? 1.0D : Mth.clamp(config.fallingLeavesSplashSpeed, 0.25D, 4.0D);
            return (float) value;
        }

        /**
         * 17 ticks at speed 1, shorter at higher speeds, but never under four ticks.
         */
        private static int splashLifetime() {
            return Math.max(4, Mth.ceil(17.0F / splashSpeed()));
        }
    }

    /**
     * A leaf thrown by a gust: it accelerates along the gust, fluttering less the straighter the
     * gust, then slows and spreads sideways and vertically toward the end. It grows in over 7
     * ticks and narrows out over the last 24. It is tracked in ACTIVE_LATE_LEAVES and draws only
     * in the leaf late pass.
     */
    private static final class LeafGustParticle extends ImportedParticle {
        private static final float APPEAR_TICKS = 7.0F;
        private static final float DISAPPEAR_TICKS = 24.0F;

        private final RandomSource leafRandom;
        private final float baseSize;
        private final float phase;
        private final float speedPhase;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final float speed;
        private final float speedVariance;
        private final float straightness;
        private final float endDispersion;
        private final float endSideDrift;
        private final float endVerticalDrift;
        private boolean countedLeafActive = true;
        private float spinMomentum;
        private float spinFlutter;

        LeafGustParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, RandomSource random) {
            // 92 percent of the passive leaf size, a lifetime of 48 to 52 ticks, counted against
            // the import cap.
            super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites, leafSize(random) * 0.92F, 48 + random.nextInt(5));
            activeLeafCount++;
            ACTIVE_LATE_LEAVES.add(this);
            this.leafRandom = random;
            this.hasPhysics = false;
            this.friction = 1.0F;
            this.baseSize = this.quadSize;
            this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.speedPhase = random.nextFloat() * (float) (Math.PI * 2.0D);

            float length = (float) Math.sqrt(xSpeed * xSpeed + zSpeed * zSpeed);
            if (length > 0.0001F) {
                this.directionX = (float) xSpeed / length;
                this.directionZ = (float) zSpeed / length;
            } else {
                this.directionX = 1.0F;
                this.directionZ = 0.0F;
            }
            this.sideX = -this.directionZ;
            this.sideZ = this.directionX;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // The burst speed is the larger of the spawn speed and the configured burst speed,
            // clamped to 0..18. Without a config it is the spawn speed, but at least 1.
            this.speed = config == null ? Math.max(1.0F, length) : Mth.clamp(Math.max(length, (float) config.leafGustBurstSpeed), 0.0F, 18.0F);
            this.speedVariance = 0.86F + random.nextFloat() * 0.30F;
            this.straightness = config == null ? 0.94F : Mth.clamp((float) config.leafGustBurstStraightness, 0.0F, 1.0F);
            this.endDispersion = config == null ? 0.0F : Mth.clamp((float) config.leafGustBurstEndDispersion, 0.0F, 3.0F);
            // The end drifts have magnitudes of 0.35 to 1 with random signs, fixed per leaf.
            this.endSideDrift = randomSignedMagnitude(random);
            this.endVerticalDrift = randomSignedMagnitude(random);

            // The start speed follows the gust curve at progress 0, about 0.42 of the full burst;
            // turbulence adds random jitter.
            double burstSpeed = 0.038D * this.speed * this.speedVariance * gustSpeedCurve(0.0F);
            float turbulence = 1.0F - this.straightness;
            this.xd = this.directionX * burstSpeed + randomCentered(random, 0.035F * turbulence);
            this.yd = randomCentered(random, 0.020F * turbulence) - 0.002F * turbulence;
            this.zd = this.directionZ * burstSpeed + randomCentered(random, 0.035F * turbulence);

            this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.oRoll = this.roll;
            this.spinMomentum = (0.16F + random.nextFloat() * 0.52F) * (random.nextBoolean() ? 1.0F : -1.0F);
            this.spinFlutter = (0.025F + random.nextFloat() * 0.085F) * (random.nextBoolean() ? 1.0F : -1.0F);
            this.applyColor((int) Math.round(ySpeed));
            this.setAlpha(1.0F);
        }

        @Override
        public void tick() {
            if (!super.tickAge()) {
                return;
            }

            // Velocity is pulled toward the gust curve's speed along the direction, harder for
            // straighter gusts. Vertically the leaf falls gently, damped level for very straight
            // gusts, then end dispersion is applied. It moves unless blocked, and spin decays
            // toward a minimum.
            float lifeProgress = Mth.clamp((float) this.age / (float) this.lifetime, 0.0F, 1.0F);
            double burstSpeed = 0.038D * this.speed * this.speedVariance * gustSpeedCurve(lifeProgress);
            double turbulence = 1.0F - this.straightness;
            double flutter = 0.004D * turbulence;
            double flutterX = Math.sin(this.age * 0.25F + this.phase) * flutter;
            double flutterZ = Math.cos(this.age * 0.22F + this.phase) * flutter;
            // Pull strength runs from 0.16 for turbulent gusts to 0.44 for fully straight ones.
            double directionPull = 0.16D + this.straightness * 0.28D;
            this.xd += (this.directionX * burstSpeed - this.xd) * directionPull + flutterX;
            this.zd += (this.directionZ * burstSpeed - this.zd) * directionPull + flutterZ;
            double verticalFlutter = Math.sin(this.age * 0.16F + this.phase) * 0.0018D * turbulence;
            // Fully straight gusts fall at most 0.003 per tick, fully turbulent ones 0.045.
            double targetFall = -0.045D * turbulence - 0.003D * this.straightness;
            this.yd = Math.max(targetFall, this.yd - 0.0009D * turbulence + verticalFlutter);
            if (this.straightness > 0.72F) {
                this.yd += (0.0D - this.yd) * (this.straightness - 0.72F) * 0.28D;
            }
            this.applyEndDispersion(lifeProgress);

            double nextX = this.x + this.xd;
            double nextY = this.y + this.yd;
            double nextZ = this.z + this.zd;

            // Hitting a block after age 8 removes the leaf; earlier, it is removed one time in
            // three and otherwise slows and reflects.
            if (this.isBlocked(nextX, nextY, nextZ)) {
                if (this.age > 8 || this.leafRandom.nextInt(3) == 0) {
                    this.remove();
                    return;
                }
                this.xd *= 0.45D;
                this.zd *= 0.45D;
                this.yd *= -0.10D;
            } else {
                this.setPos(nextX, nextY, nextZ);
            }

            // Spin decays 1.5 percent per tick but keeps at least 0.045 radians per tick, with its
            // sign.
            this.roll += this.spinMomentum + Mth.sin(this.age * 0.17F + this.phase) * this.spinFlutter;
            this.spinMomentum *= 0.985F;
            if (Math.abs(this.spinMomentum) < 0.045F) {
                this.spinMomentum = Math.copySign(0.045F, this.spinMomentum);
            }
            this.setAlpha(1.0F);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return LEAF_DEPTH_LAYER;
        }

        /**
         * Draws only in the leaf late pass. The size follows the grow and shrink ramps, and the
         * width is encoded as 38 percent plus 62 percent of the same ramp, so the leaf looks
         * narrow while appearing or vanishing.
         */
        @Override
        public void extract(QuadParticleRenderState quadParticleRenderState, Camera camera, float partialTick) {
            if (!renderingLeavesLate) {
                return;
            }

            float originalQuadSize = this.quadSize;
            float lifecycleScale = this.lifecycleScale(partialTick);
            float directionalWidth = 0.38F + lifecycleScale * 0.62F;
            this.quadSize = WindParticleSquishEncoding.encode(this.baseSize * lifecycleScale, directionalWidth);
            super.extract(quadParticleRenderState, camera, partialTick);
            this.quadSize = originalQuadSize;
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
        }

        @Override
        public void remove() {
            if (this.countedLeafActive) {
                this.countedLeafActive = false;
                activeLeafCount = Math.max(0, activeLeafCount - 1);
                ACTIVE_LATE_LEAVES.remove(this);
            }
            super.remove();
        }

        /**
         * Speed factor over the leaf's life: it ramps up over the first 38 percent, holds, and
         * slows between 58 and 92 percent, with a small wobble. At the start it is about 0.42, at
         * full burst about 1.2, clamped to 0.34..1.22.
         */
        private float gustSpeedCurve(float lifeProgress) {
            float clamped = Mth.clamp(lifeProgress, 0.0F, 1.0F);
            float acceleration = easeInOut(clamped / 0.38F);
            float deceleration = easeInOut((clamped - 0.58F) / 0.34F);
            float burst = acceleration * (1.0F - deceleration);
            float wobble = Mth.sin(clamped * 9.0F + this.speedPhase) * 0.03F * (0.45F + burst * 0.55F);
            float baseSpeed = 0.42F + burst * 0.78F - deceleration * 0.06F + wobble;
            return Mth.clamp(baseSpeed, 0.34F, 1.22F);
        }

        /**
         * Starts at 28 percent of the life and reaches full strength at 90 percent. Sideways speed
         * along the gust's perpendicular and vertical speed are steered toward this leaf's end
         * drifts plus sine waves, scaled by the dispersion setting.
         */
        private void applyEndDispersion(float lifeProgress) {
            if (this.endDispersion <= 0.0F) {
                return;
            }
            float lifeRamp = easeInOut((lifeProgress - 0.28F) / 0.62F);
            if (lifeRamp <= 0.0F) {
                return;
            }
            double amount = this.endDispersion * lifeRamp;
            double currentSideSpeed = this.xd * this.sideX + this.zd * this.sideZ;
            double targetSideSpeed = (this.endSideDrift * 0.046D + Mth.sin(this.age * 0.19F + this.phase) * 0.018D) * amount;
            double targetVerticalSpeed = (this.endVerticalDrift * 0.056D + Mth.cos(this.age * 0.15F + this.phase) * 0.020D) * amount;
            double sideLerp = Mth.clamp(0.18D + amount * 0.07D, 0.18D, 0.46D);
            double verticalLerp = Mth.clamp(0.20D + amount * 0.08D, 0.20D, 0.50D);

            double sideCorrection = (targetSideSpeed - currentSideSpeed) * sideLerp;
            this.xd += this.sideX * sideCorrection;
            this.zd += this.sideZ * sideCorrection;
            this.yd += (targetVerticalSpeed - this.yd) * verticalLerp;
        }

        private float randomSignedMagnitude(RandomSource random) {
            return (0.35F + random.nextFloat() * 0.65F) * (random.nextBoolean() ? 1.0F : -1.0F);
        }

        /**
         * Floored at 0.001 so the encoded size never reaches zero.
         */
        private float lifecycleScale(float partialTick) {
            return Math.max(0.001F, this.appearScale(partialTick) * this.disappearScale(partialTick));
        }

        private float appearScale(float partialTick) {
            float lifeRamp = Mth.clamp(((float) this.age + partialTick) / APPEAR_TICKS, 0.0F, 1.0F);
            return easeInOut(lifeRamp);
        }

        private float disappearScale(float partialTick) {
            float remaining = (float) this.lifetime - ((float) this.age + partialTick);
            if (remaining >= DISAPPEAR_TICKS) {
                return 1.0F;
            }
            float lifeRamp = Mth.clamp(remaining / DISAPPEAR_TICKS, 0.0F, 1.0F);
            return easeInOut(lifeRamp);
        }

        private float easeInOut(float value) {
            float clamped = Mth.clamp(value, 0.0F, 1.0F);
            return clamped * clamped * (3.0F - 2.0F * clamped);
        }

        /**
         * Ignores the explicit flag bit: a packed black or white always uses the fixed fallback
         * colour.
         */
        private void applyColor(int color) {
            int rgb = color & 0x00FFFFFF;
            if (rgb == 0 || rgb == 0x00FFFFFF) {
                rgb = 0x58AD45;
            }
            float red = ((rgb >> 16) & 0xFF) / 255.0F;
            float green = ((rgb >> 8) & 0xFF) / 255.0F;
            float blue = (rgb & 0xFF) / 255.0F;
            this.setColor(red, green, blue);
        }

        /**
         * Leaf blocks never block gust leaves; any fluid and solid, non-replaceable blocks do.
         */
        private boolean isBlocked(double x, double y, double z) {
            BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
            if (state.is(BlockTags.LEAVES)) {
                return false;
            }
            return !state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced());
        }
    }

    /**
     * Thickness is the size setting times 0.24, clamped to 0.26..2.25: the default 5.5 gives 1.32,
     * then a random factor from 0.82 to 1.28.
     */
    private static float lightRayThickness(RandomSource random) {
        ExperimentalConfig initialConfig = ExperimentalConfigManager.fastConfig();
        float setting = initialConfig == null ? 5.5F : (float) initialConfig.worldAmbienceLightRaySize;
        float thin = Mth.clamp(setting * 0.24F, 0.26F, 2.25F);
        return thin * (0.82F + random.nextFloat() * 0.46F);
    }

    /**
     * The default 3.5 seconds is 70 ticks; settings are clamped to 0.5..30 seconds and rounded up.
     */
    private static int lightRayLifetimeTicks() {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double seconds = cfg == null ? 3.5D : cfg.worldAmbienceLightRayLifetimeSeconds;
        seconds = Mth.clamp(seconds, 0.5D, 30.0D);
        return Math.max(1, Mth.ceil(seconds * 20.0D));
    }

    /**
     * The default size is 16, with settings clamped to 1..128.
     */
    private static float distantLightRaySize() {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double size = cfg == null ? 16.0D : cfg.worldAmbienceDistantLightRaySize;
        return (float) Mth.clamp(size, 1.0D, 128.0D);
    }

    /**
     * The default 12.8 seconds is 256 ticks; settings are clamped to 1..60 seconds.
     */
    private static int distantLightRayLifetimeTicks() {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double seconds = cfg == null ? 12.8D : cfg.worldAmbienceDistantLightRayLifetimeSeconds;
        seconds = Mth.clamp(seconds, 1.0D, 60.0D);
        return Math.max(1, Mth.ceil(seconds * 20.0D));
    }

    /**
     * With the default strength 0.35, the base is 0.95 + 0.2975 = 1.2475; piece 0 multiplies it by
     * 1.2 to about 1.50.
     */
    private static float lensFlareSize(double pieceCode) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float strength = cfg == null ? 0.35F : (float) cfg.worldAmbienceLensFlareStrength;
        int piece = lensFlarePiece(pieceCode);
        return (0.95F + strength * 0.85F) * LENS_FLARE_SIZE_MULTIPLIERS[piece];
    }

    /**
     * Gust streaks use the gust streak size, other streaks the wind size. The base times 0.26 is
     * clamped to 0.20..0.75: the default 2.0 gives 0.52, varied by 0.85 to 1.15.
     */
    private static float windSize(RandomSource random, double velocityX, double velocityY, double velocityZ) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float directionLength = velocityLength(velocityX, velocityY, velocityZ);
        float base = cfg == null ? 2.00F : isLeafGustWind(directionLength)
                ? (float) cfg.leafGustBurstWindStreakSize
                : (float) cfg.worldAmbienceWindSize;
        return Mth.clamp(base * 0.26F, 0.20F, 0.75F) * (0.85F + random.nextFloat() * 0.30F);
    }

    private static float velocityLength(double velocityX, double velocityY, double velocityZ) {
        return (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
    }

    /**
     * A velocity longer than 1.25 marks a streak spawned for a leaf gust.
     */
    private static boolean isLeafGustWind(float velocityLength) {
        return velocityLength > 1.25F;
    }

    /**
     * Gust streaks move 0.05 per unit of velocity length, clamped to 0.20..18: a length of 4 gives
     * 0.2 blocks per tick. Other streaks move 0.05 times the wind density, at least 0.20.
     */
    private static float windMovementSpeed(ExperimentalConfig cfg, float directionLength) {
        if (isLeafGustWind(directionLength)) {
            return 0.05F * Mth.clamp(directionLength, 0.20F, 18.0F);
        }
        float speedScale = cfg == null ? 1.0F : Math.max(0.20F, (float) cfg.worldAmbienceWindDensity);
        return 0.05F * speedScale;
    }

    private static float windAspect(float quadSize, RandomSource random) {
        // Quad width is quadSize*2; stretch the streak toward a random target width.
        float targetWidth = (5.3333335F + random.nextFloat() * 30.0F) * 0.5F;
        // Half of a random target from 5.33 to 35.33 gives 2.67 to 17.67. A quad size of 0.5 is 1
        // wide, so a target of 10 gives an aspect of 10, clamped to 2..16.
        return Mth.clamp(targetWidth / Math.max(0.05F, quadSize * 2.0F), 2.0F, 16.0F);
    }

    /**
     * The configured size (default 0.35) times 0.70 to 1.35.
     */
    private static float fireflySize(RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float base = cfg == null ? 0.35F : (float) cfg.worldAmbienceFireflySize;
        return base * (0.70F + random.nextFloat() * 0.65F);
    }

    /**
     * The biome profile size at the spawn point, clamped to 0.01..1, times 0.78 to 1.22.
     */
    private static float pollenSize(ClientLevel level, double x, double y, double z, RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        ExperimentalConfig.WorldAmbiencePollenProfile profile = pollenProfile(cfg, level, x, y, z);
        float base = (float) profile.size;
        return Mth.clamp(base, 0.01F, 1.0F) * (0.78F + random.nextFloat() * 0.44F);
    }

    /**
     * The biome profile size, clamped to 0.05..3, times 0.82 to 1.18.
     */
    private static float butterflySize(ClientLevel level, double x, double y, double z, RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        ExperimentalConfig.WorldAmbienceButterflyProfile profile = butterflyProfile(cfg, level, x, y, z);
        float base = (float) profile.size;
        return Mth.clamp(base, 0.05F, 3.0F) * (0.82F + random.nextFloat() * 0.36F);
    }

    /**
     * Flock geese vary only 4 percent either way, so a flock looks uniform.
     */
    private static float gooseSize(RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float base = cfg == null ? 1.10F : (float) Mth.clamp(cfg.worldAmbienceGooseFlockSize, 0.20D, 5.0D);
        return base * (0.96F + random.nextFloat() * 0.08F);
    }

    /**
     * The defaults of 20 seconds and 24 fade ticks give 400 + 48 = 448 ticks; never under 20.
     */
    private static int gooseLifetime() {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double flightSeconds = cfg == null ? 20.0D : Mth.clamp(cfg.worldAmbienceGooseFlockFlightSeconds, 2.0D, 120.0D);
        double fadeTicks = gooseFadeTicks(cfg);
        return Math.max(20, Mth.ceil(flightSeconds * 20.0D + fadeTicks * 2.0D));
    }

    /**
     * The default 4 seconds is 80 ticks, randomised to 68..92; never under 20.
     */
    private static int butterflyLifetime(RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        double seconds = cfg == null ? 4.0D : Mth.clamp(cfg.worldAmbienceButterflyLifetimeSeconds, 1.0D, 20.0D);
        return Math.max(20, Mth.floor(seconds * 20.0D * (0.85D + random.nextDouble() * 0.30D)));
    }

    /**
     * The biome profile's bird size, clamped to 0.10..3, before the species multiplier.
     */
    private static float birdSize(ClientLevel level, double x, double y, double z) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        ExperimentalConfig.WorldAmbienceBirdProfile profile = birdProfile(cfg, level, x, y, z);
        return Mth.clamp((float) profile.size, 0.10F, 3.0F);
    }

    /**
     * The pollen, bird and butterfly profiles are resolved from the biome id at the given block,
     * or from defaults without a config.
     */
    private static ExperimentalConfig.WorldAmbiencePollenProfile pollenProfile(ExperimentalConfig cfg, ClientLevel level, double x, double y, double z) {
        if (cfg == null) return ExperimentalConfig.WorldAmbiencePollenProfile.defaults();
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
        return (float) ((cfg == null ? 1.20D : Mth.clamp(cfg.worldAmbienceGooseFlockFadeSeconds, 0.10D, 8.0D)) * 20.0D);
    }

    /**
     * Uses the biome's registry key; when the level or position is null or the biome has no key,
     * the fallback id is returned.
     */
    private static String biomeId(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) return "";
        return level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * The passive leaf size (default 0.32), clamped to 0.08..1.30, times 0.76 to 1.18.
     */
    private static float leafSize(RandomSource random) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        float base = cfg == null ? 0.32F : (float) cfg.passiveLeavesSize;
        return Mth.clamp(base, 0.08F, 1.30F) * (0.76F + random.nextFloat() * 0.42F);
    }

    /**
     * Profile sizes are clamped to 0..0.30, so the 0.34 used without a profile becomes 0.30 before
     * the random factor of 0.78 to 1.16.
     */
    private static float fallingLeafSize(RandomSource random, FallingLeafSource source) {
        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        FallingLeafSource resolvedSource = source == null ? FallingLeafSource.GENERIC : source;
        ExperimentalConfig.FallingLeafSourceProfile profile = cfg == null
                ? ExperimentalConfig.FallingLeafSourceProfile.fromGlobal(null, resolvedSource.defaultWorldStyleChance)
                : cfg.fallingLeafSourceProfile(resolvedSource.key);
        float base = profile == null ? 0.34F : (float) profile.size;
        return Mth.clamp(base, 0.00F, 0.30F) * (0.78F + random.nextFloat() * 0.38F);
    }

    /**
     * Returns a value within plus or minus half of scale: scale 0.018 gives at most 0.009 either
     * way.
     */
    private static float randomCentered(RandomSource random, float scale) {
        return (random.nextFloat() - 0.5F) * scale;
    }

    /**
     * Rounds the code and clamps it to the seven pieces.
     */
    private static int lensFlarePiece(double pieceCode) {
        return Mth.clamp((int) Math.round(pieceCode), 0, 6);
    }

    /**
     * Rolls pieces 5 and 6 by a quarter turn less than the screen angle; every other piece keeps
     * zero roll.
     */
    private static float lensFlareRoll(int piece, double screenAngle) {
        if (piece == 5) {
            return (float) (screenAngle - Math.PI / 2.0D);
        }
        if (piece == 6) {
            return (float) (screenAngle - Math.PI / 2.0D);
        }
        return 0.0F;
    }

    /**
     * Smoothstep of the clamped value: 0.25 gives 0.15625, 0.5 gives 0.5, 0.75 gives 0.84375.
     */
    private static float smooth(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Passes the provider's fixed colour mode and last variant index on to every passive leaf it
     * creates.
     */
    private record LeafProvider(SpriteSet sprites, boolean preserveTextureColor, int variantLastIndex) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LeafParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, preserveTextureColor, variantLastIndex);
        }
    }

    /**
     * Gust leaves read direction and speed from the horizontal velocity and a colour from the
     * vertical velocity.
     */
    private record LeafGustProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LeafGustParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

    /**
     * Each falling leaf provider passes on its fixed colour mode, last variant index and source,
     * which selects the config profile.
     */
    private record FallingLeafProvider(SpriteSet sprites, boolean preserveTextureColor, int variantLastIndex, FallingLeafSource source) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new FallingLeafParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, preserveTextureColor, variantLastIndex, source);
        }
    }

    /**
     * Splash particles ignore the spawn velocity entirely.
     */
    private record LeafWaterSplashProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LeafWaterSplashParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random);
        }
    }

}
