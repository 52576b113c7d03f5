/*
 * Extends the game's sky renderer with configurable sky, sun, moon, star, shooting-star and aurora
 * effects. It hooks the sky-disc, star, sun, moon, star-building and close methods. A head hook on
 * renderSunMoonAndStars opens the star delegate's sky pass and records celestial angles; tail
 * hooks on the same method then add day stars, custom stars, aurora curtains, and procedural
 * comets with their dust. Shooting stars keep no per-object state: each frame rebuilds them from
 * game time and seeded random streams per slot and cycle. Sky sphere, bloom and sun sprite buffers
 * are built lazily and freed in close, while comet, dust and aurora meshes are rebuilt and
 * released every frame.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.experimental.render.ShineNightSkyNoiseRenderer;
import com.quavolin.client.experimental.render.ShineShootingStarTypes;
import com.quavolin.client.experimental.render.ShineShootingStarTypes.ShineShootingStarColors;
import com.quavolin.client.experimental.render.ShineShootingStarTypes.ShineShootingStarDust;
import com.quavolin.client.experimental.render.ShineShootingStarTypes.ShineShootingStarDustSample;
import com.quavolin.client.experimental.render.ShineShootingStarTypes.ShineShootingStarPath;
import com.quavolin.client.experimental.render.ShineShootingStarTypes.ShineShootingStarRibbon;
import com.quavolin.client.experimental.render.ShineShootingStarTypes.ShineShootingStarTrail;
import com.quavolin.client.experimental.render.ShineSkyRandom;
import com.quavolin.client.experimental.render.ShineSkyDiagnostics;
import com.quavolin.client.experimental.render.ShineStarRenderer;
import com.quavolin.client.experimental.render.WorldSkyRules;
import com.quavolin.client.experimental.weather.LightningSkyFlashController;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(SkyRenderer.class)
public abstract class SkyRendererWorldMixin {

	/**
	 * Glow texture bound as Sampler0 for both the sun and moon bloom quads in
	 * shine$renderCelestialOverlay; if it is not loaded, with a view and a sampler, no bloom is
	 * drawn.
	 */
	@Unique
	private static final Identifier SHINE_CELESTIAL_GLOW_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/effects/glow_large.png");
	/**
	 * Number of animated sun frames: it sizes the sprite id array and the per-frame buffer cache,
	 * and it is the modulus in shine$animatedSunFrame.
	 */
	@Unique
	private static final int SHINE_ANIMATED_SUN_FRAMES = 16;
	/**
	 * Game ticks each animated sun frame stays on screen; with 16 frames the whole animation
	 * repeats every 48 ticks.
	 */
	@Unique
	private static final int SHINE_ANIMATED_SUN_FRAME_TICKS = 3;
	/**
	 * Sprite ids frame_00 to frame_15 in the celestial atlas, filled in once when the class loads
	 * and indexed by the clamped frame number.
	 */
	@Unique
	private static final Identifier[] SHINE_ANIMATED_SUN_SPRITES = shine$animatedSunSprites();
	/**
	 * Atlas sprite used when the configured sun type is 2.
	 */
	@Unique
	private static final Identifier SHINE_SUN_02_SPRITE = Identifier.fromNamespaceAndPath("shine", "environment/celestial/sun_02");
	/**
	 * Half-extent of the custom sun sprite quad before renderSun scales it by 30 times the
	 * configured scale, so that quad spans 3 units where the bloom quad spans 2.
	 */
	@Unique
	private static final float SHINE_ANIMATED_SUN_QUAD_SCALE = 1.5f;
	/**
	 * Subtracted from every corner coordinate of the custom sun quad, so its centre moves by
	 * -0.0625 on both x and z; for example left becomes -1.5625 and right 1.4375.
	 */
	@Unique
	private static final float SHINE_ANIMATED_SUN_CENTER_CORRECTION = 0.0625f;
	/**
	 * Pipeline swapped in for the sun whenever a custom sun type is selected: position plus UV
	 * vertices, translucent blending, a GREATER_THAN_OR_EQUAL depth test and no depth writes, with
	 * the project's own fragment shader.
	 */
	@Unique
	private static final RenderPipeline SHINE_ANIMATED_SUN_PIPELINE = RenderPipelines.register(RenderPipeline.builder()
			.withBindGroupLayout(BindGroupLayouts.GLOBALS)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/animated_sun_alpha"))
			.withVertexShader(Identifier.withDefaultNamespace("core/position_tex"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/animated_sun_alpha"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build());
	/**
	 * Rows of the sky sphere from the top pole to the bottom pole; with 48 columns this gives 1152
	 * quads, or 4608 vertices.
	 */
	@Unique
	private static final int SHINE_SMOOTH_SKY_SPHERE_LATITUDE_BANDS = 24;
	/**
	 * Columns around the sphere; the last column wraps back to longitude 0 in
	 * shine$buildSmoothSkySphere.
	 */
	@Unique
	private static final int SHINE_SMOOTH_SKY_SPHERE_LONGITUDE_BANDS = 48;
	/**
	 * The same shader id serves as both the vertex and the fragment stage of the sky sphere
	 * pipeline.
	 */
	@Unique
	private static final Identifier SHINE_SMOOTH_SKY_SHADER = Identifier.fromNamespaceAndPath("shine", "core/shine_smooth_sky");
	/**
	 * Sky sphere pipeline: position-only vertices, a depth test that always passes with no depth
	 * writes, and culling off so every face is drawn whatever its winding.
	 */
	@Unique
	private static final RenderPipeline SHINE_SMOOTH_SKY_PIPELINE = RenderPipelines.register(RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/smooth_sky_sphere"))
			.withBindGroupLayout(BindGroupLayouts.PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withVertexShader(SHINE_SMOOTH_SKY_SHADER)
			.withFragmentShader(SHINE_SMOOTH_SKY_SHADER)
			.withVertexBinding(0, DefaultVertexFormat.POSITION)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
			.withCull(false)
			.build());
	/**
	 * Comet and dust pipeline: each vertex carries its own colour and alpha, and the SRC_ALPHA,
	 * ONE blend adds fragments onto the sky, so overlapping layers get brighter instead of
	 * covering each other.
	 */
	@Unique
	private static final RenderPipeline SHINE_PROCEDURAL_COMET_PIPELINE = RenderPipelines.register(RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/procedural_comet_additive"))
			.withBindGroupLayout(BindGroupLayouts.PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
			.withCull(false)
			.withColorTargetState(new ColorTargetState(new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE)))
			.build());
	/**
	 * Number of frame buckets that ribbons are sorted into; a ribbon's bucket is phase times
	 * animation speed, clamped to 0..71. Also the tick base for a comet's active time: ceil(72 /
	 * animationSpeed) + 10.
	 */
	@Unique
	private static final int SHINE_SHOOTING_STAR_FRAMES = 72;
	/**
	 * Sky radius by which every unit path direction is multiplied to place comet heads, tails and
	 * dust.
	 */
	@Unique
	private static final float SHINE_SHOOTING_STAR_RADIUS = 92f;
	/**
	 * Arc travelled in fixed-direction mode at travel speed 1; speed 1.5 gives a 60 degree arc.
	 */
	@Unique
	private static final float SHINE_FIXED_SHOOTING_STAR_TRAVEL_DEG = 40f;
	/**
	 * Quads per trail ribbon; the trail builders sample one more centre point than this.
	 */
	@Unique
	private static final int SHINE_SHOOTING_STAR_RIBBON_SEGMENTS = 16;
	/**
	 * Divisor for trail alpha buckets: bucket k draws at skyAlpha * k / 12.
	 */
	@Unique
	private static final int SHINE_SHOOTING_STAR_TRAIL_ALPHA_BUCKETS = 12;
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_UNIT_SCALE = 0.022f;
	/**
	 * Upper bound on ribbons and on dust entries drawn per frame; the exact-size vertex allocation
	 * depends on it.
	 */
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_MAX_RIBBONS = 80;
	/**
	 * Each tail layer is a single gradient quad running from the head (u = 0) to the tip (u = 1).
	 */
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_TAIL_SEGMENTS = 1;
	/**
	 * Concentric elliptical bands of the head glow, drawn from the outermost inwards.
	 */
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_GLOW_RINGS = 5;
	/**
	 * Quads around each glow band; 5 bands times 18 gives 90 glow quads per comet.
	 */
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_GLOW_SEGMENTS = 18;
	/**
	 * Quads reserved per ribbon in the exact-size allocation: 90 glow quads, 4 tail layers of 1
	 * segment each, and 4 core diamonds, 98 in all. It must be raised if any of those counts
	 * grows.
	 */
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_QUADS_PER_RIBBON = 98;
	/**
	 * Tail length before multiplying by sizeScale and tailLengthScale; at sizeScale 1 and speed 1
	 * the tail reaches 8.294 units behind the head.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TAIL_LENGTH = 8.294f;
	/**
	 * Tail half-width at the head, further multiplied by sizeScale, pulse and each layer's width
	 * scale.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_HEAD_WIDTH = 0.154f;
	/**
	 * Tail half-width at the tip, also multiplied by the layer's tip scale, so the tip is about 17
	 * percent of the head width before that extra factor.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TAIL_WIDTH = 0.026400002f;
	/**
	 * Alpha factor shared by every tail layer, on top of each layer's own alpha scale.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TAIL_ALPHA = 0.72f;
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TAIL_TIP_ALPHA = 0.04f;
	/**
	 * Exponent of the tail's length fade: fade(u) = 0.04 + 0.96 * (1 - u)^1.07, which is 1.0 at
	 * the head and 0.04 at the tip.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TAIL_FADE = 1.07f;
	/**
	 * Serves both as the floor of the tail fade and as the life offset before the tail starts to
	 * reveal.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TAIL_DELAY = 0.04f;
	/**
	 * Divisor for the tail reveal: progress = (life - 0.04) / 2.14, which only reaches about 0.449
	 * at life 1. The tip's reveal at u = 1 therefore stays 0, while u = 0 is fully revealed once
	 * life exceeds about 0.38.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TAIL_REVEAL = 2.14f;
	// Layered fading tails: soft, curved, bending, full-width but transparent at the tip.
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_SOFT_TAIL_SCALE = 2.34f;     // soft full-width tail, mostly transparent
	/**
	 * With the soft tail scale above, the main soft layer is 2.34 times wider, keeps 0.24 of the
	 * normal tip width, and draws at 0.32 of the tail alpha.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_SOFT_TAIL_ALPHA = 0.32f;
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_SOFT_TAIL_TIP = 0.24f;
	/**
	 * Amplitude of the slow width pulse: pulse = 1 + sin(...) * 0.23, which ranges from 0.77 to
	 * 1.23.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TAIL_PULSE = 0.23f;
	/**
	 * Blend weight from a fixed tail length toward travel speed: tailLengthScale = lerp(0.52, 1,
	 * speed), so speed 2 gives 1.52 and speed 0.25 gives 0.61.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_SPEED_TAIL_INFLUENCE = 0.52f;
	/**
	 * Sideways distance that the two split tails reach at the tip, times sizeScale;
	 * smoothstep(0.08, 1, u) eases it in so both start at the head.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_SPLIT_TAIL_OFFSET = 0.484f;
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_SPLIT_TAIL_ALPHA = 0.20f;
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_SPLIT_TAIL_WIDTH = 0.54f;
	/**
	 * Amplitude of the sideways wave along tails and dust, times sizeScale and each caller's own
	 * factor.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TURBULENCE = 0.352f;
	/**
	 * Number of wave cycles along a tail or dust line, further multiplied by 2π and a per-use
	 * factor.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_TURBULENCE_FREQUENCY = 2.8f;
	/**
	 * Peak sideways bow of a tail at its middle, sin(πu) * 0.484 * sizeScale; the bow is zero at
	 * both ends.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_CURVE = 0.484f;
	/**
	 * Core diamond half-width before sizeScale, core scale and flare.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_CORE_WIDTH = 0.231f;
	/**
	 * Core diamond half-length; also how far each dust sample is pulled back along the path, at
	 * 0.45 times this.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_CORE_LENGTH = 0.352f;
	/**
	 * Alpha factor of the core diamonds.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_CORE_ALPHA = 1.0f;
	/**
	 * Size of the hot inner diamond relative to the core.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_HOT_CORE_SCALE = 0.62f;
	/**
	 * Size of the small highlight diamond relative to the core.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_HIGHLIGHT_SCALE = 0.32f;
	/**
	 * Alpha of the highlight diamond relative to the core alpha.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_HIGHLIGHT_ALPHA = 0.92f;
	/**
	 * Peak of the head flare, added as 0.70, 0.42 and 0.55 times itself to core width, length and
	 * alpha.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_HEAD_FLARE = 0.36f;
	/**
	 * Comet life at which the head flare peaks.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_HEAD_FLARE_TIMING = 0.28f;
	/**
	 * Width of the flare's Gaussian; at life 0.38 (one width past the peak) the flare falls to
	 * 0.36 * e^-2.5, about 0.03.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_HEAD_FLARE_WIDTH = 0.1f;
	// Extended forward/back glow. Width/depth stay compact; the oval is stretched along the path.
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_GLOW_RADIUS = 7.7f;
	/**
	 * Length of the glow ellipse along the path; with the width below, the ellipse is about 3.6
	 * times longer than it is wide.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_GLOW_LENGTH = 3.42f;
	/**
	 * Width of the glow ellipse across the path.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_GLOW_WIDTH = 0.95f;
	/**
	 * Alpha of the glow at its centre, before the radial falloff.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_GLOW_ALPHA = 0.68f;
	/**
	 * Multiplier on the configured shooting-star brightness; the product is clamped to 7.75, the
	 * value at the maximum intensity of 5.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_BRIGHTNESS = 1.55f;
	/**
	 * Only used to derive the dust stamp count.
	 */
	private static final int SHINE_PROCEDURAL_COMET_DUST_SEGMENTS = 5;
	/**
	 * Dust centreline segments: 5 * 12 + 42 = 102, sampled at 103 points, giving at most 102 quads
	 * per dust entry.
	 */
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_DUST_STAMP_SEGMENTS = SHINE_PROCEDURAL_COMET_DUST_SEGMENTS * 12 + 42;
	/**
	 * Quads reserved per dust entry in the exact-size allocation; it must stay at least the 102
	 * stamp segments.
	 */
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_DUST_QUADS = 107;
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_DUST_LENGTH = 15.84f;
	/**
	 * Dust half-width before sizeScale and the 0.45-to-1.15 lerp along the path; also the base of
	 * the sideways wobble spread.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_DUST_WIDTH = 0.198f;
	/**
	 * Alpha factor applied to every dust sample.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_DUST_ALPHA = 0.36f;
	/**
	 * Exponent of the dust fade over its hold time; larger values make dust vanish sooner after
	 * the comet passes.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_DUST_FADE = 5.13f;

	@Unique
	private static final int SHINE_PROCEDURAL_COMET_HEAD_RGB = 0x95FFCA;
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_TAIL_RGB = 0x59ACFF;
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_GLOW_RGB = 0xB3FFD9;
	/**
	 * Share of the hotter, brighter colour mixed into the comet head colour for the hot core.
	 */
	@Unique
	private static final float SHINE_PROCEDURAL_COMET_COLOR_HOT_MIX = 0.26f;
	@Unique
	private static final int SHINE_PROCEDURAL_COMET_DUST_RGB = 0x9FFFCF;

	/**
	 * Radius at which aurora curtain points are placed, slightly beyond the comet radius of 92.
	 */
	@Unique
	private static final float SHINE_AURORA_RADIUS = 94f;
	/**
	 * Vertical sample rows per aurora slice, from the transparent bottom to the transparent top.
	 */
	@Unique
	private static final int SHINE_AURORA_VERTICAL_LEVELS = 5;
	/**
	 * Quads stacked per aurora strip, one between each pair of neighbouring rows.
	 */
	@Unique
	private static final int SHINE_AURORA_VERTICAL_BANDS = SHINE_AURORA_VERTICAL_LEVELS - 1;

	/**
	 * Unit bloom quad for the sun, built on first use and closed in shine$closeBloomBuffers.
	 */
	@Unique
	private GpuBuffer shine$sunBloomVertexBuffer;
	/**
	 * Unit bloom quad for the moon, with the same lifetime as the sun one.
	 */
	@Unique
	private GpuBuffer shine$moonBloomVertexBuffer;
	/**
	 * One sprite quad per animated sun frame, created one entry at a time on first use; entries
	 * stay null until their frame is needed.
	 */
	@Unique
	private GpuBuffer[] shine$animatedSunVertexBuffers;
	/**
	 * Quad for the sun_02 sprite, built on first use.
	 */
	@Unique
	private GpuBuffer shine$sun02VertexBuffer;
	/**
	 * Cached sky sphere mesh; while it is null, shine$getOrCreateSmoothSkySphereVertexBuffer tries
	 * to build it again.
	 */
	@Unique
	private GpuBuffer shine$smoothSkySphereVertexBuffer;
	/**
	 * Index count of the cached sphere, written when it is built and reset to 0 on close; drawing
	 * is skipped while it is 0.
	 */
	@Unique
	private int shine$smoothSkySphereIndexCount;
	/**
	 * Star delegate holding this renderer's star state; every star hook forwards to it, and close
	 * releases it.
	 */
	@Unique
	private final ShineStarRenderer shine$stars = new ShineStarRenderer();

	/**
	 * Level that the aurora fade was last measured in; a different level, or null after a reset,
	 * makes the next update jump straight to its target.
	 */
	@Unique
	private Level shine$auroraFadeLevel;
	/**
	 * Current linear aurora biome fade from 0 to 1, smoothed by smoothstep before use.
	 */
	@Unique
	private float shine$auroraBiomeFade;
	/**
	 * System.nanoTime of the last fade update; 0 means no update since the last reset.
	 */
	@Unique
	private long shine$auroraFadeNanos;

	/**
	 * Atlas from which the custom sun sprites and their UV ranges are looked up.
	 */
	@Shadow
	@Final
	private TextureAtlas celestialsAtlas;

	/**
	 * Shared quad index source; each draw asks it for a buffer large enough for its index count
	 * and passes its index type along.
	 */
	@Shadow
	@Final
	private RenderSystem.AutoStorageIndexBuffer quadIndices;

	/**
	 * Mutable so the star-size hook can swap in a buffer rebuilt with new star sizes.
	 */
	@Shadow
	@Mutable
	@Final
	private GpuBuffer starBuffer;

	/**
	 * The target's star draw, passed as a method reference to the star delegate so it can replay
	 * it for extra layers; such calls run the injected method, so the renderStars hooks here fire
	 * again for each replay.
	 */
	@Shadow
	private void renderStars(float starBrightness, PoseStack matrices) {
	}

	/**
	 * Rebuilds the star mesh; the two constant hooks on it apply the configured star size each
	 * time it runs.
	 */
	@Shadow
	protected abstract GpuBuffer buildStars();

	/**
	 * Runs before any tail hook on this method: it opens the star delegate's sky pass, hands the
	 * sun and moon angles to the post processor for god rays, and draws the night sky noise scaled
	 * by the rain gradient.
	 */
	@Inject(method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", at = @At("HEAD"))
	private void shine$captureGodRayCelestialAngles(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
		shine$stars.beginSkyPass();
		ExperimentalPostProcessor.captureGodRayCelestialAngles(sunAngle, moonAngle);
		ShineNightSkyNoiseRenderer.render(matrices, rainGradient);
	}

	/**
	 * Draws the night sky noise after the End sky, with a fresh identity pose and no rain dimming.
	 */
	@Inject(method = "renderEndSky()V", at = @At("TAIL"))
	private void shine$renderEndSkyNoise(CallbackInfo ci) {
		ShineNightSkyNoiseRenderer.render(new PoseStack(), 0.0f);
	}

	/**
	 * Cancels the target's star draw when the delegate says to skip it; the other HEAD hooks on
	 * renderStars are unaffected by this check.
	 */
	@Inject(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"), cancellable = true)
	private void shine$skipVanillaStars(float starBrightness, PoseStack matrices, CallbackInfo ci) {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (shine$stars.shouldSkipVanillaStars(config)) ci.cancel();
	}

	/**
	 * Lets the delegate decide when star geometry must be rebuilt, for instance after a size
	 * change.
	 */
	@Inject(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"))
	private void shine$applyRealtimeStarSize(float starBrightness, PoseStack matrices, CallbackInfo ci) {
		shine$stars.updateVanillaStarGeometry(() -> {
			// The new buffer is stored before the old one is closed, so starBuffer never refers to
			// a closed buffer; the old one can be null on the first rebuild.
			GpuBuffer oldBuffer = this.starBuffer;
			GpuBuffer newBuffer = this.buildStars();
			this.starBuffer = newBuffer;
			if (oldBuffer != null) oldBuffer.close();
		});
	}

	/**
	 * Every branch multiplies by (1 - lightning flash strength), so a flash of 0.4 leaves stars at
	 * 60 percent; only with the mod enabled and stars active at the camera does the delegate also
	 * adjust the base brightness.
	 */
	@ModifyVariable(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private float shine$modifyStarBrightness(float starBrightness) {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !ShineStarRenderer.starsEnabledAtCamera(config)) return starBrightness * (1.0F - LightningSkyFlashController.strength());
		return shine$stars.modifyBrightness(config, starBrightness) * (1.0F - LightningSkyFlashController.strength());
	}

	/**
	 * Replaces the index count of the star draw call, letting the delegate draw only part of the
	 * star mesh; the count is left alone when the feature is off.
	 */
	@ModifyArg(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIIII)V"), index = 0)
	private int shine$modifyStarCount(int originalIndexCount) {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !ShineStarRenderer.starsEnabledAtCamera(config)) return originalIndexCount;
		return shine$stars.modifyIndexCount(config, originalIndexCount);
	}

	/**
	 * Star glow is drawn at HEAD, so it lands on screen before the stars themselves.
	 */
	@Inject(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"))
	private void shine$renderStarGlow(float starBrightness, PoseStack matrices, CallbackInfo ci) {
		shine$stars.renderStarGlow(starBrightness, matrices, quadIndices);
	}

	/**
	 * Extra star layers are drawn after the base draw by replaying renderStars through the
	 * delegate.
	 */
	@Inject(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("TAIL"))
	private void shine$renderExtraStars(float starBrightness, PoseStack matrices, CallbackInfo ci) {
		shine$stars.renderExtraVanillaLayers(starBrightness, matrices, this::renderStars);
	}

	/**
	 * Day stars are added after the sun, moon and stars, replaying the star draw through the
	 * delegate.
	 */
	@Inject(method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", at = @At("TAIL"))
	private void shine$renderDayStars(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
		shine$stars.renderDayStars(starBrightness, matrices, this::renderStars);
	}

	/**
	 * Custom stars use the star angle and the shared quad indices and are drawn after the rest of
	 * the sky bodies.
	 */
	@Inject(method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", at = @At("TAIL"))
	private void shine$renderCustomStars(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
		shine$stars.renderCustomStars(starAngle, starBrightness, matrices, quadIndices);
	}

	/**
	 * Runs each frame and resets the biome fade on the early exits for config, world and
	 * dimension, so the next visible frame snaps straight to the biome target instead of easing in
	 * from an old value.
	 */
	@Inject(method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", at = @At("TAIL"))
	private void shine$renderAurora(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.auroraEnabled || matrices == null) {
			shine$resetAuroraBiomeFade();
			return;
		}

		// Intensity above 1 overdrives alpha up to the 1.35 cap, and frequency above 1 adds bands
		// and raises activity.
		float intensity = Mth.clamp((float) config.auroraIntensity, 0.0F, 2.0F);
		float frequency = Mth.clamp((float) config.auroraFrequency, 0.0F, 5.0F);
		// Zero intensity or frequency returns before the fade update, so the fade state is kept
		// rather than reset.
		if (intensity <= 0.001F || frequency <= 0.001F) return;

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			shine$resetAuroraBiomeFade();
			return;
		}
		// Aurora appears only in the overworld; any other dimension resets the fade.
		if (!minecraft.level.dimension().equals(Level.OVERWORLD)) {
			shine$resetAuroraBiomeFade();
			return;
		}

		// In cold-biome-only mode this eases toward the share of cold biomes around the player,
		// otherwise toward 1.
		float biomeFade = shine$updateAuroraBiomeFade(config, minecraft);
		if (biomeFade <= 0.001F) return;

		// Star brightness is used as the night factor, so aurora is absent in daylight.
		float night = Mth.clamp(starBrightness, 0.0F, 1.0F);
		if (night <= 0.001F) return;
		// Full rain leaves 15 percent: 1 - 1 * 0.85.
		float weatherFade = Mth.clamp(1.0F - rainGradient * 0.85F, 0.0F, 1.0F);
		if (weatherFade <= 0.001F) return;

		// Partial tick progress makes waves and drift move smoothly between game ticks.
		double worldTime = minecraft.level.getGameTime() + shine$subTickProgress();
		float wave = shine$auroraActivity(frequency, worldTime);
		// Example: intensity 1.5, full night, no rain, activity 0.9 and full biome fade give 1.35,
		// exactly the cap.
		float alpha = Mth.clamp(intensity * night * weatherFade * wave * biomeFade, 0.0F, 1.35F);
		if (alpha <= 0.003F) return;
		shine$renderAuroraCurtains(config, matrices, worldTime, alpha, frequency);
	}

	@Inject(method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", at = @At("TAIL"))
	private void shine$renderShootingStars(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Needs the mod enabled, stars and shooting stars active at the camera, and a pose stack.
		if (config == null || !config.enabled || !ShineStarRenderer.starsEnabledAtCamera(config) || !ShineStarRenderer.shootingStarsEnabledAtCamera(config) || matrices == null) return;

		// Frequency is also the density: it sets slot count, cooldown length, and dust pruning.
		final float frequency = Mth.clamp((float) config.shootingStarFrequency, 0.0F, 100.0F);
		if (frequency <= 0.001F) return;

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.level == null || minecraft.getTextureManager() == null) return;

		float night = Mth.clamp(starBrightness, 0.0F, 1.0F);
		if (night <= 0.001F) return;
		// Rain dims comets less than aurora: full rain leaves 30 percent.
		float weatherFade = Mth.clamp(1.0F - rainGradient * 0.70F, 0.0F, 1.0F);
		// Night is boosted by 1.2 before clamping, so comets reach full alpha once star brightness
		// is about 0.83.
		float alpha = Mth.clamp(night * 1.20F, 0.0F, 1.0F) * weatherFade;
		if (alpha <= 0.001F) return;

		double worldTime = minecraft.level.getGameTime() + shine$subTickProgress();
		// Passed on as intensity and multiplied by the 1.55 base brightness before clamping.
		float procedural_comet_intensity = Mth.clamp((float) config.shootingStarBrightness, 0.0F, 5.0F);
		// One list per frame bucket, created only when a ribbon lands in it.
		@SuppressWarnings({"unchecked", "rawtypes"}) List<ShineShootingStarTypes.ShineShootingStarRibbon>[] frameGroups = new List[SHINE_SHOOTING_STAR_FRAMES];
		List<ShineShootingStarTypes.ShineShootingStarDust> dustGroups = new ArrayList<>();
		// Fills both the ribbon buckets and the dust list from the same slot and cycle seeds.
		shine$collectShootingStarQuads(config, frequency, worldTime, frameGroups, dustGroups);
		// Dust is drawn in its own pass before the comet ribbons.
		shine$renderProceduralShootingStarDust(dustGroups, matrices, alpha, procedural_comet_intensity);
		shine$renderProceduralShootingStarGroups(frameGroups, matrices, alpha, procedural_comet_intensity, config, worldTime);
	}

	/**
	 * The diagnostics can drop the top disc entirely; otherwise the disc is swapped for the sphere
	 * when the gradient sky is on or the diagnostics ask for it.
	 */
	@Inject(method = "renderSkyDisc(I)V", at = @At("HEAD"), cancellable = true)
	private void shine$replaceTopSkyDiscWithSmoothSphere(int skyColor, CallbackInfo ci) {
		if (ShineSkyDiagnostics.skipTopSkyDisc()) {
			ci.cancel();
			return;
		}
		// The vanilla disc is replaced only when the gradient sky is on (or the sky diagnostics
		// ask for the sphere). Otherwise vanilla draws as usual.
		if (!shine$shouldRenderSmoothSkySphere() && !ShineSkyDiagnostics.replaceTopSkyDiscWithSphere()) return;
		// Cancels only after the sphere draw has been attempted; if the sphere could not be built,
		// nothing is drawn for the disc that frame.
		this.shine$renderSmoothSkySphere(skyColor);
		ci.cancel();
	}

	/**
	 * True only when the config exists, the mod is enabled, and both the sky and gradient options
	 * are on.
	 */
	@Unique
	private boolean shine$shouldRenderSmoothSkySphere() {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config != null && config.enabled && config.skyEnabled && config.gradientEnabled;
	}

	/**
	 * Draws nothing until both the cached buffer and its index count are valid.
	 */
	@Unique
	private void shine$renderSmoothSkySphere(int skyColor) {
		GpuBuffer vertexBuffer = this.shine$getOrCreateSmoothSkySphereVertexBuffer();
		if (vertexBuffer == null || this.shine$smoothSkySphereIndexCount <= 0) return;
		this.shine$renderSmoothSkySphereBuffer(vertexBuffer, this.shine$smoothSkySphereIndexCount, skyColor);
	}

	/**
	 * Builds the sphere once and keeps the GPU buffer; the CPU mesh and allocator are closed in
	 * finally whether building worked or not.
	 */
	@Unique
	private GpuBuffer shine$getOrCreateSmoothSkySphereVertexBuffer() {
		if (this.shine$smoothSkySphereVertexBuffer != null) return this.shine$smoothSkySphereVertexBuffer;

		MeshData mesh = null;
		ByteBufferBuilder allocator = null;
		try {
			final int latitudeBands = SHINE_SMOOTH_SKY_SPHERE_LATITUDE_BANDS;
			final int longitudeBands = SHINE_SMOOTH_SKY_SPHERE_LONGITUDE_BANDS;
			final int quadCount = latitudeBands * longitudeBands;
			final VertexFormat format = DefaultVertexFormat.POSITION;
			// Sized exactly for 1152 quads of 4 position-only vertices.
			allocator = ByteBufferBuilder.exactlySized(quadCount * 4 * format.getVertexSize());

			BufferBuilder buffer = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);
			shine$buildSmoothSkySphere(buffer, latitudeBands, longitudeBands);
			mesh = buffer.build();
			if (mesh == null) return null;

			// Stored before the upload; if the upload fails the buffer field stays null and the
			// next call rebuilds both.
			this.shine$smoothSkySphereIndexCount = mesh.drawState().indexCount();
			if (this.shine$smoothSkySphereIndexCount <= 0) return null;

			this.shine$smoothSkySphereVertexBuffer = RenderSystem.getDevice().createBuffer(
					() -> "Shine smooth sky sphere",
					40,
					mesh.vertexBuffer()
			);
			return this.shine$smoothSkySphereVertexBuffer;
		} finally {
			if (mesh != null) mesh.close();
			if (allocator != null) allocator.close();
		}
	}

	@Unique
	private static void shine$buildSmoothSkySphere(BufferBuilder buffer, int latitudeBands, int longitudeBands) {
		for (int lat = 0; lat < latitudeBands; lat++) {
			// theta runs from 0 at the top pole to π at the bottom; each row covers π/24.
			float theta0 = (float) lat / latitudeBands * (float) Math.PI;
			float theta1 = (float) (lat + 1) / latitudeBands * (float) Math.PI;
			for (int lon = 0; lon < longitudeBands; lon++) {
				float phi0 = (float) lon / longitudeBands * (float) (Math.PI * 2.0);
				// The last column wraps to exactly 0 instead of a float 2π, so the seam's corner
				// positions are computed from the same angle as the first column.
				float phi1 = (lon + 1 == longitudeBands) ? 0.0F : (float) (lon + 1) / longitudeBands * (float) (Math.PI * 2.0);

				shine$appendSmoothSkySphereVertex(buffer, theta0, phi0);
				shine$appendSmoothSkySphereVertex(buffer, theta1, phi0);
				shine$appendSmoothSkySphereVertex(buffer, theta1, phi1);
				shine$appendSmoothSkySphereVertex(buffer, theta0, phi1);
			}
		}
	}

	@Unique
	private static void shine$appendSmoothSkySphereVertex(BufferBuilder buffer, float theta, float phi) {
		// Fixed sphere radius; theta 0 maps to (0, 520, 0) straight up and theta π to straight
		// down.
		float radius = 520f;
		float sinTheta = Mth.sin(theta);
		float x = Mth.cos(phi) * sinTheta * radius;
		float y = Mth.cos(theta) * radius;
		float z = Mth.sin(phi) * sinTheta * radius;
		buffer.addVertex(x, y, z);
	}

	/**
	 * Draws the sphere with the current model-view matrix and the sky colour vector as the
	 * dynamic-transform colour, into the main colour and depth targets without clearing either.
	 */
	@Unique
	private void shine$renderSmoothSkySphereBuffer(GpuBuffer vertexBuffer, int indexCount, int skyColor) {
		if (vertexBuffer == null || indexCount <= 0) return;

		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) return;

		GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
				.writeTransform(RenderSystem.getModelViewMatrixCopy(), shine$skyColorVector(skyColor), new Vector3f(), new Matrix4f());

		RenderTarget framebuffer = minecraft.gameRenderer.mainRenderTarget();
		GpuTextureView colorAttachment = framebuffer.getColorTextureView();
		GpuTextureView depthAttachment = framebuffer.getDepthTextureView();
		// Takes an index buffer covering all sphere quads from the shared quad index source.
		GpuBuffer indexBuffer = this.quadIndices.getBuffer(indexCount);

		CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
		try (RenderPass renderPass = commandEncoder.createRenderPass(
				() -> "Shine smooth sky sphere",
				colorAttachment,
				Optional.empty(),
				depthAttachment,
				OptionalDouble.empty()
		)) {
			renderPass.setPipeline(SHINE_SMOOTH_SKY_PIPELINE);
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setUniform("DynamicTransforms", dynamicTransforms);
			renderPass.setVertexBuffer(0, vertexBuffer.slice());
			renderPass.setIndexBuffer(indexBuffer, this.quadIndices.type());
			renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
		}
	}

	/**
	 * Turns the packed sky colour into RGB floats and puts a night-dome flag in the fourth
	 * component: 1 at full night (night blend at least 0.98), else 0.
	 */
	@Unique
	private static Vector4f shine$skyColorVector(int skyColor) {
		float red = ((skyColor >> 16) & 255) / 255.0F;
		float green = ((skyColor >> 8) & 255) / 255.0F;
		float blue = (skyColor & 255) / 255.0F;
		float nightDome = 0.0F;

		Minecraft minecraft = Minecraft.getInstance();
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (minecraft != null && minecraft.level != null && config != null) {
			// Night blend comes from the configured sky rules at the overworld clock time.
			float night = WorldSkyRules.nightBlend(config, minecraft.level.getOverworldClockTime());
			// Only at full night: flag the night dome and cool the sky color toward blue.
			if (night >= 0.98F) {
				nightDome = 1.0F;
				// The stronger of rain and thunder reduces cooling by up to 20 percent.
				float weather = Math.max(minecraft.level.getRainLevel(1.0F), minecraft.level.getThunderLevel(1.0F));
				// Example: full night, skyNight 1, clear weather gives 1 * 0.80 * 1 = 0.80;
				// skyNight 2 would give 1.02, which is clamped to 0.82.
				float requestedCoolAmount = night * (0.58f + (float) config.skyNight * 0.22f) * (1.0f - weather * 0.20f);
				float coolAmount = Mth.clamp(requestedCoolAmount, 0.0F, 0.82f);
				if (coolAmount > 0.001f) {
					// Rec. 709 luma is the brightness anchor for the cool target colour.
					float luma = red * 0.2126f + green * 0.7152f + blue * 0.0722f;
					// Red is capped near half the luma and never raised; green sits between 0.62
					// and 0.74 of luma; blue is raised toward 1.36 luma. Example: (0.1, 0.2, 0.4)
					// has luma about 0.193 and cools to (0.1, 0.149, 0.4).
					float coolRed = Math.min(red, luma * 0.52f + 0.004f);
					float coolGreen = Math.min(Math.max(green * 0.90f, luma * 0.62f), luma * 0.74f + 0.006f);
					float coolBlue = Math.max(blue, Math.min(1.0f, luma * 1.36f + 0.018f));
					float originalMax = Math.max(Math.max(red, green), blue);
					float coolMax = Math.max(Math.max(coolRed, coolGreen), coolBlue);
					// The cooled colour may not be more than 4 percent brighter in its largest
					// channel than the original, with a floor of 0.045 so very dark skies can
					// still turn blue.
					float maxAllowed = Math.max(originalMax * 1.04f, 0.045f);
					if (coolMax > maxAllowed) {
						float scale = maxAllowed / coolMax;
						coolRed *= scale;
						coolGreen *= scale;
						coolBlue *= scale;
					}

					// Moves each channel from the original toward the cooled colour by coolAmount;
					// in the example above, green 0.2 becomes about 0.159 at 0.8.
					red = Mth.lerp(coolAmount, red, coolRed);
					green = Mth.lerp(coolAmount, green, coolGreen);
					blue = Mth.lerp(coolAmount, blue, coolBlue);
				}
			}
		}
		return new Vector4f(red, green, blue, nightDome);
	}

	/**
	 * The dark lower disc is skipped whenever the sphere replaces the top disc, or when the
	 * diagnostics ask for it.
	 */
	@Inject(method = "renderDarkDisc()V", at = @At("HEAD"), cancellable = true)
	private void shine$skipDarkDiscForSmoothSkySphere(CallbackInfo ci) {
		if (shine$shouldRenderSmoothSkySphere() || ShineSkyDiagnostics.skipDarkSkyDisc()) ci.cancel();
	}

	/**
	 * Scales the target's base star size; the new size takes effect only when buildStars runs
	 * again. Example: configured size 2 turns 0.15 into 0.30.
	 */
	@ModifyConstant(method = "buildStars()Lcom/mojang/blaze3d/buffers/GpuBuffer;", constant = @Constant(floatValue = 0.15F))
	private float shine$modifyStarBaseSize(float original) {
		return original * shine$stars.configuredStarSize();
	}

	/**
	 * Scales the random part of the star size the same way; size 2 turns 0.1 into 0.2.
	 */
	@ModifyConstant(method = "buildStars()Lcom/mojang/blaze3d/buffers/GpuBuffer;", constant = @Constant(floatValue = 0.1F))
	private float shine$modifyStarRandomSize(float original) {
		return original * shine$stars.configuredStarSize();
	}

	/**
	 * Overrides the x and z arguments of the sun's scale call and leaves y as passed; scale 1.5
	 * gives 45.
	 */
	@ModifyArgs(method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"))
	private void shine$modifySunScaleArgs(Args args) {
		float scale = shine$getConfiguredSunScale();
		args.set(0, 30.0f * scale);
		args.set(2, 30.0f * scale);
	}

	/**
	 * Before the first scale call, rotates the shared model-view stack about Y by the configured
	 * angle, then records the sun pose and a copy of the rotated model-view for god rays.
	 */
	@Inject(method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;", ordinal = 0))
	private void shine$rotateSunTexture(float alpha, PoseStack matrices, CallbackInfo ci) {
		float rotationDegrees = shine$getConfiguredSunRotationDegrees();
		if (Math.abs(rotationDegrees) > 0.001F) {
			// Rotations of 0.001 degrees or less are skipped, so the default of 0 leaves the stack
			// untouched.
			RenderSystem.getModelViewStack().rotateY((float) Math.toRadians(rotationDegrees));
		}
		ExperimentalPostProcessor.captureGodRaySunLight(matrices == null ? null : matrices.last().pose(), new Matrix4f(RenderSystem.getModelViewMatrixCopy()), alpha);
	}

	/**
	 * Replaces the sun's colour argument with the biome- and environment-tinted colour.
	 */
	@ModifyArg(method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4f;Lorg/joml/Vector4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"), index = 1)
	private Vector4f shine$tintSunColor(Vector4f original) {
		return shine$getConfiguredSunTintVector(original);
	}

	/**
	 * Swaps the sun pipeline whenever the configured sun type is 1 or 2.
	 */
	@ModifyArg(method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"), index = 0)
	private RenderPipeline shine$selectSunPipeline(RenderPipeline original) {
		return shine$usesCustomSunTexture() ? SHINE_ANIMATED_SUN_PIPELINE : original;
	}

	/**
	 * Type 1 uses the current animated frame's quad and type 2 the sun_02 quad; a null buffer, for
	 * example when the atlas is missing, keeps the original vertex slice.
	 */
	@ModifyArg(method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;setVertexBuffer(ILcom/mojang/blaze3d/buffers/GpuBufferSlice;)V"), index = 1)
	private GpuBufferSlice shine$selectSunVertexBuffer(GpuBufferSlice original) {
		int sunType = shine$configuredSunType();
		GpuBuffer selected = sunType == 1
				? shine$getOrCreateAnimatedSunVertexBuffer(shine$animatedSunFrame())
				: sunType == 2 ? shine$getOrCreateSun02VertexBuffer() : null;
		return selected == null ? original : selected.slice();
	}

	/**
	 * Same override as the sun with a base of 20; moon scale 2 gives 40 on x and z.
	 */
	@ModifyArgs(method = "renderMoon(Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"))
	private void shine$modifyMoonScaleArgs(Args args) {
		float scale = shine$getConfiguredMoonScale();
		args.set(0, 20.0f * scale);
		args.set(2, 20.0f * scale);
	}

	/**
	 * Replaces the moon's colour argument with the environment-tinted moon colour.
	 */
	@ModifyArg(method = "renderMoon(Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4f;Lorg/joml/Vector4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"), index = 1)
	private Vector4f shine$tintMoonColor(Vector4f original) {
		return shine$getConfiguredMoonTintVector(original);
	}

	/**
	 * Draws the sun bloom at HEAD, before the sun itself. Size is 30 times sun scale times bloom
	 * scale, alpha is the sun alpha times bloom brightness, and the colour is the environment sun
	 * tint over a warm fallback.
	 */
	@Inject(method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"), cancellable = true)
	private void shine$renderSunBloom(float alpha, PoseStack matrices, CallbackInfo ci) {
		if (alpha <= 0.001F) return;

		GpuBuffer bloomBuffer = shine$getOrCreateSunBloomVertexBuffer();
		if (bloomBuffer == null) return;
		shine$renderCelestialOverlay(
				bloomBuffer,
				matrices,
				30.0f,
				shine$getConfiguredSunScale() * shine$getConfiguredSunBloomScale(),
				alpha * shine$getConfiguredSunBloomBrightness(),
				shine$getConfiguredSunTintColor(0xFFD08A),
				"Shine World sun bloom"
		);
	}

	/**
	 * Records the moon pose for god rays before the alpha check, so it is captured even when the
	 * moon is invisible; then draws the moon bloom the same way as the sun bloom, with a base of
	 * 20 and a cool fallback colour.
	 */
	@Inject(method = "renderMoon(Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"))
	private void shine$renderMoonBloom(MoonPhase phase, float alpha, PoseStack matrices, CallbackInfo ci) {
		ExperimentalPostProcessor.captureGodRayMoonLight(matrices == null ? null : matrices.last().pose(), alpha);
		if (alpha <= 0.001F) return;

		GpuBuffer bloomBuffer = shine$getOrCreateMoonBloomVertexBuffer();
		if (bloomBuffer == null) return;
		shine$renderCelestialOverlay(
				bloomBuffer,
				matrices,
				20.0f,
				shine$getConfiguredMoonScale() * shine$getConfiguredMoonBloomScale(),
				alpha * shine$getConfiguredMoonBloomBrightness(),
				shine$getConfiguredMoonTintColor(0xDDEBFF),
				"Shine World moon bloom"
		);
	}

	/**
	 * Runs after the target's close: frees every lazily built buffer and nulls it so a later use
	 * rebuilds it, zeroes the sphere index count with its buffer, then resets the sky noise and
	 * the star delegate.
	 */
	@Inject(method = "close()V", at = @At("TAIL"))
	private void shine$closeBloomBuffers(CallbackInfo ci) {
		if (this.shine$sunBloomVertexBuffer != null) {
			this.shine$sunBloomVertexBuffer.close();
			this.shine$sunBloomVertexBuffer = null;
		}
		if (this.shine$moonBloomVertexBuffer != null) {
			this.shine$moonBloomVertexBuffer.close();
			this.shine$moonBloomVertexBuffer = null;
		}
		if (this.shine$animatedSunVertexBuffers != null) {
			for (GpuBuffer buffer : this.shine$animatedSunVertexBuffers) {
				if (buffer != null) buffer.close();
			}
			this.shine$animatedSunVertexBuffers = null;
		}
		if (this.shine$sun02VertexBuffer != null) {
			this.shine$sun02VertexBuffer.close();
			this.shine$sun02VertexBuffer = null;
		}
		if (this.shine$smoothSkySphereVertexBuffer != null) {
			this.shine$smoothSkySphereVertexBuffer.close();
			this.shine$smoothSkySphereVertexBuffer = null;
			this.shine$smoothSkySphereIndexCount = 0;
		}
		ShineNightSkyNoiseRenderer.reset();
		shine$stars.close();
	}

	/**
	 * Draws one textured glow quad 100 units up along the current celestial pose, scaled on x and
	 * z, with RGB tinted and boosted by alpha.
	 */
	@Unique
	private void shine$renderCelestialOverlay(GpuBuffer vertexBuffer, PoseStack matrices, float baseScale, float configuredScale, float alpha, int rgb, String debugName) {
		if (vertexBuffer == null || matrices == null || alpha <= 0.001F) return;

		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.getTextureManager() == null) return;

		// The glow texture must be loaded with a view and a sampler, otherwise nothing is drawn.
		AbstractTexture glowTexture = minecraft.getTextureManager().getTexture(SHINE_CELESTIAL_GLOW_TEXTURE);
		if (glowTexture == null || glowTexture.getTextureView() == null || glowTexture.getSampler() == null) return;

		// Alpha above 1 brightens the colour instead of the opacity: alpha 1.3 gives opacity 1 and
		// RGB times 1.3.
		final float opacity = Mth.clamp(alpha, 0.0F, 1.0F);
		final float intensity = Math.max(1.0F, alpha);
		Matrix4fStack modelView = RenderSystem.getModelViewStack();
		// The model-view stack is shared by the renderer, so it is pushed here and popped in
		// finally even if a draw throws.
		modelView.pushMatrix();
		try {
			modelView.mul(matrices.last().pose());
			// The bloom quad lies in the y = 0 plane, so it is lifted 100 units along the pose's
			// up axis and scaled only on x and z.
			modelView.translate(0.0F, 100.0F, 0.0F);
			modelView.scale(configuredScale * baseScale, 1.0F, configuredScale * baseScale);

			GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
					.writeTransform(modelView, shine$tintVector(rgb, opacity, intensity), new Vector3f(), new Matrix4f());

			RenderTarget framebuffer = minecraft.gameRenderer.mainRenderTarget();
			GpuTextureView colorAttachment = framebuffer.getColorTextureView();
			GpuTextureView depthAttachment = framebuffer.getDepthTextureView();
			// Six indices draw one quad as two triangles from the shared quad index buffer.
			final int indexCount = 6;
			GpuBuffer indexBuffer = this.quadIndices.getBuffer(indexCount);

			CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
			try (RenderPass renderPass = commandEncoder.createRenderPass(
					() -> debugName,
					colorAttachment,
					Optional.empty(),
					depthAttachment,
					OptionalDouble.empty()
			)) {
				renderPass.setPipeline(RenderPipelines.CELESTIAL);
				RenderSystem.bindDefaultUniforms(renderPass);
				renderPass.setUniform("DynamicTransforms", dynamicTransforms);
				// Linear filtering with clamp-to-edge keeps the glow's edges from wrapping.
				renderPass.bindTexture("Sampler0", glowTexture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
				renderPass.setVertexBuffer(0, vertexBuffer.slice());
				renderPass.setIndexBuffer(indexBuffer, this.quadIndices.type());
				renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
			}
		} finally {
			modelView.popMatrix();
		}
	}

	/**
	 * Packs every visible dust entry, up to 80, into one temporary mesh, draws it in a single
	 * additive pass, and closes the GPU buffer, mesh and allocator in finally every frame.
	 */
	@Unique
	private void shine$renderProceduralShootingStarDust(List<ShineShootingStarTypes.ShineShootingStarDust> dustGroups, PoseStack matrices, float skyAlpha, float intensity) {
		if (dustGroups == null || dustGroups.isEmpty() || matrices == null || skyAlpha <= 0.001F) return;

		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) return;

		// Entries past the first 80 are dropped, so the exact-size allocation holds at most 80 *
		// 107 quads.
		final int dustCount = Math.min(dustGroups.size(), SHINE_PROCEDURAL_COMET_MAX_RIBBONS);
		if (dustCount <= 0) return;

		// Same brightness formula as the ribbons: intensity 2 gives 3.1.
		final float brightness = Mth.clamp(SHINE_PROCEDURAL_COMET_BRIGHTNESS * Math.max(0.0F, intensity), 0.0F, 7.75F);
		if (brightness <= 0.001F) return;

		final VertexFormat format = DefaultVertexFormat.POSITION_COLOR;
		// Vertices reserved for the worst case of 107 quads per entry; entries may write fewer.
		final int vertexCount = dustCount * SHINE_PROCEDURAL_COMET_DUST_QUADS * 4;
		ByteBufferBuilder allocator = null;
		MeshData mesh = null;
		GpuBuffer vertexBuffer = null;
		try {
			allocator = ByteBufferBuilder.exactlySized(vertexCount * format.getVertexSize());
			BufferBuilder buffer = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);

			for (int i = 0; i < dustCount; i++) {
				shine$appendProceduralCometDust(buffer, dustGroups.get(i), skyAlpha, brightness);
			}

			mesh = buffer.build();
			// A build with no vertices returns here, and finally still frees the allocator.
			if (mesh == null) return;
			int indexCount = mesh.drawState().indexCount();
			if (indexCount <= 0) return;

			vertexBuffer = RenderSystem.getDevice().createBuffer(
					() -> "Shine procedural shooting star dust",
					40,
					mesh.vertexBuffer()
			);
			shine$renderProceduralShootingStarBuffer(vertexBuffer, indexCount, matrices);
		} finally {
			if (vertexBuffer != null) vertexBuffer.close();
			if (mesh != null) mesh.close();
			if (allocator != null) allocator.close();
		}
	}

	/**
	 * Packs up to 80 ribbons from the frame buckets into one mesh and draws it with the additive
	 * comet pipeline, releasing all temporary buffers in finally.
	 */
	@Unique
	private void shine$renderProceduralShootingStarGroups(List<ShineShootingStarTypes.ShineShootingStarRibbon>[] frameGroups, PoseStack matrices, float skyAlpha, float intensity, ExperimentalConfig config, double worldTime) {
		if (frameGroups == null || matrices == null || config == null || skyAlpha <= 0.001F) return;

		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) return;

		final int ribbonCount = Math.min(shine$countShootingStarRibbons(frameGroups), SHINE_PROCEDURAL_COMET_MAX_RIBBONS);
		if (ribbonCount <= 0) return;

		// Same clamp that the collector applies, so configuredSize here equals the size used to
		// compute each ribbon's halfWidth.
		final float configuredSize = Mth.clamp((float) config.shootingStarSize, 0.25F, 12.0F);
		// Size 2.5 maps to sizeScale 1; size 12 gives 4.8 and size 0.25 gives 0.1.
		final float sizeScale = Mth.clamp(configuredSize / 2.5F, 0.10F, 4.80F);
		final float brightness = Mth.clamp(SHINE_PROCEDURAL_COMET_BRIGHTNESS * Math.max(0.0F, intensity), 0.0F, 7.75F);
		if (brightness <= 0.001F) return;

		final VertexFormat format = DefaultVertexFormat.POSITION_COLOR;
		// 98 quads per ribbon matches exactly what shine$appendProceduralShootingStar appends.
		final int vertexCount = ribbonCount * SHINE_PROCEDURAL_COMET_QUADS_PER_RIBBON * 4;
		ByteBufferBuilder allocator = null;
		MeshData mesh = null;
		GpuBuffer vertexBuffer = null;
		try {
			allocator = ByteBufferBuilder.exactlySized(vertexCount * format.getVertexSize());
			BufferBuilder buffer = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);

			int appended = 0;
			// Buckets are walked from frame 0 upward, so when more than 80 ribbons exist, those in
			// lower frame buckets are kept.
			for (List<ShineShootingStarTypes.ShineShootingStarRibbon> ribbons : frameGroups) {
				if (ribbons == null || ribbons.isEmpty()) continue;
				for (ShineShootingStarTypes.ShineShootingStarRibbon ribbon : ribbons) {
					shine$appendProceduralShootingStar(buffer, ribbon, skyAlpha, brightness, configuredSize, sizeScale, ribbon.travelSpeed, worldTime);
					appended++;
					// Stops the inner loop at the cap; the check after it ends the outer loop too.
					if (appended >= ribbonCount) break;
				}
				if (appended >= ribbonCount) break;
			}

			mesh = buffer.build();
			if (mesh == null) return;
			int indexCount = mesh.drawState().indexCount();
			if (indexCount <= 0) return;

			vertexBuffer = RenderSystem.getDevice().createBuffer(
					() -> "Shine procedural shooting stars",
					40,
					mesh.vertexBuffer()
			);
			shine$renderProceduralShootingStarBuffer(vertexBuffer, indexCount, matrices);
		} finally {
			if (vertexBuffer != null) vertexBuffer.close();
			if (mesh != null) mesh.close();
			if (allocator != null) allocator.close();
		}
	}

	/**
	 * Draws a comet or dust mesh under the current sky pose; the colour uniform is white because
	 * vertex colours already carry tint and alpha.
	 */
	@Unique
	private void shine$renderProceduralShootingStarBuffer(GpuBuffer vertexBuffer, int indexCount, PoseStack matrices) {
		if (vertexBuffer == null || indexCount <= 0 || matrices == null) return;

		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) return;

		Matrix4fStack modelView = RenderSystem.getModelViewStack();
		modelView.pushMatrix();
		try {
			modelView.mul(matrices.last().pose());
			GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
					.writeTransform(modelView, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f());

			RenderTarget framebuffer = minecraft.gameRenderer.mainRenderTarget();
			GpuTextureView colorAttachment = framebuffer.getColorTextureView();
			GpuTextureView depthAttachment = framebuffer.getDepthTextureView();
			GpuBuffer indexBuffer = this.quadIndices.getBuffer(indexCount);

			CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
			try (RenderPass renderPass = commandEncoder.createRenderPass(
					() -> "Shine procedural shooting stars",
					colorAttachment,
					Optional.empty(),
					depthAttachment,
					OptionalDouble.empty()
			)) {
				renderPass.setPipeline(SHINE_PROCEDURAL_COMET_PIPELINE);
				RenderSystem.bindDefaultUniforms(renderPass);
				renderPass.setUniform("DynamicTransforms", dynamicTransforms);
				renderPass.setVertexBuffer(0, vertexBuffer.slice());
				renderPass.setIndexBuffer(indexBuffer, this.quadIndices.type());
				renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
			}
		} finally {
			modelView.popMatrix();
		}
	}

	/**
	 * Sums the sizes of the non-null frame buckets; empty slots are null.
	 */
	@Unique
	private static int shine$countShootingStarRibbons(List<ShineShootingStarTypes.ShineShootingStarRibbon>[] frameGroups) {
		int count = 0;
		for (List<ShineShootingStarTypes.ShineShootingStarRibbon> ribbons : frameGroups) {
			if (ribbons != null) count += ribbons.size();
		}
		return count;
	}

	/**
	 * Appends the 98 quads of one comet: glow, four tail layers and four core diamonds, placed
	 * around a head point with a local frame of path tangent, outward radial, and a side vector
	 * across the sky.
	 */
	@Unique
	private static void shine$appendProceduralShootingStar(BufferBuilder buffer, ShineShootingStarTypes.ShineShootingStarRibbon ribbon, float skyAlpha, float brightness, float configuredSize, float sizeScale, float configuredTravelSpeed, double worldTime) {
		// halfWidth was built as size * 0.45 * fade, so dividing by size * 0.45 recovers the
		// combined entrance, exit and horizon fade; for example halfWidth 0.5625 at size 2.5 gives
		// 0.5.
		float activeFade = Mth.clamp(ribbon.halfWidth / Math.max(0.001F, configuredSize * 0.45F), 0.0F, 1.0F);
		if (activeFade <= 0.002F) return;

		// The head runs slightly ahead of the ribbon's life so the tail trails behind it.
		float headLife = Mth.clamp(ribbon.life + ribbon.headLifeLead * 0.85F, 0.0F, 1.0F);
		Vector3f head = shine$shootingStarPoint(ribbon, headLife);
		// The tangent is a backward difference over 0.025 of life; at life 0 both points coincide,
		// so a forward difference is tried next, and +X is the last fallback.
		Vector3f before = shine$shootingStarPoint(ribbon, Mth.clamp(headLife - 0.025F, 0.0F, 1.0F));
		Vector3f tangent = new Vector3f(head).sub(before);
		if (tangent.lengthSquared() < 0.00001F) {
			tangent = shine$shootingStarPoint(ribbon, Mth.clamp(headLife + 0.025F, 0.0F, 1.0F)).sub(before);
		}
		if (tangent.lengthSquared() < 0.00001F) {
			tangent.set(1.0F, 0.0F, 0.0F);
		} else {
			tangent.normalize();
		}

		// Unit vector from the sky centre to the head; straight up is the fallback at the origin.
		Vector3f radial = new Vector3f(head);
		if (radial.lengthSquared() < 0.00001F) {
			radial.set(0.0F, 1.0F, 0.0F);
		} else {
			radial.normalize();
		}

		// Tangent cross radial lies along the sky surface across the path; if they are parallel,
		// up cross radial is used, then +X.
		Vector3f side = new Vector3f(tangent).cross(radial);
		if (side.lengthSquared() < 0.00001F) side = new Vector3f(0.0F, 1.0F, 0.0F).cross(radial);
		if (side.lengthSquared() < 0.00001F) {
			side.set(1.0F, 0.0F, 0.0F);
		} else {
			side.normalize();
		}

		// Each comet's pulse phase is offset by its azimuth so comets pulse out of step.
		float pulse = 1.0F + (float) Math.sin(worldTime * 0.30D + ribbon.azimuthDeg * 0.17F) * SHINE_PROCEDURAL_COMET_TAIL_PULSE;
		float alphaBase = skyAlpha * activeFade * brightness;
		if (alphaBase <= 0.002F) return;
		// Faster comets get a somewhat longer tail.
		float speedRatio = Mth.clamp(configuredTravelSpeed, 0.25F, 3.0F);
		// Same formula as shine$shootingStarTailLengthScale, applied to the ribbon's own travel
		// speed.
		float tailLengthScale = Mth.lerp(SHINE_PROCEDURAL_COMET_SPEED_TAIL_INFLUENCE, 1.0F, speedRatio);
		// Brightness between 1 and 3.4 enlarges the glow and core; lower brightness only dims
		// them.
		float brightnessBoost = Mth.clamp(brightness, 1.0F, 3.40F);

		// The glow goes into the buffer first, under the tail and core quads.
		shine$appendProceduralCometGlow(buffer, head, tangent, side, sizeScale, alphaBase, brightnessBoost, worldTime, ribbon.azimuthDeg, ribbon.glowRgb);

		// Main curved flame tail: long, visible, soft and fading.
		shine$appendProceduralCometTail(buffer, head, tangent, side, sizeScale, pulse, SHINE_PROCEDURAL_COMET_SOFT_TAIL_SCALE, SHINE_PROCEDURAL_COMET_SOFT_TAIL_TIP, SHINE_PROCEDURAL_COMET_SOFT_TAIL_ALPHA, alphaBase, 0.0F, ribbon.life, tailLengthScale, worldTime, ribbon.headRgb, ribbon.tailRgb);

		// Two thinner tails split off to either side.
		shine$appendProceduralCometTail(buffer, head, tangent, side, sizeScale, pulse, 0.54f, 0.55f, 0.20f, alphaBase, SHINE_PROCEDURAL_COMET_SPLIT_TAIL_OFFSET * sizeScale, ribbon.life, tailLengthScale, worldTime, ribbon.headRgb, ribbon.tailRgb);
		// The second split tail goes to the opposite side and is narrower and fainter (width
		// 0.4428, tip 0.42, alpha 0.144) than the first, so the pair is not mirror-equal.
		shine$appendProceduralCometTail(buffer, head, tangent, side, sizeScale, pulse, 0.44280002f, 0.42f, 0.14400001f, alphaBase, -SHINE_PROCEDURAL_COMET_SPLIT_TAIL_OFFSET * sizeScale, ribbon.life, tailLengthScale, worldTime, ribbon.headRgb, ribbon.tailRgb);

		// Full-strength center tail, then the bright core at the head.
		shine$appendProceduralCometTail(buffer, head, tangent, side, sizeScale, pulse, 1.0f, 1.0f, 1.0f, alphaBase, 0.0F, ribbon.life, tailLengthScale, worldTime, ribbon.headRgb, ribbon.tailRgb);
		// The core diamonds are appended last, at the head.
		shine$appendProceduralCometCore(buffer, head, tangent, side, sizeScale, alphaBase, brightnessBoost, ribbon.life, ribbon.headRgb);
	}

	@Unique
	private static void shine$appendProceduralCometDust(BufferBuilder buffer, ShineShootingStarTypes.ShineShootingStarDust dust, float skyAlpha, float brightness) {
		// Skips dust whose base alpha is already invisible before any sampling work.
		float alphaBase = skyAlpha * dust.alpha * brightness;
		if (alphaBase <= 0.002F) return;

		shine$appendProceduralCometDustStamps(buffer, dust, skyAlpha, brightness);
	}

	@Unique
	private static void shine$appendProceduralCometDustStamps(BufferBuilder buffer, ShineShootingStarDust dust, float skyAlpha, float brightness) {
		// Sample the bent dust centerline, then join neighbouring samples into width bands.
		ShineShootingStarDustSample previous = null;
		// Samples 103 points along the path; a null sample breaks the strip, so hidden stretches
		// leave gaps instead of bridging quads.
		for (int i = 0; i <= SHINE_PROCEDURAL_COMET_DUST_STAMP_SEGMENTS; i++) {
			float progress = i / (float) SHINE_PROCEDURAL_COMET_DUST_STAMP_SEGMENTS;
			ShineShootingStarDustSample next = shine$proceduralCometDustStamp(dust, progress, skyAlpha, brightness);
			if (next == null) {
				previous = null;
				continue;
			}
			// The first valid sample after a gap only seeds the strip.
			if (previous == null) {
				previous = next;
				continue;
			}
			// A segment between two invisible samples is skipped, but the strip continues from the
			// newer one.
			if (previous.alpha <= 0.001F && next.alpha <= 0.001F) {
				previous = next;
				continue;
			}

			// Averaging the two sample sides gives a shared edge direction so neighbouring quads
			// meet; if they cancel, the side is rebuilt from the chord between the samples.
			Vector3f side = new Vector3f(previous.side).add(next.side);
			if (side.lengthSquared() < 0.00001F) {
				side = shine$proceduralSegmentSide(previous.position, next.position);
			} else {
				side.normalize();
			}

			// Both ends use the dust colour, so only width and alpha vary along the strip.
			shine$appendProceduralGradientQuad(
					buffer,
					previous.position,
					next.position,
					side,
					previous.width,
					next.width,
					dust.dustRgb,
					dust.dustRgb,
					previous.alpha,
					next.alpha
			);
			previous = next;
		}
	}

	@Unique
	private static ShineShootingStarDustSample shine$proceduralCometDustStamp(ShineShootingStarDust dust, float progress, float skyAlpha, float brightness) {
		// Skip the very start and end of the path.
		float sampleLife = Mth.clamp(progress, 0.0F, 1.0F);
		// The first 8 percent and the last 4 percent of the path never get dust.
		if (sampleLife <= 0.08F) return null;
		if (sampleLife >= 0.96F) return null;

		// A hold of under one tick is treated as one tick to avoid dividing by zero below.
		float holdTicks = Math.max(1.0f, dust.holdTicks);

		// Each sample belongs to the tick at which the comet passed that point of its path;
		// it is only visible while its age since then is within the hold time.
		float samplePhase = sampleLife * Math.max(1.0f, dust.activeTicks - 1.0f);
		// Example: 82 active ticks and 40 hold ticks at dust phase 60: the sample at 0.5 was
		// passed at tick 40.5 and is 19.5 ticks old, so it shows; the sample at 0.8 (tick 64.8) is
		// not reached yet and is hidden.
		float sampleAgeTicks = dust.phase - samplePhase;
		// Samples the head has not reached yet, or that are older than the hold time, return null
		// and break the strip.
		if (sampleAgeTicks < 0.0f || sampleAgeTicks > holdTicks) return null;

		// The centerline is sampled along the comet's own path so the dust follows its curve.
		Vector3f position = shine$shootingStarPoint(dust, sampleLife);

		// Central difference over plus and minus 0.015 of life for the path tangent.
		float ds = 0.015f;
		Vector3f before = shine$shootingStarPoint(dust, Mth.clamp(sampleLife - ds, 0.0F, 1.0F));
		Vector3f after = shine$shootingStarPoint(dust, Mth.clamp(sampleLife + ds, 0.0F, 1.0F));
		Vector3f tangent = after.sub(before);
		if (tangent.lengthSquared() < 0.00001F) {
			tangent.set(1.0F, 0.0F, 0.0F);
		} else {
			tangent.normalize();
		}

		// Same tangent, radial and side frame as for the comet head, with the same fallbacks.
		Vector3f radial = new Vector3f(position);
		if (radial.lengthSquared() < 0.00001F) {
			radial.set(0.0F, 1.0F, 0.0F);
		} else {
			radial.normalize();
		}

		Vector3f side = new Vector3f(tangent).cross(radial);
		if (side.lengthSquared() < 0.00001F) side = new Vector3f(0.0F, 1.0F, 0.0F).cross(radial);
		if (side.lengthSquared() < 0.00001F) {
			side.set(1.0F, 0.0F, 0.0F);
		} else {
			side.normalize();
		}

		// Phase seeded from the dust seed, so the same dust entry waves identically every frame.
		float seedPhase = ShineSkyRandom.unit(ShineSkyRandom.Stream.SHOOTING_DUST_PHASE, dust.seed) * (float) Math.PI * 2.0f;
		// Broad wave, zero at both ends of the path through sin(π * life).
		float wave = (float) Math.sin(sampleLife * SHINE_PROCEDURAL_COMET_TURBULENCE_FREQUENCY * Math.PI * 2.3f + seedPhase)
				* (float) Math.sin(sampleLife * Math.PI)
				* SHINE_PROCEDURAL_COMET_TURBULENCE
				* dust.sizeScale
				* 0.42f;

		// Two faster sine terms add fine sideways jitter, scaled by the spread below.
		float wobble = (float) Math.sin(sampleLife * 37.0f + seedPhase * 1.31f) * 0.55f +
				(float) Math.sin(sampleLife * 91.0f + seedPhase * 0.73f) * 0.22f;

		// Wobble reaches 1.4 times the dust width at sizeScale 1.
		float spread = SHINE_PROCEDURAL_COMET_DUST_WIDTH * dust.sizeScale * 1.40f;

		// Pull the sample slightly back along the path and push it sideways by the wave.
		position.sub(new Vector3f(tangent).mul(SHINE_PROCEDURAL_COMET_CORE_LENGTH * dust.sizeScale * 0.45f));
		// Pushes the sample sideways by the broad wave plus the scaled wobble.
		position.add(new Vector3f(side).mul(wave + wobble * spread));

		// Example from above: age 19.5 of 40 gives 0.4875; smoothstep(0.12, 1) is about 0.378, and
		// (1 - 0.378)^5.13 is about 0.088.
		float phaseLife = Mth.clamp(sampleAgeTicks / holdTicks, 0.0F, 1.0F);
		float fade = (float) Math.pow(1.0f - shine$smoothstep(0.12f, 1.0f, phaseLife), SHINE_PROCEDURAL_COMET_DUST_FADE);

		// Dust widens toward newer path positions, from 0.45 to 1.15 of the base width.
		float width = SHINE_PROCEDURAL_COMET_DUST_WIDTH
				* dust.sizeScale
				* Mth.lerp(sampleLife, 0.45F, 1.15F);

		// Same horizon fade as the comet: no dust below the horizon.
		float elevation = (float) (Math.asin(Mth.clamp(new Vector3f(position).normalize().y, -1.0F, 1.0F)) * 180.0D / Math.PI);
		// Fully hidden below -10 degrees of elevation and fully shown above 8 degrees.
		float horizonFade = shine$smoothstep(-10.0F, 8.0F, elevation);
		// Newer path positions are brighter, from 0.42 up to 1 times the rest of the product.
		float alpha = skyAlpha * dust.alpha * SHINE_PROCEDURAL_COMET_DUST_ALPHA * brightness * fade * horizonFade * Mth.lerp(sampleLife, 0.42F, 1.0F);

		// Returns the displaced position, the side used for the strip width, the half-width and
		// the final alpha.
		return new ShineShootingStarDustSample(position, side, width, alpha);
	}

	@Unique
	private static Vector3f shine$proceduralCometDustCenter(ShineShootingStarDust dust, float u) {
		// Starts slightly behind the head and follows the path backwards.
		float age = 0.08F + u * 0.46F;
		float dustLife = Mth.clamp(dust.geometryLife - age, 0.0F, 1.0F);
		Vector3f base = shine$shootingStarPoint(dust, dustLife);
		float ds = 0.015f;
		Vector3f before = shine$shootingStarPoint(dust, Mth.clamp(dustLife - ds, 0.0F, 1.0F));
		Vector3f after = shine$shootingStarPoint(dust, Mth.clamp(dustLife + ds, 0.0F, 1.0F));
		Vector3f tangent = after.sub(before);
		if (tangent.lengthSquared() < 0.00001F) {
			tangent.set(1.0F, 0.0F, 0.0F);
		} else {
			tangent.normalize();
		}

		Vector3f radial = new Vector3f(base);
		if (radial.lengthSquared() < 0.00001F) {
			radial.set(0.0F, 1.0F, 0.0F);
		} else {
			radial.normalize();
		}

		Vector3f side = new Vector3f(tangent).cross(radial);
		if (side.lengthSquared() < 0.00001F) side = new Vector3f(0.0F, 1.0F, 0.0F).cross(radial);
		if (side.lengthSquared() < 0.00001F) {
			side.set(1.0F, 0.0F, 0.0F);
		} else {
			side.normalize();
		}

		float localU = Mth.clamp(u + 0.18F, 0.0F, 1.0F);
		float curve = (float) Math.sin(localU * Math.PI) * SHINE_PROCEDURAL_COMET_CURVE * dust.sizeScale * 0.55F;
		float turbulence = (float) Math.sin(localU * SHINE_PROCEDURAL_COMET_TURBULENCE_FREQUENCY * Math.PI * 2.3F + dust.geometryLife * Math.PI * 2.0F) * (float) Math.sin(localU * Math.PI) * SHINE_PROCEDURAL_COMET_TURBULENCE * dust.sizeScale * 0.32F;
		float length = SHINE_PROCEDURAL_COMET_DUST_LENGTH * dust.sizeScale * dust.tailLengthScale;
		return base.sub(new Vector3f(tangent).mul(length * u * 0.18F)).add(new Vector3f(side).mul(curve + turbulence));
	}

	/**
	 * Gives a unit side vector across the chord from tail to head, using the chord midpoint as the
	 * radial.
	 */
	@Unique
	private static Vector3f shine$proceduralSegmentSide(Vector3f head, Vector3f tail) {
		// A zero-length chord falls back to +X.
		Vector3f tangent = new Vector3f(head).sub(tail);
		if (tangent.lengthSquared() < 0.00001F) {
			tangent.set(1.0F, 0.0F, 0.0F);
		} else {
			tangent.normalize();
		}

		// The midpoint direction stands in for the surface normal of the chord; straight up is the
		// fallback at the origin.
		Vector3f radial = new Vector3f(head).add(tail).mul(0.5F);
		if (radial.lengthSquared() < 0.00001F) {
			radial.set(0.0F, 1.0F, 0.0F);
		} else {
			radial.normalize();
		}

		// Tangent cross radial, then up cross radial, then +X, normalised.
		Vector3f side = new Vector3f(tangent).cross(radial);
		if (side.lengthSquared() < 0.00001F) side = new Vector3f(0.0F, 1.0F, 0.0F).cross(radial);
		if (side.lengthSquared() < 0.00001F) {
			side.set(1.0F, 0.0F, 0.0F);
		} else {
			side.normalize();
		}
		return side;
	}

	@Unique
	private static void shine$appendProceduralCometTail(BufferBuilder buffer, Vector3f head, Vector3f tangent, Vector3f side, float sizeScale, float pulse, float widthScale, float tipScale, float alphaScale, float alphaBase, float sideOffset, float life, float tailLengthScale, double worldTime, int headRgb, int tailRgb) {
		// Example at sizeScale 1, speed 2: length 8.294 * 1.52, about 12.6 units.
		float tailLength = SHINE_PROCEDURAL_COMET_TAIL_LENGTH * sizeScale * tailLengthScale;
		float headWidth = SHINE_PROCEDURAL_COMET_HEAD_WIDTH * sizeScale * pulse * widthScale;
		float tailWidth = SHINE_PROCEDURAL_COMET_TAIL_WIDTH * sizeScale * pulse * tipScale * widthScale;
		float curve = SHINE_PROCEDURAL_COMET_CURVE * sizeScale;
		float turbulence = SHINE_PROCEDURAL_COMET_TURBULENCE * sizeScale;

		// With one segment this runs once, from u = 0 to u = 1.
		for (int i = 0; i < SHINE_PROCEDURAL_COMET_TAIL_SEGMENTS; i++) {
			float from = i / (float) SHINE_PROCEDURAL_COMET_TAIL_SEGMENTS;
			float to = (i + 1) / (float) SHINE_PROCEDURAL_COMET_TAIL_SEGMENTS;
			Vector3f segHead = shine$proceduralCometTailCenter(head, tangent, side, tailLength, curve, turbulence, sideOffset, from, worldTime);
			Vector3f segTail = shine$proceduralCometTailCenter(head, tangent, side, tailLength, curve, turbulence, sideOffset, to, worldTime);
			// Width eases from the head width toward the tip width with exponent 0.82, narrowing
			// slightly faster near the head.
			float widthHead = Mth.lerp((float) Math.pow(from, 0.82D), headWidth, tailWidth);
			float widthTail = Mth.lerp((float) Math.pow(to, 0.82D), headWidth, tailWidth);
			// At u = 0 the fade is 1.0; at u = 1 it is 0.04.
			float fadeHead = SHINE_PROCEDURAL_COMET_TAIL_DELAY + (1.0F - SHINE_PROCEDURAL_COMET_TAIL_DELAY) * (float) Math.pow(1.0F - from, SHINE_PROCEDURAL_COMET_TAIL_FADE);
			float fadeTail = SHINE_PROCEDURAL_COMET_TAIL_DELAY + (1.0F - SHINE_PROCEDURAL_COMET_TAIL_DELAY) * (float) Math.pow(1.0F - to, SHINE_PROCEDURAL_COMET_TAIL_FADE);
			// The tip end gets zero from the tail reveal (see shine$proceduralCometTailReveal), so
			// the quad always fades to transparent at the tip.
			float alphaHead = alphaBase * alphaScale * SHINE_PROCEDURAL_COMET_TAIL_ALPHA * fadeHead * shine$proceduralCometTailReveal(from, life);
			float alphaTail = alphaBase * alphaScale * SHINE_PROCEDURAL_COMET_TAIL_ALPHA * fadeTail * shine$proceduralCometTailReveal(to, life);
			// One gradient quad from the head colour at the head to the tail colour at the tip.
			shine$appendProceduralGradientQuad(buffer, segHead, segTail, side, widthHead, widthTail, headRgb, tailRgb, alphaHead, alphaTail);
		}
	}

	@Unique
	private static Vector3f shine$proceduralCometTailCenter(Vector3f head, Vector3f tangent, Vector3f side, float tailLength, float curve, float turbulence, float sideOffset, float u, double worldTime) {
		// Phase moves 0.09 radians per tick, animating the turbulence along the tail.
		float phase = (float) worldTime * 0.090F;
		// Every sin(π * u) term is zero at the head and near zero at the tip; only interior u
		// values bow sideways.
		float baseCurve = (float) Math.sin(u * Math.PI) * curve;
		float turbulentCurve = (float) Math.sin(u * SHINE_PROCEDURAL_COMET_TURBULENCE_FREQUENCY * Math.PI * 2.0D + phase) * (float) Math.sin(u * Math.PI) * turbulence;
		float fineCurve = (float) Math.sin(u * SHINE_PROCEDURAL_COMET_TURBULENCE_FREQUENCY * Math.PI * 4.7D + phase * 1.53F) * (float) Math.sin(u * Math.PI) * turbulence * 0.22F;
		// The split offset eases in after u = 0.08 and reaches its full value at the tip.
		float splitOffset = sideOffset * shine$smoothstep(0.08F, 1.0F, u);
		// At u = 0 this returns the head; at u = 1 it is tailLength straight back along the
		// tangent plus the split offset.
		return new Vector3f(head).sub(new Vector3f(tangent).mul(tailLength * u)).add(new Vector3f(side).mul(baseCurve + turbulentCurve + fineCurve + splitOffset));
	}

	@Unique
	private static void shine$appendProceduralCometCore(BufferBuilder buffer, Vector3f head, Vector3f tangent, Vector3f side, float sizeScale, float alphaBase, float brightnessBoost, float life, int headRgb) {
		// Flare peaks at life 0.28 and is near zero elsewhere.
		float flare = shine$proceduralCometHeadFlare(life);
		// Brightness boost 3.4 gives a core scale of 1 + 2.4 * 0.22, about 1.53; the clamp to 1.66
		// is never reached since the boost is capped at 3.4.
		float coreScale = Mth.clamp(1.0F + (brightnessBoost - 1.0F) * 0.22F, 1.0F, 1.66F);
		float coreWidth = SHINE_PROCEDURAL_COMET_CORE_WIDTH * sizeScale * coreScale * (1.0F + flare * 0.70F);
		float coreLength = SHINE_PROCEDURAL_COMET_CORE_LENGTH * sizeScale * coreScale * (1.0F + flare * 0.42F);
		float alpha = alphaBase * SHINE_PROCEDURAL_COMET_CORE_ALPHA * (1.0F + flare * 0.55F);
		// Mixes 26 percent of a fully bright, more saturated version of the head colour into it.
		int hotRgb = shine$mixRgb(headRgb, shine$cometHotColor(headRgb), SHINE_PROCEDURAL_COMET_COLOR_HOT_MIX);
		// The highlight colour sits halfway (0.55) between the head and hot colours.
		int highlightRgb = shine$mixRgb(headRgb, hotRgb, 0.55F);
		// Outer core: 1.35 times wider and 1.66 times longer than the core, at 88 percent alpha,
		// centred on the head.
		shine$appendProceduralDiamond(buffer, head, side, tangent, coreWidth * 1.35F, coreLength * 1.66F, headRgb, alpha * 0.88F);
		// Hot core moved 5 percent of the core length forward along the path.
		shine$appendProceduralDiamond(buffer, new Vector3f(head).add(new Vector3f(tangent).mul(coreLength * 0.05F)), side, tangent, coreWidth * SHINE_PROCEDURAL_COMET_HOT_CORE_SCALE, coreLength * SHINE_PROCEDURAL_COMET_HOT_CORE_SCALE, hotRgb, alpha);
		// Highlight moved forward and slightly to the negative side, to offset it from the centre.
		shine$appendProceduralDiamond(buffer, new Vector3f(head).add(new Vector3f(tangent).mul(coreLength * 0.22F)).sub(new Vector3f(side).mul(coreWidth * 0.1F)), side, tangent, coreWidth * SHINE_PROCEDURAL_COMET_HIGHLIGHT_SCALE, coreLength * SHINE_PROCEDURAL_COMET_HIGHLIGHT_SCALE, highlightRgb, alpha * SHINE_PROCEDURAL_COMET_HIGHLIGHT_ALPHA);
		// Flare halo whose alpha scales with the flare, so it is visible only around life 0.28.
		shine$appendProceduralDiamond(buffer, new Vector3f(head).add(new Vector3f(tangent).mul(coreLength * 0.10F)), side, tangent, coreWidth * (1.16F + flare * 0.62F), coreLength * (1.10F + flare * 0.42F), hotRgb, alpha * flare * 0.42F);
	}

	@Unique
	private static void shine$appendProceduralCometGlow(BufferBuilder buffer, Vector3f head, Vector3f tangent, Vector3f side, float sizeScale, float alphaBase, float brightnessBoost, double worldTime, float phaseOffset, int glowRgb) {
		// Pulses between 0.84 and 1.0, with a phase offset per comet.
		float pulse = 0.92f + (float) Math.sin(worldTime * 0.160D + phaseOffset * 0.11F) * 0.08f;
		float coreWidth = SHINE_PROCEDURAL_COMET_CORE_WIDTH * sizeScale;
		// Brightness boost 3.4 gives 1 + 2.4 * 0.35 = 1.84; the 2.05 clamp is not reached.
		float glowScale = Mth.clamp(1.0F + (brightnessBoost - 1.0F) * 0.35F, 1.0F, 2.05F);
		// At sizeScale 1 and glow scale 1: 0.231 * 0.5 * 7.7, about 0.89 before the ellipse axes.
		float baseRadius = coreWidth * 0.5f * SHINE_PROCEDURAL_COMET_GLOW_RADIUS * glowScale;
		// Ellipse axes: the tangent and side vectors scaled by length and width, so the glow
		// stretches along the path.
		Vector3f axisX = new Vector3f(tangent).mul(SHINE_PROCEDURAL_COMET_GLOW_LENGTH * pulse * glowScale);
		Vector3f axisY = new Vector3f(side).mul(SHINE_PROCEDURAL_COMET_GLOW_WIDTH * pulse * glowScale);
		// Bands go from outermost to innermost; band 0 starts at radius 0 at the head.
		for (int ring = SHINE_PROCEDURAL_COMET_GLOW_RINGS - 1; ring >= 0; ring--) {
			float inner = ring / (float) SHINE_PROCEDURAL_COMET_GLOW_RINGS;
			float outer = (ring + 1) / (float) SHINE_PROCEDURAL_COMET_GLOW_RINGS;
			// Alpha falls from the inner to the outer radius of each band, and the bands share
			// edge values.
			float innerAlpha = shine$proceduralGlowAlpha(inner, alphaBase);
			float outerAlpha = shine$proceduralGlowAlpha(outer, alphaBase);
			shine$appendProceduralGlowRing(buffer, head, axisX, axisY, baseRadius * inner, baseRadius * outer, innerAlpha, outerAlpha, glowRgb);
		}
	}

	@Unique
	private static float shine$proceduralGlowAlpha(float t, float alphaBase) {
		// Alpha = (1 - t)^2.2; t = 0.2 gives about 0.61 and t = 1 gives 0.
		float falloff = (float) Math.pow(1.0f - Mth.clamp(t, 0.0F, 1.0F), 2.20f);
		return alphaBase * SHINE_PROCEDURAL_COMET_GLOW_ALPHA * falloff;
	}

	@Unique
	private static void shine$appendProceduralGlowRing(BufferBuilder buffer, Vector3f center, Vector3f axisX, Vector3f axisY, float innerRadius, float outerRadius, float innerAlpha, float outerAlpha, int glowRgb) {
		// 18 quads per band; the innermost band's inner edge collapses to the centre point.
		for (int i = 0; i < SHINE_PROCEDURAL_COMET_GLOW_SEGMENTS; i++) {
			float angle0 = (i / (float) SHINE_PROCEDURAL_COMET_GLOW_SEGMENTS) * (float) Math.PI * 2.0F;
			float angle1 = ((i + 1) / (float) SHINE_PROCEDURAL_COMET_GLOW_SEGMENTS) * (float) Math.PI * 2.0F;
			Vector3f inner0 = shine$proceduralEllipsePoint(center, axisX, axisY, innerRadius, angle0);
			Vector3f inner1 = shine$proceduralEllipsePoint(center, axisX, axisY, innerRadius, angle1);
			Vector3f outer1 = shine$proceduralEllipsePoint(center, axisX, axisY, outerRadius, angle1);
			Vector3f outer0 = shine$proceduralEllipsePoint(center, axisX, axisY, outerRadius, angle0);
			// Order inner0, inner1, outer1, outer0 goes around the quad's outline.
			shine$appendProceduralVertex(buffer, inner0, glowRgb, innerAlpha);
			shine$appendProceduralVertex(buffer, inner1, glowRgb, innerAlpha);
			shine$appendProceduralVertex(buffer, outer1, glowRgb, outerAlpha);
			shine$appendProceduralVertex(buffer, outer0, glowRgb, outerAlpha);
		}
	}

	@Unique
	private static Vector3f shine$proceduralEllipsePoint(Vector3f center, Vector3f axisX, Vector3f axisY, float radius, float angle) {
		// Point on an ellipse with axes axisX and axisY at the given radius and angle.
		return new Vector3f(center)
				.add(new Vector3f(axisX).mul(Mth.cos(angle) * radius))
				.add(new Vector3f(axisY).mul(Mth.sin(angle) * radius));
	}

	@Unique
	private static void shine$appendProceduralDiamond(BufferBuilder buffer, Vector3f center, Vector3f side, Vector3f tangent, float halfWidth, float halfLength, int rgb, float alpha) {
		// Four points at the ends of the two axes, forming a diamond in the tangent and side
		// plane.
		Vector3f nose = new Vector3f(center).add(new Vector3f(tangent).mul(halfLength));
		Vector3f left = new Vector3f(center).add(new Vector3f(side).mul(halfWidth));
		Vector3f tail = new Vector3f(center).sub(new Vector3f(tangent).mul(halfLength));
		Vector3f right = new Vector3f(center).sub(new Vector3f(side).mul(halfWidth));
		// Vertex order nose, left, tail, right goes around the outline.
		shine$appendProceduralVertex(buffer, nose, rgb, alpha);
		shine$appendProceduralVertex(buffer, left, rgb, alpha);
		shine$appendProceduralVertex(buffer, tail, rgb, alpha);
		shine$appendProceduralVertex(buffer, right, rgb, alpha);
	}

	@Unique
	private static void shine$appendProceduralGradientQuad(BufferBuilder buffer, Vector3f head, Vector3f tail, Vector3f side, float widthHead, float widthTail, int headRgb, int tailRgb, float alphaHead, float alphaTail) {
		// h1 and t2 sit on the positive side and h2 and t1 on the negative side, so the order h1,
		// h2, t1, t2 goes around the quad's outline.
		Vector3f h1 = new Vector3f(head).add(new Vector3f(side).mul(widthHead));
		Vector3f h2 = new Vector3f(head).sub(new Vector3f(side).mul(widthHead));
		Vector3f t1 = new Vector3f(tail).sub(new Vector3f(side).mul(widthTail));
		Vector3f t2 = new Vector3f(tail).add(new Vector3f(side).mul(widthTail));
		// Colour and alpha interpolate from the head pair to the tail pair.
		shine$appendProceduralVertex(buffer, h1, headRgb, alphaHead);
		shine$appendProceduralVertex(buffer, h2, headRgb, alphaHead);
		shine$appendProceduralVertex(buffer, t1, tailRgb, alphaTail);
		shine$appendProceduralVertex(buffer, t2, tailRgb, alphaTail);
	}

	@Unique
	private static void shine$appendProceduralVertex(BufferBuilder buffer, Vector3f position, int rgb, float alpha) {
		// Alpha is clamped to 0..1 and rounded to a byte; 0.5 becomes 128.
		int a = Mth.clamp(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0, 255);
		int red = (rgb >> 16) & 255;
		int green = (rgb >> 8) & 255;
		int blue = rgb & 255;
		buffer.addVertex(position).setColor(red, green, blue, a);
	}

	@Unique
	private static int shine$mixRgb(int rgb, int targetRgb, float amount) {
		// Linear mix per channel; mixing black toward white at 0.26 gives 66 per channel,
		// 0x424242.
		float t = Mth.clamp(amount, 0.0F, 1.0F);
		int red = Mth.clamp(Math.round(Mth.lerp(t, (rgb >> 16) & 255, (targetRgb >> 16) & 255)), 0, 255);
		int green = Mth.clamp(Math.round(Mth.lerp(t, (rgb >> 8) & 255, (targetRgb >> 8) & 255)), 0, 255);
		int blue = Mth.clamp(Math.round(Mth.lerp(t, rgb & 255, targetRgb & 255)), 0, 255);
		// Repacks the channels as 0xRRGGBB with no alpha byte.
		return (red << 16) | (green << 8) | blue;
	}

	@Unique
	private static int shine$cometHotColor(int rgb) {
		// Converts to HSB to keep the hue while changing saturation and brightness.
		float[] hsb = Color.RGBtoHSB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, null);
		// Saturation rises by 10 percent, at least 0.34 and at most 1.
		float saturation = Mth.clamp(hsb[1] * 1.10f, 0.34f, 1.0f);
		// Full brightness; the mask drops the alpha byte that HSBtoRGB sets.
		return Color.HSBtoRGB(hsb[0], saturation, 1.0f) & 0xFFFFFF;
	}

	@Unique
	private void shine$renderShootingStarTrailGroups(List<ShineShootingStarTrail>[] trailGroups, PoseStack matrices, float skyAlpha, int rgb, float intensity) {
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || matrices == null || skyAlpha <= 0.001F) return;

		for (int bucket = 1; bucket < trailGroups.length; bucket++) {
			List<ShineShootingStarTrail> trails = trailGroups[bucket];
			if (trails == null || trails.isEmpty()) continue;

			float bucketFraction = bucket / (float) SHINE_SHOOTING_STAR_TRAIL_ALPHA_BUCKETS;
			float alpha = skyAlpha * bucketFraction;
			if (alpha <= 0.001F) continue;

			final VertexFormat format = DefaultVertexFormat.POSITION;
			final int vertexCount = trails.size() * SHINE_SHOOTING_STAR_RIBBON_SEGMENTS * 4;
			ByteBufferBuilder allocator = null;
			MeshData mesh = null;
			GpuBuffer vertexBuffer = null;
			try {
				allocator = ByteBufferBuilder.exactlySized(vertexCount * format.getVertexSize());
				BufferBuilder buffer = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);
				for (ShineShootingStarTrail trail : trails) {
					shine$appendShootingStarTrail(buffer, trail);
				}
				mesh = buffer.build();
				if (mesh == null) continue;
				int indexCount = mesh.drawState().indexCount();
				if (indexCount <= 0) continue;

				final int alphaBucket = bucket;
				vertexBuffer = RenderSystem.getDevice().createBuffer(
						() -> "Shine shooting star dust trails " + alphaBucket,
						40,
						mesh.vertexBuffer()
				);
				shine$renderShootingStarTrailBuffer(vertexBuffer, indexCount, matrices, alpha, rgb, intensity, "Shine shooting star dust trails " + alphaBucket);
			} finally {
				if (vertexBuffer != null) vertexBuffer.close();
				if (mesh != null) mesh.close();
				if (allocator != null) allocator.close();
			}
		}
	}

	@Unique
	private void shine$renderShootingStarTrailBuffer(GpuBuffer vertexBuffer, int indexCount, PoseStack matrices, float alpha, int rgb, float intensity, String debugName) {
		if (vertexBuffer == null || indexCount <= 0 || matrices == null || alpha <= 0.001F) return;

		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) return;

		Matrix4fStack modelView = RenderSystem.getModelViewStack();
		modelView.pushMatrix();
		try {
			modelView.mul(matrices.last().pose());
			GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
					.writeTransform(modelView, shine$tintVector(rgb, alpha, intensity), new Vector3f(), new Matrix4f());

			RenderTarget framebuffer = minecraft.gameRenderer.mainRenderTarget();
			GpuTextureView colorAttachment = framebuffer.getColorTextureView();
			GpuTextureView depthAttachment = framebuffer.getDepthTextureView();
			GpuBuffer indexBuffer = this.quadIndices.getBuffer(indexCount);

			CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
			try (RenderPass renderPass = commandEncoder.createRenderPass(
					() -> debugName,
					colorAttachment,
					Optional.empty(),
					depthAttachment,
					OptionalDouble.empty()
			)) {
				renderPass.setPipeline(RenderPipelines.STARS);
				RenderSystem.bindDefaultUniforms(renderPass);
				renderPass.setUniform("DynamicTransforms", dynamicTransforms);
				renderPass.setVertexBuffer(0, vertexBuffer.slice());
				renderPass.setIndexBuffer(indexBuffer, this.quadIndices.type());
				renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
			}
		} finally {
			modelView.popMatrix();
		}
	}

	/**
	 * Builds all aurora bands into one mesh each frame and draws it, releasing the temporary
	 * buffers in finally.
	 */
	@Unique
	private void shine$renderAuroraCurtains(ExperimentalConfig config, PoseStack matrices, double worldTime, float skyAlpha, float _density) {
		// Strips per band, 12 to 240.
		int detail = Mth.clamp((int) Math.round(config.auroraDetail), 12, 240);
		int baseBands = Mth.clamp((int) Math.round(config.auroraBands), 1, 8);
		// Frequency above 1 adds extra bands only gradually; below that it just scales activity.
		int bandCount = Mth.clamp(baseBands + (int) Math.floor(Math.max(0.0F, _density - 1.0F) * 0.75F), 1, 8);
		// Example: 3 bands, detail 96, 4 quads per strip gives 1152 quads.
		int quadCount = bandCount * detail * SHINE_AURORA_VERTICAL_BANDS;
		if (quadCount <= 0) return;

		// Converts the three configured colours once per frame instead of once per vertex.
		final int bottomRgb = shine$shootingStarRgb(config.auroraBottomHue, config.auroraBottomSaturation, config.auroraBottomBrightness);
		final int middleRgb = shine$shootingStarRgb(config.auroraMiddleHue, config.auroraMiddleSaturation, config.auroraMiddleBrightness);
		final int topRgb = shine$shootingStarRgb(config.auroraTopHue, config.auroraTopSaturation, config.auroraTopBrightness);

		final VertexFormat format = DefaultVertexFormat.POSITION_COLOR;
		ByteBufferBuilder allocator = null;
		MeshData mesh = null;
		GpuBuffer vertexBuffer = null;
		try {
			// Sized exactly for every band's strips of 4 stacked quads.
			allocator = ByteBufferBuilder.exactlySized(quadCount * 4 * format.getVertexSize());
			BufferBuilder buffer = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);
			for (int band = 0; band < bandCount; band++) {
				shine$appendAuroraCurtain(buffer, config, band, bandCount, detail, worldTime, skyAlpha, _density, bottomRgb, middleRgb, topRgb);
			}
			mesh = buffer.build();
			if (mesh == null) return;
			final int indexCount = mesh.drawState().indexCount();
			if (indexCount <= 0) return;
			// Uploaded only when the mesh has indices; freed in finally after the draw.
			vertexBuffer = RenderSystem.getDevice().createBuffer(() -> "Shine aurora curtains", 40, mesh.vertexBuffer());
			shine$renderAuroraBuffer(vertexBuffer, indexCount, matrices);
		} finally {
			if (vertexBuffer != null) vertexBuffer.close();
			if (mesh != null) mesh.close();
			if (allocator != null) allocator.close();
		}
	}

	/**
	 * Draws the aurora mesh under the sky pose with a white colour uniform; vertex colours carry
	 * the curtain colours and alpha.
	 */
	@Unique
	private void shine$renderAuroraBuffer(GpuBuffer vertexBuffer, int indexCount, PoseStack matrices) {
		if (vertexBuffer == null || indexCount <= 0 || matrices == null) return;
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) return;

		Matrix4fStack modelView = RenderSystem.getModelViewStack();
		modelView.pushMatrix();
		try {
			modelView.mul(matrices.last().pose());
			GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
					.writeTransform(modelView, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f());

			RenderTarget framebuffer = minecraft.gameRenderer.mainRenderTarget();
			GpuTextureView colorAttachment = framebuffer.getColorTextureView();
			GpuTextureView depthAttachment = framebuffer.getDepthTextureView();
			GpuBuffer indexBuffer = this.quadIndices.getBuffer(indexCount);

			CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
			try (RenderPass renderPass = commandEncoder.createRenderPass(
					() -> "Shine aurora curtains",
					colorAttachment,
					Optional.empty(),
					depthAttachment,
					OptionalDouble.empty()
			)) {
				// The debug-quads pipeline draws the coloured vertices as they are.
				renderPass.setPipeline(RenderPipelines.DEBUG_QUADS);
				RenderSystem.bindDefaultUniforms(renderPass);
				renderPass.setUniform("DynamicTransforms", dynamicTransforms);
				renderPass.setVertexBuffer(0, vertexBuffer.slice());
				renderPass.setIndexBuffer(indexBuffer, this.quadIndices.type());
				renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
			}
		} finally {
			modelView.popMatrix();
		}
	}

	@Unique
	private static void shine$appendAuroraCurtain(BufferBuilder buffer, ExperimentalConfig config, int band, int bandCount, int detail, double worldTime, float skyAlpha, float _density, int bottomRgb, int middleRgb, int topRgb) {
		// Per-band seed, so each band keeps its width, elevation, height, wave and alpha from
		// frame to frame.
		long seed = ShineSkyRandom.seed(ShineSkyRandom.Stream.AURORA_BAND, band);
		// Spread limits the total angle that all bands cover and caps each band's width.
		float spread = Mth.clamp((float) config.auroraSpread, 20.0F, 180.0F);
		float configuredWidth = Mth.clamp((float) config.auroraWidth, 35.0F, 180.0F);
		// Random width between 0.72 and 1.12 times the configured width, never more than the
		// spread.
		float width = Math.min(spread, configuredWidth * ShineSkyRandom.range(ShineSkyRandom.Stream.AURORA_WIDTH, seed, 0.72F, 1.12F));
		// Centres are spaced evenly over plus and minus 38 percent of the spread; 3 bands with
		// spread 100 sit at -38, 0 and +38 degrees.
		float bandOffset = bandCount <= 1 ? 0.0F : Mth.lerp(band / (float) (bandCount - 1), -spread * 0.38F, spread * 0.38F);
		// The whole curtain drifts in azimuth linearly with world time times the drift speed.
		float centerDirection = (float) config.auroraDirection + bandOffset + (float) worldTime * (float) config.auroraDriftSpeed;
		// Elevation jitter of plus or minus 4.5 degrees per band.
		float baseElevation = (float) config.auroraElevation + ShineSkyRandom.range(ShineSkyRandom.Stream.AURORA_ELEVATION, seed, -4.5F, 4.5F);
		float height = (float) config.auroraCurtainHeight * ShineSkyRandom.range(ShineSkyRandom.Stream.AURORA_HEIGHT, seed, 0.78F, 1.15F);
		float waveAmplitude = (float) config.auroraWaveAmplitude;
		float waveFrequency = (float) config.auroraWaveFrequency * ShineSkyRandom.range(ShineSkyRandom.Stream.AURORA_WAVE, seed, 0.72F, 1.28F);
		float waveSpeed = (float) config.auroraWaveSpeed;
		// Base alpha 0.54 to 0.96, plus 0.08 per unit of frequency above 1, clamped to 0.2..1.35.
		float bandAlpha = ShineSkyRandom.range(ShineSkyRandom.Stream.AURORA_ALPHA, seed, 0.54F, 0.96F) + Math.max(0.0F, _density - 1.0F) * 0.08F;
		bandAlpha = Mth.clamp(bandAlpha, 0.20F, 1.35F);
		// Random phase so the bands' waves are out of step.
		float phaseOffset = ShineSkyRandom.range(ShineSkyRandom.Stream.AURORA_PHASE, seed, 0.0F, (float) (Math.PI * 2.0D));

		// Five vertical levels = four visible vertical bands.
		// Bottom/middle/top colors fade into each other from transparent edges.
		final int[] colors = new int[]{bottomRgb, bottomRgb, middleRgb, topRgb, topRgb};
		// Zero alpha at the bottom and top rows makes the curtain fade out vertically; the middle
		// row is strongest.
		final float[] levelAlpha = new float[]{0.00F, 0.46F, 0.96F, 0.58F, 0.00F};

		// The slice at u = 0 is computed once; each iteration reuses the previous slice, so
		// neighbouring strips share exact edge vertices.
		Vector3f[] previous = shine$auroraSlice(0.0F, centerDirection, width, baseElevation, height, waveAmplitude, waveFrequency, waveSpeed, phaseOffset, worldTime);
		// Edge alpha at u = 0 is 0, so each band starts transparent.
		float previousAlpha = shine$auroraEdgeAlpha(0.0F, skyAlpha, bandAlpha, phaseOffset, worldTime);
		for (int i = 0; i < detail; i++) {
			// u runs from 1 / detail to 1 across the band's width.
			float u = (i + 1) / (float) detail;
			Vector3f[] next = shine$auroraSlice(u, centerDirection, width, baseElevation, height, waveAmplitude, waveFrequency, waveSpeed, phaseOffset, worldTime);
			float nextAlpha = shine$auroraEdgeAlpha(u, skyAlpha, bandAlpha, phaseOffset, worldTime);
			// Four stacked quads per strip, each between two neighbouring rows, with colour and
			// alpha set per row.
			for (int level = 0; level < SHINE_AURORA_VERTICAL_BANDS; level++) {
				shine$appendAuroraVertex(buffer, previous[level], colors[level], previousAlpha * levelAlpha[level]);
				shine$appendAuroraVertex(buffer, next[level], colors[level], nextAlpha * levelAlpha[level]);
				shine$appendAuroraVertex(buffer, next[level + 1], colors[level + 1], nextAlpha * levelAlpha[level + 1]);
				shine$appendAuroraVertex(buffer, previous[level + 1], colors[level + 1], previousAlpha * levelAlpha[level + 1]);
			}
			previous = next;
			previousAlpha = nextAlpha;
		}
	}

	@Unique
	private static Vector3f[] shine$auroraSlice(float u, float centerDirection, float width, float baseElevation, float height, float waveAmplitude, float waveFrequency, float waveSpeed, float phaseOffset, double worldTime) {
		// Time term of the wave, scaled by the configured wave speed.
		float time = (float) worldTime * 0.024F * waveSpeed;
		float phase = u * waveFrequency * (float) (Math.PI * 2.0D) + time + phaseOffset;
		// Main fold: two sines of different frequencies, weighted 0.72 and 0.28.
		float fold = (float) Math.sin(phase) * 0.72F
				+ (float) Math.sin(phase * 1.83F + phaseOffset * 0.37F) * 0.28F;
		float ripple = (float) Math.sin(phase * 3.41F + phaseOffset * 1.17F) * 0.14F;
		// Sideways sway from the fold plus a faster ripple, scaled by the wave amplitude.
		float sideWave = (fold * 0.82F + ripple) * waveAmplitude;
		float verticalWave = ((float) Math.sin(phase * 0.67F + phaseOffset) * 0.62F
				+ (float) Math.sin(phase * 1.31F) * 0.38F) * waveAmplitude * 0.34F;
		// Curtain height varies between 0.76 and 1.0 of the band height along u.
		float curtainHeight = height * (0.88F + 0.12F * (float) Math.sin(phase * 1.07F + phaseOffset));
		// Spreads the band from centre - width / 2 to centre + width / 2 in azimuth.
		float baseAzimuth = centerDirection + (u - 0.5F) * width + sideWave * 0.18F;
		float base = baseElevation + verticalWave;

		Vector3f[] points = new Vector3f[SHINE_AURORA_VERTICAL_LEVELS];
		for (int level = 0; level < SHINE_AURORA_VERTICAL_LEVELS; level++) {
			// Five rows at v = 0, 0.25, 0.5, 0.75, 1.
			float v = level / (float) (SHINE_AURORA_VERTICAL_LEVELS - 1);
			float curtainEase = Mth.sin(v * (float) Math.PI);
			// Higher rows lean sideways with the fold, giving the curtain its slant.
			float azimuth = baseAzimuth + sideWave * curtainEase * 0.10F + (v - 0.5F) * fold * 2.3F;
			// Rows span from 0.47 of the height below the base to 0.53 above it, plus a fold bulge
			// in the middle.
			float elevation = base - curtainHeight * 0.47F + curtainHeight * v + curtainEase * waveAmplitude * 0.08F * fold;
			// Elevation is clamped to -7..86 degrees so rows never wrap over the zenith.
			points[level] = shine$dirFromSpherical(azimuth, Mth.clamp(elevation, -7.0F, 86.0F)).mul(SHINE_AURORA_RADIUS);
		}
		return points;
	}

	@Unique
	private static float shine$auroraEdgeAlpha(float u, float skyAlpha, float bandAlpha, float phaseOffset, double worldTime) {
		// Fades the first and last 10 percent of the band's width to zero.
		float edgeFade = shine$smoothstep(0.0F, 0.10F, u) * (1.0F - shine$smoothstep(0.90F, 1.0F, u));
		// Shimmer between 0.64 and 1.0, moving slowly along u.
		float shimmer = 0.82F + 0.18F * (float) Math.sin(worldTime * 0.018F + phaseOffset + u * 4.0F);
		return Mth.clamp(skyAlpha * bandAlpha * edgeFade * shimmer, 0.0F, 1.0F);
	}

	@Unique
	private static void shine$appendAuroraVertex(BufferBuilder buffer, Vector3f position, int rgb, float alpha) {
		// Same byte conversion as the comet vertices: alpha 0.5 becomes 128.
		int a = Mth.clamp(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0, 255);
		int red = (rgb >> 16) & 255;
		int green = (rgb >> 8) & 255;
		int blue = rgb & 255;
		buffer.addVertex(position).setColor(red, green, blue, a);
	}

	@Unique
	private static float shine$auroraActivity(float _density, double worldTime) {
		// Frequency 1 or more keeps the aurora steady: 0.82 plus 0.16 per unit above 1, so
		// frequency 5 gives 1.46, clamped to 1.45.
		if (_density >= 1.0F) {
			return Mth.clamp(0.82F + (_density - 1.0F) * 0.16F, 0.82F, 1.45F);
		}
		// Two slow sines with weights 1 and 0.45, so the sum lies within plus or minus 1.45.
		float slow = (float) (Math.sin(worldTime * 0.0016D) + Math.sin(worldTime * 0.00057D + 2.1D) * 0.45D);
		// Maps that sum into 0..1.
		float normalized = (slow + 1.45F) / 2.90F;
		// Frequency 0.5 sets the threshold to 0.54, so aurora appears only when the slow wave is
		// above it and reaches full strength only at its peak.
		return shine$smoothstep(1.0F - _density * 0.92F, 1.0F, normalized);
	}

	@Unique
	private float shine$updateAuroraBiomeFade(ExperimentalConfig config, Minecraft minecraft) {
		// Target is the cold-biome share around the player, or 1 when the restriction is off.
		float target = config.auroraColdBiomesOnly ? shine$auroraColdBiomeWeight(config, minecraft) : 1.0F;
		long now = System.nanoTime();
		// A follow-up update in the same level eases toward the target; any other case falls
		// through and snaps to it.
		if (this.shine$auroraFadeLevel == minecraft.level && this.shine$auroraFadeNanos > 0L) {
			// Elapsed time is capped at 0.25 s, so a stall moves the fade by at most about 0.185.
			float elapsed = Mth.clamp((now - this.shine$auroraFadeNanos) / 1_000_000_000.0F, 0.0F, 0.25F);
			this.shine$auroraFadeNanos = now;
			// Linear rate: a full change from 0 to 1 takes 1.35 seconds.
			float step = elapsed / 1.35F;
			if (target > this.shine$auroraBiomeFade) {
				this.shine$auroraBiomeFade = Math.min(target, this.shine$auroraBiomeFade + step);
			} else {
				this.shine$auroraBiomeFade = Math.max(target, this.shine$auroraBiomeFade - step);
			}
			return shine$smoothstep(0.0F, 1.0F, this.shine$auroraBiomeFade);
		}

		// First update in a level, or after a reset: jumps to the target with no ease-in.
		this.shine$auroraFadeLevel = minecraft.level;
		this.shine$auroraBiomeFade = target;
		this.shine$auroraFadeNanos = now;
		return shine$smoothstep(0.0F, 1.0F, target);
	}

	@Unique
	private static float shine$auroraColdBiomeWeight(ExperimentalConfig config, Minecraft minecraft) {
		// Without a world or player, nothing counts as cold.
		if (minecraft == null || minecraft.level == null || minecraft.player == null) return 0.0F;
		// Biome weights near the player come from the sky rules' blend.
		WorldSkyRules.BiomeBlend blend = WorldSkyRules.biomeBlend(config, minecraft.level, minecraft.player.position());
		float coldWeight = 0.0F;
		float totalWeight = 0.0F;
		for (int index = 0; index < blend.size(); index++) {
			// Negative weights count as zero.
			float weight = Math.max(0.0F, blend.weight(index));
			totalWeight += weight;
			if (shine$isAuroraColdBiomeId(blend.biomeId(index))) {
				coldWeight += weight;
			}
		}
		// Cold share of the total weight; 3 cold samples of weight 1 out of 4 give 0.75.
		if (totalWeight > 0.0F) {
			return Mth.clamp(coldWeight / totalWeight, 0.0F, 1.0F);
		}
		// If the blend has no weight, the player's own biome decides; a biome without a key gives
		// an empty id, which is not cold.
		String currentId = minecraft.level.getBiome(minecraft.player.blockPosition()).unwrapKey().map(key -> key.identifier().toString()).orElse("");
		return shine$isAuroraColdBiomeId(currentId) ? 1.0F : 0.0F;
	}

	@Unique
	private static boolean shine$isAuroraColdBiomeId(String biomeId) {
		// Null or blank ids are never cold.
		if (biomeId == null || biomeId.isBlank()) return false;
		// Plain substring match on the full id; for example an id containing "snowy_taiga" matches
		// on "snow".
		return biomeId.contains("snow")
				|| biomeId.contains("frozen")
				|| biomeId.contains("ice")
				|| biomeId.contains("cold")
				|| biomeId.contains("taiga")
				|| biomeId.contains("grove")
				|| biomeId.contains("peaks")
				|| biomeId.contains("slope");
	}

	@Unique
	private void shine$resetAuroraBiomeFade() {
		// Level null and timestamp 0 make the next update snap to its target.
		this.shine$auroraFadeLevel = null;
		this.shine$auroraBiomeFade = 0.0F;
		this.shine$auroraFadeNanos = 0L;
	}

	/**
	 * Each slot stands for one comet at a time that repeats on its own cycle; position in the
	 * cycle comes from world time plus a seeded offset, and the cycle number seeds that
	 * appearance's path, speed and colours.
	 */
	@Unique
	private static void shine$collectShootingStarQuads(ExperimentalConfig config, float _density, double worldTime,
	                                                   List<ShineShootingStarRibbon>[] frameGroups,
	                                                   List<ShineShootingStarDust> dustGroups) {
		// Frequency 10 gives 3 + 7 = 10 slots; the cap of 80 is reached near frequency 100.
		int slots = Mth.clamp(3 + Mth.floor(_density * 0.77F), 3, 80);
		float animationSpeed = Mth.clamp((float) config.shootingStarAnimationSpeed, 0.1F, 4.0F);
		float minTravelSpeed = Mth.clamp((float) config.shootingStarTravelSpeed, 0.1F, 5.0F);
		// A non-finite maximum falls back to the minimum; the result is never below the minimum or
		// above 5.
		float maxTravelSpeed = Mth.clamp(Double.isFinite(config.shootingStarMaxTravelSpeed) ? (float) config.shootingStarMaxTravelSpeed : minTravelSpeed, minTravelSpeed, 5.0F);
		float curveStrength = Mth.clamp((float) config.shootingStarCurve, 0.0F, 2.0F);
		float size = Mth.clamp((float) config.shootingStarSize, 0.25F, 12.0F);
		// Dust is collected only when a dust list is passed.
		boolean effective_shooting_star_dust = dustGroups != null;
		float sizeScale = Mth.clamp(size / 2.5F, 0.10F, 4.80F);
		// Animation speed 1 gives 72 + 10 = 82 active ticks; speed 2 gives 46.
		int baseActiveTicks = Math.max(2, Mth.ceil(SHINE_SHOOTING_STAR_FRAMES / animationSpeed) + 10);
		// Cooldowns shrink as frequency rises: 10 seconds at frequency 2 gives 100 ticks.
		int minCooldown = Math.max(1, (int) Math.round(config.shootingStarMinSeconds * 20.0D / _density));
		// The maximum cooldown is never below the minimum.
		int maxCooldown = Math.max(minCooldown, (int) Math.round(config.shootingStarMaxSeconds * 20.0D / _density));

		for (int slot = 0; slot < slots; slot++) {
			long slotSeed = ShineSkyRandom.seed(ShineSkyRandom.Stream.SHOOTING_SLOT, slot);
			// Seeded jitter of -5 to +13 ticks per slot, never below 2.
			int activeTicks = Math.max(2, baseActiveTicks + Math.round(ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_ACTIVE_TICKS, slotSeed, -5.0F, 13.0F)));
			// Seeded cooldown between the minimum and maximum inclusive.
			int cooldown = minCooldown + (maxCooldown == minCooldown ? 0
					: (int) (ShineSkyRandom.unit(ShineSkyRandom.Stream.SHOOTING_COOLDOWN, slotSeed) * (maxCooldown - minCooldown + 1)));
			int cycle = Math.max(1, activeTicks + cooldown);
			// Per-slot time offset of up to one cycle, so slots do not fire together.
			double slotTime = worldTime + ShineSkyRandom.unit(ShineSkyRandom.Stream.SHOOTING_SLOT_OFFSET, slotSeed) * cycle;
			// Position within the current cycle, in [0, cycle).
			double phase = slotTime - Math.floor(slotTime / cycle) * cycle;
			long cycleIndex = (long) Math.floor(slotTime / cycle);
			// A new seed for every cycle, so each appearance gets its own path, speed and colours.
			long cycleSeed = ShineSkyRandom.seed(ShineSkyRandom.Stream.SHOOTING_CYCLE, slotSeed, cycleIndex);
			float travelSpeed = shine$shootingStarTravelSpeed(cycleSeed, minTravelSpeed, maxTravelSpeed);
			float tailLengthScale = shine$shootingStarTailLengthScale(travelSpeed);

			if (effective_shooting_star_dust) {
				// Hold time in ticks, limited to 0..320.
				int effectiveDustHoldTicks = Mth.clamp((int) Math.round(config.shootingStarDustHoldSeconds * 20.0), 0, 320);
				shine$addShootingStarDust(dustGroups, cycleSeed, phase, activeTicks, effectiveDustHoldTicks, travelSpeed, curveStrength, sizeScale, tailLengthScale, config);
				// When the cooldown is shorter than the hold, the previous cycle's dust can still
				// be visible; it is added with phase + cycle, its age measured from its own start.
				if (cooldown < effectiveDustHoldTicks && cycleIndex > 0L) {
					long previousCycleSeed = ShineSkyRandom.seed(ShineSkyRandom.Stream.SHOOTING_CYCLE, slotSeed, cycleIndex - 1L);
					float previousTravelSpeed = shine$shootingStarTravelSpeed(previousCycleSeed, minTravelSpeed, maxTravelSpeed);
					shine$addShootingStarDust(dustGroups, previousCycleSeed, phase + cycle, activeTicks, effectiveDustHoldTicks, previousTravelSpeed, curveStrength, sizeScale, shine$shootingStarTailLengthScale(previousTravelSpeed), config);
				}
			}

			// Outside the active part of the cycle there is no ribbon, though dust may still have
			// been added above.
			if (phase >= activeTicks) continue;
			// Life runs from 0 to 1 over the active ticks.
			float life = (float) (phase / Math.max(1.0D, activeTicks - 1.0D));

			ShineShootingStarRibbon ribbon = shine$buildShootingStarRibbon(cycleSeed, life, phase, animationSpeed, travelSpeed, curveStrength, size, config);
			if (ribbon == null) continue;
			// Buckets by animation frame; the list is created on first use.
			if (frameGroups[ribbon.frame] == null) frameGroups[ribbon.frame] = new ArrayList<>();
			frameGroups[ribbon.frame].add(ribbon);
		}
	}


	/**
	 * Seeded speed per cycle between min and max; min 1, max 2 and a unit value of 0.3 give 1.3.
	 */
	@Unique
	private static float shine$shootingStarTravelSpeed(long cycleSeed, float minTravelSpeed, float maxTravelSpeed) {
		// Equal bounds skip the random draw.
		if (maxTravelSpeed <= minTravelSpeed + 0.0001F) return minTravelSpeed;
		return Mth.lerp(ShineSkyRandom.unit(ShineSkyRandom.Stream.SHOOTING_FIXED_TRAVEL, cycleSeed), minTravelSpeed, maxTravelSpeed);
	}

	@Unique
	private static float shine$shootingStarTailLengthScale(float travelSpeed) {
		// Same formula as the per-ribbon tail scale, kept here for dust.
		float speedRatio = Mth.clamp(travelSpeed, 0.25F, 3.0F);
		return Mth.lerp(SHINE_PROCEDURAL_COMET_SPEED_TAIL_INFLUENCE, 1.0F, speedRatio);
	}

	/**
	 * Returns null when the comet is below the horizon or faded out; otherwise packs its path,
	 * speed, life, widths, frame bucket and colours.
	 */
	@Unique
	private static ShineShootingStarRibbon shine$buildShootingStarRibbon(long seed, float life, double phase, float animationSpeed, float travelSpeed, float curveStrength, float size, ExperimentalConfig config) {
		// Life is eased before sampling the path, like every path lookup.
		float eased = shine$smoothPathProgress(life);
		ShineShootingStarPath path = shine$shootingStarPath(seed, travelSpeed, curveStrength, config);
		float currentElevation = shine$shootingStarElevation(path, eased);
		// Fully hidden below -10 degrees of elevation and fully shown above 8.
		float horizonFade = shine$smoothstep(-10.0F, 8.0F, currentElevation);
		if (horizonFade <= 0.01F) return null;

		// Each cycle starts its exit fade at a seeded life between 0.70 and 0.89.
		float fadeStart = ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_FADE_START, seed, 0.70F, 0.89F);
		// Fades in over the first 8 percent of life.
		float entranceFade = shine$smoothstep(0.00F, 0.08F, life);
		float exitFade = 1.0F - shine$smoothstep(fadeStart, 1.0F, life);
		float scale = entranceFade * exitFade * horizonFade;
		if (scale <= 0.003F) return null;

		// halfWidth stores the combined fade; shine$appendProceduralShootingStar divides it back
		// out.
		float halfWidth = Math.max(0.001F, size * 0.45F * scale);
		// Size 2.5 gives 0.12 + 0.045 = 0.165; the cap is 0.34.
		float tailLifeSpan = Mth.clamp(0.12F + size * 0.018F, 0.12F, 0.34F);
		// Lead of 10 percent of the tail span, limited to 0.012..0.04; 0.0165 at size 2.5.
		float headLifeLead = Mth.clamp(tailLifeSpan * 0.10F, 0.012F, 0.04F);
		// Frame bucket from phase times animation speed, clamped to 0..71.
		int frame = Mth.clamp((int) (phase * animationSpeed), 0, SHINE_SHOOTING_STAR_FRAMES - 1);
		ShineShootingStarColors colors = shine$shootingStarColors(config, seed);
		return new ShineShootingStarRibbon(path.azimuthDeg, path.elevationDeg, path.driftDeg, path.dropDeg, path.curveStrength, path.tangentPath, travelSpeed, life, tailLifeSpan, headLifeLead, halfWidth, frame, colors.headRgb, colors.tailRgb, colors.glowRgb);
	}

	@Unique
	private static void shine$addShootingStarDust(List<ShineShootingStarDust> dustGroups, long seed, double phase, int activeTicks, int holdTicks, float travelSpeed, float curveStrength, float sizeScale, float tailLengthScale, ExperimentalConfig config) {
		// Dust appears only after 20 percent of the active ticks and lasts until the hold time
		// after the head finishes; with 82 and 40 ticks that is phases above 16.4 and below 122.
		if (holdTicks <= 0 || phase <= activeTicks * 0.20D || phase >= activeTicks + holdTicks) return;
		// After the head has finished, dust life stays at 1.
		float dustLife = phase < activeTicks ? (float) (phase / Math.max(1.0D, activeTicks - 1.0D)) : 1.0F;
		ShineShootingStarDust dust = shine$buildShootingStarDust(seed, dustLife, (float) phase, activeTicks, holdTicks, travelSpeed, curveStrength, sizeScale, tailLengthScale, config);
		if (dust != null) dustGroups.add(dust);
	}

	@Unique
	private static ShineShootingStarDust shine$buildShootingStarDust(long seed, float life, float phase, float activeTicks, float holdTicks, float travelSpeed, float curveStrength, float sizeScale, float tailLengthScale, ExperimentalConfig config) {
		// Rebuilds the path from the same cycle seed, so dust follows the same track as that
		// cycle's comet.
		ShineShootingStarPath path = shine$shootingStarPath(seed, travelSpeed, curveStrength, config);
		float alpha = 1.0F;
		if (alpha <= 0.004F) return null;
		// Colours come from the same seed, so the dust matches the comet's hue.
		ShineShootingStarColors colors = shine$shootingStarColors(config, seed);
		return new ShineShootingStarDust(seed, path.azimuthDeg, path.elevationDeg, path.driftDeg, path.dropDeg, path.curveStrength, path.tangentPath, life, life, phase, activeTicks, holdTicks, sizeScale, tailLengthScale, alpha, colors.dustRgb);
	}

	@Unique
	private static ShineShootingStarTrail shine$buildShootingStarTrail(long seed, float life, float fade, float travelSpeed, float curveStrength, float size, ExperimentalConfig config) {
		float eased = shine$smoothPathProgress(life);
		ShineShootingStarPath path = shine$shootingStarPath(seed, travelSpeed, curveStrength, config);
		float currentElevation = shine$shootingStarElevation(path, eased);
		float horizonFade = shine$smoothstep(-10.0F, 8.0F, currentElevation);
		float alpha = SHINE_PROCEDURAL_COMET_DUST_ALPHA * Mth.clamp(fade, 0.0F, 1.0F) * horizonFade;
		if (alpha <= 0.004F) return null;

		float halfWidth = Math.max(0.001F, size * SHINE_PROCEDURAL_COMET_DUST_WIDTH * horizonFade);
		float tailLifeSpan = SHINE_PROCEDURAL_COMET_DUST_LENGTH;
		return new ShineShootingStarTrail(path.azimuthDeg, path.elevationDeg, path.driftDeg, path.dropDeg, path.curveStrength, path.tangentPath, life, tailLifeSpan, halfWidth, alpha);
	}

	@Unique
	private static ShineShootingStarPath shine$shootingStarPath(long seed, float travelSpeed, float curveStrength, ExperimentalConfig config) {
		// Fixed mode starts every comet at the configured sky point and aims it within a
		// configured angle range.
		if (config != null && config.shootingStarDirectionMode == 1) {
			float fixedAngle = Mth.clamp((float) config.shootingStarFixedAngleDegrees, -180.0F, 180.0F);
			float spread = Mth.clamp((float) config.shootingStarFixedAngleSpread, 0.0F, 90.0F);
			// Seeded angle within plus or minus the spread around the fixed angle.
			float angleDeg = fixedAngle + ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_FIXED_ANGLE, seed, -spread, spread);
			float travelDeg = SHINE_FIXED_SHOOTING_STAR_TRAVEL_DEG * travelSpeed;
			float fixedX = Mth.clamp((float) config.shootingStarFixedX, -180.0F, 180.0F);
			float fixedY = Mth.clamp((float) config.shootingStarFixedY, 5.0F, 85.0F);
			// In fixed mode the drift and drop slots carry the direction angle and the arc length,
			// and the flag routes path lookups to shine$fixedShootingStarUnitPoint.
			return new ShineShootingStarPath(fixedX, fixedY, angleDeg, travelDeg, curveStrength, true);
		}

		// Random start azimuth within plus or minus 176 degrees and elevation from 26 to 76.
		float azimuthDeg = ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_PATH_AZIMUTH, seed, -176.0F, 176.0F);
		float elevationDeg = ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_PATH_ELEVATION, seed, 26.0F, 76.0F);
		float horizontalSign = ShineSkyRandom.unit(ShineSkyRandom.Stream.SHOOTING_DIRECTION_SIGN, seed) < 0.5F ? -1.0F : 1.0F;
		// Sideways travel of 18 to 60 degrees, scaled by speed and flipped left or right by a
		// seeded sign.
		float driftDeg = ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_DRIFT, seed, 18.0F, 60.0F) * travelSpeed * horizontalSign;

		// Pick a slope class so most flights are diagonal rather than horizontal or vertical.
		float slopeRoll = ShineSkyRandom.unit(ShineSkyRandom.Stream.SHOOTING_SLOPE_CLASS, seed);
		// About 68 percent main diagonals, 22 percent softer, 10 percent steep, chosen from one
		// seeded roll.
		float dropBase;
		if (slopeRoll < 0.68F) {
			// Main diagonal: visibly steeper, but not a straight drop.
			dropBase = ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_DROP_MAIN, seed, 11.0F, 32.0F);
			// Each class raises the start elevation to its own seeded minimum, so the comet has
			// room to drop.
			elevationDeg = Math.max(elevationDeg, ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_LOW_ELEVATION, seed, 30.0F, 53.0F));
		} else if (slopeRoll < 0.90F) {
			// Softer diagonal, still not horizontal.
			dropBase = ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_SOFT_DROP, seed, 5.0F, 17.0F);
			elevationDeg = Math.max(elevationDeg, ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_SOFT_ELEVATION, seed, 25.0F, 47.0F));
		} else {
			// Rare steep meteor, but still a sideways diagonal.
			dropBase = ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_STEEP_DROP, seed, 32.0F, 56.0F);
			elevationDeg = Math.max(elevationDeg, ShineSkyRandom.range(ShineSkyRandom.Stream.SHOOTING_STEEP_ELEVATION, seed, 50.0F, 76.0F));
		}
		// Drop scales with speed; a main-class base of 20 at speed 1.5 gives 30 degrees.
		float dropDeg = dropBase * travelSpeed;
		return new ShineShootingStarPath(azimuthDeg, elevationDeg, driftDeg, dropDeg, curveStrength, false);
	}

	@Unique
	private static void shine$appendShootingStarTrail(BufferBuilder buffer, ShineShootingStarTrail trail) {
		Vector3f[] centers = new Vector3f[SHINE_SHOOTING_STAR_RIBBON_SEGMENTS + 1];
		Vector3f[] left = new Vector3f[SHINE_SHOOTING_STAR_RIBBON_SEGMENTS + 1];
		Vector3f[] right = new Vector3f[SHINE_SHOOTING_STAR_RIBBON_SEGMENTS + 1];

		// Build the tail as a curved wake that walks back along the same path behind the head.
		for (int i = 0; i <= SHINE_SHOOTING_STAR_RIBBON_SEGMENTS; i++) {
			float u = i / (float) SHINE_SHOOTING_STAR_RIBBON_SEGMENTS;
			float sampleLife = Mth.clamp(trail.life - trail.tailLifeSpan * (1.0F - u), 0.0F, 1.0F);
			centers[i] = shine$shootingStarPoint(trail, sampleLife);
		}

		for (int i = 0; i <= SHINE_SHOOTING_STAR_RIBBON_SEGMENTS; i++) {
			Vector3f previous = centers[Math.max(0, i - 1)];
			Vector3f next = centers[Math.min(SHINE_SHOOTING_STAR_RIBBON_SEGMENTS, i + 1)];
			Vector3f tangent = new Vector3f(next).sub(previous);
			if (tangent.lengthSquared() < 0.00001F) {
				// Fall back to the path derivative via a tiny time step when the chord collapses.
				float u = i / (float) SHINE_SHOOTING_STAR_RIBBON_SEGMENTS;
				float sampleLife = Mth.clamp(trail.life - trail.tailLifeSpan * (1.0F - u), 0.0F, 1.0F);
				Vector3f before = shine$shootingStarPoint(trail, Mth.clamp(sampleLife - 0.015F, 0.0F, 1.0F));
				Vector3f after = shine$shootingStarPoint(trail, Mth.clamp(sampleLife + 0.015F, 0.0F, 1.0F));
				tangent = after.sub(before);
			}
			if (tangent.lengthSquared() < 0.00001F) {
				tangent.set(1.0F, 0.0F, 0.0F);
			} else {
				tangent.normalize();
			}

			Vector3f radial = new Vector3f(centers[i]);
			if (radial.lengthSquared() < 0.00001F) {
				radial.set(0.0F, 1.0F, 0.0F);
			} else {
				radial.normalize();
			}

			Vector3f side = new Vector3f(tangent).cross(radial);
			if (side.lengthSquared() < 0.00001F) side = new Vector3f(0.0F, 1.0F, 0.0F).cross(radial);
			if (side.lengthSquared() < 0.00001F) {
				side.set(1.0F, 0.0F, 0.0F);
			} else {
				side.normalize();
			}

			float u = i / (float) SHINE_SHOOTING_STAR_RIBBON_SEGMENTS;
			float width = trail.halfWidth * Mth.lerp(shine$smoothstep(0.0F, 0.92F, u), 0.06F, 1.0F);
			Vector3f offset = side.mul(width);
			left[i] = new Vector3f(centers[i]).sub(offset);
			right[i] = new Vector3f(centers[i]).add(offset);
		}

		for (int i = 0; i < SHINE_SHOOTING_STAR_RIBBON_SEGMENTS; i++) {
			buffer.addVertex(left[i]);
			buffer.addVertex(left[i + 1]);
			buffer.addVertex(right[i + 1]);
			buffer.addVertex(right[i]);
		}
	}

	@Unique
	private static Vector3f shine$shootingStarPoint(ShineShootingStarRibbon ribbon, float life) {
		// Eases life, looks up the unit path direction, and places it at the sky radius of 92.
		float eased = shine$smoothPathProgress(life);
		return shine$shootingStarUnitPoint(ribbon.azimuthDeg, ribbon.elevationDeg, ribbon.driftDeg, ribbon.dropDeg, ribbon.curveStrength, ribbon.tangentPath, eased).mul(SHINE_SHOOTING_STAR_RADIUS);
	}

	@Unique
	private static Vector3f shine$shootingStarPoint(ShineShootingStarTrail trail, float life) {
		float eased = shine$smoothPathProgress(life);
		return shine$shootingStarUnitPoint(trail.azimuthDeg, trail.elevationDeg, trail.driftDeg, trail.dropDeg, trail.curveStrength, trail.tangentPath, eased).mul(SHINE_SHOOTING_STAR_RADIUS);
	}

	/**
	 * Same lookup for dust, from the fields copied out of its path.
	 */
	@Unique
	private static Vector3f shine$shootingStarPoint(ShineShootingStarDust dust, float life) {
		float eased = shine$smoothPathProgress(life);
		return shine$shootingStarUnitPoint(dust.azimuthDeg, dust.elevationDeg, dust.driftDeg, dust.dropDeg, dust.curveStrength, dust.tangentPath, eased).mul(SHINE_SHOOTING_STAR_RADIUS);
	}

	@Unique
	private static float shine$shootingStarElevation(ShineShootingStarPath path, float eased) {
		// Elevation in degrees from the y of the unit path point.
		Vector3f unitPoint = shine$shootingStarUnitPoint(path.azimuthDeg, path.elevationDeg, path.driftDeg, path.dropDeg, path.curveStrength, path.tangentPath, eased);
		return (float) (Math.asin(Mth.clamp(unitPoint.y, -1.0F, 1.0F)) * 180.0D / Math.PI);
	}

	@Unique
	private static Vector3f shine$shootingStarUnitPoint(float azimuthDeg, float elevationDeg, float driftDeg, float dropDeg, float curveStrength, boolean tangentPath, float eased) {
		// Fixed-direction comets use the great-circle path.
		if (tangentPath) {
			return shine$fixedShootingStarUnitPoint(azimuthDeg, elevationDeg, driftDeg, dropDeg, curveStrength, eased);
		}
		Vector3f start = shine$dirFromSpherical(azimuthDeg, elevationDeg);
		Vector3f end = shine$dirFromSpherical(azimuthDeg + driftDeg, elevationDeg - dropDeg);
		// Straight chord between start and end, pushed back onto the unit sphere.
		Vector3f straight = new Vector3f(start).lerp(end, eased);
		if (straight.lengthSquared() < 0.00001F) {
			straight.set(start);
		} else {
			straight.normalize();
		}

		// Curve 0 keeps the chord, 1 uses the angle-interpolated path, and values in between or up
		// to 2 blend or extrapolate.
		float curve = Mth.clamp(curveStrength, 0.0F, 2.0F);
		// No curve returns the chord directly.
		if (curve <= 0.001F) return straight;

		// Spherical interpolation of azimuth/elevation bends the head's path itself.
		Vector3f curved = shine$dirFromSpherical(azimuthDeg + driftDeg * eased, elevationDeg - dropDeg * eased);
		// Curve 1 returns the angle-interpolated path directly.
		if (Math.abs(curve - 1.0F) <= 0.001F) return curved;

		// Blend (and above 1.0 extrapolate) between the straight chord and the curved path.
		Vector3f mixed = new Vector3f(straight).lerp(curved, curve);
		// Example: curve 1.5 gives straight + 1.5 * (curved - straight), then normalised.
		if (mixed.lengthSquared() < 0.00001F) {
			mixed.set(curved);
		} else {
			mixed.normalize();
		}
		return mixed;
	}

	@Unique
	private static Vector3f shine$fixedShootingStarUnitPoint(float azimuthDeg, float elevationDeg, float angleDeg, float travelDeg, float curveStrength, float eased) {
		// Start direction; right and up below are unit vectors perpendicular to it and to each
		// other, spanning the sky plane there.
		Vector3f start = shine$dirFromSpherical(azimuthDeg, elevationDeg);
		float azimuth = (float) Math.toRadians(azimuthDeg);
		float elevation = (float) Math.toRadians(elevationDeg);
		// Horizontal tangent at the start.
		Vector3f right = new Vector3f(Mth.cos(azimuth), 0.0F, -Mth.sin(azimuth));
		// Upward tangent at the start.
		Vector3f up = new Vector3f(
				-Mth.sin(azimuth) * Mth.sin(elevation),
				Mth.cos(elevation),
				-Mth.cos(azimuth) * Mth.sin(elevation)
		);
		float angle = (float) Math.toRadians(angleDeg);
		// Angle 0 moves along right and 90 degrees moves along -up, straight down the sky.
		Vector3f direction = new Vector3f(right).mul(Mth.cos(angle)).sub(new Vector3f(up).mul(Mth.sin(angle)));
		if (direction.lengthSquared() < 0.000001F) {
			direction.set(right);
		} else {
			direction.normalize();
		}

		// Arc in radians, growing with eased life up to the travel angle.
		float arc = (float) Math.toRadians(Math.max(0.0F, travelDeg)) * Mth.clamp(eased, 0.0F, 1.0F);
		// Great-circle point: start and direction are orthonormal, so without a curve this stays
		// on the unit sphere.
		Vector3f point = new Vector3f(start).mul(Mth.cos(arc)).add(new Vector3f(direction).mul(Mth.sin(arc)));
		float curve = Mth.clamp(curveStrength, 0.0F, 2.0F);
		if (curve > 0.001F) {
			// The curve pushes the point along start cross direction.
			Vector3f curveSide = new Vector3f(start).cross(direction);
			if (curveSide.lengthSquared() > 0.000001F) {
				curveSide.normalize();
				// Bulge is zero at both ends and peaks mid-path; 40 degrees of travel at curve 1
				// gives a peak of 0.22 * sin(40 deg), about 0.14.
				float curveOffset = Mth.sin(Mth.clamp(eased, 0.0F, 1.0F) * (float) Math.PI) * Mth.sin((float) Math.toRadians(Math.max(0.0F, travelDeg))) * 0.22F * curve;
				point.add(curveSide.mul(curveOffset));
			}
		}
		// Normalised back onto the unit sphere, with the start as fallback.
		if (point.lengthSquared() < 0.000001F) return start;
		return point.normalize();
	}

	@Unique
	private static Vector3f shine$dirFromSpherical(float azimuthDeg, float elevationDeg) {
		// Azimuth 0 and elevation 0 give (0, 0, 1); elevation 90 gives (0, 1, 0).
		float azimuth = azimuthDeg * ((float) Math.PI / 180.0F);
		float elevation = elevationDeg * ((float) Math.PI / 180.0F);
		float cosElevation = Mth.cos(elevation);
		float x = Mth.sin(azimuth) * cosElevation;
		float y = Mth.sin(elevation);
		float z = Mth.cos(azimuth) * cosElevation;
		return new Vector3f(x, y, z).normalize();
	}

	@Unique
	private static double shine$subTickProgress() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) return 0.0D;
		// Partial-tick progress clamped to 0..1, or 0 when there is no client.
		return Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
	}

	@Unique
	private static float shine$smoothstep(float edge0, float edge1, float value) {
		// Cubic Hermite between the edges; every call in this class passes distinct edges, so the
		// division is never by zero.
		float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	@Unique
	private static float shine$proceduralCometTailReveal(float u, float life) {
		// The tail grows in from the head as the comet's life advances.
		float progress = Mth.clamp((life - SHINE_PROCEDURAL_COMET_TAIL_DELAY) / Math.max(0.001F, SHINE_PROCEDURAL_COMET_TAIL_REVEAL), 0.0F, 1.0F);

		// Overlapping reveal windows per position along the tail, smoothed.
		float segmentReveal = Mth.clamp((progress - u * 0.86f) / 0.16f, 0.0F, 1.0F);
		// The reveal window slides from head to tip; at life 1 progress is about 0.449, so u up to
		// about 0.336 is fully shown and u = 1 is 0.
		return segmentReveal * segmentReveal * (3.0F - 2.0F * segmentReveal);
	}

	@Unique
	private static float shine$proceduralCometHeadFlare(float life) {
		// Distance from the flare peak in units of the flare width.
		float distance = (life - SHINE_PROCEDURAL_COMET_HEAD_FLARE_TIMING) / Math.max(0.001F, SHINE_PROCEDURAL_COMET_HEAD_FLARE_WIDTH);
		// Gaussian: 0.36 at life 0.28, about 0.03 at life 0.38.
		return SHINE_PROCEDURAL_COMET_HEAD_FLARE * (float) Math.exp(-distance * distance * 2.5F);
	}

	@Unique
	private static float shine$smoothPathProgress(float value) {
		// Same ease-in-out curve as smoothstep(0, 1); life 0.25 gives 0.156.
		float t = Mth.clamp(value, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	@Unique
	private static float shine$wrapHue(float hue) {
		// Wraps any hue into [0, 360): -30 becomes 330 and 370 becomes 10.
		float wrapped = hue % 360.0F;
		return wrapped < 0.0F ? wrapped + 360.0F : wrapped;
	}

	@Unique
	private static int shine$shootingStarBaseRgb(double hue, double saturation) {
		// Hue mapped to 0..1, saturation clamped, brightness fixed at 1.
		float h = shine$wrapHue((float) hue) / 360.0F;
		float s = Mth.clamp((float) saturation, 0.0F, 1.0F);
		// The mask drops the alpha byte from HSBtoRGB.
		return Color.HSBtoRGB(h, s, 1.0F) & 0xFFFFFF;
	}

	@Unique
	private static ShineShootingStarColors shine$shootingStarColors(ExperimentalConfig config, long seed) {
		// Defaults when no config is given.
		double hue = config != null ? config.shootingStarHue : 150.0D;
		double hue2 = config != null ? config.shootingStarHue2 : 210.0D;
		double hue3 = config != null ? config.shootingStarHue3 : 285.0D;
		double saturation = config != null ? config.shootingStarSaturation : 106.0D / 255.0D;
		double colorPunch = config != null ? config.shootingStarColorPunch : 2.1D;

		// Seeded choice among three hues per cycle.
		int variant = ShineSkyRandom.index(ShineSkyRandom.Stream.SHOOTING_COLOR_VARIANT, seed, 3);
		if (variant == 1) hue = hue2;
		else if (variant == 2) hue = hue3;

		// Saturation times colour punch, capped at 1.
		float sat = Mth.clamp((float) (saturation * colorPunch), 0.0F, 1.0F);
		int headRgb = shine$shootingStarBaseRgb(hue, sat);
		// Tail hue is 60 degrees on from the head hue, slightly more saturated; hue 150 gives a
		// tail at 210.
		int tailRgb = shine$shootingStarBaseRgb(hue + 60.0D, Mth.clamp(sat * 1.18F, 0.0F, 1.0F));
		// Glow and dust use the head hue with lower saturation.
		int glowRgb = shine$shootingStarBaseRgb(hue, Mth.clamp(sat * 0.82F, 0.0F, 1.0F));
		int dustRgb = shine$shootingStarBaseRgb(hue, Mth.clamp(sat * 0.95F, 0.0F, 1.0F));
		return new ShineShootingStarColors(headRgb, tailRgb, glowRgb, dustRgb);
	}

	@Unique
	private static int shine$shootingStarRgb(double hue, double saturation, double brightness) {
		// Hue, saturation and brightness each clamped, for the aurora row colours.
		float h = shine$wrapHue((float) hue) / 360.0F;
		float s = Mth.clamp((float) saturation, 0.0F, 1.0F);
		float b = Mth.clamp((float) brightness, 0.0F, 1.0F);
		return Color.HSBtoRGB(h, s, b) & 0xFFFFFF;
	}

	@Unique
	private static Vector4f shine$tintVector(int rgb, float alpha) {
		return shine$tintVector(rgb, alpha, 1.0F);
	}

	@Unique
	private static Vector4f shine$tintVector(int rgb, float alpha, float intensity) {
		// Negative intensity becomes 0.
		float scale = Math.max(0.0F, intensity);
		float red = ((rgb >> 16) & 255) / 255.0F;
		float green = ((rgb >> 8) & 255) / 255.0F;
		float blue = (rgb & 255) / 255.0F;
		// RGB scaled by intensity; alpha is passed through unscaled.
		return new Vector4f(
				red * scale,
				green * scale,
				blue * scale,
				alpha
		);
	}

	/**
	 * Builds the sun bloom quad on first use and returns the cached one after that.
	 */
	@Unique
	private GpuBuffer shine$getOrCreateSunBloomVertexBuffer() {
		if (this.shine$sunBloomVertexBuffer != null) return this.shine$sunBloomVertexBuffer;
		this.shine$sunBloomVertexBuffer = shine$createCelestialQuad("Shine World sun bloom quad");
		return this.shine$sunBloomVertexBuffer;
	}

	/**
	 * Same lazy creation for the moon bloom quad.
	 */
	@Unique
	private GpuBuffer shine$getOrCreateMoonBloomVertexBuffer() {
		if (this.shine$moonBloomVertexBuffer != null) return this.shine$moonBloomVertexBuffer;
		this.shine$moonBloomVertexBuffer = shine$createCelestialQuad("Shine World moon bloom quad");
		return this.shine$moonBloomVertexBuffer;
	}

	/**
	 * Builds and caches the quad for one animated frame on first use, with that frame's sprite
	 * UVs.
	 */
	@Unique
	private GpuBuffer shine$getOrCreateAnimatedSunVertexBuffer(int frame) {
		// Out-of-range frames are clamped, so the array index stays within 0..15.
		int safeFrame = Mth.clamp(frame, 0, SHINE_ANIMATED_SUN_FRAMES - 1);
		if (this.shine$animatedSunVertexBuffers == null) {
			this.shine$animatedSunVertexBuffers = new GpuBuffer[SHINE_ANIMATED_SUN_FRAMES];
		}
		if (this.shine$animatedSunVertexBuffers[safeFrame] != null) return this.shine$animatedSunVertexBuffers[safeFrame];
		// Without the atlas, null makes the vertex hook keep the original sun quad.
		if (this.celestialsAtlas == null) return null;

		TextureAtlasSprite sprite = this.celestialsAtlas.getSprite(SHINE_ANIMATED_SUN_SPRITES[safeFrame]);
		this.shine$animatedSunVertexBuffers[safeFrame] = shine$createCustomSunSpriteQuad("Shine World animated sun quad " + safeFrame, sprite);
		return this.shine$animatedSunVertexBuffers[safeFrame];
	}

	/**
	 * Lazily builds the sun_02 quad from its atlas sprite; null without an atlas.
	 */
	@Unique
	private GpuBuffer shine$getOrCreateSun02VertexBuffer() {
		if (this.shine$sun02VertexBuffer != null) return this.shine$sun02VertexBuffer;
		if (this.celestialsAtlas == null) return null;
		TextureAtlasSprite sprite = this.celestialsAtlas.getSprite(SHINE_SUN_02_SPRITE);
		this.shine$sun02VertexBuffer = shine$createCustomSunSpriteQuad("Shine World Sun 02 quad", sprite);
		return this.shine$sun02VertexBuffer;
	}

	@Unique
	private static int shine$animatedSunFrame() {
		Minecraft minecraft = Minecraft.getInstance();
		// Ticks stay 0 without a world, so frame 0 shows.
		double ticks = 0.0D;
		if (minecraft != null && minecraft.level != null) {
			ticks = minecraft.level.getGameTime() + shine$subTickProgress();
		}
		// Tick 100 gives frame 33, which wraps to frame 1.
		int frame = (int) Math.floor(ticks / Math.max(1, SHINE_ANIMATED_SUN_FRAME_TICKS));
		// floorMod keeps the frame within 0..15 even for negative values.
		return Math.floorMod(frame, SHINE_ANIMATED_SUN_FRAMES);
	}

	/**
	 * Flat 2 by 2 quad in the y = 0 plane with UVs covering the whole texture; the overlay scales
	 * it.
	 */
	@Unique
	private static GpuBuffer shine$createCelestialQuad(String name) {
		final VertexFormat format = DefaultVertexFormat.POSITION_TEX;
		ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized(4 * format.getVertexSize());
		BufferBuilder buffer = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);
		// Corners go around the outline, so the quad index pattern yields two triangles.
		buffer.addVertex(-1.0F, 0.0F, -1.0F).setUv(0.0F, 0.0F);
		buffer.addVertex(1.0F, 0.0F, -1.0F).setUv(1.0F, 0.0F);
		buffer.addVertex(1.0F, 0.0F, 1.0F).setUv(1.0F, 1.0F);
		buffer.addVertex(-1.0F, 0.0F, 1.0F).setUv(0.0F, 1.0F);

		MeshData builtBuffer = null;
		try {
			builtBuffer = buffer.build();
			if (builtBuffer == null) return null;
			// Uploads the vertex bytes to a GPU vertex buffer; the mesh and allocator are freed in
			// finally on every path.
			return RenderSystem.getDevice().createBuffer(() -> name, GpuBuffer.USAGE_VERTEX, builtBuffer.vertexBuffer());
		} finally {
			if (builtBuffer != null) builtBuffer.close();
			allocator.close();
		}
	}

	/**
	 * Like the celestial quad but with the sprite's atlas UV range and the larger, offset extents.
	 */
	@Unique
	private static GpuBuffer shine$createCustomSunSpriteQuad(String name, TextureAtlasSprite sprite) {
		// No sprite means no quad, and the caller falls back to the original.
		if (sprite == null) return null;

		float left = -SHINE_ANIMATED_SUN_QUAD_SCALE - SHINE_ANIMATED_SUN_CENTER_CORRECTION;
		float right = SHINE_ANIMATED_SUN_QUAD_SCALE - SHINE_ANIMATED_SUN_CENTER_CORRECTION;
		float top = -SHINE_ANIMATED_SUN_QUAD_SCALE - SHINE_ANIMATED_SUN_CENTER_CORRECTION;
		float bottom = SHINE_ANIMATED_SUN_QUAD_SCALE - SHINE_ANIMATED_SUN_CENTER_CORRECTION;

		final VertexFormat format = DefaultVertexFormat.POSITION_TEX;
		ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized(4 * format.getVertexSize());
		BufferBuilder buffer = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);
		buffer.addVertex(left, 0.0F, top).setUv(sprite.getU0(), sprite.getV0());
		buffer.addVertex(right, 0.0F, top).setUv(sprite.getU1(), sprite.getV0());
		buffer.addVertex(right, 0.0F, bottom).setUv(sprite.getU1(), sprite.getV1());
		buffer.addVertex(left, 0.0F, bottom).setUv(sprite.getU0(), sprite.getV1());

		MeshData builtBuffer = null;
		try {
			builtBuffer = buffer.build();
			if (builtBuffer == null) return null;
			return RenderSystem.getDevice().createBuffer(() -> name, GpuBuffer.USAGE_VERTEX, builtBuffer.vertexBuffer());
		} finally {
			if (builtBuffer != null) builtBuffer.close();
			allocator.close();
		}
	}

	@Unique
	private static Identifier[] shine$animatedSunSprites() {
		Identifier[] textures = new Identifier[SHINE_ANIMATED_SUN_FRAMES];
		for (int i = 0; i < textures.length; i++) {
			// Two-digit zero padding: 7 becomes 07.
			String suffix = i < 10 ? "0" + i : Integer.toString(i);
			textures[i] = Identifier.fromNamespaceAndPath("shine", "environment/celestial/sun_rays_animated_frames/frame_" + suffix);
		}
		return textures;
	}

	@Unique
	private static int shine$configuredSunType() {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// 0 keeps the target's sun; 1 is animated, 2 is sun_02.
		return config == null || !config.enabled ? 0 : Mth.clamp(config.sunType, 0, 2);
	}

	@Unique
	private static boolean shine$usesCustomSunTexture() {
		return shine$configuredSunType() != 0;
	}

	@Unique
	private static float shine$getConfiguredSunScale() {
		// Scale 1 when the mod is disabled, otherwise 0.25..3.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config == null || !config.enabled ? 1.0F : Mth.clamp((float) config.sunTextureScale, 0.25F, 3.0F);
	}

	@Unique
	private static float shine$getConfiguredSunRotationDegrees() {
		// No rotation when disabled, otherwise plus or minus 180 degrees.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config == null || !config.enabled ? 0.0F : Mth.clamp((float) config.sunRotationDegrees, -180.0F, 180.0F);
	}

	@Unique
	private static float shine$getConfiguredMoonScale() {
		// Scale 1 when disabled, otherwise 0.25..3.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config == null || !config.enabled ? 1.0F : Mth.clamp((float) config.moonTextureScale, 0.25F, 3.0F);
	}

	@Unique
	private static float shine$getConfiguredSunBloomScale() {
		// Bloom scale 1 when disabled, otherwise 1..5.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config == null || !config.enabled ? 1.0F : Mth.clamp((float) config.sunBloomScale, 1.0F, 5.0F);
	}

	@Unique
	private static float shine$getConfiguredSunBloomBrightness() {
		// When the mod is disabled the sun bloom still draws, at brightness 0.65.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config == null || !config.enabled ? 0.65F : Mth.clamp((float) config.sunBloomBrightness, 0.0F, 1.5F);
	}

	@Unique
	private static float shine$getConfiguredMoonBloomScale() {
		// When disabled the moon bloom defaults to scale 5.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config == null || !config.enabled ? 5.0F : Mth.clamp((float) config.moonBloomScale, 1.0F, 5.0F);
	}

	@Unique
	private static float shine$getConfiguredMoonBloomBrightness() {
		// Moon bloom brightness 0.40 when disabled, otherwise 0..1.5.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config == null || !config.enabled ? 0.40F : Mth.clamp((float) config.moonBloomBrightness, 0.0F, 1.5F);
	}

	/**
	 * Mixes each channel toward itself times the environment tint by the sample's strength; alpha
	 * is unchanged.
	 */
	@Unique
	private static Vector4f shine$getConfiguredSunTintVector(Vector4f original) {
		WorldSkyRules.EnvironmentSample sample = shine$currentCelestialEnvironmentSample();
		if (sample == null) return original;
		float strength = Mth.clamp(sample.sunColorStrength(), 0.0F, 1.0F);
		if (strength <= 0.001F) return original;
		float[] tint = WorldSkyRules.rgb(sample.sunColor());
		// Strength 0.5 with a red tint of 0.8 leaves red at 0.9 of the original.
		float red = Mth.lerp(strength, original.x(), original.x() * tint[0]);
		float green = Mth.lerp(strength, original.y(), original.y() * tint[1]);
		float blue = Mth.lerp(strength, original.z(), original.z() * tint[2]);
		return new Vector4f(red, green, blue, original.w());
	}

	/**
	 * Mixes the fallback bloom colour toward the environment sun colour by its strength.
	 */
	@Unique
	private static int shine$getConfiguredSunTintColor(int fallback) {
		WorldSkyRules.EnvironmentSample sample = shine$currentCelestialEnvironmentSample();
		if (sample == null) return fallback;
		float strength = Mth.clamp(sample.sunColorStrength(), 0.0F, 1.0F);
		return strength <= 0.001F ? fallback : WorldSkyRules.mixRgb(fallback, sample.sunColor(), strength);
	}

	/**
	 * Same per-channel tint as the sun, using the moon colour and strength.
	 */
	@Unique
	private static Vector4f shine$getConfiguredMoonTintVector(Vector4f original) {
		WorldSkyRules.EnvironmentSample sample = shine$currentCelestialEnvironmentSample();
		if (sample == null) return original;
		float strength = Mth.clamp(sample.moonColorStrength(), 0.0F, 1.0F);
		if (strength <= 0.001F) return original;
		float[] tint = WorldSkyRules.rgb(sample.moonColor());
		float red = Mth.lerp(strength, original.x(), original.x() * tint[0]);
		float green = Mth.lerp(strength, original.y(), original.y() * tint[1]);
		float blue = Mth.lerp(strength, original.z(), original.z() * tint[2]);
		return new Vector4f(red, green, blue, original.w());
	}

	/**
	 * Mixes the fallback moon bloom colour toward the environment moon colour.
	 */
	@Unique
	private static int shine$getConfiguredMoonTintColor(int fallback) {
		WorldSkyRules.EnvironmentSample sample = shine$currentCelestialEnvironmentSample();
		if (sample == null) return fallback;
		float strength = Mth.clamp(sample.moonColorStrength(), 0.0F, 1.0F);
		return strength <= 0.001F ? fallback : WorldSkyRules.mixRgb(fallback, sample.moonColor(), strength);
	}

	/**
	 * Returns the styled environment sample at the camera, or null when there is no world, no
	 * config or the mod is off.
	 */
	@Unique
	private static WorldSkyRules.EnvironmentSample shine$currentCelestialEnvironmentSample() {
		Minecraft minecraft = Minecraft.getInstance();
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (minecraft == null || minecraft.level == null || config == null || !config.enabled) return null;
		// Uses the camera entity, falling back to the player.
		Entity cameraEntity = minecraft.getCameraEntity();
		if (cameraEntity == null) cameraEntity = minecraft.player;
		if (cameraEntity == null) return null;
		// Samples the configured sky rules at that entity's position.
		return WorldSkyRules.styledSample(config, minecraft.level, cameraEntity.position());
	}
}
