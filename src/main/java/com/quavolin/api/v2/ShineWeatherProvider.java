package com.quavolin.api.v2;

/** Supplies the current public weather state. */
@FunctionalInterface
public interface ShineWeatherProvider {
	/**
	 * Each call returns the state at that moment; this interface stores nothing.
	 */
	ShineWeatherState sample();
}
