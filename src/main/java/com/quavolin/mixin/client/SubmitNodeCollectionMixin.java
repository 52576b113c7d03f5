/*
 * Rewrites the packed light value passed with each model submission so that entity textures
 * selected for bloom carry a glow strength inside that light value. The head-of-method hook on
 * submitModel passes the incoming light to encodeEntityLight. That method returns the light
 * unchanged in three cases: while an offscreen render target guard is active, when the render
 * type's sampler-0 texture is not an entity texture, or when the configured strength is
 * effectively zero. Otherwise it returns the light with the strength folded in by
 * BloomSourceEncoding.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.render.BloomEntityTextureCatalog;
import com.quavolin.client.render.BloomRenderTypeUtil;
import com.quavolin.client.render.OffscreenRenderTargetGuard;
import com.quavolin.client.selection.BloomSelection;
import com.quavolin.client.selection.BloomSourceEncoding;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(SubmitNodeCollection.class)
public abstract class SubmitNodeCollectionMixin {
    /**
     * ordinal 0 with argsOnly picks the first int parameter, the light coordinates, and the value
     * returned here replaces it before the body of submitModel runs.
     */
    @ModifyVariable(
            method = "submitModel",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private <S> int shine$encodeModelSourceStrength(
            int lightCoords,
            Model<? super S> model,
            S state,
            PoseStack poseStack,
            RenderType renderType,
            int originalLightCoords,
            int overlayCoords,
            int tintedColor,
            TextureAtlasSprite crumblingSprite,
            int outlineColor,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay
    ) {
        return encodeEntityLight(renderType, lightCoords);
    }

    private static int encodeEntityLight(RenderType renderType, int lightCoords) {
        if (OffscreenRenderTargetGuard.isActive()) {
            return lightCoords;
        }
        Identifier textureId = BloomRenderTypeUtil.sampler0Texture(renderType);
        if (!BloomEntityTextureCatalog.isEntityTexture(textureId)) {
            return lightCoords;
        }
        // Recording happens before the strength check, so the catalog collects every entity
        // texture that is drawn, including ones whose strength is zero.
        BloomEntityTextureCatalog.recordEntityTexture(textureId);

        double strength = BloomSelection.getEntityTextureSourceStrength(textureId.toString());
        // Strengths at or below 1e-5 count as zero, so textures that are not selected keep their
        // plain light.
        if (strength <= 1.0e-5D) {
            return lightCoords;
        }
        return BloomSourceEncoding.encodePackedLight(lightCoords, strength);
    }
}
