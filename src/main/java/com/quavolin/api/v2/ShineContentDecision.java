/*
 * Outcomes that contentDecision reports for a feature checked against a ShineContext.
 */
package com.quavolin.api.v2;

public enum ShineContentDecision {
    DEFAULT,
    INCLUDE,
    EXCLUDE,
    CLAIMED
}
