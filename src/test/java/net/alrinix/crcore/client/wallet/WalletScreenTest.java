/*
 * Drives the main wallet screen, with one client-dist boot shared by both tests. One +10 click
 * then Withdraw must take 10 of 100 realms coins out of the wallet as 10 coin items in the
 * inventory. A click at 231,160, on the left edge of the drawn Pay button, must open the pay
 * screen.
 */
package net.alrinix.crcore.client.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.neoforge.CRItemsNeoForge;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WalletScreenTest {
    static Launcher host;
    static ServerPlayer alice;

    /**
     * Runs once for the class; both tests reuse the same Alice, so the withdraw test sets the
     * balance itself.
     */
    @BeforeAll
    static void boot() throws Exception {
        TestServer.client = true;
        host = TestServer.start();
        alice = host.player("Alice");
    }

    @Test
    void withdrawOnTheScreenMovesCoinsIntoTheInventory() {
        WalletService.set(alice, CurrencyType.REALMS, 100);
        host.run("Alice> /wallet");
        host.run("click +10");
        host.run("click Withdraw");
        assertEquals(90, WalletService.get(alice, CurrencyType.REALMS));
        assertEquals(10, alice.getInventory().countItem(CRItemsNeoForge.REALMS_COIN.get()));
    }

    @Test
    void aClickOnTheLeftOfTheDrawnPayButtonOpensThePayScreen() {
        host.run("Alice> /wallet");
        host.run("click 231 160");
        assertInstanceOf(WalletPayScreen.class, Minecraft.getInstance().screen);
    }
}
