/*
 * Lets callers run LevelRenderer's own renderSectionLayer for a chosen render type, camera
 * position and pair of matrices, by casting a LevelRenderer to this interface and calling the
 * generated forwarding method.
 */
package com.quavolin.mixin.client.accessor;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelRenderer.class)
public interface LevelRendererInvoker {
    /** Invoke: Call vanilla method renderSectionLayer */
    @Invoker("renderSectionLayer")
    void shine$renderSectionLayer(RenderType renderType, double cameraX, double cameraY, double cameraZ, Matrix4f modelView, Matrix4f projection);
}
