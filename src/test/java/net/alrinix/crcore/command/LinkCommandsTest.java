/*
 * Checks the link commands /wiki, /discord, /modpack, /patreon and /cobblemonrealms, which reply
 * with a block of chat lines in the language given as argument. run, taken from
 * WalletCommandsTest, runs a command as the player and returns the chat lines as strings.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.command.WalletCommandsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class LinkCommandsTest {
    @Test
    void linkCommandsSendTheirBlockInTheChosenLanguage() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Xia");
        assertEquals(List.of("Wiki Cobblemon Realms", "Guides, mécaniques et astuces du modpack", "", "Langue: FR",
                "  [Ouvrir le wiki]"), run(host, p, "/wiki Francais").subList(1, 6));
        // An argument such as deutsch gives the English block, while de below gives German.
        assertEquals("Language: EN", run(host, p, "/wiki deutsch").get(4));
        assertEquals(List.of("Cobblemon Realms Discord", "Neuigkeiten, Hilfe und Community", "", "  [Dem Discord beitreten]", ""),
                run(host, p, "/discord de").subList(1, 6));
        assertEquals("Descargas y actualizaciones", run(host, p, "/modpack esp").get(2));
        // With no argument the block is in English.
        assertEquals("Thank you for your support!", run(host, p, "/patreon").get(6));
    }

    @Test
    void cobblemonrealmsListsTheCommandsAndModVersions() throws Exception {
        Launcher host = TestServer.start();
        List<String> lines = run(host, host.player("Yan"), "/cobblemonrealms french");
        assertEquals(List.of("Cobblemon Realms Core", "Commandes disponibles", "", "• /wiki <langue> - Ouvrir le wiki"),
                lines.subList(1, 5));
        // The mod versions begin further down, with the CRCore line at index 9.
        assertEquals("CRCore 1.0.0  Cobblemon stand-in", lines.get(9));
    }
}
