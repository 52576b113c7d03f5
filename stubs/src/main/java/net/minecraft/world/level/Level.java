// Stand-in for Minecraft's net.minecraft.world.level.Level (not served): only the members this mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

/**
 * A level held in memory: block states in a map (missing positions are air), biomes per 4x4x4
 * cell with a default, time and weather fields, entities in a list. Nothing is generated or
 * loaded. Sounds and particles do nothing here; client subclasses route them.
 */
public abstract class Level implements LevelReader {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
	public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
	public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

	/** Non-air block states by {@link BlockPos#asLong()}. Use {@link #setBlock} so heights stay right. */
	protected final Map<Long, BlockState> blockStates = new ConcurrentHashMap<>();
	/** Per column (ChunkPos.pack(x, z)): y -> state of the non-air blocks, for height queries. */
	private final Map<Long, NavigableMap<Integer, BlockState>> columns = new ConcurrentHashMap<>();
	/** Biomes per 4x4x4 cell, keyed by BlockPos.asLong(x >> 2, y >> 2, z >> 2). */
	public final Map<Long, Holder<Biome>> biomes = new ConcurrentHashMap<>();
	public Holder<Biome> defaultBiome;
	public final List<Entity> entities = new CopyOnWriteArrayList<>();
	public final RandomSource random = RandomSource.create();

	protected ResourceKey<Level> dimension;
	protected DimensionType dimensionType;
	protected RegistryAccess registryAccess;
	protected final WorldBorder worldBorder = new WorldBorder();
	protected final LevelLightEngine lightEngine;

	public long gameTime;
	public long dayTime;
	public float oRainLevel;
	public float rainLevel;
	public float oThunderLevel;
	public float thunderLevel;
	public int seaLevel = 63;
	public boolean isClientSide = true;

	protected Level() {
		this(OVERWORLD, DimensionType.OVERWORLD_DEFAULT, null);
	}

	protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
		this.dimension = dimension;
		this.dimensionType = dimensionType;
		this.registryAccess = registryAccess != null ? registryAccess
			: new RegistryAccess.ImmutableRegistryAccess(List.of(new MappedRegistry<>(Registries.BIOME)));
		this.lightEngine = new LevelLightEngine(this);
	}

	public ResourceKey<Level> dimension() {
		return this.dimension;
	}

	@Override
	public DimensionType dimensionType() {
		return this.dimensionType;
	}

	@Override
	public RegistryAccess registryAccess() {
		return this.registryAccess;
	}

	public boolean isClientSide() {
		return this.isClientSide;
	}

	// ---- blocks ----

	@Override
	public BlockState getBlockState(BlockPos pos) {
		// Anything not stored reads as plain air, even outside the dimension's height range, where
		// vanilla gives void air.
		BlockState state = this.blockStates.get(pos.asLong());
		return state != null ? state : Blocks.AIR.defaultBlockState();
	}

	/** Stores a state (air removes the entry). Returns true if the state changed. */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		// The flags are ignored, and only the two maps change. No neighbour updates, light changes
		// or block-entity work happen as they would in vanilla.
		long key = pos.asLong();
		long column = ChunkPos.pack(pos.getX(), pos.getZ());
		BlockState previous;
		if (state == null || state.isAir()) {
			previous = this.blockStates.remove(key);
			NavigableMap<Integer, BlockState> ys = this.columns.get(column);
			if (ys != null) {
				ys.remove(pos.getY());
			}
		} else {
			previous = this.blockStates.put(key, state);
			this.columns.computeIfAbsent(column, ignored -> new ConcurrentSkipListMap<>()).put(pos.getY(), state);
		}
		return previous != state;
	}

	@Override
	public int getMinY() {
		return this.dimensionType.minY();
	}

	@Override
	public int getHeight() {
		return this.dimensionType.height();
	}

	@Override
	public int getSeaLevel() {
		return this.seaLevel;
	}

	@Override
	public boolean hasChunkAt(BlockPos pos) {
		// Every position counts as loaded, whereas vanilla checks for a loaded chunk.
		return true;
	}

	/** One above the highest block in the column that the heightmap type counts, or the bottom. */
	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		NavigableMap<Integer, BlockState> ys = this.columns.get(ChunkPos.pack(x, z));
		if (ys != null) {
			for (Map.Entry<Integer, BlockState> entry : ys.descendingMap().entrySet()) {
				if (counts(type, entry.getValue())) {
					return entry.getKey() + 1;
				}
			}
		}
		return getMinY();
	}

	private static boolean counts(Heightmap.Types type, BlockState state) {
		return switch (type) {
			case WORLD_SURFACE, WORLD_SURFACE_WG -> !state.isAir();
			case OCEAN_FLOOR, OCEAN_FLOOR_WG -> state.blocksMotion();
			case MOTION_BLOCKING -> state.blocksMotion() || !state.getFluidState().isEmpty();
			case MOTION_BLOCKING_NO_LEAVES -> (state.blocksMotion() || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES);
		};
	}

	// ---- biomes ----

	@Override
	public Holder<Biome> getBiome(BlockPos pos) {
		// The biome cell is read directly at pos >> 2. Vanilla goes through its biome manager,
		// which blends nearby cells with a seeded offset, so results near borders can differ.
		Holder<Biome> biome = this.biomes.get(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2));
		if (biome != null) {
			return biome;
		}
		if (this.defaultBiome == null) {
			this.defaultBiome = Holder.direct(new Biome());
		}
		return this.defaultBiome;
	}

	public int getBlockTint(BlockPos pos, ColorResolver resolver) {
		return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
	}

	// ---- light ----

	@Override
	public LevelLightEngine getLightEngine() {
		return this.lightEngine;
	}

	@Override
	public int getBrightness(LightLayer layer, BlockPos pos) {
		return this.lightEngine.getLayerListener(layer).getLightValue(pos);
	}

	@Override
	public int getRawBrightness(BlockPos pos, int skyDarken) {
		return this.lightEngine.getRawBrightness(pos, skyDarken);
	}

	@Override
	public boolean canSeeSky(BlockPos pos) {
		return getBrightness(LightLayer.SKY, pos) >= 15;
	}

	// ---- time and weather ----

	public long getGameTime() {
		return this.gameTime;
	}

	/** The overworld day clock (ticks, 24000 per day). */
	public long getOverworldClockTime() {
		return this.dayTime;
	}

	public float getRainLevel(float partialTick) {
		return Mth.lerp(partialTick, this.oRainLevel, this.rainLevel);
	}

	public void setRainLevel(float level) {
		float clamped = Mth.clamp(level, 0.0F, 1.0F);
		this.oRainLevel = clamped;
		this.rainLevel = clamped;
	}

	public float getThunderLevel(float partialTick) {
		return Mth.lerp(partialTick, this.oThunderLevel, this.thunderLevel) * getRainLevel(partialTick);
	}

	public void setThunderLevel(float level) {
		float clamped = Mth.clamp(level, 0.0F, 1.0F);
		this.oThunderLevel = clamped;
		this.thunderLevel = clamped;
	}

	public boolean isRaining() {
		return getRainLevel(1.0F) > 0.2;
	}

	public boolean isThundering() {
		// Vanilla also returns false when the dimension has a ceiling. This stub checks only sky
		// light and the thunder level.
		return this.dimensionType.hasSkyLight() && getThunderLevel(1.0F) > 0.9;
	}

	public boolean isRainingAt(BlockPos pos) {
		if (!isRaining() || !canSeeSky(pos) || getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY()) {
			return false;
		}
		return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel()) == Biome.Precipitation.RAIN;
	}

	public WorldBorder getWorldBorder() {
		return this.worldBorder;
	}

	// ---- entities ----

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		return getEntitiesOfClass(type, box, entity -> true);
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (Entity entity : this.entities) {
			if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
				T cast = type.cast(entity);
				if (filter.test(cast)) {
					result.add(cast);
				}
			}
		}
		return result;
	}

	public List<? extends Player> players() {
		List<Player> players = new ArrayList<>();
		for (Entity entity : this.entities) {
			if (entity instanceof Player player) {
				players.add(player);
			}
		}
		return players;
	}

	// ---- effects (no-ops here; the client level routes them) ----

	public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
	}

	public void addParticle(ParticleOptions options, boolean force, boolean decreased, double x, double y, double z, double xd, double yd, double zd) {
		addParticle(options, x, y, z, xd, yd, zd);
	}

	public void addAlwaysVisibleParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
		addParticle(options, x, y, z, xd, yd, zd);
	}

	public void addAlwaysVisibleParticle(ParticleOptions options, boolean force, double x, double y, double z, double xd, double yd, double zd) {
		addParticle(options, x, y, z, xd, yd, zd);
	}

	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
	}

	public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
		playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
	}

	public void playPlayerSound(SoundEvent sound, SoundSource source, float volume, float pitch) {
	}
}
