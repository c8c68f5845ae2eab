/*
 * Tests the CobbleSafari entry-fee bridge to the wallet: the balance check, charging only when the
 * REALMS balance covers the fee, and refunds. Each change must push a wallet sync packet and add
 * an entry to the transfer history.
 */
package net.alrinix.crcore.compat;

import static net.alrinix.crcore.network.WalletServerLogicTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletPayloads.WalletSyncS2C;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CobbleSafariWalletFeeCompatTest {
    @Test
    void entryFeeIsChargedFromTheWalletOnlyWhenCoveredAndRefunded() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Bea");
        WalletService.set(p, CurrencyType.REALMS, 30);

        // A balance equal to the fee counts as enough.
        assertTrue(CobbleSafariWalletFeeCompat.hasEnough(p, 30));
        // 31 is more than the balance of 30, so the charge is refused and the balance below stays
        // 30.
        assertFalse(CobbleSafariWalletFeeCompat.tryCharge(p, 31));
        assertEquals(30, WalletService.get(p, CurrencyType.REALMS));
        assertTrue(CobbleSafariWalletFeeCompat.tryCharge(p, 25));
        // After paying 25 the balance is 30 - 25 = 5, which is below 6.
        assertFalse(CobbleSafariWalletFeeCompat.hasEnough(p, 6));
        // Charging sends a sync packet with the new REALMS balance of 5. CORRUPTED stays 0.
        assertEquals(new WalletSyncS2C(5, 0), last(p, WalletSyncS2C.class));

        CobbleSafariWalletFeeCompat.refund(p, 25);
        assertEquals(new WalletSyncS2C(30, 0), last(p, WalletSyncS2C.class));
        var transfers = WalletHistoryStorage.read(p).transfers;
        // History is newest first: the refund is at index 0 and the earlier payment at index 1.
        assertTrue(transfers.get(0).startsWith("CobbleSafari refund - ") && transfers.get(0).endsWith("\nRefunded: 25 Realms Coin"));
        assertTrue(transfers.get(1).endsWith("\nPaid: 25 Realms Coin"));
    }
}
