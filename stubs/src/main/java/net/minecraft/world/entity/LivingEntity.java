// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (not served): only the members this mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with hands. */
public abstract class LivingEntity extends Entity {
	private ItemStack mainHandItem = ItemStack.EMPTY;
	private ItemStack offhandItem = ItemStack.EMPTY;
	/** The hand of the last swing, or null. */
	public InteractionHand swingingArm;
	public boolean swinging;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	public ItemStack getMainHandItem() {
		return this.mainHandItem;
	}

	public ItemStack getOffhandItem() {
		return this.offhandItem;
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		if (hand == InteractionHand.MAIN_HAND) {
			this.mainHandItem = stack;
		} else {
			this.offhandItem = stack;
		}
	}

	public void swing(InteractionHand hand) {
		swing(hand, false);
	}

	public void swing(InteractionHand hand, boolean updateSelf) {
		this.swingingArm = hand;
		this.swinging = true;
	}
}
