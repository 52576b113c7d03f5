// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (not served): only the members this mod uses.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A fluid kind with an amount (1..8; 8 = full) and a falling flag. Interned per fluid. */
public final class FluidState {
	private final Fluid type;
	private final int amount;
	private final boolean falling;

	FluidState(Fluid type, int amount, boolean falling) {
		this.type = type;
		this.amount = amount;
		this.falling = falling;
	}

	public Fluid getType() {
		return this.type;
	}

	public boolean is(Fluid fluid) {
		return this.type == fluid;
	}

	public boolean is(TagKey<Fluid> tag) {
		return this.type.is(tag);
	}

	public boolean isEmpty() {
		return this.type.isEmpty();
	}

	public boolean isSource() {
		return !isEmpty() && this.type.isSourceFluid();
	}

	public boolean isFalling() {
		return this.falling;
	}

	public float getOwnHeight() {
		return this.amount / 9.0F;
	}

	/** Full height when the same fluid is above, else the own height. */
	public float getHeight(BlockGetter level, BlockPos pos) {
		if (isEmpty()) {
			return 0.0F;
		}
		return this.type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
	}

	public VoxelShape getShape(BlockGetter level, BlockPos pos) {
		if (isEmpty()) {
			return Shapes.empty();
		}
		return Shapes.box(0.0, 0.0, 0.0, 1.0, getHeight(level, pos), 1.0);
	}

	@Override
	public String toString() {
		return this.type + "{amount=" + this.amount + (this.falling ? ", falling" : "") + "}";
	}
}
