// Stand-in for Minecraft 1.21.1's Items: the items this mod names or looks up by id, registered under minecraft:<id>.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = block(Blocks.AIR);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item BLACK_STAINED_GLASS = block(Blocks.BLACK_STAINED_GLASS);
    /**
     * A plain block item here, so it never places a wall torch on a side face as Minecraft's does.
     */
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item LEATHER = item("leather", 64);
    /**
     * A plain item here, without the armor slot and durability of Minecraft's boots.
     */
    public static final Item LEATHER_BOOTS = item("leather_boots", 1);
    public static final Item BREAD = item("bread", 64);
    public static final Item KELP = item("kelp", 64);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item REDSTONE = item("redstone", 64);
    public static final Item NETHERITE_INGOT = item("netherite_ingot", 64);
    public static final Item GHAST_TEAR = item("ghast_tear", 64);
    public static final Item SHULKER_SHELL = item("shulker_shell", 64);
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", 1);
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", 64);
    public static final Item NETHER_STAR = item("nether_star", 64);
    public static final Item DRAGON_BREATH = item("dragon_breath", 64);
    public static final Item BLACK_DYE = item("black_dye", 64);
    /**
     * A plain item here; Minecraft's goat horn plays its instrument when used.
     */
    public static final Item GOAT_HORN = item("goat_horn", 1);

    private Items() {
    }

    private static Item item(String id, int stackSize) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), new Item(new Item.Properties().stacksTo(stackSize)));
    }

    private static Item block(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }
}
