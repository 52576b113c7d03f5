/*
 * Measures each client tick as a CPU timing labelled "Client tick". The start time from beginCpu
 * is held in a field between the head and return injections, then passed back to endCpu.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.diagnostics.ShineFpsDiagnostics;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times client simulation on the exact tick boundaries through Shine's FPS diagnostics.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftDiagnosticsMixin {
    @Unique
    private long shine$clientTickStartedNanos;

    /**
     * With require = 0 the mixin still applies if the tick method is not found, in which case
     * neither timing point is injected.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), require = 0)
    private void shine$beginClientTick(CallbackInfo ci) {
        this.shine$clientTickStartedNanos = ShineFpsDiagnostics.beginCpu("Client tick");
    }

    @Inject(method = "tick()V", at = @At("RETURN"), require = 0)
    private void shine$endClientTick(CallbackInfo ci) {
        ShineFpsDiagnostics.endCpu("Client tick", this.shine$clientTickStartedNanos);
        this.shine$clientTickStartedNanos = 0L;
    }
}
