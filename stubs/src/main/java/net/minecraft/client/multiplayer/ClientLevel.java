// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (not served): only the members this mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The client's level. Block states, biomes, heights, light, time and weather are the in-memory maps
 * and fields of {@link Level}; this adds what the client does with them: block changes are sent as
 * updates ({@link #sendBlockUpdated}, recorded in {@link #blockUpdates}), particles added are recorded
 * in {@link #addedParticles}, local sounds go to the client's sound manager, tints are blended over
 * the biome blend radius, and entities/players are tracked.
 */
/*
 * The mod's ClientLevelEnvironmentAccessor mixin is not applied here (no mixin runtime), so this
 * stand-in implements the accessor itself, as the applied mixin would.
 */
public class ClientLevel extends Level implements BlockAndTintGetter, com.quavolin.mixin.client.accessor.ClientLevelEnvironmentAccessor {
	private final ClientChunkCache chunkSource = new ClientChunkCache(this);
	private final List<AbstractClientPlayer> players = new ArrayList<>();

	/** Every particle added through {@code addParticle} / {@code addAlwaysVisibleParticle}, in order. */
	public final List<AddedParticle> addedParticles = new ArrayList<>();
	/** Every block change sent through {@link #sendBlockUpdated}, in order. */
	public final List<BlockUpdate> blockUpdates = new ArrayList<>();
	/** Every section range marked dirty, as {minX, minY, minZ, maxX, maxY, maxZ}. */
	public final List<int[]> dirtySectionRanges = new ArrayList<>();
	/** Biome blend radius in blocks (the video option); 0 samples only the position itself. */
	public int biomeBlendRadius = 2;

	private EndFlashState endFlashState;
	private EnvironmentAttributeSystem environmentAttributes;

	public ClientLevel() {
		super();
	}

	public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
		super(dimension, dimensionType, registryAccess);
	}

	// ---- blocks ----

	/** Stores the state as {@link Level} does; a change is then sent as a block update. */
	@Override
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		BlockState old = getBlockState(pos);
		boolean changed = super.setBlock(pos, state, flags);
		if (changed) sendBlockUpdated(pos.immutable(), old, getBlockState(pos), flags);
		return changed;
	}

	/** Records a block change (the game tells the renderer here; mixins hook it). */
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
		blockUpdates.add(new BlockUpdate(pos, oldState, newState, flags));
	}

	/** Records the dirty section range (a renderer would rebuild those sections). */
	public void setSectionRangeDirty(int minSectionX, int minSectionY, int minSectionZ, int maxSectionX, int maxSectionY, int maxSectionZ) {
		dirtySectionRanges.add(new int[] {minSectionX, minSectionY, minSectionZ, maxSectionX, maxSectionY, maxSectionZ});
	}

	public ClientChunkCache getChunkSource() {
		return chunkSource;
	}

	// ---- light (both getter interfaces give these; the level's light engine answers) ----

	@Override
	public int getBrightness(LightLayer layer, BlockPos pos) {
		return getLightEngine().getLayerListener(layer).getLightValue(pos);
	}

	@Override
	public int getRawBrightness(BlockPos pos, int skyDarken) {
		return getLightEngine().getRawBrightness(pos, skyDarken);
	}

	@Override
	public boolean canSeeSky(BlockPos pos) {
		return getBrightness(LightLayer.SKY, pos) >= 15;
	}

	// ---- tint ----

	@Override
	public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
		return calculateBlockTint(pos, colorResolver);
	}

	/** The resolver's colour averaged over the square of biome samples within the blend radius. */
	public int calculateBlockTint(BlockPos pos, ColorResolver colorResolver) {
		int radius = biomeBlendRadius;
		if (radius <= 0) {
			return colorResolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
		}
		int red = 0;
		int green = 0;
		int blue = 0;
		int count = 0;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				cursor.set(pos.getX() + dx, pos.getY(), pos.getZ() + dz);
				int color = colorResolver.getColor(getBiome(cursor).value(), cursor.getX(), cursor.getZ());
				red += (color >> 16) & 0xFF;
				green += (color >> 8) & 0xFF;
				blue += color & 0xFF;
				count++;
			}
		}
		return (red / count & 0xFF) << 16 | (green / count & 0xFF) << 8 | blue / count & 0xFF;
	}

	// ---- time and effects ----

	/** Advances the clocks one tick; the weather levels of the last tick become the old ones. */
	public void tick() {
		gameTime++;
		dayTime++;
		oRainLevel = rainLevel;
		oThunderLevel = thunderLevel;
		for (Entity entity : entities) {
			entity.tickCount++;
		}
	}

	public EndFlashState endFlashState() {
		return endFlashState;
	}

	private EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder) {
		return builder;
	}

	@Override
	public EnvironmentAttributeSystem shine$getEnvironmentAttributes() {
		return environmentAttributes;
	}

	@Override
	public void shine$setEnvironmentAttributes(EnvironmentAttributeSystem value) {
		this.environmentAttributes = value;
	}

	@Override
	public EnvironmentAttributeSystem.Builder shine$addEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder) {
		return addEnvironmentAttributeLayers(builder);
	}

	/** The face shade block models take: the game's cardinal shading of a lit face. */
	@Override
	public float getShade(Direction direction, boolean shade) {
		if (!shade) {
			return 1.0F;
		}
		return switch (direction) {
			case DOWN -> 0.5F;
			case UP -> 1.0F;
			case NORTH, SOUTH -> 0.8F;
			case WEST, EAST -> 0.6F;
		};
	}

	public EnvironmentAttributeSystem environmentAttributes() {
		return environmentAttributes;
	}

	// ---- entities ----

	/** Adds an entity (a client player also joins {@link #players()}). */
	public void addEntity(Entity entity) {
		entities.add(entity);
		if (entity instanceof AbstractClientPlayer player) players.add(player);
	}

	@Override
	public List<AbstractClientPlayer> players() {
		return players;
	}

	// ---- particles and sounds ----

	@Override
	public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		addedParticles.add(new AddedParticle(options, false, x, y, z, xSpeed, ySpeed, zSpeed));
		createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
	}

	/** Hands the particle to the client's particle engine, as the game's level renderer does. */
	private void createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.level == this && minecraft.particleEngine != null) {
			minecraft.particleEngine.createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
		}
	}

	@Override
	public void addAlwaysVisibleParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		addedParticles.add(new AddedParticle(options, true, x, y, z, xSpeed, ySpeed, zSpeed));
		createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
	}

	@Override
	public void addAlwaysVisibleParticle(ParticleOptions options, boolean force, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		addedParticles.add(new AddedParticle(options, true, x, y, z, xSpeed, ySpeed, zSpeed));
		createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
	}

	/** Plays a sound at a position through the client's sound manager. */
	@Override
	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) return;
		minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.create(random.nextLong()), x, y, z));
	}

	/** Plays a sound at the player, as the game's client level does. */
	@Override
	public void playPlayerSound(SoundEvent sound, SoundSource source, float volume, float pitch) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null) return;
		playLocalSound(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(), sound, source, volume, pitch, false);
	}

	/** A particle added to the level. */
	public record AddedParticle(ParticleOptions options, boolean alwaysVisible, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
	}

	/** A block change sent to the renderer. */
	public record BlockUpdate(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
	}
}
