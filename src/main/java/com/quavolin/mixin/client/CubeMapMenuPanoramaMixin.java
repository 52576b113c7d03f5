package com.quavolin.mixin.client;

import com.quavolin.client.menu.ShineMenuPanorama;

import net.minecraft.client.renderer.CubeMap;
import net.minecraft.resources.Identifier;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The title panorama draws the source chosen in the interface settings, zoomed in, and leans
 * towards the mouse. The offsets are radians; the cube map turns by degrees.
 */
@Mixin(CubeMap.class)
public abstract class CubeMapMenuPanoramaMixin {
    @Shadow @Final private Identifier location;

    @Redirect(method = "render", at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/CubeMap;location:Lnet/minecraft/resources/Identifier;", opcode = Opcodes.GETFIELD))
    private Identifier shine$selectedLocation(CubeMap cubeMap) {
        return ShineMenuPanorama.selectedLocation(this.location);
    }

    /** require = 0: the field of view is the only literal here that may not be a plain 85 degrees in every build. */
    @ModifyConstant(method = "render", constant = @Constant(floatValue = 85.0F), require = 0)
    private float shine$fov(float original) {
        return ShineMenuPanorama.fov(this.location, original);
    }

    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float shine$pitch(float xRot) {
        return xRot + (float) Math.toDegrees(ShineMenuPanorama.pitchOffset(this.location));
    }

    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private float shine$yaw(float yRot) {
        return yRot + (float) Math.toDegrees(ShineMenuPanorama.yawOffset(this.location));
    }
}
