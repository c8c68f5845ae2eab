// Stand-in for Minecraft 1.21.1's FlowerPotBlock (a pot holding one plant block, or empty): only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class FlowerPotBlock extends Block {
    private static final Map<Block, FlowerPotBlock> POTTED_BY_CONTENT = new HashMap<>();
    private final Block potted;

    public FlowerPotBlock(Block potted, Properties properties) {
        super(properties);
        this.potted = potted;
        POTTED_BY_CONTENT.put(potted, this);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        FlowerPotBlock filled = stack.getItem() instanceof BlockItem b ? POTTED_BY_CONTENT.get(b.getBlock()) : null;
        if (potted != Blocks.AIR || filled == null || filled == this) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        level.setBlock(pos, filled.defaultBlockState(), 3);
        // The stack shrinks even for a creative player here, unlike Minecraft, where creative
        // players keep the item.
        stack.shrink(1);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (potted == Blocks.AIR) return InteractionResult.CONSUME;
        // The result of add is ignored, so with a full inventory the plant is lost; Minecraft
        // drops it at the player instead.
        player.getInventory().add(new ItemStack(potted));
        level.setBlock(pos, POTTED_BY_CONTENT.get(Blocks.AIR).defaultBlockState(), 3);
        return InteractionResult.SUCCESS;
    }
}
