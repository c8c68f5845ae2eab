/*
 * Tests that using a coin item while sneaking deposits the held stack into the wallet, with a chat
 * notice and a sync of both balances. A use without sneaking does nothing.
 */
package net.alrinix.crcore.item;

import static net.alrinix.crcore.network.WalletServerLogicTest.last;
import static net.alrinix.crcore.network.WalletServerLogicTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletPayloads.WalletSyncS2C;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RealmsCoinItemTest {
    @Test
    void sneakingUseDepositsTheHeldCoinStack() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Abe");
        host.run("Abe> @hold cobblemonrealms:realms_coin 12");
        host.run("Abe> @use");
        // Without sneaking the stack stays in hand and nothing is deposited.
        assertEquals(12, p.getMainHandItem().getCount());
        assertEquals(0, WalletService.get(p, CurrencyType.REALMS));

        host.run("Abe> @sneak on");
        host.run("Abe> @use");
        assertTrue(p.getMainHandItem().isEmpty());
        // Sneak-use moves the whole stack of 12 and empties the hand.
        assertEquals(12, WalletService.get(p, CurrencyType.REALMS));
        assertEquals("▲ 12 Realms Coins deposited into your wallet", said(p));

        host.run("Abe> @hold cobblemonrealms:corrupted_realms_coin 3");
        // Sneaking is still on from before, so this use deposits the corrupted coins too.
        host.run("Abe> @use");
        // The sync carries both balances: 12 REALMS and 3 CORRUPTED.
        assertEquals(new WalletSyncS2C(12, 3), last(p, WalletSyncS2C.class));
    }
}
