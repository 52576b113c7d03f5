package com.quavolin.api.v2;

/**
 * One weather sample from a {@link ShineWeatherProvider}. Rain and thunder are 0..1; the weather type names
 * what the provider reports (for example "rain", "snow" or "sandstorm") and is matched without
 * regard to case.
 */
public record ShineWeatherState(String weatherType, float rain, float thunder, float wind) {
    /**
     * A null type becomes "" so callers can compare it without a null check. NaN and infinite
     * amounts become 0; rain and thunder are clamped to 0..1, wind only to 0 or more.
     */
    public ShineWeatherState {
        weatherType = weatherType == null ? "" : weatherType;
        rain = Float.isFinite(rain) ? Math.max(0.0f, Math.min(1.0f, rain)) : 0.0f;
        thunder = Float.isFinite(thunder) ? Math.max(0.0f, Math.min(1.0f, thunder)) : 0.0f;
        wind = Float.isFinite(wind) ? Math.max(0.0f, wind) : 0.0f;
    }
}
