/*
 * Builds ShineContext values that describe blocks, fluids, block states, textures, particles,
 * items and entities for content rules. Each value is memoized in a static concurrent map, keyed
 * by the game object or by an id string. Registry ids and tag locations are turned into strings
 * only on the first lookup for a key, and later calls return the same instance. itemAndEntity
 * builds its combined contexts from the item and entity caches and stores them in a map of its
 * own. Entries are removed only by clearCaches, so tag lists computed earlier stay in place until
 * it runs.
 */
package com.quavolin.client.compat;

import com.quavolin.api.v2.ShineContext;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Registry-backed cache of contexts for content rules.
 */
public final class ShineContentContexts {
    /**
     * Keyed by Block, so every state of one block shares a single context.
     */
    private static final ConcurrentMap<Block, ShineContext> BLOCKS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Fluid, ShineContext> FLUIDS = new ConcurrentHashMap<>();
    /**
     * Keyed by the full BlockState because the fluid part differs between states of the same
     * block, for example a waterlogged and a dry state.
     */
    private static final ConcurrentMap<BlockState, ShineContext> BLOCK_STATES = new ConcurrentHashMap<>();
    /**
     * Keyed by the id string exactly as given, so spellings that differ produce separate entries.
     */
    private static final ConcurrentMap<String, ShineContext> TEXTURES = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, ShineContext> PARTICLES = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Item, ShineContext> ITEMS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<EntityType<?>, ShineContext> ENTITY_TYPES = new ConcurrentHashMap<>();
    /**
     * Keyed by item and entity type together through the ItemEntityKey record.
     */
    private static final ConcurrentMap<ItemEntityKey, ShineContext> ITEM_ENTITIES = new ConcurrentHashMap<>();

    private ShineContentContexts() {
    }

    /**
     * A null state returns EMPTY without caching. A block with no registry key gets "" as its id.
     */
    public static ShineContext block(BlockState state) {
        if (state == null) return ShineContext.EMPTY;
        return BLOCKS.computeIfAbsent(state.getBlock(), block -> {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            List<String> tags = BuiltInRegistries.BLOCK.wrapAsHolder(block).tags()
                    .map(tag -> tag.location().toString())
                    .toList();
            return ShineContext.builder()
                    .block(id == null ? "" : id.toString())
                    .blockTags(tags)
                    .build();
        });
    }

    public static ShineContext fluid(FluidState state) {
        // Returns EMPTY for an empty fluid state, and nothing is stored in FLUIDS in that case.
        if (state == null || state.isEmpty()) return ShineContext.EMPTY;
        return FLUIDS.computeIfAbsent(state.getType(), fluid -> {
            Identifier id = BuiltInRegistries.FLUID.getKey(fluid);
            List<String> tags = BuiltInRegistries.FLUID.wrapAsHolder(fluid).tags()
                    .map(tag -> tag.location().toString())
                    .toList();
            return ShineContext.builder()
                    .fluid(id == null ? "" : id.toString())
                    .fluidTags(tags)
                    .build();
        });
    }

    /**
     * Unlike block, this caches per state and fills in the fluid fields too. A state with no fluid
     * gets "" for the fluid id and an empty tag list.
     */
    public static ShineContext blockAndFluid(BlockState state) {
        if (state == null) return ShineContext.EMPTY;
        return BLOCK_STATES.computeIfAbsent(state, candidate -> {
            Identifier blockId = BuiltInRegistries.BLOCK.getKey(candidate.getBlock());
            List<String> blockTags = BuiltInRegistries.BLOCK.wrapAsHolder(candidate.getBlock()).tags()
                    .map(tag -> tag.location().toString())
                    .toList();
            FluidState fluidState = candidate.getFluidState();
            // Registry lookups are skipped entirely when the state holds no fluid.
            Identifier fluidId = fluidState.isEmpty() ? null : BuiltInRegistries.FLUID.getKey(fluidState.getType());
            List<String> fluidTags = fluidState.isEmpty()
                    ? List.<String>of()
                    : BuiltInRegistries.FLUID.wrapAsHolder(fluidState.getType()).tags()
                    .map(tag -> tag.location().toString())
                    .toList();
            return ShineContext.builder()
                    .block(blockId == null ? "" : blockId.toString())
                    .blockTags(blockTags)
                    .fluid(fluidId == null ? "" : fluidId.toString())
                    .fluidTags(fluidTags)
                    .build();
        });
    }

    /**
     * A null or blank id returns EMPTY and is not cached. Any other id is stored verbatim as the
     * texture.
     */
    public static ShineContext texture(String textureId) {
        if (textureId == null || textureId.isBlank()) return ShineContext.EMPTY;
        return TEXTURES.computeIfAbsent(textureId,
                id -> ShineContext.builder().texture(id).build());
    }

    /**
     * Follows the same rules as texture, but the id fills the particle type field.
     */
    public static ShineContext particle(String particleId) {
        if (particleId == null || particleId.isBlank()) return ShineContext.EMPTY;
        return PARTICLES.computeIfAbsent(particleId,
                id -> ShineContext.builder().particleType(id).build());
    }

    /**
     * Cached by Item, so the stack's count and other per-stack data have no effect on the context.
     */
    public static ShineContext item(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ShineContext.EMPTY;
        return ITEMS.computeIfAbsent(stack.getItem(), item -> {
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            List<String> tags = BuiltInRegistries.ITEM.wrapAsHolder(item).tags()
                    .map(tag -> tag.location().toString())
                    .toList();
            return ShineContext.builder()
                    .item(id == null ? "" : id.toString())
                    .itemTags(tags)
                    .build();
        });
    }

    /**
     * Cached by EntityType, so data belonging to an individual entity never reaches the context.
     */
    public static ShineContext entity(Entity entity) {
        if (entity == null) return ShineContext.EMPTY;
        return ENTITY_TYPES.computeIfAbsent(entity.getType(), type -> {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            List<String> tags = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type).tags()
                    .map(tag -> tag.location().toString())
                    .toList();
            return ShineContext.builder()
                    .entityType(id == null ? "" : id.toString())
                    .entityTags(tags)
                    .build();
        });
    }

    /**
     * Builds a combined item and entity context, cached per item and entity
     * type. Falls back to the entity context for an empty stack and to the
     * item context when there is no entity.
     */
    public static ShineContext itemAndEntity(ItemStack stack, Entity entity) {
        if (stack == null || stack.isEmpty()) return entity(entity);
        if (entity == null) return item(stack);
        // A new key is built on each call, and record equality makes the same item and entity type
        // hit the same entry.
        ItemEntityKey key = new ItemEntityKey(stack.getItem(), entity.getType());
        // The mapping function fills ITEMS and ENTITY_TYPES while ITEM_ENTITIES computes its
        // entry. Those are different maps, so this does not recursively update the map being
        // computed.
        return ITEM_ENTITIES.computeIfAbsent(key, ignored -> {
            ShineContext item = item(stack);
            ShineContext owner = entity(entity);
            return ShineContext.builder()
                    .item(item.item())
                    .itemTags(item.itemTags())
                    .entityType(owner.entityType())
                    .entityTags(owner.entityTags())
                    .build();
        });
    }

    /**
     * Clears each map on its own, not as one atomic step, so a lookup running at the same time can
     * refill one map while another is still being cleared.
     */
    static void clearCaches() {
        BLOCKS.clear();
        FLUIDS.clear();
        BLOCK_STATES.clear();
        TEXTURES.clear();
        PARTICLES.clear();
        ITEMS.clear();
        ENTITY_TYPES.clear();
        ITEM_ENTITIES.clear();
    }

    /**
     * Record equals and hashCode over both fields give ITEM_ENTITIES value-based lookups.
     */
    private record ItemEntityKey(Item item, EntityType<?> entityType) {
    }
}
