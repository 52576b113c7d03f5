package com.quavolin.client.selection;

/**
 * Packs bloom source strength and Shine's per-quad terrain metadata into spare bits of the light
 * and material words, where the patched vertex shaders read them back. Strengths are given on the
 * configuration scale (0..500, where 100 is shader strength 1.0) and stored on the shader scale
 * 0..5.
 *
 * <h2>Vanilla packed light (UV2: block in bits 0-15, sky in bits 16-31)</h2>
 * Only encoded light carries bit 0x200 of the block half. Encoded light keeps the light levels in
 * the bits 0xF0 of each half and uses the low nibbles for the strength: bits 0-2 of block and sky
 * form a 6-bit value, bit 3 of each a 2-bit mode. Mode 0 maps the value 0..63 to strength 0..1;
 * modes 1-3 give codes 1..192 ((mode - 1) * 64 + value + 1), mapped to 1 + (code - 1) / 191 * 4,
 * i.e. 1..5. Bit 0x100 of the block half is the rim-light flag of encoded light (unencoded light
 * counts as rim-lit).
 *
 * <h2>Sodium material bits</h2>
 * <ul>
 * <li>bits 0-2: Sodium's own material bits (alpha cutoff, mipmaps), never changed here;</li>
 * <li>bits 3-7: 5-bit source code: 0..20 is strength code * 0.05 (0..1), 21..31 is
 * 1 + (code - 20) * 4 / 11 (about 1.36..5);</li>
 * <li>bits 8-9: bloom radius profile (0 default, 1..2);</li>
 * <li>bits 10-12: block motion face code (0 none);</li>
 * <li>bit 13: block motion bottom skirt;</li>
 * <li>bits 14-16: shore foam biome profile (0 default).</li>
 * </ul>
 *
 * <h2>Sodium vertex light (block in bits 0-7, sky in bits 16-23)</h2>
 * The lowest bit of each light byte is taken for a flag, so the shaders look light up with
 * {@code & 254}; the metadata sits in the bytes above each light byte, which light never uses.
 * <ul>
 * <li>bit 0: rim light included;</li>
 * <li>bit 16: terrain caustics, water-adjacent quad;</li>
 * <li>bits 8-9: bloom radius profile;</li>
 * <li>bits 10-13: shore foam edge mask (one bit per horizontal side);</li>
 * <li>bit 14: a grass blade id is present; bit 15: bit 4 of that id;</li>
 * <li>bits 24-27: block motion profile (0 none, 1..15);</li>
 * <li>bits 28-31: bits 0-3 of the grass blade id.</li>
 * </ul>
 * Every encoder clears its own field before setting it, so encoding a vertex twice (the
 * translucent collector and then the mesh builder see the same quad) leaves one consistent value.
 */
public final class BloomSourceEncoding {
    /**
     * The configuration strength that maps to shader strength 1.0.
     */
    private static final double CONFIG_SCALE = 100.0D;
    private static final double MAX_SHADER_STRENGTH = 5.0D;
    private static final double OFF_THRESHOLD = 1.0E-5D;

    private static final int VANILLA_ENCODED_FLAG = 0x200;
    private static final int VANILLA_RIM_FLAG = 0x100;
    private static final int VANILLA_LEVEL_MASK = 0xF0;

    private static final int MATERIAL_BASE_MASK = 0x7;
    private static final int MATERIAL_SOURCE_SHIFT = 3;
    private static final int MATERIAL_SOURCE_MASK = 0x1F;
    private static final int MATERIAL_RADIUS_SHIFT = 8;
    private static final int MATERIAL_RADIUS_MASK = 0x3;
    private static final int MATERIAL_MOTION_FACE_SHIFT = 10;
    private static final int MATERIAL_MOTION_FACE_MASK = 0x7;
    private static final int MATERIAL_BOTTOM_SKIRT_BIT = 1 << 13;
    private static final int MATERIAL_SHORE_FOAM_SHIFT = 14;
    private static final int MATERIAL_SHORE_FOAM_MASK = 0x7;
    /**
     * Every bit Shine owns in the material word: bits 3-16.
     */
    private static final int MATERIAL_SHINE_MASK = 0x1FFF8;

    private static final int LIGHT_RIM_BIT = 1;
    private static final int LIGHT_CAUSTICS_BIT = 1 << 16;
    private static final int LIGHT_RADIUS_SHIFT = 8;
    private static final int LIGHT_RADIUS_MASK = 0x3;
    private static final int LIGHT_SHORE_FOAM_SHIFT = 10;
    private static final int LIGHT_SHORE_FOAM_MASK = 0xF;
    private static final int LIGHT_BLADE_PRESENT_BIT = 1 << 14;
    private static final int LIGHT_BLADE_HIGH_BIT = 1 << 15;
    private static final int LIGHT_MOTION_SHIFT = 24;
    private static final int LIGHT_MOTION_MASK = 0xF;
    private static final int LIGHT_BLADE_LOW_SHIFT = 28;
    private static final int LIGHT_BLADE_LOW_MASK = 0xF;
    private static final int LIGHT_BLADE_MASK = 0x1F;
    /**
     * The metadata bytes above the block and sky light bytes.
     */
    private static final int LIGHT_METADATA_MASK = 0xFF00FF00;

    private BloomSourceEncoding() {
    }

    // ---- vanilla packed light ----

    /**
     * Encodes a strength into vanilla packed light. A strength at or below 1e-5 returns the light
     * unchanged. The rim flag of light that was already encoded is kept; fresh light is marked
     * rim-lit, as unencoded light is.
     */
    public static int encodePackedLight(int lightCoords, double strength) {
        double shaderStrength = toShaderStrength(strength);
        if (shaderStrength <= OFF_THRESHOLD) {
            return lightCoords;
        }
        int block = lightCoords & 0xFFFF;
        int sky = (lightCoords >>> 16) & 0xFFFF;
        boolean rim = (block & VANILLA_ENCODED_FLAG) == 0 || (block & VANILLA_RIM_FLAG) != 0;

        int value;
        int mode;
        if (shaderStrength <= 1.0D) {
            // A strength too small to round to a step still gets the lowest step, so it stays on.
            value = clamp((int) Math.round(shaderStrength * 63.0D), 1, 63);
            mode = 0;
        } else {
            int code = clamp(1 + (int) Math.round((shaderStrength - 1.0D) / 4.0D * 191.0D), 1, 192);
            mode = 1 + (code - 1) / 64;
            value = (code - 1) % 64;
        }
        int blockNibble = (value & 0x7) | ((mode & 0x1) << 3);
        int skyNibble = ((value >> 3) & 0x7) | (((mode >> 1) & 0x1) << 3);

        int encodedBlock = (block & VANILLA_LEVEL_MASK) | blockNibble | VANILLA_ENCODED_FLAG | (rim ? VANILLA_RIM_FLAG : 0);
        int encodedSky = (sky & VANILLA_LEVEL_MASK) | skyNibble;
        return encodedBlock | (encodedSky << 16);
    }

    // ---- Sodium material bits ----

    /**
     * Writes the source code for a strength; a strength at or below 1e-5 writes code 0.
     */
    public static int encodeMaterialBits(int materialBits, double strength) {
        int code = sourceCode(toShaderStrength(strength));
        return (materialBits & ~(MATERIAL_SOURCE_MASK << MATERIAL_SOURCE_SHIFT)) | (code << MATERIAL_SOURCE_SHIFT);
    }

    /**
     * Profiles are clamped to 0..2, as the radius profile index does.
     */
    public static int encodeMaterialRadiusProfile(int materialBits, int radiusProfile) {
        int profile = clamp(radiusProfile, 0, 2);
        return (materialBits & ~(MATERIAL_RADIUS_MASK << MATERIAL_RADIUS_SHIFT)) | (profile << MATERIAL_RADIUS_SHIFT);
    }

    /**
     * Face codes outside 0..7 are written as 0 (no face).
     */
    public static int encodeMaterialBlockMotionFace(int materialBits, int faceCode) {
        int code = faceCode < 0 || faceCode > MATERIAL_MOTION_FACE_MASK ? 0 : faceCode;
        return (materialBits & ~(MATERIAL_MOTION_FACE_MASK << MATERIAL_MOTION_FACE_SHIFT)) | (code << MATERIAL_MOTION_FACE_SHIFT);
    }

    public static int encodeMaterialBlockMotionBottomSkirt(int materialBits, boolean bottomSkirt) {
        return bottomSkirt ? materialBits | MATERIAL_BOTTOM_SKIRT_BIT : materialBits & ~MATERIAL_BOTTOM_SKIRT_BIT;
    }

    /**
     * Profiles outside 0..7 are written as 0 (default foam).
     */
    public static int encodeMaterialShoreFoamProfile(int materialBits, int profile) {
        int value = profile < 0 || profile > MATERIAL_SHORE_FOAM_MASK ? 0 : profile;
        return (materialBits & ~(MATERIAL_SHORE_FOAM_MASK << MATERIAL_SHORE_FOAM_SHIFT)) | (value << MATERIAL_SHORE_FOAM_SHIFT);
    }

    /**
     * No source, default radius, no motion, default foam: every Shine field cleared, Sodium's own
     * bits kept.
     */
    public static int encodeMaterialDefaultMetadata(int materialBits) {
        return materialBits & ~MATERIAL_SHINE_MASK;
    }

    public static int materialSourceCode(int materialBits) {
        return (materialBits >>> MATERIAL_SOURCE_SHIFT) & MATERIAL_SOURCE_MASK;
    }

    public static int baseMaterialBits(int materialBits) {
        return materialBits & MATERIAL_BASE_MASK;
    }

    // ---- Sodium vertex light ----

    /**
     * Rim-lit and no other metadata: the value of a plain opaque chunk vertex.
     */
    public static int encodeSodiumPackedLightDefaultChunkMetadata(int light) {
        return ((light & ~LIGHT_METADATA_MASK) & ~LIGHT_CAUSTICS_BIT) | LIGHT_RIM_BIT;
    }

    /**
     * Rim-lit with no caustics, foam or motion, the fields the translucent collector owns. The
     * radius profile and blade fields are left for the mesh builder, which sees the quad next.
     */
    public static int encodeSodiumPackedLightDefaultTranslucentMetadata(int light) {
        int cleared = light
                & ~LIGHT_CAUSTICS_BIT
                & ~(LIGHT_SHORE_FOAM_MASK << LIGHT_SHORE_FOAM_SHIFT)
                & ~(LIGHT_MOTION_MASK << LIGHT_MOTION_SHIFT);
        return cleared | LIGHT_RIM_BIT;
    }

    public static int encodeSodiumPackedLightRimLightIncluded(int light, boolean included) {
        return included ? light | LIGHT_RIM_BIT : light & ~LIGHT_RIM_BIT;
    }

    public static int encodeSodiumPackedLightTerrainCausticsWater(int light, boolean waterAdjacent) {
        return waterAdjacent ? light | LIGHT_CAUSTICS_BIT : light & ~LIGHT_CAUSTICS_BIT;
    }

    /**
     * Only the low four bits of the mask are kept.
     */
    public static int encodeSodiumPackedLightShoreFoamEdges(int light, int edgeMask) {
        return (light & ~(LIGHT_SHORE_FOAM_MASK << LIGHT_SHORE_FOAM_SHIFT)) | ((edgeMask & LIGHT_SHORE_FOAM_MASK) << LIGHT_SHORE_FOAM_SHIFT);
    }

    /**
     * Profiles outside 0..15 are written as 0 (no motion).
     */
    public static int encodeSodiumPackedLightBlockMotionProfile(int light, int profile) {
        int value = profile < 0 || profile > LIGHT_MOTION_MASK ? 0 : profile;
        return (light & ~(LIGHT_MOTION_MASK << LIGHT_MOTION_SHIFT)) | (value << LIGHT_MOTION_SHIFT);
    }

    /**
     * Profiles are clamped to 0..2.
     */
    public static int encodeSodiumPackedLightRadiusProfile(int light, int radiusProfile) {
        int profile = clamp(radiusProfile, 0, 2);
        return (light & ~(LIGHT_RADIUS_MASK << LIGHT_RADIUS_SHIFT)) | (profile << LIGHT_RADIUS_SHIFT);
    }

    /**
     * A negative id clears the field (no blade); other ids keep their low five bits.
     */
    public static int encodeSodiumPackedLightGrassBladeId(int light, int bladeId) {
        int cleared = light
                & ~LIGHT_BLADE_PRESENT_BIT
                & ~LIGHT_BLADE_HIGH_BIT
                & ~(LIGHT_BLADE_LOW_MASK << LIGHT_BLADE_LOW_SHIFT);
        if (bladeId < 0) {
            return cleared;
        }
        int id = bladeId & LIGHT_BLADE_MASK;
        return cleared
                | LIGHT_BLADE_PRESENT_BIT
                | ((id & 0x10) != 0 ? LIGHT_BLADE_HIGH_BIT : 0)
                | ((id & LIGHT_BLADE_LOW_MASK) << LIGHT_BLADE_LOW_SHIFT);
    }

    // ---- helpers ----

    private static double toShaderStrength(double strength) {
        if (!(strength > 0.0D)) {
            return 0.0D;
        }
        return Math.min(MAX_SHADER_STRENGTH, strength / CONFIG_SCALE);
    }

    /**
     * Inverse of the shader's source-code decoding: steps of 0.05 up to 1.0, then eleven steps
     * up to 5.0. A non-zero strength below the first step still gets code 1.
     */
    private static int sourceCode(double shaderStrength) {
        if (shaderStrength <= OFF_THRESHOLD) {
            return 0;
        }
        if (shaderStrength <= 1.0D) {
            return clamp((int) Math.round(shaderStrength / 0.05D), 1, 20);
        }
        return clamp(20 + (int) Math.round((shaderStrength - 1.0D) * 11.0D / 4.0D), 21, 31);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
