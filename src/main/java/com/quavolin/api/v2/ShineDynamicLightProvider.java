/*
 * Supplies a collection of dynamic lights whenever sample() is called.
 */
package com.quavolin.api.v2;

import java.util.Collection;

@FunctionalInterface
public interface ShineDynamicLightProvider {
    Collection<ShineDynamicLight> sample();
}
