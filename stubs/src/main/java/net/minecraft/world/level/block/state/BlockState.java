// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (not served): only the members this mod uses.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One combination of a block's property values. States are interned by the block's
 * StateDefinition, so == compares them and setValue returns the shared instance.
 */
public class BlockState {
	private final Block owner;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
		this.owner = owner;
		this.values = values;
	}

	public Block getBlock() {
		return this.owner;
	}

	public boolean is(Block block) {
		return this.owner == block;
	}

	public boolean is(TagKey<Block> tag) {
		return this.owner.builtInRegistryHolder().is(tag);
	}

	public boolean is(Holder<Block> holder) {
		return holder.value() == this.owner;
	}

	public boolean is(ResourceKey<Block> key) {
		return this.owner.builtInRegistryHolder().is(key);
	}

	public boolean isAir() {
		return this.owner.properties().isAir;
	}

	public boolean canBeReplaced() {
		return this.owner.properties().replaceable;
	}

	public boolean canOcclude() {
		return this.owner.properties().canOcclude;
	}

	public boolean blocksMotion() {
		return this.owner.properties().hasCollision && !isAir();
	}

	public boolean isSolidRender() {
		return canOcclude() && this.owner.properties().shape == Shapes.block();
	}

	public boolean liquid() {
		return this.owner.properties().liquid != null;
	}

	/**
	 * One fixed value per block kind here, whereas the game's block properties give emission per
	 * state, so for example a lit and an unlit state cannot differ.
	 */
	public int getLightEmission() {
		return this.owner.properties().lightEmission;
	}

	/** A liquid block's fluid (by its level property), water when waterlogged, else empty. */
	public FluidState getFluidState() {
		// Derived from the block's liquid setting and the LEVEL and WATERLOGGED properties, not
		// from a per-block override as in the game.
		var liquidSupplier = this.owner.properties().liquid;
		if (liquidSupplier != null) {
			var liquid = liquidSupplier.get();
			int level = hasProperty(BlockStateProperties.LEVEL) ? getValue(BlockStateProperties.LEVEL) : 0;
			return level == 0 ? liquid.defaultFluidState() : liquid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
		}
		if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)) {
			return Fluids.WATER.defaultFluidState();
		}
		return Fluids.EMPTY.defaultFluidState();
	}

	/**
	 * The level and position are ignored and every state of a block kind shares one shape, whereas
	 * in the game a block's shape can vary with its state and position.
	 */
	public VoxelShape getShape(BlockGetter level, BlockPos pos) {
		return isAir() || liquid() ? Shapes.empty() : this.owner.properties().shape;
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
		return this.owner.properties().hasCollision && !isAir() ? this.owner.properties().shape : Shapes.empty();
	}

	/** True if the collision shape covers the whole face. */
	public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
		// Only the bounding box is checked, so a shape with gaps whose bounds still span the face
		// counts as sturdy here, unlike the game, which tests the actual face shape.
		VoxelShape shape = getCollisionShape(level, pos);
		if (shape.isEmpty()) {
			return false;
		}
		var box = shape.bounds();
		boolean spansX = box.minX <= 0.0 && box.maxX >= 1.0;
		boolean spansY = box.minY <= 0.0 && box.maxY >= 1.0;
		boolean spansZ = box.minZ <= 0.0 && box.maxZ >= 1.0;
		return switch (face) {
			case UP -> box.maxY >= 1.0 && spansX && spansZ;
			case DOWN -> box.minY <= 0.0 && spansX && spansZ;
			case NORTH -> box.minZ <= 0.0 && spansX && spansY;
			case SOUTH -> box.maxZ >= 1.0 && spansX && spansY;
			case WEST -> box.minX <= 0.0 && spansY && spansZ;
			case EAST -> box.maxX >= 1.0 && spansY && spansZ;
		};
	}

	public boolean hasOffsetFunction() {
		return this.owner.properties().randomOffset;
	}

	/** The random horizontal model offset plants use (up to 0.25 blocks), derived from the position seed. */
	public Vec3 getOffset(BlockPos pos) {
		if (!hasOffsetFunction()) {
			return Vec3.ZERO;
		}
		long seed = Mth.getSeed(pos.getX(), 0, pos.getZ());
		double x = Mth.clamp(((seed & 15L) / 15.0F - 0.5) * 0.5, -0.25, 0.25);
		double z = Mth.clamp(((seed >> 8 & 15L) / 15.0F - 0.5) * 0.5, -0.25, 0.25);
		return new Vec3(x, 0.0, z);
	}

	public long getSeed(BlockPos pos) {
		return Mth.getSeed(pos.getX(), pos.getY(), pos.getZ());
	}

	// ---- properties ----

	public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
		return this.values.containsKey(property);
	}

	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Comparable<?> value = this.values.get(property);
		if (value == null) {
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.owner);
		}
		return property.getValueClass().cast(value);
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		if (!this.values.containsKey(property)) {
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.owner);
		}
		if (!property.getPossibleValues().contains(value)) {
			throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.owner);
		}
		if (this.values.get(property).equals(value)) {
			return this;
		}
		Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(this.values);
		next.put(property, value);
		return this.owner.getStateDefinition().getState(next);
	}

	@Override
	public String toString() {
		String props = this.values.isEmpty() ? "" : this.values.entrySet().stream()
			.map(entry -> entry.getKey().getName() + "=" + valueName(entry.getKey(), entry.getValue()))
			.collect(Collectors.joining(",", "[", "]"));
		return this.owner + props;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static String valueName(Property property, Comparable value) {
		return property.getName(value);
	}
}
