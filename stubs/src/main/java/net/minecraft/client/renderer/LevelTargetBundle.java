// Stand-in for Minecraft's net.minecraft.client.renderer.LevelTargetBundle (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import net.minecraft.resources.Identifier;

/** The frame-graph handles of the level's render targets. */
public class LevelTargetBundle implements PostChain.TargetBundle {
	public static final Identifier MAIN_TARGET_ID = PostChain.MAIN_TARGET_ID;
	public static final Identifier TRANSLUCENT_TARGET_ID = Identifier.withDefaultNamespace("translucent");
	public static final Identifier ITEM_ENTITY_TARGET_ID = Identifier.withDefaultNamespace("item_entity");
	public static final Identifier PARTICLES_TARGET_ID = Identifier.withDefaultNamespace("particles");
	public static final Identifier WEATHER_TARGET_ID = Identifier.withDefaultNamespace("weather");
	public static final Identifier CLOUDS_TARGET_ID = Identifier.withDefaultNamespace("clouds");
	public static final Identifier ENTITY_OUTLINE_TARGET_ID = Identifier.withDefaultNamespace("entity_outline");

	public ResourceHandle<RenderTarget> main;
	public ResourceHandle<RenderTarget> translucent;
	public ResourceHandle<RenderTarget> itemEntity;
	public ResourceHandle<RenderTarget> particles;
	public ResourceHandle<RenderTarget> weather;
	public ResourceHandle<RenderTarget> clouds;
	public ResourceHandle<RenderTarget> entityOutline;

	@Override
	public void replace(Identifier id, ResourceHandle<RenderTarget> handle) {
		if (id.equals(MAIN_TARGET_ID)) {
			this.main = handle;
		} else if (id.equals(TRANSLUCENT_TARGET_ID)) {
			this.translucent = handle;
		} else if (id.equals(ITEM_ENTITY_TARGET_ID)) {
			this.itemEntity = handle;
		} else if (id.equals(PARTICLES_TARGET_ID)) {
			this.particles = handle;
		} else if (id.equals(WEATHER_TARGET_ID)) {
			this.weather = handle;
		} else if (id.equals(CLOUDS_TARGET_ID)) {
			this.clouds = handle;
		} else if (id.equals(ENTITY_OUTLINE_TARGET_ID)) {
			this.entityOutline = handle;
		} else {
			throw new IllegalArgumentException("No target with id " + id);
		}
	}

	@Override
	public ResourceHandle<RenderTarget> get(Identifier id) {
		if (id.equals(MAIN_TARGET_ID)) {
			return this.main;
		} else if (id.equals(TRANSLUCENT_TARGET_ID)) {
			return this.translucent;
		} else if (id.equals(ITEM_ENTITY_TARGET_ID)) {
			return this.itemEntity;
		} else if (id.equals(PARTICLES_TARGET_ID)) {
			return this.particles;
		} else if (id.equals(WEATHER_TARGET_ID)) {
			return this.weather;
		} else if (id.equals(CLOUDS_TARGET_ID)) {
			return this.clouds;
		} else {
			return id.equals(ENTITY_OUTLINE_TARGET_ID) ? this.entityOutline : null;
		}
	}
}
