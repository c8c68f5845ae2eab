/*
 * Registers two top-level aliases, "arena_leave" and "leave", at permission level 0. Both run the
 * same handler, which follows the same order as "/arena leave": first leave an active arena, then
 * stop spectating, and fail if neither applies.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;

import net.alrinix.crcore.arena.ArenaManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ArenaLeaveCommand {
    private ArenaLeaveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("arena_leave")
            .requires(source -> source.hasPermission(0))
            .executes(context -> execute(context.getSource())));

        dispatcher.register(Commands.literal("leave")
            .requires(source -> source.hasPermission(0))
            .executes(context -> execute(context.getSource())));
    }

    /**
     * Returns 0 for non-player sources and when there is nothing to leave. Returns 1 when either
     * leave step succeeds.
     */
    private static int execute(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("Players only."));
            return 0;
        }

        if (ArenaManager.leaveArena(player)) {
            source.sendSuccess(() -> Component.translatable("message.cobblemonrealms.arena.exit.left"), false);
            return 1;
        }

        // Only tried after leaveArena returns false, so spectating is never ended for a player who
        // was in an arena.
        if (ArenaManager.leaveSpectating(player, true)) {
            source.sendSuccess(() -> Component.translatable("message.cobblemonrealms.arena.spectate.left"), false);
            return 1;
        }

        source.sendFailure(Component.translatable("message.cobblemonrealms.arena.exit.not_in_arena"));
        return 0;
    }
}
