/*
 * Adds a per-channel OpenAL low-pass filter to sound channels, driven by shine$setLowPass with an
 * amount clamped to 0..1. The filter object is created lazily on the first amount above the
 * near-zero cutoff, attached to the channel's source as its direct filter, and deleted when the
 * channel is destroyed. Any OpenAL error or thrown exception turns the feature off for that
 * channel for good, and the warning about it is logged once for all channels.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.sound.LowPassAudioChannel;
import com.mojang.blaze3d.audio.Channel;

import net.minecraft.util.Mth;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class ChannelLowPassMixin implements LowPassAudioChannel {
    @Shadow
    @Final
    private int source;

    @Unique
    private static boolean shine$loggedLowPassFailure;

    @Unique
    private int shine$lowPassFilter;

    /**
     * -1 lies outside the clamped range, so the first call is always at least 1 away and never
     * skipped.
     */
    @Unique
    private float shine$lastLowPassAmount = -1.0f;

    /**
     * Once set, every later shine$setLowPass call on this channel returns at once.
     */
    @Unique
    private boolean shine$lowPassUnsupported;

    @Override
    public void shine$setLowPass(float amount) {
        if (this.shine$lowPassUnsupported) {
            return;
        }

        float clamped = Mth.clamp(amount, 0.0f, 1.0f);
        // The stored amount only moves when a change passes 0.005: 0.500 then 0.503 does nothing,
        // but a following 0.506 differs by 0.006 and is applied.
        if (Math.abs(clamped - this.shine$lastLowPassAmount) < 0.005f) {
            return;
        }
        this.shine$lastLowPassAmount = clamped;

        try {
            // Near-zero amounts detach the filter from the source instead of applying a gain of
            // almost 1; the filter object is kept for reuse.
            if (clamped <= 0.002f) {
                AL10.alSourcei(this.source, EXTEfx.AL_DIRECT_FILTER, 0);
                return;
            }

            if (!this.shine$ensureLowPassFilter()) {
                return;
            }

            // GAINHF falls exponentially with the amount: 0.5 gives 0.06^0.5 ≈ 0.245 and 1.0 gives
            // 0.06, while the overall GAIN stays at 1 so only high frequencies are cut.
            float highFrequencyGain = (float) Math.pow(0.06f, clamped);
            EXTEfx.alFilterf(this.shine$lowPassFilter, EXTEfx.AL_LOWPASS_GAIN, 1.0f);
            EXTEfx.alFilterf(this.shine$lowPassFilter, EXTEfx.AL_LOWPASS_GAINHF, highFrequencyGain);
            AL10.alSourcei(this.source, EXTEfx.AL_DIRECT_FILTER, this.shine$lowPassFilter);
            // OpenAL keeps the first error until it is read, so this single check covers all three
            // calls above.
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                this.shine$disableLowPass();
            }
        } catch (Throwable ignored) {
            this.shine$disableLowPass();
        }
    }

    @Unique
    private boolean shine$ensureLowPassFilter() {
        // Filter id 0 means none exists yet; a live filter is reused across calls.
        if (this.shine$lowPassFilter != 0) {
            return true;
        }

        // Clear any pending error so the checks below only see our own calls.
        AL10.alGetError();

        this.shine$lowPassFilter = EXTEfx.alGenFilters();
        // A zero id or any error from generation disables the low-pass for this channel.
        if (this.shine$lowPassFilter == 0 || AL10.alGetError() != AL10.AL_NO_ERROR) {
            this.shine$disableLowPass();
            return false;
        }

        // The new filter is typed as low-pass before any gain parameter is set on it.
        EXTEfx.alFilteri(this.shine$lowPassFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        if (AL10.alGetError() != AL10.AL_NO_ERROR) {
            this.shine$disableLowPass();
            return false;
        }

        return true;
    }

    @Unique
    private void shine$disableLowPass() {
        this.shine$releaseLowPassFilter();
        this.shine$lowPassUnsupported = true;
        // The flag is static, so the warning appears once however many channels fail.
        if (!shine$loggedLowPassFailure) {
            shine$loggedLowPassFailure = true;
            BloomMod.LOGGER.warn("Shine could not enable the OpenAL low-pass filter for sheltered light rain.");
        }
    }

    @Unique
    private void shine$releaseLowPassFilter() {
        // The source is detached before the filter is deleted so it never points at a deleted
        // filter; if OpenAL throws, the id is still zeroed so a later ensure call would generate a
        // fresh one.
        try {
            AL10.alSourcei(this.source, EXTEfx.AL_DIRECT_FILTER, 0);
            if (this.shine$lowPassFilter != 0) {
                EXTEfx.alDeleteFilters(this.shine$lowPassFilter);
                this.shine$lowPassFilter = 0;
            }
        } catch (Throwable ignored) {
            this.shine$lowPassFilter = 0;
        }
    }

    /**
     * Hooked at HEAD so the filter is released before destroy's own body runs; a channel that
     * never used the low-pass only has its direct filter cleared.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void shine$releaseLowPassOnDestroy(CallbackInfo ci) {
        this.shine$releaseLowPassFilter();
    }
}
