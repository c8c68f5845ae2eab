/*
 * Tests the first-join welcome and the join message, which are sent only after the client reports
 * its language. `sendLanguage` plays the client's language payload for one player and returns the
 * chat it caused. The tests cover a first join in French, a repeat report, a later login and a
 * second unique player, whose counter number goes up.
 */
package net.alrinix.crcore.firstjoinmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.network.CRCorePayloads;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class FirstJoinMessageManagerTest {
    /**
     * Clears the player's chat, routes `sendToServer` as coming from this player by setting
     * `PacketDistributor.client`, then resets it to null so later packets are not sent as this
     * player. It returns the new lines joined by newlines.
     */
    static String sendLanguage(ServerPlayer player, String lang) {
        player.received.clear();
        PacketDistributor.client = player;
        PacketDistributor.sendToServer(new CRCorePayloads.ClientLangC2S(lang));
        PacketDistributor.client = null;
        return String.join("\n", player.received.stream().map(Component::getString).toList());
    }

    @Test
    void welcomeOnceTheLanguageIsKnownThenTheJoinMessage() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer gina = host.player("Gina");
        // Joining alone sends no welcome, because the language is not known yet.
        assertFalse(gina.received.stream().anyMatch(c -> c.getString().contains("Cobblemon Realms")));

        String first = sendLanguage(gina, "fr_ca");
        assertTrue(first.contains("Bienvenue sur"), first);
        // The welcome includes the player's name and the unique-player number 1 in yellow bold.
        assertTrue(first.contains("Gina") && first.contains("§e§l1§r"), first);
        // The counter is written to the world data file.
        assertTrue(Files.readString(TestServer.ROOT.resolve("world/data/unique_counter.json")).contains("1"));
        // A second language report in the same session sends nothing.
        assertEquals("", sendLanguage(gina, "en_us"));

        host.run("Gina> @logout");
        // After logging out and back in, the language report brings the join message instead of
        // the welcome.
        String later = sendLanguage(host.player("Gina"), "en_us");
        assertFalse(later.contains("Welcome to"), later);
        assertTrue(later.contains("TEAM ROCKET"), later);

        host.player("Hugo");
        // Hugo is the second unique player, so his welcome shows 2.
        assertTrue(sendLanguage(host.player("Hugo"), "en_us").contains("§e§l2§r"));
    }
}
