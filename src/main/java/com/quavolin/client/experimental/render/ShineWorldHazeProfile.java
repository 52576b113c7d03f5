/*
 * An immutable description of one frame's haze volume. It holds three color stops (lower, middle
 * and upper), a base density, the bottom, middle and top heights, a radius, a falloff, and a
 * separately colored accent layer with its own density. Copies are derived with withDensity,
 * tintTo and blendTo. Drawing code then samples it along a normalized height t in [0,1] through
 * yAt, radiusAt, alphaAt and packedColorAt. Both alphaAt and packedColorAt use the same clamped
 * relative middle position, so the opacity peak and the middle color stop fall at the same height.
 */
package com.quavolin.client.experimental.render;

import net.minecraft.util.Mth;

public record ShineWorldHazeProfile(
        float lowerR,
        float lowerG,
        float lowerB,
        float middleR,
        float middleG,
        float middleB,
        float upperR,
        float upperG,
        float upperB,
        float density,
        float bottomY,
        float middleY,
        float topY,
        float radius,
        float falloff,
        float accentR,
        float accentG,
        float accentB,
        float accentDensity
) {
    public static ShineWorldHazeProfile disabled() {
        // Both densities are zero, so hasBaseLayer and hasAccentLayer return false, even though
        // the height span (96) and the radius (128) would pass their checks.
        return new ShineWorldHazeProfile(
                0.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 0.0F,
                0.0F,
                -64.0F, 0.0F, 32.0F,
                128.0F,
                1.0F,
                0.0F, 0.0F, 0.0F,
                0.0F
        );
    }

    public boolean hasBaseLayer() {
        // A density of 0.002 or less counts as off. The volume must also be more than one block
        // tall and have a radius above 1.
        return this.density > 0.002F && this.topY > this.bottomY + 1.0F && this.radius > 1.0F;
    }

    public boolean hasAccentLayer() {
        // Uses the same geometry test as the base layer but reads accentDensity, so the accent can
        // be drawn whether or not the base density is zero.
        return this.accentDensity > 0.002F && this.topY > this.bottomY + 1.0F && this.radius > 1.0F;
    }

    public ShineWorldHazeProfile withDensity(float baseDensity, float accentDensity) {
        // Every field except the two densities is copied unchanged. The renderer passes a base
        // density of 0 to build the accent-only pass.
        return new ShineWorldHazeProfile(
                this.lowerR,
                this.lowerG,
                this.lowerB,
                this.middleR,
                this.middleG,
                this.middleB,
                this.upperR,
                this.upperG,
                this.upperB,
                baseDensity,
                this.bottomY,
                this.middleY,
                this.topY,
                this.radius,
                this.falloff,
                this.accentR,
                this.accentG,
                this.accentB,
                accentDensity
        );
    }

    public ShineWorldHazeProfile tintTo(int rgb, float amount) {
        // Amounts above 1 act as 1, and negative amounts act as 0.
        float t = clamp01(amount);
        // Unpacks a 0xRRGGBB int into 0..1 channels; for example, 0xFF8000 gives 1.0, about 0.502
        // and 0.0.
        float targetR = ((rgb >> 16) & 0xFF) / 255.0F;
        float targetG = ((rgb >> 8) & 0xFF) / 255.0F;
        float targetB = (rgb & 0xFF) / 255.0F;
        // Only the colors move toward the tint, accent included; the densities and the shape are
        // kept.
        return new ShineWorldHazeProfile(
                lerp(t, this.lowerR, targetR),
                lerp(t, this.lowerG, targetG),
                lerp(t, this.lowerB, targetB),
                lerp(t, this.middleR, targetR),
                lerp(t, this.middleG, targetG),
                lerp(t, this.middleB, targetB),
                lerp(t, this.upperR, targetR),
                lerp(t, this.upperG, targetG),
                lerp(t, this.upperB, targetB),
                this.density,
                this.bottomY,
                this.middleY,
                this.topY,
                this.radius,
                this.falloff,
                lerp(t, this.accentR, targetR),
                lerp(t, this.accentG, targetG),
                lerp(t, this.accentB, targetB),
                this.accentDensity
        );
    }

    public ShineWorldHazeProfile blendTo(ShineWorldHazeProfile target, float colorAmount, float shapeAmount) {
        // colorAmount drives all colors and also accentDensity, while shapeAmount drives density
        // and the geometry, so the two can ease at different rates. Both amounts are clamped by
        // the lerp helper.
        return new ShineWorldHazeProfile(
                lerp(colorAmount, this.lowerR, target.lowerR),
                lerp(colorAmount, this.lowerG, target.lowerG),
                lerp(colorAmount, this.lowerB, target.lowerB),
                lerp(colorAmount, this.middleR, target.middleR),
                lerp(colorAmount, this.middleG, target.middleG),
                lerp(colorAmount, this.middleB, target.middleB),
                lerp(colorAmount, this.upperR, target.upperR),
                lerp(colorAmount, this.upperG, target.upperG),
                lerp(colorAmount, this.upperB, target.upperB),
                lerp(shapeAmount, this.density, target.density),
                lerp(shapeAmount, this.bottomY, target.bottomY),
                lerp(shapeAmount, this.middleY, target.middleY),
                lerp(shapeAmount, this.topY, target.topY),
                lerp(shapeAmount, this.radius, target.radius),
                lerp(shapeAmount, this.falloff, target.falloff),
                lerp(colorAmount, this.accentR, target.accentR),
                lerp(colorAmount, this.accentG, target.accentG),
                lerp(colorAmount, this.accentB, target.accentB),
                lerp(colorAmount, this.accentDensity, target.accentDensity)
        );
    }

    public float yAt(float t) {
        // Because the lerp helper clamps t, values outside [0,1] stick to bottomY or topY; with
        // bottom -64 and top 32, t = 0.5 gives -16.
        return lerp(t, this.bottomY, this.topY);
    }

    public float radiusAt(float t) {
        float v = clamp01(t);
        // The radius widens quadratically from 0.98× at the bottom to 1.06× at the top; with
        // radius 128, t = 0.5 gives 128 × 1.0 = 128.
        return this.radius * (0.98F + v * v * 0.08F);
    }

    public float alphaAt(float t, boolean accent) {
        float v = clamp01(t);
        float middle = middlePosition();
        // Fades in up to the middle height, then fades out towards the top
        float rise = middle <= 0.001F ? 1.0F : smooth01(v / middle);
        // The max keeps the divisor at least 0.001.
        float fade = 1.0F - smooth01((v - middle) / Math.max(0.001F, 1.0F - middle));
        // Falloff 1 gives exponent 1. A falloff of 0.2 is raised to 0.35, which gives 2.857,
        // capped to 2.25 for a sharper top. A falloff of 4 gives 0.25, raised to 0.45, which keeps
        // more haze near the top.
        float exponent = Mth.clamp(1.0F / Math.max(0.35F, this.falloff), 0.45F, 2.25F);
        float envelope = rise * (float) Math.pow(fade, exponent);
        float densityValue = accent ? this.accentDensity : this.density;
        // The product is clamped, so densities above 1 still yield alpha at most 1.
        return clamp01(densityValue * envelope);
    }

    public int packedColorAt(float t, boolean accent) {
        if (accent) {
            // The accent is one flat color at every height, so t is not used.
            return pack(this.accentR, this.accentG, this.accentB);
        }

        float v = clamp01(t);
        float middle = middlePosition();
        // At v equal to the middle, smooth01 returns 1 and the middle color comes out exactly, so
        // both branches meet without a seam.
        if (v <= middle) {
            float amount = middle <= 0.001F ? 1.0F : smooth01(v / middle);
            return pack(
                    lerp(amount, this.lowerR, this.middleR),
                    lerp(amount, this.lowerG, this.middleG),
                    lerp(amount, this.lowerB, this.middleB)
            );
        }

        float amount = smooth01((v - middle) / Math.max(0.001F, 1.0F - middle));
        return pack(
                lerp(amount, this.middleR, this.upperR),
                lerp(amount, this.middleG, this.upperG),
                lerp(amount, this.middleB, this.upperB)
        );
    }

    private static int pack(float red, float green, float blue) {
        // Each channel is clamped to [0,1] and rounded, so 0.5 becomes 128; the result has no
        // alpha byte.
        int r = Mth.clamp(Math.round(clamp01(red) * 255.0F), 0, 255);
        int g = Mth.clamp(Math.round(clamp01(green) * 255.0F), 0, 255);
        int b = Mth.clamp(Math.round(clamp01(blue) * 255.0F), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private static float lerp(float amount, float from, float to) {
        // Clamping the amount means blends never extrapolate past either endpoint.
        return Mth.lerp(clamp01(amount), from, to);
    }

    private static float smooth01(float value) {
        float t = clamp01(value);
        // This is smoothstep 3t² − 2t³: 0.25 maps to 0.15625, 0.5 to 0.5, and 0 and 1 to
        // themselves.
        return t * t * (3.0F - 2.0F * t);
    }

    // Relative position of the middle height between bottom and top
    private float middlePosition() {
        float span = this.topY - this.bottomY;
        // A flat or inverted span falls back to the halfway point.
        if (span <= 0.001F) {
            return 0.5F;
        }
        // The 0.08–0.92 clamp keeps both halves at least 0.08 wide for the divisions in alphaAt
        // and packedColorAt. For example, bottom -64, middle 0 and top 32 give 64 / 96 ≈ 0.667.
        return Mth.clamp((this.middleY - this.bottomY) / span, 0.08F, 0.92F);
    }

    private static float clamp01(float value) {
        return Mth.clamp(value, 0.0F, 1.0F);
    }
}
