// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter (not served): only the members this mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Read access to block and fluid states. */
public interface BlockGetter extends LevelHeightAccessor {
	BlockState getBlockState(BlockPos pos);

	default FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	default int getLightEmission(BlockPos pos) {
		return getBlockState(pos).getLightEmission();
	}

	/**
	 * Walks the blocks the segment passes through, in order, calling visitor for each until it
	 * returns non-null; returns onMiss's value if none does.
	 */
	static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, java.util.function.BiFunction<C, BlockPos, T> visitor,
		java.util.function.Function<C, T> onMiss) {
		// Vanilla first pushes both ends about 1.0E-7 outward along the segment. This walk starts
		// and stops at the exact endpoints.
		if (from.equals(to)) {
			return onMiss.apply(context);
		}
		double dx = to.x - from.x;
		double dy = to.y - from.y;
		double dz = to.z - from.z;
		int x = Mth.floor(from.x);
		int y = Mth.floor(from.y);
		int z = Mth.floor(from.z);
		int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
		int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
		int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
		double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
		double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
		double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
		double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0 - Mth.frac(from.x) : Mth.frac(from.x));
		double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0 - Mth.frac(from.y) : Mth.frac(from.y));
		double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0 - Mth.frac(from.z) : Mth.frac(from.z));
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
		while (true) {
			T result = visitor.apply(context, cursor.set(x, y, z));
			if (result != null) {
				return result;
			}
			if (Math.min(tMaxX, Math.min(tMaxY, tMaxZ)) > 1.0) {
				return onMiss.apply(context);
			}
			if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
				x += stepX;
				tMaxX += tDeltaX;
			} else if (tMaxY <= tMaxZ) {
				y += stepY;
				tMaxY += tDeltaY;
			} else {
				z += stepZ;
				tMaxZ += tDeltaZ;
			}
		}
	}

	/** The first block shape or fluid (as the context selects) the segment hits, or a miss at the end. */
	default BlockHitResult clip(ClipContext context) {
		return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
			BlockState state = getBlockState(pos);
			BlockPos at = pos.immutable();
			BlockHitResult blockHit = ctx.getBlockShape(state, this, at).clip(ctx.getFrom(), ctx.getTo(), at);
			BlockHitResult fluidHit = ctx.getFluidShape(state.getFluidState(), this, at).clip(ctx.getFrom(), ctx.getTo(), at);
			if (fluidHit != null && (blockHit == null
				|| ctx.getFrom().distanceToSqr(fluidHit.getLocation()) < ctx.getFrom().distanceToSqr(blockHit.getLocation()))) {
				return fluidHit;
			}
			return blockHit;
		}, ctx -> {
			Vec3 delta = ctx.getFrom().subtract(ctx.getTo());
			return BlockHitResult.miss(ctx.getTo(), Direction.getApproximateNearest(delta.x, delta.y, delta.z), BlockPos.containing(ctx.getTo()));
		});
	}
}
