/*
 * Registers the level-2 /walletadmin tree, which reads and changes balances of the two currencies
 * through WalletService. Players are addressed by game profile, so the UUID overloads can reach
 * offline players too. show prints both balances for each matched profile. set, add and take share
 * one node shape built by opNode and all end in apply. apply maps the currency word, writes the
 * change, reads back the balance, resyncs the player if online and reports to the source.
 */
package net.alrinix.crcore.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletServerLogic;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * /walletadmin show <player>
 * /walletadmin set|add|take <player> <coins|corrupted> <amount>
 * Les joueurs hors ligne passent par les surcharges UUID de WalletService.
 */
public final class WalletAdminCommands {
    private WalletAdminCommands() {}

    private enum Op { SET, ADD, TAKE }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("walletadmin")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("show")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .executes(WalletAdminCommands::show)))
                        .then(opNode("set", Op.SET, 0))
                        .then(opNode("add", Op.ADD, 1))
                        .then(opNode("take", Op.TAKE, 1))
        );
    }

    /**
     * Builds player, then one-word currency, then long amount. The op value is captured in the
     * executes lambda, so apply knows which literal was typed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> opNode(String name, Op op, long min) {
        return Commands.literal(name)
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                        .then(Commands.argument("currency", StringArgumentType.word())
                                .then(Commands.argument("amount", LongArgumentType.longArg(min))
                                        .executes(ctx -> apply(ctx, op)))));
    }

    private static int show(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().getServer();
        // A profile argument can match several players, and each gets its own line. A name that
        // matches nobody makes getGameProfiles throw a command syntax exception instead.
        for (GameProfile profile : GameProfileArgument.getGameProfiles(ctx, "player")) {
            long r = WalletService.get(profile.getId(), server, CurrencyType.REALMS);
            long c = WalletService.get(profile.getId(), server, CurrencyType.CORRUPTED);
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[CRCore] Wallet of " + profile.getName() + ": " + r + " coins, " + c + " corrupted"), false);
        }
        // Returns 1 however many profiles were listed.
        return 1;
    }

    private static int apply(CommandContext<CommandSourceStack> ctx, Op op) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        // The currency is checked before the loop, so an unknown word leaves every wallet
        // unchanged.
        CurrencyType type = parseCurrency(StringArgumentType.getString(ctx, "currency"));
        if (type == null) {
            source.sendFailure(Component.literal("[CRCore] Unknown currency (coins|corrupted)."));
            return 0;
        }
        long amount = LongArgumentType.getLong(ctx, "amount");
        MinecraftServer server = source.getServer();

        int count = 0;
        for (GameProfile profile : GameProfileArgument.getGameProfiles(ctx, "player")) {
            switch (op) {
                case SET -> WalletService.set(profile.getId(), server, type, amount);
                case ADD -> WalletService.add(profile.getId(), server, type, amount);
                // take is an add of the negated amount. For example, take 50 calls add with -50,
                // and whether the balance may go below zero is left to WalletService.
                case TAKE -> WalletService.add(profile.getId(), server, type, -amount);
            }
            // The balance is read back after the write rather than computed here, so the message
            // shows what WalletService stored.
            long bal = WalletService.get(profile.getId(), server, type);

            // getPlayer returns null for players not currently connected, and those get no sync
            // packet.
            ServerPlayer online = server.getPlayerList().getPlayer(profile.getId());
            if (online != null) {
                WalletServerLogic.sendSync(online);
            }

            // The true flag also broadcasts the success to other operators, as vanilla admin
            // commands do.
            source.sendSuccess(() -> Component.literal("[CRCore] " + profile.getName() + " now has "
                    + bal + (type == CurrencyType.REALMS ? " coins" : " corrupted")), true);
            count++;
        }
        // Returns the number of profiles changed, so a selector matching three players yields 3.
        return count;
    }

    private static CurrencyType parseCurrency(String raw) {
        if (raw == null) return null;
        // Matching ignores case, and the word coins maps to REALMS.
        if (raw.equalsIgnoreCase("coins")) return CurrencyType.REALMS;
        if (raw.equalsIgnoreCase("corrupted")) return CurrencyType.CORRUPTED;
        return null;
    }
}
