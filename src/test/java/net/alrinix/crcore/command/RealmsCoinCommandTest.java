/*
 * Checks the Realms Coin conversion. The convert payload leaves the coins alone unless the menu
 * from /realmscoin convert is open, and with it open every old kubejs coin becomes a new
 * cobblemonrealms coin one for one, after which the menu counts none and a further press is
 * refused.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.network.WalletServerLogicTest.c2s;
import static net.alrinix.crcore.network.WalletServerLogicTest.item;
import static net.alrinix.crcore.network.WalletServerLogicTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.network.CRCorePayloads.RealmsCoinConvertC2S;
import net.alrinix.crcore.realmscoin.RealmsCoinConvertMenu;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class RealmsCoinCommandTest {
    @Test
    void convertOpensTheMenuWhoseButtonSwapsOldCoinsOneForOne() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Zoe");
        p.getInventory().add(new ItemStack(item("kubejs:realms_coin"), 64));
        // 64 and 6 go in as separate stacks, 70 in all, so the count and conversion must cover
        // both stacks.
        p.getInventory().add(new ItemStack(item("kubejs:realms_coin"), 6));

        c2s(p, new RealmsCoinConvertC2S());
        // With no menu open yet, the payload leaves all 70 old coins in place.
        assertEquals(70, p.getInventory().countItem(item("kubejs:realms_coin")));

        host.run("Zoe> /realmscoin convert");
        var menu = assertInstanceOf(RealmsCoinConvertMenu.class, p.containerMenu);
        assertEquals(70, menu.getOldCount());
        c2s(p, new RealmsCoinConvertC2S());
        assertEquals("Converted 70 old Realms Coins into new ones.", said(p));
        assertEquals(0, p.getInventory().countItem(item("kubejs:realms_coin")));
        assertEquals(70, p.getInventory().countItem(item("cobblemonrealms:realms_coin")));
        // The open menu's count follows the inventory and drops to 0.
        assertEquals(0, menu.getOldCount());
        c2s(p, new RealmsCoinConvertC2S());
        assertEquals("You have no old Realms Coins to convert.", said(p));
    }
}
