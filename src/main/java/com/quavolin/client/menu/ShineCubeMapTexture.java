/*
 * Reads six square PNG panorama faces, either from a directory on disk or from classpath
 * resources, and stacks them top to bottom into one image six faces tall, which becomes the
 * contents of Minecraft's cubemap texture. loadContents walks LAYER_FACE_ORDER, opens each face
 * through openFace, checks its size against the first face and copies it into its band. The
 * directory chosen at construction decides where openFace looks.
 */
package com.quavolin.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.renderer.texture.CubeMapTexture;
import net.minecraft.client.renderer.texture.MipmapStrategy;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Builds a standard vertically stacked cubemap image from six PNG faces.
 * Face order follows Minecraft's CubeMap layer order for the menu panorama.
 */
final class ShineCubeMapTexture extends CubeMapTexture {
    /**
     * Layer i of the stacked image is filled from face file LAYER_FACE_ORDER[i]; for example,
     * layer 0 reads panorama_1.png and layer 4 reads panorama_0.png.
     */
    private static final int[] LAYER_FACE_ORDER = {1, 3, 5, 4, 0, 2};
    private static final String BUNDLED_FACE_ROOT = "/assets/shine/textures/gui/title/background/panorama_";

    /**
     * Null selects classpath faces under BUNDLED_FACE_ROOT; otherwise faces are read as
     * panorama_<n>.png from this directory.
     */
    private final Path directory;

    private ShineCubeMapTexture(Identifier location, Path directory) {
        super(location);
        this.directory = directory;
    }

    static ShineCubeMapTexture bundled(Identifier location) {
        return new ShineCubeMapTexture(location, null);
    }

    static ShineCubeMapTexture imported(Identifier location, Path directory) {
        return new ShineCubeMapTexture(location, directory);
    }

    @Override
    public TextureContents loadContents(ResourceManager resourceManager) throws IOException {
        // Kept in a local that the finally block closes, so a size mismatch or read failure after
        // allocation frees the partly filled image.
        NativeImage stacked = null;
        int faceWidth = -1;
        int faceHeight = -1;

        try {
            for (int layer = 0; layer < LAYER_FACE_ORDER.length; layer++) {
                int face = LAYER_FACE_ORDER[layer];
                try (InputStream input = openFace(face); NativeImage source = NativeImage.read(input)) {
                    if (layer == 0) {
                        faceWidth = source.getWidth();
                        faceHeight = source.getHeight();
                        if (faceWidth <= 0 || faceHeight <= 0 || faceWidth != faceHeight) {
                            throw new IOException("Panorama faces must be non-empty square PNG images.");
                        }
                        // Allocated once from the first face's size; with 256-pixel faces the
                        // stacked image is 256 by 1536.
                        stacked = new NativeImage(faceWidth, faceHeight * LAYER_FACE_ORDER.length, false);
                    } else if (source.getWidth() != faceWidth || source.getHeight() != faceHeight) {
                        throw new IOException("All six panorama faces must have identical dimensions.");
                    }

                    // Each face lands in its own band starting at layer * faceHeight, so with
                    // 256-pixel faces layer 3 starts at y = 768.
                    source.copyRect(stacked, 0, 0, 0, layer * faceHeight, faceWidth, faceHeight, false, true);
                }
            }

            // Ownership passes to the returned TextureContents; clearing stacked first stops the
            // finally block from closing the image being returned.
            NativeImage contents = stacked;
            stacked = null;
            return new TextureContents(contents, new TextureMetadataSection(true, false, MipmapStrategy.MEAN, 0.0F));
        } finally {
            if (stacked != null) stacked.close();
        }
    }

    private InputStream openFace(int face) throws IOException {
        if (directory != null) {
            return Files.newInputStream(directory.resolve("panorama_" + face + ".png"));
        }
        // getResourceAsStream returns null rather than throwing when the resource is absent, so
        // that case is turned into an IOException here.
        InputStream input = ShineCubeMapTexture.class.getResourceAsStream(BUNDLED_FACE_ROOT + face + ".png");
        if (input == null) {
            throw new FileNotFoundException("Missing bundled Shine panorama face " + face);
        }
        return input;
    }
}
