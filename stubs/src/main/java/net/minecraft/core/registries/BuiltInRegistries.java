// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (not served): only the members this mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * The static registries, as in-memory {@link MappedRegistry} instances. Loading this class also loads
 * the vanilla constant classes (Blocks, Items, Fluids, EntityType, ParticleTypes, SoundEvents), which
 * register their entries here.
 */
public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
	public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
	public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
	public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
	public static final Registry<ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE);
	public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);

	static {
		bootstrap();
	}

	private BuiltInRegistries() {
	}

	/** Loads the vanilla constant classes so their entries are present. Safe to call more than once. */
	public static void bootstrap() {
		net.minecraft.world.level.material.Fluids.bootstrap();
		net.minecraft.world.level.block.Blocks.bootstrap();
		net.minecraft.world.item.Items.bootstrap();
		EntityType.bootstrap();
		net.minecraft.core.particles.ParticleTypes.bootstrap();
		net.minecraft.sounds.SoundEvents.bootstrap();
	}
}
