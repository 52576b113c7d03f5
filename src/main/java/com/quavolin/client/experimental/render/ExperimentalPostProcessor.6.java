package com.quavolin.client.experimental.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.UniformValue;

public final class ExperimentalPostProcessor {

    /**
     * Builds the default float lists for each named uniform block. Every list built in this file
     * is unmodifiable, and every list length here is a multiple of four (420, 16, 20, 20, 28, 88,
     * 24).
     */
    private static Map<String, List<UniformValue>> experimentalUniformDefaults() {
        // A LinkedHashMap keeps insertion order, so iteration yields ExperimentalConfig,
        // GodRayGlobals, LensFlareConfig, GroundFogConfig in the order of the puts below.
        Map<String, List<UniformValue>> defaults = new LinkedHashMap<>();
        // Positions in this literal are the layout. Inserting or removing one value shifts every
        // later float, including the padded tail. If this block grows past 236 entries, the
        // padding loop adds nothing and all following offsets move.
        ArrayList<UniformValue> experimentalConfig = new ArrayList<UniformValue>(List.of(new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(24.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(96.0f), new UniformValue.FloatUniform(0.3f), new UniformValue.FloatUniform(0.6f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.05f), new UniformValue.FloatUniform(1024.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(120.0f), new UniformValue.FloatUniform(12.0f), new UniformValue.FloatUniform(96.0f), new UniformValue.FloatUniform(0.33f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.7f), new UniformValue.FloatUniform(0.18f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.22f), new UniformValue.FloatUniform(0.08f), new UniformValue.FloatUniform(0.06f), new UniformValue.FloatUniform(0.1f), new UniformValue.FloatUniform(0.05f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.3f), new UniformValue.FloatUniform(18.0f), new UniformValue.FloatUniform(128.0f), new UniformValue.FloatUniform(0.1f), new UniformValue.FloatUniform(0.45f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.45f), new UniformValue.FloatUniform(0.8f), new UniformValue.FloatUniform(0.72f), new UniformValue.FloatUniform(0.45f), new UniformValue.FloatUniform(0.04f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(1.35f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.22f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.85f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.2f), new UniformValue.FloatUniform(0.658823549747467f), new UniformValue.FloatUniform(0.760784327983856f), new UniformValue.FloatUniform(0.847058832836151f), new UniformValue.FloatUniform(0.866666674613953f), new UniformValue.FloatUniform(0.682352960109711f), new UniformValue.FloatUniform(0.552941203117371f), new UniformValue.FloatUniform(0.388235300779343f), new UniformValue.FloatUniform(0.572549047470093f), new UniformValue.FloatUniform(0.835294127464294f), new UniformValue.FloatUniform(0.658823549747467f), new UniformValue.FloatUniform(0.733333349227905f), new UniformValue.FloatUniform(0.878431379795074f), new UniformValue.FloatUniform(0.164705890417099f), new UniformValue.FloatUniform(0.207843139767647f), new UniformValue.FloatUniform(0.286274522542954f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.0035f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.2f), new UniformValue.FloatUniform(0.18f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.28f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(1.5f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(0.99f), new UniformValue.FloatUniform(30.0f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.92f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.06f), new UniformValue.FloatUniform(0.4f), new UniformValue.FloatUniform(12.0f), new UniformValue.FloatUniform(0.1f), new UniformValue.FloatUniform(0.1f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.14f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(16.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(12.0f), new UniformValue.FloatUniform(6.0f), new UniformValue.FloatUniform(6.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.14f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.75f), new UniformValue.FloatUniform(0.125f), new UniformValue.FloatUniform(0.0312f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.15f), new UniformValue.FloatUniform(0.08f), new UniformValue.FloatUniform(0.15f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(8.0f), new UniformValue.FloatUniform(8.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(4.0f), new UniformValue.FloatUniform(24.0f), new UniformValue.FloatUniform(160.0f), new UniformValue.FloatUniform(0.16f), new UniformValue.FloatUniform(0.32f), new UniformValue.FloatUniform(0.55f), new UniformValue.FloatUniform(72.0f), new UniformValue.FloatUniform(38.0f), new UniformValue.FloatUniform(18.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.18f), new UniformValue.FloatUniform(0.28f), new UniformValue.FloatUniform(0.85f), new UniformValue.FloatUniform(0.32f), new UniformValue.FloatUniform(0.46f), new UniformValue.FloatUniform(0.16f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.38f), new UniformValue.FloatUniform(110.0f), new UniformValue.FloatUniform(0.22f), new UniformValue.FloatUniform(6.0f), new UniformValue.FloatUniform(128.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.72f), new UniformValue.FloatUniform(0.4f), new UniformValue.FloatUniform(0.7f), new UniformValue.FloatUniform(1.65f), new UniformValue.FloatUniform(1.35f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(44.0f), new UniformValue.FloatUniform(0.45f), new UniformValue.FloatUniform(8.0f), new UniformValue.FloatUniform(128.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.4f), new UniformValue.FloatUniform(0.75f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.12f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.75f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.08f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.5f), new UniformValue.FloatUniform(2.0f), new UniformValue.FloatUniform(0.75f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.55f), new UniformValue.FloatUniform(34.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(2.0f), new UniformValue.FloatUniform(128.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.55f), new UniformValue.FloatUniform(0.8f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(7.0f), new UniformValue.FloatUniform(1.6f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(4.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.0f)));
        // Pad the fixed block up to 236 floats before the trailing sections.
        while (experimentalConfig.size() < 236) {
            experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        }
        // With the block padded to exactly 236, these four floats sit at offsets 236 to 239.
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(16.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.8f));
        experimentalConfig.add(new UniformValue.FloatUniform(1.0f));
        // There are 32 groups of four floats (0, 0, 0, 1), covering offsets 240 to 367, which is
        // 128 floats.
        for (int colorIndex = 0; colorIndex < 32; ++colorIndex) {
            experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
            experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
            experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
            experimentalConfig.add(new UniformValue.FloatUniform(1.0f));
        }
        // Twelve floats at offsets 368 to 379.
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.45f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.58f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.52f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.65f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        // This value fills nine slots below, three at a time, and each triple is followed by a 0.
        // Changing it changes all nine.
        float neutralGrade = 0.50196081f;
        // The array holds 40 values, so it covers offsets 380 to 419 and the list ends at 420
        // floats. Within the array, the neutralGrade triples are at indices 16 to 18, 20 to 22 and
        // 24 to 26.
        float[] colorGradeDefaults = new float[]{1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.18f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.5f, neutralGrade, neutralGrade, neutralGrade, 0.0f, neutralGrade, neutralGrade, neutralGrade, 0.0f, neutralGrade, neutralGrade, neutralGrade, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        for (float value : colorGradeDefaults) {
            experimentalConfig.add(new UniformValue.FloatUniform(value));
        }
        // List.copyOf snapshots the builder into an unmodifiable list, so later changes to
        // experimentalConfig would not reach the map.
        defaults.put("ExperimentalConfig", List.copyOf(experimentalConfig));
        defaults.put("GodRayGlobals", ExperimentalPostProcessor.godRayGlobalsDefaults());
        defaults.put("LensFlareConfig", ExperimentalPostProcessor.lensFlareConfigDefaults());
        defaults.put("GroundFogConfig", ExperimentalPostProcessor.groundFogDefaults());
        return defaults;
    }

    /**
     * The fixed-size block has 5 leading values, 12 zeros and 3 trailing values, which is 20
     * floats.
     */
    private static List<UniformValue> afterimageCompositeDefaults() {
        // The capacity of 20 matches the exact number of adds below (5 + 12 + 3).
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(20);
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.35f));
        defaults.add(new UniformValue.FloatUniform(3.0f));
        defaults.add(new UniformValue.FloatUniform(4.0f));
        defaults.add(new UniformValue.FloatUniform(0.65f));
        // These zeros occupy offsets 5 to 16. The three values after the loop land at 17 to 19
        // only while the loop count stays 12.
        for (int i = 0; i < 12; ++i) {
            defaults.add(new UniformValue.FloatUniform(0.0f));
        }
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(7.0f));
        defaults.add(new UniformValue.FloatUniform(0.65f));
        return List.copyOf(defaults);
    }

    private static List<UniformValue> skyVolumetricConfigDefaults() {
        // The list has 28 floats, in seven groups of four. List.of already returns an unmodifiable
        // list, so no copy step is needed.
        return List.of(new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(28.0f), new UniformValue.FloatUniform(0.9f), new UniformValue.FloatUniform(0.94f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.55f), new UniformValue.FloatUniform(96.0f), new UniformValue.FloatUniform(0.85f), new UniformValue.FloatUniform(28.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.2f), new UniformValue.FloatUniform(3.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.7f), new UniformValue.FloatUniform(0.3f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.03f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.8f), new UniformValue.FloatUniform(0.18f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(2.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f));
    }

    private static List<UniformValue> skyVolumetricCameraDefaults() {
        // The capacity matches the 88 literal values below. A length change should update both.
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(88);
        // The 16 floats at offset 24 repeat the 16 at offset 0, so edit both groups together if
        // they are meant to stay equal. Offsets 44 to 59 and 72 to 87 each hold a 4x4 identity
        // pattern. Offsets 64 to 67 match the last four floats of skyVolumetricFarShadowDefaults.
        float[] values = new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.7777778f, 0.05f, 128.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.7777778f, 0.05f, 128.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0009765625f, 0.0015f, 1.0f, 1024.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
        for (float value : values) {
            defaults.add(new UniformValue.FloatUniform(value));
        }
        return List.copyOf(defaults);
    }

    private static List<UniformValue> skyVolumetricFarShadowDefaults() {
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(24);
        // There are 24 floats: a 4x4 identity pattern at 0 to 15, zeros at 16 to 19, then the same
        // last four values as offsets 64 to 67 of skyVolumetricCameraDefaults.
        float[] values = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0009765625f, 0.0015f, 1.0f, 1024.0f};
        for (float value : values) {
            defaults.add(new UniformValue.FloatUniform(value));
        }
        return List.copyOf(defaults);
    }

    private static List<UniformValue> groundFogDefaults() {
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(20);
        // Twenty zeros, so every field of this block starts at 0.0.
        for (int index = 0; index < 20; ++index) {
            defaults.add(new UniformValue.FloatUniform(0.0f));
        }
        return List.copyOf(defaults);
    }

    private static List<UniformValue> godRayGlobalsDefaults() {
        // Sixteen floats, exactly the capacity given. The pattern 0.5, 0.5, 0, 0 appears at
        // offsets 0 to 3 and again at 4 to 7.
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(16);
        defaults.add(new UniformValue.FloatUniform(0.5f));
        defaults.add(new UniformValue.FloatUniform(0.5f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.5f));
        defaults.add(new UniformValue.FloatUniform(0.5f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(1.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(1.0f));
        defaults.add(new UniformValue.FloatUniform(0.7f));
        defaults.add(new UniformValue.FloatUniform(0.3f));
        defaults.add(new UniformValue.FloatUniform(1.0f));
        return List.copyOf(defaults);
    }
}
