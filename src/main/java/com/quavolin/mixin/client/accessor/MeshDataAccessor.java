/*
 * Generates a setter for the indexBuffer field of MeshData, so code that holds a MeshData can put
 * a different ByteBufferBuilder result in place after construction.
 */
package com.quavolin.mixin.client.accessor;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MeshData.class)
public interface MeshDataAccessor {
    /** Access: Set index buffer on MeshData */
    @Accessor("indexBuffer")
    void shine$indexBuffer(ByteBufferBuilder.Result buffer);
}
