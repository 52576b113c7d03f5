package com.quavolin.api.v2;

/** Weather state contributed by a provider. */
public record ShineWeatherContribution(
	String ownerId,
	String providerId,
	int priority,
	ShineWeatherState state
) {}
