/*
 * Tests /walletadmin show, set, add and take on an online and an offline player, and that a
 * non-operator, an unknown currency and a zero amount change nothing. Tom is the operator. Vic
 * logs out right after joining, so his balance is changed and read through the lookup that takes
 * the server instead of a player.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.network.WalletServerLogicTest.last;
import static net.alrinix.crcore.network.WalletServerLogicTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletPayloads.WalletSyncS2C;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WalletAdminCommandsTest {
    @Test
    void operatorsShowSetAddAndTakeBalancesOfOnlineAndOfflinePlayers() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer op = host.player("Tom");
        ServerPlayer uma = host.player("Uma");
        UUID vic = host.player("Vic").getUUID();
        host.run("Vic> @logout");
        host.run("op Tom");

        host.run("Tom> /walletadmin set Uma coins 40");
        host.run("Tom> /walletadmin add Uma corrupted 5");
        host.run("Tom> /walletadmin take Uma coins 15");
        // Setting 40 and taking 15 leaves 25 coins, and corrupted is a separate balance at 5.
        assertEquals("[CRCore] Uma now has 25 coins", said(op));
        // The online player is sent a sync payload with both balances, coins first.
        assertEquals(new WalletSyncS2C(25, 5), last(uma, WalletSyncS2C.class));
        host.run("Tom> /walletadmin take Uma corrupted 9");
        // Taking 9 from 5 corrupted leaves 0, not a negative balance.
        assertEquals(0, WalletService.get(uma, CurrencyType.CORRUPTED));

        // This runs from the console, with no player prefix, on the logged-out Vic.
        host.run("/walletadmin add Vic corrupted 3");
        host.run("Tom> /walletadmin show Vic");
        assertEquals("[CRCore] Wallet of Vic: 0 coins, 3 corrupted", said(op));
        assertEquals(3, WalletService.get(vic, host.server, CurrencyType.CORRUPTED));
    }

    @Test
    void otherPlayersAndUnknownCurrenciesAreRefused() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer wes = host.player("Wes");
        host.run("Wes> /walletadmin set Wes coins 99");
        // Wes is not an operator, so his set has no effect.
        assertEquals(0, WalletService.get(wes, CurrencyType.REALMS));
        host.run("/walletadmin add Wes gems 5");
        host.run("/walletadmin add Wes coins 0");
        // Neither an unknown currency name nor an amount of 0 changes the balance.
        assertEquals(0, WalletService.get(wes, CurrencyType.REALMS));
    }
}
