/*
 * Registers the operator-only /arena_test_spawn command, which takes a trainer id and an optional
 * block position and sends both forms into spawnAt. spawnAt requires a player source and falls
 * back to that player's own block position when no position was given. It delegates the spawn to
 * ArenaManager.debugSpawnTrainer and turns the boolean result into a success or failure message.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.alrinix.crcore.arena.ArenaManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ArenaTestSpawnCommand {
    private ArenaTestSpawnCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // StringArgumentType.word() accepts a single unquoted token, so ids with spaces cannot be
        // typed. getLoadedBlockPos rejects positions in unloaded chunks before spawnAt ever runs.
        dispatcher.register(Commands.literal("arena_test_spawn")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("trainerId", StringArgumentType.word())
                        .executes(context -> spawnAt(context.getSource(), StringArgumentType.getString(context, "trainerId"), null))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> spawnAt(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "trainerId"),
                                        BlockPosArgument.getLoadedBlockPos(context, "pos")
                                )))));
    }

    private static int spawnAt(CommandSourceStack source, String trainerId, BlockPos pos) {
        // The source must be a player even when an explicit position is given, because the player
        // itself is passed to debugSpawnTrainer.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("Players only."));
            return 0;
        }

        // A null pos means the short form was used. For example, a player standing at 10.7, 64,
        // -3.2 spawns the trainer at block 10, 64, -4, since blockPosition floors each coordinate.
        BlockPos targetPos = pos != null ? pos : player.blockPosition();
        boolean success = ArenaManager.debugSpawnTrainer(player, trainerId, targetPos);
        if (!success) {
            source.sendFailure(Component.literal("[CRCore] Debug spawn failed for " + trainerId + " at " + targetPos.toShortString()));
            return 0;
        }

        // The false flag keeps the success message from being broadcast to other operators, and
        // toShortString renders the position as "x, y, z".
        source.sendSuccess(() -> Component.literal("[CRCore] Debug spawned " + trainerId + " at " + targetPos.toShortString()), false);
        return 1;
    }
}
