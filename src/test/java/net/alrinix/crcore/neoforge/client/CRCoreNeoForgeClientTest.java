/*
 * Tests the client-side chat hook: a received player chat line is rewritten to a time prefix, a
 * bar and the sender name without angle brackets.
 */
package net.alrinix.crcore.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

class CRCoreNeoForgeClientTest {
    @Test
    void receivedPlayerChatIsShownWithTimeAndName() throws Exception {
        // The client flag is set before `start` so that the client-side setup runs.
        TestServer.client = true;
        Launcher host = TestServer.start();
        host.player("Alice");
        host.player("Bob");
        // `post` returns the event, whose message the handler has rewritten.
        var chat = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.Player(Component.literal("<Bob> hello there")));
        // Expects two-digit hours and minutes, a bar, then the name taken from the angle brackets.
        assertTrue(chat.getMessage().getString().matches("\\d\\d:\\d\\d \\| Bob: hello there"), chat.getMessage().getString());
    }
}
