/*
 * Replaces the vanilla quad-particle geometry for particles whose size float carries one of
 * several encodings. At the head of renderRotatedQuad the size is tested in a fixed order: lava
 * steam, end portal cage, fog crop, leaf litter, ground mist, then wind squish. The first match
 * emits four custom vertices and cancels the vanilla method, so an earlier branch wins if a value
 * satisfies more than one test. A size that matches none falls through to normal rendering. Most
 * branches emit through the shadowed renderVertex, while leaf litter uses its own helper with a
 * reused scratch vector.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.experimental.endportal.EndPortalCageYScaleEncoding;
import com.quavolin.client.experimental.fogfx.FogFxCropEncoding;
import com.quavolin.client.experimental.groundmist.GroundMistCornerFadeEncoding;
import com.quavolin.client.experimental.lavasteam.LavaSteamContactFadeEncoding;
import com.quavolin.client.experimental.leaflitter.LeafLitterCropEncoding;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(QuadParticleRenderState.class)
public abstract class WindParticleSquishRenderStateMixin {
    /**
     * A factor of 0 makes the two bottom corners of a lava steam quad fully transparent, so alpha
     * ramps from zero at the bottom edge to the particle's alpha at the top.
     */
    private static final float LAVA_STEAM_BOTTOM_ALPHA = 0f;

    /**
     * This body never runs, because Mixin binds calls to the target class's real renderVertex.
     */
    @Shadow
    private void renderVertex(
            VertexConsumer vertexConsumer,
            Quaternionf rotation,
            float x,
            float y,
            float z,
            float cornerX,
            float cornerY,
            float size,
            float u,
            float v,
            int color,
            int light
    ) {
        throw new AssertionError();
    }

    /**
     * A scratch quaternion is reused by the leaf-litter and ground-mist branches instead of
     * allocating one per quad; the other branches still create a new Quaternionf.
     */
    @Unique
    private final Quaternionf shine$leafCropRotation = new Quaternionf();

    /**
     * Scratch vector for shine$renderLeafCropVertex, overwritten for every vertex.
     */
    @Unique
    private final Vector3f shine$leafCropVertex = new Vector3f();

    @Inject(method = "renderRotatedQuad", at = @At("HEAD"), cancellable = true)
    private void shine$renderWindXSquishedQuad(
            VertexConsumer vertexConsumer,
            float x,
            float y,
            float z,
            float qx,
            float qy,
            float qz,
            float qw,
            float encodedSize,
            float u0,
            float u1,
            float v0,
            float v1,
            int color,
            int light,
            CallbackInfo ci
    ) {
        // Every branch emits corners in the order right-bottom, right-top, left-top, left-bottom,
        // with UVs (u1,v1), (u1,v0), (u0,v0), (u0,v1).
        if (LavaSteamContactFadeEncoding.isEncoded(encodedSize)) {
            Quaternionf rotation = new Quaternionf(qx, qy, qz, qw);
            float size = LavaSteamContactFadeEncoding.decodeSize(encodedSize);
            int bottomColor = shine$scaleAlpha(color, LAVA_STEAM_BOTTOM_ALPHA);
            renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, -1.0F, size, u1, v1, bottomColor, light);
            renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, 1.0F, size, u1, v0, color, light);
            renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, 1.0F, size, u0, v0, color, light);
            renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, -1.0F, size, u0, v1, bottomColor, light);
            ci.cancel();
            return;
        }
        // yScale stretches only the vertical half-extent while the UVs stay full, so with yScale 2
        // the quad is twice as tall as it is wide and the texture stretches to fit.
        if (EndPortalCageYScaleEncoding.isEncoded(encodedSize)) {
            Quaternionf rotation = new Quaternionf(qx, qy, qz, qw);
            float size = EndPortalCageYScaleEncoding.decodeSize(encodedSize);
            float yScale = EndPortalCageYScaleEncoding.decodeYScale(encodedSize);
            renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, -yScale, size, u1, v1, color, light);
            renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, yScale, size, u1, v0, color, light);
            renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, yScale, size, u0, v0, color, light);
            renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, -yScale, size, u0, v1, color, light);
            ci.cancel();
            return;
        }
        if (FogFxCropEncoding.isEncoded(encodedSize)) {
            Quaternionf rotation = new Quaternionf(qx, qy, qz, qw);
            float size = FogFxCropEncoding.decodeSize(encodedSize);
            float yScale = FogFxCropEncoding.yScale();
            // Trims the same fraction off both ends of the V range; for example, v0 0, v1 1 and a
            // fraction of 0.1 give cv0 0.1 and cv1 0.9.
            float uvTrim = (v1 - v0) * FogFxCropEncoding.uvTrimFraction();
            float cv0 = v0 + uvTrim;
            float cv1 = v1 - uvTrim;
            renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, -yScale, size, u1, cv1, color, light);
            renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, yScale, size, u1, cv0, color, light);
            renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, yScale, size, u0, cv0, color, light);
            renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, -yScale, size, u0, cv1, color, light);
            ci.cancel();
            return;
        }
        if (LeafLitterCropEncoding.isEncoded(encodedSize)) {
            Quaternionf rotation = shine$leafCropRotation.set(qx, qy, qz, qw);
            float size = LeafLitterCropEncoding.decodeSize(encodedSize);
            float minX = LeafLitterCropEncoding.decodeMinX(encodedSize);
            float maxX = LeafLitterCropEncoding.decodeMaxX(encodedSize);
            float minY = LeafLitterCropEncoding.decodeMinY(encodedSize);
            float maxY = LeafLitterCropEncoding.decodeMaxY(encodedSize);
            // Crop edges lie in [-1,1] and map to a UV fraction of (c+1)/2 horizontally and
            // (1-c)/2 vertically, because v0 sits at the top corner. For example, minX -0.5, maxX
            // 0.5, u0 0 and u1 1 give cu0 0.25 and cu1 0.75, so the texture is cut rather than
            // squeezed.
            float cu0 = u0 + (u1 - u0) * ((minX + 1.0F) * 0.5F);
            float cu1 = u0 + (u1 - u0) * ((maxX + 1.0F) * 0.5F);
            float cv0 = v0 + (v1 - v0) * (1.0F - maxY) * 0.5F;
            float cv1 = v0 + (v1 - v0) * (1.0F - minY) * 0.5F;
            shine$renderLeafCropVertex(vertexConsumer, rotation, x, y, z, maxX, minY, size, cu1, cv1, color, light);
            shine$renderLeafCropVertex(vertexConsumer, rotation, x, y, z, maxX, maxY, size, cu1, cv0, color, light);
            shine$renderLeafCropVertex(vertexConsumer, rotation, x, y, z, minX, maxY, size, cu0, cv0, color, light);
            shine$renderLeafCropVertex(vertexConsumer, rotation, x, y, z, minX, minY, size, cu0, cv1, color, light);
            ci.cancel();
            return;
        }
        if (GroundMistCornerFadeEncoding.isEncoded(encodedSize)) {
            Quaternionf rotation = shine$leafCropRotation.set(qx, qy, qz, qw);
            float size = GroundMistCornerFadeEncoding.decodeSize(encodedSize);
            // The light argument carries the per-corner alphas; the real packed light travels in the encoded size.
            int spriteLight = GroundMistCornerFadeEncoding.decodePackedLight(encodedSize);
            // Corner indices 0 to 3 follow the emission order, and each corner's decoded alpha
            // factor scales the particle's alpha at that vertex.
            renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, -1.0F, size, u1, v1, shine$scaleAlpha(color, GroundMistCornerFadeEncoding.decodeCornerAlpha(light, 0)), spriteLight);
            renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, 1.0F, size, u1, v0, shine$scaleAlpha(color, GroundMistCornerFadeEncoding.decodeCornerAlpha(light, 1)), spriteLight);
            renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, 1.0F, size, u0, v0, shine$scaleAlpha(color, GroundMistCornerFadeEncoding.decodeCornerAlpha(light, 2)), spriteLight);
            renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, -1.0F, size, u0, v1, shine$scaleAlpha(color, GroundMistCornerFadeEncoding.decodeCornerAlpha(light, 3)), spriteLight);
            ci.cancel();
            return;
        }
        // Returning without cancelling lets the vanilla renderRotatedQuad draw the quad normally.
        if (!WindParticleSquishEncoding.isEncoded(encodedSize)) {
            return;
        }

        Quaternionf rotation = new Quaternionf(qx, qy, qz, qw);
        float size = WindParticleSquishEncoding.decodeSize(encodedSize);
        // xScale changes only the horizontal half-extent with full UVs; for example, 0.5 halves
        // the quad's width and squeezes the texture.
        float xScale = WindParticleSquishEncoding.decodeXScale(encodedSize);

        renderVertex(vertexConsumer, rotation, x, y, z, xScale, -1.0F, size, u1, v1, color, light);
        renderVertex(vertexConsumer, rotation, x, y, z, xScale, 1.0F, size, u1, v0, color, light);
        renderVertex(vertexConsumer, rotation, x, y, z, -xScale, 1.0F, size, u0, v0, color, light);
        renderVertex(vertexConsumer, rotation, x, y, z, -xScale, -1.0F, size, u0, v1, color, light);
        ci.cancel();
    }

    @Unique
    private void shine$renderLeafCropVertex(
            VertexConsumer vertexConsumer,
            Quaternionf rotation,
            float x,
            float y,
            float z,
            float cornerX,
            float cornerY,
            float size,
            float u,
            float v,
            int color,
            int light
    ) {
        // The position is the corner (z 0) rotated by the quaternion, scaled by size, then offset
        // to the particle's position, so the cropped corners stay in the rotated quad's plane.
        Vector3f pos = shine$leafCropVertex
                .set(cornerX, cornerY, 0.0F)
                .rotate(rotation)
                .mul(size)
                .add(x, y, z);
        vertexConsumer.addVertex(pos.x(), pos.y(), pos.z()).setUv(u, v).setColor(color).setLight(light);
    }

    private static int shine$scaleAlpha(int color, float factor) {
        // The unsigned shift keeps alpha values of 128 and above from sign-extending. For example,
        // 0x80FF0000 scaled by 0.5 gives alpha 64, which is 0x40FF0000; factors above 1 clamp at
        // 255, and RGB is kept unchanged.
        int alpha = (color >>> 24) & 0xFF;
        int scaledAlpha = Math.max(0, Math.min(255, Math.round(alpha * factor)));
        return (scaledAlpha << 24) | (color & 0x00FFFFFF);
    }
}
