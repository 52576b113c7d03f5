/*
 * Dynamic light labelled with its owner and provider ids; null ids become empty strings.
 */
package com.quavolin.api.v2;

public record ShineDynamicLightSample(String ownerId, String providerId, ShineDynamicLight light) {
    public ShineDynamicLightSample {
        ownerId = ownerId == null ? "" : ownerId;
        providerId = providerId == null ? "" : providerId;
    }
}
