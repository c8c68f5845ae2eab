/*
 * Builds the player-facing /wallet command tree plus the /walletcoins and /walletcorrupted
 * shortcuts on a Brigadier dispatcher, and renders chat panels with clickable buttons. Bare
 * /wallet and /wallet pay hand off to WalletGuiNet. Confirm, cancel and the pay-draft subcommands
 * forward a string id to ConfirmService or PayDraftService and return that service's result. The
 * per-currency chat panel reads the balance from WalletService. Its buttons run or pre-fill
 * commands under /wallet and /wallettx, so the currency words used here must match what
 * WalletTxCommands accepts.
 */
package net.alrinix.crcore.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletGuiNet;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class WalletCommands {

    private WalletCommands() {}

    /**
     * Every handler gets the player through getPlayerOrException, which fails the command with a
     * syntax error for non-player sources such as the console. Handlers that only display
     * something return 1 for success. Handlers that delegate pass the delegate's int straight back
     * as the command result, so a 0 from a service reads as failure.
     */
    public static void registerAll(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext context,
            Commands.CommandSelection env
    ) {
        // /wallet e todos os subcomandos
        dispatcher.register(
                literal("wallet")
                        .executes(ctx -> {
                            // The bare root opens the dashboard through the network layer
                            // (WalletGuiNet), not through the chat panels in this class.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            WalletGuiNet.openDashboard(p);
                            return 1;
                        })
                        .then(literal("coins").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            // The user-facing word "coins" means the REALMS currency, and
                            // "corrupted" means CORRUPTED. The same mapping appears in
                            // parseCurrency and in the button commands below.
                            sendCurrencyDashboard(p, CurrencyType.REALMS);
                            return 1;
                        }))
                        .then(literal("corrupted").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            sendCurrencyDashboard(p, CurrencyType.CORRUPTED);
                            return 1;
                        }))
                        .then(literal("pay")
                                .then(argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer sender = ctx.getSource().getPlayerOrException();
                                            // EntityArgument.player() accepts exactly one player,
                                            // and getPlayer fails the command if the selector
                                            // matches nobody. No amount is taken here: both
                                            // players are passed to openPay.
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");

                                            WalletGuiNet.openPay(sender, target);
                                            return 1;
                                        })
                                )
                        )
                        .then(literal("help").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            sendHelp(p);
                            return 1;
                        }))
                        .then(literal("confirm")
                                .then(argument("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            // StringArgumentType.word() only accepts an unquoted
                                            // token without spaces. An id containing spaces
                                            // therefore cannot reach ConfirmService.
                                            String id = StringArgumentType.getString(ctx, "id");
                                            return ConfirmService.confirm(p, id);
                                        })
                                )
                        )
                        .then(literal("cancel")
                                .then(argument("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            String id = StringArgumentType.getString(ctx, "id");
                                            return ConfirmService.cancel(p, id);
                                        })
                                )
                        )
                        .then(literal("payadd")
                                .then(argument("id", StringArgumentType.word())
                                        .then(argument("currency", StringArgumentType.word())
                                                .then(argument("delta", LongArgumentType.longArg(Long.MIN_VALUE, 999_999_999))
                                                        .executes(ctx -> {
                                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                                            String id = StringArgumentType.getString(ctx, "id");
                                                            CurrencyType type = parseCurrency(StringArgumentType.getString(ctx, "currency"));
                                                            long delta = LongArgumentType.getLong(ctx, "delta");
                                                            // An unrecognised currency word returns 0 before
                                                            // PayDraftService is called, so no draft is touched
                                                            // and the player gets no message from this class.
                                                            if (type == null) {
                                                                return 0;
                                                            }
                                                            return PayDraftService.add(p, id, type, delta);
                                                        })
                                                )
                                        )
                                )
                        )
                        .then(literal("payall")
                                .then(argument("id", StringArgumentType.word())
                                        .then(argument("currency", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                                    String id = StringArgumentType.getString(ctx, "id");
                                                    CurrencyType type = parseCurrency(StringArgumentType.getString(ctx, "currency"));
                                                    // The same guard as in payadd: for example, "/wallet
                                                    // payall x1 gold" yields null from parseCurrency and
                                                    // ends here with result 0.
                                                    if (type == null) {
                                                        return 0;
                                                    }
                                                    return PayDraftService.all(p, id, type);
                                                })
                                        )
                                )
                        )
                        .then(literal("payconfirm")
                                .then(argument("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            String id = StringArgumentType.getString(ctx, "id");
                                            // Finalising or discarding a draft needs only its id.
                                            // The currency and amount were gathered by the earlier
                                            // payadd or payall calls under the same id.
                                            return PayDraftService.confirm(p, id);
                                        })
                                )
                        )
                        .then(literal("paycancel")
                                .then(argument("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            String id = StringArgumentType.getString(ctx, "id");
                                            return PayDraftService.cancel(p, id);
                                        })
                                )
                        )
        );

        // Atalhos: /walletcoins /walletcorrupted
        dispatcher.register(
                literal("walletcoins").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    sendCurrencyDashboard(p, CurrencyType.REALMS);
                    return 1;
                })
        );
        dispatcher.register(
                literal("walletcorrupted").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    sendCurrencyDashboard(p, CurrencyType.CORRUPTED);
                    return 1;
                })
        );
    }

    /**
     * Matches ignore case: "Coins" and "COINS" give REALMS, while "gold" gives null. Callers treat
     * null as "return 0". A Brigadier word argument is never null, so the null check only matters
     * for direct calls.
     */
    private static CurrencyType parseCurrency(String raw) {
        if (raw == null) {
            return null;
        }
        // aceita coins/corrupted
        if (raw.equalsIgnoreCase("coins")) {
            return CurrencyType.REALMS;
        }
        if (raw.equalsIgnoreCase("corrupted")) {
            return CurrencyType.CORRUPTED;
        }
        return null;
    }

    // ================== GUI Chat ==================

    private static void sendDashboard(ServerPlayer p) {
        long r = WalletService.get(p, CurrencyType.REALMS);
        long c = WalletService.get(p, CurrencyType.CORRUPTED);

        p.sendSystemMessage(Component.empty());
        p.sendSystemMessage(Component.translatable("crcore.wallet.dashboard.title")
                .withStyle(s -> s.withBold(true)));

        p.sendSystemMessage(Component.translatable("crcore.wallet.dashboard.line.realms", r));
        p.sendSystemMessage(Component.translatable("crcore.wallet.dashboard.line.corrupted", c));

        p.sendSystemMessage(Component.empty());
        p.sendSystemMessage(Component.translatable("crcore.wallet.dashboard.actions"));

        // Ações (1 clique)
        p.sendSystemMessage(Component.literal("§f[Coins]")
                .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/wallet coins"))));

        p.sendSystemMessage(Component.literal("§f[Corrupted]")
                .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/wallet corrupted"))));

        p.sendSystemMessage(Component.literal("§f[Pay]")
                .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/wallet pay "))));

        p.sendSystemMessage(Component.literal("§f[?]")
                .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/wallet help"))));

        p.sendSystemMessage(Component.empty());
    }

    /**
     * The balance is read once up front, and every line that follows is a separate system message.
     * Empty components pad the panel above and below so it stands apart in chat.
     */
    private static void sendCurrencyDashboard(ServerPlayer p, CurrencyType type) {
        long bal = WalletService.get(p, type);

        p.sendSystemMessage(Component.empty());
        p.sendSystemMessage(Component.translatable("crcore.wallet.currency.title")
                .withStyle(s -> s.withBold(true)));

        // Any type other than REALMS gets the corrupted label here. The same two-way split decides
        // the currency word in the deposit and withdraw buttons.
        p.sendSystemMessage(Component.translatable(type == CurrencyType.REALMS
                ? "crcore.wallet.currency.realms"
                : "crcore.wallet.currency.corrupted"));

        // The balance is passed as an argument to the translation key, filling its placeholder in
        // the language file.
        p.sendSystemMessage(Component.translatable("crcore.wallet.currency.balance", bal));

        p.sendSystemMessage(Component.empty());
        p.sendSystemMessage(Component.translatable("crcore.wallet.currency.actions"));

        // Depositar
        p.sendSystemMessage(Component.literal("§f[Deposit All]")
                .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/wallettx deposit " + (type == CurrencyType.REALMS ? "coins" : "corrupted")))));

        // Sacar (sugere)
        p.sendSystemMessage(Component.literal("§f[Withdraw]")
                .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/wallettx withdraw " + (type == CurrencyType.REALMS ? "coins" : "corrupted") + " "))));

        // Pagar
        p.sendSystemMessage(Component.literal("§f[Pay]")
                .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/wallet pay "))));

        // Voltar
        p.sendSystemMessage(Component.literal("§f[Back]")
                .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/wallet"))));

        p.sendSystemMessage(Component.empty());
    }

    /**
     * All help text comes from translation keys, so editing the help wording means editing the
     * language files, not this method.
     */
    private static void sendHelp(ServerPlayer p) {
        p.sendSystemMessage(Component.empty());
        p.sendSystemMessage(Component.translatable("crcore.wallet.help.title")
                .withStyle(s -> s.withBold(true)));

        p.sendSystemMessage(Component.translatable("crcore.wallet.help.line1"));
        p.sendSystemMessage(Component.translatable("crcore.wallet.help.line2"));

        p.sendSystemMessage(Component.empty());
    }
}
