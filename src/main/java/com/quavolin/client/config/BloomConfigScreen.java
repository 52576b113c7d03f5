/*
 * Builds the bloom settings page on the shared settings-page base. Each row binds a getter and a
 * setter lambda to one field of the settings data, and an extra row appears only when a block id
 * was passed in. Closing hands the edited data to BloomConfig.set, then calls save, then notifies
 * BloomPostProcessor, and only then returns to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.render.BloomPostProcessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Edits a copy of the bloom settings; Back stores, saves and applies it. When a block is targeted,
 * its own source strength override is editable too.
 */
public final class BloomConfigScreen extends ShineSettingsPage<BloomConfig.Data> {
    private final String targetedBlockId;

    private BloomConfigScreen(Screen parent, String targetedBlockId) {
        super("Bloom", parent, BloomConfig.copy(), BloomConfig.defaults());
        // A null, empty or whitespace-only id becomes null, so for example "  " never produces an
        // empty Targeted section.
        this.targetedBlockId = targetedBlockId == null || targetedBlockId.isBlank() ? null : targetedBlockId;
    }

    /**
     * The constructor stays private, so this factory is the only way in and it returns a plain
     * Screen.
     */
    public static Screen create(Screen parent, String targetedBlockId) {
        return new BloomConfigScreen(parent, targetedBlockId);
    }

    @Override
    protected void addRows() {
        toggle("Bloom", d -> d.enabled, (d, v) -> d.enabled = v, "Turns bloom on or off.");
        slider("Strength", 0.0D, 10.0D, 0.05D, d -> d.strength, (d, v) -> d.strength = v,
                "Overall brightness of the glow.");
        slider("Threshold", 0.0D, 4.0D, 0.01D, d -> d.threshold, (d, v) -> d.threshold = v,
                "Brightness a pixel needs before it starts to glow.");
        slider("Soft Knee", 0.0D, 1.0D, 0.01D, d -> d.softKnee, (d, v) -> d.softKnee = v,
                "How gently the glow fades in around the threshold.");
        slider("Highlight Clamp", 0.0D, 64.0D, 0.5D, d -> d.highlightClamp, (d, v) -> d.highlightClamp = v,
                "Upper limit on source brightness, which keeps tiny hot spots from flaring.");
        slider("Radius", 0.0D, 700.0D, 1.0D, d -> d.radius, (d, v) -> d.radius = v,
                "Spread of the main glow.");
        slider("Tiny Radius", 0.0D, 700.0D, 1.0D, d -> d.tinyRadius, (d, v) -> d.tinyRadius = v,
                "Spread of the glow for sources using the tiny radius profile.");
        slider("Broad Radius", 0.0D, 700.0D, 1.0D, d -> d.broadRadius, (d, v) -> d.broadRadius = v,
                "Spread of the glow for sources using the broad radius profile.");
        // The slider works in doubles, so the setter rounds to the int field, for example 2.6
        // becomes 3. BloomConfig.set clamps the result to 1..4 again later.
        slider("Blur Passes", 1.0D, 4.0D, 1.0D, d -> d.blurPassCount, (d, v) -> d.blurPassCount = (int) Math.round(v),
                "More passes give a smoother glow at a higher cost.");
        slider("Bloom Distance", 1.0D, 256.0D, 1.0D, d -> d.bloomDistance, (d, v) -> d.bloomDistance = v,
                "How far away, in blocks, sources still glow.");
        section("Source Strengths");
        slider("Light Sources", 0.0D, 500.0D, 5.0D, d -> d.defaultLightSourceStrength, (d, v) -> d.defaultLightSourceStrength = v,
                "Glow strength of light-emitting blocks without an override.");
        slider("Other Blocks", 0.0D, 500.0D, 5.0D, d -> d.defaultNonLightStrength, (d, v) -> d.defaultNonLightStrength = v,
                "Glow strength of blocks that give no light, without an override.");
        slider("Entity Textures", 0.0D, 500.0D, 5.0D, d -> d.defaultEntityTextureStrength, (d, v) -> d.defaultEntityTextureStrength = v,
                "Glow strength of emissive entity textures without an override.");
        slider("Particles", 0.0D, 500.0D, 5.0D, d -> d.defaultParticleStrength, (d, v) -> d.defaultParticleStrength = v,
                "Glow strength of particles without an override.");
        if (targetedBlockId != null) {
            section("Targeted: " + targetedBlockId);
            // With no override, the getter shows defaultLightSourceStrength, for example 100. The
            // setter always puts an entry, so touching the slider creates an override even if the
            // value does not change.
            slider("Block Strength", 0.0D, 500.0D, 5.0D,
                    d -> d.sourceStrengthOverrides.getOrDefault(targetedBlockId, d.defaultLightSourceStrength),
                    (d, v) -> d.sourceStrengthOverrides.put(targetedBlockId, v),
                    "Glow strength of the block under the crosshair. Moving the slider adds an override for it.");
        }
    }

    @Override
    protected void resetDefaults() {
        super.resetDefaults();
        // If the defaults do hold an override for this block, it is left in place, so a reset
        // keeps the default value.
        if (targetedBlockId != null && !defaults.sourceStrengthOverrides.containsKey(targetedBlockId)) {
            // Reset must not leave behind the override that the targeted-block row just wrote.
            editing.sourceStrengthOverrides.remove(targetedBlockId);
        }
    }

    @Override
    public void onClose() {
        // save writes the live settings, not editing, so set must run first. set also stores a
        // sanitized copy, which keeps later changes to editing out of the live settings.
        BloomConfig.set(editing);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
