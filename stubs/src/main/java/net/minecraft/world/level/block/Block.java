// Stand-in for Minecraft's net.minecraft.world.level.block.Block (not served): only the members this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A block kind: behaviour settings plus its interned states. */
public class Block extends BlockBehaviour {
	private final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultBlockState;
	private Item item;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		createBlockStateDefinition(builder);
		this.stateDefinition = builder.create(BlockState::new);
		this.defaultBlockState = this.stateDefinition.any();
	}

	/** Subclasses add their properties here. */
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
	}

	protected final void registerDefaultState(BlockState state) {
		this.defaultBlockState = state;
	}

	public final BlockState defaultBlockState() {
		return this.defaultBlockState;
	}

	public StateDefinition<Block, BlockState> getStateDefinition() {
		return this.stateDefinition;
	}

	/** This block's registry holder (with its tags); a direct holder if it is not registered. */
	@SuppressWarnings("unchecked")
	public Holder.Reference<Block> builtInRegistryHolder() {
		Holder<Block> holder = BuiltInRegistries.BLOCK.wrapAsHolder(this);
		if (holder instanceof Holder.Reference<Block> reference) {
			return reference;
		}
		throw new IllegalStateException("Block is not registered: " + this);
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public String getDescriptionId() {
		var id = BuiltInRegistries.BLOCK.getKey(this);
		return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	public net.minecraft.network.chat.MutableComponent getName() {
		return net.minecraft.network.chat.Component.translatable(getDescriptionId());
	}

	/** Client-side display tick (particles, ambient sounds). Nothing by default. */
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
	}

	/** Whether the face of state toward neighbor is drawn: hidden only by an occluding neighbour. */
	public static boolean shouldRenderFace(BlockState state, BlockState neighbor, Direction face) {
		if (neighbor.isSolidRender()) {
			return false;
		}
		return !(state.getBlock() == neighbor.getBlock() && state.liquid());
	}

	@Override
	public String toString() {
		var id = BuiltInRegistries.BLOCK.getKey(this);
		return "Block{" + (id == null ? "unregistered" : id) + "}";
	}
}
