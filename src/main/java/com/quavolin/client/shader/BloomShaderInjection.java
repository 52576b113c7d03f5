package com.quavolin.client.shader;

import com.quavolin.BloomMod;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class BloomShaderInjection {
    /**
     * Vertex-stage transforms, keyed by the program name that transformVanillaShader receives.
     * Each list runs in insertion order, so a later transform sees the output of the earlier ones.
     * Only registerVertex fills this map.
     */
    private static final Map<String, List<Function<String, String>>> VERTEX_INJECTIONS = new HashMap<>();
    /**
     * Fragment-stage counterpart of VERTEX_INJECTIONS, filled only by registerFragment and read
     * the same way.
     */
    private static final Map<String, List<Function<String, String>>> FRAGMENT_INJECTIONS = new HashMap<>();
    /**
     * Lets registerDefaultInjections fill the maps once; a second call returns early instead of
     * appending the same transforms again. transformVanillaShader also reads it and passes every
     * source through unchanged until registration has run.
     */
    private static boolean registered;

    private BloomShaderInjection() {
    }

    /**
     * Fills both maps with the built-in transforms. No shader name here gets more than one
     * transform per stage, so the order of these calls changes nothing in the output.
     */
    public static void registerDefaultInjections() {
        if (registered) {
            return;
        }

        registered = true;
        registerParticleInjections();
        registerEntityFragmentInjections();

        // Each terrain layer gets one vertex transform and, below, one fragment transform. Both
        // are needed, because the fragment code reads the bloomStrength and rimLightIncluded
        // inputs that only the vertex code declares.
        registerVertex("rendertype_solid", BloomShaderInjection::injectVanillaTerrainVertex);
        registerVertex("rendertype_cutout", BloomShaderInjection::injectVanillaTerrainVertex);
        registerVertex("rendertype_cutout_mipped", BloomShaderInjection::injectVanillaTerrainVertex);
        registerVertex("rendertype_translucent", BloomShaderInjection::injectVanillaTerrainVertex);
        registerVertex("rendertype_tripwire", BloomShaderInjection::injectVanillaTerrainVertex);

        registerFragment("rendertype_solid", BloomShaderInjection::injectVanillaTerrainFragment);
        registerFragment("rendertype_cutout", BloomShaderInjection::injectVanillaTerrainFragment);
        registerFragment("rendertype_cutout_mipped", BloomShaderInjection::injectVanillaTerrainFragment);
        registerFragment("rendertype_translucent", BloomShaderInjection::injectVanillaTerrainFragment);
        registerFragment("rendertype_tripwire", BloomShaderInjection::injectVanillaTerrainFragment);
    }

    /**
     * Picks the map by stage and returns the chained result for a registered name. Any other
     * stage, an unknown name, or a call made before registration returns the source as given; for
     * example, a FRAGMENT request for "particle" runs only injectParticleFragment.
     */
    public static String transformVanillaShader(
            Program.Type type,
            String name,
            String source,
            GlslPreprocessor preprocessor,
            String originalName) {
        if (!registered) {
            return source;
        }

        if (type == Program.Type.VERTEX && VERTEX_INJECTIONS.containsKey(name)) {
            return applyInjections(VERTEX_INJECTIONS.get(name), source);
        }
        if (type == Program.Type.FRAGMENT && FRAGMENT_INJECTIONS.containsKey(name)) {
            return applyInjections(FRAGMENT_INJECTIONS.get(name), source);
        }

        return source;
    }

    /**
     * Adds two flat uint outputs that carry the packed material parameters and a rim-light bit,
     * rewrites the light-map lookup to strip that bit, then passes the result to
     * patchSodiumColoredLight. Only the declaration and mip-bias anchors are required. The v_Color
     * line is replaced without a check; if it is absent, shineRimLightIncluded is never written.
     */
    public static String patchSodiumVertex(String source) {
        // When both outputs already exist, the text is returned as it is, without running the
        // coloured-light patch again.
        if (source.contains("flat out uint shineMaterialParams;") && source.contains("flat out uint shineRimLightIncluded;")) {
            return source;
        }
        if (!source.contains("out vec2 v_TexCoord;") || !source.contains("    v_MaterialMipBias = _material_mip_bias(_material_params);")) {
            throw new IllegalStateException("Shine could not locate the expected Sodium 0.6.13 opaque vertex shader patch points.");
        }

        String patched = source.replace("out vec2 v_TexCoord;",
                "out vec2 v_TexCoord;\nflat out uint shineMaterialParams;\nflat out uint shineRimLightIncluded;\n");
        // The light coordinate is scaled to 0..256 and rounded, so the lowest bit of the
        // block-light value can carry the rim flag. For x = 0.50390625, 0.50390625 × 256 = 129:
        // shineRimLightIncluded is 1 and the lookup uses 128/256 = 0.5. An even value such as 128
        // gives a flag of 0 and the same coordinate.
        patched = patched.replace("    v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);",
                "    uint shineLightX = uint(round(_vert_tex_light_coord.x * 256.0));\n" +
                        "    uint shineLightY = uint(round(_vert_tex_light_coord.y * 256.0));\n" +
                        "    shineRimLightIncluded = shineLightX & 1u;\n" +
                        "    vec2 shineLightCoord = vec2(float(shineLightX & 254u), float(shineLightY)) / vec2(256.0);\n" +
                        "    v_Color = _vert_color * texture(u_LightTex, shineLightCoord);\n");
        // Copies _material_params into the flat output beside the mip-bias line, which the check
        // above guarantees exists, so the fragment stage can decode bloom strength from it.
        patched = patched.replace("    v_MaterialMipBias = _material_mip_bias(_material_params);",
                "    shineMaterialParams = _material_params;\n" +
                        "    v_MaterialMipBias = _material_mip_bias(_material_params);\n");
        // This must run after the v_Color rewrite, because patchSodiumColoredLight looks first for
        // the shineLightCoord form of that line.
        return patchSodiumColoredLight(patched);
    }

    /**
     * Replaces the u_LightTex declaration with the same declaration plus coloured-light uniforms
     * and helpers, then appends a call after the v_Color assignment. Each step is checked by
     * searching for text it should have inserted; any miss logs a warning and returns the input,
     * so a partly patched result is never returned.
     */
    private static String patchSodiumColoredLight(String source) {
        if (source.contains("shine_apply_colored_light")) {
            return source;
        }
        // This prefix matches both the rewritten shineLightCoord line and the original
        // _vert_tex_light_coord line.
        if (!source.contains("uniform sampler2D u_LightTex")
                || !source.contains("v_Color = _vert_color * texture(u_LightTex")) {
            BloomMod.LOGGER.warn("Shine could not find Sodium colored-light patch points; Sodium colored lighting will be unavailable.");
            return source;
        }

        // For each light inside its radius, intensity = smoothstep(0, 1, 1 − distance × a), scaled
        // by 3.5 × smoothstepped block light. The per-channel maximum over all lights is
        // tone-mapped and added to the base colour. Example: lightUv.x = 1.0 gives blockLight ≈
        // 0.87 and scale ≈ 3.05; a red light at distance 2 with a = 0.25 gives 0.5 × 3.05 ≈ 1.52,
        // which tone-maps to about 0.82 added to red. u_ShineColoredLightCount must stay within
        // the 64-entry arrays.
        String colorInjection = """
                uniform sampler2D u_LightTex;
                uniform int u_ShineColoredLightCount;
                uniform vec4 u_ShineColoredLightPosRadius[64];
                uniform vec4 u_ShineColoredLightColor[64];

                vec3 shine_colored_light_tonemap(vec3 c) {
                    float l = dot(c, vec3(0.2126, 0.7152, 0.0722));
                    vec3 tc = c / (c + 1.0);
                    return mix(c / (l + 1.0), tc, tc);
                }

                vec4 shine_apply_colored_light(vec3 position, vec4 baseColor, vec2 lightUv) {
                    vec3 lightColor = vec3(0.0);
                    float blockLight = smoothstep(0.5 / 16.0, 20.5 / 16.0, clamp(lightUv.x, 0.0, 1.0));
                    if (u_ShineColoredLightCount <= 0 || blockLight <= 0.0) {
                        return baseColor;
                    }
                    float lightScale = blockLight * 3.5;
                    for (int i = 0; i < u_ShineColoredLightCount; ++i) {
                        vec4 posRadius = u_ShineColoredLightPosRadius[i];
                        vec4 colorIntensity = u_ShineColoredLightColor[i];
                        vec3 delta = posRadius.xyz - position;
                        float distSqr = dot(delta, delta);
                        float radiusSqr = posRadius.w * posRadius.w;
                        if (distSqr >= radiusSqr) {
                            continue;
                        }
                        float intensity = smoothstep(0.0, 1.0, 1.0 - sqrt(distSqr) * colorIntensity.a);
                        lightColor = max(lightColor, colorIntensity.rgb * intensity * lightScale);
                    }
                    if (dot(lightColor, vec3(1.0)) <= 0.0) {
                        return baseColor;
                    }
                    return vec4(baseColor.rgb + clamp(shine_colored_light_tonemap(lightColor), 0.0, 1.0), baseColor.a);
                }
                """;

        String patched = source;
        // The declaration with its trailing comment is tried first; otherwise the bare declaration
        // is replaced.
        if (patched.contains("uniform sampler2D u_LightTex; // The light map texture sampler")) {
            patched = patched.replace("uniform sampler2D u_LightTex; // The light map texture sampler", colorInjection);
        } else {
            patched = patched.replace("uniform sampler2D u_LightTex;", colorInjection);
        }
        // The tonemap name appears only in the injected block, so its absence means neither form
        // of the declaration matched.
        if (!patched.contains("shine_colored_light_tonemap")) {
            BloomMod.LOGGER.warn("Shine could not inject Sodium colored-light uniforms; Sodium colored lighting will be unavailable.");
            return source;
        }

        // At most one of these two replacements matches, depending on whether patchSodiumVertex
        // rewrote the lookup. The call uses the same light coordinate as the light-map lookup,
        // along with the shader's position variable.
        patched = patched.replace(
                "v_Color = _vert_color * texture(u_LightTex, shineLightCoord);",
                "v_Color = _vert_color * texture(u_LightTex, shineLightCoord);\n" +
                        "    v_Color = shine_apply_colored_light(position, v_Color, shineLightCoord);");
        patched = patched.replace(
                "v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);",
                "v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);\n" +
                        "    v_Color = shine_apply_colored_light(position, v_Color, _vert_tex_light_coord);");
        if (!patched.contains("shine_apply_colored_light(position")) {
            BloomMod.LOGGER.warn("Shine could not inject Sodium colored-light application; Sodium colored lighting will be unavailable.");
            return source;
        }
        return patched;
    }

    /**
     * Moves fragColor to location 0, adds bloomColor at location 1 and shineRimMaskColor at
     * location 2, reads the two flat inputs written by patchSodiumVertex, and appends the bloom
     * code after the fog line. All four anchors, trailing comments included, must match exactly,
     * or IllegalStateException is thrown.
     */
    public static String patchSodiumFragment(String source) {
        if (source.contains("out vec4 bloomColor;") && source.contains("out vec4 shineRimMaskColor;")) {
            return source;
        }
        if (!source.contains("out vec4 fragColor; // The output fragment for the color framebuffer")
                || !source.contains("in vec2 v_TexCoord; // The interpolated block texture coordinates")
                || !source.contains("uniform sampler2D u_BlockTex; // The block texture")
                || !source.contains("    fragColor = _linearFog(diffuseColor, v_FragDistance, u_FogColor, u_FogStart, u_FogEnd);")) {
            throw new IllegalStateException("Shine could not locate the expected Sodium 0.6.13 opaque fragment shader patch points.");
        }

        String patched = source.replace("out vec4 fragColor; // The output fragment for the color framebuffer",
                "layout(location = 0) out vec4 fragColor; // The output fragment for the color framebuffer\n" +
                        "layout(location = 1) out vec4 bloomColor;\n" +
                        "layout(location = 2) out vec4 shineRimMaskColor;\n");
        patched = patched.replace("in vec2 v_TexCoord; // The interpolated block texture coordinates",
                "in vec2 v_TexCoord; // The interpolated block texture coordinates\n" +
                        "flat in uint shineMaterialParams;\n" +
                        "flat in uint shineRimLightIncluded;");
        // Strength is the 5-bit field at bits 3..7 of the packed parameters. Codes 0..20 map to
        // 0..1 in steps of 0.05, and codes 21..31 map to 1 + (code − 20) × 4/11, so 25 gives about
        // 2.82 and 31 gives 5.0. shine_nearest_uv uses the screen-space derivatives to hold UVs at
        // texel centres, leaving a narrow transition at each texel edge. Both fetch helpers clamp
        // texel indices, so uv = 1.0 on a 256-wide texture reads texel 255.
        patched = patched.replace("uniform sampler2D u_BlockTex; // The block texture",
                "uniform sampler2D u_BlockTex; // The block texture\n" +
                        "uniform sampler2D u_ShineMaskTex; // Shine runtime mask atlas\n" +
                        "uniform int u_ShineUseMasks;\n\n" +
                        "float shine_decode_source_strength(uint packedMaterial) {\n" +
                        "    uint sourceCode = (packedMaterial >> 3u) & 0x1Fu;\n" +
                        "    if (sourceCode <= 20u) {\n" +
                        "        return float(sourceCode) * 0.05;\n" +
                        "    }\n" +
                        "    return 1.0 + float(sourceCode - 20u) * (4.0 / 11.0);\n" +
                        "}\n\n" +
                        "vec2 shine_nearest_uv(vec2 uv, vec2 pixelSize) {\n" +
                        "    vec2 du = dFdx(uv);\n" +
                        "    vec2 dv = dFdy(uv);\n" +
                        "    vec2 texelScreenSize = sqrt(du * du + dv * dv);\n" +
                        "    vec2 safeTexelScreenSize = max(texelScreenSize, vec2(1.0e-6));\n" +
                        "    vec2 uvTexelCoords = uv / pixelSize;\n" +
                        "    vec2 texelCenter = round(uvTexelCoords) - 0.5;\n" +
                        "    vec2 texelOffset = uvTexelCoords - texelCenter;\n" +
                        "    texelOffset = (texelOffset - 0.5) * pixelSize / safeTexelScreenSize + 0.5;\n" +
                        "    texelOffset = clamp(texelOffset, 0.0, 1.0);\n" +
                        "    return (texelCenter + texelOffset) * pixelSize;\n" +
                        "}\n\n" +
                        "float shine_sample_mask(vec2 uv) {\n" +
                        "    if (u_ShineUseMasks == 0) {\n" +
                        "        return 1.0;\n" +
                        "    }\n" +
                        "    ivec2 maskSize = textureSize(u_ShineMaskTex, 0);\n" +
                        "    ivec2 texel = ivec2(floor(uv * vec2(maskSize)));\n" +
                        "    texel = clamp(texel, ivec2(0), maskSize - ivec2(1));\n" +
                        "    return texelFetch(u_ShineMaskTex, texel, 0).r;\n" +
                        "}\n\n" +
                        "vec4 shine_sample_base_texel(sampler2D sampler, vec2 uv) {\n" +
                        "    ivec2 atlasSize = textureSize(sampler, 0);\n" +
                        "    ivec2 texel = ivec2(floor(uv * vec2(atlasSize)));\n" +
                        "    texel = clamp(texel, ivec2(0), atlasSize - ivec2(1));\n" +
                        "    return texelFetch(sampler, texel, 0);\n" +
                        "}\n");
        // rgb receives the fogged base texel times vertex colour, premultiplied by alpha and
        // darkened by the fog factor weighted by the fog colour's alpha. alpha receives strength ×
        // mask / 5, clamped to 0..1, so strength 2.5 with mask 1 stores 0.5. A mask of 0.5 or
        // less, or a near-zero strength, writes transparent black. The texel is read with
        // texelFetch at mip level 0 from the snapped UV rather than through the filtered sampler.
        patched = patched.replace("    fragColor = _linearFog(diffuseColor, v_FragDistance, u_FogColor, u_FogStart, u_FogEnd);",
                "    fragColor = _linearFog(diffuseColor, v_FragDistance, u_FogColor, u_FogStart, u_FogEnd);\n" +
                        "    shineRimMaskColor = vec4(float(shineRimLightIncluded));\n" +
                        "    float bloomStrength = shine_decode_source_strength(shineMaterialParams);\n" +
                        "    vec2 shineUv = shine_nearest_uv(v_TexCoord, 1.0 / vec2(textureSize(u_BlockTex, 0)));\n" +
                        "    float maskValue = shine_sample_mask(shineUv);\n" +
                        "    if (maskValue <= 0.5 || bloomStrength <= 1.0e-5) {\n" +
                        "        bloomColor = vec4(0.0);\n" +
                        "    } else {\n" +
                        "        float fogFactor = (v_FragDistance <= u_FogStart) ? 0.0 : (v_FragDistance < u_FogEnd ? smoothstep(u_FogStart, u_FogEnd, v_FragDistance) : 1.0);\n" +
                        "        float fogAttenuation = 1.0 - (fogFactor * u_FogColor.a);\n" +
                        "        vec4 shineSource = shine_sample_base_texel(u_BlockTex, shineUv) * v_Color;\n" +
                        "        vec4 shineFoggedSource = _linearFog(shineSource, v_FragDistance, u_FogColor, u_FogStart, u_FogEnd);\n" +
                        "        bloomColor = vec4(shineFoggedSource.rgb * shineFoggedSource.a * fogAttenuation, clamp((bloomStrength * maskValue) / 5.0, 0.0, 1.0));\n" +
                        "    }\n");
        return patched;
    }

    private static void registerVertex(String shaderName, Function<String, String> transform) {
        // Creates the list on first use for a name. Duplicate registrations are kept and would
        // each run.
        VERTEX_INJECTIONS.computeIfAbsent(shaderName, ignored -> new ArrayList<>()).add(transform);
    }

    private static void registerFragment(String shaderName, Function<String, String> transform) {
        FRAGMENT_INJECTIONS.computeIfAbsent(shaderName, ignored -> new ArrayList<>()).add(transform);
    }

    private static void registerParticleInjections() {
        // The particle stages are patched as a pair, because the fragment code reads
        // shineParticleStrength, which the vertex code writes.
        registerVertex("particle", BloomShaderInjection::injectParticleVertex);
        registerFragment("particle", BloomShaderInjection::injectParticleFragment);
    }

    /**
     * Every listed program receives the same entity fragment transform; the vertex stages of these
     * programs are left unchanged.
     */
    private static void registerEntityFragmentInjections() {
        registerEntityFragment("rendertype_armor_cutout_no_cull");
        registerEntityFragment("rendertype_entity_solid");
        registerEntityFragment("rendertype_entity_cutout");
        registerEntityFragment("rendertype_entity_cutout_no_cull");
        registerEntityFragment("rendertype_entity_cutout_no_cull_z_offset");
        registerEntityFragment("rendertype_item_entity_translucent_cull");
        registerEntityFragment("rendertype_entity_translucent_cull");
        registerEntityFragment("rendertype_entity_translucent");
        registerEntityFragment("rendertype_entity_translucent_emissive");
        registerEntityFragment("rendertype_entity_smooth_cutout");
        registerEntityFragment("rendertype_entity_decal");
        registerEntityFragment("rendertype_entity_no_outline");
        registerEntityFragment("rendertype_entity_alpha");
        registerEntityFragment("rendertype_eyes");
        registerEntityFragment("rendertype_breeze_eyes");
        registerEntityFragment("rendertype_breeze_wind");
        registerEntityFragment("rendertype_energy_swirl");
    }

    private static void registerEntityFragment(String shaderName) {
        registerFragment(shaderName, BloomShaderInjection::injectEntityFragment);
    }

    /**
     * Feeds each transform the previous one's output, left to right; an empty list returns the
     * source.
     */
    private static String applyInjections(List<Function<String, String>> transforms, String source) {
        String transformed = source;
        for (Function<String, String> transform : transforms) {
            transformed = transform.apply(transformed);
        }
        return transformed;
    }

    /**
     * Declares a strength output and decoding helpers after the UV2 input. It then makes the
     * light-map lookup ignore the encoding bits and writes the decoded strength. The guard line
     * above guarantees that both replacements match.
     */
    private static String injectParticleVertex(String source) {
        if (source.contains("out float shineParticleStrength;")) {
            return source;
        }
        if (!source.contains("in ivec2 UV2;") || !source.contains("    vertexColor = Color * texelFetch(Sampler2, UV2 / 16, 0);")) {
            BloomMod.LOGGER.warn("Shine could not find particle vertex shader patch points; particle bloom will be unavailable.");
            return source;
        }

        // The version goes to 330 core to match the particle fragment stage, where location
        // qualifiers on outputs need GLSL 330.
        String patched = source.replace("#version 150", "#version 330 core");
        // Bit 0x200 of UV2.x marks encoded light. The low nibbles of x and y supply three bits
        // each for a 6-bit value, plus one mode bit each. Example: UV2 = (0x2F9, 0x0A7) gives
        // nibbles 9 and 7, so the 6-bit value is 1 | (7 << 3) = 57 and mode = 1. Then code = 58, t
        // = 57/191, and strength ≈ 2.19. Mode 0 spans 0..1, and modes 1..3 span 1..5. For lookup,
        // encoded values keep only bits 0xF0, here (0xF0, 0xA0).
        patched = patched.replace("in ivec2 UV2;",
                "in ivec2 UV2;\nout float shineParticleStrength;\n\n"
                        + "bool shine_is_encoded_light(ivec2 uv2) {\n"
                        + "    return (uv2.x & 0x200) != 0;\n"
                        + "}\n\n"
                        + "ivec2 shine_vanilla_light_uv2(ivec2 uv2) {\n"
                        + "    if (!shine_is_encoded_light(uv2)) {\n"
                        + "        return uv2;\n"
                        + "    }\n"
                        + "    return ivec2(uv2.x & 0xF0, uv2.y & 0xF0);\n"
                        + "}\n\n"
                        + "float shine_decode_bloom_strength(ivec2 uv2) {\n"
                        + "    if (!shine_is_encoded_light(uv2)) {\n"
                        + "        return 0.0;\n"
                        + "    }\n"
                        + "    int blockNibble = uv2.x & 0xF;\n"
                        + "    int skyNibble = uv2.y & 0xF;\n"
                        + "    int legacy = (blockNibble & 0x7) | ((skyNibble & 0x7) << 3);\n"
                        + "    int mode = ((blockNibble >> 3) & 1) | (((skyNibble >> 3) & 1) << 1);\n"
                        + "    if (mode == 0) {\n"
                        + "        return float(legacy) / 63.0;\n"
                        + "    }\n"
                        + "\n"
                        + "    int code = (mode - 1) * 64 + legacy + 1;\n"
                        + "    float t = float(code - 1) / 191.0;\n"
                        + "    return 1.0 + t * 4.0;\n"
                        + "}\n");
        // The lookup divides the stripped UV2 by 16, so encoded vertices read the light-map cell
        // of their plain light levels.
        patched = patched.replace("    vertexColor = Color * texelFetch(Sampler2, UV2 / 16, 0);",
                "    vertexColor = Color * texelFetch(Sampler2, shine_vanilla_light_uv2(UV2) / 16, 0);\n"
                        + "    shineParticleStrength = shine_decode_bloom_strength(UV2);\n");
        return patched;
    }

    /**
     * Adds the strength input and a bloom output at location 1. The bloom code is written after
     * the fog call, using the fogged colour premultiplied by its alpha, with alpha = strength / 5
     * clamped; strength 2.5 stores 0.5.
     */
    private static String injectParticleFragment(String source) {
        // A bloomColor output alone counts as already patched.
        if (source.contains("out vec4 bloomColor;")) {
            return source;
        }
        String fogCall = "    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);";
        if (!source.contains("out vec4 fragColor;") || !source.contains(fogCall)) {
            BloomMod.LOGGER.warn("Shine could not find particle fragment shader patch points; particle bloom will be unavailable.");
            return source;
        }

        // The version bump is needed for the location qualifiers added below.
        String patched = source.replace("#version 150", "#version 330 core");
        patched = patched.replace("out vec4 fragColor;",
                "in float shineParticleStrength;\nlayout(location = 0) out vec4 fragColor;\n"
                        + "layout(location = 1) out vec4 bloomColor;\n");
        patched = patched.replace(fogCall,
                "    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);\n"
                        + "    if (shineParticleStrength <= 1.0e-5) {\n"
                        + "        bloomColor = vec4(0.0);\n"
                        + "    } else {\n"
                        + "        bloomColor = vec4(fragColor.rgb * fragColor.a, clamp(shineParticleStrength / 5.0, 0.0, 1.0));\n"
                        + "    }\n");
        return patched;
    }

    /**
     * Reads bloom strength from the uniform u_ShineSourceStrength rather than from per-vertex
     * data. A shader with no fragColor output is returned unchanged and without a warning.
     */
    private static String injectEntityFragment(String source) {
        if (source.contains("uniform float u_ShineSourceStrength;") || !source.contains("out vec4 fragColor;")) {
            return source;
        }

        String patched = source.replace("#version 150", "#version 330 core");
        patched = patched.replace("out vec4 fragColor;",
                "layout(location = 0) out vec4 fragColor;\n"
                        + "layout(location = 1) out vec4 bloomColor;\n"
                        + "uniform float u_ShineSourceStrength;\n");

        String entityFogCall = "    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);";
        String eyesFogCall = "    fragColor = color * ColorModulator * linear_fog_fade(vertexDistance, FogStart, FogEnd);";
        String emissiveFogCall = "    fragColor = color * linear_fog_fade(vertexDistance, FogStart, FogEnd);";
        String directColorCall = "    fragColor = color;";

        // Output anchors are tried in a fixed order, and only the first match is patched. Each
        // anchor is the full line that gives fragColor its final value, so the bloom write follows
        // it.
        if (patched.contains(entityFogCall)) {
            return patched.replace(entityFogCall, entityFogCall + "\n" + entityBloomWrite());
        }
        if (patched.contains(eyesFogCall)) {
            return patched.replace(eyesFogCall, eyesFogCall + "\n" + entityBloomWrite());
        }
        if (patched.contains(emissiveFogCall)) {
            return patched.replace(emissiveFogCall, emissiveFogCall + "\n" + entityBloomWrite());
        }
        if (patched.contains(directColorCall)) {
            return patched.replace(directColorCall, directColorCall + "\n" + entityBloomWrite());
        }

        // Returns the original source, which drops the version and declaration edits made above,
        // so this shader gets no bloomColor output.
        BloomMod.LOGGER.warn("Shine could not find entity fragment shader output patch point; entity bloom will be unavailable for one shader.");
        return source;
    }

    /**
     * alpha is strength / 500 clamped to 0..1, a range 100 times wider than the /5 used for
     * terrain and particles; strength 250 stores 0.5. A strength at or below 1.0e-5 writes
     * transparent black.
     */
    private static String entityBloomWrite() {
        return "    if (u_ShineSourceStrength <= 1.0e-5) {\n"
                + "        bloomColor = vec4(0.0);\n"
                + "    } else {\n"
                + "        bloomColor = vec4(fragColor.rgb * fragColor.a, clamp(u_ShineSourceStrength / 500.0, 0.0, 1.0));\n"
                + "    }\n";
    }

    /**
     * Declares bloomStrength and rimLightIncluded outputs, plus decode, light-map and
     * coloured-light helpers, after the UV2 input. It swaps the light-map call, then appends the
     * output writes at the end of main. The version line is left as it is.
     */
    private static String injectVanillaTerrainVertex(String source) {
        if (source.contains("out float bloomStrength;") && source.contains("out float rimLightIncluded;")) {
            return source;
        }
        if (!source.contains("in ivec2 UV2;")) {
            BloomMod.LOGGER.warn("Shine could not find UV2 input in vanilla terrain vertex shader.");
            return source;
        }

        // This coloured-light helper differs from the chunk version. It acts only on vertices
        // whose UV2 has the encoded bit, and it takes block light from the stripped UV2.x divided
        // by 256, e.g. 0xF0 gives 240/256 = 0.9375 before the smoothstep. The decode and light-map
        // helpers match the particle ones, so an encoded (0x2F9, 0x0A7) again gives strength ≈
        // 2.19 and lookup (0xF0, 0xA0).
        String patched = source.replace("in ivec2 UV2;",
                "in ivec2 UV2;\nout float bloomStrength;\nout float rimLightIncluded;\n\n"
                        + "bool shine_is_encoded_light(ivec2 uv2) {\n"
                        + "    return (uv2.x & 0x200) != 0;\n"
                        + "}\n\n"
                        + "ivec2 shine_vanilla_light_uv2(ivec2 uv2) {\n"
                        + "    if (!shine_is_encoded_light(uv2)) {\n"
                        + "        return uv2;\n"
                        + "    }\n"
                        + "    return ivec2(uv2.x & 0xF0, uv2.y & 0xF0);\n"
                        + "}\n\n"
                        + "vec4 shine_sample_lightmap(sampler2D lightMap, ivec2 uv2) {\n"
                        + "    return minecraft_sample_lightmap(lightMap, shine_vanilla_light_uv2(uv2));\n"
                        + "}\n\n"
                        + "uniform int u_ShineColoredLightCount;\n"
                        + "uniform vec4 u_ShineColoredLightPosRadius[64];\n"
                        + "uniform vec4 u_ShineColoredLightColor[64];\n\n"
                        + "float shine_decode_bloom_strength(ivec2 uv2) {\n"
                        + "    if (!shine_is_encoded_light(uv2)) {\n"
                        + "        return 0.0;\n"
                        + "    }\n"
                        + "    int blockNibble = uv2.x & 0xF;\n"
                        + "    int skyNibble = uv2.y & 0xF;\n"
                        + "    int legacy = (blockNibble & 0x7) | ((skyNibble & 0x7) << 3);\n"
                        + "    int mode = ((blockNibble >> 3) & 1) | (((skyNibble >> 3) & 1) << 1);\n"
                        + "    if (mode == 0) {\n"
                        + "        return float(legacy) / 63.0;\n"
                        + "    }\n"
                        + "\n"
                        + "    int code = (mode - 1) * 64 + legacy + 1;\n"
                        + "    float t = float(code - 1) / 191.0;\n"
                        + "    return 1.0 + t * 4.0;\n"
                        + "}\n\n"
                        + "vec3 shine_colored_light_tonemap(vec3 c) {\n"
                        + "    float l = dot(c, vec3(0.2126, 0.7152, 0.0722));\n"
                        + "    vec3 tc = c / (c + 1.0);\n"
                        + "    return mix(c / (l + 1.0), tc, tc);\n"
                        + "}\n\n"
                        + "vec4 shine_apply_colored_light(vec3 position, vec4 baseColor, ivec2 uv2) {\n"
                        + "    if (!shine_is_encoded_light(uv2)) {\n"
                        + "        return baseColor;\n"
                        + "    }\n"
                        + "    vec3 lightColor = vec3(0.0);\n"
                        + "    ivec2 vanillaUv2 = shine_vanilla_light_uv2(uv2);\n"
                        + "    float blockLight = smoothstep(0.5 / 16.0, 20.5 / 16.0, clamp(float(vanillaUv2.x) / 256.0, 0.0, 1.0));\n"
                        + "    if (u_ShineColoredLightCount <= 0 || blockLight <= 0.0) {\n"
                        + "        return baseColor;\n"
                        + "    }\n"
                        + "    float lightScale = blockLight * 3.5;\n"
                        + "    for (int i = 0; i < u_ShineColoredLightCount; ++i) {\n"
                        + "        vec4 posRadius = u_ShineColoredLightPosRadius[i];\n"
                        + "        vec4 colorIntensity = u_ShineColoredLightColor[i];\n"
                        + "        vec3 delta = posRadius.xyz - position;\n"
                        + "        float distSqr = dot(delta, delta);\n"
                        + "        float radiusSqr = posRadius.w * posRadius.w;\n"
                        + "        if (distSqr >= radiusSqr) {\n"
                        + "            continue;\n"
                        + "        }\n"
                        + "        float intensity = smoothstep(0.0, 1.0, 1.0 - sqrt(distSqr) * colorIntensity.a);\n"
                        + "        lightColor = max(lightColor, colorIntensity.rgb * intensity * lightScale);\n"
                        + "    }\n"
                        + "    if (dot(lightColor, vec3(1.0)) <= 0.0) {\n"
                        + "        return baseColor;\n"
                        + "    }\n"
                        + "    return vec4(baseColor.rgb + clamp(shine_colored_light_tonemap(lightColor), 0.0, 1.0), baseColor.a);\n"
                        + "}\n");
        // This replacement is not checked. If the line differs, lighting stays vanilla while the
        // bloom outputs are still written. The call relies on the shader's pos variable.
        patched = patched.replace("    vertexColor = Color * minecraft_sample_lightmap(Sampler2, UV2);",
                "    vertexColor = Color * shine_sample_lightmap(Sampler2, UV2);\n"
                        + "    vertexColor = shine_apply_colored_light(pos, vertexColor, UV2);\n");

        // The last closing brace in the text is taken as the end of main, so this works only while
        // main is the final function.
        int mainEnd = patched.lastIndexOf('}');
        // Encoded vertices carry the rim flag in bit 0x100 of UV2.x: 0x3F0 gives 1.0 and 0x2F0
        // gives 0.0. Vertices without the encoded bit always count as rim-lit (1.0). Non-encoded
        // vertices get bloomStrength 0.
        return new StringBuilder(patched)
                .insert(mainEnd,
                        "    bool shineEncoded = shine_is_encoded_light(UV2);\n"
                                + "    bloomStrength = shine_decode_bloom_strength(UV2);\n"
                                + "    rimLightIncluded = shineEncoded ? (((UV2.x & 0x100) != 0) ? 1.0 : 0.0) : 1.0;\n")
                .toString();
    }

    /**
     * Adds mask uniforms, varyings, three outputs and sampling helpers, then replaces the fog line
     * with a version that also fills the bloom and rim-mask targets. Each failed anchor returns
     * the original source, so no partial edit survives.
     */
    private static String injectVanillaTerrainFragment(String source) {
        if (source.contains("out vec4 bloomColor;") && source.contains("out vec4 shineRimMaskColor;")) {
            return source;
        }

        // Location qualifiers on the new outputs need GLSL 330.
        String patched = source.replace("#version 150", "#version 330 core");
        if (!patched.contains("#moj_import <fog.glsl>")) {
            BloomMod.LOGGER.warn("Shine could not find the expected fog import in terrain fragment shader.");
            return source;
        }
        // shine_fog.glsl is imported ahead of fog.glsl; the rewritten fog line below calls
        // linear_fog with an extra fogValue output.
        patched = patched.replace("#moj_import <fog.glsl>", "#moj_import <shine_fog.glsl>\n#moj_import <fog.glsl>");
        patched = patched.replace("uniform sampler2D Sampler0;",
                "uniform sampler2D Sampler0;\nuniform sampler2D u_ShineMaskTex;\nuniform int u_ShineUseMasks;\n");
        // The inputs must match the bloomStrength and rimLightIncluded outputs added by
        // injectVanillaTerrainVertex.
        patched = patched.replace("out vec4 fragColor;",
                "in float bloomStrength;\nin float rimLightIncluded;\n\n"
                        + "layout (location = 0) out vec4 fragColor;\nlayout (location = 1) out vec4 bloomColor;\nlayout (location = 2) out vec4 shineRimMaskColor;\n");
        // The helpers are placed directly before main so they follow the uniform declarations they
        // read.
        patched = patched.replace("void main() {",
                "vec4 shine_sample_base_texel(sampler2D sampler, vec2 uv) {\n"
                        + "    ivec2 atlasSize = textureSize(sampler, 0);\n"
                        + "    ivec2 texel = ivec2(floor(uv * vec2(atlasSize)));\n"
                        + "    texel = clamp(texel, ivec2(0), atlasSize - ivec2(1));\n"
                        + "    return texelFetch(sampler, texel, 0);\n"
                        + "}\n\n"
                        + "float shine_sample_mask(vec2 uv) {\n"
                        + "    if (u_ShineUseMasks == 0) {\n"
                        + "        return 1.0;\n"
                        + "    }\n"
                        + "    ivec2 maskSize = textureSize(u_ShineMaskTex, 0);\n"
                        + "    ivec2 texel = ivec2(floor(uv * vec2(maskSize)));\n"
                        + "    texel = clamp(texel, ivec2(0), maskSize - ivec2(1));\n"
                        + "    return texelFetch(u_ShineMaskTex, texel, 0).r;\n"
                        + "}\n\n"
                        + "void main() {\n");

        String fogCall = "    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);";
        // This check runs after the earlier edits. A miss returns the untouched original, so none
        // of those edits are kept.
        if (!patched.contains(fogCall)) {
            BloomMod.LOGGER.warn("Shine could not find the terrain fragment fog output patch point.");
            return source;
        }
        // Unlike the chunk path, the rgb here is also multiplied by the mask, and the fog amount
        // comes back from linear_fog instead of being recomputed. alpha is strength × mask / 5
        // clamped, so strength 2.0 with mask 1.0 stores 0.4. Mask at or below 0.5, or near-zero
        // strength, writes transparent black. The rim target repeats the interpolated
        // rimLightIncluded in every channel.
        patched = patched.replace(fogCall,
                "    float fogValue;\n"
                        + "    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor, fogValue);\n"
                        + "    shineRimMaskColor = vec4(rimLightIncluded);\n"
                        + "    float shineMask = shine_sample_mask(texCoord0);\n"
                        + "    if (shineMask <= 0.5 || bloomStrength <= 1.0e-5) {\n"
                        + "        bloomColor = vec4(0.0);\n"
                        + "    } else {\n"
                        + "        vec4 shineSource = shine_sample_base_texel(Sampler0, texCoord0) * vertexColor * ColorModulator;\n"
                        + "        float shineFogValue;\n"
                        + "        vec4 shineFoggedSource = linear_fog(shineSource, vertexDistance, FogStart, FogEnd, FogColor, shineFogValue);\n"
                        + "        float fogAttenuation = 1.0 - shineFogValue;\n"
                        + "        bloomColor = vec4(shineFoggedSource.rgb * shineFoggedSource.a * fogAttenuation * shineMask, clamp((bloomStrength * shineMask) / 5.0, 0.0, 1.0));\n"
                        + "    }\n");
        return patched;
    }
}
