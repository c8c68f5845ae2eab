/*
 * Checks that /hub, with the Realms World off, tells a plain player without op so and leaves them
 * in the overworld.
 */
package net.alrinix.crcore.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class HubCommandTest {
    @Test
    void hubTellsThePlayerWhenTheRealmsWorldIsOff() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer alice = host.player("Alice");
        host.run("Alice> /hub");
        assertEquals("The Realms World is not enabled on this server.", alice.received.getLast().getString());
        assertEquals("minecraft:overworld", alice.level().dimension().location().toString());
    }
}
