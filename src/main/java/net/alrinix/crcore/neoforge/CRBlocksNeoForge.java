/*
 * Declares the two arena blocks and their block items for NeoForge deferred registration under the
 * cobblemonrealms namespace. The blocks go into this class's register, while the matching items
 * are added to CRItemsNeoForge.ITEMS with the same ids. Both registers must therefore be fired for
 * the blocks to be both placeable and holdable.
 */
package net.alrinix.crcore.neoforge;

import java.util.function.Supplier;

import net.alrinix.crcore.arena.block.ArenaEntryBlock;
import net.alrinix.crcore.arena.block.ArenaExitBlock;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CRBlocksNeoForge {
    private CRBlocksNeoForge() {
    }

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("cobblemonrealms");

    /**
     * Green map colour with 3.5 hardness and blast resistance. The exit block differs only in its
     * red map colour and its class.
     */
    public static final Supplier<Block> ARENA_ENTRY_BLOCK = BLOCKS.register(
            "arena_entry_block",
            () -> new ArenaEntryBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(3.5F)
                    .sound(SoundType.METAL))
    );

    public static final Supplier<Block> ARENA_EXIT_BLOCK = BLOCKS.register(
            "arena_exit_block",
            () -> new ArenaExitBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(3.5F)
                    .sound(SoundType.METAL))
    );

    /**
     * The block is fetched inside the supplier, which runs only during registration, so the item
     * wraps the registered instance.
     */
    public static final Supplier<Item> ARENA_ENTRY_BLOCK_ITEM = CRItemsNeoForge.ITEMS.register(
            "arena_entry_block",
            () -> new BlockItem(ARENA_ENTRY_BLOCK.get(), new Item.Properties())
    );

    public static final Supplier<Item> ARENA_EXIT_BLOCK_ITEM = CRItemsNeoForge.ITEMS.register(
            "arena_exit_block",
            () -> new BlockItem(ARENA_EXIT_BLOCK.get(), new Item.Properties())
    );
}
