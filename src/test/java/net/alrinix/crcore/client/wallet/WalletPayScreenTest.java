/*
 * Pays through the wallet pay screen on the client dist. The first case moves 25 of Alice's 100
 * coins to Bob. The second types 2.5, which must pay nothing rather than a larger whole amount,
 * leaving 100 and 0. The third picks Eve from the suggestion rows drawn over the amount box.
 */
package net.alrinix.crcore.client.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WalletPayScreenTest {
    @Test
    void payingOnTheScreenMovesCoinsToTheTarget() throws Exception {
        TestServer.client = true;
        Launcher host = TestServer.start();
        ServerPlayer alice = host.player("Alice"), bob = host.player("Bob");
        WalletService.set(alice, CurrencyType.REALMS, 100);
        host.run("Alice> /wallet pay Bob");
        payRealms(host, "25");
        assertEquals(75, WalletService.get(alice, CurrencyType.REALMS));
        assertEquals(25, WalletService.get(bob, CurrencyType.REALMS));
    }

    @Test
    void aDecimalAmountIsNotPaidAsALargerWholeOne() throws Exception {
        TestServer.client = true;
        Launcher host = TestServer.start();
        ServerPlayer alice = host.player("Alice"), carol = host.player("Carol");
        WalletService.set(alice, CurrencyType.REALMS, 100);
        host.run("Alice> /wallet pay Carol");
        payRealms(host, "2.5");
        host.run("close");
        assertEquals(100, WalletService.get(alice, CurrencyType.REALMS));
        assertEquals(0, WalletService.get(carol, CurrencyType.REALMS));
    }

    @Test
    void aSuggestionRowOverTheAmountFieldSelectsThatPlayer() throws Exception {
        TestServer.client = true;
        Launcher host = TestServer.start();
        ServerPlayer alice = host.player("Alice"), eve = host.player("Eve");
        // Logging in Bob, Carol and Dave fills the rows above Eve, so the test checks that a click
        // there selects her rather than focusing the box underneath.
        host.player("Bob");
        host.player("Carol");
        host.player("Dave");
        WalletService.set(alice, CurrencyType.REALMS, 100);
        host.run("Alice> /wallet");
        host.run("click Pay");
        host.run("click Eve"); // the fourth row, drawn over the Realms Coins box
        payRealms(host, "5");
        assertEquals(5, WalletService.get(eve, CurrencyType.REALMS));
    }

    // Types an amount into the Realms Coins box, then presses Next and Confirm in its place.
    private static void payRealms(Launcher host, String amount) {
        host.run("click 100 131"); // the Realms Coins box
        host.run("type " + amount);
        // Next and Confirm sit at the same screen spot, so one position is clicked twice: first to
        // move on, then to pay.
        host.run("click 330 195");
        host.run("click 330 195");
    }
}
