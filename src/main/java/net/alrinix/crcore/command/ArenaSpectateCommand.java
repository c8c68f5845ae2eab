/*
 * Registers the /arena_spectate command, which has three branches. With no argument, a player
 * source is passed to ArenaManager.openSpectateGui. With a player argument, an operator opens it
 * for that target. The leave literal asks ArenaManager.leaveSpectating to end the caller's
 * spectating. Each branch returns 1 on success and 0 after sending a failure message, and
 * Brigadier reports that number as the command result.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;

import net.alrinix.crcore.arena.ArenaManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class ArenaSpectateCommand {
    private ArenaSpectateCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("arena_spectate")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    Entity entity = context.getSource().getEntity();
                    // Console and command-block sources have no ServerPlayer entity, so they fall
                    // through to the "Players only." failure.
                    if (entity instanceof ServerPlayer player) {
                        ArenaManager.openSpectateGui(player);
                        return 1;
                    }
                    context.getSource().sendFailure(Component.literal("Players only."));
                    return 0;
                })
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> {
                            // This branch needs permission level 2 (operator) on top of the root's
                            // level 0. The GUI opens for the named target rather than the caller,
                            // so the branch also works from the console.
                            ServerPlayer player = EntityArgument.getPlayer(context, "target");
                            ArenaManager.openSpectateGui(player);
                            return 1;
                        }))
                .then(Commands.literal("leave").executes(context -> {
                    Entity entity = context.getSource().getEntity();
                    if (entity instanceof ServerPlayer player) {
                        // True is passed as the second argument. A false result means the player
                        // was not spectating, which is reported with the translatable
                        // not_spectating message.
                        if (!ArenaManager.leaveSpectating(player, true)) {
                            context.getSource().sendFailure(Component.translatable("message.cobblemonrealms.arena.spectate.not_spectating"));
                            return 0;
                        }
                        return 1;
                    }
                    context.getSource().sendFailure(Component.literal("Players only."));
                    return 0;
                })));
    }
}
