// Stand-in for Minecraft's net.minecraft.world.level.ClipContext (not served): only the members this mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray for {@link BlockGetter#clip}: which block shapes and fluids stop it. */
public class ClipContext {
	private final Vec3 from;
	private final Vec3 to;
	private final Block block;
	private final Fluid fluid;
	private final Entity entity;

	public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
		this.from = from;
		this.to = to;
		this.block = block;
		this.fluid = fluid;
		this.entity = entity;
	}

	public Vec3 getFrom() {
		return this.from;
	}

	public Vec3 getTo() {
		return this.to;
	}

	public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
		return this.block.get(state, level, pos);
	}

	public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
		return this.fluid.canPick(state) ? state.getShape(level, pos) : Shapes.empty();
	}

	/** Which block shape a ray hits. */
	public enum Block {
		COLLIDER,
		OUTLINE,
		VISUAL,
		FALLDAMAGE_RESETTING;

		public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos) {
			// Vanilla uses the visual shape for VISUAL, and for FALLDAMAGE_RESETTING a full block
			// for blocks in the fall-damage-resetting tag. This stub maps both as shown and never
			// uses the entity.
			return switch (this) {
				case COLLIDER, FALLDAMAGE_RESETTING -> state.getCollisionShape(level, pos);
				case OUTLINE, VISUAL -> state.getShape(level, pos);
			};
		}
	}

	/** Which fluids a ray hits. */
	public enum Fluid {
		NONE,
		SOURCE_ONLY,
		ANY,
		WATER;

		public boolean canPick(FluidState state) {
			return switch (this) {
				case NONE -> false;
				case SOURCE_ONLY -> state.isSource();
				case ANY -> !state.isEmpty();
				case WATER -> state.is(net.minecraft.tags.FluidTags.WATER);
			};
		}
	}
}
