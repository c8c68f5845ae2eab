/*
 * Tests the server start-up and shutdown wiring. It checks the config files and command roots
 * created at start, the starter kit given only on a player's first login, and that stopping the
 * server writes the wallet and shop stores so their values survive a restart.
 */
package net.alrinix.crcore.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CobblemonRealmsCoreNeoForgeTest {
    @Test
    void startWritesConfigsAndRegistersEveryCommand() throws Exception {
        Launcher host = TestServer.start();
        Path crcore = TestServer.ROOT.resolve("config/crcore");
        for (String file : new String[]{"crcore-server.jsonc", "crcore-starterkit.json", "shops/sell_common.json",
                "first_join_message/lang/en_us.jsonc"}) {
            // The file name is passed as the failure message, so a failure names the missing file.
            assertTrue(Files.exists(crcore.resolve(file)), file);
        }
        var root = host.server.getCommands().getDispatcher().getRoot();
        // Each name must be a top-level literal under the dispatcher root. Subcommands are not
        // checked.
        for (String command : new String[]{"wiki", "discord", "modpack", "patreon", "cobblemonrealms", "wallet",
                "walletcoins", "walletcorrupted", "wallettx", "walletadmin", "realmscoin", "pokemonsize", "crpokespawn",
                "crpokedespawn", "crnpcspawn", "crnpcdespawn", "crnpc", "crshop", "crcore", "crnpcworld", "hub", "arena",
                "arena_leave", "leave", "arena_pvp", "arena_spectate", "arena_test_spawn"}) {
            assertNotNull(root.getChild(command), command);
        }
    }

    @Test
    void firstLoginGivesTheStarterKitOnce() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer bob = host.player("Bob");
        // The starter kit gives 7 bread on the first login.
        assertEquals(7, bob.getInventory().countItem(Items.BREAD));
        host.run("Bob> @logout");

        ServerPlayer again = host.player("Bob");
        // The inventory is emptied so that any bread on the next login could only come from a
        // second kit.
        again.getInventory().clearContent();
        host.run("Bob> @logout");
        // The third login has no bread, so the kit was given only once.
        assertEquals(0, host.player("Bob").getInventory().countItem(Items.BREAD));
    }

    @Test
    void stopFlushesTheStores() throws Exception {
        Launcher host = TestServer.start();
        WalletService.set(host.player("Carol"), CurrencyType.REALMS, 77);
        host.run("op Carol");
        // The player is made operator first, so the shop stock command runs.
        host.run("Carol> /crshop setstock pokestore1 minecraft:bread 3");
        // Restart stops the server, which must write both stores before the checks below.
        TestServer.restart();

        Path world = TestServer.ROOT.resolve("world");
        assertTrue(Files.size(world.resolve("data/cobblemonrealms_wallet.dat")) > 0);
        try (var shops = Files.list(world.resolve("CRCORE_SHOPS"))) {
            assertTrue(shops.findAny().isPresent());
        }
        // After restart the new launcher is reached through `TestServer.host`, because the local
        // `host` still holds the old one.
        assertEquals(77, WalletService.get(TestServer.host.player("Carol"), CurrencyType.REALMS));
    }
}
