// Stand-in for Minecraft 1.21.1's BlockStateParser: only the members this mod calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

// Parses "ns:id[prop=value,...]" against the given block lookup.
public final class BlockStateParser {
    private BlockStateParser() {}

    /**
     * allowNbt is ignored and no trailing {...} data is read, while Minecraft parses block entity
     * data when it is allowed.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        int bracket = input.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(bracket < 0 ? input : input.substring(0, bracket));
        if (id == null) throw error("Invalid ID: " + input);
        BlockState state = blocks.get(ResourceKey.create(Registries.BLOCK, id)).orElseThrow(() -> error("Unknown block type '" + id + "'")).value().defaultBlockState();
        if (bracket < 0) return new BlockResult(state);
        if (!input.endsWith("]")) throw error("Expected closing ] for block state properties");
        String body = input.substring(bracket + 1, input.length() - 1).trim();
        for (String assignment : body.isEmpty() ? new String[0] : body.split(",")) {
            String[] kv = assignment.split("=", 2);
            Property<?> property = state.getBlock().getStateDefinition().getProperty(kv[0].trim());
            if (property == null) throw error("Block " + id + " does not have property '" + kv[0].trim() + "'");
            if (kv.length < 2) throw error("Expected value for property '" + kv[0].trim() + "' on block " + id);
            // A repeated property keeps its last value here, while Minecraft rejects it.
            state = with(state, property, kv[1].trim(), id);
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value, ResourceLocation id) throws CommandSyntaxException {
        T v = property.getValue(value).orElseThrow(() -> error("Block " + id + " does not accept '" + value + "' for " + property.getName() + " property"));
        return state.setValue(property, v);
    }

    private static CommandSyntaxException error(String message) { return new SimpleCommandExceptionType(Component.literal(message)).create(); }

    public record BlockResult(BlockState blockState) {}
}
