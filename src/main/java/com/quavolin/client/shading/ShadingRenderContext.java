package com.quavolin.client.shading;

public final class ShadingRenderContext {

	/**
	 * Per-thread nesting depth of GUI block previews; active until every enter is matched by an
	 * exit.
	 */
	private static final ThreadLocal<Integer> GUI_BLOCK_PREVIEW_DEPTH = ThreadLocal.withInitial(() -> 0);

	private ShadingRenderContext() {
	}

	public static void enterGuiBlockPreview() {
		GUI_BLOCK_PREVIEW_DEPTH.set(GUI_BLOCK_PREVIEW_DEPTH.get() + 1);
	}

	public static void exitGuiBlockPreview() {
		int depth = GUI_BLOCK_PREVIEW_DEPTH.get();
		// Unmatched exits clamp to zero.
		if (depth <= 0) {
			GUI_BLOCK_PREVIEW_DEPTH.set(0);
			return;
		}
		GUI_BLOCK_PREVIEW_DEPTH.set(depth - 1);
	}

	public static boolean isGuiBlockPreviewActive() {
		return GUI_BLOCK_PREVIEW_DEPTH.get() > 0;
	}

	/**
	 * The face shade a level hands to block models: flat (1) while block shading is switched off,
	 * except inside a GUI block preview, which keeps the shade it was given.
	 */
	public static float blockShade(float shade) {
		return ShadingConfigManager.blockShadingEnabled() || isGuiBlockPreviewActive() ? shade : 1.0F;
	}
}
