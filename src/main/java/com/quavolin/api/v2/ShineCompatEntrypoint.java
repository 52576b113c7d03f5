package com.quavolin.api.v2;

/**
 * Fabric entrypoint for cooperating with Shine.
 *
 * <pre>{@code
 * "entrypoints": {
 *   "shine:compat": ["com.example.client.ExampleShinePlugin"]
 * }
 * }</pre>
 */
@FunctionalInterface
public interface ShineCompatEntrypoint {
    /**
     * Called with the registrar for the plugin's owner. The entrypoint key is
     * ShineInteropApi.FABRIC_ENTRYPOINT.
     */
    void register(ShineCompatRegistrar registrar);
}
