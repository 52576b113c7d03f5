// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (not served): only the members this mod uses.
package net.minecraft.world.level.material;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A fluid kind. Source and flowing variants are separate Fluid objects that name each other
 * (water / flowing_water), as in the game. Fluid states are interned per (amount, falling).
 */
public class Fluid {
	private final Map<Integer, FluidState> states = new ConcurrentHashMap<>();
	private final boolean source;
	private final Supplier<Fluid> sourceFluid;
	private final Supplier<Fluid> flowingFluid;
	private final Supplier<BlockState> legacyBlock;

	public Fluid(boolean source, Supplier<Fluid> sourceFluid, Supplier<Fluid> flowingFluid, Supplier<BlockState> legacyBlock) {
		this.source = source;
		this.sourceFluid = sourceFluid;
		this.flowingFluid = flowingFluid;
		this.legacyBlock = legacyBlock;
	}

	public boolean isEmpty() {
		return this.sourceFluid == null;
	}

	public boolean isSourceFluid() {
		return this.source;
	}

	public Fluid getSource() {
		return this.sourceFluid == null ? this : this.sourceFluid.get();
	}

	public Fluid getFlowing() {
		return this.flowingFluid == null ? this : this.flowingFluid.get();
	}

	public boolean isSame(Fluid other) {
		return other == this || other != null && other.getSource() == getSource();
	}

	public boolean is(TagKey<Fluid> tag) {
		return builtInRegistryHolder().is(tag);
	}

	public Holder<Fluid> builtInRegistryHolder() {
		return BuiltInRegistries.FLUID.wrapAsHolder(this);
	}

	/** The empty state for the empty fluid, the full source state otherwise. */
	public FluidState defaultFluidState() {
		if (isEmpty()) {
			return state(this, 0, false);
		}
		return getSource().state(getSource(), 8, false);
	}

	/** A flowing state with amount 1..8. */
	public FluidState getFlowing(int amount, boolean falling) {
		Fluid flowing = getFlowing();
		return flowing.state(flowing, amount, falling);
	}

	private FluidState state(Fluid type, int amount, boolean falling) {
		return this.states.computeIfAbsent(amount << 1 | (falling ? 1 : 0), ignored -> new FluidState(type, amount, falling));
	}

	BlockState legacyBlock() {
		return this.legacyBlock == null ? null : this.legacyBlock.get();
	}

	@Override
	public String toString() {
		var id = BuiltInRegistries.FLUID.getKey(this);
		return "Fluid{" + (id == null ? "unregistered" : id) + "}";
	}
}
