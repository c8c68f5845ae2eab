/*
 * Gives Alice five kubejs realms coins and opens the convert screen through /realmscoin convert.
 * Pressing Convert must leave none of the old coins and five cobblemonrealms coins, one for one.
 */
package net.alrinix.crcore.client.realmscoin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RealmsCoinConvertScreenTest {
    @Test
    void theConvertButtonOfTheMenuScreenConvertsTheOldCoins() throws Exception {
        TestServer.client = true;
        Launcher host = TestServer.start();
        ServerPlayer alice = host.player("Alice");
        host.run("Alice> @hold kubejs:realms_coin 5");
        host.run("Alice> /realmscoin convert");
        // The command must have opened this screen on the client, or "click Convert" would land on
        // whatever screen is showing.
        assertInstanceOf(RealmsCoinConvertScreen.class, Minecraft.getInstance().screen);
        host.run("click Convert");
        assertEquals(0, alice.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse("kubejs:realms_coin"))));
        assertEquals(5, alice.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemonrealms:realms_coin"))));
    }
}
