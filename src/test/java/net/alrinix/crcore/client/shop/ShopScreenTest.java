/*
 * Buys from the pokestore1 shop through its screen with 100 realms coins in the wallet. Clicking
 * the first slot and then Confirm must charge its price of 3, leaving 97, and put one Poké Ball in
 * the inventory.
 */
package net.alrinix.crcore.client.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ShopScreenTest {
    @Test
    void clickingAnItemAndConfirmingBuysIt() throws Exception {
        TestServer.client = true;
        Launcher host = TestServer.start();
        ServerPlayer alice = host.player("Alice");
        WalletService.set(alice, CurrencyType.REALMS, 100);
        host.run("/crshop open Alice pokestore1");
        host.run("click 142 73"); // the first slot: a Poké Ball for 3
        host.run("click Confirm");
        assertEquals(97, WalletService.get(alice, CurrencyType.REALMS));
        assertEquals(1, alice.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:poke_ball"))));
    }
}
