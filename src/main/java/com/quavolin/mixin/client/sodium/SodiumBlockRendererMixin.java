/*
 * Hooks Sodium's block renderer so that per-block selection state is in place while a block model
 * is meshed, and so that qualifying foliage quads get marker bits in their vertex colors. prepare
 * caches the level slice and release drops it. renderModel HEAD pushes strength, radius profile,
 * block id, rim-light flag and motion profile onto BloomSelectionState, and caches position, state
 * and foliage candidate flags. processQuad then marks colors just before bufferQuad, and
 * renderModel RETURN clears the foliage cache and pops each pushed value. All cached state lives
 * in fields of the renderer instance and is shared across these calls.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.experimental.foliagesway.FoliageSwayController;
import com.quavolin.client.experimental.render.ExperimentalBlockMotionRenderer;
import com.quavolin.client.experimental.render.FoliagePixelWindRenderer;
import com.quavolin.client.rimlight.RimLightSelection;
import com.quavolin.client.selection.BloomSelection;
import com.quavolin.client.selection.BloomSelectionState;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlockRenderer.class, remap = false)
public abstract class SodiumBlockRendererMixin {
    /**
     * Values returned by the HEAD push calls, kept so the RETURN hook can hand them back to the
     * matching pop; there is a single slot per value.
     */
    @Unique private double bloom$previousBlockStrength;
    @Unique private int bloom$previousRadiusProfile;
    @Unique private String bloom$previousBlockId;
    @Unique private boolean shine$previousRimLightIncluded;
    @Unique private int shine$previousBlockMotionProfile;
    /**
     * Set by prepare and nulled by release; while it is null the quad marker returns without
     * touching any quad.
     */
    @Unique private LevelSlice shine$terrainLevel;
    @Unique private BlockPos shine$terrainBlockPos;
    @Unique private BlockState shine$terrainBlockState;
    /**
     * Computed once per renderModel call so the per-quad hook only reads booleans instead of
     * re-testing the block state.
     */
    @Unique private boolean shine$foliageWindCandidate;
    @Unique private boolean shine$foliageSwayCandidate;

    @Inject(method = "prepare", at = @At("HEAD"), require = 1)
    private void shine$storeTerrainLevel(
            ChunkBuildBuffers buffers,
            LevelSlice level,
            TranslucentGeometryCollector translucentSortCollector,
            CallbackInfo callbackInfo
    ) {
        shine$terrainLevel = level;
    }

    @Inject(method = "release", at = @At("HEAD"), require = 1)
    private void shine$clearTerrainLevel(CallbackInfo callbackInfo) {
        shine$terrainLevel = null;
        // Clearing the foliage cache as well leaves no block position or state behind after
        // release.
        shine$clearFoliageTerrainState();
    }

    @Inject(method = "renderModel", at = @At("HEAD"), require = 1)
    private void bloom$pushBlockStrength(
            BlockStateModel model,
            BlockState blockState,
            BlockPos pos,
            BlockPos origin,
            CallbackInfo callbackInfo
    ) {
        // Each push returns the value it replaced, and that value is stored for the pop at RETURN.
        bloom$previousBlockStrength = BloomSelectionState.pushBlockStrength(BloomSelection.getBlockSourceStrength(blockState));
        bloom$previousRadiusProfile = BloomSelectionState.pushBlockRadiusProfile(BloomSelection.getBlockRadiusProfile(blockState));
        bloom$previousBlockId = BloomSelectionState.pushBlockId(BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString());
        shine$previousRimLightIncluded = BloomSelectionState.pushRimLightIncluded(RimLightSelection.isBlockIncluded(blockState));
        shine$previousBlockMotionProfile = BloomSelectionState.pushBlockMotionProfile(ExperimentalBlockMotionRenderer.profileIndexForBlock(blockState));
        // immutable() snapshots the position, so later changes to a mutable position object cannot
        // alter the cached one; a null position stays null, which disables marking.
        shine$terrainBlockPos = pos == null ? null : pos.immutable();
        shine$terrainBlockState = blockState;
        shine$foliageWindCandidate = FoliagePixelWindRenderer.isWindCandidate(blockState);
        shine$foliageSwayCandidate = FoliageSwayController.isPotentialTarget(blockState);
    }

    @Inject(method = "renderModel", at = @At("RETURN"), require = 1)
    private void bloom$popBlockStrength(
            BlockStateModel model,
            BlockState blockState,
            BlockPos pos,
            BlockPos origin,
            CallbackInfo callbackInfo
    ) {
        // Cleared first, so any quad processed after this block cannot be marked with this block's
        // position or state.
        shine$clearFoliageTerrainState();
        BloomSelectionState.popBlockMotionProfile(shine$previousBlockMotionProfile);
        BloomSelectionState.popRimLightIncluded(shine$previousRimLightIncluded);
        BloomSelectionState.popBlockRadiusProfile(bloom$previousRadiusProfile);
        BloomSelectionState.popBlockStrength(bloom$previousBlockStrength);
        BloomSelectionState.popBlockId(bloom$previousBlockId);
    }

    @Inject(
            method = "processQuad",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer;bufferQuad(Lnet/caffeinemc/mods/sodium/client/render/model/MutableQuadViewImpl;[FLnet/caffeinemc/mods/sodium/client/render/chunk/terrain/material/Material;)V"
            ),
            remap = false,
            require = 1
    )
    private void shine$encodeFoliageTerrainMarker(MutableQuadViewImpl quad, CallbackInfo callbackInfo) {
        // && binds tighter than ||, so this returns when neither candidate flag is set or when any
        // cached value is null, for example outside prepare/release.
        if (!shine$foliageWindCandidate && !shine$foliageSwayCandidate
                || shine$terrainLevel == null
                || shine$terrainBlockPos == null
                || shine$terrainBlockState == null) {
            return;
        }
        // Only quads whose vertices are all fully opaque get marked.
        for (int vertex = 0; vertex < 4; vertex++) {
            // Alpha is the top byte of the ARGB color; 0xFF... gives 255 and passes, while 0x80...
            // gives 128 and skips the whole quad.
            if ((quad.baseColor(vertex) >>> 24) != 255) {
                return;
            }
        }
        // Rewriting starts only after all four vertices passed the alpha check, so a quad is
        // marked entirely or not at all.
        for (int vertex = 0; vertex < 4; vertex++) {
            int packedColor = quad.baseColor(vertex);
            // A sway candidate takes the interaction marker, which also receives the wind flag; a
            // wind-only candidate gets the plain wind marker.
            packedColor = shine$foliageSwayCandidate
                    ? FoliageSwayController.markInteractionArgb(
                    packedColor,
                    shine$terrainBlockPos,
                    shine$terrainBlockState,
                    shine$foliageWindCandidate,
                    false
            )
                    : FoliagePixelWindRenderer.markWindCandidateArgb(packedColor, false);
            // This hook runs at the bufferQuad call, so the colors written here are the ones that
            // call buffers.
            quad.setColor(vertex, packedColor);
        }
    }

    @Unique
    private void shine$clearFoliageTerrainState() {
        // Shared by release and the renderModel RETURN hook.
        shine$terrainBlockPos = null;
        shine$terrainBlockState = null;
        shine$foliageWindCandidate = false;
        shine$foliageSwayCandidate = false;
    }

}
