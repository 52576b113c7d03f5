/*
 * Routes the title-screen panorama to the vanilla, bundled Shine or user-imported cubemap
 * according to the interface config, and drives a small camera offset that eases toward the mouse.
 * updateMouse writes the shared static target and smoothed coordinates, and pitchOffset and
 * yawOffset read the smoothed pair, so the offsets only change as often as updateMouse is called.
 * registerTextures, prepareSource and reloadImportedTexture register the cubemaps that
 * selectedLocation may return. importPanorama validates six face files, copies them into the
 * configured import directory and reloads the imported texture.
 */
package com.quavolin.client.menu;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineInterfaceConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.CubeMapTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Menu-wide panorama source, mouse-follow offset, and validated import handling. */
public final class ShineMenuPanorama {
    private static final String VANILLA_PANORAMA_PATH = "textures/gui/title/background/panorama";
    private static final Identifier VANILLA_PANORAMA = Identifier.withDefaultNamespace(VANILLA_PANORAMA_PATH);
    private static final Identifier SHINE_PANORAMA = Identifier.fromNamespaceAndPath("shine", VANILLA_PANORAMA_PATH);
    private static final Identifier IMPORTED_PANORAMA = Identifier.fromNamespaceAndPath("shine", "runtime/menu_panorama");
    /**
     * Names are lowercased before matching, and the single digit after the last underscore is the
     * face number: sky_3.png and SKY_3.PNG both give face 3, while sky_6.png is rejected.
     */
    private static final Pattern FACE_FILE = Pattern.compile(".*_([0-5])\\.png", Pattern.CASE_INSENSITIVE);

    private static final float ZOOMED_FOV = 79.0F;
    private static final float MAX_YAW_OFFSET_RADIANS = 0.055F;
    private static final float MAX_PITCH_OFFSET_RADIANS = 0.035F;
    private static final float FOLLOW_SPEED = 0.12F;

    /**
     * The target is the mouse position mapped to [-1, 1] on each axis, with 0 at the screen
     * centre; the smoothed pair trails it and is what the offsets use.
     */
    private static float targetX;
    private static float targetY;
    private static float smoothX;
    private static float smoothY;

    private ShineMenuPanorama() {
    }

    public record ImportResult(boolean success, String message) {
    }

    public static void updateMouse(int mouseX, int mouseY, int screenWidth, int screenHeight) {
        // With movement turned off the state is zeroed, so turning it back on starts from the
        // centre rather than from a stale position.
        if (!ShineInterfaceConfig.panoramaMouseMovement()) {
            reset();
            return;
        }
        if (screenWidth <= 0 || screenHeight <= 0) return;

        // Normalises to [-1, 1]: on a 960-wide screen, mouseX 0 gives -1, 480 gives 0 and 960
        // gives 1. Clamping covers positions outside the screen.
        targetX = Mth.clamp((float) mouseX / screenWidth * 2.0F - 1.0F, -1.0F, 1.0F);
        targetY = Mth.clamp((float) mouseY / screenHeight * 2.0F - 1.0F, -1.0F, 1.0F);
        // Each call closes 12% of the remaining gap, so starting from 0 with a target of 1 the
        // smoothed value goes 0.12, then 0.2256, approaching 1 over later calls.
        smoothX += (targetX - smoothX) * FOLLOW_SPEED;
        smoothY += (targetY - smoothY) * FOLLOW_SPEED;
    }

    public static void reset() {
        targetX = 0.0F;
        targetY = 0.0F;
        smoothX = 0.0F;
        smoothY = 0.0F;
    }

    /**
     * Applies the fixed 79-degree field of view to every title panorama location, whichever source
     * is selected.
     */
    public static float fov(Identifier location, float original) {
        return isTitlePanorama(location) ? ZOOMED_FOV : original;
    }

    public static float pitchOffset(Identifier location) {
        return ShineInterfaceConfig.panoramaMouseMovement() && isTitlePanorama(location)
                ? smoothY * MAX_PITCH_OFFSET_RADIANS
                : 0.0F;
    }

    /**
     * Negated, so a mouse right of centre gives a negative yaw. With smoothX settled at 1 the
     * offset is -0.055 radians, while pitch at the bottom edge reaches +0.035.
     */
    public static float yawOffset(Identifier location) {
        return ShineInterfaceConfig.panoramaMouseMovement() && isTitlePanorama(location)
                ? -smoothX * MAX_YAW_OFFSET_RADIANS
                : 0.0F;
    }

    /**
     * Only title panorama locations are redirected. An imported source falls back to the vanilla
     * location until the config reports the import as complete.
     */
    public static Identifier selectedLocation(Identifier vanillaLocation) {
        if (!isTitlePanorama(vanillaLocation)) return vanillaLocation;
        return switch (ShineInterfaceConfig.panoramaSource()) {
            case MINECRAFT -> vanillaLocation;
            case IMPORTED -> ShineInterfaceConfig.importedPanoramaComplete() ? IMPORTED_PANORAMA : vanillaLocation;
            case SHINE -> SHINE_PANORAMA;
        };
    }

    /**
     * Registers the bundled Shine cubemap on every call, and the imported one only when the config
     * reports a complete import.
     */
    public static void registerTextures(TextureManager textureManager) {
        if (textureManager == null) return;
        textureManager.registerAndLoad(SHINE_PANORAMA, ShineCubeMapTexture.bundled(SHINE_PANORAMA));
        if (ShineInterfaceConfig.importedPanoramaComplete()) {
            textureManager.registerAndLoad(
                IMPORTED_PANORAMA,
                ShineCubeMapTexture.imported(IMPORTED_PANORAMA, ShineInterfaceConfig.importedPanoramaDirectory())
            );
        }
    }

    /**
     * Registers and loads the texture for the chosen source ahead of use; the vanilla case
     * registers a plain CubeMapTexture at the vanilla location.
     */
    public static void prepareSource(ShineInterfaceConfig.PanoramaSource source) {
        if (source == null) return;
        switch (source) {
            case MINECRAFT -> Minecraft.getInstance().getTextureManager()
                .registerAndLoad(VANILLA_PANORAMA, new CubeMapTexture(VANILLA_PANORAMA));
            case SHINE -> Minecraft.getInstance().getTextureManager()
                .registerAndLoad(SHINE_PANORAMA, ShineCubeMapTexture.bundled(SHINE_PANORAMA));
            case IMPORTED -> reloadImportedTexture();
        }
    }

    public static ImportResult importPanorama(List<Path> selectedFiles) {
        // The count check comes first. The per-file loop then rejects unreadable paths, unexpected
        // names and repeated face numbers, so six distinct digits from 0 to 5 remain.
        if (selectedFiles == null || selectedFiles.size() != 6) {
            return new ImportResult(false, "Select exactly six PNG faces named with _0 through _5.");
        }

        Map<Integer, Path> faces = new HashMap<>();
        for (Path selected : selectedFiles) {
            if (selected == null || !Files.isRegularFile(selected)) {
                return new ImportResult(false, "One of the selected panorama files could not be read.");
            }
            Matcher matcher = FACE_FILE.matcher(selected.getFileName().toString().toLowerCase(Locale.ROOT));
            if (!matcher.matches()) {
                return new ImportResult(false, "Panorama filenames must end in _0.png through _5.png.");
            }
            int face = Integer.parseInt(matcher.group(1));
            // put returns the path already stored for that face, so two files mapping to the same
            // number fail, for example a_2.png and b_2.png.
            if (faces.put(face, selected) != null) {
                return new ImportResult(false, "Each panorama face number may only appear once.");
            }
        }
        if (faces.size() != 6) {
            return new ImportResult(false, "The selection must contain every face from _0.png through _5.png.");
        }

        int dimension = -1;
        try {
            // All six images are decoded and size-checked before anything is copied, so a rejected
            // selection leaves the current import directory untouched.
            for (int face = 0; face < 6; face++) {
                try (InputStream input = Files.newInputStream(faces.get(face));
                     NativeImage image = NativeImage.read(input)) {
                    if (face == 0) {
                        dimension = image.getWidth();
                        // Face 0 fixes the expected size and must be square and non-empty; faces 1
                        // to 5 must match it exactly, the same checks ShineCubeMapTexture makes
                        // when loading.
                        if (dimension <= 0 || dimension != image.getHeight()) {
                            return new ImportResult(false, "Panorama faces must be square PNG images.");
                        }
                    } else if (image.getWidth() != dimension || image.getHeight() != dimension) {
                        return new ImportResult(false, "All six panorama faces must have the same dimensions.");
                    }
                }
            }

            Path destination = ShineInterfaceConfig.importedPanoramaDirectory();
            Files.createDirectories(destination);
            for (int face = 0; face < 6; face++) {
                // Files are written under the fixed names panorama_0.png to panorama_5.png that
                // ShineCubeMapTexture reads, whatever the selected files were called, replacing
                // any earlier import.
                Files.copy(faces.get(face), destination.resolve("panorama_" + face + ".png"), StandardCopyOption.REPLACE_EXISTING);
            }
            reloadImportedTexture();
            return new ImportResult(true, "Imported " + dimension + "x" + dimension + " panorama.");
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to import a Shine menu panorama.", exception);
            return new ImportResult(false, "The panorama could not be imported; check the log for details.");
        }
    }

    /**
     * Registers a fresh ShineCubeMapTexture under the same identifier, so the faces are read again
     * from the import directory.
     */
    public static void reloadImportedTexture() {
        if (!ShineInterfaceConfig.importedPanoramaComplete()) return;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getTextureManager().registerAndLoad(
            IMPORTED_PANORAMA,
            ShineCubeMapTexture.imported(IMPORTED_PANORAMA, ShineInterfaceConfig.importedPanoramaDirectory())
        );
    }

    /**
     * Releases only the two Shine identifiers; the vanilla panorama texture is left to Minecraft.
     */
    public static void close() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.getTextureManager().release(SHINE_PANORAMA);
            minecraft.getTextureManager().release(IMPORTED_PANORAMA);
        }
    }

    /**
     * Matches the vanilla panorama path only in the minecraft namespace, plus the two Shine
     * identifiers, so every source counts as the title panorama for the FOV and the offsets.
     */
    private static boolean isTitlePanorama(Identifier location) {
        return location != null
            && (("minecraft".equals(location.getNamespace()) && VANILLA_PANORAMA_PATH.equals(location.getPath()))
            || SHINE_PANORAMA.equals(location)
            || IMPORTED_PANORAMA.equals(location));
    }
}
