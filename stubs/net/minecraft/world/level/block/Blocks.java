// Stand-in for Minecraft 1.21.1's Blocks: the blocks this mod names or looks up by id, registered under minecraft:<id>.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of()));
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of()));
    /**
     * Wheat here is a plain block carrying only an age 0–7 property, unlike Minecraft, where it is
     * a CropBlock that grows on random ticks.
     */
    public static final Block WHEAT = register("wheat", new Block(Properties.of().noCollission()) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.AGE_7);
        }
    }, BlockTags.CROPS);
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of()), BlockTags.DOORS);
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(AIR, Properties.of()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of()));
    public static final Block BLACK_STAINED_GLASS = register("black_stained_glass", new Block(Properties.of()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of()));
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission()));
    public static final Block ENDER_CHEST = register("ender_chest", new Block(Properties.of()));

    static {
        Object bootstrapItems = Items.AIR;
    }

    private Blocks() {
    }

    @SafeVarargs
    private static Block register(String id, Block block, TagKey<Block>... tags) {
        // Tags are bound here at registration, whereas Minecraft binds block tags from data pack
        // tag files when data loads.
        Registry.registerForHolder(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block).bindTags(List.of(tags));
        return block;
    }
}
