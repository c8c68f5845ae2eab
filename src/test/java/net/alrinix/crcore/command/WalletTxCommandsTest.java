/*
 * Tests the `/wallettx` deposit and withdraw commands on a started test server. It checks the chat
 * confirmation read through `said`, the coin items left in the inventory and the stored wallet
 * balance.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.network.WalletServerLogicTest.item;
import static net.alrinix.crcore.network.WalletServerLogicTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class WalletTxCommandsTest {
    @Test
    void depositMovesEveryCoinItemOfThatCurrency() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Ray");
        Item corrupted = item("cobblemonrealms:corrupted_realms_coin");
        p.getInventory().add(new ItemStack(corrupted, 64));
        // The two stacks of the same currency add up to 64 + 6 = 70 coins, and both are deposited.
        p.getInventory().add(new ItemStack(corrupted, 6));
        // This REALMS coin stack is not touched by a CORRUPTED deposit, so the REALMS balance
        // stays 0.
        p.getInventory().add(new ItemStack(item("cobblemonrealms:realms_coin"), 5));
        host.run("Ray> /wallettx deposit corrupted");
        assertEquals("Deposited 70 coins. Wallet balance: 70", said(p));
        assertEquals(0, p.getInventory().countItem(corrupted));
        assertEquals(0, WalletService.get(p, CurrencyType.REALMS));
    }

    @Test
    void withdrawIsLimitedByBalanceAndByRoom() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Sue");
        Item coin = item("cobblemonrealms:realms_coin");
        WalletService.set(p, CurrencyType.REALMS, 100);
        // The request of 150 is above the balance of 100, so only 100 coins are paid out.
        host.run("Sue> /wallettx withdraw coins 150");
        assertEquals("Withdrew 100 coins. Wallet balance: 0", said(p));
        assertEquals(100, p.getInventory().countItem(coin));

        WalletService.set(p, CurrencyType.REALMS, 500);
        // Slots 2 to 35 are filled with redstone, leaving only the two slots that hold the 100
        // coins as 64 and 36. Only 64 - 36 = 28 more coins fit.
        for (int i = 2; i < 36; i++) p.getInventory().items.set(i, new ItemStack(Items.REDSTONE, 64));
        host.run("Sue> /wallettx withdraw coins 200");
        // The withdrawal is capped by the free room, so 28 coins move and the balance falls to 500
        // - 28 = 472.
        assertEquals("Withdrew 28 coins. Wallet balance: 472", said(p));
        assertEquals(128, p.getInventory().countItem(coin));
    }
}
