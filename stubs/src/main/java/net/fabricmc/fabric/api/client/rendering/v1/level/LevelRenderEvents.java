// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Level rendering stages; the host fires them in the order listed while it renders a frame. */
public final class LevelRenderEvents {
	private LevelRenderEvents() {
	}

	/** Start of the main pass, before terrain. */
	public static final Event<StartMain> START_MAIN = EventFactory.createArrayBacked(StartMain.class, listeners -> context -> {
		for (StartMain listener : listeners) listener.startMain(context);
	});

	/** After the opaque terrain layers. */
	public static final Event<AfterOpaqueTerrain> AFTER_OPAQUE_TERRAIN = EventFactory.createArrayBacked(AfterOpaqueTerrain.class, listeners -> context -> {
		for (AfterOpaqueTerrain listener : listeners) listener.afterOpaqueTerrain(context);
	});

	/** While the frame's submits are collected. */
	public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class, listeners -> context -> {
		for (CollectSubmits listener : listeners) listener.collectSubmits(context);
	});

	/** After solid features (entities, block entities). */
	public static final Event<AfterSolidFeatures> AFTER_SOLID_FEATURES = EventFactory.createArrayBacked(AfterSolidFeatures.class, listeners -> context -> {
		for (AfterSolidFeatures listener : listeners) listener.afterSolidFeatures(context);
	});

	/** After translucent features. */
	public static final Event<AfterTranslucentFeatures> AFTER_TRANSLUCENT_FEATURES = EventFactory.createArrayBacked(AfterTranslucentFeatures.class, listeners -> context -> {
		for (AfterTranslucentFeatures listener : listeners) listener.afterTranslucentFeatures(context);
	});

	/** Before debug gizmos. */
	public static final Event<BeforeGizmos> BEFORE_GIZMOS = EventFactory.createArrayBacked(BeforeGizmos.class, listeners -> context -> {
		for (BeforeGizmos listener : listeners) listener.beforeGizmos(context);
	});

	/** Before the translucent terrain layer. */
	public static final Event<BeforeTranslucentTerrain> BEFORE_TRANSLUCENT_TERRAIN = EventFactory.createArrayBacked(BeforeTranslucentTerrain.class, listeners -> context -> {
		for (BeforeTranslucentTerrain listener : listeners) listener.beforeTranslucentTerrain(context);
	});

	/** After the translucent terrain layer. */
	public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = EventFactory.createArrayBacked(AfterTranslucentTerrain.class, listeners -> context -> {
		for (AfterTranslucentTerrain listener : listeners) listener.afterTranslucentTerrain(context);
	});

	/** End of the main pass. */
	public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class, listeners -> context -> {
		for (EndMain listener : listeners) listener.endMain(context);
	});

	/** End of render-state extraction. */
	public static final Event<EndExtraction> END_EXTRACTION = EventFactory.createArrayBacked(EndExtraction.class, listeners -> context -> {
		for (EndExtraction listener : listeners) listener.endExtraction(context);
	});

	@FunctionalInterface
	public interface StartMain {
		void startMain(LevelTerrainRenderContext context);
	}

	@FunctionalInterface
	public interface AfterOpaqueTerrain {
		void afterOpaqueTerrain(LevelTerrainRenderContext context);
	}

	@FunctionalInterface
	public interface CollectSubmits {
		void collectSubmits(LevelRenderContext context);
	}

	@FunctionalInterface
	public interface AfterSolidFeatures {
		void afterSolidFeatures(LevelRenderContext context);
	}

	@FunctionalInterface
	public interface AfterTranslucentFeatures {
		void afterTranslucentFeatures(LevelRenderContext context);
	}

	@FunctionalInterface
	public interface BeforeGizmos {
		void beforeGizmos(LevelRenderContext context);
	}

	@FunctionalInterface
	public interface BeforeTranslucentTerrain {
		void beforeTranslucentTerrain(LevelRenderContext context);
	}

	@FunctionalInterface
	public interface AfterTranslucentTerrain {
		void afterTranslucentTerrain(LevelRenderContext context);
	}

	@FunctionalInterface
	public interface EndMain {
		void endMain(LevelRenderContext context);
	}

	@FunctionalInterface
	public interface EndExtraction {
		void endExtraction(LevelExtractionContext context);
	}
}
