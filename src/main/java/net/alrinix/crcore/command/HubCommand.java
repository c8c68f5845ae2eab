/*
 * Registers /hub for any source at permission level 0. It refuses sources that are not players,
 * fails with a translated message while RealmsWorldToggle reports the feature off, and otherwise
 * hands the player to RealmsWorldManager.teleportHub and returns 1.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;

import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.alrinix.crcore.realmsworld.RealmsWorldToggle;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /hub : back to the Realms World spawn island. */
public final class HubCommand {
    private HubCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hub")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // Console and command blocks have no player entity and get the literal failure
                    // text, not a translated one.
                    if (!(source.getEntity() instanceof ServerPlayer player)) {
                        source.sendFailure(Component.literal("Players only."));
                        return 0;
                    }
                    // The toggle is checked on every run, so switching it changes the command's
                    // behaviour without registering it again.
                    if (!RealmsWorldToggle.isEnabled()) {
                        source.sendFailure(Component.translatable("crcore.hub.disabled"));
                        return 0;
                    }
                    RealmsWorldManager.teleportHub(player);
                    return 1;
                }));
    }
}
