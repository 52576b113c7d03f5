/*
 * Wraps each baked block model that has a block state so that, after the wrapped model emits its
 * own quads, one translucent upward-facing shadow quad can be added under configured plant blocks.
 * Settings come from the experimental config and are cached per config version. tick hashes the
 * relevant settings on each call and, after a debounce delay, requests a chunk geometry rebuild so
 * that built chunks pick up the change. init must run before model loading so the extra shadow
 * model is registered and the wrapping modifier is installed. The shadow texture is that extra
 * model's particle sprite.
 */
package com.quavolin.client.experimental.plantshadows;

import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.LevelRendererRebuilds;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey;
import net.fabricmc.fabric.api.client.model.loading.v1.FabricModelManager;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.model.loading.v1.SimpleUnbakedExtraModel;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadAtlas;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Delegates particle material, parts and material flags to the parent model; only emitQuads adds
 * geometry.
 */
public final class PlantContactShadowModel implements BlockStateModel, FabricBlockStateModel
{
    /**
     * Written with emitter.tag on every shadow quad, so code elsewhere can recognise these quads
     * through isShadowQuadTag.
     */
    public static final int SHADOW_QUAD_TAG = 0x53484457;

    /**
     * Height of one depth-bias step; stableDepthBias returns one to four steps, from 0.003125 to
     * 0.0125 blocks.
     */
    private static final float ADJACENT_DEPTH_STEP = 0.003125F;
    private static final Identifier SHADOW_MODEL_ID = Identifier.fromNamespaceAndPath("shine", "block/plant_contact_shadow");
    private static final ExtraModelKey<BlockStateModel> SHADOW_MODEL_KEY = ExtraModelKey.create(() -> "shine plant contact shadow material");
    /**
     * 180 ms. Each detected change pushes the deadline forward, so a burst of quick edits ends in
     * one rebuild.
     */
    private static final long REBUILD_DEBOUNCE_NANOS = 180_000_000L;
    /**
     * Used when the feature is off or the config is missing; its false enabled flag makes
     * emitQuads stop before any shadow work.
     */
    private static final Settings DISABLED = new Settings(false, Set.of(), 0.0F, 0.0F, 1.0F, 0.0F);

    /**
     * MIN_VALUE forces resolution on first use. It is read without locking in settings() and
     * written only inside that method's synchronized block.
     */
    private static volatile long cachedConfigVersion = Long.MIN_VALUE;
    private static volatile Settings cachedSettings = DISABLED;
    /**
     * MIN_VALUE means tick has not run yet, so the first call only records a baseline and
     * schedules no rebuild.
     */
    private static long lastSettingsSignature = Long.MIN_VALUE;
    private static long rebuildAfterNanos;
    private static boolean rebuildPending;
    /**
     * Guards init so the plugin is not registered a second time.
     */
    private static boolean initialized;

    private final BlockStateModel parent;

    private PlantContactShadowModel(BlockStateModel parent)
    {
        this.parent = parent;
    }

    public static void init()
    {
        if (initialized)
        {
            return;
        }

        initialized = true;

        ModelLoadingPlugin.register(context ->
        {
            context.addModel(SHADOW_MODEL_KEY, SimpleUnbakedExtraModel.blockStateModel(SHADOW_MODEL_ID));
            // Wrapped models are returned unchanged so repeated bakes don't nest wrappers. Models
            // baked without a block state are left alone.
            context.modifyBlockModelAfterBake().register(
                ModelModifier.WRAP_PHASE,
                (ModelModifier.AfterBakeBlock)(model, contextData) ->
                {
                    if (contextData.state() == null || model instanceof PlantContactShadowModel)
                    {
                        return model;
                    }

                    return new PlantContactShadowModel(model);
                }
            );
        });
    }

    /**
     * Meant to be called repeatedly. A pending rebuild stays pending until the deadline has passed
     * and a level and level renderer exist.
     */
    public static void tick(Minecraft minecraft)
    {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        long signature = settingsSignature(config, ShineMasterToggle.enabled());

        if (lastSettingsSignature == Long.MIN_VALUE)
        {
            lastSettingsSignature = signature;
        }
        else if (signature != lastSettingsSignature)
        {
            lastSettingsSignature = signature;
            rebuildAfterNanos = System.nanoTime() + REBUILD_DEBOUNCE_NANOS;
            rebuildPending = true;
        }

        if (!rebuildPending || System.nanoTime() < rebuildAfterNanos || minecraft == null || minecraft.level == null || minecraft.levelRenderer == null)
        {
            return;
        }

        rebuildPending = false;
        LevelRendererRebuilds.requestChunkGeometryRebuild();
    }

    public static boolean isShadowQuadTag(int tag)
    {
        return tag == SHADOW_QUAD_TAG;
    }

    @Override
    public Material.Baked particleMaterial()
    {
        return this.parent.particleMaterial();
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> output)
    {
        this.parent.collectParts(random, output);
    }

    @Override
    public int materialFlags()
    {
        return this.parent.materialFlags();
    }

    /**
     * Parent quads are always emitted first. The shadow is appended only when the master toggle
     * and settings are on, the block is in the configured set and its fluid state is empty, which
     * skips waterlogged plants.
     */
    @Override
    public void emitQuads(
        QuadEmitter emitter,
        BlockAndTintGetter blockView,
        BlockPos pos,
        BlockState state,
        RandomSource random,
        Predicate<Direction> cullTest
    )
    {
        ((FabricBlockStateModel)this.parent).emitQuads(emitter, blockView, pos, state, random, cullTest);

        Settings settings = settings();

        if (!ShineMasterToggle.enabled() || !settings.enabled || state == null || !settings.blocks.contains(state.getBlock()) || !state.getFluidState().isEmpty())
        {
            return;
        }

        // Two-block-tall plants get a shadow only from the lower half, so no second shadow appears
        // one block up.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
        {
            return;
        }

        // y subtracts the vertical offset so the shadow keeps its height when the quad is shifted.
        // Example: yOffset 0.01 at x=3, z=4 gives layer 2, bias 0.009375 and y 0.019375.
        Vec3 modelOffset = state.hasOffsetFunction() ? state.getOffset(pos) : Vec3.ZERO;
        float y = settings.yOffset + stableDepthBias(pos) - (float)modelOffset.y;
        // Softness widens the shadow slightly and fades it. Softness 0.5 gives scale 0.98, so size
        // 1.0 gives radius 0.49, and opacity 0.5 becomes 0.48.
        float softnessScale = 0.96F + settings.softness * 0.04F;
        float radius = settings.diameter * 0.5F * softnessScale;
        TextureAtlasSprite sprite = shadowSprite();

        if (sprite == null || radius <= 0.001F || settings.opacity <= 0.001F)
        {
            return;
        }

        float opacity = settings.opacity * (1.0F - settings.softness * 0.08F);
        emitShadowQuad(emitter, sprite, 0.5F, y, 0.5F, radius, opacity, (float)modelOffset.x, (float)modelOffset.z);
    }

    // Staggers the shadow height in a 2x2 pattern so neighbouring shadow quads sit at different depths.
    private static float stableDepthBias(BlockPos pos)
    {
        // x parity goes to bit 1 and z parity to bit 0, giving layers 0 to 3. floorMod keeps
        // negative coordinates in 0..1, so x=-1 counts as odd.
        int layer = Math.floorMod(pos.getX(), 2) << 1 | Math.floorMod(pos.getZ(), 2);
        return (layer + 1) * ADJACENT_DEPTH_STEP;
    }

    private static void emitShadowQuad(
        QuadEmitter emitter,
        TextureAtlasSprite sprite,
        float centerX,
        float y,
        float centerZ,
        float radius,
        float opacity,
        float modelOffsetX,
        float modelOffsetZ
    )
    {
        // The square is shifted by the plant's horizontal offset so the shadow follows the visible
        // plant.
        float finalX0 = centerX - radius + modelOffsetX;
        float finalX1 = centerX + radius + modelOffsetX;
        float finalZ0 = centerZ - radius + modelOffsetZ;
        float finalZ1 = centerZ + radius + modelOffsetZ;

        // Clamping keeps the shadow inside its own block cell. If less than 0.001 remains on
        // either axis, nothing is emitted.
        float clippedX0 = Mth.clamp(finalX0, 0.0F, 1.0F);
        float clippedX1 = Mth.clamp(finalX1, 0.0F, 1.0F);
        float clippedZ0 = Mth.clamp(finalZ0, 0.0F, 1.0F);
        float clippedZ1 = Mth.clamp(finalZ1, 0.0F, 1.0F);

        if (clippedX1 - clippedX0 <= 0.001F || clippedZ1 - clippedZ0 <= 0.001F)
        {
            return;
        }

        float diameter = radius * 2.0F;
        // The fractions map clipped edges back into the unclipped square, so only the visible part
        // of the texture is drawn. With radius 0.49 and x offset 0.1: finalX0 0.11, finalX1 1.09
        // clamps to 1.0, and u1Fraction is 0.89/0.98, about 0.908.
        float u0Fraction = (clippedX0 - finalX0) / diameter;
        float u1Fraction = (clippedX1 - finalX0) / diameter;
        float v0Fraction = (clippedZ0 - finalZ0) / diameter;
        float v1Fraction = (clippedZ1 - finalZ0) / diameter;

        float u0 = Mth.lerp(u0Fraction, sprite.getU0(), sprite.getU1());
        float u1 = Mth.lerp(u1Fraction, sprite.getU0(), sprite.getU1());
        float v0 = Mth.lerp(v0Fraction, sprite.getV0(), sprite.getV1());
        float v1 = Mth.lerp(v1Fraction, sprite.getV0(), sprite.getV1());

        // The shadow is clipped in block space; subtracting the model offset keeps it aligned
        // to the block once the offset is applied to the quad.
        float x0 = clippedX0 - modelOffsetX;
        float x1 = clippedX1 - modelOffsetX;
        float z0 = clippedZ0 - modelOffsetZ;
        float z1 = clippedZ1 - modelOffsetZ;

        // Opacity goes into the top byte and RGB stays white, so the sprite's colours are
        // unchanged. Opacity 0.48 gives alpha round(122.4) = 122.
        int alpha = Mth.clamp(Math.round(opacity * 255.0F), 0, 255);
        int color = (alpha << 24) | 0x00FFFFFF;

        // For an UP face, square takes depth from the top of the block, so depth 1-y puts the quad
        // at height y. The z bounds are passed flipped as 1-z.
        emitter.square(Direction.UP, x0, 1.0F - z1, x1, 1.0F - z0, 1.0F - y);
        // Assigns the clipped UV corners to the four vertices placed by square.
        emitter.uv(0, u0, v0);
        emitter.uv(1, u0, v1);
        emitter.uv(2, u1, v1);
        emitter.uv(3, u1, v0);
        emitter.color(color, color, color, color);
        emitter.nominalFace(Direction.UP);
        // With no cull face, neighbours never hide the quad. The translucent layer honours the
        // alpha. No tint, diffuse shade or ambient occlusion is applied, so only the texture and
        // alpha decide its darkness.
        emitter.cullFace(null);
        emitter.chunkLayer(ChunkSectionLayer.TRANSLUCENT);
        emitter.atlas(QuadAtlas.BLOCK);
        emitter.tintIndex(-1);
        emitter.emissive(false);
        emitter.diffuseShade(false);
        emitter.ambientOcclusion(TriState.FALSE);
        emitter.tag(SHADOW_QUAD_TAG);
        emitter.emit();
    }

    /**
     * Looked up on every call. It returns null until the model manager holds the shadow model, and
     * emitQuads then skips the shadow.
     */
    private static TextureAtlasSprite shadowSprite()
    {
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft == null || minecraft.getModelManager() == null)
        {
            return null;
        }

        BlockStateModel model = ((FabricModelManager)minecraft.getModelManager()).getModel(SHADOW_MODEL_KEY);

        return model == null ? null : model.particleMaterial().sprite();
    }

    /**
     * The fast path returns the cached value when the versions match. Otherwise the version is
     * checked again under the lock, so only one caller resolves a given version.
     */
    private static Settings settings()
    {
        long version = ExperimentalConfigManager.version();
        Settings resolved = cachedSettings;

        if (version == cachedConfigVersion)
        {
            return resolved;
        }

        synchronized (PlantContactShadowModel.class)
        {
            if (version != cachedConfigVersion)
            {
                cachedSettings = resolveSettings(ExperimentalConfigManager.fastConfig());
                cachedConfigVersion = version;
            }

            return cachedSettings;
        }
    }

    private static Settings resolveSettings(ExperimentalConfig config)
    {
        if (config == null || !config.enabled || !config.plantContactShadowsEnabled)
        {
            return DISABLED;
        }

        // A null list falls back to the defaults. An empty or fully unresolvable list gives no
        // blocks, and enabled becomes false.
        List<String> source = config.plantContactShadowBlocks == null ?
            ExperimentalConfig.DEFAULT_PLANT_CONTACT_SHADOW_BLOCKS :
            config.plantContactShadowBlocks;
        Set<Block> blocks = resolveBlocks(source);

        // Values are clamped: opacity 0..1, diameter 0.05..2, softness 0.05..1 and height
        // 0.001..0.08 blocks.
        return new Settings(
            !blocks.isEmpty(),
            Set.copyOf(blocks),
            (float)Mth.clamp(config.plantContactShadowOpacity, 0.0D, 1.0D),
            (float)Mth.clamp(config.plantContactShadowSize, 0.05D, 2.0D),
            (float)Mth.clamp(config.plantContactShadowSoftness, 0.05D, 1.0D),
            (float)Mth.clamp(config.plantContactShadowYOffset, 0.001D, 0.08D)
        );
    }

    /**
     * Entries are trimmed and lower-cased before parsing. Blank entries, ids missing from the
     * block registry and entries that throw while parsing are skipped silently, and duplicates
     * collapse in the set.
     */
    private static Set<Block> resolveBlocks(List<String> source)
    {
        Set<Block> blocks = new HashSet<>();

        for (String raw : source)
        {
            if (raw == null || raw.isBlank())
            {
                continue;
            }

            try
            {
                Identifier id = Identifier.parse(raw.trim().toLowerCase(Locale.ROOT));

                if (BuiltInRegistries.BLOCK.containsKey(id))
                {
                    blocks.add(BuiltInRegistries.BLOCK.getValue(id));
                }
            }
            catch (RuntimeException ignored)
            {
            }
        }

        return blocks;
    }

    /**
     * Combines the master toggle and the same fields resolveSettings reads, using a 31-multiplier
     * hash with the block list's hashCode. A null config encodes only the toggle.
     */
    private static long settingsSignature(ExperimentalConfig config, boolean masterEnabled)
    {
        if (config == null)
        {
            return masterEnabled ? 1L : 0L;
        }

        long result = masterEnabled ? 1L : 0L;
        result = 31L * result + (config.enabled ? 1L : 0L);
        result = 31L * result + (config.plantContactShadowsEnabled ? 1L : 0L);
        result = 31L * result + Double.doubleToLongBits(config.plantContactShadowOpacity);
        result = 31L * result + Double.doubleToLongBits(config.plantContactShadowSize);
        result = 31L * result + Double.doubleToLongBits(config.plantContactShadowSoftness);
        result = 31L * result + Double.doubleToLongBits(config.plantContactShadowYOffset);
        result = 31L * result + (config.plantContactShadowBlocks == null ? 0L : config.plantContactShadowBlocks.hashCode());
        return result;
    }

    /**
     * diameter holds the clamped size setting, and blocks is an immutable copy made in
     * resolveSettings.
     */
    private record Settings(boolean enabled, Set<Block> blocks, float opacity, float diameter, float softness, float yOffset)
    {
    }
}
