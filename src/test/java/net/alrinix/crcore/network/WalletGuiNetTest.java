/*
 * Checks the wallet GUI's pay-confirm action end to end, from encoding the client payload to
 * balances, chat lines, sync packets and stored history. It borrows the c2s, said and last helpers
 * from WalletServerLogicTest, and pay wraps c2s with a PAY_CONFIRM payload.
 */
package net.alrinix.crcore.network;

import static net.alrinix.crcore.network.WalletServerLogicTest.c2s;
import static net.alrinix.crcore.network.WalletServerLogicTest.last;
import static net.alrinix.crcore.network.WalletServerLogicTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletGuiActionPayload.Action;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WalletGuiNetTest {
    /**
     * Sends the payment through the payload's codec and server handler, as a real client packet
     * would arrive; it does not call WalletService directly.
     */
    static void pay(ServerPlayer from, UUID to, long realms, long corrupted) {
        c2s(from, new WalletGuiActionPayload(Action.PAY_CONFIRM, to, realms, corrupted));
    }

    @Test
    void payConfirmMovesBothCurrenciesAndRecordsHistory() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer eve = host.player("Eve");
        ServerPlayer fay = host.player("Fay");
        WalletService.set(eve, CurrencyType.REALMS, 50);
        WalletService.set(eve, CurrencyType.CORRUPTED, 4);

        // Eve starts with 50 Realms and 4 Corrupted, so paying 20 and 3 leaves her 30 and 1, and
        // Fay gets 20 and 3.
        pay(eve, fay.getUUID(), 20, 3);
        assertEquals(30, WalletService.get(eve, CurrencyType.REALMS));
        assertEquals(1, WalletService.get(eve, CurrencyType.CORRUPTED));
        assertEquals(20, WalletService.get(fay, CurrencyType.REALMS));
        assertEquals(3, WalletService.get(fay, CurrencyType.CORRUPTED));
        assertEquals("You paid Fay: 20 Realms Coins and 3 Corrupted Coins.", said(eve));
        assertEquals("Eve paid you 20 Realms Coins and 3 Corrupted Coins.", said(fay));
        // The payee receives a WalletSyncS2C with her new balances, while the payer receives a
        // WalletGuiStateS2C with his.
        assertEquals(new WalletPayloads.WalletSyncS2C(20, 3), last(fay, WalletPayloads.WalletSyncS2C.class));
        assertEquals(new WalletPayloads.WalletGuiStateS2C(30, 1), last(eve, WalletPayloads.WalletGuiStateS2C.class));
        // Each history entry starts with a label before " - "; only that label is compared, so the
        // rest of the entry is not checked.
        assertEquals("Received from Eve", WalletHistoryStorage.read(fay).payments.getFirst().split(" - ")[0]);
        assertEquals("Pay to Fay", WalletHistoryStorage.read(eve).payments.getFirst().split(" - ")[0]);
    }

    @Test
    void paymentsAreRefusedForSelfOfflineEmptyAndShortBalances() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer gus = host.player("Gus");
        ServerPlayer hal = host.player("Hal");
        WalletService.set(gus, CurrencyType.REALMS, 10);

        // Each refusal below is read from Gus's latest chat line; the order of checks matters
        // because each call must fail for exactly one reason.
        pay(gus, gus.getUUID(), 5, 0);
        assertEquals("You can't pay yourself.", said(gus));
        pay(gus, hal.getUUID(), 0, 0);
        assertEquals("Choose an amount to pay first.", said(gus));
        // 11 is one more than the 10 Realms Gus holds, so this is refused.
        pay(gus, hal.getUUID(), 11, 0);
        assertEquals("You don't have enough coins in your wallet.", said(gus));
        // The Realms part fits, but Gus holds no Corrupted coins, so asking for 1 is refused too.
        pay(gus, hal.getUUID(), 5, 1);
        assertEquals("You don't have enough coins in your wallet.", said(gus));
        // A null target is sent through the raw payload, since pay takes a UUID.
        c2s(gus, new WalletGuiActionPayload(Action.PAY_CONFIRM, null, 5, 0));
        assertEquals("Choose a player to pay.", said(gus));
        // Hal logs out, so the payment after this is refused as offline.
        host.run("Hal> @logout");
        pay(gus, hal.getUUID(), 5, 0);
        assertEquals("That player is offline.", said(gus));

        // None of the refused payments moved coins: Gus keeps all 10 and Hal, read by UUID from
        // the server while offline, still has 0.
        assertEquals(10, WalletService.get(gus, CurrencyType.REALMS));
        assertEquals(0, WalletService.get(hal.getUUID(), host.server, CurrencyType.REALMS));
    }
}
