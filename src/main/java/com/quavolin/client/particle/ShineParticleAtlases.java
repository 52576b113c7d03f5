/*
 * Builds three particle atlases (fog, desert dust and nether rays) by hand from JSON frame
 * manifests, and exposes each as a sprite set that particles sample from. A Fabric reload
 * listener, registered once by init, reads the manifests in load and places every frame in a fixed
 * grid cell. In apply it checks the GPU size limit, uploads the atlases and swaps the new sprite
 * lists into the shared static sets. The atlases themselves are created and registered with the
 * texture manager lazily, on the first apply. The fog set borrows the last 128 desert dust frames
 * instead of storing them twice, so both manifests must list those frames identically.
 */
package com.quavolin.client.particle;

import com.quavolin.BloomMod;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleDescription;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;

/**
 * Builds dedicated particle atlases for Shine's fog, desert dust and nether ray
 * animations, placing every frame in its own fixed-size cell so the original
 * pixels are kept exactly.
 */
public final class ShineParticleAtlases {
    /**
     * These ids are used both to register each atlas with the texture manager and as the atlas
     * location given to every sprite placed in it.
     */
    public static final Identifier FOG_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/atlas/fog_fx.png");
    public static final Identifier DESERT_DUST_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/atlas/desert_dust.png");
    public static final Identifier NETHER_RAYS_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/atlas/nether_rays.png");

    /**
     * Each manifest is an ordered frame list, and that order decides both a frame's grid cell and
     * its position in the animation.
     */
    private static final Identifier FOG_MANIFEST = Identifier.fromNamespaceAndPath("shine", "particles/fog_fx.json");
    private static final Identifier DESERT_DUST_MANIFEST = Identifier.fromNamespaceAndPath("shine", "particles/desert_dust.json");
    private static final Identifier NETHER_RAYS_MANIFEST = Identifier.fromNamespaceAndPath("shine", "particles/nether_rays.json");
    private static final Identifier RELOAD_ID = Identifier.fromNamespaceAndPath("shine", "large_particle_atlases");

    /**
     * These counts fix the manifest sizes: fog needs 384 entries (256 + 128), desert dust needs
     * 256 (128 unique followed by 128 shared), and nether rays needs 128.
     */
    private static final int FOG_DEFAULT_COUNT = 256;
    private static final int SHARED_SHARP_DUST_COUNT = 128;
    private static final int DESERT_DUST_UNIQUE_COUNT = 128;
    private static final int NETHER_RAYS_COUNT = 128;

    /**
     * These sets are handed out before any load finishes; only their contents are replaced on each
     * apply, so callers may keep the same instance.
     */
    private static final FixedSpriteSet FOG_SPRITES = new FixedSpriteSet("Fog FX");
    private static final FixedSpriteSet DESERT_DUST_SPRITES = new FixedSpriteSet("Desert Dust");
    private static final FixedSpriteSet NETHER_RAYS_SPRITES = new FixedSpriteSet("Nether Rays");

    /**
     * These fields stay null until the first apply, and all three are assigned together in
     * ensureAtlasesRegistered.
     */
    private static TextureAtlas fogAtlas;
    private static TextureAtlas desertDustAtlas;
    private static TextureAtlas netherRaysAtlas;
    /**
     * Guards against a repeated init call registering a second reload listener.
     */
    private static boolean initialized;

    private ShineParticleAtlases() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new ReloadListener());
    }

    public static SpriteSet fogSprites() {
        return FOG_SPRITES;
    }

    public static SpriteSet desertDustSprites() {
        return DESERT_DUST_SPRITES;
    }

    public static SpriteSet netherRaysSprites() {
        return NETHER_RAYS_SPRITES;
    }

    /**
     * Creates an empty atlas under the same id its sprites reference; the pixels arrive later
     * through upload in apply.
     */
    private static TextureAtlas registerAtlas(Minecraft client, Identifier atlasId) {
        TextureAtlas atlas = new TextureAtlas(atlasId);
        client.getTextureManager().register(atlasId, atlas);
        return atlas;
    }

    /** Registers the atlases lazily, on the first resource reload that applies them. */
    private static void ensureAtlasesRegistered() {
        // Checking only fogAtlas is enough because all three atlases are always assigned together
        // below.
        if (fogAtlas != null) return;

        Minecraft client = Minecraft.getInstance();
        fogAtlas = registerAtlas(client, FOG_TEXTURE);
        desertDustAtlas = registerAtlas(client, DESERT_DUST_TEXTURE);
        netherRaysAtlas = registerAtlas(client, NETHER_RAYS_TEXTURE);
    }

    private record PreparedAtlases(
            PreparedAtlas fog,
            PreparedAtlas desertDust,
            PreparedAtlas netherRays
    ) {
    }

    /**
     * The sprites are kept in manifest order, separately from the preparations' region map,
     * because that map also holds the missing-sprite marker.
     */
    private record PreparedAtlas(
            SpriteLoader.Preparations preparations,
            List<TextureAtlasSprite> orderedSprites
    ) {
        private int width() {
            return preparations.width();
        }

        private int height() {
            return preparations.height();
        }

        /**
         * The width is widened to long before multiplying, so large atlases cannot overflow int.
         * For example, desert dust is 8192 * 8192 * 4 = 268435456 bytes, which is 256 MiB.
         */
        private long byteSize() {
            return (long) width() * height() * 4L;
        }
    }

    /** Sprite set backed by an immutable list that is replaced on every resource reload. */
    private static final class FixedSpriteSet implements SpriteSet {
        private final String name;
        /**
         * The field is volatile so a thread rendering particles sees the list published by apply.
         * It starts empty, so any use before the first load fails in requireLoaded.
         */
        private volatile List<TextureAtlasSprite> sprites = List.of();

        private FixedSpriteSet(String name) {
            this.name = name;
        }

        private void rebind(List<TextureAtlasSprite> newSprites) {
            // Copying means later changes to the caller's list, such as the fog list built in
            // apply, cannot alter the published sprites.
            this.sprites = List.copyOf(newSprites);
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            List<TextureAtlasSprite> current = requireLoaded();
            // This maps age linearly onto the frames, and lifetime must be nonzero. For 384 fog
            // frames with lifetime 20, age 10 gives 10 * 383 / 20 = 191, and age 20 gives the last
            // index, 383. An age above lifetime would index past the end.
            return current.get(age * (current.size() - 1) / lifetime);
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            List<TextureAtlasSprite> current = requireLoaded();
            // Picks any frame with equal chance.
            return current.get(random.nextInt(current.size()));
        }

        @Override
        public TextureAtlasSprite first() {
            return requireLoaded().getFirst();
        }

        private List<TextureAtlasSprite> requireLoaded() {
            // The volatile field is read once, so the emptiness check and the later lookup see the
            // same list even if rebind runs in between.
            List<TextureAtlasSprite> current = sprites;
            if (current.isEmpty()) {
                throw new IllegalStateException(name + " sprites were requested before resource loading completed");
            }
            return current;
        }
    }

    private static final class ReloadListener implements SimpleResourceReloadListener<PreparedAtlases> {
        @Override
        public Identifier getFabricId() {
            return RELOAD_ID;
        }

        @Override
        public CompletableFuture<PreparedAtlases> load(ResourceManager manager, Executor executor) {
            // The heavy image loading runs on the background executor, and its result is what
            // apply receives.
            return CompletableFuture.supplyAsync(() -> prepare(manager), executor);
        }

        @Override
        public CompletableFuture<Void> apply(PreparedAtlases prepared,
                                             ResourceManager manager,
                                             Executor executor) {
            return CompletableFuture.runAsync(() -> {
                // Registration happens here, on apply's executor, rather than during background
                // loading.
                ensureAtlasesRegistered();

                // All three sizes are checked before any upload, so one oversized atlas leaves
                // every atlas untouched. Since nothing was uploaded, every prepared sprite's
                // contents is closed before rethrowing.
                try {
                    requireSupportedSize(fogAtlas, prepared.fog);
                    requireSupportedSize(desertDustAtlas, prepared.desertDust);
                    requireSupportedSize(netherRaysAtlas, prepared.netherRays);
                } catch (IllegalStateException exception) {
                    closeContents(prepared.fog);
                    closeContents(prepared.desertDust);
                    closeContents(prepared.netherRays);
                    throw exception;
                }

                // Uploading comes before rebind, so the sets never expose sprites whose atlas has
                // not yet been filled.
                fogAtlas.upload(prepared.fog.preparations);
                desertDustAtlas.upload(prepared.desertDust.preparations);
                netherRaysAtlas.upload(prepared.netherRays.preparations);

                List<TextureAtlasSprite> fogEffectSprites = new ArrayList<>(FOG_DEFAULT_COUNT + SHARED_SHARP_DUST_COUNT);

                // Fog FX frames 1-256, followed by the 128 sharp-dust frames
                // that are shared with the Desert Dust atlas.
                fogEffectSprites.addAll(prepared.fog.orderedSprites);
                // The borrowed sprites keep the desert dust atlas as their location. Fog indices
                // 256-383 therefore render from that atlas, which needs no copy of these frames.
                fogEffectSprites.addAll(prepared.desertDust.orderedSprites.subList(
                        DESERT_DUST_UNIQUE_COUNT,
                        DESERT_DUST_UNIQUE_COUNT + SHARED_SHARP_DUST_COUNT
                ));

                FOG_SPRITES.rebind(fogEffectSprites);
                DESERT_DUST_SPRITES.rebind(prepared.desertDust.orderedSprites);
                NETHER_RAYS_SPRITES.rebind(prepared.netherRays.orderedSprites);

                // With the current cell sizes this is 64 + 256 + 32 = 352 MiB, and the later
                // division truncates any remainder.
                long totalBytes = prepared.fog.byteSize()
                        + prepared.desertDust.byteSize()
                        + prepared.netherRays.byteSize();
                BloomMod.LOGGER.info(
                        "Loaded visual-exact Shine particle atlases: Fog {}x{}, Desert/Sharp Dust {}x{}, "
                                + "Nether Rays {}x{} ({} MiB RGBA8 total)",
                        prepared.fog.width(), prepared.fog.height(),
                        prepared.desertDust.width(), prepared.desertDust.height(),
                        prepared.netherRays.width(), prepared.netherRays.height(),
                        totalBytes / (1024L * 1024L)
                );
            }, executor);
        }
    }

    private static PreparedAtlases prepare(ResourceManager manager) {
        try {
            List<Identifier> fogSprites = readManifest(manager, FOG_MANIFEST);
            List<Identifier> desertDustSprites = readManifest(manager, DESERT_DUST_MANIFEST);
            List<Identifier> netherRaysSprites = readManifest(manager, NETHER_RAYS_MANIFEST);

            // The counts are checked first, so the subList bounds below are always in range.
            requireSize("Fog FX", fogSprites, FOG_DEFAULT_COUNT + SHARED_SHARP_DUST_COUNT);
            requireSize("Desert Dust", desertDustSprites, DESERT_DUST_UNIQUE_COUNT + SHARED_SHARP_DUST_COUNT);
            requireSize("Nether Rays", netherRaysSprites, NETHER_RAYS_COUNT);

            List<Identifier> fogSharpSprites = fogSprites.subList(
                    FOG_DEFAULT_COUNT,
                    FOG_DEFAULT_COUNT + SHARED_SHARP_DUST_COUNT
            );
            List<Identifier> desertDustSharpSprites = desertDustSprites.subList(
                    DESERT_DUST_UNIQUE_COUNT,
                    DESERT_DUST_UNIQUE_COUNT + SHARED_SHARP_DUST_COUNT
            );
            // The identifiers are compared position by position, so the same frames in a different
            // order also fail.
            if (!fogSharpSprites.equals(desertDustSharpSprites)) {
                throw new IllegalStateException(
                        "Fog FX and Desert Dust must reference the same 128 shared sharp-dust frames"
                );
            }

            PreparedAtlas fog = null;
            PreparedAtlas desertDust = null;
            try {
                // Only the first 256 fog entries go into this atlas, as 16 columns by 16 rows of
                // 256-pixel cells, which is 4096x4096. The shared frames are loaded once, in
                // desert dust.
                fog = prepareFixedAtlas(
                        manager,
                        FOG_TEXTURE,
                        fogSprites.subList(0, FOG_DEFAULT_COUNT),
                        256,
                        256,
                        16
                );
                // 256 frames in 512-pixel cells at 16 columns give 16 rows, which is 8192x8192.
                desertDust = prepareFixedAtlas(
                        manager,
                        DESERT_DUST_TEXTURE,
                        desertDustSprites,
                        512,
                        512,
                        16
                );
                // 128 frames at 16 columns give 8 rows, which is 4096x2048. If this call throws,
                // it has already closed its own contents, and the catch below closes the two
                // finished atlases.
                PreparedAtlas netherRays = prepareFixedAtlas(
                        manager,
                        NETHER_RAYS_TEXTURE,
                        netherRaysSprites,
                        256,
                        256,
                        16
                );

                return new PreparedAtlases(fog, desertDust, netherRays);
            } catch (Throwable throwable) {
                if (fog != null) closeContents(fog);
                if (desertDust != null) closeContents(desertDust);
                throw throwable;
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to load Shine's dedicated particle atlases", exception);
        }
    }

    private static List<Identifier> readManifest(ResourceManager manager, Identifier manifestId) throws IOException {
        // A missing manifest surfaces as an IOException here, which prepare wraps.
        Resource resource = manager.getResourceOrThrow(manifestId);
        try (BufferedReader reader = resource.openAsReader()) {
            JsonObject json = GsonHelper.parse(reader);
            ParticleDescription description = ParticleDescription.fromJson(json);
            // The immutable copy keeps the later subList views and the equality check working on a
            // fixed list.
            return List.copyOf(description.getTextures());
        }
    }

    private static void requireSize(String name, List<Identifier> sprites, int expectedCount) {
        if (sprites.size() != expectedCount) {
            throw new IllegalStateException(
                    name + " manifest contains " + sprites.size() + " frames; expected " + expectedCount
            );
        }
    }

    /**
     * Places each sprite in its own fixed cell instead of using the vanilla packer,
     * giving each sprite its own UVs and leaving every original pixel unchanged.
     */
    private static PreparedAtlas prepareFixedAtlas(ResourceManager manager,
                                                   Identifier atlasId,
                                                   List<Identifier> spriteIds,
                                                   int cellWidth,
                                                   int cellHeight,
                                                   int columns) throws IOException {
        // This is a ceiling division: 128 frames at 16 columns give 8 rows, while 130 would give
        // 9.
        int rows = (spriteIds.size() + columns - 1) / columns;
        int atlasWidth = columns * cellWidth;
        int atlasHeight = rows * cellHeight;

        // An empty set means no extra metadata sections are requested while loading the frames.
        SpriteResourceLoader loader = SpriteResourceLoader.create(Set.of());
        Map<Identifier, TextureAtlasSprite> regions = new LinkedHashMap<>();
        List<TextureAtlasSprite> ordered = new ArrayList<>(spriteIds.size());
        // Every loaded contents is tracked so the catch can close it on failure; the extra slot is
        // for the marker.
        List<SpriteContents> loadedContents = new ArrayList<>(spriteIds.size() + 1);

        try {
            for (int index = 0; index < spriteIds.size(); index++) {
                Identifier spriteId = spriteIds.get(index);
                Resource resource = manager.getResourceOrThrow(textureResource(spriteId));
                SpriteContents contents = loader.loadSprite(spriteId, resource);
                if (contents == null) {
                    throw new IOException("Invalid particle texture " + spriteId);
                }
                loadedContents.add(contents);

                // A smaller frame sits at its cell's top-left corner with the rest of the cell
                // left empty, while a larger one would spill into its neighbour, so it is
                // rejected.
                if (contents.width() > cellWidth || contents.height() > cellHeight) {
                    throw new IOException(
                            spriteId + " is " + contents.width() + "x" + contents.height()
                                    + "; its visual-exact atlas cell is " + cellWidth + "x" + cellHeight
                    );
                }

                // For example, index 17 with 16 columns gives column 1 and row 1, so x = cellWidth
                // and y = cellHeight.
                int x = (index % columns) * cellWidth;
                int y = (index / columns) * cellHeight;
                TextureAtlasSprite sprite = new TextureAtlasSprite(
                        atlasId, contents, atlasWidth, atlasHeight, x, y, 0
                );
                // A repeated identifier would silently replace the earlier region, so it is
                // rejected instead.
                if (regions.put(spriteId, sprite) != null) {
                    throw new IOException("Duplicate sprite in " + atlasId + ": " + spriteId);
                }
                ordered.add(sprite);
            }

            // This transparent marker is never returned by Shine's sprite sets;
            // it only fulfills the loader contract.
            TextureAtlasSprite missing = createTransparentMissingSprite(
                    atlasId, atlasWidth, atlasHeight, ordered
            );
            // The marker is tracked like the frames, so a later failure closes it too, and it gets
            // its own region under its own name.
            loadedContents.add(missing.contents());
            regions.put(missing.contents().name(), missing);

            // The completed future marks the preparations as ready right away, since every frame
            // was already loaded synchronously above.
            SpriteLoader.Preparations preparations = new SpriteLoader.Preparations(
                    atlasWidth, atlasHeight, 0, missing, regions, CompletableFuture.completedFuture(null)
            );
            // The ordered list holds only the manifest frames, in manifest order, without the
            // marker.
            return new PreparedAtlas(preparations, List.copyOf(ordered));
        } catch (Throwable throwable) {
            // This closes every contents loaded so far, including the marker if it was already
            // added, then rethrows the original failure.
            loadedContents.forEach(SpriteContents::close);
            throw throwable;
        }
    }

    private static TextureAtlasSprite createTransparentMissingSprite(
            Identifier atlasId, int atlasWidth, int atlasHeight, List<TextureAtlasSprite> sprites
    ) throws IOException {
        // Sprites are scanned in manifest order, and within each sprite row by row through frame 0
        // only, stopping at the first transparent pixel.
        for (TextureAtlasSprite source : sprites) {
            SpriteContents contents = source.contents();
            for (int y = 0; y < contents.height(); y++) {
                for (int x = 0; x < contents.width(); x++) {
                    if (!contents.isTransparent(0, x, y)) continue;

                    // The 1x1 marker is placed over a pixel that is already transparent, so
                    // uploading it leaves every visible frame pixel unchanged.
                    NativeImage image = new NativeImage(1, 1, true);
                    SpriteContents missingContents = new SpriteContents(
                            MissingTextureAtlasSprite.getLocation(), new FrameSize(1, 1), image
                    );
                    // Atlas coordinates are the cell origin plus the pixel offset. For example, a
                    // sprite at (256, 0) with a transparent pixel at (3, 0) puts the marker at
                    // (259, 0).
                    return new TextureAtlasSprite(
                            atlasId, missingContents, atlasWidth, atlasHeight, source.getX() + x, source.getY() + y, 0
                    );
                }
            }
        }
        // If every scanned pixel is opaque there is nowhere to place the marker, and
        // prepareFixedAtlas then closes all loaded contents.
        throw new IOException("No transparent pixel was available for " + atlasId + "'s missing-sprite marker");
    }

    private static Identifier textureResource(Identifier spriteId) {
        // For example, a sprite id with namespace ns and path foo resolves to
        // ns:textures/particle/foo.png.
        return Identifier.fromNamespaceAndPath(
                spriteId.getNamespace(),
                "textures/particle/" + spriteId.getPath() + ".png"
        );
    }

    private static void closeContents(PreparedAtlas prepared) {
        // Closes the contents of every region, the marker included; this is used when a prepared
        // atlas will not be uploaded.
        prepared.preparations().regions().values().forEach(sprite -> sprite.contents().close());
    }

    private static void requireSupportedSize(TextureAtlas atlas, PreparedAtlas prepared) {
        // For example, the 8192x8192 desert dust atlas fails on a GPU whose limit is 4096.
        int maxSize = atlas.maxSupportedTextureSize();
        if (prepared.width() <= maxSize && prepared.height() <= maxSize) return;

        throw new IllegalStateException(
                atlas.location() + " needs " + prepared.width() + "x" + prepared.height()
                        + " but this GPU supports at most " + maxSize + "x" + maxSize
        );
    }
}
