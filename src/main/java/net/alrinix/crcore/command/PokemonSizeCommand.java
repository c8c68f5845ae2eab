/*
 * Registers /pokemonsize, which opens the Pokémon size shop through
 * PokemonSizeShopServerLogic.open. Without an argument, any player opens it for themselves. With a
 * target, a source at permission level 2 opens it for that player instead, and the console can do
 * this too.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;

import net.alrinix.crcore.shop.PokemonSizeShopServerLogic;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PokemonSizeCommand {
    private PokemonSizeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("pokemonsize")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    Entity entity = context.getSource().getEntity();
                    // Only the bare form needs a player sender, since it opens the shop for the
                    // sender.
                    if (entity instanceof ServerPlayer player) {
                        PokemonSizeShopServerLogic.open(player);
                        return 1;
                    }
                    context.getSource().sendFailure(Component.literal("Players only."));
                    return 0;
                })
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> {
                            // getPlayer throws a command syntax exception, which Brigadier reports
                            // to the source, when the selector matches no player or more than one.
                            ServerPlayer player = EntityArgument.getPlayer(context, "target");
                            PokemonSizeShopServerLogic.open(player);
                            return 1;
                        })));
    }
}
