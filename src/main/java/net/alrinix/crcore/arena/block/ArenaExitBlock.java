/*
 * A block that passes each server-side player stepping on it to the arena manager's exit handler;
 * unlike the entry block, it sends no position.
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

/** Stepping on it takes the player out of their arena (or stops spectating). */
public final class ArenaExitBlock extends Block {
    public ArenaExitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Client-side calls and non-player entities are filtered out, so the exit handler only
        // ever receives a ServerPlayer.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            ArenaManager.handleExitTrigger(player);
        }
        // The base behaviour still runs for every entity.
        super.stepOn(level, pos, state, entity);
    }
}
