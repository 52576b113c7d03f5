package com.quavolin.client.selection;

/**
 * The "current block" state of chunk meshing: the renderer pushes the values of the block it is
 * about to emit, the vertex encoders read them while its quads are written, and the renderer pops
 * the previous values afterwards. Meshing runs on several worker threads, so every thread has its
 * own state.
 *
 * <p>Each push returns the value it replaced, which the matching pop restores, so nested pushes
 * unwind correctly. Values nothing has pushed read as the neutral defaults: no source strength,
 * default radius profile, rim-lit, no motion, no foam, no caustics and no grass blade.
 */
public final class BloomSelectionState {
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private BloomSelectionState() {
    }

    // ---- pushed per block ----

    public static double pushBlockStrength(double strength) {
        State state = STATE.get();
        double previous = state.blockStrength;
        state.blockStrength = strength;
        return previous;
    }

    public static void popBlockStrength(double previous) {
        STATE.get().blockStrength = previous;
    }

    public static int pushBlockRadiusProfile(int profile) {
        State state = STATE.get();
        int previous = state.blockRadiusProfile;
        state.blockRadiusProfile = profile;
        return previous;
    }

    public static void popBlockRadiusProfile(int previous) {
        STATE.get().blockRadiusProfile = previous;
    }

    public static String pushBlockId(String blockId) {
        State state = STATE.get();
        String previous = state.blockId;
        state.blockId = blockId;
        return previous;
    }

    public static void popBlockId(String previous) {
        STATE.get().blockId = previous;
    }

    public static boolean pushRimLightIncluded(boolean included) {
        State state = STATE.get();
        boolean previous = state.rimLightIncluded;
        state.rimLightIncluded = included;
        return previous;
    }

    public static void popRimLightIncluded(boolean previous) {
        STATE.get().rimLightIncluded = previous;
    }

    public static int pushBlockMotionProfile(int profile) {
        State state = STATE.get();
        int previous = state.blockMotionProfile;
        state.blockMotionProfile = profile;
        return previous;
    }

    public static void popBlockMotionProfile(int previous) {
        STATE.get().blockMotionProfile = previous;
    }

    // ---- read by the vertex encoders ----

    public static double getBlockStrength() {
        return STATE.get().blockStrength;
    }

    public static double getFluidStrength() {
        return STATE.get().fluidStrength;
    }

    public static int getBlockRadiusProfile() {
        return STATE.get().blockRadiusProfile;
    }

    public static int getFluidRadiusProfile() {
        return STATE.get().fluidRadiusProfile;
    }

    public static boolean isRimLightIncluded() {
        return STATE.get().rimLightIncluded;
    }

    public static int getBlockMotionProfile() {
        return STATE.get().blockMotionProfile;
    }

    public static int getBlockMotionFaceCode() {
        return STATE.get().blockMotionFaceCode;
    }

    public static boolean hasBlockMotionBottomSkirt() {
        return STATE.get().blockMotionBottomSkirt;
    }

    /**
     * Four bits, one per horizontal side of the water surface that meets a shore.
     */
    public static int getShoreFoamEdgeMask() {
        return STATE.get().shoreFoamEdgeMask;
    }

    public static int getShoreFoamProfile() {
        return STATE.get().shoreFoamProfile;
    }

    public static double getFluidWaterCloudiness() {
        return STATE.get().fluidWaterCloudiness;
    }

    public static boolean isFluidWaterCloudinessEncoded() {
        return STATE.get().fluidWaterCloudinessEncoded;
    }

    public static boolean hasBiomeLavaColor() {
        return STATE.get().biomeLavaColor;
    }

    public static boolean isTerrainCausticsWaterAdjacent() {
        return STATE.get().terrainCausticsWaterAdjacent;
    }

    /**
     * The grass blade the current quads belong to, or -1 for none.
     */
    public static int getGrassBladeId() {
        return STATE.get().grassBladeId;
    }

    private static final class State {
        private double blockStrength;
        private double fluidStrength;
        private int blockRadiusProfile;
        private int fluidRadiusProfile;
        private String blockId = "";
        private boolean rimLightIncluded = true;
        private int blockMotionProfile;
        private int blockMotionFaceCode;
        private boolean blockMotionBottomSkirt;
        private int shoreFoamEdgeMask;
        private int shoreFoamProfile;
        private double fluidWaterCloudiness;
        private boolean fluidWaterCloudinessEncoded;
        private boolean biomeLavaColor;
        private boolean terrainCausticsWaterAdjacent;
        private int grassBladeId = -1;
    }
}
