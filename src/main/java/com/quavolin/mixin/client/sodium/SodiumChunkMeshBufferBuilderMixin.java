/*
 * Rewrites each vertex batch at the head of Sodium's push so that the selection state set by other
 * hooks is packed into the vertex data. One hook reads BloomSelectionState and encodes the
 * rim-light, water, shore-foam, motion, radius and grass-blade values into each vertex's packed
 * light, and also replaces the color alpha when water cloudiness is encoded. The other hook
 * replaces the materialBits argument with the encoded source strength, radius, motion face, bottom
 * skirt and shore-foam profile. Both hooks read the same state at the same point and take a
 * default-metadata shortcut when nothing applies.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.experimental.render.ExperimentalWaterCloudiness;
import com.quavolin.client.experimental.render.ShoreFoamBiomeProfiles;
import com.quavolin.client.selection.BloomSelectionState;
import com.quavolin.client.selection.BloomSourceEncoding;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder.ChunkMeshBufferBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChunkMeshBufferBuilder.class, remap = false)
public abstract class SodiumChunkMeshBufferBuilderMixin {
    @Inject(
        method = "push([Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;I)V",
        at = @At("HEAD"),
        require = 0
    )
    private void shine$encodeRimLightInPackedLight(ChunkVertexEncoder.Vertex[] vertices, int materialBits, CallbackInfo callbackInfo) {
        boolean included = BloomSelectionState.isRimLightIncluded();
        boolean hasBiomeLavaColor = BloomSelectionState.hasBiomeLavaColor();
        // A biome lava color forces all four edge bits on (0b1111) instead of reading the state's
        // mask.
        int shoreFoamEdgeMask = hasBiomeLavaColor ? 0b1111 : BloomSelectionState.getShoreFoamEdgeMask();
        boolean waterCloudinessEncoded = BloomSelectionState.isFluidWaterCloudinessEncoded();
        // waterAdjacent also turns true for lava color, any foam edge bit or encoded cloudiness,
        // so those cases always take the full encoding path.
        boolean waterAdjacent = BloomSelectionState.isTerrainCausticsWaterAdjacent()
                || hasBiomeLavaColor
                || shoreFoamEdgeMask != 0
                || waterCloudinessEncoded;
        int blockMotionProfile = BloomSelectionState.getBlockMotionProfile();
        // The larger of the block and fluid profiles wins; for example, block 0 and fluid 2 give
        // 2.
        int radiusProfile = Math.max(BloomSelectionState.getBlockRadiusProfile(), BloomSelectionState.getFluidRadiusProfile());
        int grassBladeId = BloomSelectionState.getGrassBladeId();
        // Shortcut: rim light is included and there is no other metadata; if rim light is excluded
        // and nothing else is set, the full path still runs and encodes the false flag.
        if (included
                && !waterAdjacent
                && shoreFoamEdgeMask == 0
                && blockMotionProfile == 0
                && radiusProfile == 0
                && grassBladeId < 0) {
            for (ChunkVertexEncoder.Vertex vertex : vertices) {
                vertex.light = BloomSourceEncoding.encodeSodiumPackedLightDefaultChunkMetadata(vertex.light);
            }
            return;
        }
        // The cloudiness byte is moved into the top 8 bits and computed once for the whole batch.
        int waterAlpha = waterCloudinessEncoded
                ? ExperimentalWaterCloudiness.encodedAlphaByte(BloomSelectionState.getFluidWaterCloudiness()) << 24
                : 0;
        for (ChunkVertexEncoder.Vertex vertex : vertices) {
            if (waterCloudinessEncoded) {
                // Replaces only the alpha: color 0xFF336699 with byte 0x40 becomes 0x40336699.
                vertex.color = waterAlpha | (vertex.color & 0x00FFFFFF);
            }
            // Each encoder takes the light value produced by the previous one, so the fields are
            // layered onto the same int in this order.
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightRimLightIncluded(vertex.light, included);
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightTerrainCausticsWater(vertex.light, waterAdjacent);
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightShoreFoamEdges(vertex.light, shoreFoamEdgeMask);
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightBlockMotionProfile(vertex.light, blockMotionProfile);
            vertex.light = BloomSourceEncoding.encodeSodiumPackedLightRadiusProfile(vertex.light, radiusProfile);
            // A negative id means no grass blade, and the grass-blade bits are then left
            // unchanged.
            if (grassBladeId >= 0) {
                vertex.light = BloomSourceEncoding.encodeSodiumPackedLightGrassBladeId(vertex.light, grassBladeId);
            }
        }
    }

    @ModifyVariable(
        method = "push([Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;I)V",
        at = @At("HEAD"),
        argsOnly = true,
        require = 0
    )
    private int bloom$encodeSourceStrengthInMaterialBits(int materialBits) {
        // The stronger of the block and fluid bloom sources is encoded.
        double sourceStrength = Math.max(
                BloomSelectionState.getBlockStrength(),
                BloomSelectionState.getFluidStrength()
        );
        int radiusProfile = Math.max(
                BloomSelectionState.getBlockRadiusProfile(),
                BloomSelectionState.getFluidRadiusProfile()
        );
        int blockMotionProfile = BloomSelectionState.getBlockMotionProfile();
        // The face code is read only when a motion profile is active; otherwise it is 0.
        int blockMotionFaceCode = blockMotionProfile > 0
                ? BloomSelectionState.getBlockMotionFaceCode()
                : 0;
        boolean blockMotionBottomSkirt = BloomSelectionState.hasBlockMotionBottomSkirt();
        int shoreFoamProfile = BloomSelectionState.getShoreFoamProfile();

        // With no strength, radius, motion, skirt or foam, the material gets default metadata and
        // the encoders below are skipped.
        if (sourceStrength == 0.0D
                && radiusProfile == 0
                && blockMotionProfile == 0
                && !blockMotionBottomSkirt
                && shoreFoamProfile == 0) {
            return BloomSourceEncoding.encodeMaterialDefaultMetadata(materialBits);
        }

        materialBits = BloomSourceEncoding.encodeMaterialBits(materialBits, sourceStrength);
        materialBits = BloomSourceEncoding.encodeMaterialRadiusProfile(materialBits, radiusProfile);
        materialBits = BloomSourceEncoding.encodeMaterialBlockMotionFace(materialBits, blockMotionFaceCode);
        materialBits = BloomSourceEncoding.encodeMaterialBlockMotionBottomSkirt(materialBits, blockMotionBottomSkirt);
        // Zero means no foam; a positive index is mapped to its biome id and looked up again using
        // the source code and base bits now in materialBits, so the stored index can differ from
        // the state's index.
        if (shoreFoamProfile > 0) {
            // Re-resolve the shore foam profile against the final material bits.
            String biomeId = ShoreFoamBiomeProfiles.biomeId(shoreFoamProfile);
            shoreFoamProfile = ShoreFoamBiomeProfiles.profileIndex(
                    biomeId,
                    BloomSourceEncoding.materialSourceCode(materialBits),
                    BloomSourceEncoding.baseMaterialBits(materialBits)
            );
        }
        // This runs for a zero profile as well, so the foam field is always written on this path.
        return BloomSourceEncoding.encodeMaterialShoreFoamProfile(materialBits, shoreFoamProfile);
    }
}
