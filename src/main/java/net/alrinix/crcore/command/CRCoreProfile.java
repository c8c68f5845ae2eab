/*
 * Prints a four-line profile for a player to a command source. The lines are a bold header with
 * the player's name; the region, defeated/total trainers and level cap from ProgressionTracker;
 * the next trainer id; and the balances of the REALMS and CORRUPTED wallet currencies. If
 * ProgressionTracker reports the progress as unavailable, only a failure carrying its error text
 * is sent and none of the four lines appear.
 */
package net.alrinix.crcore.command;

import net.alrinix.crcore.arena.ArenaRoutingService;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.progression.ProgressionTracker;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shows a player's progression and wallet summary.
 */
public final class CRCoreProfile {
    private CRCoreProfile() {
    }

    /**
     * The source and the player can differ: output goes to whoever ran the command while data is
     * read for player. Returns 1 when the profile was printed and 0 when progress could not be
     * read.
     */
    public static int show(CommandSourceStack source, ServerPlayer player) {
        ProgressionTracker.PlayerProgress progress = ProgressionTracker.inspect(player);
        if (!progress.available()) {
            source.sendFailure(Component.literal("[CRCore] Unable to read RCT profile: " + progress.error()));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("[CRCore] Profile - " + player.getGameProfile().getName())
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
        source.sendSuccess(() -> Component.literal(
                        "Region: " + progress.region()
                                + " | Trainers: " + progress.defeated() + "/" + progress.total()
                                + " | Level Cap: " + progress.levelCap()
                ).withStyle(ChatFormatting.GRAY), false);

        // The routing lookup is skipped once progression is complete, and an empty Optional is
        // shown as "Unavailable".
        String next = progress.completed() ? "Complete" : ArenaRoutingService.resolveNextTrainerId(player).orElse("Unavailable");
        source.sendSuccess(() -> Component.literal("Next Trainer: " + next)
                .withStyle(ChatFormatting.GRAY), false);

        long rc = WalletService.get(player, CurrencyType.REALMS);
        long crc = WalletService.get(player, CurrencyType.CORRUPTED);
        source.sendSuccess(() -> Component.literal("Wallet: " + rc + " RC | " + crc + " Corrupted RC")
                .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }
}
