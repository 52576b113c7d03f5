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
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public final class WorldAmbienceParticle {
    /**
     * Adds the source color scaled by its alpha on top of what is already drawn. The result never
     * darkens and does not depend on draw order.
     */
    private static final BlendFunction ADDITIVE_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE
    );
    /**
     * Standard "over" blending. Unlike the additive layers, overlapping quads drawn with this
     * depend on draw order.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    /**
     * Translucent additive layer. The depth test still hides it behind terrain, but it writes no
     * depth, so overlapping particles never occlude each other.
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
     * Same depth setup as the additive layers but blended with alpha. Stacked quads can look
     * different if their draw order changes.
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
     * The only layer sampling ShinePackManager.ATLAS_TEXTURE instead of the vanilla particle
     * atlas. Sprites for it must live in that atlas.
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
     * Particle-atlas counterpart of the bird layer: same depth-writing fragment shader and depth
     * state.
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
     * ALWAYS_PASS with no depth write draws the flare over all geometry and never blocks anything
     * drawn later.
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
     * Packs full brightness into both light channels: 15 << 4 = 240 (block) and 15 << 20 =
     * 15728640 (sky), 15728880 in all (0xF000F0).
     */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;
    private static final int WIND_FRAME_COUNT = 36;
    private static final int FIREFLY_FRAME_COUNT = 2;
    private static final int BUTTERFLY_FRAME_COUNT = 3;
    private static final int BUTTERFLY_COLOR_FAMILY_COUNT = 5;
    /**
     * Color families are laid out back to back, three frames each, so the last frame index is 5 *
     * 3 - 1 = 14.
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
     * Single bit 1 << 24. It sits above any value up to 0xFFFFFF, so it can be combined with such
     * a value and with the next flag without overlap.
     */
    private static final int EXPLICIT_LEAF_COLOR_FLAG = 16777216;
    /**
     * Single bit 1 << 25, distinct from EXPLICIT_LEAF_COLOR_FLAG so both can be set at once.
     */
    private static final int LEAF_LITTER_HANDOFF_FLAG = 33554432;
    private static final int BIRD_FAMILY_COUNT = 2;
    private static final int BIRD_BROWN_FAMILY = 0;
    private static final int BIRD_BLACK_FAMILY = 1;
    private static final int BIRD_STATIC_FRAME_COUNT = 4;
    private static final int BIRD_BROWN_FLIGHT_FRAME_COUNT = 2;
    private static final int BIRD_BLACK_FLIGHT_FRAME_COUNT = 5;
    /**
     * Each family total equals the static frames plus two runs of its flight frames: 4 + 2 * 2 = 8
     * for brown and 4 + 5 * 2 = 14 for black.
     */
    private static final int BIRD_BROWN_FAMILY_FRAME_COUNT = 8;
    private static final int BIRD_BLACK_FAMILY_FRAME_COUNT = 14;
    /**
     * Black frames start right after the brown family's 8 frames.
     */
    private static final int BIRD_BLACK_FAMILY_ATLAS_OFFSET = BIRD_BROWN_FAMILY_FRAME_COUNT;
    private static final int LEAF_WATER_SPLASH_FRAME_COUNT = 16;
    private static final int LEAF_WATER_SPLASH_FRAME_LAST_INDEX = LEAF_WATER_SPLASH_FRAME_COUNT - 1;
    private static final int BIRD_IDLE_LEFT = 0;
    private static final int BIRD_IDLE_RIGHT = 1;
    private static final int BIRD_CHECKING_LEFT = 2;
    private static final int BIRD_CHECKING_RIGHT = 3;
    /**
     * Flight frames begin right after the four static poses (indices 0-3).
     */
    private static final int BIRD_FLYING_LEFT_0 = BIRD_STATIC_FRAME_COUNT;
    /**
     * Last index across both families: 8 + 14 - 1 = 21.
     */
    private static final int BIRD_FRAME_LAST_INDEX = BIRD_BROWN_FAMILY_FRAME_COUNT + BIRD_BLACK_FAMILY_FRAME_COUNT - 1;
    private static final int LENS_FLARE_PIECE_COUNT = 7;
    private static final int LENS_FLARE_REFRESH_LIFETIME = 3;
    private static final float LIGHT_RAY_ASPECT = 5.53F;
    /**
     * These three arrays are read per flare piece and must each hold LENS_FLARE_PIECE_COUNT (7)
     * entries.
     */
    private static final float[] LENS_FLARE_ASPECTS = {4.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.25F, 0.25F};
    private static final float[] LENS_FLARE_SIZE_MULTIPLIERS = {1.2F, 0.78F, 0.3F, 0.56F, 0.42F, 1.05F, 0.62F};
    private static final float[] LENS_FLARE_ALPHA_MULTIPLIERS = {0.48F, 0.34F, 0.3F, 0.24F, 0.2F, 0.36F, 0.22F};

    private static int activeCount;
    private static int activeLeafCount;
    private static int activeFallingLeafCount;
    private static int activeWaterPollenCount;
    private static int activeBirdCount;
    private static int activeButterflyCount;
    private static int activeGooseCount;
    private static int activeLightRayCount;
    private static int activeDistantLightRayCount;
    private static final List<BirdParticle> ACTIVE_BIRDS = new ArrayList<>();
    private static final List<ButterflyParticle> ACTIVE_LATE_BUTTERFLIES = new ArrayList<>();
    private static final List<GooseParticle> ACTIVE_GEESE = new ArrayList<>();
    private static final List<ImportedParticle> ACTIVE_LATE_LEAVES = new ArrayList<>();
    private static final List<ImportedParticle> ACTIVE_LATE_LIGHT_RAYS = new ArrayList<>();
    private static final LateParticleBuffer BIRD_BUFFER = new LateParticleBuffer("world ambience birds");
    private static final LateParticleBuffer BUTTERFLY_BUFFER = new LateParticleBuffer("world ambience butterflies");
    private static final LateParticleBuffer LEAF_BUFFER = new LateParticleBuffer("world ambience leaves");
    private static final LateParticleBuffer LIGHT_RAY_BUFFER = new LateParticleBuffer("world ambience light rays");
    private static boolean renderingBirdsLate;
    private static boolean renderingButterfliesLate;
    private static boolean renderingLeavesLate;
    private static boolean renderingLightRaysLate;
    private static boolean loggedBirdLateRenderFailure;
    private static boolean loggedButterflyLateRenderFailure;
    private static boolean loggedLeafLateRenderFailure;
    private static boolean loggedLightRayLateRenderFailure;
    /**
     * Volatile so a write made on one thread is seen by a thread that later reads the flag,
     * without locking.
     */
    private static volatile boolean resourceReloadResetPending;
    private static int fallingLeafWeatherLevelIdentity;
    /**
     * Long.MIN_VALUE is a value the game time does not take in practice, so it marks that no
     * weather amount has been computed yet.
     */
    private static long fallingLeafWeatherGameTime = Long.MIN_VALUE;
    private static double fallingLeafWeatherAmount;

    /**
     * Sources of falling leaves. Each has a lowercase key and a default chance in [0, 1]. Cherry
     * and chorus default to 0.0, all others to 1.0.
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
     * Holds only static state and definitions, so it is never instantiated.
     */
    private WorldAmbienceParticle() {}

}
