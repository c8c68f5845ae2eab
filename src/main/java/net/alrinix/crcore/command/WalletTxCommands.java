/*
 * Registers /wallettx, which moves currency between a player and their wallet and then reports the
 * result in chat. Deposit calls WalletTransactions.depositAll. Withdraw first clamps the requested
 * amount to int range and then calls WalletTransactions.withdraw. Both re-read the balance from
 * WalletService after the move, so the message shows the post-transaction value.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.currency.WalletTransactions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class WalletTxCommands {
    private WalletTxCommands() {}

    /**
     * The wallet chat panel's deposit and withdraw buttons target /wallettx, so those buttons only
     * work when this registration also runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("wallettx")
                        .then(Commands.literal("deposit")
                                .then(Commands.argument("currency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            String curRaw = StringArgumentType.getString(ctx, "currency");
                                            CurrencyType type = parseCurrency(curRaw);
                                            // An unknown currency word returns 0 before any
                                            // transaction, and no message is sent.
                                            if (type == null) return 0;

                                            // The balance is read after depositAll, so the message
                                            // pairs the moved count with the updated total.
                                            int moved = WalletTransactions.depositAll(p, type);
                                            long bal = WalletService.get(p, type);

                                            p.sendSystemMessage(Component.translatable(
                                                    "crcore.wallet.tx.deposit_done", moved, bal
                                            ));
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.literal("withdraw")
                                .then(Commands.argument("currency", StringArgumentType.word())
                                        .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                                    String curRaw = StringArgumentType.getString(ctx, "currency");
                                                    CurrencyType type = parseCurrency(curRaw);
                                                    if (type == null) return 0;

                                                    // The clamp keeps the cast from wrapping. For
                                                    // example, 5000000000 becomes 2147483647 instead of
                                                    // 705032704, which is what a plain int cast would
                                                    // give.
                                                    int amount = (int) Math.min(Integer.MAX_VALUE, LongArgumentType.getLong(ctx, "amount"));
                                                    int given = WalletTransactions.withdraw(p, type, amount);
                                                    long bal = WalletService.get(p, type);

                                                    p.sendSystemMessage(Component.translatable(
                                                            "crcore.wallet.tx.withdraw_done", given, bal
                                                    ));
                                                    return 1;
                                                })
                                        )
                                )
                        )
        );
    }

    /**
     * This uses the same case-insensitive word mapping as WalletCommands.parseCurrency. The panel
     * buttons there emit these words, so both methods must change together.
     */
    private static CurrencyType parseCurrency(String raw) {
        if (raw == null) return null;
        if (raw.equalsIgnoreCase("coins")) return CurrencyType.REALMS;
        if (raw.equalsIgnoreCase("corrupted")) return CurrencyType.CORRUPTED;
        return null;
    }
}
