/*
 * Moves Realms and Corrupted coins from one online player to another on the server thread. pay
 * checks the caller and the target, reads all four balances and lets WalletPaymentChecks decide.
 * It then writes the new balances and a history entry for each side; if either step throws,
 * restoreBalances puts back the four balances read earlier. Only after that do both players get a
 * chat message and fresh wallet state. sendFailure turns any non-success Result into a chat
 * message for the sender.
 */
package net.alrinix.crcore.currency;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.alrinix.crcore.network.WalletGuiNet;
import net.alrinix.crcore.network.WalletServerLogic;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Server-only peer-to-peer wallet transfer for online players. */
public final class WalletPaymentService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private WalletPaymentService() {
    }

    public enum Result {
        SUCCESS,
        INVALID_SENDER,
        TARGET_OFFLINE,
        SELF_PAYMENT,
        INVALID_AMOUNT,
        BALANCE_CHANGED,
        INSUFFICIENT_FUNDS,
        TARGET_OVERFLOW,
        MUTATION_FAILED,
        WRONG_THREAD
    }

    /**
     * Passes no expected balances, so this overload never returns BALANCE_CHANGED.
     */
    public static Result pay(ServerPlayer sender, UUID targetId, long realmsAmount, long corruptedAmount) {
        return pay(sender, targetId, realmsAmount, corruptedAmount, null, null);
    }

    public static Result pay(
            ServerPlayer sender,
            UUID targetId,
            long realmsAmount,
            long corruptedAmount,
            Long expectedSenderRealms,
            Long expectedSenderCorrupted
    ) {
        if (sender == null || sender.server == null || targetId == null) {
            return Result.INVALID_SENDER;
        }

        MinecraftServer server = sender.server;
        // Balances are read and written in separate steps, so the whole payment must run on the
        // server thread; any other thread gets WRONG_THREAD.
        if (!server.isSameThread()) {
            LOGGER.error("[CRCore][Wallet] Refusing player payment outside the server thread sender={}", sender.getUUID());
            return Result.WRONG_THREAD;
        }
        // The sender must still be the exact object the player list holds for its UUID. An object
        // that is no longer in the list is rejected.
        ServerPlayer currentSender = server.getPlayerList().getPlayer(sender.getUUID());
        if (currentSender != sender) {
            return Result.INVALID_SENDER;
        }
        if (sender.getUUID().equals(targetId)) {
            return Result.SELF_PAYMENT;
        }

        ServerPlayer target = server.getPlayerList().getPlayer(targetId);
        if (target == null) {
            return Result.TARGET_OFFLINE;
        }

        // Balances are read once here. These same values feed validation, the new balances and any
        // rollback.
        long senderRealms = WalletService.get(sender, CurrencyType.REALMS);
        long senderCorrupted = WalletService.get(sender, CurrencyType.CORRUPTED);
        long targetRealms = WalletService.get(target, CurrencyType.REALMS);
        long targetCorrupted = WalletService.get(target, CurrencyType.CORRUPTED);
        WalletPaymentChecks.Validation validation = WalletPaymentChecks.validate(
                senderRealms,
                senderCorrupted,
                targetRealms,
                targetCorrupted,
                realmsAmount,
                corruptedAmount,
                expectedSenderRealms,
                expectedSenderCorrupted
        );
        // Only VALID maps to null. INVALID_BALANCE, a negative stored balance, has no Result of
        // its own and is reported as MUTATION_FAILED.
        Result rejected = switch (validation) {
            case VALID -> null;
            case INVALID_AMOUNT -> Result.INVALID_AMOUNT;
            case INVALID_BALANCE -> Result.MUTATION_FAILED;
            case BALANCE_CHANGED -> Result.BALANCE_CHANGED;
            case INSUFFICIENT_FUNDS -> Result.INSUFFICIENT_FUNDS;
            case TARGET_OVERFLOW -> Result.TARGET_OVERFLOW;
        };
        if (rejected != null) {
            return rejected;
        }

        try {
            // New balances are computed from the values read above, not applied as deltas. For
            // example, a sender with 100 Realms paying 30 is set to 70, and a target with 5 is set
            // to 35. Validation has already ruled out negative results and overflow.
            WalletService.set(sender, CurrencyType.REALMS, senderRealms - realmsAmount);
            WalletService.set(sender, CurrencyType.CORRUPTED, senderCorrupted - corruptedAmount);

            WalletService.set(target, CurrencyType.REALMS, targetRealms + realmsAmount);
            WalletService.set(target, CurrencyType.CORRUPTED, targetCorrupted + corruptedAmount);
        } catch (Throwable mutationFailure) {
            // Undoes any partial write by setting all four balances back, by UUID, to the values
            // read before.
            restoreBalances(server, sender.getUUID(), targetId, senderRealms, senderCorrupted, targetRealms, targetCorrupted);
            LOGGER.error("[CRCore][Wallet] Player payment failed and balances were rolled back sender={} target={}",
                    sender.getUUID(), targetId, mutationFailure);
            return Result.MUTATION_FAILED;
        }

        // Both history entries share one timestamp and the same amount lines.
        String stamp = WalletHistoryStorage.nowStamp();
        String senderName = sender.getGameProfile().getName();
        String targetName = target.getGameProfile().getName();

        // A zero amount yields null, which the history's joinLines skips, so a Realms-only payment
        // records a single amount line.
        String lineRealms = realmsAmount > 0L ? (realmsAmount + " Realms Coin") : null;
        String lineCorrupted = corruptedAmount > 0L ? (corruptedAmount + " Corrupted Coin") : null;
        try {
            WalletHistoryStorage.addPayment(sender, "Pay to " + targetName + " - " + stamp, lineRealms, lineCorrupted);
            WalletHistoryStorage.addPayment(target, "Received from " + senderName + " - " + stamp, lineRealms, lineCorrupted);
        } catch (Throwable historyFailure) {
            // A history failure also counts as a failed payment, so the balances go back to the
            // values read before.
            restoreBalances(server, sender.getUUID(), targetId, senderRealms, senderCorrupted, targetRealms, targetCorrupted);
            LOGGER.error("[CRCore][Wallet] Payment history update failed and balances were rolled back sender={} target={}",
                    sender.getUUID(), targetId, historyFailure);
            return Result.MUTATION_FAILED;
        }

        // Messages and syncs are sent only after both balances and history have succeeded.
        sender.sendSystemMessage(Component.translatable(
                "crcore.wallet.pay.done_sender", targetName, realmsAmount, corruptedAmount));
        target.sendSystemMessage(Component.translatable(
                "crcore.wallet.pay.done_target", senderName, realmsAmount, corruptedAmount));

        WalletGuiNet.sendState(sender);
        WalletGuiNet.sendState(target);
        WalletServerLogic.sendSync(sender);
        WalletServerLogic.sendSync(target);

        return Result.SUCCESS;
    }

    public static void sendFailure(ServerPlayer sender, Result result) {
        // Nothing is sent for null arguments or for SUCCESS. BALANCE_CHANGED shares the not-enough
        // message, and the internal failures share one generic message.
        if (sender == null || result == null || result == Result.SUCCESS) {
            return;
        }
        String key = switch (result) {
            case SUCCESS -> null;
            case TARGET_OFFLINE -> "crcore.wallet.pay.target_offline";
            case SELF_PAYMENT -> "crcore.wallet.pay.self";
            case INVALID_AMOUNT -> "crcore.wallet.pay.empty";
            case INSUFFICIENT_FUNDS, BALANCE_CHANGED -> "crcore.wallet.pay.not_enough";
            case INVALID_SENDER, TARGET_OVERFLOW, MUTATION_FAILED, WRONG_THREAD -> "crcore.wallet.pay.failed";
        };
        if (key != null) {
            sender.sendSystemMessage(Component.translatable(key));
        }
    }

    /**
     * Sets balances by UUID through the server rather than through player objects. A failure here
     * is only logged, and the caller still returns MUTATION_FAILED.
     */
    private static void restoreBalances(
            MinecraftServer server,
            UUID senderId,
            UUID targetId,
            long senderRealms,
            long senderCorrupted,
            long targetRealms,
            long targetCorrupted
    ) {
        try {
            WalletService.set(senderId, server, CurrencyType.REALMS, senderRealms);
            WalletService.set(senderId, server, CurrencyType.CORRUPTED, senderCorrupted);
            WalletService.set(targetId, server, CurrencyType.REALMS, targetRealms);
            WalletService.set(targetId, server, CurrencyType.CORRUPTED, targetCorrupted);
        } catch (Throwable rollbackFailure) {
            LOGGER.error("[CRCore][Wallet] Critical failure while restoring payment balances sender={} target={}",
                    senderId, targetId, rollbackFailure);
        }
    }
}
