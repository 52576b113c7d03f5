/*
 * Plays a flipbook lava-bubble pop that sits still on the lava surface, in three variants with
 * their own frame counts, tinted by the biome's lava colour. The constructor sizes and times the
 * animation from config and may play a pop sound. Each tick advances the frame by playbackSpeed
 * until the lifetime runs out. SNAPPY uses the small settings and the small counter, so only two
 * counters exist. Sound throttling is static and shared by all pops: soundLevel, nextSoundTick and
 * lastSoundIndex clear on a level change or through resetActiveCounts.
 */
package com.quavolin.client.experimental.lavaparticles;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalLavaNoiseTint;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class LavaPopParticle extends SingleQuadParticle {
    private static final int LEGACY_FRAME_COUNT = 14;
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Changed only by the constructor and remove, keyed by the usesSmallSettings flag, with
     * resetActiveCounts as the exception.
     */
    private static int activeBigCount;
    private static int activeSmallCount;
    private static final SoundEvent[] POP_SOUNDS = new SoundEvent[] {
            BloomMod.LAVA_POP_01_SOUND,
            BloomMod.LAVA_POP_02_SOUND,
            BloomMod.LAVA_POP_03_SOUND
    };
    private static ClientLevel soundLevel;
    private static long nextSoundTick;
    private static int lastSoundIndex = -1;

    private final SpriteSet sprites;
    private final boolean small;
    private final int lastFrame;
    private final float playbackSpeed;
    private boolean countedActive = true;

    private LavaPopParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            SpriteSet sprites,
            RandomSource random,
            Variant variant
    ) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.sprites = sprites;
        this.small = variant.usesSmallSettings;
        this.lastFrame = variant.frameCount - 1;
        this.hasPhysics = false;
        this.friction = 1.0F;

        double configuredSize = this.small
                ? config == null ? 0.75D : config.lavaPopSmallSize
                : config == null ? 1.20D : config.lavaPopBigSize;
        double configuredVariation = this.small
                ? config == null ? 0.18D : config.lavaPopSmallSizeVariation
                : config == null ? 0.16D : config.lavaPopBigSizeVariation;
        double configuredOpacity = this.small
                ? config == null ? 1.0D : config.lavaPopSmallOpacity
                : config == null ? 1.0D : config.lavaPopBigOpacity;
        double configuredSpeed = this.small
                ? config == null ? 0.35D : config.lavaPopSmallAnimationSpeed
                : config == null ? 0.25D : config.lavaPopBigAnimationSpeed;

        float baseSize = (float) Mth.clamp(configuredSize, 0.05D, 4.0D);
        float variation = (float) Mth.clamp(configuredVariation, 0.0D, 1.0D);
        // The size is scaled by a random factor in [1 − variation, 1 + variation]. The big
        // default, 1.20 with 0.16, gives about 1.01 to 1.39.
        this.quadSize = baseSize * (1.0F + (random.nextFloat() * 2.0F - 1.0F) * variation);
        float speed = (float) Mth.clamp(configuredSpeed, 0.10D, 4.0D);
        // Speed is configured relative to the legacy frame count; scale it to this variant's frames
        this.playbackSpeed = speed * variant.frameCount / (float) LEGACY_FRAME_COUNT;
        // Since playbackSpeed is speed × frames / 14, frames / playbackSpeed reduces to 14 /
        // speed, so every variant lasts equally long at the same speed. The big default, 0.25,
        // gives about 56 ticks, even though the variants play different numbers of frames.
        this.lifetime = Math.max(2, Mth.ceil(variant.frameCount / this.playbackSpeed));
        this.roll = 0.0F;
        this.oRoll = 0.0F;

        // The tint is sampled just below the spawn height so it reads the lava block underneath.
        // The packed RGB is then split into its three 8-bit channels.
        BlockPos tintPos = BlockPos.containing(x, y - 0.05D, z);
        int tint = ExperimentalLavaNoiseTint.biomeLavaColorAt(level, tintPos, x, z);
        this.setColor((tint >> 16 & 255) / 255.0F, (tint >> 8 & 255) / 255.0F, (tint & 255) / 255.0F);
        this.setAlpha((float) Mth.clamp(configuredOpacity, 0.0D, 1.0D));
        // SpriteSet.get(age, lifetime) picks a frame in proportion to age over lifetime, so
        // passing (frame, lastFrame) selects that frame directly.
        this.setSprite(this.sprites.get(0, this.lastFrame));
        // Lifts the quad by most of its size so the pop rises above the surface. The previous
        // position is then set to match so the first frame does not interpolate from the spawn
        // point.
        this.setPos(x, y + this.quadSize * 0.86F, z);
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        if (this.small) {
            activeSmallCount++;
        } else {
            activeBigCount++;
        }
        playPopSound(level, x, y, z, random, config);
    }

    public static void registerFactories() {
        ParticleProviderRegistry.getInstance().register(
                BloomMod.LAVA_POP_BIG_PARTICLE,
                sprites -> new Provider(sprites, Variant.BIG)
        );
        ParticleProviderRegistry.getInstance().register(
                BloomMod.LAVA_POP_SMALL_PARTICLE,
                sprites -> new Provider(sprites, Variant.SMALL)
        );
        ParticleProviderRegistry.getInstance().register(
                BloomMod.LAVA_POP_SNAPPY_PARTICLE,
                sprites -> new Provider(sprites, Variant.SNAPPY)
        );
    }

    public static int activeBigCount() {
        return activeBigCount;
    }

    public static int activeSmallCount() {
        return activeSmallCount;
    }

    public static int activeCount() {
        return activeBigCount + activeSmallCount;
    }

    /**
     * Also clears the shared sound state, so the next pop starts with no cooldown and no
     * last-sound memory.
     */
    public static void resetActiveCounts() {
        activeBigCount = 0;
        activeSmallCount = 0;
        soundLevel = null;
        nextSoundTick = 0L;
        lastSoundIndex = -1;
    }

    private static void playPopSound(
            ClientLevel level,
            double x,
            double y,
            double z,
            RandomSource random,
            ExperimentalConfig config
    ) {
        if (config == null || !config.enabled || !config.lavaPopSoundsEnabled) {
            return;
        }

        if (!ShineSoundInterop.allowsAnyPlayback(ShineFeatures.LAVA_POP)) {
            return;
        }

        // A new level has its own game-time counter, so a cooldown kept from the old level would
        // be meaningless there.
        if (soundLevel != level) {
            soundLevel = level;
            nextSoundTick = 0L;
            lastSoundIndex = -1;
        }

        long gameTime = level.getGameTime();
        if (gameTime < nextSoundTick) {
            return;
        }

        // A chance of N allows one eligible pop in N on average to sound, and 1 lets every one
        // through.
        int chance = Mth.clamp(config.lavaPopSoundChance, 1, 100);
        if (chance > 1 && random.nextInt(chance) != 0) {
            return;
        }

        float volume = (float) Mth.clamp(config.lavaPopSoundVolume, 0.0D, 2.0D);
        if (volume <= 0.0F) {
            return;
        }

        int soundIndex = random.nextInt(POP_SOUNDS.length);
        // Adding a random offset from 1 to length − 1, modulo length, never lands on the last
        // index. With the last index 1 and three sounds, the roll becomes 2 or 0.
        if (POP_SOUNDS.length > 1 && soundIndex == lastSoundIndex) {
            soundIndex = (soundIndex + 1 + random.nextInt(POP_SOUNDS.length - 1)) % POP_SOUNDS.length;
        }
        SoundEvent sound = POP_SOUNDS[soundIndex];
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.LAVA_POP, level, x, y - 0.05D, z, sound)) {
            return;
        }
        // Recorded only after playback is allowed, so a blocked sound does not change the repeat
        // avoidance.
        lastSoundIndex = soundIndex;
        float pitchVariation = (float) Mth.clamp(config.lavaPopSoundPitchVariation, 0.0D, 0.5D);
        float pitch = Mth.clamp(1.0F + (random.nextFloat() * 2.0F - 1.0F) * pitchVariation, 0.5F, 2.0F);
        level.playLocalSound(x, y, z, sound, SoundSource.BLOCKS, volume, pitch, false);

        // The cooldown moves forward only when a sound actually plays, so silent pops never delay
        // the next one. A cooldown of 0 allows a sound on each game tick.
        int cooldown = Mth.clamp(config.lavaPopSoundCooldownTicks, 0, 200);
        nextSoundTick = gameTime + cooldown;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.roll = 0.0F;
        this.oRoll = 0.0F;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean enabled = config != null && config.enabled
                && (this.small ? config.lavaPopSmallEnabled : config.lavaPopBigEnabled);
        // Disabling this size class in the config removes live pops immediately, not only new
        // ones.
        if (!enabled || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // With the small default of about 1.35 frames per tick, age 10 shows frame 13. The clamp
        // holds the last frame if rounding gives a few extra ticks.
        int frame = Mth.clamp(Mth.floor(this.age * this.playbackSpeed), 0, this.lastFrame);
        this.setSprite(this.sprites.get(frame, this.lastFrame));
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        // Pops share the render layer kept by LavaAtmosphereParticleRender instead of defining
        // their own.
        return LavaAtmosphereParticleRender.layer();
    }

    @Override
    public int getLightCoords(float partialTicks) {
        return FULL_BRIGHT;
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            if (this.small) {
                activeSmallCount = Math.max(0, activeSmallCount - 1);
            } else {
                activeBigCount = Math.max(0, activeBigCount - 1);
            }
        }
        super.remove();
    }

    /**
     * frameCount must match the number of sprites in each variant's sheet, because lastFrame and
     * playbackSpeed both come from it.
     */
    private enum Variant {
        BIG(59, false),
        SMALL(54, true),
        SNAPPY(66, true);

        private final int frameCount;
        private final boolean usesSmallSettings;

        Variant(int frameCount, boolean usesSmallSettings) {
            this.frameCount = frameCount;
            this.usesSmallSettings = usesSmallSettings;
        }
    }

    private record Provider(
            SpriteSet sprites,
            Variant variant
    ) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xd,
                double yd,
                double zd,
                RandomSource random
        ) {
            return new LavaPopParticle(level, x, y, z, this.sprites, random, this.variant);
        }
    }
}
