/*
 * A block that passes each server-side player stepping on it, together with the block's position,
 * to the arena manager's entry handler.
 */
package net.alrinix.crcore.arena.block;

import net.alrinix.crcore.arena.ArenaManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Stepping on it sends the player into their next gym arena. */
public final class ArenaEntryBlock extends Block {
    public ArenaEntryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Only the server runs the trigger, and only players count, so mobs and client-side
        // stepping never start an arena entry.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            ArenaManager.handleEntryTrigger(player, pos);
        }
        // The base block behaviour still runs for every entity, players included.
        super.stepOn(level, pos, state, entity);
    }
}
