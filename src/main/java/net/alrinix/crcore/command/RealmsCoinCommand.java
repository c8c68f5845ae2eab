/*
 * Registers /realmscoin convert, which opens RealmsCoinConvertMenu for the calling player under a
 * translated title.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;

import net.alrinix.crcore.realmscoin.RealmsCoinConvertMenu;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

/** /realmscoin convert : ouvre l'écran de conversion kubejs:realms_coin -> cobblemonrealms:realms_coin. */
public final class RealmsCoinCommand {
    private RealmsCoinCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Neither the root literal nor the convert node sets a permission requirement, so any
        // player can run it.
        dispatcher.register(
                Commands.literal("realmscoin")
                        .then(Commands.literal("convert")
                                .executes(ctx -> {
                                    // getPlayerOrException throws a command error for sources that
                                    // are not players, such as the console, so only players reach
                                    // openMenu.
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    // The provider builds the menu from the container id and the
                                    // player inventory that the server passes in; the third lambda
                                    // argument is not used.
                                    p.openMenu(new SimpleMenuProvider(
                                            (id, inv, player) -> new RealmsCoinConvertMenu(id, inv),
                                            Component.translatable("crcore.realmscoin.title")));
                                    return 1;
                                })
                        )
        );
    }
}
