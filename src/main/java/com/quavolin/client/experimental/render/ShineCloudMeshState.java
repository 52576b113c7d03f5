/*
 * Holds one snapshot of cloud-mesh bookkeeping: rebuild flag, previous cell, relative camera
 * position, cloud type, quad count and ring buffer. capture overwrites every field together. A
 * fresh instance has needsRebuild set and both cells at Integer.MIN_VALUE.
 */
package com.quavolin.client.experimental.render;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.MappableRingBuffer;

public final class ShineCloudMeshState {
    public boolean needsRebuild = true;
    public int prevCellX = Integer.MIN_VALUE;
    public int prevCellZ = Integer.MIN_VALUE;
    public CloudRenderer.RelativeCameraPos prevRelativeCameraPos;
    public CloudStatus prevType;
    public int quadCount;
    public MappableRingBuffer utb;

    /**
     * The arguments are stored as given, including the buffer reference.
     */
    public void capture(
        boolean needsRebuild,
        int prevCellX,
        int prevCellZ,
        CloudRenderer.RelativeCameraPos prevRelativeCameraPos,
        CloudStatus prevType,
        int quadCount,
        MappableRingBuffer utb
    ) {
        this.needsRebuild = needsRebuild;
        this.prevCellX = prevCellX;
        this.prevCellZ = prevCellZ;
        this.prevRelativeCameraPos = prevRelativeCameraPos;
        this.prevType = prevType;
        this.quadCount = quadCount;
        this.utb = utb;
    }
}
