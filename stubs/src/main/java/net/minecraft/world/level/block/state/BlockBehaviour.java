// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour (not served): only the members this mod uses.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Base of Block; holds the per-block behaviour settings. */
public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	public Properties properties() {
		return this.properties;
	}

	/** Plain settings of a block kind. */
	public static class Properties {
		public int lightEmission;
		public boolean hasCollision = true;
		public boolean canOcclude = true;
		public boolean replaceable;
		public boolean isAir;
		public boolean randomOffset;
		public boolean randomlyTicking;
		/** The fluid a liquid block holds (its state follows the block's "level" property). */
		public java.util.function.Supplier<Fluid> liquid;
		public VoxelShape shape = Shapes.block();

		public static Properties of() {
			return new Properties();
		}

		public Properties lightLevel(int level) {
			this.lightEmission = level;
			return this;
		}

		public Properties noCollision() {
			this.hasCollision = false;
			this.canOcclude = false;
			return this;
		}

		public Properties noOcclusion() {
			this.canOcclude = false;
			return this;
		}

		public Properties replaceable() {
			this.replaceable = true;
			return this;
		}

		public Properties air() {
			this.isAir = true;
			return this;
		}

		public Properties offsetType() {
			this.randomOffset = true;
			return this;
		}

		public Properties randomTicks() {
			this.randomlyTicking = true;
			return this;
		}

		public Properties liquid(java.util.function.Supplier<Fluid> fluid) {
			this.liquid = fluid;
			return this;
		}

		public Properties shape(VoxelShape shape) {
			this.shape = shape;
			return this;
		}
	}
}
