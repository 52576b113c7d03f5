/*
 * Loads client-side bird species and interactive flower variants from JSON in resource packs,
 * merges them over built-in defaults, and packs every texture they use into one atlas. A Fabric
 * reload listener calls prepare on the executor given to load: it reads shine/pack.json metadata,
 * the shine/birds and shine/flowers definitions, caps their counts, loads and checks textures and
 * lays out the atlas. applyPrepared then uploads the atlas, rebinds the shared sprite set, turns
 * texture identifiers into sprites and replaces the runtime state in one write. The public query
 * methods read that state snapshot to pick weighted birds and flowers whose dimension, biome,
 * block, weather and time conditions match a position. init must run once to register the
 * listener; until the first apply finishes, the state is empty and the sprite set throws.
 */
package com.quavolin.client.shinepack;

import com.quavolin.BloomMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ShinePackManager
{
    /**
     * Atlas location that applyPrepared registers with the texture manager, and that every sprite
     * built in buildAtlas refers to.
     */
    public static final Identifier ATLAS_TEXTURE =
        Identifier.fromNamespaceAndPath("shine", "textures/atlas/shine_pack_content.png");

    private static final Identifier RELOAD_ID = Identifier.fromNamespaceAndPath("shine", "shine_packs");
    /**
     * Besides being the metadata directory, this string is the pack id given to built-in
     * definitions and the fallback pack id on issues that have no single source pack.
     */
    private static final String PACK_PATH = "shine";
    private static final String BIRD_PATH = "shine/birds";
    private static final String FLOWER_PATH = "shine/flowers";
    /**
     * requireSchema compares these exactly against the trimmed "schema" field, so a case
     * difference fails.
     */
    private static final String PACK_SCHEMA = "shine-pack-v1";
    private static final String BIRD_SCHEMA = "shine-bird-v1";
    private static final String FLOWER_SCHEMA = "shine-flower-v1";

    /**
     * MAX_PACKS counts distinct source pack ids. The bird and flower caps apply after built-ins
     * and pack definitions are merged, so built-ins count toward them. The frame cap is per flight
     * direction.
     */
    private static final int MAX_PACKS = 128;
    private static final int MAX_BIRDS = 64;
    private static final int MAX_FLOWERS = 128;
    private static final int MAX_FLIGHT_FRAMES = 16;
    private static final int MAX_TEXTURES = 512;
    private static final int MAX_TEXTURE_DIMENSION = 256;
    /**
     * 64 * 1024 * 1024 = 67,108,864 pixels, which an 8192x8192 atlas reaches exactly.
     */
    private static final long MAX_ATLAS_PIXELS = 64L * 1024L * 1024L;

    /**
     * One shared instance that stays the same across reloads; only its sprite list is swapped by
     * rebind.
     */
    private static final FixedSpriteSet SPRITES = new FixedSpriteSet();
    /**
     * Replaced whole by applyPrepared, so a reader that copies a field into a local, as
     * chooseBirdSpecies does, sees one consistent reload. An index taken from birdSpeciesCount may
     * go out of range after a reload, which birdSpecies answers with null.
     */
    private static volatile RuntimeState state = RuntimeState.empty();
    /**
     * Created and registered lazily by the first applyPrepared and reused by later reloads.
     */
    private static TextureAtlas atlas;
    private static boolean initialized;

    private ShinePackManager()
    {
    }

    /**
     * Idempotent: a second call returns early, so the reload listener is registered at most once.
     */
    public static synchronized void init()
    {
        if (initialized)
        {
            return;
        }
        initialized = true;
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new ReloadListener());
    }

    /**
     * The returned set throws until the first reload has been applied.
     */
    public static SpriteSet sprites()
    {
        return SPRITES;
    }

    public static int birdSpeciesCount()
    {
        return state.birds.size();
    }

    /**
     * Returns null for a negative index or one past the current list, including a list that a
     * later reload made shorter.
     */
    public static BirdSpecies birdSpecies(int index)
    {
        List<BirdSpecies> birds = state.birds;
        return index >= 0 && index < birds.size() ? birds.get(index) : null;
    }

    /**
     * Passes a null support block, so block conditions never restrict birds.
     */
    public static boolean birdSpeciesAllowed(int index, ClientLevel level, BlockPos pos)
    {
        BirdSpecies species = birdSpecies(index);
        return species != null && species.conditions.matches(level, pos, null);
    }

    /**
     * Keeps preferredSpecies while it is still in range and its conditions match; otherwise does a
     * weighted pick among matching species. Returns -1 when nothing matches. Example: matching
     * weights 1.0 and 3.0 give a total of 4.0; nextDouble 0.5 gives selected 2.0, which stays
     * positive after subtracting 1.0 and drops to -2.0 at the second species, so index 1 is
     * returned.
     */
    public static int chooseBirdSpecies(ClientLevel level, BlockPos pos, RandomSource random,
        int preferredSpecies)
    {
        List<BirdSpecies> birds = state.birds;
        if (preferredSpecies >= 0 && preferredSpecies < birds.size() &&
            birds.get(preferredSpecies).conditions.matches(level, pos, null))
        {
            return preferredSpecies;
        }

        // Conditions are evaluated again in the second loop. Weights are at least 0.01 after
        // parsing, so a single match makes the total positive.
        double totalWeight = 0.0;
        for (BirdSpecies bird : birds)
        {
            if (bird.conditions.matches(level, pos, null))
            {
                totalWeight += bird.weight;
            }
        }
        if (totalWeight <= 0.0)
        {
            return -1;
        }

        double selected = random.nextDouble() * totalWeight;
        int fallback = -1;
        for (int i = 0; i < birds.size(); i++)
        {
            BirdSpecies bird = birds.get(i);
            if (bird.conditions.matches(level, pos, null))
            {
                fallback = i;
                selected -= bird.weight;
                if (selected <= 0.0)
                {
                    return i;
                }
            }
        }
        // Reached only when floating-point rounding leaves selected slightly above zero after the
        // last match; the last matching index is returned then.
        return fallback;
    }

    /**
     * Same weighted selection as chooseBirdSpecies, but conditions also test the support block.
     * Returns null when no variant matches.
     */
    public static FlowerVariant chooseFlower(ClientLevel level, BlockPos flowerPos, BlockState support,
        RandomSource random)
    {
        List<FlowerVariant> flowers = state.flowers;
        double totalWeight = 0.0;
        for (FlowerVariant flower : flowers)
        {
            if (flower.conditions.matches(level, flowerPos, support))
            {
                totalWeight += flower.weight;
            }
        }
        if (totalWeight <= 0.0)
        {
            return null;
        }

        double selected = random.nextDouble() * totalWeight;
        FlowerVariant fallback = null;
        for (FlowerVariant flower : flowers)
        {
            if (!flower.conditions.matches(level, flowerPos, support))
            {
                continue;
            }
            fallback = flower;
            selected -= flower.weight;
            if (selected <= 0.0)
            {
                return flower;
            }
        }
        return fallback;
    }

    /**
     * Agrees with whether chooseFlower returns non-null, because any match has a weight of at
     * least 0.01.
     */
    public static boolean hasFlowerVariant(ClientLevel level, BlockPos flowerPos, BlockState support)
    {
        for (FlowerVariant flower : state.flowers)
        {
            if (flower.conditions.matches(level, flowerPos, support))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The lists come from List.copyOf in prepare and reflect the last successful apply.
     */
    public static List<PackInfo> activePacks()
    {
        return state.packs;
    }

    public static List<LoadIssue> issues()
    {
        return state.issues;
    }

    /**
     * Counts only non-built-in species that compiled to sprites in the last apply.
     */
    public static int customBirdCount()
    {
        return state.customBirdCount;
    }

    public static int customFlowerCount()
    {
        return state.customFlowerCount;
    }

    /**
     * load yields a PreparedContent and apply consumes it. An exception thrown in prepare or
     * applyPrepared completes the returned future exceptionally, and no new state is installed.
     */
    private static final class ReloadListener
        implements SimpleResourceReloadListener<PreparedContent>
    {
        @Override
        public Identifier getFabricId()
        {
            return RELOAD_ID;
        }

        @Override
        public CompletableFuture<PreparedContent> load(ResourceManager manager, Executor executor)
        {
            return CompletableFuture.supplyAsync(() -> prepare(manager), executor);
        }

        @Override
        public CompletableFuture<Void> apply(PreparedContent prepared, ResourceManager manager, Executor executor)
        {
            return CompletableFuture.runAsync(() -> applyPrepared(prepared), executor);
        }
    }

    /**
     * The order matters. Built-ins go in first, so a pack definition with the same id replaces its
     * value while LinkedHashMap keeps its early position. Trimming runs before the atlas, so
     * textures of dropped definitions are never loaded. Definitions whose textures failed are
     * removed only after the atlas is built, and per-pack counts are taken from what survives.
     */
    private static PreparedContent prepare(ResourceManager manager)
    {
        List<LoadIssue> issues = new ArrayList<>();
        LinkedHashMap<String, MutablePackInfo> packDefinitions = loadPackMetadata(manager, issues);
        LinkedHashMap<Identifier, RawBird> birds = builtInBirds();
        LinkedHashMap<Identifier, RawFlower> flowers = builtInFlowers();

        // Only source packs with a valid shine/pack.json are active, and definitions from any
        // other pack are ignored.
        loadBirdDefinitions(manager, packDefinitions.keySet(), birds, issues);
        loadFlowerDefinitions(manager, packDefinitions.keySet(), flowers, issues);
        trimDefinitions(birds, MAX_BIRDS, "bird", issues);
        trimDefinitions(flowers, MAX_FLOWERS, "flower", issues);

        PreparedAtlas preparedAtlas = prepareAtlas(manager, birds, flowers, issues);
        // Removes definitions missing any texture; prepareAtlas has already recorded an issue for
        // each one.
        birds.entrySet().removeIf(entry -> !preparedAtlas.availableTextures.containsAll(entry.getValue().textures()));
        flowers.entrySet().removeIf(entry -> !preparedAtlas.availableTextures.contains(entry.getValue().texture));

        // Each int[2] holds the bird count at index 0 and the flower count at index 1. Built-ins
        // are not counted.
        Map<String, int[]> perPackCounts = new HashMap<>();
        for (RawBird bird : birds.values())
        {
            if (!bird.builtIn)
            {
                perPackCounts.computeIfAbsent(bird.sourcePackId, ignored -> new int[2])[0]++;
            }
        }
        for (RawFlower flower : flowers.values())
        {
            if (!flower.builtIn)
            {
                perPackCounts.computeIfAbsent(flower.sourcePackId, ignored -> new int[2])[1]++;
            }
        }

        List<PackInfo> packs = new ArrayList<>();
        for (MutablePackInfo mutable : packDefinitions.values())
        {
            // A pack whose definitions were all dropped still appears, with zero counts.
            int[] counts = perPackCounts.getOrDefault(mutable.packId, new int[2]);
            packs.add(new PackInfo(mutable.packId, mutable.namespace, mutable.name, mutable.description,
                mutable.author, mutable.version, counts[0], counts[1]));
        }
        // Sorted by name ignoring case, then by pack id, so the list order does not depend on
        // resource order.
        packs.sort(Comparator.comparing(PackInfo::name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(PackInfo::packId));

        return new PreparedContent(List.copyOf(packs), List.copyOf(issues), List.copyOf(birds.values()),
            List.copyOf(flowers.values()), preparedAtlas);
    }

    /**
     * Builds one entry per source pack id. Stacks are sorted by identifier string, so when a pack
     * ships pack.json under several namespaces, the first one in that order whose file parses is
     * kept. A later one in a different namespace only adds a warning. Once MAX_PACKS distinct
     * packs are registered, files from new packs are rejected with an error, while packs already
     * registered are still processed.
     */
    private static LinkedHashMap<String, MutablePackInfo> loadPackMetadata(
        ResourceManager manager, List<LoadIssue> issues)
    {
        LinkedHashMap<String, MutablePackInfo> packs = new LinkedHashMap<>();
        List<Map.Entry<Identifier, List<Resource>>> entries =
            sortedStacks(manager, PACK_PATH, id -> id.getPath().equals(PACK_PATH + "/pack.json"));

        for (Map.Entry<Identifier, List<Resource>> entry : entries)
        {
            for (Resource resource : entry.getValue())
            {
                if (packs.size() >= MAX_PACKS && !packs.containsKey(resource.sourcePackId()))
                {
                    issues.add(error(resource.sourcePackId(), entry.getKey(),
                        "Too many active Shine Packs; maximum is " + MAX_PACKS));
                    continue;
                }
                try
                {
                    JsonObject root = readObject(resource);
                    requireSchema(root, PACK_SCHEMA);
                    String name = boundedString(root, "name", true, 80, "Unnamed Shine Pack");
                    String description = boundedString(root, "description", false, 240, "");
                    String author = boundedString(root, "author", false, 80, "");
                    String version = boundedString(root, "version", false, 40, "");
                    MutablePackInfo info = new MutablePackInfo(resource.sourcePackId(),
                        entry.getKey().getNamespace(), name, description, author, version);
                    MutablePackInfo previous = packs.putIfAbsent(resource.sourcePackId(), info);
                    if (previous != null && !previous.namespace.equals(info.namespace))
                    {
                        issues.add(warning(resource.sourcePackId(), entry.getKey(),
                            "Multiple shine/pack.json files were found; using metadata from namespace " +
                                previous.namespace));
                    }
                }
                catch (Exception e)
                {
                    // A pack whose only pack.json fails to parse or validate never becomes active,
                    // so its definitions are skipped.
                    issues.add(error(resource.sourcePackId(), entry.getKey(), message(e)));
                }
            }
        }
        return packs;
    }

    /**
     * For each definition path, only the last resource in its stack that comes from an active pack
     * is read; the resources before it are ignored. Definition ids drop the directory and
     * extension, so a pack file at shine:shine/birds/brown_bird.json targets the built-in
     * shine:brown_bird.
     */
    private static void loadBirdDefinitions(ResourceManager manager, Set<String> activePacks,
        Map<Identifier, RawBird> birds, List<LoadIssue> issues)
    {
        for (Map.Entry<Identifier, List<Resource>> entry : sortedStacks(manager, BIRD_PATH,
            id -> id.getPath().endsWith(".json")))
        {
            Resource resource = highestShinePackResource(entry.getValue(), activePacks);
            if (resource == null)
            {
                continue;
            }
            Identifier id = definitionId(entry.getKey(), BIRD_PATH);
            try
            {
                JsonObject root = readObject(resource);
                // "enabled": false removes any earlier entry with this id, a built-in included,
                // instead of adding one.
                if (!optionalBoolean(root, "enabled", true))
                {
                    birds.remove(id);
                    continue;
                }
                birds.put(id, parseBird(id, resource.sourcePackId(), root, false));
            }
            catch (Exception e)
            {
                // A failing definition also removes an entry it would have replaced, so a broken
                // override disables a built-in rather than leaving it in place.
                birds.remove(id);
                issues.add(error(resource.sourcePackId(), entry.getKey(), message(e)));
            }
        }
    }

    /**
     * Same merge rules as loadBirdDefinitions, applied to flower files.
     */
    private static void loadFlowerDefinitions(ResourceManager manager, Set<String> activePacks,
        Map<Identifier, RawFlower> flowers, List<LoadIssue> issues)
    {
        for (Map.Entry<Identifier, List<Resource>> entry : sortedStacks(manager, FLOWER_PATH,
            id -> id.getPath().endsWith(".json")))
        {
            Resource resource = highestShinePackResource(entry.getValue(), activePacks);
            if (resource == null)
            {
                continue;
            }
            Identifier id = definitionId(entry.getKey(), FLOWER_PATH);
            try
            {
                JsonObject root = readObject(resource);
                if (!optionalBoolean(root, "enabled", true))
                {
                    flowers.remove(id);
                    continue;
                }
                flowers.put(id, parseFlower(id, resource.sourcePackId(), root, false));
            }
            catch (Exception e)
            {
                flowers.remove(id);
                issues.add(error(resource.sourcePackId(), entry.getKey(), message(e)));
            }
        }
    }

    /**
     * Gathers the unique textures of all remaining definitions, birds before flowers, then loads
     * each one and records a problem per texture instead of failing the whole reload. Definitions
     * are only reported here; prepare removes them afterwards. If buildAtlas throws, every loaded
     * texture is closed before the exception is rethrown.
     */
    private static PreparedAtlas prepareAtlas(ResourceManager manager, Map<Identifier, RawBird> birds,
        Map<Identifier, RawFlower> flowers, List<LoadIssue> issues)
    {
        LinkedHashSet<Identifier> requested = new LinkedHashSet<>();
        for (RawBird bird : birds.values())
        {
            requested.addAll(bird.textures());
        }
        for (RawFlower flower : flowers.values())
        {
            requested.add(flower.texture);
        }
        // Keeps the first MAX_TEXTURES in the set's iteration order. The textures cut off then
        // count as unavailable, so their definitions are disabled by the checks below.
        if (requested.size() > MAX_TEXTURES)
        {
            Set<Identifier> allowed = new LinkedHashSet<>(requested.stream().limit(MAX_TEXTURES).toList());
            requested.retainAll(allowed);
            issues.add(new LoadIssue(Severity.ERROR, PACK_PATH, "atlas",
                "Shine Pack content requested more than " + MAX_TEXTURES + " unique textures; later definitions were disabled"));
        }

        SpriteResourceLoader loader = SpriteResourceLoader.create(Set.of());
        LinkedHashMap<Identifier, SpriteContents> loadedTextures = new LinkedHashMap<>();
        for (Identifier texture : requested)
        {
            try
            {
                // textureResource maps shine:flower_litter/flower_00 to
                // shine:textures/particle/flower_litter/flower_00.png.
                Resource resource = manager.getResourceOrThrow(textureResource(texture));
                SpriteContents contents = loader.loadSprite(texture, resource);
                if (contents == null)
                {
                    throw new IOException("Texture could not be decoded");
                }
                if (contents.width() < 1 || contents.height() < 1 ||
                    contents.width() > MAX_TEXTURE_DIMENSION || contents.height() > MAX_TEXTURE_DIMENSION)
                {
                    // The rejected contents never reach loadedTextures, so they are closed here;
                    // the catch below would not close them.
                    contents.close();
                    throw new IOException("Texture must be between 1x1 and " + MAX_TEXTURE_DIMENSION + "x" +
                        MAX_TEXTURE_DIMENSION + " pixels");
                }
                loadedTextures.put(texture, contents);
            }
            catch (Exception e)
            {
                // The error is attributed to the first definition using this texture, birds
                // checked before flowers.
                issues.add(new LoadIssue(Severity.ERROR, sourceForTexture(texture, birds, flowers),
                    texture.toString(), "Could not load " + textureResource(texture) + ": " + message(e)));
            }
        }

        Set<Identifier> available = Set.copyOf(loadedTextures.keySet());
        for (Map.Entry<Identifier, RawBird> entry : List.copyOf(birds.entrySet()))
        {
            if (!available.containsAll(entry.getValue().textures()))
            {
                issues.add(error(entry.getValue().sourcePackId, entry.getKey(),
                    "Bird was disabled because one or more frame textures could not be loaded"));
            }
        }
        for (Map.Entry<Identifier, RawFlower> entry : List.copyOf(flowers.entrySet()))
        {
            if (!available.contains(entry.getValue().texture))
            {
                issues.add(error(entry.getValue().sourcePackId, entry.getKey(),
                    "Flower was disabled because its texture could not be loaded"));
            }
        }

        // On success, ownership of every loaded SpriteContents passes to the sprites in the
        // returned atlas.
        try
        {
            return buildAtlas(loadedTextures, available);
        }
        catch (RuntimeException e)
        {
            loadedTextures.values().forEach(SpriteContents::close);
            throw e;
        }
    }

    /**
     * Lays the textures out in a grid of equal cells sized to the widest and tallest texture, in
     * map order, with one last cell for the missing sprite. Example: 10 textures with a largest
     * size of 16x32 give 11 slots, ceil(sqrt(11)) = 4 columns and (11 + 3) / 4 = 3 rows. The atlas
     * is then 64 wide and 96 rounded up to 128 high, and the missing sprite in slot 10 sits at x
     * 32, y 64.
     */
    private static PreparedAtlas buildAtlas(LinkedHashMap<Identifier, SpriteContents> contents, Set<Identifier> available)
    {
        // Starting at 1 keeps cells non-empty when there are no textures; the atlas is then one
        // 1x1 cell holding only the missing sprite.
        int maxWidth = 1;
        int maxHeight = 1;
        for (SpriteContents texture : contents.values())
        {
            maxWidth = Math.max(maxWidth, texture.width());
            maxHeight = Math.max(maxHeight, texture.height());
        }

        // One extra grid cell is reserved for the missing-texture sprite.
        int slotCount = contents.size() + 1;
        int columns = Math.max(1, (int) Math.ceil(Math.sqrt(slotCount)));
        int rows = (slotCount + columns - 1) / columns;
        int atlasWidth = smallestPowerOfTwo(columns * maxWidth);
        int atlasHeight = smallestPowerOfTwo(rows * maxHeight);
        // Multiplying in long avoids int overflow on large dimensions.
        if ((long) atlasWidth * atlasHeight > MAX_ATLAS_PIXELS)
        {
            throw new IllegalStateException("Shine Pack atlas is too large: " + atlasWidth + "x" + atlasHeight);
        }

        LinkedHashMap<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
        List<TextureAtlasSprite> ordered = new ArrayList<>();
        int index = 0;
        for (Map.Entry<Identifier, SpriteContents> entry : contents.entrySet())
        {
            int x = (index % columns) * maxWidth;
            int y = (index / columns) * maxHeight;
            TextureAtlasSprite sprite = new TextureAtlasSprite(ATLAS_TEXTURE, entry.getValue(),
                atlasWidth, atlasHeight, x, y, 0);
            sprites.put(entry.getKey(), sprite);
            ordered.add(sprite);
            index++;
        }

        // A 1x1 sprite under the missing-texture location fills the reserved cell and is passed to
        // the Preparations as their missing sprite.
        NativeImage missingImage = new NativeImage(1, 1, true);
        SpriteContents missingContents = new SpriteContents(MissingTextureAtlasSprite.getLocation(),
            new FrameSize(1, 1), missingImage);
        int missingX = (index % columns) * maxWidth;
        int missingY = (index / columns) * maxHeight;
        TextureAtlasSprite missingSprite = new TextureAtlasSprite(ATLAS_TEXTURE, missingContents,
            atlasWidth, atlasHeight, missingX, missingY, 0);

        // Only textureMap, which goes to the atlas upload, contains the missing sprite. The
        // returned sprites map leaves it out, so a definition's texture lookup can never resolve
        // to it.
        Map<Identifier, TextureAtlasSprite> textureMap = new LinkedHashMap<>(sprites);
        textureMap.put(missingContents.name(), missingSprite);
        SpriteLoader.Preparations preparations = new SpriteLoader.Preparations(atlasWidth, atlasHeight, 0,
            missingSprite, textureMap, CompletableFuture.completedFuture(null));
        // Keeps orderedSprites non-empty, so the FixedSpriteSet throws only before the first
        // apply.
        if (ordered.isEmpty())
        {
            ordered.add(missingSprite);
        }
        return new PreparedAtlas(preparations, Map.copyOf(sprites), List.copyOf(ordered), available);
    }

    /**
     * On the first call this creates and registers the atlas. If the layout exceeds the GPU's
     * maximum texture size, it closes every sprite's contents, the missing one included, and
     * throws before uploading, so the previous state and sprites stay in effect.
     */
    private static void applyPrepared(PreparedContent prepared)
    {
        if (atlas == null)
        {
            atlas = new TextureAtlas(ATLAS_TEXTURE);
            Minecraft.getInstance().getTextureManager().register(ATLAS_TEXTURE, atlas);
        }
        int maxTextureSize = atlas.maxSupportedTextureSize();
        if (prepared.atlas.preparations.width() > maxTextureSize ||
            prepared.atlas.preparations.height() > maxTextureSize)
        {
            prepared.atlas.preparations.regions().values().forEach(sprite -> sprite.contents().close());
            throw new IllegalStateException("Shine Pack atlas needs " +
                prepared.atlas.preparations.width() + "x" + prepared.atlas.preparations.height() +
                " but this GPU supports " + maxTextureSize);
        }
        // The upload and rebind happen before the state swap, so species published below only
        // refer to sprites already on the uploaded atlas.
        atlas.upload(prepared.atlas.preparations);
        SPRITES.rebind(prepared.atlas.orderedSprites);

        List<BirdSpecies> birds = new ArrayList<>();
        for (RawBird raw : prepared.birds)
        {
            // compileBird returns null if any frame has no sprite. prepare has already removed
            // such birds, so this check only guards the lookup.
            BirdSpecies species = compileBird(raw, prepared.atlas.sprites);
            if (species != null)
            {
                birds.add(species);
            }
        }

        List<FlowerVariant> flowers = new ArrayList<>();
        for (RawFlower raw : prepared.flowers)
        {
            TextureAtlasSprite sprite = prepared.atlas.sprites.get(raw.texture);
            if (sprite != null)
            {
                flowers.add(new FlowerVariant(raw.id, raw.weight, raw.sizeMultiplier, raw.tint,
                    raw.conditions, sprite, raw.sourcePackId, raw.builtIn));
            }
        }

        int customBirds = (int) birds.stream().filter(bird -> !bird.builtIn).count();
        int customFlowers = (int) flowers.stream().filter(flower -> !flower.builtIn).count();
        // A single volatile write publishes the new packs, issues and content together.
        state = new RuntimeState(prepared.packs, prepared.issues, List.copyOf(birds), List.copyOf(flowers),
            customBirds, customFlowers);
        BloomMod.LOGGER.info("Loaded {} Shine Pack(s): {} added bird species, {} added interactive flower variants",
            prepared.packs.size(), customBirds, customFlowers);
        // Only errors reach the log; warnings are kept in issues for callers of issues().
        for (LoadIssue issue : prepared.issues)
        {
            if (issue.severity == Severity.ERROR)
            {
                BloomMod.LOGGER.warn("Shine Pack [{}] {}: {}", issue.packId, issue.source, issue.message);
            }
        }
    }

    /**
     * Resolves every frame identifier to its atlas sprite and returns null if any of them is
     * missing.
     */
    private static BirdSpecies compileBird(RawBird raw, Map<Identifier, TextureAtlasSprite> sprites)
    {
        TextureAtlasSprite idleLeft = sprites.get(raw.idleLeft);
        TextureAtlasSprite idleRight = sprites.get(raw.idleRight);
        TextureAtlasSprite checkingLeft = sprites.get(raw.checkingLeft);
        TextureAtlasSprite checkingRight = sprites.get(raw.checkingRight);
        List<TextureAtlasSprite> flyingLeft = mapSprites(raw.flyingLeft, sprites);
        List<TextureAtlasSprite> flyingRight = mapSprites(raw.flyingRight, sprites);
        if (idleLeft == null || idleRight == null || checkingLeft == null || checkingRight == null ||
            flyingLeft.isEmpty() || flyingRight.isEmpty())
        {
            return null;
        }
        return new BirdSpecies(raw.id, raw.weight, raw.sizeMultiplier, raw.pingPong, raw.hingedStyle,
            raw.conditions, idleLeft, idleRight, checkingLeft, checkingRight,
            flyingLeft, flyingRight, raw.sourcePackId, raw.builtIn);
    }

    /**
     * All or nothing: one missing frame yields an empty list, which compileBird treats as failure.
     * Otherwise the frame order is kept.
     */
    private static List<TextureAtlasSprite> mapSprites(List<Identifier> textures,
        Map<Identifier, TextureAtlasSprite> sprites)
    {
        List<TextureAtlasSprite> result = new ArrayList<>(textures.size());
        for (Identifier texture : textures)
        {
            TextureAtlasSprite sprite = sprites.get(texture);
            if (sprite == null)
            {
                return List.of();
            }
            result.add(sprite);
        }
        return List.copyOf(result);
    }

    /**
     * Validates the fields in order and throws IllegalArgumentException at the first bad one; the
     * loaders record its message. Weight defaults to 1.0 within 0.01 to 100, and size to 1.0
     * within 0.1 to 4. flightAnimation and hingedWingStyle are trimmed and lower-cased, so
     * "Ping_Pong" is accepted.
     */
    private static RawBird parseBird(Identifier id, String sourcePackId, JsonObject root, boolean builtIn)
    {
        requireSchema(root, BIRD_SCHEMA);
        JsonObject frames = requiredObject(root, "frames");
        Identifier idleLeft = requiredIdentifier(frames, "idleLeft");
        Identifier idleRight = requiredIdentifier(frames, "idleRight");
        Identifier checkingLeft = requiredIdentifier(frames, "checkingLeft");
        Identifier checkingRight = requiredIdentifier(frames, "checkingRight");
        List<Identifier> flyingLeft = requiredIdentifierArray(frames, "flyingLeft", MAX_FLIGHT_FRAMES);
        List<Identifier> flyingRight = requiredIdentifierArray(frames, "flyingRight", MAX_FLIGHT_FRAMES);
        double weight = boundedDouble(root, "weight", 1.0, 0.01, 100.0);
        double size = boundedDouble(root, "sizeMultiplier", 1.0, 0.1, 4.0);
        String animation = boundedString(root, "flightAnimation", false, 20, "loop")
            .toLowerCase(Locale.ROOT);
        if (!animation.equals("loop") && !animation.equals("ping_pong"))
        {
            throw new IllegalArgumentException("flightAnimation must be loop or ping_pong");
        }
        String hingedRaw = boundedString(root, "hingedWingStyle", false, 20, "none")
            .toLowerCase(Locale.ROOT);
        HingedWingStyle hingedStyle = switch (hingedRaw)
        {
            case "none" -> HingedWingStyle.NONE;
            case "brown" -> HingedWingStyle.BROWN;
            case "black" -> HingedWingStyle.BLACK;
            default -> throw new IllegalArgumentException("hingedWingStyle must be none, brown, or black");
        };
        return new RawBird(id, sourcePackId, builtIn, weight, size, animation.equals("ping_pong"), hingedStyle,
            parseConditions(root, false), idleLeft, idleRight, checkingLeft, checkingRight,
            flyingLeft, flyingRight);
    }

    /**
     * Tint defaults to 0xFFFFFF. Conditions are parsed with flower set, so block selectors apply
     * and default to grass block.
     */
    private static RawFlower parseFlower(Identifier id, String sourcePackId, JsonObject root, boolean builtIn)
    {
        requireSchema(root, FLOWER_SCHEMA);
        Identifier texture = requiredIdentifier(root, "texture");
        double weight = boundedDouble(root, "weight", 1.0, 0.01, 100.0);
        double size = boundedDouble(root, "sizeMultiplier", 1.0, 0.1, 4.0);
        int tint = parseTint(root.get("tint"), 0xFFFFFF);
        return new RawFlower(id, sourcePackId, builtIn, weight, size, tint,
            parseConditions(root, true), texture);
    }

    /**
     * Package-private entry points that run the same parsing with the source pack id "test".
     */
    static RawBird parseBirdForTests(Identifier id, JsonObject root)
    {
        return parseBird(id, "test", root, false);
    }

    static RawFlower parseFlowerForTests(Identifier id, JsonObject root)
    {
        return parseFlower(id, "test", root, false);
    }

    /**
     * An empty include set means no restriction, while exclusions always apply. Dimensions reject
     * "#" tags, unlike biomes and blocks. Birds never read the block fields. For flowers, a
     * missing "blocks" key defaults to grass_block, but "blocks": [] or null means any block,
     * since has() is true and selectors returns an empty set.
     */
    private static Conditions parseConditions(JsonObject root, boolean flower)
    {
        SelectorSet biomes = selectors(root.get("biomes"), Registries.BIOME, "biomes");
        SelectorSet excludedBiomes = selectors(root.get("excludeBiomes"), Registries.BIOME, "excludeBiomes");
        Set<Identifier> dimensions = identifierSet(root.get("dimensions"), "dimensions", false);
        Set<Identifier> excludedDimensions = identifierSet(root.get("excludeDimensions"), "excludeDimensions", false);

        SelectorSet blocks;
        if (flower && root.has("blocks"))
        {
            blocks = selectors(root.get("blocks"), Registries.BLOCK, "blocks");
        }
        else if (flower)
        {
            blocks = new SelectorSet(Set.of(BuiltInIds.GRASS_BLOCK), List.of());
        }
        else
        {
            blocks = SelectorSet.empty();
        }
        SelectorSet excludedBlocks = flower
            ? selectors(root.get("excludeBlocks"), Registries.BLOCK, "excludeBlocks")
            : SelectorSet.empty();

        // Optional strings that are present but blank become "" rather than the fallback, so
        // "weather": " " fails the check below.
        String weather = boundedString(root, "weather", false, 16, "any").toLowerCase(Locale.ROOT);
        if (!Set.of("any", "clear", "rain", "thunder").contains(weather))
        {
            throw new IllegalArgumentException("weather must be any, clear, rain, or thunder");
        }
        String time = boundedString(root, "time", false, 16, "any").toLowerCase(Locale.ROOT);
        if (!Set.of("any", "day", "night").contains(time))
        {
            throw new IllegalArgumentException("time must be any, day, or night");
        }

        return new Conditions(dimensions, excludedDimensions, biomes.ids, excludedBiomes.ids,
            biomeTags(biomes.tags), biomeTags(excludedBiomes.tags), blocks.ids, excludedBlocks.ids,
            blockTags(blocks.tags), blockTags(excludedBlocks.tags), weather, time);
    }

    /**
     * Built-ins go through the same parseBird validation as pack JSON, with PACK_PATH as their
     * source and builtIn set. The brown bird loops 2 flight frames per side; the black bird plays
     * 5 frames per side in ping-pong.
     */
    private static LinkedHashMap<Identifier, RawBird> builtInBirds()
    {
        LinkedHashMap<Identifier, RawBird> birds = new LinkedHashMap<>();

        JsonObject brown = birdJson(
            "shine:world_ambience/birds/birb1_left",
            "shine:world_ambience/birds/birb1_right",
            "shine:world_ambience/birds/birb1_checking_left",
            "shine:world_ambience/birds/birb1_checking_right",
            List.of("shine:world_ambience/birds/birb2_flying_left_1",
                "shine:world_ambience/birds/birb2_flying_left_2"),
            List.of("shine:world_ambience/birds/birb2_flying_right_1",
                "shine:world_ambience/birds/birb2_flying_right_2"),
            "loop", "brown");

        JsonObject black = birdJson(
            "shine:world_ambience/birds/bird2_left",
            "shine:world_ambience/birds/bird2_right",
            "shine:world_ambience/birds/bird2_checking_left",
            "shine:world_ambience/birds/bird2_checking_right",
            List.of("shine:world_ambience/birds/bird2_flying_left_1",
                "shine:world_ambience/birds/bird2_flying_left_2",
                "shine:world_ambience/birds/bird2_flying_left_3",
                "shine:world_ambience/birds/bird2_flying_left_4",
                "shine:world_ambience/birds/bird2_flying_left_5"),
            List.of("shine:world_ambience/birds/bird2_flying_right_1",
                "shine:world_ambience/birds/bird2_flying_right_2",
                "shine:world_ambience/birds/bird2_flying_right_3",
                "shine:world_ambience/birds/bird2_flying_right_4",
                "shine:world_ambience/birds/bird2_flying_right_5"),
            "ping_pong", "black");

        Identifier brownId = Identifier.fromNamespaceAndPath("shine", "brown_bird");
        Identifier blackId = Identifier.fromNamespaceAndPath("shine", "black_bird");
        birds.put(brownId, parseBird(brownId, PACK_PATH, brown, true));
        birds.put(blackId, parseBird(blackId, PACK_PATH, black, true));
        return birds;
    }

    private static LinkedHashMap<Identifier, RawFlower> builtInFlowers()
    {
        LinkedHashMap<Identifier, RawFlower> flowers = new LinkedHashMap<>();
        // Formats each variant to two digits, giving ids shine:flower_00, shine:flower_03 and so
        // on, with textures at shine:flower_litter/flower_NN.
        for (int variant : new int[] {0, 3, 4, 5, 6, 7})
        {
            String suffix = String.format(Locale.ROOT, "%02d", variant);
            Identifier id = Identifier.fromNamespaceAndPath("shine", "flower_" + suffix);
            JsonObject root = new JsonObject();
            root.addProperty("schema", FLOWER_SCHEMA);
            root.addProperty("texture", "shine:flower_litter/flower_" + suffix);
            flowers.put(id, parseFlower(id, PACK_PATH, root, true));
        }
        return flowers;
    }

    private static JsonObject birdJson(String idleLeft, String idleRight, String checkingLeft,
        String checkingRight, List<String> flyingLeft, List<String> flyingRight, String animation,
        String hingedStyle)
    {
        JsonObject root = new JsonObject();
        root.addProperty("schema", BIRD_SCHEMA);
        root.addProperty("flightAnimation", animation);
        root.addProperty("hingedWingStyle", hingedStyle);
        JsonObject frames = new JsonObject();
        frames.addProperty("idleLeft", idleLeft);
        frames.addProperty("idleRight", idleRight);
        frames.addProperty("checkingLeft", checkingLeft);
        frames.addProperty("checkingRight", checkingRight);
        frames.add("flyingLeft", stringArray(flyingLeft));
        frames.add("flyingRight", stringArray(flyingRight));
        root.add("frames", frames);
        return root;
    }

    private static JsonArray stringArray(List<String> values)
    {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /**
     * Returns null when no resource in the stack comes from an active pack, and the caller then
     * skips that definition.
     */
    private static Resource highestShinePackResource(List<Resource> resources, Set<String> activePacks)
    {
        for (int i = resources.size() - 1; i >= 0; i--)
        {
            Resource resource = resources.get(i);
            if (activePacks.contains(resource.sourcePackId()))
            {
                return resource;
            }
        }
        return null;
    }

    /**
     * Sorting by identifier string fixes the processing order, and through it which definitions
     * and textures the caps later cut.
     */
    private static List<Map.Entry<Identifier, List<Resource>>> sortedStacks(ResourceManager manager,
        String directory, Predicate<Identifier> predicate)
    {
        List<Map.Entry<Identifier, List<Resource>>> result =
            new ArrayList<>(manager.listResourceStacks(directory, predicate).entrySet());
        result.sort(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)));
        return result;
    }

    /**
     * Gson parse errors and I/O errors propagate to the caller's catch, which turns them into load
     * issues.
     */
    private static JsonObject readObject(Resource resource) throws IOException
    {
        try (Reader reader = resource.openAsReader())
        {
            JsonElement element = JsonParser.parseReader(reader);
            if (element == null || !element.isJsonObject())
            {
                throw new IllegalArgumentException("JSON root must be an object");
            }
            return element.getAsJsonObject();
        }
    }

    /**
     * Example: mypack:shine/birds/robin.json becomes mypack:robin, and shine/birds/a/b.json
     * becomes mypack:a/b.
     */
    private static Identifier definitionId(Identifier resource, String directory)
    {
        String prefix = directory + "/";
        String path = resource.getPath();
        if (!path.startsWith(prefix) || !path.endsWith(".json"))
        {
            throw new IllegalArgumentException("Invalid Shine Pack definition path: " + resource);
        }
        return Identifier.fromNamespaceAndPath(resource.getNamespace(),
            path.substring(prefix.length(), path.length() - ".json".length()));
    }

    private static Identifier textureResource(Identifier texture)
    {
        return Identifier.fromNamespaceAndPath(texture.getNamespace(), "textures/particle/" +
            texture.getPath() + ".png");
    }

    /**
     * A missing, blank or over-40-character schema fails inside boundedString before the
     * comparison.
     */
    private static void requireSchema(JsonObject root, String expected)
    {
        String schema = boundedString(root, "schema", true, 40, "");
        if (!expected.equals(schema))
        {
            throw new IllegalArgumentException("Expected schema " + expected + ", found " + schema);
        }
    }

    private static JsonObject requiredObject(JsonObject root, String name)
    {
        JsonElement element = root.get(name);
        if (element == null || !element.isJsonObject())
        {
            throw new IllegalArgumentException(name + " must be an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Identifier.tryParse gives a value without a namespace the minecraft namespace, so "robin"
     * resolves to minecraft:robin.
     */
    private static Identifier requiredIdentifier(JsonObject root, String name)
    {
        String value = boundedString(root, name, true, 240, "");
        Identifier id = Identifier.tryParse(value);
        if (id == null)
        {
            throw new IllegalArgumentException(name + " is not a valid namespaced identifier");
        }
        return id;
    }

    /**
     * Requires 1 to max string entries that each parse as an identifier. Duplicates are kept, so a
     * frame may repeat.
     */
    private static List<Identifier> requiredIdentifierArray(JsonObject root, String name, int max)
    {
        JsonElement element = root.get(name);
        if (element == null || !element.isJsonArray())
        {
            throw new IllegalArgumentException(name + " must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.isEmpty() || array.size() > max)
        {
            throw new IllegalArgumentException(name + " must contain 1-" + max + " textures");
        }
        List<Identifier> result = new ArrayList<>(array.size());
        for (JsonElement value : array)
        {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            {
                throw new IllegalArgumentException(name + " must contain only identifiers");
            }
            Identifier id = Identifier.tryParse(value.getAsString());
            if (id == null)
            {
                throw new IllegalArgumentException(name + " contains an invalid identifier");
            }
            result.add(id);
        }
        return List.copyOf(result);
    }

    /**
     * The value is trimmed before the length and blank checks. A present but blank optional field
     * returns "" instead of fallback, and a JSON null is treated as absent.
     */
    private static String boundedString(JsonObject root, String name, boolean required,
        int maxLength, String fallback)
    {
        JsonElement element = root.get(name);
        if (element == null || element.isJsonNull())
        {
            if (required)
            {
                throw new IllegalArgumentException("Missing required field " + name);
            }
            return fallback;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
        {
            throw new IllegalArgumentException(name + " must be a string");
        }
        String value = element.getAsString().trim();
        if (required && value.isBlank())
        {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        if (value.length() > maxLength)
        {
            throw new IllegalArgumentException(name + " exceeds " + maxLength + " characters");
        }
        return value;
    }

    /**
     * Gson's getAsDouble also parses numeric strings, so "2.5" is accepted. NumberFormatException
     * is an IllegalArgumentException and is rethrown as is; other failures, such as an object or
     * array value, are wrapped. NaN and the infinities fail the range check.
     */
    private static double boundedDouble(JsonObject root, String name, double fallback,
        double min, double max)
    {
        JsonElement element = root.get(name);
        if (element == null || element.isJsonNull())
        {
            return fallback;
        }
        double value;
        try
        {
            value = element.getAsDouble();
        }
        catch (RuntimeException e)
        {
            if (e instanceof IllegalArgumentException argument)
            {
                throw argument;
            }
            throw new IllegalArgumentException(name + " must be a number", e);
        }
        if (!Double.isFinite(value) || value < min || value > max)
        {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max);
        }
        return value;
    }

    /**
     * Only a JSON boolean is accepted; the string "true" fails.
     */
    private static boolean optionalBoolean(JsonObject root, String name, boolean fallback)
    {
        JsonElement element = root.get(name);
        if (element == null || element.isJsonNull())
        {
            return fallback;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean())
        {
            throw new IllegalArgumentException(name + " must be true or false");
        }
        return element.getAsBoolean();
    }

    /**
     * A number is masked to 24 bits, so 0x12345678 becomes 0x345678. A string must be six hex
     * digits with an optional leading "#": "#ff8800" gives 0xFF8800 and "#fff" is rejected. Any
     * other JSON type falls through to the last throw.
     */
    private static int parseTint(JsonElement element, int fallback)
    {
        if (element == null || element.isJsonNull())
        {
            return fallback;
        }
        try
        {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber())
            {
                return element.getAsInt() & 0xFFFFFF;
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString())
            {
                String value = element.getAsString().trim();
                if (value.startsWith("#"))
                {
                    value = value.substring(1);
                }
                if (value.length() != 6)
                {
                    throw new IllegalArgumentException("tint must be #RRGGBB");
                }
                return Integer.parseInt(value, 16) & 0xFFFFFF;
            }
        }
        catch (RuntimeException e)
        {
            // This catch also catches the length error thrown above, so the caller sees the
            // general message, with the specific one as its cause.
            throw new IllegalArgumentException("tint must be a color integer or #RRGGBB", e);
        }
        throw new IllegalArgumentException("tint must be a color integer or #RRGGBB");
    }

    /**
     * A leading "#" marks a tag, which is parsed without the "#"; other entries are plain ids.
     * Entries are trimmed first, and duplicate ids collapse in the set.
     */
    private static SelectorSet selectors(JsonElement element,
        ResourceKey<? extends Registry<?>> registry, String name)
    {
        if (element == null || element.isJsonNull())
        {
            return SelectorSet.empty();
        }
        if (!element.isJsonArray())
        {
            throw new IllegalArgumentException(name + " must be an array");
        }
        Set<Identifier> ids = new LinkedHashSet<>();
        List<Identifier> tags = new ArrayList<>();
        for (JsonElement value : element.getAsJsonArray())
        {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            {
                throw new IllegalArgumentException(name + " must contain only identifiers or #tags");
            }
            String raw = value.getAsString().trim();
            boolean tag = raw.startsWith("#");
            Identifier id = Identifier.tryParse(tag ? raw.substring(1) : raw);
            if (id == null)
            {
                throw new IllegalArgumentException(name + " contains an invalid identifier: " + raw);
            }
            if (tag)
            {
                tags.add(id);
            }
            else
            {
                ids.add(id);
            }
        }
        return new SelectorSet(Set.copyOf(ids), List.copyOf(tags));
    }

    /**
     * With allowTags false, any "#" entry is rejected before parsing, so the substring branch
     * below only runs when tags are allowed.
     */
    private static Set<Identifier> identifierSet(JsonElement element, String name, boolean allowTags)
    {
        if (element == null || element.isJsonNull())
        {
            return Set.of();
        }
        if (!element.isJsonArray())
        {
            throw new IllegalArgumentException(name + " must be an array");
        }
        Set<Identifier> result = new LinkedHashSet<>();
        for (JsonElement value : element.getAsJsonArray())
        {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            {
                throw new IllegalArgumentException(name + " must contain only identifiers");
            }
            String raw = value.getAsString().trim();
            if (!allowTags && raw.startsWith("#"))
            {
                throw new IllegalArgumentException(name + " does not support tags");
            }
            Identifier id = Identifier.tryParse(raw.startsWith("#") ? raw.substring(1) : raw);
            if (id == null)
            {
                throw new IllegalArgumentException(name + " contains an invalid identifier: " + raw);
            }
            result.add(id);
        }
        return Set.copyOf(result);
    }

    private static List<TagKey<Biome>> biomeTags(List<Identifier> ids)
    {
        return ids.stream().map(id -> TagKey.create(Registries.BIOME, id)).toList();
    }

    private static List<TagKey<Block>> blockTags(List<Identifier> ids)
    {
        return ids.stream().map(id -> TagKey.create(Registries.BLOCK, id)).toList();
    }

    /**
     * Returns the smallest power of two not below value, for example 96 gives 128, and 1 for any
     * value of 1 or less.
     */
    private static int smallestPowerOfTwo(int value)
    {
        int result = 1;
        while (result < value)
        {
            result <<= 1;
        }
        return result;
    }

    /**
     * Removes the most recently inserted entry until the size fits, with one issue per removal.
     * Built-ins are inserted first and new pack ids are appended in sorted order, so definitions
     * later in identifier order are dropped first. For example, 70 birds lose their last 6.
     */
    private static <T> void trimDefinitions(LinkedHashMap<Identifier, T> definitions, int max,
        String label, List<LoadIssue> issues)
    {
        while (definitions.size() > max)
        {
            Identifier last = definitions.keySet().stream().reduce((first, second) -> second)
                .orElseThrow();
            definitions.remove(last);
            issues.add(new LoadIssue(Severity.ERROR, PACK_PATH, last.toString(),
                "Too many " + label + " definitions; maximum is " + max));
        }
    }

    /**
     * Returns the source pack of the first definition that uses the texture, checking birds before
     * flowers, or PACK_PATH if none does.
     */
    private static String sourceForTexture(Identifier texture, Map<Identifier, RawBird> birds,
        Map<Identifier, RawFlower> flowers)
    {
        for (RawBird bird : birds.values())
        {
            if (bird.textures().contains(texture))
            {
                return bird.sourcePackId;
            }
        }
        for (RawFlower flower : flowers.values())
        {
            if (flower.texture.equals(texture))
            {
                return flower.sourcePackId;
            }
        }
        return PACK_PATH;
    }

    /**
     * Falls back to the exception's simple class name when it has no useful message.
     */
    private static String message(Exception e)
    {
        String value = e.getMessage();
        return value == null || value.isBlank() ? e.getClass().getSimpleName() : value;
    }

    private static LoadIssue error(String packId, Identifier source, String message)
    {
        return new LoadIssue(Severity.ERROR, packId, source.toString(), message);
    }

    private static LoadIssue warning(String packId, Identifier source, String message)
    {
        return new LoadIssue(Severity.WARNING, packId, source.toString(), message);
    }

    public enum Severity
    {
        WARNING,
        ERROR
    }

    public enum HingedWingStyle
    {
        NONE,
        BROWN,
        BLACK
    }

    /**
     * birdCount and flowerCount count the pack's non-built-in definitions that survived trimming
     * and texture loading.
     */
    public record PackInfo(String packId, String namespace, String name, String description,
        String author, String version, int birdCount, int flowerCount)
    {
    }

    /**
     * source holds a resource or definition identifier, a texture identifier, or "atlas" for the
     * texture cap.
     */
    public record LoadIssue(Severity severity, String packId, String source, String message)
    {
    }

    public record BirdSpecies(
        Identifier id,
        double weight,
        double sizeMultiplier,
        boolean pingPong,
        HingedWingStyle hingedStyle,
        Conditions conditions,
        TextureAtlasSprite idleLeft,
        TextureAtlasSprite idleRight,
        TextureAtlasSprite checkingLeft,
        TextureAtlasSprite checkingRight,
        List<TextureAtlasSprite> flyingLeft,
        List<TextureAtlasSprite> flyingRight,
        String sourcePackId,
        boolean builtIn)
    {
        public TextureAtlasSprite idle(boolean right)
        {
            return right ? idleRight : idleLeft;
        }

        public TextureAtlasSprite checking(boolean right)
        {
            return right ? checkingRight : checkingLeft;
        }

        /**
         * With a single frame, returning early matters: the ping-pong period would be 0 and
         * floorMod would divide by zero. With 5 frames in ping-pong, the period is 8 and ticks 0
         * to 7 give frames 0,1,2,3,4,3,2,1. floorMod maps negative ticks into range, so -1 gives
         * frame 1. Loop mode cycles 0 to size-1.
         */
        public TextureAtlasSprite flying(boolean right, int animationTick)
        {
            List<TextureAtlasSprite> frames = right ? flyingRight : flyingLeft;
            if (frames.size() == 1)
            {
                return frames.getFirst();
            }

            int frame;
            if (pingPong)
            {
                // Plays forward then backward without repeating the end frames.
                int period = frames.size() * 2 - 2;
                int cursor = Math.floorMod(animationTick, period);
                frame = cursor < frames.size() ? cursor : period - cursor;
            }
            else
            {
                frame = Math.floorMod(animationTick, frames.size());
            }
            return frames.get(frame);
        }
    }

    public record FlowerVariant(
        Identifier id,
        double weight,
        double sizeMultiplier,
        int tint,
        Conditions conditions,
        TextureAtlasSprite sprite,
        String sourcePackId,
        boolean builtIn)
    {
    }

    /**
     * Built only by parseConditions, where an empty include set or tag list means any value.
     * matches is private, so callers go through the manager's query methods.
     */
    public record Conditions(
        Set<Identifier> dimensions,
        Set<Identifier> excludedDimensions,
        Set<Identifier> biomes,
        Set<Identifier> excludedBiomes,
        List<TagKey<Biome>> biomeTags,
        List<TagKey<Biome>> excludedBiomeTags,
        Set<Identifier> blocks,
        Set<Identifier> excludedBlocks,
        List<TagKey<Block>> blockTags,
        List<TagKey<Block>> excludedBlockTags,
        String weather,
        String time)
    {
        /**
         * Checks conditions in order and stops at the first failure: dimension, biome, support
         * block when one is given, weather, then time. A null level or position never matches.
         * Since && binds tighter than ||, each test reads as "includes are given and none match,
         * or an exclusion matches".
         */
        private boolean matches(ClientLevel level, BlockPos pos, BlockState supportBlock)
        {
            if (level == null || pos == null)
            {
                return false;
            }
            Identifier dimension = level.dimension().identifier();
            if (!dimensions.isEmpty() && !dimensions.contains(dimension) ||
                excludedDimensions.contains(dimension))
            {
                return false;
            }

            Holder<Biome> biome = level.getBiome(pos);
            // When the biome holder has no key, biomeId is null and only tags can match.
            Identifier biomeId = biome.unwrapKey().map(ResourceKey::identifier).orElse(null);
            if ((!biomes.isEmpty() || !biomeTags.isEmpty()) && !containsBiome(biome, biomeId, biomes, biomeTags) ||
                containsBiome(biome, biomeId, excludedBiomes, excludedBiomeTags))
            {
                return false;
            }

            if (supportBlock != null)
            {
                Identifier blockId = BuiltInRegistries.BLOCK.getKey(supportBlock.getBlock());
                if ((!blocks.isEmpty() || !blockTags.isEmpty()) &&
                    !containsBlock(supportBlock, blockId, blocks, blockTags) ||
                    containsBlock(supportBlock, blockId, excludedBlocks, excludedBlockTags))
                {
                    return false;
                }
            }

            // Levels above 0.05 count as active. clear needs both rain and thunder at or below it,
            // rain needs rain above it with no thunder, and thunder needs only thunder above it.
            float thunder = level.getThunderLevel(1.0F);
            float rain = level.getRainLevel(1.0F);
            if (weather.equals("clear") && (rain > 0.05F || thunder > 0.05F) ||
                weather.equals("rain") && (rain <= 0.05F || thunder > 0.05F) ||
                weather.equals("thunder") && thunder <= 0.05F)
            {
                return false;
            }

            // floorMod keeps the clock time within 0 to 23999. Day covers 0 to 12999 and 23000 to
            // 23999, so 12999 is day, 13000 is night and 23000 is day again.
            long dayTime = Math.floorMod(level.getOverworldClockTime(), 24000L);
            boolean day = dayTime < 13000L || dayTime >= 23000L;
            return !(time.equals("day") && !day) && !(time.equals("night") && day);
        }

        /**
         * Matches by exact id first, then by any tag on the holder.
         */
        private static boolean containsBiome(Holder<Biome> biome, Identifier id,
            Set<Identifier> ids, List<TagKey<Biome>> tags)
        {
            if (id != null && ids.contains(id))
            {
                return true;
            }
            for (TagKey<Biome> tag : tags)
            {
                if (biome.is(tag))
                {
                    return true;
                }
            }
            return false;
        }

        private static boolean containsBlock(BlockState state, Identifier id,
            Set<Identifier> ids, List<TagKey<Block>> tags)
        {
            if (id != null && ids.contains(id))
            {
                return true;
            }
            for (TagKey<Block> tag : tags)
            {
                if (state.is(tag))
                {
                    return true;
                }
            }
            return false;
        }
    }

    record RawBird(
        Identifier id,
        String sourcePackId,
        boolean builtIn,
        double weight,
        double sizeMultiplier,
        boolean pingPong,
        HingedWingStyle hingedStyle,
        Conditions conditions,
        Identifier idleLeft,
        Identifier idleRight,
        Identifier checkingLeft,
        Identifier checkingRight,
        List<Identifier> flyingLeft,
        List<Identifier> flyingRight)
    {
        /**
         * Deduplicates all frame identifiers, so a texture shared by two frames is requested and
         * checked once.
         */
        Set<Identifier> textures()
        {
            LinkedHashSet<Identifier> textures = new LinkedHashSet<>();
            textures.add(idleLeft);
            textures.add(idleRight);
            textures.add(checkingLeft);
            textures.add(checkingRight);
            textures.addAll(flyingLeft);
            textures.addAll(flyingRight);
            return Set.copyOf(textures);
        }
    }

    record RawFlower(
        Identifier id,
        String sourcePackId,
        boolean builtIn,
        double weight,
        double sizeMultiplier,
        int tint,
        Conditions conditions,
        Identifier texture)
    {
    }

    /**
     * ids and tags are the raw selector values; parseConditions turns tags into TagKeys for the
     * right registry.
     */
    private record SelectorSet(Set<Identifier> ids, List<Identifier> tags)
    {
        private static SelectorSet empty()
        {
            return new SelectorSet(Set.of(), List.of());
        }
    }

    private record MutablePackInfo(String packId, String namespace, String name, String description,
        String author, String version)
    {
    }

    private record PreparedContent(List<PackInfo> packs, List<LoadIssue> issues, List<RawBird> birds,
        List<RawFlower> flowers, PreparedAtlas atlas)
    {
    }

    /**
     * sprites covers definition textures only, while orderedSprites is never empty and feeds the
     * shared sprite set. availableTextures drives the removal step in prepare.
     */
    private record PreparedAtlas(SpriteLoader.Preparations preparations,
        Map<Identifier, TextureAtlasSprite> sprites, List<TextureAtlasSprite> orderedSprites,
        Set<Identifier> availableTextures)
    {
    }

    private record RuntimeState(List<PackInfo> packs, List<LoadIssue> issues, List<BirdSpecies> birds,
        List<FlowerVariant> flowers, int customBirdCount, int customFlowerCount)
    {
        private static RuntimeState empty()
        {
            return new RuntimeState(List.of(), List.of(), List.of(), List.of(), 0, 0);
        }
    }

    /**
     * Exposes all sprites of the last applied atlas, in atlas order, through the particle
     * SpriteSet interface. The volatile list is replaced whole on each rebind.
     */
    private static final class FixedSpriteSet implements SpriteSet
    {
        private volatile List<TextureAtlasSprite> sprites = List.of();

        private void rebind(List<TextureAtlasSprite> replacement)
        {
            sprites = List.copyOf(replacement);
        }

        @Override
        public TextureAtlasSprite get(int particleAge, int particleLifetime)
        {
            List<TextureAtlasSprite> current = requireLoaded();
            // Maps age across the list with integer division. With 5 sprites and a lifetime of 20,
            // age 10 gives 10 * 4 / 20 = 2 and age 20 gives the last index 4. Ages above the
            // lifetime go past the end.
            return current.get(particleAge * (current.size() - 1) / Math.max(1, particleLifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random)
        {
            List<TextureAtlasSprite> current = requireLoaded();
            return current.get(random.nextInt(current.size()));
        }

        @Override
        public TextureAtlasSprite first()
        {
            return requireLoaded().getFirst();
        }

        /**
         * Throws only before the first applyPrepared; after that buildAtlas guarantees at least
         * one sprite.
         */
        private List<TextureAtlasSprite> requireLoaded()
        {
            List<TextureAtlasSprite> current = sprites;
            if (current.isEmpty())
            {
                throw new IllegalStateException("Shine Pack sprites were requested before resource loading completed");
            }
            return current;
        }
    }

    private static final class BuiltInIds
    {
        /**
         * withDefaultNamespace puts this in the minecraft namespace; it is the block flowers use
         * when a definition has no "blocks" key.
         */
        private static final Identifier GRASS_BLOCK = Identifier.withDefaultNamespace("grass_block");
    }
}
