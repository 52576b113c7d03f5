package com.quavolin.client.rimlight.config;

/**
 * The rim-light mode stored as {@code RimLightConfig.ENABLE_RIM_LIGHT}: 0 off, 1 every block
 * except plant-like ones (the default), 2 every block.
 */
public enum RimLightMode {
    OFF(0, "Off"),
    NO_PLANTS(1, "No Plants"),
    ALL(2, "All Blocks");

    private final int id;
    private final String displayName;

    RimLightMode(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** Ids outside 0..2 are clamped, so -1 gives OFF and 7 gives ALL. */
    public static RimLightMode fromId(int id) {
        RimLightMode[] values = values();
        return values[Math.max(0, Math.min(values.length - 1, id))];
    }

    public int getId() {
        return id;
    }

    /** Cycles OFF → NO_PLANTS → ALL → OFF. */
    public RimLightMode next() {
        RimLightMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public String displayName() {
        return displayName;
    }
}
