/*
 * Spawns client-side ambient particles around the local player on every unpaused tick: passive,
 * falling and gust-driven leaves, wind gusts, light rays, fireflies, pollen, birds, butterflies
 * and goose flocks. tick clears the shared static state whenever the world, player or particle
 * engine is missing or the level object changes, then calls the spawners in a fixed order. Each
 * spawner follows the same pattern: config and ShineSpawnInterop gates, then dimension, visibility
 * and per-kind caps read from WorldAmbienceParticle counters, then bounded random sampling of
 * block positions near the player, then level.addParticle. Since a particle gets only a position
 * and three doubles, the velocity slots also carry packed colors, bird family indices, ray lengths
 * and speed magnitudes. All state is static and shared, including one random source, the leaf wind
 * and pollen flow timers, the active leaf burst and cooldowns, and a litter handoff slot that is
 * set only during one addParticle call.
 */
package com.quavolin.client.experimental.worldambience;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.leaflitter.LeafLitterParticle;
import com.quavolin.client.experimental.render.ExperimentalLeafBlockColorResolver;
import com.quavolin.client.experimental.sound.FireflyBushAmbientSoundHandler;
import com.quavolin.client.shinepack.ShinePackManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WorldAmbienceEffectsSpawner {
	/**
	 * Every roll in the class draws from this single source, so the order of calls decides which
	 * numbers each spawner sees.
	 */
	private static final RandomSource RANDOM = RandomSource.create();
	/**
	 * Stretches the configured burst emit time so leaves are released over more ticks: 10
	 * configured ticks become ceil(10 × 1.6) = 16, still clamped to 1..40.
	 */
	private static final double LEAF_BURST_REVEAL_DURATION_SCALE = 1.6;
	/**
	 * Exponent in the LeafBurst progress curves. A value above 1 keeps early emissions near the
	 * downwind end longer: halfway through, 1 − 0.5^1.45 ≈ 0.63 instead of 0.5.
	 */
	private static final double LEAF_BURST_REVEAL_CURVE = 1.45;
	/**
	 * Horizontal velocity magnitudes passed to addParticle tell the leaf styles apart: 1.0 for
	 * plain falling leaves, this value plus twice the storm strength for swirl leaves, and the
	 * loose value below plus the same for loose storm leaves.
	 */
	private static final double FALLING_LEAF_STORM_SWIRL_MARKER = 8.0;
	private static final double FALLING_LEAF_STORM_LOOSE_MARKER = 14.0;
	/**
	 * Bit just above the 24 RGB bits, set on leaf colors that come from a color override or from
	 * litter. It is carried in a double velocity slot, and values of this size convert to double
	 * and back exactly.
	 */
	private static final int EXPLICIT_LEAF_COLOR_FLAG = 0x01000000;
	/**
	 * Second flag bit above RGB, set only by spawnFallingLeafFromLitter, so a litter leaf carries
	 * both flags: litter color 0x123456 goes out as 0x03123456.
	 */
	private static final int LEAF_LITTER_HANDOFF_FLAG = 0x02000000;
	/**
	 * Face order for the exposed-face scans. Callers start at a random index and wrap around, so
	 * each of the six faces is checked once per scan with no fixed bias.
	 */
	private static final Direction[] LEAF_DIRECTIONS = new Direction[] {
			Direction.DOWN,
			Direction.NORTH,
			Direction.SOUTH,
			Direction.WEST,
			Direction.EAST,
			Direction.UP
	};

	/**
	 * Incremented once per tick that gets past the config check in tick. Nothing else in this
	 * class changes it.
	 */
	private static int ticks;
	/**
	 * Identity hash of the last ClientLevel seen. Zero means none, and a different value triggers
	 * the same reset as losing the world.
	 */
	private static int lastLevelIdentity;
	/**
	 * Current calm or fast state of the passive leaf wind. It is read through currentLeafFast only
	 * when variable wind is enabled.
	 */
	private static boolean leafFastMode;
	/**
	 * Ticks left before tickLeafWindState rolls a new calm or fast state.
	 */
	private static int leafWindStateTicksRemaining;
	/**
	 * Ticks until a new leaf gust burst may start. It also counts down while a burst plays, so
	 * emitting time counts toward the gap.
	 */
	private static int leafBurstCooldownTicks;
	/**
	 * Burst currently being emitted over several ticks, or null. Disabling bursts, leaving the
	 * time window or a cap of zero clears it.
	 */
	private static LeafBurst activeLeafBurst;
	/**
	 * Smoothed pollen wind offset. currentPollenFlow adds it, times the profile's variation
	 * amount, to 1.0.
	 */
	private static double pollenWindCurrent;
	/**
	 * Value that pollenWindCurrent eases toward each tick. Slow targets are always negative, and
	 * fast targets are positive burst speeds.
	 */
	private static double pollenWindTarget;
	/**
	 * Ticks until a slow retarget. During a fast burst it is set to the burst length.
	 */
	private static int pollenWindTicksRemaining;
	/**
	 * Ticks left in the current fast pollen burst. Zero means no burst is playing.
	 */
	private static int pollenFastBurstTicksRemaining;
	/**
	 * Ticks until the next fast pollen burst begins.
	 */
	private static int pollenNextFastBurstTicksRemaining;
	/**
	 * Ticks until the next goose flock may spawn. It only counts down while geese are allowed and
	 * below their cap.
	 */
	private static int gooseFlockCooldownTicks;
	/**
	 * Config version seen last by spawnGooseFlocks. Starting at −1 means the first call always
	 * resets the cooldown.
	 */
	private static long gooseFlockConfigVersion = -1L;
	/**
	 * Litter data published only for the duration of the addParticle call in
	 * spawnFallingLeafFromLitter, and null or the earlier value otherwise.
	 */
	private static LeafLitterParticle.ReturnedLitterData pendingLeafLitterHandoff;

	/**
	 * No instances are made; every entry point and all state are static.
	 */
	private WorldAmbienceEffectsSpawner() {
	}

	/**
	 * Re-emits a settled leaf-litter particle as a falling leaf. It returns false when the world,
	 * config or interop gates refuse or the particle engine drops the spawn, and true once the
	 * falling leaf exists. The leaf's block id selects the particle variant. An unknown or
	 * unparsable id falls back to the generic falling leaf, and a non-leaf block does too.
	 */
	public static boolean spawnFallingLeafFromLitter(ClientLevel level, double x, double y, double z, String leafBlockId, int litterColor, LeafLitterParticle.ReturnedLitterData returnedLitter) {
		if (level == null) {
			return false;
		}
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null
				|| !config.enabled
				|| !config.leafLitterEnabled
				|| !config.leafLitterUseFallingLeafSystem
				|| !ShineSpawnInterop.allowsAny(ShineFeatures.LEAF_LITTER)) {
			return false;
		}
		// sourceState stays null when the id does not parse or is not a registered block. The
		// interop check below then gets null as the source state.
		BlockState sourceState = null;
		Identifier sourceId = Identifier.tryParse(leafBlockId);
		if (sourceId != null && BuiltInRegistries.BLOCK.containsKey(sourceId)) {
			sourceState = BuiltInRegistries.BLOCK.getValue(sourceId).defaultBlockState();
		}
		if (!ShineSpawnInterop.allowsAt(ShineFeatures.LEAF_LITTER, level, x, y, z, sourceState)) {
			return false;
		}

		SimpleParticleType particleType = BloomMod.WORLD_AMBIENCE_FALLING_LEAF_PARTICLE;
		// A source that is not a leaf block, or a null source, keeps the generic falling leaf.
		// Cherry is tested first because fallingLeafParticleType has no cherry case.
		if (sourceState != null && sourceState.is(BlockTags.LEAVES)) {
			particleType = isCherryLeafBlock(sourceState)
					? BloomMod.WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE
					: fallingLeafParticleType(sourceState);
		}
		// The wind direction comes from the falling-leaf profile of the chosen particle type, so
		// cherry, pale oak and generic leaves can each drift their own way.
		Vec3 windDirection = fallingLeafWindDirection(config, particleType);
		// The rest offset is packed into the length of the horizontal direction: the unit vector
		// is scaled by 1 plus the offset clamped to 0..1. An offset of 0.4 gives length 1.4, and
		// null litter gives exactly 1.0.
		double encodedDirectionLength = 1.0 + Mth.clamp(returnedLitter == null ? 0.0 : returnedLitter.restOffset(), 0.0, 1.0);
		// Keeps only the low 24 RGB bits of the litter color and sets both flag bits above them.
		// The result rides in the y velocity slot.
		int handoffColor = EXPLICIT_LEAF_COLOR_FLAG | LEAF_LITTER_HANDOFF_FLAG | (litterColor & 0x00ffffff);
		// The previous value is saved and then restored in the finally block, so a nested call or
		// an exception from addParticle leaves the earlier handoff in place.
		LeafLitterParticle.ReturnedLitterData previous = pendingLeafLitterHandoff;
		pendingLeafLitterHandoff = returnedLitter;
		// Snapshot of the falling-leaf counter, compared after the spawn to tell whether a leaf
		// was actually created.
		int fallingLeavesBefore = WorldAmbienceParticle.activeFallingLeafCount();
		try {
			level.addParticle(
					particleType,
					x,
					y,
					z,
					windDirection.x * encodedDirectionLength,
					handoffColor,
					windDirection.z * encodedDirectionLength
			);
		} finally {
			pendingLeafLitterHandoff = previous;
		}
		// Every falling leaf made counts itself, so an unchanged count means no leaf took the litter.
		return WorldAmbienceParticle.activeFallingLeafCount() != fallingLeavesBefore;
	}

	static LeafLitterParticle.ReturnedLitterData pendingLeafLitterHandoff() {
		return pendingLeafLitterHandoff;
	}

	public static void tick(Minecraft minecraft) {
		// Without a world, player or particle engine, every counter, cooldown, burst and pollen
		// timer resets. The next world then starts with no leftover state.
		if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
			WorldAmbienceParticle.resetActiveCount();
			lastLevelIdentity = 0;
			leafBurstCooldownTicks = 0;
			gooseFlockCooldownTicks = 0;
			gooseFlockConfigVersion = -1L;
			activeLeafBurst = null;
			resetPollenFlow();
			return;
		}
		// Pausing returns before any counter or timer moves, so effects resume exactly where they
		// stopped.
		if (minecraft.isPaused()) {
			return;
		}

		ClientLevel level = minecraft.level;
		// The identity hash stands for the level object. A new ClientLevel, as after a dimension
		// change or rejoin, gives a new value and the same reset as above, except that
		// lastLevelIdentity takes the new hash.
		int levelIdentity = System.identityHashCode(level);
		if (levelIdentity != lastLevelIdentity) {
			lastLevelIdentity = levelIdentity;
			WorldAmbienceParticle.resetActiveCount();
			leafBurstCooldownTicks = 0;
			gooseFlockCooldownTicks = 0;
			gooseFlockConfigVersion = -1L;
			activeLeafBurst = null;
			resetPollenFlow();
		}

		// fastConfig may return null. Without a config, or with the master switch off, no spawner
		// runs and no timer advances.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled) {
			return;
		}

		ticks++;
		// spawnLeaves runs first because it also advances the calm/fast leaf wind state, and that
		// has to happen every tick even when passive leaves are disabled.
		spawnLeaves(level, minecraft.player, config);
		spawnFallingLeaves(level, minecraft.player, config);
		spawnLeafGustBursts(level, minecraft.player, config);
		spawnBirds(level, minecraft.player, config);
		spawnButterflies(level, minecraft.player, config);
		spawnGooseFlocks(level, minecraft.player, config);
		// One import cap is shared by wind gusts, fireflies and air pollen, and a negative setting
		// counts as zero, which turns them off. Water pollen has its own cap but is only reached
		// while this cap still has room.
		int cap = Math.max(0, config.worldAmbienceImportParticleCap);
		if (cap > 0 && WorldAmbienceParticle.activeCount() < cap) {
			spawnWindGusts(level, minecraft.player, config, cap);
		}
		// Light rays, fireflies and pollen also need the import switch and a positive intensity.
		// Leaves, birds, butterflies, geese and wind gusts ran above without that check.
		if (!config.worldAmbienceImportEnabled || config.worldAmbienceImportIntensity <= 0.0) {
			return;
		}

		spawnDistantLightRays(level, minecraft.player, config);
		spawnLightRays(level, minecraft.player, config);
		// Fireflies run before pollen, so on a tick near the cap fireflies take the remaining room
		// first.
		if (cap > 0 && WorldAmbienceParticle.activeCount() < cap) {
			spawnFireflies(level, minecraft.player, config, cap);
			spawnPollen(level, minecraft.player, config, cap);
		}
	}

	private static void spawnDistantLightRays(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		// Distant rays need both light ray switches, the Overworld and clear weather. Any rain or
		// thunder above zero stops them.
		if (!config.worldAmbienceLightRaysEnabled
				|| !config.worldAmbienceDistantLightRaysEnabled
				|| !ShineSpawnInterop.allowsAny(ShineFeatures.DISTANT_LIGHT_RAYS)
				|| !level.dimension().equals(Level.OVERWORLD)
				|| isRainOrThunder(level)) {
			return;
		}

		// The configured cap is clamped to 0..64, and zero turns distant rays off.
		int distantCap = Mth.clamp(config.worldAmbienceDistantLightRayCap, 0, 64);
		if (distantCap <= 0 || WorldAmbienceParticle.activeDistantLightRayCount() >= distantCap) {
			return;
		}

		double density = Mth.clamp(config.worldAmbienceDistantLightRayDensity, 0.0, 50.0);
		float visibility = lightRayFactor(level, player);
		// At most one distant ray per tick, with chance density × visibility / 20. Density 5 at
		// visibility 0.8 gives 0.2. Visibility at or below 0.12, such as night or an indoor probe,
		// blocks the roll.
		if (density <= 0.0 || visibility <= 0.12F || RANDOM.nextDouble() >= (density * visibility / 20.0)) {
			return;
		}

		// Both distances are clamped to 32..768, and the maximum is raised to at least the
		// minimum.
		double minDistance = Mth.clamp(config.worldAmbienceDistantLightRayMinDistance, 32.0, 768.0);
		double maxDistance = Math.max(minDistance, Mth.clamp(config.worldAmbienceDistantLightRayMaxDistance, 32.0, 768.0));
		// Drawing r² uniformly between min² and max² spreads rays evenly over the ring's area, not
		// bunched at the inner edge. With 64..128 blocks, r² falls between 4096 and 16384.
		double radiusSquared = minDistance * minDistance
				+ (RANDOM.nextDouble() * ((maxDistance * maxDistance) - (minDistance * minDistance)));
		double radius = Math.sqrt(Math.max(0.0, radiusSquared));
		double angle = RANDOM.nextDouble() * Math.PI * 2.0;
		double x = player.getX() + Math.cos(angle) * radius;
		double z = player.getZ() + Math.sin(angle) * radius;
		// Distant rays sit at one configured world height clamped to −64..512, not at terrain
		// height.
		double y = Mth.clamp(config.worldAmbienceDistantLightRayWorldHeight, -64.0, 512.0);
		// A ray only spawns while the player's eyes are more than 2 blocks below that height, so
		// it always appears overhead.
		if (player.getEyeY() >= y - 2.0) {
			return;
		}
		if (!ShineSpawnInterop.allowsAt(ShineFeatures.DISTANT_LIGHT_RAYS, level, x, y, z)) {
			return;
		}

		// The sunlight travel direction goes in the velocity slots, so every distant ray is
		// aligned with the current sun angle.
		Vec3 rayDirection = sunlightTravelDirection(level.getOverworldClockTime());
		level.addParticle(BloomMod.WORLD_AMBIENCE_DISTANT_LIGHT_RAY_PARTICLE, x, y, z, rayDirection.x, rayDirection.y, rayDirection.z);
	}

	private static void spawnLightRays(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		if (!config.worldAmbienceLightRaysEnabled || !ShineSpawnInterop.allowsAny(ShineFeatures.NATURE_LIGHT_RAYS) || !level.dimension().equals(Level.OVERWORLD)) {
			return;
		}
		if (isRainOrThunder(level)) {
			return;
		}

		// The configured cap is clamped to 0..128, and zero turns nature light rays off.
		int lightRayCap = Mth.clamp(config.worldAmbienceLightRayCap, 0, 128);
		if (lightRayCap <= 0 || WorldAmbienceParticle.activeLightRayCount() >= lightRayCap) {
			return;
		}
		double underwaterFrequency = Mth.clamp(config.worldAmbienceLightRayUnderwaterFrequency, 0.0, 8.0);
		// Underwater mode needs the player in water, the underwater option on and a positive
		// underwater frequency. Otherwise the leaf path alone is used.
		boolean underwater = player.isInWater() && config.worldAmbienceLightRaysUnderwaterEnabled && underwaterFrequency > 0.0;

		// Underwater, the stronger of the normal probe and the water-surface probe is used, so
		// rays still show when the head is below a sunlit surface.
		float lightFactor = underwater
				? Math.max(lightRayFactor(level, player), underwaterLightRayFactor(level, player))
				: lightRayFactor(level, player);
		if (lightFactor <= 0.12F || config.worldAmbienceLightRayDensity <= 0.0) {
			return;
		}

		double frequency = underwater ? underwaterFrequency : 1.0;
		// Budgets scale with density and frequency. With density 1 above water: 4 + 6 = 10
		// attempts and at most 1 ray. Underwater with density 1.5 and frequency 2: 4 + 18 = 22
		// attempts and up to ceil(3) = 3 rays.
		int attempts = 4 + Mth.floor(config.worldAmbienceLightRayDensity * 6.0 * frequency);
		int maxPerTick = underwater
				? Math.max(1, Math.min(8, Mth.ceil(config.worldAmbienceLightRayDensity * frequency)))
				: Math.max(1, Math.min(2, Mth.ceil(config.worldAmbienceLightRayDensity)));
		// The sun direction is computed once per tick and shared by every ray in the loop.
		Vec3 rayDirection = sunlightTravelDirection(level.getOverworldClockTime());
		int spawned = 0;
		for (int attempt = 0; attempt < attempts
				&& spawned < maxPerTick
				&& WorldAmbienceParticle.activeLightRayCount() < lightRayCap; attempt++) {
			// Per-attempt chance, clamped to 0..1. Density 1, light 1 and frequency 1 give 0.065.
			double spawnChance = Mth.clamp(0.065 * config.worldAmbienceLightRayDensity * lightFactor * frequency, 0.0, 1.0);
			if (RANDOM.nextDouble() > spawnChance) {
				continue;
			}

			// The chance to try an underwater ray first is 0.72 × √frequency: 0.72 at frequency 1,
			// and about 1.02 clamped to 1 at frequency 2. When the underwater sample fails, a leaf
			// ray is tried instead.
			double underwaterChoice = Mth.clamp(0.72 * Math.sqrt(frequency), 0.0, 1.0);
			LightRayPlacement placement = underwater && RANDOM.nextDouble() < underwaterChoice
					? sampleUnderwaterLightRay(level, player, config, rayDirection)
					: null;
			if (placement == null) {
				placement = sampleLeafRay(level, player, config, rayDirection);
			}
			if (placement == null || !ShineSpawnInterop.allowsAt(ShineFeatures.NATURE_LIGHT_RAYS, level, placement.x, placement.y, placement.z)) {
				continue;
			}

			// The velocity slots carry the ray direction scaled by half its length, so one vector
			// gives the particle both its orientation and its size.
			level.addParticle(
					BloomMod.WORLD_AMBIENCE_LIGHT_RAY_PARTICLE,
					placement.x,
					placement.y,
					placement.z,
					rayDirection.x * placement.halfLength,
					rayDirection.y * placement.halfLength,
					rayDirection.z * placement.halfLength
			);
			spawned++;
		}
	}

	private static void spawnWindGusts(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, int cap) {
		// Wind gusts are limited to the Overworld. Unlike the later spawners, they do not need the
		// import switch.
		if (!config.worldAmbienceWindGustsEnabled || !ShineSpawnInterop.allowsAny(ShineFeatures.WIND_GUSTS) || !level.dimension().equals(Level.OVERWORLD)) {
			return;
		}

		if (config.worldAmbienceWindDensity <= 0.0) {
			return;
		}
		// Attempts are 1 + floor(2 × density), each passing with chance 0.018 × density. At
		// density 1 that is 3 tries at 1.8%.
		int attempts = 1 + Mth.floor(config.worldAmbienceWindDensity * 2.0);
		for (int attempt = 0; attempt < attempts && WorldAmbienceParticle.activeCount() < cap; attempt++) {
			if (RANDOM.nextDouble() > 0.018 * config.worldAmbienceWindDensity) {
				continue;
			}

			BlockPos pos = sampleWindGustAir(level, player);
			if (pos == null || !ShineSpawnInterop.allowsAt(ShineFeatures.WIND_GUSTS, level, pos)) {
				continue;
			}

			// Wind gusts always get velocity (1, 0, 0), at the center of an air block.
			level.addParticle(
					BloomMod.WORLD_AMBIENCE_WIND_GUST_PARTICLE,
					pos.getX() + 0.5,
					pos.getY() + 0.5,
					pos.getZ() + 0.5,
					1.0,
					0.0,
					0.0
			);
		}
	}

	private static void spawnFireflies(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, int cap) {
		if (!config.worldAmbienceFirefliesEnabled || !ShineSpawnInterop.allowsAny(ShineFeatures.FIREFLIES) || !level.dimension().equals(Level.OVERWORLD) || config.worldAmbienceFireflyDensity <= 0.0) {
			return;
		}

		// Visibility comes from the night curve and rain, so fireflies appear only around night.
		float visibility = fireflyVisibility(level);
		if (visibility <= 0.05F) {
			return;
		}

		// With density 1: 2 + 4 = 6 attempts, at most 1 firefly, and a chance per attempt of 0.08
		// × visibility.
		int attempts = 2 + Mth.floor(config.worldAmbienceFireflyDensity * 4.0);
		int maxPerTick = Math.max(1, Math.min(3, Mth.ceil(config.worldAmbienceFireflyDensity)));
		int spawned = 0;
		for (int attempt = 0; attempt < attempts && spawned < maxPerTick && WorldAmbienceParticle.activeCount() < cap; attempt++) {
			if (RANDOM.nextDouble() > 0.08 * config.worldAmbienceFireflyDensity * visibility) {
				continue;
			}

			BlockPos pos = sampleFireflyAir(level, player);
			if (pos == null || !ShineSpawnInterop.allowsAt(ShineFeatures.FIREFLIES, level, pos)) {
				continue;
			}

			// A random point inside the sampled air block, with y between 0.2 and 1.0 above its
			// floor.
			double x = pos.getX() + RANDOM.nextDouble();
			double y = pos.getY() + 0.2 + RANDOM.nextDouble() * 0.8;
			double z = pos.getZ() + RANDOM.nextDouble();
			level.addParticle(
					BloomMod.WORLD_AMBIENCE_FIREFLY_PARTICLE,
					x,
					y,
					z,
					0.0,
					0.0,
					0.0
			);
			// The firefly bush sound handler gets the spawn point and the shared random source, so
			// sound rolls are drawn from the same sequence.
			FireflyBushAmbientSoundHandler.maybePlayFromFireflyParticle(level, x, y, z, RANDOM);
			spawned++;
		}
	}

	private static void spawnPollen(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, int cap) {
		if (!config.worldAmbiencePollenEnabled || !ShineSpawnInterop.allowsAny(ShineFeatures.POLLEN) || !level.dimension().equals(Level.OVERWORLD)) {
			return;
		}

		float visibility = pollenVisibility(level, player);
		if (visibility <= 0.05F) {
			return;
		}

		// The profile for the player's biome gates the whole pass and drives the shared flow. Each
		// spawn also looks up the profile of its own biome.
		ExperimentalConfig.WorldAmbiencePollenProfile playerProfile = config.resolvedWorldAmbiencePollenProfile(biomeId(level, player.blockPosition()));
		if (!playerProfile.enabled) {
			return;
		}

		// Flow advances only on ticks that get past the gates above. While pollen is hidden or its
		// profile is disabled, the flow timers stand still.
		tickPollenFlow(playerProfile);
		double playerFlow = currentPollenFlow(playerProfile);
		// Air pollen needs a positive air density. Water pollen is checked separately, so a
		// profile can have only one of the two.
		if (playerProfile.density > 0.0) {
			spawnAirPollen(level, player, config, cap, visibility, playerProfile, playerFlow);
		}
		spawnWaterPollen(level, player, config, visibility, playerProfile, playerFlow);
	}

	private static void spawnAirPollen(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, int cap, float visibility, ExperimentalConfig.WorldAmbiencePollenProfile playerProfile, double playerFlow) {
			// Budgets grow with density and flow. Density 2 at flow 1 gives 2 + floor(2 × 5) = 12
			// attempts and at most ceil(2 × 1) = 2 particles, and the flow factor is clamped to
			// 0.3..3.0.
			int attempts = 2 + Mth.floor(playerProfile.density * (2.0 + playerFlow * 3.0));
			int maxPerTick = Math.max(1, Math.min(8, Mth.ceil(playerProfile.density * Mth.clamp(playerFlow, 0.3, 3.0))));
			int spawned = 0;
			for (int attempt = 0; attempt < attempts && spawned < maxPerTick && WorldAmbienceParticle.activeCount() < cap; attempt++) {
				BlockPos pos = samplePollenAir(level, player, config, playerProfile);
				if (pos == null) {
					continue;
				}

				// The position's own biome profile decides, so pollen near a biome edge follows
				// the local settings.
				ExperimentalConfig.WorldAmbiencePollenProfile spawnProfile = config.resolvedWorldAmbiencePollenProfile(biomeId(level, pos));
				if (!spawnProfile.enabled || spawnProfile.density <= 0.0) {
					continue;
				}

				double flow = currentPollenFlow(spawnProfile);
				// Chance per candidate. Density 2, flow 1, visibility 1 and randomness 0.5 give
				// 0.03 × 2 × 0.975 ≈ 0.059.
				double chance = 0.03 * spawnProfile.density * flow * visibility * (0.7 + spawnProfile.randomness * 0.55);
				if (RANDOM.nextDouble() > chance || !ShineSpawnInterop.allowsAt(ShineFeatures.POLLEN, level, pos)) {
					continue;
				}

				Vec3 direction = pollenDirection(spawnProfile);
				// The velocity carries the horizontal drift scaled by the profile speed, and the y
				// slot carries the profile randomness instead of a vertical speed.
				level.addParticle(
						BloomMod.WORLD_AMBIENCE_POLLEN_PARTICLE,
						pos.getX() + RANDOM.nextDouble(),
						pos.getY() + 0.2 + RANDOM.nextDouble() * 0.8,
						pos.getZ() + RANDOM.nextDouble(),
						direction.x * spawnProfile.speed,
						spawnProfile.randomness,
						direction.z * spawnProfile.speed
				);
				spawned++;
			}
	}

	private static void spawnWaterPollen(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, float visibility, ExperimentalConfig.WorldAmbiencePollenProfile playerProfile, double playerFlow) {
		// Water pollen needs both a positive water density and a positive alpha in the player's
		// profile.
		if (playerProfile.waterDensity <= 0.0 || playerProfile.waterAlpha <= 0.0) {
			return;
		}

		// Water pollen has its own cap, clamped to 0..8192, and its own counter.
		int waterCap = Mth.clamp(config.worldAmbienceWaterPollenCap, 0, 8192);
		if (waterCap <= 0 || WorldAmbienceParticle.activeWaterPollenCount() >= waterCap) {
			return;
		}

		// Water density 10 at flow 1 gives min(256, 2 + floor(10 × 2.8)) = 30 attempts and up to
		// min(96, ceil(10)) = 10 particles.
		double waterDensity = Mth.clamp(playerProfile.waterDensity, 0.0, 300.0);
		int attempts = Math.max(1, Math.min(256, 2 + Mth.floor(waterDensity * (1.0 + playerFlow * 1.8))));
		int maxPerTick = Math.max(1, Math.min(96, Mth.ceil(waterDensity * Mth.clamp(playerFlow, 0.35, 2.5))));
		int spawned = 0;
		for (int attempt = 0; attempt < attempts && spawned < maxPerTick && WorldAmbienceParticle.activeWaterPollenCount() < waterCap; attempt++) {
			WaterPollenPlacement placement = sampleWaterPollenSurface(level, player, config);
			if (placement == null) {
				continue;
			}

			ExperimentalConfig.WorldAmbiencePollenProfile spawnProfile = config.resolvedWorldAmbiencePollenProfile(biomeId(level, placement.pos));
			if (!spawnProfile.enabled || spawnProfile.waterDensity <= 0.0 || spawnProfile.waterAlpha <= 0.0) {
				continue;
			}

			double flow = currentPollenFlow(spawnProfile);
			// Chance per surface is clamped to 0..1. Water density 10 at flow 1, visibility 1 and
			// randomness 0 gives 0.245.
			double chance = Mth.clamp(0.035 * spawnProfile.waterDensity * flow * visibility * (0.7 + spawnProfile.randomness * 0.45), 0.0, 1.0);
			if (RANDOM.nextDouble() > chance || !ShineSpawnInterop.allowsAt(ShineFeatures.POLLEN, level, placement.pos)) {
				continue;
			}

			Vec3 direction = pollenDirection(spawnProfile);
			// Velocity is horizontal drift only; the y slot stays 0.
			level.addParticle(
					BloomMod.WORLD_AMBIENCE_WATER_POLLEN_PARTICLE,
					placement.x,
					placement.y,
					placement.z,
					direction.x * spawnProfile.speed,
					0.0,
					direction.z * spawnProfile.speed
			);
			spawned++;
		}
	}

	private static void spawnBirds(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		if (!config.worldAmbienceBirdsEnabled || !ShineSpawnInterop.allowsAny(ShineFeatures.BIRDS) || !level.dimension().equals(Level.OVERWORLD)) {
			return;
		}

		// Birds need daylight, open sky above the player and light rain; visibility at or below
		// 0.12 stops them.
		float visibility = birdVisibility(level, player);
		if (visibility <= 0.12F) {
			return;
		}

		// A negative cap counts as zero and turns birds off.
		int birdCap = Math.max(0, config.worldAmbienceBirdCap);
		if (birdCap <= 0 || WorldAmbienceParticle.activeBirdCount() >= birdCap) {
			return;
		}

		ExperimentalConfig.WorldAmbienceBirdProfile playerProfile = config.resolvedWorldAmbienceBirdProfile(biomeId(level, player.blockPosition()));
		if (!playerProfile.enabled || playerProfile.density <= 0.0) {
			return;
		}

		// The spawn rate is clamped to 0..12, and zero turns birds off.
		double spawnRate = Mth.clamp(config.worldAmbienceBirdSpawnRate, 0.0, 12.0);
		if (spawnRate <= 0.0) {
			return;
		}

		// Below this seed target the spawner is seeding, filling the area quickly. Density 3 gives
		// a target of ceil(4.5) = 5, but never more than the cap and never less than 2.
		int seedTarget = Math.min(birdCap, Math.max(2, Mth.ceil(playerProfile.density * 1.5)));
		boolean seeding = WorldAmbienceParticle.activeBirdCount() < seedTarget;
		// Seeding adds 18 attempts. Density 1 and rate 1 give 4 + 6 = 10 attempts normally, or 28
		// while seeding.
		int attempts = 4 + Mth.floor(playerProfile.density * (4.0 + spawnRate * 2.0)) + (seeding ? 18 : 0);
		int spawned = 0;
		// At rate 1 this is max(1, min(5, 2)) = 2 birds per tick normally, and max(3, min(5, 3)) =
		// 3 while seeding.
		int maxPerTick = Math.max(seeding ? 3 : 1, Math.min(5, Mth.ceil(spawnRate) + (seeding ? 2 : 1)));
		for (int attempt = 0; attempt < attempts && spawned < maxPerTick && WorldAmbienceParticle.activeBirdCount() < birdCap; attempt++) {
			// The perch search narrows its range while seeding, so the first birds appear near the
			// player.
			BirdPlacement placement = sampleBirdPerch(level, player, config, seeding);
			if (placement == null) {
				continue;
			}

			ExperimentalConfig.WorldAmbienceBirdProfile spawnProfile = config.resolvedWorldAmbienceBirdProfile(biomeId(level, placement.ground));
			if (!spawnProfile.enabled || spawnProfile.density <= 0.0) {
				continue;
			}

			// The normal chance is capped at 0.35. Seeding raises it to at least 0.8 so the seed
			// target fills within a few ticks.
			double chance = Mth.clamp(0.006 * spawnProfile.density * spawnRate * visibility, 0.0, 0.35);
			if (seeding) {
				chance = Math.max(chance, 0.8);
			}
			if (RANDOM.nextDouble() > chance) {
				continue;
			}

			// A negative family means no species fits here or another family is already close, so
			// this attempt is skipped.
			int birdFamily = chooseBirdFamilyForPlacement(level, placement, config);
			if (birdFamily < 0) {
				continue;
			}

			// One heading for the whole group; followers deviate from it slightly in
			// spawnBirdGroup.
			double groupAngle = RANDOM.nextDouble() * Math.PI * 2.0;
			int remainingThisTick = maxPerTick - spawned;
			int remainingCap = birdCap - WorldAmbienceParticle.activeBirdCount();
			// Group size is limited by both the tick budget and the cap room. With room for more
			// than one, the group has 2 plus 0..1 extra birds, or 0..2 extra while seeding, so
			// room 4 while seeding with a roll of 2 gives 4.
			int groupTarget = Math.min(remainingThisTick, remainingCap);
			if (groupTarget > 1) {
				int extra = RANDOM.nextInt(seeding ? 3 : 2);
				groupTarget = Mth.clamp(2 + extra, 2, groupTarget);
			}
			// Only birds actually added count, so refused group members leave budget for later
			// attempts.
			spawned += spawnBirdGroup(level, config, placement, groupAngle, groupTarget, birdFamily);
		}
	}

	private static int spawnBirdGroup(ClientLevel level, ExperimentalConfig config, BirdPlacement anchor, double groupAngle, int targetCount, int birdFamily) {
		if (targetCount <= 0) {
			return 0;
		}

		int spawned = 0;
		// The anchor bird is tried first. Followers are still attempted even if species or interop
		// checks refuse the anchor.
		if (spawnBirdAt(level, anchor, groupAngle, birdFamily)) {
			spawned++;
		}

		// Followers are searched within 0.55 × flock range, clamped to 6..18 blocks. A flock range
		// of 20 gives 11.
		double flockRange = Mth.clamp(config.worldAmbienceBirdFlockRange, 0.0, 80.0);
		double clusterRadius = Mth.clamp(flockRange * 0.55, 6.0, 18.0);
		double familySeparationRadius = birdFamilySeparationRadius(config);
		for (int i = 1; i < targetCount; i++) {
			BirdPlacement placement = sampleBirdPerchNear(level, config, anchor, clusterRadius);
			// The open-air search only runs when the config allows it.
			if (placement == null && config.worldAmbienceBirdOpenAirFallback) {
				placement = sampleBirdAirNear(level, config, anchor, clusterRadius);
			}
			if (placement == null) {
				continue;
			}

			ExperimentalConfig.WorldAmbienceBirdProfile profile = config.resolvedWorldAmbienceBirdProfile(biomeId(level, placement.ground));
			if (!profile.enabled || profile.density <= 0.0) {
				continue;
			}
			// Another family within the separation radius blocks this member, so different species
			// do not mix.
			if (WorldAmbienceParticle.hasOtherBirdFamilyNearby(placement.x, placement.y, placement.z, familySeparationRadius, birdFamily)) {
				continue;
			}

			// triangle(0, 0.55) keeps each follower within ±0.55 radians of the group heading.
			if (spawnBirdAt(level, placement, groupAngle + RANDOM.triangle(0.0, 0.55), birdFamily)) {
				spawned++;
			}
		}
		return spawned;
	}

	private static int chooseBirdFamilyForPlacement(ClientLevel level, BirdPlacement placement, ExperimentalConfig config) {
		// With no registered families there is nothing to choose, so −1 is returned.
		int familyCount = WorldAmbienceParticle.birdFamilyCount();
		if (familyCount <= 0) {
			return -1;
		}

		double familyRadius = birdFamilySeparationRadius(config);
		// The nearest family around the placement goes to the species chooser as a hint, so new
		// birds can join a family already nearby.
		int nearbyFamily = WorldAmbienceParticle.nearestBirdFamily(placement.x, placement.y, placement.z, familyRadius);
		int birdFamily = ShinePackManager.chooseBirdSpecies(level, placement.ground, RANDOM, nearbyFamily);
		if (birdFamily < 0) {
			return -1;
		}
		// A choice that differs from a family already within range is refused, which keeps species
		// apart even when the chooser picks something new.
		return WorldAmbienceParticle.hasOtherBirdFamilyNearby(placement.x, placement.y, placement.z, familyRadius, birdFamily) ? -1 : birdFamily;
	}

	/**
	 * 0.85 × flock range, clamped to 10..28. A flock range of 20 gives 17 blocks.
	 */
	private static double birdFamilySeparationRadius(ExperimentalConfig config) {
		double flockRange = Mth.clamp(config.worldAmbienceBirdFlockRange, 0.0, 80.0);
		return Mth.clamp(flockRange * 0.85, 10.0, 28.0);
	}

	private static boolean spawnBirdAt(ClientLevel level, BirdPlacement placement, double angle, int birdFamily) {
		// Species rules and interop are both checked at the ground block, the perch or the
		// open-air block.
		if (!ShinePackManager.birdSpeciesAllowed(birdFamily, level, placement.ground)) {
			return false;
		}
		if (!ShineSpawnInterop.allowsAt(ShineFeatures.BIRDS, level, placement.ground)) {
			return false;
		}
		// The heading goes in x and z as a unit vector, and the family index goes in the y slot.
		level.addParticle(
				BloomMod.WORLD_AMBIENCE_BIRD_PARTICLE,
				placement.x,
				placement.y,
				placement.z,
				Math.cos(angle),
				birdFamily,
				Math.sin(angle)
		);
		return true;
	}

	private static void spawnButterflies(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		// Butterflies need the Overworld and no rain or thunder at all.
		if (!config.worldAmbienceButterfliesEnabled || !ShineSpawnInterop.allowsAny(ShineFeatures.BUTTERFLIES) || !level.dimension().equals(Level.OVERWORLD)) {
			return;
		}
		if (isRainOrThunder(level)) {
			return;
		}

		// Daylight, sky light at the player and weather set visibility; at or below 0.08 stops
		// them.
		float visibility = butterflyVisibility(level, player);
		if (visibility <= 0.08F) {
			return;
		}

		int butterflyCap = Math.max(0, config.worldAmbienceButterflyCap);
		if (butterflyCap <= 0 || WorldAmbienceParticle.activeButterflyCount() >= butterflyCap) {
			return;
		}

		ExperimentalConfig.WorldAmbienceButterflyProfile playerProfile = config.resolvedWorldAmbienceButterflyProfile(biomeId(level, player.blockPosition()));
		if (!playerProfile.enabled || playerProfile.density <= 0.0) {
			return;
		}

		// The spawn rate is clamped to 0..16, and zero turns butterflies off.
		double spawnRate = Mth.clamp(config.worldAmbienceButterflySpawnRate, 0.0, 16.0);
		if (spawnRate <= 0.0) {
			return;
		}

		// Density 2 gives a seed target of ceil(3.6) = 4, limited by the cap and at least 2.
		int seedTarget = Math.min(butterflyCap, Math.max(2, Mth.ceil(playerProfile.density * 1.8)));
		boolean seeding = WorldAmbienceParticle.activeButterflyCount() < seedTarget;
		// Density 1 and rate 1 give 3 + 5 = 8 attempts, plus 16 while seeding. maxPerTick is
		// max(1, min(6, 1)) = 1 normally and max(2, min(6, 3)) = 3 while seeding.
		int attempts = 3 + Mth.floor(playerProfile.density * (3.0 + spawnRate * 2.0)) + (seeding ? 16 : 0);
		int maxPerTick = Math.max(seeding ? 2 : 1, Math.min(6, Mth.ceil(spawnRate) + (seeding ? 2 : 0)));
		int spawned = 0;
		for (int attempt = 0; attempt < attempts && spawned < maxPerTick && WorldAmbienceParticle.activeButterflyCount() < butterflyCap; attempt++) {
			ButterflyPlacement placement = sampleButterflyAir(level, player, config, seeding);
			if (placement == null) {
				continue;
			}

			ExperimentalConfig.WorldAmbienceButterflyProfile spawnProfile = config.resolvedWorldAmbienceButterflyProfile(biomeId(level, placement.pos));
			if (!spawnProfile.enabled || spawnProfile.density <= 0.0) {
				continue;
			}

			// The normal chance is capped at 0.40. Seeding raises the cap to 0.85 and the floor to
			// 0.65.
			double chance = Mth.clamp(0.010 * spawnProfile.density * spawnRate * visibility, 0.0, seeding ? 0.85 : 0.40);
			if (seeding) {
				chance = Math.max(chance, 0.65);
			}
			if (RANDOM.nextDouble() > chance || !ShineSpawnInterop.allowsAt(ShineFeatures.BUTTERFLIES, level, placement.pos)) {
				continue;
			}

			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			// A random heading in x and z, and a small vertical value within ±0.35 in the y slot.
			level.addParticle(
					BloomMod.WORLD_AMBIENCE_BUTTERFLY_PARTICLE,
					placement.x,
					placement.y,
					placement.z,
					Math.cos(angle),
					RANDOM.triangle(0.0, 0.35),
					Math.sin(angle)
			);
			spawned++;
		}
	}

	private static void spawnGooseFlocks(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		// A config change restarts the cooldown, so new flock settings show up at once instead of
		// after a long wait.
		long configVersion = ExperimentalConfigManager.version();
		if (configVersion != gooseFlockConfigVersion) {
			gooseFlockConfigVersion = configVersion;
			gooseFlockCooldownTicks = 0;
		}

		if (!config.worldAmbienceGooseFlocksEnabled || !ShineSpawnInterop.allowsAny(ShineFeatures.GEESE) || !level.dimension().equals(Level.OVERWORLD)
				|| gooseVisibility(level, player) <= 0.12F) {
			// Zeroing the cooldown while geese are disabled, out of place or out of sight (night,
			// storm, no sky) means a flock can appear as soon as they become allowed again.
			gooseFlockCooldownTicks = 0;
			return;
		}

		ExperimentalConfig.WorldAmbienceGooseFlockProfile playerProfile = config.resolvedWorldAmbienceGooseFlockProfile(biomeId(level, player.blockPosition()));
		// A biome with geese disabled also clears the cooldown, like the gate above.
		if (!playerProfile.enabled) {
			gooseFlockCooldownTicks = 0;
			return;
		}

		// The cap is clamped to 0..128. While the cap is full the cooldown is not counted down, so
		// it effectively pauses.
		int cap = Mth.clamp(config.worldAmbienceGooseFlockCap, 0, 128);
		if (cap <= 0 || WorldAmbienceParticle.activeGooseCount() >= cap) {
			return;
		}

		// One tick of cooldown is used per call while geese are allowed and below the cap.
		if (gooseFlockCooldownTicks > 0) {
			gooseFlockCooldownTicks--;
			return;
		}

		int available = cap - WorldAmbienceParticle.activeGooseCount();
		int minCount = Mth.clamp(config.worldAmbienceGooseFlockMinCount, 1, 16);
		int maxCount = Mth.clamp(config.worldAmbienceGooseFlockMaxCount, minCount, 16);
		// Uniform count from min to max inclusive: with 3..7 that is 3 + nextInt(5). The max is
		// clamped to at least the min, so the bound is never zero.
		int targetCount = minCount + RANDOM.nextInt(Math.max(1, maxCount - minCount + 1));
		int count = Math.min(available, targetCount);
		if (count <= 0) {
			return;
		}

		// The cooldown restarts after each attempt, even if interop refused every goose in the
		// flock.
		spawnGooseFlock(level, player, config, count);
		gooseFlockCooldownTicks = nextGooseFlockCooldown(config);
	}

	private static void spawnGooseFlock(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, int count) {
		// Route distance, altitude and spread are clamped to 32..320, 12..180 and 1..24.
		double routeDistance = Mth.clamp(config.worldAmbienceGooseFlockRouteDistance, 32.0, 320.0);
		double altitude = Mth.clamp(config.worldAmbienceGooseFlockAltitude, 12.0, 180.0);
		double spread = Mth.clamp(config.worldAmbienceGooseFlockSpread, 1.0, 24.0);
		Vec3 look = player.getLookAngle();
		double lookX = look.x;
		double lookZ = look.z;
		// Only the horizontal part of the look vector is used. Looking straight up or down leaves
		// almost no length, so a random heading is used instead.
		double lookLength = Math.sqrt(lookX * lookX + lookZ * lookZ);
		if (lookLength > 0.0001) {
			lookX /= lookLength;
			lookZ /= lookLength;
		} else {
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			lookX = Math.cos(angle);
			lookZ = Math.sin(angle);
		}

		// Travel runs perpendicular to the view, randomly left or right, so the flock crosses the
		// screen instead of flying toward or away from the player.
		double travelSign = RANDOM.nextBoolean() ? 1.0 : -1.0;
		double directionX = -lookZ * travelSign;
		double directionZ = lookX * travelSign;
		double sideX = -directionZ;
		double sideZ = directionX;
		// The start point is pushed ahead of the player by viewOffset and back along the route by
		// approachDistance, so the flock flies into view. Route distance 100 gives 18 blocks of
		// approach, an 8-block view offset and up to 4 blocks of sideways jitter.
		double approachDistance = Mth.clamp(routeDistance * 0.18, 14.0, 30.0);
		double viewOffset = Mth.clamp(routeDistance * 0.08, 8.0, 22.0);
		double routeJitter = Math.min(8.0, routeDistance * 0.04);
		double startCenterX = player.getX() + lookX * viewOffset - directionX * approachDistance + sideX * RANDOM.triangle(0.0, routeJitter);
		double startCenterZ = player.getZ() + lookZ * viewOffset - directionZ * approachDistance + sideZ * RANDOM.triangle(0.0, routeJitter);
		// Flight height is kept at least 16 blocks above the world floor and 6 below the ceiling.
		double startY = Mth.clamp(player.getY() + altitude + RANDOM.triangle(0.0, 4.0), level.getMinY() + 16.0, level.getMaxY() - 6.0);
		double soundX = 0.0;
		double soundY = 0.0;
		double soundZ = 0.0;
		int soundCount = 0;

		for (int i = 0; i < count; i++) {
			// V formation: index 0 is the leader at rank 0. Odd indices go left and even indices
			// go right, pairing into ranks, so 1 and 2 form rank 1 and 3 and 4 form rank 2.
			int rank = i == 0 ? 0 : (i + 1) / 2;
			double sideSign = i == 0 ? 0.0 : (i % 2 == 1 ? -1.0 : 1.0);
			// Each rank sits 0.96 × spread behind and 0.58 × spread to the side, plus small
			// jitter. Spread 4 puts rank 2 about 7.7 blocks back and 4.6 blocks out.
			double backOffset = rank * spread * 0.96 + RANDOM.triangle(0.0, spread * 0.08);
			double sideOffset = sideSign * rank * spread * 0.58 + RANDOM.triangle(0.0, spread * 0.05);
			double x = startCenterX - directionX * backOffset + sideX * sideOffset;
			double z = startCenterZ - directionZ * backOffset + sideZ * sideOffset;
			double y = startY + RANDOM.triangle(0.0, 0.75);
			if (!ShineSpawnInterop.allowsAt(ShineFeatures.GEESE, level, x, y, z)) {
				continue;
			}

			// Only geese that pass interop count toward the sound position, so the sound centers
			// on the visible flock.
			soundX += x;
			soundY += y;
			soundZ += z;
			soundCount++;
			// Always-visible particles with the force flag, so distant geese are not culled. The y
			// slot gets a random 0..19 value per goose.
			level.addAlwaysVisibleParticle(
					BloomMod.WORLD_AMBIENCE_GOOSE_PARTICLE,
					true,
					x,
					y,
					z,
					directionX,
					RANDOM.nextDouble() * 19.0,
					directionZ
			);
		}
		if (soundCount > 0) {
			// The flock sound plays at the average position of the placed geese, with the travel
			// direction.
			GooseFlockSoundController.maybePlay(
					config,
					soundX / soundCount,
					soundY / soundCount,
					soundZ / soundCount,
					directionX,
					directionZ
			);
		}
	}

	private static int nextGooseFlockCooldown(ExperimentalConfig config) {
		// Seconds are clamped to 5..1800 and turned into ticks at 20 per second. 60..120 seconds
		// gives 1200..2400 ticks, and the result is at least 1.
		double minSeconds = Mth.clamp(config.worldAmbienceGooseFlockMinSeconds, 5.0, 1800.0);
		double maxSeconds = Mth.clamp(config.worldAmbienceGooseFlockMaxSeconds, minSeconds, 1800.0);
		double seconds = minSeconds + RANDOM.nextDouble() * Math.max(0.0, maxSeconds - minSeconds);
		return Math.max(1, Mth.floor(seconds * 20.0));
	}

	private static void spawnLeaves(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		// The wind state advances before any gate, so calm and fast spells keep switching while
		// passive leaves are off and other effects read the current state.
		tickLeafWindState(config);
		if (!config.passiveLeavesEnabled
				|| !ShineSpawnInterop.allowsAny(ShineFeatures.PASSIVE_LEAVES)
				|| !level.dimension().equals(Level.OVERWORLD)
				|| config.passiveLeavesDensity <= 0.0) {
			return;
		}
		// Passive leaves only fall within the configured time-of-day window.
		if (!isPassiveLeafActiveTime(level, config)) {
			return;
		}

		// A negative cap counts as zero and turns passive leaves off.
		int cap = Math.max(0, config.passiveLeavesParticleCap);
		if (cap <= 0 || WorldAmbienceParticle.activeLeafCount() >= cap) {
			return;
		}

		// Density 1 gives 4 + 5 = 9 attempts and at most 1 leaf per tick.
		int attempts = 4 + Mth.floor(config.passiveLeavesDensity * 5.0);
		int maxPerTick = Math.max(1, Math.min(3, Mth.ceil(config.passiveLeavesDensity)));
		// Rain raises the chance by up to 35%: density 1 in full rain gives 0.05 × 1.35 = 0.0675.
		double rainBoost = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F) * 0.35;
		double chance = 0.05 * config.passiveLeavesDensity * (1.0 + rainBoost);
		Vec3 windDirection = leafWindDirection(config);
		int spawned = 0;
		for (int attempt = 0; attempt < attempts && spawned < maxPerTick && WorldAmbienceParticle.activeLeafCount() < cap; attempt++) {
			if (RANDOM.nextDouble() > chance) {
				continue;
			}

			LeafPlacement placement = sampleLeafParticle(level, player, config);
			if (placement == null || !ShineSpawnInterop.allowsAt(ShineFeatures.PASSIVE_LEAVES, level, placement.x, placement.y, placement.z)) {
				continue;
			}
			// The shared unit wind direction goes in x and z, and the packed leaf color goes in
			// the y slot.
			level.addParticle(placement.passiveParticleType, placement.x, placement.y, placement.z, windDirection.x, placement.color, windDirection.z);
			spawned++;
		}
	}

	private static void spawnLeafGustBursts(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		if (!config.leafGustBurstsEnabled
				|| !ShineSpawnInterop.allowsAny(ShineFeatures.LEAF_GUSTS)
				|| !level.dimension().equals(Level.OVERWORLD)
				|| config.leafGustBurstDensity <= 0.0) {
			// Turning bursts off drops a burst in progress immediately. The cooldown is kept.
			activeLeafBurst = null;
			return;
		}
		// Leaving the time window also drops a running burst.
		if (!isLeafGustBurstActiveTime(level, config)) {
			activeLeafBurst = null;
			return;
		}

		int leafCap = Math.max(0, config.leafGustBurstParticleCap);
		if (leafCap <= 0 || WorldAmbienceParticle.activeLeafCount() >= leafCap) {
			// A cap of zero drops the burst. A cap that is merely full keeps it waiting until
			// leaves expire.
			if (leafCap <= 0) {
				activeLeafBurst = null;
			}
			return;
		}
		// While a burst plays, the cooldown keeps counting down, so emitting time counts toward
		// the gap before the next burst.
		if (activeLeafBurst != null) {
			emitLeafBurstTick(level, config, leafCap);
			if (leafBurstCooldownTicks > 0) {
				leafBurstCooldownTicks--;
			}
			return;
		}
		if (leafBurstCooldownTicks > 0) {
			leafBurstCooldownTicks--;
			return;
		}
		// The cooldown is set before the density roll. A failed roll shortens it to 12..33 ticks
		// for a quick retry instead of a full wait.
		leafBurstCooldownTicks = nextLeafBurstCooldown(config);
		if (RANDOM.nextDouble() > Mth.clamp(config.leafGustBurstDensity, 0.0, 1.0)) {
			leafBurstCooldownTicks = Math.min(leafBurstCooldownTicks, 12 + RANDOM.nextInt(22));
			return;
		}

		Vec3 windDirection = leafGustBurstDirection(config);
		// 72 attempts with radius exponent 1.65 favor leaves close to the player, and the face
		// search prefers faces pointing downwind.
		LeafPlacement origin = sampleLeafParticle(level, player, config.leafGustBurstSpawnRange, 72, 1.65, windDirection);
		if (origin == null) {
			// No suitable leaf block or an interop refusal also shortens the wait, to 16..39
			// ticks.
			leafBurstCooldownTicks = Math.min(leafBurstCooldownTicks, 16 + RANDOM.nextInt(24));
			return;
		}
		if (!ShineSpawnInterop.allowsAt(ShineFeatures.LEAF_GUSTS, level, origin.x, origin.y, origin.z)) {
			leafBurstCooldownTicks = Math.min(leafBurstCooldownTicks, 16 + RANDOM.nextInt(24));
			return;
		}

		// Horizontal perpendicular to the wind, used for lateral spread across the burst line.
		Vec3 sideDirection = new Vec3(-windDirection.z, 0.0, windDirection.x);
		double speed = Mth.clamp(config.leafGustBurstSpeed, 0.0, 18.0);
		double straightness = Mth.clamp(config.leafGustBurstStraightness, 0.0, 1.0);
		// Looseness widens the line, the vertical spread and the heading jitter in
		// spawnLeafBurstParticle and the wind streaks.
		double loose = 1.0 - straightness;
		int remainingLeaves = Math.max(0, leafCap - WorldAmbienceParticle.activeLeafCount());
		// Leaf count is the configured count × density × a random 0.78..1.22, clamped to the cap
		// room. 40 leaves at density 0.5 gives about 16..24.
		int leafCount = Mth.clamp((int) Math.round(config.leafGustBurstLeafCount
				* config.leafGustBurstDensity
				* (0.78 + RANDOM.nextDouble() * 0.44)), 0, remainingLeaves);
		if (leafCount <= 0) {
			return;
		}

		int configuredDurationTicks = Mth.clamp(config.leafGustBurstEmitTicks, 1, 40);
		int durationTicks = Mth.clamp(Mth.ceil(configuredDurationTicks * LEAF_BURST_REVEAL_DURATION_SCALE), 1, 40);
		double lineLength = Mth.clamp(config.leafGustBurstLineLength, 4.0, 64.0);
		// Streaks are off unless enabled, and are clamped to 0..16 per burst.
		int streakCount = config.leafGustBurstWindStreaksEnabled ? Mth.clamp(config.leafGustBurstWindStreakCount, 0, 16) : 0;
		activeLeafBurst = new LeafBurst(origin, windDirection, sideDirection, speed, straightness, loose, lineLength, durationTicks, leafCount, streakCount);
		// The first portion goes out on the tick the burst starts.
		emitLeafBurstTick(level, config, leafCap);
	}

	private static void emitLeafBurstTick(ClientLevel level, ExperimentalConfig config, int leafCap) {
		LeafBurst burst = activeLeafBurst;
		if (burst == null) {
			return;
		}
		// Reaching the leaf cap mid-burst ends it; leaves not yet emitted are dropped.
		if (WorldAmbienceParticle.activeLeafCount() >= leafCap) {
			activeLeafBurst = null;
			return;
		}

		// Remaining leaves are spread evenly over the remaining ticks, at least one per tick. 20
		// leaves over 16 ticks at age 0 gives ceil(1.25) = 2.
		int ticksRemaining = Math.max(1, burst.durationTicks - burst.ageTicks);
		int leavesThisTick = Math.max(1, Mth.ceil((double) burst.leavesRemaining / (double) ticksRemaining));
		leavesThisTick = Math.min(leavesThisTick, Math.max(0, leafCap - WorldAmbienceParticle.activeLeafCount()));
		// The counters advance even when all four placement tries fail, so a blocked line shortens
		// the burst instead of stalling it.
		for (int i = 0; i < leavesThisTick && burst.leavesRemaining > 0; i++) {
			spawnLeafBurstParticle(level, burst);
			burst.leavesRemaining--;
			burst.leavesEmitted++;
		}
		emitLeafBurstWindStreak(level, config, burst);
		burst.ageTicks++;
		// The burst ends when no leaves remain or 3 ticks after its duration, whichever comes
		// first.
		if (burst.leavesRemaining <= 0 || burst.ageTicks > burst.durationTicks + 3) {
			activeLeafBurst = null;
		}
	}

	private static void spawnFallingLeaves(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		// The Overworld uses tree leaves, and the End uses only chorus flowers.
		boolean overworld = level.dimension().equals(Level.OVERWORLD);
		boolean end = level.dimension().equals(Level.END);
		if (!config.fallingLeavesEnabled
				|| !ShineSpawnInterop.allowsAny(ShineFeatures.FALLING_LEAVES)
				|| (!overworld && !end)
				|| config.fallingLeavesDensity <= 0.0) {
			return;
		}

		// Density is clamped to 0..20 before weather scaling.
		double density = Mth.clamp(config.fallingLeavesDensity, 0.0, 20.0);
		// Rain or thunder blends the weather multiplier in. A multiplier of 3 at half rain gives
		// lerp(0.5, 1, 3) = 2.
		double weatherDensityScale = weatherScale(level, config.fallingLeavesWeatherDensityMultiplier, 0.0, 100.0);
		int baseCap = Mth.clamp(config.fallingLeavesParticleCap, 0, 4096);
		// The weather scale is clamped to at least 1 for the cap, so storms can only raise it. A
		// base cap of 200 at scale 2 allows 400, up to 4096.
		int cap = weatherScaledFallingLeafCap(baseCap, weatherDensityScale);
		if (cap <= 0 || WorldAmbienceParticle.activeFallingLeafCount() >= cap) {
			return;
		}

		// Density 2 in clear weather gives chance 0.036. maxPerTick 3 bounds the attempts to
		// 12..48, so 10 + 16 = 26 are used.
		double effectiveDensity = density * weatherDensityScale;
		double chance = Mth.clamp(0.018 * effectiveDensity, 0.0, 1.0);
		int baseMaxPerTick = Mth.clamp(config.fallingLeavesMaxPerTick, 1, 12);
		int maxPerTick = weatherScaledFallingLeafMaxPerTick(baseMaxPerTick, weatherDensityScale);
		int minimumAttempts = Math.min(768, maxPerTick * 4);
		int maximumAttempts = Math.max(minimumAttempts, Math.min(768, maxPerTick * 16));
		int attempts = Mth.clamp(10 + Mth.floor(effectiveDensity * 8.0), minimumAttempts, maximumAttempts);
		double stormWeather = fallingWeatherAmount(level);
		// Storm styles need the swirl option and more than 1% rain or thunder.
		boolean stormMotionAvailable = config.fallingLeavesStormSwirlEnabled && stormWeather > 0.01;
		double stormStrength = Mth.clamp(config.fallingLeavesStormSwirlStrength, 0.0, 2.0);
		int spawned = 0;
		for (int attempt = 0; attempt < attempts && spawned < maxPerTick && WorldAmbienceParticle.activeFallingLeafCount() < cap; attempt++) {
			if (RANDOM.nextDouble() > chance) {
				continue;
			}

			LeafPlacement placement = sampleFallingLeafParticle(level, player, config);
			if (placement == null || !ShineSpawnInterop.allowsAt(ShineFeatures.FALLING_LEAVES, level, placement.x, placement.y, placement.z)) {
				continue;
			}
			Vec3 windDirection = fallingLeafWindDirection(config, placement.fallingParticleType);
			// During storms some regular leaves take the loose style: a heading turned by up to
			// ±90° and the loose speed magnitude.
			boolean looseStyle = stormMotionAvailable && useLooseFallingLeafStormStyle(config);
			double speed = 1.0;
			if (looseStyle) {
				windDirection = rotateFlat(windDirection, randomCentered(Math.PI));
				speed = FALLING_LEAF_STORM_LOOSE_MARKER + stormStrength * 2.0;
			}
			level.addParticle(placement.fallingParticleType, placement.x, placement.y, placement.z, windDirection.x * speed, placement.color, windDirection.z * speed);
			spawned++;
		}

		// Storm swirls run after the regular leaves and share the same weather-scaled cap.
		spawnFallingLeafStormSwirls(level, player, config, cap);
	}

	private static void spawnFallingLeafStormSwirls(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, int cap) {
		// Swirls are only skipped here when the option is off or the cap is zero or full.
		if (!config.fallingLeavesStormSwirlEnabled || cap <= 0 || WorldAmbienceParticle.activeFallingLeafCount() >= cap) {
			return;
		}

		double weather = fallingWeatherAmount(level);
		if (weather <= 0.01) {
			return;
		}
		// Swirl density is clamped to 0..20 and scaled by the weather amount.
		double density = Mth.clamp(config.fallingLeavesStormSwirlDensity, 0.0, 20.0) * weather;
		if (density <= 0.0) {
			return;
		}

		double strength = Mth.clamp(config.fallingLeavesStormSwirlStrength, 0.0, 2.0);
		int remaining = Math.max(0, cap - WorldAmbienceParticle.activeFallingLeafCount());
		// Density 5 in full storm gives up to ceil(9) = 9 swirls, chance 0.2, and clamp(58, 18,
		// 108) = 58 attempts. The per-tick limit is also held to the cap room.
		int maxPerTick = Math.min(remaining, Mth.clamp(Mth.ceil(1.0 + density * 1.6), 1, 48));
		double chance = Mth.clamp(0.04 * density, 0.0, 0.82);
		int attempts = Mth.clamp(8 + Mth.floor(density * 10.0), maxPerTick * 2, maxPerTick * 12);
		int spawned = 0;
		for (int attempt = 0; attempt < attempts && spawned < maxPerTick && WorldAmbienceParticle.activeFallingLeafCount() < cap; attempt++) {
			if (RANDOM.nextDouble() > chance) {
				continue;
			}

			LeafPlacement placement = sampleFallingLeafStormParticle(level, player, config);
			if (placement == null) {
				continue;
			}

			// The style is rolled per leaf, so style 2 mixes loose and swirl leaves in one tick.
			boolean looseStyle = useLooseFallingLeafStormStyle(config);
			double spawnX = placement.x;
			double spawnY = placement.y;
			double spawnZ = placement.z;
			if (looseStyle) {
				double spread = Mth.clamp(config.fallingLeavesStormLooseSpawnSpread, 0.0, 12.0);
				if (spread > 0.0) {
					// Loose leaves scatter horizontally within the configured spread and
					// vertically within ±0.16 × spread. The offset point must still be air, leaves
					// or replaceable with no fluid.
					double radius = Math.pow(RANDOM.nextDouble(), 0.62) * spread;
					double angle = RANDOM.nextDouble() * Math.PI * 2.0;
					spawnX += Math.cos(angle) * radius;
					spawnZ += Math.sin(angle) * radius;
					spawnY += randomCentered(spread * 0.32);
					if (!canLeafBurstOccupy(level, spawnX, spawnY, spawnZ)) {
						continue;
					}
				}
			}
			if (!ShineSpawnInterop.allowsAt(ShineFeatures.FALLING_LEAVES, level, spawnX, spawnY, spawnZ)) {
				continue;
			}

			Vec3 windDirection = fallingLeafWindDirection(config, placement.fallingParticleType);
			// Loose leaves turn by up to ±90°, and swirl leaves by up to ±(0.275 + 0.1 × strength)
			// radians.
			windDirection = rotateFlat(windDirection, looseStyle ? randomCentered(Math.PI) : randomCentered(0.55 + strength * 0.2));
			double markerSpeed = (looseStyle ? FALLING_LEAF_STORM_LOOSE_MARKER : FALLING_LEAF_STORM_SWIRL_MARKER) + strength * 2.0;
			level.addParticle(placement.fallingParticleType, spawnX, spawnY, spawnZ, windDirection.x * markerSpeed, placement.color, windDirection.z * markerSpeed);
			spawned++;
		}
	}

	private static boolean useLooseFallingLeafStormStyle(ExperimentalConfig config) {
		// Style 0, or anything clamped down to it, never uses loose. Style 1 always does, and
		// style 2 does with chance 0.58 per call.
		int style = Mth.clamp(config.fallingLeavesStormStyle, 0, 2);
		if (style == 1) {
			return true;
		}
		if (style == 2) {
			return RANDOM.nextDouble() < 0.58;
		}
		return false;
	}

	private static int weatherScaledFallingLeafCap(int baseCap, double weatherDensityScale) {
		if (baseCap <= 0) {
			return 0;
		}
		// Negative scales become 0 and then the floor of 1, so the cap never shrinks below its
		// base.
		double capScale = Mth.clamp(Math.max(0.0, weatherDensityScale), 1.0, 48.0);
		return Mth.clamp(Mth.ceil(baseCap * capScale), 0, 4096);
	}

	private static int weatherScaledFallingLeafMaxPerTick(int baseMaxPerTick, double weatherDensityScale) {
		// Unlike the cap, the per-tick rate can shrink in weather. A scale of 0 becomes 0.25, so a
		// base of 4 drops to 1. The result stays within 1..192.
		double spawnScale = Mth.clamp(weatherDensityScale, 0.25, 48.0);
		return Mth.clamp(Mth.ceil(baseMaxPerTick * spawnScale), 1, 192);
	}

	private static double weatherScale(ClientLevel level, double multiplier, double min, double max) {
		// With no rain or thunder the scale is exactly 1.0, whatever the multiplier.
		double weather = fallingWeatherAmount(level);
		return Mth.lerp(weather, 1.0, Mth.clamp(multiplier, min, max));
	}

	private static double fallingWeatherAmount(ClientLevel level) {
		// The stronger of rain and thunder, each clamped to 0..1.
		return Math.max(Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F), Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F));
	}

	private static void spawnLeafBurstParticle(ClientLevel level, LeafBurst burst) {
		// Up to four tries per leaf, each with a fresh position along the line. If all four are
		// blocked, no leaf is made.
		for (int attempt = 0; attempt < 4; attempt++) {
			// Position along the line follows emission order, so leaves fill the line from its
			// downwind end back toward the origin.
			double progress = burst.frontToBackProgress(RANDOM.nextDouble());
			// Jitter along the line is tied to leaf spacing and clamped to 0.16..0.42. A 20-block
			// line with 30 leaves gives 20 / 30 × 0.35 ≈ 0.23.
			double alongJitter = Mth.clamp(burst.lineLength / Math.max(10.0, burst.totalLeaves) * 0.35, 0.16, 0.42);
			double along = progress * burst.lineLength + randomCentered(alongJitter);
			// Width runs from 0.42 for a straight burst to 2.62 for a fully loose one, and
			// vertical spread from 0.35 to 1.95.
			double lineWidth = 0.42 + burst.loose * 2.2;
			double verticalSpread = 0.35 + burst.loose * 1.6;
			double lateral = randomCentered(lineWidth);
			double vertical = randomCentered(verticalSpread);
			double x = burst.origin.x + burst.windDirection.x * along + burst.sideDirection.x * lateral;
			double y = burst.origin.y + 0.85 + vertical;
			double z = burst.origin.z + burst.windDirection.z * along + burst.sideDirection.z * lateral;
			if (!canLeafBurstOccupy(level, x, y, z) || !ShineSpawnInterop.allowsAt(ShineFeatures.LEAF_GUSTS, level, x, y, z)) {
				continue;
			}
			// Heading jitter grows with looseness: 0.012 for a straight burst and 0.082 for a
			// loose one, times the speed.
			double directionJitter = 0.07 * burst.loose + 0.012;
			double velocityX = burst.windDirection.x * burst.speed + burst.sideDirection.x * randomCentered(burst.speed * directionJitter);
			double velocityZ = burst.windDirection.z * burst.speed + burst.sideDirection.z * randomCentered(burst.speed * directionJitter);
			// Velocity is wind speed plus lateral jitter, and the burst origin's packed color goes
			// in the y slot.
			level.addParticle(BloomMod.WORLD_AMBIENCE_LEAF_GUST_PARTICLE, x, y, z, velocityX, burst.origin.color, velocityZ);
			return;
		}
	}

	private static void emitLeafBurstWindStreak(ClientLevel level, ExperimentalConfig config, LeafBurst burst) {
		if (burst.streaksRemaining <= 0) {
			return;
		}
		// The larger of the gust-burst cap and the import cap applies, checked against the total
		// particle count.
		int particleCap = Math.max(Math.max(0, config.leafGustBurstParticleCap), Math.max(0, config.worldAmbienceImportParticleCap));
		if (WorldAmbienceParticle.activeCount() >= particleCap) {
			return;
		}

		// Streaks follow burst age, not leaf count, so they move from the downwind end back toward
		// the origin over the burst's duration.
		double progress = burst.frontToBackAgeProgress();
		double along = progress * burst.lineLength + randomCentered(1.0);
		double lateral = randomCentered(0.85 + burst.loose * 2.6);
		double vertical = randomCentered(0.65 + burst.loose * 2.0);
		double x = burst.origin.x + burst.windDirection.x * along + burst.sideDirection.x * lateral;
		double y = burst.origin.y + 1.2 + vertical;
		double z = burst.origin.z + burst.windDirection.z * along + burst.sideDirection.z * lateral;
		// Only positions at or above the surface heightmap count as outdoor. A failed placement
		// still uses up one streak, so each burst makes at most its configured number of tries.
		if (!canLeafBurstOccupy(level, x, y, z) || !isOutdoorWindPosition(level, Mth.floor(x), Mth.floor(y), Mth.floor(z))) {
			burst.streaksRemaining--;
			return;
		}
		if (!ShineSpawnInterop.allowsAt(ShineFeatures.LEAF_GUSTS, level, x, y, z)) {
			burst.streaksRemaining--;
			return;
		}
		// Streak speed is 0.9 × burst speed but at least 1.35, with a small vertical value in the
		// y slot.
		level.addParticle(
				BloomMod.WORLD_AMBIENCE_WIND_GUST_PARTICLE,
				x,
				y,
				z,
				burst.windDirection.x * Math.max(1.35, burst.speed * 0.9),
				randomCentered(0.1),
				burst.windDirection.z * Math.max(1.35, burst.speed * 0.9)
		);
		burst.streaksRemaining--;
	}

	private static boolean canLeafBurstOccupy(ClientLevel level, double x, double y, double z) {
		BlockState state = level.getBlockState(BlockPos.containing(x, y, z));
		// No fluid, and either air, leaves or a replaceable block, so burst leaves can pass
		// through foliage and tall plants but not solid blocks or water.
		return state.getFluidState().isEmpty() && (state.isAir() || state.is(BlockTags.LEAVES) || state.canBeReplaced());
	}

	private static LightRayPlacement sampleLeafRay(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, Vec3 rayDirection) {
		// The range is used as configured here; underwater rays clamp it to 8..96.
		double range = config.worldAmbienceImportSpawnRange;
		for (int attempt = 0; attempt < 32; attempt++) {
			// The square root of a uniform draw spreads samples evenly over the disk's area.
			double radius = Math.sqrt(RANDOM.nextDouble()) * range;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			// Heights run from 5 below to 17 above the player, inside the world limits.
			int y = Mth.clamp(
					Mth.floor(player.getY() - 5.0 + RANDOM.nextDouble() * 22.0),
					level.getMinY() + 1,
					level.getMaxY() - 2
			);
			BlockPos pos = new BlockPos(x, y, z);
			BlockState state = level.getBlockState(pos);
			// Only leaf blocks with sky light of at least 11 above them can start a ray.
			if (!state.is(BlockTags.LEAVES) || !hasLeafSunlight(level, pos)) {
				continue;
			}
			LightRayPlacement placement = traceLeafRay(level, pos, rayDirection, config);
			if (placement != null) {
				return placement;
			}
		}
		return null;
	}

	private static LightRayPlacement traceLeafRay(ClientLevel level, BlockPos leafPos, Vec3 rayDirection, ExperimentalConfig config) {
		Vec3 direction = rayDirection.normalize();
		Vec3 leafCenter = Vec3.atCenterOf(leafPos);
		Vec3 start = null;
		// Steps out from the leaf center in 0.30 increments and takes the first air sample as the
		// start. With no air within about 2.45 blocks, the ray is rejected.
		for (double distance = 0.65; distance <= 2.45; distance += 0.30) {
			Vec3 candidate = leafCenter.add(direction.scale(distance));
			if (isRayAir(level, BlockPos.containing(candidate))) {
				start = candidate;
				break;
			}
		}
		if (start == null) {
			return null;
		}

		// Maximum length is size × 2.25 × the length multiplier, clamped to 2..54. Size 8 at
		// multiplier 1 allows 18 blocks.
		double lengthMultiplier = Mth.clamp(config.worldAmbienceLightRayLength, 0.25, 3.0);
		double maxLength = Mth.clamp(config.worldAmbienceLightRaySize * 2.25 * lengthMultiplier, 2.0, 54.0);
		double endDistance = 0.0;
		// Marches in 0.75 steps until a non-air block; endDistance keeps the last clear step.
		for (double distance = 0.75; distance <= maxLength; distance += 0.75) {
			Vec3 sample = start.add(direction.scale(distance));
			if (!isRayAir(level, BlockPos.containing(sample))) {
				break;
			}
			endDistance = distance;
		}
		// Rays shorter than min(2.5, 0.65 × max) are rejected. With an 18-block maximum, 2.5
		// blocks of clear air is enough.
		if (endDistance < Math.min(2.5, maxLength * 0.65)) {
			return null;
		}

		double halfLength = endDistance * 0.5;
		Vec3 center = start.add(direction.scale(halfLength));
		double xOffset = Mth.clamp(config.worldAmbienceLightRayXOffset, -16.0, 16.0);
		double yOffset = Mth.clamp(config.worldAmbienceLightRayYOffset, -16.0, 16.0);
		// The x offset moves the center along the ray direction, not along the world x axis. The y
		// offset moves it straight up or down.
		center = center.add(direction.scale(xOffset)).add(0.0, yOffset, 0.0);
		return new LightRayPlacement(center.x, center.y, center.z, halfLength);
	}

	private static LightRayPlacement sampleUnderwaterLightRay(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, Vec3 rayDirection) {
		Vec3 direction = rayDirection.normalize();
		// Rays need a sun direction falling by at least 0.08 in y. Near sunrise, sunset or at
		// night there are no underwater rays.
		if (direction.y > -0.08) {
			return null;
		}

		double range = Mth.clamp(config.worldAmbienceImportSpawnRange, 8.0, 96.0);
		double playerY = player.getEyeY();
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (int attempt = 0; attempt < 30; attempt++) {
			double radius = Math.sqrt(RANDOM.nextDouble()) * range;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			BlockPos surface = findNearbyWaterSurface(level, x, z, playerY);
			if (surface == null) {
				continue;
			}
			mutable.set(surface.getX(), surface.getY() + 1, surface.getZ());
			// The air just above the surface must have sky light of at least 11.
			if (level.getBrightness(LightLayer.SKY, mutable) < 11) {
				continue;
			}

			BlockState surfaceState = level.getBlockState(surface);
			// The top of the surface water comes from the fluid height, and the ray starts 0.10
			// below it, inset 0.18 from the block edges.
			double surfaceY = surface.getY() + surfaceState.getFluidState().getHeight(level, surface);
			Vec3 start = new Vec3(
					surface.getX() + 0.18 + RANDOM.nextDouble() * 0.64,
					surfaceY - 0.10,
					surface.getZ() + 0.18 + RANDOM.nextDouble() * 0.64
			);
			LightRayPlacement placement = traceUnderwaterRay(level, start, direction, config);
			if (placement != null) {
				return placement;
			}
		}
		return null;
	}

	private static BlockPos findNearbyWaterSurface(ClientLevel level, int x, int z, double playerY) {
		// The column is scanned from 36 above to 12 below the given height, kept within the world.
		int maxY = Mth.clamp(Mth.floor(playerY + 36.0), level.getMinY() + 1, level.getMaxY() - 2);
		int minY = Mth.clamp(Mth.floor(playerY - 12.0), level.getMinY() + 1, level.getMaxY() - 2);
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, maxY, z);
		for (int y = maxY; y >= minY; y--) {
			mutable.set(x, y, z);
			BlockState state = level.getBlockState(mutable);
			// The first water block from the top with open, non-water space above it is the
			// surface. This is the highest surface in the scanned range.
			if (!state.getFluidState().is(FluidTags.WATER)) {
				continue;
			}
			BlockState above = level.getBlockState(mutable.above());
			if (!above.getFluidState().is(FluidTags.WATER) && (above.isAir() || above.canBeReplaced())) {
				return mutable.immutable();
			}
		}
		return null;
	}

	private static LightRayPlacement traceUnderwaterRay(ClientLevel level, Vec3 start, Vec3 direction, ExperimentalConfig config) {
		double lengthMultiplier = Mth.clamp(config.worldAmbienceLightRayLength, 0.25, 3.0);
		double maxLength = Mth.clamp(config.worldAmbienceLightRaySize * 2.65 * lengthMultiplier, 3.0, 60.0);
		double endDistance = 0.0;
		// Marches in 0.5 steps while the sample stays in water.
		for (double distance = 0.50; distance <= maxLength; distance += 0.50) {
			Vec3 sample = start.add(direction.scale(distance));
			if (!isRayWater(level, BlockPos.containing(sample))) {
				break;
			}
			endDistance = distance;
		}
		// Underwater rays must reach min(3, 0.45 × max), where max is size × 2.65 × the length
		// multiplier, clamped to 3..60.
		if (endDistance < Math.min(3.0, maxLength * 0.45)) {
			return null;
		}

		double halfLength = endDistance * 0.5;
		Vec3 center = start.add(direction.scale(halfLength));
		return new LightRayPlacement(center.x, center.y, center.z, halfLength);
	}

	/**
	 * Passive leaves use their own range and 28 attempts.
	 */
	private static LeafPlacement sampleLeafParticle(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		return sampleLeafParticle(level, player, config.passiveLeavesSpawnRange, 28);
	}

	private static LeafPlacement sampleLeafParticle(ClientLevel level, net.minecraft.client.player.LocalPlayer player, double range, int attempts) {
		// A radius exponent of 0.5 is the square-root draw, spreading samples evenly over the
		// disk.
		return sampleLeafParticle(level, player, range, attempts, 0.5);
	}

	private static LeafPlacement sampleLeafParticle(ClientLevel level, net.minecraft.client.player.LocalPlayer player, double range, int attempts, double radiusPower) {
		// A null preferred direction means any open face, chosen at random.
		return sampleLeafParticle(level, player, range, attempts, radiusPower, null);
	}

	private static LeafPlacement sampleLeafParticle(ClientLevel level, net.minecraft.client.player.LocalPlayer player, double range, int attempts, double radiusPower, Vec3 preferredFaceDirection) {
		for (int attempt = 0; attempt < attempts; attempt++) {
			// Exponents above 0.5 pull samples toward the player, as the gust burst's 1.65 does.
			double radius = Math.pow(RANDOM.nextDouble(), radiusPower) * range;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			// Heights run from 6 below to 16 above the player.
			int y = Mth.clamp(
					Mth.floor(player.getY() - 6.0 + RANDOM.nextDouble() * 22.0),
					level.getMinY() + 1,
					level.getMaxY() - 2
			);
			BlockPos pos = new BlockPos(x, y, z);
			BlockState state = level.getBlockState(pos);
			if (!state.is(BlockTags.LEAVES)) {
				continue;
			}

			// Faces are open only where the neighbor is air. A leaf block with no open face yields
			// no placement for this attempt.
			Direction exposedFace = preferredFaceDirection == null
					? randomExposedFace(level, pos)
					: windFacingExposedFace(level, pos, preferredFaceDirection);
			if (exposedFace != null) {
				return placeLeafParticle(level, pos, state, exposedFace);
			}
		}
		return null;
	}

	private static LeafPlacement sampleFallingLeafParticle(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		// Range is clamped to 4..96 and attempts to 1..192.
		double range = Mth.clamp(config.fallingLeavesSpawnRange, 4.0, 96.0);
		int attempts = Mth.clamp(config.fallingLeavesScanAttempts, 1, 192);
		boolean chorusOnly = level.dimension().equals(Level.END);
		// The End only searches chorus flower tops along the heightmap.
		if (chorusOnly) {
			return sampleChorusFlowerParticle(level, player, config, range, attempts);
		}
		for (int attempt = 0; attempt < attempts; attempt++) {
			// Exponent 0.58 gives slightly more samples near the player than an even spread over
			// the disk.
			double radius = Math.pow(RANDOM.nextDouble(), 0.58) * range;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			// Heights run from 6 below to 26 above the player, higher than passive leaves to reach
			// treetops.
			int y = Mth.clamp(
					Mth.floor(player.getY() - 6.0 + RANDOM.nextDouble() * 32.0),
					level.getMinY() + 2,
					level.getMaxY() - 2
			);
			BlockPos pos = new BlockPos(x, y, z);
			BlockState state = level.getBlockState(pos);
			// Overworld chorus flowers are accepted too. With no open face the attempt ends
			// without trying the leaf branch.
			if (acceptsChorusFlowerForPetals(state, config)) {
				Direction exposedFace = randomExposedFace(level, pos);
				if (exposedFace != null) {
					return placeFallingLeafParticle(level, pos, state, exposedFace);
				}
				continue;
			}
			// Leaves need sky light of at least 7 and open space below them.
			if (chorusOnly || !state.is(BlockTags.LEAVES) || level.getBrightness(LightLayer.SKY, pos) < 7) {
				continue;
			}
			BlockState below = level.getBlockState(pos.below());
			if (!isFallingLeafOpenBelow(below)) {
				continue;
			}
			double spawnX = pos.getX() + 0.18 + RANDOM.nextDouble() * 0.64;
			// The spawn point is just below the block's bottom face, inset 0.18 from the sides, so
			// the leaf starts under the canopy.
			double spawnY = pos.getY() - 0.035;
			double spawnZ = pos.getZ() + 0.18 + RANDOM.nextDouble() * 0.64;
			if (isCherryLeafBlock(state)) {
				// Cherry leaves send −1 instead of a tint unless a color override exists for the
				// block.
				int color = ExperimentalLeafBlockColorResolver.hasOverride(state)
						? leafColor(level, pos, state)
						: -1;
				return new LeafPlacement(spawnX, spawnY, spawnZ, color, BloomMod.WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE);
			}
			return new LeafPlacement(spawnX, spawnY, spawnZ, leafColor(level, pos, state), fallingLeafParticleType(state));
		}
		return null;
	}

	private static LeafPlacement sampleChorusFlowerParticle(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, double range, int attempts) {
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (int attempt = 0; attempt < attempts; attempt++) {
			// Each attempt picks a center and checks the surrounding 5×5 columns in a rotated
			// order that starts at a random cell.
			double radius = Math.sqrt(RANDOM.nextDouble()) * range;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int centerX = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int centerZ = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			int offsetStart = RANDOM.nextInt(25);
			for (int offsetIndex = 0; offsetIndex < 25; offsetIndex++) {
				int offset = (offsetStart + offsetIndex) % 25;
				// An offset of 0..24 maps to x and z offsets of −2..2 each, as offset % 5 and
				// offset / 5.
				int x = centerX + offset % 5 - 2;
				int z = centerZ + offset / 5 - 2;
				// Looks at the top four blocks under the world surface heightmap, where chorus
				// flowers grow.
				int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
				for (int depth = 0; depth < 4; depth++) {
					int y = surfaceY - depth;
					if (y < level.getMinY() || y >= level.getMaxY()) {
						continue;
					}
					mutable.set(x, y, z);
					BlockState state = level.getBlockState(mutable);
					if (!acceptsChorusFlowerForPetals(state, config)) {
						continue;
					}
					Direction exposedFace = randomExposedFace(level, mutable);
					if (exposedFace != null) {
						return placeFallingLeafParticle(level, mutable.immutable(), state, exposedFace);
					}
				}
			}
		}
		return null;
	}

	private static LeafPlacement sampleFallingLeafStormParticle(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		// Range is clamped to 4..96 and the vertical range to 1..32 above 6 below the player.
		// Storms get 18 more attempts, up to 256.
		double range = Mth.clamp(config.fallingLeavesStormSwirlSpawnRange, 4.0, 96.0);
		double verticalRange = Mth.clamp(config.fallingLeavesStormSwirlVerticalRange, 1.0, 32.0);
		int attempts = Mth.clamp(config.fallingLeavesScanAttempts + 18, 1, 256);
		boolean chorusOnly = level.dimension().equals(Level.END);
		if (chorusOnly) {
			return sampleChorusFlowerParticle(level, player, config, range, attempts);
		}
		for (int attempt = 0; attempt < attempts; attempt++) {
			// Exponent 0.46 spreads samples slightly more evenly over the disk's area than the
			// square root does.
			double radius = Math.pow(RANDOM.nextDouble(), 0.46) * range;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			int y = Mth.clamp(
					Mth.floor(player.getY() - 6.0 + RANDOM.nextDouble() * verticalRange),
					level.getMinY() + 1,
					level.getMaxY() - 2
			);
			BlockPos pos = new BlockPos(x, y, z);
			BlockState state = level.getBlockState(pos);
			boolean chorusFlower = acceptsChorusFlowerForPetals(state, config);
			// Storm leaves accept dimmer spots, with sky light of at least 5.
			if (!chorusFlower && (!state.is(BlockTags.LEAVES) || level.getBrightness(LightLayer.SKY, pos) < 5)) {
				continue;
			}

			Direction exposedFace = randomExposedFace(level, pos);
			if (exposedFace == null) {
				continue;
			}
			LeafPlacement placement = placeFallingLeafParticle(level, pos, state, exposedFace);
			// The point just outside the face must be free of fluid and solid blocks.
			if (canLeafBurstOccupy(level, placement.x, placement.y, placement.z)) {
				return placement;
			}
		}
		return null;
	}

	private static boolean isFallingLeafOpenBelow(BlockState state) {
		// Water below counts as open, but leaves below do not, so falling leaves start only from
		// the bottom layer of a canopy.
		return !state.is(BlockTags.LEAVES) && (state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty());
	}

	private static LeafPlacement placeFallingLeafParticle(ClientLevel level, BlockPos pos, BlockState state, Direction face) {
		// The spawn point is 0.56 beyond the center on the face's axis, with ±0.23 random spread
		// on the other two axes.
		double x = pos.getX() + 0.5 + face.getStepX() * 0.56;
		double y = pos.getY() + 0.5 + face.getStepY() * 0.56;
		double z = pos.getZ() + 0.5 + face.getStepZ() * 0.56;
		double spread = 0.46;
		if (face.getStepX() == 0) {
			x += randomCentered(spread);
		}
		if (face.getStepY() == 0) {
			y += randomCentered(spread);
		}
		if (face.getStepZ() == 0) {
			z += randomCentered(spread);
		}
		if (state.is(Blocks.CHORUS_FLOWER)) {
			// Chorus petals send −1 as color and use the petal particle.
			return new LeafPlacement(x, y, z, -1, BloomMod.WORLD_AMBIENCE_FALLING_CHORUS_PETAL_PARTICLE);
		}
		if (isCherryLeafBlock(state)) {
			int color = ExperimentalLeafBlockColorResolver.hasOverride(state)
					? leafColor(level, pos, state)
					: -1;
			return new LeafPlacement(x, y, z, color, BloomMod.WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE);
		}
		return new LeafPlacement(x, y, z, leafColor(level, pos, state), fallingLeafParticleType(state));
	}

	private static boolean isCherryLeafBlock(BlockState state) {
		return state.is(Blocks.CHERRY_LEAVES);
	}

	private static boolean isLivingChorusFlower(BlockState state) {
		// Chorus flowers with age below 5 are living, and age 5 is dead.
		return state.is(Blocks.CHORUS_FLOWER)
				&& state.hasProperty(ChorusFlowerBlock.AGE)
				&& state.getValue(ChorusFlowerBlock.AGE) < 5;
	}

	private static boolean isDeadChorusFlower(BlockState state) {
		return state.is(Blocks.CHORUS_FLOWER)
				&& state.hasProperty(ChorusFlowerBlock.AGE)
				&& state.getValue(ChorusFlowerBlock.AGE) == 5;
	}

	private static boolean acceptsChorusFlowerForPetals(BlockState state, ExperimentalConfig config) {
		if (isLivingChorusFlower(state)) {
			return true;
		}
		if (!isDeadChorusFlower(state)) {
			return false;
		}
		// Dead flowers pass each call with probability equal to the density, clamped to 0..1. The
		// roll is repeated every time, so one dead flower may pass on one call and fail on the
		// next.
		double density = Mth.clamp(config.fallingLeavesDeadChorusDensity, 0.0, 1.0);
		return density > 0.0 && RANDOM.nextDouble() < density;
	}

	private static boolean isPaleOakLeafBlock(BlockState state) {
		return state.is(Blocks.PALE_OAK_LEAVES);
	}

	/**
	 * There is no cherry case here, so callers check cherry first. Unlisted leaves, including oak,
	 * dark oak and modded leaves, get the generic falling leaf.
	 */
	private static SimpleParticleType fallingLeafParticleType(BlockState state) {
		if (isPaleOakLeafBlock(state)) {
			return BloomMod.WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE;
		}
		if (state.is(Blocks.SPRUCE_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_FALLING_SPRUCE_LEAF_PARTICLE;
		}
		if (state.is(Blocks.BIRCH_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_FALLING_BIRCH_LEAF_PARTICLE;
		}
		if (state.is(Blocks.JUNGLE_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_FALLING_JUNGLE_LEAF_PARTICLE;
		}
		if (state.is(Blocks.ACACIA_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_FALLING_ACACIA_LEAF_PARTICLE;
		}
		if (state.is(Blocks.MANGROVE_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_FALLING_MANGROVE_LEAF_PARTICLE;
		}
		if (state.is(Blocks.AZALEA_LEAVES) || state.is(Blocks.FLOWERING_AZALEA_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_FALLING_AZALEA_LEAF_PARTICLE;
		}
		return BloomMod.WORLD_AMBIENCE_FALLING_LEAF_PARTICLE;
	}

	/**
	 * Passive leaves include a cherry case. Unlisted leaf blocks get the generic passive particle.
	 */
	private static SimpleParticleType passiveLeafParticleType(BlockState state) {
		if (isCherryLeafBlock(state)) {
			return BloomMod.WORLD_AMBIENCE_PASSIVE_CHERRY_LEAF_PARTICLE;
		}
		if (isPaleOakLeafBlock(state)) {
			return BloomMod.WORLD_AMBIENCE_PASSIVE_PALE_OAK_LEAF_PARTICLE;
		}
		if (state.is(Blocks.SPRUCE_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_PASSIVE_SPRUCE_LEAF_PARTICLE;
		}
		if (state.is(Blocks.BIRCH_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_PASSIVE_BIRCH_LEAF_PARTICLE;
		}
		if (state.is(Blocks.JUNGLE_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_PASSIVE_JUNGLE_LEAF_PARTICLE;
		}
		if (state.is(Blocks.ACACIA_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_PASSIVE_ACACIA_LEAF_PARTICLE;
		}
		if (state.is(Blocks.MANGROVE_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_PASSIVE_MANGROVE_LEAF_PARTICLE;
		}
		if (state.is(Blocks.AZALEA_LEAVES) || state.is(Blocks.FLOWERING_AZALEA_LEAVES)) {
			return BloomMod.WORLD_AMBIENCE_PASSIVE_AZALEA_LEAF_PARTICLE;
		}
		return BloomMod.WORLD_AMBIENCE_LEAF_PARTICLE;
	}

	private static Direction windFacingExposedFace(ClientLevel level, BlockPos pos, Vec3 windDirection) {
		Direction fallback = null;
		int offset = RANDOM.nextInt(LEAF_DIRECTIONS.length);
		// The first open face goes in a fallback. The first face whose horizontal alignment with
		// the wind is above 0.35 is returned. Up and down always score 0, so they are only ever
		// the fallback.
		for (int i = 0; i < LEAF_DIRECTIONS.length; i++) {
			Direction direction = LEAF_DIRECTIONS[(offset + i) % LEAF_DIRECTIONS.length];
			if (!level.getBlockState(pos.relative(direction)).isAir()) {
				continue;
			}
			if (fallback == null) {
				fallback = direction;
			}
			double alignment = direction.getStepX() * windDirection.x + direction.getStepZ() * windDirection.z;
			if (alignment > 0.35) {
				return direction;
			}
		}
		return fallback;
	}

	private static Direction randomExposedFace(ClientLevel level, BlockPos pos) {
		int offset = RANDOM.nextInt(LEAF_DIRECTIONS.length);
		for (int i = 0; i < LEAF_DIRECTIONS.length; i++) {
			Direction direction = LEAF_DIRECTIONS[(offset + i) % LEAF_DIRECTIONS.length];
			// Only air neighbors count. Leaves, water or replaceable plants close a face.
			if (level.getBlockState(pos.relative(direction)).isAir()) {
				return direction;
			}
		}
		return null;
	}

	private static LeafPlacement placeLeafParticle(ClientLevel level, BlockPos pos, BlockState state, Direction face) {
		// The spawn point is 0.58 out from the center along the face, with ±0.17 spread on the
		// other axes. Both particle types are resolved so either spawner can use the placement.
		double x = pos.getX() + 0.5 + face.getStepX() * 0.58;
		double y = pos.getY() + 0.5 + face.getStepY() * 0.58;
		double z = pos.getZ() + 0.5 + face.getStepZ() * 0.58;
		double spread = 0.34;
		if (face.getStepX() == 0) {
			x += (RANDOM.nextDouble() - 0.5) * spread;
		}
		if (face.getStepY() == 0) {
			y += (RANDOM.nextDouble() - 0.5) * spread;
		}
		if (face.getStepZ() == 0) {
			z += (RANDOM.nextDouble() - 0.5) * spread;
		}
		return new LeafPlacement(x, y, z, leafColor(level, pos, state), fallingLeafParticleType(state), passiveLeafParticleType(state));
	}

	private static int leafColor(ClientLevel level, BlockPos pos, BlockState state) {
		BlockColors colors = Minecraft.getInstance().getBlockColors();
		// Tint index 0 of the block's tint source, sampled at this position. Untinted blocks count
		// as white.
		BlockTintSource tintSource = colors.getTintSource(state, 0);
		int color = tintSource == null ? 0xffffff : tintSource.colorInWorld(state, level, pos) & 0xffffff;
		// Overrides take priority: their color, masked to RGB, is marked with the explicit flag.
		if (ExperimentalLeafBlockColorResolver.hasOverride(state)) {
			return EXPLICIT_LEAF_COLOR_FLAG | (ExperimentalLeafBlockColorResolver.resolve(level, pos, state, color) & 0xffffff);
		}
		// White or zero results are replaced with a fixed fallback tint.
		if (color == 0xffffff || color == 0) {
			return 0x58AD45;
		}
		return color;
	}

	private static Vec3 leafWindDirection(ExperimentalConfig config) {
		// 0° points to +X and 90° to +Z in the horizontal plane.
		double radians = Math.toRadians(config.passiveLeavesDirectionDegrees);
		Vec3 direction = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
		return direction.lengthSqr() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
	}

	private static Vec3 fallingLeafWindDirection(ExperimentalConfig config, SimpleParticleType type) {
		double radians = Math.toRadians(fallingLeafProfile(config, type).directionDegrees);
		Vec3 direction = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
		return direction.lengthSqr() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
	}

	private static Vec3 rotateFlat(Vec3 direction, double radians) {
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		// Rotation in the x-z plane. Vertical motion is dropped.
		Vec3 rotated = new Vec3(direction.x * cos - direction.z * sin, 0.0, direction.x * sin + direction.z * cos);
		return rotated.lengthSqr() < 0.0001 ? direction : rotated.normalize();
	}

	private static ExperimentalConfig.FallingLeafSourceProfile fallingLeafProfile(ExperimentalConfig config, SimpleParticleType type) {
		// Pale oak, cherry, chorus and tinted particles each have their own profile. Spruce, birch
		// and the other variants use the generic profile.
		if (type == BloomMod.WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE) {
			return config.fallingLeafSourceProfile("cherry");
		}
		if (type == BloomMod.WORLD_AMBIENCE_FALLING_CHORUS_PETAL_PARTICLE) {
			return config.fallingLeafSourceProfile("chorus");
		}
		if (type == BloomMod.WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE) {
			return config.fallingLeafSourceProfile("pale_oak");
		}
		if (type == BloomMod.WORLD_AMBIENCE_FALLING_TINTED_LEAF_PARTICLE) {
			return config.fallingLeafSourceProfile("tinted");
		}
		return config.fallingLeafSourceProfile("generic");
	}

	private static Vec3 leafGustBurstDirection(ExperimentalConfig config) {
		double radians = Math.toRadians(config.leafGustBurstDirectionDegrees);
		Vec3 direction = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
		return direction.lengthSqr() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
	}

	private static Vec3 pollenDirection(ExperimentalConfig.WorldAmbiencePollenProfile profile) {
		double radians = Math.toRadians(profile.directionDegrees);
		Vec3 direction = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
		return direction.lengthSqr() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
	}

	static double currentPollenFlow(ExperimentalConfig.WorldAmbiencePollenProfile profile) {
		// A null profile or zero variation means a steady flow of exactly 1.0.
		if (profile == null) {
			return 1.0;
		}
		double amount = Mth.clamp(profile.variationAmount, 0.0, 2.0);
		if (amount <= 0.0) {
			return 1.0;
		}
		// Flow is 1 plus the wind offset times the amount, clamped to 0.05..3.5. An offset of −0.2
		// at amount 1 gives 0.8, and an offset of 2 gives 3.0.
		return Mth.clamp(1.0 + pollenWindCurrent * amount, 0.05, 3.5);
	}

	private static void tickPollenFlow(ExperimentalConfig.WorldAmbiencePollenProfile profile) {
		double amount = Mth.clamp(profile.variationAmount, 0.0, 2.0);
		// Zero variation resets the timers, so turning variation back on starts from the initial
		// state.
		if (amount <= 0.0) {
			resetPollenFlow();
			return;
		}

		// With all three timers at zero, as right after a reset, a slow target and the next burst
		// are scheduled.
		if (pollenFastBurstTicksRemaining <= 0
				&& pollenNextFastBurstTicksRemaining <= 0
				&& pollenWindTicksRemaining <= 0) {
			pollenWindTarget = nextSlowPollenWindTarget();
			pollenWindTicksRemaining = nextSlowPollenRetargetTicks(profile);
			pollenNextFastBurstTicksRemaining = nextPollenFastBurstDelay(profile);
		}

		boolean fastBurst = pollenFastBurstTicksRemaining > 0;
		// During a burst its timer counts down. At the end the flow returns to a slow target and
		// the next burst is scheduled.
		if (fastBurst) {
			pollenFastBurstTicksRemaining--;
			if (pollenFastBurstTicksRemaining <= 0) {
				pollenWindTarget = nextSlowPollenWindTarget();
				pollenWindTicksRemaining = nextSlowPollenRetargetTicks(profile);
				pollenNextFastBurstTicksRemaining = nextPollenFastBurstDelay(profile);
				fastBurst = false;
			}
		} else {
			// Between bursts the burst delay counts down, and at zero a fast burst starts with its
			// own target and length.
			if (pollenNextFastBurstTicksRemaining > 0) {
				pollenNextFastBurstTicksRemaining--;
			}
			if (pollenNextFastBurstTicksRemaining <= 0) {
				pollenFastBurstTicksRemaining = nextPollenFastBurstTicks(profile);
				pollenWindTarget = nextFastPollenWindTarget(profile);
				pollenWindTicksRemaining = pollenFastBurstTicksRemaining;
				fastBurst = true;
			} else if (pollenWindTicksRemaining-- <= 0) {
				pollenWindTarget = nextSlowPollenWindTarget();
				pollenWindTicksRemaining = nextSlowPollenRetargetTicks(profile);
			}
		}

		// Each tick the flow eases toward the target by a fraction. For variationSeconds 5 the
		// fraction is 1/8 = 0.125. Fast bursts use at least 0.14 and slow spells at least 0.075.
		double baseResponse = Mth.clamp(1.0 / Math.max(6.0, profile.variationSeconds * 1.6), 0.035, 0.18);
		double response = fastBurst ? Math.max(0.14, baseResponse) : Math.max(0.075, baseResponse);
		pollenWindCurrent += (pollenWindTarget - pollenWindCurrent) * response;
	}

	private static double nextSlowPollenWindTarget() {
		// 12% of the time a deep dip of −0.52..−0.70, 16% a slight dip of −0.04..−0.16, and
		// otherwise −0.18..−0.50. Slow flow is always below 1.
		double roll = RANDOM.nextDouble();
		if (roll < 0.12) {
			return -0.52 - RANDOM.nextDouble() * 0.18;
		}
		if (roll < 0.28) {
			return -0.04 - RANDOM.nextDouble() * 0.12;
		}
		return -0.18 - RANDOM.nextDouble() * 0.32;
	}

	private static double nextFastPollenWindTarget(ExperimentalConfig.WorldAmbiencePollenProfile profile) {
		// The burst speed is clamped to 0.1..4.0, then varied by ±8%.
		double speed = Mth.clamp(profile.burstSpeed, 0.1, 4.0);
		return speed * (0.92 + RANDOM.nextDouble() * 0.16);
	}

	private static int nextSlowPollenRetargetTicks(ExperimentalConfig.WorldAmbiencePollenProfile profile) {
		// For variationSeconds 10 the period is 90 ticks, so retargets come after 58..121 ticks.
		// The minimum is 10 ticks.
		double periodTicks = Math.max(10.0, profile.variationSeconds * 20.0 * 0.45);
		int minTicks = Math.max(10, Mth.floor(periodTicks * 0.65));
		int maxTicks = Math.max(minTicks, Mth.floor(periodTicks * 1.35));
		return minTicks + (maxTicks == minTicks ? 0 : RANDOM.nextInt(maxTicks - minTicks + 1));
	}

	private static int nextPollenFastBurstDelay(ExperimentalConfig.WorldAmbiencePollenProfile profile) {
		// For fastBurstSeconds 30 the period is 600 ticks and the delay 390..810. Seconds are
		// clamped to 2..180.
		double burstSeconds = Mth.clamp(profile.fastBurstSeconds, 2.0, 180.0);
		double periodTicks = Math.max(20.0, burstSeconds * 20.0);
		int minTicks = Math.max(20, Mth.floor(periodTicks * 0.65));
		int maxTicks = Math.max(minTicks, Mth.floor(periodTicks * 1.35));
		return minTicks + (maxTicks == minTicks ? 0 : RANDOM.nextInt(maxTicks - minTicks + 1));
	}

	private static int nextPollenFastBurstTicks(ExperimentalConfig.WorldAmbiencePollenProfile profile) {
		// For 2 seconds the burst lasts 30..50 ticks. Seconds are clamped to 0.25..10, and the
		// minimum is 5 ticks.
		double seconds = Mth.clamp(profile.burstDurationSeconds, 0.25, 10.0);
		double durationTicks = Math.max(5.0, seconds * 20.0);
		int minTicks = Math.max(5, Mth.floor(durationTicks * 0.75));
		int maxTicks = Math.max(minTicks, Mth.floor(durationTicks * 1.25));
		return minTicks + (maxTicks == minTicks ? 0 : RANDOM.nextInt(maxTicks - minTicks + 1));
	}

	private static void resetPollenFlow() {
		// Starting values give a flow of 0.8 at amount 1, and all timers at zero trigger fresh
		// scheduling on the next tickPollenFlow.
		pollenWindCurrent = -0.20;
		pollenWindTarget = -0.28;
		pollenWindTicksRemaining = 0;
		pollenFastBurstTicksRemaining = 0;
		pollenNextFastBurstTicksRemaining = 0;
	}

	/**
	 * Without a config, leaf wind speed is 0.80. Otherwise it is the fast or calm speed for the
	 * current state.
	 */
	static float currentLeafWindSpeed(ExperimentalConfig config) {
		if (config == null) {
			return 0.80F;
		}
		return (float) (currentLeafFast(config) ? config.passiveLeavesFastWindSpeed : config.passiveLeavesCalmWindSpeed);
	}

	/**
	 * Without a config, straightness is 0.25. Otherwise it is the fast or calm value for the
	 * current state.
	 */
	static float currentLeafStraightness(ExperimentalConfig config) {
		if (config == null) {
			return 0.25F;
		}
		return (float) (currentLeafFast(config) ? config.passiveLeavesFastStraightness : config.passiveLeavesCalmStraightness);
	}

	private static boolean currentLeafFast(ExperimentalConfig config) {
		return config.passiveLeavesVariableWindEnabled ? leafFastMode : config.passiveLeavesFixedFastWind;
	}

	private static void tickLeafWindState(ExperimentalConfig config) {
		// With variable wind off, the fixed setting applies at once and the timer is cleared.
		if (!config.passiveLeavesVariableWindEnabled) {
			leafFastMode = config.passiveLeavesFixedFastWind;
			leafWindStateTicksRemaining = 0;
			return;
		}
		// Post-decrement: counts down each tick and rolls a new state once it was already at zero.
		if (leafWindStateTicksRemaining-- > 0) {
			return;
		}
		// A new state is fast with the configured chance, and it holds for a random min..max
		// seconds in ticks, at least 1.
		leafFastMode = RANDOM.nextDouble() < config.passiveLeavesFastChance;
		int minTicks = Math.max(1, (int) Math.round(config.passiveLeavesSwitchMinSeconds * 20.0));
		int maxTicks = Math.max(minTicks, (int) Math.round(config.passiveLeavesSwitchMaxSeconds * 20.0));
		leafWindStateTicksRemaining = minTicks + (maxTicks == minTicks ? 0 : RANDOM.nextInt(maxTicks - minTicks + 1));
	}

	private static int nextLeafBurstCooldown(ExperimentalConfig config) {
		// Seconds to ticks, at least 1: 3..8 seconds gives 60..160 ticks.
		int minTicks = Math.max(1, (int) Math.round(config.leafGustBurstMinSeconds * 20.0));
		int maxTicks = Math.max(minTicks, (int) Math.round(config.leafGustBurstMaxSeconds * 20.0));
		return minTicks + (maxTicks == minTicks ? 0 : RANDOM.nextInt(maxTicks - minTicks + 1));
	}

	private static boolean isPassiveLeafActiveTime(ClientLevel level, ExperimentalConfig config) {
		return isDayTimeInWindow(level, config.passiveLeavesActiveStartTime, config.passiveLeavesActiveEndTime);
	}

	private static boolean isLeafGustBurstActiveTime(ClientLevel level, ExperimentalConfig config) {
		return isDayTimeInWindow(level, config.leafGustBurstActiveStartTime, config.leafGustBurstActiveEndTime);
	}

	private static boolean isDayTimeInWindow(ClientLevel level, double rawStart, double rawEnd) {
		// Start and end are clamped to 0..24000 ticks of the day.
		int start = Mth.floor(Mth.clamp(rawStart, 0.0, 24000.0));
		int end = Mth.floor(Mth.clamp(rawEnd, 0.0, 24000.0));
		// Equal bounds, or a window from 0 to 24000, mean always active.
		if (start == end || (start == 0 && end >= 24000)) {
			return true;
		}

		int time = (int) Math.floorMod(level.getOverworldClockTime(), 24000L);
		// Both ends are inclusive. When start is after end the window wraps midnight: 22000..2000
		// is active from 22000 and up to 2000.
		if (start < end) {
			return time >= start && time <= end;
		}

		return time >= start || time <= end;
	}

	private static double randomCentered(double scale) {
		// Uniform in ±scale / 2.
		return (RANDOM.nextDouble() - 0.5) * scale;
	}

	private static BlockPos sampleWindGustAir(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		// The player must be at or above the surface heightmap in their column, so no gusts spawn
		// while the player is indoors or underground.
		if (!isOutdoorWindPosition(level, Mth.floor(player.getX()), Mth.floor(player.getY()), Mth.floor(player.getZ()))) {
			return null;
		}

		// A ring 10..24 blocks out, 4..12 blocks above the player, and the spot must be air and
		// outdoor too.
		double radius = 10.0 + RANDOM.nextDouble() * 14.0;
		double angle = RANDOM.nextDouble() * Math.PI * 2.0;
		int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
		int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
		int y = Mth.clamp(
				Mth.floor(player.getY() + 4.0 + RANDOM.nextDouble() * 8.0),
				level.getMinY() + 1,
				level.getMaxY() - 2
		);
		BlockPos pos = new BlockPos(x, y, z);
		return level.getBlockState(pos).isAir() && isOutdoorWindPosition(level, x, y, z) ? pos : null;
	}

	private static boolean isOutdoorWindPosition(ClientLevel level, int x, int y, int z) {
		// This heightmap skips leaves, so space under or inside a canopy still counts as outdoors.
		int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		return y >= surfaceY;
	}

	private static BlockPos sampleFireflyAir(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		for (int attempt = 0; attempt < 8; attempt++) {
			// A ring 8..12 blocks from the player, up to 8 tries.
			double radius = 8.0 + RANDOM.nextDouble() * 4.0;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			int surfaceTopY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			// Columns with no surface, or whose top block is air, are skipped.
			if (surfaceTopY <= level.getMinY()) {
				continue;
			}

			BlockPos surfacePos = new BlockPos(x, surfaceTopY - 1, z);
			if (level.getBlockState(surfacePos).isAir()) {
				continue;
			}

			// A height 0..3 blocks above the surface, with two air blocks for room.
			int y = Mth.clamp(
					surfaceTopY + Mth.floor(RANDOM.nextDouble() * 4.0),
					level.getMinY() + 1,
					level.getMaxY() - 2
			);
			BlockPos pos = new BlockPos(x, y, z);
			if (level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()) {
				return pos;
			}
		}
		return null;
	}

	private static BlockPos samplePollenAir(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, ExperimentalConfig.WorldAmbiencePollenProfile profile) {
		// Range is clamped to 8..96. The height spread comes from the profile, clamped to 0..32.
		double range = Mth.clamp(config.worldAmbienceImportSpawnRange, 8.0, 96.0);
		double heightSpread = Mth.clamp(profile.heightSpread, 0.0, 32.0);
		double verticalRange = 1.5 + heightSpread;
		for (int attempt = 0; attempt < 10; attempt++) {
			double radius = Math.sqrt(RANDOM.nextDouble()) * range;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			// The band starts 0.45 × spread below the player and spans 1.5 + spread. A spread of
			// 10 covers 4.5 below to 7 above.
			int y = Mth.clamp(
					Mth.floor(player.getY() - heightSpread * 0.45 + RANDOM.nextDouble() * verticalRange),
					level.getMinY() + 1,
					level.getMaxY() - 2
			);
			BlockPos pos = new BlockPos(x, y, z);
			if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) {
				continue;
			}
			// Pollen needs sky light of at least 10, so it stays outdoors.
			if (level.getBrightness(LightLayer.SKY, pos) < 10) {
				continue;
			}
			return pos;
		}
		return null;
	}

	private static WaterPollenPlacement sampleWaterPollenSurface(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config) {
		double range = Mth.clamp(config.worldAmbienceImportSpawnRange, 8.0, 96.0);
		// Scans each column from 5 above down to 10 below the player.
		int centerY = Mth.floor(player.getY());
		int maxY = Mth.clamp(centerY + 5, level.getMinY() + 1, level.getMaxY() - 2);
		int minY = Mth.clamp(centerY - 10, level.getMinY() + 1, level.getMaxY() - 2);
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (int attempt = 0; attempt < 12; attempt++) {
			double radius = Math.sqrt(RANDOM.nextDouble()) * range;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			for (int y = maxY; y >= minY; y--) {
				mutable.set(x, y, z);
				BlockState state = level.getBlockState(mutable);
				// Needs a source block with at least one horizontal source neighbor, so lone
				// source blocks are skipped.
				if (!state.getFluidState().is(FluidTags.WATER) || !state.getFluidState().isSource() || !hasAdjacentSourceWater(level, mutable)) {
					continue;
				}
				BlockState above = level.getBlockState(mutable.above());
				// Open, non-water space above, with sky light of at least 9.
				if (above.getFluidState().is(FluidTags.WATER) || (!above.isAir() && !above.canBeReplaced())) {
					continue;
				}
				BlockPos air = mutable.above();
				if (level.getBrightness(LightLayer.SKY, air) < 9) {
					continue;
				}
				// The y is at the fluid's surface height plus 0.03, and x and z are inset 0.10
				// from the edges. The first match from the top is taken.
				double surfaceY = mutable.getY() + state.getFluidState().getHeight(level, mutable) + 0.03;
				return new WaterPollenPlacement(x + 0.10 + RANDOM.nextDouble() * 0.80, surfaceY, z + 0.10 + RANDOM.nextDouble() * 0.80, mutable.immutable());
			}
		}
		return null;
	}

	private static boolean hasAdjacentSourceWater(ClientLevel level, BlockPos pos) {
		// Checks only the four horizontal neighbors.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			FluidState fluid = level.getFluidState(pos.relative(direction));
			if (fluid.is(FluidTags.WATER) && fluid.isSource()) {
				return true;
			}
		}
		return false;
	}

	private static BirdPlacement sampleBirdPerch(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, boolean seeding) {
		double range = Mth.clamp(config.worldAmbienceBirdSpawnRange, 8.0, 192.0);
		// The minimum distance is clamped to 0..min(96, range).
		double configuredMinRadius = Mth.clamp(config.worldAmbienceBirdMinSpawnDistance, 0.0, Math.min(96.0, range));
		// Seeding narrows the search to within 72 blocks and a minimum of at most 24, so first
		// birds are near the player.
		if (seeding) {
			range = Math.min(range, 72.0);
			configuredMinRadius = Math.min(configuredMinRadius, 24.0);
		}
		// The minimum stays below range − 1, so the ring never has zero or negative width.
		double minRadius = Math.min(configuredMinRadius, Math.max(0.0, range - 1.0));
		double entityClearance = birdSpawnEntityClearance(config);
		for (int attempt = 0; attempt < 36; attempt++) {
			// Draws across the ring's width with a square root, at least 1 block wide.
			double radius = minRadius + Math.sqrt(RANDOM.nextDouble()) * Math.max(1.0, range - minRadius);
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			// This heightmap includes leaves, so birds can perch on treetops.
			int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			if (topY <= level.getMinY() + 1 || topY >= level.getMaxY() - 2) {
				continue;
			}

			BlockPos ground = new BlockPos(x, topY - 1, z);
			BlockState state = level.getBlockState(ground);
			BlockPos air = ground.above();
			// Needs a perch surface, two air blocks above, sky light of at least 9, and no entity
			// inside the clearance box.
			if (isBirdPerchSurface(level, ground, state)
					&& level.getBlockState(air).isAir()
					&& level.getBlockState(air.above()).isAir()
					&& level.getBrightness(LightLayer.SKY, air) >= 9
					&& !hasEntityNear(level, x + 0.5, topY + 0.5, z + 0.5, entityClearance)) {
				return new BirdPlacement(x + 0.5, topY + 0.5, z + 0.5, ground);
			}
		}

		// After 36 failed perch tries, open air is tried only if the config allows it.
		return config.worldAmbienceBirdOpenAirFallback ? sampleBirdAir(level, player, config, range, minRadius) : null;
	}

	private static BirdPlacement sampleBirdPerchNear(ClientLevel level, ExperimentalConfig config, BirdPlacement anchor, double clusterRadius) {
		double entityClearance = birdSpawnEntityClearance(config);
		// 24 tries within the cluster radius of the anchor, with the same perch rules as
		// sampleBirdPerch.
		for (int attempt = 0; attempt < 24; attempt++) {
			double radius = Math.sqrt(RANDOM.nextDouble()) * clusterRadius;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(anchor.x + Math.cos(angle) * radius);
			int z = Mth.floor(anchor.z + Math.sin(angle) * radius);
			int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			if (topY <= level.getMinY() + 1 || topY >= level.getMaxY() - 2) {
				continue;
			}

			BlockPos ground = new BlockPos(x, topY - 1, z);
			BlockState state = level.getBlockState(ground);
			BlockPos air = ground.above();
			if (isBirdPerchSurface(level, ground, state)
					&& level.getBlockState(air).isAir()
					&& level.getBlockState(air.above()).isAir()
					&& level.getBrightness(LightLayer.SKY, air) >= 9
					&& !hasEntityNear(level, x + 0.5, topY + 0.5, z + 0.5, entityClearance)) {
				return new BirdPlacement(x + 0.5, topY + 0.5, z + 0.5, ground);
			}
		}
		return null;
	}

	private static BirdPlacement sampleBirdAirNear(ClientLevel level, ExperimentalConfig config, BirdPlacement anchor, double clusterRadius) {
		double entityClearance = birdSpawnEntityClearance(config);
		// Flight height is clamped to 2..64 blocks.
		double flightHeight = Mth.clamp(config.worldAmbienceBirdFlightHeight, 2.0, 64.0);
		for (int attempt = 0; attempt < 18; attempt++) {
			double radius = Math.sqrt(RANDOM.nextDouble()) * clusterRadius;
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(anchor.x + Math.cos(angle) * radius);
			int z = Mth.floor(anchor.z + Math.sin(angle) * radius);
			int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			if (groundY <= level.getMinY() + 1 || groundY >= level.getMaxY() - 2) {
				continue;
			}

			// Air heights run from 3 to 3 + flight height above the ground, inside the world
			// limits.
			int y = Mth.clamp(Mth.floor(groundY + 3.0 + RANDOM.nextDouble() * flightHeight), level.getMinY() + 2, level.getMaxY() - 3);
			BlockPos air = new BlockPos(x, y, z);
			if (level.getBlockState(air).isAir()
					&& level.getBlockState(air.above()).isAir()
					&& level.getBrightness(LightLayer.SKY, air) >= 8
					&& !hasEntityNear(level, x + 0.5, y + 0.5, z + 0.5, entityClearance)) {
				// The placement's ground field holds the air block itself, so biome and species
				// checks use that spot.
				return new BirdPlacement(x + 0.5, y + RANDOM.nextDouble() * 0.45, z + 0.5, air);
			}
		}
		return null;
	}

	private static BirdPlacement sampleBirdAir(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, double range, double minRadius) {
		double flightHeight = Mth.clamp(config.worldAmbienceBirdFlightHeight, 2.0, 64.0);
		double entityClearance = birdSpawnEntityClearance(config);
		for (int attempt = 0; attempt < 24; attempt++) {
			double radius = minRadius + Math.sqrt(RANDOM.nextDouble()) * Math.max(1.0, range - minRadius);
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			if (groundY <= level.getMinY() + 1 || groundY >= level.getMaxY() - 2) {
				continue;
			}

			// Same height rule as the near search, but within the ring around the player.
			int y = Mth.clamp(Mth.floor(groundY + 3.0 + RANDOM.nextDouble() * flightHeight), level.getMinY() + 2, level.getMaxY() - 3);
			BlockPos air = new BlockPos(x, y, z);
			if (level.getBlockState(air).isAir()
					&& level.getBlockState(air.above()).isAir()
					&& level.getBrightness(LightLayer.SKY, air) >= 8
					&& !hasEntityNear(level, x + 0.5, y + 0.5, z + 0.5, entityClearance)) {
				// Up to 0.45 of vertical jitter in the final position.
				return new BirdPlacement(x + 0.5, y + RANDOM.nextDouble() * 0.45, z + 0.5, air);
			}
		}
		return null;
	}

	private static ButterflyPlacement sampleButterflyAir(ClientLevel level, net.minecraft.client.player.LocalPlayer player, ExperimentalConfig config, boolean seeding) {
		// Range is clamped to 4..128.
		double range = Mth.clamp(config.worldAmbienceButterflySpawnRange, 4.0, 128.0);
		double configuredMinRadius = Mth.clamp(config.worldAmbienceButterflyMinSpawnDistance, 0.0, Math.min(96.0, range));
		// Seeding narrows to 42 blocks and a minimum of at most 10.
		if (seeding) {
			range = Math.min(range, 42.0);
			configuredMinRadius = Math.min(configuredMinRadius, 10.0);
		}
		double minRadius = Math.min(configuredMinRadius, Math.max(0.0, range - 1.0));
		double flightHeight = Mth.clamp(config.worldAmbienceButterflyFlightHeight, 0.25, 16.0);
		for (int attempt = 0; attempt < 28; attempt++) {
			double radius = minRadius + Math.sqrt(RANDOM.nextDouble()) * Math.max(1.0, range - minRadius);
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
			int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			if (groundY <= level.getMinY() + 1 || groundY >= level.getMaxY() - 2) {
				continue;
			}

			BlockPos ground = new BlockPos(x, groundY - 1, z);
			// Needs flowers, leaves, grass, podzol or moss in the box around the top block.
			if (!hasButterflyVegetationNearby(level, ground)) {
				continue;
			}

			// Butterflies start 0.30 above the ground plus up to clamp(0.22 × flight height, 0.25,
			// 1.05). A flight height of 3 gives up to 0.66 more.
			double spawnY = groundY + 0.30 + RANDOM.nextDouble() * Math.max(0.25, Math.min(1.05, flightHeight * 0.22));
			BlockPos air = BlockPos.containing(x + 0.5, spawnY, z + 0.5);
			// Needs two non-fluid, air or replaceable blocks, with sky light of at least 9.
			if (isButterflyAir(level, air)
					&& isButterflyAir(level, air.above())
					&& level.getBrightness(LightLayer.SKY, air) >= 9) {
				return new ButterflyPlacement(x + 0.25 + RANDOM.nextDouble() * 0.5, spawnY, z + 0.25 + RANDOM.nextDouble() * 0.5, air);
			}
		}
		return null;
	}

	private static boolean hasButterflyVegetationNearby(ClientLevel level, BlockPos center) {
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		// Checks a 7×7 area 1 below to 3 above, up to 245 block lookups. It stops at the first
		// match.
		for (int dx = -3; dx <= 3; dx++) {
			for (int dz = -3; dz <= 3; dz++) {
				for (int dy = -1; dy <= 3; dy++) {
					mutable.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
					if (isButterflyVegetation(level.getBlockState(mutable))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isButterflyVegetation(BlockState state) {
		return state.is(BlockTags.FLOWERS)
				|| state.is(BlockTags.LEAVES)
				|| state.is(Blocks.GRASS_BLOCK)
				|| state.is(Blocks.PODZOL)
				|| state.is(Blocks.MOSS_BLOCK);
	}

	private static boolean isButterflyAir(ClientLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Non-fluid air or replaceable blocks like grass count as space, so butterflies can spawn
		// among plants.
		return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
	}

	private static boolean hasEntityNear(ClientLevel level, double x, double y, double z, double radius) {
		// A radius of zero or less skips the entity check.
		if (radius <= 0.0) {
			return false;
		}
		// AABB.ofSize treats the radius as the box's full size, so the box reaches radius / 2 each
		// way. Any entity inside counts.
		return !level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class, AABB.ofSize(new Vec3(x, y, z), radius, radius, radius)).isEmpty();
	}

	private static double birdSpawnEntityClearance(ExperimentalConfig config) {
		// The largest of 14, 1.85 × reaction distance and 0.85 × preferred distance. Reaction 8
		// and preferred 32 give 27.2.
		double reactionDistance = Mth.clamp(config.worldAmbienceBirdReactionDistance, 0.0, 64.0);
		double preferredDistance = Mth.clamp(config.worldAmbienceBirdPreferredDistance, 8.0, 160.0);
		return Math.max(Math.max(14.0, reactionDistance * 1.85), preferredDistance * 0.85);
	}

	private static boolean isBirdPerchSurface(ClientLevel level, BlockPos ground, BlockState state) {
		// Air and fluids never count. Leaves always do. Other blocks need a collision shape.
		if (state.isAir() || !state.getFluidState().isEmpty()) {
			return false;
		}
		if (state.is(BlockTags.LEAVES)) {
			return true;
		}
		return !state.getCollisionShape(level, ground).isEmpty();
	}

	private static boolean hasLeafSunlight(ClientLevel level, BlockPos pos) {
		// Sky light of at least 11 above the leaf.
		return level.getBrightness(LightLayer.SKY, pos.above()) >= 11;
	}

	private static boolean isRayAir(ClientLevel level, BlockPos pos) {
		return level.getBlockState(pos).isAir();
	}

	private static boolean isRayWater(ClientLevel level, BlockPos pos) {
		return level.getBlockState(pos).getFluidState().is(FluidTags.WATER);
	}

	private static float lightRayFactor(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		BlockPos pos = lightRayProbePos(level, player);
		// Daylight × sky light / 15 × (1 − 0.75 × rain). Full day with sky 15 in half rain gives
		// 0.625.
		float skyLight = Mth.clamp(level.getBrightness(LightLayer.SKY, pos) / 15.0F, 0.0F, 1.0F);
		return daylightFactor(level.getOverworldClockTime()) * skyLight * (1.0F - Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F) * 0.75F);
	}

	private static float underwaterLightRayFactor(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		// Same formula with the sky light read above the water surface in the player's column.
		// Without a surface the factor is 0.
		BlockPos surface = findNearbyWaterSurface(level, Mth.floor(player.getX()), Mth.floor(player.getZ()), player.getEyeY());
		if (surface == null) {
			return 0.0F;
		}
		float skyLight = Mth.clamp(level.getBrightness(LightLayer.SKY, surface.above()) / 15.0F, 0.0F, 1.0F);
		return daylightFactor(level.getOverworldClockTime()) * skyLight * (1.0F - Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F) * 0.75F);
	}

	private static BlockPos lightRayProbePos(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		// Above water the probe is 2 blocks over the player. In water it is above the surface, or
		// 8 blocks up if no surface is found.
		if (!player.isInWater()) {
			return player.blockPosition().above(2);
		}
		BlockPos surface = findNearbyWaterSurface(level, Mth.floor(player.getX()), Mth.floor(player.getZ()), player.getEyeY());
		return surface == null ? player.blockPosition().above(8) : surface.above();
	}

	private static float fireflyVisibility(ClientLevel level) {
		// Night curve × (1 − 0.35 × rain), so rain only dims fireflies.
		float night = nightFactor(level.getOverworldClockTime());
		float weather = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
		return night * (1.0F - weather * 0.35F);
	}

	private static float pollenVisibility(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		// Same form with a 0.6 rain weight.
		BlockPos pos = player.blockPosition().above(2);
		float skyLight = Mth.clamp(level.getBrightness(LightLayer.SKY, pos) / 15.0F, 0.0F, 1.0F);
		float weather = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
		return daylightFactor(level.getOverworldClockTime()) * skyLight * (1.0F - weather * 0.6F);
	}

	private static float birdVisibility(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		// Same form with a 0.85 rain weight.
		BlockPos pos = player.blockPosition().above(2);
		float skyLight = Mth.clamp(level.getBrightness(LightLayer.SKY, pos) / 15.0F, 0.0F, 1.0F);
		float weather = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
		return daylightFactor(level.getOverworldClockTime()) * skyLight * (1.0F - weather * 0.85F);
	}

	private static float butterflyVisibility(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		// Same form with a 0.7 rain weight.
		BlockPos pos = player.blockPosition().above(2);
		float skyLight = Mth.clamp(level.getBrightness(LightLayer.SKY, pos) / 15.0F, 0.0F, 1.0F);
		float weather = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
		return daylightFactor(level.getOverworldClockTime()) * skyLight * (1.0F - weather * 0.7F);
	}

	private static boolean isRainOrThunder(ClientLevel level) {
		// Any rain or thunder above zero counts.
		return level.getRainLevel(1.0F) > 0.0F || level.getThunderLevel(1.0F) > 0.0F;
	}

	private static float gooseVisibility(ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
		// Probe 8 blocks above the player, with a 0.9 rain weight.
		BlockPos pos = player.blockPosition().above(8);
		float skyLight = Mth.clamp(level.getBrightness(LightLayer.SKY, pos) / 15.0F, 0.0F, 1.0F);
		float weather = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
		return daylightFactor(level.getOverworldClockTime()) * skyLight * (1.0F - weather * 0.9F);
	}

	private static String biomeId(ClientLevel level, BlockPos pos) {
		// Null input or an unregistered biome gives an empty id, passed as is to the config
		// resolvers.
		if (level == null || pos == null) {
			return "";
		}
		return level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
	}

	private static Vec3 sunDirection(long rawDayTime) {
		// Day time maps to an angle. Time 6000 gives yaw 0 and the sun straight up at (0, 1, 0).
		// Time 0 gives (1, 0, 0) and 12000 gives (−1, 0, 0). At night the negative height is
		// raised to 0.
		float yaw = (Math.floorMod(rawDayTime, 24_000L) / 24_000.0F) * ((float) Math.PI * 2.0F) - ((float) Math.PI * 0.5F);
		return new Vec3(-Mth.sin(yaw), Math.max(0.0F, Mth.cos(yaw)), 0.0).normalize();
	}

	private static Vec3 sunlightTravelDirection(long rawDayTime) {
		// Reverses the sun direction so rays point where light goes. At time 6000 that is straight
		// down.
		Vec3 direction = sunDirection(rawDayTime).scale(-1.0);
		return direction.lengthSqr() < 0.0001 ? new Vec3(0.0, -1.0, 0.0) : direction.normalize();
	}

	private static float daylightFactor(long rawDayTime) {
		// Rises over 0..1000, is full from 1000..11000, and falls over 11000..13000.
		long dayTime = Math.floorMod(rawDayTime, 24_000L);
		if (dayTime < 1_000L) {
			return smooth(dayTime / 1_000.0F);
		}
		if (dayTime <= 11_000L) {
			return 1.0F;
		}
		if (dayTime <= 13_000L) {
			return 1.0F - smooth((dayTime - 11_000L) / 2_000.0F);
		}
		return 0.0F;
	}

	private static float nightFactor(long rawDayTime) {
		// Rises over 12000..14000, is full until 22000, and falls to 0 at 24000. It overlaps the
		// daylight fade around 12000..13000.
		long dayTime = Math.floorMod(rawDayTime, 24_000L);
		if (dayTime < 12_000L) {
			return 0.0F;
		}
		if (dayTime < 14_000L) {
			return smooth((dayTime - 12_000L) / 2_000.0F);
		}
		if (dayTime <= 22_000L) {
			return 1.0F;
		}
		return 1.0F - smooth((dayTime - 22_000L) / 2_000.0F);
	}

	private static float smooth(float value) {
		// Smoothstep on 0..1: 0.25 gives 0.15625, and 0.5 gives 0.5.
		float clamped = Mth.clamp(value, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	/**
	 * One leaf gust burst: fixed geometry and totals, plus counters that emitLeafBurstTick changes
	 * each tick.
	 */
	private static final class LeafBurst {
		private final LeafPlacement origin;
		private final Vec3 windDirection;
		private final Vec3 sideDirection;
		private final double speed;
		private final double straightness;
		private final double loose;
		private final double lineLength;
		private final int durationTicks;
		private final int totalLeaves;
		private int leavesRemaining;
		private int leavesEmitted;
		private int streaksRemaining;
		private int ageTicks;

		private LeafBurst(
				LeafPlacement origin,
				Vec3 windDirection,
				Vec3 sideDirection,
				double speed,
				double straightness,
				double loose,
				double lineLength,
				int durationTicks,
				int totalLeaves,
				int streaksRemaining
		) {
			this.origin = origin;
			this.windDirection = windDirection;
			this.sideDirection = sideDirection;
			this.speed = speed;
			this.straightness = straightness;
			this.loose = loose;
			this.lineLength = lineLength;
			// Duration and total leaves are at least 1 so progress math never divides by zero. The
			// remaining count keeps the real total, so zero means done.
			this.durationTicks = Math.max(1, durationTicks);
			this.totalLeaves = Math.max(1, totalLeaves);
			this.leavesRemaining = Math.max(0, totalLeaves);
			this.streaksRemaining = Math.max(0, streaksRemaining);
		}

		private double frontToBackProgress(double jitter) {
			// Progress from emitted count plus jitter, then curved. With 20 leaves, 10 emitted and
			// jitter 0.5: 1 − 0.525^1.45 ≈ 0.61.
			double emittedProgress = (leavesEmitted + Mth.clamp(jitter, 0.0, 1.0)) / Math.max(1.0, totalLeaves);
			return 1.0 - Math.pow(Mth.clamp(emittedProgress, 0.0, 1.0), LEAF_BURST_REVEAL_CURVE);
		}

		private double frontToBackAgeProgress() {
			// Same curve over age instead of leaf count. It reaches 0 once the age meets the
			// duration.
			double ageProgress = (double) ageTicks / Math.max(1, durationTicks);
			return 1.0 - Math.pow(Mth.clamp(ageProgress, 0.0, 1.0), LEAF_BURST_REVEAL_CURVE);
		}
	}

	/**
	 * Center of a light ray and half its length along the ray direction.
	 */
	private record LightRayPlacement(double x, double y, double z, double halfLength) {
	}

	/**
	 * Spawn point with packed color, plus falling and passive particle types.
	 */
	private record LeafPlacement(double x, double y, double z, int color, SimpleParticleType fallingParticleType, SimpleParticleType passiveParticleType) {
		/**
		 * Defaults to the generic falling and passive leaf particles.
		 */
		private LeafPlacement(double x, double y, double z, int color) {
			this(x, y, z, color, BloomMod.WORLD_AMBIENCE_FALLING_LEAF_PARTICLE, BloomMod.WORLD_AMBIENCE_LEAF_PARTICLE);
		}

		/**
		 * Passive defaults to generic.
		 */
		private LeafPlacement(double x, double y, double z, int color, SimpleParticleType fallingParticleType) {
			this(x, y, z, color, fallingParticleType, BloomMod.WORLD_AMBIENCE_LEAF_PARTICLE);
		}
	}

	/**
	 * Surface point and its water block, used for biome and interop checks.
	 */
	private record WaterPollenPlacement(double x, double y, double z, BlockPos pos) {
	}

	/**
	 * Position and the block used for checks: a perch block, or the air block itself.
	 */
	private record BirdPlacement(double x, double y, double z, BlockPos ground) {
	}

	/**
	 * Position and its air block, used for biome and interop checks.
	 */
	private record ButterflyPlacement(double x, double y, double z, BlockPos pos) {
	}
}
