/*
 * Reports which bloom radius profile bits occur in the sections Sodium currently draws. It walks
 * Sodium's sorted render lists region by region. Each local section index is turned into absolute
 * section coordinates by adding the region's origin, and the per-section mask from the feature
 * index is ORed into the result.
 */
package com.quavolin.client.experimental.render.sodium;

import com.quavolin.client.experimental.index.ClientSectionFeatureIndex;
import com.quavolin.mixin.client.sodium.SodiumWorldRendererAccessor;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;
import net.caffeinemc.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;
import net.minecraft.client.multiplayer.ClientLevel;

public final class BloomSodiumVisibility {
    private BloomSodiumVisibility() {
    }

    /**
     * Returns 0 when there is nothing to look for. It returns -1, which has every bit set,
     * whenever Sodium's renderer, section manager or render lists are unavailable, so any
     * configured bit then tests as present.
     */
    public static int visibleRadiusProfileMask(ClientLevel level, int configuredMask) {
        if (level == null || configuredMask == 0) {
            return 0;
        }
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        if (renderer == null) {
            return -1;
        }
        RenderSectionManager sections = ((SodiumWorldRendererAccessor) renderer).shine$getRenderSectionManager();
        if (sections == null) {
            return -1;
        }
        SortedRenderLists lists = sections.getRenderLists();
        if (lists == null) {
            return -1;
        }
        int mask = 0;
        // Regions are read in forward order (false), which does not affect the result because OR
        // does not depend on order.
        ReversibleObjectArrayIterator<ChunkRenderList> regions = lists.iterator(false);
        while (regions.hasNext()) {
            ChunkRenderList list = regions.next();
            if (list == null) {
                continue;
            }
            RenderRegion region = list.getRegion();
            if (region == null) {
                continue;
            }
            // Only sections that hold geometry are visited; empty sections contribute nothing to
            // the mask.
            ByteIterator sectionIterator = list.sectionsWithGeometryIterator(false);
            while (sectionIterator.hasNext()) {
                int localSectionIndex = sectionIterator.nextByteAsInt();
                mask |= ClientSectionFeatureIndex.sectionBloomRadiusProfileMask(
                        level,
                        region.getChunkX() + LocalSectionIndex.unpackX(localSectionIndex),
                        region.getChunkY() + LocalSectionIndex.unpackY(localSectionIndex),
                        region.getChunkZ() + LocalSectionIndex.unpackZ(localSectionIndex)
                );
                // Stops as soon as every configured bit has been seen, because further sections
                // cannot add a wanted bit. With configuredMask 0b101, finding 0b001 and then 0b100
                // returns 0b101 at once. The returned mask may also carry bits outside
                // configuredMask.
                if ((mask & configuredMask) == configuredMask) {
                    return mask;
                }
            }
        }
        return mask;
    }
}
