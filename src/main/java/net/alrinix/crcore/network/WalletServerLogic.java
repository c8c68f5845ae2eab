/*
 * Carries out a client's wallet action on the server: deposits and withdrawals go through
 * WalletTransactions, a successful move is shown on the player's action bar, and a reply goes back
 * through WalletNet, either the history lists or a fresh balance snapshot.
 */
package net.alrinix.crcore.network;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.currency.WalletTransactions;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class WalletServerLogic {
    private WalletServerLogic() {}

    public static void handle(ServerPlayer player, WalletPayloads.WalletActionC2S pkt) {
        // Both counters stay 0 for SYNC_REQUEST and HISTORY_REQUEST, so no action-bar message is
        // shown for them.
        int moved = 0;
        int requested = 0;
        if (pkt.action() == WalletPayloads.Action.DEPOSIT_ALL) {
            moved = WalletTransactions.depositAll(player, pkt.currency());

            if (moved > 0) {
                long bal = WalletService.get(player, pkt.currency());
                sendActionbarMoney(player, pkt.currency(), true, moved, bal, 0);
            }
        } else if (pkt.action() == WalletPayloads.Action.WITHDRAW) {
            // A negative amount is clamped to 0; requested is kept so the message can tell a
            // partial withdrawal from a full one.
            requested = Math.max(0, pkt.amount());
            moved = WalletTransactions.withdraw(player, pkt.currency(), requested);

            if (moved > 0) {
                long bal = WalletService.get(player, pkt.currency());
                sendActionbarMoney(player, pkt.currency(), false, moved, bal, requested);
            }
        }

        // Si l'action est juste HISTORY_REQUEST, pas besoin d'envoyer un WalletSyncS2C.
        if (pkt.action() == WalletPayloads.Action.HISTORY_REQUEST) {
            // The history path makes sure the player's file exists before reading it, then returns
            // early.
            WalletHistoryStorage.ensurePlayerFile(player);
            WalletHistoryStorage.Data d = WalletHistoryStorage.read(player);
            WalletNet.sendToClient(player, new WalletPayloads.WalletHistoryS2C(d.payments, d.transfers));
            return;
        }

        // Reached for every other action, even when nothing moved, so the client's balances are
        // refreshed either way.
        sendSync(player);
    }

    private static void sendActionbarMoney(
            ServerPlayer player,
            CurrencyType type,
            boolean deposit,
            int amount,
            long newBalance,
            int requested
    ) {
        if (amount <= 0) return;

        ChatFormatting amountColor = deposit ? ChatFormatting.GREEN : ChatFormatting.RED;
        ChatFormatting currencyColor =
                (type == CurrencyType.REALMS) ? ChatFormatting.GOLD : ChatFormatting.DARK_PURPLE;

        Component currency = Component.translatable(
                (type == CurrencyType.REALMS)
                        ? "crcore.currency.realms"
                        : "crcore.currency.corrupted"
        ).withStyle(currencyColor);

        String arrow = deposit ? "▲ " : "▼ ";

        Component amountComp = Component.literal(arrow + amount)
                .withStyle(amountColor, ChatFormatting.BOLD);

        Component balanceComp = Component.literal(String.valueOf(newBalance))
                .withStyle(amountColor);

        String key;
        if (deposit) {
            key = "crcore.wallet.actionbar.deposit";
        } else {
            // A request of 100 that moves 40 picks withdraw_limited, while 40 of 40 picks
            // withdraw; every key gets the amount with its arrow, the currency name and the new
            // balance as arguments.
            boolean limited = (requested > 0) && (amount < requested);
            key = limited ? "crcore.wallet.actionbar.withdraw_limited" : "crcore.wallet.actionbar.withdraw";
        }

        Component msg = Component.translatable(key, amountComp, currency, balanceComp);

        // true => au-dessus de la hotbar
        player.displayClientMessage(msg, true);
    }

    /**
     * Both balances are read together so the client always gets a complete pair, not only the
     * currency that changed.
     */
    public static WalletPayloads.WalletSyncS2C makeSync(ServerPlayer player) {
        long realms = WalletService.get(player, CurrencyType.REALMS);
        long corrupted = WalletService.get(player, CurrencyType.CORRUPTED);
        return new WalletPayloads.WalletSyncS2C(realms, corrupted);
    }

    public static void sendSync(ServerPlayer player) {
        WalletNet.sendToClient(player, makeSync(player));
    }
}
