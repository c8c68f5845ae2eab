/*
 * Tests ConfirmService through the /wallet confirm and cancel commands. A prompt runs its action
 * once on confirm, cancel drops it, another player's id is refused, and a prompt lapses after 30
 * seconds. prompt opens a confirmation and attaches an action that bumps the shared RUNS counter.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.network.WalletServerLogicTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ConfirmServiceTest {
    /**
     * Both tests share this counter, so each compares against the value read at its start instead
     * of zero.
     */
    static final AtomicInteger RUNS = new AtomicInteger();

    static String prompt(ServerPlayer p) {
        String id = ConfirmService.open(p, Component.literal("Sure?"), Component.literal("line"));
        // The action is attached after open, under the id open returned.
        ConfirmService.attachConfirm(p, id, RUNS::incrementAndGet);
        return id;
    }

    @Test
    void confirmRunsTheActionOnceAndCancelDropsIt() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Jo");
        int before = RUNS.get();
        String id = prompt(p);
        // The message before the last carries a click event that runs the confirm command for this
        // id.
        assertEquals("/wallet confirm " + id, p.received.get(p.received.size() - 2).getStyle().clickEvent().value());

        host.run("Jo> /wallet confirm " + id);
        // A second confirm finds nothing waiting, so the action ran only once.
        host.run("Jo> /wallet confirm " + id);
        assertEquals(before + 1, RUNS.get());
        assertEquals("Nothing is waiting for your confirmation.", said(p));

        host.run("Jo> /wallet cancel " + prompt(p));
        assertEquals("Cancelled.", said(p));
        assertEquals(before + 1, RUNS.get());
    }

    @Test
    void expiredOrForeignIdsAreRefused() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer kim = host.player("Kim");
        ServerPlayer lou = host.player("Lou");
        int before = RUNS.get();
        String id = prompt(kim);
        host.run("Lou> /wallet confirm " + id);
        assertEquals("Nothing is waiting for your confirmation.", said(lou));
        prompt(lou);
        // Once Lou has a prompt of his own, Kim's id is reported as no longer valid instead of
        // nothing waiting.
        host.run("Lou> /wallet confirm " + id);
        assertEquals("This confirmation is no longer valid.", said(lou));

        // 20 * 30 + 1 = 601 ticks, one tick past 30 seconds at 20 ticks per second, so Kim's
        // prompt has lapsed.
        host.tick(20 * 30 + 1);
        host.run("Kim> /wallet confirm " + id);
        assertEquals("Nothing is waiting for your confirmation.", said(kim));
        assertEquals(before, RUNS.get());
    }
}
