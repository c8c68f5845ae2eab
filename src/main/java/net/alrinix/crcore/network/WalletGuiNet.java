/*
 * Server-side wallet screen flow. The open methods tell a player's client which screen to show and
 * then push that player's current balances. onClientAction reacts to the screen's buttons by
 * resending balances, reporting a cancel, or running a payment through WalletPaymentService.
 */
package net.alrinix.crcore.network;

import java.util.UUID;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletPaymentService;
import net.alrinix.crcore.currency.WalletService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Servidor: abre el dashboard/pantalla de pago y procesa acciones desde el cliente.
 */
public final class WalletGuiNet {
    private WalletGuiNet() {
    }

    /**
     * The dashboard has no recipient, so the target fields are false, null and an empty name.
     */
    public static void openDashboard(ServerPlayer player) {
        WalletNet.sendToClient(player, new WalletPayloads.WalletGuiOpenS2C(
                WalletPayloads.GuiScreenKind.DASHBOARD,
                false,
                null,
                ""
        ));
        sendState(player);
    }

    /**
     * The PAY screen carries the target's UUID and profile name, but the balances sent after it
     * are the sender's.
     */
    public static void openPay(ServerPlayer sender, ServerPlayer target) {
        WalletNet.sendToClient(sender, new WalletPayloads.WalletGuiOpenS2C(
                WalletPayloads.GuiScreenKind.PAY,
                true,
                target.getUUID(),
                target.getGameProfile().getName()
        ));
        sendState(sender);
    }

    /**
     * Reads both currencies from WalletService on each call, so every resend reflects the balances
     * at that moment.
     */
    public static void sendState(ServerPlayer player) {
        long r = WalletService.get(player, CurrencyType.REALMS);
        long c = WalletService.get(player, CurrencyType.CORRUPTED);
        WalletNet.sendToClient(player, new WalletPayloads.WalletGuiStateS2C(r, c));
    }

    public static void onClientAction(ServerPlayer sender, WalletGuiActionPayload payload) {
        if (payload == null) return;
        switch (payload.action()) {
            case PAY_CANCEL -> {
                sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.cancelled"));
                sendState(sender);
            }
            case REFRESH -> sendState(sender);
            case PAY_CONFIRM -> {
                UUID targetId = payload.targetUuid();
                if (targetId == null) {
                    sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.no_target"));
                    return;
                }
                WalletPaymentService.Result result = WalletPaymentService.pay(
                        sender,
                        targetId,
                        payload.realmsAmount(),
                        payload.corruptedAmount()
                );
                // The result goes to sendFailure on every confirm that reaches this point, and
                // unlike the other cases this one does not call sendState itself.
                WalletPaymentService.sendFailure(sender, result);
            }
        }
    }
}
