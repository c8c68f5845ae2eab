/*
 * Tests the wallet chat commands against a started test server. The `run` helper sends a command
 * as a named player and returns only the chat lines that command produced. Each test then compares
 * those lines, or the last wallet GUI packets the player received, with the exact output expected.
 * The tests cover the dashboard, the per-currency screens and their aliases, the pay screen and
 * the help text.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.network.WalletServerLogicTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletPayloads.GuiScreenKind;
import net.alrinix.crcore.network.WalletPayloads.WalletGuiOpenS2C;
import net.alrinix.crcore.network.WalletPayloads.WalletGuiStateS2C;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WalletCommandsTest {
    /**
     * Returns the text of each chat component added while the command ran, in order. It works by
     * noting the size of the player's received list first, then taking the sublist from that
     * point.
     */
    static List<String> run(Launcher host, ServerPlayer p, String command) {
        // Taking this snapshot first keeps the messages sent on join and by earlier commands out
        // of the returned list.
        int from = p.received.size();
        host.run(p.getGameProfile().getName() + "> " + command);
        return p.received.subList(from, p.received.size()).stream().map(Component::getString).toList();
    }

    @Test
    void walletOpensTheDashboardScreenWithBalances() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Max");
        WalletService.set(p, CurrencyType.REALMS, 7);
        host.run("Max> /wallet");
        // The dashboard opens with the flag false, no target UUID and an empty name, unlike the
        // pay screen.
        assertEquals(new WalletGuiOpenS2C(GuiScreenKind.DASHBOARD, false, null, ""), last(p, WalletGuiOpenS2C.class));
        // Only the REALMS balance of 7 was set, so the state packet carries 7 and 0.
        assertEquals(new WalletGuiStateS2C(7, 0), last(p, WalletGuiStateS2C.class));
    }

    @Test
    void currencyDashboardsShowTheBalanceAndClickableActions() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Ned");
        WalletService.set(p, CurrencyType.CORRUPTED, 9);
        List<String> coins = run(host, p, "/wallet coins");
        // The coins screen shows the REALMS balance of 0, even though the CORRUPTED balance is 9.
        assertEquals(List.of("", "Wallet - Currency", "Realms Coins", "Balance: 0", "", "Actions:",
                "§f[Deposit All]", "§f[Withdraw]", "§f[Pay]", "§f[Back]", ""), coins);
        // The one-word alias must print the same lines as the subcommand form.
        assertEquals(coins, run(host, p, "/walletcoins"));
        List<String> corrupted = run(host, p, "/walletcorrupted");
        // Index 2 is the currency title and index 3 is its balance line, after the blank line and
        // the heading.
        assertEquals(List.of("Corrupted Realms Coins", "Balance: 9"), corrupted.subList(2, 4));
        assertEquals(corrupted, run(host, p, "/wallet corrupted"));
        // The screen ends with Deposit All, Withdraw, Pay, Back and a blank line. Counting back
        // from the end, size-5 is Deposit All and size-4 is Withdraw.
        var deposit = p.received.get(p.received.size() - 5).getStyle().clickEvent();
        assertEquals("/wallettx deposit corrupted", deposit.value());
        // The withdraw click value ends in a space after the currency, so the amount comes after
        // it.
        assertEquals("/wallettx withdraw corrupted ", p.received.get(p.received.size() - 4).getStyle().clickEvent().value());
    }

    @Test
    void payOpensThePayScreenForTheTarget() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer ola = host.player("Ola");
        ServerPlayer pia = host.player("Pia");
        host.run("Ola> /wallet pay Pia");
        // The pay screen sets the flag to true and carries the target's UUID and name.
        assertEquals(new WalletGuiOpenS2C(GuiScreenKind.PAY, true, pia.getUUID(), "Pia"), last(ola, WalletGuiOpenS2C.class));
        assertEquals(new WalletGuiStateS2C(0, 0), last(ola, WalletGuiStateS2C.class));
    }

    @Test
    void helpListsTheWalletCommands() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Quin");
        assertEquals(List.of("", "Wallet Help", "/wallet opens your wallet; /wallet coins or /wallet corrupted shows one currency.",
                "/wallet pay <player> sends coins to another player.", ""), run(host, p, "/wallet help"));
    }
}
