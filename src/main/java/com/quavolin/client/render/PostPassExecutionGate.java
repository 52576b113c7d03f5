package com.quavolin.client.render;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.PostPass;

/**
 * Lets a caller leave single passes of a post chain out of one frame graph. The caller brackets
 * {@code PostChain.addToFrame} with beginSkipping/endSkipping; the pass's own addToFrame consults
 * {@link #isSkipped} (PostPassExecutionGateMixin) and adds nothing while its pass is gated.
 *
 * <p>Render thread only. Passes are matched by identity, and nested begin calls for one pass need
 * as many end calls.
 */
public final class PostPassExecutionGate {
    private static final Map<PostPass, Integer> SKIPPED = new IdentityHashMap<>();

    private PostPassExecutionGate() {
    }

    public static void beginSkipping(PostPass pass) {
        if (pass == null) {
            return;
        }
        SKIPPED.merge(pass, 1, Integer::sum);
    }

    /**
     * An end without a matching begin is ignored, so the count never goes negative.
     */
    public static void endSkipping(PostPass pass) {
        if (pass == null) {
            return;
        }
        SKIPPED.computeIfPresent(pass, (ignored, depth) -> depth <= 1 ? null : depth - 1);
    }

    public static boolean isSkipped(PostPass pass) {
        return SKIPPED.containsKey(pass);
    }
}
