/*
 * Moves an entry fee in the REALMS currency out of and back into a player's wallet. Each movement
 * is recorded in wallet history and followed by a client sync. tryCharge checks the balance
 * through hasEnough before subtracting, and refund adds the amount back the same way. Both treat a
 * zero or negative amount as a no-op, and feeComponent builds the translatable fee message shown
 * to players.
 */
package net.alrinix.crcore.compat;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletServerLogic;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * CRCore wallet bridge for cobblesafari's optional wallet entry fee.
 */
public final class CobbleSafariWalletFeeCompat {
    private CobbleSafariWalletFeeCompat() {}

    public static boolean shouldUseWalletFee(boolean feeEnabled) {
        return feeEnabled;
    }

    public static boolean hasEnough(ServerPlayer player, int requiredRealms) {
        if (requiredRealms <= 0) return true;
        return WalletService.get(player, CurrencyType.REALMS) >= requiredRealms;
    }

    public static boolean tryCharge(ServerPlayer player, int amountRealms) {
        if (amountRealms <= 0) return true;
        // The balance check comes first, so a failed charge changes nothing: with a balance of 40
        // and a fee of 50 this returns false and writes no history.
        if (!hasEnough(player, amountRealms)) return false;

        // The charge is applied by adding the negated amount.
        WalletService.add(player, CurrencyType.REALMS, -amountRealms);
        WalletHistoryStorage.addTransfer(
                player,
            "CobbleSafari entry - " + WalletHistoryStorage.nowStamp(),
            "Paid: " + amountRealms + " Realms Coin"
        );

        // Sync runs after both the wallet change and the history entry, so the client receives the
        // final state.
        WalletServerLogic.sendSync(player);
        return true;
    }

    public static void refund(ServerPlayer player, int amountRealms) {
        if (amountRealms <= 0) return;

        WalletService.add(player, CurrencyType.REALMS, amountRealms);
        WalletHistoryStorage.addTransfer(
                player,
                "CobbleSafari refund - " + WalletHistoryStorage.nowStamp(),
                "Refunded: " + amountRealms + " Realms Coin"
        );

        WalletServerLogic.sendSync(player);
    }

    public static MutableComponent feeComponent(int amountRealms) {
        return Component.translatable(
                "message.cobblemonrealms.cobblesafari.wallet_fee",
                amountRealms,
                Component.translatable("item.cobblemonrealms.realms_coin")
        );
    }
}
