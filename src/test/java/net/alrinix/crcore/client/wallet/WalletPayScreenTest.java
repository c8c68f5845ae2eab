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
        host.run("click 100 131"); // the Realms Coins box
        host.run("type 25");
        host.run("click Next");
        host.run("click Confirm");
        assertEquals(75, WalletService.get(alice, CurrencyType.REALMS));
        assertEquals(25, WalletService.get(bob, CurrencyType.REALMS));
    }
}
