/*
 * Implements SoundEngineLowPassAccess on SoundEngine. The sound is looked up in the engine's
 * instance-to-channel map and, while its channel is still running, the attenuation is forwarded
 * through the handle's execute callback.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.sound.LowPassAudioChannel;
import com.quavolin.client.experimental.sound.SoundEngineLowPassAccess;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(SoundEngine.class)
public abstract class SoundEngineLowPassMixin implements SoundEngineLowPassAccess {
    @Shadow
    @Final
    private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    @Override
    public void shine$setLowPass(SoundInstance sound, float attenuation) {
        if (sound == null) {
            return;
        }
        ChannelAccess.ChannelHandle handle = this.instanceToChannel.get(sound);
        // A sound that is unknown or already stopped has no channel to change, so the call does
        // nothing.
        if (handle != null && !handle.isStopped()) {
            handle.execute(channel -> {
                // Channels that don't implement LowPassAudioChannel are skipped.
                if (channel instanceof LowPassAudioChannel lowPassChannel) {
                    lowPassChannel.shine$setLowPass(attenuation);
                }
            });
        }
    }
}
