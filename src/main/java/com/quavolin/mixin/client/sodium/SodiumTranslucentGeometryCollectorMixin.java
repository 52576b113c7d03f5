/*
 * Runs at the start of Sodium's translucent appendQuad and rewrites each vertex's packed light,
 * and sometimes its color alpha, using flags read from BloomSelectionState. The flags are read
 * once per quad and folded into a water-adjacency bit. Then every vertex gets either one
 * default-metadata encoding or a chain of per-flag encoders. The injection does not cancel, so
 * Sodium goes on with the modified vertices.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.experimental.render.ExperimentalWaterCloudiness;
import com.quavolin.client.selection.BloomSelectionState;
import com.quavolin.client.selection.BloomSourceEncoding;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TranslucentGeometryCollector.class, remap = false)
public abstract class SodiumTranslucentGeometryCollectorMixin {
    /**
     * require = 0 lets loading go on if this appendQuad signature is absent, in which case no
     * flags are written.
     */
    @Inject(
            method = "appendQuad([Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;Lnet/caffeinemc/mods/sodium/client/model/quad/properties/ModelQuadFacing;I)Z",
            at = @At("HEAD"),
            require = 0
    )
    private void shine$encodeTranslucentQuadFlags(
            ChunkVertexEncoder.Vertex[] vertices,
            ModelQuadFacing facing,
            int normal,
            CallbackInfoReturnable<Boolean> cir
    ) {
        boolean included = BloomSelectionState.isRimLightIncluded();
        boolean biomeLavaColor = BloomSelectionState.hasBiomeLavaColor();
        // Biome lava color turns on all four mask bits: with it set the mask is 0xF whatever
        // getShoreFoamEdgeMask returns; otherwise that value is used as is.
        int shoreFoamEdgeMask = biomeLavaColor ? 0xF : BloomSelectionState.getShoreFoamEdgeMask();
        boolean waterCloudinessEncoded = BloomSelectionState.isFluidWaterCloudinessEncoded();
        // Any lava, foam-edge or cloudiness flag also marks the quad water-adjacent, so a mask of
        // 0x2 alone still sets the caustics water bit.
        boolean waterAdjacent = BloomSelectionState.isTerrainCausticsWaterAdjacent()
                || biomeLavaColor
                || shoreFoamEdgeMask != 0
                || waterCloudinessEncoded;

        int blockMotionProfile = BloomSelectionState.getBlockMotionProfile();

        // Fast path: only the default translucent metadata needs to be written.
        if (included && !waterAdjacent && shoreFoamEdgeMask == 0 && blockMotionProfile == 0) {
            for (ChunkVertexEncoder.Vertex vertex : vertices) {
                vertex.light = BloomSourceEncoding.encodeSodiumPackedLightDefaultTranslucentMetadata(vertex.light);
            }
            return;
        }

        // Water cloudiness is carried in the vertex color's alpha byte.
        int waterAlpha = waterCloudinessEncoded
                ? ExperimentalWaterCloudiness.encodedAlphaByte(BloomSelectionState.getFluidWaterCloudiness()) << 24
                : 0;

        for (ChunkVertexEncoder.Vertex vertex : vertices) {
            if (waterCloudinessEncoded) {
                // Keeps the low 24 color bits and replaces only the top byte with the shifted
                // cloudiness alpha.
                vertex.color = waterAlpha | (vertex.color & 0x00FFFFFF);
            }
            // Each encoder takes the previous one's output, so all four flags build up in the same
            // packed light value.
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightRimLightIncluded(vertex.light, included);
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightTerrainCausticsWater(vertex.light, waterAdjacent);
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightShoreFoamEdges(vertex.light, shoreFoamEdgeMask);
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightBlockMotionProfile(vertex.light, blockMotionProfile);
        }
    }
}
