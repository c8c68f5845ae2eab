/*
 * Client-side wallet calls. Each send method wraps one user action in a payload and sends it to
 * the server through WalletNet. The two handle methods copy server replies into the static
 * WalletClientState.
 */
package net.alrinix.crcore.network;

import java.util.UUID;

import net.alrinix.crcore.client.wallet.WalletClientState;
import net.alrinix.crcore.currency.CurrencyType;

/**
 * Cliente: envía acciones al servidor y actualiza el estado local de la cartera.
 */
public final class WalletClientNet {
    private WalletClientNet() {
    }

    /**
     * Sync and history requests still fill the payload's currency and amount fields, here with
     * REALMS and 0.
     */
    public static void requestSync() {
        WalletNet.sendToServer(new WalletPayloads.WalletActionC2S(
                WalletPayloads.Action.SYNC_REQUEST,
                CurrencyType.REALMS,
                0
        ));
    }

    public static void depositAll(CurrencyType type) {
        WalletNet.sendToServer(new WalletPayloads.WalletActionC2S(
                WalletPayloads.Action.DEPOSIT_ALL,
                type,
                0
        ));
    }

    public static void withdraw(CurrencyType type, int amount) {
        WalletNet.sendToServer(new WalletPayloads.WalletActionC2S(
                WalletPayloads.Action.WITHDRAW,
                type,
                amount
        ));
    }

    /**
     * Replaces both cached balances at once with the server's values, without merging them.
     */
    public static void handleSync(WalletPayloads.WalletSyncS2C pkt) {
        WalletClientState.realmsBalance = pkt.realms();
        WalletClientState.corruptedBalance = pkt.corrupted();
    }

    /**
     * Confirma un pago enviando el destinatario y las cantidades seleccionadas.
     * Usa {@link WalletGuiActionPayload} con acción {@code PAY_CONFIRM}.
     */
    public static void pay(UUID targetUuid, long realms, long corrupted) {
        // Uses WalletGuiActionPayload rather than WalletActionC2S. PAY_CONFIRM is the case that
        // WalletGuiNet.onClientAction turns into a payment, after rejecting a null targetUuid.
        WalletNet.sendToServer(
                new WalletGuiActionPayload(
                        WalletGuiActionPayload.Action.PAY_CONFIRM,
                        targetUuid,
                        realms,
                        corrupted
                )
        );
    }

    public static void requestHistory() {
        WalletNet.sendToServer(new WalletPayloads.WalletActionC2S(
                WalletPayloads.Action.HISTORY_REQUEST,
                CurrencyType.REALMS,
                0
        ));
    }

    public static void handleHistory(WalletPayloads.WalletHistoryS2C pkt) {
        WalletClientState.setHistory(pkt.payments(), pkt.transfers());
    }
}
