/*
 * Builds a texture the size of the block atlas that tags the texels of configured plant, leaf and
 * grass sprites, and supplies terrain shaders with that mask plus wind parameters. Configured
 * block ids feed two paths: candidateBlocks resolves them to a block set for isWindCandidate,
 * while rebuild turns them into sprite categories through block models and texture-name matches
 * and paints the mask. ensureTexture rebuilds lazily whenever markDirty has run, and the bind and
 * prepare methods go through it. The upload methods and sodiumVulkanUniforms derive the same
 * clamped, weather-boosted values and a shared wind phase from static state kept across frames.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.grassblades.GrassBladesModel;
import com.quavolin.client.render.ShineRenderBackend;
import com.quavolin.mixin.client.accessor.TextureAtlasAccessor;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL33C;

/**
 * Static-only holder; the private constructor blocks instances. Mask state, the per-program
 * uniform cache and the wind clock are shared by every caller, and the GL calls here need a
 * current OpenGL context on the calling thread.
 */
public final class FoliagePixelWindRenderer {
    public static final Identifier MASK_TEXTURE_ID = Identifier.fromNamespaceAndPath("shine", "runtime/foliage_pixel_wind_mask");
    /**
     * Vertex alpha byte written by markWindCandidateArgb; the world-shadow variant on the next
     * line is one lower (0x95 versus 0x94), so the two cases stay distinguishable in the same
     * channel.
     */
    public static final int WIND_CANDIDATE_ALPHA = 149;
    public static final int WIND_CANDIDATE_WORLD_SHADOW_ALPHA = 148;

    /**
     * Sampler names the two terrain paths bind the mask under; they must match the names the
     * shaders declare, or the bind and the uniform lookup find nothing.
     */
    private static final String VANILLA_SAMPLER = "ShineFoliageWindMaskSampler";
    private static final String SODIUM_SAMPLER = "u_ShineFoliageWindMaskTex";
    /**
     * Fixed texture unit for the mask on the Sodium path; the index is what glUniform1i gives the
     * sampler, and SODIUM_TEXTURE_UNIT is the matching GL enum, GL_TEXTURE0 + 12.
     */
    private static final int SODIUM_TEXTURE_UNIT_INDEX = 12;
    private static final int SODIUM_TEXTURE_UNIT = GL13.GL_TEXTURE0 + SODIUM_TEXTURE_UNIT_INDEX;
    /**
     * Unit that updateTexture activates during creation or upload; its previous binding is
     * restored afterwards, and it is a different unit from the unit-12 mask binding.
     */
    private static final int UPLOAD_TEXTURE_UNIT = GL13.GL_TEXTURE10;

    /**
     * Flat mask texel values, one per SpriteCategory, chosen by maskPixel. For GRASS sprites
     * rebuild writes GrassMaskProfile.pixel values rather than GRASS_PIXEL.
     */
    private static final int TRANSPARENT_PIXEL = 0x00000000;
    private static final int FOLIAGE_PIXEL = 0xffff0000;
    private static final int LEAF_PIXEL = 0xff00ff00;
    private static final int GRASS_PIXEL = 0xff0000ff;
    /**
     * Grass subtypes are packed with a column position into one byte of each grass texel: subtype
     * * GRASS_SUBTYPE_STRIDE plus a 0..63 column bucket, so the four subtypes fill 0..255 exactly
     * (3 * 64 + 63 = 255).
     */
    private static final int GRASS_SUBTYPE_ORDINARY = 0;
    private static final int GRASS_SUBTYPE_TALL_BOTTOM = 1;
    private static final int GRASS_SUBTYPE_TALL_TOP = 2;
    private static final int GRASS_SUBTYPE_GENERATED_BLADE = 3;
    private static final int GRASS_SUBTYPE_STRIDE = 64;
    /**
     * Number of random draws per block state when collecting model parts, so weighted or random
     * variants beyond the first can contribute their sprites.
     */
    private static final int MODEL_VARIANT_SAMPLES = 64;

    /**
     * Cached uniform locations per GL program id, filled on first upload and emptied by markDirty.
     */
    private static final Map<Integer, UniformLocations> UNIFORM_LOCATIONS = new HashMap<>();
    /**
     * Program ids already reported, so each program's uniform and sampler log line is written
     * once.
     */
    private static final Set<Integer> LOGGED_UNIFORM_PROGRAMS = new HashSet<>();
    private static final Set<Integer> LOGGED_SODIUM_SAMPLER_PROGRAMS = new HashSet<>();
    /**
     * Origin for the time uniform; it and the phase fields below are only read and written inside
     * the synchronized windTiming.
     */
    private static final long TIME_ORIGIN_NANOS = System.nanoTime();
    /**
     * windPhaseLastNanos and continuousWindPhase integrate speed over real time; the sampled
     * fields hold a phase frozen for the current frame-rate step. The MIN_VALUE index and NaN rate
     * mean no sample yet: Float.compare against NaN is never 0, so the first stepped call always
     * takes a fresh sample.
     */
    private static long windPhaseLastNanos = TIME_ORIGIN_NANOS;
    private static double continuousWindPhase = 0.0;
    private static float sampledWindPhase = 0.0F;
    private static long windPhaseSampleIndex = Long.MIN_VALUE;
    private static float windPhaseSampleRate = Float.NaN;

    /**
     * Registered mask texture and the size it was created with; updateTexture recreates it only
     * when the size changes and otherwise reuploads pixels into it.
     */
    private static DynamicTexture maskTexture;
    private static int maskTextureWidth;
    private static int maskTextureHeight;
    /**
     * Starts true so the first ensureTexture builds the mask; only paths that reach updateTexture
     * clear it.
     */
    private static boolean dirty = true;
    /**
     * Last sprite count logged; -1 makes the first mask build log, and later builds log only when
     * the count changes.
     */
    private static int loggedMarkedSprites = -1;
    private static boolean loggedMissingSodiumSampler;
    /**
     * Resolved candidate set and the config version it was built from, both volatile so
     * isWindCandidate can read them without the lock; MIN_VALUE is the unresolved marker.
     */
    private static volatile Set<Block> resolvedCandidateBlocks = Set.of();
    private static volatile long resolvedCandidateConfigVersion = Long.MIN_VALUE;

    private FoliagePixelWindRenderer() {
    }

    /**
     * Forces a mask rebuild on the next ensureTexture and drops every cached uniform location.
     */
    public static void markDirty() {
        dirty = true;
        // Also runs after a resource reload, whose shaders may reuse a program id with other uniform
        // locations.
        UNIFORM_LOCATIONS.clear();
    }

    /**
     * Only blocks listed in the config count, and every state of a listed block matches whatever
     * its properties. Returns false for null, air, or when no config is available.
     */
    public static boolean isWindCandidate(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config != null && candidateBlocks(config).contains(state.getBlock());
    }

    /**
     * Replaces the alpha byte of an ARGB color with a marker and keeps RGB. Example: 0xFF336699
     * with animatedWorldShadow false gives 149 << 24 | 0x336699 = 0x95336699; with true,
     * 0x94336699.
     */
    public static int markWindCandidateArgb(int argb, boolean animatedWorldShadow) {
        int alpha = animatedWorldShadow
                ? WIND_CANDIDATE_WORLD_SHADOW_ALPHA
                : WIND_CANDIDATE_ALPHA;
        return (alpha << 24) | (argb & 0x00ffffff);
    }

    /**
     * The same marker as a normalized float, 149 / 255 ≈ 0.584, for code that sets vertex alpha in
     * 0..1 rather than as a byte.
     */
    public static float vanillaWindCandidateAlpha() {
        return WIND_CANDIDATE_ALPHA / 255.0F;
    }

    /**
     * Binds the mask under the vanilla sampler name, building it first if dirty; a null pass or a
     * texture without a view leaves the pass unchanged. Clamp-to-edge with nearest filtering reads
     * exact mask texels and never blends neighbouring sprites.
     */
    public static void bindVanillaTerrainSampler(RenderPass renderPass) {
        if (renderPass == null) {
            return;
        }
        DynamicTexture texture = ensureTexture();
        if (texture == null || texture.getTextureView() == null) {
            return;
        }
        renderPass.bindTexture(VANILLA_SAMPLER, texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    /**
     * Same as the vanilla bind but under the Sodium sampler name, for passes whose shader declares
     * that name.
     */
    public static void bindSodiumTerrainSampler(RenderPass renderPass) {
        if (renderPass == null) {
            return;
        }
        DynamicTexture texture = ensureTexture();
        if (texture == null || texture.getTextureView() == null) {
            return;
        }
        renderPass.bindTexture(SODIUM_SAMPLER, texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    /**
     * Expects programId to be the program in use, because glUniform calls target the current
     * program.
     */
    public static void uploadVanillaTerrainUniforms(int programId) {
        uploadUniforms(programId);
    }

    /**
     * Uniforms first, then the mask sampler on its fixed unit; both rely on programId being
     * current.
     */
    public static void uploadSodiumTerrainUniforms(int programId) {
        uploadUniforms(programId);
        bindSodiumSampler(programId);
    }

    /**
     * Builds or refreshes the mask ahead of drawing so bindSodiumSampler finds a GL texture id;
     * bindSodiumSampler reads maskTexture directly and never rebuilds, so without this call a
     * dirty mask stays unbuilt on that path.
     */
    public static void prepareSodiumTerrainMask() {
        ensureTexture();
    }

    /**
     * Computes every wind value from the config and current weather, then writes each uniform the
     * program declares; program 0 is never valid and is skipped. sodiumVulkanUniforms repeats this
     * computation, so a change to a range, boost or flag rule has to be made in both or the
     * backends will differ.
     */
    private static void uploadUniforms(int programId) {
        if (programId == 0) {
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            // Without a loaded config the defaults supply every value.
            config = ExperimentalConfig.defaults();
        }
        // Mode is forced to 0 or 1, and each float is clamped to its range before weather is
        // added, so boosted values can exceed those ranges. Example: strength 1.5 with weather 1.0
        // and strength boost 2.0 gives 3.5.
        int mode = Math.max(0, Math.min(1, config.foliagePixelWindMode));
        float strength = (float) clamp(config.foliagePixelWindStrength, 0.0, 2.0);
        float speed = (float) clamp(config.foliagePixelWindSpeed, 0.0, 20.0);
        float frameRate = (float) clamp(config.foliagePixelWindFrameRate, 0.0, 240.0);
        float maxOffset = (float) clamp(config.foliagePixelWindMaxOffset, 0.0, 8.0);
        // 0 without a level, otherwise the larger of rain and thunder level in 0..1; it scales
        // each boost linearly.
        float weather = weatherIntensity();
        strength += weather * (float) clamp(config.foliagePixelWindWeatherStrengthBoost, 0.0, 6.0);
        speed += weather * (float) clamp(config.foliagePixelWindWeatherSpeedBoost, 0.0, 40.0);
        maxOffset += weather * (float) clamp(config.foliagePixelWindWeatherMaxOffsetBoost, 0.0, 32.0);
        float direction = (float) clamp(config.foliagePixelWindDirection, 0.0, 360.0);
        float leafWave = (float) clamp(config.foliagePixelWindLeafWave, 0.0, 2.0);
        float leafDrift = (float) clamp(config.foliagePixelWindLeafDrift, 0.0, 2.0);
        float grassSlice = (float) clamp(config.foliagePixelWindGrassSlice, 0.0, 2.0);
        float grassDrift = (float) clamp(config.foliagePixelWindGrassDrift, 0.0, 2.0);
        float topBias = (float) clamp(config.foliagePixelWindTopBias, 0.0, 3.0);
        float gust = (float) clamp(config.foliagePixelWindGust, 0.0, 1.0);
        float leafWeatherResponse = (float) clamp(config.foliagePixelWindLeafWeatherResponse, 0.0, 2.0);
        // Leaf values have their own base plus the same weather boosts scaled by
        // leafWeatherResponse, so a response of 0 leaves leaves unaffected by weather. Leaf speed
        // instead multiplies the already boosted ground speed. Example: speed 2, weather 0.5,
        // speed boost 4 gives 4, and a multiplier of 1.5 gives leafSpeed 6.
        float leafStrength = (float) clamp(config.foliagePixelWindLeafStrength, 0.0, 2.0)
                + weather * (float) clamp(config.foliagePixelWindWeatherStrengthBoost, 0.0, 6.0) * leafWeatherResponse;
        float leafSpeed = speed * (float) clamp(config.foliagePixelWindLeafSpeedMultiplier, 0.0, 3.0);
        float leafMaxOffset = (float) clamp(config.foliagePixelWindLeafMaxOffset, 0.0, 8.0)
                + weather * (float) clamp(config.foliagePixelWindWeatherMaxOffsetBoost, 0.0, 32.0) * leafWeatherResponse;
        float leafFlutter = (float) clamp(config.foliagePixelWindLeafFlutter, 0.0, 2.0);
        // Advances the shared phase with the boosted speed; because it runs on every upload, each
        // call moves the clock by the time since the previous call from any program or backend.
        WindTiming windTiming = windTiming(speed, frameRate);
        // Each motion kind needs its toggle, strength, speed and offset above 0.00001, and at
        // least one of its shape terms above that threshold; anything at or below it counts as
        // off.
        boolean groundMotion = config.foliagePixelWindGroundEnabled && strength > 0.00001F && speed > 0.00001F && maxOffset > 0.00001F
                && (grassSlice > 0.00001F || grassDrift > 0.00001F);
        boolean leafMotion = config.foliagePixelWindLeavesEnabled && leafStrength > 0.00001F && leafSpeed > 0.00001F && leafMaxOffset > 0.00001F
                && (leafWave > 0.00001F || leafDrift > 0.00001F || leafFlutter > 0.00001F);
        // The master switch, the global experimental switch and the feature switch must all be on,
        // and at least one motion kind active; otherwise the enabled uniform is 0 while the other
        // values are still uploaded.
        boolean enabled = ShineMasterToggle.enabled()
                && config.enabled
                && config.foliagePixelWindEnabled
                && (groundMotion || leafMotion);
        // Locations are looked up once per program and reused until markDirty clears the cache.
        UniformLocations uniforms = UNIFORM_LOCATIONS.computeIfAbsent(programId, UniformLocations::new);
        // Logs locations and computed values the first time a program is seen; a location of -1 in
        // the log means the shader lacks that uniform.
        if (LOGGED_UNIFORM_PROGRAMS.add(programId)) {
            BloomMod.LOGGER.info(
                    "Shine foliage pixel wind program {} enabled={} uniforms(enabled={}, mode={}, time={}, strength={}, speed={}, frameRate={}, maxOffset={}, direction={}, leafWave={}, leafDrift={}, grassSlice={}, grassDrift={}, topBias={}, gust={}) values(mode={}, strength={}, speed={}, frameRate={}, maxOffset={}, leafWave={}, leafDrift={}, grassSlice={}, grassDrift={}, topBias={}, gust={})",
                    programId,
                    enabled,
                    uniforms.enabled,
                    uniforms.mode,
                    uniforms.time,
                    uniforms.strength,
                    uniforms.speed,
                    uniforms.frameRate,
                    uniforms.maxOffset,
                    uniforms.direction,
                    uniforms.leafWave,
                    uniforms.leafDrift,
                    uniforms.grassSlice,
                    uniforms.grassDrift,
                    uniforms.topBias,
                    uniforms.gust,
                    mode,
                    strength,
                    speed,
                    frameRate,
                    maxOffset,
                    leafWave,
                    leafDrift,
                    grassSlice,
                    grassDrift,
                    topBias,
                    gust
            );
        }
        // glGetUniformLocation returns -1 for a name the program lacks, so each write is guarded
        // and a shader may declare only the uniforms it uses.
        if (uniforms.enabled >= 0) {
            GL20.glUniform1i(uniforms.enabled, enabled ? 1 : 0);
        }
        if (uniforms.mode >= 0) {
            GL20.glUniform1i(uniforms.mode, mode);
        }
        if (uniforms.time >= 0) {
            GL20.glUniform1f(uniforms.time, windTiming.timeSeconds());
        }
        if (uniforms.phase >= 0) {
            GL20.glUniform1f(uniforms.phase, windTiming.phase());
        }
        if (uniforms.strength >= 0) {
            GL20.glUniform1f(uniforms.strength, strength);
        }
        if (uniforms.speed >= 0) {
            GL20.glUniform1f(uniforms.speed, speed);
        }
        if (uniforms.frameRate >= 0) {
            GL20.glUniform1f(uniforms.frameRate, frameRate);
        }
        if (uniforms.maxOffset >= 0) {
            GL20.glUniform1f(uniforms.maxOffset, maxOffset);
        }
        if (uniforms.direction >= 0) {
            GL20.glUniform1f(uniforms.direction, direction);
        }
        if (uniforms.leafWave >= 0) {
            GL20.glUniform1f(uniforms.leafWave, leafWave);
        }
        if (uniforms.leafDrift >= 0) {
            GL20.glUniform1f(uniforms.leafDrift, leafDrift);
        }
        if (uniforms.grassSlice >= 0) {
            GL20.glUniform1f(uniforms.grassSlice, grassSlice);
        }
        if (uniforms.grassDrift >= 0) {
            GL20.glUniform1f(uniforms.grassDrift, grassDrift);
        }
        if (uniforms.topBias >= 0) {
            GL20.glUniform1f(uniforms.topBias, topBias);
        }
        if (uniforms.gust >= 0) {
            GL20.glUniform1f(uniforms.gust, gust);
        }
        if (uniforms.groundEnabled >= 0) {
            GL20.glUniform1i(uniforms.groundEnabled, groundMotion ? 1 : 0);
        }
        if (uniforms.leavesEnabled >= 0) {
            GL20.glUniform1i(uniforms.leavesEnabled, leafMotion ? 1 : 0);
        }
        if (uniforms.leafStrength >= 0) {
            GL20.glUniform1f(uniforms.leafStrength, leafStrength);
        }
        if (uniforms.leafSpeed >= 0) {
            GL20.glUniform1f(uniforms.leafSpeed, leafSpeed);
        }
        if (uniforms.leafMaxOffset >= 0) {
            GL20.glUniform1f(uniforms.leafMaxOffset, leafMaxOffset);
        }
        if (uniforms.leafFlutter >= 0) {
            GL20.glUniform1f(uniforms.leafFlutter, leafFlutter);
        }
    }

    /**
     * Same values as uploadUniforms, returned as a record for callers that write uniforms
     * themselves rather than through GL locations; it advances the shared wind clock just as an
     * upload does.
     */
    public static VulkanUniforms sodiumVulkanUniforms() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            config = ExperimentalConfig.defaults();
        }
        int mode = Math.max(0, Math.min(1, config.foliagePixelWindMode));
        float strength = (float) clamp(config.foliagePixelWindStrength, 0.0, 2.0);
        float speed = (float) clamp(config.foliagePixelWindSpeed, 0.0, 20.0);
        float frameRate = (float) clamp(config.foliagePixelWindFrameRate, 0.0, 240.0);
        float maxOffset = (float) clamp(config.foliagePixelWindMaxOffset, 0.0, 8.0);
        float weather = weatherIntensity();
        strength += weather * (float) clamp(config.foliagePixelWindWeatherStrengthBoost, 0.0, 6.0);
        speed += weather * (float) clamp(config.foliagePixelWindWeatherSpeedBoost, 0.0, 40.0);
        maxOffset += weather * (float) clamp(config.foliagePixelWindWeatherMaxOffsetBoost, 0.0, 32.0);
        float direction = (float) clamp(config.foliagePixelWindDirection, 0.0, 360.0);
        float leafWave = (float) clamp(config.foliagePixelWindLeafWave, 0.0, 2.0);
        float leafDrift = (float) clamp(config.foliagePixelWindLeafDrift, 0.0, 2.0);
        float grassSlice = (float) clamp(config.foliagePixelWindGrassSlice, 0.0, 2.0);
        float grassDrift = (float) clamp(config.foliagePixelWindGrassDrift, 0.0, 2.0);
        float topBias = (float) clamp(config.foliagePixelWindTopBias, 0.0, 3.0);
        float gust = (float) clamp(config.foliagePixelWindGust, 0.0, 1.0);
        float leafWeatherResponse = (float) clamp(config.foliagePixelWindLeafWeatherResponse, 0.0, 2.0);
        float leafStrength = (float) clamp(config.foliagePixelWindLeafStrength, 0.0, 2.0)
                + weather * (float) clamp(config.foliagePixelWindWeatherStrengthBoost, 0.0, 6.0) * leafWeatherResponse;
        float leafSpeed = speed * (float) clamp(config.foliagePixelWindLeafSpeedMultiplier, 0.0, 3.0);
        float leafMaxOffset = (float) clamp(config.foliagePixelWindLeafMaxOffset, 0.0, 8.0)
                + weather * (float) clamp(config.foliagePixelWindWeatherMaxOffsetBoost, 0.0, 32.0) * leafWeatherResponse;
        float leafFlutter = (float) clamp(config.foliagePixelWindLeafFlutter, 0.0, 2.0);
        WindTiming windTiming = windTiming(speed, frameRate);
        boolean groundMotion = config.foliagePixelWindGroundEnabled && strength > 0.00001F && speed > 0.00001F && maxOffset > 0.00001F
                && (grassSlice > 0.00001F || grassDrift > 0.00001F);
        boolean leafMotion = config.foliagePixelWindLeavesEnabled && leafStrength > 0.00001F && leafSpeed > 0.00001F && leafMaxOffset > 0.00001F
                && (leafWave > 0.00001F || leafDrift > 0.00001F || leafFlutter > 0.00001F);
        boolean enabled = ShineMasterToggle.enabled()
                && config.enabled
                && config.foliagePixelWindEnabled
                && (groundMotion || leafMotion);

        return new VulkanUniforms(
                enabled,
                mode,
                groundMotion,
                leafMotion,
                windTiming.timeSeconds(),
                windTiming.phase(),
                strength,
                speed,
                frameRate,
                maxOffset,
                direction,
                leafWave,
                leafDrift,
                grassSlice,
                grassDrift,
                topBias,
                gust,
                leafStrength,
                leafSpeed,
                leafMaxOffset,
                leafFlutter
        );
    }

    /**
     * Looks the sampler up on every call instead of through UNIFORM_LOCATIONS. A missing sampler
     * uniform is logged once for the whole session, not once per program.
     */
    private static void bindSodiumSampler(int programId) {
        int samplerUniform = GL20.glGetUniformLocation(programId, SODIUM_SAMPLER);
        if (samplerUniform < 0) {
            if (!loggedMissingSodiumSampler) {
                BloomMod.LOGGER.info("Shine foliage pixel wind Sodium sampler uniform is absent for program {}.", programId);
                loggedMissingSodiumSampler = true;
            }
            return;
        }
        // Zero means the mask is not built or is not a GL texture; the sampler is then left unset
        // for this draw.
        int textureId = getMaskTextureId();
        if (textureId <= 0) {
            if (LOGGED_SODIUM_SAMPLER_PROGRAMS.add(programId)) {
                BloomMod.LOGGER.info("Shine foliage pixel wind Sodium sampler found for program {}, but mask texture is not ready.", programId);
            }
            return;
        }
        // Switches to unit 12 to bind the mask and restores the previously active unit at the end;
        // the mask stays bound on unit 12 for the draw that follows.
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(SODIUM_TEXTURE_UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // Single mip level, clamped, nearest: the mask is sampled per texel with no filtering
        // across sprite borders.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Unbinds any sampler object from unit 12, since a bound sampler object takes precedence
        // over the texture parameters set just above.
        GL33C.glBindSampler(SODIUM_TEXTURE_UNIT_INDEX, 0);
        // Gives the sampler uniform the unit index 12, not the GL_TEXTURE12 enum.
        GL20.glUniform1i(samplerUniform, SODIUM_TEXTURE_UNIT_INDEX);
        GL13.glActiveTexture(previousActiveTexture);
        if (LOGGED_SODIUM_SAMPLER_PROGRAMS.add(programId)) {
            BloomMod.LOGGER.info(
                    "Shine foliage pixel wind Sodium sampler bound for program {} on texture unit {} with texture {}.",
                    programId,
                    SODIUM_TEXTURE_UNIT_INDEX,
                    textureId
            );
        }
    }

    /**
     * Returns 0 when the mask is absent or its texture is not an OpenGL texture.
     */
    private static int getMaskTextureId() {
        DynamicTexture texture = maskTexture;
        if (texture == null || texture.getTexture() == null || !(texture.getTexture() instanceof GlTexture glTexture)) {
            return 0;
        }
        return glTexture.glId();
    }

    /**
     * Returns the cached mask unless markDirty ran or none exists yet. Can still return null when
     * rebuild could not run, and dirty then stays set so the next call tries again.
     */
    private static DynamicTexture ensureTexture() {
        if (!dirty && maskTexture != null) {
            return maskTexture;
        }
        rebuild();
        return maskTexture;
    }

    /**
     * Mirrors the block atlas: a fresh transparent image of at least atlas size, with each
     * categorized sprite's texels written at that sprite's atlas position. Without an atlas or
     * with no sprites, a 1x1 transparent mask is installed so samplers still have a texture.
     */
    private static void rebuild() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) {
            return;
        }
        // A missing block atlas still installs the 1x1 mask and clears dirty.
        if (!(minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas atlas)) {
            updateTexture(minecraft, fallbackImage(), 1, 1, 0);
            return;
        }

        // Reads the atlas's name-to-sprite map and size through the mixin accessor.
        Map<Identifier, TextureAtlasSprite> textures = ((TextureAtlasAccessor) atlas).bloom$getTexturesByName();
        if (textures.isEmpty()) {
            updateTexture(minecraft, fallbackImage(), 1, 1, 0);
            return;
        }

        // Sizes are at least 1, and the image grows past the reported atlas size when a sprite's
        // start plus its size overflows it. Example: atlas 1024 wide, sprite at u0 0.99 and width
        // 16 starts at x 1014 and needs 1030 columns.
        int baseAtlasWidth = Math.max(1, ((TextureAtlasAccessor) atlas).bloom$getWidth());
        int baseAtlasHeight = Math.max(1, ((TextureAtlasAccessor) atlas).bloom$getHeight());
        int atlasWidth = baseAtlasWidth;
        int atlasHeight = baseAtlasHeight;
        for (TextureAtlasSprite sprite : textures.values()) {
            SpriteContents contents = sprite.contents();
            int w = Math.max(1, contents.width());
            int h = Math.max(1, contents.height());
            int x = Math.max(0, Math.min(baseAtlasWidth - 1, Math.round(sprite.getU0() * baseAtlasWidth)));
            int y = Math.max(0, Math.min(baseAtlasHeight - 1, Math.round(sprite.getV0() * baseAtlasHeight)));
            atlasWidth = Math.max(atlasWidth, x + w);
            atlasHeight = Math.max(atlasHeight, y + h);
        }

        // Cleared pixel by pixel so every texel outside a categorized sprite reads as
        // TRANSPARENT_PIXEL.
        NativeImage image = new NativeImage(atlasWidth, atlasHeight, false);
        for (int y = 0; y < atlasHeight; y++) {
            for (int x = 0; x < atlasWidth; x++) {
                image.setPixel(x, y, TRANSPARENT_PIXEL);
            }
        }

        // Sprites without a category are skipped; markedSprites counts only categorized sprites
        // present in the atlas.
        Map<Identifier, SpriteCategory> configuredSprites = configuredSpriteCategories(minecraft, textures.keySet());
        int markedSprites = 0;
        for (Map.Entry<Identifier, TextureAtlasSprite> entry : textures.entrySet()) {
            SpriteCategory category = configuredSprites.getOrDefault(entry.getKey(), SpriteCategory.NONE);
            if (category == SpriteCategory.NONE) {
                continue;
            }
            // The generated blade texture gets the fixed blade profile; other grass sprites get a
            // profile scanned from their own opacity.
            boolean grassBladeSprite = GrassBladesModel.isBladeTextureId(entry.getKey());
            TextureAtlasSprite sprite = entry.getValue();
            SpriteContents contents = sprite.contents();
            int w = Math.max(1, contents.width());
            int h = Math.max(1, contents.height());
            int maskPixel = maskPixel(category);
            GrassMaskProfile grassMask = category == SpriteCategory.GRASS
                    ? createGrassMaskProfile(contents, grassSubtype(entry.getKey(), grassBladeSprite), grassBladeSprite)
                    : null;
            // The start texel converts UV with the base atlas size, as the sizing loop does, but
            // is clamped to the possibly larger image; writes past the image edge are skipped.
            int startX = Math.max(0, Math.min(atlasWidth - 1, Math.round(sprite.getU0() * baseAtlasWidth)));
            int startY = Math.max(0, Math.min(atlasHeight - 1, Math.round(sprite.getV0() * baseAtlasHeight)));
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    int x = startX + px;
                    int y = startY + py;
                    if (x >= 0 && y >= 0 && x < atlasWidth && y < atlasHeight) {
                        image.setPixel(x, y, grassMask != null ? grassMask.pixel(px, py) : maskPixel);
                    }
                }
            }
            markedSprites++;
        }
        // Hands the image to updateTexture, which either builds a new texture from it or copies it
        // into the existing one.
        updateTexture(minecraft, image, atlasWidth, atlasHeight, markedSprites);
    }

    /**
     * 1x1 fully transparent image used when there is nothing to mark, so bound samplers read zero
     * everywhere.
     */
    private static NativeImage fallbackImage() {
        NativeImage image = new NativeImage(1, 1, false);
        image.setPixel(0, 0, TRANSPARENT_PIXEL);
        return image;
    }

    /**
     * Recreates the texture when none exists or the size changed, releasing the old registration
     * first; otherwise replaces its pixels and reuploads.
     */
    private static void updateTexture(Minecraft minecraft, NativeImage image, int width, int height, int markedSprites) {
        boolean recreate = maskTexture == null || maskTextureWidth != width || maskTextureHeight != height;
        if (recreate && maskTexture != null) {
            shine$releaseTexture(minecraft, MASK_TEXTURE_ID);
        }
        // With raw OpenGL available, the active unit and the 2D binding on UPLOAD_TEXTURE_UNIT are
        // saved here and restored in finally, even if creation or upload throws; without it this
        // method reads and sets no GL state itself.
        boolean rawOpenGl = ShineRenderBackend.canUseRawOpenGl();
        int previousActiveTexture = rawOpenGl ? GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE) : 0;
        if (rawOpenGl) {
            GlStateManager._activeTexture(UPLOAD_TEXTURE_UNIT);
        }
        int previousUploadTexture = rawOpenGl ? GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) : 0;
        try {
            if (recreate) {
                maskTexture = new DynamicTexture(() -> "Shine foliage pixel wind mask", image);
                minecraft.getTextureManager().register(MASK_TEXTURE_ID, maskTexture);
                maskTextureWidth = width;
                maskTextureHeight = height;
            } else {
                maskTexture.setPixels(image);
                maskTexture.upload();
            }
        } finally {
            if (rawOpenGl) {
                GlStateManager._bindTexture(previousUploadTexture);
                GlStateManager._activeTexture(previousActiveTexture);
            }
        }
        // Reached only when creation or upload finished without throwing.
        dirty = false;
        // Logs only when the marked count changes, so repeated rebuilds with the same result stay
        // quiet.
        if (loggedMarkedSprites != markedSprites) {
            BloomMod.LOGGER.info("Shine foliage pixel wind marked {} atlas sprites into a {}x{} mask.", markedSprites, width, height);
            loggedMarkedSprites = markedSprites;
        }
    }

    /**
     * Calls, by reflection, the first public one-argument release or destroyTexture method of the
     * texture manager whose parameter accepts an Identifier. A method that throws is skipped and
     * the search continues; if none succeeds the old texture stays registered.
     */
    private static void shine$releaseTexture(Minecraft minecraft, Identifier textureId) {
        Object textureManager = minecraft.getTextureManager();
        if (textureManager == null) {
            return;
        }

        for (String methodName : new String[]{"release", "destroyTexture"}) {
            for (Method method : textureManager.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (!parameterType.isInstance(textureId)) {
                    continue;
                }
                try {
                    method.invoke(textureManager, textureId);
                    return;
                } catch (Throwable ignored) {
                    // Fall through to the next matching method.
                }
            }
        }
    }

    /**
     * Maps sprite ids to categories for all configured blocks. The generated blade texture is
     * always GRASS, even with an empty block list.
     */
    private static Map<Identifier, SpriteCategory> configuredSpriteCategories(Minecraft minecraft, Set<Identifier> textureIds) {
        Map<Identifier, SpriteCategory> sprites = new HashMap<>();
        putSpriteCategory(sprites, GrassBladesModel.BLADE_TEXTURE_ID, SpriteCategory.GRASS);
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            config = ExperimentalConfig.defaults();
        }
        List<String> enabledBlocks = config.foliagePixelWindEnabledBlocks;
        if (enabledBlocks == null || enabledBlocks.isEmpty()) {
            return sprites;
        }
        for (String blockIdText : enabledBlocks) {
            if (blockIdText == null || blockIdText.isBlank()) {
                continue;
            }
            Identifier blockId;
            try {
                // Ids are trimmed and lowercased before parsing; null, blank and unparseable
                // entries are skipped.
                blockId = Identifier.parse(blockIdText.trim().toLowerCase(Locale.ROOT));
            } catch (Exception ignored) {
                continue;
            }
            Block block = BuiltInRegistries.BLOCK.getValue(blockId);
            // Rejects ids whose lookup did not return the block registered under that exact id, so
            // unknown ids mark nothing.
            if (block == null || !blockId.equals(BuiltInRegistries.BLOCK.getKey(block))) {
                continue;
            }
            // A block's category comes from its class and id; its sprites are collected from its
            // baked models and then from atlas texture names, and repeats are merged by
            // preferCategory.
            SpriteCategory category = categoryForBlock(blockId, block);
            addModelSpriteCategories(minecraft, blockId, block, sprites, category);
            addTextureNameFallbacks(blockId, textureIds, sprites, category);
        }
        return sprites;
    }

    /**
     * Resolves the configured ids to blocks once per config version, with double-checked locking:
     * the unlocked check serves the common case, and the locked recheck stops two threads
     * resolving the same version.
     */
    private static Set<Block> candidateBlocks(ExperimentalConfig config) {
        long configVersion = ExperimentalConfigManager.version();
        if (configVersion == resolvedCandidateConfigVersion) {
            return resolvedCandidateBlocks;
        }
        synchronized (FoliagePixelWindRenderer.class) {
            if (configVersion == resolvedCandidateConfigVersion) {
                return resolvedCandidateBlocks;
            }
            // Reads the newest config inside the lock; the passed-in config is used only when none
            // is available.
            ExperimentalConfig current = ExperimentalConfigManager.fastConfig();
            if (current != null) {
                config = current;
            }
            Set<Block> blocks = new HashSet<>();
            List<String> enabledBlocks = config.foliagePixelWindEnabledBlocks;
            if (enabledBlocks != null) {
                for (String blockIdText : enabledBlocks) {
                    if (blockIdText == null || blockIdText.isBlank()) {
                        continue;
                    }
                    try {
                        Identifier blockId = Identifier.parse(blockIdText.trim().toLowerCase(Locale.ROOT));
                        Block block = BuiltInRegistries.BLOCK.getValue(blockId);
                        // Same validation as configuredSpriteCategories: parse failures and ids
                        // that resolve to a different registered block are dropped.
                        if (block != null && blockId.equals(BuiltInRegistries.BLOCK.getKey(block))) {
                            blocks.add(block);
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            // Publishes an unmodifiable copy before the version, so a reader whose unlocked check
            // sees the new version also sees the matching set through the volatile write order.
            resolvedCandidateBlocks = Set.copyOf(blocks);
            resolvedCandidateConfigVersion = configVersion;
            return resolvedCandidateBlocks;
        }
    }

    /**
     * Collects the particle, part-particle and quad sprites of every state's model into sprites
     * under the given category. Any failure is logged at debug and ends this block only, keeping
     * what was added before it.
     */
    private static void addModelSpriteCategories(
            Minecraft minecraft,
            Identifier blockId,
            Block block,
            Map<Identifier, SpriteCategory> sprites,
            SpriteCategory category
    ) {
        try {
            Set<BlockStateModelPart> visitedParts = new HashSet<>();
            int stateIndex = 0;
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                BlockStateModel model = minecraft.getModelManager().getBlockStateModelSet().get(state);
                if (model == null) {
                    continue;
                }
                // The state's particle sprite is marked along with the sprites its quads use.
                putSpriteCategory(sprites, model.particleMaterial().sprite(), category);
                // Deterministic seed per block id, state and state index; each of the 64 samples
                // offsets it by a fixed 64-bit multiple so collectParts can pick different random
                // variants.
                long baseSeed = ((long) blockId.hashCode() << 32) ^ state.hashCode() ^ (stateIndex++);
                for (int sample = 0; sample < MODEL_VARIANT_SAMPLES; sample++) {
                    List<BlockStateModelPart> parts = new ArrayList<>();
                    model.collectParts(RandomSource.create(baseSeed + sample * -7046029254386353131L), parts);
                    for (BlockStateModelPart part : parts) {
                        // visitedParts removes repeats across all states and samples, so a part
                        // shared by many states is scanned once.
                        if (part == null || !visitedParts.add(part)) {
                            continue;
                        }
                        addPartSpriteCategories(part, sprites, category);
                    }
                }
            }
        } catch (Throwable throwable) {
            BloomMod.LOGGER.debug("Shine foliage wind could not resolve model sprites for {}.", blockId, throwable);
        }
    }

    private static void addPartSpriteCategories(
            BlockStateModelPart part,
            Map<Identifier, SpriteCategory> sprites,
            SpriteCategory category
    ) {
        putSpriteCategory(sprites, part.particleMaterial().sprite(), category);
        // The unculled quads (null direction) and the quads for each of the six faces are all
        // scanned.
        addQuadSpriteCategories(part.getQuads(null), sprites, category);
        for (Direction direction : Direction.values()) {
            addQuadSpriteCategories(part.getQuads(direction), sprites, category);
        }
    }

    /**
     * Null lists and null quads are ignored.
     */
    private static void addQuadSpriteCategories(
            List<BakedQuad> quads,
            Map<Identifier, SpriteCategory> sprites,
            SpriteCategory category
    ) {
        if (quads == null) {
            return;
        }
        for (BakedQuad quad : quads) {
            if (quad != null) {
                putSpriteCategory(sprites, quad.materialInfo().sprite(), category);
            }
        }
    }

    /**
     * Marks atlas textures whose name under block/ equals the block path or starts with it plus an
     * underscore. The sprite's own name category wins when it has one, else the block's category
     * is used. Example: block fern marks block/fern but not block/large_fern.
     */
    private static void addTextureNameFallbacks(
            Identifier blockId,
            Set<Identifier> textureIds,
            Map<Identifier, SpriteCategory> sprites,
            SpriteCategory fallbackCategory
    ) {
        String blockName = blockId.getPath().toLowerCase(Locale.ROOT);
        for (Identifier textureId : textureIds) {
            String path = textureId.getPath().toLowerCase(Locale.ROOT);
            if (!path.startsWith("block/")) {
                continue;
            }
            String textureName = path.substring("block/".length());
            if (!textureLooksLikeBlock(textureName, blockName)) {
                continue;
            }
            SpriteCategory textureCategory = categoryForSprite(textureId);
            putSpriteCategory(sprites, textureId, textureCategory != SpriteCategory.NONE ? textureCategory : fallbackCategory);
        }
    }

    private static boolean textureLooksLikeBlock(String textureName, String blockName) {
        // Ground-block texture names are never matched, whatever the block name.
        if (textureName.contains("grass_block") || textureName.contains("moss_block") || textureName.contains("nether_wart_block")) {
            return false;
        }
        return textureName.equals(blockName)
                || textureName.startsWith(blockName + "_");
    }

    /**
     * Resolves a sprite to its contents name; null sprites or contents are ignored.
     */
    private static void putSpriteCategory(Map<Identifier, SpriteCategory> sprites, TextureAtlasSprite sprite, SpriteCategory category) {
        if (sprite == null || sprite.contents() == null) {
            return;
        }
        putSpriteCategory(sprites, sprite.contents().name(), category);
    }

    /**
     * NONE is never stored, and a repeat id is merged by preferCategory rather than overwritten.
     */
    private static void putSpriteCategory(Map<Identifier, SpriteCategory> sprites, Identifier spriteId, SpriteCategory category) {
        if (spriteId == null || category == SpriteCategory.NONE) {
            return;
        }
        sprites.merge(spriteId, category, FoliagePixelWindRenderer::preferCategory);
    }

    /**
     * Precedence is LEAF over GRASS over FOLIAGE, whatever the arrival order. Example: a sprite
     * marked FOLIAGE by one block and GRASS by another ends GRASS.
     */
    private static SpriteCategory preferCategory(SpriteCategory current, SpriteCategory next) {
        if (current == SpriteCategory.LEAF || next == SpriteCategory.LEAF) {
            return SpriteCategory.LEAF;
        }
        if (current == SpriteCategory.GRASS || next == SpriteCategory.GRASS) {
            return SpriteCategory.GRASS;
        }
        return current == SpriteCategory.NONE ? next : current;
    }

    /**
     * Flat texel value for a category; in rebuild GRASS sprites use GrassMaskProfile.pixel
     * instead.
     */
    private static int maskPixel(SpriteCategory category) {
        return switch (category) {
            case NONE -> TRANSPARENT_PIXEL;
            case FOLIAGE -> FOLIAGE_PIXEL;
            case LEAF -> LEAF_PIXEL;
            case GRASS -> GRASS_PIXEL;
        };
    }

    /**
     * Generated blades win over the name check; only the exact tall-grass bottom and top paths get
     * their own subtypes, and every other grass sprite is ordinary.
     */
    private static int grassSubtype(Identifier textureId, boolean generatedBlade) {
        if (generatedBlade) {
            return GRASS_SUBTYPE_GENERATED_BLADE;
        }
        if (textureId != null) {
            String path = textureId.getPath().toLowerCase(Locale.ROOT);
            if (path.equals("block/tall_grass_bottom")) {
                return GRASS_SUBTYPE_TALL_BOTTOM;
            }
            if (path.equals("block/tall_grass_top")) {
                return GRASS_SUBTYPE_TALL_TOP;
            }
        }
        return GRASS_SUBTYPE_ORDINARY;
    }

    /**
     * Finds, for each column, the topmost and bottommost rows that are opaque in any unique
     * animation frame. The generated blade skips the scan and spans the full height in every
     * column.
     */
    private static GrassMaskProfile createGrassMaskProfile(SpriteContents contents, int subtype, boolean generatedBlade) {
        int width = Math.max(1, contents.width());
        int height = Math.max(1, contents.height());
        int[] top = new int[width];
        int[] bottom = new int[width];
        Arrays.fill(top, generatedBlade ? 0 : height);
        Arrays.fill(bottom, generatedBlade ? height - 1 : -1);
        if (!generatedBlade) {
            // Sprites reporting no unique frames are scanned as frame 0.
            int[] frames = contents.getUniqueFrames().toIntArray();
            if (frames.length == 0) {
                frames = new int[]{0};
            }
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    boolean opaque = false;
                    // A texel counts as opaque when any frame has it opaque, so animated sprites
                    // get the union of their shapes.
                    for (int frame : frames) {
                        if (!contents.isTransparent(frame, x, y)) {
                            opaque = true;
                            break;
                        }
                    }
                    if (opaque) {
                        top[x] = Math.min(top[x], y);
                        bottom[x] = Math.max(bottom[x], y);
                    }
                }
            }
            // Overall span of the opaque columns, given to transparent columns so they still get a
            // gradient. A sprite with no opaque texel at all falls back to the full height.
            int globalTop = height;
            int globalBottom = -1;
            for (int x = 0; x < width; x++) {
                if (bottom[x] >= 0) {
                    globalTop = Math.min(globalTop, top[x]);
                    globalBottom = Math.max(globalBottom, bottom[x]);
                }
            }
            if (globalBottom < 0) {
                globalTop = 0;
                globalBottom = height - 1;
            }
            for (int x = 0; x < width; x++) {
                if (bottom[x] < 0) {
                    top[x] = globalTop;
                    bottom[x] = globalBottom;
                }
            }
        }
        return new GrassMaskProfile(subtype, width, top, bottom);
    }

    /**
     * Per-sprite data for grass texels: the subtype and the opaque span of every column.
     */
    private record GrassMaskProfile(int subtype, int width, int[] top, int[] bottom) {
        /**
         * Encodes a grass texel: alpha carries height within the column's span, bits 16 to 23
         * carry subtype and column bucket, and the low byte is 0xff.
         */
        private int pixel(int x, int y) {
            int column = Math.max(0, Math.min(width - 1, x));
            int topY = top[column];
            int bottomY = bottom[column];
            // Progress is 1 at the column's top opaque row, 0 at its bottom, and 0.5 for a one-row
            // span; rows outside the span are clamped. Example: top 6, bottom 15, y 10 gives 1 -
            // 4/9 ≈ 0.556 and alpha round(141.7) = 142.
            float heightProgress = bottomY <= topY
                    ? 0.5F
                    : 1.0F - (float) (y - topY) / (float) (bottomY - topY);
            // Alpha is held in 1..255, so a grass texel never has the zero alpha of
            // TRANSPARENT_PIXEL; the bottom row gets 1.
            int alpha = Math.max(1, Math.min(255, Math.round(Math.max(0.0F, Math.min(1.0F, heightProgress)) * 255.0F)));
            // Column position as 0..1 across the sprite, scaled to a 0..63 bucket. Example: width
            // 16, column 8 gives 8/15 ≈ 0.533, bucket round(33.6) = 34; with the tall-top subtype
            // that becomes 2 * 64 + 34 = 162.
            float localX = width <= 1 ? 0.5F : (float) column / (float) (width - 1);
            int subtypeAndX = subtype * GRASS_SUBTYPE_STRIDE + Math.max(0, Math.min(GRASS_SUBTYPE_STRIDE - 1, Math.round(localX * (GRASS_SUBTYPE_STRIDE - 1))));
            return (alpha << 24) | (subtypeAndX << 16) | 0x00ff;
        }
    }

    /**
     * A leaf class or leaf-like id wins, then grass ids, then a list of plant tokens matched as
     * substrings; any other listed block becomes FOLIAGE. This token list is not the same as the
     * one in categoryForSprite.
     */
    private static SpriteCategory categoryForBlock(Identifier id, Block block) {
        String name = id.getPath().toLowerCase(Locale.ROOT);
        if (block instanceof LeavesBlock || name.contains("leaves") || name.contains("leaf")) {
            return SpriteCategory.LEAF;
        }
        if (name.equals("grass") || name.endsWith("_grass")) {
            return SpriteCategory.GRASS;
        }
        return containsAny(name,
                "fern",
                "bush",
                "vine",
                "roots",
                "nether_sprouts",
                "sapling",
                "azalea",
                "mangrove_propagule",
                "wheat",
                "carrots",
                "potatoes",
                "beetroots",
                "stem",
                "nether_wart",
                "torchflower",
                "pitcher",
                "petals",
                "wildflowers",
                "dandelion",
                "poppy",
                "orchid",
                "allium",
                "tulip",
                "daisy",
                "cornflower",
                "lily",
                "rose",
                "peony",
                "sunflower",
                "lilac",
                "mushroom",
                "cocoa") ? SpriteCategory.GRASS : SpriteCategory.FOLIAGE;
    }

    /**
     * Category from a texture path alone: only block/ textures qualify and ground-block names are
     * excluded. Unlike categoryForBlock, an unmatched name yields NONE, so the caller falls back
     * to the block's category.
     */
    private static SpriteCategory categoryForSprite(Identifier id) {
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (!path.startsWith("block/")) {
            return SpriteCategory.NONE;
        }
        String name = path.substring("block/".length());
        if (name.contains("grass_block") || name.contains("moss_block") || name.contains("nether_wart_block")) {
            return SpriteCategory.NONE;
        }
        if (name.contains("leaves") || name.contains("leaf")) {
            return SpriteCategory.LEAF;
        }
        if (name.equals("grass") || name.endsWith("_grass")) {
            return SpriteCategory.GRASS;
        }
        if (containsAny(name,
                "short_grass",
                "tall_grass",
                "dry_grass",
                "seagrass",
                "fern",
                "bush",
                "vine",
                "roots",
                "nether_sprouts",
                "sapling",
                "azalea",
                "mangrove_propagule",
                "wheat",
                "carrots",
                "potatoes",
                "beetroots",
                "melon_stem",
                "pumpkin_stem",
                "nether_wart",
                "torchflower",
                "pitcher",
                "pink_petals",
                "wildflowers",
                "dandelion",
                "poppy",
                "orchid",
                "allium",
                "tulip",
                "daisy",
                "cornflower",
                "lily",
                "rose",
                "peony",
                "sunflower",
                "lilac",
                "mushroom")) {
            return SpriteCategory.GRASS;
        }
        return SpriteCategory.NONE;
    }

    /**
     * Substring test that stops at the first token found; no tokens means false.
     */
    private static boolean containsAny(String value, String... tokens) {
        for (String token : tokens) {
            if (value.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Advances the shared phase by elapsed real time times speed and returns it, held in steps
     * when a frame rate is set. Synchronized because the upload methods for both backends share
     * this state.
     */
    private static synchronized WindTiming windTiming(float speed, float frameRate) {
        long now = System.nanoTime();
        // Elapsed time is never counted as negative, so the phase only grows. Example: speed 2 and
        // 0.05 s since the last call add 0.1.
        double deltaSeconds = Math.max(0.0, (now - windPhaseLastNanos) * 0.000000001D);
        continuousWindPhase += deltaSeconds * Math.max(speed, 0.0F);
        windPhaseLastNanos = now;
        // Seconds since class initialization, independent of speed.
        float timeSeconds = (float) ((now - TIME_ORIGIN_NANOS) * 0.000000001D);
        float phase = (float) continuousWindPhase;
        // At 0.5 frames per second or more, the phase is sampled once per step of 1/frameRate
        // seconds and held in between, and a changed rate forces a new sample. Example: frameRate
        // 12 at 3.4 s gives step 40, held until 3.4167 s.
        if (frameRate >= 0.5F) {
            long sampleIndex = (long) Math.floor(timeSeconds * frameRate);
            if (Float.compare(frameRate, windPhaseSampleRate) != 0 || sampleIndex != windPhaseSampleIndex) {
                sampledWindPhase = phase;
                windPhaseSampleRate = frameRate;
                windPhaseSampleIndex = sampleIndex;
            }
            phase = sampledWindPhase;
        } else {
            sampledWindPhase = phase;
            windPhaseSampleRate = frameRate;
            windPhaseSampleIndex = Long.MIN_VALUE;
        }
        return new WindTiming(timeSeconds, phase);
    }

    /**
     * Full-tick rain and thunder levels, clamped and combined by max, so a thunderstorm counts at
     * least as much as its rain.
     */
    private static float weatherIntensity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return 0.0F;
        }
        float rain = (float) clamp(minecraft.level.getRainLevel(1.0F), 0.0, 1.0);
        float thunder = (float) clamp(minecraft.level.getThunderLevel(1.0F), 0.0, 1.0);
        return Math.max(rain, thunder);
    }

    /**
     * GL locations of the 21 wind uniforms for one program; -1 marks a uniform the program does
     * not declare.
     */
    private record UniformLocations(
            int enabled,
            int mode,
            int time,
            int phase,
            int strength,
            int speed,
            int frameRate,
            int maxOffset,
            int direction,
            int leafWave,
            int leafDrift,
            int grassSlice,
            int grassDrift,
            int topBias,
            int gust,
            int groundEnabled,
            int leavesEnabled,
            int leafStrength,
            int leafSpeed,
            int leafMaxOffset,
            int leafFlutter
    ) {
        /**
         * Queries every name once; the program must already be linked for the lookups to find
         * anything.
         */
        private UniformLocations(int programId) {
            this(
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindEnabled"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindMode"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindTime"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindPhase"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindStrength"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindSpeed"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindFrameRate"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindMaxOffset"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindDirection"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindLeafWave"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindLeafDrift"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindGrassSlice"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindGrassDrift"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindTopBias"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindGust"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindGroundEnabled"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindLeavesEnabled"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindLeafStrength"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindLeafSpeed"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindLeafMaxOffset"),
                    GL20.glGetUniformLocation(programId, "u_ShineFoliageWindLeafFlutter")
            );
        }
    }

    private record WindTiming(float timeSeconds, float phase) {
    }

    /**
     * Plain copy of the values uploadUniforms writes, with enabled and the two motion flags as
     * booleans rather than 0 or 1.
     */
    public record VulkanUniforms(
            boolean enabled,
            int mode,
            boolean groundEnabled,
            boolean leavesEnabled,
            float time,
            float phase,
            float strength,
            float speed,
            float frameRate,
            float maxOffset,
            float direction,
            float leafWave,
            float leafDrift,
            float grassSlice,
            float grassDrift,
            float topBias,
            float gust,
            float leafStrength,
            float leafSpeed,
            float leafMaxOffset,
            float leafFlutter
    ) {
    }

    /**
     * How a sprite is marked in the mask; NONE means unmarked and is never stored by
     * putSpriteCategory.
     */
    private enum SpriteCategory {
        NONE,
        FOLIAGE,
        LEAF,
        GRASS
    }
}
