/*
 * Tests wallet balances by UUID: they clamp at zero and at `Long.MAX_VALUE` instead of going
 * negative or overflowing, and they persist across a restart.
 */
package net.alrinix.crcore.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import org.junit.jupiter.api.Test;

class WalletServiceTest {
    @Test
    void balancesClampAtZeroAndMaxAndSurviveRestart() throws Exception {
        Launcher host = TestServer.start();
        UUID alice = host.player("Alice").getUUID();

        assertEquals(5, WalletService.add(alice, host.server, CurrencyType.REALMS, 5));
        // 5 + (-9) = -4, which is clamped to 0.
        assertEquals(0, WalletService.add(alice, host.server, CurrencyType.REALMS, -9));
        WalletService.set(alice, host.server, CurrencyType.CORRUPTED, Long.MAX_VALUE - 1);
        // (MAX - 1) + 10 would overflow, so the sum saturates at `Long.MAX_VALUE`.
        assertEquals(Long.MAX_VALUE, WalletService.add(alice, host.server, CurrencyType.CORRUPTED, 10));
        WalletService.set(alice, host.server, CurrencyType.REALMS, 42);

        // The balances set above must be read back from storage after the restart.
        host = TestServer.restart();
        assertEquals(42, WalletService.get(alice, host.server, CurrencyType.REALMS));
        assertEquals(Long.MAX_VALUE, WalletService.get(alice, host.server, CurrencyType.CORRUPTED));
    }
}
